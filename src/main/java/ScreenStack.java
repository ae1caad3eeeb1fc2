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
	// The notices (<msg>, <smg>) to show, the first one showing
	public Vector pending = new Vector();
	private int noticeTicks;
	// The world map on the stack, and the markup of the menu its nodes open ("<mpm>")
	public MapScreen worldMap;
	public String nodeMenu;
	// Cleared when the scene changes
	public Object activeMenu;
	public Object selected;
	public int scrollX;
	public int scrollY;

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

	// Queues a "<pmg...>" dialog; GameMain opens it after the base screen's turn
	public final void showPrompt(String markup) {
		GameMain.messages.addElement(markup);
	}

	// Opens plain text in a popup
	public final void showText(String text) {
		showPrompt("<pmg>" + text);
	}

	// Queues a "<msg>" or "<smg>" notice, shown for about three seconds at the top
	public final void addStatus(String markup) {
		pending.addElement(markup.substring(5));
	}

	public final void paint(Graphics g) {
		if (GameMain.currentScreen != null) {
			GameMain.currentScreen.paint(g);
		}
		for (int i = 0; i < screens.size(); i++) {
			g.setClip(0, 0, GameMain.screenWidth, GameMain.textParser.getHeight());
			((Drawable) screens.elementAt(i)).paint(g);
		}
		if (pending.size() > 0) {
			MenuItem notice = new MenuItem();
			notice.layout((String) pending.elementAt(0), 0, GameMain.screenWidth - 20, '0', '0');
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			GameMain.textParser.drawPanel(g, 5, 5, GameMain.screenWidth - 10, notice.height + 8, 1);
			notice.draw(g, 0x304870, 10, 9, false);
			if (++noticeTicks > 20) {
				pending.removeElementAt(0);
				noticeTicks = 0;
			}
		}
	}
}
