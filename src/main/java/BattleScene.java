/*
 * Runs a turn-based battle between a hero party and an enemy group as a state machine whose
 * current state is the static stage byte. updateBattle advances the logic once per tick, drawScene
 * renders the current stage and also drives the action menu and the reward sequence, and
 * handleInput moves the menu, target, item and shop cursors. setPhase is the only place stage
 * changes; it saves the old value in lastPhase and zeroes menuIndex. A turn goes PHASE_TURN (pick
 * the fastest unit that has not acted) → PHASE_STATUS (poison, sleep, stun) → PHASE_MENU or
 * PHASE_ENEMY → PHASE_COMMAND → PHASE_ACTION or PHASE_GROWTH → back to PHASE_TURN, until one side
 * is down and PHASE_RESULT hands out rewards. menuIndex and phaseTicks are static and reused by
 * many stages, and the instance field phase holds the target type of the loaded skill or item.
 */
import java.util.Vector;

public final class BattleScene {
    /**
     * Static, so every call of the constructor replaces it for all instances.
     */
    static MainGame game;
    Clock screen;
    /**
     * Filled by setUnits. A hero's array index is used directly as an activeUnit value, while
     * enemy index i appears in activeUnit as i + 10.
     */
    Fighter[] heroes, enemies;
    /**
     * The skill being targeted or performed. It is assigned by loadSkill, cleared by clearUnits,
     * and read by the damage, status and animation steps.
     */
    private Skill currentSkill;
    private Item currentItem;

    /**
     * Overloaded counter. It is the action-menu cursor (0-4) in PHASE_MENU, the target cursor in
     * PHASE_COMMAND, the 10-tick opening countdown in stage 0, and the reward step in PHASE_RESULT
     * (0 victory, 1-49 level-ups, 50-99 skill learning, 100 done). setPhase zeroes it, so any
     * value it should hold in the new stage must be assigned after that call.
     */
    static int menuIndex = 0;

    /**
     * Target type of the loaded skill or item, copied by loadSkill and loadItem. 0 is the acting
     * unit, 1 is one living ally, 2 is all living allies, 3 is one living foe, 4 is all living
     * foes, 5 is one downed ally, and 6 is every unit on both sides.
     */
    public byte phase;
    static final byte LOG_LIMIT = 10;
    /**
     * Tick counter within the current stage. setPhase does not reset it, so callers set it to 0
     * next to their setPhase call.
     */
    static int phaseTicks = 0;

    protected static final byte ACTION_NONE = 0;

    /**
     * Current battle state, holding a PHASE_ constant, or 0 for the opening countdown.
     */
    static byte stage = 0;

    /**
     * The stage that was active before the last setPhase. PHASE_COMMAND uses it to tell whether
     * targeting started from the action menu, the skill list or the item list, and to return there
     * on cancel.
     */
    byte lastPhase = 0;

    /**
     * 1 after the victory sequence completes; 0 or 2 on the defeat path, depending on
     * allHeroesDead; 2 from finishIfEvent. It is set just before Clock.setScreen(15).
     */
    public static int battleResult;

    private boolean menuOpen = true;
    /**
     * When false, the escape menu entry only shows a message saying escape is not allowed in a
     * boss battle.
     */
    static boolean canEscape = true;
    /**
     * When true, a total hero defeat goes to PHASE_RESULT instead of Clock.changeState(2).
     */
    static boolean forcedStep = false;
    /**
     * Toggled by key 57 in any stage. While set, each hero turn runs autoAttack instead of waiting
     * for menu input.
     */
    static boolean autoBattle;
    /**
     * Completed rounds. It is incremented by tryAdvanceTurn once every living unit has acted, and
     * it drives the enemy patterns in pickSkillIndex and the scripted event checks.
     */
    static int turnCount;
    /**
     * While true, updateBattle stops after updating fighter animations, and drawScene dims the
     * screen.
     */
    static boolean paused;
    static boolean escaped = false;
    static byte queuedPhase = -1;
    protected static final byte TARGET_NONE = -1;
    /**
     * The values 1, 2 and 5 also equal target-type codes. handleInput compares phase with
     * PHASE_TURN and PHASE_MENU, and computeSkillEffects compares it with PHASE_ACTION, so
     * renumbering these constants changes the targeting logic.
     */
    protected static final byte PHASE_TURN = 1;
    protected static final byte PHASE_MENU = 2;
    protected static final byte PHASE_ENEMY = 3;
    protected static final byte PHASE_COMMAND = 4;
    protected static final byte PHASE_ITEM = 7;
    protected static final byte PHASE_ACTION = 5;
    protected static final byte PHASE_STATUS = 6;
    protected static final byte PHASE_GROWTH = 9;
    protected static final byte PHASE_SKILL = 10;
    protected static final byte PHASE_RESULT = 11;
    protected static final byte PHASE_SHOP = 12;
    protected static final byte PHASE_SHOP_ITEM = 13;

    /**
     * Formation offsets in pixels. Heroes stand at screenWidth minus SLOT_MARGIN or SLOT_GAP,
     * enemies at SLOT_MARGIN or SLOT_GAP from the left edge, and the three Y values are the top,
     * single-unit and bottom rows.
     */
    public static final short SLOT_GAP = 19;
    public static final short SLOT_MARGIN = 37;
    public static final short SLOT_Y_FIRST = 91;
    public static final short SLOT_Y_MID = 110;
    public static final short SLOT_Y_LAST = 136;
    /**
     * Lines shown by drawMessages. The result steps also use null to mean that no hero levelled up
     * or learned a skill.
     */
    String[] messages;
    int animFrame;
    /**
     * These multiply every gold and exp reward. Both start at 1 and are not changed in this class.
     */
    byte expMultiplier = 1;
    byte goldMultiplier = 1;
    /**
     * Accumulates the exp that would have been granted whenever MainGame.fighters[0] is already at
     * max level.
     */
    static short rewardBonus = 0;
    static int goldReward = 0;
    static int expReward = 0;
    static String rewardText;
    static boolean rewardLocked = false;

    public static final byte BASE_CHANCE = 40;
    /**
     * Index into whichever side selectTargets picks relative to the acting unit, so 0 can mean a
     * hero or an enemy.
     */
    byte targetIndex;
    static final byte TARGET_ROWS = 5, MENU_ROWS = 3;
    /**
     * Set true by endActorTurn and false at the start of each runSkillPhase call; runEventAction
     * reads it to tell that a scripted action has finished.
     */
    boolean battleOver;
    /**
     * Counts applySkillStep calls within the current action, and is compared with the skill's
     * hurtStep and hitSteps. endActorTurn resets it, so each action starts at step 0.
     */
    private int effectStep;
    /**
     * Floating-number motion for logEntries. Row 0 holds the x offsets and row 1 the y offsets,
     * and the nine columns set each number's lifetime to nine draws; it rises 25 px and stops.
     */
    byte[][] floatOffsets = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, -8, -15, -20, -23, -24, -25, -25, -25}
    };
    /**
     * Holds int[5] entries {value, type, x, y, frame}; drawLogEntries advances the frame and
     * removes the entry once it reaches the end.
     */
    Vector logEntries = new Vector();
    /**
     * Targets of the current action, rebuilt by selectTargets or runEventUnit. Index 0 is the unit
     * that melee motions walk up to.
     */
    Fighter[] actors;
    /**
     * Slide-in x offsets for the action menu, indexed by menuCursor; the last entry, 0, is the
     * resting position.
     */
    int[] menuOffsets = {240, 200, 150, 90, 20, 0};
    byte menuCursor = 0;
    /**
     * Labels in menuIndex order: attack, magic, medicine, shop and flee. handleInput's cases 0-4
     * map to the same order.
     */
    String[] actionNames = {"攻", "法", "药", "商", "逃"};
    /**
     * Unit whose turn it is. Values below 10 are hero indexes, and values of 10 and above are
     * enemy index + 10.
     */
    byte activeUnit = 0;
    /**
     * Step counter for scripted battle events. Each show/run helper only acts when its id matches
     * it, and setUnits resets it to 0.
     */
    static int eventCounter;

    /**
     * Takes the screen helper from Clock.instance at construction time, so Clock must already have
     * created it.
     */
    public BattleScene(MainGame g) {
        game = g;
        screen = Clock.instance;
    }

    /**
     * Builds both sides and resets per-battle state; call it before the first updateBattle or
     * drawScene. heroData entries are fighter ids, and enemyData entries are loaded into new
     * Fighter objects.
     */
    public void setUnits(byte[] heroData, short[] enemyData) {
        heroes = new Fighter[heroData.length];
        for (int i = 0; i < heroData.length; ++i) {
            // Ids above 3 load a new Fighter. Ids 0-3 reuse the party member in MainGame.fighters,
            // so hp, exp and level changes made in battle stay on those shared objects.
            if (heroData[i] > 3) {
                heroes[i] = new Fighter(game);
                heroes[i].load((short) heroData[i]);
            } else {
                heroes[i] = MainGame.fighters[heroData[i]];
            }
        }
        enemies = new Fighter[enemyData.length];
        for (int i = 0; i < enemyData.length; ++i) {
            enemies[i] = new Fighter(game);
            enemies[i].load(enemyData[i]);
        }
        // Must run after both arrays are filled, because it positions and resets every unit.
        initUnitStats();
        resetUnitFlags();
        autoBattle = false;
        escaped = false;
        MainGame.paused = true;
        turnCount = 0;
        eventCounter = 0;
        battleOver = false;
        menuCursor = 0;
    }

    /**
     * Basic hit formula. expToLevel(defense) is used as a percent reduction, a crit doubles the
     * result, and each level of difference adds or removes 5%. Example: attack 100 and expToLevel
     * 20 give 80; actor level 12 against level 10 gives 80 × 110 / 100 = 88, or 176 on a crit.
     */
    public int calcDamage(Fighter actor, Fighter target) {
        boolean hit = DrawUtil.chance(actor.critChance);
        int value = (actor.attack * (100 - game.expToLevel(target.defense)) / 100) * (hit ? 2 : 1) * (100 + 5 * (actor.level - target.level)) / 100;
        // The result is floored at 1, so a hit always deals damage even against high defense or a
        // large level gap.
        return value > 0 ? value : 1;
    }

    /**
     * Drops references to both sides and to the loaded skill and item. Call setUnits again before
     * updating or drawing.
     */
    public void clearUnits() {
        heroes = null;
        enemies = null;
        currentSkill = null;
        currentItem = null;
    }

    /**
     * Places units for one, two or three per side, then records home positions and clears battle
     * flags. With a screenWidth of 176, three heroes stand at x 139, 157 and 139, so the middle
     * one sits 18 px nearer the edge. Other counts leave positions unchanged.
     */
    private void initUnitStats() {
        switch (heroes.length) {
            case 1:
                heroes[0].posX = (TileMap.screenWidth - SLOT_MARGIN);
                heroes[0].posY = SLOT_Y_MID;
                break;
            case 2:
                heroes[0].posX = (TileMap.screenWidth - SLOT_MARGIN);
                heroes[0].posY = SLOT_Y_FIRST;
                heroes[1].posX = (TileMap.screenWidth - SLOT_MARGIN);
                heroes[1].posY = SLOT_Y_LAST;
                break;
            case 3:
                heroes[0].posX = (TileMap.screenWidth - SLOT_MARGIN);
                heroes[0].posY = SLOT_Y_FIRST;
                heroes[1].posX = (TileMap.screenWidth - SLOT_GAP);
                heroes[1].posY = SLOT_Y_MID;
                heroes[2].posX = (TileMap.screenWidth - SLOT_MARGIN);
                heroes[2].posY = SLOT_Y_LAST;
                break;
            default:
                break;
        }
        switch (enemies.length) {
            case 1:
                enemies[0].posX = SLOT_MARGIN;
                enemies[0].posY = SLOT_Y_MID;
                break;
            case 2:
                enemies[0].posX = SLOT_MARGIN;
                enemies[0].posY = SLOT_Y_FIRST;
                enemies[1].posX = SLOT_MARGIN;
                enemies[1].posY = SLOT_Y_LAST;
                break;
            case 3:
                enemies[0].posX = SLOT_MARGIN;
                enemies[0].posY = SLOT_Y_FIRST;
                enemies[1].posX = SLOT_GAP;
                enemies[1].posY = SLOT_Y_MID;
                enemies[2].posX = SLOT_MARGIN;
                enemies[2].posY = SLOT_Y_LAST;
                break;
            default:
                break;
        }
        // homeX and homeY are what the escape branch of runSkillPhase restores after a failed
        // attempt.
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i].homeX = heroes[i].posX;
            heroes[i].homeY = heroes[i].posY;
            heroes[i].critical = heroes[i].hit = false;
            heroes[i].effectValues = null;
            heroes[i].isEnemy = false;
            heroes[i].acted = false;
            heroes[i].setAction((byte) 0);
            // Gives each hero a random starting frame.
            heroes[i].animFrame = MainGame.randomInt(7);
            initSkillGrid(heroes[i]);
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].homeX = enemies[i].posX;
            enemies[i].homeY = enemies[i].posY;
            enemies[i].critical = enemies[i].hit = false;
            enemies[i].effectValues = null;
            enemies[i].isEnemy = true;
            enemies[i].acted = false;
            enemies[i].setAction((byte) 0);
            initSkillGrid(enemies[i]);
        }
    }

    /**
     * Gives the unit a fresh 8×2 status table with every entry 0. Column 0 is remaining turns and
     * column 1 is power. Row 2 is checked against poisonImmune, row 3 against sleepImmune and row
     * 4 against stunImmune; row 5's power adds to attackPower, and row 6's power adds to physical
     * damage reduction.
     */
    void initSkillGrid(Fighter u) {
        u.statusSlots = new short[7 + 1][3 - 1];
    }

    /**
     * Clears per-action hit and crit results and the computed effect values on every unit;
     * endActorTurn calls it so stale values don't leak into the next action.
     */
    private void resetUnitFlags() {
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i].critical = heroes[i].hit = false;
            heroes[i].effectValues = null;
        }
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i].critical = enemies[i].hit = false;
            enemies[i].effectValues = null;
        }
    }

    /**
     * Dispatches one key press by stage. The negative codes and the keypad digits '2', '4', '6',
     * '8' and '5' (50, 52, 54, 56, 53) are handled in the same case groups.
     */
    public void handleInput(int key) {
        // key '9' toggles auto battle
        if (key == 57) autoBattle = !autoBattle;
        switch (stage) {
            default:
                break;
            case PHASE_MENU:
                if (menuOpen) switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        // Confirm on the action menu; the menuIndex values match the actionNames
                        // order.
                        switch (menuIndex) {
                            default:
                                break;
                            case 0:
                                // setPhase zeroes menuIndex, so the initial target cursor is
                                // assigned after it. The basic attack skill comes from byteOf, and
                                // its target type is now in phase.
                                loadSkill(byteOf(heroes[activeUnit]));
                                setPhase(PHASE_COMMAND);
                                menuIndex = currentTargetIndex();
                                break;
                            case 4:
                                if (canEscape) {
                                    // Skill 19 goes straight to PHASE_ACTION with no target
                                    // screen. phaseTicks is zeroed so the action starts at tick 0,
                                    // and escaped is cleared before the roll in runSkillPhase.
                                    loadSkill(19);
                                    setPhase(PHASE_ACTION);
                                    phaseTicks = 0;
                                    escaped = false;
                                } else {
                                    Clock.showMessage(new String[]{"BOSS战斗不可逃跑"});
                                }
                                break;
                            case 3:
                                DrawUtil.resetInput(new int[0]);
                                // The shop offers ids 0-10 at priceRate 250, while the item screen
                                // uses 100. drawItemMenu computes price × priceRate / 100, so a
                                // price of 40 shows as 100 in the shop.
                                screen.setShopItems(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
                                screen.itemCursor = 0;
                                Clock.priceRate = 250;
                                setPhase(PHASE_SHOP);
                                break;
                            case 2:
                                DrawUtil.resetInput(new int[0]);
                                screen.itemCursor = 0;
                                screen.refreshItems();
                                Clock.priceRate = 100;
                                setPhase(PHASE_ITEM);
                                break;
                            case 1:
                                DrawUtil.resetInput(new int[0]);
                                setPhase(PHASE_SKILL);
                                screen.skillCursor = 0;
                                break;
                        }
                        break;
                    case -3:
                    case 52:
                        // Left and right keep the cursor within the five menu entries, 0-4.
                        if (menuIndex > 0) --menuIndex;
                        break;
                    case -4:
                    case 54:
                        if (menuIndex < 4) ++menuIndex;
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_COMMAND:
                switch (key) {
                    case -2:
                    case 56:
                        // Moves the target cursor one step, or two to hop over a single unit that
                        // canTargetOnly rejects. For group target types canTargetOnly is false, so
                        // the cursor stays put.
                        if (canTargetOnly(phase, menuIndex + 1)) ++menuIndex;
                        else if (canTargetOnly(phase, menuIndex + 2)) menuIndex += 2;
                        break;
                    case -1:
                    case 50:
                        if (canTargetOnly(phase, menuIndex - 1)) --menuIndex;
                        else if (canTargetOnly(phase, menuIndex - 2)) menuIndex -= 2;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // lastPhase shows which screen opened targeting: PHASE_ITEM for items, and
                        // PHASE_MENU or PHASE_SKILL for skills.
                        switch (lastPhase) {
                            case PHASE_ITEM:
                                // canTarget accepts any index for self and group types, and checks
                                // life or death for the single types.
                                if (canTarget(phase, menuIndex)) {
                                    int i;
                                    targetIndex = (byte) menuIndex;
                                    // PHASE_TURN equals 1, so this is the single-living-ally item
                                    // type. The item is refused when it restores hp (or mp) and
                                    // that stat is already full.
                                    if (phase == PHASE_TURN) {
                                        if ((currentItem.hpFlat > 0 || currentItem.hpPercent > 0) && heroes[targetIndex].hp == heroes[targetIndex].maxHp) {
                                            Clock.showMessage(new String[]{"气血已满"});
                                            return;
                                        }
                                        if ((currentItem.mpFlat > 0 || currentItem.mpPercent > 0) && heroes[targetIndex].mp == heroes[targetIndex].maxMp) {
                                            Clock.showMessage(new String[]{"灵力已满"});
                                            return;
                                        }
                                    } else if (phase == PHASE_MENU) {
                                        byte hp = 0;
                                        byte mp = 0;
                                        for (i = 0; i < heroes.length; ++i) {
                                            if ((currentItem.hpFlat > 0 || currentItem.hpPercent > 0) && heroes[i].hp == heroes[i].maxHp) {
                                                ++hp;
                                            }
                                        }
                                        for (i = 0; i < heroes.length; ++i) {
                                            if ((currentItem.mpFlat > 0 || currentItem.mpPercent > 0) && heroes[i].mp == heroes[i].maxMp) {
                                                ++mp;
                                            }
                                        }
                                        if (hp == heroes.length) {
                                            Clock.showMessage(new String[]{"气血已满"});
                                            return;
                                        }
                                        if (mp == heroes.length) {
                                            Clock.showMessage(new String[]{"灵力已满"});
                                            return;
                                        }
                                    }
                                    // Targets are resolved before the item is consumed.
                                    // consumeItem removes one unit of the bag entry under the item
                                    // cursor, and PHASE_GROWTH then applies the restore over
                                    // several ticks.
                                    selectTargets(phase);
                                    phaseTicks = 0;
                                    game.consumeItem(screen.itemIndexes[screen.itemCursor], 1, (byte) 0, false, MainGame.itemBag);
                                    setPhase(PHASE_GROWTH);
                                } else {
                                    Clock.showMessage(new String[]{"目标不符合"});
                                }
                                break;
                            case PHASE_MENU:
                            case PHASE_SKILL:
                                if (canTarget(phase, menuIndex)) {
                                    targetIndex = (byte) menuIndex;
                                    selectTargets(phase);
                                    // Effect values are rolled here, before the animation, so
                                    // applySkillStep only has to apply them.
                                    computeSkillEffects(heroes[activeUnit]);
                                    setPhase(PHASE_ACTION);
                                    phaseTicks = 0;
                                    game.onSkillUsed(heroes[activeUnit], currentSkill);
                                    break;
                                }
                                Clock.showMessage(new String[]{"目标不符合"});
                                break;
                        }
                        break;
                    case -7:
                    case -11:
                        // Cancel returns to the screen that opened targeting, restored from
                        // lastPhase.
                        setPhase(lastPhase);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_SKILL:
                switch (key) {
                    case -2:
                    case 56:
                        // Clamps the skill cursor between 0 and skillCount - 1 without wrapping.
                        screen.skillCursor = (byte) (screen.skillCursor == screen.skillCount - 1 ? screen.skillCount - 1 : screen.skillCursor + 1);
                        break;
                    case -1:
                    case 50:
                        screen.skillCursor = (byte) (screen.skillCursor == 0 ? 0 : screen.skillCursor - 1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        DrawUtil.resetInput(new int[0]);
                        // Only proceeds when the hero has a skill list and the screen has marked
                        // the selected skill usable.
                        if (heroes[activeUnit].skills != null && screen.canUse) {
                            loadSkill(heroes[activeUnit].skills[screen.skillCursor]);
                            setPhase(PHASE_COMMAND);
                            menuIndex = currentTargetIndex();
                        }
                        break;
                    case -7:
                    case -11:
                        DrawUtil.resetInput(new int[0]);
                        setPhase(PHASE_MENU);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_ITEM:
                switch (key) {
                    case -2:
                    case 56:
                        screen.itemCursor = (byte) (screen.itemCursor == screen.itemCount - 1 ? screen.itemCount - 1 : screen.itemCursor + 1);
                        break;
                    case -1:
                    case 50:
                        screen.itemCursor = (byte) (screen.itemCursor == 0 ? 0 : screen.itemCursor - 1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        DrawUtil.resetInput(new int[0]);
                        if (screen.canUse) {
                            // Bag entries are byte arrays with the amount at [0] and the item id
                            // at [2]. The target cursor is left at 0 because setPhase zeroed
                            // menuIndex.
                            loadItem(((byte[]) MainGame.itemBag.elementAt(screen.itemIndexes[screen.itemCursor]))[2]);
                            setPhase(PHASE_COMMAND);
                        }
                        break;
                    case -7:
                    case -11:
                        DrawUtil.resetInput(new int[0]);
                        setPhase(PHASE_MENU);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_RESULT:
                // After at least 3 ticks of a result message, any key moves to the next reward
                // step and restarts phaseTicks. Within the level-up range this reruns the search,
                // so each press shows the next hero who levelled up.
                if (phaseTicks >= 3) {
                    ++menuIndex;
                    phaseTicks = 0;
                    animFrame = 0;
                }
                break;
            case PHASE_SHOP:
                switch (key) {
                    case -2:
                    case 56:
                        screen.itemCursor = (byte) (screen.itemCursor == screen.itemCount - 1 ? screen.itemCount - 1 : screen.itemCursor + 1);
                        break;
                    case -1:
                    case 50:
                        screen.itemCursor = (byte) (screen.itemCursor == 0 ? 0 : screen.itemCursor - 1);
                        break;
                    case -4:
                    case 54:
                        // Left and right jump three entries. With 11 items, right from 7 goes to
                        // 10 while 8 stays, and left from 5 goes to 2 while anything up to 3 goes
                        // to 0.
                        screen.itemCursor = (byte) (screen.itemCursor >= screen.itemCount - 3 ? screen.itemCursor : screen.itemCursor + 3);
                        break;
                    case -3:
                    case 52:
                        screen.itemCursor = (byte) (screen.itemCursor <= 3 ? 0 : screen.itemCursor - 3);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        DrawUtil.resetInput(new int[0]);
                        // Entries whose first byte is 0 can't be opened for purchase.
                        if (screen.shopItems[screen.itemCursor][0] != 0) {
                            screen.buyAmount = 1;
                            screen.confirmCursor = 0;
                            setPhase(PHASE_SHOP_ITEM);
                        }
                        break;
                    case -11:
                    case -7:
                        DrawUtil.resetInput(new int[0]);
                        setPhase(PHASE_MENU);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_SHOP_ITEM:
                switch (key) {
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Any horizontal key toggles the confirm cursor between 0 and 1.
                        screen.confirmCursor = (byte) (screen.confirmCursor == 0 ? 1 : 0);
                        break;
                    case -2:
                    case 56:
                        // Purchase amount cycles through 1-9 in both directions: down from 1 wraps
                        // to 9, and up from 9 wraps to 1.
                        screen.buyAmount = (byte) (screen.buyAmount == 1 ? 9 : screen.buyAmount - 1);
                        break;
                    case -1:
                    case 50:
                        screen.buyAmount = (byte) (screen.buyAmount == 9 ? 1 : screen.buyAmount + 1);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (screen.confirmCursor) {
                            case 0:
                                // Only raises the flag; the purchase itself happens wherever
                                // buyConfirmed is read.
                                screen.buyConfirmed = true;
                                break;
                            case 1:
                                setPhase(PHASE_SHOP);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -7:
                        setPhase(PHASE_SHOP);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // basic attack skill of each job
    private byte byteOf(Fighter u) {
        // Jobs other than 1, 2 and 3 fall back to skill 0.
        switch (u.job) {
            case 0:
                return 0;
            case 1:
                return 10;
            case 2:
                return 5;
            case 3:
                return 42;
            default:
                break;
        }
        return 0;
    }

    /**
     * Per-tick battle logic. Fighter animations update even while paused, but no stage logic runs
     * then.
     */
    public void updateBattle() {
        if (stage >= 0) flushLastState();
        MainGame.updateCameraOffset();
        for (byte i = 0; i < heroes.length; ++i)
            heroes[i].update();
        for (byte i = 0; i < enemies.length; ++i)
            enemies[i].update();
        if (paused) return;
        switch (stage) {
            default:
                break;
            case 0:
                // Opening countdown: menuIndex counts ticks, and after 10 the battle moves to the
                // first turn selection.
                if (++menuIndex >= 10) setPhase(PHASE_TURN);
                break;
            case PHASE_MENU:
                if (autoBattle) autoAttack();
                break;
            case PHASE_TURN:
                // Checked before any actor is picked. A party defeat leaves through
                // Clock.changeState(2) unless forcedStep or story flag 0 is set; any other end
                // goes to PHASE_RESULT.
                if (allHeroesDown() || allEnemiesDown()) {
                    if (allHeroesDown() && !forcedStep && StoryState.flags[0] == 0) Clock.changeState(2);
                    else setPhase(PHASE_RESULT);
                    phaseTicks = 0;
                } else {
                    // When every living unit has acted, the round counter advances and the acted
                    // flags are cleared before the next actor is picked, so pickNextActor again
                    // sees all living units.
                    if (tryAdvanceTurn()) clearDefendFlags();
                    activeUnit = pickNextActor();
                    setPhase(PHASE_STATUS);
                    phaseTicks = 0;
                }
                phaseTicks = 0;
                break;
            case PHASE_ENEMY:
                runEnemyTurn();
                break;
            case PHASE_STATUS:
                // Maps the combined index back to its array: 12 means enemies[2].
                runPoisonStep(activeUnit < 10 ? heroes[activeUnit] : enemies[activeUnit - 10]);
                break;
            case PHASE_ACTION:
                runSkillPhase(activeUnit < 10 ? heroes[activeUnit] : enemies[activeUnit - 10]);
                break;
            case PHASE_GROWTH:
                runGrowthPhase(heroes[activeUnit]);
                break;
        }
    }

    /**
     * Same steps as a confirmed manual attack, without the target screen. It picks a random living
     * enemy, rolls effects and starts the action at tick 0.
     */
    private void autoAttack() {
        loadSkill(byteOf(heroes[activeUnit]));
        targetIndex = pickRandomEnemy();
        selectTargets(phase);
        computeSkillEffects(heroes[activeUnit]);
        setPhase(PHASE_ACTION);
        phaseTicks = 0;
    }

    /**
     * True when no hero has hp above 0.
     */
    boolean allHeroesDead() {
        for (int i = 0; i < heroes.length; ++i)
            if (heroes[i].hp > 0) return false;
        return true;
    }

    /**
     * Driven by drawScene once per frame in PHASE_RESULT. Every unit's status table is wiped
     * first. On defeat it waits 10 frames before leaving; on victory menuIndex steps through
     * rewards, then level-ups, then skill learning.
     */
    private void runBattleResult() {
        for (int i = 0; i < enemies.length; ++i)
            initSkillGrid(enemies[i]);
        for (int i = 0; i < heroes.length; ++i)
            initSkillGrid(heroes[i]);
        if (allHeroesDown()) {
            ++menuIndex;
            if (menuIndex >= 10) {
                menuIndex = 0;
                if (allHeroesDead()) {
                    battleResult = 0;
                } else {
                    battleResult = 2;
                }
                Clock.setScreen((byte) 15);
            }
        } else {
            if (menuIndex == 0) runVictory();
            else if (menuIndex >= 1 && menuIndex < 50) applyLevelUp();
            else if (menuIndex >= 50) applySkillLearn();
        }
        // applySkillLearn sets menuIndex to 100 when nothing is left to learn, which ends the
        // battle with result 1.
        if (menuIndex >= 100) {
            phaseTicks = 0;
            battleResult = 1;
            Clock.setScreen((byte) 15);
        }
    }

    /**
     * Draws the current message lines in a centred 168 px panel that is 20 + 20 × lines tall, so
     * four lines give 100. It slides in from the right: with a screenWidth of 176, x is 4,
     * distance is 172, and the offsets for phaseTicks 0-3 are 86, 43, 21 and 0.
     */
    private void drawMessages() {
        if (messages == null)
            return;
        int lineCount = messages.length;
        int height = 20 + 20 * lineCount;
        short x = (short) ((TileMap.screenWidth - 168) / 2);
        short y = (short) ((TileMap.screenHeight - height) / 2);
        int distance = TileMap.screenWidth - x;
        int[] offsets = {distance / 2, distance / 4, distance / 8, 0};
        screen.drawPanel((short) 218, Clock.panelFrame, TileMap.viewX + x + offsets[Math.min(phaseTicks, offsets.length - 1)], TileMap.viewY + y - 6, 168, height, 15062383, 9999, false);
        for (int i = 0; i < lineCount; ++i) {
            DrawUtil.drawText((byte) 4, messages[i], TileMap.viewX + x + 84 + offsets[Math.min(phaseTicks, offsets.length - 1)], TileMap.viewY + y + 12 + i * 20, 33, 0, 9999);
        }
        // animFrame is advanced and held at 3, while the slide itself reads phaseTicks.
        if (++animFrame >= offsets.length) animFrame = offsets.length - 1;
    }

    /**
     * On tick 0, raises the first hero with enough exp by one level, restores hp and mp, and
     * builds a message; later ticks draw it. Example: exp 130 with nextExp 100 leaves exp 30, and
     * a hero reaching max level has exp set to 0.
     */
    private void applyLevelUp() {
        if (phaseTicks == 0) {
            messages = null;
            for (int i = 0; i < heroes.length; ++i) {
                if (heroes[i].exp < heroes[i].nextExp) continue;
                if (heroes[i].level >= Fighter.maxLevel) continue;
                heroes[i].exp -= heroes[i].nextExp;
                heroes[i].level += 1;
                heroes[i].level = (byte) Math.min(heroes[i].level, Fighter.maxLevel);
                if (heroes[i].level >= Fighter.maxLevel) heroes[i].exp = 0;
                heroes[i].recalcStats();
                heroes[i].hp = heroes[i].maxHp;
                heroes[i].mp = heroes[i].maxMp;
                messages = new String[]{heroes[i].name + "升到" + heroes[i].level + "级"};
                break;
            }
        } else {
            // No hero qualified on tick 0, so the sequence moves on to skill learning at step 50.
            if (messages == null) {
                menuIndex = 50;
                phaseTicks = 0;
                return;
            }
            drawMessages();
        }
        ++phaseTicks;
    }

    /**
     * Levels the hero once if the given exp reaches nextExp and the hero is below max level. It
     * does not subtract exp, and it reports to the console rather than on screen.
     */
    public void tryLevelUp(Fighter hero, int exp) {
        if (exp >= hero.nextExp) {
            if (hero.level >= Fighter.maxLevel) return;
            hero.level += 1;
            hero.level = (byte) Math.min(hero.level, Fighter.maxLevel);
            if (hero.level >= Fighter.maxLevel) {
                hero.exp = 0;
            }
            hero.recalcStats();
            hero.hp = hero.maxHp;
            hero.mp = hero.maxMp;
            System.out.println(hero.name + "升到" + hero.level + "级");
        }
    }

    /**
     * On tick 0, teaches the first hero that has a learnable skill, then shows the hero's name and
     * the skill name; later ticks draw the message. Further presses rerun the search while
     * menuIndex stays below 100.
     */
    private void applySkillLearn() {
        if (phaseTicks == 0) {
            messages = null;
            for (int i = 0; i < heroes.length; ++i) {
                if (findLearnableSkill(heroes[i]) != -1) {
                    byte sid = findLearnableSkill(heroes[i]);
                    MainGame.addSkillToFighter(heroes[i], sid);
                    messages = new String[]{heroes[i].name + "学会", MainGame.skills[sid].name};
                    break;
                }
            }
        } else {
            if (messages == null) {
                menuIndex = 100;
                phaseTicks = 0;
                return;
            }
            drawMessages();
        }
        ++phaseTicks;
    }

    /**
     * On tick 0, pays out gold, exp and drops and builds the summary lines; later ticks only draw
     * them.
     */
    private void runVictory() {
        if (phaseTicks == 0) {
            MainGame.gold += totalMoneyGain() * goldMultiplier;
            byte hasEfficacy = 0;
            for (int i = 0; i < heroes.length; ++i) {
                if (heroes[i].hp <= 0) continue;
                if (heroes[i].level >= Fighter.maxLevel) continue;
                ++hasEfficacy;
                // Each living hero below max level receives the full total × multiplier rather
                // than a share. With a total of 60, two eligible heroes each gain 60.
                heroes[i].exp += totalExpGain() * expMultiplier;
            }
            byte[] item = new byte[enemies.length];
            // Number of drops. A single enemy always gives one drop, and counts other than 1 or 2
            // add no loot.
            byte itemCount = (byte) MainGame.randomInt(2);
            if (enemies.length == 1) itemCount = 1;
            for (int i = 0; i < enemies.length; ++i)
                item[i] = LootTable.drops[enemies[i].job][(byte) MainGame.randomInt(1)];
            // The exp line shows 0 when no hero was eligible, even though the total is non-zero.
            messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                    "获得金钱" + totalMoneyGain() * goldMultiplier + "两"};
            if (itemCount == 1) {
                messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                        "获得金钱" + totalMoneyGain() * goldMultiplier + "两", "获得" + LootTable.names[item[0]] + "1"};
                // Drops are stacked into MainGame.skillBag as {1, 0, id} entries, one unit each.
                MainGame.addItemStacked(new byte[]{1, 0, item[0]}, MainGame.skillBag);
            } else if (itemCount == 2) {
                // Two identical drops are reported as one line with a count of 2, but both are
                // still added separately.
                if (item[0] == item[1]) {
                    messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                            "获得金钱" + totalMoneyGain() * goldMultiplier + "两", "获得" + LootTable.names[item[0]] + "2"};
                } else {
                    messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                            "获得金钱" + totalMoneyGain() * goldMultiplier + "两", "获得" + LootTable.names[item[0]] + "1",
                            "获得" + LootTable.names[item[1]] + "1"};
                }
                MainGame.addItemStacked(new byte[]{1, 0, item[0]}, MainGame.skillBag);
                MainGame.addItemStacked(new byte[]{1, 0, item[1]}, MainGame.skillBag);
            }
            // Exp that the party leader can no longer use is saved in rewardBonus.
            if (MainGame.fighters[0].level >= Fighter.maxLevel)
                rewardBonus += totalExpGain() * expMultiplier;
        } else {
            drawMessages();
        }
        ++phaseTicks;
    }

    /**
     * Same payout as runVictory, but it also records goldReward, expReward and rewardText. It adds
     * gold and drops but gives heroes no exp; expReward only stores the amount.
     */
    private void buildVictoryText() {
        goldReward = totalMoneyGain() * goldMultiplier;
        MainGame.gold += totalMoneyGain() * goldMultiplier;
        byte hasEfficacy = 0;
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].hp <= 0) continue;
            ++hasEfficacy;
            expReward = totalExpGain() * expMultiplier;
        }
        byte[] item = new byte[enemies.length];
        byte itemCount = (byte) MainGame.randomInt(2);
        if (enemies.length == 1) itemCount = 1;
        for (int i = 0; i < enemies.length; ++i)
            item[i] = LootTable.drops[enemies[i].job][(byte) MainGame.randomInt(1)];
        messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                "获得金钱" + totalMoneyGain() * goldMultiplier + "两"};
        rewardText = "";
        if (itemCount == 1) {
            messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                    "获得金钱" + totalMoneyGain() * goldMultiplier + "两", "获得" + LootTable.names[item[0]] + "1"};
            MainGame.addItemStacked(new byte[]{1, 0, item[0]}, MainGame.skillBag);
            rewardText = LootTable.names[item[0]] + "x1";
        } else if (itemCount == 2) {
            if (item[0] == item[1]) {
                messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                        "获得金钱" + totalMoneyGain() * goldMultiplier + "两", "获得" + LootTable.names[item[0]] + "2"};
                rewardText = LootTable.names[item[0]] + "x2";
            } else {
                messages = new String[]{"战斗胜利", "获得经验" + (hasEfficacy == 0 ? 0 : totalExpGain() * expMultiplier) + "点",
                        "获得金钱" + totalMoneyGain() * goldMultiplier + "两", "获得" + LootTable.names[item[0]] + "1",
                        "获得" + LootTable.names[item[1]] + "1"};
                rewardText = LootTable.names[item[0]] + "x1 " + LootTable.names[item[1]] + "x1";
            }
            MainGame.addItemStacked(new byte[]{1, 0, item[0]}, MainGame.skillBag);
            MainGame.addItemStacked(new byte[]{1, 0, item[1]}, MainGame.skillBag);
        }
    }

    /**
     * Returns the lowest-threshold skill for the unit's job that MainGame.canLearnSkill allows,
     * checking levels 5, 20, 35 and 50 in order, or -1. Job 3 and any other job learn nothing
     * here.
     */
    byte findLearnableSkill(Fighter u) {
        switch (u.job) {
            case 0:
                if (u.level >= 5 && MainGame.canLearnSkill(u, 1)) return 1;
                if (u.level >= 20 && MainGame.canLearnSkill(u, 2)) return 2;
                if (u.level >= 35 && MainGame.canLearnSkill(u, 3)) return 3;
                if (u.level >= 50 && MainGame.canLearnSkill(u, 4)) return 4;
                break;
            case 1:
                if (u.level >= 5 && MainGame.canLearnSkill(u, 11)) return 11;
                if (u.level >= 20 && MainGame.canLearnSkill(u, 12)) return 12;
                if (u.level >= 35 && MainGame.canLearnSkill(u, 13)) return 13;
                if (u.level >= 50 && MainGame.canLearnSkill(u, 14)) return 14;
                break;
            case 2:
                if (u.level >= 5 && MainGame.canLearnSkill(u, 6)) return 6;
                if (u.level >= 20 && MainGame.canLearnSkill(u, 7)) return 7;
                if (u.level >= 35 && MainGame.canLearnSkill(u, 8)) return 8;
                if (u.level >= 50 && MainGame.canLearnSkill(u, 9)) return 9;
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Draws the skill panel frame and the fighter's info. The layers are order-relative, so the
     * caller's base order keeps the panel above the battlefield.
     */
    private void drawUnitHud(Fighter u, int dx, int dy, int order) {
        int lx = 0, ly = 8;
        DrawUtil.drawImage(211, dx + lx, dy + ly, 20, (byte) 0, order + 3);
        DrawUtil.drawImageRegion(35, dx + lx + 69, dy + ly + 6, 0, 34, 37, 17, 20, (byte) 0, 1620);
        screen.drawFighterInfo(u, dx + lx, dy + ly, order + 5, true);
        screen.setSoftKeys(-1, 1, true);
    }

    /**
     * Item panel with three rows per page, plus the detail box, scroll bar and gold.
     */
    void drawItemMenu(int dx, int dy, int order) {
        int lx = 0, ly = 8;
        game.fillScreen(0, order);
        screen.drawHeader(2, dx + lx, dy + ly, order + 4);
        DrawUtil.drawImage(211, dx + lx, dy + ly, 20, (byte) 0, order + 3);
        DrawUtil.drawImageRegion(35, dx + lx + 69, dy + ly + 6, 0, 51, 37, 17, 20, (byte) 0, 1620);
        screen.setSoftKeys(-1, 1, true);
        screen.itemCount = (byte) 0;
        // itemCount is refreshed from the bag every frame; handleInput clamps the item cursor
        // against it.
        screen.itemCount = (byte) MainGame.itemBag.size();
        int length = 3;
        if (screen.itemCount != 0) {
            // The page starts at cursor / 3 × 3. Cursor 4 shows bag entries 3-5 and highlights row
            // 4 % 3 = 1.
            for (int i = screen.itemCursor / length * length; i < Math.min(MainGame.itemBag.size(), screen.itemCursor / length * length + length); ++i) {
                byte[] item = (byte[]) MainGame.itemBag.elementAt(i);
                byte amount = item[0];
                byte id = item[2];
                short price = (short) (MainGame.items[id].price * Clock.priceRate / 100);
                DrawUtil.drawText((byte) 4, MainGame.items[id].name + "X" + amount, dx + 46 + lx, dy + ly + 44 + Clock.lineHeight / 2 + (i - screen.itemCursor / length * length) * 22, 36, MainGame.items[id].kind != 1 ? 0 : 16711680, order + 5);
            }
            screen.drawItemDetail(dx + lx + 15, dy + ly + 110, MainGame.itemBag, screen.itemCursor, order + 5);
            DrawUtil.drawImageRegion(46, dx + lx + 15, dy + ly + 34 + 22 * (screen.itemCursor % length), 0, 0, 72, 24, 20, (byte) 0, order + 4);
            DrawUtil.drawImageRegion(46, dx + lx + 62, dy + ly + 34 + 22 * (screen.itemCursor % length), 0, 0, 72, 24, 20, (byte) 1, order + 4);
            screen.drawScrollBar(dx + lx + 155, dy + ly + 38, 20, 60, screen.itemCursor, MainGame.itemBag.size() - 1, 10062, 7970047, order + 5);
            // Usable only when the slot's amount is non-zero and the item kind is not 1; kind 1 is
            // also drawn in a different colour.
            screen.canUse = screen.itemSlots[screen.itemCursor][0] != 0 && MainGame.items[screen.itemSlots[screen.itemCursor][2]].kind != 1;
        }
        DrawUtil.drawOutlinedText((byte) 4, "金钱", dx + lx + 50, dy + ly + 173, 33, 0, 16763905, order + 10);
        screen.drawGold(dx + lx + 80, dy + ly + 180, order + 6);
    }

    /**
     * Start-of-turn status handling, timed by phaseTicks. Ticks 0-14 are the poison caption, with
     * damage on tick 4, and are skipped when there is no poison. Ticks 15-21 show a stun or sleep
     * caption, or jump to 22. On tick 22 the turn either ends or continues to a command.
     */
    private void runPoisonStep(Fighter u) {
        if (phaseTicks < 15) {
            if (u.statusSlots[2][0] == 0) {
                phaseTicks = 15;
            } else {
                screen.showCaption(u.name + "毒发");
                if (phaseTicks == 1) {

                }
                if (phaseTicks == 4)
                    runPoisonEffect(u);
            }
        }
        // The trailing else chain belongs to the inner if, so it only runs from tick 15 on. With
        // no stun or sleep it jumps to 22.
        if (phaseTicks >= 15) if (u.statusSlots[4][0] > 0) screen.showCaption(u.name + "昏迷中");
        else if (u.statusSlots[3][0] > 0) screen.showCaption(u.name + "睡眠中");
        else phaseTicks = 22;
        // A stunned or sleeping unit spends one turn of that status and loses the turn; stun is
        // checked before sleep.
        if (phaseTicks >= 22) {
            if (u.statusSlots[4][0] > 0) {
                --u.statusSlots[4][0];
                resetStatusSlots(u);
                endActorTurn(u);
                return;
            }
            if (u.statusSlots[3][0] > 0) {
                --u.statusSlots[3][0];
                resetStatusSlots(u);
                endActorTurn(u);
                return;
            }
            // Rows 6 and 5 only count down on turns where the unit actually gets to act.
            if (u.statusSlots[6][0] > 0) --u.statusSlots[6][0];
            if (u.statusSlots[5][0] > 0) --u.statusSlots[5][0];
            resetStatusSlots(u);
            setPhase(u.isEnemy ? PHASE_ENEMY : PHASE_MENU);
            phaseTicks = 0;
        }
        ++phaseTicks;
    }

    /**
     * Replaces every row whose turn count is 0 with a fresh zero pair, so an expired status also
     * loses its power. canApplyStatus compares against that power.
     */
    void resetStatusSlots(Fighter u) {
        for (int i = 0; i < u.statusSlots.length; ++i)
            if (u.statusSlots[i][0] == 0) u.statusSlots[i] = new short[2];
    }

    private void runEnemyTurn() {
        // actor indexes from 10 up are enemies
        byte target = (byte) (activeUnit - 10);
        // prepareSkillFor sets both the skill and targetIndex. selectTargets then reads them, and
        // effects are rolled before PHASE_ACTION begins.
        prepareSkillFor(enemies[target]);
        selectTargets(phase);
        computeSkillEffects(enemies[target]);
        phaseTicks = 0;
        setPhase(PHASE_ACTION);
    }

    /**
     * Chooses the enemy's skill slot from its aiType. An index past the end of its skill list is
     * reported on the console and replaced by 0.
     */
    private void prepareSkillFor(Fighter u) {
        byte skillType = pickSkillIndex(u.aiType, u);
        if (skillType > u.skills.length - 1) {
            System.out.println(u.name + " skillType: " + skillType + "   出错！！！");
            skillType = 0;
        }
        loadSkill(u.skills[skillType]);
        // resolveTarget reads the target type that loadSkill just stored in phase, so the two
        // calls must stay in this order.
        targetIndex = resolveTarget(phase);
    }

    /**
     * Returns an index into the unit's skills list, chosen by the pattern number passed in
     * (aiType) and by turnCount. Example for pattern 3: on turns 2, 5 and 8 it uses slot 2; on
     * other turns it uses slot 0 with 70% chance, otherwise slot 1.
     */
    byte pickSkillIndex(int elixir, Fighter u) {
        switch (elixir) {
            case 0:
                return (byte) (DrawUtil.chance(40) ? 0 : MainGame.randomInt(u.skills.length - 1));
            case 1:
                return (byte) (DrawUtil.chance(30) ? 0 : MainGame.randomInt(u.skills.length - 1));
            case 2:
                // Even turns always use slot 0; odd turns use slot 0 with 30% chance, otherwise
                // slot 1.
                return (byte) (turnCount % 2 == 1 ? DrawUtil.chance(30) ? 0 : 1 : 0);
            case 3:
                return (byte) (turnCount % 3 == 2 ? 2 : DrawUtil.chance(70) ? 0 : 1);
            case 4:
                // Slot 2 comes on turns 1, 100, 199 and so on; otherwise there is a 40% chance of
                // slot 0, else slot 1.
                return (byte) (turnCount % 99 == 1 ? 2 : DrawUtil.chance(40) ? 0 : 1);
            case 5:
                return (byte) (turnCount % 5 == 2 ? 2 : DrawUtil.chance(40) ? 0 : 1);
            case 6:
                if (turnCount % 5 == 2) return 3;
                else return (byte) (DrawUtil.chance(40) ? 0 : MainGame.randomRange(1, 2));
            case 7:
                if (turnCount % 10 == 2) return 1;
                else if (turnCount % 10 == 9) return 2;
                else return 0;
            case 8:
                if (turnCount % 5 == 3) return 1;
                else if (turnCount % 5 == 2) return 2;
                else return 0;
            case 9:
                if (turnCount % 5 == 1) return 1;
                else if (turnCount % 5 == 3) return 2;
                else return 0;
            case 10:
                // The mod-14 checks are tried first. Turn 0 gives slot 1 even though 0 % 25 is 0,
                // while turn 25 (25 % 14 = 11) and turn 50 (50 % 14 = 8) reach the mod-25 check
                // and give slot 3.
                if (turnCount % 14 == 0) return 1;
                else if (turnCount % 14 == 3) return 2;
                else if (turnCount % 14 == 6) return 1;
                else if (turnCount % 14 == 9) return 2;
                else if (turnCount % 25 == 0) return 3;
                else return 0;
            case 11:
                return (byte) (turnCount % 5 == 1 ? 2 : DrawUtil.chance(40) ? 0 : 1);
            default:
                return 0;
        }
    }

    /**
     * Skill damage. It starts from the attacker's power, subtracts expToLevel(scale) as a percent,
     * scales by the skill power percent (clear), reduces by the reduction percent (pierce),
     * doubles on a crit, applies 5% per level of difference, then varies by randomRange(95, 105)%.
     * Example: power 120 and expToLevel 25 give 90; skill power 150 gives 135; reduction 10 gives
     * 121; at equal levels that lands on 114 with a roll of 95 and 127 with 105.
     */
    private int calcSkillDamage(Fighter attacker, Fighter target, int obj, int scale, int pierce, int clear, boolean crit) {
        int value = (obj * (100 - game.expToLevel(scale)) / 100) * clear / 100 * (100 - pierce) / 100 * (crit ? 2 : 1) * (100 + 5 * (attacker.level - target.level)) / 100;
        value = value * MainGame.randomRange(95, 105) / 100;
        // Negative results become 1, but 0 is kept; fillEffectValues applies the floor of 1 for
        // skills with power.
        return value < 0 ? 1 : value;
    }

    /**
     * Percent of a value, doubled on a crit: maxHp 500 at 30 gives 150, or 300 on a crit.
     */
    private int applyScale(int value, int ratio, boolean crit) {
        return value * ratio / 100 * (crit ? 2 : 1);
    }

    /**
     * Attack raised by the power in status row 5 plus attackBonus, both as percents: attack 80
     * with row power 25 and bonus 0 gives 100.
     */
    short attackPower(Fighter u) {
        return (short) (u.attack * (100 + u.statusSlots[5][1] + u.attackBonus) / 100);
    }

    /**
     * Magic raised by magicBonus percent; fillEffectValues uses it as the source power for
     * scaleType 3.
     */
    short defensePower(Fighter u) {
        return (short) (u.magic * (100 + u.magicBonus) / 100);
    }

    /**
     * Fills one value per skill power entry. scaleType 0 is a flat amount, 1 and 2 use physical
     * damage against defense, 3 uses magic damage against magicDefense, 4 is a percent of the
     * target's maxHp, and anything else gives 0.
     */
    private void fillEffectValues(Fighter src, Fighter dst, Skill skill) {
        for (int k = 0; k < skill.powers.length; ++k) {
            if (skill.scaleType == 0) {
                dst.effectValues[k] = (short) (dst.hit ? skill.powers[k] * (src.critical ? 2 : 1) : 0);
            } else switch (skill.scaleType) {
                case 1:
                case 2:
                    // Math.max keeps a non-zero power from rounding down to 0. A miss also stores
                    // 1 here, but applyDamage skips targets whose hit is false.
                    dst.effectValues[k] = (short) Math.max(skill.powers[k] == 0 ? 0 : 1, dst.hit ? calcSkillDamage(src, dst, attackPower(src), dst.defense, dst.damageReduction + dst.statusSlots[6][1], skill.powers[k], src.critical) : 0);
                    break;
                case 3:
                    dst.effectValues[k] = (short) Math.max(skill.powers[k] == 0 ? 0 : 1, dst.hit ? calcSkillDamage(src, dst, defensePower(src), dst.magicDefense, dst.magicReduction, skill.powers[k], src.critical) : 0);
                    break;
                case 4:
                    dst.effectValues[k] = (short) (dst.hit ? applyScale(dst.maxHp, skill.powers[k], src.critical) : 0);
                    break;
                default:
                    dst.effectValues[k] = 0;
            }
        }
    }

    /**
     * Rolls hit and crit for each target, then fills that target's effect values. u1.critical is
     * overwritten per target, so after the loop it holds the last roll, which applySkillStep later
     * passes to applyDamage.
     */
    public void computeSkillEffects(Fighter u1) {
        for (int i = 0; i < actors.length; ++i) {
            actors[i].effectValues = new short[currentSkill.powers.length];
            if (currentSkill.scaleType == 1) {
                // Physical skills (scaleType 1) hit a living target unless it dodges; a target
                // with a sleep or stun turn count is always hit. A crit is only possible on a hit.
                actors[i].hit = (!DrawUtil.chance(actors[i].dodgeChance) || actors[i].statusSlots[4][0] != 0 || actors[i].statusSlots[3][0] != 0) && actors[i].hp > 0;
                u1.critical = DrawUtil.chance(u1.critChance) && actors[i].hit;
            } else {
                // PHASE_ACTION equals 5, the downed-ally target type, so those skills count as
                // hitting targets whose hp is 0; other non-physical skills hit only living
                // targets.
                actors[i].hit = actors[i].hp > 0 || phase == PHASE_ACTION;
                u1.critical = DrawUtil.chance(u1.critChance);
            }
            fillEffectValues(u1, actors[i], currentSkill);
        }
    }

    /**
     * Applies one hit's damage, spawns the crit and skill effects, shows the floating number, and
     * knocks the target down when it dies on a final hit.
     */
    private void applyDamage(Fighter t, int value, boolean crit, boolean down) {
        if (!t.hit) return;
        // skill 47 always kills
        if (currentSkill.id == 47) value = 99999;
        // Skill 47 and any negative value become 99999.
        if (value < 0) value = 99999;
        t.hp -= value;
        wakeIfHit(t, value);
        if (crit) {
            Effects.spawn(t.posX, t.posY, 17, t.isEnemy ? 0 : 1, t.posY + 30);
            game.fillScreen(16711680, 350);
        }
        // Motions 4 and 5 play their effect once in runSkillPhase, so no per-target effect is
        // spawned for them here.
        if (currentSkill.effect != 0 && currentSkill.motion != 4 && currentSkill.motion != 5)
            Effects.spawn(t.posX, t.posY, currentSkill.effect, t.isEnemy ? 0 : 1, t.posY + LOG_LIMIT + 21);
        // Knockdown and clamping to 0 only happen on the final hit step. A target at or below 0 hp
        // after an earlier step gets the hurt animation, and its hp is not clamped.
        if (t.hp <= 0 && down) {
            t.hp = 0;
            // The action 4 check keeps an already fallen target from being launched and logged
            // again.
            if (t.action != 4) {
                if (t.job > 2) addLogEntry(Math.abs(value), 0, t.posX + 20, t.posY);
                else addLogEntry(Math.abs(value), 0, t.posX - 20, t.posY);
                t.moveTo(MainGame.randomRange(5, 6), MainGame.randomInt(20) * (MainGame.randomInt(1) == 0 ? -1 : 1));
                t.setAction((byte) 4);
            }
        } else {
            t.setAction((byte) 2);
            if (t.job > 2) addLogEntry(Math.abs(value), 0, t.posX + 20, t.posY);
            else addLogEntry(Math.abs(value), 0, t.posX - 20, t.posY);
        }
    }

    /**
     * Despite the parameter name, applySkillStep passes the target's hit flag. On a physical skill
     * the attacker gains 5 charge, or 8 with chargeBoost, per target hit, capped at 100.
     */
    void gainCharge(Fighter src, boolean crit) {
        if (currentSkill.scaleType != 1 || !crit) return;
        src.charge += 5 + (src.chargeBoost ? 3 : 0);
        src.charge = (byte) Math.min(100, src.charge);
    }

    /**
     * A hit target gains 3 charge, or 5 with chargeBoost, capped at 100; motion 4 skills grant
     * none.
     */
    void gainChargeAlt(Fighter src) {
        if (!src.hit || currentSkill.motion == 4) return;
        src.charge += 3 + (src.chargeBoost ? 2 : 0);
        src.charge = (byte) Math.min(100, src.charge);
    }

    /**
     * Restores hp up to maxHp, logs the amount in the heal style, and plays the skill's hit effect
     * on the target.
     */
    private void applyHeal(Fighter t, int value) {
        if (!t.hit) return;
        t.hp += value;
        t.hp = Math.min(t.hp, t.maxHp);
        addLogEntry(Math.abs(value), 1, t.posX, t.posY);
        game.showEffect(currentSkill.hitEffect, t);
    }

    /**
     * Common end of any unit's turn. It marks the unit as acted, returns to PHASE_TURN, and clears
     * effectStep, phaseTicks and the per-action flags so the next actor starts clean. battleOver
     * tells runEventAction that the scripted action has finished.
     */
    private void endActorTurn(Fighter u) {
        battleOver = true;
        u.acted = true;
        setPhase(PHASE_TURN);
        effectStep = 0;
        resetUnitFlags();
        phaseTicks = 0;
    }

    /**
     * Poison deals max(1, maxHp × poison power / 100): maxHp 300 at power 8 loses 24 hp. It also
     * spends one poison turn and wakes a sleeping unit.
     */
    private void runPoisonEffect(Fighter u) {
        short power = (short) Math.max(1, u.maxHp * u.statusSlots[2][1] / 100);
        u.hp -= power;
        addLogEntry(power, 0, u.posX, u.posY);
        setActorState(u, (byte) 2);
        wakeIfHit(u, power);
        --u.statusSlots[2][0];
        // Death by poison knocks the unit down and ends its turn at once; runPoisonStep then sees
        // stage already back at PHASE_TURN.
        if (u.hp <= 0) {
            u.moveTo(MainGame.randomRange(10, 12), MainGame.randomInt(20) * (MainGame.randomInt(1) == 0 ? -1 : 1));
            setActorState(u, (byte) 4);
            u.hp = 0;
            endActorTurn(u);
        } else {
            setActorState(u, (byte) 2);
        }
    }

    /**
     * Any non-zero damage clears the sleep row entirely, turns and power.
     */
    private void wakeIfHit(Fighter t, int value) {
        if (value == 0) return;
        if (t.statusSlots[3][0] != 0) t.statusSlots[3] = new short[2];
    }

    /**
     * Plays the current skill for unit u according to the skill's motion, applying hits through
     * applySkillStep at the motion's key tick. The shared tail then applies status effects on tick
     * 2 and ends the turn on tick 8.
     */
    private void runSkillPhase(Fighter u) {
        battleOver = false;
        switch (currentSkill.motion) {
            case 0:
                // Motion 0 is a close attack: the attacker steps to 30 px beside the first target
                // (45 for jobs 0 and 2), on the far side from its own group, and the hit lands on
                // tick 0.
                if (phaseTicks == 0) {
                    u.moveTo(actors[0].posX + (actors[0].isEnemy ? 30 : -30), actors[0].posY);
                    if (u.job == 0 || u.job == 2)
                        u.moveTo(actors[0].posX + (actors[0].isEnemy ? 45 : -45), actors[0].posY);
                    setActorState(u, (byte) 5);
                    // A missed physical target plays action 7 instead of the hurt reaction.
                    if (currentSkill.scaleType == 1 && !actors[0].hit) {
                        setActorState(actors[0], (byte) 7);
                    }
                    applySkillStep(u);
                    screen.showCaption(currentSkill.name);
                } else {
                    if (phaseTicks == 1) {
                        setActorState(u, (byte) 6);
                    }
                }
                break;
            case 1:
                // Motion 1 attacks from 70 px away (50 for job 0, 24 for job 3), using action 8.
                if (phaseTicks == 0) {
                    u.moveTo(actors[0].posX + (actors[0].isEnemy ? 70 : -70), actors[0].posY);
                    if (u.job == 0) u.moveTo(actors[0].posX + (actors[0].isEnemy ? 50 : -50), actors[0].posY);
                    if (u.job == 3) u.moveTo(actors[0].posX + (actors[0].isEnemy ? 24 : -24), actors[0].posY);
                    setActorState(u, (byte) 8);
                    applySkillStep(u);
                    screen.showCaption(currentSkill.name);
                } else {
                    if (phaseTicks == 1) {
                        setActorState(u, (byte) 6);
                    }
                }
                break;
            case 2:
                // Motion 2 moves the attacker to the centre of the screen on the middle row.
                if (phaseTicks == 0) {
                    u.moveTo(TileMap.screenWidth / 2, SLOT_Y_MID);
                    setActorState(u, (byte) 9);
                    applySkillStep(u);
                    screen.showCaption(currentSkill.name);
                } else {
                    if (phaseTicks == 1) {
                        setActorState(u, (byte) 6);
                    }
                }
                break;
            case 3:
                // Motion 3 winds up on tick 0 and applies the hit and effect on tick 1; enemies
                // switch to action 6 on tick 3.
                if (phaseTicks == 0) {
                    setActorState(u, (byte) 12);
                    screen.showCaption(currentSkill.name);
                } else {
                    if (phaseTicks == 1) {
                        setActorState(u, (byte) 0);
                        if (currentSkill.effect != 0)
                            game.playSkillEffectOn(currentSkill.effect, actors, u.isEnemy ? 1 : 0);
                        applySkillStep(u);
                        screen.showCaption(currentSkill.name);
                    } else {
                        if (phaseTicks == 3)
                            if (u.isEnemy)
                                setActorState(u, (byte) 6);
                    }
                }
                break;
            case 4:
            case 5:
                // Motions 4 and 5 apply on tick 1. Motion 4 plays the effect on the targets, and
                // motion 5 plays it as one effect for the side.
                if (phaseTicks == 0) {
                    setActorState(u, (byte) 12);
                    screen.showCaption(currentSkill.name);
                } else if (phaseTicks == 1) {
                    setActorState(u, (byte) 1);
                    if (currentSkill.effect != 0)
                        if (currentSkill.motion == 4) game.playSkillEffectOn(currentSkill.effect, actors, u.isEnemy ? 1 : 0);
                        else game.playSkillEffect(currentSkill.effect, u.isEnemy ? 1 : 0);
                    applySkillStep(u);
                    screen.showCaption(currentSkill.name);
                } else if (phaseTicks >= 2) {
                    if (u.isEnemy) {
                        if (phaseTicks == 3)
                            setActorState(u, (byte) 6);
                    } else {
                        setActorState(u, (byte) 0);
                    }
                }
                break;
            case 7:
                // Motion 7 attacks from 70 px away (85 for job 2), using action 10.
                if (phaseTicks == 0) {
                    u.moveTo(actors[0].posX + (actors[0].isEnemy ? 70 : -70), actors[0].posY);
                    if (u.job == 2) {
                        u.moveTo(actors[0].posX + (actors[0].isEnemy ? 85 : -85), actors[0].posY);
                    }
                    setActorState(u, (byte) 10);
                    applySkillStep(u);
                    screen.showCaption(currentSkill.name);
                } else {
                    if (phaseTicks == 1) {
                        setActorState(u, (byte) 6);
                    }
                }
                break;
            case 6:
                // Motion 6 is the escape attempt, timed by the unit's animation frame rather than
                // by phaseTicks. The chance is rolled on frame 1, a success leaves the battle from
                // frame 9, and a failure shows a message on frame 9.
                if (phaseTicks == 0) {
                    setActorState(u, (byte) 7);
                    screen.showCaption(currentSkill.name);
                    if (u.animFrame == 1) escaped = DrawUtil.chance(u.escapeChance);
                    if (u.animFrame >= 9) if (escaped) {
                        u.setAction((byte) 0);
                        Clock.setScreen((byte) 15);
                    } else {
                        if (u.animFrame == 9) Clock.showMessage(new String[]{"逃跑失败！"});
                        if (u.animFrame >= u.actionFrames.length - 1) {
                            u.setAction((byte) 0);
                            u.posX = u.homeX;
                            u.posY = u.homeY;
                            // After a failed escape the unit is returned home and phaseTicks jumps
                            // to 3, which skips tick 2's status and hit-effect step and runs only
                            // the countdown to 8.
                            phaseTicks = 3;
                        }
                    }
                }
                break;
        }
        // Tick 2 applies status effects once; from tick 2 on, this method advances phaseTicks
        // itself each call.
        if (phaseTicks >= 2) {
            if (phaseTicks == 2) {
                applyTargetEffects(actors);
                game.showEffect(currentSkill.hitEffect, actors[0]);
            }
            ++phaseTicks;
        }
        if (phaseTicks >= 8)
            if (!isActionDone(u))
                endActorTurn(u);
    }

    /**
     * Returns false, so the tail ends the turn as soon as phaseTicks reaches 8.
     */
    boolean isActionDone(Fighter u) {
        return false;
    }

    /**
     * Runs one step of the current skill against every target. Step hurtStep triggers the hurt
     * pose, and each hitSteps entry equal to the current step applies that index's value. Only the
     * last hitSteps index may knock a target down, and only index 0 grants charge. Example: with
     * hitSteps {0, 2}, the first call applies value 0 and a call at step 2 applies value 1 with
     * knockdown.
     */
    private void applySkillStep(Fighter u) {
        if (currentSkill.hurtStep != 0 && currentSkill.hurtStep == effectStep)
            for (int j = 0; j < actors.length; ++j)
                setActorState(actors[j], (byte) 3);
        for (int i = 0; i < currentSkill.hitSteps.length; ++i) {
            if (effectStep != currentSkill.hitSteps[i]) continue;
            for (int j = 0; j < actors.length; ++j) {
                if (currentSkill.scaleType == 4)
                    applyHeal(actors[j], actors[j].effectValues[i]);
                else
                    applyDamage(actors[j], actors[j].effectValues[i], u.critical, i == currentSkill.hitSteps.length - 1);
                if (i == 0) {
                    gainCharge(u, actors[j].hit);
                    gainChargeAlt(actors[j]);
                }
            }
        }
        ++effectStep;
    }

    /**
     * Writes the skill's status turns and power into each target that passes canApplyStatus,
     * replacing whatever that row held.
     */
    private void applyTargetEffects(Fighter[] targets) {
        for (int j = 0; j < targets.length; ++j) {
            if (!canApplyStatus(targets[j], currentSkill)) continue;
            targets[j].statusSlots[currentSkill.status][0] = (short) currentSkill.statusTurns;
            targets[j].statusSlots[currentSkill.status][1] = currentSkill.statusPower;
        }
    }

    /**
     * Rejected when the skill has no status, the target was missed, the statusChance roll fails,
     * the target is dead, or the target already has that status with higher power. Example: an
     * active row with power 30 blocks a new power of 20, while 30 or more replaces it. Rows 2, 3
     * and 4 also respect the matching immunity.
     */
    private boolean canApplyStatus(Fighter t, Skill sk) {
        if (sk.status == 0 || !t.hit || !DrawUtil.chance(currentSkill.statusChance) || t.statusSlots[currentSkill.status][0] != 0 && t.statusSlots[currentSkill.status][1] > currentSkill.statusPower || t.hp <= 0)
            return false;
        switch (sk.status) {
            case 2:
                return !t.poisonImmune;
            case 3:
                return !t.sleepImmune;
            case 4:
                return !t.stunImmune;
            default:
                return true;
        }
    }

    /**
     * Item use timeline: the user's pose from tick 0 to 9, the hp restore on tick 14, the mp
     * restore on tick 18, and the effect and end of turn on tick 23. A zero hp amount jumps to 17
     * and a zero mp amount to 21, so the increment at the bottom moves straight to the next stage.
     */
    private void runGrowthPhase(Fighter u) {
        if (phaseTicks == 0) setActorState(u, (byte) 12);
        if (phaseTicks == 9) {
            setActorState(u, (byte) 0);
            for (int j = 0; j < actors.length; ++j) {
            }
        }
        if (phaseTicks >= 14)
            for (int j = 0; j < actors.length; ++j) {
                if (phaseTicks == 14) {
                    short value = (short) game.percentOf(currentItem.hpPercent, actors[j].maxHp, currentItem.hpFlat);
                    if (value != 0) {
                        addLogEntry(value, 1, actors[j].posX, actors[j].posY);
                        actors[j].hp += value;
                        // Restores are capped at maxHp and maxMp; the logged number is the full
                        // amount before capping.
                        actors[j].hp = Math.min(actors[j].hp, actors[j].maxHp);
                        actors[j].setAction((byte) 0);
                    } else phaseTicks = 17;
                }
                if (phaseTicks == 18) {
                    short value = (short) game.percentOf(currentItem.mpPercent, actors[j].maxMp, currentItem.mpFlat);
                    if (value != 0) {
                        addLogEntry(value, 1, actors[j].posX, actors[j].posY);
                        actors[j].mp += value;
                        actors[j].mp = Math.min(actors[j].mp, actors[j].maxMp);
                    } else phaseTicks = 21;
                }
            }
        ++phaseTicks;
        if (phaseTicks >= 23) {
            game.showEffect(currentItem.effect, actors[0]);
            endActorTurn(u);
        }
    }

    /**
     * Only switches when the action differs, so calling this every tick does not restart the
     * animation.
     */
    private void setActorState(Fighter u, byte act) {
        if (u.action != act) {
            u.setAction(act);
        }
    }

    /**
     * Draws and ages every floating number. Type 0 is damage and type 1 is healing, drawn with
     * different digit styles; type 2 draws an image instead of digits.
     */
    private void drawLogEntries() {
        for (int i = 0; i < logEntries.size(); ++i) {
            int[] entry = (int[]) logEntries.elementAt(i);
            int fontSize = 14 - 1;
            int fontHeight = 17;
            int color = 0;

            switch (entry[1]) {
                case 0:
                    color = 40;
                    fontSize = 14 - 1;
                    fontHeight = 17;
                    break;
                case 1:
                    color = 41;
                    fontSize = 14 - 1;
                    fontHeight = 17;
                    break;
                default:
                    break;
            }
            if (entry[1] != 2) {
                byte digits = (byte) DrawUtil.digitCount(entry[0]);
                // Centres the digits on x: each digit is 13 px wide plus 1 px between digits, so
                // 123 is 41 px wide and starts 20 px left of x.
                DrawUtil.drawNumber(entry[0], color, 0, entry[2] - (fontSize * digits + (digits - 1)) / 2 + floatOffsets[0][entry[4]], entry[3] + floatOffsets[1][entry[4]], fontSize, fontHeight, 1, 3, entry[3] + 31);
            } else {
                DrawUtil.drawImage(color, entry[2] - fontSize / 2, entry[3] + floatOffsets[1][entry[4]], 36, (byte) 0, entry[3] + 31);
            }
            // The entry is removed after its ninth draw; --i keeps the loop from skipping the
            // element that shifts into the same slot.
            if (++entry[4] >= floatOffsets[0].length) {
                logEntries.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * Zero values are dropped, so misses and empty restores show no number.
     */
    private void addLogEntry(int value, int type, int x, int y) {
        if (value == 0) return;
        logEntries.addElement(new int[]{value, type, x, y, 0});
    }

    /**
     * Every stage change goes through here. It leaves phaseTicks alone, so callers reset it when
     * the new stage relies on it.
     */
    public void setPhase(byte ph) {
        menuIndex = 0;
        lastPhase = stage;
        stage = ph;
        menuOpen = true;
    }

    /**
     * Draws the banner, the bottom panel and the blinking auto label. The active hero's status is
     * shown only in stages that wait for player input.
     */
    private void drawHud() {
        drawAutoLabel((short) 30);
        DrawUtil.fillRect((byte) 1, TileMap.viewX, TileMap.viewY + 220 - 80, 176, 80, true, 20, 0, 160 * 3);
        if (paused) return;
        if (autoBattle && Clock.frameCount % 6 < 3)
            DrawUtil.drawOutlinedText((byte) 4, "自动", TileMap.viewX + 88, TileMap.viewY + 50, 33, 0, 16711680, 9999);
        if (!(stage == PHASE_ACTION || stage == PHASE_ENEMY
                || stage == -1
                || stage == PHASE_SHOP_ITEM
                || stage == PHASE_STATUS
                || stage == PHASE_RESULT
                || stage == PHASE_SHOP)) {
            drawHeroes(TileMap.viewX, TileMap.viewY + TileMap.screenHeight);
        }
    }

    /**
     * The short parameter is passed as drawImage's image argument and drawn twice, the second copy
     * mirrored 88 px to the right.
     */
    private void drawAutoLabel(short x) {
        game.fillScreen(0, 10);
        DrawUtil.drawImage(x, TileMap.viewX, TileMap.viewY + 53, 20, (byte) 0, 10);
        DrawUtil.drawImage(x, TileMap.viewX + 88, TileMap.viewY + 53, 20, (byte) 1, 10);
    }

    /**
     * Renders the current stage. PHASE_MENU and PHASE_RESULT also run logic here: runActorTurn
     * handles auto attack and the menu slide, and runBattleResult steps the rewards, so those
     * advance once per draw.
     */
    public void drawScene() {
        switch (stage) {
            default:
                drawHud();
                drawLogEntries();
                for (int i = 0; i < enemies.length; ++i)
                    enemies[i].draw();
                for (int i = 0; i < heroes.length; ++i)
                    heroes[i].draw();
                if (paused) {
                    game.fillScreen(0, 1);
                }
                break;
            case 0:
                showBattleStartMessage();
                drawHud();
                drawLogEntries();
                for (int i = 0; i < enemies.length; ++i)
                    enemies[i].draw();
                for (int i = 0; i < heroes.length; ++i)
                    heroes[i].draw();
                if (paused) {
                    game.fillScreen(0, 1);
                }
                break;
            case PHASE_MENU:
                runActorTurn();
                drawHud();
                drawLogEntries();
                for (int i = 0; i < enemies.length; ++i)
                    enemies[i].draw();
                for (int i = 0; i < heroes.length; ++i)
                    heroes[i].draw();
                if (paused) {
                    game.fillScreen(0, 1);
                }
                break;
            case PHASE_COMMAND:
                drawHud();
                drawLogEntries();
                for (int i = 0; i < enemies.length; ++i)
                    enemies[i].draw();
                for (int i = 0; i < heroes.length; ++i)
                    heroes[i].draw();
                if (paused) {
                    game.fillScreen(0, 1);
                }
                switch (lastPhase) {
                    case PHASE_MENU:
                    case PHASE_SKILL:
                    case PHASE_ITEM:
                        drawTargetInfo(phase);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_SKILL:
                game.fillScreen(0, 1);
                drawUnitHud(heroes[activeUnit], TileMap.viewX, TileMap.viewY, 800);
                break;
            case PHASE_ITEM:
                game.fillScreen(0, 1);
                drawItemMenu(TileMap.viewX, TileMap.viewY, 800);
                break;
            case PHASE_ACTION:
                drawHud();
                drawLogEntries();
                for (int i = 0; i < enemies.length; ++i)
                    enemies[i].draw();
                for (int i = 0; i < heroes.length; ++i)
                    heroes[i].draw();
                if (paused) {
                    game.fillScreen(0, 1);
                }
                break;
            case PHASE_RESULT:
                drawHud();
                drawLogEntries();
                for (int i = 0; i < enemies.length; ++i)
                    enemies[i].draw();
                for (int i = 0; i < heroes.length; ++i)
                    heroes[i].draw();
                if (paused) {
                    game.fillScreen(0, 1);
                }
                // Runs after the battlefield is drawn so its message panel appears on top.
                runBattleResult();
                break;
            case PHASE_SHOP:
                screen.drawShop(TileMap.viewX, TileMap.viewY, screen.shopItems, 800);
                break;
            case PHASE_SHOP_ITEM:
                screen.drawShop(TileMap.viewX, TileMap.viewY, screen.shopItems, 800);
                screen.drawBuyDialog(TileMap.viewX, TileMap.viewY, 810);
                break;
        }
    }

    /**
     * Starting target cursor: self, ally and everyone types start on the active hero, and foe
     * types start on the first living enemy.
     */
    private int currentTargetIndex() {
        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                return activeUnit;
            case 3:
            case 4:
                return findAliveIndex(true);
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns the first living index on the chosen side, or 0 when none is alive.
     */
    private byte findAliveIndex(boolean isEnemy) {
        if (isEnemy) {
            for (byte i = 0; i < enemies.length; ++i) {
                if (enemies[i].hp > 0)
                    return i;
            }
        } else {
            for (byte i = 0; i < heroes.length; ++i) {
                if (heroes[i].hp > 0)
                    return i;
            }
        }
        return 0;
    }

    /**
     * currentSkill ends up referring to the shared table entry in MainGame.skills, and phase takes
     * that skill's target type.
     */
    public void loadSkill(int skillID) {
        currentSkill = null;
        currentSkill = new Skill(game);
        currentSkill = MainGame.skills[skillID];
        phase = currentSkill.target;
    }

    /**
     * Like loadSkill, but for the MainGame.items table; the item's target type goes into phase.
     */
    private void loadItem(byte itemID) {
        currentItem = null;
        currentItem = new Item(game);
        currentItem = MainGame.items[itemID];
        phase = currentItem.target;
    }

    /**
     * Used for cursor movement. Group and self types return false so the cursor doesn't move, and
     * single types require an index in range and a unit that is alive (types 1 and 3) or downed
     * (type 5).
     */
    private boolean canTargetOnly(byte type, int index) {
        switch (type) {
            case 0:
            case 2:
            case 4:
            case 6:
                return false;
            case 1:
                if (index < 0 || index > heroes.length - 1) return false;
                return heroes[index].hp > 0;
            case 3:
                if (index < 0 || index > enemies.length - 1) return false;
                return enemies[index].hp > 0;
            case 5:
                if (index < 0 || index > heroes.length - 1) return false;
                return heroes[index].hp <= 0;
            default:
                return false;
        }
    }

    /**
     * Used on confirm. Same per-index checks as canTargetOnly, but group and self types are
     * accepted at any index.
     */
    private boolean canTarget(byte type, int index) {
        switch (type) {
            case 0:
            case 2:
            case 4:
            case 6:
                return true;
            case 1:
                if (index < 0 || index > heroes.length - 1) return false;
                return heroes[index].hp > 0;
            case 3:
                if (index < 0 || index > enemies.length - 1) return false;
                return enemies[index].hp > 0;
            case 5:
                if (index < 0 || index > heroes.length - 1) return false;
                return heroes[index].hp <= 0;
            default:
                return false;
        }
    }

    /**
     * Draws enemy HP bars, the active hero's cursor, and highlights for whatever the target type
     * covers.
     */
    private void drawTargetInfo(int phase) {
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].hp > 0) {
                DrawUtil.fillRect((byte) 1, enemies[i].posX - 20, enemies[i].posY + 2, 40, 3, true, 20, 15076904, enemies[i].posY + 5);
                // Bar width is 40 × hp / maxHp, so 30 of 120 hp draws 10 px.
                DrawUtil.fillRect((byte) 1, enemies[i].posX - 20, enemies[i].posY + 2, 40 * enemies[i].hp / enemies[i].maxHp, 3, true, 20, 1423104, enemies[i].posY + 5);
            }
        }
        drawCursor(heroes[activeUnit].posX, heroes[activeUnit].posY);
        switch (phase) {
            default:
                break;
            case 0:
                screen.showCaption(heroes[activeUnit].name);
                drawHighlight(heroes[activeUnit].posX - 30, heroes[activeUnit].posY - 25, true);
                break;
            case 1:
            case 5:
                screen.showCaption(heroes[menuIndex].name);
                drawHighlight(heroes[menuIndex].posX - 30, heroes[menuIndex].posY - 25, true);
                break;
            case 2:
                screen.showCaption("我方全体");
                for (int i = 0; i < heroes.length; ++i) {
                    if (heroes[i].hp > 0)
                        drawHighlight(heroes[i].posX - 30, heroes[i].posY - 25, true);
                }
                break;
            case 3:
                screen.showCaption(enemies[menuIndex].name + " " + enemies[menuIndex].level + "级");
                drawHighlight(enemies[menuIndex].posX + 30, enemies[menuIndex].posY - 25, false);
                break;
            case 4:
                screen.showCaption("敌方全体");
                for (int i = 0; i < enemies.length; ++i) {
                    if (enemies[i].hp > 0)
                        drawHighlight(enemies[i].posX + 30, enemies[i].posY - 25, false);
                }
                break;
            case 6:
                screen.showCaption("全部");
                for (int i = 0; i < enemies.length; ++i) {
                    if (enemies[i].hp > 0)
                        drawHighlight(enemies[i].posX + 30, enemies[i].posY - 25, false);
                }
                for (int i = 0; i < heroes.length; ++i) {
                    if (heroes[i].hp > 0)
                        drawHighlight(heroes[i].posX - 30, heroes[i].posY - 25, true);
                }
                break;
        }
    }

    /**
     * Builds actors from the target type and targetIndex, both taken relative to the acting unit's
     * side: an enemy actor's 'ally' types index enemies, and its 'foe' type indexes heroes.
     */
    public void selectTargets(int targetType) {
        actors = null;
        switch (targetType) {
            case 0:
            case 1:
            case 5:
                actors = new Fighter[1];
                actors[0] = (activeUnit < 10) ? heroes[targetIndex] : enemies[targetIndex];
                break;
            case 2:
                // Group types keep only living units, in array order. With hero hp {0, 50, 30} the
                // array has two slots; the offset grows past hero 0, so it holds heroes 1 and 2.
                actors = new Fighter[countAlive((activeUnit < 10) ? heroes : enemies)];
                if (activeUnit < 10) {
                    byte target = 0;
                    for (int j = 0; j < actors.length; ++j)
                        for (int i = j + target; i < heroes.length; ++i) {
                            if (heroes[i].hp <= 0) {
                                ++target;
                                continue;
                            }
                            actors[j] = heroes[i];
                            break;
                        }
                } else {
                    byte target = 0;
                    for (int j = 0; j < actors.length; ++j)
                        for (int i = j + target; i < enemies.length; ++i) {
                            if (enemies[i].hp <= 0) {
                                ++target;
                                continue;
                            }
                            actors[j] = enemies[i];
                            break;
                        }
                }
                break;
            case 3:
                actors = new Fighter[1];
                actors[0] = (activeUnit < 10) ? enemies[targetIndex] : heroes[targetIndex];
                break;
            case 4:
                actors = new Fighter[countAlive((activeUnit < 10) ? enemies : heroes)];
                if (activeUnit < 10) {
                    byte target = 0;
                    for (int j = 0; j < actors.length; ++j)
                        for (int i = j + target; i < enemies.length; ++i) {
                            if (enemies[i].hp <= 0) {
                                ++target;
                                continue;
                            }
                            actors[j] = enemies[i];
                            break;
                        }
                } else {
                    byte target = 0;
                    for (int j = 0; j < actors.length; ++j)
                        for (int i = j + target; i < heroes.length; ++i) {
                            if (heroes[i].hp <= 0) {
                                ++target;
                                continue;
                            }
                            actors[j] = heroes[i];
                            break;
                        }
                }
                break;
            case 6:
                // Type 6 takes everyone, heroes first, including downed units.
                actors = new Fighter[heroes.length + enemies.length];
                for (int i = 0; i < heroes.length; ++i)
                    actors[i] = heroes[i];
                for (int i = heroes.length; i < actors.length; ++i)
                    actors[i] = enemies[i - heroes.length];
                break;
        }
    }

    /**
     * Counts units with hp above 0; selectTargets uses it to size group target arrays.
     */
    byte countAlive(Fighter[] arr) {
        byte s = 0;
        for (int i = 0; i < arr.length; ++i)
            if (arr[i].hp > 0) ++s;
        return s;
    }

    /**
     * Shows the battle-is-starting caption during the opening countdown unless paused.
     */
    private void showBattleStartMessage() {
        if (paused) return;
        screen.showCaption("战斗即将开始！");
    }

    /**
     * Per-draw handler for a hero's turn: auto attack when autoBattle is set, otherwise the
     * cursor, caption and sliding action menu.
     */
    private void runActorTurn() {
        if (autoBattle) {
            autoAttack();
        } else {
            drawCursor(heroes[activeUnit].posX, heroes[activeUnit].posY);
            screen.showCaption(heroes[activeUnit].name + "行动中");
            // menuCursor steps through menuOffsets once per draw and stays on the last entry. It
            // is only reset to 0 in setUnits, so the slide plays once per battle.
            if (++menuCursor > menuOffsets.length - 1) menuCursor = (byte) (menuOffsets.length - 1);
            drawActionMenu(TileMap.viewX - 40 + menuOffsets[menuCursor], TileMap.viewY - 50);
        }
    }

    private void drawHeroes(int x, int y) {
        for (int i = 0; i < heroes.length; ++i) {
            if (isTargetUnit(i))
                screen.drawHeroStatus(heroes[i], x, y, i, 620);
        }
    }

    /**
     * True only for the active hero's index, and never during the opening countdown.
     */
    boolean isTargetUnit(int index) {
        if (stage != 0 && activeUnit <= 10) {
            if (activeUnit == index) return true;
        }
        return false;
    }

    /**
     * Draws the five labels 30 px apart, colouring the one at menuIndex differently.
     */
    private void drawActionMenu(int dx, int dy) {
        for (int i = 0; i < actionNames.length; ++i)
            DrawUtil.drawText((byte) 4, actionNames[i], 60 + dx + i * 30, dy + 205, 20, i == menuIndex ? 16711680 : 16777215, 5000);

    }

    /**
     * Draws a flashing ellipse under the given point, switching colour every 5 frames.
     */
    public void drawCursor(int x, int y) {
        byte[] frames = {0, 1, 2, 3};
        DrawUtil.fillArc((byte) 2, x - 17, y + 10, 34, 20, 0, 360, true, 36, (Clock.frameCount / 5 % 2 == 0) ? 11326702 : 16777215, 31);
    }

    /**
     * Animates through an 8-frame sequence of 16-px-wide sprite cells, mirrored according to
     * friendly.
     */
    public void drawHighlight(int x, int y, boolean friendly) {
        byte[] frames = {0, 0, 1, 1, 2, 2, 1, 1};
        DrawUtil.drawImageRegion(36, x - 14 + 10, y + 9, frames[Clock.frameCount % frames.length] * 16, 0, 16, 13, 36, friendly ? (byte) 1 : (byte) 0, 999);
    }

    /**
     * Sums exp from enemies whose level + 5 exceeds the lowest hero level. With a lowest level of
     * 20, a level 15 enemy gives nothing and a level 16 enemy counts.
     */
    private short totalExpGain() {
        short result = 0;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].level + 5 > lowestLevel())
                result += enemies[i].exp;
        }
        return result;
    }

    /**
     * Lowest hero level, starting from 82, so an empty party yields 82.
     */
    private short lowestLevel() {
        short result = 82;
        for (int i = 0; i < heroes.length; ++i) {
            if (heroes[i].level < result) {
                result = (short) heroes[i].level;
            }
        }
        return result;
    }

    /**
     * Total gold carried by all enemies, dead or alive.
     */
    private short totalMoneyGain() {
        short result = 0;
        for (int i = 0; i < enemies.length; ++i)
            result += enemies[i].gold;
        return result;
    }

    /**
     * Same test as allHeroesDead; true when no hero has hp above 0.
     */
    private boolean allHeroesDown() {
        for (int i = 0; i < heroes.length; ++i)
            if (heroes[i].hp > 0) return false;
        return true;
    }

    private boolean allEnemiesDown() {
        for (int i = 0; i < enemies.length; ++i)
            if (enemies[i].hp > 0) return false;
        return true;
    }

    /**
     * Returns false while any living unit has yet to act. Otherwise it counts a new round in
     * turnCount and returns true so the caller clears the acted flags.
     */
    private boolean tryAdvanceTurn() {
        for (int i = 0; i < heroes.length; ++i)
            if (!heroes[i].acted && heroes[i].hp > 0) return false;
        for (int i = 0; i < enemies.length; ++i)
            if (!enemies[i].acted && enemies[i].hp > 0) return false;
        ++turnCount;
        return true;
    }

    /**
     * Clears acted on every unit on both sides, dead or alive, starting a new round.
     */
    private void clearDefendFlags() {
        for (int i = 0; i < heroes.length; ++i)
            heroes[i].acted = false;
        for (int i = 0; i < enemies.length; ++i)
            enemies[i].acted = false;
    }

    /**
     * Draws random indexes until it finds a living enemy, so at least one enemy must be alive;
     * PHASE_TURN checks this before any hero turn.
     */
    public byte pickRandomEnemy() {
        byte idx;
        do {
            idx = (byte) MainGame.randomInt(enemies.length - 1);
        } while (enemies[idx].hp <= 0);
        return idx;
    }

    /**
     * Enemy-side targeting: type 0 is the acting enemy itself, type 1 a random living enemy, type
     * 3 a random living hero, and group types and type 5 give 0. selectTargets then maps these
     * indexes from the enemy's point of view.
     */
    private byte resolveTarget(byte targetType) {
        byte idx = 0;
        switch (targetType) {
            default:
                break;
            case 0:
                idx = (byte) (activeUnit - 10);
                break;
            case 1:
                do
                    idx = (byte) MainGame.randomInt(enemies.length - 1);
                while (enemies[idx].hp <= 0);
                break;
            case 3:
                do
                    idx = (byte) MainGame.randomInt(heroes.length - 1);
                while (heroes[idx].hp <= 0);
                break;
            case 2:
            case 4:
            case 6:
                idx = 0;
                break;
        }
        return idx;
    }

    /**
     * Picks the living, not-yet-acted unit with the highest speed. The strict comparison keeps the
     * first one found on ties, so heroes beat enemies of equal speed: hero speeds {30, 50} and
     * enemy speed {50} pick hero 1. It returns 0 when no unit qualifies.
     */
    public byte pickNextActor() {
        byte result = 0;
        int best = -1;
        for (int i = 0; i < heroes.length; ++i) {
            if (!heroes[i].acted && heroes[i].hp > 0 && actorPriority(heroes[i]) > best) {
                best = actorPriority(heroes[i]);
                result = (byte) i;
            }
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (!enemies[i].acted && enemies[i].hp > 0 && actorPriority(enemies[i]) > best) {
                best = actorPriority(enemies[i]);
                result = (byte) (i + 10);
            }
        }
        TileMap.setViewOrigin(0, 0);
        return result;
    }

    /**
     * Turn order depends on speed alone.
     */
    private int actorPriority(Fighter u) {
        return u.speed;
    }

    /**
     * Shows a dialog only during the opening countdown and only when eventCounter matches id;
     * phaseTicks is reset for the dialog.
     */
    void showEventMessage(int id, int align, int duration, int style, String text, String sprite) {
        if (stage != 0 || eventCounter != id) return;
        phaseTicks = 0;
        Clock.showDialog(align, style, text, sprite, true);
    }

    /**
     * Shows a dialog when both the round (id) and the event step (turn) match.
     */
    void showEventMessageAt(int id, int turn, int align, int duration, int style, String text, String sprite) {
        if (turnCount != id || eventCounter != turn) return;
        Clock.showDialog(align, style, text, sprite, true);
    }

    /**
     * Ends the battle with result 2 when both the round and the event step match.
     */
    void finishIfEvent(int id, int turn) {
        if (turnCount != id || eventCounter != turn) return;
        battleResult = 2;
        Clock.setScreen((byte) 15);
    }

    /**
     * Scripted attack setup: when eventCounter matches, loads the skill, targets t alone, rolls
     * effects for attacker a, and advances the counter so runEventAction can play it.
     */
    void runEventUnit(int id, int skillID, Fighter a, Fighter t) {
        if (eventCounter != id) return;
        loadSkill(skillID);
        actors = new Fighter[1];
        actors[0] = t;
        computeSkillEffects(a);
        phaseTicks = 0;
        ++eventCounter;
    }

    /**
     * Plays the scripted action each call while eventCounter matches. endActorTurn sets battleOver
     * at its end, which advances the counter to the next event.
     */
    void runEventAction(int id, Fighter a) {
        if (eventCounter != id) return;
        runSkillPhase(a);
        if (battleOver) {
            ++eventCounter;
        }
    }

    public void flushLastState() {
        if (queuedPhase == -1) return;
        byte last = queuedPhase;
    }

}
