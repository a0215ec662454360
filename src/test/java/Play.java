import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Player-side steps shared by the job tests: the title menu, a new game, one tile of walking, the soft-key
 * menus, closing a talk dialog, a map change the way a gate does it (chapter and arrival cell, optionally a
 * queued script, then the fade from state 24), walking into a monster and hitting it in battle. Everything
 * goes through Emulator's key events; private game members are reached by name.
 */
final class Play {
	final Emulator emu;
	final GameCanvas c;
	/** The player's cell last seen before a battle started in walkIntoMonster. */
	int lastCol, lastRow;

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

	void title() throws InterruptedException { title(10000); }

	/** Waits for the title screen (state 7) with its image menu. */
	void title(long timeoutMillis) throws InterruptedException {
		emu.waitFor(timeoutMillis, "title menu", () -> GameCanvas.state == 7 && get("selectMenu") != null);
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

	/**
	 * Key down only, with no wait on the emulator's event thread: for a key that ends the MIDlet. The key goes
	 * in while the loop waits out its tick (after its repaint and serviceRepaints): the emulator stops its
	 * event thread once the MIDlet is destroyed, and a loop still waiting in serviceRepaints on a paint
	 * queued behind the key would never wake.
	 */
	void pressLast(int key) throws InterruptedException {
		afterTick();
		Thread loop = c.thread;
		for (long end = System.currentTimeMillis() + 2000; loop.getState() != Thread.State.TIMED_WAITING; Thread.sleep(1)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game loop never waited between ticks: " + loop.getState());
		}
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
				&& dialog() == null);
	}

	/** The open text screen (talk, shop, help, sync, right-menu panels), or null. */
	GameMenuScreen dialog() { return (GameMenuScreen) get("dialog"); }

	/** Waits for a talk dialog, then presses FIRE until that dialog is gone. */
	void closeDialog() throws InterruptedException {
		emu.waitFor(10000, "a dialog", () -> dialog() != null && (GameCanvas.state == 50 || GameCanvas.state == 4));
		Object d = dialog();
		for (int i = 0; i < 6 && dialog() == d; i++) press(Emulator.FIRE);
		assertNotSame("the dialog closed", d, dialog());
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
		openSoftMenu(Emulator.SOFT_LEFT);
		for (int i = 0; i < index; i++) press(Emulator.DOWN);
	}

	/** Opens a soft-key text menu and chooses the item of that text with DOWN and FIRE. */
	void softMenu(int softKey, String item) throws InterruptedException {
		MapScreen menu = openSoftMenu(softKey);
		for (int i = 0; i < 8 && !menu.getSelectedItem().equals(item); i++) press(Emulator.DOWN);
		if (!menu.getSelectedItem().equals(item)) throw new AssertionError("menu has no item " + item);
		press(Emulator.FIRE);
	}

	private MapScreen openSoftMenu(int softKey) throws InterruptedException {
		press(softKey);
		MapScreen menu = (MapScreen) get("menu");
		if (menu == null) throw new AssertionError("soft key " + softKey + " opened no menu in state " + GameCanvas.state);
		return menu;
	}

	/** Chooses item in a soft-key menu, then waits for the text screen (state 4) it opens. */
	GameMenuScreen screen(int softKey, String item) throws InterruptedException {
		softMenu(softKey, item);
		return awaitScreen(item + " screen");
	}

	/** Waits up to 2 s for a text screen (state 4) to open. */
	GameMenuScreen awaitScreen(String what) throws InterruptedException {
		emu.waitFor(2000, what, () -> GameCanvas.state == 4 && dialog() != null);
		return dialog();
	}

	/** Closes a text screen with the right soft key and waits up to 2 s for state with no screen open. */
	void closeScreen(int state) throws InterruptedException {
		press(Emulator.SOFT_RIGHT);
		screenClosed(state);
	}

	/** Waits up to 2 s for state with no text screen open (the loop passes state 6 or 31 on the way). */
	void screenClosed(int state) throws InterruptedException {
		emu.waitFor(2000, "screen closed", () -> GameCanvas.state == state && dialog() == null);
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

	/**
	 * Holds arrow keys toward cell (col, row) on the current map until the player stands there or the map or
	 * state changes. Columns go first; a hold that leaves the player, already facing that way, where it stood
	 * (a wall, as on map 0 row 16) switches to the other axis.
	 */
	void walkTo(int col, int row) throws InterruptedException {
		int map = c.map.mapIndex;
		boolean rowsFirst = false;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			int key, x, y;
			boolean facing;
			synchronized (c.lock) {
				if (GameCanvas.state != 3 || c.map == null || c.map.mapIndex != map) return;
				int dx = col - c.player.posX / 16, dy = row - c.player.posY / 16;
				if (dx == 0 && dy == 0 && c.player.frame == 0) return;
				key = dx != 0 && (dy == 0 || !rowsFirst) ? (dx < 0 ? Emulator.LEFT : Emulator.RIGHT) : (dy < 0 ? Emulator.UP : Emulator.DOWN);
				x = c.player.posX;
				y = c.player.posY;
				facing = c.player.direction == key;
			}
			emu.hold(key, 200);
			synchronized (c.lock) {
				if (facing && c.player != null && c.player.posX == x && c.player.posY == y) rowsFirst = !rowsFirst;
			}
		}
		throw new AssertionError("did not reach (" + col + "," + row + ")");
	}

	/** Steers the player with held arrow keys into map monster npcs[index] until a battle starts. */
	void walkIntoMonster(int index) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			int key;
			synchronized (c.lock) {
				if (GameCanvas.inBattle || GameCanvas.state != 3) break;
				GameState p = c.player, m = c.npcs[index];
				int dx = m.posX - p.posX, dy = m.posY - p.posY;
				key = Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? Emulator.LEFT : Emulator.RIGHT) : (dy < 0 ? Emulator.UP : Emulator.DOWN);
			}
			emu.keyDown(key);
			for (long t = System.currentTimeMillis() + 450; System.currentTimeMillis() < t; Thread.sleep(5)) {
				synchronized (c.lock) {
					if (GameCanvas.inBattle) break;
					lastCol = c.player.posX / 16;
					lastRow = c.player.posY / 16;
				}
			}
			emu.keyUp(key);
		}
		emu.waitFor(5000, "battle (state 30)", () -> GameCanvas.state == 30 && c.enemies != null);
	}

	/** In battle: presses FIRE with enemies[0] within range px until a combo hit lands; returns the hp it lost. */
	int hitEnemy(int range) throws InterruptedException {
		for (int attempt = 0; attempt < 8; attempt++) {
			emu.waitFor(15000, "player idle, enemy within " + range + " px",
					() -> GameCanvas.state == 30 && c.player.action == 0 && c.enemies[0].posX - c.player.posX <= range);
			int before;
			synchronized (c.lock) { before = c.enemies[0].hp; c.player.hp = c.player.maxHp(0); }
			emu.press(Emulator.FIRE);
			emu.waitFor(3000, "combo played", () -> c.player.action != 2);
			synchronized (c.lock) { if (c.enemies == null || c.enemies[0].hp < before) return c.enemies == null ? before : before - c.enemies[0].hp; }
		}
		throw new AssertionError("no combo hit the enemy");
	}

	GameState npc(int kind) {
		for (GameState n : c.npcs) if (n != null && n.kind == kind) return n;
		return null;
	}

	int overlay(int col, int row) { return c.map.tileOverlay[row * (c.map.mapWidth / 16) + col]; }

	/** Count of item id in the bag, 0 if absent. */
	int count(int id) {
		for (int e : p().inventory) if (e >> 16 == id) return e & 0xFFFF;
		return 0;
	}

	Object get(String name) { return get(c, name); }
	void set(String name, Object v) { set(c, name, v); }

	/** Field name of o, or the static field of o when o is a Class. */
	static Object get(Object o, String name) {
		try { return field(o instanceof Class ? (Class<?>) o : o.getClass(), name).get(o instanceof Class ? null : o); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	static void set(Object o, String name, Object v) {
		try { field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, v); }
		catch (IllegalAccessException e) { throw new AssertionError(e); }
	}

	/** Calls o's method name (declared in its class or a superclass) that takes args.length arguments. */
	static Object call(Object o, String name, Object... args) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (ReflectiveOperationException e) { throw new AssertionError(e.getCause() != null ? e.getCause() : e); }
				}
			}
		}
		throw new AssertionError("no method " + name);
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

	/** A Graphics that draws nothing and records each string with the colour it was drawn in, and each image placement. */
	static final class TextGraphics extends javax.microedition.lcdui.Graphics {
		final java.util.List<String> texts = new java.util.ArrayList<String>();
		final java.util.List<Integer> colors = new java.util.ArrayList<Integer>();
		final java.util.List<Object[]> images = new java.util.ArrayList<Object[]>();
		private int color;
		public void setColor(int rgb) { color = rgb & 0xFFFFFF; }
		public void setColor(int r, int g, int b) { setColor(r << 16 | g << 8 | b); }
		public int getColor() { return color; }
		public void drawString(String s, int x, int y, int a) { texts.add(s); colors.add(color); }
		public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) { images.add(new Object[] { i, x, y }); }
		public void setClip(int x, int y, int w, int h) { }
		public void clipRect(int x, int y, int w, int h) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void fillArc(int x, int y, int w, int h, int s, int e) { }
		public void drawArc(int x, int y, int w, int h, int s, int e) { }
		public void drawLine(int x, int y, int x2, int y2) { }
		public void drawRegion(javax.microedition.lcdui.Image i, int a, int b, int c, int d, int e, int f, int g, int h) { }
		public void setFont(javax.microedition.lcdui.Font f) { }
		public javax.microedition.lcdui.Font getFont() { return javax.microedition.lcdui.Font.getDefaultFont(); }
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 240; }
		public int getClipHeight() { return 320; }
		/** All strings drawn in the colour, joined, spaces removed. */
		String text(int rgb) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < texts.size(); i++) if (colors.get(i) == rgb) b.append(texts.get(i));
			return b.toString().replace(" ", "");
		}
	}
}
