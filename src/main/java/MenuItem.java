import javax.microedition.lcdui.Graphics;

/**
 * One laid-out line of rich text. Markup: ESC and a style char switch the colour ('0' the
 * default, '1' to '9' the palette), {name} is an icon (GameMain.faceNames, faceN, info, ok,
 * del), text between < and > is highlighted, and a newline ends the line.
 */
public final class MenuItem {
	// The style in force at the end of the line last laid out
	public static char lastChar;
	// Drawing: a <...> span is open
	public static boolean inSpan;
	// Layout: the last line was wrapped, so the next one drops its leading spaces
	public static boolean wrapped;
	private static final int[] PALETTE = {0, 0xffff00, 0x40ff40, 0xff4040, 0x00ffff, 0xff9900, 0xff80ff, 0xa0a0a0, 0x80a0ff, 0xc0c0c0};
	// Icon names after the emoticons, as icons 33 to 35
	private static final String[] ICON_NAMES = {"info", "ok", "del"};

	public int height;
	// The width of the laid-out content
	public int width;
	// The box the line is drawn into and the widest window a marquee line scrolls in
	public int availWidth = 1000;
	public int maxWidth = 1000;
	public boolean selected;
	// Set by the popup that shows the line: 2 waits for attention, 1 has it, 0 is plain
	public int state;
	// Points panel rows: the points given, whether they may change, and the row's help popup
	public int count;
	public boolean selectable;
	public PopupMenu subMenu;
	// The payload of the line, such as a menu item's command
	public String text;
	public int channelIndex = -1;
	public int globalIndex = -1;
	private String content = "";
	private char startStyle;

	/**
	 * Lays out one line of text from start that fits in wrapWidth and returns where the next line
	 * starts. A newline returns to baseStyle.
	 */
	public final int layout(String s, int start, int wrapWidth, char style, char baseStyle) {
		int pos = start;
		if (wrapped) {
			while (pos < s.length() - 1 && s.charAt(pos) == ' ') {
				pos++;
			}
		}
		startStyle = style;
		width = 0;
		height = GameMain.fontHeight;
		wrapped = false;
		int end = pos;
		while (end < s.length()) {
			char c = s.charAt(end);
			int next = end + 1;
			int w = 0;
			if (c == '\n') {
				style = baseStyle;
				end = next;
				break;
			} else if (c == 27 && next < s.length()) {
				style = s.charAt(next);
				next++;
			} else if (c == '{' && s.indexOf('}', end) > 0 && iconIndex(s.substring(next, s.indexOf('}', end))) >= 0) {
				next = s.indexOf('}', end) + 1;
				w = 18;
			} else {
				w = GameMain.font.charWidth(c);
			}
			if (width + w > wrapWidth && end > pos) {
				wrapped = true;
				break;
			}
			if (w == 18 && height < 18) {
				height = 18;
			}
			width += w;
			end = next;
		}
		content = s.substring(pos, end);
		lastChar = style;
		return end;
	}

	// The icon frame a {name} stands for: emoticons 0 to 17, faceN as 100 + N, 33 to 35; else -1
	private static int iconIndex(String name) {
		for (int i = 0; i < 18; i++) {
			if (name.equals(GameMain.faceNames[i])) {
				return i;
			}
		}
		for (int i = 0; i < ICON_NAMES.length; i++) {
			if (name.equals(ICON_NAMES[i])) {
				return 33 + i;
			}
		}
		try {
			if (name.startsWith("face")) {
				return 100 + Integer.parseInt(name.substring(4));
			}
		} catch (NumberFormatException e) {
		}
		return -1;
	}

	/**
	 * Draws the line with its top left at (x, y) on the given background colour, which sets the
	 * default text colour. A marquee line wider than its window scrolls with the tick. The clip
	 * is left on the game area.
	 */
	public final void draw(Graphics g, int background, int x, int y, boolean marquee) {
		int window = Math.min(availWidth, maxWidth);
		if (marquee && width > window) {
			g.clipRect(x, y, window, height);
			x -= GameMain.tick * 4 % (width + 20) - 10;
		}
		int plain = ((background >> 16 & 0xff) + (background >> 8 & 0xff) + (background & 0xff) > 384) ? 0 : 0xffffff;
		char style = startStyle;
		int textY = y + (height - GameMain.fontHeight) / 2;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c == 27 && i + 1 < content.length()) {
				style = content.charAt(++i);
				continue;
			}
			int icon = -1;
			if (c == '{' && content.indexOf('}', i) > 0) {
				icon = iconIndex(content.substring(i + 1, content.indexOf('}', i)));
			}
			if (icon >= 100) {
				GameMain.textParser.drawStrip(g, "face", x, y + (height - 18) / 2, icon - 100);
			} else if (icon >= 0) {
				GameMain.textParser.drawFrame(g, x, y + (height - 18) / 2, icon, icon < 18);
			}
			if (icon >= 0) {
				i = content.indexOf('}', i);
				x += 18;
				continue;
			}
			if (c == '<') {
				inSpan = true;
			}
			int colour = (style > '0' && style <= '9') ? PALETTE[style - '0'] : plain;
			g.setColor(selected ? 0 : inSpan ? PALETTE[1] : colour);
			g.drawChar(c, x, textY, Graphics.TOP | Graphics.LEFT);
			x += GameMain.font.charWidth(c);
			if (c == '>') {
				inSpan = false;
			}
		}
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}
}
