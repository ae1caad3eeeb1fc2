/*
 * Builds a point-allocation panel from markup. parseMarkup fills items with fixed text lines
 * followed by option rows, each with a count, and sets the panel bounds and a pool of points. Up
 * and down actions move the selection with wrap-around, while left and right move single points
 * between the pool and the selected option. paint records listTop, visibleCount and
 * lastVisibleIndex, which handlePointer and the scrolling in adjustItem read later, so parseMarkup
 * must run before the first paint. OK sends the counts as a command and Back sends "cl", and both
 * remove the panel from the screen list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChoicePanel implements Drawable {

	public String prefix;

	public char groupKey;

	/**
	 * Pool of unallocated points. Each increment of an option takes one from here and each
	 * decrement returns one.
	 */
	public int points;

	public String pointsLabel;

	public int leftX;

	public int topY;

	public int bottomY;

	public int usedHeight;

	/**
	 * Summed height of the header, the text lines and the options. When it exceeds bottomY - topY,
	 * paint draws the scroll arrows.
	 */
	public int totalHeight;

	public int width;

	public int frameType;

	/**
	 * Absolute index in items of the last row drawn by the latest paint. adjustItem scrolls
	 * forward from it.
	 */
	public int lastVisibleIndex;

	/**
	 * Number of rows that fitted in the latest paint. handlePointer hit-tests only this many rows
	 * from scrollIndex.
	 */
	public int visibleCount;

	/**
	 * Index in items of the first option. Lower indices hold fixed text lines.
	 */
	public int optionStart;

	public Vector items;

	/**
	 * Selected option, counted from optionStart rather than from the start of items.
	 */
	public int selectedIndex;

	public byte mode;

	public MenuItem header;

	/**
	 * Absolute index of the first option row drawn. paint never starts below optionStart.
	 */
	public int scrollIndex;

	public char align;

	public String iconName;

	public int headerHeight;

	public int downArrowY;

	public int upArrowY;

	public String[] buttonLabels;

	/**
	 * Screen y of the first option row as of the last paint. It is the origin for pointer hit
	 * tests.
	 */
	public int listTop;

	public boolean headerDrawn;

	public ChoicePanel() {
		pointsLabel = null;
		prefix = null;
		header = null;
		align = 'm';
		headerDrawn = false;
		width = GameMain.screenWidth - 20;
		iconName = null;
		items = new Vector();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		if (this.iconName != null)
			GameMain.textParser.drawFrame(g, this.iconName, 0, 0,
					GameMain.screenWidth, GameMain.screenHeight);

		// The header is drawn above topY, so topY is pushed down by headerHeight on the first
		// paint only. Repeating the shift would move the list down every frame.
		if (header != null && !headerDrawn) {
			topY += headerHeight;
			headerDrawn = true;
		}
		int j;
		int k;
		if (header != null) {
			header.state = 0;
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			int l = 0;
			j = leftX;
			k = leftX;
			l = width;
			// j is the header text x, and k and l are the backdrop x and width. 'm' keeps
			// everything at leftX at full width. 'c' centers only the text, so width 220 and
			// header width 100 give j = leftX + 60. 'l' and 'r' shrink the backdrop to the header
			// width at one side.
			switch (align) {
			case 'c':
				j = leftX + (width - header.width) / 2;
				k = leftX;
				l = width;
				break;

			case 'l':
				j = leftX;
				k = leftX;
				l = header.width;
				break;

			case 'm':
				break;

			case 'r':
				j = leftX + (width - header.width);
				k = leftX + (width - header.width);
				l = header.width;
				break;
			}
			if (frameType != -1 && frameType != -3)
				GameMain.textParser.drawPanel(g, k - 5, (topY - headerHeight) - 4,
						l + 10, headerHeight, 1);
			// A header wider than the panel is clamped to the panel width and drawn at leftX, with
			// true instead of false as the last argument.
			if (header.width > width) {
				header.availWidth = width;
				header.draw(g, 0xffffff, leftX, topY - headerHeight, true);
			} else {
				header.availWidth = l;
				header.draw(g, 0xffffff, j, topY - headerHeight, false);
			}
		}
		// Frame type -1 draws no backdrop, either here or behind the header.
		if (frameType == 100) {
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			g.setColor(0x584d1f);
			g.fillRect(leftX - 5, topY - 2, width + 10, (bottomY - topY) + 2);
			g.setColor(0xfefa99);
			g.drawRect(leftX - 5, topY - 2, width + 10, (bottomY - topY) + 2);
		} else if (frameType == -3)
			GameMain.textParser.drawFrame(g, "tou5", leftX, topY - 2, width,
					(bottomY - topY) + 2);
		else if (frameType != -1)
			GameMain.textParser.drawPanel(g, leftX - 5, topY - 2, width + 10,
					(bottomY - topY) + 4, 0);
		j = usedHeight = 0;
		MenuItem menuitem;
		g.setClip(leftX, topY, width, bottomY - topY);
		visibleCount = 0;
		// fixed text lines above the options
		for (; j < optionStart; j++) {
			menuitem = (MenuItem) items.elementAt(j);
			menuitem.availWidth = width;
			menuitem.draw(g, 0, leftX, topY + usedHeight, true);
			usedHeight += menuitem.height;
		}
		int fixedHeight = usedHeight;
		int i1 = j < scrollIndex ? scrollIndex : j;
		listTop = topY + usedHeight;
		// Stops at the end of items or at the first row that would not fit completely above
		// bottomY, so partly visible rows are never drawn.
		for (; usedHeight < bottomY - topY; i1++) {
			if (i1 >= items.size())
				break;
			menuitem = (MenuItem) items.elementAt(i1);
			menuitem.availWidth = width;
			if (topY + usedHeight + menuitem.height > bottomY)
				break;
			visibleCount++;
			g.setClip(leftX, topY, width, bottomY - topY);
			MenuItem menuitem1 = (MenuItem) items.elementAt(i1);
			if (i1 == selectedIndex + optionStart) {
				g.setColor(0xa89168);
				g.fillRoundRect(leftX, topY + usedHeight, width,
						menuitem1.height, 5, 5);
				PopupMenu popUpMenu;
				if ((popUpMenu = menuitem1.subMenu) != null) {
					// The popup of a selected option is painted bottom-aligned 28 pixels above the
					// screen bottom.
					popUpMenu.scrollY = (GameMain.screenHeight - 28)
					- popUpMenu.totalHeight;
					popUpMenu.bottom = GameMain.screenHeight - 28;
					popUpMenu.paint(g);
				}
				menuitem1.selected = true;
			}
			// The row text gets the left three quarters of the width less 12 pixels. The right
			// quarter holds the count text and two icons at +15 and +30, the same offsets
			// handlePointer tests.
			menuitem1.availWidth = (width * 3) / 4 - 12;
			k = topY + usedHeight;
			menuitem1.draw(g, 0, leftX, topY + usedHeight, i1 == selectedIndex
					+ optionStart);
			menuitem1.selected = false;
			usedHeight += menuitem1.height;
			// The text is drawn in black one pixel right and down, then in white, which gives a
			// shadow. Anchor 20 is TOP|LEFT.
			g.setColor(0);
			g.drawString(menuitem1.text, ((width * 3) / 4) + 1, (k + (menuitem1.height / 2))
					- (GameMain.fontHeight / 2) + 1, 20);
			g.setColor(0xffffff);
			g.drawString(menuitem1.text, (width * 3) / 4, (k + (menuitem1.height / 2))
					- (GameMain.fontHeight / 2), 20);
			g.setClip(0, 0, width, GameMain.screenHeight);
			// Frame 43 appears only when count > 0 and frame 44 only when points > 0. These match
			// the conditions under which adjustItem allows a decrement or an increment.
			if (menuitem1.selectable) {
				if (menuitem1.count > 0)
					GameMain.textParser.drawFrame(g, ((width * 3) / 4
							+ 15), (k + (menuitem1.height / 2)) - 9, 43, false);
				if (points > 0)
					GameMain.textParser.drawFrame(g, ((width * 3) / 4
							+ 30), (k + (menuitem1.height / 2)) - 9, 44, false);
			}
			lastVisibleIndex = i1;
		}
		// Without a (b:) attribute a default label is used. The label and the pool are then drawn
		// centered at the bottom, with anchor 33 as BOTTOM|HCENTER.
		if (pointsLabel == null)
			pointsLabel = "\u70B9\u6570: ";
		g.setColor(0);
		g.drawString((new StringBuffer()).append(pointsLabel).append(points).toString(),
				(GameMain.screenWidth / 2) + 1, GameMain.screenHeight - 1, 33);
		g.setColor(0xffffff);
		g.drawString((new StringBuffer()).append(pointsLabel).append(points).toString(),
				GameMain.screenWidth / 2, GameMain.screenHeight - 2, 33);
		upArrowY = downArrowY = -1000;
		if (totalHeight > bottomY - topY) {
			i1 = GameMain.tick % 4;
			if (scrollIndex > optionStart) {
				upArrowY = (topY + fixedHeight) - i1 + 3;
				GameMain.textParser.drawArrow(g, width, upArrowY, 2);
			}
			if (lastVisibleIndex < items.size() - 1) {
				downArrowY = (bottomY - 12) + i1;
				GameMain.textParser.drawArrow(g, width, downArrowY, 3);
			}
		}
		GameMain.textParser.drawSoftKeys(g, buttonLabels[1], buttonLabels[3],
				mode == 2);
		MenuItem.inSpan = false;
		MenuItem.wrapped = false;
	}

	/**
	 * Soft-key hits become OK and Back presses. Otherwise the visible rows are walked from listTop
	 * by adding heights. Tapping an unselected row only selects it and returns null. Tapping the
	 * selected row also checks tapPoint against the two 15x15 icon boxes and sends key 52 or 54.
	 * Called with null, it tests touchPoint against the boxes of the selected row and returns
	 * null.
	 */
	public final int[] handlePointer(int point[]) {
		if (point != null) {
			if (GameMain.leftSoftKeyHit(point)) {
				GameMain.touchPoint = null;
				handleKey(-6);
				return null;
			}
			if (GameMain.rightSoftKeyHit(point)) {
				GameMain.touchPoint = null;
				handleKey(-7);
				return null;
			}
			MenuItem menuitem;
			int i2 = optionStart;
			int k1 = 0;
			for (int j2 = scrollIndex; j2 < scrollIndex + visibleCount; j2++) {
				menuitem = (MenuItem) items.elementAt(j2);
				if (GameMain.hitTest(point, 0, listTop + k1,
						GameMain.screenWidth, menuitem.height)) {
					if (selectedIndex != j2 - i2) {
						selectedIndex = j2 - i2;
						return null;
					}
					if (GameMain.hitTest(GameMain.tapPoint, (width * 3)
							/ 4 + 15, listTop + k1, 15, 15))
						handleKey(52);
					else if (GameMain.hitTest(GameMain.tapPoint, (width * 3) / 4 + 30,
							listTop + k1, 15, 15))
						handleKey(54);
					return point;
				}
				k1 += menuitem.height;
			}

		} else if (GameMain.touchPoint != null) {
			int l1 = 0;
			for (int i2 = scrollIndex; i2 < items.size(); i2++) {
				MenuItem menuitem1 = (MenuItem) items.elementAt(i2);
				if (selectedIndex == i2 - optionStart) {
					if (GameMain.hitTest(GameMain.touchPoint, (width * 3) / 4 + 15,
							listTop + l1, 15, 15))
						handleKey(52);
					if (GameMain.hitTest(GameMain.touchPoint, (width * 3) / 4 + 30,
							listTop + l1, 15, 15))
						handleKey(54);
				}
				l1 += menuitem1.height;
			}

			return null;
		}
		return point;
	}

	/**
	 * Every path returns -1000. Keys other than the two soft keys are mapped and passed to
	 * adjustItem together with the selected option.
	 */
	public final int handleKey(int keyCode) {
		int action = GameMain.mapKey(keyCode);
		// Back saves a record under prefix when groupKey is set, then closes the panel.
		if (keyCode == -7) {
			if (groupKey > 0)
				GameMain.popMenu(prefix, groupKey);
			GameMain.sendCommand("cl");
			GameMain.gameState.screens.removeElement(this);
			GameMain.gameState.active = false;
		} else if (keyCode == -6) {
			// OK sends the prefix, a space, and each option's count followed by a comma, e.g. "abc
			// 2,0,1," for three options.
			String s = (new StringBuffer()).append(prefix).append(" ").toString();
			MenuItem menuitem = null;
			for (int k = optionStart; k < items.size(); k++) {
				menuitem = (MenuItem) items.elementAt(k);
				s = (new StringBuffer()).append(s).append(menuitem.count).append(",").toString();
			}

			GameMain.sendCommand(s);
			GameMain.gameState.screens.removeElement(this);
			GameMain.gameState.active = false;
		} else {
			adjustItem(action, (MenuItem) items.elementAt(optionStart + selectedIndex));
		}
		return -1000;
	}

	/**
	 * Action 1 moves the selection up and 6 moves it down, each wrapping between the first and
	 * last option. Action 2 or a held left key returns one point to the pool, and action 5 or a
	 * held right key takes one. The shown text must parse as an integer and tracks count, so text
	 * "3" shows "4" after one increment while count is 1.
	 */
	private void adjustItem(int i, MenuItem menuitem) {
		if (i == 1) {
			if (selectedIndex > 0)
				selectedIndex--;
			else
				selectedIndex = items.size() - optionStart - 1;
		} else if (i == 6) {
			if (selectedIndex < items.size() - optionStart - 1)
				selectedIndex++;
			else
				selectedIndex = 0;
		} else if (i == 2 || GameMain.leftHeld) {
			if (menuitem.selectable && menuitem.count > 0) {
				menuitem.count--;
				points++;
				menuitem.text = (new StringBuffer()).append("").append(Integer.parseInt(menuitem.text) - 1).toString();
			}
		} else if ((i == 5 || GameMain.rightHeld) && menuitem.selectable
				&& points > 0) {
			menuitem.count++;
			points--;
			menuitem.text = (new StringBuffer()).append("").append(Integer.parseInt(menuitem.text) + 1).toString();
		}
		// Scrolls back until the selection is not above scrollIndex, then forward by as many rows
		// as the selection lies past lastVisibleIndex. For example, lastVisibleIndex 7 and a
		// selection at absolute index 9 add 2.
		for (; scrollIndex > (selectedIndex + optionStart); scrollIndex--);
		for (int k = 0; (lastVisibleIndex + k) < (selectedIndex + optionStart); k++)
			scrollIndex++;

	}

	public final void parseMarkup(String s) {
		int j = TextUtil.attributesEnd(s);
		// Attributes run from index 5 to attributesEnd. Each step jumps past the next ')', and
		// when none is left indexOf gives -1, so k becomes 0 and the loop ends. (c:) is ignored.
		for (int k = 5; k > 0 && k < j; k = s.indexOf(")", k) + 1)
			if (s.startsWith("(c:", k)) {
				;
			} else if (s.startsWith("(x:", k))
				prefix = s.substring(k + 3, s.indexOf(')', k));
			else if (s.startsWith("(b:", k)) {
				pointsLabel = s.substring(k + 3, s.indexOf(')', k));
			} else if (s.startsWith("(g:", k))
				groupKey = s.charAt(k + 3);
			else if (s.startsWith("(t:", k))
				align = s.charAt(k + 3);
			else if (s.startsWith("(p:", k))
				points = Integer.parseInt(s.substring(k + 3, s.indexOf(')', k)));
			else if (s.startsWith("(tou:", k)) {
				// Only "3", "5" and "7" are accepted and become tou3, tou5 or tou7. Any other
				// value leaves no backdrop image.
				iconName = s.substring(k + 5, s.indexOf(")", k));
				if ("3".equals(iconName) || "5".equals(iconName)
						|| "7".equals(iconName))
					iconName = (new StringBuffer()).append("tou").append(iconName).toString();
				else
					iconName = null;
			}
		// groupKey 0 clears the menu stack. 'X' skips storing and is reset to 0, so back saves
		// nothing. Any other value stores this markup under it.
		if (groupKey == 0)
			GameMain.menuStack.removeAllElements();
		else if (groupKey == 'X')
			groupKey = 0;
		else
			GameMain.storeMenu(s, groupKey);
		leftX = 10;
		width = GameMain.screenWidth - (leftX * 2);
		int l;
		// header text ends with \035, body text with \036
		if ((l = s.indexOf('\035', j)) > -1) {
			header = new MenuItem();
			header.layout(s.substring(j + 1, l), 0, 10000, '0', '0');
			headerHeight = header.height + 5;
			totalHeight += headerHeight;
			j = l;
		} else {
			mode = 1;
		}
		// Body lines run up to the first \036 in s. Without one, options follow directly after the
		// header or the attributes.
		if ((l = s.indexOf("\036")) >= 0) {
			String s1 = s.substring(j + 1, l);
			totalHeight += layoutText(s1, '0', width);
		} else {
			l = j;
		}
		j = l;
		GameMain.textParser.startTokens(s, j + 2, "|[");
		// Everything added from here on is an option, so the current size marks where the options
		// begin.
		optionStart = items.size();
		scrollIndex = optionStart;
		String s2;
		while ((s2 = GameMain.textParser.nextToken()) != null) {
			MenuItem menuitem = new MenuItem();
			// The token text between its first character and the first ']' becomes the shown
			// number, and the rest becomes the label.
			int j1 = s2.indexOf("]");
			menuitem.text = s2.substring(1, j1);
			s2 = s2.substring(j1 + 1);
			// A trailing \037 makes an option fixed: paint draws no icons for it and adjustItem
			// leaves its count alone.
			if (s2.charAt(s2.length() - 1) == '\037') {
				s2 = s2.substring(0, s2.length() - 1);
				menuitem.selectable = false;
			} else {
				menuitem.selectable = true;
			}
			menuitem.count = 0;
			int k1;
			if ((k1 = s2.indexOf("$")) != -1) {
				String s3 = s2.substring(k1 + 1);
				s2 = s2.substring(0, k1);
				menuitem.subMenu = new PopupMenu();
				menuitem.subMenu.width = GameMain.screenWidth - 14;
				menuitem.subMenu.totalHeight += menuitem.subMenu.layoutText(
						s3, '0', menuitem.subMenu.width);
				menuitem.subMenu.frameType = 0;
				menuitem.subMenu.left = 7;
			} else {
				menuitem.subMenu = null;
			}
			menuitem.layout(s2, 0, 1000, '0', '0');
			if (menuitem.height < 20)
				menuitem.height = 20;
			totalHeight += menuitem.height;
			items.addElement(menuitem);
		}
		selectedIndex = 0;
		topY = 10;
		// bottomY follows the content height but is clamped, so totalHeight 30 gives 40, which is
		// raised to 60.
		bottomY = topY + totalHeight;
		if (bottomY < 60)
			bottomY = 60;
		if (bottomY > GameMain.screenHeight - 25)
			bottomY = GameMain.screenHeight - 25;
		buttonLabels = TextUtil.splitOptions(
				"[]{ok}\u786E\u5B9A",
				"[cl]{del}\u8FD4\u56DE");
	}

	/**
	 * Lays text out as successive MenuItem lines appended to items. Each parse resumes where the last
	 * one stopped, and lastChar carries the style into the next line. Returns the summed height.
	 */
	private int layoutText(String text, char style, int maxWidth) {
		MenuItem.inSpan = false;
		MenuItem.wrapped = false;
		int pos = 0;
		int height = 0;
		char firstStyle = style;
		MenuItem.inSpan = false;
		MenuItem.wrapped = false;
		MenuItem menuitem;
		for (; pos < text.length(); items.addElement(menuitem)) {
			pos = (menuitem = new MenuItem()).layout(text, pos, maxWidth, style, firstStyle);
			style = MenuItem.lastChar;
			height += menuitem.height;
			totalHeight += menuitem.height;
		}

		return height;
	}

	public final byte processMessages(Vector vector) {
		return 0;
	}
}
