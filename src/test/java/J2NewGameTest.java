/*
 * Picks 开始游戏 on the title and waits until script 0 shows its first line. It then checks the map,
 * the player's cell, the script and the NPCs, and finishes the script to confirm its effects and
 * the order of states.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J2: title 开始游戏 fades (24, 25) into map 0 with the player at cell (15,13), runs script 0 (state 50), then walks (3). */
public class J2NewGameTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void newGameFadesIntoMap0RunsScript0ThenWalks() throws Exception {
		g.choose(0);
		g.emu.waitFor(8000, "script 0's first line on screen", () -> GameCanvas.state == 50 && g.dialog() != null);
		synchronized (g.c.lock) {
			assertEquals("map", 0, g.c.map.mapIndex);
			// Cells are 16 px wide, so pixel 240,223 is cell 15,13 (240/16=15, and 223/16 rounds
			// down to 13).
			assertEquals("pixel x", 240, g.p().posX);
			assertEquals("pixel y", 223, g.p().posY);
			assertEquals("cell", "15,13", g.col() + "," + g.row());
			assertEquals("script", 0, g.c.scriptId);
			assertEquals("3 records + the boss", 4, g.c.npcs.length);
			assertEquals("record #1 is the kind-54 NPC at (4,4)", "54@4,4",
					g.c.npcs[1].kind + "@" + g.c.npcs[1].posX / 16 + "," + g.c.npcs[1].posY / 16);
		}
		g.closeDialog();
		g.idle();
		// Once the dialog is closed and the game is idle, quest 0 reads 100, which means script 0
		// finished.
		assertEquals("script 0 finished", 100, g.c.questProgress[0]);
		assertEquals("its set(0,1) ran", 1, GameCanvas.taskStates[0]);
		Play.assertInOrder(g.states(), 7, 24, 25, 50, 3);
	}
}
