/*
 * Starts the emulator with an empty script and checks that the canvas paints within ten seconds at
 * 320 by 480, that ticks advance, that the client sends the stub server a new hello, and that an
 * ESC quit command stops the renderer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletOpensItsCanvasPaintsAndConnects() throws Exception {
		Emulator emu = new Emulator(0);
		try {
			assertTrue("the canvas painted", emu.painted.tryAcquire(10, TimeUnit.SECONDS));
			assertSame(GameMain.textParser, emu.current());
			assertEquals(320, GameMain.textParser.getWidth());
			assertEquals(480, GameMain.textParser.getHeight());
			int tick = GameMain.tick;
			emu.ticks(3);
			assertTrue(GameMain.tick >= tick + 3);
			assertTrue(Emulator.await(() -> emu.serverLog.toString().contains("HELLO new")));
			// A command that starts with ESC runs here: quitting ends the loop
			GameMain.sendCommand("\u001b<quitgame");
			assertTrue(Emulator.await(() -> !Renderer.running));
		} finally {
			emu.stop();
		}
	}
}
