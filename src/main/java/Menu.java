import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The list of a "<menu(opts)>title|[command]label|[command]label" message. Options: (tou:N)
 * fills the screen behind it with image "tou" + N, (nonum) drops the number before each item.
 * Choosing an item sends its command (the label itself when there is no [command]).
 */
public final class Menu implements Drawable {
	// MenuItems; each item's text is its command
	public Vector items = new Vector();
	// The selected row, counted from scroll
	public int selected;
	// The first row shown
	public int scroll;
	public int menuY;
	public int menuWidth;
	private MenuItem title;
	private String background;
	// Items are numbered and chosen by their digit, unless (nonum)
	private boolean numbered;
	private int visibleCount = 1;

	public Menu(String markup) {
		int end = TextUtil.attributesEnd(markup);
		numbered = markup.substring(0, end).indexOf("(nonum)") < 0;
		String tou = TextUtil.option(markup, "(tou:");
		if (tou != null) {
			background = "tou" + tou;
		}
		GameMain.textParser.startTokens(markup, end + 1, "|");
		String token = GameMain.textParser.nextToken();
		if (token.length() > 0) {
			title = new MenuItem();
			title.layout(token, 0, 10000, '0', '0');
		}
		while ((token = GameMain.textParser.nextToken()) != null) {
			MenuItem item = new MenuItem();
			int close = token.startsWith("[") ? token.indexOf(']') : -1;
			String label = token.substring(close + 1);
			item.text = close > 0 ? token.substring(1, close) : label;
			item.layout(numbered ? (items.size() + 1) + "." + label : label, 0, 10000, '0', '0');
			items.addElement(item);
		}
	}

	// Moves the selection by a mapped key: 1 up, 6 down, 2 and 5 a page
	public static void dispatch(Menu m, int action) {
		int size = m.items.size();
		int index = m.selected + m.scroll;
		if (action == 1) {
			index = index > 0 ? index - 1 : size - 1;
		} else if (action == 6) {
			index = index < size - 1 ? index + 1 : 0;
		} else if (action == 2) {
			index = index > m.visibleCount ? index - m.visibleCount : 0;
		} else if (action == 5) {
			index = index + m.visibleCount < size ? index + m.visibleCount : size - 1;
		}
		if (index < m.scroll) {
			m.scroll = index;
		} else if (index >= m.scroll + m.visibleCount) {
			m.scroll = index - m.visibleCount + 1;
		}
		m.selected = index - m.scroll;
	}

	public final int handleKey(int keyCode) {
		if (keyCode == -1000) {
			return keyCode;
		}
		int action = GameMain.mapKey(keyCode);
		if (numbered && keyCode >= 49 && keyCode <= 57 && keyCode - 49 < items.size()) {
			scroll = 0;
			selected = keyCode - 49;
			keyCode = -6;
		}
		if (keyCode == -6 || action == 8) {
			close();
			GameMain.sendCommand(((MenuItem) items.elementAt(selected + scroll)).text);
		} else if (keyCode == -7) {
			close();
		} else {
			dispatch(this, action);
		}
		return -1000;
	}

	private void close() {
		GameMain.gameState.screens.removeElement(this);
		GameMain.gameState.active = false;
	}

	public final int[] handlePointer(int[] point) {
		if (point == null) {
			return null;
		}
		int y = menuY;
		for (int i = scroll; i < scroll + visibleCount && i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (GameMain.hitTest(point, 0, y, menuWidth, item.height)) {
				// A first tap selects the row, a second one chooses it
				if (selected == i - scroll) {
					handleKey(-6);
				}
				selected = i - scroll;
				return null;
			}
			y += item.height;
		}
		GameMain.dispatchPointer(this);
		return null;
	}

	public final byte processMessages(Vector messages) {
		return 0;
	}

	public final void paint(Graphics g) {
		int w = GameMain.screenWidth, h = GameMain.screenHeight;
		if (background != null) {
			GameMain.textParser.drawFrame(g, background, 0, 0, w, h);
		}
		int rows = 0;
		visibleCount = 0;
		for (int i = scroll; i < items.size() && rows + ((MenuItem) items.elementAt(i)).height <= h * 2 / 3; i++) {
			rows += ((MenuItem) items.elementAt(i)).height;
			visibleCount++;
		}
		int titleHeight = title != null ? title.height + 6 : 0;
		menuWidth = w;
		menuY = h - rows - 10;
		GameMain.textParser.drawPanel(g, 5, menuY - titleHeight - 6, w - 10, rows + titleHeight + 12, 0);
		if (title != null) {
			title.draw(g, 0, 15, menuY - titleHeight, false);
		}
		int y = menuY;
		for (int i = scroll; i < scroll + visibleCount; i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (i == selected + scroll) {
				g.setColor(0xa89068);
				g.fillRect(10, y, w - 20, item.height);
			}
			item.draw(g, 0, 15, y, false);
			y += item.height;
		}
		if (scroll > 0) {
			GameMain.textParser.drawArrow(g, w - 20, menuY - 12 - GameMain.tick % 4, 2);
		}
		if (scroll + visibleCount < items.size()) {
			GameMain.textParser.drawArrow(g, w - 20, y + GameMain.tick % 4, 3);
		}
	}
}
