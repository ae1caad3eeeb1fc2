import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. Its loop advances GameMain.tick about every 150 ms, hands key and pointer
 * presses to the screen on top of the stack, lets the base screen take the incoming messages,
 * and paints the stack into an off-screen buffer (GameMain.screenGraphics).
 */
public final class Renderer extends Canvas implements Runnable {
	// The loop is running; exiting ends it
	public static boolean running;
	public static boolean exiting;
	// The hints the loading screen shows
	public Vector entries = new Vector();
	private final Image buffer;
	private int pendingKey = -1000;
	private int[] pendingPoint;
	// The tokenizer: the text, the next position (-1 at the end) and the delimiter
	private String tokenSource;
	private int tokenPos = -1;
	private String tokenDelimiter;

	public Renderer() {
		setFullScreenMode(true);
		buffer = Image.createImage(GameMain.screenWidth, GameMain.screenHeight + 147);
		GameMain.screenGraphics = buffer.getGraphics();
		GameMain.screenGraphics.setFont(GameMain.font);
	}

	public final void run() {
		running = true;
		while (!exiting) {
			long start = System.currentTimeMillis();
			GameMain.tick++;
			// A request the server did not answer in time frees the input again
			if (GameMain.timeout > 0 && --GameMain.timeout == 0) {
				GameMain.busy = false;
			}
			int key = pendingKey;
			int[] point = GameMain.tapPoint = pendingPoint;
			pendingKey = -1000;
			pendingPoint = null;
			if (point == null && GameMain.touchPoint != null) {
				GameMain.pointerHoldTicks++;
			}
			if (key == 35 && GameMain.gameState.screens.size() == 0 && TextUtil.chatHistory.tabTitles != null) {
				// '#' opens the chat history, which '#' closes again
				GameMain.gameState.screens.addElement(TextUtil.chatHistory);
				key = -1000;
			}
			try {
				// The screen on top takes a key pressed and, every tick, the pointer (null: no new tap).
				// The base screen runs every tick (-1000: no key) and takes the server's messages; a
				// base screen that replaced itself gets them next tick.
				Drawable top = GameMain.gameState.top();
				Drawable base = GameMain.currentScreen;
				if (top != null && top != base) {
					if (key != -1000) {
						top.handleKey(key);
					}
					top.handlePointer(point);
					key = -1000;
					point = null;
				}
				if (base != null) {
					base.handleKey(key);
					base.handlePointer(point);
					base.processMessages(GameMain.messages);
				}
				GameMain.dispatch();
				if (exiting) {
					break;
				}
				Graphics g = GameMain.screenGraphics;
				g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
				g.setColor(0);
				g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
				GameMain.gameState.paint(g);
			} catch (RuntimeException e) {
				// A screen's fault costs this tick, not the game
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
			try {
				long rest = 150 - (System.currentTimeMillis() - start);
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
		running = false;
	}

	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Starts splitting src from start at each delimiter; a delimiter of several chars splits
	 * where they all stand and leaves all but the first at the start of the next token.
	 */
	public final void startTokens(String src, int start, String delimiter) {
		tokenSource = src;
		tokenPos = start;
		tokenDelimiter = delimiter;
	}

	// The next token, or null after the last one
	public final String nextToken() {
		if (tokenPos < 0 || tokenPos > tokenSource.length()) {
			return null;
		}
		int end = tokenSource.indexOf(tokenDelimiter, tokenPos);
		String token;
		if (end < 0) {
			token = tokenSource.substring(tokenPos);
			tokenPos = -1;
		} else {
			token = tokenSource.substring(tokenPos, end);
			tokenPos = end + 1;
		}
		return token;
	}

	public final int nextInt() {
		return Integer.parseInt(nextToken());
	}

	// Fills the rectangle with the named image, tiled; the clip is left on the rectangle
	public final void drawFrame(Graphics g, String name, int x, int y, int w, int h) {
		Image image = GameMain.getImage(name);
		g.setClip(x, y, w, h);
		if (image == null) {
			g.setColor(0x203050);
			g.fillRect(x, y, w, h);
		} else {
			for (int i = x; i < x + w; i += image.getWidth()) {
				for (int j = y; j < y + h; j += image.getHeight()) {
					g.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	// Draws 18x18 icon index of the emoticon strip "emoji" or of the interface strip "icon"
	public final void drawFrame(Graphics g, int x, int y, int index, boolean emoticon) {
		drawStrip(g, emoticon ? "emoji" : "icon", x, y, index);
	}

	// Draws 18x18 frame index of the strip image name
	public final void drawStrip(Graphics g, String name, int x, int y, int index) {
		Image image = GameMain.getImage(name);
		if (image != null) {
			drawCell(g, image, x, y, 18, 18, index, 0);
		}
	}

	// Draws the w by h cell at column, row of a sheet image with its top left at (x, y)
	public final void drawCell(Graphics g, Image image, int x, int y, int w, int h, int column, int row) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - column * w, y - row * h, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	// A framed box: style 0 a dialog, 1 a bar, 2 a tab; the clip is left on the box
	public final void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
		g.setClip(x, y, w, h);
		g.setColor(style == 0 ? 0x102040 : style == 1 ? 0x304870 : 0x506090);
		g.fillRect(x, y, w, h);
		g.setColor(0x80a0ff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// The box behind a button label
	public final void fillBox(Graphics g, int x, int y, int w, int h) {
		drawPanel(g, x, y, w, h, 1);
	}

	// A scroll arrow pointing up (2) or down (3)
	public final void drawArrow(Graphics g, int x, int y, int direction) {
		g.setColor(0xffff00);
		if (direction == 2) {
			g.fillTriangle(x, y + 8, x + 10, y + 8, x + 5, y);
		} else {
			g.fillTriangle(x, y, x + 10, y, x + 5, y + 8);
		}
	}

	// A small digit with a shadow
	public final void drawDigit(Graphics g, int x, int y, int digit) {
		GameMain.drawText(g, x + 1, y + 1, "" + digit, 0, Graphics.TOP | Graphics.LEFT);
		GameMain.drawText(g, x, y, "" + digit, 0xffff00, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The soft-key labels at the foot of the game area, left for -6 and right for -7, each after
	 * its icon (GameMain.softKeyLeftIcon, softKeyRightIcon) when that is 0 or more; a null label
	 * is left out. bar puts them on a bar across the screen.
	 */
	public final void drawSoftKeys(Graphics g, String left, String right, boolean bar) {
		int y = GameMain.screenHeight - GameMain.fontHeight - 6;
		if (bar) {
			drawPanel(g, 0, y, GameMain.screenWidth, GameMain.fontHeight + 6, 1);
		}
		g.setClip(0, y, GameMain.screenWidth, GameMain.fontHeight + 6);
		drawSoftKey(g, left, GameMain.softKeyLeftIcon, 2, y, false);
		drawSoftKey(g, right, GameMain.softKeyRightIcon, GameMain.screenWidth - 2, y, true);
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	private void drawSoftKey(Graphics g, String label, int icon, int x, int y, boolean alignRight) {
		if (label == null) {
			return;
		}
		MenuItem item = new MenuItem();
		item.layout(label, 0, 10000, '0', '0');
		int w = item.width + (icon >= 0 ? 18 : 0);
		if (alignRight) {
			x -= w;
		}
		fillBox(g, x, y, w + 4, GameMain.fontHeight + 6);
		if (icon >= 0) {
			drawFrame(g, x + 2, y + (GameMain.fontHeight - 12) / 2, icon, false);
		}
		item.draw(g, 0x304870, x + 2 + w - item.width, y + 3, false);
	}

	// Text in colour with a white outline; a negative anchor centres it above (x, y)
	public final void drawText(Graphics g, int x, int y, String s, int colour, int anchor) {
		if (anchor < 0) {
			anchor = Graphics.HCENTER | Graphics.BOTTOM;
		}
		g.setColor(0xffffff);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}

	// The name of the place a world map node links to (GameMain.allNodeNames), from x2 up to maxWidth
	public final void drawLink(Graphics g, int x, int y, int index, int x2, int maxWidth) {
		if (index >= 0) {
			g.setClip(x2, y, maxWidth - x2, GameMain.fontHeight);
			g.setColor(0xffffff);
			g.drawString(GameMain.allNodeNames[index], x2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// The box the battle's loading notice is drawn on, 144 by 98
	public final void drawLoading(Graphics g, int x, int y) {
		drawPanel(g, x, y, 144, 98, 0);
	}

	protected final void keyPressed(int keyCode) {
		pendingKey = keyCode;
		GameMain.keyHeld = true;
	}

	protected final void keyReleased(int keyCode) {
		GameMain.keyHeld = false;
	}

	protected final void pointerPressed(int x, int y) {
		GameMain.touchPoint = pendingPoint = new int[] {x, y};
		GameMain.pointerHoldTicks = 0;
	}

	protected final void pointerReleased(int x, int y) {
		GameMain.touchPoint = null;
	}
}
