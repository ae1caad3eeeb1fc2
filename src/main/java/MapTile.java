import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile set of a map: a PNG of 16x16 tiles, 8 to a row as in the built-in sheets, graphic n at
 * column n % 8 and row n / 8. An animated set has its frames side by side, 128 pixels each.
 */
public final class MapTile {
	public int frameCount;
	private final Image image;

	// The set's PNG is length bytes of data from offset; fileNo (its /d/<n>.tij file, or -1) is not needed
	public MapTile(byte[] data, int offset, int length, int fileNo) {
		image = Image.createImage(data, offset, length);
		frameCount = Math.max(1, image.getWidth() / 128);
	}

	// Draws graphic at (x, y), a frame every two ticks; the clip is left on the tile
	public final void draw(Graphics g, int x, int y, int graphic, int tick) {
		int n = graphic & 0xff;
		g.setClip(x, y, 16, 16);
		g.drawImage(image, x - tick / 2 % frameCount * 128 - n % 8 * 16, y - n / 8 * 16, Graphics.TOP | Graphics.LEFT);
	}
}
