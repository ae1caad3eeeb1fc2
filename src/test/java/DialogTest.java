import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DialogTest {
	@Test
	public void dialogsNoticesAndThePointsPanelSendTheirCommands() throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 1; i <= 40; i++) {
			body.append("Line ").append(i).append(" of a text too long for one page. ");
		}
		String points = "<pnts(x:addp)(p:3)>Points\u001dSpread your points\u001e|[2]Strength|[1]Agility";
		StringBuilder many = new StringBuilder("<pnts(x:many)(p:5)>Many\u001dSpread them\u001e");
		for (int i = 1; i <= 16; i++) {
			many.append("|[0]Option ").append(i);
		}
		Emulator emu = new Emulator(0, "<pmg(c:[yes 1]Yes|[no 1]No)>A title\u001d" + body, "@wait yes",
				"<pmg(c:[ok 1]OK)>Short", "@wait ok", "<msg>Kept", points, "@wait addp", points, "@wait addp", many.toString(),
				"@wait many", "<pnts(x:one)(p:1)>|[0]Only", "@wait one", points);
		try {
			// The map's soft keys send their commands
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("\u001c1")));

			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			PopupMenu popup = (PopupMenu) GameMain.gameState.top();
			assertEquals(0, popup.firstLine);
			emu.key(-4);
			assertTrue("right pages down", popup.firstLine > 0);
			emu.key(-3);
			assertEquals(0, popup.firstLine);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("yes 1")));

			// A one-line dialog keeps the box of three lines
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu && GameMain.gameState.top() != popup));
			PopupMenu short1 = (PopupMenu) GameMain.gameState.top();
			assertEquals(3 * GameMain.fontHeight, short1.bottom - short1.scrollY);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("ok 1")));

			// The notice shows, then goes by itself
			assertTrue(Emulator.await(() -> GameMain.gameState.pending.contains("Kept")));
			assertTrue(Emulator.await(() -> GameMain.gameState.pending.size() == 0));

			// Keys: right twice gives Strength two points, OK sends the changes
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof ChoicePanel));
			ChoicePanel panel = (ChoicePanel) GameMain.gameState.top();
			emu.key(-4);
			emu.key(-4);
			emu.key(-4);
			assertEquals(0, panel.points);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("addp 3,0,")));

			// Taps: a first tap selects Agility, a second on its plus icon gives it a point
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof ChoicePanel));
			ChoicePanel tapped = (ChoicePanel) GameMain.gameState.top();
			emu.ticks(2);
			int agilityY = tapped.listTop + ((MenuItem) tapped.items.elementAt(tapped.optionStart)).height + 2;
			emu.tap(tapped.width * 3 / 4 + 35, agilityY);
			assertEquals(1, tapped.selectedIndex);
			emu.tap(tapped.width * 3 / 4 + 35, agilityY);
			assertEquals(2, tapped.points);
			emu.tap(10, GameMain.screenHeight - 5);
			assertTrue(Emulator.await(() -> emu.server.received().contains("addp 0,1,")));

			// Up wraps to the last option and scrolls the list; a tap then selects the row under it
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof ChoicePanel && GameMain.gameState.top() != tapped));
			ChoicePanel scrolled = (ChoicePanel) GameMain.gameState.top();
			emu.key(-1);
			assertTrue(scrolled.scrollIndex > scrolled.optionStart);
			int firstRowY = scrolled.listTop + 2;
			emu.tap(60, firstRowY);
			assertEquals(scrolled.scrollIndex - scrolled.optionStart, scrolled.selectedIndex);
			// Holding its plus icon adds a point on every tick
			emu.inputMethod.pointerPressed(scrolled.width * 3 / 4 + 35, firstRowY);
			emu.flush();
			emu.ticks(4);
			emu.inputMethod.pointerReleased(scrolled.width * 3 / 4 + 35, firstRowY);
			assertTrue(scrolled.points < 4);
			emu.key(-6);

			// A tap below the row of a small panel hits no row
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof ChoicePanel && GameMain.gameState.top() != scrolled));
			ChoicePanel small = (ChoicePanel) GameMain.gameState.top();
			emu.ticks(2);
			java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
			java.io.PrintStream stderr = System.err;
			System.setErr(new java.io.PrintStream(err, true));
			emu.tap(100, small.bottomY - 5);
			System.setErr(stderr);
			assertEquals("", err.toString());
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("one 0,")));

			// Back sends cl and closes the panel
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof ChoicePanel));
			emu.key(-7);
			assertTrue(Emulator.await(() -> emu.server.received().contains("cl")));
			assertSame(GameMain.currentScreen, GameMain.gameState.top());
		} finally {
			emu.stop();
		}
	}
}
