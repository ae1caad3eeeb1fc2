/*
 * Runs a turn-based battle screen: it builds battle units from server lines, turns key and pointer
 * input into commands sent to the server, and plays queued action records frame by frame.
 * processMessages hands each incoming string to parseCommand, which adds units, opens the menu,
 * starts target picking or the pet phase, or queues a RecordParser in actions. paint draws the
 * scene each frame and calls updateActions, where runAction plays each record once its start tick
 * arrives and adds BattleEffect objects to effects. Selection state is shared through menuIndex
 * (menu bar shown at 0..4), mode (target picking at 0 or above) and petPhase, and togglePetPhase
 * moves from the player's choice to the pet's choice and back. Server positions are mapped to
 * pixels by computePosition on a 22 by 26 grid set up in the constructor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance becomes the active screen by assignment to GameMain.currentScreen, as the combat
 * branch of parseCommand does with a fresh instance.
 */
public final class PetBattleMenu implements Drawable
{

    /**
     * BattleUnit objects in arrival order from "<r>person" lines; selectedIndex indexes this list
     * and findUnitById scans it front to back.
     */
    public Vector units;
    /**
     * RecordParser queue filled by the "<r>act" branch of parseCommand; updateActions removes an
     * entry once runAction returns nonzero for it.
     */
    public Vector actions;
    /**
     * Live BattleEffect objects; paint walks them each frame and drops any whose updateAndDraw
     * returns true.
     */
    public Vector effects;
    /**
     * -1 when no target is being picked; otherwise the target type handed to matchesTarget and
     * selectTarget (0, 1, 5 and 6 select units, 7 selects nothing).
     */
    public byte mode;
    /**
     * Index into units of the highlighted target; selectTarget searches onward from it and the
     * confirm key sends this unit's id.
     */
    public byte selectedIndex;
    /**
     * While set, paint animates the health bars of all units and not only the moving ones.
     */
    public boolean turnStarted;
    /**
     * Turn timer drawn at the bottom; paint lowers it once every 10 ticks, so 25 lasts about 250
     * ticks, and stops drawing it once it is negative.
     */
    public int countdown;
    /**
     * Command text, ending in a space, to which the chosen unit id is appended when a target is
     * confirmed.
     */
    public String actionPrefix;
    /**
     * Set by "<r>skill"; null makes the skill entry show a prompt instead of opening a menu.
     * petSkillName and itemName below work the same way for their entries.
     */
    public String skillName;
    public String petSkillName;
    public String itemName;
    /**
     * Set by "<r>ownpet"; a value above 0 lets togglePetPhase enter the pet phase.
     */
    public int ownPetId;
    public boolean petPhase;
    public Image autoImage;
    /**
     * -1 hides the menu bar; 0..4 picks the highlighted entry and the label row in menuLabels.
     */
    public byte menuIndex;
    /**
     * Screen size clamped to at most 240 by 320; the grid cells and several effect positions are
     * derived from it.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Starts true so that the first "<r>quake" line after construction is ignored.
     */
    public boolean skipQuake;
    /**
     * Frames left before the menu reopens after a round; type '9' sets it to 6, paint counts it
     * down and parks it at -1 when it fires.
     */
    public byte delayFrames;
    /**
     * Id of the opposing unit from the "<r>combat" line; matchesTarget type 5 picks it, and paint
     * gives it the health-plus-mana bar.
     */
    public int opponentId;
    public Image backgroundImage;
    public int battleLevel;
    public int battleFlags;
    /**
     * Set by "<r>endfight"; stops the round-end record from scheduling the menu again.
     */
    public boolean fightEnded;
    /**
     * Grid origin and cell size shared by every instance; the constructor sets them and
     * computePosition reads them.
     */
    public static int gridOriginX;
    public static int gridOriginY;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Static, so shared by every battle instance; only its even-index elements are read, when the
     * round-end record builds its "eft " command.
     */
    public static Vector pendingMessages = new Vector(40);
    /**
     * Entries are indexed by menuIndex 0..4. While petPhase is set, paint shows an entry's last
     * label, otherwise its first, so a single-label entry looks the same in both phases.
     */
    public String menuLabels[][] = {
        {
            "\u666E\u901A\u653B\u51FB", "\u5BA0\u7269\u653B\u51FB"
        }, {
            "\u4F7F\u7528\u6280\u80FD", "\u5BA0\u7269\u6280\u80FD"
        }, {
            "\u4F7F\u7528\u7269\u54C1"
        }, {
            "\u8FDB\u5165\u81EA\u52A8\u6218\u6597"
        }, {
            "\u9003\u8DD1"
        }
    };
    public static boolean ready = false;

    /**
     * Sets up a new battle screen, resetting the shared GameMain scroll, shake and busy state and
     * emptying the screen stack so only this view stays active.
     */
    public PetBattleMenu()
    {
        countdown = 25;
        menuIndex = -1;
        skipQuake = true;
        GameMain.gameState.scrollX = 0;
        GameMain.gameState.scrollY = 0;
        // The logical screen is fixed at 320 by 333 here, whatever the device reports, and all
        // layout below derives from these values.
        GameMain.screenWidth = 320;
        GameMain.screenHeight = 333;
        viewWidth = GameMain.screenWidth;
        viewHeight = GameMain.screenHeight;
        if(viewWidth > 240)
            viewWidth = 240;
        if(viewHeight > 320)
            viewHeight = 320;
        // With the clamped 240 by 320 view, cells are 240/22 = 10 by 320/26 = 12 pixels, using
        // integer division.
        cellWidth = viewWidth / 22;
        cellHeight = viewHeight / 26;
        // The subtraction binds before the shift, so the leftover is halved to centre the grid:
        // (320 - 220) >> 1 = 50 and (333 - 312) >> 1 = 10.
        gridOriginX = GameMain.screenWidth - cellWidth * 22 >> 1;
        gridOriginY = GameMain.screenHeight - cellHeight * 26 >> 1;
        GameMain.quakeY = -1;
        GameMain.quakeX = -1;
        GameMain.shakeOffsetY = 0;
        GameMain.shakeOffsetX = 0;
        // Old "<pmg" messages are blanked in place rather than removed, so the vector's size and
        // the loop index stay in step.
        for(int i = 0; i < GameMain.messages.size(); i++)
        {
            String s = (String)GameMain.messages.elementAt(i);
            if(s.startsWith("<pmg"))
                GameMain.messages.setElementAt("", i);
        }

        units = new Vector();
        actions = new Vector();
        effects = new Vector();
        mode = -1;
        // Loaded once here and drawn by paint while auto battle is on; handlePointer tests the
        // same 104 by 13 area to switch auto battle off.
        autoImage = GameMain.getImage("auto");
        // Clearing the screen stack lets the star key and other checks treat the battle as having
        // no overlay open.
        GameMain.gameState.screens.removeAllElements();
        GameMain.gameState.active = false;
        GameMain.busy = false;
        GameMain.timeout = -1;
    }

    /**
     * Handles one key press; every path returns -1000. The codes -6 and -7 act as the confirm and
     * cancel soft keys, and handlePointer sends the same codes for taps.
     */
    public final int handleKey(int keyCode)
    {
        if(keyCode == -1000)
            return keyCode;
        // The star key only sends its command when no overlay screen is open, but the key is
        // consumed either way.
        if(keyCode == Canvas.KEY_STAR)
        {
            if(GameMain.gameState.screens.size() == 0)
                GameMain.sendCommand("\034fModeSet");
            return -1000;
        }
        // Turns a number key into its digit, for example KEY_NUM3 gives 3; other keys land outside
        // 0..9 and match none of the digit tests.
        int menuKey = keyCode - Canvas.KEY_NUM0;
        int dir = GameMain.mapKey(keyCode);
        boolean autoBattle = GameMain.autoBattle;
        // Digits 1, 3, 7 and 0 are passed straight to the server as the command prefix followed by
        // the digit, with no local state change.
        if(menuKey == 1 || menuKey == 3 || menuKey == 7 || menuKey == 0)
        {
            GameMain.sendCommand("\034f".concat(String.valueOf(menuKey)));
            return -1000;
        }
        // Key 9 flips auto battle both on the server and locally; turning it off also hides the
        // menu and stops the bar animation until the next "<r>fight" or "<r>fmenu".
        if(menuKey == 9)
        {
            GameMain.sendCommand("f9");
            GameMain.autoBattle = !GameMain.autoBattle;
            GameMain.gameState.addStatus("<msg>\u6B63\u5728".concat(GameMain.autoBattle ? "\u6253\u5F00" : "\u5173\u95ED").concat("\u81EA\u52A8\u6218\u6597\uFF0C\u8BF7\u7B49\u5F85"));
            if(!GameMain.autoBattle)
            {
                menuIndex = -1;
                turnStarted = false;
            }
            return -1000;
        }
        // Menu navigation only works while the bar is shown and auto battle was off when the key
        // arrived; direction 2 steps back and 5 steps forward, wrapping between 0 and 4.
        if(menuIndex >= 0 && !autoBattle)
        {
            if(dir == 2)
            {
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = 4;
            } else
            if(dir == 5)
            {
                menuIndex++;
                if(menuIndex > 4)
                    menuIndex = 0;
            } else
            if(dir == 8 || keyCode == -6)
            {
                // In the pet phase the same five entries map to pet actions: attack picks a side-1
                // target with the "peta " prefix, skill and item open menus, 4 sends its own
                // command and 3 switches to auto battle.
                if(petPhase)
                {
                    if(menuIndex == 0)
                    {
                        mode = 1;
                        turnStarted = true;
                        selectedIndex = 0;
                        actionPrefix = "peta ";
                        // Selects the first matching unit after index 0, trying index 0 last; mode
                        // stays 1, so the next confirm goes through the target branch below.
                        selectTarget(mode, true);
                    } else
                    if(menuIndex == 2)
                    {
                        // getSetting acts as a name lookup: when it has an entry for the item
                        // name, that value is opened as the menu instead of the raw name.
                        if(itemName == null)
                            GameMain.gameState.showPrompt("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                        else
                        if(GameMain.getSetting(itemName) != null)
                            GameMain.gameState.openMenu(GameMain.getSetting(itemName), true);
                        else
                            GameMain.gameState.openMenu(itemName, true);
                        menuIndex = -1;
                    } else
                    if(menuIndex == 1)
                    {
                        if(petSkillName == null)
                            GameMain.gameState.showPrompt("<pmg(g:z)>\u4F60\u7684\u5BA0\u7269\u8FD8\u6CA1\u6709\u5B66\u4F1A\u4EFB\u4F55\u6280\u80FD\u3002");
                        else
                        if(GameMain.getSetting(petSkillName) != null)
                            GameMain.gameState.openMenu(GameMain.getSetting(petSkillName), true);
                        else
                            GameMain.gameState.openMenu(petSkillName, true);
                    } else
                    if(menuIndex == 4)
                        GameMain.sendCommand("pete");
                    else
                    if(menuIndex == 3)
                        GameMain.sendCommand("~f9");
                    // Every pet choice hides the menu bar; attack carries on through target
                    // picking, where the confirm calls togglePetPhase to leave the pet phase.
                    menuIndex = -1;
                } else
                if(menuIndex == 0)
                {
                    // Outside the pet phase, entry 0 starts picking an active side-1 target with
                    // the "attack " prefix.
                    mode = 1;
                    turnStarted = true;
                    selectedIndex = 0;
                    actionPrefix = "attack ";
                    selectTarget(mode, true);
                    menuIndex = -1;
                } else
                if(menuIndex == 2)
                {
                    if(itemName == null)
                        GameMain.gameState.showPrompt("<pmg(g:z)>\u4F60\u67E5\u770B\u4E86\u884C\u56CA\uFF0C\u5374\u53D1\u73B0\u91CC\u9762\u6CA1\u6709\u4EC0\u4E48\u597D\u7528\u7684\u4E1C\u897F\u3002");
                    else
                        GameMain.gameState.openMenu(itemName, true);
                    menuIndex = -1;
                } else
                if(menuIndex == 1)
                {
                    if(skillName == null)
                        GameMain.gameState.showPrompt("<pmg(g:z)>\u4F60\u5F53\u524D\u6CA1\u6709\u53EF\u7528\u7684\u6218\u6597\u6280\u80FD\u3002");
                    else
                    if(GameMain.getSetting(skillName) != null)
                        GameMain.gameState.openMenu(GameMain.getSetting(skillName), true);
                    else
                        GameMain.gameState.openMenu(skillName, true);
                    menuIndex = -1;
                } else
                if(menuIndex == 4)
                {
                    // After escaping, togglePetPhase moves to the pet phase when a pet is owned.
                    GameMain.sendCommand("escape");
                    togglePetPhase();
                } else
                if(menuIndex == 3)
                    GameMain.sendCommand("~f9");
                // Every confirm outside the pet phase reaches this line, whichever entry was
                // chosen.
                GameMain.storeMenu("<r>fmenu", 'a');
            }
        } else
        if(mode >= 0 && !autoBattle)
        {
            // A target is being picked: confirm sends it, directions 1 and 6 move through valid
            // targets, and -7 cancels.
            if(dir == 8 || keyCode == -6)
            {
                BattleUnit unit = (BattleUnit)units.elementAt(selectedIndex);
                // Sends the prefix plus the unit id, for example "attack 12". It then clears
                // selection and hands over to togglePetPhase, which enters the pet phase or ends
                // it.
                GameMain.sendCommand(actionPrefix + unit.id);
                // Selection is cleared before togglePetPhase so the pet phase, when entered,
                // starts with no highlighted unit and mode -1.
                clearTargets();
                turnStarted = false;
                GameMain.menuStack.removeAllElements();
                togglePetPhase();
            } else
            if(dir == 1)
                selectTarget(mode, false);
            else
            if(dir == 6)
                selectTarget(mode, true);
            else
            if(keyCode == -7)
            {
                // Cancel clears the targets and queues the top of menuStack again as a message, so
                // the next processMessages pass handles it; if peek throws, the menu stays hidden.
                turnStarted = false;
                clearTargets();
                try
                {
                    GameMain.messages.addElement(GameMain.menuStack.peek());
                }
                catch(Exception exception)
                {
                    menuIndex = -1;
                }
                actionPrefix = "";
            }
        }
        return -1000;
    }

    /**
     * Maps a tap to key handling and always returns null. A null point means a held touch, which
     * confirms a menu cell after more than 7 hold ticks.
     */
    public final int[] handlePointer(int point[])
    {
        if(point != null)
        {
            if(GameMain.leftSoftKeyHit(point))
            {
                handleKey(-6);
                return null;
            }
            if(GameMain.rightSoftKeyHit(point))
            {
                handleKey(-7);
                return null;
            }
            // The five menu cells are 34 pixels square from half the width minus 83; on the
            // 320-wide screen they start at x 77, 111, 145, 179 and 213, from three quarters of
            // the height down.
            if(menuIndex != -1)
            {
                int left = GameMain.screenWidth / 2 - 86 + 3;
                int top = GameMain.screenHeight * 3 / 4;
                for(int j = 0; j < 5; j++)
                    if(GameMain.hitTest(point, left + j * 34, top, 34, 34))
                    {
                        // The first tap on a cell only highlights it; tapping the highlighted cell
                        // again confirms it through the -6 key.
                        if(menuIndex != j)
                            menuIndex = (byte)j;
                        else
                            handleKey(-6);
                        return null;
                    }

            }
            if(mode >= 0 && !GameMain.autoBattle)
            {
                ImageSprite sprite = null;
                for(int k = 0; k < units.size(); k++)
                {
                    BattleUnit unit;
                    if((unit = (BattleUnit)units.elementAt(k)).spriteKey != null)
                        sprite = BattleUnit.findSprite(unit.spriteKey);
                    if(sprite == null)
                        sprite = BattleUnit.findSprite("54");
                    // The hit box is the unit's sprite size, centred on homeX + 8 and extending
                    // upward from homeY, with sprite "54" used when no sprite is found.
                    if(GameMain.hitTest(point, (unit.homeX + 8) - sprite.width / 2, unit.homeY - sprite.height, sprite.width, sprite.height))
                    {
                        // Only units that are valid for the current target type react; the first
                        // tap moves the highlight and a second tap on the same unit confirms it.
                        if(matchesTarget(mode, unit))
                        {
                            if(selectedIndex != k)
                            {
                                ((BattleUnit)units.elementAt(selectedIndex)).selected = false;
                                selectedIndex = (byte)k;
                                unit.selected = true;
                            } else
                            {
                                handleKey(-6);
                            }
                            return null;
                        }
                    }
                }

            }
            // Tapping the auto-battle image goes through the key-9 path, which switches auto
            // battle off.
            if(GameMain.autoBattle && GameMain.hitTest(point, GameMain.screenWidth / 2 - 52, GameMain.fontHeight, 104, 13))
            {
                handleKey(Canvas.KEY_NUM9);
                return null;
            }
            // Taps not used by the battle go to GameMain.dispatchPointer with this screen.
            if(GameMain.dispatchPointer(this))
                return null;
        } else
        if(GameMain.touchPoint != null && menuIndex != -1)
        {
            int left = GameMain.screenWidth / 2 - 86 + 3;
            int top = GameMain.screenHeight * 3 / 4;
            for(int k = 0; k < 5; k++)
                if(GameMain.hitTest(GameMain.touchPoint, left + k * 34, top, 34, 34) && GameMain.pointerHoldTicks > 7)
                {
                    handleKey(-6);
                    GameMain.touchPoint = null;
                    return null;
                }

        }
        return null;
    }

    /**
     * Handles queued messages in order and returns 0 once all are seen, or the first negative
     * result. Array entries and strings parseCommand does not know are left in place for other
     * handlers.
     */
    public final byte processMessages(Vector vector)
    {
        for(int i = 0; i < vector.size();)
        {
            Object message = vector.elementAt(i);
            byte result = 0;
            if(!message.getClass().isArray())
                result = parseCommand((String)message);
            // A consumed message (1) is removed and i is not advanced, because the next element
            // has moved into slot i.
            if(result != 0)
            {
                // A -2 result means the current screen was replaced; that message is left in the
                // vector and handling stops at once.
                if(vector.size() > i && result != -2)
                    vector.removeElementAt(i);
                if(result < 0)
                    return result;
            } else
            {
                i++;
            }
        }

        return 0;
    }

    /**
     * Draws one frame in a fixed order: background, units, actions, effects, bars, menu label,
     * speech bubbles, then auto image or timer, menu bar and soft keys. Any exception is printed
     * so one bad frame does not end drawing.
     */
    public final void paint(Graphics g)
    {
        try
        {
            g.setColor(0);
            g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // The delay only counts while auto battle is off; when it reaches 0 the menu opens at
            // entry 0 with a fresh 25 timer, and -1 keeps it from firing again.
            if(delayFrames > 0 && !GameMain.autoBattle)
            {
                delayFrames--;
                if(delayFrames == 0)
                {
                    menuIndex = 0;
                    countdown = 25;
                    turnStarted = true;
                    delayFrames = -1;
                }
            }
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // Anchor 20 is TOP | LEFT, so the background's top-left corner sits at the screen
            // origin.
            g.drawImage(backgroundImage, 0, 0, 20);
            drawUnits(g, units);
            g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            // Markup run inside updateActions may hide units after this reset. The next frame's
            // drawUnits honours that, and then this loop undoes it, so a hide must be repeated
            // every frame to last.
            for(int j = 0; j < units.size(); j++)
            {
                ((BattleUnit)units.elementAt(j)).visible = true;
            }

            updateActions(g);
            int effectCount = effects.size();
            // Effects are walked from the end so removing one does not shift the ones still to be
            // visited.
            for(int i = effectCount - 1; i >= 0; i--)
            {
                if(((BattleEffect)effects.elementAt(i)).updateAndDraw(g, GameMain.tick))
                    effects.removeElementAt(i);
            }

            for(int j = 0; j < units.size(); j++)
            {
                BattleUnit unit;
                int x = (unit = (BattleUnit)units.elementAt(j)).drawX;
                int y = unit.drawY;
                // The damage total is drawn at damageOriginY + damageTimer, so as the timer falls
                // from 15 it rises one pixel a frame; 30 shows as "+30" and -12 as "-12".
                if(unit.damageTimer > 0)
                {
                    drawDamageNumbers(g, unit.damageOriginX, unit.damageOriginY + unit.damageTimer, (unit.damageValue > 0 ? "+" : "").concat(String.valueOf(unit.damageValue)));
                    unit.damageTimer--;
                } else
                {
                    // Once the timer runs out the total is reset, so the next hit starts a new sum
                    // in addDamageNumber.
                    unit.damageValue = 0;
                }
                // hpDisplay moves toward hp by barStep each frame, then barHold frames pass before
                // moving turns false; a step may overshoot hp, after which the hold starts.
                if(turnStarted || unit.moving)
                {
                    if(unit.increasing)
                    {
                        if(unit.hpDisplay < unit.hp)
                            unit.hpDisplay += unit.barStep;
                        else
                        if(unit.barHold > 0)
                            unit.barHold--;
                        else
                            unit.moving = false;
                    } else
                    if(unit.hpDisplay > unit.hp)
                        unit.hpDisplay -= unit.barStep;
                    else
                    if(unit.barHold > 0)
                        unit.barHold--;
                    else
                        unit.moving = false;
                    // Inactive units never get a bar; others show one when displayFlags[2] is set
                    // or the unit is selected, moving, the opponent or the player's pet.
                    if(!unit.inactive && ((!GameMain.displayFlags[2] && unit.selected) || GameMain.displayFlags[2] || unit.moving || unit.id == opponentId || unit.id == ownPetId))
                        if(unit.id != opponentId && unit.id != ownPetId)
                        {
                            g.setColor(0);
                            g.drawRect(x - 1, y - 1, 21, 4);
                            g.setColor(0x651832);
                            g.fillRect(x, y, 20, 3);
                            if(unit.increasing)
                            {
                                g.setColor(0xff9d33);
                                g.fillRect(x, y, (unit.hpDisplay + 4) / 5, 3);
                            } else
                            {
                                // While health falls, the red part shows the old displayed value
                                // and the orange part the real hp, so the lost health shows as a
                                // shrinking red strip.
                                g.setColor(0xf60058);
                                g.fillRect(x, y, (unit.hpDisplay + 4) / 5, 3);
                                g.setColor(0xff9d33);
                                g.fillRect(x, y, (unit.hp + 4) / 5, 3);
                            }
                        } else
                        {
                            // The opponent and the player's pet get a thinner health bar with a
                            // mana bar below it, both scaled at one pixel per 5 points.
                            g.setColor(0);
                            g.drawRect(x - 1, y - 1, 21, 3);
                            g.setColor(0x651832);
                            g.fillRect(x, y, 20, 2);
                            if(unit.increasing)
                            {
                                g.setColor(0xff9d33);
                                g.fillRect(x, y, (unit.hpDisplay + 4) / 5, 2);
                            } else
                            {
                                g.setColor(0xf60058);
                                g.fillRect(x, y, (unit.hpDisplay + 4) / 5, 2);
                                g.setColor(0xff9d33);
                                g.fillRect(x, y, (unit.hp + 4) / 5, 2);
                            }
                            g.setColor(0);
                            g.drawRect(x - 1, y + 2, 21, 3);
                            g.setColor(0x4a54ff);
                            g.fillRect(x, y + 3, 20, 2);
                            g.setColor(0x2afbff);
                            g.fillRect(x, y + 3, (unit.mp + 4) / 5, 2);
                        }
                }
            }

            if(menuIndex >= 0)
            {
                int labelIndex;
                if(petPhase)
                    labelIndex = menuLabels[menuIndex].length - 1;
                else
                    labelIndex = 0;
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.setColor(0);
                // Drawn twice, black one pixel lower-right and then white, to give the label a
                // shadow; anchor 17 is TOP | HCENTER.
                g.drawString(menuLabels[menuIndex][labelIndex], GameMain.screenWidth >> 1, GameMain.screenHeight / 4, 17);
                g.setColor(0xffffff);
                g.drawString(menuLabels[menuIndex][labelIndex], (GameMain.screenWidth >> 1) - 1, GameMain.screenHeight / 4 - 1, 17);
            }
            for(int j = 0; j < units.size(); j++)
            {
                BattleUnit unit;
                // Each bubble sits 16 pixels above the unit's drawY and above its sprite height,
                // unless forcedX pins it to a fixed spot.
                int bubbleY = (unit = (BattleUnit)units.elementAt(j)).drawY - 16;
                if(unit.speech != null && unit.bubbleTime > 0)
                {
                    int bubbleWidth = unit.speech[0].width;
                    int bubbleX = unit.drawX - bubbleWidth / 2 + 8;
                    if(unit.forcedX > -1)
                    {
                        bubbleX = unit.forcedX;
                        bubbleY = unit.forcedY;
                    }
                    // The bubble is kept on screen: on a 320 screen with a 100-pixel line, x is
                    // clamped to between 5 and 211.
                    if(bubbleX < 5)
                        bubbleX = 5;
                    if(bubbleX > GameMain.screenWidth - bubbleWidth - 9)
                        bubbleX = GameMain.screenWidth - bubbleWidth - 9;
                    unit.bubbleTime--;
                    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    int bubbleHeight;
                    // One line uses its own height, two lines use two font lines of padding each,
                    // and 20 more pixels are added either way.
                    if(unit.speech[1] == null)
                        bubbleHeight = unit.speech[0].height;
                    else
                        bubbleHeight = (GameMain.fontHeight + 4) * 2;
                    bubbleHeight += 20;
                    g.setColor(0xffffff);
                    g.fillRoundRect(bubbleX - 4, (bubbleY - unit.height - bubbleHeight) - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(bubbleX - 4, (bubbleY - unit.height - bubbleHeight) - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                    int lineOffset = 0;
                    // Draws at most two lines, stopping at the first null line, each below the one
                    // before.
                    for(int line = 0; line < 2 && unit.speech[line] != null; line++)
                    {
                        unit.speech[line].draw(g, 0xffffff, bubbleX, (bubbleY - unit.height - bubbleHeight) + lineOffset, false);
                        lineOffset += unit.speech[line].height;
                    }

                    int tailX;
                    // The tail points at the unit but stays at least 20 pixels inside either end
                    // of the bubble.
                    if((tailX = unit.drawX + 8) < bubbleX + 20)
                        tailX = bubbleX + 20;
                    else
                    if(tailX > (bubbleX + bubbleWidth) - 20)
                        tailX = (bubbleX + bubbleWidth) - 20;
                    Image tailImage;
                    if((tailImage = GameMain.getImage("sa")) != null)
                        g.drawImage(tailImage, tailX, bubbleY - unit.height, 17);
                } else
                {
                    // An expired or empty bubble drops its text, so a new "<r>emotion" is needed
                    // to show it again.
                    unit.speech = null;
                }
            }

            // The key image is drawn below the logical screen in a 100-pixel strip, outside the
            // battle area.
            g.setClip(0, GameMain.screenHeight, GameMain.screenWidth, 100);
            Image image;
            if((image = GameMain.getImage("key")) != null)
                g.drawImage(image, 0, GameMain.screenHeight, 20);
            // In auto battle only the auto image is added and the frame ends here, so the timer,
            // menu bar and soft keys are not drawn.
            if(GameMain.autoBattle)
            {
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                g.drawImage(autoImage, GameMain.screenWidth / 2 - 52, GameMain.fontHeight, 20);
                return;
            }
            if(countdown >= 0)
            {
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                // The timer frame cycles through frames 36 to 39 with the tick.
                GameMain.textParser.drawFrame(g, GameMain.screenWidth / 2 - 17, GameMain.screenHeight - 16, 36 + GameMain.tick % 4, false);
                GameMain.textParser.drawText(g, GameMain.screenWidth / 2, GameMain.screenHeight - 13, String.valueOf(countdown), 0, -1);
                if(GameMain.tick % 10 == 0)
                    countdown--;
                // When the timer runs out, target picking is cancelled through clearTargets.
                if(countdown < 0)
                    clearTargets();
            }
            if(menuIndex >= 0 && menuIndex <= 4)
            {
                // The menu bar is centred in a 172-pixel strip 30 pixels above the three-quarter
                // line.
                drawMenuBar(g, (GameMain.screenWidth - 172) / 2, (GameMain.screenHeight * 3) / 4 - 30, menuIndex);
                GameMain.softKeyLeftIcon = 34;
                GameMain.textParser.drawSoftKeys(g, "\u786E\u5B9A", null, false);
                if(petPhase)
                    GameMain.drawText(g, 0, 0, "\u9009\u62E9\u5BA0\u7269\u7684\u52A8\u4F5C", 0xffffff, 20);
            }
            if(mode >= 0)
            {
                GameMain.softKeyLeftIcon = 34;
                GameMain.softKeyRightIcon = 35;
                GameMain.textParser.drawSoftKeys(g, "\u786E\u5B9A", "\u8FD4\u56DE", false);
            }
            // The target prompt is shown for modes 1 and 3.
            if(mode == 1 || mode == 3)
                GameMain.drawText(g, 0, 0, "\u8BF7\u9009\u62E9\u76EE\u6807", 0xffffff, 20);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Plays every queued record for this frame, then removes the finished ones.
     */
    private void updateActions(Graphics g)
    {
        // The count is taken once, so only records present at the start of the frame are played
        // now.
        int count = actions.size();
        byte finished[] = new byte[count];
        for(int j = 0; j < count; j++)
        {
            RecordParser record = (RecordParser)actions.elementAt(j);
            finished[j] = runAction(g, record);
        }

        // Removal runs from the highest index down so earlier removals do not shift the indices
        // still to be removed.
        for(int k = count - 1; k >= 0; k--)
            if(finished[k] != 0)
                actions.removeElementAt(k);

    }

    /**
     * Draws the five-entry menu from the "fmenu" strip over "tou7", clipped to 172 by 30. The
     * selected cell gets a 40 by 40 highlight read from strip x 175 and its 20 by 20 icon read
     * from x 20 * selected, y 48, plus an arrow above.
     */
    private static void drawMenuBar(Graphics g, int x, int y, int selected)
    {
        Image menuImage = GameMain.getImage("fmenu");
        g.setClip(x, y + 1, 172, 30);
        g.drawImage(GameMain.getImage("tou7"), x, y, 20);
        g.drawImage(menuImage, x, y, 20);
        for(int l = 0; l < 5; l++)
            if(l == selected)
            {
                g.setClip(x - 2 + l * 34, y - 3, 40, 40);
                g.drawImage(menuImage, x - 2 + 3 + l * 34 - 178, y + 1 - 3, 20);
                g.setClip(x + 9 + l * 34, y + 6, 20, 20);
                // The image is shifted left by 20 per entry while the clip moves 34 per entry, so
                // entry 2 shows the icon at strip x 40.
                g.drawImage(menuImage, x + 9 + l * 34 - l * 20, y + 5 - 47, 20);
                GameMain.textParser.drawArrow(g, x + 19 + l * 34, y - 17, selected);
            }

        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }

    /**
     * Handles one server line and returns 1 when consumed, 0 when not recognised (left queued), or
     * -2 when it replaced the current screen. Fixed character offsets assume each tag is followed
     * by one separator character.
     */
    private byte parseCommand(String s)
    {
        if(s.startsWith("<r>act"))
        {
            // An action line ends the player's turn: the menu, timer and pending selection are
            // dropped and the record is queued with the current tick as its start.
            turnStarted = false;
            GameMain.timeout = -1;
            menuIndex = -1;
            countdown = -1;
            RecordParser record = new RecordParser();
            record.parseFields(s, GameMain.tick);
            actions.addElement(record);
            if(mode != -1)
                clearTargets();
            return 1;
        }
        // A new round: the timer restarts at 25, and the menu opens only when auto battle is off.
        if(s.equals("<r>fight"))
        {
            countdown = 25;
            if(!GameMain.autoBattle)
            {
                menuIndex = 0;
                turnStarted = true;
            }
            return 1;
        }
        if(s.startsWith("<r>combat"))
        {
            // A new battle replaces this screen, keeping the background, level and flags;
            // "<r>combat 42" gives opponent id 42, read from index 10 and cast to short.
            PetBattleMenu battle = new PetBattleMenu();
            battle.backgroundImage = backgroundImage;
            battle.battleLevel = battleLevel;
            battle.battleFlags = battleFlags;
            GameMain.gameState.activeMenu = null;
            battle.opponentId = (short)Integer.parseInt(s.substring(10));
            GameMain.currentScreen = battle;
            GameMain.gameState.screens.removeAllElements();
            return -2;
        }
        if(s.startsWith("<r>fmenu"))
        {
            if(!GameMain.autoBattle)
            {
                menuIndex = 0;
                turnStarted = true;
            }
            GameMain.menuStack.removeAllElements();
            return 1;
        }
        if(s.startsWith("<r>cnt"))
        {
            GameMain.busy = false;
            GameMain.timeout = -1;
            return 1;
        }
        if(s.startsWith("<r>select"))
        {
            // The digit at index 9 is the target type, so "<r>select1 attack" gives mode 1 and the
            // prefix "attack " from index 11.
            mode = (byte)(s.charAt(9) - 48);
            // Types 2 and 3 need no target: the text is sent as it stands and the turn passes on
            // to togglePetPhase.
            if(mode == 2 || mode == 3)
            {
                GameMain.sendCommand(s.substring(11));
                mode = -1;
                togglePetPhase();
            } else
            if(mode == 7)
            {
                actionPrefix = s.substring(11) + " ";
                turnStarted = true;
                selectedIndex = 0;
                BattleUnit unit = (BattleUnit)units.elementAt(selectedIndex);
                GameMain.sendCommand(actionPrefix + unit.id);
                clearTargets();
                turnStarted = false;
                GameMain.menuStack.removeAllElements();
                togglePetPhase();
            } else
            {
                actionPrefix = s.substring(11) + " ";
                turnStarted = true;
                selectedIndex = 0;
                // When no unit fits the target type, the menu reopens at entry 0 and a message is
                // queued.
                if(selectTarget(mode, true) == null)
                {
                    menuIndex = 0;
                    actionPrefix = null;
                    GameMain.messages.addElement("<pmg>\u6CA1\u6709\u5408\u9002\u7684\u5BF9\u8C61");
                }
            }
            return 1;
        }
        if(s.startsWith("<r>step"))
        {
            BattleUnit unit;
            // Moves the unit 16 pixels off its home spot: direction 1 gives +16 and direction 0
            // gives -16.
            if((unit = findUnitById(Integer.parseInt(s.substring(8)))) != null)
                unit.drawX = unit.homeX + 16 * (unit.direction * 2 - 1);
            return 1;
        }
        if(s.startsWith("<r>lm"))
        {
            // Tokens from index 6 are unit id, hp and mp; an unknown id still consumes the line.
            GameMain.textParser.startTokens(s, 6, ",");
            BattleUnit unit;
            if((unit = findUnitById(Integer.parseInt(GameMain.textParser.nextToken()))) != null)
            {
                unit.hp = Integer.parseInt(GameMain.textParser.nextToken());
                unit.mp = Integer.parseInt(GameMain.textParser.nextToken());
            }
            return 1;
        }
        if(s.startsWith("<r>auto"))
        {
            // The character at index 8 decides: '1' turns auto battle on and drops the menu and
            // any selection; anything else turns it off.
            if(s.charAt(8) == '1')
            {
                GameMain.autoBattle = true;
                GameMain.gameState.addStatus("<msg>\u5F00\u59CB\u81EA\u52A8\u6218\u6597");
                menuIndex = -1;
                mode = -1;
                clearTargets();
            } else
            {
                GameMain.autoBattle = false;
                GameMain.gameState.addStatus("<msg>\u81EA\u52A8\u6218\u6597\u5DF2\u7ECF\u5173\u95ED");
            }
            return 1;
        }
        if(s.startsWith("<r>walk") || s.startsWith("<r>follow"))
        {
            // Leaving the battle for the map; System.gc only asks the VM to collect the old
            // screen's data.
            GameMain.currentScreen = new MapView();
            System.gc();
            return -2;
        }
        if(s.startsWith("<r>person"))
        {
            units.addElement(parsePerson(s));
            return 1;
        }
        if(s.startsWith("<r>skill"))
        {
            // "<r>skill" plus a separator is 9 characters, so a shorter line clears the name and a
            // longer one keeps everything from index 9.
            if(s.length() < 10)
                skillName = null;
            else
                skillName = s.substring(9);
            return 1;
        }
        if(s.startsWith("<r>item"))
        {
            // Same rule as skill: up to 8 characters clears the item name, otherwise it is read
            // from index 8.
            if(s.length() < 9)
                itemName = null;
            else
                itemName = s.substring(8);
            return 1;
        }
        if(s.startsWith("<r>ownpet"))
        {
            // The id is read right after the 9-character tag, so it must follow with no separator
            // or parseInt throws.
            ownPetId = Integer.parseInt(s.substring(9));
            return 1;
        }
        if(s.startsWith("<r>peti"))
        {
            // Consumed with no effect on this screen's state.
            if(s.length() >= 8)
                s.substring(7);
            return 1;
        }
        if(s.startsWith("<r>pets"))
        {
            // The pet skill name follows the 7-character tag directly; a bare tag clears it.
            if(s.length() < 8)
                petSkillName = null;
            else
                petSkillName = s.substring(7);
            return 1;
        }
        if(s.startsWith("<r>endfight"))
        {
            fightEnded = true;
            return 1;
        }
        if(s.startsWith("<r>quake"))
        {
            // The first quake after construction is skipped; later ones set the shake amounts from
            // two tokens after index 9.
            if(skipQuake)
            {
                skipQuake = false;
            } else
            {
                GameMain.textParser.startTokens(s, 9, ",");
                GameMain.quakeX = Integer.parseInt(GameMain.textParser.nextToken());
                GameMain.quakeY = Integer.parseInt(GameMain.textParser.nextToken());
            }
            return 1;
        }
        if(s.startsWith("<r>dXYZ"))
        {
            // Tokens are unit id and grid x and y; the grid cell's pixel position becomes the
            // unit's home.
            GameMain.textParser.startTokens(s, 8, ",");
            BattleUnit unit = findUnitById(Integer.parseInt(GameMain.textParser.nextToken()));
            int gridX = Integer.parseInt(GameMain.textParser.nextToken());
            int gridY = Integer.parseInt(GameMain.textParser.nextToken());
            if(unit != null)
            {
                unit.homeX = computePosition(gridX, gridY)[0];
                unit.homeY = computePosition(gridX, gridY)[1];
            }
            if(unit != null)
            try
            {
                // A missing fourth token reaches parseInt as null, which also throws
                // NumberFormatException, so both cases fall back to frame 11 for side 0 and 10
                // otherwise.
                unit.restFrame = Integer.parseInt(GameMain.textParser.nextToken());
            }
            catch(NumberFormatException exception)
            {
                unit.restFrame = unit.side == 0 ? 11 : 10;
            }
            return 1;
        }
        if(s.startsWith("<r>emotion"))
        {
            GameMain.textParser.startTokens(s, 11, ",");
            BattleUnit unit;
            // An emotion for an unknown unit returns 0, so the line stays queued and is tried
            // again on later passes, for example once the unit arrives.
            if((unit = findUnitById(Integer.parseInt(GameMain.textParser.nextToken()))) == null)
            {
                return 0;
            } else
            {
                // Tokens are bubble time in frames, text and a flag; "n" pins the bubble where the
                // unit stands now, so it does not follow the unit.
                unit.bubbleTime = Integer.parseInt(GameMain.textParser.nextToken());
                unit.setSpeech(GameMain.textParser.nextToken());
                if("n".equals(GameMain.textParser.nextToken()))
                {
                    unit.forcedX = (unit.drawX - unit.speech[0].width / 2) + 8;
                    unit.forcedY = unit.drawY - 16;
                }
                return 1;
            }
        } else
        {
            return 0;
        }
    }

    /**
     * Called when a choice is finished. Leaving the pet phase clears mode; entering it needs
     * ownPetId above 0 and opens the menu at entry 0. With no pet nothing changes.
     */
    private void togglePetPhase()
    {
        if(petPhase)
        {
            petPhase = false;
            mode = -1;
            return;
        }
        if(ownPetId > 0)
        {
            petPhase = true;
            actionPrefix = null;
            menuIndex = 0;
        }
    }

    /**
     * Builds a unit from a "<r>person" line: side digit at index 10, direction digit at index 12,
     * then comma tokens from index 15 for name, sprite code, id, hp, mp, inactive flag, x and y.
     */
    private BattleUnit parsePerson(String s)
    {
        BattleUnit unit;
        (unit = new BattleUnit()).visible = true;
        GameMain.textParser.startTokens(s, 15, ",");
        String name = GameMain.textParser.nextToken();
        int spriteCode;
        // A final digit 0 gives a plain key and 1..9 add a letter: code 540 gives "54" and 123
        // gives "12c".
        if((spriteCode = Integer.parseInt(GameMain.textParser.nextToken())) % 10 == 0)
            unit.spriteKey = "".concat(String.valueOf(spriteCode / 10));
        else
            unit.spriteKey = "".concat(String.valueOf(spriteCode / 10)).concat(String.valueOf((char)((spriteCode % 10 - 1) + 97)));
        unit.id = (short)Integer.parseInt(GameMain.textParser.nextToken());
        unit.hp = Integer.parseInt(GameMain.textParser.nextToken());
        unit.hpDisplay = unit.hp;
        unit.mp = Integer.parseInt(GameMain.textParser.nextToken());
        unit.inactive = "1".equals(GameMain.textParser.nextToken());
        boolean placed = false;
        String xToken = GameMain.textParser.nextToken();
        String yToken = GameMain.textParser.nextToken();
        // Empty or "0" coordinates count as absent; only a present y marks the unit as placed and
        // triggers the grid conversion below.
        if(xToken != null && !"".equals(xToken) && !"0".equals(xToken))
            unit.homeX = Integer.parseInt(xToken);
        if(yToken != null && !"".equals(yToken) && !"0".equals(yToken))
        {
            unit.homeY = Integer.parseInt(yToken);
            placed = true;
        }
        unit.setName(name, 1000);
        // A leading ':' is dropped from the shown name.
        if(unit.names[0].startsWith(":"))
            unit.names[0] = unit.names[0].substring(1);
        unit.direction = (byte)(s.charAt(12) - 48);
        if(placed)
        {
            if(s.charAt(10) == '0')
                unit.side = 0;
            else
                unit.side = 1;
            // Direction 0 faces with frame 10 and direction 1 with frame 11, and that frame is
            // also the rest frame restored after moves.
            if(unit.direction == 0)
                unit.facing = 10;
            else
                unit.facing = 11;
            unit.restFrame = unit.facing;
            ImageSprite sprite;
            if((sprite = BattleUnit.findSprite(unit.spriteKey)) != null)
            {
                unit.width = sprite.width;
                unit.height = sprite.height;
            } else
            {
                unit.width = 0;
                unit.height = 0;
            }
            // The grid cell centre is shifted by half the sprite width minus 8 and by half its
            // height, and home is then overwritten with these pixel values.
            unit.drawX = (computePosition(unit.homeX, unit.homeY)[0] + unit.width / 2) - 8;
            unit.drawY = computePosition(unit.homeX, unit.homeY)[1] + (unit.height + 1) / 2;
            unit.homeX = unit.drawX;
            unit.homeY = unit.drawY;
        }
        return unit;
    }

    /**
     * Draws names, sprites, inactive marks, selection markers and emote sprites for each visible
     * unit. Units whose sprite is not found still get the name from displayFlags[0] but nothing
     * else.
     */
    private static void drawUnits(Graphics g, Vector list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            BattleUnit unit;
            int x = (unit = (BattleUnit)list.elementAt(i)).drawX;
            int y = unit.drawY;
            if(unit.visible)
            {
                String s = unit.names[0];
                if(GameMain.displayFlags[0])
                {
                    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    g.setColor(0);
                    g.drawString(s, x + 8 + 1, (unit.drawY - unit.height) - GameMain.fontHeight + 1, 17);
                    g.setColor(unit.nameColors[0]);
                    g.drawString(s, x + 8, unit.drawY - unit.height - GameMain.fontHeight, 17);
                } else
                {
                    s = null;
                }
                ImageSprite sprite = null;
                if(unit.spriteKey != null)
                    sprite = BattleUnit.findSprite(unit.spriteKey);
                if(sprite == null)
                {
                    continue;
                } else
                {
                    sprite.draw(g, unit, x, y, GameMain.tick);
                    if(unit.inactive)
                        GameMain.textParser.drawFrame(g, x, y - 16, 32, false);
                    // x is moved 20 pixels toward the facing side before the selection marker is
                    // placed.
                    if(unit.direction == 1)
                        x += 20;
                    else
                        x -= 20;
                    int markerY = y - unit.height / 2;
                    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                    if(unit.selected)
                    {
                        markerY -= 2;
                        // The marker frame, 40 or 41, is chosen from side and direction so it
                        // points at the unit, with side 0 markers 10 pixels further right.
                        if(unit.side == 0)
                        {
                            if(unit.direction == 1)
                                GameMain.textParser.drawFrame(g, x + 10, markerY, 40, false);
                            else
                                GameMain.textParser.drawFrame(g, x + 10, markerY, 41, false);
                        } else
                        if(unit.direction == 0)
                            GameMain.textParser.drawFrame(g, x, markerY, 41, false);
                        else
                            GameMain.textParser.drawFrame(g, x, markerY, 40, false);
                    }
                    // A selected unit's name is always drawn with a shadow, even when names are
                    // switched off.
                    if(unit.selected)
                    {
                        int nameX = unit.drawX + 8;
                        int nameY = unit.drawY - unit.height - GameMain.fontHeight;
                        GameMain.drawText(g, nameX + 1, nameY + 1, unit.names[0], 0, 17);
                        GameMain.drawText(g, nameX, nameY, unit.names[0], unit.nameColors[0], 17);
                    }
                    // The emote sprite sits above the unit, moved up one more line when a name was
                    // drawn.
                    if(GameMain.displayFlags[1] && unit.emote != null)
                    {
                        int labelY = unit.drawY - unit.height;
                        if(s != null && !"".equals(s))
                            labelY -= GameMain.fontHeight;
                        ImageSprite labelSprite;
                        if((labelSprite = BattleUnit.findSprite(unit.emote)) != null)
                            labelSprite.draw(g, unit.drawX, labelY, 0, GameMain.tick);
                    }
                }
            }
        }

    }


    /**
     * Highlights the next or previous unit that fits targetType, wrapping around, and returns it,
     * or null with nothing highlighted. Type 7 returns null and leaves the highlight alone.
     */
    private BattleUnit selectTarget(int targetType, boolean forward)
    {
        if(targetType == 7)
            return null;
        int count = units.size();
        for(int k = 0; k < count; k++)
        {
            ((BattleUnit)units.elementAt(k)).selected = false;
        }

        // Forward search checks after the current index, then wraps from 0 up to it; with 4 units,
        // index 2 and matches at 0 and 2, the result is 0.
        if(forward)
        {
            for(int i1 = selectedIndex + 1; i1 < count; i1++)
            {
                BattleUnit unit = (BattleUnit)units.elementAt(i1);
                if(matchesTarget(targetType, unit))
                {
                    selectedIndex = (byte)i1;
                    unit.selected = true;
                    return unit;
                }
            }

            // The wrap includes the current index, so a lone match is found again instead of
            // returning null.
            for(int j1 = 0; j1 <= selectedIndex; j1++)
            {
                BattleUnit unit = (BattleUnit)units.elementAt(j1);
                if(matchesTarget(targetType, unit))
                {
                    selectedIndex = (byte)j1;
                    unit.selected = true;
                    return unit;
                }
            }

        } else
        {
            // Backward search mirrors it: below the current index first, then from the end down to
            // the current index.
            for(int k1 = selectedIndex - 1; k1 >= 0; k1--)
            {
                BattleUnit unit = (BattleUnit)units.elementAt(k1);
                if(matchesTarget(targetType, unit))
                {
                    selectedIndex = (byte)k1;
                    unit.selected = true;
                    return unit;
                }
            }

            for(int l1 = count - 1; l1 >= selectedIndex; l1--)
            {
                BattleUnit unit = (BattleUnit)units.elementAt(l1);
                if(matchesTarget(targetType, unit))
                {
                    selectedIndex = (byte)l1;
                    unit.selected = true;
                    return unit;
                }
            }

        }
        return null;
    }

    /**
     * Type 0 takes any side-0 unit, 1 an active side-1 unit, 5 the opponent and 6 an inactive
     * side-0 unit; any other type matches nothing.
     */
    private boolean matchesTarget(int targetType, BattleUnit unit)
    {
        if(targetType == 0)
        {
            if(unit.side == 0)
                return true;
        } else
        if(targetType == 1)
        {
            if(unit.side == 1 && !unit.inactive)
                return true;
        } else
        if(targetType == 5)
        {
            if(unit.id == opponentId)
                return true;
        } else
        if(targetType == 6 && unit.side == 0 && unit.inactive)
            return true;
        return false;
    }

    /**
     * Plays one record for this tick and returns 0 while it runs or has not started, 1 when
     * finished, and 2 for the round-end record. count is usually the acting unit id and level a
     * new hp or target id.
     */
    private byte runAction(Graphics g, RecordParser record)
    {
        if(GameMain.tick >= record.sequence)
        {
            int elapsed = GameMain.tick - record.sequence;
            if(record.type == '0')
            {
                BattleUnit unit;
                (unit = findUnitById(record.count)).hp = record.level;
                if(elapsed < 2)
                    if(unit.direction == 1)
                        unit.drawX -= 8;
                    else
                        unit.drawX += 8;
                // Each helper clears the record field it used, so the effects are created only
                // once although the record runs every tick.
                if(record.hint != null)
                    addDamageNumber(unit, record);
                if(record.subtitle != null)
                    addTextEffect(unit, record);
                if(record.label != null)
                    addEmoteEffect(unit, record);
                if(elapsed >= 4)
                {
                    unit.drawX = unit.homeX + (unit.direction * 2 - 1) * 16;
                    unit.drawY = unit.homeY;
                }
                if(record.key != null)
                {
                    // With markup the record ends when the markup finishes; without it, after two
                    // ticks.
                    if(drawMarkupText(g, record, unit.drawX, unit.drawY, unit.drawX, unit.drawY, record.sequence, GameMain.tick) > 0)
                        return 1;
                } else
                if(elapsed >= 2)
                    return 1;
            } else
            if(record.type == '1')
            {
                BattleUnit attacker = findUnitById(record.count);
                BattleUnit target = findUnitById(record.level);
                // Type '1': the attacker closes a quarter of the remaining gap each tick; a
                // 100-pixel gap shrinks by 25, 18, 14 and 10.
                if(elapsed < 4)
                {
                    attacker.drawX += (target.drawX - attacker.drawX) / 4;
                    attacker.drawY += (target.drawY - attacker.drawY) / 4;
                } else
                {
                    if(attacker.side == 0)
                        attacker.drawX = target.drawX - 4;
                    else
                        attacker.drawX = target.drawX + 4;
                    attacker.drawY = target.drawY;
                }
                if(record.label != null)
                    addSideEffect(attacker, record);
                // From tick 5 the attacker is sent back to 16 pixels off home, +16 for side 0 and
                // -16 for side 1, and the record ends.
                if(elapsed > 4)
                {
                    attacker.drawX = attacker.homeX + (attacker.side * -2 + 1) * 16;
                    attacker.drawY = attacker.homeY;
                    return 1;
                }
            } else
            if(record.type == '2')
            {
                BattleUnit unit;
                (unit = findUnitById(record.count)).hp = record.level;
                if(record.label != null)
                    addEmoteEffect(unit, record);
                // Type '2' shows its damage number only after two ticks, while emote and text
                // effects start at once.
                if(elapsed > 2 && record.hint != null)
                    addDamageNumber(unit, record);
                if(record.subtitle != null)
                    addTextEffect(unit, record);
                if(drawMarkupText(g, record, unit.drawX, unit.drawY, unit.drawX, unit.drawY, record.sequence, GameMain.tick) > 0)
                    return 1;
            } else
            if(record.type == '3')
            {
                BattleUnit unit;
                int fromX = (unit = findUnitById(record.count)).drawX;
                int fromY = unit.drawY;
                int toX;
                int toY;
                // Type '3' plays the markup from the unit toward a target; level -1 or 0 targets a
                // screen edge 32 pixels in, at half the view height.
                if(record.level == -1)
                {
                    if(unit.side == 0)
                        toX = 32;
                    else
                        toX = viewWidth - 32;
                    toY = fromY = viewHeight / 2;
                } else
                if(record.level == 0)
                {
                    if(unit.side == 0)
                        toX = viewWidth - 32;
                    else
                        toX = 32;
                    toY = fromY = viewHeight / 2;
                } else
                {
                    BattleUnit target = findUnitById(record.level);
                    toX = target.drawX;
                    toY = target.drawY;
                }
                if(record.label != null)
                    addSideEffect(unit, record);
                if(drawMarkupText(g, record, fromX, fromY, toX, toY, record.sequence, GameMain.tick) > 0)
                    return 1;
            } else
            if(record.type == '4')
            {
                // Types '4' and '5' set and clear the inactive mark, which also decides who
                // matchesTarget accepts.
                findUnitById(record.count).inactive = true;
                return 1;
            }
            if(record.type == '5')
            {
                findUnitById(record.count).inactive = false;
                return 1;
            }
            if(record.type == '6')
            {
                BattleUnit unit;
                if((unit = findUnitById(record.count)) != null)
                    unit.drawX = unit.homeX + 16 * (unit.side * 2 - 1);
                return 1;
            }
            if(record.type == '7')
            {
                // Type '7' shows a centred image for the record's duration.
                addCenteredEffect(record);
                record.label = null;
                return 1;
            }
            if(record.type == '8')
            {
                // Type '8' queues its label as a new message for processMessages.
                GameMain.messages.addElement(record.label);
                record.label = null;
                return 1;
            }
            // Type '9' ends the round: units snap home, the menu is scheduled unless the fight
            // ended, and the even-index pending entries are sent joined, for example "a" and "b"
            // give "eft a,b,".
            if(record.type == '9')
            {
                int count = units.size();
                for(int l2 = 0; l2 < count; l2++)
                {
                    BattleUnit unit;
                    (unit = (BattleUnit)units.elementAt(l2)).drawX = unit.homeX;
                    unit.drawY = unit.homeY;
                }

                if(!fightEnded)
                {
                    delayFrames = 6;
                    turnStarted = true;
                }
                StringBuffer buffer = new StringBuffer("eft ");
                for(int i3 = 0; i3 < pendingMessages.size(); i3 += 2)
                    buffer.append(pendingMessages.elementAt(i3) + ",");

                GameMain.sendCommand(buffer.toString());
                return 2;
            }
            if(record.type == 'a')
            {
                // Type 'a' tiles the markup over the screen in tileSize squares; the record ends
                // once any tile reports its markup done.
                int columns = GameMain.screenWidth / record.tileSize;
                int rows = GameMain.screenHeight / record.tileSize;
                int left = GameMain.screenWidth - columns * record.tileSize >> 1;
                int top = GameMain.screenHeight - rows * record.tileSize >> 1;
                int result = 0;
                for(int i4 = 0; i4 < columns; i4++)
                {
                    for(int j4 = 0; j4 < rows; j4++)
                        result |= drawMarkupText(g, record, left + i4 * record.tileSize, top + j4 * record.tileSize + record.tileSize, left + i4 * record.tileSize, top + j4 * record.tileSize + record.tileSize, record.sequence, GameMain.tick);

                }

                if(result > 0)
                    return 1;
            } else
            if(record.type == 'b')
            {
                // Type 'b' turns its grid position into pixels on its first tick only and stores
                // the result back in the record.
                if(GameMain.tick == record.sequence)
                {
                    int position[] = computePosition(record.posX, record.posY);
                    record.posX = position[0];
                    record.posY = position[1];
                }
                if(drawMarkupText(g, record, record.posX, record.posY, record.posX, record.posY, record.sequence, GameMain.tick) > 0)
                    return 1;
            } else
            if(record.type == 'c')
                return 1;
            if(record.type == 's')
            {
                int position[] = computePosition(record.posX, record.posY);
                runEffectAtPoint(record, position[0], position[1]);
                return 1;
            }
            if(record.type == 'z')
            {
                findUnitById(record.count);
                int separator;
                if((separator = record.label.indexOf("\036")) > 0)
                {
                    record.label.substring(0, separator);
                    Integer.parseInt(record.label.substring(separator + 1), 16);
                }
                return 1;
            }
            // Type 'x' walks a unit to a grid point over duration ticks; a 50-pixel move over 4
            // ticks steps 12 each tick and is snapped to 50 at the end.
            if(record.type == 'x')
            {
                BattleUnit unit = findUnitById(record.count);
                int target[] = computePosition(record.posX, record.posY);
                ImageSprite sprite;
                if((sprite = BattleUnit.findSprite(unit.spriteKey)) != null)
                {
                    unit.width = sprite.width;
                    unit.height = sprite.height;
                } else
                {
                    unit.width = 0;
                    unit.height = 0;
                }
                target[0] = (target[0] + unit.width / 2) - 8;
                target[1] = target[1] + (unit.height + 1) / 2;
                if(record.sequence == GameMain.tick)
                {
                    unit.stepX = (target[0] - unit.drawX) / record.duration;
                    unit.stepY = (target[1] - unit.drawY) / record.duration;
                }
                // A letter d, l, r or u sets facing 1, 5, 7 or 3 when the sprite exists; any other
                // text must be a numeric frame.
                if(record.extraText.charAt(0) >= 'a' && record.extraText.charAt(0) <= 'z')
                {
                    if(sprite != null)
                        switch(record.extraText.charAt(0))
                        {
                        case 'd':
                            unit.facing = 1;
                            break;

                        case 'l':
                            unit.facing = 5;
                            break;

                        case 'r':
                            unit.facing = 7;
                            break;

                        case 'u':
                            unit.facing = 3;
                            break;

                        default:
                            break;
                        }
                } else
                {
                    unit.facing = (byte)Integer.parseInt(record.extraText);
                }
                if(GameMain.tick >= record.sequence + record.duration)
                {
                    unit.drawX = target[0];
                    unit.drawY = target[1];
                    // At arrival the facing is lowered by one.
                    unit.facing--;
                    return 1;
                }
                unit.drawX += unit.stepX;
                unit.drawY += unit.stepY;
            } else
            if(record.type == 'r')
            {
                Vector targets = new Vector();
                targets.removeAllElements();
                // Type 'r' returns units home over duration ticks: count -1 or below means every
                // unit, otherwise just that one, each ending on its restFrame.
                if(record.count > -1)
                    targets.addElement(findUnitById(record.count));
                else
                    targets = units;
                for(int i2 = 0; i2 < targets.size(); i2++)
                {
                    BattleUnit unit = (BattleUnit)targets.elementAt(i2);
                    if(record.sequence == GameMain.tick)
                    {
                        unit.stepX = (unit.homeX - unit.drawX) / record.duration;
                        unit.stepY = (unit.homeY - unit.drawY) / record.duration;
                        if(BattleUnit.findSprite(unit.spriteKey) != null)
                            unit.facing++;
                    }
                    if(GameMain.tick >= record.sequence + record.duration)
                    {
                        unit.drawX = unit.homeX;
                        unit.drawY = unit.homeY;
                        unit.facing = (byte)unit.restFrame;
                        continue;
                    }
                    unit.drawX += unit.stepX;
                    unit.drawY += unit.stepY;
                }
                if(GameMain.tick >= record.sequence + record.duration)
                    return 1;

            } else
            if(record.type == 'y')
            {
                // Type 'y' sets hp and shows its numbers and text in one tick.
                BattleUnit unit;
                (unit = findUnitById(record.count)).hp = record.level;
                if(record.hint != null)
                    addDamageNumber(unit, record);
                if(record.subtitle != null)
                    addTextEffect(unit, record);
                return 1;
            } else
            if(record.type == 'q')
            {
                // Vertical shake only, with its size taken from record.posX.
                GameMain.quakeX = 0;
                GameMain.quakeY = record.posX;
                return 1;
            }
            if(record.type == 'e')
            {
                // Type 'e' queues an "<r>emotion" message built from its label.
                GameMain.messages.addElement("<r>emotion ".concat(String.valueOf(record.label)));
                return 1;
            }
            if(record.type == 'h')
            {
                // Type 'h' sets or clears the emote sprite that drawUnits shows above the unit.
                BattleUnit unit = findUnitById(record.count);
                if(record.label != null && !record.label.equals(""))
                    unit.emote = record.label;
                else
                    unit.emote = null;
                return 1;
            }
        }
        return 0;
    }

    // Plays the record's markup script: '$' marks frame steps, '_' selects a sprite,
    // '*' uses the unit's own sprite, and each four-character group draws one sprite part.
    private byte drawMarkupText(Graphics g, RecordParser record, int fromX, int fromY, int toX, int toY, int startFrame, int frame)
    {
        // Returns -1 before the start tick, 1 once elapsed passes the number of '$' marks, and 0
        // after drawing the current step; the text between the nth and the next '$' is step n - 1.
        if(record.key == null)
            return 0;
        ImageSprite sprite = null;
        StringBuffer buffer = new StringBuffer("");
        boolean collecting = false;
        boolean useUnitSprite = false;
        int groupLength = 0;
        int elapsed;
        if((elapsed = frame - startFrame) < 0)
            return -1;
        int stepCount = 0;
        for(int j3 = 0; j3 < record.key.length(); j3++)
            if(record.key.charAt(j3) == '$')
                stepCount++;

        if(elapsed > stepCount)
            return 1;
        int x;
        int y;
        if(elapsed != stepCount)
        {
            // The position jumps a share of the way toward the target each step: 4 steps from 0 to
            // 100 give 25, 33, 50, 100, then 100.
            x = (toX - fromX) / (stepCount - elapsed) + fromX;
            y = (toY - fromY) / (stepCount - elapsed) + fromY;
        } else
        {
            x = toX;
            y = toY;
        }
        int unitFrame = 0;
        for(int k1 = 0; k1 < record.key.length(); k1++)
        {
            char c = record.key.charAt(k1);
            // All characters up to the chosen '$' are skipped, including sprite choices, so each
            // step must choose its own sprite.
            if(elapsed > -1)
            {
                if(c == '$')
                    elapsed--;
            } else
            if(c == '_')
            {
                // '_' ends a sprite key held in the buffer, or after '*' takes the unit's own
                // sprite, whose code gives the frame: code 3 gives 6 and code 130 gives 5.
                if(useUnitSprite)
                {
                    BattleUnit unit = findUnitById(record.count);
                    if((sprite = BattleUnit.findSprite(unit.spriteKey)) != null)
                    {
                        int code;
                        if((code = sprite.code) >= 128)
                            unitFrame = (code - 128) * 2 + 1;
                        else
                            unitFrame = code * 2;
                    }
                    useUnitSprite = false;
                } else
                {
                    sprite = BattleUnit.findSprite(buffer.toString());
                }
                groupLength = 0;
                collecting = true;
                buffer.delete(0, buffer.length());
            } else
            if(c == '|')
            {
                collecting = false;
                buffer.delete(0, buffer.length());
            } else
            if(c == '*')
            {
                useUnitSprite = true;
            } else
            {
                // Reaching the next '$' ends this step's drawing.
                if(c == '$')
                    return 0;
                // '%' hides the record's unit and '!' hides every other unit for this frame; paint
                // resets visibility afterwards.
                if(c == '%')
                {
                    findUnitById(record.count).visible = false;
                } else
                if(c == '!')
                {
                    for(int i2 = 0; i2 < units.size(); i2++)
                    {
                        BattleUnit unit;
                        if((unit = (BattleUnit)units.elementAt(i2)).id != record.count)
                            unit.visible = false;
                    }

                } else
                if(collecting)
                {
                    buffer.append(c);
                    if(++groupLength == 4)
                    {
                        String prefix;
                        int partIndex;
                        boolean fromUnit;
                        // Each four-character group is a two-digit part number, or "DQ" for the
                        // unit frame, followed by two offset letters for charOffset.
                        if((prefix = buffer.toString().substring(0, 2)).equals("DQ"))
                        {
                            partIndex = unitFrame;
                            fromUnit = true;
                        } else
                        {
                            fromUnit = false;
                            partIndex = Integer.parseInt(prefix);
                        }
                        int offsetX = charOffset(buffer.toString().charAt(2)) + 8;
                        int offsetY = charOffset(buffer.toString().charAt(3));
                        buffer.delete(0, buffer.length());
                        groupLength = 0;
                        int partX = x + offsetX;
                        int partY = y + offsetY;
                        if(sprite != null)
                            sprite.drawPart(g, partX, partY, partIndex, fromUnit);
                    }
                } else
                {
                    buffer.append(c);
                }
            }
        }

        return 0;
    }

    /**
     * Upper-case letters give positive offsets and lower-case negative ones, 4 pixels per letter:
     * 'C' gives 8, 'c' gives -8, 'A' and 'a' give 0, and other characters give 0.
     */
    private static int charOffset(char c)
    {
        if(c <= 'Z' && c >= 'A')
        {
            return (c - 65) * 4;
        }
        if(c <= 'z' && c >= 'a')
        {
            return (97 - c) * 4;
        } else
        {
            return 0;
        }
    }

    /**
     * Shows a floating number for a hit and starts the health bar animation toward the new hp. A
     * hint of "text|n" fixes the variant n; otherwise it is picked from a random number.
     */
    private void addDamageNumber(BattleUnit unit, RecordParser record)
    {
        unit.moving = true;
        BattleEffect effect;
        (effect = new BattleEffect()).effectType = 2;
        int separator;
        if((separator = record.hint.indexOf('|')) == -1)
        {
            effect.text = record.hint;
            effect.variant = (byte)(Math.abs(GameMain.random.nextInt()) % 3);
        } else
        {
            effect.text = record.hint.substring(0, separator);
            effect.variant = Byte.parseByte(record.hint.substring(separator + 1, record.hint.length()));
        }
        effect.phase = 0;
        effect.leftFacing = unit.side == 0;
        effect.startX = unit.drawX - 8;
        effect.startY = (unit.drawY - unit.height) - 8;
        effect.endY = effect.startY - 4;
        effect.endX = effect.startX;
        effect.speed = 2;
        // The direction is chosen against the displayed value, so a heal that raises hp above
        // hpDisplay animates upward.
        if(unit.hp > unit.hpDisplay)
            unit.increasing = true;
        else
            unit.increasing = false;
        unit.barHold = 4;
        // The step is a quarter of the difference: hpDisplay 80 and hp 50 give 7 per frame,
        // followed by a 4-frame hold.
        // It is at least 1, so that a change of 1 to 3 reaches hp too.
        unit.barStep = Math.max(Math.abs(unit.hpDisplay - unit.hp) / 4, 1);
        effects.addElement(effect);
        record.hint = null;
        unit.damageTimer = 15;
        // The leading '+' is dropped from the shown text and the parsed value alike: "+30" shows
        // "30" and adds 30 to the running total.
        if(effect.text.charAt(0) == '+')
            effect.text = effect.text.substring(1);
        unit.damageValue += Integer.parseInt(effect.text);
        unit.damageOriginX = unit.drawX;
        unit.damageOriginY = unit.drawY - 30;
    }

    /**
     * Makes a floating text effect above the unit with the same placement and "text|n" format as
     * addDamageNumber, without touching the health bar.
     */
    private void addTextEffect(BattleUnit unit, RecordParser record)
    {
        BattleEffect effect;
        (effect = new BattleEffect()).effectType = 1;
        int separator;
        if((separator = record.subtitle.indexOf('|')) == -1)
        {
            effect.text = record.subtitle;
            effect.variant = (byte)(Math.abs(GameMain.random.nextInt()) % 3);
        } else
        {
            effect.text = record.subtitle.substring(0, separator);
            effect.variant = Byte.parseByte(record.subtitle.substring(separator + 1, record.subtitle.length()));
        }
        effect.phase = 0;
        effect.leftFacing = unit.side == 0;
        effect.startX = unit.drawX - 8;
        effect.startY = (unit.drawY - unit.height) - 8;
        effect.endY = effect.startY - 4;
        effect.endX = effect.startX;
        effect.speed = 2;
        effects.addElement(effect);
        record.subtitle = null;
    }

    /**
     * Shows an image at the unit's height, at the left edge for side 0 or 10 pixels in from the
     * right edge otherwise.
     */
    private void addEmoteEffect(BattleUnit unit, RecordParser record)
    {
        BattleEffect effect;
        (effect = new BattleEffect()).imageKey = record.label;
        effect.measure();
        if(unit.side == 0)
            effect.startX = 0;
        else
            effect.startX = (GameMain.screenWidth - effect.width) - 10;
        effect.startY = unit.drawY - unit.height;
        effect.phase = 4;
        effects.addElement(effect);
        record.label = null;
    }

    /**
     * Sends an image across the middle third of the view toward the far side: with a 240-wide
     * view, side 0 moves from 80 to 160.
     */
    private void addSideEffect(BattleUnit unit, RecordParser record)
    {
        BattleEffect effect;
        (effect = new BattleEffect()).imageKey = record.label;
        effect.measure();
        if(unit.side == 0)
        {
            effect.startX = viewWidth / 3;
            effect.endX = (viewWidth / 3) * 2;
        } else
        {
            effect.startX = (viewWidth / 3) * 2;
            effect.endX = viewWidth / 3;
        }
        effect.speed = 3;
        effect.phase = 4;
        effects.addElement(effect);
        record.label = null;
    }

    /**
     * Holds an image still, centred across the view and a quarter of the way down, for the
     * record's duration.
     */
    private void addCenteredEffect(RecordParser record)
    {
        BattleEffect effect;
        (effect = new BattleEffect()).imageKey = record.label;
        effect.measure();
        effect.startX = viewWidth / 2 - effect.width / 2;
        effect.endX = effect.startX;
        effect.startY = viewHeight / 4;
        effect.endY = effect.startY;
        effect.speed = 0;
        effect.phase = record.duration;
        effects.addElement(effect);
        record.label = null;
    }

    // Negative x refers to a unit's anchor, below 22 to a grid cell centre, below 44 to a grid corner.
    private int[] computePosition(int x, int y)
    {
        // With the default grid, cell (5, 3) centres at 50 + 50 + 5 = 105 and 10 + 36 + 6 = 52;
        // corner x 27 gives column 5 at 100, and x of 44 or more leaves (0, 0).
        int position[] = new int[2];
        if(x < 0)
        {
            BattleUnit unit;
            // For negative x, y is a unit id: -1 gives its top, -2 its middle and other values its
            // bottom, at its left edge.
            position[0] = (unit = findUnitById(y)).drawX - unit.width / 2;
            if(x == -1)
                position[1] = unit.drawY - unit.height;
            else
            if(x == -2)
                position[1] = unit.drawY - unit.height / 2;
            else
                position[1] = unit.drawY;
        } else
        if(x < 22)
        {
            position[0] = gridOriginX + cellWidth * x + (cellWidth >> 1);
            position[1] = gridOriginY + cellHeight * y + (cellHeight >> 1);
        } else
        if(x < 44)
        {
            position[0] = gridOriginX + cellWidth * (x - 22);
            position[1] = gridOriginY + cellHeight * (y - 26);
        }
        return position;
    }

    /**
     * Holds an image still, centred on the point across and half a font line above it.
     */
    private void runEffectAtPoint(RecordParser record, int x, int y)
    {
        BattleEffect effect;
        (effect = new BattleEffect()).imageKey = record.label;
        effect.measure();
        effect.startX = x - (effect.width >> 1);
        effect.startY = y - (GameMain.fontHeight >> 1);
        effect.endX = effect.startX;
        effect.endY = effect.startY;
        effect.speed = 0;
        effect.phase = 4;
        effects.addElement(effect);
        record.label = null;
    }

    private BattleUnit findUnitById(int id)
    {
        // Returns the first unit with this id, or null when none matches.
        BattleUnit unit = null;
        int count = units.size();
        for(int k = 0; k < count; k++)
        {
            unit = (BattleUnit)units.elementAt(k);
            if(id == unit.id)
                return unit;
        }

        return null;
    }

    /**
     * Ends target picking and removes every highlight; selectedIndex keeps its value.
     */
    private void clearTargets()
    {
        mode = -1;
        int count = units.size();
        for(int j = 0; j < count; j++)
        {
            ((BattleUnit)units.elementAt(j)).selected = false;
        }

    }

    /**
     * Draws s centred on x with 13 by 16 glyphs from the "damage" strip: digit d at strip x 13 *
     * d, '+' at 130, '-' at 143; "-12" starts 19 pixels left of x.
     */
    private static void drawDamageNumbers(Graphics g, int x, int y, String s)
    {
        Image image = GameMain.getImage("damage");
        int k = x - ((s.length() * 13) / 2);
        for(int i1 = 0; i1 < s.length(); i1++)
        {
            char c = s.charAt(i1);
            g.setClip(k, y, 13, 16);
            if(c >= '0' && c <= '9')
                g.drawImage(image, k - 13 * (c - 48), y, 20);
            else
            if(c == '-')
                g.drawImage(image, k - 143, y, 20);
            else
            if(c == '+')
                g.drawImage(image, k - 130, y, 20);
            // Characters other than digits and signs still take up a blank cell.
            k += 13;
        }

        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }
}
