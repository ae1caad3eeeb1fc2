/*
 * Builds a scrolling table widget from a layout string, then handles navigation and draws it.
 * parseLayout must run first: it reads parenthesized options between offset 6 and the '>' (size,
 * widths, soft keys, alignment, flags), then an optional header and '/'-separated rows of
 * '|'-separated cells, filling the cell array and growing rowHeight. handleKey moves the linear
 * selected index with wraparound and, on fire, sends messagePrefix plus the cell's bracketed text
 * as a command and removes the widget from gameState.screens. paint recomputes headerHeight and
 * nudges the scroll offsets toward the selection each frame. handlePointer reads headerHeight and
 * the same offsets to hit-test cells.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Grid of MenuItem cells addressed by one linear index, selected = row * columnCount + column.
 * For example, row 2, column 1 of a 3-column grid is index 7.
 */
public final class GridMenu implements Widget
{
    /**
     * Set only by the (cells:R*C) option; they stay zero without it, which makes parseLayout
     * return false.
     */
    private int rowCount, columnCount;
    /**
     * Indexed [row][column]; empty or missing cell tokens leave null entries, which painting,
     * hit-testing and firing skip.
     */
    private MenuItem[][] cells;
    /**
     * Pixel width per column, two font heights by default; (spl:) overrides single columns.
     */
    private int[] columnWidths;
    /**
     * 'r' right-aligns and 'c' centers each cell within its column; any other value leaves it at
     * the column's left edge.
     */
    private char align;
    /**
     * Starts at the font height and grows to the tallest laid-out cell, so every row shares one
     * height.
     */
    private int rowHeight;
    /**
     * When set, the highlight spans the whole row and fire sends the first cell in that row that
     * has command text.
     */
    private boolean fullRowSelect;
    private boolean showGridLines;
    /**
     * Optional caption drawn above the grid; its height pushes every row down.
     */
    private MenuItem header;
    /**
     * Pixel offsets applied to the whole grid; scrollY never rises above zero, while scrollX may
     * be positive to center a narrow grid.
     */
    private int scrollX, scrollY;
    public String[] softKeys;
    /**
     * Prepended to every command this widget sends; set by (x:).
     */
    private String messagePrefix = "";
    /**
     * Linear index row * columnCount + column of the focused cell.
     */
    private int selected;
    /**
     * -1 makes paint draw the full-screen frame behind the grid.
     */
    private int background = -1;
    /**
     * Sum of columnWidths, computed once in parseLayout; used for centering, the full-row
     * highlight and the horizontal grid lines.
     */
    private int totalWidth;
    /**
     * Hides the selection highlight only; navigation and firing still work.
     */
    private boolean noFocus;
    /**
     * Makes row 0 unselectable; every navigation step that lands there is pushed into another row.
     */
    private boolean skipFirst;

    /**
     * Refreshed on each paint and read by handlePointer, so taps before the first paint use zero.
     */
    public int headerHeight;

    public GridMenu()
    {
        rowHeight = GameMain.fontHeight;
        align = 'l';
        noFocus = false;
        skipFirst = false;
        showGridLines = true;
    }

    /**
     * Returns false when no positive (cells:R*C) size was given; otherwise fills cells and returns
     * true. Options are order sensitive: (spl:) needs columnWidths from (cells:), and (sel:) and
     * (noFirst) use the size already read.
     */
    public final boolean parseLayout(String layout)
    {
        int p0 = layout.indexOf('>'), p1;
        // Each option starts right after the previous ')'; when no ')' remains, indexOf gives -1
        // so p1 becomes 0, ending the loop, as does reaching the '>'.
        for (p1 = 6; p1 > 0 && p1 < p0;
                p1 = layout.indexOf(")", p1) + 1)
        {
            if (layout.startsWith("(c:", p1))
            {
                String str = layout.substring(p1 + 3, layout.indexOf(')', p1));
                int i = str.indexOf('|');
                // (c:left|right) supplies the two soft-key specs handed to splitOptions.
                softKeys = TextUtil.splitOptions(str.substring(0, i),
                                                str.substring(i + 1));
            }
            else if (layout.startsWith("(cells:", p1))
            {
                String str = layout.substring(p1 + 7, layout.indexOf(")", p1));
                int i = str.indexOf('*');
                // Reallocates the grid and resets every column to two font heights, discarding any
                // earlier (spl:) widths.
                cells = new MenuItem
                        [rowCount = Integer.parseInt(str.substring(0, i))]
                        [columnCount = Integer.parseInt(str.substring(i + 1))];
                columnWidths = new int[columnCount];
                for (i = 0; i < columnWidths.length; i++)
                {
                    columnWidths[i] = 2 *
                                      GameMain.fontHeight;
                }
            }
            else if (layout.startsWith("(x:", p1))
            {
                messagePrefix = layout.substring(p1 + 3,
                                                 layout.indexOf(')', p1));
            }
            else if (layout.startsWith("(sel:", p1))
            {
                selected = Integer.parseInt(layout.substring(p1 + 5,
                        layout.indexOf(")", p1)));
                // Only the upper bound is clamped: in a 4-row, 3-column grid, (sel:20) becomes 11.
                if (selected > rowCount * columnCount - 1)
                {
                    selected = rowCount * columnCount - 1;
                }
            }
            else if (layout.startsWith("(align:", p1))
            {
                align = layout.charAt(p1 + 7);
            }
            else if (layout.startsWith("(spl:", p1))
            {
                String str = layout.substring(p1 + 5, layout.indexOf(")", p1));
                int i = str.indexOf('*');
                // (spl:i*w) sets column i to w half font heights: with a 12-pixel font, (spl:1*5)
                // makes column 1 30 pixels wide.
                columnWidths[Integer.parseInt(str.substring(0, i))] =
                    (GameMain.fontHeight * Integer.parseInt(str.substring(i + 1))) / 2;
            }
            else if (layout.startsWith("(row)", p1))
            {
                fullRowSelect = true;
            }
            else if (layout.startsWith("(noFocus)", p1))
            {
                noFocus = true;
            }
            else if (layout.startsWith("(noFirst)", p1))
            {
                skipFirst = true;
                // Moves a first-cell selection to the start of row 1, index 3 in a 3-column grid;
                // a later (sel:) can still put it back in row 0.
                if (selected == 0)
                {
                    selected += columnCount;
                }
            }
            else if (layout.startsWith("(noline)", p1))
            {
                showGridLines = false;
            }
            else if (layout.startsWith("(bg)", p1))
            {
                background = -1;
            }
        }
        if (columnCount == 0 || rowCount == 0)
        {
            return false;
        }
        for (int i = totalWidth = 0; i < columnWidths.length; i++)
        {
            totalWidth += columnWidths[i];
        }
        // Narrow grids are centered: a 120-pixel grid on a 240-pixel screen starts at x 60.
        if (totalWidth < GameMain.screenWidth)
        {
            scrollX = GameMain.screenWidth / 2 - totalWidth / 2;
        }
        p1 = p0 + 1;
        // Text after '>' up to the next '|' is the header, unless the body starts at once with
        // '|[', a bracketed cell.
        if (!layout.startsWith("|[", p1))
        {
            p1 = layout.indexOf("|", p1);
            header = new MenuItem();
            // These are static flags shared by all MenuItems, so they are reset before every
            // layout here.
            MenuItem.wrapped = false;
            MenuItem.inSpan = false;
            String text = layout.substring(p0 + 1, p1);
            header.layout(text, 0, 1000, '9', '9');
        }

        String str;
        // The body splits on '/' into one token per row.
        GameMain.textParser.startTokens(layout, p1, "/");
        Vector vector = new Vector();
        while ((str = GameMain.textParser.nextToken()) != null)
        {
            vector.addElement(str);
        }
        str = null;
        int i = 0, row = 0, col;
        MenuItem.wrapped = false;
        MenuItem.inSpan = false;

        // Row tokens beyond rowCount are ignored, and an empty token leaves its whole row null.
        for (row = 0; row < rowCount && row < vector.size(); row++)
        {
            if ((str = (String) vector.elementAt(row)).length() == 0)
            {
                continue;
            }
            // Offset 1 skips the row's leading character before splitting cells on '|'; tokens
            // past columnCount are dropped.
            GameMain.textParser.startTokens(str, 1, "|");
            col = 0;
            do
            {
                if ((str = GameMain.textParser.nextToken()) == null)
                {
                    break;
                }
                if (str.length() > 0)
                {
                    MenuItem item = new MenuItem();
                    // A leading [cmd] becomes item.text, the command sent on selection, and only
                    // the remainder is laid out and drawn; cells without it can be focused but
                    // never fire.
                    if (str.charAt(0) == '[')
                    {
                        i = str.indexOf(']');
                        item.text = str.substring(1, i);
                        str = str.substring(i + 1);
                    }
                    item.layout(str, 0, 1000, '9', '9');
                    cells[row][col] = item;
                    if (rowHeight < item.height)
                    {
                        rowHeight = item.height;
                    }
                }
            }
            while (++col < columnCount);
        }
        // Without a (c:) option, default confirm and back soft keys are used.
        if (softKeys == null)
        {
            softKeys = TextUtil.splitOptions("[]{ok}确定", "[]{del}返回");
        }
        return true;
    }

    /**
     * Always returns -1000. Arrows wrap: UP from row 0 goes to the same column in the last row,
     * DOWN from the last row to row 0, LEFT from index 0 to the last cell, RIGHT from the last
     * cell to 0.
     */
    public final int handleKey(int keyCode)
    {
        int action;
        if ((action = GameMain.mapKey(keyCode)) == GameMain.textParser.UP)
        {
            if (selected >= columnCount)
            {
                selected -= columnCount;
            }
            else
            {
                selected = selected + (columnCount * (rowCount - 1));
            }
            // With 3 columns and 4 rows, UP from 4 reaches 1, which skipFirst turns into 10 in the
            // last row.
            if (skipFirst && selected < columnCount)
            {
                selected = selected + (columnCount * (rowCount - 1));
            }
        }
        else if (action == GameMain.textParser.DOWN)
        {
            if (selected < columnCount * (rowCount - 1))
            {
                selected += columnCount;
            }
            else
            {
                // Keeps the column while wrapping to row 0; skipFirst then bumps it to row 1.
                selected %= columnCount;
            }
            if (skipFirst && selected < columnCount)
            {
                selected += columnCount;
            }
        }
        else if (action == GameMain.textParser.LEFT)
        {
            if (--selected < 0)
            {
                selected = columnCount * rowCount - 1;
            }
            // LEFT from index 3 in a 4-row, 3-column grid reaches 2, which becomes 11, the last
            // cell.
            if (skipFirst && selected < columnCount)
            {
                selected = selected + (columnCount * (rowCount - 1));
            }
        }
        else if (action == GameMain.textParser.RIGHT)
        {
            if (++selected > columnCount * rowCount - 1)
            {
                selected = 0;
            }
            if (skipFirst && selected < columnCount)
            {
                selected += columnCount;
            }
        }
        else if (keyCode == -7)
        {
            GameMain.sendCommand(messagePrefix + '?');
            GameMain.gameState.screens.removeElement(this);
        }
        else if (action == GameMain.textParser.FIRE || keyCode == -6)
        {
            if (fullRowSelect)
            {
                int r = selected / columnCount;
                for (int i = 0; i < cells[r].length; i++)
                {
                    if (cells[r][i] != null && cells[r][i].text != null)
                    {
                        GameMain.sendCommand(messagePrefix +
                                            cells[r][i].text);
                        GameMain.gameState.screens.removeElement(this);
                        break;
                    }
                }
            }
            else if (cells[selected / columnCount][selected % columnCount] !=
                     null &&
                     cells[selected / columnCount][selected % columnCount].text !=
                     null)
            {
                GameMain.sendCommand(messagePrefix +
                                    cells[selected /
                                          columnCount][selected %
                                          columnCount].text);
                GameMain.gameState.screens.removeElement(this);
            }
        }
        return -1000;
    }

    /**
     * Always returns null. Soft-key taps act as -6 and -7, a 20-pixel square at the top right as
     * UP and one near the bottom right as DOWN; any other tap is tested against each cell. The
     * first tap on a cell selects it, and a tap on the already selected cell fires it.
     */
    public final int[] handlePointer(int[] ar)
    {
        if (ar != null)
        {
            if (GameMain.leftSoftKeyHit(ar))
            {
                GameMain.touchPoint = null;
                handleKey(-6);
            }
            else if (GameMain.rightSoftKeyHit(ar))
            {
                GameMain.touchPoint = null;
                handleKey(-7);
            }
            else if (GameMain.hitTest(ar, GameMain.screenWidth - 20, 0, 20, 20))
            {
                handleKey(GameMain.textParser.getKeyCode(GameMain.textParser.UP));
                GameMain.touchPoint = null;
            }
            else if (GameMain.hitTest(ar, GameMain.screenWidth - 20,
                                    GameMain.screenHeight - 30, 20, 20))
            {
                handleKey(GameMain.textParser.getKeyCode(GameMain.textParser.DOWN));
                GameMain.touchPoint = null;
            }
            else
            {
                // Rebuilds cell positions as paint does, from headerHeight, the scroll offsets and
                // the alignment, but hits only the cell's own width rather than the whole column.
                int y = headerHeight, r, c, k = 0, x;
                for (r = 0; r < cells.length; r++)
                {
                    for (c = 0; c < cells[r].length; c++)
                    {
                        if (cells[r][c] != null)
                        {
                            x = scrollX + columnOffset(c);
                            if (align == 'r')
                            {
                                x += (columnWidths[c] - cells[r][c].width);
                            }
                            else if (align == 'c')
                            {
                                x += (columnWidths[c] / 2 -
                                      cells[r][c].width / 2);
                            }
                            if (GameMain.hitTest(ar, x,
                                               scrollY + y,
                                               cells[r][c].width, rowHeight))
                            {
                                if (selected != r * columnCount + c)
                                {
                                    selected = r * columnCount + c;
                                }
                                else
                                {
                                    handleKey(-6);
                                }
                                return null;
                            }
                        }
                    }
                    y += rowHeight;
                }
            }
        }
        return null;
    }

    public final byte processItems(Vector vector)
    {
        // Takes no items; always returns 0.
        return 0;
    }

    /**
     * Receives the selected cell's on-screen position and moves the grid at most 16 pixels per
     * axis per call; paint calls it every frame, so the view slides toward the selection over
     * several frames. The bottom limit keeps 22 pixels clear for the soft-key bar.
     */
    private void adjustScroll(int x, int y)
    {
        if (x < 0) //left
        {
            scrollX += 16;
            if (scrollX > 0)
            {
                scrollX = 0;
            }
        }
        else if (x + columnWidths[selected % columnCount] >
                 GameMain.screenWidth) //right
        {
            scrollX -= 16;
        }
        // The top limit covers the header and, with skipFirst, row 0 too, so selecting row 1 keeps
        // scrolling down until row 0 is back in view.
        if (y <= (header == null ? 0 : header.height) + (skipFirst ? rowHeight : 0)) //top
        {
            scrollY += 16;
            if (scrollY > 0)
            {
                scrollY = 0;
            }
        }
        if (y + rowHeight > GameMain.screenHeight - 22) //bottom
        {
            scrollY -= 16;
        }
    }
    /**
     * Returns x; The column offset of column number n
     * @param n int
     * @return int
     */
    private int columnOffset(int n)
    {
        int m = 0;
        // columnOffset(columnCount) equals totalWidth, which paint uses for the right-hand grid
        // line.
        for (int i = 0; i < n; i++)
        {
            m += columnWidths[i];
        }
        return m;
    }

    /**
     * Order per frame: background, scroll adjustment, header, highlight, grid lines, cells,
     * arrows, soft keys; the highlight comes first so lines and cells draw over it.
     */
    public final void paint(Graphics g)
    {
        if (background == -1)
        {
            GameMain.textParser.drawFrame(g, "tou7", 0, 0, GameMain.screenWidth,
                                     GameMain.screenHeight);
        }
        int x, y, r, c, i;
        // Stored in the field so handlePointer offsets taps by the same amount.
        headerHeight = (header == null ? 0 : header.height);
        adjustScroll(scrollX + columnOffset(selected % columnCount),
                     scrollY + rowHeight * (selected / columnCount) +
                     headerHeight);
        // The header is skipped once it has scrolled wholly above the screen top.
        if (header != null && scrollY >= -headerHeight)
        {
            header.draw(g, 57, scrollX, scrollY, false);
        }
        // number of rows that fit above the soft key bar
        int row;
        for (row = 0; row <= rowCount; row++)
        {
            if (scrollY + headerHeight + rowHeight * row >
                GameMain.screenHeight - 22)
            {
                row--;
                break;
            }
        }
        // When every line fits, the loop exits with rowCount + 1.
        if (row > rowCount)
        {
            row = rowCount;
        }
        if (!noFocus)
        {
            x = scrollX + columnOffset(selected % columnCount);
            // The highlight is drawn only when the selected row lies within those fitting rows.
            if ((y = scrollY + rowHeight * (selected / columnCount) +
                     headerHeight) <
                scrollY + headerHeight + rowHeight * row)
            {
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(0x21849c);
                if (fullRowSelect)
                {
                    g.fillRect(scrollX, y, totalWidth, rowHeight);
                }
                else
                {
                    g.fillRect(x, y, columnWidths[selected % columnCount],
                               rowHeight);
                }
            }
        }
        if (showGridLines)
        {
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            g.setColor(0xffffff);
            int top = scrollY + headerHeight;
            // Horizontal lines at each row boundary, then vertical lines at each column boundary
            // including the right edge.
            for (i = 0; i <= row; i++)
            {
                g.drawLine(scrollX, top + rowHeight * i,
                           scrollX + totalWidth, top + rowHeight * i);
            }
            for (i = 0; i <= columnCount; i++)
            {
                g.drawLine(scrollX + columnOffset(i), top,
                           scrollX + columnOffset(i),
                           top + rowHeight * row);
            }
        }
        int rowY = headerHeight;
        for (r = 0; r < cells.length; r++)
        {
            for (c = 0; c < cells[r].length; c++)
            {
                if (cells[r][c] != null)
                {
                    x = scrollX + columnOffset(c);
                    if (align == 'r')
                    {
                        x += (columnWidths[c] - cells[r][c].width);
                    }
                    else if (align == 'c')
                    {
                        x += (columnWidths[c] / 2 -
                              cells[r][c].width / 2);
                    }
                    cells[r][c].draw(g, 57, x, scrollY + rowY, false);
                }
            }
            rowY += rowHeight;
            // Stops after row - 1 is drawn, or after row 0 when row is 0; break leaves r at the
            // last drawn row for the down-arrow test.
            if (header == null)
            {
                if (rowY >= rowHeight * row)
                {
                    break;
                }
            }
            else
            {
                if (rowY >= rowHeight * row + header.height)
                {
                    break;
                }
            }
        }
        // Up arrow while anything is scrolled off the top; tick % 4 makes it bob over four frames.
        if (scrollY < 0)
        {
            GameMain.textParser.drawArrow(g, GameMain.screenWidth - 10,
                                     GameMain.tick % 4, 2);
        }
        // Down arrow when drawing stopped before the last row; a completed loop leaves r at
        // cells.length and shows none.
        if (r < cells.length - 1)
        {
            GameMain.textParser.drawArrow(g, GameMain.screenWidth - 10,
                                     GameMain.screenHeight - 30 -
                                     GameMain.tick % 4, 3);
        }
        if (softKeys != null)
        {
            // Only entries 1 and 3 of the splitOptions array are drawn.
            GameMain.textParser.drawSoftKeys(g, softKeys[1],
                                        softKeys[3], false);
        }
    }
}
