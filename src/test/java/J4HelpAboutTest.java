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
	private static GameDriver d;

	@BeforeClass
	public static void start() throws Exception { emu = Emulator.start(); d = new GameDriver(emu); }

	@AfterClass
	public static void stop() throws Exception { if (emu != null) emu.stop(); }

	@Test
	public void a_titleHelpScrollsAndReturnsToTitle() throws Exception {
		d.title(2);
		emu.waitFor(2000, "help screen", () -> GameCanvas.state == 4 && d.dialog() != null);
		assertEquals("\u5e2e\u52a9", d.dialog().mode);
		assertNotNull("help picture loaded", GameCanvas.helpImage);
		int[] cursor = (int[]) GameDriver.get(d.dialog(), "cursorIndex");
		emu.press(Emulator.DOWN);
		assertEquals("DOWN scrolls the help text", 1, cursor[0]);
		emu.press(Emulator.SOFT_RIGHT);
		emu.waitFor(2000, "title menu again", () -> GameCanvas.state == 7 && GameDriver.get(d.c, "selectMenu") != null);
		assertNull(d.dialog());
	}

	@Test
	public void b_titleAboutClosesOnAnyKey() throws Exception {
		d.title(3);
		emu.waitFor(2000, "about screen", () -> GameCanvas.state == 4 && d.dialog() != null);
		assertEquals("\u5173\u4e8e", d.dialog().mode);
		GameDriver.TextGraphics g = new GameDriver.TextGraphics();
		synchronized (d.c.lock) { d.dialog().paint(g); }
		assertTrue("about text ends with the version", String.join("", g.texts).replace(" ", "").contains("VER1.0.1"));
		emu.press(Emulator.FIRE);
		emu.waitFor(2000, "title menu again", () -> GameCanvas.state == 7 && GameDriver.get(d.c, "selectMenu") != null);
	}

	@Test
	public void c_inGameHelpReturnsToTheMap() throws Exception {
		d.newGame();
		d.softMenu(Emulator.SOFT_LEFT, "\u5e2e\u52a9");
		emu.waitFor(2000, "help screen", () -> GameCanvas.state == 4 && d.dialog() != null);
		assertEquals("\u5e2e\u52a9", d.dialog().mode);
		emu.press(Emulator.SOFT_RIGHT);
		emu.waitFor(2000, "back on the map", () -> GameCanvas.state == 3 && d.dialog() == null);
		assertEquals(0, d.c.map.mapIndex);
		assertNull("help picture released", GameCanvas.helpImage);
	}
}
