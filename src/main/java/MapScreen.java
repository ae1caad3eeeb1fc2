/*
 * Parses a map description into node and route arrays, draws them as a scaled grid, and lets the
 * player pick a node by keys or touch to send map commands. parseMap must run first: it fills
 * nodeData, edgeData, names and descriptions, computes the grid scale, and registers the screen as
 * gameState.worldMap and in the screen list. paint, handleKey and handlePointer then all read
 * selectedIndex and the layout fields. processMessages feeds queued command strings to
 * executeCommand, which appends the selected node's id before sending. Map sections are also kept
 * in GameMain.recentPaths so later data can refer to them by key alone.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 世界地图/区域地图全屏显示屏幕（Drawable 实现，支持触摸/键盘交互）。
 */
public final class MapScreen implements Drawable {
    public boolean showInfo = true;  // 是否显示节点信息弹窗
    public int selectedIndex;  // 当前选中的节点下标
    public int startIndex;  // 出发点在 nodeData 中的下标
    public int targetIndex;  // 目标点在 nodeData 中的下标
    public String mapName;
    public String title;
    public int nodeCount;
    /**
     * Per node: byte 0 grid x, byte 1 grid y, byte 2 color index, byte 3 flag bits, bytes 4 and 5
     * the high and low byte of the node id; bytes 0 to 3 each come from one hex digit, so they
     * stay within 0 to 15.
     */
    public byte[] nodeData;  // 每节点 6 字节
    /**
     * One hex digit per byte; paint reads it in groups of four as x1, y1, x2, y2 grid coordinates
     * and ignores a trailing partial group.
     */
    public byte[] edgeData;  // 路线数据
    public String[] nodeNames;
    public static Image iconImage;  // 地图图标（mp）
    public Menu popupMenu;  // 弹出菜单
    /**
     * paint picks an entry with the low four bits of node byte 2, unless bit 4 of byte 3 is set,
     * which forces a fixed fill color instead.
     */
    public int[] palette = {16777215, 447400, 11134740, 15678762, 15987469, 12632256, 16220418};  // 颜色表
    public boolean safeFlag;  // 为 true 时不绘制节点方块和右上角图标
    public int defaultCellSize;
    /**
     * Pixel size of one grid cell, set by computeLayout; it falls back to defaultCellSize when the
     * fitted size is under 5.
     */
    public int cellSize;
    /**
     * Pixel origin of the grid, chosen to centre the occupied columns and rows; it keeps its
     * earlier value when computeLayout falls back.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Bounding box of node coordinates; every drawn position subtracts minX and minY so the
     * leftmost column and top row sit at the origin.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public String cellDigits = null;  // 每节点两位的格子数字
    public String[] nodeDescriptions;
    public int[] linkIndices;  // allNodeNames 中的下标，-1=无
    public PopupMenu infoPanel;  // 节点信息弹窗
    public int lastInfoIndex = -1;  // 上次显示信息的节点下标
    public int availableHeight;  // 可用屏幕高度，用于格子大小计算

    /**
     * -1 marks no start or target; paint draws their markers only when the index is 0 or more.
     */
    public MapScreen() { this.startIndex = this.targetIndex = -1; }

    public final boolean parseMap(String data) {
        // availableHeight must be set before computeLayout runs below; it leaves room for the
        // bottom name line and a 12-pixel margin. Example: screen height 320 and font height 16
        // give 292.
        this.availableHeight = GameMain.screenHeight - GameMain.fontHeight - 12;
        this.defaultCellSize = GameMain.fontHeight * 8 / 3;

        try {
            boolean skipCache = false;
            if (data.charAt(0) == '\u0015') {
                skipCache = true;
                data = data.substring(1);
            }

            int i;
            String section;
            String body;
            i = data.indexOf("\u0016");
            section = data.substring(0, i);
            body = data.substring(i + 1);
            int keyEnd = section.indexOf("\u0017");
            if (!skipCache) {
                if (keyEnd >= 0) {
                    // recentPaths holds key/value pairs side by side; at 20 elements (10 pairs)
                    // the oldest pair at indices 0 and 1 is dropped, before checking whether the
                    // key already exists.
                    if (GameMain.recentPaths.size() >= 20) {
                        GameMain.recentPaths.removeElementAt(1);
                        GameMain.recentPaths.removeElementAt(0);
                    }

                    boolean found = false;

                    for (int j = 0; j < GameMain.recentPaths.size(); j += 2) {
                        if (!GameMain.recentPaths.elementAt(j).equals(section.substring(0, keyEnd))) {
                            continue;
                        }

                        // An existing key keeps its position and only its stored section is
                        // replaced.
                        section = section.substring(keyEnd + 1);
                        GameMain.recentPaths.setElementAt(section, j + 1);
                        found = true;
                        break;
                    }

                    if (!found) {
                        GameMain.recentPaths.addElement(section.substring(0, keyEnd));
                        section = section.substring(keyEnd + 1);
                        GameMain.recentPaths.addElement(section);
                    }
                } else {
                    int j;
                    // Searches newest pairs first; a hit is moved to the end, so the most recently
                    // used pair is the last one evicted.
                    for (j = GameMain.recentPaths.size() - 2; j >= 0; j -= 2) {
                        if (section.equals(GameMain.recentPaths.elementAt(j))) {
                            String key = (String) GameMain.recentPaths.elementAt(j);
                            section = (String) GameMain.recentPaths.elementAt(j + 1);
                            GameMain.recentPaths.removeElementAt(j);
                            GameMain.recentPaths.removeElementAt(j);
                            GameMain.recentPaths.addElement(key);
                            GameMain.recentPaths.addElement(section);
                            break;
                        }
                    }

                    // j ends below zero only when no key matched; the full map is then requested
                    // from the server with the key and parsing stops.
                    if (j < 0) {
                        GameMain.sendCommand("mps e " + section);
                        return false;
                    }
                }
            }

            // Section fields are title, node list, route digits and default link names; section is
            // reused to hold the route digits.
            GameMain.textParser.startTokens(section, 0, "|");
            String titleStr;
            String nodeStr;
            String linkStr;
            titleStr = GameMain.textParser.nextToken();
            nodeStr = GameMain.textParser.nextToken();
            section = GameMain.textParser.nextToken();
            linkStr = GameMain.textParser.nextToken();
            // Body fields: decimal start id, decimal target id, map name, an 's' marker for
            // safeFlag, the per-node digit string, and an optional link list that replaces the
            // section's one when non-empty.
            GameMain.textParser.startTokens(body, 0, "|");
            int startId = Integer.parseInt(GameMain.textParser.nextToken());
            int targetId = Integer.parseInt(GameMain.textParser.nextToken());
            this.mapName = GameMain.textParser.nextToken();
            String token = GameMain.textParser.nextToken();
            if (token != null && token.equals("s")) {
                this.safeFlag = true;
            } else {
                this.safeFlag = false;
            }
            this.cellDigits = GameMain.textParser.nextToken();
            token = GameMain.textParser.nextToken();
            if (token != null && !"".equals(token)) {
                linkStr = token;
            }

            this.title = titleStr;
            GameMain.textParser.startTokens(nodeStr, 0, ",");
            // The first comma-separated token is the node count in hex; every array is sized from
            // it, so more node tokens than this count overflow and end in the catch below.
            this.nodeCount = Integer.parseInt(GameMain.textParser.nextToken(), 16);
            this.nodeData = new byte[this.nodeCount * 6];
            this.nodeNames = new String[this.nodeCount];
            this.edgeData = new byte[section.length()];
            this.nodeDescriptions = new String[this.nodeCount];

            int offset = 0;

            while ((token = GameMain.textParser.nextToken()) != null) {
                // Node token layout: four single hex digits for bytes 0 to 3, two two-digit hex
                // bytes for the id, then the name. Example: "3a20012Cgate$desc" gives x 3, y 10,
                // byte 2 = 2, byte 3 = 0, id 0x012C = 300, name "gate", description "desc".
                this.nodeData[offset + 0] = (byte) Integer.parseInt(String.valueOf(token.charAt(0)), 16);
                this.nodeData[offset + 1] = (byte) Integer.parseInt(String.valueOf(token.charAt(1)), 16);
                this.nodeData[offset + 2] = (byte) Integer.parseInt(String.valueOf(token.charAt(2)), 16);
                this.nodeData[offset + 3] = (byte) Integer.parseInt(String.valueOf(token.charAt(3)), 16);
                this.nodeData[offset + 4] = (byte) Integer.parseInt(token.substring(4, 6), 16);
                this.nodeData[offset + 5] = (byte) Integer.parseInt(token.substring(6, 8), 16);
                int nodeId;
                // The id is rebuilt from bytes 4 and 5; an id of 65535 never matches, so such a
                // start or target id leaves its index at -1.
                if ((nodeId = (this.nodeData[offset + 5] & 255) + ((this.nodeData[offset + 4] & 255) << 8)) == startId && startId != 65535) {
                    this.startIndex = offset / 6;
                }

                if (nodeId == targetId && targetId != 65535) {
                    this.targetIndex = offset / 6;
                }

                int dollar;
                // Text after the first '$' is the description; without it the description is a
                // fixed placeholder message.
                if ((dollar = token.indexOf("$")) != -1) {
                    this.nodeNames[offset / 6] = token.substring(8, dollar);
                    token = token.substring(dollar + 1);
                } else {
                    this.nodeNames[offset / 6] = token.substring(8);
                    token = "没有相关信息";
                }

                this.nodeDescriptions[offset / 6] = token;
                offset += 6;
            }

            int len = section.length();

            for (int n = 0; n < len; ++n) {
                String digit = String.valueOf(section.charAt(n));
                this.edgeData[n] = (byte) Integer.parseInt(digit, 16);
            }

            // Selection prefers the target, then the start; with neither, selectedIndex keeps its
            // previous value, which is 0 for a new screen.
            if (this.targetIndex != -1) {
                this.selectedIndex = this.targetIndex;
            } else if (this.startIndex != -1) {
                this.selectedIndex = this.startIndex;
            }

            this.computeLayout();
            if (iconImage == null) {
                iconImage = GameMain.getImage("mp");
            }

            // Only one map screen is kept: the previous one is taken out of the screen list before
            // this one is added.
            if (GameMain.gameState.worldMap != null) {
                GameMain.gameState.screens.removeElement(GameMain.gameState.worldMap);
            }

            // Each '&'-separated name maps to its index in GameMain.allNodeNames, or -1 when
            // absent; more names than nodes throw and return false, and with no link list
            // linkIndices stays null.
            if (linkStr != null && !"".equals(linkStr)) {
                GameMain.textParser.startTokens(linkStr, 0, "&");
                this.linkIndices = new int[this.nodeCount];
                int linkIdx = 0;

                while ((token = GameMain.textParser.nextToken()) != null) {
                    this.linkIndices[linkIdx] = -1;

                    for (int m = 0; m < GameMain.allNodeNames.length; ++m) {
                        if (token.equals(GameMain.allNodeNames[m])) {
                            this.linkIndices[linkIdx] = m;
                            break;
                        }
                    }

                    ++linkIdx;
                }
            }

            // Registration happens only after every parse step has succeeded.
            GameMain.gameState.worldMap = this;
            GameMain.gameState.screens.addElement(this);
            GameMain.timeout = -1;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    // Drawable 接口：handleKey
    public final int handleKey(int i) {
        // Every path returns -1000; keys are ignored while a popup menu is open.
        if (i == -1000) {
            return -1000;
        }
        if (this.popupMenu != null) {
            return -1000;
        }
        int action = i == -1000 ? -1000 : GameMain.textParser.getGameAction(i);
        // Actions 2 and 5 step through nodes in array order, wrapping at both ends.
        if (action == 2) {
            if (--this.selectedIndex < 0) {
                this.selectedIndex = this.nodeCount - 1;
            }
        } else if (action == 5) {
            if (++this.selectedIndex > this.nodeCount - 1) {
                this.selectedIndex = 0;
            }
        } else if (action == 1) {
            this.moveCursor(true);
        } else if (action == 6) {
            this.moveCursor(false);
        } else if (i == 42) {
            this.showInfo = !this.showInfo;
        } else if (i == -7) {
            if (this.popupMenu != null) {
                GameMain.gameState.screens.removeElement(this.popupMenu);
            }

            GameMain.gameState.screens.removeElement(this);
            GameMain.gameState.worldMap = null;
        } else if (action == 8 || i == -6) {
            if (this.popupMenu != null) {
                GameMain.gameState.screens.removeElement(this.popupMenu);
            }

            this.popupMenu = GameMain.gameState.openMenu(GameMain.gameState.nodeMenu, true);
            return -1000;
        }

        return -1000;
    }

    /**
     * Each non-array element goes to executeCommand as a String and is removed when the result is
     * non-zero; array elements are skipped. As shown, executeCommand always returns 1, so every
     * string is removed and the method returns 0.
     */
    public final byte processMessages(Vector vector) {
        int i = 0;
        byte result = 0;

        while (i < vector.size()) {
            result = 0;
            if (!vector.elementAt(i).getClass().isArray()) {
                result = this.executeCommand((String) vector.elementAt(i));
            }

            if (result != 0) {
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }

                if (result < 0) {
                    return result;
                }
            } else {
                ++i;
            }
        }

        return 0;
    }

    /**
     * Appends the map name and the selected node's id to the command and sends it with a '~'
     * prefix. Example: "map move" on map "world" with id 300 sends "~map move world 300". Commands
     * ending in " ?" send nothing.
     */
    public final byte executeCommand(String command) {
        if (command.startsWith("map move")) {
            // A flag byte equal to 5 blocks travel and queues a message instead.
            if (this.nodeData[this.selectedIndex * 6 + 3] == 5) {
                GameMain.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                int nodeId;
                nodeId = ((this.nodeData[this.selectedIndex * 6 + 4] & 255) << 8) + (this.nodeData[this.selectedIndex * 6 + 5] & 255);
                GameMain.sendCommand("~" + command + " " + this.mapName + " " + nodeId);
                // Moving on any map other than "world" also pushes a TransitionScreen.
                if (!this.mapName.equals("world")) {
                    GameMain.gameState.screens.addElement(new TransitionScreen(1));
                }
            }
        } else if (command.startsWith("map ") && !command.endsWith(" ?")) {
            int nodeId;
            nodeId = ((this.nodeData[this.selectedIndex * 6 + 4] & 255) << 8) + (this.nodeData[this.selectedIndex * 6 + 5] & 255);
            GameMain.sendCommand("~" + command + " " + this.mapName + " " + nodeId);
        }

        // The popup is forgotten whatever the command, so keys reach this screen again.
        this.popupMenu = null;
        return 1;
    }

    /**
     * Returns false when the fitted cell would be under 5 pixels; parseMap ignores the result.
     */
    private boolean computeLayout() {
        // Start values 100 and 0 lie outside the 0 to 15 digit range, so the first node sets all
        // four bounds.
        this.minX = 100;
        this.maxX = 0;
        this.minY = 100;
        this.maxY = 0;

        int i;
        for (i = 0; i < this.nodeCount; ++i) {
            if (this.minX > this.nodeData[i * 6 + 0]) {
                this.minX = this.nodeData[i * 6 + 0];
            }

            if (this.maxX < this.nodeData[i * 6 + 0]) {
                this.maxX = this.nodeData[i * 6 + 0];
            }

            if (this.minY > this.nodeData[i * 6 + 1]) {
                this.minY = this.nodeData[i * 6 + 1];
            }

            if (this.maxY < this.nodeData[i * 6 + 1]) {
                this.maxY = this.nodeData[i * 6 + 1];
            }
        }

        // i and j become column and row counts. Example: width 240 with 10 columns and
        // availableHeight 292 with 8 rows give min(24, 36) = 24, then offsetX = 120 - 120 = 0.
        i = this.maxX - this.minX + 1;
        int j = this.maxY - this.minY + 1;
        this.cellSize = GameMain.screenWidth / i;
        if (this.cellSize > this.availableHeight / j) {
            this.cellSize = this.availableHeight / j;
        }

        // Cells are capped at 24 pixels.
        this.cellSize = this.cellSize > 24 ? 24 : this.cellSize;
        if (this.cellSize < 5) {
            // On fallback offsetX and offsetY keep their earlier values.
            this.cellSize = this.defaultCellSize;
            return false;
        } else {
            this.offsetX = GameMain.screenWidth / 2 - i * this.cellSize / 2;
            this.offsetY = (GameMain.screenHeight - GameMain.fontHeight) / 2 - j * this.cellSize / 2;
            return true;
        }
    }

    // 移到上一行/下一行中距离最近的节点
    private void moveCursor(boolean forward) {
        int i;
        int nearest = 0;
        // forward is true for action 1. On the top row it wraps to the last node; on the bottom
        // row, backward goes to node 0.
        if (this.nodeData[this.selectedIndex * 6 + 1] == this.minY && forward) {
            this.selectedIndex = this.nodeCount - 1;
        } else if (this.nodeData[this.selectedIndex * 6 + 1] == this.maxY && !forward) {
            this.selectedIndex = 0;
        } else {
            // Squared grid distances from the current node; no square root is needed to compare
            // them. Example: (3,4) to (2,3) gives 1 + 1 = 2.
            int[] distances = new int[this.nodeCount];

            for (i = 0; i < this.nodeCount; ++i) {
                distances[i] = (this.nodeData[i * 6 + 0] - this.nodeData[this.selectedIndex * 6 + 0]) * (this.nodeData[i * 6 + 0] - this.nodeData[this.selectedIndex * 6 + 0])
                        + (this.nodeData[i * 6 + 1] - this.nodeData[this.selectedIndex * 6 + 1]) * (this.nodeData[i * 6 + 1] - this.nodeData[this.selectedIndex * 6 + 1]);
            }

            // forward scans only lower indices, otherwise only higher ones, keeping the closest
            // node on a different row; if none qualifies, nearest stays 0.
            i = 10000;

            int idx;
            for (idx = this.selectedIndex; (idx += forward ? -1 : 1) >= 0 && idx < this.nodeCount; ) {
                if (i > distances[idx] && this.nodeData[idx * 6 + 1] != this.nodeData[this.selectedIndex * 6 + 1]) {
                    nearest = idx;
                    i = distances[idx];
                }
            }

            this.selectedIndex = nearest;
        }
    }

    /**
     * iconImage is a strip of 16-pixel frames: the clip shows one frame and the image is shifted
     * left by frame * 16. Anchor 20 is TOP|LEFT. The clip stays set, so callers reset it
     * afterwards.
     */
    private static void drawMarker(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 16, 16);
        g.drawImage(iconImage, x - frame * 16, y, 20);
    }

    // Drawable 接口：paint
    public final void paint(Graphics g) {
        // Drawing order: background frame, routes, nodes, selection box, start and target markers,
        // title, selected name, soft keys, corner icon, info panel.
        GameMain.textParser.drawFrame(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.setColor(16777215);

        int k;
        int i;
        int j;
        for (k = 0; k < this.edgeData.length / 4; ++k) {
            // Each route joins two grid points placed a third of a cell into their cells.
            i = this.cellSize * (this.edgeData[k * 4 + 0] - this.minX) + this.cellSize / 3;
            j = this.cellSize * (this.edgeData[k * 4 + 1] - this.minY) + this.cellSize / 3;
            int endX = this.cellSize * (this.edgeData[k * 4 + 2] - this.minX) + this.cellSize / 3;
            int endY = this.cellSize * (this.edgeData[k * 4 + 3] - this.minY) + this.cellSize / 3;
            g.drawLine(this.offsetX + i, this.offsetY + j, this.offsetX + endX, this.offsetY + endY);
        }

        for (k = 0; k < this.nodeCount; ++k) {
            i = this.cellSize * (this.nodeData[k * 6] - this.minX) + this.offsetX;
            j = this.cellSize * (this.nodeData[k * 6 + 1] - this.minY) + this.offsetY;
            // Node squares are skipped on safe maps and for nodes with a link index; when
            // linkIndices exists every node also goes through drawLink.
            if (!this.safeFlag && (this.linkIndices == null || this.linkIndices[k] == -1)) {
                if ((this.nodeData[k * 6 + 3] & 4) > 0) {
                    g.setColor(12632256);
                } else {
                    g.setColor(this.palette[this.nodeData[k * 6 + 2] & 15]);
                }

                g.fillRect(i, j, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
                g.setColor(0);
                g.drawRect(i, j, this.cellSize * 3 / 4, this.cellSize * 3 / 4);
            }

            // Flag bit 1 adds frame 1 of the icon strip at the cell centre.
            if ((this.nodeData[k * 6 + 3] & 1) > 0) {
                drawMarker(g, i + this.cellSize / 2, j + this.cellSize / 2, 1);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }

            if (this.linkIndices != null) {
                GameMain.textParser.drawLink(g, i, j, this.linkIndices[k], i + 1, GameMain.screenWidth);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }

            int l = 0;
            // cellDigits holds two characters per node: 'n' ends that node's digits and '?' leaves
            // a blank slot. Example: node 3 reads characters 6 and 7, and "4?" draws 4 at i + 4.
            if (this.cellDigits != null && !"".equals(this.cellDigits)) {
                String digits = this.cellDigits.substring(k * 2, k * 2 + 2);

                for (l = 0; l < digits.length() && digits.charAt(l) != 'n'; ++l) {
                    if (digits.charAt(l) != '?') {
                        GameMain.textParser.drawDigit(g, i + 18 - digits.length() * 7 + l * 7, j + 8,
                                Integer.parseInt(String.valueOf(digits.charAt(l))));
                    }
                }
            }
        }

        k = this.cellSize * (this.nodeData[this.selectedIndex * 6 + 0] - this.minX) + this.offsetX;
        i = this.cellSize * (this.nodeData[this.selectedIndex * 6 + 1] - this.minY) + this.offsetY;
        // The selection box blinks, showing on 3 of every 5 ticks.
        if (GameMain.tick % 5 < 3) {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(10551200);
            j = this.cellSize * 3 / 4 + 4;
            g.drawRect(k - 2, i - 2, j, j);
            g.drawRect(k - 3, i - 3, j + 2, j + 2);
        }

        int px;
        int py;
        // Start gets frame 0 and target frame 2, each shifted 12 pixels left of its anchor point.
        if (this.startIndex >= 0) {
            px = this.cellSize * (this.nodeData[this.startIndex * 6 + 0] - this.minX) + this.offsetX;
            py = this.cellSize * (this.nodeData[this.startIndex * 6 + 1] - this.minY) + this.offsetY;
            drawMarker(g, px + this.cellSize / 4 - 12, py + this.cellSize / 2, 0);
        }

        if (this.targetIndex >= 0) {
            px = this.cellSize * (this.nodeData[this.targetIndex * 6 + 0] - this.minX) + this.offsetX;
            py = this.cellSize * (this.nodeData[this.targetIndex * 6 + 1] - this.minY) + this.offsetY;
            drawMarker(g, px + this.cellSize / 2 - 12, py + this.cellSize / 2 - 8, 2);
        }

        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Text is drawn twice, first one pixel down-right in color 0 as a shadow.
        g.setColor(0);
        g.drawString(this.title, 1, 1, 20);
        g.setColor(16777215);
        g.drawString(this.title, 0, 0, 20);
        px = GameMain.font.stringWidth(this.nodeNames[this.selectedIndex]);
        py = (GameMain.screenWidth - px) / 2;
        int textY = GameMain.screenHeight - GameMain.fontHeight - 2;
        g.setColor(0);
        g.drawString(this.nodeNames[this.selectedIndex], py, textY + 1, 20);
        g.setColor(16777215);
        g.drawString(this.nodeNames[this.selectedIndex], py, textY, 20);
        // Soft key labels are drawn only while no popup menu is held.
        if (this.popupMenu == null) {
            // No icons beside the soft keys while no popup is shown.
            GameMain.softKeyLeftIcon = -100;
            GameMain.softKeyRightIcon = -100;
            GameMain.textParser.drawSoftKeys(g, "选择", "退出", false);
        }

        if (!this.safeFlag) {
            drawMarker(g, GameMain.screenWidth - 24, 8, 4);
        }

        // The info panel is rebuilt only when the selection changes; lastInfoIndex starts at -1,
        // so the first paint builds it.
        if (this.lastInfoIndex != this.selectedIndex) {
            this.infoPanel = new PopupMenu();
            this.infoPanel.width = GameMain.screenWidth - 14;
            this.infoPanel.totalHeight += this.infoPanel.layoutText(this.nodeDescriptions[this.selectedIndex], '0', this.infoPanel.width);
            this.infoPanel.frameType = 0;
            this.infoPanel.left = 7;
            this.lastInfoIndex = this.selectedIndex;
        }

        if (this.infoPanel != null && this.showInfo) {
            // Nodes in the upper half get the panel at the bottom, above a 28-pixel strip, and the
            // rest get it from y 20 down, so the panel sits on the half away from the selected
            // node.
            if (this.nodeData[this.selectedIndex * 6 + 1] <= (this.minY + this.maxY) / 2) {
                this.infoPanel.scrollY = GameMain.screenHeight - 28 - this.infoPanel.totalHeight;
                this.infoPanel.bottom = GameMain.screenHeight - 28;
            } else {
                this.infoPanel.scrollY = 20;
                this.infoPanel.bottom = this.infoPanel.scrollY + this.infoPanel.totalHeight;
            }

            this.infoPanel.paint(g);
        }
    }

    // Drawable 接口：handlePointer
    public final int[] handlePointer(int[] buffer) {
        // A non-null buffer is a pointer event; null means a poll of the current hold in
        // GameMain.touchPoint.
        int i = 0;

        int x;
        // Soft key areas map to the same codes as keys: left to -6 (open menu), right to -7
        // (close).
        if (buffer != null && GameMain.leftSoftKeyHit(buffer)) {
            this.handleKey(-6);
            return null;
        }
        if (buffer != null && GameMain.rightSoftKeyHit(buffer)) {
            this.handleKey(-7);
            return null;
        }
        for (i = 0; i < this.nodeCount; ++i) {
            x = this.cellSize * (this.nodeData[i * 6 + 0] - this.minX) + this.offsetX;
            int y = this.cellSize * (this.nodeData[i * 6 + 1] - this.minY) + this.offsetY;
            if (buffer != null) {
                // The hit box is a fixed 18 by 18 pixels from the cell corner, whatever cellSize
                // is. A first tap selects; a tap on the selected node opens the node menu and
                // passes -6 to it.
                if (GameMain.hitTest(buffer, x, y, 18, 18)) {
                    if (this.selectedIndex != i) {
                        this.selectedIndex = i;
                    } else {
                        if (this.popupMenu != null) {
                            GameMain.gameState.screens.removeElement(this.popupMenu);
                        }

                        this.popupMenu = GameMain.gameState.openMenu(GameMain.gameState.nodeMenu, true);
                        this.popupMenu.handleKey(-6);
                    }

                    return null;
                }
            } else if (GameMain.touchPoint != null && GameMain.hitTest(GameMain.touchPoint, x, y, 18, 18)
                    && GameMain.pointerHoldTicks > 7) {
                // Holding on a node for more than 7 ticks opens the menu directly; touchPoint is
                // cleared so the same hold does not fire again.
                if (this.popupMenu != null) {
                    GameMain.gameState.screens.removeElement(this.popupMenu);
                }

                this.popupMenu = GameMain.gameState.openMenu(GameMain.gameState.nodeMenu, true);
                this.popupMenu.handleKey(-6);
                GameMain.touchPoint = null;
                return null;
            }
        }

        // Taps on no node go to GameMain.dispatchPointer; an unconsumed event is returned to the
        // caller.
        if (buffer != null && GameMain.dispatchPointer(this)) {
            return null;
        }

        return buffer;
    }
}
