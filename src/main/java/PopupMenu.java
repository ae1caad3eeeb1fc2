/*
 * Builds, paints and drives a text popup. parseCommands must run first: it reads the header
 * commands into fields, lays out the optional title and the body through layoutText, and sizes the
 * box upward from bottom. paint then redraws the frame, the visible lines starting at firstLine,
 * the scroll arrows, the hint and the soft keys on each frame, and records lastLine, usedHeight
 * and the arrow positions. handleKey and handlePointer read those values to scroll, page and
 * hit-test. handlePointer turns taps into key codes for handleKey, which scrolls, drives a submenu
 * or sends a command through GameMain and then removes the popup from GameMain.gameState.screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text popup: parseCommands reads "(name...)" commands from the header, then the optional title
 * and the body are laid out as MenuItem lines. The popup is painted with line scrolling and
 * handles keys and pointer input until it removes itself from GameMain.gameState.screens.
 */
public final class PopupMenu implements Drawable {
    /**
     * Static, so it is shared by every popup. It is looked up once from the "button" setting on
     * the first paint that shows a hint, and it is drawn on later paints.
     */
    public static ImageSprite spinner;
    /**
     * Set by "(c:" or "(cc:". Entries 1 and 3 are passed to drawSoftKeys as labels, and entries 0
     * and 2 are the commands appended to prefix. When it is null, paint shows the hint and any
     * unhandled key closes the popup.
     */
    public String[] options;
    /**
     * Set to 1 when there is no title and to 0 by "(i)". Only the value 2 changes the last
     * argument of drawSoftKeys.
     */
    public byte layoutType;
    public Menu subMenu;
    /**
     * Title alignment character from "(t:". paint handles only 'c', 'l' and 'r'.
     */
    public char alignment;
    public String touIcon;
    public String buttonText;
    /**
     * Y of the last up arrow that paint drew. It stays negative until paint draws one, and
     * handlePointer ignores the arrow while it is negative.
     */
    public int upArrowY;
    public int downArrowY;
    public String hint;
    public int left;
    public int width;
    /**
     * Content height, including titleHeight when there is a title. paint and handleKey scroll only
     * while it exceeds bottom - scrollY.
     */
    public int totalHeight;
    public int titleHeight;
    public boolean showCharacter;
    public MenuItem title;
    public int bottom;
    public Vector lines;
    /**
     * Top Y of the text area, not a scroll offset. The body box spans scrollY to bottom, and the
     * title sits just above scrollY.
     */
    public int scrollY;
    public boolean animating;
    /**
     * Index of the first line drawn in paged mode. Paging and the arrow keys move it.
     */
    public int firstLine;
    /**
     * Index of the last line that fitted on the last paint. During reveal mode it is forced to the
     * final index.
     */
    public int lastLine;
    /**
     * Height of the lines drawn on the last paint. Page-down uses it to estimate how many lines
     * fit.
     */
    public int usedHeight;
    /**
     * Number of lines revealed so far while animating is set.
     */
    public int visibleCount;
    public int animTick;
    /**
     * Set by "(a)". It makes layoutText mark lines with state 2 so paint can promote the first one
     * to focus, and the next key press only clears it.
     */
    public boolean keepFocus;
    /**
     * Set by "(x:". It is prepended to every command this popup sends.
     */
    public String prefix;
    public String leftTarget;
    public String rightTarget;
    public int frameType;
    public String[] menuItems;
    /**
     * Character from "(g:". A value of 0 means no group.
     */
    public char groupKey;
    /**
     * Makes paint move scrollY below the title only once.
     */
    public boolean titleShown;

    public PopupMenu() {
        // A negative value keeps the arrow tap targets in handlePointer off until paint draws an
        // arrow.
        this.upArrowY = -1000;
        this.downArrowY = -1000;
        this.prefix = "";
        // 109 matches none of the 'c', 'l' or 'r' cases in paint, so the title takes the default
        // full-width panel with left-aligned text.
        this.alignment = 109;
        this.title = null;
        this.keepFocus = false;
        this.animating = false;
        // Because the value is not negative, the first animated paint already reveals a line.
        this.animTick = 2;
        this.titleShown = false;
        this.width = GameMain.screenWidth - 20;
        this.lines = new Vector();
    }

    /**
     * Wraps text into MenuItem lines of at most maxWidth and appends them to lines. It returns the
     * summed height and also adds each height to totalHeight. Empty text adds no lines and returns
     * 0.
     */
    public final int layoutText(String text, char style, int maxWidth) {
        // Static wrap state left over from earlier layout or painting must be cleared before the
        // first line.
        MenuItem.inSpan = false;
        MenuItem.wrapped = false;
        int pos = 0;
        int height = 0;
        char firstStyle = style;
        MenuItem.inSpan = false;
        MenuItem.wrapped = false;

        MenuItem line;
        for (; pos < text.length(); this.lines.addElement(line)) {
            // layout returns the index where the next line starts. firstStyle stays at the
            // caller's style for every line.
            pos = (line = new MenuItem()).layout(text, pos, maxWidth, style, firstStyle);
            // The style active at the end of one line carries into the next, so a style that spans
            // a wrap continues.
            style = MenuItem.lastChar;
            height += line.height;
            this.totalHeight += line.height;
            if (this.keepFocus) {
                line.state = 2;
            }
        }

        return height;
    }

    public final void parseCommands(String text) {
        // Commands are matched only inside the header, from index 4 up to headerEnd. Each one must
        // start exactly at the character after the previous ')'.
        int headerEnd = TextUtil.attributesEnd(text);
        boolean fixedPosition = false;

        // When no ')' follows, indexOf returns -1 and pos becomes 0, which ends the loop.
        for (int pos = 4; pos > 0 && pos < headerEnd; pos = text.indexOf(41, pos) + 1) {
            if (text.startsWith("(c:", pos)) {
                String spec;
                int split;
                // 41 is ')' and 124 is '|'. With a '|' after the first character, the spec is
                // split into two option strings.
                if ((split = (spec = text.substring(pos + 3, text.indexOf(41, pos))).indexOf(124)) > 0) {
                    // 91 is '['. If the text after the first '|' does not start with '[', the
                    // split moves to the next '|'. For example, "a|b|[x]" splits into "a|b" and
                    // "[x]".
                    if (split < spec.length() - 1 && spec.charAt(split + 1) != 91) {
                        split = spec.indexOf(124, split + 1);
                    }

                    this.options = TextUtil.splitOptions(spec.substring(0, split), spec.substring(split + 1));
                } else {
                    this.options = TextUtil.splitOptions(spec, "");
                }
            } else if (text.startsWith("(i)", pos)) {
                // Frame type 0 gives the standard panel in paint.
                this.frameType = 0;
                this.layoutType = 0;
            } else if (text.startsWith("(mm)", pos)) {
                this.showCharacter = true;
                fixedPosition = true;
            } else if (text.startsWith("(x:", pos)) {
                this.prefix = text.substring(pos + 3, text.indexOf(41, pos));
            } else if (text.startsWith("(g:", pos)) {
                this.groupKey = text.charAt(pos + 3);
            } else if (text.startsWith("(im:", pos)) {
                // The whole text is passed to preload, not just this command.
                TextUtil.preload(text);
            } else if (text.startsWith("(_)", pos)) {
                fixedPosition = true;
            } else if (text.startsWith("(t:", pos)) {
                this.alignment = text.charAt(pos + 3);
            } else if (text.startsWith("(a)", pos)) {
                this.keepFocus = true;
            } else if (text.startsWith("(w)", pos)) {
                this.animating = true;
                this.visibleCount = 0;
            } else if (text.startsWith("(tou:", pos)) {
                // Only "3", "5" and "7" are accepted, becoming "tou3", "tou5" or "tou7". Any other
                // value clears the icon.
                this.touIcon = text.substring(pos + 5, text.indexOf(")", pos));
                if (!"3".equals(this.touIcon) && !"5".equals(this.touIcon) && !"7".equals(this.touIcon)) {
                    this.touIcon = null;
                } else {
                    this.touIcon = new StringBuffer().append("tou").append(this.touIcon).toString();
                }
            } else if (!text.startsWith("(u)", pos)) {
                if (text.startsWith("(l:", pos)) {
                    this.leftTarget = text.substring(pos + 3, text.indexOf(41, pos));
                } else if (text.startsWith("(r:", pos)) {
                    this.rightTarget = text.substring(pos + 3, text.indexOf(41, pos));
                } else if (text.startsWith("(cc:", pos)) {
                    // The items are split on '|' and '[' by the shared textParser. Pressing the
                    // left soft key later turns them into a submenu through buildMenuText.
                    String choices = text.substring(pos + 4, text.indexOf(41, pos));
                    Vector tokens = new Vector();
                    GameMain.textParser.startTokens(choices, 0, "|[");

                    String token;
                    while ((token = GameMain.textParser.nextToken()) != null) {
                        tokens.addElement(token);
                    }

                    if (tokens.size() > 0) {
                        this.menuItems = new String[tokens.size()];
                        tokens.copyInto(this.menuItems);
                    }

                    // "(cc:" always replaces any options set earlier with this fixed pair.
                    this.options = TextUtil.splitOptions("[]{ok}\u64cd\u4f5c", "[cl]{del}\u8fd4\u56de");
                }
            }
        }

        // groupKey 0 (no "(g:" command) clears GameMain.menuStack. 'X' (88) turns the key off without
        // registering a dialog. Any other character registers one.
        if (this.groupKey == 0) {
            GameMain.menuStack.removeAllElements();
        } else if (this.groupKey == 88) {
            this.groupKey = 0;
        } else {
            GameMain.storeMenu(text, this.groupKey);
        }

        // The popup uses an 8 px margin on each side and ignores the width set in the constructor.
        this.left = 8;
        this.width = GameMain.screenWidth - this.left * 2;
        int titleEnd;
        // 29 is the group-separator control character. Text between headerEnd and it is the title,
        // and the body starts after it.
        if ((titleEnd = text.indexOf(29, headerEnd)) > -1) {
            this.title = new MenuItem();
            // A width of 10000 keeps the title on a single MenuItem line.
            this.title.layout(text.substring(headerEnd + 1, titleEnd), 0, 10000, '0', '0');
            // 5 px of padding separates the title from the body.
            this.titleHeight = this.title.height + 5;
            this.totalHeight += this.titleHeight;
            TextUtil.chatHistory.appendMessage(text.substring(headerEnd + 1, titleEnd), '9', 0, null, null);
            headerEnd = titleEnd;
        } else {
            this.title = null;
            // Without a title, layoutType 1 is used.
            this.layoutType = 1;
        }

        String body = text.substring(headerEnd + 1);
        this.totalHeight += this.layoutText(body, '0', this.width);
        TextUtil.chatHistory.appendMessage(body, '9', 0, null, null);
        // bottom leaves one font line plus 9 px free at the foot of the screen for the hint or
        // soft keys.
        this.bottom = GameMain.screenHeight - GameMain.fontHeight - 9;
        if (this.totalHeight > GameMain.fontHeight * 4) {
            // The box is first sized to the content, or to at least four font lines plus the
            // title, so that the spare space can be measured.
            this.scrollY = this.bottom - this.totalHeight;
        } else {
            this.scrollY = this.bottom - GameMain.fontHeight * 4;
            if (this.title != null) {
                this.scrollY -= this.titleHeight;
            }
        }

        // spare is the screen height minus 30 minus the box height. For example, with a 320 px
        // screen, fontHeight 20 and totalHeight 100, bottom is 291, scrollY is 191 and spare is
        // 190.
        int spare = GameMain.screenHeight - 30 - (this.bottom - this.scrollY);
        if (this.options == null) {
            this.hint = "\u6309 5 \u952e\u7ee7\u7eed";
            // With no soft keys, a hint row is reserved. In the example spare becomes 170, so
            // without "(_)" or "(mm)" the box moves up by 85, giving a scrollY of 106 and a bottom
            // of 206.
            spare -= GameMain.fontHeight;
        }

        if (!fixedPosition && spare > 0) {
            this.scrollY -= spare / 2;
            this.bottom -= spare / 2;
        }

        // In a fixed position with a hint, the box is lifted so that bottom stays two font lines
        // plus 5 px above the screen edge. scrollY moves by the same amount, keeping the height.
        if (fixedPosition && this.hint != null && this.bottom > GameMain.screenHeight - 2 * GameMain.fontHeight - 5) {
            this.scrollY -= this.bottom - (GameMain.screenHeight - 2 * GameMain.fontHeight - 5);
            this.bottom = GameMain.screenHeight - 2 * GameMain.fontHeight - 5;
        }

        // scrollY is recomputed from the final bottom. The box is at least three font lines high,
        // plus the title and one line when there are no options.
        int minHeight = 3 * GameMain.fontHeight;
        if (this.title != null) {
            minHeight += this.title.height;
        }

        if (this.options == null) {
            minHeight += GameMain.fontHeight;
        }

        if (this.totalHeight < minHeight) {
            this.scrollY = this.bottom - minHeight;
        } else {
            this.scrollY = this.bottom - this.totalHeight;
        }

        // The top is clamped to 10 px. Taller content then scrolls inside a shortened area.
        if (this.scrollY < 10) {
            this.scrollY = 10;
        }

    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (this.title != null && !this.titleShown) {
            // The first paint moves the body area below the title. Later paints skip this because
            // titleShown is set.
            this.scrollY += this.titleHeight;
            this.titleShown = true;
        }

        // Above a 100 px area the character sits 74 px above the text. Otherwise it sits 176 px
        // above bottom, clamped to the screen top.
        int characterY = this.bottom - this.scrollY > 100 ? this.scrollY - 74 : this.bottom - 176;
        if (characterY < 0) {
            characterY = 0;
        }

        if (this.showCharacter) {
            // "mm1" is drawn from hour 6 up to hour 17 and "mm2" otherwise. Anchor 20 is TOP|LEFT.
            if (GameMain.hour >= 6 && GameMain.hour < 18) {
                g.drawImage(GameMain.getImage("mm1"), this.left + this.width - 136, characterY, 20);
                // The overlay shows on 3 ticks out of every 50.
                if (GameMain.tick % 50 < 3) {
                    g.drawImage(GameMain.getImage("mmy1"), this.left + this.width - 136 + 58, characterY + 42, 20);
                }
            } else {
                g.drawImage(GameMain.getImage("mm2"), this.left + this.width - 136, characterY, 20);
                if (GameMain.tick % 50 < 3) {
                    g.drawImage(GameMain.getImage("mmy2"), this.left + this.width - 136 + 52, characterY + 39, 20);
                }
            }
        }

        // 绘制标题栏
        if (this.title != null) {
            this.title.state = 0;
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            int panelWidth = this.width;
            int panelX = this.left;
            int textX = this.left;
            switch (this.alignment) {
                case 'c':
                    panelX = this.left;
                    panelWidth = this.width;
                    // 'c' uses a full-width panel with centred text. 'l' fits the panel to the
                    // title at the left. 'r' does the same at the right.
                    textX = this.left + (this.width - this.title.width) / 2;
                    break;
                case 'l':
                    panelX = this.left;
                    panelWidth = this.title.width;
                    textX = this.left;
                    break;
                case 'r':
                    panelX = this.left + (this.width - this.title.width);
                    panelWidth = this.title.width;
                    textX = this.left + (this.width - this.title.width);
                    break;
                default:
                    break;
            }

            // Frame types -1 and -3 draw no title panel.
            if (this.frameType != -1 && this.frameType != -3) {
                GameMain.textParser.drawPanel(g, panelX - 5, this.scrollY - this.titleHeight - 4, panelWidth + 10, this.titleHeight, 1);
            }

            // A title wider than the popup is drawn from the left edge with the last draw argument
            // set to true.
            if (this.title.width > this.width) {
                this.title.availWidth = this.width;
                // 16777215 is 0xFFFFFF, white.
                this.title.draw(g, 16777215, this.left, this.scrollY - this.titleHeight, true);
            } else {
                this.title.availWidth = panelWidth;
                this.title.draw(g, 16777215, textX, this.scrollY - this.titleHeight, false);
            }
        }

        // Frame type 100 draws a filled box, -3 an image box, and -1 no background. Any other type
        // draws the standard panel, 22 px taller when a hint is shown.
        if (this.frameType == 100) {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(5786911);
            // The box covers scrollY - 2 to bottom, 5 px wider than the text area on each side.
            g.fillRect(this.left - 5, this.scrollY - 2, this.width + 10, this.bottom - this.scrollY + 2);
            g.setColor(16710297);
            g.drawRect(this.left - 5, this.scrollY - 2, this.width + 10, this.bottom - this.scrollY + 2);
        } else if (this.frameType == -3) {
            GameMain.textParser.drawFrame(g, "tou5", this.left, this.scrollY - 2, this.width, this.bottom - this.scrollY + 2);
        } else if (this.frameType != -1) {
            if (this.hint != null) {
                GameMain.textParser.drawPanel(g, this.left - 5, this.scrollY - 2, this.width + 10, this.bottom - this.scrollY + 4 + 22, 0);
            } else {
                GameMain.textParser.drawPanel(g, this.left - 5, this.scrollY - 2, this.width + 10, this.bottom - this.scrollY + 4, 0);
            }
        }

        int focusFound = 0;
        this.usedHeight = 0;
        int index;
        MenuItem line;
        // In reveal mode, lines are drawn from index 0, ignoring firstLine. Each paint on which
        // animTick has reached 0 reveals one more line. The paint after the last line is revealed
        // ends the mode.
        if (this.animating) {
            ++this.animTick;
            if (this.animTick >= 0) {
                if (this.visibleCount < this.lines.size()) {
                    if (this.usedHeight <= this.bottom - this.scrollY) {
                        ++this.visibleCount;
                    }
                } else {
                    this.animating = false;
                }

                this.animTick = 0;
            }

            for (index = 0; index < this.visibleCount; ++index) {
                (line = (MenuItem) this.lines.elementAt(index)).state = 1;
                line.maxWidth = 1000;
                line.availWidth = this.width;
                // Reveal stops at the first line that would cross bottom.
                if (this.usedHeight + line.height > this.bottom - this.scrollY) {
                    break;
                }

                line.draw(g, 0, this.left, this.scrollY + this.usedHeight, false);
                this.usedHeight += line.height;
            }

            // This hides the down arrow during reveal and makes page-down fall through to
            // rightTarget.
            this.lastLine = this.lines.size() - 1;
        } else {
            index = 0;
            if (0 < this.firstLine) {
                index = this.firstLine;
            }

            // In paged mode, lines are drawn from firstLine while they fit entirely above bottom.
            while (this.usedHeight <= this.bottom - this.scrollY && index != this.lines.size()) {
                line = (MenuItem) this.lines.elementAt(index);
                // Without keepFocus, every drawn line is unfocused.
                if (!this.keepFocus) {
                    line.state = 0;
                }

                if (line.state == 1) {
                    focusFound = 1;
                }

                // The first state-2 line seen with no focused line before it becomes the focused
                // line. This happens only while keepFocus keeps states intact.
                if (line.state == 2 && focusFound == 0) {
                    line.state = 1;
                    focusFound = 1;
                }

                if (this.scrollY + this.usedHeight + line.height <= this.bottom) {
                    // The clip keeps each line inside the text area.
                    g.setClip(this.left, this.scrollY, this.width, this.bottom - this.scrollY);
                    line.availWidth = this.width;
                    line.draw(g, 0, this.left, this.scrollY + this.usedHeight, false);
                    this.usedHeight += line.height;
                    this.lastLine = index;
                    ++index;
                } else {
                    break;
                }
            }

            // With no focused line on screen, keepFocus drops, so the next paint resets the line
            // states.
            if (focusFound == 0) {
                this.keepFocus = false;
            }
        }

        if (this.totalHeight > this.bottom - this.scrollY) {
            // The arrows bob by 0 to 3 px with the tick. Their Y values are kept for the tap
            // tests.
            int bounce = GameMain.tick % 4;
            if (this.firstLine > 0) {
                this.upArrowY = this.scrollY - bounce + 3;
                GameMain.textParser.drawArrow(g, this.width, this.upArrowY, 2);
            }

            if (this.lastLine < this.lines.size() - 1) {
                this.downArrowY = this.bottom - 12 + bounce;
                GameMain.textParser.drawArrow(g, this.width, this.downArrowY, 3);
            }
        }

        if (this.hint != null) {
            // The hint row is the 26 px strip just below bottom. Anchor 17 is TOP|HCENTER.
            g.setClip(this.left, this.bottom, this.width, 26);
            g.drawImage(GameMain.getImage("5back"), this.left + this.width / 2, this.bottom - 8, 17);
            g.setColor(16777215);
            g.drawString(this.hint, GameMain.screenWidth / 2, this.bottom - 3, 17);
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            this.buttonText = GameMain.getSetting("button");
            // An unset or empty "button" setting falls back to "15".
            if (this.buttonText == null || "".equals(this.buttonText)) {
                this.buttonText = "15";
            }

            // The sprite is only looked up on this paint. Drawing starts with the next paint.
            if (spinner == null) {
                spinner = BattleUnit.findSprite(this.buttonText);
            } else {
                spinner.draw(g, GameMain.screenWidth - 33, this.bottom + 2 + 12, 0, GameMain.tick);
            }
        }

        if (this.options != null) {
            GameMain.textParser.drawSoftKeys(g, this.options[1], this.options[3], this.layoutType == 2);
        }

        if (this.subMenu != null) {
            // The submenu is painted last, over the popup.
            this.subMenu.paint(g);
        }

        // Static wrap state is cleared so the next layout or paint starts clean.
        MenuItem.inSpan = false;
        MenuItem.wrapped = false;
    }

    /**
     * Every path returns -1000. The key is mapped once, but soft keys are tested on the raw codes
     * -6 and -7.
     */
    public final int handleKey(int keyCode) {
        GameMain.keyConsumed = false;
        GameMain.pointerConsumed = false;
        int key = GameMain.mapKey(keyCode);
        // When keepFocus or reveal mode is set, a key press only clears it and does nothing else.
        if (this.keepFocus) {
            this.keepFocus = false;
            return -1000;
        } else if (this.animating) {
            this.animating = false;
            return -1000;
        } else {
            if (this.subMenu != null) {
                // While a submenu is open, -7 closes it, -6 or mapped key 8 confirms it, and any
                // other key goes to the submenu.
                if (keyCode == -7) {
                    this.subMenu = null;
                } else if (keyCode != -6 && key != 8) {
                    this.subMenu.dispatch(this.subMenu, key);
                } else {
                    MenuItem item;
                    (item = (MenuItem) this.subMenu.items.elementAt(this.subMenu.selected + this.subMenu.scroll)).text = GameMain.expandText(item.text);
                    GameMain.sendCommand(new StringBuffer().append(this.prefix).append(item.text).toString());
                    this.subMenu = null;
                    GameMain.gameState.active = false;
                    GameMain.gameState.screens.removeElement(this);
                }
            } else if (key == 1) {
                // Keys 1 and 6 scroll by one line, but only while the content overflows the area.
                if (this.totalHeight > this.bottom - this.scrollY && this.firstLine > 0) {
                    --this.firstLine;
                }
            } else if (key == 6) {
                if (this.totalHeight > this.bottom - this.scrollY && this.lastLine < this.lines.size() - 1) {
                    ++this.firstLine;
                }
            } else if (key == 2) {
                if (this.firstLine > 0) {
                    int pageHeight = 0;
                    this.lastLine = this.firstLine - 1;

                    // 向上翻一页：从当前首行往回累计行高
                    while (this.lastLine >= 0) {
                        if ((pageHeight += ((MenuItem) this.lines.elementAt(this.lastLine)).height) > this.bottom - this.scrollY) {
                            this.firstLine = this.lastLine + 1;
                            return -1000;
                        }

                        --this.lastLine;
                    }

                    this.firstLine = 0;
                } else if (this.leftTarget != null) {
                    MapView.currentKeyText = this.leftTarget;
                    GameMain.sendCommand(this.leftTarget);
                    this.leftTarget = null;
                    GameMain.gameState.screens.removeElement(this);
                    GameMain.gameState.active = false;
                }
            } else if (key == 5) {
                if (this.lastLine < this.lines.size() - 1) {
                    // Page-down starts after the last drawn line, clamped by an estimate of
                    // usedHeight / fontHeight lines per page. For example, with 10 lines, a
                    // usedHeight of 100 and a fontHeight of 20, a lastLine of 6 gives 7, which is
                    // clamped to 6.
                    this.firstLine = this.lastLine + 1;
                    if (this.firstLine > this.lines.size() - this.usedHeight / GameMain.fontHeight) {
                        this.firstLine = this.lines.size() - this.usedHeight / GameMain.fontHeight + 1;
                    }
                } else if (this.rightTarget != null) {
                    MapView.currentKeyText = this.rightTarget;
                    GameMain.sendCommand(this.rightTarget);
                    this.rightTarget = null;
                    GameMain.gameState.screens.removeElement(this);
                    GameMain.gameState.active = false;
                }
            } else if (this.options == null) {
                // With no options, any other key closes the popup, first committing prefix when a
                // group key is set.
                if (this.groupKey > 0) {
                    GameMain.popMenu(this.prefix, this.groupKey);
                }

                GameMain.gameState.screens.removeElement(this);
                GameMain.gameState.active = false;
            } else if (this.options != null) {
                // The left soft key acts only when its label is set. It opens the "(cc:" submenu
                // when there are items, and otherwise runs options[0].
                if (this.options[1] != null && keyCode == -6) {
                    if (this.menuItems != null) {
                        this.subMenu = GameMain.gameState.openMenu(buildMenuText(), false);
                    } else {
                        runCommand(new StringBuffer().append(this.prefix).append(this.options[0]).toString());
                    }
                } else if (this.options[3] != null && keyCode == -7) {
                    runCommand(new StringBuffer().append(this.prefix).append(this.options[2]).toString());
                }
            }

            return -1000;
        }
    }

    /**
     * A non-null point is a tap, and a null point with GameMain.touchPoint set is a held press. It
     * returns null when the input is consumed, and returns the point unchanged only when neither
     * case applies.
     */
    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (GameMain.leftSoftKeyHit(point)) {
                GameMain.touchPoint = null;
                this.handleKey(-6);
                return null;
            } else if (GameMain.rightSoftKeyHit(point)) {
                GameMain.touchPoint = null;
                this.handleKey(-7);
                return null;
            } else {
                // The arrow targets are 40 px wide at the right edge. getKeyCode turns the action
                // back into a key code so handleKey pages.
                if (this.upArrowY >= 0 && GameMain.hitTest(point, GameMain.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
                    this.handleKey(GameMain.textParser.getKeyCode(2));
                    GameMain.touchPoint = null;
                    return null;
                } else if (this.downArrowY >= 0 && GameMain.hitTest(point, GameMain.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
                    this.handleKey(GameMain.textParser.getKeyCode(5));
                    GameMain.touchPoint = null;
                    return null;
                } else if (this.subMenu == null) {
                    // 53 is the MIDP code for the 5 key. It is sent for a tap anywhere else while
                    // no submenu is open.
                    this.handleKey(53);
                    return null;
                } else {
                    if (this.subMenu != null) {
                        int itemY = 0;

                        for (int index = 0; index < this.subMenu.items.size(); ++index) {
                            MenuItem item = (MenuItem) this.subMenu.items.elementAt(index);
                            // Submenu rows are stacked from menuY by height. The first tap on an
                            // entry selects it, and a second tap on it confirms through -6.
                            if (GameMain.hitTest(point, 0, this.subMenu.menuY + itemY, this.subMenu.menuWidth, item.height)) {
                                if (this.subMenu.selected != index) {
                                    this.subMenu.selected = index;
                                } else {
                                    this.handleKey(-6);
                                }

                                return null;
                            }

                            itemY += item.height;
                        }
                    }

                    if (GameMain.dispatchPointer(this)) {
                        return null;
                    } else {
                        return null;
                    }
                }
            }
        } else if (GameMain.touchPoint != null) {
            if (this.subMenu != null) {
                int itemY = 0;

                for (int index = 0; index < this.subMenu.items.size(); ++index) {
                    MenuItem item = (MenuItem) this.subMenu.items.elementAt(index);
                    // A press held for more than 7 ticks over any row confirms the currently
                    // selected entry.
                    if (GameMain.hitTest(GameMain.touchPoint, 0, this.subMenu.menuY + itemY, this.subMenu.menuWidth, item.height) && GameMain.pointerHoldTicks > 7) {
                        this.handleKey(-6);
                        GameMain.touchPoint = null;
                        return null;
                    }

                    itemY += item.height;
                }
            }

            return null;
        } else {
            return point;
        }
    }

    /**
     * This produces, for example, "<menu(s)(nonum)>|A|B" for the items A and B.
     */
    private String buildMenuText() {
        StringBuffer buffer = new StringBuffer("<menu(s)(nonum)>");

        for (int index = 0; index < this.menuItems.length; ++index) {
            buffer.append('|');
            buffer.append(this.menuItems[index]);
        }

        return buffer.toString();
    }

    // "\u001b" 表示直接提交；否则展开后显示
    private void runCommand(String command) {
        // The equality test sees prefix plus the option, so ESC matches only when prefix is empty.
        if (command.equals("\u001b")) {
            GameMain.popMenu(this.prefix, this.groupKey);
        } else {
            String expanded;
            // An expansion that comes out empty sends nothing, but the popup still closes.
            if ((expanded = GameMain.expandText(command)).length() > 0) {
                GameMain.sendCommand(expanded);
            }
        }

        GameMain.gameState.active = false;
        GameMain.gameState.screens.removeElement(this);
    }

    /**
     * The messages are ignored and 0 is returned.
     */
    public final byte processMessages(Vector vector) {
        return 0;
    }
}
