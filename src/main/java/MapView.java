/*
 * Runs the explorable map screen. It parses a binary map file into tile, frame, animated-part and
 * region tables, and it keeps a list of BattleUnit objects that move in half-tile steps. It draws
 * all of this through two static off-screen images that are scrolled rather than redrawn. Server
 * traffic enters through processMessages, which sends byte arrays to handleBinaryMessage and
 * strings to handleTextMessage; these add, move and restyle units, patch map cells, queue story
 * lines and switch screens. handleKey and handlePointer run per input or tick: they advance queued
 * story lines through stepStory, step units, and turn keys or taps into walks, teleports or
 * commands. paint then layers tiles, animated cells, parts, Y-sorted units, upper tiles, names,
 * bars and bubbles.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView implements Drawable
{
	/**
	 * Zero only until the first MapView is built. The constructor then sets it and killCycle once,
	 * so later instances keep any killCycle that a server message has set.
	 */
	public static int killCycleOffset;
	public static int killCycle;
	/**
	 * Map size in 16-pixel tiles, read from bytes 18 and 19 of the map file. Unit positions use
	 * half tiles, so posX runs from 0 to (mapColumns - 1) * 2.
	 */
	public byte mapColumns;
	public byte mapRows;
	public int viewWidth;
	public int viewHeight;
	public Vector objects;
	public short playerId;
	/**
	 * Tick at which the last walk started, or -1. While it is positive, handleKey repeats the
	 * walk, so a held key or touch keeps the player moving.
	 */
	public volatile int waitTimer;
	/**
	 * bgImage and backBufferImage are swapped after every scroll. backBufferImage holds the
	 * finished map view, and bgImage is the scratch image that the next scroll is drawn into.
	 */
	public static Image bgImage;
	public Graphics bgGraphics;
	public static Image backBufferImage;
	public Graphics backBufferGraphics;
	/**
	 * Stays true until renderFullMap has drawn the whole view once; drawTiles draws nothing while
	 * it is set.
	 */
	public static boolean needsRedraw;
	/**
	 * 0 lets keys and taps walk the player. <r>follow sets -3 and <r>stop sets -4. loadMap keeps
	 * -4 but resets any other value to 0.
	 */
	private byte moveState;
	public int battleCounter;
	/**
	 * Cursor into the current binary message. readInt and readString advance it, so each call in
	 * handleBinaryMessage reads the next field.
	 */
	public int readPos;
	public int cameraX;
	public int cameraY;
	/**
	 * Camera position the back buffer was drawn for. drawTiles compares it with cameraX and
	 * cameraY to find how far to shift the cached image.
	 */
	public int lastCameraX;
	public int lastCameraY;
	public MapTile[] tileObjects;
	public static Image[] tileSheets;
	/**
	 * Per graphic id, the number of extra animation frames (0 for a still graphic). The matching
	 * tileFrameStart entry holds the first frame: starts below 192 index tileSheets, and starts
	 * from 192 index the animFrames strips.
	 */
	public byte[] tileFrameCounts;
	public short[] tileFrameStart;
	/**
	 * Strips of 16 frames, each frame 16 pixels wide, laid side by side. Frame f, counted from
	 * 192, is in strip (f - 192) / 16.
	 */
	public Image[] animFrames;
	/**
	 * Twelve bytes per animated map part: image index, image size, little-endian x and y in map
	 * pixels, width, height, a visible flag and a part id.
	 */
	public byte[] animParts;
	/**
	 * Pairs of (Integer data offset, Image). Image indexes stored in animParts are therefore
	 * always odd, and parts that share an offset share one Image.
	 */
	public Vector animImages;
	/**
	 * Four bytes per region: tile x, tile y and a little-endian 16-bit region id.
	 */
	public byte[] hitRegions;
	/**
	 * Flat pairs of (Integer key, String name). A region's name is found by its id divided by 100.
	 */
	public Vector regionNames = new Vector();
	public String hintText;
	public byte[] tileIndexMap;
	/**
	 * byte[2] {column, row} for each cell whose look depends on the tick. Only these cells are
	 * redrawn over the cached background every frame.
	 */
	public Vector animatedTiles;
	/**
	 * Part id, mode, target x and target y from the last <r>anim message; paint applies it once
	 * per frame.
	 */
	public int[] animCommand;
	public BattleUnit playerObject;
	/**
	 * Left and top margins that centre a map smaller than the screen. Every map-to-screen
	 * conversion adds them.
	 */
	public int mapOffsetX;
	public int mapOffsetY;
	/**
	 * Queued story lines starting with <a>. It is non-null while a story runs, and during that
	 * time keys only advance the script.
	 */
	public Vector pendingMessages;
	/**
	 * The blocking story step. [0] is the kind (1 shake, 2 camera pan, 3 text, 4 wait, 5 teleport)
	 * and [1] is its remaining count; a pan keeps its targets in [2] and [3].
	 */
	public int[] scriptState;
	public String storyName;
	public Image messageFrame;
	public String overlayName;
	public static int expValue;
	/**
	 * Starts at 1, so the EXP bar division in paint has a non-zero divisor before the first <r>exp
	 * message.
	 */
	public static int expMax = 1;
	/**
	 * Frames left on a server wait, or -1 when there is none. While it is positive, text messages
	 * are held back in the queue.
	 */
	public static int waitCount = -1;
	public static int waitTotal;
	public String waitNextCmd;
	public String waitLabel;
	public int shakeX;
	public int shakeY;
	public static int[][] tileSetGrid;
	/**
	 * Rows of values parsed by loadCollisionTable, loaded once and shared by all instances.
	 */
	public static int[][] collisionTable;
	public static final int[][] palette;
	public static byte[] decodedBytes;
	/**
	 * Per tile sheet: loadedVersions is the variant now in tileSheets, and resourceVersions is the
	 * one the server asked for through <r>cdc. loadImages reloads a sheet when the two differ.
	 */
	public static int[] loadedVersions;
	public static int[] resourceVersions;
	/**
	 * Set to 1 when resourceLists holds colour swaps for that sheet that loadImages has not
	 * applied yet.
	 */
	public static byte[] resourceFlags;
	/**
	 * Flat pairs of hex colour strings, old then new, taken from <r>cdcp.
	 */
	public static Vector[] resourceLists;
	public static int currentDialogId;
	public boolean messageEnabled = true;
	public static boolean hideOtherPlayers;
	public static String noTeleportList;
	/**
	 * Number of other players, counted in sorted list order, that get a full sprite regardless of
	 * their distance from the player.
	 */
	public static int nameLabelLimit;
	public static String currentKeyText;
	/**
	 * Source x of each of the five decorations inside frame3; the last one is drawn 33 pixels wide
	 * instead of 40.
	 */
	public int[] decorOffsets = {0, 40, 80, 120, 157};
	/**
	 * Countdown for the sparkle drawn in the margin. Values 3, 2 and 1 draw it, and 0 picks a new
	 * place.
	 */
	public int sparkleTimer;
	public int sparkleX;
	public int sparkleY;
	/**
	 * Lookup table for crcRaw, built on first use.
	 */
	private static int[] crcTable;

	/**
	 * Static defaults: three tile sheet slots, no dialog open and no teleport exceptions.
	 */
	static
	{
		tileSetGrid = new int[][]
		{
			{1, 1, 1, 1, 1, 1, 1, 1},
			{2, 2, 0, 2, 0, 0, 0, 0}
		};
		palette = new int[][]
		{
			{14551265, 16561647, 8785534, 5833546, 16418521, 15028458},
			{15245060, 16578566, 13592582, 10767108, 16766589, 16440400},
			{558561, 11981308, 936839, 206426, 8890618, 5352682},
			{14551265, 16561903, 8851071, 5899083, 16418777, 15028714},
			{15289600, 16767923, 9387526, 6107136, 16765570, 16022855},
			{974346, 11992002, 821523, 284946, 8911272, 5631055}
		};
		loadedVersions = new int[3];
		resourceVersions = new int[3];
		resourceFlags = new byte[3];
		resourceLists = new Vector[3];
		currentDialogId = -1;
		hideOtherPlayers = false;
		noTeleportList = null;
	}

	/**
	 * Fixes the map area at 320 by 333 pixels; paint draws a further 147-pixel strip below it. The
	 * two screen-size images are static and created only once, so every instance shares them.
	 */
	public MapView()
	{
		GameMain.screenWidth = 320;
		GameMain.screenHeight = 333;

		// maximum number of nearby-independent object sprites drawn in full
		if (GameMain.getSetting("pisa") != null)
		{
			// The setting is parsed as a decimal int, so a non-numeric value throws
			// NumberFormatException here.
			nameLabelLimit = Integer.parseInt(GameMain.getSetting("pisa"));
		}
		else
		{
			nameLabelLimit = 12;
		}

		this.objects = new Vector();
		this.animatedTiles = new Vector();
		if (killCycleOffset == 0)
		{
			killCycle = 200;
			killCycleOffset = -200;
		}

		if (backBufferImage == null)
		{
			backBufferImage = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
		}
		if (bgImage == null)
		{
			bgImage = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
		}
		needsRedraw = true;
	}


	// initialize

	// reads comma separated hex values, one row per line
	public static void loadCollisionTable()
	{
		// The table is static, so only the first call reads the file.
		if (collisionTable != null)
		{
			return;
		}

		byte[] data = GameMain.loadBytes("/t/ch.dat");
		GameMain.checkLength(data, (byte)(data.length & 255));

		try
		{
			String file = new String(data, "UTF-8");
			Vector rows = new Vector();
			Vector row = new Vector();

			for (int i = 0; i < data.length; i++)
			{
				if (file.charAt(i) == ',')
				{
					row.addElement(new Integer(Integer.parseInt(file.substring(i-6, i), 16)));
				}
				if (file.charAt(i) == '\n')
				{
					if (file.charAt(i-1) != ',')
					{
						row.addElement(new Integer(Integer.parseInt(file.substring(i-6, i), 16)));
					}
					rows.addElement(row);
					row = new Vector();
				}
			}
			// Rows may differ in length, and each one becomes its own int array in file order.
			collisionTable = new int[rows.size()][];

			for (int i = 0; i < collisionTable.length; i++)
			{
				Vector cols = (Vector)rows.elementAt(i);
				collisionTable[i] = new int[cols.size()];
				for (int j = 0; j < cols.size(); j++)
				{
					collisionTable[i][j] = ((Integer)cols.elementAt(j)).intValue();
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the three static tile sheet images from /d/00.dat to /d/02.dat. A sheet is rebuilt
	 * only when its version changed, when it was never loaded, or when colour swaps are pending.
	 */
	private static void loadImages()
	{
		String path;

		if (tileSheets == null)
		{
			tileSheets = new Image[3];
		}

		for (int i = 0; i < 3; i++)
		{
			if (loadedVersions[i] == resourceVersions[i]
			&& tileSheets[i] != null
			&& resourceFlags[i] == 0)
			{
				continue;
			}

			byte[] rawData;
			GameMain.checkLength(rawData = GameMain.loadBytes(path = "/d/0" + i + ".dat"), (byte)(rawData.length & 255));
			// extractBlock reads the big-endian length in bytes 33 to 36 and copies the following
			// length + 4 bytes: four leading bytes, then the colour data.
			decodedBytes = extractBlock(rawData, 37);

			int dataLen = decodedBytes.length;

			if (resourceFlags[i] == 1)
			{
				// replace palette colours in place, then rebuild the checksum
				for (int j = 0; j < resourceLists[i].size(); j += 2)
				{
					int k;
					// Each pair replaces only the first RGB triple that equals the old colour,
					// scanning from byte 4 in steps of 3. With the pair ff0000 to 00ff00, the
					// bytes FF 00 00 become 00 FF 00. A colour that is not found is left alone.
					int replaced = Integer.parseInt((String)resourceLists[i].elementAt(j), 16);

					for (k = 4; k < dataLen; k += 3)
					{
						int current = (decodedBytes[k] & 255) << 16
						| (decodedBytes[k+1] & 255) << 8
						| decodedBytes[k+2] & 255;
						if (replaced == current)
						{
							int replaceBytes = Integer.parseInt((String)resourceLists[i].elementAt(j+1), 16);
							decodedBytes[k] = (byte)((replaceBytes & 16711680) >> 16);
							decodedBytes[k+1] = (byte)((replaceBytes & 65280) >> 8);
							decodedBytes[k+2] = (byte)(replaceBytes & 255);
							break;
						}
					}
				}
				// Writes the edited block back at offset 37 with a new CRC after it. It then marks
				// the sheet current and drops the swap list, so the next call skips this sheet.
				appendChecksum(decodedBytes, rawData, dataLen, 37);
				loadedVersions[i] = resourceVersions[i];
				resourceLists[i] = null;
				resourceFlags[i] = 0;
			}
			else if (resourceVersions[i] != loadedVersions[i])
			{
				// Version 0 means the base file. Any other version n loads the base path followed
				// by n, for example /d/01.dat3, and copies those bytes over rawData from offset
				// 41, just after the four leading block bytes.
				if (resourceVersions[i] != 0)
				{
					decodedBytes = loadStreamResource(path + resourceVersions[i]);
					// A missing or unreadable variant yields null, and the sheet is then built
					// from the base file.
					if (decodedBytes != null)
					{
						System.arraycopy(decodedBytes, 0, rawData, 41, decodedBytes.length);
					}
				}
				loadedVersions[i] = resourceVersions[i];
			}

			// The image is built from rawData in every branch. decodedBytes is static, so it is
			// cleared to avoid keeping the block.
			tileSheets[i] = Image.createImage(rawData, 0, rawData.length);
			decodedBytes = null;
		}
	}


	public static void appendChecksum(byte[] source, byte[] target, int length, int offset)
	{
		// Copies length bytes of source into target at offset and follows them with the big-endian
		// CRC-32 of those bytes. It writes four bytes past offset + length, so target must reach
		// at least that far.
		System.arraycopy(source, 0, target, offset, length);
		int crc = crc32(source, 0, length);
		target[offset + length] = (byte) ((crc & 0xFF000000) >> 24);
		target[offset + length + 1] = (byte) ((crc & 0xFF0000) >> 16);
		target[offset + length + 2] = (byte) ((crc & 0xFF00) >> 8);
		target[offset + length + 3] = (byte) (crc & 255);
	}

	/**
	 * Builds every map table from the file header. Byte 2 (low nibble) is the tile set count, with
	 * its table at the little-endian offset in bytes 4-5. Byte 6 with bytes 8-9 gives the graphic
	 * frame table, byte 10 with bytes 12-13 the animated parts, and byte 14 with bytes 16-17 the
	 * regions. Bytes 18-19 hold the size, and the cell map starts at byte 20.
	 */
	private void parseMapFile(byte[] data)
	{
		loadImages();
		objects.removeAllElements();
		animatedTiles.removeAllElements();
		animParts = new byte[0];
		animImages = null;
		int tileCount = data[2] & 0xF;
		int tileTableLoc = (data[4] & 0xFF) + ((data[5] & 0xFF) << 8);
		tileObjects = new MapTile[tileCount];
		for (int i = 0; i < tileCount; i++)
		{
			// Each tile set entry is a little-endian offset and a length into this file.
			int imgOff = (data[tileTableLoc + 4 * i] & 0xFF) + ((data[tileTableLoc + 4 * i + 1] & 0xFF) << 8);
			int imgLen = (data[tileTableLoc + 4 * i + 2] & 0xFF) + ((data[tileTableLoc + 4 * i + 3] & 0xFF) << 8);
			if (imgOff == 0)
			{
				// external tile set: the length field holds its file number
				byte[] tile = GameMain.loadBytes("/d/" + imgLen + ".tij");
				// The first two bytes of an external tile file are skipped.
				tileObjects[i] = new MapTile(tile, 2, tile.length - 2, imgLen);
			}
			else
			{
				tileObjects[i] = new MapTile(data, imgOff, imgLen, -1);
			}
		}
		int tileFrameCount = data[6] & 0xFF;
		int frameTableLoc = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8);
		tileFrameCounts = new byte[tileFrameCount];
		tileFrameStart = new short[tileFrameCount];
		short totalFrames = 0;
		for (int i = 0; i < tileFrameCount; i++)
		{
			tileFrameCounts[i] = data[frameTableLoc + i * 3];
			tileFrameStart[i] = (short) (data[frameTableLoc + i * 3 + 1] & 0xFF);
			tileFrameStart[i] += (data[frameTableLoc + i * 3 + 2] & 0xFF) << 8;
			// totalFrames ends up as the highest start frame, which decides how many animation
			// strips follow.
			if (tileFrameStart[i] > totalFrames)
			{
				totalFrames = tileFrameStart[i];
			}
		}
		if (totalFrames >= 192)
		{
			// Counts the strips needed for frames 192 to totalFrames, rounded up. A highest start
			// of 200 gives 9 frames, one strip; 208 gives 17 frames, two strips. The strip table
			// sits right after the frame table, four bytes per strip.
			int count = (totalFrames - 192 + 1) / 16;
			if ((totalFrames - 192 + 1) % 16 != 0)
			{
				++count;
			}
			animFrames = new Image[count];
			int animLoc = frameTableLoc + tileFrameCount * 3;
			for (int i = 0; i < count; i++)
			{
				int imgOffset = (data[animLoc + 4 * i] & 0xFF) + ((data[animLoc + 4 * i + 1] & 0xFF) << 8);
				int imgSize = (data[animLoc + 4 * i + 2] & 0xFF) + ((data[animLoc + 4 * i + 3] & 0xFF) << 8);
				animFrames[i] = Image.createImage(data, imgOffset, imgSize);
			}
		}
		else
		{
			animFrames = null;
		}
		int animCount = data[10] & 0xFF;
		if (animCount > 0)
		{
			animImages = new Vector();
			int animLoc = (data[12] & 0xFF) + ((data[13] & 0xFF) << 8);
			animParts = new byte[animCount * 12];
			System.arraycopy(data, animLoc, animParts, 0, animParts.length);
			for (int i = 0; i < animCount; i++)
			{
				int imgOffset = (data[animLoc + 12 * i] & 0xFF) + ((data[animLoc + 12 * i + 1] & 0xFF) << 8);
				int imgSize = (data[animLoc + 12 * i + 2] & 0xFF) + ((data[animLoc + 12 * i + 3] & 0xFF) << 8);
				boolean found = false;
				// animImages holds (offset, Image) pairs, so j steps by two and j + 1 is the Image
				// of a matching offset. The first new image lands at index 1.
				for (int j = 0; j < animImages.size(); j += 2)
				{
					if (imgOffset == ((Integer) animImages.elementAt(j)).intValue())
					{
						animParts[i * 12] = (byte)(j + 1);
						found = true;
						break;
					}
				}
				if (!found)
				{
					animImages.addElement(new Integer(imgOffset));
					animImages.addElement(Image.createImage(data, imgOffset, imgSize));
					animParts[i * 12] = (byte)(animImages.size() - 1);
				}
			}
		}
		int regions = data[14] & 0xFF;
		int regionLoc = (data[16] & 0xFF) + ((data[17] & 0xFF) << 8);
		hitRegions = new byte[regions * 4];
		System.arraycopy(data, regionLoc, hitRegions, 0, hitRegions.length);
		mapColumns = data[18];
		mapRows = data[19];
		// four bytes per cell: tile set / base graphic / upper graphic / flags
		tileIndexMap = new byte[mapColumns * mapRows * 4];
		// The cell map is copied as is; binary messages 23, 25 and 27 patch its bytes later.
		System.arraycopy(data, 20, tileIndexMap, 0, tileIndexMap.length);
		// Collects each cell whose look depends on the tick. That is a tile set cell (low nibble
		// below 15) whose MapTile has more than one frame, or a cell whose base or upper graphic
		// has frames while flag bit 0x80 is clear. continue keeps a cell from being added twice.
		for (int y = 0; y < mapRows; ++y)
		{
			for (int x = 0; x < mapColumns; ++x)
			{
				int cell = (y * mapColumns + x) * 4;
				int tileSet;
				if ((tileSet = tileIndexMap[cell] & 15) < 15)
				{
					if (tileObjects[tileSet].frameCount > 1)
					{
						byte[] coords = new byte[2];
						coords[0] = (byte) x;
						coords[1] = (byte) y;
						animatedTiles.addElement(coords);
						continue;
					}
				}
				else
				{
					int baseGraphic;
					if ((baseGraphic = tileIndexMap[(y * mapColumns + x) * 4 + 1] & 255) < 255
					&& (tileIndexMap[cell + 3] & 128) == 0
					&& tileFrameCounts[baseGraphic] > 0)
					{
						byte[] coords = new byte[2];
						coords[0] = (byte) x;
						coords[1] = (byte) y;
						animatedTiles.addElement(coords);
						continue;
					}
				}
				int upperGraphic;
				if ((upperGraphic = tileIndexMap[(y * mapColumns + x) * 4 + 2] & 255) < 255
				&& (tileIndexMap[cell + 3] & 128) == 0
				&& tileFrameCounts[upperGraphic] > 0)
				{
					byte[] coords = new byte[2];
					coords[0] = (byte) x;
					coords[1] = (byte) y;
					animatedTiles.addElement(coords);
				}
			}
		}
		// The view is the map size capped at the screen, and a smaller map is centred. For
		// example, 12 columns are 192 pixels wide, so mapOffsetX is (320 - 192) / 2 = 64.
		viewWidth = (16 * mapColumns > GameMain.screenWidth) ? GameMain.screenWidth : 16 * mapColumns;
		viewHeight = (16 * mapRows > GameMain.screenHeight) ? GameMain.screenHeight : 16 * mapRows;
		if (16 * mapRows < GameMain.screenHeight)
		{
			mapOffsetY = (GameMain.screenHeight - 16 * mapRows) / 2;
		}
		else
		{
			mapOffsetY = 0;
		}
		if (16 * mapColumns < GameMain.screenWidth)
		{
			mapOffsetX = (GameMain.screenWidth - 16 * mapColumns) / 2;
		}
		else
		{
			mapOffsetX = 0;
		}
		// The screen is cleared, so nothing of the previous map shows until the new view is
		// rendered.
		GameMain.screenGraphics.setFont(GameMain.font);
		GameMain.screenGraphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		GameMain.screenGraphics.setColor(16777215);
		GameMain.screenGraphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	// logic
	public final int handleKey(int keyCode)
	{
		// Returns -1000 once the key has been used, and the key code otherwise. While a story
		// runs, each call advances the script one step and the key itself is swallowed. When
		// stepStory reports the end, the queue and its indicator image are dropped.
		if (pendingMessages != null)
		{
			if (stepStory() < 0)
			{
				pendingMessages = null;
				messageFrame = null;
			}
			keyCode = -1000;
		}
		// Units with ids below 1000 are moved: update returning 2 triggers one half-tile step, and
		// the camera follows the player except during a story. Units from 1000 up that have
		// turning set face a random one of 0, 2, 4 or 6 every 40 ticks.
		for (int i = 0; i < objects.size(); i++)
		{
			BattleUnit unit;
			if ((unit = (BattleUnit)objects.elementAt(i)).id < 1000)
			{
				if (unit.update(this) == 2)
				{
					stepObject(unit);
				}
				if (unit.id == playerId && pendingMessages == null)
				{
					setCamera(unit.posX * 8 - viewWidth / 2, unit.posY * 8 - viewHeight / 2);
				}
			}
			else if (unit.turning && GameMain.tick % 40 == 0)
			{
				unit.facing = (byte)(Math.abs(GameMain.random.nextInt() % 4) * 2);
			}
		}
		if (keyCode != -1000)
		{
			int gameAction = GameMain.textParser.getGameAction(keyCode);
			if (!GameMain.busy)
			{
				int digit;
				// digit is the key code minus 48, the code of '0'. Digits 0, 1, 3, 7 and 9 are
				// sent with the same one-character prefix the soft keys use, and are remembered in
				// currentKeyText. 5 sends ~5, and the four directions start a walk. Any other key
				// falls through and is still marked as used.
				if ((digit = keyCode - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9)
				{
					if (digit == 5)
					{
						GameMain.sendCommand("~" + digit);
					}
					else if (keyCode == -6)
					{
						currentKeyText = "1";
						GameMain.sendCommand("\u001c1");
					}
					else if (keyCode == -7)
					{
						currentKeyText = "r";
						GameMain.sendCommand("\u001cr");
					}
					else if (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5)
					{
						// Directions are action 1 up, 6 down, 2 left and 5 right, matching the tap
						// directions in handlePointer. A walk starts only when the player is
						// visible, moveState is 0 and the unit stands on its target, so a step in
						// progress is never cut short.
						if (playerObject == null)
						{
							playerObject = findObject(playerId);
						}
						if (playerObject != null && playerObject.visible && moveState == 0 && playerObject.posX == playerObject.targetX
							&& playerObject.posY == playerObject.targetY)
						{
							playerObject.walk(gameAction, this, true, GameMain.keyHeld, false);
							// Remembering the tick lets the auto-repeat block below repeat the
							// walk while the key stays down.
							waitTimer = GameMain.tick;
						}
					}
				}
				else
				{
					GameMain.sendCommand("\u001c" + String.valueOf(digit));
					currentKeyText = String.valueOf(digit);
				}
				keyCode = -1000;
			}
			else if (GameMain.gameState.screens.size() == 0)
			{
				// While input is blocked, a key only produces a notice, and only when no other
				// screen is open.
				GameMain.messages.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
			}
		}
		// When the key is released after the walk tick, repeating stops and the player gets one
		// more update.
		if (!GameMain.keyHeld && waitTimer > 0 && GameMain.tick > waitTimer)
		{
			waitTimer = -1;
			if (playerObject != null)
			{
				playerObject.update(this);
			}
			keyCode = -1000;
		}
		// Auto-repeat: from two ticks after the walk began, the player walks on in moveDir each
		// time it reaches a whole tile (even half-tile coordinates). A busy state cancels the
		// repeat at once.
		if (waitTimer > 0 && moveState == 0)
		{
			if (GameMain.busy)
			{
				waitTimer = -1;
				return keyCode;
			}
			if (GameMain.tick > waitTimer + 1)
			{
				if (playerObject == null)
				{
					playerObject = findObject(playerId);
				}
				if (playerObject != null && playerObject.posX % 2 == 0 && playerObject.posY % 2 == 0)
				{
					playerObject.walk(playerObject.moveDir, this, true, false, false);
				}
			}
		}
		return keyCode;
	}

	public final int[] handlePointer(int[] input)
	{
		// Handles a tap the same way as a key. It returns null when the tap was used and the input
		// when it was not. playerX and playerY are the player's screen position: half-tile
		// coordinates times 8, plus the map margin, minus the camera.
		if (input != null && playerObject != null)
		{
			int playerX = playerObject.posX * 8 + mapOffsetX - cameraX;
			int playerY = playerObject.posY * 8 + mapOffsetY - cameraY;
			int keyCode = -1000;
			// Other screens get the tap first, and the soft-key areas are checked only when no
			// screen is open.
			if (GameMain.dispatchPointer(this))
			{
				return null;
			}
			if (GameMain.gameState.screens.size() == 0)
			{
				if (GameMain.leftSoftKeyHit(input))
				{
					handleKey(-6);
					return null;
				}
				if (GameMain.rightSoftKeyHit(input))
				{
					handleKey(-7);
					return null;
				}
			}
			int action;
			// A tap on the player's 16 by 32 box, which reaches 16 pixels above its position,
			// steps the way the player faces. Otherwise a region tap, then an object tap, then a
			// direction is tried, in that order.
			if (GameMain.hitTest(input, playerX, playerY - 16, 16, 32))
			{
				action = updateFacing(playerObject);
			}
			else
			{
				if (handleRegionTap(input))
				{
					return null;
				}
				if (handleObjectTap(input))
				{
					return null;
				}
				int tapX = input[0];
				int tapY;
				// The direction follows the tap's larger offset from the player, with ties going
				// vertical. With the player at (100, 100), a tap at (150, 110) gives right (5),
				// (60, 90) gives left (2) and (105, 40) gives up (1). Only a tap at exactly
				// playerX, playerY reaches the return of input.
				if ((tapY = input[1]) < playerY && Math.abs(playerX - tapX) <= Math.abs(playerY - tapY))
				{
					action = 1;
				}
				else if (tapY > playerY && Math.abs(playerX - tapX) <= Math.abs(playerY - tapY))
				{
					action = 6;
				}
				else if (tapX < playerX && Math.abs(playerX - tapX) > Math.abs(playerY - tapY))
				{
					action = 2;
				}
				else
				{
					if (tapX <= playerX || Math.abs(playerX - tapX) <= Math.abs(playerY - tapY))
					{
						return input;
					}
					action = 5;
				}
			}
			if (action != -1000)
			{
				keyCode = GameMain.textParser.getKeyCode(action);
			}
			if (keyCode != -1000)
			{
				handleKey(keyCode);
			}
			// A held touch sets waitTimer, so handleKey keeps walking in the same direction.
			if (GameMain.touchPoint != null)
			{
				waitTimer = GameMain.tick;
			}
		}
		return null;
	}

	private boolean handleRegionTap(int[] input)
	{
		// Regions are 16-pixel map cells. A tap teleports only when the cell is within 2 tiles of
		// the player on both axes (posX / 2 is the tile), teleporting is enabled and the id is not
		// a multiple of 10. Far cells and such ids return false, so the tap falls through to
		// objects and walking.
		for (int i = 0; i < hitRegions.length / 4; i++)
		{
			if (GameMain.hitTest(input, hitRegions[i * 4] * 16 + mapOffsetX - cameraX, hitRegions[i * 4 + 1] * 16 + mapOffsetY - cameraY,
					16, 16))
			{
				if (Math.abs(playerObject.posX / 2 - hitRegions[i * 4]) < 3
						&& Math.abs(playerObject.posY / 2 - hitRegions[i * 4 + 1]) < 3 && GameMain.teleportEnabled)
				{
					short regionId;
					if ((regionId = (short) ((hitRegions[i * 4 + 2] & 0xff) + ((hitRegions[i * 4 + 3] & 0xff) << 8))) % 10 != 0)
					{
						GameMain.busy = true;
						GameMain.sendCommand("t l " + regionId);
						// The transition screen is skipped when the id's decimal text appears
						// anywhere in noTeleportList, which <r>notl sets and loadMap clears.
						if (noTeleportList == null || noTeleportList.indexOf("" + regionId) == -1)
						{
							GameMain.gameState.screens.addElement(new TransitionScreen(1));
						}
						return true;
					}
					return false;
				}
				return false;
			}
		}
		return false;
	}

	private boolean handleObjectTap(int[] input)
	{
		// Scans from the end of the list, which sortByY leaves holding the lowest, front-most
		// units, so the unit drawn on top wins. Only units with ids from 1000 up that are within 3
		// tiles of the player react.
		for (int i = objects.size() - 1; i >= 0; i--)
		{
			BattleUnit unit = (BattleUnit)objects.elementAt(i);
			if (GameMain.hitTest(input, unit.tileX * 16 + mapOffsetX - cameraX, unit.tileY * 16 + mapOffsetY - cameraY - 16, 16, 32)
					&& unit.id >= 1000 && Math.abs(playerObject.posX / 2 - unit.tileX) < 4
					&& Math.abs(playerObject.posY / 2 - unit.tileY) < 4)
			{
				// A local message is shown when no screen is open. Otherwise the server is asked,
				// and input is blocked with a timeout of 60. touchPoint and waitTimer are reset so
				// the tap does not also start a walk.
				String message = unit.getMessage();
				GameMain.touchPoint = null;
				waitTimer = -1;
				if (message != null)
				{
					if (GameMain.gameState.screens.size() == 0)
					{
						GameMain.messages.addElement(message);
					}
				}
				else
				{
					GameMain.busy = true;
					GameMain.sendCommand("o 1 " + unit.id);
					GameMain.timeout = 60;
				}
				return true;
			}
		}
		return false;
	}


	// graphics
	public final void paint(Graphics graphics)
	{
		// Draws in layers, back to front: cached tiles, animated cells, map parts, units sorted by
		// posY, flagged upper tiles, names, then the HUD. The tile range is widened by one tile on
		// each side so partly visible tiles are included.
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		int firstCol = cameraX / 16 - 1;
		int lastCol = (cameraX + viewWidth) / 16 + 1;
		int firstRow = cameraY / 16 - 1;
		int lastRow = (cameraY + viewHeight) / 16 + 1;
		drawTiles(graphics, firstCol, lastCol, firstRow, lastRow);
		drawAnimatedTiles(graphics);
		if (animParts != null)
		{
			drawAnimParts(graphics);
		}
		// Sorting every frame keeps units further down (greater posY) drawn over those above them.
		sortByY(objects);
		int drawnCount = 0;
		for (int i = 0; i < objects.size(); i++)
		{
			BattleUnit unit;
			int x = (unit = (BattleUnit)objects.elementAt(i)).posX * 8 - cameraX;
			int y = unit.posY * 8 - cameraY;
			// x and y are the unit's feet relative to the camera, and a unit counts as visible
			// from its width left of the view to the right edge. With hideOtherPlayers set, ids
			// below 1000 other than the player are skipped.
			if (x >= -unit.width && x <= viewWidth && y >= 0 && y <= viewHeight
					&& (!hideOtherPlayers || unit.id >= 1000 || unit.equals(playerObject)))
			{
				if (!unit.equals(playerObject) && unit.id < 1000)
				{
					// distant players beyond the limit only get their name drawn
					if (playerObject != null && Math.abs(unit.targetX - playerObject.targetX) <= 8 && Math.abs(unit.targetY - playerObject.targetY) <= 8
							|| drawnCount < nameLabelLimit)
					{
						drawObject(graphics, unit, x + mapOffsetX, y + mapOffsetY);
					}
					else
					{
						drawName(graphics, unit, x + mapOffsetX, y + mapOffsetY);
					}
					// drawnCount counts other players whether they got a sprite or only a name.
					// With a limit of 12, the thirteenth other player that is more than 8
					// half-tiles from the player's target gets only its name.
					drawnCount++;
				}
				else
				{
					drawObject(graphics, unit, x + mapOffsetX, y + mapOffsetY);
				}
			}
		}
		drawUpperLayer(graphics, firstCol, lastCol, firstRow, lastRow);
		// labelMode 0 or 1 labels every visible unit that has names; 2 and above labels only the
		// player.
		if (GameMain.labelMode < 2)
		{
			for (int i = 0; i < objects.size(); i++)
			{
				BattleUnit unit;
				int x = (unit = (BattleUnit)objects.elementAt(i)).posX * 8 - cameraX;
				int y = unit.posY * 8 - cameraY;
				if (x >= -unit.width && x <= viewWidth && y >= 0 && y <= viewHeight && unit.visible && unit.names != null)
				{
					drawName(graphics, unit, x + mapOffsetX, y + mapOffsetY);
				}
			}
		}
		else if (playerObject != null)
		{
			drawName(graphics, playerObject, playerObject.posX * 8 - cameraX + mapOffsetX, playerObject.posY * 8 - cameraY + mapOffsetY);
		}
		// The last <r>anim command is applied once per frame, so its part moves a step at a time.
		if (animCommand != null)
		{
			moveAnimPart(animCommand, false);
		}
		// The story indicator blinks three ticks on and three ticks off; an 'h' story line turns
		// it off.
		if (messageEnabled && pendingMessages != null && GameMain.tick / 3 % 2 == 0)
		{
			graphics.setClip(GameMain.screenWidth / 2 - 20, 5, 41, 20);
			graphics.drawImage(messageFrame, GameMain.screenWidth / 2 - 20, 5, 20);
		}
		if (overlayName != null)
		{
			GameMain.textParser.drawFrame(graphics, overlayName, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
			graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		}
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.setColor(0);

		// experience bar
		String label = "EXP";
		int barX = GameMain.screenWidth - 25;
		graphics.setColor(16777215);
		graphics.drawRect(barX - 2, 2, 7, 23);
		graphics.setColor(0);
		graphics.drawRect(barX - 1, 3, 5, 21);
		graphics.setColor(20602);
		graphics.fillRect(barX, 4, 4, 20);
		graphics.setColor(11573);
		graphics.fillRect(barX + 2, 4, 2, 20);
		graphics.setColor(65535);
		// Fill height is expValue * 20 / expMax. For example, 30 of 120 gives 5 pixels, drawn from
		// y 19 down to the bar bottom at 24.
		graphics.fillRect(barX, 24 - expValue * 20 / expMax, 4, expValue * 20 / expMax);
		graphics.setColor(34263);
		graphics.fillRect(barX + 2, 24 - expValue * 20 / expMax, 2, expValue * 20 / expMax);
		graphics.setColor(16777215);
		// The label is drawn four times, each shifted by one pixel, and once more on top, which
		// gives it an outline.
		graphics.drawString(label, barX + 3 + 1, 28, 17);
		graphics.drawString(label, barX + 3 - 1, 28, 17);
		graphics.drawString(label, barX + 3 + 1, 26, 17);
		graphics.drawString(label, barX + 3 - 1, 26, 17);
		graphics.setColor(0);
		graphics.drawString(label, barX + 3, 27, 17);

		// The hint is looked up only when the player stands on a whole tile, so between tiles the
		// last hint stays on screen.
		if (playerObject != null && playerObject.posX % 2 == 0 && playerObject.posY % 2 == 0)
		{
			hintText = regionNameAt(playerObject.posX, playerObject.posY);
		}
		if (hintText != null)
		{
			int stringWidth = GameMain.font.stringWidth(hintText);
			GameMain.textParser.drawPanel(graphics, GameMain.screenWidth / 2 - stringWidth / 2 - 3, GameMain.screenHeight / 3 - GameMain.fontHeight - 3,
					stringWidth + 6, GameMain.fontHeight + 6, 1);
			graphics.setColor(16777215);
			graphics.drawString(hintText, GameMain.screenWidth >> 1, GameMain.screenHeight / 3, 33);
		}

		// progress bar of a running wait command
		if (waitCount > 0)
		{
			// A * in the label becomes waitCount / 10 + 1, so with 25 frames left it shows 3. The
			// filled bar is clipped to (waitTotal - waitCount) * 87 / waitTotal pixels, which is
			// 43 halfway through a wait of 50.
			StringBuffer buffer = new StringBuffer(waitLabel);
			int indexOf;
			if ((indexOf = waitLabel.indexOf("*")) != -1)
			{
				buffer.deleteCharAt(indexOf);
				buffer.insert(indexOf, waitCount / 10 + 1);
			}
			GameMain.textParser.drawFrame(graphics, "tou7", 0, GameMain.screenHeight * 3 / 4 - 20, GameMain.screenWidth, 25);
			graphics.setFont(GameMain.font);
			graphics.setColor(0);
			graphics.drawString(buffer.toString(), GameMain.screenWidth / 2 + 1, GameMain.screenHeight * 3 / 4 - 2, 33);
			graphics.setColor(16777215);
			graphics.drawString(buffer.toString(), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4 - 3, 33);
			graphics.drawImage(GameMain.getImage("jd0"), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4, 33);
			graphics.setClip(GameMain.screenWidth / 2 - 43, 0, (waitTotal - waitCount) * 87 / waitTotal, GameMain.screenHeight);
			graphics.drawImage(GameMain.getImage("jd1"), GameMain.screenWidth / 2, GameMain.screenHeight * 3 / 4, 33);
			// Each painted frame uses up one count of the wait.
			waitCount--;
		}
		else if (waitNextCmd != null)
		{
			// When the wait has run out, its follow-up command is sent once and input is
			// unblocked.
			waitCount = -1;
			GameMain.sendCommand(waitNextCmd);
			GameMain.busy = false;
			waitLabel = null;
			waitNextCmd = null;
		}

		// speech bubbles
		for (int i = 0; i < objects.size(); i++)
		{
			BattleUnit unit;
			// y is the top of the unit's sprite on screen; bubbles are drawn only for units whose
			// top lies inside the view.
			int y = (unit = (BattleUnit)objects.elementAt(i)).posY * 8 - cameraY + mapOffsetY - unit.height;
			int x;
			if ((x = unit.posX * 8 - cameraX + mapOffsetX) >= -unit.width && x <= viewWidth && y >= 0 && y <= viewHeight)
			{
				if (unit.speech != null)
				{
					int left;
					// The bubble is centred on the unit and kept at least 5 pixels from the left
					// edge and 9 from the right.
					if ((left = x - unit.speech[0].width / 2 + 8) < 5)
					{
						left = 5;
					}
					if (left > GameMain.screenWidth - unit.speech[0].width - 9)
					{
						left = GameMain.screenWidth - unit.speech[0].width - 9;
					}
					int emoteHeight = 0;
					if (unit.emote != null)
					{
						emoteHeight = BattleUnit.findSprite(unit.emote).height + 2;
					}
					graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
					int bubbleHeight;
					// One line gives the line height plus 20, and two lines give a fixed 60. The
					// bubble sits above any emote.
					if (unit.speech[1] == null)
					{
						bubbleHeight = unit.speech[0].height;
					}
					else
					{
						bubbleHeight = 40;
					}
					bubbleHeight += 20;
					graphics.setColor(16777215);
					graphics.fillRoundRect(left - 4, y - emoteHeight - bubbleHeight - 4, unit.speech[0].width + 8, bubbleHeight + 4, 8, 8);
					graphics.setColor(0);
					graphics.drawRoundRect(left - 4, y - emoteHeight - bubbleHeight - 4, unit.speech[0].width + 8, bubbleHeight + 4, 8, 8);
					int lineY = 0;
					for (int j = 0; j < 2 && unit.speech[j] != null; j++)
					{
						unit.speech[j].draw(graphics, 16777215, left, y - emoteHeight - bubbleHeight + lineY, false);
						lineY += unit.speech[j].height;
					}
					graphics.drawImage(GameMain.getImage("sa"), unit.posX * 8 - cameraX + 8 + mapOffsetX, y - emoteHeight, 17);
				}
				else
				{
					unit.speech = null;
				}
			}
		}
		// The strip below the map area gets the key image and, when no screen is open, the soft
		// key labels.
		graphics.setClip(0, GameMain.screenHeight, GameMain.screenWidth, 147);
		graphics.drawImage(GameMain.getImage("key"), 0, GameMain.screenHeight, 20);
		if (GameMain.gameState.screens.size() == 0)
		{
			GameMain.softKeyLeftIcon = -1;
			GameMain.softKeyRightIcon = -1;
			GameMain.textParser.drawSoftKeys(graphics, "\u5e38\u89c4", "\u5546\u57ce", false);
		}
	}

	public final byte processMessages(Vector buffer)
	{
		// While a downloaded map is awaited, returns -1 and handles nothing until GameMain holds
		// the resource. The map is then loaded and saved before the queue is read.
		if (GameMain.awaitingMap)
		{
			if (GameMain.resourceName == null || GameMain.resourceData == null)
			{
				return -1;
			}
			loadMap(GameMain.resourceData);
			GameMain.saveMapData();
			GameMain.awaitingMap = false;
		}
		int i = 0;
		while (i < buffer.size())
		{
			Object message;
			byte result;
			// Each handler returns 0 to leave the message for a later pass, a positive value when
			// it was used, or a negative value to stop here. Used and stopping messages are both
			// removed, but only while the buffer still reaches index i.
			if ((message = buffer.elementAt(i)).getClass().isArray())
			{
				result = handleBinaryMessage((byte[]) message);
			}
			else
			{
				result = handleTextMessage((String) message);
			}
			if (result != 0)
			{
				if (buffer.size() > i)
				{
					buffer.removeElementAt(i);
				}
				if (result < 0)
				{
					return result;
				}
				continue;
			}
			i++;
		}
		return 0;
	}

	private byte handleTextMessage(String s)
	{
		// Returns 0 during a transition or a server wait, so the string stays queued. The tests
		// run in order, so <r>cdcp must come before <r>cdc, which is its prefix. Any other <r>
		// line is dropped with 1, and lines without that prefix return 0.
		if (TransitionScreen.transitioning)
		{
			return 0;
		}
		if (waitCount > 0)
		{
			return 0;
		}
		if (s.startsWith("<a>"))
		{
			// The first <a> line starts a story: it sets the story flag, loads the indicator image
			// and switches the timeout off. handleKey then feeds the queued lines through
			// stepStory.
			if (pendingMessages == null)
			{
				GameMain.inStory = true;
				pendingMessages = new Vector();
				messageFrame = GameMain.getImage("dh");
				GameMain.timeout = -1;
			}
			pendingMessages.addElement(s);
			return 1;
		}
		if (s.startsWith("<r>cdcp"))
		{
			// Tokens start at character 8: a sheet index from 0 to 2, then old|new colour pairs
			// stored flat in resourceLists. An index out of range makes the line be ignored.
			// loadImages applies the pairs the next time it runs.
			GameMain.textParser.startTokens(s, 8, ",");
			int index = Integer.parseInt(GameMain.textParser.nextToken());
			if (index < 0 || index >= resourceLists.length)
			{
				return 1;
			}
			resourceLists[index] = new Vector();
			resourceFlags[index] = 1;
			String token;
			while ((token = GameMain.textParser.nextToken()) != null)
			{
				int indexOf = token.indexOf("|");
				resourceLists[index].addElement(token.substring(0, indexOf));
				resourceLists[index].addElement(token.substring(indexOf + 1));
			}
			return 1;
		}
		if (s.startsWith("<r>cdc"))
		{
			GameMain.textParser.startTokens(s, 7, ",");
			// Exactly three variant numbers, one per tile sheet.
			for (int i = 0; i < 3; i++)
			{
				resourceVersions[i] = Integer.parseInt(GameMain.textParser.nextToken());
			}
			return 1;
		}
		if (s.startsWith("<r>ctc"))
		{
			// The sent number is one-based and is stored zero-based.
			currentDialogId = Integer.parseInt(s.substring(7)) - 1;
			return 1;
		}
		if (s.startsWith("<cid"))
		{
			GameMain.sessionKey = s.substring(5);
			GameMain.loginState = 1;
			GameMain.clientHash = 0;
			// clientHash is the sum of the key's character codes; for example, the key ab gives 97
			// + 98 = 195.
			for (int i = 0; i < GameMain.sessionKey.length(); i++)
			{
				GameMain.clientHash += GameMain.sessionKey.charAt(i);
			}
			return 1;
		}
		if (s.startsWith("<r>bird"))
		{
			return 1;
		}
		if (s.startsWith("<r>tns"))
		{
			// id|name tokens become Integer and String pairs, and regionNameAt matches the Integer
			// against region id / 100.
			regionNames = new Vector();
			GameMain.textParser.startTokens(s, 7, ",");
			String token;
			while ((token = GameMain.textParser.nextToken()) != null)
			{
				int indexOf = token.indexOf("|");
				regionNames.addElement(new Integer(Integer.parseInt(token.substring(0, indexOf))));
				regionNames.addElement(token.substring(indexOf + 1));
			}
			return 1;
		}
		if (s.startsWith("<r>wait"))
		{
			GameMain.textParser.startTokens(s, 8, ",");
			// The first value is multiplied by 10 because paint counts the wait down by one per
			// frame, so wait 5 lasts 50 frames. Input stays blocked until the follow-up command is
			// sent.
			waitCount = GameMain.textParser.nextInt() * 10;
			waitTotal = waitCount;
			waitNextCmd = GameMain.textParser.nextToken();
			waitLabel = GameMain.textParser.nextToken();
			GameMain.timeout = -1;
			GameMain.busy = true;
			return 1;
		}
		if (s.equals("<r>stop"))
		{
			// -4 stops handleKey from walking, and this value survives loadMap.
			moveState = -4;
			return 1;
		}
		if (s.equals("<r>noenter"))
		{
			GameMain.busy = false;
			GameMain.timeout = -1;
			GameMain.gameState.screens.removeElement(TransitionScreen.instance);
			GameMain.gameState.screens.addElement(new TransitionScreen(0));
			return 1;
		}
		if (s.startsWith("<r>notl"))
		{
			noTeleportList = s.substring(7);
			return 1;
		}
		if (s.equals("<r>cnt"))
		{
			GameMain.busy = false;
			GameMain.timeout = -1;
			return 1;
		}
		if (s.startsWith("<r>intros"))
		{
			BattleUnit.parseIntros(s);
			return 1;
		}
		if (s.startsWith("<r>npc"))
		{
			int indexOf = s.indexOf(":");
			BattleUnit unit;
			if ((unit = findObject(Integer.parseInt(s.substring(7, indexOf)))) != null)
			{
				if (indexOf == s.length() - 1)
				{
					unit.status = null;
				}
				else
				{
					unit.status = s.substring(indexOf + 1);
				}
			}
			return 1;
		}
		if (s.startsWith("<r>auto"))
		{
			if (s.charAt(8) == '1')
			{
				GameMain.autoBattle = true;
			}
			else
			{
				GameMain.autoBattle = false;
			}
			return 1;
		}
		if (s.startsWith("<r>turn"))
		{
			GameMain.textParser.startTokens(s, 8, ",");
			String token;
			while ((token = GameMain.textParser.nextToken()) != null)
			{
				BattleUnit unit;
				if ((unit = findObject(Integer.parseInt(token))) != null)
				{
					unit.turning = true;
				}
			}
			return 1;
		}
		if (s.startsWith("<r>walk"))
		{
			// walk makes the given id the player and re-enables walking. follow sets moveState to
			// -3, so the camera follows that unit but keys cannot move it.
			playerId = (short) Integer.parseInt(s.substring(8));
			playerObject = findObject(playerId);
			if (playerObject != null)
			{
				centerOn(playerObject);
			}
			moveState = 0;
			return 1;
		}
		if (s.startsWith("<r>follow"))
		{
			playerId = (short) Integer.parseInt(s.substring(10));
			playerObject = findObject(playerId);
			if (playerObject != null)
			{
				centerOn(playerObject);
			}
			moveState = -3;
			return 1;
		}
		if (s.startsWith("<r>monster"))
		{
			battleCounter = Integer.parseInt(s.substring(11));
			return 1;
		}
		if (s.startsWith("<r>killcycle "))
		{
			// Stored scaled by 1000 / 150, so 30 becomes 200.
			killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
			return 1;
		}
		if (s.startsWith("<r>combat"))
		{
			// The transition type is 3, 5 or 7, chosen from the absolute value of nextInt() % 3.
			GameMain.gameState.screens.addElement(new TransitionScreen(Math.abs(GameMain.random.nextInt() % 3) * 2 + 3));
			TransitionScreen.transitioning = true;
			TransitionScreen.opponentId = (short) Integer.parseInt(s.substring(10));
			return 1;
		}
		if (s.startsWith("<r>rombat"))
		{
			// Builds the battle screen from this map. The map offsets go into battleLevel and
			// battleFlags, and the map, centred on its middle tile, becomes the background.
			// Returning -2 stops processMessages, because the current screen has been replaced.
			PetBattleMenu scene;
			(scene = new PetBattleMenu()).battleLevel = mapOffsetX;
			scene.battleFlags = mapOffsetY;
			GameMain.gameState.activeMenu = null;
			scene.opponentId = TransitionScreen.opponentId;
			Graphics graphics;
			if (viewWidth > 0 && viewHeight > 0)
			{
				// the current map, centred, becomes the battle background
				setCamera(mapColumns / 2 * 16 - viewWidth / 2, mapRows / 2 * 16 - viewHeight / 2);
				renderFullMap(cameraX, cameraY);
				scene.backgroundImage = backBufferImage;
				graphics = scene.backgroundImage.getGraphics();
				drawUpperLayer(graphics, cameraX / 16 - 1, (cameraX + viewWidth) / 16 + 1, cameraY / 16 - 1,
						(cameraY + viewHeight) / 16 + 1);
			}
			else
			{
				viewWidth = GameMain.screenWidth;
				viewHeight = GameMain.screenHeight;
				scene.backgroundImage = Image.createImage(viewWidth, viewHeight);
				graphics = scene.backgroundImage.getGraphics();
			}
			GameMain.textParser.drawLoading(graphics, GameMain.screenWidth / 2 - 72, GameMain.screenHeight / 2 - 49);
			GameMain.textParser.drawFrame(graphics, "tou5", mapOffsetX, mapOffsetY, viewWidth, viewHeight);
			GameMain.currentScreen = scene;
			GameMain.gameState.screens.removeAllElements();
			GameMain.gameState.screens.addElement(new TransitionScreen(TransitionScreen.instance.transitionType - 1));
			return -2;
		}
		if (s.startsWith("<r>hide"))
		{
			// hide and show read part ids from character 8 and set the visible byte of each
			// matching part.
			setPartsVisible(s, (byte) 0);
			return 1;
		}
		if (s.startsWith("<r>show"))
		{
			setPartsVisible(s, (byte) 1);
			return 1;
		}
		if (s.startsWith("<r>anim"))
		{
			parseAnimCommand(s);
			return 1;
		}
		if (s.startsWith("<r>exp"))
		{
			GameMain.textParser.startTokens(s, 7, ",");
			try
			{
				// A malformed number keeps the earlier values, although expValue may already be
				// updated when only expMax fails.
				expValue = Integer.parseInt(GameMain.textParser.nextToken());
				expMax = Integer.parseInt(GameMain.textParser.nextToken());
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			return 1;
		}
		if (s.startsWith("<r>"))
		{
			return 1;
		}
		return 0;
	}

	private byte handleBinaryMessage(byte[] data)
	{
		// Bytes 0 and 1 are a big-endian payload length, byte 2 is the type, and fields start at
		// byte 3. Messages shorter than the declared length + 2 are dropped. Every type returns 1,
		// except a map change that must wait for a download, which returns -1.
		if (data.length < 3)
		{
			return 1;
		}
		if (data.length < data[0] * 256 + (data[1] & 0xff) + 2)
		{
			return 1;
		}
		readPos = 3;
		if (data[2] == 1)
		{
			// map change
			if (data[readPos] == 0 || data.length < 7)
			{
				return 1;
			}
			// Byte 3 holds the name length plus 128, the same prefix that readString uses.
			String mapName = new String(data, 4, (data[3] & 0xff) - 128).trim();
			if ("".equals(mapName))
			{
				return 1;
			}
			regionNames = new Vector();
			// The map file name replaces the last two characters with sj, so m01xy becomes m01sj.
			String fileName = mapName.substring(0, mapName.length() - 2) + "sj";
			byte[] mapData = null;
			if (GameMain.resourceName != null && GameMain.resourceData != null)
			{
				if (fileName.equals(GameMain.resourceName))
				{
					mapData = GameMain.resourceData;
				}
				// a map file kept for another map goes to the record store, so it is not loaded for this one
				GameMain.saveMapData();
			}
			// Otherwise the stored copy is used, and if there is none the file is requested.
			// Returning -1 makes processMessages stop and wait, with awaitingMap set, until the
			// data arrives.
			if (mapData == null)
			{
				mapData = GameMain.loadMapData(fileName);
			}
			if (mapData == null)
			{
				GameMain.sendCommand("#map 60 " + fileName);
				GameMain.awaitingMap = true;
				GameMain.timeout = 60;
				return -1;
			}
			loadMap(mapData);
		}
		else if (data[2] == 4)
		{
			// objects entering the map
			while (readPos < data.length - 6)
			{
				// Each entry needs at least seven bytes. A look above 65500 announces look - 65500
				// extra ints: mount, mount offset and the real look. The array has at least three
				// slots, so with 65502 only two values are read and the look becomes 0. Units with
				// a look below 10 are not added.
				String name = readString(data, readPos);
				int look = readInt(data, readPos);
				int[] extra = null;
				if (look > 65500)
				{
					int count = look - 65500;
					extra = new int[Math.max(count, 3)];
					for (int i = 0; i < count; i++)
					{
						extra[i] = readInt(data, readPos);
					}
					look = extra[2];
				}
				byte direction = (byte) readInt(data, readPos);
				short id = (short) readInt(data, readPos);
				int tileX = readInt(data, readPos);
				int tileY = readInt(data, readPos);
				int mount = 0;
				int mountOffset = 0;
				if (extra != null)
				{
					mount = extra[0];
					mountOffset = extra[1];
				}
				if (look >= 10)
				{
					addObject(name, look, direction, id, tileX, tileY, mount, mountOffset);
				}
			}
		}
		else if (data[2] == 5)
		{
			// walk steps
			readInt(data, readPos);
			// After one skipped value, each id and step pair appends the step's digits to that
			// unit's path string.
			while (readPos < data.length)
			{
				short id = (short) readInt(data, readPos);
				byte step = (byte) readInt(data, readPos);
				BattleUnit unit;
				if ((unit = findObject(id)) != null)
				{
					if (unit.path == null)
					{
						unit.path = "";
					}
					unit.path = unit.path + step;
				}
			}
		}
		else if (data[2] == 6)
		{
			while (readPos < data.length)
			{
				removeObject(readInt(data, readPos));
			}
		}
		else if (data[2] == 7)
		{
			// Teleport fields: id, tile x, tile y, two unused values and a direction. The unit is
			// snapped to the tile with its pending path cleared, and for the player the whole view
			// is redrawn around it.
			int id = readInt(data, readPos);
			byte tileX = (byte) readInt(data, readPos);
			byte tileY = (byte) readInt(data, readPos);
			readInt(data, readPos);
			readInt(data, readPos);
			byte direction = (byte) readInt(data, readPos);
			BattleUnit unit;
			if ((unit = findObject(id)) != null)
			{
				placeObject(unit, tileX, tileY);
				unit.facing = direction;
				updateFacing(unit);
				if (unit == playerObject)
				{
					centerOn(unit);
				}
			}
		}
		else if (data[2] == 13)
		{
			BattleUnit unit;
			if ((unit = findObject(readInt(data, readPos))) != null)
			{
				unit.setName(readString(data, readPos), unit.id);
			}
		}
		else if (data[2] == 15)
		{
			// Places the first unit on the second unit's tile and turns it to the given direction.
			BattleUnit unit = findObject(readInt(data, readPos));
			BattleUnit target = findObject(readInt(data, readPos));
			readInt(data, readPos);
			readInt(data, readPos);
			byte direction = (byte) readInt(data, readPos);
			if (unit != null && target != null)
			{
				placeObject(unit, target.tileX, target.tileY);
				unit.facing = direction;
				updateFacing(unit);
			}
		}
		else if (data[2] == 19)
		{
			BattleUnit unit = findObject(readInt(data, readPos));
			int look = readInt(data, readPos);
			int[] extra = null;
			if (look > 65500)
			{
				int count = look - 65500;
				extra = new int[Math.max(count, 3)];
				for (int i = 0; i < count; i++)
				{
					extra[i] = readInt(data, readPos);
				}
				look = extra[2];
			}
			if (unit != null)
			{
				// The look becomes a sprite key. A ones digit of 0 gives look / 10; any other
				// digit adds a letter counted from a, so 123 gives 12c. Without extra values the
				// mount is removed.
				if (look % 10 == 0)
				{
					unit.spriteKey = "" + look / 10;
				}
				else
				{
					unit.spriteKey = "" + look / 10 + (char) (look % 10 - 1 + 97);
				}
				if (extra != null)
				{
					unit.mountSprite = extra[0] + "";
					unit.mountOffset = extra[1];
				}
				else
				{
					unit.mountSprite = null;
					unit.mountOffset = 0;
				}
			}
		}
		else if (data[2] == 23)
		{
			// Cell patches come in groups of four fields, and cells outside the map are skipped.
			// Type 23 sets the tile set and base graphic, type 25 the upper graphic and flags, and
			// type 27 only the flags.
			while (readPos < data.length)
			{
				byte x = (byte) readInt(data, readPos);
				byte y = (byte) readInt(data, readPos);
				byte tileSet = (byte) readInt(data, readPos);
				byte graphic = (byte) readInt(data, readPos);
				if (isInMap(x, y))
				{
					tileIndexMap[(y * mapColumns + x) * 4] = tileSet;
					tileIndexMap[(y * mapColumns + x) * 4 + 1] = graphic;
				}
			}
		}
		else if (data[2] == 25)
		{
			while (readPos < data.length)
			{
				byte x = (byte) readInt(data, readPos);
				byte y = (byte) readInt(data, readPos);
				byte upper = (byte) readInt(data, readPos);
				byte flags = (byte) readInt(data, readPos);
				if (isInMap(x, y))
				{
					tileIndexMap[(y * mapColumns + x) * 4 + 2] = upper;
					tileIndexMap[(y * mapColumns + x) * 4 + 3] = flags;
				}
			}
		}
		else if (data[2] == 27)
		{
			while (readPos < data.length)
			{
				byte x = (byte) readInt(data, readPos);
				byte y = (byte) readInt(data, readPos);
				byte flags = (byte) readInt(data, readPos);
				if (isInMap(x, y))
				{
					tileIndexMap[(y * mapColumns + x) * 4 + 3] = flags;
				}
			}
		}
		else if (data[2] == 29)
		{
			// Sets the id of the region at x, y, or appends a new four-byte region when none is
			// there.
			while (readPos < data.length)
			{
				byte x = (byte) readInt(data, readPos);
				byte y = (byte) readInt(data, readPos);
				short regionId = (short) readInt(data, readPos);
				boolean found = false;
				for (int i = 0; i < hitRegions.length / 4; i++)
				{
					if (hitRegions[i * 4] == x && hitRegions[i * 4 + 1] == y)
					{
						hitRegions[i * 4 + 2] = (byte) (regionId & 0xff);
						hitRegions[i * 4 + 3] = (byte) (regionId >> 8 & 0xff);
						found = true;
						break;
					}
				}
				if (!found)
				{
					byte[] regions = new byte[hitRegions.length + 4];
					System.arraycopy(hitRegions, 0, regions, 0, hitRegions.length);
					regions[hitRegions.length] = x;
					regions[hitRegions.length + 1] = y;
					regions[hitRegions.length + 2] = (byte) (regionId & 0xff);
					regions[hitRegions.length + 3] = (byte) (regionId >> 8 & 0xff);
					hitRegions = regions;
				}
			}
		}
		else
		{
			BattleUnit unit;
			// Type 31 sets an emote, its frame and its x offset, or clears the emote when the
			// message ends after the id.
			if (data[2] == 31 && (unit = findObject(readInt(data, readPos))) != null)
			{
				if (readPos < data.length)
				{
					unit.emote = "" + readInt(data, readPos);
					unit.emoteDir = (byte) readInt(data, readPos);
					unit.emoteOffset = (byte) readInt(data, readPos);
				}
				else
				{
					unit.emote = null;
				}
			}
		}
		return 1;
	}

	/**
	 * Runs one tick of the active story step and, when none is active, starts the next. Returns -1
	 * once the queue is empty and the story has ended, and 0 otherwise.
	 */
	private byte stepStory()
	{
		if (scriptState != null)
		{
			if (scriptState[0] == 1)
			{
				// screen shake
				scriptState[1]--;
				// Each tick undoes the last shake offset and applies a new one from -3 to 3 on
				// each axis; when the count ends, the offset stays undone.
				GameMain.screenGraphics.translate(-shakeX, -shakeY);
				shakeX = GameMain.random.nextInt() % 4;
				shakeY = GameMain.random.nextInt() % 4;
				if (scriptState[1] != 0)
				{
					GameMain.screenGraphics.translate(shakeX, shakeY);
				}
				else
				{
					scriptState = null;
					shakeX = 0;
					shakeY = 0;
				}
			}
			else if (scriptState[0] == 2)
			{
				// camera pan
				if (scriptState[1] <= 0)
				{
					setCamera(scriptState[2], scriptState[3]);
					scriptState = null;
				}
				else
				{
					// Each pan tick covers the remaining distance divided by the ticks left. From
					// 0 to 64 over 4 ticks the camera goes to 16, 32, 48 and 64, and the next tick
					// sets 64 exactly and ends the step.
					setCamera(cameraX + (scriptState[2] - cameraX) / scriptState[1], cameraY + (scriptState[3] - cameraY) / scriptState[1]);
					scriptState[1]--;
				}
			}
			else if (scriptState[0] == 3)
			{
				scriptState[1]--;
				// a duration of 0 (-1 here) never counts down to 0: the text stays until the player closes it
				if (scriptState[1] == 0)
				{
					GameMain.gameState.screens.removeAllElements();
					GameMain.gameState.active = false;
					scriptState = null;
				}
				if (GameMain.gameState.screens.size() == 0)
				{
					scriptState = null;
				}
			}
			else if (scriptState[0] == 4)
			{
				scriptState[1]--;
				if (scriptState[1] <= 0)
				{
					scriptState = null;
				}
			}
		}
		// Teleport steps (kind 5) have no countdown here. They end when renderFullMap clears
		// scriptState as the new position is drawn.
		if (scriptState != null)
		{
			return 0;
		}
		// With the queue empty, the story ends: the indicator is re-enabled, storyend is sent with
		// the name from any 'n' line, and the camera returns to the player.
		if (pendingMessages.size() <= 0)
		{
			messageEnabled = true;
			if (storyName == null)
			{
				GameMain.sendCommand("storyend");
			}
			else
			{
				GameMain.sendCommand("storyend " + storyName);
				storyName = null;
			}
			GameMain.inStory = false;
			if (playerObject != null)
			{
				setCamera(playerObject.posX * 8 - viewWidth / 2, playerObject.posY * 8 - viewHeight / 2);
			}
			return -1;
		}
		// Lines that do not block return null and run at once, so a single call can run several
		// lines until one starts a timed step.
		do
		{
			String line = (String) pendingMessages.firstElement();
			scriptState = parseStoryCommand(line);
			pendingMessages.removeElement(line);
		}
		while (scriptState == null && pendingMessages.size() > 0);
		return 0;
	}

	/**
	 * Lines consist of <a>, one type character, a space, then space-separated arguments from
	 * character 5. Commands that start a step create scriptState and return it. All others run at
	 * once and return the field, which is null because stepStory calls this only when no step is
	 * active.
	 */
	private int[] parseStoryCommand(String line)
	{
		char type;
		if ((type = line.charAt(3)) == 's')
		{
			int indexOf = line.indexOf(" ", 5);
			int duration = Integer.parseInt(line.substring(5, indexOf));
			scriptState = new int[2];
			scriptState[0] = 3;
			scriptState[1] = duration > 0 ? duration : -1;
			String text;
			if ((text = line.substring(indexOf + 1)).startsWith("<pmg"))
			{
				GameMain.gameState.showPrompt(text);
			}
			else
			{
				GameMain.gameState.showText(text);
			}
			GameMain.busy = false;
		}
		else if (type == 'k')
		{
			scriptState = new int[4];
			scriptState[0] = 1;
			// The shake lasts the given number of ticks, or 4 ticks when the value is below 1.
			scriptState[1] = Integer.parseInt(line.substring(5));
			if (scriptState[1] < 1)
			{
				scriptState[1] = 4;
			}
			shakeX = 0;
			shakeY = 0;
			scriptState[2] = shakeX;
			GameMain.busy = true;
		}
		else if (type != 'f' && type != 'z')
		{
			if (type == 'c')
			{
				int indexOf = line.indexOf(" ", 5);
				String name = line.substring(5, indexOf);
				int indexOf1 = line.indexOf(" ", indexOf + 1);
				// A c line is: name, look, direction, id, x, y, optionally followed by mount and
				// mount offset.
				int look = Integer.parseInt(line.substring(indexOf + 1, indexOf1));
				int indexOf2 = line.indexOf(" ", indexOf1 + 1);
				int direction = Integer.parseInt(line.substring(indexOf1 + 1, indexOf2));
				int indexOf3 = line.indexOf(" ", indexOf2 + 1);
				int id = Integer.parseInt(line.substring(indexOf2 + 1, indexOf3));
				int indexOf4 = line.indexOf(" ", indexOf3 + 1);
				int tileX = Integer.parseInt(line.substring(indexOf3 + 1, indexOf4));
				int indexOf5 = line.indexOf(" ", indexOf4 + 1);
				int mount = 0;
				int mountOffset = 0;
				int tileY;
				if (indexOf5 != -1)
				{
					tileY = Integer.parseInt(line.substring(indexOf4 + 1, indexOf5));
					int indexOf6 = line.indexOf(" ", indexOf5 + 1);
					mount = Integer.parseInt(line.substring(indexOf5 + 1, indexOf6));
					mountOffset = Integer.parseInt(line.substring(indexOf6 + 1));
				}
				else
				{
					tileY = Integer.parseInt(line.substring(indexOf4 + 1));
				}
				addObject(name, look, direction, id, tileX, tileY, mount, mountOffset);
			}
			else if (type == 'n')
			{
				storyName = line.substring(5);
			}
			else if (type == 'd')
			{
				removeObject(Integer.parseInt(line.substring(5)));
			}
			else if (type == 'm')
			{
				// An m line is a unit id then a path string appended to that unit's path; for
				// example, <a>m 1005 2266 adds 2266 to unit 1005.
				int lastIndexOf = line.lastIndexOf(' ');
				BattleUnit unit;
				if ((unit = findObject(Integer.parseInt(line.substring(5, lastIndexOf)))) != null)
				{
					if (unit.path == null)
					{
						unit.path = "";
					}
					unit.path = unit.path + line.substring(lastIndexOf + 1);
				}
				GameMain.busy = true;
			}
			else if (type == 'a')
			{
				// An a line teleports through a prefixed t l command and blocks the script as kind
				// 5 until the map is redrawn.
				GameMain.sendCommand("~t l " + line.substring(5));
				GameMain.gameState.screens.addElement(new TransitionScreen(1));
				GameMain.busy = true;
				scriptState = new int[2];
				scriptState[0] = 5;
			}
			else if (type == 'w')
			{
				scriptState = new int[2];
				scriptState[0] = 4;
				scriptState[1] = Integer.parseInt(line.substring(5));
				GameMain.busy = true;
			}
			else if (type == 'p')
			{
				if (playerObject == null)
				{
					playerObject = findObject(playerId);
				}
				if (playerObject != null)
				{
					if (playerObject.path == null)
					{
						playerObject.path = "";
					}
					playerObject.path = playerObject.path + line.substring(5);
				}
				GameMain.busy = true;
			}
			else if (type == 'l')
			{
				GameMain.busy = false;
			}
			else if (type == 't')
			{
				// A t line with 0 removes the overlay and drops three cached frame images. Any
				// other character selects the frame named tou followed by that character.
				char overlay;
				if ((overlay = line.charAt(5)) == '0')
				{
					overlayName = null;
					GameMain.imageCache.remove("tou3");
					GameMain.imageCache.remove("tou7");
					GameMain.imageCache.remove("toua");
				}
				else
				{
					overlayName = "tou" + overlay;
				}
			}
			else if (type == 'r')
			{
				GameMain.sendCommand(line.substring(5));
			}
			else if (type == 'h')
			{
				// Hides the blinking indicator until the story ends.
				messageEnabled = false;
			}
		}
		else
		{
			// camera pan: 'z' is relative to the camera, 'f' centres on a tile
			int indexOf = line.indexOf(" ", 5);
			scriptState = new int[4];
			scriptState[0] = 2;
			// A duration below 1 becomes 4 ticks.
			scriptState[1] = Integer.parseInt(line.substring(5, indexOf));
			if (scriptState[1] < 1)
			{
				scriptState[1] = 4;
			}
			int indexOf1 = line.indexOf(" ", indexOf + 1);
			scriptState[2] = Integer.parseInt(line.substring(indexOf + 1, indexOf1));
			scriptState[3] = Integer.parseInt(line.substring(indexOf1 + 1));
			// z moves by whole tiles from the current camera; f centres the view on a tile.
			if (type == 'z')
			{
				scriptState[2] = scriptState[2] * 16 + cameraX;
				scriptState[3] = scriptState[3] * 16 + cameraY;
			}
			else
			{
				scriptState[2] = scriptState[2] * 16 - viewWidth / 2;
				scriptState[3] = scriptState[3] * 16 - viewHeight / 2;
			}
			// A pan moves along one axis only: when the x target differs from cameraX, the y
			// target keeps its current value. From camera (0, 0), <a>z 4 2 3 targets (32, 48) but
			// pans only to (32, 0).
			if (scriptState[2] != cameraX)
			{
				scriptState[3] = cameraY;
			}
			GameMain.busy = true;
		}
		return scriptState;
	}

	private void addObject(String name, int look, int direction, int id, int tileX, int tileY, int mount, int mountOffset)
	{
		// Creates a visible unit at the given tile. Positions are in half tiles, so posX and
		// targetX start at tileX * 2.
		BattleUnit unit;
		(unit = new BattleUnit()).visible = true;
		unit.setName(name, id);
		if (look > 0)
		{
			// Look 123 gives sprite key 12c and look 120 gives 12. A look of 0 or less leaves the
			// key unset, so drawObject skips the sprite.
			if (look % 10 == 0)
			{
				unit.spriteKey = "" + look / 10;
			}
			else
			{
				unit.spriteKey = "" + look / 10 + (char) (look % 10 - 1 + 97);
			}
		}
		if (mount == 0)
		{
			unit.mountSprite = null;
		}
		else
		{
			unit.mountSprite = mount + "";
		}
		unit.mountOffset = mountOffset;
		unit.facing = (byte) direction;
		unit.id = (short) id;
		unit.tileX = tileX;
		unit.tileY = tileY;
		unit.posX = unit.tileX * 2;
		unit.posY = unit.tileY * 2;
		unit.targetX = unit.posX;
		unit.targetY = unit.posY;
		// the top four bits of the id select the name colour
		if (unit.id < 0 || unit.id >= 4096)
		{
			// For example, id 0x3005 takes colour index 3, which is colour 65280, and keeps id 5.
			unit.nameColors[0] = colorForIndex(unit.id >> 12 & 0xf);
			unit.id &= 0xfff;
		}
		// Only ids below 999 get their moveDir set from the facing.
		if (unit.id < 999)
		{
			updateFacing(unit);
		}
		objects.addElement(unit);
	}

	/**
	 * Maps facing pairs to a direction action and returns it: 0 and 1 to 6 (down), 2 and 3 to 1
	 * (up), 4 and 5 to 2 (left), 6 and 7 to 5 (right). These are the same pairs stepObject sets.
	 */
	private static int updateFacing(BattleUnit unit)
	{
		if (unit.facing < 2)
		{
			unit.moveDir = 6;
		}
		else if (unit.facing < 4)
		{
			unit.moveDir = 1;
		}
		else if (unit.facing < 6)
		{
			unit.moveDir = 2;
		}
		else
		{
			unit.moveDir = 5;
		}
		return unit.moveDir;
	}

	/**
	 * For each token, sets the visible byte of the first part whose id byte matches, 0 hiding it
	 * and 1 showing it. Unknown ids are ignored.
	 */
	private void setPartsVisible(String command, byte visible)
	{
		GameMain.textParser.startTokens(command, 8, ",");
		String token;
		while ((token = GameMain.textParser.nextToken()) != null)
		{
			int partId = Integer.parseInt(token);
			for (int i = 0; i < animParts.length / 12; i++)
			{
				if ((animParts[12 * i + 11] & 0xff) == partId)
				{
					animParts[12 * i + 10] = visible;
					break;
				}
			}
		}
	}

	/**
	 * Reads four comma-separated ints from character 8: part id, mode, target x and target y.
	 */
	private void parseAnimCommand(String command)
	{
		animCommand = new int[4];
		GameMain.textParser.startTokens(command, 8, ",");
		for (int i = 0; i < animCommand.length; i++)
		{
			animCommand[i] = Integer.parseInt(GameMain.textParser.nextToken());
		}
	}

	/**
	 * Moves the part whose id is command[0], rewriting its position in animParts as little-endian
	 * 16-bit values.
	 */
	private void moveAnimPart(int[] command, boolean jump)
	{
		int index = -1;
		for (int i = 0; i < animParts.length / 12; i++)
		{
			if ((animParts[i * 12 + 11] & 0xff) == command[0])
			{
				index = i;
				break;
			}
		}
		if (index == -1)
		{
			return;
		}
		int base = index * 12;
		int x = (animParts[base + 4] & 0xff) + ((animParts[base + 5] & 0xff) << 8);
		int y = (animParts[base + 6] & 0xff) + ((animParts[base + 7] & 0xff) << 8);
		// Mode 0 steps 8 pixels per axis per call until the part is within 8 of the target: x 100
		// heading for 130 goes to 108, 116, 124 and stops there. Any other mode, or jump, places
		// the part on the target.
		if (command[1] == 0 && !jump)
		{
			// move towards the target by up to 8 pixels per axis
			if (Math.abs(x - command[2]) >= 8)
			{
				x += x > command[2] ? -8 : 8;
			}
			if (Math.abs(y - command[3]) >= 8)
			{
				y += y > command[3] ? -8 : 8;
			}
		}
		else
		{
			x = command[2];
			y = command[3];
		}
		animParts[base + 4] = (byte) (x & 0xff);
		animParts[base + 5] = (byte) (x >> 8 & 0xff);
		animParts[base + 6] = (byte) (y & 0xff);
		animParts[base + 7] = (byte) (y >> 8 & 0xff);
		if (Math.abs(x - command[2]) <= 8)
		{
			Math.abs(y - command[3]);
		}
	}

	/**
	 * Draws the whole view for camera x, y into backBufferImage, after painting the frame into
	 * both images. It clears needsRedraw so drawTiles scrolls from here on. It also ends a
	 * positive timeout and any story step, which is how a teleport step finishes.
	 */
	private void renderFullMap(int x, int y)
	{
		needsRedraw = false;
		backBufferGraphics = backBufferImage.getGraphics();
		backBufferGraphics.setFont(GameMain.font);
		bgGraphics = bgImage.getGraphics();
		bgGraphics.setFont(GameMain.font);
		drawFrame(backBufferGraphics);
		drawFrame(bgGraphics);
		int firstCol = x / 16 - 1;
		int lastCol = (x + viewWidth) / 16 + 1;
		int firstRow = y / 16 - 1;
		int lastRow = (y + viewHeight) / 16 + 1;
		for (int row = firstRow; row < lastRow; row++)
		{
			if (row >= 0 && row < mapRows)
			{
				int tileY = row * 16 - y;
				for (int col = firstCol; col < lastCol; col++)
				{
					int tileX;
					if (col >= 0 && col < mapColumns && (tileX = col * 16 - x) >= -16 && tileX <= viewWidth && tileY >= -16
							&& tileY <= viewHeight)
					{
						drawTile(backBufferGraphics, col, row, tileX + mapOffsetX, tileY + mapOffsetY);
					}
				}
			}
		}
		if (GameMain.timeout > 0)
		{
			GameMain.timeout = -1;
		}
		scriptState = null;
	}

	// background and border around a map smaller than the screen
	private void drawFrame(Graphics graphics)
	{
		// Fills the image and repeats frame1 along the top. It then scatters five decorations on
		// random sides in the margins and draws frame2 as a 4-pixel border with 14-pixel corners
		// around the map viewport.
		graphics.setColor(57);
		graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		Image[] images = new Image[4];
		Random random = GameMain.random;
		for (int i = 0; i < 4; i++)
		{
			images[i] = GameMain.getImage("frame" + (i + 1));
		}
		for (int i = 0; i < GameMain.screenWidth / 16 + 1; i++)
		{
			graphics.drawImage(images[0], i * 16, 0, 20);
		}
		for (int i = 0; i < 5; i++)
		{
			// The sign of seed picks the left or right margin, and seed % (margin + 1) shifts the
			// decoration within it; seed1 does the same vertically.
			int seed = random.nextInt();
			if (i == 4)
			{
				GameMain.drawRegion(graphics, images[2], decorOffsets[i], 0, 33, 38, 0,
						seed / Math.abs(seed) * viewWidth / 2 - 20 + GameMain.screenWidth / 2
						+ seed % (GameMain.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(seed) % GameMain.screenHeight, 20);
			}
			else
			{
				GameMain.drawRegion(graphics, images[2], decorOffsets[i], 0, 40, 38, 0,
						seed / Math.abs(seed) * viewWidth / 2 - 20 + GameMain.screenWidth / 2
						+ seed % (GameMain.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(seed) % GameMain.screenHeight, 20);
			}
			int seed1 = random.nextInt();
			if (i == 4)
			{
				GameMain.drawRegion(graphics, images[2], decorOffsets[i], 0, 33, 38, 0, Math.abs(seed1) % GameMain.screenWidth,
						seed1 / Math.abs(seed1) * viewHeight / 2 - 20 + GameMain.screenHeight / 2
						+ seed1 % (GameMain.screenHeight / 2 - viewHeight / 2 + 1), 20);
			}
			else
			{
				GameMain.drawRegion(graphics, images[2], decorOffsets[i], 0, 40, 38, 0, Math.abs(seed1) % GameMain.screenWidth,
						seed1 / Math.abs(seed1) * viewHeight / 2 - 20 + GameMain.screenHeight / 2
						+ seed1 % (GameMain.screenHeight / 2 - viewHeight / 2 + 1), 20);
			}
		}
		graphics.setClip(mapOffsetX - 4, mapOffsetY - 4, viewWidth + 8, viewHeight + 8);
		for (int i = 0; i < viewWidth / 30 + 1; i++)
		{
			GameMain.drawRegion(graphics, images[1], 14, 0, 30, 4, 0, mapOffsetX + 30 * i - 4, mapOffsetY - 4, 20);
			GameMain.drawRegion(graphics, images[1], 14, 61, 30, 4, 0, mapOffsetX + 30 * i - 4, mapOffsetY + viewHeight, 20);
		}
		for (int i = 0; i < viewHeight / 37 + 1; i++)
		{
			GameMain.drawRegion(graphics, images[1], 0, 14, 4, 37, 0, mapOffsetX - 4, mapOffsetY + 37 * i - 4, 20);
			GameMain.drawRegion(graphics, images[1], 54, 14, 4, 37, 0, mapOffsetX + viewWidth, mapOffsetY + 37 * i - 4, 20);
		}
		GameMain.drawRegion(graphics, images[1], 0, 0, 14, 14, 0, mapOffsetX - 4, mapOffsetY - 4, 20);
		GameMain.drawRegion(graphics, images[1], 44, 0, 14, 14, 0, mapOffsetX + viewWidth - 10, mapOffsetY - 4, 20);
		GameMain.drawRegion(graphics, images[1], 0, 51, 14, 14, 0, mapOffsetX - 4, mapOffsetY + viewHeight - 10, 20);
		GameMain.drawRegion(graphics, images[1], 44, 51, 14, 14, 0, mapOffsetX + viewWidth - 10, mapOffsetY + viewHeight - 10, 20);
	}

	// occasional sparkle outside the map area
	private void drawSparkle(Graphics graphics)
	{
		// Runs only when the map is smaller than the screen in both directions.
		if (GameMain.screenHeight != viewHeight && GameMain.screenWidth != viewWidth)
		{
			if (sparkleTimer > 0)
			{
				sparkleTimer--;
				if (sparkleTimer == 3 || sparkleTimer == 1)
				{
					GameMain.drawRegion(graphics, GameMain.getImage("frame4"), 24, 0, 24, 24, 0, sparkleX - 12, sparkleY - 12, 20);
					return;
				}
				if (sparkleTimer == 2)
				{
					GameMain.drawRegion(graphics, GameMain.getImage("frame4"), 0, 0, 24, 24, 0, sparkleX - 12, sparkleY - 12, 20);
				}
			}
			else
			{
				// New countdowns range from 1 to 39, since nextInt() % 20 can be negative. An even
				// value places the sparkle in the top-left margin, an odd one in the bottom-right.
				sparkleTimer = GameMain.random.nextInt() % 20 + 20;
				if (sparkleTimer % 2 == 0)
				{
					sparkleX = GameMain.randomRange(0, GameMain.screenWidth / 2 - viewWidth / 2);
					sparkleY = GameMain.randomRange(0, GameMain.screenHeight / 2 - viewHeight / 2);
					return;
				}
				sparkleX = GameMain.randomRange(GameMain.screenWidth / 2 + viewWidth / 2, GameMain.screenWidth);
				sparkleY = GameMain.randomRange(GameMain.screenHeight / 2 + viewHeight / 2, GameMain.screenHeight);
			}
		}
	}

	// scrolls the cached map image and redraws only the newly exposed tiles
	private void drawTiles(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow)
	{
		// Nothing is drawn before renderFullMap has filled the back buffer.
		if (needsRedraw)
		{
			return;
		}
		if (cameraX != lastCameraX || cameraY != lastCameraY)
		{
			if (bgGraphics == null)
			{
				bgGraphics = bgImage.getGraphics();
				bgGraphics.setFont(GameMain.font);
			}
			// The old view is copied, then copied again inside the viewport shifted by the camera
			// change, so only a strip of new tiles needs drawing.
			bgGraphics.drawImage(backBufferImage, 0, 0, 20);
			bgGraphics.setClip(mapOffsetX, mapOffsetY, viewWidth, viewHeight);
			bgGraphics.drawImage(backBufferImage, lastCameraX - cameraX, lastCameraY - cameraY, 20);
			// Only the newly exposed columns or rows are drawn. After moving right from
			// lastCameraX 0 to 8 with a 320-pixel view, firstCol becomes 20, so columns 20 and 21
			// are drawn.
			if (cameraX != lastCameraX)
			{
				if (lastCameraX - cameraX > 0)
				{
					lastCol = lastCameraX / 16;
				}
				else
				{
					firstCol = (lastCameraX + viewWidth) / 16;
				}
				lastCameraX = cameraX;
			}
			if (cameraY != lastCameraY)
			{
				if (lastCameraY - cameraY > 0)
				{
					lastRow = lastCameraY / 16;
				}
				else
				{
					firstRow = (lastCameraY + viewHeight) / 16;
				}
				lastCameraY = cameraY;
			}
			for (int row = firstRow; row <= lastRow; row++)
			{
				if (row >= 0 && row < mapRows)
				{
					int y = row * 16 - cameraY;
					for (int col = firstCol; col <= lastCol; col++)
					{
						int x;
						if (col >= 0 && col < mapColumns && (x = col * 16 - cameraX) > -16 && x < viewWidth && y > -16
								&& y < viewHeight)
						{
							drawTile(bgGraphics, col, row, x + mapOffsetX, y + mapOffsetY);
						}
					}
				}
			}
			// Swapping makes the freshly drawn image the back buffer and keeps each Graphics
			// object paired with its own image.
			Image image = backBufferImage;
			backBufferImage = bgImage;
			bgImage = image;
			Graphics swapGraphics = backBufferGraphics;
			backBufferGraphics = bgGraphics;
			bgGraphics = swapGraphics;
		}
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		graphics.drawImage(backBufferImage, 0, 0, 20);
		drawSparkle(graphics);
	}

	/**
	 * Draws one cell's base, plus its upper graphic when flag 0x80 is clear. Tile set cells (low
	 * nibble below 15) use their MapTile; other cells draw graphic id byte 1 from a sheet or
	 * strip.
	 */
	private void drawTile(Graphics graphics, int col, int row, int x, int y)
	{
		int cell = (row * mapColumns + col) * 4;
		int tileSet;
		if ((tileSet = tileIndexMap[cell] & 0xf) < 15)
		{
			tileObjects[tileSet].draw(graphics, x, y, tileIndexMap[cell + 1], GameMain.tick);
		}
		else
		{
			graphics.setClip(x, y, 16, 16);
			int graphicId;
			if ((graphicId = tileIndexMap[cell + 1] & 0xff) < 255)
			{
				int frame;
				// Frames from 192 on come from the animFrames strips, 16 frames per strip.
				if ((frame = tileFrameStart[graphicId]) >= 192)
				{
					frame -= 192;
					graphics.drawImage(animFrames[frame / 16], x - 16 * (frame % 16), y, 20);
				}
				else
				{
					// Each sheet holds 64 tiles in an 8 by 8 grid. Frame 75 is sheet 1, tile 11,
					// column 3, row 1, so the sheet is drawn 48 pixels left and 16 up inside the
					// 16-pixel clip.
					graphics.drawImage(tileSheets[frame >> 6], x - 16 * (frame & 0x3f & 7), y - 16 * ((frame & 0x3f) >> 3), 20);
				}
			}
		}
		if ((tileIndexMap[cell + 3] & 0x80) == 0)
		{
			drawOverlayTile(graphics, col, row, x, y, GameMain.tick);
		}
	}

	/**
	 * Redraws the cells listed as animated over the cached background, so their frames follow the
	 * tick.
	 */
	private void drawAnimatedTiles(Graphics graphics)
	{
		int size = animatedTiles.size();
		for (int i = 0; i < size; i++)
		{
			byte[] coords;
			int y = (coords = (byte[]) animatedTiles.elementAt(i))[1] * 16 - cameraY;
			int x;
			if ((x = coords[0] * 16 - cameraX) > -16 && x < viewWidth && y > -16 && y < viewHeight)
			{
				drawTile(graphics, coords[0], coords[1], x + mapOffsetX, y + mapOffsetY);
			}
		}
	}

	/**
	 * Draws each visible part clipped to its width and height; byte 0 picks the Image from
	 * animImages.
	 */
	private void drawAnimParts(Graphics graphics)
	{
		for (int i = 0; i < animParts.length / 12; i++)
		{
			int base = i * 12;
			if (animParts[base + 10] != 0)
			{
				int x = (animParts[base + 4] & 0xff) + ((animParts[base + 5] & 0xff) << 8) - cameraX;
				int y = (animParts[base + 6] & 0xff) + ((animParts[base + 7] & 0xff) << 8) - cameraY;
				if (x > -(animParts[base + 8] & 0xff) && x < viewWidth && y > -(animParts[base + 9] & 0xff) && y < viewHeight)
				{
					graphics.setClip(x + mapOffsetX, y + mapOffsetY, animParts[base + 8] & 0xff, animParts[base + 9] & 0xff);
					Image image = (Image) animImages.elementAt(animParts[base]);
					graphics.drawImage(image, x + mapOffsetX, y + mapOffsetY, 20);
					graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				}
			}
		}
	}

	// upper graphics flagged to be drawn above the objects
	private void drawUpperLayer(Graphics graphics, int firstCol, int lastCol, int firstRow, int lastRow)
	{
		// Draws the upper graphics of cells flagged 0x80; this runs after the units, so these
		// graphics cover them.
		for (int row = firstRow; row < lastRow + 1; row++)
		{
			if (row >= 0 && row < mapRows)
			{
				int y = row * 16 - cameraY;
				for (int col = firstCol; col < lastCol + 1; col++)
				{
					int x;
					if (col >= 0 && col < mapColumns && (x = col * 16 - cameraX) > -16 && x < viewWidth && y > -16 && y < viewHeight
							&& (tileIndexMap[(row * mapColumns + col) * 4 + 3] & 0x80) > 0)
					{
						drawOverlayTile(graphics, col, row, x + mapOffsetX, y + mapOffsetY, GameMain.tick);
					}
				}
			}
		}
	}

	/**
	 * Draws the upper graphic held in byte 2, where 255 means none. With n extra frames it cycles
	 * through n + 1 frames, two ticks each; with 3 extra frames the frame is start + tick / 2 % 4.
	 */
	private void drawOverlayTile(Graphics graphics, int col, int row, int x, int y, int tick)
	{
		int cell = (row * mapColumns + col) * 4;
		int graphicId;
		if ((graphicId = tileIndexMap[cell + 2] & 0xff) == 255)
		{
			return;
		}
		graphics.setClip(x, y, 16, 16);
		if (tileFrameStart[graphicId] >= 192)
		{
			if (tileFrameCounts[graphicId] > 0)
			{
				int frame = tileFrameStart[graphicId] - 192 + tick / 2 % (tileFrameCounts[graphicId] + 1);
				graphics.drawImage(animFrames[frame / 16], x - 16 * (frame % 16), y, 20);
				return;
			}
			int frame = tileFrameStart[graphicId] - 192;
			graphics.drawImage(animFrames[frame / 16], x - 16 * (frame % 16), y, 20);
			return;
		}
		if (tileFrameCounts[graphicId] > 0)
		{
			int frame = tileFrameStart[graphicId] + tick / 2 % (tileFrameCounts[graphicId] + 1);
			graphics.drawImage(tileSheets[frame >> 6], x - 16 * (frame & 0x3f & 7), y - 16 * ((frame & 0x3f) >> 3), 20);
			return;
		}
		short frame = tileFrameStart[graphicId];
		graphics.drawImage(tileSheets[frame >> 6], x - 16 * (frame & 0x3f & 7), y - 16 * ((frame & 0x3f) >> 3), 20);
	}

	private void drawObject(Graphics graphics, BattleUnit unit, int x, int y)
	{
		if (unit.visible && unit.spriteKey != null)
		{
			// the high nibble of the tile set byte is the ground height
			int ground;
			if ((ground = tileIndexMap[(unit.tileX + unit.tileY * mapColumns) * 4] >> 4 & 0xf) > 11)
			{
				// Heights 12 to 15 stand for -3 to 0. With height 13, that is -2, the sprite base
				// is y + 18.
				ground -= 15;
			}
			int baseY = y + (16 - ground);
			ImageSprite body = BattleUnit.findSprite(unit.spriteKey);
			// The mount is drawn first and the body is raised by mountOffset above it. Both
			// sprites must be found, or neither is drawn.
			if (unit.mountSprite != null)
			{
				ImageSprite mount = BattleUnit.findSprite(unit.mountSprite);
				if (body != null && mount != null)
				{
					mount.draw(graphics, unit, x, baseY, GameMain.tick);
					body.draw(graphics, unit, x, baseY - unit.mountOffset, GameMain.tick);
				}
			}
			else if (body != null)
			{
				body.draw(graphics, unit, x, baseY - unit.mountOffset, GameMain.tick);
			}
			ImageSprite emote;
			if (unit.emote != null && (emote = BattleUnit.findSprite(unit.emote)) != null)
			{
				// emoteDir 127 makes the emote follow the unit's facing. The emote sits above the
				// head, one text line higher when names are shown.
				byte frame = unit.emoteDir == 127 ? unit.facing : unit.emoteDir;
				int emoteX = x + unit.emoteOffset;
				if (GameMain.labelMode < 2)
				{
					emote.draw(graphics, emoteX, baseY - unit.height - GameMain.fontHeight - 2, frame, GameMain.tick);
					return;
				}
				emote.draw(graphics, emoteX, baseY - unit.height, frame, GameMain.tick);
			}
		}
	}

	/**
	 * Draws a unit's name with a one-pixel shadow in colour 0. Units from id 1000 always use
	 * names[0]; others use labelMode, falling back to 0 when it is out of range.
	 */
	private void drawName(Graphics graphics, BattleUnit unit, int x, int y)
	{
		int ground;
		if ((ground = tileIndexMap[(unit.tileX + unit.tileY * mapColumns) * 4] >> 4 & 0xf) > 11)
		{
			ground -= 15;
		}
		byte mode;
		if ((mode = unit.id < 1000 ? GameMain.labelMode : (byte) 0) < 0 || mode >= 2)
		{
			mode = 0;
		}
		if (unit.names.length <= mode)
		{
			return;
		}
		int nameY = y - unit.mountOffset;
		if (unit.names[mode] != null)
		{
			int baseY = nameY + (18 - ground);
			int centerX = x + 8;
			int textY = baseY - unit.height - GameMain.fontHeight;
			int halfWidth = GameMain.font.stringWidth(unit.names[mode]) / 2;
			// keep the name inside the screen or inside the map
			if (GameMain.screenWidth > mapColumns * 16)
			{
				if (centerX + halfWidth > GameMain.screenWidth)
				{
					centerX = GameMain.screenWidth - halfWidth;
				}
				if (centerX - halfWidth < 0)
				{
					centerX = halfWidth;
				}
			}
			else
			{
				if (centerX + halfWidth > mapColumns * 16 - cameraX)
				{
					centerX = mapColumns * 16 - halfWidth - cameraX;
				}
				if (centerX - halfWidth < -cameraX)
				{
					centerX = halfWidth - cameraX;
				}
			}
			GameMain.drawText(graphics, centerX + 1, textY + 1, unit.names[mode], 0, 17);
			GameMain.drawText(graphics, centerX, textY, unit.names[mode], unit.nameColors[mode], 17);
		}
	}

	/**
	 * Parses the map and resets per-map state. Walking is re-enabled unless stopped, the walk
	 * repeat and battle counter are cleared, input is unblocked, and a fresh transition screen
	 * replaces the old one.
	 */
	private void loadMap(byte[] data)
	{
		parseMapFile(data);
		if (moveState != -4)
		{
			moveState = 0;
		}
		waitTimer = -1;
		GameMain.gameState.selected = null;
		battleCounter = 0;
		GameMain.busy = false;
		noTeleportList = null;
		GameMain.gameState.screens.removeElement(TransitionScreen.instance);
		GameMain.gameState.screens.addElement(new TransitionScreen(0));
	}

	// one half-tile step towards the target position
	private byte stepObject(BattleUnit unit)
	{
		// Moves one half tile, x before y, staying within the map, and sets the matching facing:
		// left 5, right 7, up 3, down 1. Always returns 2.
		if (unit.targetX < unit.posX)
		{
			if (unit.posX > 0)
			{
				unit.posX--;
				unit.tileX = unit.posX / 2;
				unit.facing = 5;
			}
		}
		else if (unit.targetX > unit.posX)
		{
			if (unit.posX < (mapColumns - 1) * 2)
			{
				unit.posX++;
				unit.tileX = unit.posX / 2;
				unit.facing = 7;
			}
		}
		else if (unit.targetY < unit.posY)
		{
			if (unit.posY > 0)
			{
				unit.posY--;
				unit.tileY = unit.posY / 2;
				unit.facing = 3;
			}
		}
		else if (unit.targetY > unit.posY && unit.posY < (mapRows - 1) * 2)
		{
			unit.posY++;
			unit.tileY = unit.posY / 2;
			unit.facing = 1;
		}
		return 2;
	}

	/**
	 * Snaps a unit to a tile with position and target equal, so it stands still, and clears a
	 * pending path.
	 */
	private static byte placeObject(BattleUnit unit, int tileX, int tileY)
	{
		unit.tileX = tileX;
		unit.tileY = tileY;
		unit.targetX = tileX * 2;
		unit.targetY = tileY * 2;
		unit.posX = unit.targetX;
		unit.posY = unit.targetY;
		if (unit.path != null)
		{
			unit.path = "";
		}
		return 1;
	}

	/**
	 * Removes only the first unit in the list with this id.
	 */
	private void removeObject(int id)
	{
		for (int i = 0; i < objects.size(); i++)
		{
			BattleUnit unit;
			if ((unit = (BattleUnit) objects.elementAt(i)).id == id)
			{
				objects.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Clamps the camera to the map. With 30 columns (480 pixels) and a 320-pixel view, cameraX
	 * stays between 0 and 160; a map no wider than the view keeps cameraX at 0.
	 */
	private void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
		if (cameraX < 0)
		{
			cameraX = 0;
		}
		else if (cameraX > mapColumns * 16 - viewWidth)
		{
			cameraX = mapColumns * 16 - viewWidth;
		}
		if (cameraY < 0)
		{
			cameraY = 0;
		}
		else if (cameraY > mapRows * 16 - viewHeight)
		{
			cameraY = mapRows * 16 - viewHeight;
		}
	}

	/**
	 * Centres on the unit's tile and redraws the whole view. It then records the camera, so
	 * drawTiles does not scroll the new image.
	 */
	private void centerOn(BattleUnit unit)
	{
		setCamera(unit.tileX * 16 - viewWidth / 2, unit.tileY * 16 - viewHeight / 2);
		renderFullMap(cameraX, cameraY);
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	/**
	 * Searches from the end, so with duplicate ids the last match in the list is found, while
	 * removeObject removes the first.
	 */
	private BattleUnit findObject(int id)
	{
		for (int i = objects.size() - 1; i >= 0; i--)
		{
			BattleUnit unit;
			if ((unit = (BattleUnit) objects.elementAt(i)).id == id)
			{
				return unit;
			}
		}
		return null;
	}

	private boolean isInMap(int x, int y)
	{
		return tileIndexMap != null && x >= 0 && x < mapColumns && y >= 0 && y < mapRows;
	}

	/**
	 * x and y are in half tiles, and the check passes when both are even or either is 2 or less.
	 * The first unit from id 1000 on that tile is used, as for a tap in handleObjectTap.
	 */
	public final boolean interactAt(int x, int y)
	{
		if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
		{
			for (int i = 0; i < objects.size(); i++)
			{
				BattleUnit unit;
				if ((unit = (BattleUnit) objects.elementAt(i)).tileX == x / 2 && unit.tileY == y / 2 && unit.id >= 1000)
				{
					String message = unit.getMessage();
					GameMain.touchPoint = null;
					waitTimer = -1;
					if (message != null)
					{
						if (GameMain.gameState.screens.size() == 0)
						{
							GameMain.messages.addElement(message);
						}
					}
					else
					{
						GameMain.busy = true;
						GameMain.sendCommand("o 1 " + unit.id);
						GameMain.timeout = 60;
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}

	// id of the region at the given half-tile position that fits the walking direction, 0 if none
	public final int regionIdAt(int x, int y, int action)
	{
		// Ids 1001 to 3999 apply in any direction. Ids 4000 to 19999 apply only when walking their
		// way: 5000-5999 up (1), 6000-7999 down (6), 8000-11999 left (2), 12000-19999 right (5).
		// Ids 4000-4999, ids of 1000 and below, and ids from 20000 up give 0.
		if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
		{
			int tileX = x / 2;
			int tileY = y / 2;
			for (int i = 0; i < hitRegions.length / 4; i++)
			{
				if (hitRegions[i * 4] == tileX && hitRegions[i * 4 + 1] == tileY)
				{
					short regionId;
					if ((regionId = (short) ((hitRegions[i * 4 + 2] & 0xff) + ((hitRegions[i * 4 + 3] & 0xff) << 8))) > 1000
							&& regionId < 4000)
					{
						return regionId;
					}
					if (regionId >= 4000 && regionId < 20000)
					{
						if (action == 5 && regionId >= 12000)
						{
							return regionId;
						}
						if (action == 2 && regionId >= 8000 && regionId < 12000)
						{
							return regionId;
						}
						if (action == 6 && regionId >= 6000 && regionId < 8000)
						{
							return regionId;
						}
						if (action == 1 && regionId >= 5000 && regionId < 6000)
						{
							return regionId;
						}
					}
				}
			}
			return 0;
		}
		return 0;
	}

	private String regionNameAt(int x, int y)
	{
		if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
		{
			int tileX = x / 2;
			int tileY = y / 2;
			if (regionNames == null)
			{
				return null;
			}
			for (int i = 0; i < hitRegions.length / 4; i++)
			{
				if (hitRegions[i * 4] == tileX && hitRegions[i * 4 + 1] == tileY)
				{
					int regionId = (hitRegions[i * 4 + 2] & 0xff) + ((hitRegions[i * 4 + 3] & 0xff) << 8);
					// No name is shown while the player faces opposite the region's direction:
					// facing 0-1 (down) with a 5000-range id, 2-3 with 6000, 4-5 with 12000, 6-7
					// with 8000. The name key is the id / 100, so region 5123 uses key 51.
					if (playerObject.facing / 2 == 0 && regionId / 1000 == 5 || playerObject.facing / 2 == 1 && regionId / 1000 == 6
							|| playerObject.facing / 2 == 2 && regionId / 1000 == 12
							|| playerObject.facing / 2 == 3 && regionId / 1000 == 8)
					{
						return null;
					}
					for (int j = 0; j < regionNames.size(); j += 2)
					{
						if (regionNames.elementAt(j).equals(new Integer(regionId / 100)))
						{
							return (String) regionNames.elementAt(j + 1);
						}
					}
					return null;
				}
			}
			return null;
		}
		return null;
	}

	// data

	// values below 127 take one byte, 127 introduces a little-endian 16-bit value
	private int readInt(byte[] data, int pos)
	{
		// For example, 7F 2C 01 reads 0x012C = 300 and advances three bytes. Any other byte is
		// returned as a Java signed byte, so 0x80 to 0xFF give -128 to -1.
		if (data[pos] == 127)
		{
			readPos = pos + 3;
			return ((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff);
		}
		if (data[pos] < 127)
		{
			readPos = pos + 1;
			return data[pos];
		}
		return -1;
	}

	/**
	 * The first byte is 128 plus a count n. The next n - 1 bytes are decoded as UTF-8 and one more
	 * byte is skipped, so a prefix of 0x84 reads three bytes of text and moves readPos on by five.
	 * On any error it returns an empty string and leaves readPos unchanged.
	 */
	private String readString(byte[] data, int pos)
	{
		try
		{
			int length;
			byte[] bytes = new byte[(length = (data[pos] & 0xff) - 128) - 1];
			System.arraycopy(data, pos + 1, bytes, 0, length - 1);
			readPos = pos + length + 1;
			return new String(bytes, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The index wraps modulo 8, so 9 gives the same colour as 1.
	 */
	private static int colorForIndex(int colorIndex)
	{
		int[] colorArr = {16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
		return colorArr[colorIndex % colorArr.length];
	}

	/**
	 * Selection sort of the units by their posY value.
	 * @param units
	 */
	private static void sortByY(Vector units)
	{
		// Ascending order puts units further down the map later in the list. paint therefore draws
		// them over the units behind, and handleObjectTap finds them first by scanning from the
		// end.
		int n = units.size();
		for (int i = 0; i < n - 1; i++)
		{
			int index = i;
			BattleUnit sortItem = (BattleUnit)units.elementAt(index);
			for (int j = i + 1; j < n; j++)
			{
				BattleUnit item = (BattleUnit)units.elementAt(j);
				if (sortItem.posY > item.posY)
				{
					sortItem = item;
					index = j;
				}
			}
			if (i != index)
			{
				BattleUnit displaced = (BattleUnit)units.elementAt(i);
				units.setElementAt(sortItem, i);
				units.setElementAt(displaced, index);
			}
		}
	}

	/**
	 * Copies the block that follows a big-endian length at offset - 4, plus four trailing bytes.
	 * @param source
	 * @param offset
	 * @return
	 */
	public static byte[] extractBlock(byte[] source, int offset)
	{
		int length = (0xff & source[offset - 4]) << 24 | (0xff & source[offset - 3]) << 16 | (0xff & source[offset - 2]) << 8
				| 0xff & source[offset - 1];
		// The result is also left in the static decodedBytes. Called from loadImages with offset
		// 37, it reads the length at bytes 33 to 36 and returns four leading bytes plus that many
		// data bytes.
		decodedBytes = new byte[length + 4];
		System.arraycopy(source, offset, decodedBytes, 0, decodedBytes.length);
		return decodedBytes;
	}

	/**
	 * Reads a resource whose first four bytes hold the total length including the header.
	 * @param resPath
	 * @return
	 */
	public static byte[] loadStreamResource(String resPath)
	{
		byte[] resource = null;
		try
		{
			// Any failure, including a missing resource, is swallowed and null is returned, so
			// loadImages keeps the base sheet.
			DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(resPath));
			byte[] header = new byte[4];
			for (int i = 0; i < 4; i++)
			{
				header[i] = stream.readByte();
			}
			int length = (header[0] & 0xff) << 24 | (header[1] & 0xff) << 16 | (header[2] & 0xff) << 8 | header[3] & 0xff;
			resource = new byte[length - 4];
			stream.readFully(resource);
			stream.close();
		}
		catch (Exception e)
		{
		}
		return resource;
	}

	/**
	 * Builds the standard reflected CRC-32 table for polynomial 0xEDB88320, each entry being a
	 * byte value shifted through eight rounds.
	 */
	private static void buildCrcTable()
	{
		crcTable = new int[256];

		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				if ((c & 1) == 1) c = 0xEDB88320 ^ (c >>> 1);
				else c >>>= 1;
			}
			crcTable[n] = c;
		}
	}

	/**
	 * Starts the register at all ones and does one table lookup per byte. Masking with 0xFF after
	 * the XOR makes negative Java bytes index correctly. crc32 inverts the result, giving the
	 * usual CRC-32, for example 0xCBF43926 for the ASCII text 123456789.
	 */
	private static int crcRaw(byte[] data, int offset, int len)
	{
		int c = 0xFFFFFFFF;

		if (crcTable == null) buildCrcTable();

		for (int n = offset; n < offset+len; n++)
		{
			c = crcTable[(c ^ data[n]) & 0xFF] ^ (c >>> 8);
		}
		return c;
	}

	private static int crc32(byte[] data, int offset, int len)
	{
		return ~crcRaw(data, offset, len);
	}
}
