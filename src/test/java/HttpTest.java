/*
 * Plays a short script through the emulator's stub server and checks that the client takes a
 * session key and an image, sends a command and shows the answer, counts upload traffic, and shows
 * the quit prompt when the script's @close ends the link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpTest {
	@Test
	public void httpModeReceivesSendsAndQuitsWhenTheServerEnds() throws Exception {
		Emulator emu = new Emulator(2, "<cid>h1", "@image pic src/main/resources/tou5.png", "@wait ping", "answered over http", "@close");
		try {
			assertTrue(Emulator.await(() -> "h1".equals(GameMain.sessionKey)));
			assertTrue(Emulator.await(() -> GameMain.imageCache.get("pic") != null));
			GameMain.sendCommand("ping");
			// waitFor gives back the first command starting with ping, or null after ten seconds,
			// so a lost command fails the equality instead of hanging the test.
			assertEquals("ping", emu.server.waitFor("ping", 10000));
			assertTrue(Emulator.await(() -> GameMain.messages.contains("answered over http")));
			assertTrue(Integer.parseInt(GameMain.getSetting("uptraffic")) > 0);
			// The server ends the link, and with no login to retry the quit prompt shows
			assertTrue(Emulator.await(() -> GameMain.loginState == -1));
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			// Its button quits the program
			emu.key(-6);
			assertTrue(Emulator.await(() -> !Renderer.running));
			assertTrue(Renderer.exiting);
		} finally {
			emu.stop();
		}
	}
}
