import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J9 on map 5: walking into the kind-71 NPC at (14,4) opens 买卖; FIRE buys the first ware (item 1, 12 gold),
 * RIGHT then FIRE sells one item 1 back (30 %: 3 gold). Rule: a purchase without the gold or without a free bag
 * entry is refused, takes nothing, and shows its message (金钱不足 / 物品栏已满).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J9ShopTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void a_buyAndSell() throws Exception {
		g.newGame();
		g.travel(5, 14, 6, -1);
		g.idle();
		g.walk(Emulator.UP, 1);
		g.step(Emulator.UP);
		assertEquals("shop open", 4, GameCanvas.state);
		assertEquals("\u4e70\u5356", g.dialog().mode);
		assertEquals("300 gold, 10 of item 1 at the start", "300/10", g.p().gold + "/" + g.count(1));
		g.press(Emulator.FIRE);
		assertEquals("bought one item 1 for 12", "288/11", g.p().gold + "/" + g.count(1));
		g.press(Emulator.RIGHT);
		g.press(Emulator.FIRE);
		assertEquals("sold one item 1 for 3", "291/10", g.p().gold + "/" + g.count(1));
		g.press(Emulator.LEFT);
	}

	@Test
	public void b_refusals() throws Exception {
		GameMenuScreen shop = g.dialog();
		synchronized (g.c.lock) { g.p().gold = 5; }
		g.press(Emulator.FIRE);
		Object noGold = Play.get(shop, "messageCode");
		assertEquals("no gold spent", "5/10", g.p().gold + "/" + g.count(1));

		int[] bag = new int[g.p().inventory.length];
		Arrays.fill(bag, 201 << 16 | 1);
		synchronized (g.c.lock) { g.p().gold = 1000; System.arraycopy(bag, 0, g.p().inventory, 0, bag.length); }
		g.press(Emulator.FIRE);
		Object bagFull = Play.get(shop, "messageCode");
		assertEquals("no gold spent", 1000, g.p().gold);
		assertArrayEquals("bag unchanged", bag, g.p().inventory);

		assertEquals("\u91d1\u94b1\u4e0d\u8db3 (messageCode 4) shown", 4, noGold);
		assertEquals("\u7269\u54c1\u680f\u5df2\u6ee1 (messageCode 2) shown", 2, bagFull);
	}
}
