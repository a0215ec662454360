import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J17: each map plays its N.mid (MapScreen.placeLengths), battles 1.mid, and sound off stops the tune.
 * SoundPlayer keeps no tune name and the N.mid resources are byte-identical, so this class puts copies
 * of them ahead on the class path whose MIDI division is 100 + N, and lends MicroEmulator's MIDI player
 * a silent synthesizer (SilentMidi) so it can load them; the loaded Sequence then tells the tune.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J17MusicTest {
	private static final File TUNES = new File(J17MusicTest.class.getResource("/J17MusicTest.class").getPath()).getParentFile();
	private static Emulator emu;
	private static Play d;
	private static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		for (int n = 1; n <= 6; n++) {
			byte[] midi = Files.readAllBytes(new File(TUNES.getParentFile(), "classes/" + n + ".mid").toPath());
			midi[12] = 0;
			midi[13] = (byte) (100 + n);
			Files.write(new File(TUNES, n + ".mid").toPath(), midi);
		}
		System.setProperty("silentMidi", "on");
		System.setProperty("javax.sound.midi.Synthesizer", "SilentMidi#Silent");
		d = Play.start();
		emu = d.emu;
		c = d.c;
		d.newGame();
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			if (emu != null) emu.stop();
		} finally {
			for (int n = 1; n <= 6; n++) new File(TUNES, n + ".mid").delete();
		}
	}

	/** The tune number of canvas.music, or -1 when there is none or it did not load. */
	private static int tune() {
		if (c.music == null || c.music.player == null) return -1;
		Sequence s = (Sequence) Play.get(c.music.player, "sequence");
		return s == null ? -1 : s.getResolution() - 100;
	}

	private static boolean playing() {
		if (c.music == null || c.music.player == null) return false;
		Sequencer q = (Sequencer) Play.get(c.music.player, "sequencer");
		return c.music.player.getState() == Player.STARTED && q != null && q.isRunning();
	}

	@Test
	public void a_mapTuneThenBattleTuneThenMapTuneAgain() throws Exception {
		assertEquals(3, MapScreen.placeLengths[0]);
		emu.waitFor(3000, "map 0 plays 3.mid", () -> tune() == 3 && playing());
		SoundPlayer mapMusic = c.music;
		d.walkIntoMonster(2);
		emu.waitFor(3000, "battle plays 1.mid", () -> tune() == 1 && playing());
		assertNull("map tune released", mapMusic.player);
		synchronized (c.lock) { c.enemies[0].hp = 1; }
		d.hitEnemy(GameState.attackRange[0]);
		emu.waitFor(5000, "back on map 0 with 3.mid", () -> GameCanvas.state == 3 && !GameCanvas.inBattle && tune() == 3 && playing());
	}

	@Test
	public void b_soundOffStopsItAndSoundOnPlaysTheCurrentMapTune() throws Exception {
		d.softMenu(Emulator.SOFT_LEFT, "\u97f3\u6548\u5f00");
		Thread.sleep(300);
		assertFalse("stopped", playing());
		d.walkTo(19, 13);
		d.walkTo(19, 14); // the gate to map 1 (its script walks the player down)
		emu.waitFor(10000, "walking on map 1, its script done", () -> GameCanvas.state == 3 && c.map.mapIndex == 1 && c.scriptState == -1 && !c.scriptPending);
		assertFalse("still silent", playing());
		d.softMenu(Emulator.SOFT_LEFT, "\u97f3\u6548\u5173");
		assertTrue(playing());
		assertEquals("map 1 tune", MapScreen.placeLengths[1], tune());
	}
}
