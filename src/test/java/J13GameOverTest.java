/*
 * Starts a new game, walks into a monster and drops the player's HP to 1 so the fight is lost. It
 * then paints the game-over scene to read its red text, and checks the last two recorded states.
 * It also checks that the player object was cleared.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J13: the player's HP reaching 0 in a battle shows 剑折人亡 (state 26), then the title (state 7). */
public class J13GameOverTest {
	private static Emulator emu;
	private static Play d;

	@BeforeClass
	public static void start() throws Exception { d = Play.start(); emu = d.emu; }

	@AfterClass
	public static void stop() throws Exception { if (emu != null) emu.stop(); }

	@Test
	public void losingAFightShowsGameOverThenTheTitle() throws Exception {
		GameCanvas c = d.c;
		d.newGame();
		d.walkIntoMonster(2);
		// The write happens under c.lock so the game thread never reads the player mid-change;
		// with 1 HP left, the enemy's next hit brings HP to 0.
		synchronized (c.lock) { c.player.hp = 1; }
		emu.waitFor(40000, "game over screen", () -> GameCanvas.state == 26);
		Play.TextGraphics g = new Play.TextGraphics();
		synchronized (c.lock) { c.paintScene(g); }
		assertEquals("\u5251\u6298\u4eba\u4ea1", g.text(0xFF0000));
		d.title(6000);
		List<Integer> s = d.states();
		// Only the last two states are compared, because the states recorded earlier depend on how
		// the walk and the battle played out.
		assertEquals("ends with game over then title", List.of(26, 7), s.subList(s.size() - 2, s.size()));
		assertNull("world dropped", c.player);
	}
}
