import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameMain's loop drives: the base screen (GameMain.currentScreen) or one on the
 * screen stack (GameMain.gameState.screens).
 */
public interface Drawable {
	/**
	 * Walks the incoming messages (String lines or byte[] packets). A handled element is removed;
	 * a negative result stops the walk (-1 waiting for data, -2 the screen replaced itself).
	 */
	byte processMessages(Vector messages);

	/** Returns -1000 when the key was consumed. */
	int handleKey(int keyCode);

	/** point is {x, y} for a new tap, null on ticks while the pointer is held; null = consumed. */
	int[] handlePointer(int[] point);

	void paint(Graphics g);
}
