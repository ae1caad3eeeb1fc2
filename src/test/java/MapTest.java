import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MapTest {
	// town.sj: 12x8 cells drawn at (64, 102); a wall at (1,5), the exit 1001 at (2,2)
	static final String TOWN = "@packet 1 88 74 6f 77 6e 2e 6d 70 00", HERO = "85 48 65 72 6f 00 7f 1c 02 00 01 ";

	@Test
	public void theMapIsEnteredWalkedAndItsCommandsReachTheServer() throws Exception {
		// anim.sj: town.sj with one animated part, the tile sheet at (80, 112) shown 32x16 (grass, wall)
		byte[] sj = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/town.sj"));
		byte[] anim = java.util.Arrays.copyOf(sj, sj.length + 12);
		anim[10] = 1;
		anim[12] = (byte) sj.length;
		anim[13] = (byte) (sj.length >> 8);
		System.arraycopy(sj, 0x194, anim, sj.length, 4);
		System.arraycopy(new byte[] {80, 0, 112, 0, 32, 16, 1, 1}, 0, anim, sj.length + 4, 8);
		java.nio.file.Files.write(java.nio.file.Paths.get("target/anim.sj"), anim);
		Emulator emu = new Emulator(0, TOWN, "@wait #map", "@data town.sj stubs/town.sj",
				"@packet 4 " + HERO + "00 03 86 45 6c 64 65 72 00 7f 26 02 00 7f e9 03 03 03", "<a>s 2 Hi", "@wait ~5", "<r>walk 1",
				"@wait o 1", "<pmg(c:[bye]OK|)>Elder\u001dWelcome", "<r>cnt", "<r>npc 1001:<msg>Resting", "<r>exp 30,100",
				"@wait bye", "<r>wait 1,done,Working *", "@wait done",
				"<a>n intro", "<a>c Ghost 540 0 500 6 3", "<a>m 500 22", "<a>w 4", "<a>s 8 Boo", "<a>d 500", "<a>s 0 Bye",
				"@wait t l", "@sleep 1000", "@data other.sj stubs/town.sj", TOWN, "@packet 4 " + HERO + "0a 06", "<r>walk 1",
				"@wait ~5", "@packet 1 88 61 6e 69 6d 2e 6d 70 00", "@data anim.sj target/anim.sj", "@packet 4 " + HERO + "0a 01",
				"<r>walk 1");
		try {
			// Before <r>walk names the player, the map is drawn with him, and a direction key or a tap does nothing
			assertTrue(Emulator.await(() -> GameMain.gameState.screens.size() == 0 && map().objects.size() == 2
					&& ((BattleUnit) map().objects.elementAt(0)).width == 16));
			// A cut-scene that ends before then sends storyend once
			assertTrue(Emulator.await(() -> emu.server.received().contains("storyend")));
			emu.ticks(3);
			assertEquals(1, emu.server.received().stream().filter(c -> c.equals("storyend")).count());
			java.io.PrintStream err = System.err;
			java.io.ByteArrayOutputStream trace = new java.io.ByteArrayOutputStream();
			System.setErr(new java.io.PrintStream(trace, true));
			try {
				emu.key(GameMain.textParser.getKeyCode(Canvas.RIGHT));
				emu.tap(160, 200);
				emu.ticks(2);
			} finally {
				System.setErr(err);
			}
			assertEquals("", trace.toString());
			emu.key('5');

			// Enter: the file is asked for, then the player and the NPC stand on the map with their names
			assertTrue(Emulator.await(() -> GameMain.gameState.screens.size() == 0 && map().playerObject != null));
			MapView map = map();
			BattleUnit hero = map.playerObject, elder = (BattleUnit) map.objects.elementAt(1);
			assertEquals("Hero", hero.names[0]);
			assertEquals("Elder", elder.names[0]);
			assertTrue("drawn", Emulator.await(() -> elder.width == 16));

			// A tap beside the map, past the edge the player stands on, is refused
			emu.tap(30, 158);
			emu.ticks(2);
			assertEquals(0, hero.targetX);
			// Keys and taps walk and send the step
			emu.key(GameMain.textParser.getKeyCode(Canvas.RIGHT));
			assertTrue(Emulator.await(() -> emu.server.received().contains("\u001c6") && hero.posX == 2));
			emu.tap(88, 200);
			assertTrue(Emulator.await(() -> emu.server.received().contains("\u001c8") && hero.posY == 8));
			// The wall below is not entered
			int sent = emu.server.received().size();
			emu.key(GameMain.textParser.getKeyCode(Canvas.DOWN));
			emu.ticks(3);
			assertEquals(8, hero.targetY);
			assertEquals(sent, emu.server.received().size());

			// Talk: a tap on the NPC asks the server, whose dialog shows
			emu.tap(120, 150);
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			assertTrue(emu.server.received().contains("o 1 1001"));
			emu.key(-6);

			// The wait bar holds the input, then sends its command
			assertTrue(Emulator.await(() -> MapView.waitCount > 0 && GameMain.busy));
			assertTrue(Emulator.await(() -> emu.server.received().contains("done") && !GameMain.busy));

			// The cut-scene: its text closes by itself, then storyend is sent with its name
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			emu.ticks(3);
			assertTrue(GameMain.gameState.top() instanceof PopupMenu);
			// A text of duration 0 stays until the player closes it
			Object boo = GameMain.gameState.top();
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu && GameMain.gameState.top() != boo));
			emu.ticks(12);
			assertFalse(emu.server.received().contains("storyend intro"));
			emu.key('5');
			assertTrue(Emulator.await(() -> emu.server.received().contains("storyend intro")));
			assertEquals(0, GameMain.gameState.screens.size());
			assertEquals(2, map.objects.size());

			// <r>npc: the NPC now shows its status without asking; <r>exp fills the bar
			emu.tap(120, 150);
			assertTrue(Emulator.await(() -> GameMain.gameState.pending.contains("Resting")));
			assertEquals(1, emu.server.received().stream().filter(c -> c.startsWith("o 1")).count());
			assertEquals(30, MapView.expValue);
			assertEquals(100, MapView.expMax);

			// Exit: a tap on the door sends t l, the loading screen shows, then the map comes from the store,
			// though the server has just sent the file of another map
			emu.tap(104, 142);
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof TransitionScreen
					&& ((TransitionScreen) GameMain.gameState.top()).transitionType == 100));
			assertTrue(emu.server.received().contains("t l 1001"));
			assertTrue(Emulator.await(() -> map().playerObject != hero && map().playerObject.tileX == 10
					&& GameMain.gameState.screens.size() == 0));
			assertEquals(1, emu.server.received().stream().filter(c -> c.startsWith("#map")).count());
			assertFalse(GameMain.busy);

			// An animated part shows its own area only: grass and wall, not the door after them in the sheet
			emu.key('5');
			assertTrue(Emulator.await(() -> map().animParts.length == 12 && GameMain.gameState.screens.size() == 0));
			assertTrue(Emulator.await(() -> emu.pixel(168, 222) == 0x707070 && emu.pixel(184, 222) == 0x4a8a3a));
		} finally {
			emu.stop();
		}
	}

	static MapView map() {
		return (MapView) GameMain.currentScreen;
	}
}
