/*
 * Drives the world map from scripted menu and map records and checks the parsed nodes and names
 * and the '*' key's info toggle. It checks that travel to an unexplored node only shows a local
 * popup, while travel elsewhere sends ~map move, a transition screen and a request for an uncached
 * key, and that maps with and without links draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
	@Test
	public void theWorldMapShowsItsNodesAndSendsTravel() throws Exception {
		Emulator emu = new Emulator(0, "<mpm><menu(nonum)>Where to?|[\\emap move]Travel|[\\emap info ?]About",
				"<mps>w1\\u0017World|3,11010064Town$A quiet town,33200065Forest,51350066Cave|11333351|-&-&-\\u0016100|65535|east||",
				"@wait ~map", "<mps>zz\\u0016100|65535|east||", "@wait mps e", "<r>noenter",
				"<mps>w3\\u0017Wide|2,00000064West,C0000065East||-&-\\u0016100|65535|east||", "@wait ~map",
				"<mps>w4\\u0017Plain|2,11310064Town,33300065Forest|1133|\\u0016100|65535|east||");
		try {
			// The map arrives from the stub server on its own thread, so the test polls for it
			// instead of checking at once.
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof MapScreen));
			MapScreen map = (MapScreen) GameMain.gameState.top();
			assertEquals(3, map.nodeCount);
			assertEquals("Forest", map.nodeNames[1]);
			assertEquals(0, map.selectedIndex);
			emu.key('*');
			assertFalse(map.showInfo);
			emu.key('*');
			assertTrue(map.showInfo);

			// The cave is unexplored: travel shows a local popup and sends nothing
			emu.key(-4);
			emu.key(-4);
			emu.key(-6);
			assertTrue(GameMain.gameState.top() instanceof Menu);
			emu.key(-6);
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			emu.key('5');
			assertTrue(GameMain.gameState.top() == map);

			emu.key(-3);
			emu.key(-6);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("~map move east 101")));
			// The transition screen is already on top right after the move is sent, before the
			// next map record arrives.
			assertTrue(GameMain.gameState.top() instanceof TransitionScreen);
			// A key the client has not cached is asked for
			assertTrue(Emulator.await(() -> emu.server.received().contains("mps e zz")));
			// Counting every command that starts with ~map shows that the refused travel to the
			// cave added none.
			assertEquals(1, emu.server.received().stream().filter(c -> c.startsWith("~map")).count());

			// A map with links: a node right of 240 px is drawn (white)
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof MapScreen && GameMain.gameState.top() != map));
			MapScreen wide = (MapScreen) GameMain.gameState.top();
			// The sampled point sits four pixels into grid column 12, worked out from the screen's
			// own offset and cell size, so it follows the layout rather than a fixed pixel.
			assertTrue(Emulator.await(() -> emu.pixel(wide.offsetX + wide.cellSize * 12 + 4, wide.offsetY + 4) == 0xffffff));
			// A map without links is drawn (its description panel is laid out)
			emu.key(-6);
			emu.key(-6);
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof MapScreen && GameMain.gameState.top() != wide
					&& ((MapScreen) GameMain.gameState.top()).lastInfoIndex == 0));
		} finally {
			emu.stop();
		}
	}
}
