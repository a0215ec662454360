import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import engine.scene.layer.Layer;
import engine.scene.layer.LayerManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1: TheMidlet starts in the emulator, the canvas loop ticks, and the game runs the intro (state 0),
 * the loading screen (state 1) and reaches the title screen (state 7) with the image menu shown.
 * One MIDlet for the class; methods run in name order (a_ before b_ before c_).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J1StartupTest {
	private static Emulator emu;

	@BeforeClass
	public static void startMidlet() throws Exception {
		emu = Emulator.start();
	}

	@AfterClass
	public static void stopMidlet() throws Exception {
		if (emu != null) emu.stop();
	}

	@Test
	public void a_deviceIsFullScreen240x320WithArrowGameActions() {
		GameCanvas c = emu.canvas;
		assertSame(c, Display.getDisplay(emu.midlet).getCurrent());
		assertEquals(240, c.getWidth());
		assertEquals(320, c.getHeight());
		assertEquals(Canvas.UP, c.getGameAction(Emulator.UP));
		assertEquals(Canvas.DOWN, c.getGameAction(Emulator.DOWN));
		assertEquals(Canvas.LEFT, c.getGameAction(Emulator.LEFT));
		assertEquals(Canvas.RIGHT, c.getGameAction(Emulator.RIGHT));
		assertEquals(Canvas.FIRE, c.getGameAction(Emulator.FIRE));
	}

	@Test
	public void b_introThenLoadingThenTitleMenu() throws Exception {
		final GameCanvas c = emu.canvas;
		final LayerManager layers = c.layers;

		// Intro (state 0): frame 1 builds the white background (id 1), the panel (id 2) and the hidden logo (id 3) from /011.png.
		emu.waitFor(1500, "intro ticks to frame 2", () -> GameCanvas.state == 0 && c.frameCount >= 2);
		assertLayer(layers, 1, "BKCLS", false);
		assertLayer(layers, 2, "M1", true);
		assertLayer(layers, 3, "M2", true);
		emu.waitFor(1500, "intro frame 12 shows the logo", () -> GameCanvas.state == 0 && c.frameCount >= 12);
		assertTrue("logo layer visible from frame 11", isVisible(layers.getLayer(3, true)));

		// Loading (state 1): after frame 15 the intro moves on; frame 0 builds CLS (1), LY1 (3) and MBox (4).
		emu.waitFor(3000, "loading screen at frame 2", () -> GameCanvas.state == 1 && c.frameCount >= 2);
		assertLayer(layers, 1, "CLS", false);
		assertLayer(layers, 3, "LY1", true);
		assertLayer(layers, 4, "MBox", true);
		assertTrue("loading strip visible", isVisible(layers.getLayer(3, true)));

		// Title (state 7) after 35 loading frames: the ImageMenu layer is added, then shown on the next tick.
		emu.waitFor(6000, "title screen with a visible ImageMenu", () -> GameCanvas.state == 7 && menu(layers) != null && isVisible(menu(layers)));
		assertEquals("states so far", Arrays.asList(0, 1, 7), emu.states());
		ImageMenu m = menu(layers);
		assertEquals(1, layers.size());
		assertEquals(Arrays.asList("\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"),
				Arrays.asList(m.items));
		assertEquals(0, m.selectedIndex);
		assertEquals(82, m.menuX);
		assertEquals(285, m.menuY);
		assertNotNull("menu strip image (/013.png)", m.itemImage);
		assertTrue("one strip per item", m.itemHeight > 0);

		// The loop keeps ticking on the title screen.
		final int frame;
		synchronized (c.lock) { frame = c.frameCount; }
		emu.waitFor(2000, "title screen keeps ticking", () -> c.frameCount >= frame + 3);
		assertEquals(7, GameCanvas.state);
	}

	@Test
	public void c_keysGoThroughTheEmulatorToTheCanvas() throws Exception {
		GameCanvas c = emu.canvas;
		emu.waitFor(8000, "title menu", () -> GameCanvas.state == 7 && menu(c.layers) != null);
		emu.keyDown(Emulator.RIGHT);
		assertEquals(Emulator.RIGHT, c.getKey());
		emu.keyUp(Emulator.RIGHT);
		assertEquals(-255, c.getKey());
		// On the title menu, game action RIGHT selects the next item.
		assertEquals(1, menu(c.layers).selectedIndex);
		emu.press(Emulator.LEFT);
		assertEquals(0, menu(c.layers).selectedIndex);
	}

	private static ImageMenu menu(LayerManager layers) {
		for (int i = 0; i < layers.size(); i++) {
			if (layers.getLayer(i, false) instanceof ImageMenu) return (ImageMenu) layers.getLayer(i, false);
		}
		return null;
	}

	private static void assertLayer(LayerManager layers, int id, String name, boolean hasImage) {
		Layer l = layers.getLayer(id, true);
		assertNotNull("layer id " + id, l);
		assertEquals("layer id " + id, name, l.name);
		if (hasImage) assertNotNull("image of layer " + name, l.activeImage);
	}

	/** Layer.visible is protected in engine.scene.layer (and ImageMenu hides it with its own field). */
	private static boolean isVisible(Layer l) {
		try {
			Field f = Layer.class.getDeclaredField("visible");
			f.setAccessible(true);
			return f.getBoolean(l);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
