import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class NetworkTest {
	@Test
	public void socketModeReceivesSendsResumesAfterADropAndLogsInAgain() throws Exception {
		Emulator emu = new Emulator(0, "<cid>sess42", "<relogin(w:5)(n:1)>login me pw", "a line for the screens",
				"@image pic src/main/resources/tou5.png",
				"@entries 103 src/main/resources/icon.png", "@wait ping", "@drop", "after the drop");
		try {
			assertTrue(Emulator.await(() -> "sess42".equals(GameMain.sessionKey)));
			assertTrue(Emulator.await(() -> GameMain.messages.contains("a line for the screens")));
			assertTrue(Emulator.await(() -> GameMain.imageCache.get("pic") != null));
			assertTrue(Emulator.await(() -> BattleUnit.codeEntries.contains("103")));
			GameMain.sendCommand("ping 1 2");
			assertEquals("ping 1 2", emu.server.waitFor("ping", 10000));
			assertTrue(Emulator.await(() -> GameMain.messages.contains("after the drop")));
			assertTrue(emu.serverLog.toString().contains("HELLO resume sess42"));
			assertNotNull(GameMain.getSetting("downtraffic"));
			// With the server gone the reconnects fail, and the client asks to log in again
			emu.server.stop();
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			emu.key(-6);
			// A server started again on the port gets a new hello and the login command
			StubServer again = new StubServer(Arrays.asList("welcome back"), null);
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			again.setLog(new PrintStream(log, true));
			again.setPorts(emu.server.getSocketPort(), 0);
			again.start();
			try {
				assertEquals("login me pw", again.waitFor("login", 10000));
				assertTrue(log.toString().contains("HELLO new"));
				assertTrue(Emulator.await(() -> GameMain.messages.contains("welcome back")));
			} finally {
				again.stop();
			}
			// Past the most logins the client gives up with its message, a dialog without buttons
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu
					&& ((PopupMenu) GameMain.gameState.top()).options == null));
			// A link that hands over three bytes at a time: a header in pieces, then a record of type 124 ('|') before a line
			ServerConnection link = new ServerConnection();
			ByteArrayOutputStream packets = new ByteArrayOutputStream();
			packets.write(frame("in pieces\n".getBytes("UTF-8")));
			packets.write(frame("\0\1|after 124\n".getBytes("UTF-8")));
			ServerConnection.setInputStream(link, new ByteArrayInputStream(packets.toByteArray()) {
				public synchronized int read(byte[] b, int off, int len) {
					return super.read(b, off, Math.min(len, 3));
				}
			});
			GameMain.activeConnection = link;
			new DownlinkReader(link).start();
			assertTrue(Emulator.await(() -> GameMain.messages.contains("in pieces")));
			assertTrue(Emulator.await(() -> GameMain.messages.contains("after 124")));
		} finally {
			emu.stop();
		}
	}

	// A downlink packet: a seed, the length masked with 0xa5a5, the payload chained from the length's low byte
	private static byte[] frame(byte[] payload) {
		byte[] f = Arrays.copyOf(new byte[] {1, 2, 3, 4, (byte) (payload.length ^ 0xa5), (byte) ((payload.length ^ 0xa5a5) >> 8)}, 6 + payload.length);
		byte key = f[4];
		for (int i = 0; i < payload.length; i++) {
			key = f[6 + i] = (byte) (payload[i] ^ key);
		}
		return f;
	}
}
