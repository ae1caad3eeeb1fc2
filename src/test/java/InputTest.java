import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class InputTest {
	@Test
	public void okSendsPrefixAndTextWithAPickedEmoji() throws Exception {
		Emulator emu = new Emulator(0, "<input(@)(x:say )>Say what?", "@wait say", "@sleep 1000",
				"<input(box)(x:chatfb 1 Bob )>To Bob:", "@sleep 1500", "<input>Anything?",
				"@wait ?", "<input2(20)(num-1)(x:give )>Name\u001eCount");
		try {
			assertTrue(Emulator.await(() -> emu.current() instanceof Form));
			ChatInputForm form = emu.inputForm();
			form.fields[0].setString("hi");
			emu.command(form.emojiCommand);
			assertSame(form.emoji, emu.current());
			// The first digit picks a group, the second an emoticon in it: group 1, emoticon 2
			emu.key('1');
			emu.key('2');
			assertSame(form.screen, emu.current());
			assertEquals("hi{:-)}", form.fields[0].getString());
			emu.command(form.okCommand);
			assertSame(GameMain.textParser, emu.current());
			assertEquals("say hi{:-)}", emu.server.waitFor("say", 10000));

			// An empty chat entry is dropped; any other empty entry is sent as "?"
			assertTrue(Emulator.await(() -> emu.current() instanceof TextBox));
			emu.command(emu.inputForm().okCommand);
			assertSame(GameMain.textParser, emu.current());
			assertTrue(Emulator.await(() -> emu.current() instanceof Form));
			emu.command(emu.inputForm().okCommand);
			assertTrue(Emulator.await(() -> emu.server.received().size() == 2));
			assertEquals("?", emu.server.received().get(1));

			// A length before a numeric field's option; the name and the count are sent joined
			assertTrue(Emulator.await(() -> emu.current() instanceof Form));
			form = emu.inputForm();
			assertEquals(20, form.fields[0].getMaxSize());
			form.fields[0].setString("Bob");
			form.fields[1].setString("5");
			emu.command(form.okCommand);
			assertEquals("give Bob\u001e5", emu.server.waitFor("give", 10000));
		} finally {
			emu.stop();
		}
	}
}
