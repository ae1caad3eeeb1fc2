import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpTest {
	@Test
	public void httpModeReceivesAndSends() throws Exception {
		Emulator emu = new Emulator(2, "<cid>h1", "@image pic src/main/resources/tou5.png", "@wait ping", "answered over http");
		try {
			assertTrue(Emulator.await(() -> "h1".equals(GameMain.sessionKey)));
			assertTrue(Emulator.await(() -> GameMain.imageCache.get("pic") != null));
			GameMain.sendCommand("ping");
			assertEquals("ping", emu.server.waitFor("ping", 10000));
			assertTrue(Emulator.await(() -> GameMain.messages.contains("answered over http")));
			assertTrue(Integer.parseInt(GameMain.getSetting("uptraffic")) > 0);
		} finally {
			emu.stop();
		}
	}
}
