import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J8 on map 5 (NPC kind 64 at (10,10), scripts 5 and 7): walking into it starts its next due quest script (5);
 * once none is due, its fixed line shows in the talk dialog; a key closes it. The NPC stops the player.
 */
public class J8TalkTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void bumpStartsDueScriptThenFixedLine() throws Exception {
		g.newGame();
		g.travel(5, 10, 12, -1);
		g.idle();
		synchronized (g.c.lock) { g.c.questProgress[4] = 100; } // script 5 becomes due
		g.walk(Emulator.UP, 1);
		g.step(Emulator.UP);
		assertEquals("the NPC stops the player", "10,11", g.col() + "," + g.row());
		g.emu.waitFor(2000, "script 5", () -> GameCanvas.state == 50 && g.c.scriptId == 5);
		g.closeDialog();
		g.idle();
		assertEquals("script 5 finished", 100, g.c.questProgress[5]);

		g.step(Emulator.UP);
		assertEquals("talk dialog", 4, GameCanvas.state);
		GameMenuScreen d = g.dialog();
		assertEquals("\u4ea4\u8c08", d.mode);
		assertTrue("kind 64's line after script 5: " + d.textBuffer,
				d.textBuffer.toString().startsWith("\u4fe1\u7684\u4e8b\u60c5\u5c31\u9ebb\u70e6\u4f60\u8dd1\u4e00\u8d9f\u4e86"));
		assertFalse("no script started", g.c.scriptPending);
		g.closeDialog();
		g.emu.waitFor(1000, "back to walking", () -> GameCanvas.state == 3);
		assertEquals("10,11", g.col() + "," + g.row());
	}
}
