import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.SyncServer;

/** J18: 同步 in the left menu uploads the 自由录 moves and art levels to the stand-in server and applies its answer. */
public class J18SyncTest {

	@Test
	public void syncUploadsAppliesAnswerAndShowsEachMessage() throws Exception {
		HttpServer server = SyncServer.start(0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/main.s";
		// Another phone of the same user synced moves 3 and 5 and art level 50 before.
		byte[] earlier = new byte[86];
		earlier[3] = 86;
		System.arraycopy("AAAAAA".getBytes(), 0, earlier, 7, 6);
		System.arraycopy("BBBBBB".getBytes(), 0, earlier, 15, 6);
		earlier[58] = earlier[60] = 1;
		earlier[75] = 50;
		earlier[80] = 1;
		post(url, earlier);

		System.setProperty("sync.url", url);
		Play g = Play.start();
		Emulator emu = g.emu;
		try {
			g.newGame();
			g.menu(4);
			emu.waitFor(2000, "sync screen", () -> g.dialog() != null && "\u540c\u6b65".equals(g.dialog().mode));
			type(emu, 1, 0);
			type(emu, 2, 1);
			emu.press(Emulator.UP);
			emu.press(Emulator.UP);
			emu.press(Emulator.FIRE);
			emu.waitFor(5000, "success message", () -> message(g) == 13);
			assertArrayEquals(new int[] { 0, 3, 5, -1 }, java.util.Arrays.copyOf(g.p().learnedMoves, 4));
			assertEquals(50, g.p().abilities[0].level);
			assertTrue(g.p().abilities[0].active);

			GameCanvas.loginInput[1] = "CCCCCC";
			emu.press(Emulator.FIRE);
			emu.waitFor(5000, "wrong user message", () -> message(g) == 12);

			server.stop(0);
			emu.press(Emulator.FIRE);
			emu.waitFor(5000, "failure message", () -> message(g) == 14);
		} finally {
			server.stop(0);
			emu.stop();
		}
	}

	/** HttpFetcher, the game's GET fetcher: one answer per fetch, and a fetch that fails to open still answers and frees the next. */
	@Test
	public void fetcherAnswersOnceAndRecoversFromABadAddress() throws Exception {
		HttpServer server = SyncServer.start(0);
		java.util.List<String> answers = new java.util.ArrayList<String>();
		HttpFetcher f = new HttpFetcher(r -> answers.add(r.toString()));
		try {
			f.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/main.s");
			f.run();
			assertEquals("one answer", 1, answers.size());
			assertEquals("the 86-byte record", 86, answers.get(0).length());
			answers.clear();
			f.setBaseUrl("127.0.0.1/main.s"); // no scheme
			f.run();
			assertEquals(java.util.Arrays.asList("EX_IO"), answers);
			assertFalse("the next fetch may run", HttpFetcher.running);
		} finally {
			server.stop(0);
		}
	}

	private static int message(Play g) {
		return (Integer) Play.get(g.dialog(), "messageCode");
	}

	/** On the sync screen: opens line (1 user, 2 password) and types six letters of the keyboard's column. */
	private static void type(Emulator emu, int line, int column) throws Exception {
		emu.press(Emulator.DOWN);
		emu.press(Emulator.FIRE);
		for (int i = 0; i < column; i++) emu.press(Emulator.RIGHT);
		for (int i = 0; i < 6; i++) emu.press(Emulator.FIRE);
		emu.press(Emulator.SOFT_RIGHT);
	}

	private static void post(String url, byte[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(body);
		out.close();
		assertEquals(200, con.getResponseCode());
		con.getInputStream().close();
	}
}
