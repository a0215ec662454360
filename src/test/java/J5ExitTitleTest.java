import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J5: 退出游戏 on the title ends the MIDlet: notifyDestroyed (the emulator drops its context) and the game loop stops. */
public class J5ExitTitleTest {
	private Play g;

	@After public void stopIfStillRunning() throws Exception {
		if (g != null && MIDletBridge.getMIDletContext(g.emu.midlet) != null) g.emu.stop();
	}

	@Test
	public void exitOnTheTitleEndsTheMidlet() throws Exception {
		g = Play.start();
		g.title();
		Thread loop = g.c.thread;
		g.select(4);
		g.pressLast(Emulator.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getMIDletContext(g.emu.midlet) != null && System.currentTimeMillis() < end) Thread.sleep(10);
		assertNull("notifyDestroyed reached the emulator", MIDletBridge.getMIDletContext(g.emu.midlet));
		loop.join(3000);
		assertFalse("game loop ended", loop.isAlive());
	}
}
