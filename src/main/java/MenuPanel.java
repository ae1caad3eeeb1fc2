/*
 * Shows a bordered, scrollable panel of laid-out text and turns key and touch input into
 * scrolling, soft-key commands or an optional pick-list submenu. parseMarkup must run first: it
 * reads the "(tag)" settings before the text, lays the optional header and the body into MenuItem
 * lines through layoutText, and fixes topY and bottomY. paint then draws the frame, header, lines
 * from scrollIndex onward, scroll arrows, hint row, soft keys and submenu, and records
 * lastVisibleIndex, usedHeight and the arrow positions. handleKey and handlePointer read those
 * values, so their results follow the last paint. Closing removes the panel from
 * GameMain.gameState.screens and clears GameMain.gameState.active.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements Drawable {
	/**
	 * MenuItem rows built by layoutText, in display order.
	 */
	public Vector lines;
	/**
	 * Filled by TextUtil.splitOptions: paint uses entries 1 and 3 as soft-key labels, and
	 * handleKey runs textPrefix plus entry 0 on key -6 or entry 2 on key -7.
	 */
	public String[] options;
	/**
	 * Entries from "(cc:"; when set, the left soft key opens a submenu built from them instead of
	 * running options[0].
	 */
	public String[] menuItems;
	/**
	 * 0 clears GameMain.menuStack in parseMarkup, 'X' is reset to 0, and any other value stores
	 * the markup under this key; a nonzero key pops that stored menu when the panel is dismissed.
	 */
	public char groupKey;
	public String textPrefix;
	/**
	 * Starts at -1000 so handlePointer skips the arrow hit test until paint has drawn that arrow.
	 */
	public int upArrowY;
	public int downArrowY;
	public Menu subMenu;
	public boolean hasImage;
	/**
	 * Set by "(a)": new lines get state 2, paint keeps their states, and the next key only clears
	 * this flag.
	 */
	public boolean persistent;
	/**
	 * Set by "(w)": paint reveals lines one at a time, and the next key only stops the reveal.
	 */
	public boolean animating;
	public String touIcon;
	public String leftAction;
	public String rightAction;
	/**
	 * 'c', 'l' or 'r' place the header; any other value, including the default 'm', draws it at
	 * leftX over a full-width backing panel.
	 */
	public char alignment;
	public static ImageSprite buttonView;
	public int frameType;
	/**
	 * Index of the first line paint draws in normal mode.
	 */
	public int scrollIndex;
	public byte layoutMode;
	/**
	 * Grows as the header and lines are laid out; when it exceeds bottomY - topY, paint shows
	 * scroll arrows and handleKey allows line-by-line scrolling.
	 */
	public int totalHeight;
	
	/**
	 * Makes paint push topY down by headerHeight only once rather than on every frame.
	 */
	public boolean headerApplied;
	public int topY;
	public int bottomY;
	public int leftX;
	public int contentWidth;
	public int usedHeight;
	/**
	 * Last line drawn by the latest paint; in reveal mode it is the last line index, so no down
	 * arrow shows.
	 */
	public int lastVisibleIndex;
	public String hintText;
	public MenuItem headerLine;
	public int headerHeight;
	/**
	 * Starts at 2; each reveal-mode paint increments it, and once it is at least 0 it is reset to
	 * 0 and one more line is revealed.
	 */
	public int animFrame;
	public int visibleCount;
	public String buttonSize;

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		// The header is drawn in the reserved strip above the new topY.
		if (this.headerLine != null && !this.headerApplied) {
			this.topY += this.headerHeight;
			this.headerApplied = true;
		}

		int imageY;
		// A tall panel puts the image 74 px above topY, a short one 176 px above bottomY. For
		// example, topY 200 and bottomY 250 give height 50, so imageY = 74; a negative result is
		// clamped to 0.
		if (this.bottomY - this.topY > 100) {
			imageY = this.topY - 74;
		} else {
			imageY = this.bottomY - 176;
		}

		if (imageY < 0) {
			imageY = 0;
		}

		if (this.hasImage) {
			// Hours 6 to 17 use the "mm1" set, other hours "mm2"; the overlay shows for 3 of every
			// 50 ticks.
			if (GameMain.hour >= 6 && GameMain.hour < 18) {
				graphics.drawImage(GameMain.getImage("mm1"), this.leftX + this.contentWidth - 136, imageY, 20);
				if (GameMain.tick % 50 < 3) {
					graphics.drawImage(GameMain.getImage("mmy1"), this.leftX + this.contentWidth - 136 + 58, imageY + 42, 20);
				}
			} else {
				graphics.drawImage(GameMain.getImage("mm2"), this.leftX + this.contentWidth - 136, imageY, 20);
				if (GameMain.tick % 50 < 3) {
					graphics.drawImage(GameMain.getImage("mmy2"), this.leftX + this.contentWidth - 136 + 52, imageY + 39, 20);
				}
			}
		}

		if (this.headerLine != null) {
			this.headerLine.state = 0;
			graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			int panelWidth = this.contentWidth;
			int panelX = this.leftX;
			int textX = this.leftX;
			switch (this.alignment) {
				case 'c':
					panelX = this.leftX;
					panelWidth = this.contentWidth;
					// For 'c' with contentWidth 220 and a header 100 wide, the text starts at
					// leftX + 60.
					textX = this.leftX + (this.contentWidth - this.headerLine.width) / 2;
					break;
				case 'l':
					panelX = this.leftX;
					panelWidth = this.headerLine.width;
					textX = this.leftX;
					break;
				case 'r':
					panelX = this.leftX + (this.contentWidth - this.headerLine.width);
					panelWidth = this.headerLine.width;
					textX = this.leftX + (this.contentWidth - this.headerLine.width);
					break;
				default:
					break;
			}

			// Frame types -1 and -3 get no backing panel behind the header.
			if (this.frameType != -1 && this.frameType != -3) {
				GameMain.textParser.drawPanel(graphics, panelX - 5, this.topY - this.headerHeight - 4, panelWidth + 10, this.headerHeight, 1);
			}

			// A header wider than the content is drawn from leftX with the true flag in a
			// contentWidth-wide area; otherwise it is drawn at the aligned textX.
			if (this.headerLine.width > this.contentWidth) {
				this.headerLine.availWidth = this.contentWidth;
				this.headerLine.draw(graphics, 16777215, this.leftX, this.topY - this.headerHeight, true);
			} else {
				this.headerLine.availWidth = panelWidth;
				this.headerLine.draw(graphics, 16777215, textX, this.topY - this.headerHeight, false);
			}
		}

		// Type 100 gets a filled rectangle with an outline, -3 the "tou5" frame and -1 no frame;
		// any other type gets a panel 22 px taller when a hint row is shown.
		if (this.frameType == 100) {
			graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			graphics.setColor(5786911);
			graphics.fillRect(this.leftX - 5, this.topY - 2, this.contentWidth + 10, this.bottomY - this.topY + 2);
			graphics.setColor(16710297);
			graphics.drawRect(this.leftX - 5, this.topY - 2, this.contentWidth + 10, this.bottomY - this.topY + 2);
		} else if (this.frameType == -3) {
			GameMain.textParser.drawFrame(graphics, "tou5", this.leftX, this.topY - 2, this.contentWidth,
					this.bottomY - this.topY + 2);
		} else if (this.frameType != -1) {
			if (this.hintText != null) {
				GameMain.textParser.drawPanel(graphics, this.leftX - 5, this.topY - 2, this.contentWidth + 10,
						this.bottomY - this.topY + 4 + 22, 0);
			} else {
				GameMain.textParser.drawPanel(graphics, this.leftX - 5, this.topY - 2, this.contentWidth + 10,
						this.bottomY - this.topY + 4, 0);
			}
		}

		// usedHeight is reset here so both drawing modes measure from topY.
		this.usedHeight = 0;
		int index = 0;
		if (this.animating) {
			// reveal one more line per frame until all lines are shown
			++this.animFrame;
			MenuItem line;
			int i;
			// usedHeight is still 0 here, so the test at the next branch only fails if bottomY is
			// above topY.
			if (this.animFrame >= 0) {
				if (this.visibleCount < this.lines.size()) {
					if (this.usedHeight <= this.bottomY - this.topY) {
						++this.visibleCount;
					}
				} else {
					this.animating = false;
				}

				this.animFrame = 0;
			}

			// Each revealed line is forced to state 1 and drawn until the next one would pass the
			// bottom.
			for (i = 0; i < this.visibleCount; ++i) {
				(line = (MenuItem) this.lines.elementAt(i)).state = 1;
				line.maxWidth = 1000;
				line.availWidth = this.contentWidth;
				if (this.usedHeight + line.height > this.bottomY - this.topY) {
					break;
				}

				line.draw(graphics, 0, this.leftX, this.topY + this.usedHeight, false);
				this.usedHeight += line.height;
			}

			this.lastVisibleIndex = this.lines.size() - 1;
		} else {
			boolean highlighted = false;
			if (0 < this.scrollIndex) {
				index = this.scrollIndex;
			}

			// Lines are drawn from scrollIndex while space remains; without persistent mode each
			// state is reset to 0, and with it the first state-2 line met before any state-1 line
			// becomes 1, so one line is highlighted.
			for (; this.usedHeight <= this.bottomY - this.topY && index != this.lines.size(); ++index) {
				MenuItem line;
				(line = (MenuItem) this.lines.elementAt(index)).state = !this.persistent ? 0 : line.state;
				if (line.state == 1) {
					highlighted = true;
				}

				if (line.state == 2 && !highlighted) {
					line.state = 1;
					highlighted = true;
				}

				// A line that would cross bottomY is not drawn, so lastVisibleIndex stops before
				// it.
				if (this.topY + this.usedHeight + line.height > this.bottomY) {
					break;
				}

				graphics.setClip(this.leftX, this.topY, this.contentWidth, this.bottomY - this.topY);
				line.availWidth = this.contentWidth;
				line.draw(graphics, 0, this.leftX, this.topY + this.usedHeight, false);
				this.usedHeight += line.height;
				this.lastVisibleIndex = index;
			}

			// When no highlighted line is in view, persistent mode ends so the next key is no
			// longer swallowed.
			if (!highlighted) {
				this.persistent = false;
			}
		}

		if (this.totalHeight > this.bottomY - this.topY) {
			// tick % 4 moves each arrow by 0 to 3 px; the arrow positions are kept for
			// handlePointer's hit boxes.
			int bounce = GameMain.tick % 4;
			if (this.scrollIndex > 0) {
				this.upArrowY = this.topY - bounce + 3;
				GameMain.textParser.drawArrow(graphics, this.contentWidth, this.upArrowY, 2);
			}

			if (this.lastVisibleIndex < this.lines.size() - 1) {
				this.downArrowY = this.bottomY - 12 + bounce;
				GameMain.textParser.drawArrow(graphics, this.contentWidth, this.downArrowY, 3);
			}
		}

		if (this.hintText != null) {
			// The hint row is clipped to a 26 px strip below bottomY.
			graphics.setClip(this.leftX, this.bottomY, this.contentWidth, 26);
			graphics.drawImage(GameMain.getImage("5back"), this.leftX + this.contentWidth / 2, this.bottomY - 8, 17);
			graphics.setColor(16777215);
			graphics.drawString(this.hintText, GameMain.screenWidth / 2, this.bottomY - 3, 17);
			graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			this.buttonSize = GameMain.getSetting("button");
			if (this.buttonSize == null || "".equals(this.buttonSize)) {
				this.buttonSize = "15";
			}

			// The first paint with a hint only looks the sprite up; it is drawn from the next
			// paint on.
			if (buttonView == null) {
				buttonView = BattleUnit.findSprite(this.buttonSize);
			} else {
				buttonView.draw(graphics, GameMain.screenWidth - 33, this.bottomY + 2 + 12, 0, GameMain.tick);
			}
		}

		if (this.options != null) {
			GameMain.textParser.drawSoftKeys(graphics, this.options[1], this.options[3], this.layoutMode == 2);
		}

		// The submenu is painted last so it sits on top of the panel.
		if (this.subMenu != null) {
			this.subMenu.paint(graphics);
		}

		// Resets MenuItem's static parse flags so the next parse or draw starts clean.
		MenuItem.inSpan = MenuItem.wrapped = false;
	}

	/**
	 * Every path returns -1000.
	 */
	public final int handleKey(int keyCode) {
		GameMain.pointerConsumed = GameMain.keyConsumed = false;
		int action = GameMain.mapKey(keyCode);
		// While persistent or revealing, a key only leaves that mode; the next paint then draws
		// normally from scrollIndex.
		if (this.persistent) {
			this.persistent = false;
			return -1000;
		} else if (this.animating) {
			this.animating = false;
			return -1000;
		} else {
			// With a submenu open, -7 closes it, -6 or action 8 sends textPrefix plus the expanded
			// text of the item at selected + scroll and closes the panel, and any other action
			// goes to the submenu.
			if (this.subMenu != null) {
				if (keyCode == -7) {
					this.subMenu = null;
				} else if (keyCode != -6 && action != 8) {
					this.subMenu.dispatch(this.subMenu, action);
				} else {
					MenuItem item;
					item = (MenuItem) this.subMenu.items
							.elementAt(this.subMenu.selected + this.subMenu.scroll);
					item.text = GameMain.expandText(item.text);
					GameMain.sendCommand(this.textPrefix + item.text);
					this.subMenu = null;
					GameMain.gameState.active = false;
					GameMain.gameState.screens.removeElement(this);
				}
			} else if (action == 1) {
				if (this.totalHeight > this.bottomY - this.topY && this.scrollIndex > 0) {
					--this.scrollIndex;
				}
			} else if (action == 6) {
				if (this.totalHeight > this.bottomY - this.topY && this.lastVisibleIndex < this.lines.size() - 1) {
					++this.scrollIndex;
				}
			} else if (action == 2) {
				if (this.scrollIndex > 0) {
					// page up: walk back until a full page of lines is collected
					this.lastVisibleIndex = this.scrollIndex - 1;

					int height;
					for (height = 0; this.lastVisibleIndex >= 0; --this.lastVisibleIndex) {
						if ((height += ((MenuItem) this.lines.elementAt(this.lastVisibleIndex)).height) > this.bottomY - this.topY) {
							this.scrollIndex = this.lastVisibleIndex + 1;
							break;
						}

						this.scrollIndex = 0;
					}
				} else if (this.leftAction != null) {
					MapView.currentKeyText = this.leftAction;
					GameMain.sendCommand(this.leftAction);
					this.leftAction = null;
					GameMain.gameState.screens.removeElement(this);
					GameMain.gameState.active = false;
				}
			} else if (action == 5) {
				// Page down starts after the last drawn line, capped by the rows that fit.
				// Example: 10 lines, fontHeight 20, usedHeight 80 and lastVisibleIndex 7 give 8;
				// the cap 10 - 4 = 6 is smaller, so scrollIndex becomes 10 - 4 + 1 = 7.
				if (this.lastVisibleIndex < this.lines.size() - 1) {
					this.scrollIndex = this.lastVisibleIndex + 1;
					if (this.scrollIndex > this.lines.size() - this.usedHeight / GameMain.fontHeight) {
						this.scrollIndex = this.lines.size() - this.usedHeight / GameMain.fontHeight + 1;
					}
				} else if (this.rightAction != null) {
					MapView.currentKeyText = this.rightAction;
					GameMain.sendCommand(this.rightAction);
					this.rightAction = null;
					GameMain.gameState.screens.removeElement(this);
					GameMain.gameState.active = false;
				}
			} else if (this.options == null) {
				if (this.groupKey > 0) {
					GameMain.popMenu(this.textPrefix, this.groupKey);
				}

				GameMain.gameState.screens.removeElement(this);
				GameMain.gameState.active = false;
			} else if (this.options != null) {
				// Other keys are ignored while options exist, leaving the panel open.
				if (this.options[1] != null && keyCode == -6) {
					if (this.menuItems != null) {
						this.subMenu = GameMain.gameState.openMenu(this.buildMenuMarkup(), false);
					} else {
						this.runCommand(this.textPrefix + this.options[0]);
					}
				} else if (this.options[3] != null && keyCode == -7) {
					this.runCommand(this.textPrefix + this.options[2]);
				}
			}

			return -1000;
		}
	}

	/**
	 * Items {"a","b"} give "<menu(s)(nonum)>|a|b", which handleKey passes to openMenu.
	 */
	private String buildMenuMarkup() {
		StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < this.menuItems.length; i++) {
			buffer.append('|');
			buffer.append(this.menuItems[i]);
		}
		return buffer.toString();
	}

	private void runCommand(String command) {
		// A lone escape character pops the group menu instead of sending a command; an expanded
		// command is sent only when non-empty, and the panel closes either way.
		if (command.equals("\u001b")) {
			GameMain.popMenu(this.textPrefix, this.groupKey);
		} else if ((command = GameMain.expandText(command)).length() > 0) {
			GameMain.sendCommand(command);
		}

		GameMain.gameState.active = false;
		GameMain.gameState.screens.removeElement(this);
	}

	public final int[] handlePointer(int[] point) {
		int rowY;
		if (point != null) {
			if (GameMain.leftSoftKeyHit(point)) {
				GameMain.touchPoint = null;
				this.handleKey(-6);
				return null;
			}

			if (GameMain.rightSoftKeyHit(point)) {
				GameMain.touchPoint = null;
				this.handleKey(-7);
				return null;
			}

			// Arrow hit boxes are 40 px wide at the right edge, starting 10 px above the arrow, 28
			// px tall for up and 38 px for down.
			if (this.upArrowY >= 0 && GameMain.hitTest(point, GameMain.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
				this.handleKey(GameMain.textParser.getKeyCode(2));
				GameMain.touchPoint = null;
				return null;
			}

			if (this.downArrowY >= 0 && GameMain.hitTest(point, GameMain.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
				this.handleKey(GameMain.textParser.getKeyCode(5));
				GameMain.touchPoint = null;
				return null;
			}

			// With no submenu, any other tap acts as key 53 and goes through the dismiss path in
			// handleKey.
			if (this.subMenu == null) {
				this.handleKey(53);
				return null;
			}

			if (this.subMenu != null) {
				// first tap on a row selects it, a second tap confirms it
				rowY = 0;

				// Row bounds are found by adding item heights downward from subMenu.menuY.
				for (int index = 0; index < this.subMenu.items.size(); ++index) {
					MenuItem item;
					if (GameMain.hitTest(point, 0, this.subMenu.menuY + rowY,
							this.subMenu.menuWidth, (item = (MenuItem) this.subMenu.items.elementAt(index)).height)) {
						if (this.subMenu.selected != index) {
							this.subMenu.selected = index;
						} else {
							this.handleKey(-6);
						}

						return null;
					}

					rowY += item.height;
				}
			}

			if (GameMain.dispatchPointer(this)) {
				return null;
			} else {
				return null;
			}
		} else {
			// With no new point, a touch held over a submenu row for more than 7 ticks confirms
			// that row; the argument is returned only when no touch is active.
			if (GameMain.touchPoint != null) {
				if (this.subMenu != null) {
					rowY = 0;

					for (int index = 0; index < this.subMenu.items.size(); ++index) {
						MenuItem item;
						if (GameMain.hitTest(GameMain.touchPoint, 0, this.subMenu.menuY + rowY,
								this.subMenu.menuWidth, (item = (MenuItem) this.subMenu.items.elementAt(index)).height)) {
							if (GameMain.pointerHoldTicks > 7) {
								this.handleKey(-6);
								GameMain.touchPoint = null;
								return null;
							}
						}

						rowY += item.height;
					}
				}

				return null;
			} else {
				return point;
			}
		}
	}

	public final byte processMessages(Vector vector) {
		return 0;
	}

	/**
	 * contentWidth here is replaced by parseMarkup, which sets leftX 8 and a 16 px total margin.
	 */
	public MenuPanel() {
		this.upArrowY = -1000;
		this.downArrowY = -1000;
		this.subMenu = null;
		this.textPrefix = "";
		this.hasImage = false;
		this.persistent = false;
		this.touIcon = null;
		this.scrollIndex = 0;
		this.headerLine = null;
		this.headerApplied = false;
		this.animating = false;
		this.animFrame = 2;
		this.alignment = 'm';
		this.contentWidth = GameMain.screenWidth - 20;
		this.lines = new Vector();
	}

	public final int layoutText(String text, char style, int width) {
		// Clears MenuItem's static parse state so earlier text cannot leak into this layout.
		MenuItem.inSpan = false;
		MenuItem.wrapped = false;
		int pos = 0;
		int height = 0;
		char baseStyle = style;
		MenuItem.inSpan = false;
		MenuItem.wrapped = false;

		// Each layout call consumes text from pos and returns the next position; MenuItem.lastChar
		// carries the style into the next line while baseStyle stays fixed. Empty text adds no
		// lines and returns 0.
		while (pos < text.length()) {
			MenuItem line;
			pos = (line = new MenuItem()).layout(text, pos, width, style, baseStyle);
			style = MenuItem.lastChar;
			height += line.height;
			this.totalHeight += line.height;
			if (this.persistent) {
				line.state = 2;
			}

			this.lines.addElement(line);
		}

		return height;
	}

	public final void parseMarkup(String markup) {
		int textEnd = TextUtil.attributesEnd(markup);
		// Settings are read from index 4 up to attributesEnd; if no ')' follows a setting, indexOf
		// gives -1, pos becomes 0 and the loop stops.
		int pos = 4;
		boolean keepPosition = false;

		// settings are "(tag)" or "(tag:value)" groups before the text
		while (pos > 0 && pos < textEnd) {
			if (markup.startsWith("(c:", pos)) {
				String value;
				int split;
				// The value is split at its first '|', or at the second when the character after
				// the first is not '['. For example, "a|b|c" splits into "a|b" and "c", while
				// "a|[x]" splits into "a" and "[x]".
				if ((split = (value = markup.substring(pos + 3, markup.indexOf(')', pos))).indexOf('|')) > 0) {
					if (split < value.length() - 1 && value.charAt(split + 1) != '[') {
						split = value.indexOf('|', split + 1);
					}

					this.options = TextUtil.splitOptions(value.substring(0, split), value.substring(split + 1));
				} else {
					this.options = TextUtil.splitOptions(value, "");
				}
			} else if (markup.startsWith("(i)", pos)) {
				this.frameType = 0;
				this.layoutMode = 0;
			} else if (markup.startsWith("(mm)", pos)) {
				this.hasImage = keepPosition = true;
			} else if (markup.startsWith("(x:", pos)) {
				this.textPrefix = markup.substring(pos + 3, markup.indexOf(')', pos));
			} else if (markup.startsWith("(g:", pos)) {
				this.groupKey = markup.charAt(pos + 3);
			} else if (markup.startsWith("(im:", pos)) {
				TextUtil.preload(markup);
			} else if (markup.startsWith("(_)", pos)) {
				keepPosition = true;
			} else if (markup.startsWith("(t:", pos)) {
				this.alignment = markup.charAt(pos + 3);
			} else if (markup.startsWith("(a)", pos)) {
				this.persistent = true;
			} else if (markup.startsWith("(w)", pos)) {
				this.animating = true;
				this.visibleCount = 0;
			} else if (markup.startsWith("(tou:", pos)) {
				this.touIcon = markup.substring(pos + 5, markup.indexOf(")", pos));
				// Only "3", "5" and "7" are kept, stored as "tou3", "tou5" or "tou7"; anything
				// else clears the icon.
				if (!"3".equals(this.touIcon) && !"5".equals(this.touIcon) && !"7".equals(this.touIcon)) {
					this.touIcon = null;
				} else {
					this.touIcon = "tou" + this.touIcon;
				}
			} else if (markup.startsWith("(u)", pos)) {
				// "(u)" sets nothing here
				;
			} else if (markup.startsWith("(l:", pos)) {
				this.leftAction = markup.substring(pos + 3, markup.indexOf(')', pos));
			} else if (markup.startsWith("(r:", pos)) {
				this.rightAction = markup.substring(pos + 3, markup.indexOf(')', pos));
			} else if (markup.startsWith("(cc:", pos)) {
				String value = markup.substring(pos + 4, markup.indexOf(')', pos));
				Vector items = new Vector();
				// Tokens are split on '|' and '['; the options pair is fixed so the left key opens
				// the pick list and the right key runs the other entry.
				GameMain.textParser.startTokens(value, 0, "|[");

				String token;
				while ((token = GameMain.textParser.nextToken()) != null) {
					items.addElement(token);
				}

				if (items.size() > 0) {
					this.menuItems = new String[items.size()];
					items.copyInto(this.menuItems);
				}

				this.options = TextUtil.splitOptions("[]{ok}\u64cd\u4f5c", "[cl]{del}\u8fd4\u56de");
			}

			pos = markup.indexOf(')', pos) + 1;
		}

		if (this.groupKey == 0) {
			GameMain.menuStack.removeAllElements();
		} else if (this.groupKey == 'X') {
			this.groupKey = 0;
		} else {
			GameMain.storeMenu(markup, this.groupKey);
		}

		this.leftX = 8;
		this.contentWidth = GameMain.screenWidth - this.leftX * 2;
		int separator;
		// a 0x1d character ends an optional header line
		if ((separator = markup.indexOf('\u001d', textEnd)) > -1) {
			this.headerLine = new MenuItem();
			this.headerLine.layout(markup.substring(textEnd + 1, separator), 0, 10000, '0', '0');
			this.headerHeight = this.headerLine.height + 5;
			this.totalHeight += this.headerHeight;
			TextUtil.chatHistory.appendMessage(markup.substring(textEnd + 1, separator), '9', 0, null, null);
			textEnd = separator;
		} else {
			this.headerLine = null;
			// Without a header, layoutMode is 1.
			this.layoutMode = 1;
		}

		String body = markup.substring(textEnd + 1);
		this.totalHeight += this.layoutText(body, '0', this.contentWidth);
		TextUtil.chatHistory.appendMessage(body, '9', 0, null, null);
		// bottomY sits fontHeight + 9 above the screen bottom, and the panel starts at least four
		// font rows tall.
		this.bottomY = GameMain.screenHeight - GameMain.fontHeight - 9;
		if (this.totalHeight > GameMain.fontHeight * 4) {
			this.topY = this.bottomY - this.totalHeight;
		} else {
			this.topY = this.bottomY - GameMain.fontHeight * 4;
			if (this.headerLine != null) {
				this.topY -= this.headerHeight;
			}
		}

		// Example: screenHeight 320, fontHeight 20, bottomY 291, panel height 80: spare = 210,
		// minus 20 for the hint row = 190, so the panel moves up 95 to topY 116 and bottomY 196.
		int spare = GameMain.screenHeight - 30 - (this.bottomY - this.topY);
		if (this.options == null) {
			this.hintText = "\u6309 5 \u952e\u7ee7\u7eed";
			spare -= GameMain.fontHeight;
		}

		if (!keepPosition && spare > 0) {
			this.topY -= spare / 2;
			this.bottomY -= spare / 2;
		}

		// When keepPosition is set and there is a hint row, bottomY is capped at screenHeight - 2
		// * fontHeight - 5 (275 for 320 and 20), and the panel moves up by the overshoot.
		if (keepPosition && this.hintText != null && this.bottomY > GameMain.screenHeight - 2 * GameMain.fontHeight - 5) {
			this.topY -= this.bottomY - (GameMain.screenHeight - 2 * GameMain.fontHeight - 5);
			this.bottomY = GameMain.screenHeight - 2 * GameMain.fontHeight - 5;
		}

		// topY is worked out again from bottomY: three font rows, plus header height, plus one row
		// without options. For fontHeight 20 with no header and no options, text 50 high gives
		// topY = bottomY - 80. topY is then kept at 10 or more.
		int minHeight = 3 * GameMain.fontHeight;
		if (this.headerLine != null) {
			minHeight += this.headerLine.height;
		}

		if (this.options == null) {
			minHeight += GameMain.fontHeight;
		}

		if (this.totalHeight < minHeight) {
			this.topY = this.bottomY - minHeight;
		} else {
			this.topY = this.bottomY - this.totalHeight;
		}

		if (this.topY < 10) {
			this.topY = 10;
		}

	}
}
