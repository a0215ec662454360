/*
 * One emulated game serves the whole class. The test first samples monster #0 once per tick for 40
 * ticks, reading its position under the game lock so a tick never changes it mid-check. Each
 * sample must lie in its area, and at least one must differ from the sample before it. It then
 * steers the player toward monster #2 while the map state (3) holds. Finally it checks the states
 * recorded after that point and the battle fields.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J11 on map 0: monster #0 (home (8,2)) wanders but never leaves its area (5 tiles right/down of home);
 * walking towards monster #2 (home (3,12)) ends in contact, which starts a battle with it (51, 52, then 30).
 */
public class J11MonsterTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void monstersWanderInTheirAreaAndContactStartsABattle() throws Exception {
		g.newGame();
		GameState m = g.c.npcs[0];
		int x = m.posX, y = m.posY, moves = 0;
		for (int i = 0; i < 40; i++) {
			g.afterTick();
			synchronized (g.c.lock) {
				assertTrue("monster #0 in its area at " + m.posX + "," + m.posY,
						m.posX / 16 >= 8 && m.posX / 16 <= 13 && m.posY / 16 >= 2 && m.posY / 16 <= 7);
				if (m.posX != x || m.posY != y) moves++;
				x = m.posX; y = m.posY;
			}
		}
		assertTrue("monster #0 wandered", moves > 0);

		// Later checks look only at states recorded after this index, so the new-game states
		// before it don't count.
		int from = g.states().size();
		GameState target = g.c.npcs[2];
		for (int i = 0; i < 40 && GameCanvas.state == 3; i++) {
			int dx = target.posX / 16 - g.col(), dy = target.posY / 16 - g.row();
			// The longer gap is closed first, and ties go vertical: dx -3, dy 2 steps LEFT; dx 2,
			// dy 2 steps DOWN.
			g.step(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Emulator.LEFT : Emulator.RIGHT) : (dy < 0 ? Emulator.UP : Emulator.DOWN));
		}
		g.emu.waitFor(3000, "battle", () -> GameCanvas.state == 30);
		Play.assertInOrder(g.states().subList(from, g.states().size()), 51, 52, 30);
		assertTrue(GameCanvas.inBattle);
		assertEquals("against monster #2", 2, GameCanvas.fightIndex);
		assertEquals("its record has one enemy", 1, g.c.enemies.length);
	}
}
