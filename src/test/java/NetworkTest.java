import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkTest {
	@Test
	public void socketModeReceivesSendsAndResumesAfterADrop() throws Exception {
		Emulator emu = new Emulator(0, "<cid>sess42", "a line for the screens",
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
			// With the server gone the reconnects fail, and with no login to retry the quit prompt shows
			emu.server.stop();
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
