import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The stack of screens drawn above GameMain.currentScreen: popups, menus, chat and transitions.
 * The top one takes the keys, taps and incoming messages.
 */
public final class ScreenStack {
	public Vector screens = new Vector();
	// A modal popup or menu is open
	public boolean active;

	public final Drawable top() {
		return screens.size() > 0 ? (Drawable) screens.lastElement() : GameMain.currentScreen;
	}

	// Builds the menu of a "<menu...>" message; push puts it on the stack
	public final Menu openMenu(String markup, boolean push) {
		Menu menu = new Menu(markup);
		if (push) {
			screens.addElement(menu);
			active = true;
		}
		return menu;
	}

	public final void paint(Graphics g) {
		if (GameMain.currentScreen != null) {
			GameMain.currentScreen.paint(g);
		}
		for (int i = 0; i < screens.size(); i++) {
			g.setClip(0, 0, GameMain.screenWidth, GameMain.textParser.getHeight());
			((Drawable) screens.elementAt(i)).paint(g);
		}
	}
}
