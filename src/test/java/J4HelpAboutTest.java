/*
 * Drives the help and about screens from the title and the help screen in the game, using one
 * emulator that starts once for the class and stops after the last test. The tests run in name
 * order because each one starts where the previous one ended: a and b begin and end on the title,
 * and c starts a new game from there. Each test checks the dialog's mode, its content and the
 * state the game returns to.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J4: 帮助 and 关于 from the title open their text screens and return to the title; 帮助 in the game returns to the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J4HelpAboutTest {
	private static Emulator emu;
	private static Play d;

	@BeforeClass
	public static void start() throws Exception { d = Play.start(); emu = d.emu; }

	@AfterClass
	public static void stop() throws Exception { if (emu != null) emu.stop(); }

	@Test
	public void a_titleHelpScrollsAndReturnsToTitle() throws Exception {
		d.choose(2);
		d.awaitScreen("help screen");
		assertEquals("\u5e2e\u52a9", d.dialog().mode);
		assertNotNull("help picture loaded", GameCanvas.helpImage);
		// The array reference is kept, so cursor[0] read after DOWN shows the dialog's scroll
		// position as it has become.
		int[] cursor = (int[]) Play.get(d.dialog(), "cursorIndex");
		emu.press(Emulator.DOWN);
		assertEquals("DOWN scrolls the help text", 1, cursor[0]);
		emu.press(Emulator.SOFT_RIGHT);
		d.title(2000);
		assertNull(d.dialog());
	}

	@Test
	public void b_titleAboutClosesOnAnyKey() throws Exception {
		d.choose(3);
		d.awaitScreen("about screen");
		assertEquals("\u5173\u4e8e", d.dialog().mode);
		Play.TextGraphics g = new Play.TextGraphics();
		// Painting under the canvas lock keeps the game loop from changing the dialog while its
		// text is recorded.
		synchronized (d.c.lock) { d.dialog().paint(g); }
		assertTrue("about text ends with the version", String.join("", g.texts).replace(" ", "").contains("VER1.0.1"));
		emu.press(Emulator.FIRE);
		d.title(2000);
	}

	@Test
	public void c_inGameHelpReturnsToTheMap() throws Exception {
		d.newGame();
		d.screen(Emulator.SOFT_LEFT, "\u5e2e\u52a9");
		assertEquals("\u5e2e\u52a9", d.dialog().mode);
		// State 3 is free walking, and screenClosed also waits until no dialog is left.
		d.closeScreen(3);
		assertEquals(0, d.c.map.mapIndex);
		assertNull("help picture released", GameCanvas.helpImage);
	}
}
