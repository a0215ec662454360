// Stand-in for the game's sync server (同步), not the real one: it runs on this machine and answers
// the game's 86-byte POST the way GameMenuScreen.syncData reads it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each user's combo moves (bytes 55-74), art levels (75-79) and learned arts (80-84), the
 * union and maximum of all uploads, and answers with status 8 and the stored record; a request
 * that is not the 86-byte record, or a known user with another password, gets status 4.
 */
public class SyncServer implements HttpHandler {

	static final int SIZE = 86;
	private final Map<String, byte[]> records = new HashMap<String, byte[]>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/main.s", new SyncServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
		System.out.println("sync stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/main.s");
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		byte[] answer = new byte[SIZE];
		answer[3] = SIZE;
		answer[4] = 4;
		if (body.length == SIZE && body[3] == SIZE) {
			synchronized (records) {
				String user = new String(body, 7, 8, "US-ASCII");
				byte[] stored = records.get(user);
				if (stored == null || sameBytes(stored, body, 15, 8)) {
					if (stored == null) records.put(user, stored = body.clone());
					for (int i = 55; i < 75; i++) stored[i] |= body[i];
					for (int i = 75; i < 80; i++) stored[i] = (byte) Math.max(stored[i] & 0xFF, body[i] & 0xFF);
					for (int i = 80; i < 85; i++) stored[i] |= body[i];
					answer = stored.clone();
					answer[4] = 8;
				}
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static boolean sameBytes(byte[] a, byte[] b, int from, int len) {
		for (int i = from; i < from + len; i++) if (a[i] != b[i]) return false;
		return true;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[256];
		for (int n; (n = in.read(chunk)) > 0;) buf.write(chunk, 0, n);
		return buf.toByteArray();
	}
}
