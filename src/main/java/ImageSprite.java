import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite (BattleUnit.findSprite): a sheet of equal frames with a row for each frame
 * group (BattleUnit.facing) and the frames of the group across. Drawn centred on x + 8 with its
 * bottom at y.
 */
public final class ImageSprite {
	// The frame size
	public int width;
	public int height;
	// The battle script's "DQ" part is frame group code * 2, or (code - 128) * 2 + 1 from 128
	public int code;
	private final Image image;
	private final int columns;
	private final int rows;

	public ImageSprite(Image image, int width, int height, int code) {
		this.image = image;
		this.width = width;
		this.height = height;
		this.code = code;
		columns = Math.max(1, image.getWidth() / Math.max(1, width));
		rows = Math.max(1, image.getHeight() / Math.max(1, height));
	}

	// Draws the unit's frame group and keeps the frame size in the unit
	public final void draw(Graphics g, BattleUnit unit, int x, int y, int tick) {
		unit.width = width;
		unit.height = height;
		draw(g, x, y, unit.facing, tick);
	}

	// Draws frame group group, one frame a tick
	public final void draw(Graphics g, int x, int y, int group, int tick) {
		drawCell(g, x + 8, y, tick % columns, group);
	}

	// A battle-script part centred on x: frame index of the sheet, or the first frame of group index
	public final void drawPart(Graphics g, int x, int y, int index, boolean fromUnit) {
		if (fromUnit) {
			drawCell(g, x, y, 0, index);
		} else {
			drawCell(g, x, y, index % columns, index / columns);
		}
	}

	// Draws the frame at column, row (a row past the last wraps) centred on x, bottom at y
	private void drawCell(Graphics g, int x, int y, int column, int row) {
		GameMain.textParser.drawCell(g, image, x - width / 2, y - height, width, height, column, Math.abs(row) % rows);
	}
}
