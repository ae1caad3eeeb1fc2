import javax.microedition.lcdui.Graphics;

/**
 * A battle effect: a text (effectType 1, 2 for a damage number) or a sprite (0). Its top left
 * moves from (startX, startY) to (endX, endY) in speed * 4 frames (speed 0 stays at the start),
 * then it stays phase frames more.
 */
public final class BattleEffect {
	// The text colours, by variant
	private static final int[] COLOURS = {0xffffff, 0xffff00, 0xff4040};

	public int effectType;
	public String text;
	public byte variant;
	// The unit is on side 0
	public boolean leftFacing;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int speed;
	public int phase;
	// The sprite key of a sprite effect
	public String imageKey;
	public int width;
	private ImageSprite sprite;
	// Frames drawn so far
	private int age;

	// Looks the sprite up and takes its width
	public final void measure() {
		sprite = BattleUnit.findSprite(imageKey);
		width = sprite == null ? 0 : sprite.width;
	}

	// Moves and draws the effect for this frame; true once it is over
	public final boolean updateAndDraw(Graphics g, int frame) {
		int trip = speed * 4;
		int x = trip == 0 ? startX : startX + (endX - startX) * Math.min(age, trip) / trip;
		int y = trip == 0 ? startY : startY + (endY - startY) * Math.min(age, trip) / trip;
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		if (effectType == 0) {
			if (sprite != null) {
				sprite.draw(g, x + width / 2 - 8, y + sprite.height, 0, frame);
			}
		} else {
			GameMain.drawText(g, x + 1, y + 1, text, 0, Graphics.TOP | Graphics.LEFT);
			GameMain.drawText(g, x, y, text, COLOURS[variant], Graphics.TOP | Graphics.LEFT);
		}
		return ++age > trip + phase;
	}
}
