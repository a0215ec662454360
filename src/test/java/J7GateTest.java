import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J7: the gate (19,14) of map 0 fades to map 1 at its linked cell (19,0) and starts script 1 (itemTable), which
 * walks the player to (19,2); a destination whose clearedMask bit is clear shows tips[tipIndex] and keeps the map.
 * Rule: findCells links both sides of every gateTable row; triggerCell checks the lock first, then picks the
 * twin whose script is due.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J7GateTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void a_gateChangesMapAndLockedGateShowsTip() throws Exception {
		g.newGame();
		g.walk(Emulator.RIGHT, 4);
		int from = g.states().size();
		g.walk(Emulator.DOWN, 1);
		g.idle();
		Play.assertInOrder(g.states().subList(from, g.states().size()), 24, 25, 50, 3);
		assertEquals("map", 1, g.c.map.mapIndex);
		assertEquals("arrival cell", "19,0", g.get("cellCol") + "," + g.get("cellRow"));
		assertEquals("script 1 finished", 100, g.c.questProgress[1]);
		assertEquals("script 1 moved the player", "19,2", g.col() + "," + g.row());

		GameCanvas.clearedMask = ~1; // map 0 closed
		from = g.states().size();
		g.walk(Emulator.UP, 2);
		assertEquals("on the gate cell", "19,0", g.col() + "," + g.row());
		assertEquals("tip shown", ((String[]) g.get("tips"))[(Integer) g.get("tipIndex")], g.get("message"));
		Thread.sleep(300);
		assertEquals("still map 1", 1, g.c.map.mapIndex);
		assertFalse("no fade", g.states().subList(from, g.states().size()).contains(24));
	}

	@Test
	public void b_gateLookupAndLock() throws Exception {
		synchronized (g.c.lock) {
			int map = g.c.map.mapIndex;
			for (int[] r : MapScreen.gateTable) {
				g.c.map.mapIndex = r[0];
				assertLinks(r, (int[]) Play.call(g.c, "findCells", r[2]), r[1], r[3]);
				g.c.map.mapIndex = r[1];
				assertLinks(r, (int[]) Play.call(g.c, "findCells", r[3]), r[0], r[2]);
			}
			g.c.map.mapIndex = map;
			assertArrayEquals("no gate at (5,5)", new int[] { 0 }, (int[]) Play.call(g.c, "findCells", 5 << 16 | 5));

			// Map 1's gate (10,22) leads to 2 and to its story twin 18 (script 2, due once script 1 is done).
			GameState p = g.p();
			int x = p.posX, y = p.posY;
			p.posX = 10 * 16;
			p.posY = 22 * 16 + 15;
			g.c.questProgress[2] = 0;
			GameCanvas.clearedMask = ~(1 << 2);
			g.set("message", "");
			assertFalse("map 2 closed", (Boolean) Play.call(g.c, "triggerCell"));
			assertEquals("tip", ((String[]) g.get("tips"))[(Integer) g.get("tipIndex")], g.get("message"));
			assertEquals("map kept", 1, g.get("chapter"));
			GameCanvas.clearedMask = -1;
			assertTrue((Boolean) Play.call(g.c, "triggerCell"));
			assertEquals("twin with the due script", 18, g.get("chapter"));
			assertEquals("its arrival cell", "10,0", g.get("cellCol") + "," + g.get("cellRow"));
			assertTrue("script 2 queued", g.c.scriptPending && g.c.scriptId == 2);
			g.c.scriptPending = false;
			g.c.questProgress[2] = 100;
			assertTrue((Boolean) Play.call(g.c, "triggerCell"));
			assertEquals("script done: plain map", 2, g.get("chapter"));
			assertFalse("nothing queued", g.c.scriptPending);
			p.posX = x; p.posY = y;
			g.set("chapter", 1); g.set("cellCol", 19); g.set("cellRow", 0);
		}
	}

	private static void assertLinks(int[] row, int[] cells, int map, int cell) {
		for (int i = 0; i < cells[0]; i++) {
			if (cells[1 + 3 * i] == map && cells[2 + 3 * i] == cell >> 16 && cells[3 + 3 * i] == (cell & 0xFFFF)) return;
		}
		fail("gate " + java.util.Arrays.toString(row) + ": findCells gave " + java.util.Arrays.toString(cells) + ", missing map " + map);
	}
}
