/*
 * Runs one turn-based battle on a 240x320 screen. The constructor places the monsters and the
 * present party members on fixed slots, and render is called every frame to draw the scene and
 * advance a state machine held in phase. Phase 4 adds elapsed time to each unit's tickCount until
 * one passes its cooldown. Phase 5 then shows the command menu or picks an automatic move, and
 * executeAction or beginApproach lead on to a walk (1), a hit (3), a walk back (2) or effect
 * animations (6). finishTurn returns to phase 4, checks whether either side is wiped out, and may
 * open the reward phase 7. Fields such as actor, animStart, travelX and actionState are shared by
 * these methods, so beginApproach must set them before updateMovement and render read them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance serves one encounter. The unit arrays passed to the constructor are stored as they
 * are, and the positions and actions of their Role objects are changed in place.
 */
public final class BattleScreen {

    Image background;
    Image menuStrip;
    Image menuIcon;
    /**
     * Sprite sheet for the HUD: a 35x35 portrait frame at x 0 (normal) or x 35 (highlighted), and
     * a 35x10 bar frame at y 35.
     */
    Image slotSheet;
    private int turnCounter = 0;
    /**
     * Chosen so the bottom of the background sits 6 pixels above the 320-pixel screen bottom.
     */
    int backgroundY;
    Role[] monsterUnits;
    Role[] partyUnits;
    /**
     * Holds the posX and posY that game.party[playerIndex] had when the battle was built.
     */
    int[] savedPos = new int[2];
    int playerIndex;
//                                              offset table
    private static int[][][] leftOffsets = {
            {{0, 0}},
            {{0, -26}, {0, 26}},
            {{0, -26}, {-26, 0}, {0, 26}}
    };
    /**
     * Each row is picked by the unit count on one side, and each entry is a {dx, dy} added to that
     * side's base point. With three units, the middle monster is pushed 26 pixels right by this
     * table and the middle party member 26 pixels left by leftOffsets.
     */
    private static int[][][] rightOffsets = {
            {{0, 0}},
            {{0, -26}, {0, 26}},
            {{0, -26}, {26, 0}, {0, 26}}
    };
    Game  game;
    /**
     * Monsters come first and party members follow, so activeUnit, drawOrder and the ready scan
     * all use this combined indexing.
     */
    Role[] allUnits;
    /**
     * Indices into allUnits in ascending posY order, rebuilt on every render so lower units are
     * painted over higher ones.
     */
    int[] drawOrder;
    /**
     * Number of drawOrder slots filled so far. render resets it to 0 before each sort.
     */
    int sortedCount;
    private int minDepth = 0;
    // popup entries: {value, x, y, startY, type}
    Vector popups = new Vector();
    /**
     * Indexed by partyUnits slot. Set in phase 7 for each member who reached a new level.
     */
    boolean[] levelUpFlags = new boolean[4];
    /**
     * Time at which the waiting phase 4 last began. Each phase-4 frame measures the time passed
     * since this moment.
     */
    long phaseStartTime;
    /**
     * Index into allUnits of the unit whose turn it is, or -1 between turns.
     */
    int activeUnit = -1;
    /**
     * Slot in partyUnits of the acting party unit. It picks the highlighted portrait and the skill
     * row.
     */
    int activeMember;
    /**
     * Party slot chosen as the target of an automatic effect.
     */
    private int pickedIndex;
    int monsterCursor;
    int partyCursor;
    /**
     * Four command entries. While menuMode is 0 to 3, it picks one row of menuStrip to highlight.
     */
    public static final String[] menuLabels = {"攻击", "技能", "道具", "逃跑"};
    /**
     * Equals 4, so menuMode below it means the command list is open, 5 means the skill list and 6
     * the item list.
     */
    public static final int COMMAND_MENU = menuLabels.length;
    public static final int SKILL_MENU = COMMAND_MENU + 1;
    public static final int ITEM_MENU = COMMAND_MENU + 2;
    /**
     * Read from column 5 of the chosen skillTable row. Value 0 confirms on the first executeAction
     * call, and value 2 moves the phase-5 pointer onto the party cursor.
     */
    int skillType;
    /**
     * 0 shows no dialog, 1 shows one escape dialog, and higher values show the other.
     */
    int escapeState;
    /**
     * Damage that areaAttack subtracts from every target a pending effect touches.
     */
    private int damageAmount;
    boolean notEnoughMp;
    int menuMode;
    /**
     * Values 1, 5 and 10 change how beginApproach, updateMovement and finishTurn behave. Any other
     * value takes the plain melee path.
     */
    int actionState;
    boolean hasForcedTarget;
    int forcedIndex;
    int guardedIndex;
    /**
     * Two-step selection flag. The first executeAction call on many skills only sets it and
     * returns so a target can be chosen. The second call performs the skill.
     */
    boolean actionConfirmed;
    /**
     * Effect Roles animated in phase 6. Each one is removed when its draw call returns true.
     */
    Vector pendingActions = new Vector();
    /**
     * 0 computes the rewards once, 1, 3 and 5 draw the victory dialog, and 4 draws the level-up
     * dialog. render never sets 4 itself.
     */
    int resultPhase;
    /**
     * A battle starts in the waiting phase, so the first turn goes to whichever unit fills its
     * cooldown first.
     */
    int phase = 4;
    long animStart;
    /**
     * Actor position when beginApproach ran. The end of phase 2 snaps the actor back to exactly
     * this point.
     */
    int startX;
    int startY;
    /**
     * Point where the approach ended. Phase 2 walks back from here.
     */
    int retreatX;
    int retreatY;
    /**
     * Pixels to cover on each axis: over 800 ms on the way in and over 500 ms in phase 2.
     */
    int travelX;
    int travelY;
    /**
     * Each is +1 when the actor starts right of (or below) its target and -1 otherwise.
     * updateMovement subtracts dir times the distance, so the actor closes on the target.
     */
    int dirX;
    int dirY;
    /**
     * The Role being moved. It is either a battle unit or a flying effect created by
     * executeAction.
     */
    Role actor;
    private Role target;
    int expGained;
    int goldGained;
    /**
     * attackTargets ignores contact for 1000 ms after this time, so one swing lands once.
     */
    private long lastHitTime;

    /**
     * Preconditions: 1 to 3 monsters, 1 to 3 party members with flagDefaults above 0, and
     * flagDefaults at least as long as partyUnits, since the offset tables have three rows of up
     * to three slots.
     */
    public BattleScreen(Game game, Role[] monsters, Role[] members, int playerIndex) {
        this.game = game;
        this.playerIndex = playerIndex;
        background = GameData.loadImage("pktai");
        game.faceImage = GameData.loadImage("face");
        menuStrip = GameData.loadImage("zdcdan1");
        menuIcon = GameData.loadImage("zdcdan2");
        slotSheet = GameData.loadImage("touxk");
        GameData.loadImage("jnlbk");
        // For example, a 200-pixel-high background gives 320 - 200 - 6 = 114.
        backgroundY = 320 - background.getHeight() - 6;

        monsterUnits = monsters;
        partyUnits = members;

        allUnits = new Role[monsterUnits.length +
                            partyUnits.length];
        drawOrder = new int[allUnits.length];

        // Monsters fill indices 0 to monsterUnits.length - 1, and the party follows, so with two
        // monsters the first party member is allUnits[2].
        for (int i = 0; i < monsterUnits.length;        ++i) allUnits[i]                           = monsterUnits[i];
        for (int i = 0; i < partyUnits.length;       ++i) allUnits[i + monsterUnits.length]        = partyUnits[i];

        // Taken before any unit is moved.
        savedPos[0] = game.party[playerIndex].posX;
        savedPos[1] = game.party[playerIndex].posY;

        int j;
        // The offsets tables cover at most three units per side, and the row is chosen by unit
        // count. With three monsters this gives (40,229), (66,255) and (40,281).
        int row = monsterUnits.length - 1;

        for (int i = 0; i < monsterUnits.length; ++i) {
            monsterUnits[i].posX = 40 + rightOffsets[row][i][0];
            monsterUnits[i].posY = 255 + rightOffsets[row][i][1];
            // Action 3 is the one finishTurn gives to living units at a third of maxHp or more.
            monsterUnits[i].setAction(3, 0, -1);
        }

        // j ends as the number of present party members minus one, which selects the leftOffsets
        // row. Members with flagDefaults 0 keep their positions.
        j = -1;
        for (int i = 0; i < partyUnits.length; ++i) {
            if (game.flagDefaults[i] > 0) {
                ++j;
            }
        }
        // Next free slot in the chosen row. It advances only for present members, so a gap in the
        // party does not leave a gap on screen.
        int counter = 0;

        for (int i = 0; i < partyUnits.length; ++i) {
            if (game.flagDefaults[i] > 0) {
                // Present members fill the row slots in order, so three of them stand at
                // (195,229), (169,255) and (195,281).
                partyUnits[i].posX = 195 + leftOffsets[j][counter][0];
                partyUnits[i].posY = 255 + leftOffsets[j][counter][1];
                partyUnits[i].setAction(3, 0, 0);
                ++counter;
            }
        }

        // Starts the wait clock that phase 4 measures against.
        phaseStartTime = System.currentTimeMillis();
    }

    // Each call appends the not yet placed unit with the smallest y to drawOrder.
    public final void sortDrawOrder() {
        int i, k;
        boolean flag;

        // Restarted each pass so the smallest posY among the remaining units can be found.
        minDepth = 10000;

        for (i = 0; i < allUnits.length; i++) {
            flag = false;

            if (sortedCount > 0) {
                for (k = 0; k < sortedCount; k++) {
                    if (drawOrder[k] == i) {
                        flag = true;
                        break;
                    }
                }
            }

            // The test is strict, so on equal posY the lower allUnits index is placed first.
            // Monsters at y 229, 255 and 281 plus a party member at 255 (index 3) sort to 0, 1, 3,
            // 2.
            if (!flag && minDepth > allUnits[i].posY) {
                minDepth = allUnits[i].posY;
                drawOrder[sortedCount] = i;
            }
        }

        // Each recursion fills one slot, so the depth equals allUnits.length and the sort stops
        // once every slot is set.
        if (++sortedCount > allUnits.length - 1) return;
        sortDrawOrder();
        return;

    }

    /**
     * Units are drawn first, then the HUD and the popups, then the phase logic and the dialogs, so
     * text stays on top of the sprites.
     */
    public final void render(Graphics screen) {

        screen.setClip(0, 0, 240, 320);
        screen.drawImage(background, 0, backgroundY, 0);
        // The sort appends from sortedCount, so it must restart at 0 on every frame.
        sortedCount = 0;
        sortDrawOrder();

        for (int s = 0; s < drawOrder.length; s++) {
            int i = drawOrder[s];
            // During the menu phase, two ellipses in blue (255) and green (65280) ring the active
            // unit's feet.
            if (activeUnit == i && phase == 5) {
                screen.setClip(0, 0, 240, 320);
                screen.setColor(255);
                screen.drawArc(allUnits[activeUnit].posX - 15, allUnits[activeUnit].posY - 12, 30, 16, 0, 360);
                screen.setColor(65280);
                screen.drawArc(allUnits[activeUnit].posX - 14, allUnits[activeUnit].posY - 11, 28, 14, 0, 360);
            }

            // Member 3 in a boss battle is drawn with mode 1. The boolean that draw returns goes
            // to startReturn, which treats true as the end of the actor's attack.
            if (allUnits[i].memberIndex == 3 && game.bossBattle) {
                startReturn(allUnits[i].draw(screen, 1), allUnits[i]);
            } else {
                startReturn(allUnits[i].draw(screen, 0), allUnits[i]);
            }
        }

        Graphics bs = screen;

        // Party slots sit 78 pixels apart, so the portrait frames start at x 2, 80 and 158.
        for (int e = 0; e < partyUnits.length; e++) {
            if (activeMember == e) {
                GameData.drawImageClipped(bs, slotSheet, 35, 0, 35, 35, 4 + e * 78 - 2, 3);
            } else {
                GameData.drawImageClipped(bs, slotSheet, 0, 0, 35, 35, 4 + e * 78 - 2, 3);
            }
            // The face cell is chosen by memberIndex, in 24-pixel columns.
            GameData.drawImageClipped(bs, game.faceImage, partyUnits[e].memberIndex * 24, 0, 24, 24, 4 + e * 78 + 3, 9);
            GameData.drawImageClipped(bs, slotSheet, 0, 35, 35, 10, 40 + e * 78 - 2, 3);
            GameData.drawImageClipped(bs, slotSheet, 0, 35, 35, 10, 40 + e * 78 - 2, 15);
            GameData.drawImageClipped(bs, slotSheet, 0, 35, 35, 10, 40 + e * 78 - 2, 27);
            bs.setClip(0, 0, 240, 320);
            bs.setColor(16711680);
            // The bars scale to 30 pixels: hp 50 of maxHp 100 gives 15. maxHp and maxMp must not
            // be zero.
            bs.fillRect(40 + e * 78, 5, 30 * partyUnits[e].hp / partyUnits[e].maxHp, 5);
            bs.setColor(255);
            bs.fillRect(40 + e * 78, 17, 30 * partyUnits[e].mp / partyUnits[e].maxMp, 5);
            bs.setColor(65280);
            bs.fillRect(40 + e * 78, 29, partyUnits[e].expPercent(30), 5);
        }

        // After a removal j is stepped back so the entry that moved into slot j is not skipped.
        for (int j = 0; j < popups.size(); j++) {

            int[] pu = (int[]) popups.elementAt(j);

            if (pu[4] < 0) {
                // The y field is lowered by 2 inside the call, so the stored popup rises as it is
                // drawn.
                GameData.drawOutlinedText(screen, "-" + pu[0], 16711680, 0, pu[1], pu[2] -= 2);
            } else if (pu[4] == 0) {
                GameData.drawOutlinedText(screen, "+" + pu[0], 16711680, 255, pu[1], pu[2] -= 2);
            } else if (pu[4] == 1) {
                GameData.drawOutlinedText(screen, "+" + pu[0], 255, -1, pu[1], pu[2] -= 2);
            } else if (pu[4] == 100) {
                GameData.drawOutlinedText(screen, "Miss", 255, -1, pu[1], pu[2] -= 2);
            }


            // Removed once it has risen more than 40 pixels above its start.
            if (pu[2] < pu[3] - 40) {
                popups.removeElementAt(j--);
            }
        }

        switch (phase) {
            default:
                break;

            case 1:
                updateMovement(800);
                break;

            case 2:
                // Phase 2 walks the actor back from the retreat point over 500 ms, away from the
                // target. For example, with travelX 100, after 250 ms it has moved 50 pixels.
                int duration = 500;

                BattleScreen g2 = this;

                if (g2.dirX > 0) {
                    g2.actor.posX = g2.retreatX + (int)(System.currentTimeMillis() - g2.animStart) * g2.travelX / duration;
                } else {
                    g2.actor.posX = g2.retreatX - (int)(System.currentTimeMillis() - g2.animStart) * g2.travelX / duration;
                }

                if (g2.dirY > 0) {
                    g2.actor.posY = g2.retreatY + (int)(System.currentTimeMillis() - g2.animStart) * g2.travelY / duration;
                } else {
                    g2.actor.posY = g2.retreatY - (int)(System.currentTimeMillis() - g2.animStart) * g2.travelY / duration;
                }

                // At the end the position is snapped to startX and startY, so rounding during the
                // walk leaves no drift.
                if (System.currentTimeMillis() - g2.animStart >= duration) {
                    g2.actor.posY = g2.startY;
                    g2.actor.posX = g2.startX;
                    g2.finishTurn();
                }

                break;

            case 3:
                // The hit test runs every frame until startReturn moves the phase on. Party units
                // hit monsters, the boss-battle member 3 hits the party, and the other units hit
                // the party.
                if (actor.kind == 0) {
                    if (game.bossBattle &&
                        actor.kind == 0 &&
                        actor.memberIndex == 3) {
                        attackTargets(partyUnits);
                    } else {
                        attackTargets(monsterUnits);
                    }
                } else {
                    attackTargets(partyUnits);
                }
                break;

            case 4:
                for (int i = 0; i < allUnits.length; ++i) {
                    boolean ready;
                    // phaseStartTime is not reset during phase 4, so each frame adds the whole
                    // time waited so far, not just the last frame's time.
                    int t = (int)(System.currentTimeMillis() - phaseStartTime);
                    Role unit = allUnits[i];
                    // Units in action 7, the action set when hp drops below 1, never become ready.
                    if (unit.actionIndex == 7) {
                        ready = false;
                    } else {
                        unit.tickCount += t;
                        // cooldown counts in seconds: a cooldown of 2 needs tickCount above 2000.
                        if (unit.tickCount > unit.cooldown * 1000) {
                            ready = true;
                        } else {
                            ready = false;
                        }
                    }
                    // The first ready unit in allUnits order acts. Monsters sit before the party,
                    // so a monster wins a tie on the same frame.
                    if (ready) {
                        activeUnit = i;
                        // The counter restarts so the unit waits a full cooldown before its next
                        // turn.
                        allUnits[i].tickCount = 0;
                        phase = 5;
                        if (allUnits[activeUnit].kind == 0) {
                            // Units of kind 0 are looked up in partyUnits. activeMember becomes
                            // their slot there, and it picks the highlighted portrait and the
                            // skillTable row used by executeAction.
                            for (int j = 0; j < partyUnits.length; ++j) {
                                if (allUnits[activeUnit].equals(partyUnits[j])) {
                                    activeMember = j;
                                    return;
                                }
                            }
                        }
                        // The early return also skips the escape dialogs for this frame.
                        return;
                    }
                }
                break;

            case 5:
                screen.setClip(0, 0, 240, 320);
                // A kind-0 unit shows the menu unless it is member 3 while bossBattle is on. In that
                // case it is driven like the other side below.
                if (allUnits[activeUnit].kind == 0 && (allUnits[activeUnit].memberIndex != 3 || !game.bossBattle)) {
                    screen.setColor(16711680);
                    // The target pointer is a triangle 14 pixels wide and 10 high, about 30 pixels
                    // above the target. It is blue over the party cursor for skillType 2 in the
                    // skill menu and red over the monster cursor otherwise.
                    if (menuMode == SKILL_MENU && skillType == 2) {
                        screen.setColor(255);
                        screen.fillTriangle(partyUnits[partyCursor].posX,
                                            partyUnits[partyCursor].posY - 30,
                                            partyUnits[partyCursor].posX - 7,
                                            (partyUnits[partyCursor].posY - 30) - 10,
                                            partyUnits[partyCursor].posX + 7,
                                            (partyUnits[partyCursor].posY - 30) - 10);
                    } else {
                        screen.fillTriangle(monsterUnits[monsterCursor].posX,
                                            monsterUnits[monsterCursor].posY - 30,
                                            monsterUnits[monsterCursor].posX - 7,
                                            (monsterUnits[monsterCursor].posY - 30) - 10, monsterUnits[monsterCursor].posX + 7, (monsterUnits[monsterCursor].posY - 30) - 10);
                    }

                    BattleScreen g3;
                    Graphics menuGc = screen;
                    g3 = this;

                    if (g3.menuMode < COMMAND_MENU) {
                        // The command panel is right-aligned with a 15-pixel margin. The strip
                        // holds one row per label, so a 100-pixel strip gives 25-pixel rows, and
                        // menuMode 2 copies rows 50 to 74 to y 116.
                        int iconX = 240 - g3.menuIcon.getWidth() - 15;
                        menuGc.drawImage(g3.menuIcon, iconX, 50, 0);
                        int stripH = g3.menuStrip.getHeight() / menuLabels.length;
                        GameData.drawImageClipped(menuGc, g3.menuStrip, 0, g3.menuMode * stripH, g3.menuStrip.getWidth(), stripH, iconX, 66 + g3.menuMode * 25);

                    } else if (g3.menuMode == ITEM_MENU) {
                        g3.game.drawItemList(menuGc, g3.game.menuCursor, g3.game.itemTabs[g3.game.menuCursor], 77, 58, 20);
                        g3.game.paintItemHint(menuGc);

                    } else if (g3.menuMode == SKILL_MENU) {
                        // Member 3 uses skill row 0. The chosen row is also stored in
                        // game.partyIndex for the game's list code.
                        int cls = g3.allUnits[g3.activeUnit].memberIndex;

                        if (cls == 3) {
                            cls = 0;
                        }
                        g3.game.partyIndex = cls;

                        // After the first confirmation the list is hidden while a target is
                        // picked.
                        if (!g3.actionConfirmed) {
                            g3.game.drawListPanel(menuGc, 77, 58, "技能", GameData.skillTable[cls], g3.game.skillCursor, 1);
                        }
                    }
                } else {
                    // The random target is drawn before the branch even when executeAction is
                    // taken instead.
                    int enemySel = pickLiveEnemy();

                    // Outside bossBattle, values above 50 use executeAction. Otherwise the unit
                    // walks up to a random live party member for a melee hit.
                    if (GameData.randomInt(0, 100) > 50 && !game.bossBattle) {
                        executeAction();
                    } else {
                        // When a forced target is set and the random pick equals guardedIndex, the
                        // attack is redirected to forcedIndex, as long as that unit is not in
                        // action 7.
                        if (hasForcedTarget && enemySel == guardedIndex && partyUnits[forcedIndex].actionIndex != 7) {
                            enemySel = forcedIndex;
                        }

                        beginApproach(allUnits[activeUnit], partyUnits[enemySel]);
                    }
                }
                // Drawn on every phase-5 frame while the flag stays set.
                if (notEnoughMp) GameData.drawDialog(screen, "内力不够", 0);

                break;

            case 6:
                // An empty queue ends the turn at once. Area effects hit monsterUnits when the
                // active unit is kind 0, and hit partyUnits otherwise.
                if (pendingActions.size() < 1) {
                    finishTurn();
                    return;
                }

                // i is stepped back after a removal so the next effect is not skipped.
                for (int i = 0; i < pendingActions.size(); ++i) {
                    Role anim = (Role)pendingActions.elementAt(i);

                    if (allUnits[activeUnit].kind == 0) {
                        // Runs on every frame the effect exists. areaAttack skips targets already
                        // in action 4 or 7, so one effect does not hit the same target again while
                        // it shows the hurt action.
                        areaAttack(anim, monsterUnits);
                    } else {
                        areaAttack(anim, partyUnits);
                    }

                    // While an effect is still flying (actionState 10), updateMovement moves it
                    // and the draw result is ignored, so it cannot be removed before it arrives.
                    // Arrival sets actionState to 0.
                    if (actionState == 10) {
                        updateMovement(800);

                        anim.draw(screen, 0);
                    } else if (anim.draw(screen, 0)) {
                        pendingActions.removeElementAt(i--);
                    }
                }
                break;

            case 7:
                // Rewards are applied once. resultPhase leaves 0 on the first frame.
                if (resultPhase == 0) {
                    resultPhase = 1;

                    for (int i = 0; i < partyUnits.length; i++) {
                        if (partyUnits[i].actionIndex != 7) {
                            // The gain is split across partyUnits.length with integer division, so
                            // 100 over 3 units gives each live unit 33. Units in action 7 receive
                            // nothing.
                            partyUnits[i].exp += expGained / partyUnits.length;

                            boolean levelUp = false;
                            Role unit = partyUnits[i];

                            int cls = partyUnits[i].memberIndex;
                            if (cls == 3) {
                                cls = 0;
                            }

                            int[] thresholds = GameData.expThresholds;

                            // The threshold is indexed by the current level. A level-up removes
                            // the current level's growth from each stat and adds the next level's.
                            // For example, maxHp 150 at level 2 with growth 50 and then 70 gives
                            // 100 + 70 = 170, and hp and mp are refilled.
                            if (unit.exp >= thresholds[unit.level]) {
                                int baseMaxDefence;
                                int baseDefence;
                                boolean hasNextLevel;

                                if (unit.level < thresholds.length - 1) {
                                    hasNextLevel = true;
                                } else {
                                    hasNextLevel = false;
                                }

                                // At the last threshold index the stats stay as they are, but exp
                                // is still reset and the level-up flag is still set.
                                if (hasNextLevel) {
                                    int baseHp = unit.maxHp - GameData.growthTable[cls][unit.level][0];
                                    int baseMp = unit.maxMp - GameData.growthTable[cls][unit.level][1];
                                    int baseMinAttack = unit.minAttack - GameData.growthTable[cls][unit.level][2];
                                    int baseMaxAttack = unit.maxAttack - GameData.growthTable[cls][unit.level][3];

                                    int[][][] t = GameData.growthTable;
                                    baseDefence = unit.defence - t[cls][unit.level][4];
                                    baseMaxDefence = unit.maxDefence - t[cls][unit.level][4];

                                    ++unit.level;

                                    unit.hp = unit.maxHp = baseHp + t[cls][unit.level][0];
                                    unit.mp = unit.maxMp = baseMp + t[cls][unit.level][1];
                                    unit.minAttack = baseMinAttack + t[cls][unit.level][2];
                                    unit.maxAttack = baseMaxAttack + t[cls][unit.level][3];

                                    unit.defence = baseDefence + t[cls][unit.level][4];
                                    unit.maxDefence = baseMaxDefence + t[cls][unit.level][4];
                                }

                                // Exp above the threshold is dropped: 130 with a threshold of 100
                                // becomes 0, not 30.
                                unit.exp = 0;
                                levelUp = true;
                            }

                            if (levelUp) {
                                levelUpFlags[i] = true;
                                // Any level-up makes resultPhase 3, which keeps the victory dialog
                                // showing.
                                resultPhase = 3;
                            }
                        }
                    }

                    // Gold is added to the game's money once, not split among the members.
                    game.money      += goldGained;

                } else if (resultPhase == 1 ||
                           resultPhase == 3 ||
                           resultPhase == 5) {
                    // The dialog call returns a y value, and the two text lines sit 30 and 50
                    // pixels below it.
                    int bx = GameData.drawDialog(screen, "战斗胜利", 1);
                    GameData.drawCenteredText(screen, "获得经验" + expGained + "点", -1, 0, bx + 30);
                    GameData.drawCenteredText(screen, "金钱" + goldGained + "两", -1, 0, bx + 50);

                    // Without a level-up the phase settles at 5 after the first dialog frame.
                    if (resultPhase != 3) {
                        resultPhase = 5;
                    }
                } else if (resultPhase == 4) {
                    // Only the first flagged member is shown. render does not clear levelUpFlags,
                    // so another flagged member appears only after that flag is cleared.
                    for (int i = 0; i < partyUnits.length; ++i) {
                        if (levelUpFlags[i]) {
                            int by = GameData.drawDialog(screen, "升级", 1);
                            // level is counted from 0, so one is added for display.
                            GameData.drawCenteredText(screen, game.roleTitles[partyUnits[i].memberIndex] + "升到" + (partyUnits[i].level + 1) + "级", -1, 0, by + 30);
                            GameData.drawCenteredText(screen, "生命提升到" + partyUnits[i].getHp(), -1, 0, by + 50);
                            return;
                        }
                    }
                    resultPhase = 5;
                }
                break;
        }

        // Drawn last so the escape messages sit over everything else.
        if (escapeState > 0) {
            if (escapeState == 1) {
                GameData.drawDialog(screen, "逃跑失败", 0);
            } else {
                GameData.drawDialog(screen, "不能逃跑", 0);
            }
        }
    }

    /**
     * When anyDefeated is false, the method retries recursively until it picks a party member not
     * in action 7, so at least one such member must exist.
     */
    final int pickLiveEnemy() {
        int index = GameData.randomInt(0, partyUnits.length - 1);

        // In this mode a member in action 7 is never returned, because the method draws again.
        if (!BattleFlags.anyDefeated) {
            Role unit = partyUnits[index];

            if (unit.actionIndex == 7) {
                return pickLiveEnemy();
            }
            return index;
        }
        // In this mode the random index is returned without checking it. The loop only updates
        // anyDefeated: it stays true while some member is in action 7 and is cleared otherwise.
        for (int i = 0; i < partyUnits.length; ++i) {
            Role unit = partyUnits[i];

            if (unit.actionIndex == 7) {
            	BattleFlags.anyDefeated = true;
                return index;
            }
        }
        BattleFlags.anyDefeated = false;

        return index;
    }

    /**
     * Called for every drawn unit on every frame. It acts only when draw reported true, the phase
     * is the hit phase, and the unit is the current actor. It then starts the 500 ms walk back and
     * resets animStart for it.
     */
    final void startReturn(boolean flag, Role actorRef) {
        if (flag && phase == 3 && actor.equals(actorRef)) {
            phase = 2;
            actor.setAction(8, 0, 1);
            animStart = System.currentTimeMillis();
        }
    }

    /**
     * Moves left with wrap-around: with three monsters, cursor 0 goes to 2, and on to 1 if 2 is in
     * action 7. At least one monster must not be in action 7, or the recursion never ends.
     */
    final void selectPrevMonster() {
        monsterCursor--;
        if (monsterCursor < 0) {
            monsterCursor = monsterUnits.length - 1;
        }
        Role unit = monsterUnits[monsterCursor];
        if (unit.actionIndex == 7) {
            selectPrevMonster();
        }
    }

    /**
     * Moves right with wrap-around and skips units in action 7. It needs at least one monster not
     * in action 7.
     */
    final void selectNextMonster() {
        monsterCursor++;
        if (monsterCursor > monsterUnits.length - 1) {
            monsterCursor = 0;
        }
        Role unit = monsterUnits[monsterCursor];
        if (unit.actionIndex == 7) {
            selectNextMonster();
        }
    }

    /**
     * Same wrap-and-skip rule as the monster cursor, over partyUnits.
     */
    final void selectPrevMember() {
        partyCursor--;
        if (partyCursor < 0) {
            partyCursor = partyUnits.length - 1;
        }
        Role unit = partyUnits[partyCursor];
        if (unit.actionIndex == 7) {
            selectPrevMember();
        }
    }

    /**
     * Moves right over partyUnits with wrap-around. It needs at least one member not in action 7.
     */
    final void selectNextMember() {
        partyCursor++;
        if (partyCursor > partyUnits.length - 1) {
            partyCursor = 0;
        }
        Role unit = partyUnits[partyCursor];
        if (unit.actionIndex == 7) {
            selectNextMember();
        }
    }

    /**
     * Automatic units get an effect aimed at a random party member. Party units use the skill at
     * game.skillCursor from partyUnits[activeMember]'s skillTable row, spend its MP and queue the
     * effect for phase 6.
     */
    final void executeAction() {
        Role action;
        Role cur = allUnits[activeUnit];

        int[] popup;
        int j;


        // Units that are not kind 0 act automatically. Each kind picks its own effect image and
        // then sends the effect toward a random live party member.
        if (cur.kind != 0) {
            allUnits[activeUnit].setAction(10, 2, -1);

            action = new Role(game);

            pickedIndex = pickLiveEnemy();

            // Kinds 4, 9, 7, 8, 10 and 15 launch a projectile from the unit's posX + 32 toward the
            // target with actionState 10. Kind 11 places its effect on the target itself with
            // actionState 0, so it plays in place.
            switch (allUnits[activeUnit].kind) {
                case 4:
                    pickedIndex = pickLiveEnemy();
                    Role u4 = allUnits[activeUnit];
                    action.copyFrom(game.skills[10],
                                     u4.posY, u4.posX + 32, 1);
                    actionState = 10;
                    action.setAction(0, 0, -1);
                    damageAmount = allUnits[activeUnit].rollAttack();
                    // Because actionState is 10, beginApproach leaves the effect's animation as it
                    // is and updateMovement moves it.
                    beginApproach(action, partyUnits[pickedIndex]);
                    break;

                case 9:
                    pickedIndex = pickLiveEnemy();
                    Role u9 = allUnits[activeUnit];
                    action.copyFrom(game.skills[11],
                                     u9.posY - 10, u9.posX + 32, 1);
                    actionState = 10;
                    action.setAction(0, 0, -1);
                    damageAmount = allUnits[activeUnit].rollAttack();
                    beginApproach(action, partyUnits[pickedIndex]);
                    break;

                case 7:
                case 8:
                    pickedIndex = pickLiveEnemy();
                    Role u7 = allUnits[activeUnit];
                    action.copyFrom(game.skills[14],
                                     u7.posY, u7.posX + 32, 1);
                    actionState = 10;
                    action.setAction(0, 2, -1);
                    damageAmount = allUnits[activeUnit].rollAttack();
                    beginApproach(action, partyUnits[pickedIndex]);
                    break;

                case 10:
                    pickedIndex = pickLiveEnemy();
                    Role u10 = allUnits[activeUnit];
                    action.copyFrom(game.skills[15],
                                     u10.posY - 10, u10.posX + 32, 1);
                    actionState = 10;
                    action.setAction(0, 2, -1);
                    damageAmount = allUnits[activeUnit].rollAttack();
                    beginApproach(action, partyUnits[pickedIndex]);
                    break;

                case 15:
                    pickedIndex = pickLiveEnemy();
                    Role u15 = allUnits[activeUnit];
                    action.copyFrom(game.skills[13],
                                     u15.posY, u15.posX + 32, 1);
                    actionState = 10;
                    action.setAction(0, 0, -1);
                    damageAmount = allUnits[activeUnit].rollAttack();
                    beginApproach(action, partyUnits[pickedIndex]);
                    break;

                case 11:
                    pickedIndex = pickLiveEnemy();
                    action.copyFrom(game.skills[12],
                                     partyUnits[pickedIndex].posY + 10, partyUnits[pickedIndex].posX, 1);
                    actionState = 0;
                    action.setAction(0, 2, -1);
                    damageAmount = allUnits[activeUnit].rollAttack();
                    break;

                default:
                    break;
            }
            // phase 6 then animates the effect and applies damageAmount on contact.
            pendingActions.addElement(action);
            phase = 6;
            actionConfirmed = false;


        } else {
            // The cost is read as text from column 4 of the skill row chosen by memberIndex and
            // skillCursor.
            int mpCost = Integer.parseInt(GameData.skillTable[partyUnits[activeMember].memberIndex][game.skillCursor][4]);

            if (allUnits[activeUnit].getMp() >= mpCost) {
                skillType = Integer.parseInt(GameData.skillTable[partyUnits[activeMember].memberIndex][game.skillCursor][5]);

                if (skillType == 0) {
                    actionConfirmed = true;
                    action = null;
                } else {
                    action = null;
                }

                // MP is taken only on the confirming call. A two-step skill's first call leaves
                // actionConfirmed false here, sets it in its case and returns, and the second call
                // pays and builds the effect.
                if (actionConfirmed) {
                    allUnits[activeUnit].mp -= mpCost;
                    allUnits[activeUnit].setAction(10, 2, -1);

                    action = new Role(game);
                }


                // Members 0 and 3 share one skill set. Members 1 and 2 have their own.
                switch (allUnits[activeUnit].memberIndex) {
                    default:
                        break;

                    case 0:
                    case 3:
                        if (game.skillCursor == 0) {
                            // This effect starts at a fixed screen spot, not at a unit.
                            action.copyFrom(game.skills[0], 255, 56, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                            damageAmount = partyUnits[activeMember].rollAttack();
                        } else if (game.skillCursor == 1) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }

                            // actionState 1 makes finishTurn keep activeUnit and send this unit on
                            // a second approach toward the monster cursor.
                            actionState = 1;
                            beginApproach(allUnits[activeUnit], monsterUnits[monsterCursor]);
                            return;
                        } else if (game.skillCursor == 2) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            // actionState 5 walks the actor up to the cursor's monster without
                            // attacking and then ends the turn. It records forcedIndex and
                            // guardedIndex, which phase 5 uses to redirect later attacks.
                            actionState = 5;
                            hasForcedTarget = true;
                            forcedIndex = activeMember;
                            guardedIndex = partyCursor;
                            beginApproach(allUnits[activeUnit], partyUnits[partyCursor]);
                            return;
                        } else if (game.skillCursor == 3) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }

                            action.copyFrom(game.skills[9], monsterUnits[monsterCursor].posY, monsterUnits[monsterCursor].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                        } else if (game.skillCursor == 4) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }

                            action.copyFrom(game.skills[9], partyUnits[partyCursor].posY, partyUnits[partyCursor].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                        } else if (game.skillCursor == 5) {
                            action.copyFrom(game.skills[9], partyUnits[activeMember].posY, partyUnits[activeMember].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                        } else if (game.skillCursor == 6) {
                            action.copyFrom(game.skills[9], partyUnits[activeMember].posY, partyUnits[activeMember].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                        }
                        break;

                    case 1:
                        if (game.skillCursor == 0) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            action.copyFrom(game.skills[4], monsterUnits[monsterCursor].posY, monsterUnits[monsterCursor].posX, 1);
                            actionState = 2;
                            action.setAction(0, 2, -1);
                            damageAmount = partyUnits[activeMember].rollAttack();

                            // Heals the user by half the roll: a roll of 40 shows +20 above the
                            // user and restores 20.
                            popup = new int[] {damageAmount / 2, partyUnits[activeMember].posX, partyUnits[activeMember].posY - 10, partyUnits[activeMember].posY - 10, 0};
                            popups.addElement(popup);

                            partyUnits[activeMember].heal(damageAmount / 2);
                        } else if (game.skillCursor == 1) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            action.copyFrom(game.skills[1], monsterUnits[monsterCursor].posY, monsterUnits[monsterCursor].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                            // Deals twice the user's roll.
                            damageAmount = partyUnits[activeMember].rollAttack() * 2;
                        } else if (game.skillCursor == 2) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            action.copyFrom(game.skills[9], partyUnits[partyCursor].posY, partyUnits[partyCursor].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                        } else if (game.skillCursor == 3) {
                            // Fixed start spot, with twice the roll as damage.
                            action.copyFrom(game.skills[2], 255, 88, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                            damageAmount = partyUnits[activeMember].rollAttack() * 2;
                        } else if (game.skillCursor == 4) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            action.copyFrom(game.skills[9], partyUnits[partyCursor].posY, partyUnits[partyCursor].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);
                        } else if (game.skillCursor == 5) {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            action.copyFrom(game.skills[3], allUnits[activeUnit].posY, allUnits[activeUnit].posX, 1);
                            // The effect is sent toward the monster cursor as a moving projectile.
                            // damageAmount is then overwritten with three times the roll of
                            // partyUnits[activeMember].
                            actionState = 10;
                            action.setAction(0, 0, -1);
                            damageAmount = allUnits[activeUnit].rollAttack();
                            beginApproach(action, monsterUnits[monsterCursor]);
                            action.setAction(0, 2, -1);
                            damageAmount = partyUnits[activeMember].rollAttack() * 3;
                        }
                        break;

                    case 2:
                        // Selections 0, 1 and 4 heal the party cursor after a confirmation step.
                        // Selections 2 and 5 heal the whole party at once, and selection 3 places
                        // an effect on the monster cursor.
                        if (game.skillCursor != 0 &&
                            game.skillCursor != 1 &&
                            game.skillCursor != 4) {

                            if (game.skillCursor == 2 ||
                                game.skillCursor == 5) {
                                action.copyFrom(game.skills[6], 243, 191, 1);
                                actionState = 0;
                                action.setAction(0, 2, -1);

                                for (j = 0; j < partyUnits.length; ++j) {
                                    // This heals every entry in partyUnits by 40 + skillCursor * 20:
                                    // 80 for selection 2 and 140 for selection 5.
                                    popup = new int[] {40 + game.skillCursor * 20, partyUnits[j].posX, partyUnits[j].posY - 10, partyUnits[j].posY - 10, 0};
                                    popups.addElement(popup);
                                    partyUnits[j].heal(40 + game.skillCursor * 20);
                                }
                            } else if (game.skillCursor == 3) {
                                if (!actionConfirmed) {
                                    actionConfirmed = true;
                                    return;
                                }
                                action.copyFrom(game.skills[5], monsterUnits[monsterCursor].posY, monsterUnits[monsterCursor].posX, 1);
                                actionState = 0;
                                action.setAction(0, 2, -1);
                            }
                        } else {
                            if (!actionConfirmed) {
                                actionConfirmed = true;
                                return;
                            }
                            action.copyFrom(game.skills[7], partyUnits[partyCursor].posY, partyUnits[partyCursor].posX, 1);
                            actionState = 0;
                            action.setAction(0, 2, -1);

                            // This heals the party cursor by 50 + skillCursor * 30: 50, 80 or 170
                            // for selections 0, 1 and 4.
                            popup = new int[] {50 + game.skillCursor * 30, partyUnits[partyCursor].posX, partyUnits[partyCursor].posY - 10, partyUnits[partyCursor].posY - 10, 0};
                            popups.addElement(popup);
                            partyUnits[partyCursor].heal(50 + game.skillCursor * 30);
                        }
                        break;
                }

                // A confirmed skill queues its effect and moves to phase 6. Otherwise the menu
                // stays open.
                if (actionConfirmed) {
                    pendingActions.addElement(action);
                    phase = 6;
                    actionConfirmed = false;
                }


            } else {

                // notEnoughMp stays set here, and phase 5 keeps drawing the matching dialog while
                // it is true.
                notEnoughMp = true;
            }
        }
    }

    /**
     * Sets actor and target, records the start point, and turns the offset into unit directions.
     * Equal coordinates count as -1. It then works out how far to travel and enters phase 1.
     */
    public final void beginApproach(Role driver, Role target) {
        actor = driver;
        this.target = target;

        startX = actor.posX;
        startY = actor.posY;

        dirX = actor.posX - this.target.posX;
        dirY = actor.posY - this.target.posY;

        if (dirX > 0) {
            dirX = 1;
        } else {
            dirX = -1;
        }

        if (dirY > 0) {
            dirY = 1;
        } else {
            dirY = -1;
        }

        animStart = System.currentTimeMillis();

        if (actionState == 5) {

            dirX = 1;
            // The guard move always heads left and stops 10 pixels short of a point 40 pixels left
            // of the target. For example, from x 195 toward a target at x 169: |195 - 129| - 10 =
            // 56.
            travelX = (Math.abs(actor.posX - (this.target.posX - 40)) - 10);
            // dirY << 1 is plus or minus 2, which trims or extends the vertical distance by 2
            // pixels.
            travelY = (Math.abs(actor.posY - this.target.posY)) - (dirY << 1);

        } else {
            // Party units, and any unit in a boss battle, stop against the target's effect box.
            // For example, with a target at x 40, effectW 10 and effectX 30, the stop point is 90,
            // so an actor at 195 travels |195 - 90| - 10 = 95.
            if (driver.kind == 0 || game.bossBattle) {
                if (game.bossBattle && driver.memberIndex == 3) {
                    travelX = (Math.abs(actor.posX - ((this.target.posX + this.target.getEffectW()) - 10))) - 10;
                } else {
                    travelX = (Math.abs(actor.posX - ((this.target.posX + this.target.getEffectW()) + this.target.getEffectX() + 10))) - 10;
                }

                travelY = (Math.abs(actor.posY - this.target.posY)) - (dirY << 1);
            } else {
                // Other units stop 20 pixels short of the target's posX plus effectW.
                travelX = (Math.abs(actor.posX - (this.target.posX + this.target.getEffectW()))) - 20;
                travelY = (Math.abs(actor.posY - this.target.posY)) - (dirY << 1);
            }
        }

        phase = 1;

        // Walking units switch to action 8. A flying effect keeps the animation executeAction gave
        // it.
        if (actionState != 10) {
            actor.setAction(8, 0, -1);
        }
    }

    public final void updateMovement(int delay) {
        // Linear over a fixed 800 ms: with travelX 95, 400 ms gives 47 pixels. Both axes use the
        // same elapsed time, so they arrive together.
        int advance = (int)(System.currentTimeMillis() - animStart) * travelX / 800;
        actor.posX = startX - (dirX * advance);

        int advanceY = (int)(System.currentTimeMillis() - animStart) * travelY / 800;
        actor.posY = startY - (dirY * advanceY);

        // A finished guard move ends the turn without a hit.
        if (actionState == 5) {
            if (advance >= travelX) {
                actionState = 0;
                finishTurn();
            }
        } else if (actionState == 10) {
            // An arriving projectile switches to action 1. phase 6 then removes it when its draw
            // returns true.
            if (advance >= travelX) {
                actionState = 0;
                actor.setAction(1, 2, -1);
            }
        } else if (advance >= travelX) {
            // A melee arrival enters the hit phase and records the spot that phase 2 walks back
            // from.
            phase = 3;
            actor.setAction(9, 2, -1);
            retreatX = actor.posX;
            retreatY = actor.posY;
        }
    }

    /**
     * Resets the menu and returns to waiting. activeUnit is kept only when actionState 1 asks for
     * a follow-up approach.
     */
    final void finishTurn() {
        game.skillCursor = 0;

        phase = 4;
        menuMode = 0;

        if (actionState != 1) {
            activeUnit = -1;
        }

        // Restarts the wait clock for the next round of cooldowns.
        phaseStartTime = System.currentTimeMillis();

        boolean monstersDefeated = true;
        boolean partyDefeated = true;

        for (int i = 0; i < monsterUnits.length; ++i) {
            // A unit counts as standing at hp 1 or more. Below a third of maxHp it gets action 6,
            // otherwise action 3: with maxHp 90, hp 29 gives 6 and hp 30 gives 3.
            if (monsterUnits[i].getHp() >= 1) {
                monstersDefeated = false;

                if (monsterUnits[i].getHp() < monsterUnits[i].maxHp / 3) {
                    monsterUnits[i].setAction(6, 0, 0);
                } else {
                    monsterUnits[i].setAction(3, 0, 0);
                }
            }
        }

        for (int i = 0; i < partyUnits.length; ++i) {
            if (partyUnits[i].getHp() >= 1) {
                partyDefeated = false;

                if (partyUnits[i].getHp() < partyUnits[i].maxHp / 3) {
                    partyUnits[i].setAction(6, 0, 0);
                } else {
                    partyUnits[i].setAction(3, 0, 0);
                }
            }
        }

        // One side has no unit left standing: the battle ends.
        if (monstersDefeated || partyDefeated) {
            if (!partyDefeated) {
                try {
                    // The shift binds after the division: 3 monsters, threshold 100 and level 1
                    // give 300 / 5 = 60, doubled to 120. Gold is then drawn by randomInt from the
                    // range 31 to 120.
                    expGained = monsterUnits.length *
                                GameData.expThresholds[partyUnits[0].level] /
                                (monsterUnits.length * partyUnits[0].level + 2) << 1;
                    // If this block throws, expGained and goldGained keep their previous values
                    // and the battle still moves to phase 7.
                    goldGained = GameData.randomInt(expGained / 4 + 1, expGained);
                } catch (Exception e) {
                }
                phase = 7;
                game.canvas.playMusic(7);
            } else {
                // On a party wipe the game-over time and initialLevel are recorded, and every
                // member of game.party gets full HP and MP back.
                game.gameOverTime = System.currentTimeMillis();
                GameData.initialLevel = 6;
                game.canvas.playMusic(3);
                for (int i = 0; i < game.party.length; ++i) {
                    game.party[i].hp = game.party[i].maxHp;
                    game.party[i].mp = game.party[i].maxMp;
                }
            }
        } else {

            // The monster cursor is moved off a unit in action 7 so the next menu does not point at
            // it.
            if (monsterUnits[monsterCursor].actionIndex == 7) {
                selectNextMonster();
            }

            // beginApproach reads actionState while it is still 1 and takes the normal path.
            // Clearing it afterward makes the arrival end in a regular melee hit.
            if (actionState == 1) {
                beginApproach(allUnits[activeUnit], monsterUnits[monsterCursor]);
                actionState = 0;
                activeUnit = -1;
            }

            actionConfirmed = false;
        }
    }

    /**
     * Builds the effect's box from its position and box getters and tests it with
     * GameData.rectsOverlap against each target's effect box. Targets in action 7 or 4 are
     * skipped. Each hit subtracts damageAmount, adds a damage popup 20 pixels above the target,
     * and switches the target to action 7 once hp drops below 1. It always returns 0.
     */
    public final int areaAttack(Role effect, Role[] targets) {

        int hitX = effect.posX + effect.getHitOffsetX();
        int hitY = effect.getBoxLeft() + effect.posY;
        int w = effect.getBoxRight();
        int h = effect.getHitOffsetY();

        for (int i = 0; i < targets.length; ++i) {
            if (targets[i].actionIndex != 7 &&
                    targets[i].actionIndex != 4 &&
                    GameData.rectsOverlap(hitX, hitY, w, h, targets[i].posX + targets[i].getEffectW(), targets[i].posY + targets[i].getEffectH(), targets[i].getEffectX(), targets[i].getEffectY())) {
                targets[i].setAction(4, 1, -1);
                targets[i].hp -= damageAmount;
                if (targets[i].hp < 1) {
                    targets[i].setAction(7, 2, -1);
                }
                int[] dmgPopup = {damageAmount, targets[i].posX, targets[i].posY - 20, targets[i].posY - 20,  -1};
                popups.addElement(dmgPopup);
                // Setting lastHitTime also pauses attackTargets for one second.
                lastHitTime = System.currentTimeMillis();
            }
        }
        return 0;
    }

    /**
     * Checks the actor's box against each target. The actor itself and units in action 7 are
     * skipped. A random value of 15 or below is a miss, otherwise the target takes a fresh
     * rollAttack. Hits and misses both restart the one-second pause. It always returns 0.
     */
    public final int attackTargets(Role[] targets) {
        // Called on every phase-3 frame, so this pause stops one overlapping swing from dealing
        // damage on many frames in a row.
        if (System.currentTimeMillis() - lastHitTime < 1000) {
            return 0;
        }

        int hitX = actor.posX + actor.getHitOffsetX();
        int hitY = actor.posY + actor.getBoxLeft();
        int w = actor.getBoxRight();
        int h = actor.getHitOffsetY();

        for (int i = 0; i < targets.length; ++i) {
            if (targets[i].actionIndex != 7 &&
                    !actor.equals(targets[i]) &&
                    GameData.rectsOverlap(hitX, hitY, w, h, targets[i].posX + targets[i].getEffectW(), targets[i].posY + targets[i].getEffectH(), targets[i].getEffectX(), targets[i].getEffectY())) {
                if (GameData.randomInt(0, 100) > 15) {
                    targets[i].setAction(4, 1, -1);
                    int dmg = actor.rollAttack();
                    targets[i].hp -= dmg;
                    if (targets[i].hp < 1) {
                        targets[i].setAction(7, 2, -1);
                    }
                    int[] dmgPopup = {dmg, targets[i].posX, targets[i].posY - 20, targets[i].posY - 20, -1};
                    popups.addElement(dmgPopup);
                } else {
                    int[] missPopup = {0, targets[i].posX, targets[i].posY - 20, targets[i].posY - 20,  100};
                    popups.addElement(missPopup);
                }
                // Updated inside the loop, so several targets overlapping in the same frame are
                // all resolved before the pause begins.
                lastHitTime = System.currentTimeMillis();
            }
        }
        return 0;
    }
}
