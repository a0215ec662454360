/*
 * Shows a menu whose items are stacked slices of one image and draws only the slice for the
 * selected item. The constructor derives the slice height, paint clips to one slice and shifts the
 * image, and handleKey moves the selection with wrap-around and passes confirmation to
 * GameCanvas.handleMenu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageMenu extends engine.scene.layer.Layer implements engine.scene.layer.KeyListener{

	protected int menuX;
	protected int menuY;
	protected boolean visible;
	protected String[] items;
	protected Image itemImage;
	protected int itemWidth;
	protected int itemHeight;
	protected volatile int animTick;
	protected volatile int selectedIndex = 0;
	private GameCanvas listener;

    public ImageMenu(int x, int y, Image ii, String[] items, GameCanvas listener) {
        super("menu", 3, "ImageMenu", 0,0,0xFFFFF1, false);
        this.menuX = x;
        this.menuY = y;
        this.listener = listener;
        visible = true;
		itemImage = ii;
		this.items=items;
		itemWidth = ii.getWidth();
		// For example, 3 items and a 90-pixel image give 30-pixel slices; with no items the height
		// stays 0.
		if (items!=null && items.length>0) itemHeight = ii.getHeight() / items.length;
		animTick = 0;
    }

    public void paint(Graphics g){
		if (visible && items!=null){
			int x=menuX,y=menuY;
			g.setClip(x,menuY,itemWidth,itemHeight);
			// With index 2 and 30-pixel slices the image is drawn 60 pixels up, so the third slice
			// lands in the clip.
			g.drawImage(itemImage, x, menuY - selectedIndex * itemHeight,20);
		}
    }

	public int handleKey(int code,int type){
		// Codes -6 and -7 are handled before the type switch, so they never move the selection.
		if(code==-6){
			listener.handleMenu(this);
			return 0;
		}else if(code==-7) return 1;
		switch(type){
			case 2:
				if(selectedIndex>0) selectedIndex--;
				else selectedIndex=items.length-1;
				requestRepaint(true,1);
				break;
			case 5:
				if(selectedIndex < items.length - 1) selectedIndex++;
				else selectedIndex = 0;
				requestRepaint(true,1);
				break;
			case 8:
				listener.handleMenu(this);
			break;
		}
		requestRepaint(true,1);
		return 0;
	}

    public void release(){
		items=null;
		itemImage=null;
		listener=null;
		System.gc();
    }

	public final void setAnimTick(int i){animTick = i;}

	public final String getSelectedItem(){
		synchronized(items){
			return items[selectedIndex];
		}
	}
}
