import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A person, NPC or monster, on the map (MapView) or in battle (PetBattleMenu), and the static
 * store of sprite entries that the server's entry records (packet type 125) feed.
 */
public final class BattleUnit {
	// Pairs: the entry id (a numeric String), then its data (byte[])
	public static Vector codeEntries = new Vector();
	// The entry asked of the server; an empty type-125 packet marks it done
	public static Object current;
	// Built sprites by key
	private static Hashtable sprites = new Hashtable();
	// NPC id (String) -> the message a first tap shows, from "<r>intros"
	private static Hashtable intros = new Hashtable();

	// Players and walkers are below 1000, NPCs from 1000
	public short id;
	public boolean visible;
	// Sprite keys such as "54" or "54b"; the mount is drawn under the body, which it lifts by mountOffset
	public String spriteKey;
	public String mountSprite;
	public int mountOffset;
	// The frame group drawn: 0/1 down, 2/3 up, 4/5 left, 6/7 right, odd while walking; 10/11 in battle
	public byte facing;
	// In battle: 1 faces right, 0 left
	public byte direction;
	// On the map: the tile, and the position and walk target in half tiles (8 px)
	public int tileX;
	public int tileY;
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	// The game action of the last step: 1 up, 6 down, 2 left, 5 right
	public int moveDir;
	// An NPC that turns at random
	public boolean turning;
	// Steps still to walk, as game-action digits
	public String path;
	// A sprite shown above the head: its frame group (127 follows facing) and x offset
	public String emote;
	public byte emoteDir;
	public byte emoteOffset;
	// An NPC's status message from "<r>npc", shown instead of asking the server
	public String status;
	// The name label, a second line for players, and its colours
	public String[] names;
	public int[] nameColors;
	// The speech bubble's two lines; the second may be null
	public MenuItem[] speech;
	// The size of the sprite frame
	public int width;
	public int height;
	// Battle
	public int hp;
	public int hpDisplay;
	public int mp;
	public boolean inactive;
	public int side;
	public int homeX;
	public int homeY;
	public int drawX;
	public int drawY;
	public int restFrame;
	public boolean selected;
	public int bubbleTime;
	// A bubble position that stays put; -1 follows the unit
	public int forcedX = -1;
	public int forcedY;
	public int damageTimer;
	public int damageValue;
	public int damageOriginX;
	public int damageOriginY;
	// The hp bar is moving, up when increasing, by barStep a frame, then holds barHold frames
	public boolean moving;
	public boolean increasing;
	public int barHold;
	public int barStep;
	public int stepX;
	public int stepY;

	public static void putRecord(String id, byte[] data) {
		int i = codeEntries.indexOf(id);
		if (i >= 0) {
			codeEntries.setElementAt(data, i + 1);
		} else {
			codeEntries.addElement(id);
			codeEntries.addElement(data);
		}
		sprites.clear();
	}

	/**
	 * The sprite of a key such as "54b": variant b of family 54's entry, or the plain one for "54".
	 * An entry holds the plain sprite and then variants a, b, ... back to back, each as: frame
	 * width, frame height and code (a byte each), the length of its PNG (two bytes, high first)
	 * and the PNG. A key without an entry gets the blank jar image "sprite"; null if that is missing.
	 */
	public static ImageSprite findSprite(String key) {
		ImageSprite sprite = (ImageSprite) sprites.get(key);
		if (sprite == null) {
			int end = key.length();
			int variant = 0;
			if (end > 1 && key.charAt(end - 1) >= 'a') {
				end--;
				variant = key.charAt(end) - 'a' + 1;
			}
			int i = codeEntries.indexOf(key.substring(0, end));
			if (i >= 0) {
				byte[] data = (byte[]) codeEntries.elementAt(i + 1);
				int pos = 0;
				for (int v = 0; v < variant && pos < data.length; v++) {
					pos += 5 + pngLength(data, pos);
				}
				if (pos >= data.length) {
					pos = 0;
				}
				Image image = Image.createImage(data, pos + 5, pngLength(data, pos));
				sprite = new ImageSprite(image, data[pos] & 0xff, data[pos + 1] & 0xff, data[pos + 2] & 0xff);
			} else {
				Image blank = GameMain.getImage("sprite");
				if (blank == null) {
					return null;
				}
				sprite = new ImageSprite(blank, blank.getWidth(), blank.getHeight(), 0);
			}
			sprites.put(key, sprite);
		}
		return sprite;
	}

	private static int pngLength(byte[] data, int pos) {
		return (data[pos + 3] & 0xff) << 8 | data[pos + 4] & 0xff;
	}

	// "<r>intros id|message,id|message..."
	public static void parseIntros(String s) {
		GameMain.textParser.startTokens(s, 10, ",");
		String token;
		while ((token = GameMain.textParser.nextToken()) != null) {
			int i = token.indexOf('|');
			if (i > 0) {
				intros.put(token.substring(0, i), token.substring(i + 1));
			}
		}
	}

	// The message a tap on this NPC shows without asking the server: its status, else its intro, once
	public final String getMessage() {
		if (status != null) {
			return status;
		}
		return (String) intros.remove("" + id);
	}

	// A player's (id below 1000) name may carry a second line, after a newline; white at first
	public final void setName(String name, int id) {
		int cut = id < 1000 ? name.indexOf('\n') : -1;
		names = cut < 0 ? new String[] {name} : new String[] {name.substring(0, cut), name.substring(cut + 1)};
		nameColors = new int[] {0xffffff, 0xffffff};
	}

	// Lays the text out into the speech bubble, two lines at most; the bubble takes the first's width
	public final void setSpeech(String text) {
		speech = new MenuItem[2];
		speech[0] = new MenuItem();
		int next = speech[0].layout(text, 0, GameMain.screenWidth / 2, '0', '0');
		if (next < text.length()) {
			speech[1] = new MenuItem();
			speech[1].layout(text, next, GameMain.screenWidth / 2, MenuItem.lastChar, '0');
			if (speech[1].width > speech[0].width) {
				speech[0].width = speech[1].width;
			}
		}
	}

	/**
	 * Called each tick on the map. Returns 2 while the unit is short of its target, for the view
	 * to move it half a tile; at the target it takes the next step of its path, or stands.
	 */
	public final int update(MapView view) {
		if (posX == targetX && posY == targetY) {
			if (path != null && path.length() > 0) {
				int action = path.charAt(0) - '0';
				path = path.substring(1);
				walk(action, view, false, false, true);
			} else if (facing % 2 == 1) {
				facing--;
			}
		}
		return posX != targetX || posY != targetY ? 2 : 0;
	}

	/**
	 * Faces the game action's way (1 up, 6 down, 2 left, 5 right) and sets the target one tile on.
	 * Unless forced (a path from the server), a step onto an exit asks for the teleport, one onto
	 * an NPC talks to it, and one off the map or onto a cell whose flags have bit 0 set is not
	 * taken. With send, the step goes to the server as its keypad key after \u001c, as the map's
	 * other keys do (2 up, 8 down, 4 left, 6 right). held is not needed here.
	 */
	public final void walk(int action, MapView view, boolean send, boolean held, boolean force) {
		int x = posX + (action == 2 ? -2 : action == 5 ? 2 : 0);
		int y = posY + (action == 1 ? -2 : action == 6 ? 2 : 0);
		if (x == posX && y == posY) {
			return;
		}
		moveDir = action;
		facing = (byte) (action == 6 ? 0 : action == 1 ? 2 : action == 2 ? 4 : 6);
		if (!force) {
			if (x < 0 || y < 0 || x >= view.mapColumns * 2 || y >= view.mapRows * 2) {
				return;
			}
			int region = view.regionIdAt(x, y, action);
			if (region != 0) {
				GameMain.busy = true;
				GameMain.sendCommand("t l " + region);
				if (MapView.noTeleportList == null || MapView.noTeleportList.indexOf("" + region) == -1) {
					GameMain.gameState.screens.addElement(new TransitionScreen(1));
				}
				return;
			}
			if (view.interactAt(x, y) || (view.tileIndexMap[(y / 2 * view.mapColumns + x / 2) * 4 + 3] & 1) != 0) {
				return;
			}
		}
		targetX = x;
		targetY = y;
		if (send) {
			GameMain.sendCommand("\u001c" + (action == 1 ? 2 : action == 6 ? 8 : action == 2 ? 4 : 6));
		}
	}
}
