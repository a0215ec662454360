import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Key-level steps shared by the job tests (title menu, new game, soft menus, walking into a monster)
 * and reflective access to the game's private members. Everything goes through Emulator's key events;
 * reads of game state happen under the game lock.
 */
final class GameDriver {
	static final int KEY_0 = 48;
	private final Emulator emu;
	final GameCanvas c;
	/** The player's cell last seen before a battle started in walkIntoMonster. */
	int lastCol, lastRow;

	GameDriver(Emulator emu) { this.emu = emu; this.c = emu.canvas; }

	/** From the title screen: moves the image menu to item index (0..4) and presses FIRE. */
	void title(int index) throws Exception {
		emu.waitFor(10000, "title menu", () -> GameCanvas.state == 7 && get(c, "selectMenu") != null);
		ImageMenu m = (ImageMenu) get(c, "selectMenu");
		while (m.selectedIndex != index) emu.press(Emulator.RIGHT);
		emu.press(Emulator.FIRE);
	}

	/** 开始游戏, then closes the script-0 dialog and waits for free walking on map 0. */
	void newGame() throws Exception {
		title(0);
		emu.waitFor(8000, "script 0 dialog", () -> GameCanvas.state == 50 && dialog() != null);
		emu.press(Emulator.FIRE);
		emu.waitFor(5000, "free walking", () -> GameCanvas.state == 3 && c.scriptState == -1 && !c.scriptPending);
	}

	/** Opens a soft-key text menu and chooses the item at index with DOWN and FIRE. */
	void softMenu(int softKey, String item) throws Exception {
		emu.press(softKey);
		MapScreen menu = (MapScreen) get(c, "menu");
		if (menu == null) throw new AssertionError("soft key " + softKey + " opened no menu in state " + GameCanvas.state);
		for (int i = 0; i < 8 && !menu.getSelectedItem().equals(item); i++) emu.press(Emulator.DOWN);
		if (!menu.getSelectedItem().equals(item)) throw new AssertionError("menu has no item " + item);
		emu.press(Emulator.FIRE);
	}

	GameMenuScreen dialog() { return (GameMenuScreen) get(c, "dialog"); }

	/** Steers the player with held arrow keys into map monster npcs[index] until a battle starts. */
	void walkIntoMonster(int index) throws Exception {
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
		emu.waitFor(5000, "battle (state 30)", () -> GameCanvas.state == 30 && c.allies != null);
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

	/** Holds arrow keys toward cell (col, row) on the current map until the player stands there or the map or state changes. */
	void walkTo(int col, int row) throws Exception {
		int map = c.map.mapIndex;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			int key;
			synchronized (c.lock) {
				if (GameCanvas.state != 3 || c.map == null || c.map.mapIndex != map) return;
				int dx = col - c.player.posX / 16, dy = row - c.player.posY / 16;
				if (dx == 0 && dy == 0 && c.player.frame == 0) return;
				key = dx != 0 ? (dx < 0 ? Emulator.LEFT : Emulator.RIGHT) : (dy < 0 ? Emulator.UP : Emulator.DOWN);
			}
			emu.hold(key, 200);
		}
		throw new AssertionError("did not reach (" + col + "," + row + ")");
	}

	/** In battle: presses FIRE with allies[0] within range px until a combo hit lands; returns the hp it lost. */
	int hitEnemy(int range) throws Exception {
		for (int attempt = 0; attempt < 8; attempt++) {
			emu.waitFor(15000, "player idle, enemy within " + range + " px",
					() -> GameCanvas.state == 30 && c.player.action == 0 && c.allies[0].posX - c.player.posX <= range);
			int before;
			synchronized (c.lock) { before = c.allies[0].hp; c.player.hp = c.player.maxHp(0); }
			emu.press(Emulator.FIRE);
			emu.waitFor(3000, "combo played", () -> c.player.action != 2);
			synchronized (c.lock) { if (c.allies == null || c.allies[0].hp < before) return c.allies == null ? before : before - c.allies[0].hp; }
		}
		throw new AssertionError("no combo hit the enemy");
	}

	static Object get(Object o, String name) {
		try {
			Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
			return f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
			f.set(o instanceof Class ? null : o, value);
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	static Object call(Object o, String name, Object... args) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(o, args);
					} catch (ReflectiveOperationException e) { throw new AssertionError(e.getCause() != null ? e.getCause() : e); }
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	private static Field field(Class<?> k, String name) throws NoSuchFieldException {
		for (; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) { /* superclass */ }
		}
		throw new NoSuchFieldException(name);
	}
}
