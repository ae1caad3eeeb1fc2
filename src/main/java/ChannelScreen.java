/*
 * Shows a tabbed chat log. addMessage wraps each message into MenuItem lines and adds them to
 * allItems, and to that tab's own list when the tab is above 0. parseTabs builds the tab names,
 * channel IDs and per-tab arrays, so it must run before paint or handleKey index them by
 * currentTab. paint draws the tab's lines from its scroll offset and records the highlighted line,
 * selectedIndex and visibleCount, and handleKey and hasMatchingItem work from those values. Tab 0
 * tracks lines by globalIndex and other tabs by channelIndex, and choosing a line queues a
 * context-menu command string on GameMain.messages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChannelScreen implements Drawable {
    public String[] tabNames;          // Tab labels
    public String[] tabChannelIds;     // Channel IDs for each tab
    /**
     * Copy of the current tab's scroll offset taken at the start of each paint; the up arrow is
     * drawn only when it is above 0.
     */
    public int firstVisibleIndex;
    /**
     * Top of the message area; paint also uses it as the height of the hint band, so the list ends
     * at screenHeight - topY.
     */
    public int topY;
    public int bottomY;
    public Vector allItems;            // All messages across all tabs
    public Vector[] tabItems;          // Per-tab filtered message lists
    public MenuItem hintItem;
    /**
     * Static, so it is shared by every ChannelScreen; the constructor resets it to 0.
     */
    public static int currentTab;
    /**
     * Holds a message index (globalIndex for tab 0, channelIndex for the others), not a position
     * in the line list; a wrapped message has several lines with the same index.
     */
    public int[] cursorPerTab;         // Selected cursor position per tab
    public int[] scrollOffsets;        // Scroll offset per tab
    public int[] messageCounts;        // Number of messages per tab
    public int[] tabBaseIndex;         // Lowest message index still kept per tab
    /**
     * paint leaves this at the list position of the last line it drew, and handleKey and
     * hasMatchingItem treat that as the bottom of the window.
     */
    public int selectedIndex;
    public boolean hasSelection;
    public int drawY;
    /**
     * After paint this is the number of lines the draw loop visited minus 2, and page up and page
     * down use it as the page size.
     */
    public int visibleCount;
    /**
     * Part of the highlighted line's text before the ESC separator; may be the string "null".
     */
    public String selectedItem;
    public String selectedPlayer;

    public ChannelScreen() {
        allItems = new Vector();
        hintItem = new MenuItem();
        MenuItem.wrapped = false;
        MenuItem.inSpan = false;
        currentTab = 0;
        // Leaves a band of fontHeight + 15 pixels above the list for the tab row.
        topY = GameMain.fontHeight + 15;
        hintItem.maxWidth = GameMain.screenWidth;
        // Lays out the hint once with a limit of 1000, which keeps it on one line; paint centres
        // it and passes whether it is wider than the screen.
        hintItem.layout("{info}<按左右翻页,按0换频道>{info}", 0, 1000, '1', '1');
    }

    /**
     * Applies one key to the current tab and always returns -1000. The '0' and back keys still go
     * on to the action checks below with their mapped action.
     */
    public final int handleKey(int keyCode) {
        int action = GameMain.mapKey(keyCode);
        if (keyCode == '0') {
            // Cycle through tabs
            if (currentTab < tabNames.length - 1) currentTab++;
            else currentTab = 0;
        } else if (keyCode == -7 || keyCode == '#') {
            // Back
            GameMain.gameState.screens.removeElement(this);
            GameMain.gameState.active = false;
        }
        // Up moves the cursor back by one message; if no line drawn last frame carries the new
        // index, the cursor is restored and the window scrolls up one line instead.
        if (action == 1) {
            // Up navigation
            cursorPerTab[currentTab]--;
            if (!hasMatchingItem()) {
                cursorPerTab[currentTab]++;
                scrollOffsets[currentTab]--;
            }
        } else if (action == 6) {
            // Down navigation
            cursorPerTab[currentTab]++;
            // Down works the same way, but it only scrolls while the last drawn line is not the
            // end of the list.
            if (!hasMatchingItem()) {
                cursorPerTab[currentTab]--;
                if (selectedIndex < tabItems[currentTab].size() - 1) scrollOffsets[currentTab]++;
            }
        } else if ((action == 8 || keyCode == -6) && hasSelection) {
            // Select item
            String commands = buildMenuCommands();
            if (commands != null) GameMain.messages.addElement(commands);
        } else if (action == 2) {
            // Page up
            if (scrollOffsets[currentTab] == 0) {
                // At the top of the list, page up moves the cursor to the oldest message index
                // still kept.
                cursorPerTab[currentTab] = tabBaseIndex[currentTab];
            } else {
                // Scrolls by the smaller of the page size and the current offset; e.g. offset 3
                // and visibleCount 8 scroll by 3 to offset 0.
                int scrollAmount = visibleCount < scrollOffsets[currentTab] ? visibleCount : scrollOffsets[currentTab];
                scrollOffsets[currentTab] -= scrollAmount;
                selectedIndex -= scrollAmount;
                // Scrolling can push the cursor's line out of the window, so the cursor moves to
                // the first indexed line in the new window.
                updateCursor();
            }
        } else if (action == 5) {
            // Page down
            if (selectedIndex == tabItems[currentTab].size() - 1) {
                cursorPerTab[currentTab] = messageCounts[currentTab] - 1;
            } else {
                // Scrolls by the smaller of the page size and the lines left after the last drawn
                // one; e.g. 50 lines, selectedIndex 45 and visibleCount 8 give 4.
                int scrollAmount = visibleCount < tabItems[currentTab].size() - 1 - selectedIndex 
                    ? visibleCount 
                    : tabItems[currentTab].size() - 1 - selectedIndex;
                scrollOffsets[currentTab] += scrollAmount;
                selectedIndex += scrollAmount;
                updateCursor();
            }
        }
        // Up and page up can drive the offset negative, so it is clamped here.
        if (scrollOffsets[currentTab] < 0) scrollOffsets[currentTab] = 0;
        return -1000;
    }

    /**
     * If the cursor is not within the window, it is set to the index of the first line from the
     * offset, before min(offset + visibleCount, size - 1), whose index is 0 or more.
     */
    private void updateCursor() {
        if (tabItems[currentTab].size() == 0) return;
        if (!hasMatchingItem()) {
            for (int i = scrollOffsets[currentTab]; 
                 i < (scrollOffsets[currentTab] + visibleCount < tabItems[currentTab].size() - 1 
                     ? scrollOffsets[currentTab] + visibleCount 
                     : tabItems[currentTab].size() - 1); i++) {
                
                MenuItem item = (MenuItem) tabItems[currentTab].elementAt(i);
                if (currentTab == 0) {
                    if (item.globalIndex >= 0) {
                        cursorPerTab[currentTab] = item.globalIndex;
                        return;
                    }
                } else {
                    if (item.channelIndex >= 0) {
                        cursorPerTab[currentTab] = item.channelIndex;
                        return;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // The selection is rebuilt each frame and is only set again when a drawn line matches the
        // cursor.
        hasSelection = false;
        selectedItem = null;
        selectedPlayer = null;
        firstVisibleIndex = scrollOffsets[currentTab];
        
        // Draw background
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        GameMain.textParser.drawFrame(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);

        // Calculate tab dimensions
        int tabX = 5;
        String tabLabel = tabNames[currentTab];
        int labelWidth = GameMain.font.stringWidth(tabLabel);
        int tabWidth;
        int extraWidth;
        
        // If the active label is wider than an equal share, every tab gets an equal part of the
        // width left after the label. Example: width 240, 4 tabs and an 80px label give tabWidth
        // 37 and extraWidth 81; a short label gives 46 and 45.
        if (labelWidth > (GameMain.screenWidth - 10) / tabNames.length) {
            tabWidth = (GameMain.screenWidth - 10 - labelWidth) / tabNames.length;
            // extraWidth is the leftover width, and it is added only to the active tab.
            extraWidth = GameMain.screenWidth - 11 - tabWidth * tabNames.length;
        } else {
            tabWidth = (GameMain.screenWidth - 10) / (tabNames.length + 1);
            extraWidth = GameMain.screenWidth - 11 - tabWidth * tabNames.length;
        }
        
        int tabHeight = GameMain.fontHeight + 4;
        int activeTabX = 0;
        
        // Draw all tabs
        for (int t = 0; t < tabNames.length; t++) {
            String name = tabNames[t];
            if (currentTab == t) {
                // The active tab only reserves its slot here; it is drawn after the loop so its
                // taller panel overlaps its neighbours.
                activeTabX = tabX;
                tabX += tabWidth + extraWidth;
            } else {
                int nameWidth = GameMain.font.stringWidth(name);
                GameMain.textParser.drawPanel(g, tabX, topY - tabHeight - 1, tabWidth + 1, tabHeight, 2);
                // The clip cuts off names wider than the tab.
                g.setClip(tabX, topY - tabHeight - 1, tabWidth, tabHeight);
                g.setColor(0xffffff);
                g.drawString(name, tabX + (tabWidth - nameWidth) / 2, topY - tabHeight + 2, Graphics.TOP | Graphics.LEFT);
                tabX = tabX + tabWidth;
            }
        }
        
        // Draw active tab
        String activeName = tabNames[currentTab];
        int activeWidth = GameMain.font.stringWidth(activeName);
        // The active tab is 5 pixels taller and raised above the others.
        GameMain.textParser.drawPanel(g, activeTabX, topY - tabHeight - 6, tabWidth + extraWidth + 1, tabHeight + 5, 2);
        g.setClip(activeTabX, topY - tabHeight - 6, tabWidth + extraWidth, tabHeight + 5);
        g.setColor(0xffffff);
        g.drawString(activeName, activeTabX + (tabWidth + extraWidth - activeWidth) / 2 + 2, topY - tabHeight, Graphics.TOP | Graphics.LEFT);
        
        // Draw content area
        GameMain.textParser.drawPanel(g, 5, topY - 4, GameMain.screenWidth - 10, GameMain.screenHeight - topY * 2 + 6, 1);
        // Tab 0 is pointed at the combined list on every paint, including after parseTabs has
        // built fresh per-tab lists.
        tabItems[0] = allItems;
        Vector currentItems = tabItems[currentTab];
        drawY = 0;
        bottomY = GameMain.screenHeight - topY;
        visibleCount = 0;
        
        // Draw visible items
        for (int i = firstVisibleIndex; i < currentItems.size(); i++) {
            visibleCount++;
            if (drawY > bottomY - topY - GameMain.fontHeight) break;
            
            MenuItem item = (MenuItem) currentItems.elementAt(i);
            selectedIndex = i;
            
            // Check if this item is selected
            if ((item.channelIndex == cursorPerTab[currentTab] && currentTab > 0) || 
                (item.globalIndex == cursorPerTab[0] && currentTab == 0)) {
                // Highlight selected item
                g.setColor(0xa89168);
                g.fillRect(10, topY + drawY, GameMain.screenWidth - 20, item.height);
                
                // Parse item text
                int separatorPos = item.text.indexOf(27); // ESC character
                selectedItem = item.text.substring(0, separatorPos);
                selectedPlayer = item.text.substring(separatorPos + 1);
                hasSelection = true;
                // The flag is set only for this draw call and is cleared right after it.
                item.selected = true;
            }
            
            item.draw(g, 48, 15, topY + drawY, false);
            item.selected = false;
            drawY = drawY + item.height;
        }
        
        // Draw hint
        GameMain.textParser.drawPanel(g, 5, bottomY + 2, GameMain.screenWidth - 10, topY - 5, 1);
        hintItem.draw(g, 49, (GameMain.screenWidth - hintItem.width) / 2, bottomY + 5, hintItem.width > GameMain.screenWidth);
        
        // An empty tab gets no arrows, and visibleCount is then left as counted.
        if (tabItems[currentTab].size() == 0) return;
        
        // Draw scroll arrows
        if (firstVisibleIndex > 0) {
            // tick % 4 makes the arrow bob up and down by up to 3 pixels.
            GameMain.textParser.drawArrow(g, GameMain.screenWidth - 15, topY + 2 - GameMain.tick % 4, 2);
        }
        if (selectedIndex < tabItems[currentTab].size() - 1) {
            GameMain.textParser.drawArrow(g, GameMain.screenWidth - 15, GameMain.screenHeight - 20 + GameMain.tick % 4, 3);
        }
        // Example: the loop visited 10 lines, 9 drawn and one that stopped it, so the page size
        // becomes 8.
        visibleCount = visibleCount - 2;
    }

    private boolean hasMatchingItem() {
        // An empty tab counts as matching, so up and down keep the cursor and do not scroll.
        if (tabItems[currentTab].size() == 0) return true;
        // Checks only the lines from the scroll offset through the last line drawn in the previous
        // paint.
        for (int i = scrollOffsets[currentTab]; i < selectedIndex + 1; i++) {
            MenuItem item = (MenuItem) tabItems[currentTab].elementAt(i);
            if ((item.channelIndex == cursorPerTab[currentTab] && currentTab > 0) || 
                (item.globalIndex == cursorPerTab[0] && currentTab == 0)) {
                return true;
            }
        }
        return false;
    }

    public final int[] handlePointer(int[] pointer) {
        if (pointer != null) {
            // Other handlers in GameMain.dispatchPointer get the pointer first. Taps then hit 20px
            // boxes that follow the bobbing arrows and are passed on as keyCode 50 ('2') and 56
            // ('8').
            if (GameMain.dispatchPointer(this)) return null;
            if (GameMain.hitTest(pointer, GameMain.screenWidth - 20, 20 - GameMain.tick % 4, 20, 20)) {
                handleKey(50);
                return null;
            }
            if (GameMain.hitTest(pointer, GameMain.screenWidth - 20, GameMain.screenHeight - 20 + GameMain.tick % 4, 20, 20)) {
                handleKey(56);
                return null;
            }
        }
        // Returns null when the tap is used and the pointer unchanged when it is not.
        return pointer;
    }

    public final byte processMessages(Vector items) {
        return 0;
    }

    /**
     * Parse tab definitions from protocol string
     * Format: "name,channelId|name,channelId|..."
     */
    public final void parseTabs(String data) {
        // Splits on '|', and the text after the last '|' becomes the final entry, so "a,1|b,2"
        // gives two entries and a string with no '|' gives one.
        Vector tabList = new Vector();
        int start = 0;
        
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '|') {
                tabList.addElement(data.substring(start, i));
                start = i + 1;
            }
        }
        tabList.addElement(data.substring(start));
        
        tabNames = new String[tabList.size()];
        tabChannelIds = new String[tabList.size()];
        tabList.copyInto(tabNames);
        
        // Parse each tab definition
        for (int i = 0; i < tabNames.length; i++) {
            // Text after the first comma becomes the channel ID and text before it the name; "A,7"
            // gives name "A" and ID "7".
            tabChannelIds[i] = tabNames[i].substring(tabNames[i].indexOf(',') + 1);
            tabNames[i] = tabNames[i].substring(0, tabNames[i].indexOf(','));
        }
        
        // Initialize arrays on the first load, and grow them, keeping what they hold, when a later
        // load brings more tabs
        if (tabItems == null || tabItems.length < tabNames.length) {
            final Vector[] oldItems = tabItems;
            final int[] oldCounts = messageCounts, oldBase = tabBaseIndex, oldOffsets = scrollOffsets, oldCursor = cursorPerTab;
            // channelFlags is recreated at the new tab count whenever the arrays grow, and its old
            // values are not copied.
            GameMain.channelFlags = new boolean[tabNames.length];
            messageCounts = new int[tabNames.length];
            tabBaseIndex = new int[tabNames.length];
            scrollOffsets = new int[tabNames.length];
            tabItems = new Vector[tabNames.length];
            for (int i = 0; i < tabItems.length; i++) {
                tabItems[i] = new Vector();
            }
            cursorPerTab = new int[tabNames.length];
            // Old values are copied by position, and the added tabs start with empty lists and
            // zero counters. If a later load has fewer tabs, the arrays keep their larger length.
            for (int i = 0; oldItems != null && i < oldItems.length; i++) {
                tabItems[i] = oldItems[i];
                messageCounts[i] = oldCounts[i];
                tabBaseIndex[i] = oldBase[i];
                scrollOffsets[i] = oldOffsets[i];
                cursorPerTab[i] = oldCursor[i];
            }
        }
        
        // Runs on every load, whether or not the arrays grew.
        GameMain.refreshChannels();
        GameMain.setSetting("channelSet", GameMain.getChannelSet());
    }

    /**
     * Find channel index by channel ID
     */
    public final int findChannelIndex(String text) {
        // Returns 0 when there is no "(chnl:" tag, no tabs have been loaded, or the ID matches no
        // tab, so unknown channels fall into tab 0.
        int index = 0;
        if (text.indexOf("(chnl:") == -1) return index;
        if (tabChannelIds == null) return 0;
        
        // The ID is the text from after "chnl:" up to the next ')'; "hi(chnl:7)" gives "7".
        String channelId = text.substring(text.indexOf("chnl:") + 5, text.indexOf(")", text.indexOf("chnl:")));
        for (int i = 0; i < tabChannelIds.length; i++) {
            if (channelId.equals(tabChannelIds[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Build context menu commands for selected item
     */
    private String buildMenuCommands() {
        // addMessage joins a null name as the text "null", so the checks below test for that
        // string as well as real null.
        if (selectedPlayer == null && selectedItem == null) return null;
        
        String commands = "<menu(tou:5)>请选择操作";
        
        if (selectedPlayer != null && !"null".equals(selectedPlayer)) {
            // Entries are joined by '|': a whisper entry that opens an input box, then an
            // add-friend entry, each built around the player name.
            commands = commands + "|[\u001b<input(box)(t:你要对" + selectedPlayer + "悄悄说什么？" 
                + ")(x:" + "chatfb 1 " + selectedPlayer + " )>请输入对话内容：]发悄悄话给" + selectedPlayer 
                + "|[chatfb 2 " + selectedPlayer + "]加" + selectedPlayer + "为好友";
        }
        if (selectedItem != null && !"null".equals(selectedItem)) {
            // The view-item entry is added only when an item name is present.
            commands = commands + "|[chatfb 3 " + selectedItem + "]查看物品";
        }
        return commands;
    }

    /**
     * Add a new message to the channel screen
     * @param text Message text
     * @param fgState Initial color state passed to text wrapping
     * @param tabIndex Index of the tab the message belongs to (0 = only the combined list)
     * @param itemName Item reference offered for viewing in the context menu
     * @param playerInfo Player name offered for whisper / add friend in the context menu
     */
    public final void addMessage(String text, char fgState, int tabIndex, String itemName, String playerInfo) {
        // Lines wrap 30 pixels narrower than the screen.
        int maxWidth = GameMain.screenWidth - 30;
        int position = 0;
        char currentBgState = fgState;
        
        // The shared wrapping state is cleared so that a new message does not inherit the state of
        // the previous one.
        MenuItem.wrapped = false;
        MenuItem.inSpan = false;
        
        // Create new message items with text wrapping
        while (position < text.length()) {
            MenuItem item = new MenuItem();
            // Each pass produces one wrapped line. The colour state is carried into the next line
            // through MenuItem.lastChar.
            position = item.layout(text, position, maxWidth, fgState, currentBgState);
            // Only the foreground state is carried forward; the background state passed to layout
            // stays the one the message started with.
            fgState = MenuItem.lastChar;
            
            // Only messages for a tab above 0 that carry an item or a player get indexes, and
            // every wrapped line of the message shares them. Example: messageCounts[2] is 5 and
            // messageCounts[0] is 12, so the lines get 5 and 12 and the counters become 6 and 13.
            if (messageCounts != null && tabIndex > 0) {
                if (itemName != null || playerInfo != null) {
                    item.channelIndex = messageCounts[tabIndex];
                    item.globalIndex = messageCounts[0];
                }
            }
            
            // Every line stores the same name and player, so the context menu works whichever line
            // of the message is highlighted.
            item.text = itemName + "\u001b" + playerInfo;
            allItems.addElement(item);
            // Tab 0 messages go only into allItems, which paint uses as tab 0's list.
            if (tabIndex > 0) {
                tabItems[tabIndex].addElement(item);
            }
        }
        
        if (messageCounts != null && tabIndex > 0 && (itemName != null || playerInfo != null)) {
            messageCounts[tabIndex]++;
            messageCounts[0]++;
        }
        
        // Remove old items if we have too many messages
        while (allItems.size() > 200) {
            MenuItem itemToRemove = (MenuItem) allItems.elementAt(0);
            
            if (tabItems != null) {
                for (int t = 0; t < tabItems.length; t++) {
                    if (tabItems[t].contains(itemToRemove)) {
                        tabItems[t].removeElement(itemToRemove);
                        if (t == 0) {
                            // The base index is raised past the removed line's index so page up
                            // never lands on a message that is gone. Example: removing
                            // channelIndex 4 with base 4 makes the base 5.
                            if (itemToRemove.globalIndex >= tabBaseIndex[0]) {
                                tabBaseIndex[0] = itemToRemove.globalIndex + 1;
                            }
                        } else {
                            if (itemToRemove.channelIndex >= tabBaseIndex[t]) {
                                tabBaseIndex[t] = itemToRemove.channelIndex + 1;
                            }
                        }
                    }
                }
            }
            // The line also leaves allItems here, because tabItems[0] is a separate list until the
            // first paint.
            allItems.removeElement(itemToRemove);
        }
    }
}
