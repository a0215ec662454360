import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J5: 退出 in the in-game left menu ends the MIDlet: notifyDestroyed (the emulator drops its context) and the game loop stops. */
public class J5ExitInGameTest {
	private Play g;

	@After public void stopIfStillRunning() throws Exception {
		if (g != null && MIDletBridge.getMIDletContext(g.emu.midlet) != null) g.emu.stop();
	}

	@Test
	public void exitInTheGameMenuEndsTheMidlet() throws Exception {
		g = Play.start();
		g.newGame();
		Thread loop = g.c.thread;
		g.openMenu(6);
		g.pressLast(Emulator.FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (MIDletBridge.getMIDletContext(g.emu.midlet) != null && System.currentTimeMillis() < end) Thread.sleep(10);
		assertNull("notifyDestroyed reached the emulator", MIDletBridge.getMIDletContext(g.emu.midlet));
		loop.join(3000);
		assertFalse("game loop ended", loop.isAlive());
	}
}
