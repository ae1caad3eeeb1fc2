import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HttpRetryTest {
	@Test
	public void httpModeSendsAgainWhatAFailedRequestCarried() throws Exception {
		Emulator emu = new Emulator(2, "<relogin(w:0)(n:1)>login me", "@wait go", "@close");
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		try {
			assertTrue(Emulator.await(() -> GameMain.instance.reconnectParams != null));
			// The server ends the link; the automatic login goes to one that drops the first
			// requests, then answers an error, and the login must come each time until it is taken
			GameMain.httpHosts = new String[] {"127.0.0.1:" + server.getLocalPort()};
			GameMain.sendCommand("go");
			server.accept().close();
			server.accept().close();
			assertTrue(answer(server, "500 Internal Server Error").contains("login me"));
			assertTrue(answer(server, "204 No Content").contains("login me"));
		} finally {
			server.close();
			emu.stop();
		}
	}

	// Takes one request, answers it with the status and no body, and returns the commands it carried
	private static String answer(ServerSocket server, String status) throws Exception {
		try (Socket s = server.accept()) {
			InputStream in = s.getInputStream();
			int length = 0;
			for (String line; !(line = readLine(in)).isEmpty(); ) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			byte[] body = new byte[length];
			new DataInputStream(in).readFully(body);
			s.getOutputStream().write(("HTTP/1.0 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes("ISO-8859-1"));
			// The body: two length bytes, then the commands chained from the first
			for (int i = body.length - 1; i >= 2; i--) {
				body[i] ^= body[i == 2 ? 0 : i - 1];
			}
			return new String(body, 2, body.length - 2, "UTF-8");
		}
	}

	private static String readLine(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n' && c >= 0; ) {
			b.append((char) c);
		}
		return b.toString().trim();
	}
}
