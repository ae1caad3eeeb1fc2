/*
 * Contract for screens: a mode query taking a Vector, key and pointer handling, drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface MenuScreen {
	byte getMode(Vector vector);

	int handleKey(int keyCode);

	int[] handlePointer(int[] point);

	void draw(Graphics graphics);
}
