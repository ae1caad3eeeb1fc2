/*
 * A screen whose paint draws nothing and whose processMessages returns 0. Key handling removes it
 * from GameMain.gameState.screens on keyCode -7, and taps near the two arrow spots are turned into
 * keys 50 and 56, as in ChannelScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen implements Drawable {

    public InfoScreen() {
        new Vector();
        new Vector();
        new Vector();
        new Vector();
    }

    /**
     * Scan (t:) and (name:) tags in text; the parsed values are not kept
     */
    public final void parseTags(String text) {
        int headerEnd = TextUtil.attributesEnd(text);
        // Scanning starts at offset 8 and stops at the header end from TextUtil.attributesEnd.
        int pos = 8;

        while (pos > 0 && pos < headerEnd) {
            if (text.startsWith("(t:", pos)) {
                // Integer.parseInt throws NumberFormatException if the (t:) value is not a plain
                // integer.
                Integer.parseInt(text.substring(pos + 3, text.indexOf(')', pos)));
            } else if (text.startsWith("(name:", pos)) {
                text.substring(pos + 6, text.indexOf(')', pos));
            }
            // Jumps past the next ')'; when none is left, indexOf gives -1, pos becomes 0, and the
            // loop ends.
            pos = text.indexOf(')', pos) + 1;
        }
    }

    /**
     * Handle key press
     */
    public final int handleKey(int keyCode) {
        GameMain.mapKey(keyCode);
        
        if (keyCode != '0' && keyCode == -7) {
            // Back/exit
            GameMain.gameState.screens.removeElement(this);
        }
        
        // Always returns -1000, like ChannelScreen.handleKey.
        return -1000;
    }

    /**
     * Paint the info screen
     */
    public final void paint(Graphics g) {
    }

    /**
     * Handle pointer input
     */
    public final int[] handlePointer(int[] pointer) {
        if (pointer != null) {
            // Pointer handling matches ChannelScreen: dispatch first, then the two bobbing arrow
            // boxes.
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
        return pointer;
    }

    /**
     * Process items
     */
    public final byte processMessages(Vector items) {
        return 0;
    }
}
