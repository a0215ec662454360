/*
 * Entry point: the constructor builds the game canvas and starts its thread. startApp shows that
 * canvas when nothing is current and otherwise restores the current displayable. destroyApp
 * releases the canvas, and exit runs destroyApp before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// 应用程序的主类，也是应用程序的入口。
public class TheMidlet extends MIDlet{

    // 游戏画布
    private GameCanvas canvas = null;

    // 构造函数
    public TheMidlet() {

        // 新建游戏画布
        canvas = new GameCanvas(this);

        // 启动游戏画布
        canvas.startThread();
    }

    // 暂停事件服务函数
    protected void pauseApp() {
        // 在移动电话中，暂停应用程序不响应这一事件。
    }

    // 启动事件服务函数
    protected void startApp() {

        // 获取当前显示
        Displayable cur = Display.getDisplay(this).getCurrent();

        // 如果当前显示为空
        if (cur == null) {

            // 重新显示游戏画布
            Display.getDisplay(this).setCurrent(canvas);

            // 否则
        } else {

            // 继续之前的显示
            Display.getDisplay(this).setCurrent(cur);
        }
    }

    // 销毁事件服务函数
    protected void destroyApp(boolean unconditional) {

        // 释放游戏画布
        if (canvas != null) {

            // The field is nulled right after this call, so a later destroyApp skips the release.
            canvas.release();
        }

        // 将游戏画布设为空引用
        canvas = null;
    }

    // 退出游戏
    public void exit() {
        // 销毁服务程序
        destroyApp(false);

        // 标记销毁请求
        notifyDestroyed();
    }
}
