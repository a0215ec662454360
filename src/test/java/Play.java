import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Player-side steps shared by the job tests: the title menu, a new game, one tile of walking, the left
 * soft-key menu, closing a talk dialog, and a map change the way a gate does it (chapter and arrival cell,
 * optionally a queued script, then the fade from state 24). Private game fields are read by name.
 */
final class Play {
	final Emulator emu;
	final GameCanvas c;

	private Play(Emulator emu) { this.emu = emu; this.c = emu.canvas; }

	static Play start() throws Exception { return new Play(Emulator.start()); }

	GameState p() { return c.player; }
	int col() { return c.player.posX / 16; }
	int row() { return c.player.posY / 16; }

	/** Waits just after a game tick, so that a key stroke cannot straddle the next tick (about 100 ms away). */
	void afterTick() throws InterruptedException {
		final int[] f = new int[1];
		emu.await(0, () -> { f[0] = c.frameCount; return true; });
		emu.waitFor(2000, "a game tick", () -> c.frameCount != f[0]);
	}

	void press(int key) throws InterruptedException { afterTick(); emu.press(key); }

	void title() throws InterruptedException {
		emu.waitFor(10000, "title menu", () -> GameCanvas.state == 7 && get("selectMenu") != null);
	}

	/** Moves the title ImageMenu to item index (0 开始游戏 .. 4 退出游戏) with RIGHT and chooses it with FIRE. */
	void choose(int index) throws InterruptedException {
		select(index);
		press(Emulator.FIRE);
	}

	void select(int index) throws InterruptedException {
		title();
		while (((ImageMenu) get("selectMenu")).selectedIndex != index) press(Emulator.RIGHT);
	}

	/** Key down only, with no wait on the emulator's event thread: for a key that ends the MIDlet. */
	void pressLast(int key) throws InterruptedException {
		afterTick();
		org.microemu.MIDletBridge.getMIDletAccess(emu.midlet).getDisplayAccess().keyPressed(key);
	}

	/** 开始游戏, then closes script 0's line and waits for free walking on map 0. */
	void newGame() throws InterruptedException {
		choose(0);
		closeDialog();
		idle();
	}

	/** Waits for state 3 with no script running or queued. */
	void idle() throws InterruptedException {
		emu.waitFor(8000, "walking with no script", () -> GameCanvas.state == 3 && c.scriptState == -1 && !c.scriptPending
				&& get("dialog") == null);
	}

	/** Waits for a talk dialog, then presses FIRE until that dialog is gone. */
	void closeDialog() throws InterruptedException {
		emu.waitFor(10000, "a dialog", () -> get("dialog") != null && (GameCanvas.state == 50 || GameCanvas.state == 4));
		Object d = get("dialog");
		for (int i = 0; i < 6 && get("dialog") == d; i++) press(Emulator.FIRE);
		assertNotSame("the dialog closed", d, get("dialog"));
	}

	/** One arrow stroke at rest: a turn, a whole 16 px tile, or nothing when blocked. */
	void step(int key) throws InterruptedException {
		press(key);
		emu.waitFor(3000, "the step ends", () -> c.player == null || c.player.frame == 0 || GameCanvas.state != 3);
	}

	/** Turns to key if needed, then walks the given number of tiles. */
	void walk(int key, int tiles) throws InterruptedException {
		if (p().direction != key) step(key);
		for (int i = 0; i < tiles; i++) step(key);
	}

	/** Left soft-key menu: 0 继续, 1 主菜单, 2 帮助, 3 音效, 4 同步, 5 保存, 6 退出. */
	void menu(int index) throws InterruptedException {
		openMenu(index);
		press(Emulator.FIRE);
	}

	void openMenu(int index) throws InterruptedException {
		press(Emulator.SOFT_LEFT);
		assertNotNull("left menu open", get("menu"));
		for (int i = 0; i < index; i++) press(Emulator.DOWN);
	}

	/** What triggerCell does on a gate (chapter, arrival cell, maybe a script), then the fade it starts. */
	void travel(int map, int col, int row, int script) throws InterruptedException {
		synchronized (c.lock) {
			set("chapter", map);
			set("cellCol", col);
			set("cellRow", row);
			if (script >= 0) c.setScriptId(script);
			c.setState(24);
		}
		emu.waitFor(8000, "map " + map + " after the fade",
				() -> GameCanvas.state != 24 && GameCanvas.state != 25 && c.map.mapIndex == map);
	}

	GameState npc(int kind) {
		for (GameState n : c.npcs) if (n != null && n.kind == kind) return n;
		return null;
	}

	int overlay(int col, int row) { return c.map.tileOverlay[row * (c.map.mapWidth / 16) + col]; }

	/** Count of item id in the bag, 0 if absent. */
	int count(int id) {
		for (int e : p().effectQueue) if (e >> 16 == id) return e & 0xFFFF;
		return 0;
	}

	Object get(String name) { return get(c, name); }
	void set(String name, Object v) { set(c, name, v); }

	Object call(String name, Object... args) {
		try {
			for (Method m : GameCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(c, args);
				}
			}
			throw new AssertionError("no method " + name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Object o, String name) {
		try { return field(o.getClass(), name).get(o); } catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	static void set(Object o, String name, Object v) {
		try { field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, v); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	private static Field field(Class<?> k, String name) {
		for (; k != null; k = k.getSuperclass()) {
			try { Field f = k.getDeclaredField(name); f.setAccessible(true); return f; } catch (NoSuchFieldException e) { /* up */ }
		}
		throw new AssertionError("no field " + name);
	}

	/** The states so far, once the 1 ms state recorder has caught up with the last change. */
	List<Integer> states() throws InterruptedException { Thread.sleep(30); return emu.states(); }

	/** The given states occur in this order (other states may lie between). */
	static void assertInOrder(List<Integer> states, int... seq) {
		int k = 0;
		for (int s : states) if (k < seq.length && s == seq[k]) k++;
		assertEquals("states " + states + " should pass through " + java.util.Arrays.toString(seq) + " in order", seq.length, k);
	}
}
