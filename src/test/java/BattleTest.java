import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
	@Test
	public void aBattleRunsFromCombatToEndfight() throws Exception {
		Emulator emu = new Emulator(0, "<r>combat 2001", "<r>person 0 1 ,Hero,540,1,100,20,0,5,20",
				"<r>person 0 1 ,Pup,540,2,60,10,0,8,22", "<r>ownpet2", "<r>person 1 0 ,Wolf,540,2001,80,0,0,15,8",
				"<r>person 1 0 ,Bat,540,2002,40,0,0,17,12", "<r>skill <menu>Skills|[skill 1]Fire", "<r>item", "<r>pets",
				"<r>fight", "@wait peta", "<r>act1,0,1,2002", "<r>act0,4,2002,-25,,,,15", "<r>act9,10",
				"<r>select1,cast", "@wait cast", "<r>auto 1", "@wait f9", "<r>act6,0,2001", "<r>actr,0,,3",
				"<r>acty,0,2002,-5", "<r>acty,0,2001,-5,d,75", "@sleep 1000", "<r>lm 2001,33,7", "<r>act4,0,2",
				"<r>select0,heal", "@wait heal", "<r>endfight", "<r>walk 1");
		try {
			assertTrue(Emulator.await(() -> GameMain.currentScreen instanceof PetBattleMenu));
			PetBattleMenu battle = (PetBattleMenu) GameMain.currentScreen;
			// Keys reach the battle once the opening transition is over
			assertTrue(Emulator.await(() -> battle.units.size() == 4 && battle.menuIndex == 0 && GameMain.gameState.screens.size() == 0));

			// An empty item list shows its prompt; closing it opens the menu again
			emu.key(-4);
			emu.key(-4);
			emu.key(-6);
			assertTrue(Emulator.await(() -> GameMain.gameState.top() instanceof PopupMenu));
			emu.key('5');
			assertTrue(Emulator.await(() -> battle.menuIndex == 0));

			// Attack: the first enemy is chosen, down moves to the next one
			emu.key(-6);
			assertEquals(1, battle.mode);
			emu.key(-2);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("attack 2002")));
			// The pet's turn follows
			assertEquals(0, battle.menuIndex);
			emu.key(-6);
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().contains("peta 2001")));

			// The round plays: the bat is hit, and the end of round answers eft
			assertTrue(Emulator.await(() -> ((BattleUnit) battle.units.elementAt(3)).hp == 15 && battle.effects.size() > 0));
			assertTrue(Emulator.await(() -> emu.server.received().stream().anyMatch(c -> c.startsWith("eft"))));

			// <r>select asks for a target and sends the choice
			assertTrue(Emulator.await(() -> battle.mode == 1));
			emu.key(-6);
			assertTrue(Emulator.await(() -> emu.server.received().stream().anyMatch(c -> c.startsWith("cast 200"))));

			// Auto-battle: on from the server, off by key 9
			assertTrue(Emulator.await(() -> GameMain.autoBattle));
			emu.key('9');
			assertTrue(Emulator.await(() -> emu.server.received().contains("f9")));
			assertFalse(GameMain.autoBattle);

			// A y record without its selector is read, the hp that a later message sets stays, and
			// a return home with no id brings every unit home to its rest frame
			BattleUnit wolf = (BattleUnit) battle.units.elementAt(2);
			assertTrue(Emulator.await(() -> wolf.mp == 7));
			emu.ticks(3);
			assertEquals(33, wolf.hp);
			for (int i = 0; i < battle.units.size(); i++) {
				BattleUnit unit = (BattleUnit) battle.units.elementAt(i);
				assertEquals(unit.homeX, unit.drawX);
				assertEquals(unit.restFrame, unit.facing);
			}

			// A tap picks the fallen pet as a mode-0 target, as the keys do
			assertTrue(Emulator.await(() -> battle.mode == 0));
			BattleUnit pup = (BattleUnit) battle.units.elementAt(1);
			emu.tap(pup.homeX + 8, pup.homeY - 8);
			assertTrue(Emulator.await(() -> emu.server.received().contains("heal 2")));

			assertTrue(Emulator.await(() -> GameMain.currentScreen instanceof MapView));
		} finally {
			emu.stop();
		}
	}
}
