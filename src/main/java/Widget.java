/*
 * Shared contract for screen components: item updates, key and pointer input, painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//UI Components
public interface Widget
{
    byte processItems(Vector vector);
    int handleKey(int keyCode);
    int[] handlePointer(int[] ar);
    void paint(Graphics g);
}
