import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J6 on map 0 from (15,13): a new direction only turns, the next stroke steps 4 px and finishes the 16 px tile;
 * the wall at row 16 and the right map edge stop the player; walking left past x 192 scrolls the map.
 */
public class J6WalkTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void turnStepBlockAndScroll() throws Exception {
		g.newGame();
		GameState p = g.p();
		g.step(Emulator.DOWN);
		assertEquals("turned", -2, p.direction);
		assertEquals("turning does not move", 223, p.posY);
		g.afterTick();
		g.emu.keyDown(Emulator.DOWN);
		synchronized (g.c.lock) { assertEquals("one stroke steps 4 px", 227, p.posY); }
		g.emu.keyUp(Emulator.DOWN);
		g.emu.waitFor(2000, "tile finished", () -> p.frame == 0);
		assertEquals("a whole tile", 239, p.posY);
		g.walk(Emulator.DOWN, 2);
		assertEquals("the wall at (15,16) stops the player on row 15", "15,15", g.col() + "," + g.row());
		g.walk(Emulator.RIGHT, 5);
		assertEquals("the right edge stops the player at x 304", 304, p.posX);
		assertEquals("no scrolling at the right end", 80, g.c.map.cursorIndex);
		g.walk(Emulator.LEFT, 8);
		assertEquals(176, p.posX);
		assertEquals("5 steps of 4 px left of x 196 scroll the map", 60, g.c.map.cursorIndex);
		assertEquals("map 0 is one screen high", 0, g.c.map.scrollY);
	}
}
