/*
 * Runs one turn-based battle screen. Event strings are fed through getMode into applyCommand,
 * which builds the combatant list, queues BattleCommand objects in pendingActions and opens or
 * closes the action menu. draw is called once per frame: it paints the field, advances every
 * pending command through runAction (which spawns BattleEffect objects into effects), animates
 * health bars, and paints the menu, countdown and soft keys. handleKey and handlePointer share the
 * menuIndex, actionMode, selectedIndex, pendingCommand and petMenuOpen fields to walk the player
 * through menu choice, target choice and the command finally passed to GameCanvas.sendCommand. The
 * constructor must run first, because it sets the static grid fields that computePosition relies
 * on.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面
 */
public final class BattleScreen implements MenuScreen {

	/**
	 * Seconds-style counter shown at the bottom of the screen. It is reset to 25 when a round
	 * starts or the delayed menu appears, and set to -1 by "<r>act" to hide it. draw lowers it
	 * once every 10 frames, so 25 lasts about 250 frames.
	 */
	public int countdown = 25;

	/**
	 * Logical field size used for grid cells and effect placement. The constructor copies it from
	 * GameCanvas and caps it at 240 by 320, so it can be smaller than the canvas.
	 */
	public int screenWidth;

	public int screenHeight;

	/** * 我的id
	 */
	public int playerId;

	/** * 战场上出现的人,精灵,宠物
	 */
	public Vector combatants;

	/** * 战场背景图
	 */
	public Image background;

	/**
	 * This and combatRound are only read when "<r>combat" copies them into the replacement screen.
	 */
	public int combatLevel;

	public int combatRound;

	/** * 战斗指令队列
	 */
	public Vector pendingActions;

	/** * 动画效果队列
	 */
	public Vector effects;
	
	/**
	 * Loaded in the constructor and drawn at width / 2 - 52 while auto battle is on; handlePointer
	 * hit-tests the same 104 by 13 box to toggle auto battle off.
	 */
	public Image autoBattleIcon;

	/** * 当前选中的菜单按钮,-1 为不显示菜单
	 */
	public byte menuIndex = -1;

	/** * 是否展开宠物选单
	 */
	public boolean petMenuOpen;

	/** * 人操作模式
	 */
	public byte actionMode;

	/**
	 * When false, draw skips the health-bar update for every combatant that is not animating. It
	 * is set true whenever the menu or target selection is shown.
	 */
	public boolean needsRedraw;

	/** * 人精灵选中后,向服务器发的指令串
	 */
	public String pendingCommand;

	/** * 人操作选中的目标
	 */
	public byte selectedIndex;

	/** * 战斗第一回合,不显示震动
	 */
	public boolean firstRound = true;

	public static boolean autoBattleStarted = false;

	/** * 战斗结束
	 */
	public boolean fightEnded;
	
	/** * 战斗中选人物用的坐标
	 */
	public static int gridOriginX;
	public static int gridOriginY;
	/**
	 * Each cell is a twenty-second of screenWidth and a twenty-sixth of screenHeight; the origin
	 * centres the 22 by 26 grid on the canvas.
	 */
	public static int cellWidth;
	public static int cellHeight;

	/**
	 * Set by "<r>ownpet". A value of 0 or below means no pet, so togglePetMenu never opens the pet
	 * menu; draw always shows bars for this id.
	 */
	public int ownPetId;

	/**
	 * Filled from "<r>skill" starting at index 9; null when nothing follows the tag, which makes
	 * the skill button show a popup instead.
	 */
	public String skillName;

	/**
	 * Filled from "<r>item" starting at index 8; null when the event is shorter than 9 characters.
	 */
	public String itemName;

	/**
	 * Filled from "<r>pets" starting right after the tag at index 7, with no separator.
	 */
	public String petSkillName;

	/** * 回合结束后,显示菜单前等待的帧数
	 */
	public byte delayFrames;

	/**
	 * 右侧功能按钮的显示名称 [功能][0] = 人物,[1] = 宠物
	 */
	public String[][] menuLabels = { { "普通攻击", "宠物攻击" }, { "使用技能", "宠物技能" }, { "使用物品" }, { "进入自动战斗" }, { "逃跑" } };

	/**
	 * At round end (command type '9') every element at an even index is joined into the "eft "
	 * reply sent to the server.
	 */
	public static Vector eventLog = new Vector(40);

	/**
	 * Turns a key code into menu, targeting or direct commands. Every path returns -1000.
	 */
	public final int handleKey(int direction) {

		switch (direction) {

		case -1000: {
			return -1000;
		}

		// Key code 42 asks for a mode change, but only while the battle action queue is empty.
		case 42: {
			if (GameCanvas.battle.actionQueue.size() == 0)
				GameCanvas.sendCommand("" + (char) 28 + "fModeSet");
			return -1000;
		}
		}

		// Character keys '0' to '9' become 0 to 9; any other code, such as -6 giving -54, falls
		// through to the default branch.
		int digit = direction - '0';
		int key = GameCanvas.mapKey(direction);
		// Read once here so the menu and targeting branches below are ignored while auto battle is
		// on.
		boolean lastState = GameCanvas.autoBattle;

		switch (digit) {

		// Digits 0, 1, 3 and 7 fall through to the same send: for example '3' sends control char
		// 28 followed by "f3".
		case 0:
		case 1:

		case 3:

		case 7:
			GameCanvas.sendCommand("" + (char) 28 + "f" + digit);
			break;

		// 自动战斗切换
		case 9: {
			// The local flag flips at once so the notice matches the request; "<r>auto" from the
			// server later sets the flag to the actual state. Turning it off also hides the menu.
			GameCanvas.sendCommand("f9");
			GameCanvas.autoBattle = !GameCanvas.autoBattle;
			GameCanvas.battle.showNotice("<msg>正在" + ((GameCanvas.autoBattle) ? "打开" : "关闭") + "自动战斗，请等待");
			if (!GameCanvas.autoBattle) {
				menuIndex = -1;
				needsRedraw = false;
			}

			break;
		}
		default: {

			// The five buttons wrap around: at index 0, key 2 gives -1, which becomes 4; at index
			// 4, key 5 gives 0.
			if (menuIndex >= 0 && !lastState) {
				if (key == 2) {
					if (--menuIndex < 0)
						menuIndex = 4;
				} else if (key == 5) {
					if (++menuIndex > 4)
						menuIndex = 0;
				} else if (key == 8 || direction == -6) {
					if (petMenuOpen) {
						if (menuIndex == 0) {
							// 攻击
							actionMode = 1;
							needsRedraw = true;
							selectedIndex = 0;
							// The target id is appended when the target is confirmed, giving for
							// example "peta 12".
							pendingCommand = "peta ";
							selectTarget(actionMode, true);
						} else if (menuIndex == 2) {
							// 道具
							if (itemName == null) {
								GameCanvas.battle.showPopup(
										"<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
							} else if (GameCanvas.findItem(itemName) != null) {
								GameCanvas.battle.useItem(
										GameCanvas.findItem(itemName), true);
							} else {
								GameCanvas.battle.useItem(itemName, true);
							}
							menuIndex = -1;

						} else if (menuIndex == 1) {
							// 技能
							if (petSkillName == null) {
								GameCanvas.battle.showPopup(
										"<pmg(g:z)>你的宠物还没有学会任何技能。");
							} else if (GameCanvas.findItem(petSkillName) != null) {
								GameCanvas.battle.useItem(
										GameCanvas.findItem(petSkillName), true);
							} else {
								GameCanvas.battle.useItem(petSkillName, true);
							}

						} else if (menuIndex == 4) {
							GameCanvas.sendCommand("pete");
						} else if (menuIndex == 3) {
							GameCanvas.sendCommand("~f9");
						}
						menuIndex = -1;

					} else {
						// Player branch: attack enters target mode 1, which accepts only living
						// team-1 combatants (see matchesTarget).
						if (menuIndex == 0) {
							actionMode = 1;
							needsRedraw = true;
							selectedIndex = 0;
							pendingCommand = "attack ";

							selectTarget(actionMode, true);

							menuIndex = -1;
						} else if (menuIndex == 2) {
							// 道具
							if (itemName == null) {
								GameCanvas.battle.showPopup(
										"<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
							} else {
								GameCanvas.battle.useItem(itemName, true);
							}
							menuIndex = -1;

						} else if (menuIndex == 1) {
							// 技能
							if (skillName == null) {
								GameCanvas.battle.showPopup("<pmg(g:z)>你当前没有可用的战斗技能。");
							} else if (GameCanvas.findItem(skillName) != null) {
								GameCanvas.battle.useItem(
										GameCanvas.findItem(skillName), true);
							} else {
								GameCanvas.battle.useItem(skillName, true);
							}
							menuIndex = -1;

						} else if (menuIndex == 4) {
							// After the escape command, togglePetMenu opens the pet menu at index
							// 0 when a pet is owned, so the pet still gets a turn.
							GameCanvas.sendCommand("escape");
							togglePetMenu();
						} else if (menuIndex == 3) {
							GameCanvas.sendCommand("~f9");
						}
					}
					// Posts a "<r>fmenu" event; the matching branch of applyCommand reopens the
					// menu at index 0 unless auto battle is on, and clears the input stack.
					GameCanvas.postEvent("<r>fmenu", 'a');

				}

			} else if (actionMode >= 0 && !lastState) {
				if (key == 8 || direction == -6) {
					// Sends the stored command plus the chosen id; for example "attack " and
					// ownerId 12 give "attack 12". clearSelection resets actionMode, and
					// togglePetMenu then either opens the pet's turn or closes it after the pet's
					// action.
					BaseSpriteSection target = (BaseSpriteSection) combatants
							.elementAt(selectedIndex);
					GameCanvas.sendCommand(pendingCommand + target.ownerId);
					clearSelection();
					needsRedraw = false;
					GameCanvas.inputStack.removeAllElements();
					togglePetMenu();
				} else if (key == 1) {
					// Key 1 moves to the previous matching target and key 6 to the next; both wrap
					// around the list.
					selectTarget(actionMode, false);
				} else if (key == 6) {
					selectTarget(actionMode, true);
				} else if (direction == -7) {

					needsRedraw = false;
					clearSelection();
					try {
						GameCanvas.messages.addElement(GameCanvas.inputStack.peek());
					} catch (Exception e) {
						menuIndex = -1;
					}
					pendingCommand = "";
				}

			}
			break;
		}
		}

		return -1000;
	}

	/** * 触摸事件接收入口
	 * 
	 * @param pos
	 * @return 总是 null
	 */
	public final int[] handlePointer(int[] pos) {

		// 非点触时,处理按住菜单按钮的情况
		if (pos == null) {
			// A null position means no new tap: a press held on a menu button confirms it once
			// tapCount passes 7, and the region is cleared so it fires only once.
			if (GameCanvas.pointerRegion != null) {

				if (menuIndex != -1) {
					int buttonIndex = 0;
					// Buttons start 3 px inside the centred 172-px menu. With the 360 by 475
					// canvas from the constructor, r is 97 and t is 356, so button i covers x 97 +
					// 34i and is 34 px square.
					int r = GameCanvas.width / 2 - FUNCTION_MENU_WIDTH / 2 + 3;
					int t = GameCanvas.height * 3 / 4;

					for (int i = 0; i < 5; i++) {
						if (GameCanvas.hitTest(GameCanvas.pointerRegion, r
								+ buttonIndex * ICON_GAP, t, ICON_GAP, ICON_GAP)) {

							if (GameCanvas.tapCount > 7) {
								handleKey(LEFT_SOFT_KEY);
								GameCanvas.pointerRegion = null;
								return null;

							}

						}

						buttonIndex++;

					}

				}
			}
			return null;
		}

		// Back and menu taps are mapped to the confirm (-6) and cancel (-7) key codes so all logic
		// stays in handleKey.
		if (GameCanvas.isBackTap(pos)) {
			handleKey(LEFT_SOFT_KEY);
			return null;
		} else if (GameCanvas.isMenuTap(pos)) {
			handleKey(-7);
			return null;
		}

		if (menuIndex != -1) {
			int buttonIndex = 0;
			int r = GameCanvas.width / 2 - FUNCTION_MENU_WIDTH / 2 + 3;
			int t = GameCanvas.height * 3 / 4;

			for (int i = 0; i < 5; i++) {
				if (GameCanvas.hitTest(pos, r + buttonIndex * ICON_GAP, t,
						ICON_GAP, ICON_GAP)) {

					// The first tap on a button selects it; a second tap on the same button
					// confirms it.
					if (menuIndex != i) {
						menuIndex = (byte) i;
					} else {
						handleKey(LEFT_SOFT_KEY);
					}
					return null;
				}
				buttonIndex++;

			}
		}

		// Each combatant's hit box is its sprite bounds, centred on homeX + 8 with its bottom edge
		// at homeY. Sprite "54" is used when no other sprite bounds are at hand.
		if (actionMode >= 0 && !GameCanvas.autoBattle) {
			SpriteElement bg = null;
			int size = combatants.size();
			for (int i = 0; i < size; i++) {
				BaseSpriteSection target = (BaseSpriteSection) combatants.elementAt(i);
				if (target.key != null)
					bg = BaseSpriteSection.findButton(target.key);
				if (bg == null) {
					bg = BaseSpriteSection.findButton("54");
				}

				if (GameCanvas.hitTest(pos, target.homeX + 8 - bg.width / 2, target.homeY - bg.height, bg.width, bg.height)) {
					// A combatant is picked by the same rule as with the keys.
					if (matchesTarget(actionMode, target)) {
						// As with the buttons, a second tap on the already selected combatant
						// confirms it.
						if (selectedIndex != i) {
							((BaseSpriteSection) combatants.elementAt(selectedIndex)).selected = false;
							selectedIndex = (byte) i;
							target.selected = true;
						} else {
							handleKey(LEFT_SOFT_KEY);
						}
						return null;
					}

				}
			}
		}
		// The auto-battle banner box matches where draw paints autoBattleIcon; tapping it sends
		// key '9'.
		if (GameCanvas.autoBattle) {
			if (GameCanvas.hitTest(pos, GameCanvas.width / 2 - 52, GameCanvas.fontHeight, 104, 13)) {
				handleKey('9');//自动战斗
				return null;
			}
		}
		// Taps not used above go to GameCanvas.forwardPointer; the result is null either way.
		if (GameCanvas.forwardPointer(this))
			return null;

		return null;
	}

	/** * 逐条执行消息队列中的指令,执行过的指令从队列中移除
	 * 
	 * @param messages
	 * @return 遇到切换界面的指令时返回负值,否则返回 0
	 */
	public final byte getMode(Vector messages) {
		// Applies queued events in order and removes the ones handled. The index only advances on
		// events that return 0, because a removal shifts the next event into slot i. For example,
		// with ["<r>fight", "x", "<r>walk"], fight is applied and removed, "x" is skipped, and
		// walk returns -2, stays in the vector and ends the loop. applyCommand only returns 0, 1
		// or -2, so the method returns 0 or -2.
		byte result = 0;

		for (int i = 0; i < messages.size();) {
			result = 0;
			Object message = messages.elementAt(i);

			// Array entries are not events for this screen; they are stepped over untouched.
			if (!message.getClass().isArray()) {
				result = applyCommand((String) message);
			}
			if (result != 0) {

				// 如果执行完的事件占了位,去掉该事件
				if (messages.size() > i) {
					if (result != -2)
						messages.removeElementAt(i);
				}

				if (result < 0)
					return result;
			} else
				i++;
		}

		return 0;
	}

	public final void draw(Graphics g) {

		try {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			// Round-end delay: runAction sets 6 frames, and at zero the menu appears with a fresh
			// countdown. The value -1 keeps this from firing again. The delay does not tick during
			// auto battle.
			if (delayFrames > 0 && !GameCanvas.autoBattle) {
				delayFrames--;
				if (delayFrames == 0) {
					menuIndex = 0;
					countdown = 25;
					needsRedraw = true;
					delayFrames = -1;
				}
			}

			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Characters are drawn before commands run, and visibility is reset to true right
			// after. A '%' or '!' hide set by drawFormattedText during this frame therefore takes
			// effect in the next frame's drawCharacters, and only lasts while the command keeps
			// setting it.
			drawCharacters(g, combatants);

			g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

			for (int i = 0; i < combatants.size(); i++) {
				BaseSpriteSection a = (BaseSpriteSection) combatants.elementAt(i);
				a.visible = true;
			}

			runPendingActions(g);

			//效果,飘字,各种
			for (int i = effects.size() - 1; i >= 0; i--) {
				BattleEffect e = (BattleEffect) effects.elementAt(i);
				if (e.update(g, GameCanvas.frame))
					effects.removeElementAt(i);
			}

			BaseSpriteSection a;
			for (int j = 0; j < combatants.size(); j++) {
				a = (BaseSpriteSection) combatants.elementAt(j);
				int r = a.x;
				int t = a.y;

				// The damage number rises one pixel per frame as numberTimer drops from 15.
				// Positive sums get a '+' (30 shows as "+30", -12 as "-12"). pendingDamage is
				// cleared once the timer runs out so new hits start from zero.
				if (a.numberTimer > 0) {
					drawDamageNumbers(g, a.numberX, a.numberY + a.numberTimer,
							((a.pendingDamage > 0) ? "+" : "") + a.pendingDamage);
					a.numberTimer--;
				} else
					a.pendingDamage = 0;

				// Health bars are only updated and drawn while the menu or selection is active, or
				// while this combatant is animating.
				if (!needsRedraw && !a.animating)
					continue;

				// 如果本精灵有选中或点选或有生命变化,显示生命信息
				if (a.healing) {
					// 恢复
					if (a.shownHp < a.hp) {
						a.shownHp += a.hpStep;
					} else {
						if (a.holdTimer > 0) {
							a.holdTimer--;
						} else {
							a.animating = false;
						}
					}
				} else {
					// 扣血
					if (a.shownHp > a.hp) {
						a.shownHp -= a.hpStep;
					} else {

						if (a.holdTimer > 0)
							a.holdTimer--;
						else {
							a.animating = false;
						}
					}
				}

				// Living combatants get a bar when flags[2] is on, when they are selected with
				// flags[2] off, while animating, or when they are the player or the player's pet.
				if (!a.dead
						&& (((GameCanvas.flags[2] == false) && a.selected)
								|| GameCanvas.flags[2] == true || a.animating || a.ownerId == playerId || a.ownerId == ownPetId)) {

					// Bars are 20 px wide and filled to (value + 4) / 5, so 100 fills the frame
					// and hp 57 fills 12 px.
					if (a.ownerId == playerId || a.ownerId == ownPetId) {
						// 自己和宠物显示生命和法力条
						g.setColor(0);
						g.drawRect(r - 1, t - 1, 21, 3);
						g.setColor(0x651832);
						g.fillRect(r, t, 20, 2);

						// While healing, only the growing shownHp bar is drawn. While taking
						// damage, the red shownHp bar trails under the current hp bar, so the lost
						// part shows red and shrinks.
						if (a.healing) {
							g.setColor(0xFF9D33);
							g.fillRect(r, t, (a.shownHp + 4) / 5, 2);
						} else {
							g.setColor(0xF60058);
							g.fillRect(r, t, (a.shownHp + 4) / 5, 2);
							g.setColor(0xFF9D33);
							g.fillRect(r, t, (a.hp + 4) / 5, 2);
						}
						g.setColor(0);
						g.drawRect(r - 1, t + 2, 21, 3);
						g.setColor(0x4A54FF);
						g.fillRect(r, t + 3, 20, 2);
						g.setColor(0x2AFBFF);
						g.fillRect(r, t + 3, (a.mp + 4) / 5, 2);

					} else {
						g.setColor(0);
						g.drawRect(r - 1, t - 1, 21, 4);
						g.setColor(0x651832);
						g.fillRect(r, t, 20, 3);

						if (a.healing) {
							g.setColor(0xFF9D33);
							g.fillRect(r, t, (a.shownHp + 4) / 5, 3);
						} else {
							g.setColor(0xF60058);
							g.fillRect(r, t, (a.shownHp + 4) / 5, 3);
							g.setColor(0xFF9D33);
							g.fillRect(r, t, (a.hp + 4) / 5, 3);
						}
					}
				}
			}

			// The pet menu reads the last entry of each label row. Rows with one entry give the
			// same label for the player and the pet, while index 1 switches to the pet skill
			// label. The label is drawn twice, offset by one pixel, as a shadow.
			if (menuIndex >= 0) {
				int i = 0;
				if (petMenuOpen) {
					i = menuLabels[menuIndex].length - 1;
				}
				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				g.setColor(0);
				g.drawString(menuLabels[menuIndex][i], GameCanvas.width >> 1, GameCanvas.height / 4, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.drawString(menuLabels[menuIndex][i], (GameCanvas.width >> 1) - 1, GameCanvas.height / 4 - 1, Graphics.HCENTER | Graphics.TOP);

			}

			for (int j = 0; j < combatants.size(); j++) {
				a = (BaseSpriteSection) combatants.elementAt(j);
				// 坐标移动到人物头顶
				int t = a.y - 16;
				int lineHeight = GameCanvas.fontHeight;

				// The speech bubble is centred over the sprite unless an emotion event pinned
				// bubbleX and bubbleY, and is then clamped to stay between x 5 and width -
				// bubbleWidth - 9.
				if (a.bubble != null && a.bubbleTimer > 0) {
					// 显示对话框
					int bubbleWidth = a.bubble[0].frameWidth;
					int r = a.x - bubbleWidth / 2 + 8;
					if (a.bubbleX > -1) {
						r = a.bubbleX;
						t = a.bubbleY;
					}
					if (r < 5)
						r = 5;
					if (r > GameCanvas.width - bubbleWidth - 9)
						r = GameCanvas.width - bubbleWidth - 9;

					a.bubbleTimer--;
					g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

					// One line uses that line's frame height; two lines use (fontHeight + 4) * 2.
					// A 20-px gap is added in both cases.
					int bh = 0;
					if (a.bubble[1] == null) {
						// 只有一行字
						bh = a.bubble[0].frameHeight;
					} else {
						// 如果有两行字
						bh = (lineHeight + 4) * 2;
					}
					// 文字信息 之下 对话框之上的空白区
					int spaceHeight = 20;

					bh += spaceHeight;

					g.setColor(0xffffff);
					g.fillRoundRect(r - 4, t - a.textHeight - bh - 4, bubbleWidth + 8, bh + 4, 8, 8);
					g.setColor(0);
					g.drawRoundRect(r - 4, t - a.textHeight - bh - 4, bubbleWidth + 8, bh + 4, 8, 8);
					int bubbleTopY = 0;

					for (int i = 0; i < 2 && a.bubble[i] != null; i++) {
						a.bubble[i].drawBubble(g, 0xffffff, r, t - a.textHeight - bh + bubbleTopY, false);
						bubbleTopY += a.bubble[i].frameHeight;
					}
					// 对话框脚点
					int pointX = a.x + 8;
					if (pointX < r + 20)
						pointX = r + 20;
					else if (pointX > r + bubbleWidth - 20)
						pointX = r + bubbleWidth - 20;
					Image icon = GameCanvas.getImage("sa");
					if (icon != null) {
						g.drawImage(icon, pointX, t - a.textHeight, Graphics.TOP | Graphics.HCENTER);
					}

				} else {
					// An expired or missing bubble is dropped so later frames skip it.
					a.bubble = null;
				}

			}

			// The key image is drawn below the battle area, in the 100-px strip starting at
			// GameCanvas.height.
			g.setClip(0, GameCanvas.height, GameCanvas.width, 100);
			Image im = GameCanvas.getImage("key");
			if (im != null)
				g.drawImage(im, 0, GameCanvas.height, Graphics.TOP | Graphics.LEFT);
			// During auto battle only the banner is drawn; the countdown, menu and soft keys are
			// skipped by the early return.
			if (GameCanvas.autoBattle) {
				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				g.drawImage(autoBattleIcon, GameCanvas.width / 2 - 52, GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// The sprite cycles through frames 36 to 39 with the frame counter. When the countdown
			// passes below zero, any target selection in progress is dropped.
			if (countdown >= 0) {
				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

				GameCanvas.ui.drawSprite(g, GameCanvas.width / 2 - 17,
						GameCanvas.height - 16,
						36 + GameCanvas.frame % 4, false);

				GameCanvas.ui.drawString(g, GameCanvas.width / 2,
						GameCanvas.height - 13,
						String.valueOf(countdown),
						0, -1);

				if (GameCanvas.frame % 10 == 0)
					countdown--;
				if (countdown < 0) {
					clearSelection();
				}
				
			}
			if (menuIndex >= 0 && menuIndex <= 4) {
				
				// The menu box sits just above the 3/4-height line that handlePointer uses for hit
				// tests.
				drawActionMenu(g, (GameCanvas.width - FUNCTION_MENU_WIDTH) / 2, GameCanvas.height * 3 / 4 - FUNCTION_MENU_HEIGHT, menuIndex);
				GameCanvas.softKey1 = 34;
				// 显示软键信息
				GameCanvas.ui.drawButtons(g, "确定", null, false);
				
				if (petMenuOpen)
					GameCanvas.drawMessage(g, 0, 0, "选择宠物的动作", 0xffffff, Graphics.TOP | Graphics.LEFT);
			}
			if (actionMode >= 0) {
				// 点亮软键信息
				GameCanvas.softKey1 = 34;
				GameCanvas.softKey2 = 35;
				GameCanvas.ui.drawButtons(g, "确定", "返回", false);
			}
			// Modes 1 and 3 are the target-picking modes that prompt the player.
			if (actionMode == 1 || actionMode == 3) {
				GameCanvas.drawMessage(g, 0, 0, "请选择目标", 0xffffff, Graphics.TOP | Graphics.LEFT);
			}

		} catch (Exception me) {
			me.printStackTrace();
		}

	}

	/**
	 * Runs every pending command once, then removes in reverse order those that returned non-zero.
	 * Removal is kept out of the first loop so indices stay valid while commands run.
	 */
	private void runPendingActions(Graphics g) {

		int size = pendingActions.size();

		byte[] ret = new byte[size];

		int i;
		for (i = 0; i < size; i++) {
			BattleCommand command = (BattleCommand) pendingActions.elementAt(i);

			ret[i] = runAction(g, command);

		}

		for (i = size - 1; i >= 0; i--) {

			if (ret[i] != 0) {
				pendingActions.removeElementAt(i);
			}

		}

	}


	/**
	 * Paints the background and the icon strip, clipped to the menu box. For the selected button
	 * it draws the same strip again, shifted so that small clip windows over that button show
	 * other regions of it, then adds the UI icon for that index.
	 */
	private static void drawActionMenu(Graphics g, int x, int y, int currentIndex) {
		Image icons = GameCanvas.getImage("fmenu");
		
		g.setClip(x, y + 1, FUNCTION_MENU_WIDTH, FUNCTION_MENU_HEIGHT);
		g.drawImage(GameCanvas.getImage("tou7"), x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(icons, x, y, Graphics.LEFT | Graphics.TOP);

		for (int i = 0; i < 5; i++) {
			if (i == currentIndex) {
				g.setClip(x - 2 + i * ICON_GAP, y - 3, 40, 40);
				g.drawImage(icons, x
						- 2 + 3 + i * ICON_GAP - 178, y + 1 - 3, Graphics.LEFT | Graphics.TOP);
				g.setClip(x + 9 + i * ICON_GAP, y + 6, 20, 20);
				g.drawImage(icons, x + 9 + i * ICON_GAP - i * 20, y + 5 - 47, Graphics.LEFT | Graphics.TOP);
				
				GameCanvas.ui.drawIcon(g, x + 19 + i * ICON_GAP, y - 17, currentIndex);
				
			}
		}
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}
	
	/** * 执行事件
	 * 
	 * @param event
	 * @return 1 表示已处理, 0 表示未处理, -2 表示已切换界面
	 */
	private byte applyCommand(String event) {

		// 根据出手事件初始化战斗动作,但事件还不起效
		if (event.startsWith("<r>act")) {

			// The event is only parsed here, with the current frame; runAction plays it later. The
			// menu and countdown are hidden while actions play.
			needsRedraw = false;
			GameCanvas.actingId = -1;
			menuIndex = -1;
			countdown = -1;

			BattleCommand g = new BattleCommand();
			// 只做指令分解,延时到执行
			g.parse(event, GameCanvas.frame);
			pendingActions.addElement(g);
			if (actionMode != -1)
				clearSelection();
			return 1;

		} else if (event.equals("<r>fight")) {

			countdown = 25;
			// 显示选单
			if (!GameCanvas.autoBattle) {
				menuIndex = 0;
				needsRedraw = true;
			}

			return 1;
		}
		// 切换至战斗画面
		else if (event.startsWith("<r>combat")) {
			// A new screen replaces this one. Its constructor resets canvas size, grid and queues;
			// only background, level and round carry over. The id follows the separator at index
			// 9, so "<r>combat 57" gives 57.
			BattleScreen battle = new BattleScreen();
			battle.background = background;
			battle.combatLevel = combatLevel;
			battle.combatRound = combatRound;

			GameCanvas.battle.activeCombat = null;
			battle.playerId = (short) Integer.parseInt(event.substring(10));
			GameCanvas.currentScreen = battle;
			// 清空指令队列.
			GameCanvas.battle.actionQueue.removeAllElements();

			// -2 makes getMode stop at once, since this screen is no longer current.
			return -2;

		} else if (event.startsWith("<r>fmenu")) {

			if (!GameCanvas.autoBattle) {
				menuIndex = 0;
				needsRedraw = true;
			}
			GameCanvas.inputStack.removeAllElements();

			return 1;

		} else if (event.startsWith("<r>cnt")) {

			GameCanvas.countingDown = false;
			GameCanvas.actingId = -1;

			return 1;

		} else if (event.startsWith("<r>select")) {
			// The mode digit is at index 9 and the command text starts at 11; for example
			// "<r>select1 magic 3" gives mode 1 and pending "magic 3 ".
			actionMode = (byte) (event.charAt(9) - '0');

			// Modes 2 and 3 need no target: the command is sent as is and the turn passes to
			// togglePetMenu.
			if (actionMode == 2 || actionMode == 3) {
				GameCanvas.sendCommand(event.substring(11));
				actionMode = -1;

				togglePetMenu();

			} else if (actionMode == 7) {

				pendingCommand = event.substring(11) + " ";
				needsRedraw = true;
				selectedIndex = 0;
				BaseSpriteSection target = (BaseSpriteSection) combatants
						.elementAt(selectedIndex);

				GameCanvas.sendCommand(pendingCommand + target.ownerId);
				clearSelection();
				needsRedraw = false;
				GameCanvas.inputStack.removeAllElements();

				togglePetMenu();

			} else {

				pendingCommand = event.substring(11) + " ";
				needsRedraw = true;
				selectedIndex = 0;
				// Any other mode goes through selectTarget. With no match, which includes every
				// mode matchesTarget does not know, the menu returns at index 0 and a notice is
				// queued.
				if (selectTarget(actionMode, true) == null) {
					menuIndex = 0;
					pendingCommand = null;

					GameCanvas.messages.addElement("<pmg>没有合适的对象");
				}
			}
			return 1;
		} else if (event.startsWith("<r>step")) {
			// The id follows the separator at index 7. The combatant steps 16 px from home:
			// forward for facing 1, back for facing 0.
			BaseSpriteSection a = findCharacter(Integer
					.parseInt(event.substring(8)));
			if (a != null) {
				a.x = a.homeX + 16 * (a.facing * 2 - 1);
			}
			return 1;
		} else if (event.startsWith("<r>lm")) {
			// Fields from index 6 are id, hp and mp; hp then drives the bars through shownHp.
			GameCanvas.ui.split(event, 6, ",");
			BaseSpriteSection a = findCharacter(Integer.parseInt(GameCanvas.ui.nextField()));
			if (a != null) {
				a.hp = Integer.parseInt(GameCanvas.ui.nextField());
				a.mp = Integer.parseInt(GameCanvas.ui.nextField());
			}
			return 1;
		} else if (event.startsWith("<r>auto")) {
			// The digit at index 8 decides: '1' turns auto battle on and closes any menu or
			// selection in progress.
			if (event.charAt(8) == '1') {
				GameCanvas.autoBattle = true;

				GameCanvas.battle.showInfo("<msg>开始自动战斗");

				menuIndex = -1;
				actionMode = -1;

				clearSelection();
			} else {
				GameCanvas.autoBattle = false;

				GameCanvas.battle.showInfo("<msg>自动战斗已经关闭");
			}
			return 1;
		} else if (event.startsWith("<r>walk") || event.startsWith("<r>follow")) {
			// Walk and follow leave the battle for a loading screen and return -2 so getMode
			// stops.
			GameCanvas.currentScreen = new LoadingScreen();

			System.gc();
			// 要跳出设置该值的循环
			return -2;
		} else if (event.startsWith("<r>person")) {
			BaseSpriteSection person = parseCharacter(event);

			combatants.addElement(person);

			return 1;
		}
		
		else if (event.startsWith("<r>skill")) {
			if (event.length() < 10) {
				skillName = null;
			} else {
				skillName = event.substring(9);

			}
			return 1;
		}
		
		else if (event.startsWith("<r>item")) {
			if (event.length() < 9) {
				itemName = null;
			} else {
				itemName = event.substring(8);

			}
			return 1;
		}
		
		else if (event.startsWith("<r>ownpet")) {
			// The id digits start right after the tag, at index 9, with no separator.
			ownPetId = Integer.parseInt(event.substring(9));
			return 1;
		}
		
		else if (event.startsWith("<r>peti")) {

			if (event.length() >= 8) {
				event.substring(7);
			}
			return 1;
		}
		
		else if (event.startsWith("<r>pets")) {

			if (event.length() < 8) {
				petSkillName = null;
			} else {
				petSkillName = event.substring(7);

			}
			return 1;
		}
		
		else if (event.startsWith("<r>endfight")) {

			// Once set, round end no longer schedules the delayed menu.
			fightEnded = true;

			return 1;
		}
		
		else if (event.startsWith("<r>quake")) {
			// The first quake event is swallowed so the opening round does not shake; later ones
			// set the offsets from index 9.
			if (firstRound) {
				firstRound = false;
				return 1;
			}

			GameCanvas.ui.split(event, 9, ",");
			GameCanvas.quakeX = Integer.parseInt(GameCanvas.ui.nextField());
			GameCanvas.quakeY = Integer.parseInt(GameCanvas.ui.nextField());
			return 1;
		}
		
		else if (event.startsWith("<r>dXYZ")) {
			// Fields from index 8 are id, grid x, grid y and an optional base frame, with home set
			// from computePosition. When the fourth field does not parse, the base frame falls
			// back to 11 for team 0 and 10 otherwise.
			GameCanvas.ui.split(event, 8, ",");
			BaseSpriteSection g = findCharacter(Integer.parseInt(GameCanvas.ui.nextField()));
			int x = Integer.parseInt(GameCanvas.ui.nextField());
			int y = Integer.parseInt(GameCanvas.ui.nextField());

			if (g != null) {
				g.homeX = computePosition(x, y)[0];
				g.homeY = computePosition(x, y)[1];
			}

			if (g != null)
			try {
				g.baseFrame = Integer.parseInt(GameCanvas.ui.nextField());

			} catch (NumberFormatException e) {
				g.baseFrame = (g.team == 0) ? 11 : 10;
			}

			return 1;
		}
		
		else if (event.startsWith("<r>emotion")) {

			// Fields from index 11 are id, bubble frames, emotion and an optional "n" that pins
			// the bubble over the sprite's current position. An unknown id returns 0, so the event
			// stays queued.
			GameCanvas.ui.split(event, 11, ",");
			BaseSpriteSection g = findCharacter(Integer.parseInt(GameCanvas.ui.nextField()));
			if (g == null) {
				return 0;
			}
			g.bubbleTimer = Integer.parseInt(GameCanvas.ui.nextField());
			g.setEmotion(GameCanvas.ui.nextField());
			if (("n".equals(GameCanvas.ui.nextField()))) {
				g.bubbleX = g.x - g.bubble[0].frameWidth / 2 + 8;
				g.bubbleY = g.y - 16;
			}
			return 1;
		}

		return 0;
	}

	/**
	 * 开关宠物选单
	 */
	private void togglePetMenu() {

		// Alternates turns: after the player acts, it opens the pet menu when a pet is owned;
		// after the pet acts, it closes that menu and ends targeting.
		if (petMenuOpen) {
			petMenuOpen = false;
			actionMode = -1;
		} else if (ownPetId > 0) {
			petMenuOpen = true;
			pendingCommand = null;
			menuIndex = 0;
		}
	}

	/**
	 * 分析指令,描述战斗中的人物属性
	 * 
	 * @param m
	 * @return
	 */
	private BaseSpriteSection parseCharacter(String m) {
		// Builds a combatant from "<r>person": the header holds team at index 10 and facing at
		// index 12, and comma fields from index 15 are name, model, id, hp, mp, dead flag, x and
		// y.
		BaseSpriteSection g = new BaseSpriteSection();
		g.visible = true;
		GameCanvas.ui.split(m, 15, ",");
		String name = GameCanvas.ui.nextField();

		int mod = Integer.parseInt(GameCanvas.ui.nextField());
		// The model number maps to a sprite key: 120 gives "12", and 123 gives "12" plus 'a' + 2,
		// i.e. "12c".
		if (mod % 10 == 0)
			g.key = "" + (mod / 10);
		else
			g.key = "" + (mod / 10) + (char) ((mod % 10) - 1 + 'a');

		g.ownerId = (short) Integer.parseInt(GameCanvas.ui.nextField());
		g.hp = Integer.parseInt(GameCanvas.ui.nextField());

		g.shownHp = g.hp;
		g.mp = Integer.parseInt(GameCanvas.ui.nextField());
		g.dead = "1".equals(GameCanvas.ui.nextField());

		boolean hasXY = false;
		String x = GameCanvas.ui.nextField();
		String y = GameCanvas.ui.nextField();

		// Empty or "0" coordinates keep the default. Only a real y marks the combatant as placed
		// on the grid, which enables team, frame and screen position below.
		if (x != null && !"".equals(x) && !"0".equals(x)) {
			g.homeX = Integer.parseInt(x);
		}
		if (y != null && !"".equals(y) && !"0".equals(y)) {
			g.homeY = Integer.parseInt(y);
			hasXY = true;
		}

		g.setLines(name, 1000);

		// 单行居中
		if (g.lines[0].startsWith(":"))
			g.lines[0] = g.lines[0].substring(1);

		// Facing 0 picks frame 10 and any other value picks 11; the same value is kept as
		// baseFrame for the return-home command.
		g.facing = (byte) ((m.charAt(12) - '0'));

		if (hasXY) {
			// 精灵在画面上的位置
			if (m.charAt(10) == '0') {

				g.team = 0;

			} else {
				g.team = 1;

			}
			g.frame = (byte) (g.facing == 0 ? 10 : 11);
			g.baseFrame = g.frame;

			SpriteElement button = BaseSpriteSection.findButton(g.key);
			if (button != null) {
				g.iconWidth = button.width;
				g.textHeight = button.height;

			} else {
				g.iconWidth = 0;
				g.textHeight = 0;
			}

			// Grid coordinates become screen coordinates, shifted by half the sprite width minus 8
			// and half its height. The result also becomes the home that step and return commands
			// use.
			g.x = computePosition(g.homeX, g.homeY)[0] + g.iconWidth / 2 - 8;
			g.y = computePosition(g.homeX, g.homeY)[1] + (g.textHeight + 1) / 2;
			g.homeX = g.x;
			g.homeY = g.y;

		}

		return g;

	}

	/** * 画战场上的人物,名字,选中箭头和宠物 **/
	private static void drawCharacters(Graphics g, Vector persons) {
		int size = persons.size();
		for (int i = 0; i < size; i++) {
			BaseSpriteSection tChar = (BaseSpriteSection) persons.elementAt(i);

			int x = tChar.x;
			int y = tChar.y;
			if (tChar.visible) {
				String s = tChar.lines[0];
				if (GameCanvas.flags[0]) {

					g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
					int lineHeight = GameCanvas.fontHeight;
					g.setColor(0);

					g.drawString(s, x + 8 + 1, tChar.y - tChar.textHeight
							- lineHeight + 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(tChar.colors[0]);
					g.drawString(s, x + 8, tChar.y - tChar.textHeight - lineHeight, Graphics.HCENTER | Graphics.TOP);

				} else
					s = null;

				SpriteElement bg = null;
				if (tChar.key != null)
					bg = BaseSpriteSection.findButton(tChar.key);

				// Skips a combatant whose sprite is not found.
				if (bg == null)
					continue;

				bg.drawCharacter(g, tChar, x, y, GameCanvas.frame);

				// Dead combatants get overlay sprite 32 above them.
				if (tChar.dead)
					GameCanvas.ui.drawSprite(g, x, y - 16, 32, false);

				// The selection arrow sits 20 px toward the side the combatant faces. Sprite 40 or
				// 41 is picked from team and facing.
				if (tChar.facing == 1)
					x += 20;
				else
					x -= 20;

				y -= tChar.textHeight / 2;

				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

				if (tChar.selected) {
					y -= 2;

					// 选中箭头
					if (tChar.team == 0) {
						if (tChar.facing == 1)
							GameCanvas.ui.drawSprite(g, x + 10, y, 40, false);
						else
							GameCanvas.ui.drawSprite(g, x + 10, y, 41, false);
					} else {
						if (tChar.facing == 0)
							GameCanvas.ui.drawSprite(g, x, y, 41, false);
						else
							GameCanvas.ui.drawSprite(g, x, y, 40, false);
					}

				}
				if (tChar.selected) {
					int dx = tChar.x + 8;
					int dy = tChar.y - tChar.textHeight - GameCanvas.fontHeight;
					GameCanvas.drawMessage(g, dx + 1, dy + 1, tChar.lines[0], 0, Graphics.TOP | Graphics.HCENTER);
					GameCanvas.drawMessage(g, dx, dy, tChar.lines[0], tChar.colors[0], Graphics.TOP | Graphics.HCENTER);
				}
				// The pet sprite sits above the head, one font line higher when a name is drawn; s
				// is null when names are off.
				if (GameCanvas.flags[1] && tChar.petKey != null) {
					int petY = tChar.y - tChar.textHeight;

					if (s != null && !"".equals(s))
						petY -= GameCanvas.fontHeight;

					SpriteElement petBg = BaseSpriteSection.findButton(tChar.petKey);
					if (petBg != null) {
						petBg.drawAnimated(g, tChar.x, petY, 0, GameCanvas.frame);
					}
				}
			}
		}
	}

	/**
	 * Maps one pattern letter to a pixel offset: 'A' to 'Z' give 0 to 100 in steps of 4, 'a' to
	 * 'z' give 0 to -100; for example 'C' is 8 and 'c' is -8. Any other char gives 0.
	 */
	private static int charToOffset(char c) {
		if (c <= 'Z' && c >= 'A')
			return 4 * (c - 'A');
		else if (c <= 'z' && c >= 'a')
			return 4 * ('a' - c);
		else
			return 0;
	}

	/**
	 * 根据指令中的动画串,从起点向终点逐帧画出特效
	 * 
	 * @param g
	 * @param command
	 * @return -1 表示还没开始, 1 表示动画已经播放完毕, 0 表示还在播放
	 */
	private byte drawFormattedText(Graphics g, BattleCommand command,
			int startX, int startY, int endX, int endY, int startFrame,
			int counter) {
		// Plays a '$'-framed pattern: frame f draws the segment after the (f + 1)-th '$'. For
		// "$A$B", frame 0 draws A, frame 1 draws B, frame 2 draws nothing and frame 3 returns 1.
		String pattern = command.pattern;
		if (pattern == null)
			return 0;

		SpriteElement ae = null;

		// 逐字解释
		StringBuffer sb = new StringBuffer("");

		boolean bRegionMode = false;
		boolean bFaceMode = false;
		int characterCount = 0;
		int frame = counter - startFrame;

		if (frame < 0)
			return -1;

		// The number of '$' marks is the length of the animation in frames.
		int maxFrame = 0;
		for (int i = 0; i < pattern.length(); i++)
			if (pattern.charAt(i) == '$')
				maxFrame++;

		if (frame > maxFrame)
			return 1;

		if (frame == maxFrame) {
			startX = endX;
			startY = endY;
		} else {
			// The position is recomputed from the given start each call, moving 1/(maxFrame -
			// frame) of the way. From 0 to 100 with maxFrame 4, that gives 25, 33, 50, 100 and
			// 100.
			startX = startX + (endX - startX) / (maxFrame - frame);
			startY = startY + (endY - startY) / (maxFrame - frame);
		}

		int faceFrame = 0;
		int frameIndex = 0;

		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// 跳过已经播放过的帧
			if (frame > -1) {
				if (c == '$') {
					frame--;
				}
				continue;
			}
			// Text before '_' names the sprite to draw; after "*", the target's own sprite is used
			// instead, and its frameIndex picks the face frame: index 5 gives 10, and 130 gives 5.
			if (c == '_') {

				if (bFaceMode) {
					// 取目标人物的表情
					BaseSpriteSection target = findCharacter(command.targetId);
					ae = BaseSpriteSection.findButton(target.key);
					if (ae != null) {
						frameIndex = ae.frameIndex;
						if (frameIndex >= 128)
							faceFrame = (frameIndex - 128) * 2 + 1;
						else
							faceFrame = frameIndex * 2;
					}

					bFaceMode = false;

				} else {
					ae = BaseSpriteSection.findButton(sb.toString());

				}
				characterCount = 0;
				bRegionMode = true;
				sb.delete(0, sb.length());

			} else if (c == '|') {
				bRegionMode = false;
				sb.delete(0, sb.length());

			} else if (c == '*') {
				bFaceMode = true;

			} else if (c == '$') {
				return 0;

			}
			// 隐藏自己
			else if (c == '%') {
				BaseSpriteSection target = findCharacter(command.targetId);
				target.visible = false;
			}
			// 隐藏其他人
			else if (c == '!') {

				int rev = combatants.size();

				for (int j = 0; j < rev; j++) {
					BaseSpriteSection tempChar = (BaseSpriteSection) combatants.elementAt(j);
					if (tempChar.ownerId != command.targetId) {
						tempChar.visible = false;
					}
				}

			} else if (bRegionMode) {
				sb.append(c);
				characterCount++;
				if (characterCount == 4) {
					// 前两位是帧号("DQ" 表示取表情帧),后两位是偏移
					int lastFrame;
					String realFrameNo = sb.toString().substring(0, 2);
					boolean rev;
					if (realFrameNo.equals("DQ")) {
						lastFrame = faceFrame;
						rev = true;
					} else {
						rev = false;
						lastFrame = Integer.parseInt(realFrameNo);
					}

					int dx = charToOffset(sb.toString().charAt(2)) + 8;
					int dy = charToOffset(sb.toString().charAt(3));
					sb.delete(0, sb.length());
					characterCount = 0;

					int x = startX + dx;
					int y = startY + dy;

					if (ae != null) {
						ae.drawGlyph(g, x, y, lastFrame, rev);
					}

				}
			} else {
				sb.append(c);

			}
		}

		return 0;
	}

	/**
	 * Spawns the floating damage text once: damageText is cleared afterwards, so later frames of
	 * the same command do not repeat it. "text|n" fixes the variant to n; otherwise a random one
	 * from 0 to 2 is used.
	 */
	private void addDamageEffect(BaseSpriteSection target, BattleCommand g) {
		target.animating = true;
		BattleEffect e = new BattleEffect();
		e.kind = 2;
		int idx = g.damageText.indexOf('|');
		if (idx == -1) {
			e.text = g.damageText;
			e.variant = (byte) (Math.abs(GameCanvas.random.nextInt()) % 3);
		} else {
			e.text = g.damageText.substring(0, idx);
			e.variant = Byte.parseByte(g.damageText.substring(idx + 1,
					g.damageText.length()));
		}
		e.style = 0;
		e.fromLeft = target.team == 0;

		// The bar animates toward hp in steps of a quarter of the gap, at least 1 (80 to 50 steps
		// by 7), then holds for 4 frames.
		if (target.hp > target.shownHp) {
			target.healing = true;
		} else {
			target.healing = false;
		}
		target.holdTimer = 4;
		target.hpStep = Math.max(Math.abs(target.shownHp - target.hp) / 4, 1);
		effects.addElement(e);
		g.damageText = null;
		// 浮现时缓慢上升
		target.numberTimer = 15;
		// 伤害效果
		if (e.text.charAt(0) == '+') {
			e.text = e.text.substring(1);
		}
		target.pendingDamage += Integer.parseInt(e.text);
		target.numberX = target.x;
		target.numberY = target.y - 30;

		e.x = target.x - 8;
		e.y = target.y - target.textHeight - 8;

		e.topY = e.y - 4;
		e.startX = e.x;
		e.phase = 2;

	}

	/** * 根据指令包含的文字生成飘字效果 */
	private void addTextEffect(BaseSpriteSection target, BattleCommand g) {
		// Same text handling as the damage effect, without touching hp or the damage number;
		// floatText is cleared so it spawns once.
		BattleEffect e = new BattleEffect();
		e.kind = 1;
		int idx = g.floatText.indexOf('|');
		if (idx == -1) {
			e.text = g.floatText;
			e.variant = (byte) (Math.abs(GameCanvas.random.nextInt()) % 3);
		} else {
			e.text = g.floatText.substring(0, idx);
			e.variant = Byte.parseByte(g.floatText.substring(idx + 1,
					g.floatText.length()));
		}
		e.style = 0;
		e.fromLeft = target.team == 0;

		e.x = target.x - 8;
		e.y = target.y - target.textHeight - 8;
		e.topY = e.y - 4;
		e.startX = e.x;
		e.phase = 2;
		effects.addElement(e);
		g.floatText = null;

	}

	/** * 根据指令包含的表情进行表情表现 */
	private void addEmotionEffect(BaseSpriteSection target, BattleCommand g) {
		BattleEffect e = new BattleEffect();

		e.name = g.spriteName;
		e.load();

		// Team 0 shows the emotion at the left edge and team 1 at the right edge.
		if (target.team == 0) {
			e.x = 0;
		} else {
			e.x = GameCanvas.width - e.width - 10;
		}

		e.y = target.y - target.textHeight;

		e.style = 4;
		effects.addElement(e);

		g.spriteName = null;
	}

	/** * 根据指令包含的行为动画进行行为效果 */
	private void addSpriteEffect(BaseSpriteSection target, BattleCommand g) {
		BattleEffect e = new BattleEffect();
		e.name = g.spriteName;
		e.load();

		// The effect travels between the thirds of the field, toward the other side: with
		// screenWidth 240, team 0 has x 80 and startX 160.
		if (target.team == 0) {
			e.x = screenWidth / 3;
			e.startX = screenWidth / 3 * 2;
		} else {
			e.x = screenWidth / 3 * 2;
			e.startX = screenWidth / 3;
		}
		e.phase = 3;
		e.style = 4;
		effects.addElement(e);

		g.spriteName = null;
	}

	/**
	 * 在屏幕上方居中显示的效果
	 * 
	 * @param g
	 */
	private void addBanner(BattleCommand g) {
		BattleEffect e = new BattleEffect();

		e.name = g.spriteName;
		e.load();

		// Centred across the field at a quarter of its height; the command's duration is passed on
		// as the effect style.
		e.x = screenWidth / 2 - e.width / 2;
		e.startX = e.x;

		e.y = screenHeight / 4;
		e.topY = e.y;

		e.phase = 0;
		e.style = g.duration;
		effects.addElement(e);

		g.spriteName = null;
	}

	/*** * 以指定点为中心播放动画 @param g @param centerX @param centerY */
	private void addCenteredEffect(BattleCommand g, int centerX, int centerY) {
		BattleEffect e = new BattleEffect();
		e.name = g.spriteName;
		e.load();

		// Centred horizontally on the point, and half a font line above it vertically.
		e.x = centerX - (e.width >> 1);
		e.y = centerY - (GameCanvas.fontHeight >> 1);
		e.startX = e.x;
		e.topY = e.y;

		e.phase = 0;

		e.style = 4;

		effects.addElement(e);
		g.spriteName = null;
	}

	/**
	 * Mode 0 accepts any team-0 combatant, dead or alive; 1 accepts living team 1; 5 accepts only
	 * the player; 6 accepts dead team 0. Every other mode accepts nothing.
	 */
	private boolean matchesTarget(int mode, BaseSpriteSection target) {
		if (mode == 0) {
			if (target.team == 0) {
				return true;
			}
		} else if (mode == 1) {
			if (target.team == 1 && !target.dead) {
				return true;
			}
		} else if (mode == 5) {

			if (target.ownerId == playerId) {
				return true;
			}
		} else if (mode == 6) {
			if (target.team == 0 && target.dead) {
				return true;
			}
		}
		return false;
	}

	/** * 按指令类型播放战斗动作
	 * 
	 * @param g
	 * @param command
	 * @return 非 0 表示该指令已执行完毕,可以移除
	 */
	private byte runAction(Graphics g, BattleCommand command) {
		// Plays one step of a command each frame once its start frame is reached; deltaTime counts
		// frames since then. A non-zero return means done. Unknown types return 0 and stay queued.
		if (GameCanvas.frame < command.turn)
			return 0;
		BaseSpriteSection target;

		int deltaTime = GameCanvas.frame - command.turn;
		// '0' is a hit: hp is set, the target is pushed 8 px per frame for two frames against its
		// facing, and effects spawn once. Without a pattern it ends after 2 frames; with one it
		// ends when the pattern finishes.
		if (command.type == '0') {
			target = findCharacter(command.targetId);
			target.hp = command.value;

			// 播放受击
			if (deltaTime < 2) {
				if (target.facing == 1) {
					target.x -= 8;
				} else {
					target.x += 8;
				}
			}

			if (command.damageText != null) {
				addDamageEffect(target, command);
			}

			if (command.floatText != null) {

				addTextEffect(target, command);
			}

			if (command.spriteName != null) {
				addEmotionEffect(target, command);
			}

			if (deltaTime >= 4) {
				target.x = target.homeX + (target.facing * 2 - 1) * 16;
				target.y = target.homeY;
			}

			if (command.pattern != null) {
				if (drawFormattedText(g, command, target.x, target.y, target.x,
						target.y, command.turn, GameCanvas.frame) > 0)
					return 1;

			} else {
				if (deltaTime >= 2)
					return 1;
			}
		} else if (command.type == '1') {

			target = findCharacter(command.targetId);
			BaseSpriteSection target2 = findCharacter(command.value);

			if (deltaTime < 4) {
				// 向目标移动
				target.x = target.x + (target2.x - target.x) / 4;
				target.y = target.y + (target2.y - target.y) / 4;

			} else {
				// 设到攻击的位置
				if (target.team == 0)
					target.x = target2.x - 4;
				else
					target.x = target2.x + 4;
				target.y = target2.y;
			}
			if (command.spriteName != null) {
				addSpriteEffect(target, command);

			}

			// 播放完毕
			if (deltaTime > 4) {
				target.x = target.homeX + (-2 * target.team + 1) * 16;
				target.y = target.homeY;
				return 1;
			}

		} else if (command.type == '2') {
			target = findCharacter(command.targetId);
			target.hp = command.value;

			if (command.spriteName != null) {
				addEmotionEffect(target, command);
			}

			if (deltaTime > 2 && command.damageText != null) {
				addDamageEffect(target, command);
			}

			if (command.floatText != null) {

				addTextEffect(target, command);
			}

			if (drawFormattedText(g, command, target.x, target.y, target.x,
					target.y, command.turn, GameCanvas.frame) > 0)
				return 1;

		} else if (command.type == '3') {
			target = findCharacter(command.targetId);
			int x1 = target.x;
			int y1 = target.y;
			int x2;
			int y2;

			// 飞到固定点
			if (command.value == -1) {
				if (target.team == 0)
					x2 = 32;
				else
					x2 = screenWidth - 32;
				y1 = y2 = screenHeight / 2;
			} else if (command.value == 0) {
				if (target.team == 0)
					x2 = screenWidth - 32;
				else
					x2 = 32;
				y1 = y2 = screenHeight / 2;
			} else {
				BaseSpriteSection target2 = findCharacter(command.value);
				x2 = target2.x;
				y2 = target2.y;
			}
			if (command.spriteName != null) {

				addSpriteEffect(target, command);
			}

			if (drawFormattedText(g, command, x1, y1, x2, y2,
					command.turn, GameCanvas.frame) > 0)
				return 1;

		} else if (command.type == '4') {
			target = findCharacter(command.targetId);
			target.dead = true;

			return 1;

		} else if (command.type == '5') {
			target = findCharacter(command.targetId);
			target.dead = false;

			return 1;

		} else if (command.type == '6') {
			target = findCharacter(command.targetId);
			if (target != null)
				target.x = target.homeX + 16 * (target.team * 2 - 1);

			return 1;

		} else if (command.type == '7') {
			addBanner(command);

			// '7' shows a banner and ends at once.
			command.spriteName = null;
			return 1;
		}

		// 文字消息
		else if (command.type == '8') {
			GameCanvas.messages.addElement(command.spriteName);
			command.spriteName = null;

			return 1;

		} else if (command.type == '9') {
			// 回合结束,重置所有人精灵的位置
			int length = combatants.size();
			for (int i = 0; i < length; i++) {
				BaseSpriteSection me = (BaseSpriteSection) combatants.elementAt(i);
				me.x = me.homeX;
				me.y = me.homeY;
			}

			if (fightEnded == false) {
				// 延时显示菜单
				delayFrames = 6;
				needsRedraw = true;
			}

			StringBuffer response = new StringBuffer("eft ");
			for (int i = 0; i < eventLog.size(); i += 2) {
				response.append(((String) eventLog.elementAt(i)) + ",");
			}

			GameCanvas.sendCommand(response.toString());
			return 2;

		} else if (command.type == 'a') {

			// 'a' tiles the pattern over the whole canvas in cellSize squares. All cells share the
			// start frame, so they finish together.
			int columns = GameCanvas.width / command.cellSize;
			int rows = GameCanvas.height / command.cellSize;
			// 排列座标
			int startX = (GameCanvas.width - columns * command.cellSize) >> 1;
			int startY = (GameCanvas.height - rows * command.cellSize) >> 1;
			int state = 0;
			for (int i = 0; i < columns; i++)
				for (int j = 0; j < rows; j++) {
					state |= drawFormattedText(g, command, startX
							+ (i * command.cellSize), startY
							+ (j * command.cellSize) + command.cellSize,
							startX + (i * command.cellSize), startY
									+ (j * command.cellSize)
									+ command.cellSize, command.turn,
							GameCanvas.frame);
				}
			// 播放完毕
			if (state > 0)
				return 1;

		} else if (command.type == 'b') {
			// 'b' turns its grid position into screen pixels once, on its first frame, and stores
			// the result back in the command.
			if (GameCanvas.frame == command.turn) {
				int XY[] = computePosition(command.posX, command.posY);
				command.posX = XY[0];
				command.posY = XY[1];
			}

			if (drawFormattedText(g, command, command.posX, command.posY,
					command.posX, command.posY, command.turn,
					GameCanvas.frame) > 0)
				return 1;

		} else if (command.type == 'c') {
			return 1;
		} else if (command.type == 's') {
			int XY[] = computePosition(command.posX, command.posY);
			addCenteredEffect(command, XY[0], XY[1]);
			return 1;
		} else if (command.type == 'z') {
			target = findCharacter(command.targetId);
			String pet = null;
			int sou = command.spriteName.indexOf(30);// 0x1E
			if (sou > 0) {
				pet = command.spriteName.substring(0, sou);
				sou = Integer.parseInt(command.spriteName.substring(sou + 1),
						16);
			}
			return 1;

		} else if (command.type == 'x') {

			target = findCharacter(command.targetId);
			int[] XY = computePosition(command.posX, command.posY);

			SpriteElement button = BaseSpriteSection.findButton(target.key);
			if (button != null) {

				target.iconWidth = button.width;
				target.textHeight = button.height;
			} else {
				target.iconWidth = 0;
				target.textHeight = 0;
			}
			int newX = XY[0] + target.iconWidth / 2 - 8;
			int newY = XY[1] + (target.textHeight + 1) / 2;
			if (command.turn == GameCanvas.frame) {
				target.dx = (newX - target.x) / command.duration;
				target.dy = (newY - target.y) / command.duration;
			}

			// A lowercase letter picks a walking frame (d 1, l 5, r 7, u 3) when the sprite
			// exists; anything else is read as a frame number.
			if (command.arg.charAt(0) >= 'a' && command.arg.charAt(0) <= 'z') {
				// 字母表示行走方向,否则为帧号
				if (button != null) {
					switch (command.arg.charAt(0)) {
					case 'd':
						target.frame = 1;
						break;
					case 'l':
						target.frame = 5;
						break;
					case 'r':
						target.frame = 7;
						break;
					case 'u':
						target.frame = 3;
						break;
					default:
						break;
					}
				}

			} else
				target.frame = (byte) Integer.parseInt(command.arg);

			// On arrival the exact target is set, and the frame is lowered by one to the standing
			// pose.
			if (GameCanvas.frame >= command.turn + command.duration) {
				target.x = newX;
				target.y = newY;
				// 切换到站立动作
				target.frame--;
				return 1;
			}

			target.x += target.dx;
			target.y += target.dy;

		} else if (command.type == 'r') {
			// 人物移回原位

			Vector list = new Vector();
			list.removeAllElements();
			if (command.targetId > -1) {
				list.addElement(findCharacter(command.targetId));
			} else {
				list = combatants;
			}

			for (int li = 0; li < list.size(); li++) {
				BaseSpriteSection person = (BaseSpriteSection) list.elementAt(li);

				if (command.turn == GameCanvas.frame) {
					person.dx = (person.homeX - person.x) / command.duration;
					person.dy = (person.homeY - person.y) / command.duration;
					if (BaseSpriteSection.findButton(person.key) != null) {
						person.frame++;
					}

				}

				if (GameCanvas.frame >= command.turn + command.duration) {
					person.x = person.homeX;
					person.y = person.homeY;
					person.frame = (byte) person.baseFrame;
					continue;
				}

				person.x += person.dx;
				person.y += person.dy;
			}
			if (GameCanvas.frame >= command.turn + command.duration)
				return 1;

		} else if (command.type == 'y') {
			target = findCharacter(command.targetId);
			target.hp = command.value;

			if (command.damageText != null) {
				addDamageEffect(target, command);
			}

			if (command.floatText != null) {

				addTextEffect(target, command);
			}
			return 1;

		} else if (command.type == 'q') {

			GameCanvas.quakeX = 0;
			GameCanvas.quakeY = command.posX;
			return 1;

		} else if (command.type == 'e') {

			// 'e' requeues its text in the format the "<r>emotion" branch of applyCommand parses.
			GameCanvas.messages.addElement("<r>emotion " + command.spriteName);

			return 1;

		} else if (command.type == 'h') {
			// 'h' sets or clears the pet sprite key drawn above this combatant.
			target = findCharacter(command.targetId);
			if (command.spriteName != null && !command.spriteName.equals(""))
				target.petKey = command.spriteName;
			else
				target.petKey = null;
			return 1;
		}

		return 0;
	}

	/**
	 * Ends targeting and clears the selection highlight on every combatant.
	 */
	private void clearSelection() {
		actionMode = -1;
		BaseSpriteSection target = null;
		int length = combatants.size();

		for (int i = 0; i < length; i++) {
			target = (BaseSpriteSection) combatants.elementAt(i);
			target.selected = false;
		}
	}

	/**
	 * Moves the selection to the next (forward) or previous matching combatant, wrapping around
	 * and checking the current index last. Callers set selectedIndex to 0 first, so a forward
	 * search starts at index 1. Returns null when nothing matches, leaving no one selected.
	 */
	private BaseSpriteSection selectTarget(int actionMode, boolean forward) {
		BaseSpriteSection target = null;
		if (actionMode == 7) {
			return null;
		}
		int length = combatants.size();
		for (int i = 0; i < length; i++) {
			target = (BaseSpriteSection) combatants.elementAt(i);
			target.selected = false;
		}

		if (forward == true) {
			for (int i = selectedIndex + 1; i < length; i++) {
				target = (BaseSpriteSection) combatants.elementAt(i);
				if (matchesTarget(actionMode, target)) {
					selectedIndex = (byte) i;
					target.selected = true;
					return target;
				}
			}
			for (int i = 0; i <= selectedIndex; i++) {
				target = (BaseSpriteSection) combatants.elementAt(i);
				if (matchesTarget(actionMode, target)) {
					selectedIndex = (byte) i;
					target.selected = true;
					return target;
				}
			}
		} else {
			for (int i = selectedIndex - 1; i >= 0; i--) {
				target = (BaseSpriteSection) combatants.elementAt(i);
				if (matchesTarget(actionMode, target)) {
					selectedIndex = (byte) i;
					target.selected = true;
					return target;
				}
			}
			for (int i = length - 1; i >= selectedIndex; i--) {
				target = (BaseSpriteSection) combatants.elementAt(i);
				if (matchesTarget(actionMode, target)) {
					selectedIndex = (byte) i;
					target.selected = true;
					return target;
				}
			}
		}

		return null;
	}

	/**
	 * 战场坐标换算成屏幕坐标: x < 0 时以 y 为人物 id 取该人物的位置
	 * (-1 头顶, -2 中部, 其他为脚下); 0 ~ 21 为格子中心; 22 ~ 43 为格子左上角
	 */
	private int[] computePosition(int x, int y) {
		// With the constructor's grid (cell 10 by 12, origin 70, 81), the point (3, 5) is the cell
		// centre (105, 147). x values of 44 and above return (0, 0). A negative x requires y to be
		// the id of a combatant in the list.
		int[] position = new int[2];
		if (x < 0) {
			BaseSpriteSection target = findCharacter(y);
			position[0] = target.x - target.iconWidth / 2;
			if (x == -1) {
				position[1] = target.y - target.textHeight;
			} else if (x == -2) {
				position[1] = target.y - target.textHeight / 2;
			} else
				position[1] = target.y;
		} else if (x < 22) {
			position[0] = gridOriginX + cellWidth * x + (cellWidth >> 1);
			position[1] = gridOriginY + cellHeight * y + (cellHeight >> 1);
		} else if (x < 44) {
			position[0] = gridOriginX + cellWidth * (x - 22);
			position[1] = gridOriginY + cellHeight * (y - 26);
		}
		return position;
	}

	private BaseSpriteSection findCharacter(int objectId) {
		// With no matching id, this returns null.
		BaseSpriteSection found = null;
		int length = combatants.size();
		// Linear search; with duplicate ids the first entry wins.
		for (int i = 0; i < length; i++) {
			found = (BaseSpriteSection) combatants.elementAt(i);
			if (objectId == found.ownerId)
				return found;
		}

		return null;
	}

	/**
	 * Draws a number from a strip of 13 by 16 glyphs: digit d sits at column d, '+' at 10 and '-'
	 * at 11. Text is centred on c, so "-25" starts 19 px left of it. Other chars leave a blank
	 * cell.
	 */
	private static void drawDamageNumbers(Graphics g, int c, int t, String m) {
		Image damage = GameCanvas.getImage("damage");
		int middle = c - m.length() * 13 / 2;
		for (int i = 0; i < m.length(); i++) {
			char p = m.charAt(i);
			g.setClip(middle, t, 13, 16);
			if (p >= '0' && p <= '9') {
				g.drawImage(damage, middle - 13 * (p - '0'), t, Graphics.LEFT | Graphics.TOP);
			} else if (p == '-') {
				g.drawImage(damage, middle - 13 * 11, t, Graphics.LEFT | Graphics.TOP);
			} else if (p == '+') {
				g.drawImage(damage, middle - 13 * 10, t, Graphics.LEFT | Graphics.TOP);
			}
			middle += 13;
		}
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	/**
	 * Horizontal spacing and hit-box size of each of the five menu buttons.
	 */
	private static final short ICON_GAP = 34;

	private static final byte FUNCTION_MENU_HEIGHT = 30;
	
	private static final short FUNCTION_MENU_WIDTH = 172;

	/**
	 * 左软键(确定)的键值
	 */
	private static final byte LEFT_SOFT_KEY = -6;

	/**
	 * Fixes the canvas at 360 by 475 and the logical field at 240 by 320. Every battle therefore
	 * uses cells of 10 by 12 px, centred at origin (70, 81).
	 */
	public BattleScreen() {
		GameCanvas.battle.offsetX = 0;
		GameCanvas.battle.offsetY = 0;
		GameCanvas.width = 30 * 12;
		GameCanvas.height = 30 * 15 + 25;
		screenWidth = GameCanvas.width;
		screenHeight = GameCanvas.height;
		
		if (screenWidth > 240) screenWidth = 240;
		if (screenHeight > 320) screenHeight = 320;

		cellWidth = screenWidth / 22;
		cellHeight = screenHeight / 26;
		gridOriginX = (GameCanvas.width - cellWidth * 22) >> 1;
		gridOriginY = (GameCanvas.height - cellHeight * 26) >> 1;
		
		// -1 in both quake fields means no shake is active.
		GameCanvas.quakeY = -1;
		GameCanvas.quakeX = -1;
		GameCanvas.menuState = 0;
		GameCanvas.turnState = 0;

		// 清除旧的提示消息
		for (int i = 0; i < GameCanvas.messages.size(); i++) {
			// Old "<pmg" notices are blanked in place rather than removed, so message indices stay
			// the same.
			String mess = (String) GameCanvas.messages.elementAt(i);
			if (mess.startsWith("<pmg")) {
				GameCanvas.messages.setElementAt("", i);
			}
		}

		combatants = new Vector();

		pendingActions = new Vector();
		effects = new Vector();

		actionMode = -1;
		autoBattleIcon = GameCanvas.loadImage("auto");
		
		// Leftover actions from an earlier battle are dropped before the first round.
		GameCanvas.battle.actionQueue.removeAllElements();
		GameCanvas.battle.busy = false;
		
		GameCanvas.countingDown = false;
		GameCanvas.actingId = -1;

	}

}
