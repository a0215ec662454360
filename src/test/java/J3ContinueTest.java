/*
 * Checks that 继续游戏 does nothing without a save, and that a saved game comes back after a return to
 * the title. It then fills every saved field with known values, saves, overwrites them all, loads
 * and saves again. The two records must match byte for byte. All the tests share one MIDlet, so
 * the save made in b is still there for c.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J3: 继续游戏 with no save keeps the title; after 保存 (保存成功！) and 主菜单 it resumes the saved map, cell,
 * stats, items, arts and quests. Rule: saveGame then loadGame give back every saved value.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J3ContinueTest {
	private static Play g;

	@BeforeClass public static void start() throws Exception { g = Play.start(); }
	@AfterClass public static void stop() throws Exception { if (g != null) g.emu.stop(); }

	@Test
	public void a_withoutSaveTheTitleStays() throws Exception {
		g.choose(1);
		// The pause gives a fade time to start, so its absence from the recorded states means
		// something.
		Thread.sleep(1500);
		g.title();
		assertFalse("no fade started: " + g.states(), g.states().contains(24));
	}

	@Test
	public void b_continueResumesTheSavedGame() throws Exception {
		g.newGame();
		g.travel(5, 10, 12, -1);
		g.idle();
		synchronized (g.c.lock) {
			g.p().gold = 777;
			g.p().hp = 42;
			g.p().addItem(301 << 16 | 1);
			g.p().abilities[2].active = true;
		}
		// menu(5) saves, as the message shows, and menu(1) then returns to the title.
		g.menu(5);
		assertEquals("\u4fdd\u5b58\u6210\u529f\uff01", g.get("message"));
		g.menu(1);
		g.title();
		assertNull("world left", g.c.map);
		// Only the states recorded after 继续游戏 is chosen are searched for script state 50.
		int from = g.states().size();
		g.choose(1);
		g.idle();
		synchronized (g.c.lock) {
			assertEquals("map", 5, g.c.map.mapIndex);
			assertEquals("cell", "10,12", g.col() + "," + g.row());
			assertEquals("gold", 777, g.p().gold);
			assertEquals("hp", 42, g.p().hp);
			assertEquals("item 301", 1, g.count(301));
			assertTrue("art 3", g.p().abilities[2].active);
			assertEquals("script 0 done", 100, g.c.questProgress[0]);
		}
		assertFalse("no script replayed", g.states().subList(from, g.states().size()).contains(50));
	}

	@Test
	public void c_saveRecordRoundTrip() throws Exception {
		byte[] saved, again;
		synchronized (g.c.lock) {
			GameState p = g.p();
			g.set("chapter", 9); g.set("cellCol", 3); g.set("cellRow", 7); g.set("tipIndex", 4);
			// Every bit of the mask is set except bit 11.
			GameCanvas.clearedMask = ~(1 << 11);
			Play.set(GameCanvas.class, "soundOn", false);
			p.levelWord = 3 << 16 | 5; p.attackStat = 2 << 16 | 1; p.defenseStat = 4 << 16; p.agilityStat = 5 << 16 | 9;
			p.hp = 77; p.gold = 4321; p.energy = 55; p.statusFlags = 0x10;
			p.learnedMoves[3] = 7; p.slots[6] = 2; p.inventory[5] = 9 << 16 | 4; p.equipment[1] = 205 << 16 | 1;
			p.quickItems[2] = 2 << 16 | 3; p.abilities[3].level = 9; p.abilities[3].active = true;
			g.c.questProgress[9] = 100; g.c.questProgress[10] = 2; GameCanvas.taskStates[5] = 1;
			// streamPos is set to 0 before each save and load so every call starts from the same
			// position.
			g.c.streamPos = 0;
			g.c.saveGame();
			saved = record();
			// Overwrite every saved value, then load.
			g.set("chapter", 0); g.set("cellCol", 0); g.set("cellRow", 0); g.set("tipIndex", 0);
			GameCanvas.clearedMask = -1;
			Play.set(GameCanvas.class, "soundOn", true);
			// -5 is used by none of the values set above, so any field that the load fails to
			// restore would show up in the second record.
			p.levelWord = p.attackStat = p.defenseStat = p.agilityStat = p.hp = p.gold = p.energy = p.statusFlags = -5;
			for (int[] a : new int[][] { p.learnedMoves, p.slots, p.inventory, p.equipment, p.quickItems, g.c.questProgress,
					GameCanvas.taskStates }) Arrays.fill(a, -5);
			for (SoundPlayer s : p.abilities) { s.level = -5; s.active = false; }
			g.c.streamPos = 0;
			assertTrue("loadGame", g.c.loadGame());
			assertEquals(9, g.get("chapter"));
			assertEquals(4321, p.gold);
			g.c.streamPos = 0;
			g.c.saveGame();
			again = record();
		}
		// Comparing whole records covers every saved value, including the ones not checked one by
		// one above.
		assertArrayEquals("the reloaded game saves the same record", saved, again);
	}

	private static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("save100", false);
		try { return rs.getRecord(1); } finally { rs.closeRecordStore(); }
	}
}
