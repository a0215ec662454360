import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J14 on a map: '1' cycles the filled quick slots, '7' uses the chosen one, '3' turns the 自由录 page, '0' toggles menu mode. */
public class J14QuickKeyTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void quickKeys() throws Exception {
		g.newGame();
		GameState p = g.p();
		synchronized (g.c.lock) {
			p.quickItems[1] = 1 << 16 | 3; // 3 medicines (item 1 heals 150)
			p.quickItems[2] = 7 << 16 | 2;
			p.slots[5] = 1; // a second 自由录 page
			p.hp = 10;
		}
		g.press('1');
		assertEquals(1, p.quickIndex);
		g.press('1');
		assertEquals(2, p.quickIndex);
		g.press('1');
		assertEquals("empty slot 0 skipped", 1, p.quickIndex);
		g.press('7');
		assertEquals("healed up to max hp", p.maxHp(0), p.hp);
		assertEquals("one medicine used", 2, p.quickItems[1] & 0xFFFF);
		g.press('3');
		assertEquals("next page", 5, p.slotBase);
		g.press('3');
		assertEquals("empty page skipped, back to the first", 0, p.slotBase);
		boolean mode = g.c.map.inMenuMode;
		g.press('0');
		assertEquals(!mode, g.c.map.inMenuMode);
		g.press('0');
		assertEquals(mode, g.c.map.inMenuMode);
		assertEquals("no key moved the player", "15,13", g.col() + "," + g.row());
	}
}
