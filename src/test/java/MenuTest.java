import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuItemsSendTheirCommandsByKeyAndByTap() throws Exception {
		String menu = "<menu(tou:5)>Pick|[cmd one]One|[cmd two]Two|Three";
		Emulator emu = new Emulator(0, menu, "@wait cmd", menu, "@wait cmd", menu);
		try {
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof Menu));
			emu.key('2');
			assertTrue(Emulator.await(() -> emu.server.received().size() == 1));
			assertEquals("cmd two", emu.server.received().get(0));

			// A first tap on a row selects it, a second one chooses it
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof Menu));
			Menu m = (Menu) GameMain.gameState.top();
			emu.ticks(2);
			int row2 = m.menuY + ((MenuItem) m.items.elementAt(0)).height + 2;
			emu.tap(100, row2);
			assertTrue(GameMain.gameState.screens.contains(m));
			emu.tap(100, row2);
			assertTrue(Emulator.await(() -> emu.server.received().size() == 2));
			assertEquals("cmd two", emu.server.received().get(1));

			// Up from the first row wraps to the last row, whose label is its command
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof Menu));
			emu.key(-1);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().size() == 3));
			assertEquals("Three", emu.server.received().get(2));
		} finally {
			emu.stop();
		}
	}
}
