/*
 * Shows a tabbed chat log in which tab 0 holds every message and each other tab holds one
 * channel's messages. appendMessage wraps incoming text into MenuItem lines and numbers them per
 * channel. paint draws the lines from the current tab's scroll offset and records how many fit and
 * which line was drawn last. handleKey and handlePointer move the selection and scroll using those
 * painted values, so each key press relies on the last paint. Selecting a line lets the fire key
 * queue an action menu for its item or sender.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatScreen implements Drawable {
    public String[] tabTitles;
    public String[] channelNames;
    public MenuItem hintMessage;
    /**
     * Static, so every ChatScreen instance shares the open tab, and the constructor resets it to
     * 0.
     */
    public static int currentTab;
    /**
     * Indexed by tab; paint makes slot 0 the same Vector as allMessages, so tab 0 lists every
     * line.
     */
    public Vector[] channelMessages;
    public Vector allMessages;
    /**
     * Set by paint to roughly the number of lines that fit, minus an overlap, and used as the
     * page-scroll distance.
     */
    public int pageStep;
    public int menuTop;
    public int bottomY;
    public int drawStart;
    public int drawOffsetY;
    /**
     * Index in the current tab's Vector of the last line drawn by the latest paint; key handling
     * reads it as the bottom of the visible page.
     */
    public int messageIndex;
    public boolean hasSelectedLine;
    public String itemName;
    public String friendName;
    public int[] channelMessageCounts;
    /**
     * Per-tab selected message number: a globalIndex on tab 0 and a channelIndex on other tabs, so
     * every wrapped line of one message is highlighted together.
     */
    public int[] selectedIndex;
    public int[] scrollOffsets;
    /**
     * Per tab, one past the highest message number already dropped from history, which is the
     * oldest number that can still be selected.
     */
    public int[] trimmedUpTo;

    public ChatScreen() {
        this.hintMessage = new MenuItem();
        this.allMessages = new Vector();
        // Reserves space for the tab strip above the message area; the bottom panel mirrors this
        // height.
        this.menuTop = GameMain.fontHeight + 15;
        MenuItem.inSpan = MenuItem.wrapped = false;
        currentTab = 0;
        this.hintMessage.maxWidth = GameMain.screenWidth;
        // The 1000-pixel width keeps the left/right paging and 0-for-channel hint on a single
        // line; paint centres it.
        this.hintMessage.layout("{info}<按左右翻页,按0换频道>{info}", 0, 1000, '1', '1');
    }

    /**
     * Always returns -1000, whichever key was handled.
     */
    public final int handleKey(final int keyCode) {
        final int action = GameMain.mapKey(keyCode);
        // Key code 48 is the '0' key, which cycles through the tabs and wraps from the last back
        // to the first.
        if (keyCode == 48) {
            if (currentTab < this.tabTitles.length - 1) {
                ++ChatScreen.currentTab;
            }
            else {
                ChatScreen.currentTab = 0;
            }
        }
        else if (keyCode == -7 || keyCode == 35) {
            GameMain.gameState.screens.removeElement(this);
            GameMain.gameState.active = false;
        }
        if (action == 1) {
            // Moves the selection up one message; if that message is not on screen, the selection
            // is restored and the view scrolls up one line instead.
            --this.selectedIndex[ChatScreen.currentTab];
            if (!this.isCurrentChannelVisible()) {
                ++this.selectedIndex[ChatScreen.currentTab];
                --this.scrollOffsets[ChatScreen.currentTab];
            }
        }
        else if (action == 6) {
            // Moves down the same way, but scrolls only while lines remain below the last one
            // drawn.
            ++this.selectedIndex[ChatScreen.currentTab];
            if (!this.isCurrentChannelVisible()) {
                --this.selectedIndex[ChatScreen.currentTab];
                if (this.messageIndex < this.channelMessages[ChatScreen.currentTab].size() - 1) {
                    ++this.scrollOffsets[ChatScreen.currentTab];
                }
            }
        }
        else if ((action == 8 || keyCode == -6) && this.hasSelectedLine) {
            final String menuText = this.buildMenuText();
            if (menuText != null) {
                GameMain.messages.addElement(menuText);
            }
        }
        else if (action == 2) {
            // At the top of the list, paging back selects the oldest message number not yet
            // trimmed.
            if (this.scrollOffsets[ChatScreen.currentTab] == 0) {
                this.selectedIndex[ChatScreen.currentTab] = this.trimmedUpTo[ChatScreen.currentTab];
            }
            else {
                // Scrolls back by pageStep but never past the top; for example, with pageStep 7
                // and offset 3, the step is 3.
                final int step = (this.pageStep < this.scrollOffsets[ChatScreen.currentTab]) ? this.pageStep : this.scrollOffsets[ChatScreen.currentTab];
                this.scrollOffsets[ChatScreen.currentTab] -= step;
                this.messageIndex -= step;
                this.advanceSelection();
            }
        }
        else if (action == 5) {
            if (this.messageIndex == this.channelMessages[ChatScreen.currentTab].size() - 1) {
                // On the last page, paging forward selects the newest counted message in this tab.
                this.selectedIndex[ChatScreen.currentTab] = this.channelMessageCounts[ChatScreen.currentTab] - 1;
            }
            else {
                // Step is pageStep, or the lines left after the last drawn one if fewer: with 20
                // lines, messageIndex 10 and pageStep 7, the step is 7; with messageIndex 15 it is
                // 4.
                final int step = (this.pageStep < this.channelMessages[ChatScreen.currentTab].size() - 1 - this.messageIndex) ? this.pageStep : (this.channelMessages[ChatScreen.currentTab].size() - 1 - this.messageIndex);
                this.scrollOffsets[ChatScreen.currentTab] += step;
                this.messageIndex += step;
                this.advanceSelection();
            }
        }
        // The up-key scroll can push the offset to -1, so it is clamped here.
        if (this.scrollOffsets[ChatScreen.currentTab] < 0) {
            this.scrollOffsets[ChatScreen.currentTab] = 0;
        }
        return -1000;
    }

    /**
     * After a page jump, if the old selection has left the view, selects the first numbered line
     * in the new window, stopping one short of the channel's last line. Unnumbered lines, such as
     * messages with no item or sender, are skipped.
     */
    private void advanceSelection() {
        if (this.channelMessages[ChatScreen.currentTab].size() == 0) {
            return;
        }
        if (!this.isCurrentChannelVisible()) {
            for (int i = this.scrollOffsets[ChatScreen.currentTab]; i < ((this.scrollOffsets[ChatScreen.currentTab] + this.pageStep < this.channelMessages[ChatScreen.currentTab].size() - 1) ? (this.scrollOffsets[ChatScreen.currentTab] + this.pageStep) : (this.channelMessages[ChatScreen.currentTab].size() - 1)); ++i) {
                final MenuItem item = (MenuItem)this.channelMessages[ChatScreen.currentTab].elementAt(i);
                if (ChatScreen.currentTab == 0) {
                    if (item.globalIndex >= 0) {
                        this.selectedIndex[ChatScreen.currentTab] = item.globalIndex;
                        return;
                    }
                }
                else if (item.channelIndex >= 0) {
                    this.selectedIndex[ChatScreen.currentTab] = item.channelIndex;
                    return;
                }
            }
        }
    }

    /**
     * Draws the frame, the tab strip, the visible lines and the hint bar, and recomputes the state
     * that handleKey reads: drawStart, messageIndex, pageStep and the names of the selected line.
     */
    public final void paint(final Graphics graphics) {
        this.itemName = (this.friendName = null);
        this.hasSelectedLine = false;
        this.drawStart = this.scrollOffsets[ChatScreen.currentTab];
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        GameMain.textParser.drawFrame(graphics, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        int x = 5;
        final int titleWidth = GameMain.font.stringWidth(this.tabTitles[ChatScreen.currentTab]);
        int tabWidth;
        int extraWidth;
        // If the open tab's title is wider than an equal share, the other tabs split the remaining
        // width; otherwise width is shared among n+1 slots so the open tab gets about two. For
        // example, with a width of 240 and 3 narrow titles, tabWidth is 57 and extraWidth 58.
        if (titleWidth > (GameMain.screenWidth - 10) / this.tabTitles.length) {
            tabWidth = (GameMain.screenWidth - 10 - titleWidth) / this.tabTitles.length;
            extraWidth = GameMain.screenWidth - 11 - tabWidth * this.tabTitles.length;
        }
        else {
            tabWidth = (GameMain.screenWidth - 10) / (this.tabTitles.length + 1);
            extraWidth = GameMain.screenWidth - 11 - tabWidth * this.tabTitles.length;
        }
        final int tabHeight = GameMain.fontHeight + 4;
        int selectedX = 0;
        for (int i = 0; i < this.tabTitles.length; ++i) {
            final String title;
            final int stringWidth = GameMain.font.stringWidth(title = this.tabTitles[i]);
            // The open tab is skipped here and drawn afterwards, so its taller panel overlaps its
            // neighbours.
            if (ChatScreen.currentTab == i) {
                selectedX = x;
                x += tabWidth + extraWidth;
            }
            else {
                GameMain.textParser.drawPanel(graphics, x, this.menuTop - tabHeight - 1, tabWidth + 1, tabHeight, 2);
                graphics.setClip(x, this.menuTop - tabHeight - 1, tabWidth, tabHeight);
                graphics.setColor(16777215);
                graphics.drawString(title, x + (tabWidth - stringWidth) / 2, this.menuTop - tabHeight + 2, Graphics.TOP | Graphics.LEFT);
                x += tabWidth;
            }
        }
        final String selectedTitle;
        final int selectedTitleWidth = GameMain.font.stringWidth(selectedTitle = this.tabTitles[ChatScreen.currentTab]);
        GameMain.textParser.drawPanel(graphics, selectedX, this.menuTop - tabHeight - 6, tabWidth + extraWidth + 1, tabHeight + 5, 2);
        graphics.setClip(selectedX, this.menuTop - tabHeight - 6, tabWidth + extraWidth, tabHeight + 5);
        graphics.setColor(16777215);
        graphics.drawString(selectedTitle, selectedX + (tabWidth + extraWidth - selectedTitleWidth) / 2 + 2, this.menuTop - tabHeight, Graphics.TOP | Graphics.LEFT);
        GameMain.textParser.drawPanel(graphics, 5, this.menuTop - 4, GameMain.screenWidth - 10, GameMain.screenHeight - this.menuTop * 2 + 6, 1);
        this.channelMessages[0] = this.allMessages;
        final Vector vector = this.channelMessages[ChatScreen.currentTab];
        this.drawOffsetY = 0;
        this.bottomY = GameMain.screenHeight - this.menuTop;
        this.pageStep = 0;
        // pageStep counts each loop pass, including the one that breaks, so after drawing N lines
        // it is N+1 on a break or N at the end of the list.
        for (int j = this.drawStart; j < vector.size(); ++j) {
            ++this.pageStep;
            // Stops once the next line would start below the bottom of the message panel.
            if (this.drawOffsetY > this.bottomY - this.menuTop - GameMain.fontHeight) {
                break;
            }
            final MenuItem menuItem;
            this.messageIndex = j;
            if ((menuItem = (MenuItem)vector.elementAt(j)).channelIndex == this.selectedIndex[ChatScreen.currentTab] && ChatScreen.currentTab > 0) {
                graphics.setColor(11047272);
                graphics.fillRect(10, this.menuTop + this.drawOffsetY, GameMain.screenWidth - 20, menuItem.height);
                final int index;
                // Line text is item, ESC, sender as built by appendMessage; a null part is
                // appended as the string "null", which buildMenuText filters out.
                this.itemName = menuItem.text.substring(0, index = menuItem.text.indexOf("\u001b"));
                this.friendName = menuItem.text.substring(index + 1);
                this.hasSelectedLine = true;
                menuItem.selected = true;
            }
            else if (menuItem.globalIndex == this.selectedIndex[0] && ChatScreen.currentTab == 0) {
                graphics.setColor(11047272);
                graphics.fillRect(10, this.menuTop + this.drawOffsetY, GameMain.screenWidth - 20, menuItem.height);
                final int index;
                this.itemName = menuItem.text.substring(0, index = menuItem.text.indexOf("\u001b"));
                this.friendName = menuItem.text.substring(index + 1);
                this.hasSelectedLine = true;
                menuItem.selected = true;
            }
            menuItem.draw(graphics, 48, 15, this.menuTop + this.drawOffsetY, false);
            // selected is set only while the line is drawn, so no stale highlight remains for the
            // next paint.
            menuItem.selected = false;
            this.drawOffsetY += menuItem.height;
        }
        GameMain.textParser.drawPanel(graphics, 5, this.bottomY + 2, GameMain.screenWidth - 10, this.menuTop - 5, 1);
        this.hintMessage.draw(graphics, 49, (GameMain.screenWidth - this.hintMessage.width) / 2, this.bottomY + 5, this.hintMessage.width > GameMain.screenWidth);
        // For an empty tab, pageStep stays 0 and no scroll arrows are drawn.
        if (this.channelMessages[ChatScreen.currentTab].size() == 0) {
            return;
        }
        if (this.drawStart > 0) {
            // The arrows bob by tick modulo 4; the up arrow shows only when lines are scrolled off
            // the top.
            GameMain.textParser.drawArrow(graphics, GameMain.screenWidth - 15, this.menuTop + 2 - GameMain.tick % 4, 2);
        }
        if (this.messageIndex < this.channelMessages[ChatScreen.currentTab].size() - 1) {
            GameMain.textParser.drawArrow(graphics, GameMain.screenWidth - 15, GameMain.screenHeight - 20 + GameMain.tick % 4, 3);
        }
        // Leaves one line of overlap when paging: 8 lines drawn with a break gives 9, then 7.
        this.pageStep -= 2;
    }

    /**
     * Reports whether the selected message is among the lines from the scroll offset through
     * messageIndex; an empty tab counts as visible so the key handlers leave it alone.
     */
    private boolean isCurrentChannelVisible() {
        if (this.channelMessages[ChatScreen.currentTab].size() == 0) {
            return true;
        }
        for (int i = this.scrollOffsets[ChatScreen.currentTab]; i < this.messageIndex + 1; ++i) {
            final MenuItem menuItem;
            if ((menuItem = (MenuItem)this.channelMessages[ChatScreen.currentTab].elementAt(i)).channelIndex == this.selectedIndex[ChatScreen.currentTab] && ChatScreen.currentTab > 0) {
                return true;
            }
            if (menuItem.globalIndex == this.selectedIndex[0] && ChatScreen.currentTab == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the touch was consumed and otherwise hands the point back unchanged.
     */
    public final int[] handlePointer(int[] array) {
        if (array == null) {
            array = null;
        }
        else if (GameMain.dispatchPointer(this)) {
            array = null;
        }
        else if (GameMain.hitTest(array, GameMain.screenWidth - 20, 20 - GameMain.tick % 4, 20, 20)) {
            this.handleKey(50);
            array = null;
        }
        else if (GameMain.hitTest(array, GameMain.screenWidth - 20, GameMain.screenHeight - 20 + GameMain.tick % 4, 20, 20)) {
            this.handleKey(56);
            array = null;
        }
        return array;
    }

    /**
     * Always returns 0 and ignores the Vector.
     */
    public final byte processMessages(final Vector vector) {
        return 0;
    }

    /**
     * Parses "title,name" entries separated by '|'. Each entry needs a comma, because indexOf
     * returns -1 without one and substring(0, -1) throws.
     */
    public final void loadChannelList(final String s) {
        final Vector vector = new Vector();
        int i = 0;
        int start = 0;
        while (i < s.length()) {
            if (s.charAt(i) == '|') {
                vector.addElement(s.substring(start, i));
                start = i + 1;
            }
            ++i;
        }
        vector.addElement(s.substring(start));
        this.tabTitles = new String[vector.size()];
        this.channelNames = new String[vector.size()];
        vector.copyInto(this.tabTitles);
        for (int j = 0; j < this.tabTitles.length; ++j) {
            // Takes everything after the first comma as the channel name and everything before it
            // as the tab title.
            this.channelNames[j] = this.tabTitles[j].substring(this.tabTitles[j].indexOf(',') + 1);
            this.tabTitles[j] = this.tabTitles[j].substring(0, this.tabTitles[j].indexOf(','));
        }
        // Arrays are allocated on the first load and grown when a later load brings more channels;
        // later loads keep the existing history, counts and selections.
        if (this.channelMessages == null || this.channelMessages.length < this.tabTitles.length) {
            final Vector[] oldMessages = this.channelMessages;
            final int[] oldCounts = this.channelMessageCounts, oldTrimmed = this.trimmedUpTo, oldOffsets = this.scrollOffsets, oldSelected = this.selectedIndex;
            // channelFlags is reallocated only when the arrays grow, so its earlier values are
            // replaced with false.
            GameMain.channelFlags = new boolean[this.tabTitles.length];
            this.channelMessageCounts = new int[this.tabTitles.length];
            this.trimmedUpTo = new int[this.tabTitles.length];
            this.scrollOffsets = new int[this.tabTitles.length];
            this.channelMessages = new Vector[this.tabTitles.length];
            for (int k = 0; k < this.channelMessages.length; ++k) {
                this.channelMessages[k] = new Vector();
            }
            this.selectedIndex = new int[this.tabTitles.length];
            for (int k = 0; oldMessages != null && k < oldMessages.length; ++k) {
                this.channelMessages[k] = oldMessages[k];
                this.channelMessageCounts[k] = oldCounts[k];
                this.trimmedUpTo[k] = oldTrimmed[k];
                this.scrollOffsets[k] = oldOffsets[k];
                this.selectedIndex[k] = oldSelected[k];
            }
        }
        GameMain.refreshChannels();
        GameMain.setSetting("channelSet", GameMain.getChannelSet());
    }

    /**
     * Takes the text between "chnl:" and the next ')', for example "world" from "(chnl:world)",
     * and returns its position in channelNames. Returns 0, the all-messages tab, when there is no
     * marker, no list or no match.
     */
    public final int findChannelIndex(final String s) {
        if (s.indexOf("(chnl:") != -1) {
            if (this.channelNames == null) {
                return 0;
            }
            final String channelName = s.substring(s.indexOf("chnl:") + 5, s.indexOf(")", s.indexOf("chnl:")));
            for (int i = 0; i < this.channelNames.length; ++i) {
                if (channelName.equals(this.channelNames[i])) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Builds the action-menu markup from the names paint took from the selected line: whisper and
     * add-friend options for a sender, a view-item option for an item, separated by '|'. Returns
     * null only when neither name was set.
     */
    private String buildMenuText() {
        if (this.friendName == null && this.itemName == null) {
            return null;
        }
        String string = "<menu(tou:5)>请选择操作";
        if (this.friendName != null && !"null".equals(this.friendName)) {
            string = new StringBuffer().append(string).append("|[\u001b").append("<input(box)(t:你要对").append(this.friendName).append("悄悄说什么？)(x:chatfb 1 ").append(this.friendName).append(" )>").append("请输入对话内容：").append("]").append("发悄悄话给").append(this.friendName).append("|").append("[chatfb 2 ").append(this.friendName).append("]").append("加").append(this.friendName).append("为好友").toString();
        }
        if (this.itemName != null && !"null".equals(this.itemName)) {
            string = new StringBuffer().append(string).append("|[chatfb 3 ").append(this.itemName).append("]").append("查看物品").toString();
        }
        return string;
    }

    /**
     * Wraps the message into screen-width lines and adds each to the all-messages list and, for
     * channelIndex above 0, to that channel. Then history is trimmed to 200 lines.
     */
    public final void appendMessage(final String message, char style, final int channelIndex, final String item, final String sender) {
        final int lineWidth = GameMain.screenWidth - 30;
        int pos = 0;
        final char defaultStyle = style;
        // The MenuItem static span state is reset so styling from an earlier message does not
        // carry into this one.
        MenuItem.inSpan = false;
        MenuItem.wrapped = false;
        while (pos < message.length()) {
            final MenuItem menuItem = new MenuItem();
            pos = menuItem.layout(message, pos, lineWidth, style, defaultStyle);
            // the next line continues with the style the previous line ended in
            style = MenuItem.lastChar;
            // All wrapped lines get the same channel and global numbers, and the counters advance
            // once per message after the loop, so a message is highlighted and selected as a
            // whole.
            if (this.channelMessageCounts != null && channelIndex > 0 && (item != null || sender != null)) {
                menuItem.channelIndex = this.channelMessageCounts[channelIndex];
                menuItem.globalIndex = this.channelMessageCounts[0];
            }
            menuItem.text = new StringBuffer().append(item).append("\u001b").append(sender).toString();
            this.allMessages.addElement(menuItem);
            if (channelIndex > 0) {
                this.channelMessages[channelIndex].addElement(menuItem);
            }
        }
        if (this.channelMessageCounts != null && channelIndex > 0 && (item != null || sender != null)) {
            ++this.channelMessageCounts[channelIndex];
            ++this.channelMessageCounts[0];
        }
        // Drops the oldest lines first, removing each one from every tab that holds it and raising
        // that tab's trimmedUpTo past its number.
        while (this.allMessages.size() > 200) {
            final MenuItem oldest = (MenuItem)this.allMessages.elementAt(0);
            if (this.channelMessages != null) {
                for (int k = 0; k < this.channelMessages.length; ++k) {
                    if (this.channelMessages[k].contains(oldest)) {
                        this.channelMessages[k].removeElement(oldest);
                        if (k == 0) {
                            if (oldest.globalIndex >= this.trimmedUpTo[0]) {
                                this.trimmedUpTo[0] = oldest.globalIndex + 1;
                            }
                        }
                        else if (oldest.channelIndex >= this.trimmedUpTo[k]) {
                            this.trimmedUpTo[k] = oldest.channelIndex + 1;
                        }
                    }
                }
            }
            this.allMessages.removeElement(oldest);
        }
    }
}
