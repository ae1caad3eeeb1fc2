/*
 * Drives the chat history through the emulator: the script's chat lines are filed per channel, the
 * channel setting reaches the record store, a line's menu sends friend and whisper commands, and a
 * larger channel list adds a tab that '0' reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChatTest {
	@Test
	public void linesLandInTheirTabsAndALinesMenuSendsChatCommands() throws Exception {
		Emulator emu = new Emulator(0, "<tabs>All,all|World,world|Team,team",
				"<chat(chnl:world)(u:Bob)(i:Sword)>Bob: selling a sword", "<chat(chnl:team)(u:Ann)>Ann: hi", "<chat>news",
				"@wait chatfb 1", "<tabs>All,all|World,world|Team,team|Guild,guild", "<chat(chnl:guild)(u:Cy)>Cy: noon");
		try {
			ChatScreen chat = TextUtil.chatHistory;
			// The "news" line has no channel but still counts in allMessages; channel indices
			// follow the <tabs> order, World 1 and Team 2.
			assertTrue(Emulator.await(() -> chat.allMessages.size() == 3));
			assertEquals(1, chat.channelMessages[1].size());
			assertEquals(1, chat.channelMessages[2].size());
			assertEquals("111", GameMain.getSetting("channelSet"));
			RecordStore store = RecordStore.openRecordStore("settings", false);
			boolean kept = false;
			// Record ids start at 1 and getNextRecordID is one past the last, so every record is
			// scanned for the UTF-8 pair.
			for (int id = 1; id < store.getNextRecordID(); id++) {
				kept |= "channelSet=111".equals(new String(store.getRecord(id), "UTF-8"));
			}
			assertTrue("the channel set is kept in the record store", kept);

			// This opens the history only because no screen is on the stack yet.
			emu.key('#');
			assertSame(chat, GameMain.gameState.top());
			emu.key('0');
			assertEquals(1, ChatScreen.currentTab);
			// The highlighted line's menu: add Bob as a friend
			emu.key(-6);
			assertTrue(GameMain.gameState.top() instanceof Menu);
			emu.key('2');
			assertEquals("chatfb 2 Bob", emu.server.waitFor("chatfb 2", 10000));

			// Whisper to Bob through the text box
			assertSame(chat, GameMain.gameState.top());
			emu.key(-6);
			emu.key('1');
			// The text box is set on the display in place of the game canvas, so it is found
			// through emu.current(), not the screen stack.
			assertTrue(Emulator.await(() -> emu.current() instanceof TextBox));
			((TextBox) emu.current()).setString("hello");
			emu.command(emu.inputForm().okCommand);
			assertEquals("chatfb 1 Bob hello", emu.server.waitFor("chatfb 1", 10000));

			// A channel list with one more channel: its lines land in the new tab, which '0' reaches
			assertTrue(Emulator.await(() -> chat.channelMessages.length == 4 && chat.channelMessages[3].size() == 1));
			assertEquals(1, chat.channelMessages[1].size());
			emu.key('0');
			emu.key('0');
			assertEquals(3, ChatScreen.currentTab);
			assertEquals("Cy", chat.friendName);

			// A tap on the key strip's '#' (bottom right) closes it
			emu.tap(290, 470);
			assertTrue(GameMain.gameState.screens.isEmpty());
		} finally {
			emu.stop();
		}
	}
}
