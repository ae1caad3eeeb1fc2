/*
 * Draws full-screen transition effects and a map-loading screen, one frame per paint call. The
 * constructor fixes the effect type. Paint draws the frame for the current animStep, advances it,
 * and removes the screen from GameMain.gameState.screens once the effect ends. Types 1, 100 and 0
 * chain: type 1 closes to black and pushes a type 100 loader, and the loader's timeout pushes a
 * type 0 opener. Static fields carry state across instances: popup is built by type 1, drawn by
 * type 100 and cleared by type 0, and progressVisible tells type 0 to repeat the loader's bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TransitionScreen implements Drawable {
	public int transitionType = 5;
	/**
	 * Set to the most recently constructed screen.
	 */
	public static TransitionScreen instance;
	/**
	 * Set by every type 100 frame, then read and cleared by the first frame of a type 0 screen.
	 */
	public static boolean progressVisible = false;
	
	/**
	 * Strip geometry for types 2 to 7: strips of stripSize pixels grow or shrink by stepSize per
	 * frame, and the effect ends once animStep reaches maxFrames.
	 */
	public int stripSize = 60;
	public int stepSize = 12;
	public int maxFrames = 5;
	/**
	 * Frame counter, advanced at the end of every paint, so the first paint of a new screen sees
	 * 0.
	 */
	public int animStep;
	/**
	 * Counts type 100 frames toward the loading timeout.
	 */
	public int loadTicks = 0;
	public static PopupMenu popup;
	/**
	 * True while a closing strip effect (type 3, 5 or 7) runs, and reset when it finishes.
	 */
	public static boolean transitioning = false;
	public static int opponentId;
	
	/**
	 * Each code is a sprite family times ten plus a suffix digit: 0 means no suffix, 1 to 9 map to
	 * 'a' to 'i'. Keep the list ascending by code / 10 for the merge below.
	 */
	public int[] spriteCodes = new int[]{
			1011, 1021, 1033, 1053, 1051, 
			1061, 1071, 1080, 1100, 1112, 
			1123, 1142, 1152, 1162, 1171, 
			1172, 1192, 1212, 1222, 1232, 
			1243, 1251, 1290, 1300, 1400,
			1410, 1562, 1580, 1590, 1600, 
			1610, 1620, 1630, 1652, 1672, 
			1680, 1700, 1720, 1732, 1772,
			1780, 1790, 1810, 2370, 2380, 
			2391, 2400, 2410, 2420, 2430, 
			2440, 2450, 2460, 2470, 2480,
			2490, 2500, 2510, 2520, 2530,
			2540, 2550, 2560, 3010, 3020,
			3030, 3050, 3070, 3100, 20530
	};
	public String spriteKey;
	/**
	 * Ints parsed from the even-index entries of BattleUnit.codeEntries, sorted ascending.
	 */
	public int[] sortedPrefixes;
	/**
	 * Codes from spriteCodes whose prefix appears in sortedPrefixes; only the first count slots
	 * are filled.
	 */
	public int[] codesForPrefix;
	
	/**
	 * Only type 100 does setup work here: it picks spriteKey for the loader from the prefixes in
	 * BattleUnit.codeEntries.
	 */
	public TransitionScreen(int type) {
		instance = this;
		transitionType = type;
		animStep = 0;
		loadTicks = 0;
		if (type == 100) {
			int count = 0;
			
			if (BattleUnit.codeEntries.size() > 0) {
				// Entries come in pairs and only the first of each pair is read, so the array
				// holds half the vector's size.
				sortedPrefixes = new int[BattleUnit.codeEntries.size() / 2];

				for (int i = 0; i < BattleUnit.codeEntries.size(); i += 2) {
					sortedPrefixes[i / 2] = Integer.parseInt((String)BattleUnit.codeEntries.elementAt(i));
				}

				// selection sort, ascending
				int length = sortedPrefixes.length;
				for (int i = 0; i < length - 1; i++) {
		            int min = i;
		            int minIndex = i;
		            int minValue = sortedPrefixes[min];
		            for (int j = i + 1; j < length; j++) {
		                int value = sortedPrefixes[j];
		                if (minValue > value) {
		                    minValue = value;
		                    minIndex = j;
		                }
		            }
		            if (min != minIndex) {
		            	int tmp = sortedPrefixes[min];
		            	sortedPrefixes[min] = sortedPrefixes[minIndex];
		            	sortedPrefixes[minIndex] = tmp;
		            }
		        }
				
				codesForPrefix = new int[sortedPrefixes.length + 4];
				int k = 0;
				// Merge walk over two ascending lists: a code whose prefix (code / 10) is past the
				// current prefix moves k on and retries the same code via i--. This needs
				// spriteCodes ascending by code / 10 and sortedPrefixes sorted above.
				for (int i = 0; i < spriteCodes.length; i++) {
					// Example: prefixes {105, 108} match 1053 and 1051, skip 1061 after k moves to
					// 108, match 1080, and then 1100 pushes k past the end, so the loop stops with
					// count 3.
					if (spriteCodes[i] / 10 <= sortedPrefixes[k]) {
						if (spriteCodes[i] / 10 == sortedPrefixes[k]) {
							codesForPrefix[count++] = spriteCodes[i];
						}
					} else {
						i--;
						k++;
					}
					
					if (k >= sortedPrefixes.length) {
						break;
					}
				}

			}
			
			
			if(count > 0) {
				int index = GameMain.randomRange(0, count);
				int code;
				// Builds the sprite key from the chosen entry, e.g. 1033 gives "103c" and 1080
				// gives "108".
				if((code = codesForPrefix[index]) % 10 != 0) {
					spriteKey = (code / 10) + "" + (char)('a'+((code % 10)-1));
				} else {
					spriteKey = (code / 10) + "";
				}
			} else {
				// With no matched codes, the sprite key alternates between two fixed values by
				// frame parity.
				if(GameMain.tick % 2 == 0) {
					spriteKey = "54";
				} else {
					spriteKey = "53";
				}
			}
		}
	}

	public void paint(Graphics g) {
		// Each frame starts with a full-screen clip and black, the colour every strip effect fills
		// with.
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		g.setColor(0);
		switch (transitionType) {
			case 0:
				// Opens from black: a black frame, then frames tou7, tou5 and tou3, and on the
				// fifth paint the screen removes itself and drops the shared popup.
				if (animStep == 0) {
					g.setColor(0);
					g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
					
					// Repeats the loader's bar, filled to full width, if a type 100 screen has
					// painted since the flag was last cleared.
					if (progressVisible) {
						g.setColor(0xffffff);
						g.drawRoundRect(30, GameMain.screenHeight - 20, GameMain.screenWidth - 60, 5, 5, 5);
						
						g.setColor(0xff0000);
						g.fillRoundRect(31, GameMain.screenHeight - 19, GameMain.screenWidth - 61, 4, 5, 5);
					}	
					progressVisible = false;
				} else if (animStep == 1) {
					GameMain.textParser.drawFrame(g, "tou7", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
				} else if (animStep == 2) {
					GameMain.textParser.drawFrame(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
				} else if (animStep == 3) {
					GameMain.textParser.drawFrame(g, "tou3", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
				} else {
					GameMain.gameState.screens.removeElement(this);
					popup = null;
				}
				break;
			case 1:
				// Closes in the reverse order. On the fourth paint it blacks out, swaps itself for
				// a type 100 loader, and builds a popup only when text entries exist and
				// gameState.pending is empty.
				if (animStep == 0) {
					GameMain.textParser.drawFrame(g, "tou3", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
				} else if (animStep == 1) {
					GameMain.textParser.drawFrame(g, "tou5", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
				} else if (animStep == 2) {
					GameMain.textParser.drawFrame(g, "tou7", 0, 0, GameMain.screenWidth, GameMain.screenHeight);
				} else {
					g.setColor(0);
					g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
					GameMain.gameState.screens.removeElement(this);
					GameMain.gameState.screens.addElement(new TransitionScreen(100));
					
					int size;
					if ((size = GameMain.textParser.entries.size()) > 0
						&& GameMain.gameState.pending.size() == 0) {
						popup = new PopupMenu();
						// GameMain.tick % size picks the entry, so the choice follows the frame
						// counter.
						popup.layoutText((String)GameMain.textParser.entries.elementAt(GameMain.tick % size), '0', 100);
					}
				}
				break;
			case 2:
				// There are screen width / stripSize + 1 columns, e.g. 240 / 60 + 1 = 5. Column i
				// shifts right by (animStep - i) * stepSize and shrinks by the same amount, with
				// width clamped at 0. At animStep 2, column 0 sits at x 24 with width 36.
				for (int i = 0; i < GameMain.screenWidth / stripSize + 1; i++) {
					g.fillRect(
							(i * stripSize + (animStep - i) * stepSize),
							0,
							stripSize - (animStep - i) * stepSize < 0 ? 0 : stripSize
									- (animStep - i) * stepSize, GameMain.screenHeight);
				}
				if (animStep >= maxFrames) {
					GameMain.gameState.screens.removeElement(this);
				}
				break;
			case 3:
				transitioning = true;
				for (int i = 0; i < GameMain.screenWidth / stripSize + 1; i++) {
					// Column i starts one frame after column i - 1 and grows by stepSize up to
					// stripSize. At animStep 3 the widths are 36, 24 and 12, and later columns are
					// skipped.
					if (animStep - i > 0)
						g.fillRect(
								i * stripSize,
								0,
								(animStep - i) * stepSize < stripSize ? (animStep - i)
										* stepSize
										: stripSize, GameMain.screenHeight);
				}
				// On finishing, it clears transitioning and inserts "<r>rombat" at index 0 of
				// GameMain.messages, ahead of anything already queued.
				if (animStep >= maxFrames) {
					transitioning = false;
					GameMain.messages.insertElementAt("<r>rombat",0);
					GameMain.gameState.screens.removeElement(this);
				}
				break;
			case 4:
				// Same as type 2, with rows instead of columns.
				for (int i = 0; i < GameMain.screenHeight / stripSize + 1; i++) {
					g.fillRect(
							0,
							i * stripSize + (animStep - i) * stepSize,
							GameMain.screenWidth,
							stripSize - (animStep - i) * stepSize < 0 ? 0 : stripSize
									- (animStep - i) * stepSize);
				}
				if (animStep >= maxFrames) {
					GameMain.gameState.screens.removeElement(this);
				}
				break;
			case 5:
				transitioning = true;
				// Same as type 3, with rows instead of columns.
				for (int i = 0; i < GameMain.screenHeight / stripSize + 1; i++) {
					if (animStep - i > 0)
						g.fillRect(0,
								i * stripSize,
								GameMain.screenWidth,
								(animStep - i) * stepSize < stripSize ? (animStep - i)
										* stepSize
										: stripSize);
				}
				if (animStep >= maxFrames){
					transitioning = false;
					GameMain.messages.insertElementAt("<r>rombat",0);
					GameMain.gameState.screens.removeElement(this);
				}
				break;
			case 6:
				// Rows pair up around the middle, with height / stripSize / 2 + 1 pairs. With
				// height 320, animStep 1 and i 0, d = 12: the upper rectangle is at y 160 and the
				// lower at y 172, both 48 high. Once d exceeds stripSize, both heights clamp to 0.
				for (int i = 0; i < GameMain.screenHeight / stripSize / 2 + 1; i++) {
					g.fillRect(
							0,
							(GameMain.screenHeight / 2) - i * stripSize
									+ (animStep - i) * stepSize
									- (stripSize -(stripSize - (animStep - i) * stepSize < 0 ? 0 : stripSize
									- (animStep - i) * stepSize)),
							GameMain.screenWidth,
							stripSize - (animStep - i) * stepSize < 0 ? 0 : stripSize
									- (animStep - i) * stepSize);
					g.fillRect(
							0,
							(GameMain.screenHeight / 2) + i * stripSize
									+ (animStep - i) * stepSize,
							GameMain.screenWidth,
							stripSize - (animStep - i) * stepSize < 0 ? 0 : stripSize
									- (animStep - i) * stepSize);
				}
				if (animStep >= maxFrames) {
					GameMain.gameState.screens.removeElement(this);
				}
				break;
			case 7:
				transitioning = true;
				for (int i = 0; i < GameMain.screenHeight / stripSize / 2 + 1; i++) {
					// The upper rectangle grows upward from H/2 - i * stripSize and the lower one
					// grows downward from H/2 + i * stripSize, both min(d, stripSize) high. With
					// height 320 and animStep 2, pair 0 covers y 136 to 184.
					if ((animStep - i) * stepSize > 0) {
						g.fillRect(
								0,
								(GameMain.screenHeight / 2) - i * stripSize
								- (stripSize -(stripSize - (animStep - i) * stepSize < 0 ? 0 : stripSize - (animStep - i) * stepSize)),
								GameMain.screenWidth, (animStep - i)
										* stepSize < stripSize ? (animStep - i)
										* stepSize
										: stripSize);
						g.fillRect(
								0,
								(GameMain.screenHeight / 2) + i * stripSize
										,
								GameMain.screenWidth, (animStep - i)
										* stepSize < stripSize ? (animStep - i)
										* stepSize
										: stripSize);
					}
				}
				// Ends the same way as types 3 and 5.
				if (animStep >= maxFrames) {
					transitioning = false;
					GameMain.messages.insertElementAt("<r>rombat",0);
					GameMain.gameState.screens.removeElement(this);
				}
				break;
			case 100: 
				// Counts paints, not time. On the 201st frame the loader gives up: it queues a
				// failure message, clears GameMain.busy, hands over to a type 0 opener and sets
				// GameMain.timeout to -1, yet this frame still draws in full.
				loadTicks++;
				if(loadTicks > 200) {
					GameMain.messages.addElement("<smg>切换地图未成功，请再次尝试。");
					GameMain.busy = false;
					GameMain.gameState.screens.removeElement(this);
					GameMain.gameState.screens.addElement(new TransitionScreen(0));
					GameMain.timeout = -1;
				}
				
				g.setColor(0);
				g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				g.setColor(0xffffff);
				
				g.drawRect(0, 0, GameMain.screenWidth - 2, GameMain.screenHeight - 2);
				
				if (popup != null) {
					int offset = 0;
					// Centres the popup text vertically; the rounded box is 120 wide and adds 10
					// pixels of margin above and below.
					int baseY = (GameMain.screenHeight - popup.totalHeight) / 2;
					
					g.setColor(0xffffff);
					g.drawRoundRect(GameMain.screenWidth / 2 - 60, baseY - 10, 120,
							popup.totalHeight + 20, 10, 10);
					
					// Lines stack by each item's own height, and null entries are skipped without
					// taking space.
					for (int j = 0; j < popup.lines.size(); j++) {
						MenuItem item;
						if ((item = (MenuItem) popup.lines.elementAt(j)) != null) {
							item.draw(g, 0,
									GameMain.screenWidth / 2 - 50, baseY + offset, false);
							offset += item.height;
						}
					}	
				}
				
				// Caps the step at 14 before drawing; animStep then reaches 15 and is pulled back
				// here on every later frame.
				if (animStep >= 15) {
					animStep = 14;
				}
				
				g.setColor(0xffffff);
				g.drawRoundRect(30, GameMain.screenHeight - 20, GameMain.screenWidth - 60, 5, 5, 5);
				
				g.setColor(0xff0000);
				// Example: a screen width of 240 gives 12 pixels per step, so the fill reaches at
				// most 168 of the 180-pixel outline.
				g.fillRoundRect(31, GameMain.screenHeight - 19, ((GameMain.screenWidth - 60) / 15) * animStep, 4, 5, 5);
				// Makes the next type 0 screen redraw the bar at full width.
				progressVisible = true;
				
				ImageSprite is;
				// Draws nothing when no sprite matches spriteKey.
				if ((is = BattleUnit.findSprite(spriteKey)) != null) {
					is.draw(g, (GameMain.screenWidth / 2 - 50), GameMain.screenHeight - 20, 5,
							GameMain.tick);
				}
				
				// Restores a full-screen clip so the label is not cut by any clip set during the
				// sprite draw.
				g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
				g.setColor(0xffffff);
				// The label is its first five characters plus 0 to 5 of its six dots, chosen by
				// tick % 6, which animates the ellipsis; anchor 20 is TOP | LEFT.
				g.drawString("装载地图中......".substring(0, 5 + GameMain.tick % 6),
						GameMain.screenWidth / 2 - 20, GameMain.screenHeight - 55, 20);
				
				break;
		}
		// Advances after every type, including after the screen has removed itself.
		animStep++;
	}
	
	/**
	 * Input hooks from Drawable: no pointer handling, no message processing, and key values are
	 * returned as given.
	 */
	public int[] handlePointer(int[] idList) {
		return null;
	}
	
	public byte processMessages(Vector list) {
		return 0;
	}
	
	public int handleKey(int value) {
		return value;
	}
}
