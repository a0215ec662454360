/*
 * Checks the right soft menu using one new game that all the tests share. The methods run in name
 * order, so each one starts from the bag, slots, map and position left by the one before. Private
 * fields are read through Play.get. Screens are painted into Play.TextGraphics so the tests can
 * read text by colour and find where images were drawn.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J16: the right soft menu on a map (状态 装备 剑术 气术 任务 地图) and in battle. a and f play the job;
 * b-e check the rules behind the screens: equipping and its refusals, the combo editor's slots, the
 * qi-art choice and the task list built from taskStates.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J16RightMenuTest {
	/**
	 * These menu labels are matched against the menu's item text to open each screen.
	 */
	private static final String STATUS = "\u72b6\u6001", EQUIP = "\u88c5\u5907", SWORD = "\u5251\u672f", QI = "\u6c14\u672f",
			TASKS = "\u4efb\u52a1", MAP = "\u5730\u56fe";
	private static Emulator emu;
	private static Play d;
	private static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		d = Play.start();
		emu = d.emu;
		c = d.c;
		d.newGame();
	}

	@AfterClass
	public static void stop() throws Exception { if (emu != null) emu.stop(); }

	/**
	 * Opens a right-menu item and checks that the resulting screen's mode matches the label, so a
	 * wrong item fails here instead of in a later assertion.
	 */
	private static GameMenuScreen open(String item) throws Exception {
		GameMenuScreen s = d.screen(Emulator.SOFT_RIGHT, item);
		assertEquals(item, s.mode);
		return s;
	}

	/**
	 * In the equip screen, 0 is the slot row and 1 is the bag list, as the assertions below use
	 * it.
	 */
	private static int level(GameMenuScreen s) { return (Integer) Play.get(s, "menuLevel"); }

	@Test
	public void a_eachScreenOpensAndReturnsToTheMap() throws Exception {
		int x = c.player.posX, y = c.player.posY, word = c.player.levelWord;
		for (String item : new String[] { STATUS, EQUIP, SWORD, QI, TASKS, MAP }) {
			GameMenuScreen s = open(item);
			if (item.equals(STATUS)) {
				Play.TextGraphics g = new Play.TextGraphics();
				// levelWord packs the level in the high 16 bits and exp in the low bits, so
				// 3<<16|5 is level 3 with 5 exp. The original word is restored before the lock is
				// released.
				synchronized (c.lock) { c.player.levelWord = 3 << 16 | 5; s.paint(g); c.player.levelWord = word; }
				assertEquals("level 3, then 4×10 - 5 exp to the next", "335", g.text(0xffffff).substring(0, 3));
			}
			d.closeScreen(3);
		}
		assertEquals("player where it stood", x, c.player.posX);
		assertEquals(y, c.player.posY);
	}

	@Test
	public void b_equipTakesAccessoriesAndMedicinesAndRefusesTheRest() throws Exception {
		GameState p = c.player;
		// Items are packed as id<<16|count; per the later steps, these three land in bag slots 5,
		// 6 and 7.
		synchronized (c.lock) { p.addItem(201 << 16 | 1); p.addItem(202 << 16 | 1); p.addItem(301 << 16 | 1); }
		int weapon = p.equipment[0];
		GameMenuScreen s = open(EQUIP);
		emu.press(Emulator.FIRE);
		assertEquals("the weapon slot is fixed", 0, level(s));
		emu.press(Emulator.RIGHT); // accessory slot 1
		emu.press(Emulator.FIRE);
		assertEquals("into the bag", 1, level(s));
		emu.press(Emulator.FIRE); // bag 0: medicine 1
		assertEquals("medicine refused as an accessory", 0, p.equipment[1]);
		emu.press(Emulator.DOWN); // bag 5: 201
		emu.press(Emulator.FIRE);
		assertEquals(201 << 16 | 1, p.equipment[1]);
		assertEquals("心+5", 1 + 5, p.totalAttack());
		emu.press(Emulator.FIRE);
		// After equipping 201, slot 5 holds 202. The swap puts 201 back, leaving 301 at slot 5,
		// 201 at slot 6 and slot 7 empty.
		emu.press(Emulator.FIRE); // bag 5 is now 202: swaps, 201 back in the bag
		assertEquals(202 << 16 | 1, p.equipment[1]);
		assertEquals("技+5", 1 + 5, p.totalDefense());
		// Shifting by 16 gives the item id; slot 7 is compared as a whole word because an empty
		// slot is 0.
		assertEquals("bag after the swap", Arrays.asList(301, 201, 0), Arrays.asList(p.inventory[5] >> 16, p.inventory[6] >> 16, p.inventory[7]));
		emu.press(Emulator.FIRE);
		emu.press(Emulator.FIRE); // bag 5: 301
		assertEquals("a material is refused", 202 << 16 | 1, p.equipment[1]);
		emu.press(Emulator.SOFT_RIGHT);
		emu.press(Emulator.DOWN); // quick-item row
		emu.press(Emulator.LEFT);
		emu.press(Emulator.FIRE);
		emu.press(Emulator.RIGHT);
		emu.press(Emulator.FIRE); // bag 6: 201
		assertEquals("an accessory is refused as a quick item", 0, p.quickItems[0]);
		emu.press(Emulator.UP);
		emu.press(Emulator.LEFT);
		emu.press(Emulator.FIRE); // bag 0: medicine 1 × 10
		// The quick slot now holds item 1 with a count of 10.
		assertEquals(1 << 16 | 10, p.quickItems[0]);
		assertEquals("taken from the bag", 14, p.inventory[0] >> 16);
		assertEquals(weapon, p.equipment[0]);
		emu.press(Emulator.SOFT_RIGHT); // the quick item set puts the screen back at its top level: this closes it
		d.screenClosed(3);
	}

	@Test
	public void c_comboEditorWritesLearnedMovesIntoThePageSlots() throws Exception {
		GameState p = c.player;
		// Move 5 becomes a second learned move after move 0, giving the editor two choices.
		synchronized (c.lock) { p.learnedMoves[1] = 5; } // a second learned move
		GameMenuScreen s = open(SWORD);
		// Page 2 covers slots[5..9], since each 自由录 page holds five slots.
		emu.press(Emulator.RIGHT); // 自由录 page 2
		emu.press(Emulator.FIRE);
		assertEquals(1, level(s));
		emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE); // slot 0 of page 2 ← move 5
		emu.press(Emulator.DOWN); // stays on move 5: nothing unlearned below it
		emu.press(Emulator.FIRE);
		emu.press(Emulator.UP);
		emu.press(Emulator.FIRE); // slot 2 ← move 0
		emu.press(Emulator.RIGHT);
		emu.press(Emulator.FIRE); // slot 4 ← move 0, then the slot cursor wraps to 0
		emu.press(Emulator.FIRE); // slot 0 ← move 0
		int[] page = Arrays.copyOfRange(p.slots, 5, 10);
		// Each FIRE writes the chosen move and advances the slot cursor. Slot 0 gets 5 and is
		// later overwritten with 0, slot 1 gets 5, and slot 2 gets 0. RIGHT skips slot 3, which
		// stays -1, and slot 4 gets 0.
		assertArrayEquals(Arrays.toString(page), new int[] { 0, 5, 0, -1, 0 }, page);
		assertArrayEquals("page 1 untouched", new int[] { 0, -1, -1, -1, -1 }, Arrays.copyOfRange(p.slots, 0, 5));
		assertEquals("the edited page is the one played", 5, p.slotBase);
		emu.press(Emulator.SOFT_RIGHT);
		d.closeScreen(3);
	}

	@Test
	public void d_qiScreenChoosesOnlyLearnedArts() throws Exception {
		GameState p = c.player;
		// Marking art 2 active counts as learning it; energy is raised to 150 so its reset to 0
		// can be seen.
		synchronized (c.lock) { p.abilities[2].active = true; p.energy = 150; }
		open(QI);
		emu.press(Emulator.DOWN); // skips art 1 (not learned)
		emu.press(Emulator.FIRE);
		assertEquals(2, p.abilityIndex);
		assertEquals("energy restarts with the new art", 0, p.energy);
		emu.press(Emulator.UP); // skips art 1 again, back to art 0
		emu.press(Emulator.UP);
		emu.press(Emulator.FIRE);
		assertEquals(0, p.abilityIndex);
		d.closeScreen(3);
	}

	@Test
	public void e_taskListShowsActiveAndDoneTasksInOrder() throws Exception {
		assertEquals("script 0 starts task 0", 1, GameCanvas.taskStates[0]);
		// Here 2 marks a task as done and 1 as active; task 2 stays 0 and must not be listed.
		synchronized (c.lock) { GameCanvas.taskStates[0] = 2; GameCanvas.taskStates[1] = 1; }
		GameMenuScreen s = open(TASKS);
		String[] story = (String[]) Play.get(s, "taskTexts");
		Play.TextGraphics g = new Play.TextGraphics();
		synchronized (c.lock) { s.paint(g); }
		// Done tasks are drawn in grey 0xa3a3a3 and active tasks in yellow 0xffd793.
		String done = g.text(0xa3a3a3), active = g.text(0xffd793);
		assertEquals("done task in grey", story[0].trim(), done);
		assertTrue("active task in yellow: " + active, active.endsWith(story[1].trim()));
		assertFalse(active.contains(story[2].trim()));
		d.closeScreen(3);
	}

	@Test
	public void f_worldMapShowsTheMarkerAndScrolls() throws Exception {
		GameMenuScreen s = open(MAP);
		assertEquals(0, GameMenuScreen.currentMap);
		Object marker = Play.get(s, "itemIcons");
		int[] at = markerAt(s, marker);
		// The marker is drawn at its map position minus the view offsets, with cursorIndex for x
		// and scrollY for y.
		assertEquals("map 0 marker at (290, 14), view centred and clamped", Arrays.asList(290 - s.map.cursorIndex, 14 - s.map.scrollY), Arrays.asList(at[0], at[1]));
		int view = s.map.cursorIndex;
		emu.press(Emulator.LEFT);
		assertEquals("LEFT scrolls 16 px", view - 16, s.map.cursorIndex);
		// The view moved 16 px left, so the marker is drawn 16 px further right.
		assertEquals(at[0] + 16, markerAt(s, marker)[0]);
		emu.press(Emulator.RIGHT);
		assertEquals(view, s.map.cursorIndex);
		d.closeScreen(3);
	}

	@Test
	public void f2_worldMapScrollsTheViewByTheDistanceItMoves() throws Exception {
		d.travel(11, 10, 10, -1);
		GameMenuScreen s = open(MAP);
		assertEquals("map 11's marker at x 131 puts the view 11 px in", 11, s.map.cursorIndex);
		javax.microedition.lcdui.Image view = (javax.microedition.lcdui.Image) Play.get(s.map, "mapBuffer");
		synchronized (c.lock) {
			javax.microedition.lcdui.Graphics g = view.getGraphics();
			g.setColor(0xff0000);
			// The column is painted straight into the off-screen map buffer, so the next scroll's
			// copy can be seen in its pixels.
			g.fillRect(100, 0, 1, 320); // a red column at x 100
		}
		emu.press(Emulator.LEFT);
		// From 11, LEFT stops at 0, so the view moves only 11 px instead of 16.
		assertEquals(0, s.map.cursorIndex);
		int[] row = new int[240];
		synchronized (c.lock) { view.getRGB(row, 0, 240, 0, 10, 240, 1); }
		// The column moved from x 100 to x 111, so the buffer shifted by the 11 px actually
		// scrolled, not by a fixed 16.
		assertEquals("the column moved the 11 px that the view moved", 0xff0000, row[111] & 0xffffff);
		d.closeScreen(3);
		// Travelling back to map 0 at cell 15,13 returns the player to the new-game start before
		// the battle test.
		d.travel(0, 15, 13, -1);
	}

	/**
	 * Paints the screen and looks for the marker image by identity, returning its x and y; the
	 * test fails if the marker was not drawn.
	 */
	private static int[] markerAt(GameMenuScreen s, Object marker) {
		Play.TextGraphics g = new Play.TextGraphics();
		synchronized (c.lock) { s.paint(g); }
		for (Object[] i : g.images) if (i[0] == marker) return new int[] { (Integer) i[1], (Integer) i[2] };
		throw new AssertionError("no marker drawn");
	}

	@Test
	public void g_inBattleTheMenuPausesTheFightAndReturnsToIt() throws Exception {
		d.walkIntoMonster(2);
		emu.press(Emulator.SOFT_RIGHT);
		@SuppressWarnings("unchecked")
		java.util.Vector<Object> items = (java.util.Vector<Object>) Play.get(d.get("menu"), "items");
		assertFalse("no world map in battle", items.contains(MAP));
		emu.press(Emulator.SOFT_RIGHT); // cancel
		open(STATUS);
		// Closes back to state 30 instead of the map state 3, since the fight is still running.
		d.closeScreen(30);
		assertTrue(GameCanvas.inBattle);
		assertNotNull(c.enemies);
	}
}
