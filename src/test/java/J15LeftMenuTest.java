import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J15: the left soft menu on a map. 继续 closes it, 音效开/关 stops and restarts the music, 保存 saves and
 * shows 保存成功！, 同步 opens the sync screen, 主菜单 saves and returns to the title, 退出 ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J15LeftMenuTest {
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

	private static boolean exited;

	@AfterClass
	public static void stop() throws Exception { if (emu != null && !exited) emu.stop(); }

	private static boolean soundOn() { return (Boolean) Play.get(GameCanvas.class, "soundOn"); }

	@Test
	public void a_continueClosesTheMenu() throws Exception {
		d.softMenu(Emulator.SOFT_LEFT, "\u7ee7\u7eed");
		assertNull(d.get("menu"));
		emu.waitFor(1000, "walking again", () -> GameCanvas.state == 3);
	}

	@Test
	public void b_soundOffStopsTheMusicAndOnRestartsIt() throws Exception {
		emu.waitFor(2000, "map music playing", () -> c.music != null && c.music.player.getState() == Player.STARTED);
		d.softMenu(Emulator.SOFT_LEFT, "\u97f3\u6548\u5f00");
		assertFalse(soundOn());
		Thread.sleep(300); // the loop restarts a prefetched tune only while sound is on
		assertEquals("music stopped", Player.PREFETCHED, c.music.player.getState());
		d.softMenu(Emulator.SOFT_LEFT, "\u97f3\u6548\u5173"); // the item now reads 音效关
		assertTrue(soundOn());
		assertEquals("music playing again", Player.STARTED, c.music.player.getState());
	}

	@Test
	public void c_saveShowsTheMessageAndWritesTheRecord() throws Exception {
		d.softMenu(Emulator.SOFT_LEFT, "\u4fdd\u5b58");
		assertEquals("\u4fdd\u5b58\u6210\u529f\uff01", d.get("message"));
		RecordStore rs = RecordStore.openRecordStore("save100", false);
		try {
			byte[] rec = rs.getRecord(1);
			assertEquals(1500, rec.length);
			assertEquals("saved column", 15, rec[4]);
			assertEquals("saved row", 13, rec[8]);
		} finally { rs.closeRecordStore(); }
	}

	@Test
	public void d_syncOpensTheSyncScreenAndBackKeyReturns() throws Exception {
		d.screen(Emulator.SOFT_LEFT, "\u540c\u6b65");
		assertEquals("\u540c\u6b65", d.dialog().mode);
		assertNotNull("sync glyphs loaded", GameCanvas.syncImage);
		d.closeScreen(3);
	}

	@Test
	public void e_mainMenuSavesAndReturnsToTheTitle() throws Exception {
		try { RecordStore.deleteRecordStore("save100"); } catch (javax.microedition.rms.RecordStoreNotFoundException e) { /* none yet */ }
		d.softMenu(Emulator.SOFT_LEFT, "\u4e3b\u83dc\u5355");
		d.title(2000);
		assertNull(c.map);
		assertNull(c.music);
		RecordStore.openRecordStore("save100", false).closeRecordStore(); // throws when nothing was saved
	}

	@Test
	public void f_exitEndsTheMidlet() throws Exception {
		d.newGame();
		d.openMenu(6);
		assertEquals("\u9000\u51fa", ((MapScreen) d.get("menu")).getSelectedItem());
		Thread game = (Thread) Play.get(emu, "gameThread");
		exited = true; // the destroyed MIDlet takes no more events, so the key goes in without waiting for them
		d.pressLast(Emulator.FIRE);
		game.join(3000);
		assertFalse("game loop ended", game.isAlive());
		assertEquals("canvas released", -1, GameCanvas.state);
		for (long end = System.currentTimeMillis() + 3000; org.microemu.MIDletBridge.getMIDletContext(emu.midlet) != null
				&& System.currentTimeMillis() < end;) Thread.sleep(10);
		assertNull("the emulator no longer runs the MIDlet", org.microemu.MIDletBridge.getMIDletContext(emu.midlet));
	}
}
