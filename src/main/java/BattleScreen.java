/*
 * Runs a turn-based battle between heroes and enemies, all held as ShopItem objects, through a
 * phase number kept in the static field phase. Each tick update runs the phase logic, handleKey
 * routes keys by the same phase, and renderFrame draws by phase; drawing phase 11 also steps
 * rewards and level-ups through updateOutcome. An action goes loadSkill (sets currentSkill and
 * mode), selectTargets (fills actors), prepareTargets (rolls hits, fills each target's damage),
 * executeAction and applySkillStep (animate and apply), then endTurn, which returns to phase 1 to
 * pick the next actor. advanceTurn is a separate recursive resolver that fights a whole battle
 * using the counts set by initBattleCounts.
 */
import java.util.Vector;

/**
 * Nearly all battle state lives in fields shared by the phase methods. phase, cursor, frame and
 * game are static, so every BattleScreen instance sees the same values.
 */
public final class BattleScreen {
  /**
   * Assigned through this.game in the constructor; because it is static, each new BattleScreen
   * replaces it for all instances.
   */
  static GameWorld game;
  GameCanvas ui;

  /**
   * Hero entries with an id of 3 or below are the shared GameWorld.players objects, so hp, exp and
   * level changes made here persist after the battle; enemies are always new objects.
   */
  ShopItem[] heroes, enemies;
  private Settings currentSkill;
  private ItemData currentItem;

  /**
   * Meaning depends on the phase: menu entry in phase 2 (0 to 4, moved by drawFormation), target
   * index in phase 4, intro timer in phase 0, and reward stage in phase 11 (0 rewards, 1 to 49
   * level-ups, 50 to 99 new skills, 100 or more finishes). setPhase resets it to 0 on every phase
   * change.
   */
  static int cursor;
  /**
   * Target mode of the loaded skill or item: 0 the acting unit itself, 1 and 5 one unit on the
   * actor's side (5 accepts only downed heroes), 2 all living allies, 3 one opposing unit, 4 all
   * living opponents, 6 every unit.
   */
  public byte mode;
  static final byte DEFAULT_LIMIT = 10;

  /**
   * Frame counter within the current phase. setPhase does not reset it, so each caller sets frame
   * = 0 itself after changing phase.
   */
  static int frame;
  protected static final byte idleState = 0;

  /**
   * Current phase: 0 intro, 1 choose next actor, 2 hero command menu, 3 enemy choice, 4 target
   * selection, 5 action animation, 6 status effects, 7 item bag, 9 item animation, 10 skill list,
   * 11 outcome, 12 shop grid, 13 count dialog.
   */
  static byte phase = idleState;
  /**
   * setPhase stores the phase being left here. Phase 4 uses it to know where the choice came from
   * and where the back key returns.
   */
  byte previousPhase = idleState;

  /**
   * Read after scene 15. updateOutcome sets 1 on victory and 0 after a wipe; triggerDefeat sets 2.
   */
  public static int battleResult;

  private boolean inputEnabled = true;

  /**
   * When false, the flee menu entry shows a message instead of loading the flee skill.
   */
  static boolean canFlee = true;
  static boolean bossMode = false;
  /**
   * Toggled by key 110 in any phase. While set, phase 2 attacks a random enemy without waiting for
   * input.
   */
  static boolean autoMode;
  /**
   * Round number. allUnitsReady increments it each time every living unit has acted; rollSkill and
   * the scripted triggers read it.
   */
  static int turnCount;
  /**
   * When set, update still ticks unit animations but skips the phase logic, and drawing stops
   * after the top bar images.
   */
  static boolean battleEnded;
  static boolean fleeSucceeded = false;

  // 专门存放接下来阶段
  static byte pendingPhase = -1;

  /**
   * Several of these values also serve as phase numbers in renderFrame and as target modes in
   * canSelect, canTarget, selectTargets and chooseTarget. Changing one therefore changes those
   * branches as well.
   */
  protected static final byte actionNone = -1;
  protected static final byte actionMove = 1;
  protected static final byte actionAttack = 2;
  protected static final byte actionSkill = 3;
  protected static final byte actionItem = 4;
  protected static final byte actionDead = 6;
  protected static final byte actionGuard = 5;
  protected static final byte actionCounter = 7;

  protected static final byte actionFlash = 9;
  protected static final byte actionCast = 10;
  protected static final byte actionRest = 11;
  protected static final byte actionWait = 12;
  protected static final byte actionEscape = 13;

  /**
   * Used only by initBattleCounts and advanceTurn; initBattle leaves them untouched.
   */
  byte enemyCount, heroCount, enemyIndex = 0, heroIndex = 0;

  /**
   * placeUnits writes the same coordinates as literals instead of reading these constants.
   */
  public static final short slotX1 = 59; // 角色/怪物中排的X坐标
  public static final short slotX2 = 77; // 角色/怪物前排的X坐标
  public static final short slotX3 = 91;
  public static final short slotX4 = 110;
  public static final short slotX5 = 136;

  /**
   * Lines of the centered message panel. null means no panel is drawn, and levelUpStep and
   * learnSkillStep read null as nothing left to show.
   */
  String[] messageLines;
  int panelTick;
  /**
   * Multipliers, initialized to 1, that giveReward and showVictory apply to experience and gold.
   */
  byte expRate = 1;
  byte goldRate = 1;
  /**
   * giveReward adds experience to this total while players[0] is at the level cap.
   */
  static short accumulatedBonus = 0;

  /**
   * Summary of the last advanceTurn battle, filled by showVictory. On defeat, gold and exp are
   * reset to 0.
   */
  static int lastGold = 0;
  static int lastExp = 0;
  static String lastLoot;
  static boolean victoryFlag = false;

  public static final byte spiritCost = 40;
  /**
   * Index into heroes or enemies, depending on the mode and on which side acts. selectTargets
   * reads it for single-target modes.
   */
  byte targetIndex;

  static final byte maxEnemies = 5;
  static final byte maxHeroes = 3;

  /**
   * endTurn sets it and executeAction clears it on entry, so continueAction can tell when a
   * scripted action has finished.
   */
  boolean needRedraw;
  /**
   * Counts applySkillStep calls in the current action. It is matched against currentSkill.data and
   * flinchFrame, and endTurn resets it.
   */
  private int hitIndex;

  /**
   * Per-draw x (row 0) and y (row 1) offsets for floating numbers. drawEffects uses one column per
   * draw, so a number rises 25 pixels and is removed after the nine columns.
   */
  byte[][] levelTable = { { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 0, -8, -15, -20, -23, -24, -25, -25, -25 } };

  /**
   * Each entry is an int[5] {value, kind, x, y, age}. queueEffect adds entries and drawEffects
   * ages them.
   */
  Vector effectQueue = new Vector(); // 动画管理器

  /**
   * Image ids passed to drawTitle for the top bar, indexed by Camera.currentMap.
   */
  public static final short menuItems[] = { 30, 31, 32, 33 };

  public BattleScreen(GameWorld var1) {
    this.game = var1;
    this.ui = GameCanvas.instance;
  }

  /**
   * Targets of the current action, rebuilt by selectTargets or startCounterAttack. prepareTargets,
   * applySkillStep and the status step in executeAction all read it.
   */
  ShopItem[] actors;

  /**
   * Slide-in x offsets for the command formation, one step per animateAttack call. animStep is
   * reset only by initBattle, so after the first slide it stays on the last entry, 0.
   */
  int[] animOffsets = { 240, 200, 150, 90, 20, 0 };

  byte animStep = 0;
  byte scrollDir = 0;
  int scrollTick = 0;
  /**
   * Rows are scrollTick 0 to 4; columns are the y offsets of the top, middle and bottom portraits
   * while drawFormation rotates the menu.
   */
  int[][] scrollTable = { { 0, 0, 0 }, { -3, 7, -7 }, { 3, 12, -16 }, { 10, 16, -24 }, { 20, 20, -30 } };
  /**
   * Acting unit: values 0 to 9 index heroes, and 10 or above index enemies at actorIndex - 10.
   */
  byte actorIndex = 0;
  /**
   * Step of a scripted battle. startCounterAttack and continueAction advance it, and the trigger
   * methods compare against it.
   */
  static int stepCounter;

  /**
   * Builds the combatants from id lists, lays them out and resets per-battle flags. Call it before
   * the first update, since update and renderFrame loop over heroes and enemies.
   */
  public void initBattle(byte[] var1, short[] var2) {
    // 初始化主角数据
    this.heroes = new ShopItem[var1.length];

    for (int var3 = 0; var3 < var1.length; ++var3) {
      // Ids up to 3 reuse the party objects; any larger id loads a separate unit by id.
      if (var1[var3] <= 3) {
        this.heroes[var3] = GameWorld.players[var1[var3]];
      } else {
        this.heroes[var3] = new ShopItem(this.game);
        this.heroes[var3].loadId((short) var1[var3]);
      }
    }

    // 初始化敌人数据
    this.enemies = new ShopItem[var2.length];

    for (int var4 = 0; var4 < var2.length; ++var4) {
      this.enemies[var4] = new ShopItem(this.game);
      this.enemies[var4].loadId(var2[var4]);
    }

    // 部分初始化
    this.placeUnits();
    this.resetTurnFlags();

    this.autoMode = false;
    this.fleeSucceeded = false;
    GameWorld.loading = true;
    this.turnCount = 0;
    this.stepCounter = 0;
    this.needRedraw = false;
    this.animStep = 0;
  }

  /**
   * Prepares the arrays for advanceTurn without positions or flags, and sets the counts that
   * advanceTurn depends on.
   */
  public void initBattleCounts(byte[] var1, byte[] var2) {
    // 初始化主角数据
    this.heroes = new ShopItem[var1.length];

    for (int var3 = 0; var3 < var1.length; ++var3) {
      if (var1[var3] <= 3) {
        this.heroes[var3] = GameWorld.players[var1[var3]];
      } else {
        this.heroes[var3] = new ShopItem(this.game);
        this.heroes[var3].loadId((short) var1[var3]);
      }
    }

    // 初始化敌人数据
    this.enemies = new ShopItem[var2.length];

    for (int var4 = 0; var4 < var2.length; ++var4) {
      this.enemies[var4] = new ShopItem(this.game);
      this.enemies[var4].loadId((short) var2[var4]);
    }
    this.enemyCount = (byte) this.enemies.length;
    this.heroCount = (byte) this.heroes.length;
    System.out.println("敌人数量:" + enemyCount);
    System.out.println("角色数量:" + heroCount);
    System.out.println("=====加载敌人完成=====");
    System.out.println("=============战斗开始=============");
  }

  /**
   * Resolves the whole fight by recursion: 0 is a hero's attack, 1 an enemy's, 2 victory and 3
   * defeat. Each attack is one more nested call until case 2 or 3 breaks out, and every path
   * returns 4. Heroes always hit enemies[enemyIndex] and enemies hit heroes[heroIndex], so targets
   * are worked through in index order and a kill moves that index on.
   */
  public byte advanceTurn(int i) {
    switch (i) {
      case 0:
        System.out.println("第" + (heroIndex + 1) + "个主角开始攻击");
        // hp may go below zero here; the checks that follow use <= 0.
        enemies[enemyIndex].hp -= computeDamage(heroes[heroIndex], enemies[enemyIndex]);
        // 敌人死亡，切换到下一个敌人
        if (enemies[enemyIndex].hp <= 0) {
          enemyIndex++;
          // 敌人没了就是胜利 返回2 不用攻击了
          if (enemyIndex >= enemyCount) {
            // 打败所有敌人 胜利
            System.out.println("敌人全部歼灭,角色胜利");
            return advanceTurn(2);
          }
          // 判断是否超过上限，是就重新开始
          heroIndex++;
          // Wrapping past the last hero ends the heroes' side of the round and hands control to
          // the enemies.
          if (heroIndex >= heroCount) {
            heroIndex = 0;
            // The index is advanced once for every hero whose hp is at or below zero, not moved to
            // a specific living hero.
            for (int i3 = 0; i3 < heroCount; i3++) {
              // 跳过死亡角色
              if (heroes[i3].hp <= 0) {
                heroIndex++;
              }

            }
            // 动作完成后，逻辑轮到敌人攻击
            System.out.println("第" + (enemyIndex + 1) + "个敌人还有" + enemies[enemyIndex].hp + "血");
            System.out.println("下面该[敌人]反击了");
            return advanceTurn(1);
          }
          System.out.println("第" + (heroIndex + 1) + "个主角准备攻击");
          return advanceTurn(0);
        }
        // 如果敌人没死,
        heroIndex++;
        if (heroIndex >= heroCount) {
          heroIndex = 0;
          for (int i3 = 0; i3 < heroCount; i3++) {
            // 跳过死亡角色
            if (heroes[i3].hp <= 0) {
              heroIndex++;
            }

          }
          // 动作完成后，逻辑轮到敌人攻击
          System.out.println("第" + (enemyIndex + 1) + "个敌人还有" + enemies[enemyIndex].hp + "血");
          System.out.println("下面该[敌人]反击了");
          return advanceTurn(1);
        }
        System.out.println("第" + (heroIndex + 1) + "个主角准备攻击");
        return advanceTurn(0);

      case 1:

        System.out.println("第" + (enemyIndex + 1) + "个敌人开始攻击");
        heroes[heroIndex].hp -= computeDamage(enemies[enemyIndex], heroes[heroIndex]);
        // A hero's death moves heroIndex on, and reaching heroCount means the last hero in order
        // has fallen, which is a defeat.
        if (heroes[heroIndex].hp <= 0) {
          heroIndex++;
          if (heroIndex >= heroCount) {
            // 打败所有角色 失败 直接结束
            System.out.println("战斗失败");

            return advanceTurn(3);
          }
          // 判断是否超过上限，是就切换
          enemyIndex++;
          // Mirror of the hero side: wrapping past the last enemy resets enemyIndex, steps it
          // forward once per dead enemy, and gives the turn back to the heroes.
          if (enemyIndex >= enemyCount) {
            enemyIndex = 0;
            for (int i2 = 0; i2 < enemyCount; i2++) {
              // 跳过死亡敌人
              if (enemies[i2].hp <= 0) {
                enemyIndex++;
              }
            }
            // 动作完成后，逻辑轮到主角反击
            System.out.println("第" + (heroIndex + 1) + "个主角还有" + heroes[heroIndex].hp + "血");
            System.out.println("下面该[主角]反击了");
            return advanceTurn(0);
          }
          System.out.println("第" + (enemyIndex + 1) + "个敌人准备攻击");
          return advanceTurn(1);
        }
        enemyIndex++;
        if (enemyIndex >= enemyCount) {
          enemyIndex = 0;
          for (int i2 = 0; i2 < enemyCount; i2++) {
            // 跳过死亡敌人
            if (enemies[i2].hp <= 0) {
              enemyIndex++;
            }
          }
          // 动作完成后，逻辑轮到主角反击
          System.out.println("第" + (heroIndex + 1) + "个主角还有" + heroes[heroIndex].hp + "血");
          System.out.println("下面该[主角]反击了");
          return advanceTurn(0);
        }
        System.out.println("第" + (enemyIndex + 1) + "个敌人准备攻击");
        return advanceTurn(1);

      case 2:
        System.out.println("===战斗胜利===");
        // Scene 97 is set for both outcomes. showVictory fills lastGold, lastExp and lastLoot
        // before victoryFlag is set.
        GameCanvas.setScene((byte) 97);
        showVictory();// 战斗奖励
        victoryFlag = true;
        // Heroes left at or below zero hp are put back at 1 after a win; on a loss, every hero is
        // set to 1.
        for (int i2 = 0; i2 < heroes.length; i2++) {
          if (heroes[i2].hp <= 0) {
            heroes[i2].hp = 1;// 血量必须大于0
          }
        }
        // Zeroing the counts and indexes leaves these fields ready for the next initBattleCounts.
        enemyCount = 0;
        heroCount = 0;
        enemyIndex = 0;
        heroIndex = 0;
        break;
      case 3:
        System.out.println("===战斗失败===");
        victoryFlag = false;
        lastGold = 0;
        lastExp = 0;
        GameCanvas.setScene((byte) 97);
        for (int i2 = 0; i2 < heroes.length; i2++) {
          heroes[i2].hp = 1;// 血量必须大于0
        }
        enemyCount = 0;
        heroCount = 0;
        enemyIndex = 0;
        heroIndex = 0;
        break;
    }
    System.out.println("======运行结束======");
    return 4;

  }

  /**
   * Scales attack by 100 minus game.levelFromExp(target.xp) percent, doubles it on a roll with
   * attacker.chance, then adds 5 percent per level of difference, dividing by integers at each
   * step. Example: attack 50, levelFromExp 20, no double, attacker two levels higher: 50*80/100 =
   * 40, then 40*1 = 40, then 40*110/100 = 44. Results of 0 or less become 1.
   */
  public int computeDamage(ShopItem attacker, ShopItem target) {
    boolean flash = SpriteDrawer.rollChance(attacker.chance);
    // 攻击力*(100-防御)/100*（暴击2或1）*（100+5*（人物等级-敌人等级））/100
    int dmg = attacker.attack
        * (100 - this.game.levelFromExp(target.xp)) / 100
        * (flash ? 2 : 1)
        * (100 + 5 * (attacker.level - target.level)) / 100;
    if (dmg <= 0) {
      dmg = 1;
    }
    return dmg;
  }

  /**
   * Drops the references to the combatants and to the loaded skill and item. update and
   * renderFrame must not run again until a new initBattle.
   */
  public void releaseBattle() {
    this.heroes = null;
    this.enemies = null;
    this.currentSkill = null;
    this.currentItem = null;
  }

  /**
   * Positions one to three units per side: heroes are measured from the right screen edge, enemies
   * from the left. Any other count leaves posX and posY as they were. Every unit then gets its
   * home position, cleared turn flags, its side in enemy, pose 0 and a fresh status table; heroes
   * also get a random escapeTries.
   */
  private void placeUnits() {
    switch (this.heroes.length) {
      case 1:
        this.heroes[0].posX = Camera.screenWidth - 77;
        this.heroes[0].posY = 110;
        break;
      case 2:
        this.heroes[0].posX = Camera.screenWidth - 77;
        this.heroes[0].posY = 91;
        this.heroes[1].posX = Camera.screenWidth - 77;
        this.heroes[1].posY = 136;
        break;
      case 3:
        this.heroes[0].posX = Camera.screenWidth - 77;
        this.heroes[0].posY = 91;
        this.heroes[1].posX = Camera.screenWidth - 59;
        this.heroes[1].posY = 110;
        this.heroes[2].posX = Camera.screenWidth - 77;
        this.heroes[2].posY = 136;
        break;
    }

    switch (this.enemies.length) {
      case 1:
        this.enemies[0].posX = 77;
        this.enemies[0].posY = 110;
        break;
      case 2:
        this.enemies[0].posX = 77;
        this.enemies[0].posY = 91;
        this.enemies[1].posX = 77;
        this.enemies[1].posY = 136;
        break;
      case 3:
        this.enemies[0].posX = 77;
        this.enemies[0].posY = 91;
        this.enemies[1].posX = 59;
        this.enemies[1].posY = 110;
        this.enemies[2].posX = 77;
        this.enemies[2].posY = 136;
    }

    int var1;
    for (var1 = 0; var1 < this.heroes.length; ++var1) {
      this.heroes[var1].homeX = this.heroes[var1].posX;
      this.heroes[var1].homeY = this.heroes[var1].posY;
      this.heroes[var1].critical = false;
      this.heroes[var1].active = false;
      this.heroes[var1].damage = null;
      this.heroes[var1].enemy = false;
      this.heroes[var1].acted = false;
      this.heroes[var1].setPose((byte) 0);
      this.heroes[var1].escapeTries = GameWorld.randomUpTo(7);
      this.resetStatusTable(this.heroes[var1]);
    }

    for (var1 = 0; var1 < this.enemies.length; ++var1) {
      this.enemies[var1].homeX = this.enemies[var1].posX;
      this.enemies[var1].homeY = this.enemies[var1].posY;
      this.enemies[var1].critical = false;
      this.enemies[var1].active = false;
      this.enemies[var1].damage = null;
      this.enemies[var1].enemy = true;
      this.enemies[var1].acted = false;
      this.enemies[var1].setPose((byte) 0);
      this.resetStatusTable(this.enemies[var1]);
    }

  }

  /**
   * Clears the per-action fields. prepareTargets re-rolls active and critical and reallocates
   * damage, so values from the last action cannot be applied again.
   */
  private void resetTurnFlags() {
    int var1;
    for (var1 = 0; var1 < this.heroes.length; ++var1) {
      this.heroes[var1].critical = false;
      this.heroes[var1].active = false;
      this.heroes[var1].damage = null;
    }

    for (var1 = 0; var1 < this.enemies.length; ++var1) {
      this.enemies[var1].critical = false;
      this.enemies[var1].active = false;
      this.enemies[var1].damage = null;
    }

  }

  /**
   * Handles key code i for the current phase. -6, -5 and 103 confirm; -7 and -11 go back; -2/98
   * and -1/116 step forward and back; -4/104 and -3/102 move by three in the grid. Key 110 toggles
   * autoMode in any phase.
   */
  public void handleKey(int i) {

    if (i == 110) {
      this.autoMode = !this.autoMode;
    }
    switch (phase) {
      // 主菜单选择
      case 2:
        if (inputEnabled == true) {

          switch (i) {
            case -6:
            case -5:
            case 103:
              // Confirm is ignored while the formation is still rotating, so the chosen entry is
              // the cursor value drawFormation has settled on.
              if (scrollDir != 0) {
                return;
              }
              switch (cursor) {
                case 0:
                  // The attack entry loads the skill for the actor's kind through unitTypeCode.
                  loadSkill(unitTypeCode(heroes[actorIndex]));
                  setPhase((byte) 4);
                  // cursor is set after setPhase because setPhase resets it to 0. longAction gives
                  // the starting target for the skill's mode.
                  cursor = longAction();
                  break;

                case 1:
                  setPhase((byte) 10);
                  this.ui.selectedItem2 = 0;
                  break;

                case 2:
                  this.ui.selectedIndex = 0;
                  this.ui.buildSkillRows();
                  GameCanvas.percentBase = 100;
                  setPhase((byte) 7);
                  break;

                case 3:
                  this.ui.setShopItems(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
                  this.ui.selectedIndex = 0;
                  GameCanvas.percentBase = 250;
                  setPhase((byte) 12);
                  break;

                case 4:
                  if (canFlee) {
                    // Loads skill 19 and goes straight to phase 5 with no target selection.
                    // fleeSucceeded is cleared so that a success from an earlier attempt is not
                    // reused.
                    loadSkill(19);
                    setPhase((byte) 5);
                    frame = 0;
                    fleeSucceeded = false;
                  } else {
                    GameCanvas.setMenuItems(new String[] { "BOSS战斗不可逃跑" });
                  }
                  break;

                case 5:
                  // Loads skill 47, builds targets from its mode and goes straight to phase 5,
                  // with no target selection and no applySkillCost.
                  loadSkill(47);
                  selectTargets(mode);
                  this.prepareTargets(heroes[actorIndex]);
                  this.game.state.loadSkill(47);
                  frame = 0;
                  setPhase((byte) 5);
                  frame = 0;
                default:
              }
              break;
            case -2:
            case 98:
              // Down and up only start a rotation; drawFormation changes cursor when the animation
              // finishes.
              scrollDir = (byte) 1;
              break;
            case -1:
            case 116:
              scrollDir = (byte) -1;
            default:
          }
        }
        break;

      case 4:
        switch (i) {
          case -11:
          case -7:
            // Back returns to the phase that opened target selection.
            setPhase(previousPhase);
            break;

          case -6:
          case -5:
          case 103: // 确认目标
            switch (previousPhase) {
              case 2:
              case 10:
                // canTarget accepts any cursor for modes 0, 2, 4 and 6. For modes 1, 3 and 5 the
                // unit under the cursor must be alive, or downed for mode 5.
                if (canTarget(mode, cursor)) {
                  targetIndex = (byte) cursor;
                  selectTargets(mode);
                  this.prepareTargets(heroes[actorIndex]);
                  setPhase((byte) 5);
                  frame = 0;
                  // The cost is charged only once the target is accepted; a refused target charges
                  // nothing.
                  this.game.applySkillCost(this.heroes[this.actorIndex], this.currentSkill);
                } else {
                  GameCanvas.setMenuItems(new String[] { "目标不符合" });
                }
                break;

              case 7:
                if (canTarget(mode, cursor)) {
                  targetIndex = (byte) cursor;
                  if (mode == 1) {
                    // price or grade above 0 marks an item that restores hp, and weight or level
                    // above 0 one that restores mp; these are the same fields animateItemUse
                    // passes to percentOf.
                    if ((currentItem.price > 0 || currentItem.grade > 0) && this.heroes[targetIndex].hp == this.heroes[targetIndex].maxHp) {
                      GameCanvas.setMenuItems(new String[] { "气血已满" });
                      return;
                    }
                    if ((currentItem.weight > 0 || currentItem.level > 0) && this.heroes[targetIndex].mp == this.heroes[targetIndex].maxMp) {
                      GameCanvas.setMenuItems(new String[] { "灵力已满" });
                      return;
                    }
                  } else if (mode == 2) {
                    // For group items, var3 counts heroes already at full hp and var4 heroes at
                    // full mp. The item is refused only when every hero is full: with three heroes
                    // at max hp an hp item is refused, but with two of three it is allowed.
                    byte var3 = 0;
                    byte var4 = 0;
                    for (int i3 = 0; i3 < heroes.length; i3++) {
                      if ((currentItem.price > 0 || currentItem.grade > 0) && this.heroes[i3].hp == this.heroes[i3].maxHp) {
                        var3++;
                      }
                    }
                    for (int i3 = 0; i3 < heroes.length; i3++) {
                      if ((currentItem.weight > 0 || currentItem.level > 0) && this.heroes[i3].mp == this.heroes[i3].maxMp) {
                        var4++;
                      }
                    }
                    if (var3 == heroes.length) {
                      GameCanvas.setMenuItems(new String[] { "气血已满" });
                      return;
                    }
                    if (var4 == heroes.length) {
                      GameCanvas.setMenuItems(new String[] { "灵力已满" });
                      return;
                    }
                  }
                  selectTargets(mode);
                  frame = 0;
                  // One unit of the chosen bag row is consumed here, before the animation; the
                  // effect itself is applied later by animateItemUse.
                  this.game.consumeAt(this.ui.skillRowIndex[this.ui.selectedIndex], 1, (byte) 0, false, GameWorld.itemList);
                  setPhase((byte) 9); // 进入物品使用动画阶段
                } else {
                  GameCanvas.setMenuItems(new String[] { "目标不符合" });
                }
            }
            break;

          case -2:
          case 98:
            // Moves to the next selectable unit and can skip at most one unusable slot: with
            // living enemies 0 and 2, cursor 0 moves to 2. Modes without a single target never
            // move the cursor.
            if (this.canSelect(mode, cursor + 1)) {
              ++cursor;
            } else if (this.canSelect(mode, cursor + 2)) {
              cursor += 2;
            }
            break;

          case -1:
          case 116:
            if (this.canSelect(mode, cursor - 1)) {
              --cursor;
            } else if (this.canSelect(mode, cursor - 2)) {
              cursor -= 2;
            }
          default:
        }
        break;

      case 7: // 展开物品栏
        switch (i) {
          case -11:
          case -7:
            setPhase((byte) 2);
            break;

          case -6:
          case -5:
          case 103:
            // With an empty bag no rows are built and active is left from the skill page.
            if (this.ui.skillRows != null && this.ui.active) {
              // The selected row is looked up through ui.skillRowIndex in GameWorld.itemList, and
              // byte 2 of that row is the item id passed to loadItem.
              loadItem(((byte[]) GameWorld.itemList.elementAt(this.ui.skillRowIndex[this.ui.selectedIndex]))[2]);
              setPhase((byte) 4);
            }
            break;

          case -2:
          case 98:
            // Stops at the last entry instead of wrapping. drawBattleHud refreshes itemCount2 each
            // frame.
            this.ui.selectedIndex = (byte) (this.ui.selectedIndex == this.ui.itemCount2 - 1 ? this.ui.itemCount2 - 1 : this.ui.selectedIndex + 1);
            break;

          case -1:
          case 116:
            this.ui.selectedIndex = (byte) (this.ui.selectedIndex == 0 ? 0 : this.ui.selectedIndex - 1);
          default:
        }
        break;

      case 10:
        switch (i) {
          case -11:
          case -7:
            setPhase((byte) 2);
            break;

          case -6:
          case -5:
          case 103:
            // A unit without skillIds cannot confirm anything in the skill list.
            if (this.heroes[this.actorIndex].skillIds != null && this.ui.active) {
              // 跳转到目标选择环节
              loadSkill(this.heroes[this.actorIndex].skillIds[this.ui.selectedItem2]);
              setPhase((byte) 4);
              cursor = longAction();
            }
            break;

          case -2:
          case 98:
            this.ui.selectedItem2 = (byte) (this.ui.selectedItem2 == this.ui.itemCount - 1 ? this.ui.itemCount - 1 : this.ui.selectedItem2 + 1);
            break;

          case -1:
          case 116:
            this.ui.selectedItem2 = (byte) (this.ui.selectedItem2 == 0 ? 0 : this.ui.selectedItem2 - 1);
          default:
        }
        break;

      case 11:
        // Each key press advances the reward stage by one, but only after the panel has slid in
        // (frame 3 or more). Resetting frame makes the next stage run its frame-0 setup.
        if (frame >= 3) {
          ++cursor;
          frame = 0;
          panelTick = 0;
        }
        break;

      case 12:
        switch (i) {
          case -11:
          case -7:
            setPhase((byte) 2);
            break;

          case -6:
          case -5:
          case 103:
            // Only non-empty grid cells open the count dialog, which starts at one unit with
            // choice 0 selected.
            if (this.ui.grid[this.ui.selectedIndex][0] != 0) {
              this.ui.buyCount = 1;
              this.ui.confirmChoice = 0;
              setPhase((byte) 13);
            }
            break;

          case -4:
          case 104:
            // Moves forward a row of three only if a full row remains: with itemCount2 9, index 4
            // goes to 7, while index 6 or later stays put.
            this.ui.selectedIndex = (byte) (this.ui.selectedIndex >= this.ui.itemCount2 - 3 ? this.ui.selectedIndex : this.ui.selectedIndex + 3);
            break;

          case -3:
          case 102:
            // Index 3 or less goes to 0, otherwise the cursor moves back three: 5 goes to 2.
            this.ui.selectedIndex = (byte) (this.ui.selectedIndex <= 3 ? 0 : this.ui.selectedIndex - 3);
            break;

          case -2:
          case 98:
            this.ui.selectedIndex = (byte) (this.ui.selectedIndex == this.ui.itemCount2 - 1 ? this.ui.itemCount2 - 1 : this.ui.selectedIndex + 1);
            break;

          case -1:
          case 116:
            this.ui.selectedIndex = (byte) (this.ui.selectedIndex == 0 ? 0 : this.ui.selectedIndex - 1);
          default:
        }
        break;

      case 13:
        switch (i) {
          case -7:
            setPhase((byte) 12);
            break;

          case -6:
          case -5:
          case 103:
            switch (this.ui.confirmChoice) {
              case 0:
                // Choice 0 only raises ui.confirmPending; no purchase is made here.
                this.ui.confirmPending = true;
                break;

              case 1:
                setPhase((byte) 12);
              default:
            }
            break;

          case -4:
          case -3:
          case 102:
          case 104:
            this.ui.confirmChoice = (byte) (this.ui.confirmChoice == 0 ? 1 : 0);
            break;

          case -2:
          case 98:
            // The count wraps between 1 and 9: down from 1 gives 9, and up from 9 gives 1.
            this.ui.buyCount = (byte) (this.ui.buyCount == 1 ? 9 : this.ui.buyCount - 1);
            break;

          case -1:
          case 116:
            this.ui.buyCount = (byte) (this.ui.buyCount == 9 ? 1 : this.ui.buyCount + 1);
          default:
        }
      default:
    }

  }

  /**
   * Skill id used for the attack entry and for autoMode, chosen by unit kind. Unknown kinds use 0,
   * the same as kind 0.
   */
  private byte unitTypeCode(ShopItem var1) {
    switch (var1.kind) {
      case 0:
        return 0;
      case 1:
        return 10;
      case 2:
        return 5;
      case 3:
        return 42;
      default:
        return 0;
    }
  }

  /**
   * Per-tick logic. Unit animations tick on every call, even after battleEnded; the phase switch
   * then runs one step of the current phase.
   */
  public void update() {
    if (phase >= 0) {
      flushCommand();
    }
    this.game.shakeScreen();

    for (int var1 = 0; var1 < this.heroes.length; ++var1) {
      this.heroes[var1].tick();
    }

    for (int var4 = 0; var4 < this.enemies.length; ++var4) {
      this.enemies[var4].tick(); // 敌人执行动画帧
    }

    if (battleEnded) {
      return;
    }

    switch (this.phase) {
      case 0:
        // cursor counts intro ticks here; setPhase(1) resets it to 0 for the next phase.
        if (++this.cursor >= 10) { // use cursor as intro timer
          this.setPhase((byte) 1);
        }
        break;

      case 1:
        if (!this.allHeroesDown() && !this.allEnemiesDown()) {
          // allUnitsReady also increments turnCount, so it runs once per pass. Clearing the acted
          // flags then starts the new round.
          if (this.allUnitsReady()) {
            this.clearReadyFlags();
          }

          // The highest-priority unit that has not acted goes next, and phase 6 handles its status
          // effects before it acts.
          this.actorIndex = this.pickNextActor();
          setPhase((byte) 6);
          frame = 0;

        } else if (this.allHeroesDown() && !bossMode && ScriptLoader.scriptFlags[0] == 0) {
          GameCanvas.setScene((byte) 2);
        } else {
          setPhase((byte) 11);
          frame = 0;
        }
        frame = 0;
        break;

      case 2: // 自动模式下直接攻击
        if (autoMode == true) {
          performAttack();
        }

        break;
      case 3: // 敌人攻击阶段
        this.enemyAttackTurn();
        break;

      case 5:
        // Decodes actorIndex: below 10 it is a hero, otherwise enemy actorIndex - 10.
        this.executeAction(this.actorIndex < 10 ? this.heroes[this.actorIndex] : this.enemies[this.actorIndex - 10]);
        break;

      case 6: // 处理状态效果
        this.updateStatus(this.actorIndex < 10 ? this.heroes[this.actorIndex] : this.enemies[this.actorIndex - 10]);
        break;

      case 9: // 物品使用动画
        this.animateItemUse(this.heroes[this.actorIndex]);
        break;

      default:
        break;
    }

  }

  /**
   * Auto attack: loads the actor's attack skill, picks a random living enemy and goes straight to
   * phase 5. A living enemy must exist, because pickRandomEnemy retries until it finds one.
   */
  private void performAttack() {
    this.loadSkill(unitTypeCode(this.heroes[this.actorIndex]));

    this.targetIndex = pickRandomEnemy();

    this.selectTargets(this.mode);
    this.prepareTargets(this.heroes[this.actorIndex]);
    setPhase((byte) 5);

    frame = 0;

  }

  boolean allHeroesDead() {
    for (int i = 0; i < this.heroes.length; i++) {
      if (this.heroes[i].hp > 0) {
        return false; // 还有活着的 → 不全灭
      }
    }
    return true; // 全灭
  }

  /**
   * Each of the 8 slots is {turns left, power}. Slot 2 costs power percent of maxHp per turn,
   * slots 3 and 4 skip the unit's turn, slot 5 adds power percent to attack, and slot 6 adds power
   * to physical defense.
   */
  void resetStatusTable(ShopItem var1) {
    var1.statusEffects = new short[8][2];
  }

  /**
   * Runs once per frame from renderFrame in phase 11, clearing every status table on each call so
   * no effect outlasts the battle. After a wipe, cursor times ten frames before leaving. Otherwise
   * cursor selects the reward stage, which the phase-11 key handler advances.
   */
  private void updateOutcome() {
    int var1;
    for (var1 = 0; var1 < this.enemies.length; ++var1) {
      this.resetStatusTable(this.enemies[var1]);
    }

    for (var1 = 0; var1 < this.heroes.length; ++var1) {
      this.resetStatusTable(this.heroes[var1]);
    }

    if (this.allHeroesDown()) {
      // The check after ten ticks uses allHeroesDead, which matches allHeroesDown, so after a wipe
      // battleResult ends up as 0 here.
      if (++this.cursor >= 10) {
        this.cursor = 0;
        if (this.allHeroesDead()) {
          this.battleResult = 0;
        } else {
          this.battleResult = 2;
        }
        GameCanvas.setScene((byte) 15);
      }
    } else if (this.cursor == 0) {
      // 进入胜利奖励环节,首先获得经验和战利品
      this.giveReward();
    } else if (this.cursor >= 1 && this.cursor < 50) {
      this.levelUpStep();
    } else if (this.cursor >= 50) {
      this.learnSkillStep();
    }

    // learnSkillStep sets stage 100 when nothing is left to learn, and that ends the battle as a
    // win.
    if (cursor >= 100) {
      frame = 0;
      this.battleResult = 1; // 切换到胜利界面阶段
      GameCanvas.setScene((byte) 15);
    }

  }

  /**
   * Draws the panel centered on screen, 168 wide and 20 plus 20 per line tall, sliding in from the
   * right over frames 0 to 3. Example: screenWidth 240 gives var3 36 and offsets 102, 51, 25 and
   * 0; three lines give a panel 80 tall.
   */
  private void drawMessagePanel() {
    if (this.messageLines == null) { // 没有消息时不绘制
      return;
    } else {
      int var1 = this.messageLines.length;
      int var2 = 20 + 20 * var1;

      short var3 = (short) ((Camera.screenWidth - 168) / 2);
      short var5 = (short) ((Camera.screenHeight - var2) / 2);

      // 面板从右侧滑入的偏移
      int[] var6 = new int[] {
          (Camera.screenWidth - var3) / 2,
          (Camera.screenWidth - var3) / 4,
          (Camera.screenWidth - var3) / 8, 0 };

      this.ui.drawPanel((short) 218, GameCanvas.frameRects, Camera.viewX + var3 + var6[Math.min(frame, 3)], Camera.viewY + var5 - 6, 168, var2, 15062383, 9999, false);

      for (int var7 = 0; var7 < var1; ++var7) {
        // Text is centered on the panel's middle at var3 + 84, and each line sits 20 pixels below
        // the previous one.
        SpriteDrawer.queueText((byte) 4, this.messageLines[var7], Camera.viewX + var3 + 84 + var6[Math.min(frame, 3)], Camera.viewY + var5 + 12 + var7 * 20, 33, 0, 9999);
      }

      ++this.panelTick;
      // panelTick stops at 3, the index of the last slide offset.
      if (this.panelTick >= var6.length) {
        this.panelTick = var6.length - 1;
      }

    }
  }

  /**
   * At frame 0, finds the first hero whose exp covers expNeeded while below ShopItem.maxLevel and
   * raises it one level, refilling hp and mp. A hero with exp for several levels levels again at
   * the next stage, since each key press returns here with frame 0. If nobody qualifies, the next
   * frame jumps cursor to 50.
   */
  private void levelUpStep() {
    if (this.frame == 0) {
      this.messageLines = null;

      byte var3 = 0;
      while (var3 < this.heroes.length) {
        if (this.heroes[var3].exp >= this.heroes[var3].expNeeded && this.heroes[var3].level < ShopItem.maxLevel) {
          // 等级提升
          this.heroes[var3].exp -= this.heroes[var3].expNeeded;
          ++this.heroes[var3].level;
          this.heroes[var3].level = (byte) Math.min(this.heroes[var3].level, ShopItem.maxLevel);
          if (this.heroes[var3].level >= ShopItem.maxLevel) {
            this.heroes[var3].exp = 0;
          }

          // levelUp runs after level is raised so stats are rebuilt for the new level, and hp and
          // mp are then refilled to the new maxima.
          this.heroes[var3].levelUp();
          this.heroes[var3].hp = this.heroes[var3].maxHp;
          this.heroes[var3].mp = this.heroes[var3].maxMp;
          this.messageLines = new String[] { this.heroes[var3].name + "升到" + this.heroes[var3].level + "级" };
          break;
        }

        var3++;
      }
    } else {
      if (this.messageLines == null) {
        this.cursor = 50;
        this.frame = 0;
        return;
      }

      this.drawMessagePanel();
    }

    ++this.frame;
  }

  /**
   * Single level step for one unit, outside the reward panels. It tests the passed initExp rather
   * than var2.exp, and below the cap it leaves exp unchanged.
   */
  public void tryLevelUp(ShopItem var2, int initExp) {
    // 等级提升
    if (initExp >= var2.expNeeded && var2.level < ShopItem.maxLevel) {
      var2.level += 1;
      var2.level = (byte) Math.min(var2.level, ShopItem.maxLevel);
      if (var2.level >= ShopItem.maxLevel) {
        var2.exp = 0; // 等级上限
      }

      // 根据等级刷新属性
      var2.levelUp();
      var2.hp = var2.maxHp;
      var2.mp = var2.maxMp;
      System.out.println(var2.name + "升到" + var2.level + "级");
    }
  }

  /**
   * Same pattern as levelUpStep, for skills: the first hero with a learnable id receives it
   * through GameWorld.addStatusEffect, and when none is left cursor jumps to 100.
   */
  private void learnSkillStep() {
    if (this.frame == 0) {
      this.messageLines = null;

      byte var1;
      byte var3 = 0;
      while (var3 < this.heroes.length) {
        if (this.findLearnableSkill(this.heroes[var3]) != -1) {
          var1 = this.findLearnableSkill(this.heroes[var3]);
          GameWorld.addStatusEffect(this.heroes[var3], var1);
          this.messageLines = new String[] { this.heroes[var3].name + "学会", GameWorld.skills[var1].title };
          break;
        }
        var3++;
      }
    } else {
      if (this.messageLines == null) {
        this.cursor = 100;
        this.frame = 0;
        return;
      }

      this.drawMessagePanel();
    }

    ++this.frame;
  }

  /**
   * At frame 0, pays out gold, experience and loot and builds the panel text; later frames only
   * draw the panel. Every living hero below the cap gets the full pendingExpGain times expRate,
   * not a share. hasLiving counts only those heroes, so when every living hero is capped the panel
   * shows 0 experience.
   */
  private void giveReward() {
    if (this.frame == 0) {
      int var1 = this.sumEnemyValue() * (int) this.goldRate;
      GameWorld.gold += var1;
      byte hasLiving = 0;
      byte var3 = 0;
      while (var3 < this.heroes.length) {
        if (this.heroes[var3].hp > 0 && this.heroes[var3].level < ShopItem.maxLevel) {
          ++hasLiving;
          this.heroes[var3].exp += this.pendingExpGain() * (int) this.expRate;
        }
        var3++;
      }

      // 随机获得物品（掉落战利品）
      byte[] var4 = new byte[this.enemies.length];
      // Any lootCount other than 1 or 2 keeps the three-line message and adds no item.
      byte lootCount = (byte) game.randomUpTo(2);
      // Forcing 1 for a single enemy keeps var4[1] in range, because var4 has one slot per enemy.
      if (this.enemies.length == 1) {
        lootCount = 1;
      }
      byte var5 = 0;
      for (; var5 < this.enemies.length; ++var5) {
        byte[] var6 = GameData.publicTableA[this.enemies[var5].kind];
        // Each enemy kind maps to a two-entry row in publicTableA, and one of its two item ids is
        // chosen at random.
        var4[var5] = var6[(byte) game.randomUpTo(1)];
        System.out.println("fl[i].type = " + this.enemies[var5].kind);
      }
      // This base message is replaced whenever loot is added; its experience line shows 0 when
      // hasLiving is 0.
      this.messageLines = new String[] { "战斗胜利", "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点", "获得金钱" + var1 + "两" };
      if (lootCount == 1) {
        this.messageLines = new String[] {
            "战斗胜利",
            "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点",
            "获得金钱" + var1 + "两", "获得" + GameData.itemNames[var4[0]] + "1" };
        // 物品1作为装备加载
        game.addStack(new byte[] { 1, 0, var4[0] }, GameWorld.equipList);
      } else if (lootCount == 2) {
        // Two equal drops are shown as one line with count 2 but are still added as two separate
        // addStack calls.
        if (var4[0] == var4[1]) {
          this.messageLines = new String[] {
              "战斗胜利",
              "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点",
              "获得金钱" + var1 + "两",
              "获得" + GameData.itemNames[var4[0]] + "2" };
        } else {
          this.messageLines = new String[] {
              "战斗胜利",
              "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点",
              "获得金钱" + var1 + "两",
              "获得" + GameData.itemNames[var4[0]] + "1",
              "获得" + GameData.itemNames[var4[1]] + "1",

          };
        }
        // 物品1作为装备加载
        game.addStack(new byte[] { 1, 0, var4[0] }, GameWorld.equipList);
        // 物品2作为装备加载
        game.addStack(new byte[] { 1, 0, var4[1] }, GameWorld.equipList);

      }

      // While players[0] is at the cap, the same experience amount is also added to
      // accumulatedBonus.
      if (game.players[0].level >= ShopItem.maxLevel) {
        accumulatedBonus += this.pendingExpGain() * (int) this.expRate;
      }
    } else {
      this.drawMessagePanel();
    }

    ++this.frame;
  }

  /**
   * Immediate version of giveReward for advanceTurn. It pays gold and loot and records lastGold,
   * lastExp and lastLoot for the summary, but adds no experience to heroes.
   */
  private void showVictory() {
    int var1 = this.sumEnemyValue() * (int) this.goldRate;
    this.lastGold = var1;
    GameWorld.gold += var1;
    byte hasLiving = 0;
    byte var3 = 0;
    while (var3 < this.heroes.length) {
      if (this.heroes[var3].hp > 0) {
        ++hasLiving;
        this.lastExp = this.pendingExpGain() * (int) this.expRate;
      }
      var3++;
    }

    // 随机获得物品（掉落战利品）
    byte[] var4 = new byte[this.enemies.length];
    byte lootCount = (byte) game.randomUpTo(2);
    if (this.enemies.length == 1) {
      lootCount = 1;
    }
    byte var5 = 0;
    for (; var5 < this.enemies.length; ++var5) {
      byte[] var6 = GameData.publicTableA[this.enemies[var5].kind];
      var4[var5] = var6[(byte) game.randomUpTo(1)];
    }
    this.messageLines = new String[] { "战斗胜利", "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点", "获得金钱" + var1 + "两" };
    lastLoot = "";
    if (lootCount == 1) {
      this.messageLines = new String[] {
          "战斗胜利",
          "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点",
          "获得金钱" + var1 + "两", "获得" + GameData.itemNames[var4[0]] + "1" };
      // 物品1作为装备加载
      game.addStack(new byte[] { 1, 0, var4[0] }, GameWorld.equipList);
      this.lastLoot = GameData.itemNames[var4[0]] + "x" + 1;
    } else if (lootCount == 2) {
      if (var4[0] == var4[1]) {
        this.messageLines = new String[] {
            "战斗胜利",
            "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点",
            "获得金钱" + var1 + "两",
            "获得" + GameData.itemNames[var4[0]] + "2" };
        this.lastLoot = GameData.itemNames[var4[0]] + "x" + 2;
      } else {
        this.messageLines = new String[] {
            "战斗胜利",
            "获得经验" + (hasLiving == 0 ? 0 : this.pendingExpGain() * (int) this.expRate) + "点",
            "获得金钱" + var1 + "两",
            "获得" + GameData.itemNames[var4[0]] + "1",
            "获得" + GameData.itemNames[var4[1]] + "1",

        };
        this.lastLoot = GameData.itemNames[var4[0]] + "x" + 1 + " " +
            GameData.itemNames[var4[1]] + "x" + 1;
      }
      // 物品1作为装备加载
      game.addStack(new byte[] { 1, 0, var4[0] }, GameWorld.equipList);
      // 物品2作为装备加载
      game.addStack(new byte[] { 1, 0, var4[1] }, GameWorld.equipList);
    }
  }

  /**
   * Returns the first skill id that the unit's kind unlocks at levels 5, 20, 35 and 50 and that
   * GameWorld.canAddStatus still allows, or -1. Example: a kind 1 unit at level 22 for which
   * canAddStatus(var1, 11) is false returns 12.
   */
  byte findLearnableSkill(ShopItem var1) {
    switch (var1.kind) {
      case 0:
        if (var1.level >= 5 && GameWorld.canAddStatus(var1, 1)) {
          return (byte) 1;
        }

        if (var1.level >= 20 && GameWorld.canAddStatus(var1, 2)) {
          return (byte) 2;
        }

        if (var1.level >= 35 && GameWorld.canAddStatus(var1, 3)) {
          return (byte) 3;
        }

        if (var1.level >= 50 && GameWorld.canAddStatus(var1, 4)) {
          return (byte) 4;
        }
        break;
      case 1:
        if (var1.level >= 5 && GameWorld.canAddStatus(var1, 11)) {
          return (byte) 11;
        }

        if (var1.level >= 20 && GameWorld.canAddStatus(var1, 12)) {
          return (byte) 12;
        }

        if (var1.level >= 35 && GameWorld.canAddStatus(var1, 13)) {
          return (byte) 13;
        }

        if (var1.level >= 50 && GameWorld.canAddStatus(var1, 14)) {
          return (byte) 14;
        }
        break;
      case 2:
        if (var1.level >= 5 && GameWorld.canAddStatus(var1, 6)) {
          return (byte) 6;
        }

        if (var1.level >= 20 && GameWorld.canAddStatus(var1, 7)) {
          return (byte) 7;
        }

        if (var1.level >= 35 && GameWorld.canAddStatus(var1, 8)) {
          return (byte) 8;
        }

        if (var1.level >= 50 && GameWorld.canAddStatus(var1, 9)) {
          return (byte) 9;
        }
        break;
      default:
        break;
    }

    return -1;
  }

  /**
   * Draws the skill list background, its marker image and page arrows, then hands var1 to
   * ui.drawItemList.
   */
  private void drawUnitPanel(ShopItem var1, int a, int b, int scrollY) {
    int var4 = a + 38 + 34;
    int var5 = b + 18;
    SpriteDrawer.queueImage(211, var4, var5, 20, (byte) 0, scrollY + 3);
    SpriteDrawer.queueImageRegion(35, var4 + 69, var5 + 6, 0, 34, 37, 17, 20, (byte) 0, 1620);

    this.ui.drawItemList(var1, var4, var5, scrollY + 5, true);

    this.ui.drawPageArrows(-1, 1, true);
  }

  /**
   * Draws the item bag: the page of three rows around selectedIndex, details of the selected row,
   * a highlight, a position bar and the gold balance. It also refreshes ui.itemCount2 and
   * ui.active, which phase 7 navigation and confirm read, so the bag must be drawn before its keys
   * are handled.
   */
  void drawBattleHud(int a, int b, int scrollY) {
    int var2 = a + 34 + 38;
    int var3 = b + 18;
    this.game.drawBanner(0, scrollY);

    this.ui.drawBorder(2, var2, var3, scrollY + 4);
    SpriteDrawer.queueImage(211, var2, var3, 20, (byte) 0, scrollY + 3);
    SpriteDrawer.queueImageRegion(35, var2 + 69, var3 + 6, 0, 51, 37, 17, 20, (byte) 0, 1620);

    this.ui.drawPageArrows(-1, 1, true);

    this.ui.itemCount2 = 0;
    this.ui.itemCount2 = (byte) GameWorld.itemList.size();
    int var4 = 3;
    if (this.ui.itemCount2 != 0) {
      // Shows the page of three items that contains the cursor. For example, with selectedIndex 4
      // the rows are items 3 to 5.
      for (int var6 = this.ui.selectedIndex / var4 * var4; var6 < Math.min(GameWorld.itemList.size(), this.ui.selectedIndex / var4 * var4 + var4); ++var6) {
        byte[] var7 = (byte[]) GameWorld.itemList.elementAt(var6);
        byte var8 = var7[0];
        byte var9 = var7[1];
        byte var10 = var7[2];
        short var11 = (short) (GameWorld.items[var10].maxStack * GameCanvas.percentBase / 100);
        String var12 = GameWorld.items[var10].title + "X" + var8;
        int var13 = var3 + 44 + GameCanvas.fontHeight / 2
            + (var6 - this.ui.selectedIndex / var4 * var4) * 22;
        // Items of kind 1 are drawn with a different var14 argument and cannot be confirmed, as
        // the ui.active assignment below shows.
        int var14 = GameWorld.items[var10].kind != 1 ? 0 : 16711680;
        SpriteDrawer.queueText((byte) 4, var12, var2 + 46, var13, 36, var14,
            scrollY + 5);
      }

      this.ui.drawItemInfo(var2 + 15, var3 + 110, GameWorld.itemList,
          this.ui.selectedIndex, scrollY + 5);
      // The highlight sits on the cursor's row within its page: selectedIndex 4 gives row 1, 22
      // pixels below row 0.
      int var23 = var3 + 34 + 22 * (this.ui.selectedIndex % var4);
      SpriteDrawer.queueImageRegion(46, var2 + 15, var23, 0, 0, 72, 24, 20, (byte) 0, scrollY + 4);
      SpriteDrawer.queueImageRegion(46, var2 + 62, var23, 0, 0, 72, 24, 20, (byte) 1, scrollY + 4);
      this.ui
          .drawProgressBar(var2 + 155, var3 + 38, 20, 60,
              this.ui.selectedIndex,
              GameWorld.itemList.size() - 1, 10062, 7970047, scrollY + 5);
      // Confirm in phase 7 needs a nonzero first byte in the selected ui.skillRows row and an item
      // kind other than 1.
      this.ui.active = this.ui.skillRows[this.ui.selectedIndex][0] != 0 && GameWorld.items[this.ui.skillRows[this.ui.selectedIndex][2]].kind != 1;
    }

    // 显示金钱

    SpriteDrawer.queueText((byte) 4, "金钱", var2 + 50, var3 + 173, 33, 0,
        16763905,
        scrollY + 10);
    this.ui.drawGoldBalance(var2 + 80, var3 + 180, scrollY + 6);

  }

  /**
   * Runs the pre-action status sequence by frame: frames 0 to 14 show poison and apply it on frame
   * 4, frames 15 to 21 show stun or sleep, and frame 22 ticks the counters and either ends the
   * turn or opens the actor's action phase. An absent effect makes frame jump ahead to the next
   * stage.
   */
  private void updateStatus(ShopItem var1) {
    if (this.frame < 15) {
      if (var1.statusEffects[2][0] == 0) {
        this.frame = 15;
      } else {
        this.ui.drawTitle(var1.name + "毒发");

        if (this.frame == 1) {
        }

        if (this.frame == 4) {
          this.applyPoisonAttack(var1);
        }
      }
    }

    if (this.frame >= 15) {
      if (var1.statusEffects[4][0] > 0) {
        this.ui.drawTitle(var1.name + "昏迷中");
      } else if (var1.statusEffects[3][0] > 0) { // 角色睡眠
        this.ui.drawTitle(var1.name + "睡眠中");
      } else {
        this.frame = 22;
      }
    }

    if (this.frame >= 22) { // 解除各种状态
      // Stun is checked before sleep, so a unit with both loses only a stun turn this round, and
      // neither branch ticks slots 5 and 6.
      if (var1.statusEffects[4][0] > 0) {
        --var1.statusEffects[4][0];
        this.ensureStatusSlots(var1);
        this.endTurn(var1);
        return;
      }

      if (var1.statusEffects[3][0] > 0) {
        --var1.statusEffects[3][0];
        this.ensureStatusSlots(var1);
        this.endTurn(var1);
        return;
      }

      if (var1.statusEffects[6][0] > 0) {
        // Slots 5 and 6 count down only on turns the unit actually acts.
        --var1.statusEffects[6][0];
      }

      if (var1.statusEffects[5][0] > 0) {
        --var1.statusEffects[5][0];
      }

      this.ensureStatusSlots(var1); // 清空已结束的状态槽位

      // Enemies go to phase 3 to choose a skill; heroes go to the command menu in phase 2.
      this.setPhase(var1.enemy ? (byte) 3 : (byte) 2);// 进入角色行动环节
      frame = 0;
    }

    ++this.frame;
  }

  /**
   * Replaces every slot with 0 turns left by a new {0, 0}, so an expired effect's power no longer
   * feeds attackPower or the defense term.
   */
  void ensureStatusSlots(ShopItem var1) {
    for (int var2 = 0; var2 < var1.statusEffects.length; ++var2) {
      if (var1.statusEffects[var2][0] == 0) {
        var1.statusEffects[var2] = new short[2];
      }
    }

  }

  /**
   * Enemy turn: picks a skill and a target, builds and rolls the targets, then runs the action. No
   * skill cost is charged here.
   */
  private void enemyAttackTurn() {
    byte var1 = (byte) (this.actorIndex - 10);
    this.chooseEnemySkill(this.enemies[var1]);
    this.selectTargets(this.mode);
    this.prepareTargets(this.enemies[var1]);
    frame = 0;
    this.setPhase((byte) 5); // 敌人进入行动环节
  }

  /**
   * An index beyond skillIds is logged and replaced by 0, so the unit falls back to its first
   * skill.
   */
  private void chooseEnemySkill(ShopItem var1) {
    byte var2 = this.rollSkill(var1.skillGroup, var1);
    if (var2 > var1.skillIds.length - 1) {
      System.out.println(var1.name + " skillType: " + var2 + "   出错！！！");
      var2 = 0;
    }
    this.loadSkill(var1.skillIds[var2]);
    this.targetIndex = this.chooseTarget(this.mode);
  }

  /**
   * Picks a skill slot from the group pattern and turnCount. Groups 0 and 1 choose slot 0 by
   * chance, otherwise a random slot. The other groups cycle on turnCount; for example, group 3
   * uses slot 2 on turns 2, 5 and 8 and otherwise slot 0 or 1 by chance. Unknown groups give 0.
   */
  byte rollSkill(int var1, ShopItem var2) {
    byte var3 = 1;
    byte var4;
    switch (var1) {
      default:
        var4 = 0;
        break;

      case 0:
        if (SpriteDrawer.rollChance(40)) {
          var4 = 0;
        } else {
          var4 = (byte) this.game.randomUpTo(var2.skillIds.length - 1);
        }
        break;

      case 1:
        if (SpriteDrawer.rollChance(30)) {
          var4 = 0;
        } else {
          var4 = (byte) this.game.randomUpTo(var2.skillIds.length - 1);
        }
        break;

      case 2:
        if (this.turnCount % 2 == 1) {
          var4 = (byte) (SpriteDrawer.rollChance(30) ? 0 : 1);
        } else {
          var4 = 0;
        }
        break;

      case 3:
        if (this.turnCount % 3 == 2) {
          var4 = 2;
        } else {
          var4 = (byte) (SpriteDrawer.rollChance(70) ? 0 : 1);
        }
        break;

      case 4:
        if (this.turnCount % 99 == 1) {
          var4 = 2;
        } else {
          var4 = (byte) (SpriteDrawer.rollChance(40) ? 0 : 1);
        }
        break;

      case 5:
        if (this.turnCount % 5 == 2) {
          var4 = 2;
        } else {
          var4 = (byte) (SpriteDrawer.rollChance(40) ? 0 : 1);
        }
        break;

      case 6:
        if (this.turnCount % 5 == 2) {
          var4 = 3;
        } else if (SpriteDrawer.rollChance(40)) {
          var4 = 0;
        } else {
          var4 = (byte) this.game.randomRange(1, 2);
        }
        break;

      case 7:
        if (this.turnCount % 10 == 2) {
          var4 = var3;
        } else if (this.turnCount % 10 == 9) {
          var4 = 2;
        } else {
          var4 = 0;
        }
        break;

      case 8:
        if (this.turnCount % 5 == 3) {
          var4 = var3;
        } else if (this.turnCount % 5 == 2) {
          var4 = 2;
        } else {
          var4 = 0;
        }
        break;

      case 9:
        if (this.turnCount % 5 == 1) {
          var4 = var3;
        } else if (this.turnCount % 5 == 3) {
          var4 = 2;
        } else {
          var4 = 0;
        }
        break;

      case 10:
        // Checks run in order, so the %25 case fires only when no %14 case matches. turnCount 25
        // (25 % 14 = 11) and 50 (50 % 14 = 8) give slot 3, while turnCount 0 gives slot 1.
        if (this.turnCount % 14 == 0) {
          var4 = var3;
        } else if (this.turnCount % 14 == 3) {
          var4 = 2;
        } else if (this.turnCount % 14 == 6) {
          var4 = var3;
        } else if (this.turnCount % 14 == 9) {
          var4 = 2;
        } else if (this.turnCount % 25 == 0) {
          var4 = 3;
        } else {
          var4 = 0;
        }
        break;

      case 11:
        if (this.turnCount % 5 == 1) {
          var4 = 2;
        } else {
          var4 = (byte) (SpriteDrawer.rollChance(40) ? 0 : 1);
        }
    }

    return var4;
  }

  // 处理战斗伤害
  private int computeSkillDamage(ShopItem var1, ShopItem var2, int var3, int var4, int var5, int var6, boolean var7) {
    // Scales power by 100 minus levelFromExp(var4) percent, by the skill entry var6 percent and by
    // 100 minus defense var5 percent, doubles it on critical, then adds 5 percent per level of
    // difference, dividing by integers at each step. The result is then scaled by randomRange(95,
    // 105) over 100. Example: power 100, levelFromExp 10, entry 120, defense 20, equal levels
    // gives 90, then 108, then 86, then 86; a roll of 95 gives 81.
    int var8 = (var3 * (100 - this.game.levelFromExp(var4)) / 100 *
        var6 / 100 *
        (100 - var5) / 100 *
        (var7 ? 2 : 1) *
        (100 + 5 * (var1.level - var2.level))) / 100; // 等级修正
    var8 = (var8 * this.game.randomRange(95, 105)) / 100;
    // Only negative results become 1. A result of 0 stays 0 here, and applyEffect raises it to 1
    // when the skill entry is nonzero.
    if (var8 < 0) {
      var8 = 1;
    }

    return var8;
  }

  /**
   * Percent of var1, doubled on critical: maxHp 500 at 10 gives 50, or 100 on a critical.
   */
  private int scaleValue(int var1, int var3, boolean var4) {
    return var1 * var3 / 100 * (var4 ? 2 : 1);
  }

  /**
   * Raises attack by the slot-5 power and bonusPct as percentages: attack 80 with power 25 and
   * bonusPct 0 gives 100.
   */
  short attackPower(ShopItem var1) {
    return (short) (var1.attack * (100 + var1.statusEffects[5][1] + var1.bonusPct) / 100);
  }

  short magicPower(ShopItem var1) {
    return (short) (var1.magic * (100 + var1.magicBonus) / 100);
  }

  /**
   * Fills var2.damage with one value per skill entry, by skill flags: 0 uses the entry itself, 1
   * and 2 physical damage, 3 magic damage, 4 a percent of var2's maxHp, and any other flag 0. An
   * inactive target with a nonzero entry still gets 1 through Math.max, but applyDamage and
   * healUnit skip inactive units.
   */
  private void applyEffect(ShopItem var1, ShopItem var2, Settings var3) {
    for (int var4 = 0; var4 < var3.offsets.length; ++var4) {
      if (var3.flags == 0) {
        var2.damage[var4] = (short) (var2.active ? var3.offsets[var4] * (var1.critical ? 2 : 1) : 0);
      } else {
        switch (var3.flags) {
          case 1:
          case 2:
            var2.damage[var4] =
                (short) Math.max(var3.offsets[var4] == 0 ? 0 : 1,
                    (var2.active ?
                        this.computeSkillDamage(var1, var2,
                            this.attackPower(var1),
                            var2.xp,
                            var2.defense + var2.statusEffects[6][1],
                            var3.offsets[var4],
                            var1.critical) : 0));
            break;

          case 3:
            var2.damage[var4] =
                (short) Math.max(var3.offsets[var4] == 0 ? 0 : 1,
                    (var2.active ?
                        this.computeSkillDamage(var1, var2,
                            this.magicPower(var1),
                            var2.magicResist,
                            var2.magicDefense,
                            var3.offsets[var4],
                            var1.critical) : 0));
            break;

          case 4:
            var2.damage[var4] = (short) (var2.active ? this.scaleValue(var2.maxHp, var3.offsets[var4], var1.critical) : 0);
            break;

          default:
            var2.damage[var4] = 0;
        }
      }
    }

  }

  /**
   * Must run after loadSkill and selectTargets. For each target it sizes damage to the skill's
   * entries, decides whether the target is hit, rolls the attacker's critical and fills damage.
   * critical is a field of the attacker and is re-rolled per target, so each target's damage uses
   * its own roll, while applyDamage's banner later sees only the last roll.
   */
  public void prepareTargets(ShopItem var1) {
    for (int var2 = 0; var2 < this.actors.length; ++var2) {
      this.actors[var2].damage = new short[this.currentSkill.offsets.length];
      if (this.currentSkill.flags != 1) {
        // Skills other than flags 1 hit every living target; mode 5 also hits downed ones.
        this.actors[var2].active = this.actors[var2].hp > 0 || this.mode == 5;
        var1.critical = SpriteDrawer.rollChance(var1.chance);
      } else {
        // 判定是否命中：闪避失败或处于昏迷/睡眠状态，且血量>0
        this.actors[var2].active = (!SpriteDrawer.rollChance(this.actors[var2].evasion) || this.actors[var2].statusEffects[4][0] != 0 || this.actors[var2].statusEffects[3][0] != 0)
            && this.actors[var2].hp > 0;

        // 判定是否暴击：chance 概率 + 目标存活才有意义
        var1.critical = SpriteDrawer.rollChance(var1.chance) && this.actors[var2].active;
        System.out.println("af.flash=" + var1.chance);
      }

      this.applyEffect(var1, this.actors[var2], this.currentSkill);
    }

  }

  /**
   * Applies one damage entry to var1. Damage becomes 99999 for skills with width 47 and for
   * negative values. Only the final entry, var4, can kill: earlier entries that take hp to 0 or
   * below still show the hurt pose, and hp is clamped to 0 only on the final entry.
   */
  private void applyDamage(ShopItem var1, int var2, boolean var3, boolean var4) {
    if (!var1.active) {
      return;
    }

    if (this.currentSkill.width == 47) {
      var2 = 99999;
    }

    if (var2 < 0) {
      var2 = 99999;
    }

    var1.hp -= var2;
    this.clearSleep(var1, var2);

    if (var3) {
      RenderQueue.enqueue(var1.posX, var1.posY, 17, var1.enemy ? 0 : 1, var1.posY + 30);
      this.game.drawBanner(16711680, 350);
    }
    // 攻击动画
    if (this.currentSkill.speed != 0 && this.currentSkill.state != 4 && this.currentSkill.state != 5) {
      System.out.println(currentSkill.speed);
      RenderQueue.enqueue(var1.posX, var1.posY, this.currentSkill.speed, var1.enemy ? 0 : 1, var1.posY + 30 + 1);
    }
    // 角色死亡
    if (var1.hp <= 0 && var4) {
      var1.hp = 0;
      if (var1.pose != 4) { // 角色死亡动画
        // The death number is shifted right for long values: by 13 pixels over 999 and by 26 over
        // 9999, one or two digit widths at the 13 pixels drawEffects uses per digit.
        if (Math.abs(var2) > 9999) {
          this.queueEffect(Math.abs(var2), 0, var1.posX + 26, var1.posY);
        } else if (Math.abs(var2) > 999) {
          this.queueEffect(Math.abs(var2), 0, var1.posX + 13, var1.posY);
        } else {
          this.queueEffect(Math.abs(var2), 0, var1.posX, var1.posY);
        }
        // 死亡动画
        var1.moveTo(this.game.randomRange(10, 12), this.game.randomUpTo(20) * (this.game.randomUpTo(1) == 0 ? -1 : 1));
        var1.setPose((byte) 4);
      }
    } else {
      var1.setPose((byte) 2);
      this.queueEffect(Math.abs(var2), 0, var1.posX, var1.posY);
    }

  }

  /**
   * The attacker gains 5 fury, or 8 while buffed, for each target of a flags-1 skill that was hit,
   * capped at 100.
   */
  void addFuryOnAttack(ShopItem var1, boolean var2) {
    if (this.currentSkill.flags == 1 && var2) {
      var1.fury += var1.buffed ? 8 : 5; // 攻击方怒气增加
      var1.fury = (byte) Math.min(100, var1.fury); // 最大怒气值
    }
  }

  /**
   * Each hit target gains 3 fury, or 5 while buffed, except from state-4 skills, capped at 100.
   */
  void addFuryOnHit(ShopItem var1) {
    if (var1.active && this.currentSkill.state != 4) {
      var1.fury += var1.buffed ? 5 : 3; // 受击方怒气增加

      var1.fury = (byte) Math.min(100, var1.fury); // 最大怒气值
    }
  }

  /**
   * Heals active units up to maxHp, shows the amount, and applies the skill's effectId to each
   * healed unit.
   */
  private void healUnit(ShopItem var1, int var2) {
    if (var1.active) {
      var1.hp += var2;
      var1.hp = Math.min(var1.hp, var1.maxHp);
      this.queueEffect(Math.abs(var2), 1, var1.posX, var1.posY);

      this.game.applySkillEffect(this.currentSkill.effectId, var1);
    }
  }

  /**
   * Closes the current unit's action: marks it acted, returns to phase 1 and clears per-action
   * state, so the next update picks the next actor.
   */
  private void endTurn(ShopItem var1) {
    this.needRedraw = true;
    // 执行下一个角色的动作
    var1.acted = true;
    this.setPhase((byte) 1);
    hitIndex = 0;
    this.resetTurnFlags();
    frame = 0;

  }

  /**
   * Poison tick of power percent of maxHp, at least 1; for example, maxHp 300 at power 5 loses 15.
   * A unit killed by poison ends its turn at once.
   */
  private void applyPoisonAttack(ShopItem var1) {
    short var2 = (short) Math.max(1, var1.maxHp * var1.statusEffects[2][1] / 100);
    var1.hp -= var2;
    this.queueEffect(var2, 0, var1.posX, var1.posY);
    this.setState(var1, (byte) 2);
    this.clearSleep(var1, var2);
    --var1.statusEffects[2][0];
    if (var1.hp <= 0) {
      var1.moveTo(this.game.randomRange(10, 12), this.game.randomUpTo(20) * (this.game.randomUpTo(1) == 0 ? -1 : 1));
      this.setState(var1, (byte) 4);
      var1.hp = 0;
      this.endTurn(var1);
    } else {
      this.setState(var1, (byte) 2);
    }

  }

  /**
   * Any nonzero damage wakes a sleeping unit by clearing slot 3.
   */
  private void clearSleep(ShopItem var1, int var2) {
    if (var2 != 0 && var1.statusEffects[3][0] != 0) { // 清除被打的角色睡眠状态
      var1.statusEffects[3] = new short[2];
    }

  }

  /**
   * Animates and resolves one action per call, keyed on currentSkill.state and frame. Frame 0
   * moves the actor and usually applies the hit, and frame 1 or later sets follow-up poses. From
   * frame 2 a shared step applies status effects once and counts frames, ending the turn at 8.
   */
  private void executeAction(ShopItem var1) {

    this.needRedraw = false;
    switch (this.currentSkill.state) {
      case 0:
        if (frame == 0) {
          // The melee approach stops 30 pixels in front of the first target, or 45 for kinds 0 and
          // 2; the side is chosen from the target's enemy flag.
          var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 30 : -30), this.actors[0].posY);
          if (var1.kind == 0 || var1.kind == 2) {
            var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 45 : -45), this.actors[0].posY);
          }

          this.setState(var1, (byte) 5);
          // 目标闪避时播放闪避动作
          if (this.currentSkill.flags == 1 && !this.actors[0].active) {

            this.setState(this.actors[0], (byte) 7);
          }

          this.applySkillStep(var1);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame == 1) {
          this.setState(var1, (byte) 6);
        }
        break;

      case 1:
        if (frame == 0) {
          // The ranged approach stops 70 pixels away, 50 for kind 0 and 24 for kind 3.
          var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 70 : -70), this.actors[0].posY);
          if (var1.kind == 0) {
            var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 50 : -50), this.actors[0].posY);
          }

          if (var1.kind == 3) {
            var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 24 : -24), this.actors[0].posY);
          }

          this.setState(var1, (byte) 8);
          this.applySkillStep(var1);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame == 1) {
          this.setState(var1, (byte) 6);
        }
        break;

      case 2:
        if (this.frame == 0) {

          // State-2 skills move the actor to the screen center at y 110.
          var1.moveTo(Camera.screenWidth / 2, 110);
          this.setState(var1, (byte) 9);
          this.applySkillStep(var1);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (this.frame == 1) {
          this.setState(var1, (byte) 6);
        }
        break;

      case 3:
        if (frame == 0) {
          this.setState(var1, (byte) 12);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame == 1) {
          this.setState(var1, (byte) 0);

          if (this.currentSkill.speed != 0) {
            this.game.playPlayerAnimation(this.currentSkill.speed, this.actors, var1.enemy ? 1 : 0);
          }

          this.applySkillStep(var1);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame == 3) {
          if (var1.enemy) {
            this.setState(var1, (byte) 6);
          }
        }
        break;

      case 4:
      case 5:
        if (frame == 0) {
          this.setState(var1, (byte) 12);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame == 1) {
          this.setState(var1, (byte) 1);

          if (this.currentSkill.speed != 0) {
            // State 4 passes the targets to playPlayerAnimation; state 5 calls playAnimation with
            // only the side.
            if (this.currentSkill.state == 4) {
              this.game.playPlayerAnimation(this.currentSkill.speed, this.actors, var1.enemy ? 1 : 0);
            } else {
              this.game.playAnimation(this.currentSkill.speed, var1.enemy ? 1 : 0);
            }
          }

          this.applySkillStep(var1);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame >= 2) {
          if (var1.enemy) {
            if (frame == 3) {
              this.setState(var1, (byte) 6);
            }
          } else {
            this.setState(var1, (byte) 0);
          }
        }
        break;

      case 6:

        if (this.frame == 0) {
          this.setState(var1, (byte) 7);
          this.ui.drawTitle(this.currentSkill.title);
          // fleeSucceeded is rolled only while escapeTries is 1 and is acted on once escapeTries
          // reaches 9.
          if (var1.escapeTries == 1) {
            this.fleeSucceeded = SpriteDrawer.rollChance(var1.escapeChance);
          }

          if (var1.escapeTries >= 9) {
            if (this.fleeSucceeded) {
              var1.setPose((byte) 0);
              GameCanvas.setScene((byte) 15);
            } else {
              if (var1.escapeTries == 9) { // 逃跑失败
                GameCanvas.setMenuItems(new String[] { "逃跑失败！" });
              }

              if (var1.escapeTries >= var1.escapeRoute.length - 1) {
                var1.setPose((byte) 0);
                var1.posX = var1.homeX;
                var1.posY = var1.homeY;
                // Jumping to frame 3 hands control to the shared step below but skips its frame-2
                // status work; the turn then ends at frame 8.
                this.frame = 3;
              }
            }
          }
        }
        break;

      case 7:
        if (frame == 0) {
          var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 70 : -70), this.actors[0].posY);
          if (var1.kind == 2) {
            var1.moveTo(this.actors[0].posX + (this.actors[0].enemy ? 85 : -85), this.actors[0].posY);
          }

          this.setState(var1, (byte) 10);
          this.applySkillStep(var1);
          this.ui.drawTitle(this.currentSkill.title);
        } else if (frame == 1) {
          this.setState(var1, (byte) 6);
        }
        break;

      default:
        break;
    }

    // Frame 2 runs once per action: status effects for all targets, then the skill's effectId on
    // the first target.
    if (frame >= 2) {
      if (frame == 2) {
        // addAllStatus skips only the targets that fail canApplyBuff.
        addAllStatus(this.actors);
        this.game.applySkillEffect(this.currentSkill.effectId, this.actors[0]);
      }
      ++frame;
    }

    // isCounterReady always returns false, so every action ends once frame reaches 8.
    if (frame >= 8 && !isCounterReady(var1)) {
      this.endTurn(var1);
    }
  }

  boolean isCounterReady(ShopItem var1) {
    return false;
  }

  // 在当前动画帧结算每段伤害或治疗
  private void applySkillStep(ShopItem var1) {
    int var2;
    int var3;
    if (this.currentSkill.flinchFrame != 0 && this.currentSkill.flinchFrame == this.hitIndex) {
      for (var2 = 0; var2 < this.actors.length; ++var2) {
        this.setState(this.actors[var2], (byte) 3);
      }
    }

    // currentSkill.data lists the hitIndex at which each damage entry lands: with data {0, 2},
    // entry 0 lands on the first call and entry 1 on the third. Skills with flags 4 heal by the
    // entry instead of damaging, and only the last entry is passed as able to kill.
    for (var2 = 0; var2 < this.currentSkill.data.length; ++var2) {
      if (this.hitIndex == this.currentSkill.data[var2]) {
        for (var3 = 0; var3 < this.actors.length; ++var3) {
          if (this.currentSkill.flags == 4) {
            this.healUnit(this.actors[var3], this.actors[var3].damage[var2]);
          } else {
            this.applyDamage(this.actors[var3], this.actors[var3].damage[var2], var1.critical, var2 == this.currentSkill.data.length - 1);
          }

          // Fury is granted once per target at the first damage entry. The target is picked by
          // var3, while var2 is the damage entry index.
          if (var2 == 0) {
            this.addFuryOnAttack(var1, this.actors[var3].active);
            this.addFuryOnHit(this.actors[var3]);
          }
        }
      }
    }
    this.hitIndex++;
  }

  /**
   * Writes the skill's duration and power into the status slot numbered by the skill's kind, for
   * each target that passes canApplyBuff.
   */
  private void addAllStatus(ShopItem[] var1) {
    for (int var2 = 0; var2 < var1.length; ++var2) {
      if (!canApplyBuff(var1[var2], this.currentSkill)) {
        continue;
      }

      var1[var2].statusEffects[this.currentSkill.kind][0] = (short) this.currentSkill.duration;
      var1[var2].statusEffects[this.currentSkill.kind][1] = this.currentSkill.power;
    }

  }

  /**
   * Refuses kind 0, inactive or downed targets, a failed roll on the skill's chance, and a
   * stronger active effect of the same kind; an equal or weaker one is overwritten. Kinds 2, 3 and
   * 4 are also refused for units with silenced, stunned or frozen set.
   */
  private boolean canApplyBuff(ShopItem var1, Settings var2) {
    if (var2.kind == 0) {
      return false;
    } else if (!var1.active) {
      return false;
    } else if (!SpriteDrawer.rollChance(this.currentSkill.chance)) {
      return false;
    } else if (var1.statusEffects[this.currentSkill.kind][0] != 0 && var1.statusEffects[this.currentSkill.kind][1] > this.currentSkill.power) {
      return false;
    } else if (var1.hp <= 0) {
      return false;
    } else {
      switch (var2.kind) {
        case 2:
          if (var1.silenced) {
            return false;
          }
          break;

        case 3:
          if (var1.stunned) {
            return false;
          }
          break;

        case 4:
          if (var1.frozen) {
            return false;
          }
      }

      return true;
    }
  }

  /**
   * Item use timeline: frame 0 cast pose, 9 back to pose 0, 14 hp restore, 18 mp restore, and at
   * 23 the item's sellPrice goes to applySkillEffect and the turn ends. A zero restore skips
   * ahead: an item with no hp amount sets frame 17, the increment below makes it 18, and the mp
   * step runs on the next call.
   */
  private void animateItemUse(ShopItem var1) {
    if (this.frame == 0) {
      this.setState(var1, (byte) 12);
    }

    if (this.frame == 9) {
      this.setState(var1, (byte) 0);
      for (int var2 = 0; var2 < this.actors.length; ++var2) {
      }
    }

    if (this.frame >= 14) {
      for (int var2 = 0; var2 < this.actors.length; ++var2) {
        if (this.frame == 14) {
          short var3 = (short) this.game.percentOf(this.currentItem.grade, this.actors[var2].maxHp, this.currentItem.price);
          if (var3 != 0) {
            this.queueEffect(var3, 1, this.actors[var2].posX, this.actors[var2].posY);
            this.actors[var2].hp += var3;
            this.actors[var2].hp = Math.min(this.actors[var2].hp, this.actors[var2].maxHp);
            this.actors[var2].setPose((byte) 0);
          } else {
            this.frame = 17;
          }
        }

        if (this.frame == 18) {
          short var3 = (short) this.game.percentOf(this.currentItem.level, this.actors[var2].maxMp, this.currentItem.weight);
          if (var3 != 0) {
            this.queueEffect(var3, 1, this.actors[var2].posX, this.actors[var2].posY);
            this.actors[var2].mp += var3;
            this.actors[var2].mp = Math.min(this.actors[var2].mp, this.actors[var2].maxMp);
          } else {
            this.frame = 21;
          }
        }
      }
    }

    if (++this.frame >= 23) {
      this.game.applySkillEffect(this.currentItem.sellPrice, this.actors[0]);
      this.endTurn(var1);
    }
  }

  /**
   * Calls setPose only when the pose changes, so repeated calls each frame leave the current pose
   * untouched.
   */
  private void setState(ShopItem var1, byte var2) {
    if (var1.pose != var2) {
      var1.setPose(var2);
    }

  }

  /**
   * Draws each queued number or image and ages it by one. Entries are removed after levelTable's
   * nine columns, and the index steps back so the next entry is not skipped. Numbers are centered
   * on x: three digits 13 wide with 1-pixel gaps start (39 + 2) / 2 = 20 pixels left of x.
   */
  private void drawEffects() {
    for (int var1 = 0; var1 < this.effectQueue.size(); ++var1) {
      int[] var3 = (int[]) this.effectQueue.elementAt(var1);
      int var2 = 0;
      int var5 = 13;
      int var6 = 17;
      switch (var3[1]) {
        case 0:
          var2 = 40;
          var5 = 13;
          var6 = 17; // 攻击扣血
          break;

        case 1:
          var2 = 41;
          var5 = 13;
          var6 = 17; // 治疗加血
          break;
        default:
      }

      // Kind 2 draws a single image instead of digits, using var2, which is still 0 for that kind.
      if (var3[1] != 2) {
        byte var4 = (byte) SpriteDrawer.digitCount(var3[0]);
        SpriteDrawer.queueNumber(var3[0], var2, 0, var3[2] - (var5 * var4 + (var4 - 1)) / 2 + this.levelTable[0][var3[4]], var3[3] + this.levelTable[1][var3[4]], var5, var6, 1, 3,
            var3[3] + 31);
      } else {
        SpriteDrawer.queueImage(var2, var3[2] - var5 / 2, var3[3] + this.levelTable[1][var3[4]], 36, (byte) 0, var3[3] + 31);
      }

      ++var3[4];
      if (var3[4] >= this.levelTable[0].length) {
        this.effectQueue.removeElementAt(var1);
        --var1;
      }
    }

  }

  /**
   * Zero amounts are not queued, so misses and zero heals show no number.
   */
  private void queueEffect(int var1, int var2, int var3, int var4) {
    if (var1 == 0) {
      return;
    }

    this.effectQueue.addElement(new int[] { var1, var2, var3, var4, 0 });
  }

  /**
   * Every phase change goes through here: cursor is reset to 0 and input re-enabled, while frame
   * is left to the caller.
   */
  public void setPhase(byte var1) {
    this.cursor = 0;
    this.previousPhase = this.phase;
    this.phase = var1;
    this.inputEnabled = true;
  }

  /**
   * Draws the map title and the two bottom bar images, then, unless battleEnded, a blinking auto
   * label (3 of every 6 ticks) and the party entries.
   */
  private void drawTopBar() {
    short[] var1 = menuItems;
    this.drawTitle(var1[Camera.currentMap]);
    SpriteDrawer.queueImage(38, Camera.viewX, Camera.viewY + Camera.screenHeight, 36, (byte) 2, 580);
    SpriteDrawer.queueImage(38, Camera.viewX, Camera.viewY + Camera.screenHeight - 33, 36, (byte) 0, 580);
    if (this.battleEnded) {
      return;
    }

    if (autoMode == true && GameCanvas.tickCount % 6 < 3) {
      SpriteDrawer.queueText((byte) 4, "自动", Camera.viewX + 160, Camera.viewY + 50, 33, 0, 16711680, 9999);
    }
    this.drawTargetRange(Camera.viewX, Camera.viewY + Camera.screenHeight);
  }

  private void drawTitle(short var1) {
    this.game.drawBanner(0, 10);
    SpriteDrawer.queueImage(var1, Camera.viewX, Camera.viewY, 20, (byte) 0, 10);
  }

  /**
   * Draws by phase. The case labels reuse the action constants, so actionAttack is phase 2,
   * actionItem 4, actionCounter 7, actionCast 10, actionRest 11, actionWait 12 and actionEscape
   * 13. Drawing phase 11 also runs updateOutcome, so the outcome advances once per rendered frame.
   */
  public void renderFrame() {
    switch (phase) {
      case 0:
        this.drawIntro();
        this.drawTopBar();
        this.drawEffects();

        for (int var4 = 0; var4 < this.enemies.length; ++var4) {
          this.enemies[var4].draw();
        }

        for (int var3 = 0; var3 < this.heroes.length; ++var3) {
          this.heroes[var3].draw();
        }

        if (this.battleEnded) {
          this.game.drawBanner(0, 1);
        }
        break;
      case actionAttack:
        this.animateAttack();
        this.drawTopBar();
        drawEffects();
        for (int var4 = 0; var4 < this.enemies.length; ++var4) {
          this.enemies[var4].draw();
        }

        for (int var3 = 0; var3 < this.heroes.length; ++var3) {
          this.heroes[var3].draw();
        }

        if (this.battleEnded) {
          this.game.drawBanner(0, 1);
        }
        break;
      case actionItem:
        this.drawTopBar();
        this.drawEffects();

        for (int var4 = 0; var4 < this.enemies.length; ++var4) {
          this.enemies[var4].draw();
        }

        for (int var3 = 0; var3 < this.heroes.length; ++var3) {
          this.heroes[var3].draw();
        }

        if (this.battleEnded) {
          this.game.drawBanner(0, 1);
        }

        // Target markers are drawn only when selection was opened from the menu, the item bag or
        // the skill list.
        switch (this.previousPhase) {
          default:
            break;
          case actionAttack:
          case actionCounter:
          case actionCast:
            this.drawTargetEffects(this.mode);
            break;
        }
        break;
      case actionCounter:
        this.game.drawBanner(0, 1);
        this.drawBattleHud(Camera.viewX, Camera.viewY, 800);
        break;
      case actionCast:
        this.game.drawBanner(0, 1);
        this.drawUnitPanel(this.heroes[this.actorIndex], Camera.viewX, Camera.viewY, 800);
        break;
      case actionRest:
        this.drawTopBar();
        drawEffects();
        for (int var4 = 0; var4 < this.enemies.length; ++var4) {
          this.enemies[var4].draw();
        }

        for (int var3 = 0; var3 < this.heroes.length; ++var3) {
          this.heroes[var3].draw();
        }

        if (this.battleEnded) {
          this.game.drawBanner(0, 1);
        }

        this.updateOutcome();
        break;
      case actionWait:
        this.ui.drawItemGrid(Camera.viewX, Camera.viewY, this.ui.grid, 800);
        break;
      case actionEscape:
        this.ui.drawItemGrid(Camera.viewX, Camera.viewY, this.ui.grid, 800);
        this.ui.drawShopBuy(Camera.viewX, Camera.viewY, 810);
        break;

      default:
        this.drawTopBar();

        this.drawEffects();

        int var2;
        for (var2 = 0; var2 < this.enemies.length; ++var2) {
          this.enemies[var2].draw();
        }

        for (var2 = 0; var2 < this.heroes.length; ++var2) {
          this.heroes[var2].draw();
        }

        if (this.battleEnded) {
          this.game.drawBanner(0, 1);
        }
        break;
    }

  }

  /**
   * Starting cursor for target selection: the actor's own index for modes 0, 1, 2, 5 and 6, and
   * the first living enemy for modes 3 and 4. In mode 5 the cursor starts on the living actor, so
   * canTarget refuses until it is moved onto a downed hero.
   */
  private int longAction() {
    switch (this.mode) {
      case 0:
      case 1:
      case 2:
      case 5:
      case 6:
        return this.actorIndex;
      case 3:
      case 4:
        return this.findFirstAlive(true);
      default:
        return 0;
    }
  }

  /**
   * Returns the first living enemy (true) or hero (false). When none is alive it returns 0, the
   * same value as index 0.
   */
  private byte findFirstAlive(boolean var1) {
    int var2;
    if (var1) {
      for (var2 = 0; var2 < this.enemies.length; ++var2) {
        if (this.enemies[var2].hp > 0) {
          return (byte) var2;
        }
      }
    } else {
      for (var2 = 0; var2 < this.heroes.length; ++var2) {
        if (this.heroes[var2].hp > 0) {
          return (byte) var2;
        }
      }
    }

    return 0;
  }

  /**
   * currentSkill ends up as the shared GameWorld.skills entry, not the new Settings object, so
   * writing its fields changes the skill for every user. mode is taken from the skill's level
   * field.
   */
  public void loadSkill(int var1) {
    this.currentSkill = null;
    this.currentSkill = new Settings(this.game);
    this.currentSkill = GameWorld.skills[var1];
    this.mode = this.currentSkill.level;
  }

  /**
   * As with loadSkill, currentItem is the shared GameWorld.items entry, and mode comes from its
   * stat2 field.
   */
  private void loadItem(byte var1) {
    this.currentItem = null;
    this.currentItem = new ItemData(this.game);
    this.currentItem = GameWorld.items[var1];
    this.mode = this.currentItem.stat2;
  }

  /**
   * Whether the cursor may move onto slot var2. Group and self modes (0, 2, 4, 6) never move;
   * single modes need a living unit, or a downed hero for mode 5.
   */
  private boolean canSelect(byte var1, int var2) {
    switch (var1) {
      case 0:
      case actionAttack:
      case actionItem:
      case 6:
        return false;
      case 1:
        if (var2 >= 0 && var2 <= this.heroes.length - 1) {
          return this.heroes[var2].hp > 0;
        }
        return false;
      case 3:
        if (var2 >= 0 && var2 <= this.enemies.length - 1) {
          return this.enemies[var2].hp > 0;
        }
        return false;
      case 5:
        if (var2 >= 0 && var2 <= this.heroes.length - 1) {
          return this.heroes[var2].hp <= 0;
        }
        return false;
      default:
        return false;
    }
  }

  /**
   * Same checks as canSelect, except that modes 0, 2, 4 and 6 accept any cursor, since their
   * targets do not depend on it.
   */
  private boolean canTarget(byte var1, int var2) { // 目标选中环节
    switch (var1) {
      case 0:
      case actionAttack:
      case actionItem:
      case 6:
        return true;
      case 1:
        if (var2 >= 0 && var2 <= this.heroes.length - 1) {
          return this.heroes[var2].hp > 0;
        }
        return false;
      case 3:
        if (var2 >= 0 && var2 <= this.enemies.length - 1) {
          return this.enemies[var2].hp > 0;
        }
        return false;
      case 5:
        if (var2 >= 0 && var2 <= this.heroes.length - 1) {
          return this.heroes[var2].hp <= 0;
        }
        return false;
      default:
        return false;
    }
  }

  /**
   * Draws enemy hp bars, the actor cursor and markers for the current mode. Bars are 40 pixels
   * wide and filled to 40 * hp / maxHp: 30 of 120 hp fills 10.
   */
  private void drawTargetEffects(int var1) {
    for (int var2 = 0; var2 < this.enemies.length; ++var2) {
      if (this.enemies[var2].hp > 0) {
        SpriteDrawer.queueRectFill((byte) 1, this.enemies[var2].posX - 20, this.enemies[var2].posY + 2, 40, 3, true, 20, 15076904, this.enemies[var2].posY + 5);
        SpriteDrawer.queueRectFill((byte) 1, this.enemies[var2].posX - 20, this.enemies[var2].posY + 2, 40 * this.enemies[var2].hp / this.enemies[var2].maxHp, 3, true, 20, 1423104, this.enemies[var2].posY + 5);
      }
    }

    this.drawCursor(this.heroes[this.actorIndex].posX, this.heroes[this.actorIndex].posY);
    switch (var1) {
      case 0:
        this.ui.drawTitle(this.heroes[this.actorIndex].name);
        this.drawBar(this.heroes[this.actorIndex].posX - 30, this.heroes[this.actorIndex].posY - 25, true);
        break;
      case 1:
      case 5:
        this.ui.drawTitle(this.heroes[cursor].name);
        this.drawBar(this.heroes[cursor].posX - 30, this.heroes[cursor].posY - 25, true);
        break;
      case actionAttack:
        this.ui.drawTitle("我方全体");

        for (int var3 = 0; var3 < this.heroes.length; ++var3) {
          if (this.heroes[var3].hp > 0) {
            this.drawBar(this.heroes[var3].posX - 30, this.heroes[var3].posY - 25, true);
          }
        }
        break;
      case 3:
        this.ui.drawTitle(this.enemies[cursor].name + " " + this.enemies[cursor].level + "级");
        this.drawBar(this.enemies[cursor].posX + 30, this.enemies[cursor].posY - 25, false);
        break;
      case actionItem:
        this.ui.drawTitle("敌方全体");

        for (int var2 = 0; var2 < this.enemies.length; ++var2) {
          if (this.enemies[var2].hp > 0) {
            this.drawBar(this.enemies[var2].posX + 30, this.enemies[var2].posY - 25, false);
          }
        }
        break;
      case 6:
        this.ui.drawTitle("全部");

        for (int var3 = 0; var3 < this.enemies.length; ++var3) {
          if (this.enemies[var3].hp > 0) {
            this.drawBar(this.enemies[var3].posX + 30, this.enemies[var3].posY - 25, false);
          }
        }

        for (int var2 = 0; var2 < this.heroes.length; ++var2) {
          if (this.heroes[var2].hp > 0) {
            this.drawBar(this.heroes[var2].posX - 30, this.heroes[var2].posY - 25, true);
          }
        }
    }

  }

  /**
   * Builds actors from mode, targetIndex and the acting side. Single modes take one unit from the
   * actor's side (0, 1, 5) or the other side (3). Modes 2 and 4 take every living unit of a side
   * in index order, and mode 6 takes every unit, alive or not, heroes first.
   */
  public void selectTargets(int var1) {
    this.actors = null;
    switch (var1) {
      case 0:
      case 1:
      case 5:
        this.actors = new ShopItem[1];
        this.actors[0] = this.actorIndex < 10 ? this.heroes[this.targetIndex] : this.enemies[this.targetIndex];
        break;
      case actionAttack: {
        byte var3 = 0;
        this.actors = new ShopItem[this.countAlive(this.actorIndex < 10 ? this.heroes : this.enemies)];
        byte var2;
        if (this.actorIndex < 10) {
          var2 = 0;

          // var3 counts dead units already passed, so each search starts after the last pick. With
          // hero 1 down, slot 0 gets hero 0; the next search starts at 1, skips it (var3 = 1) and
          // gives slot 1 hero 2.
          for (var3 = 0; var2 < this.actors.length; ++var2) {
            for (int var4 = var2 + var3; var4 < this.heroes.length; ++var4) {
              if (this.heroes[var4].hp > 0) {
                this.actors[var2] = this.heroes[var4];
                break;
              }
              var3++;
            }
          }
        } else {
          var2 = 0;

          for (var3 = 0; var2 < this.actors.length; ++var2) {
            for (int var10 = var2 + var3; var10 < this.enemies.length; ++var10) {
              if (this.enemies[var10].hp > 0) {
                this.actors[var2] = this.enemies[var10];
                break;
              }
              var3++;
            }
          }
        }
        break;
      }
      case 3:
        this.actors = new ShopItem[1];
        this.actors[0] = this.actorIndex < 10 ? this.enemies[this.targetIndex] : this.heroes[this.targetIndex];
        break;
      case actionItem: {
        byte var2 = 0;
        this.actors = new ShopItem[this.countAlive(this.actorIndex < 10 ? this.enemies : this.heroes)];
        byte var3;
        if (this.actorIndex < 10) {
          var3 = 0;

          for (var2 = 0; var3 < this.actors.length; ++var3) {
            for (int var7 = var3 + var2; var7 < this.enemies.length; ++var7) {
              if (this.enemies[var7].hp > 0) {
                this.actors[var3] = this.enemies[var7];
                break;
              }
              var2++;
            }
          }
        } else {
          var3 = 0;

          for (var2 = 0; var3 < this.actors.length; ++var3) {
            for (int var11 = var3 + var2; var11 < this.heroes.length; ++var11) {
              if (this.heroes[var11].hp > 0) {
                this.actors[var3] = this.heroes[var11];
                break;
              }
              var2++;
            }
          }
        }
        break;
      }
      case 6:
        this.actors = new ShopItem[this.heroes.length + this.enemies.length];

        int var2;
        for (var2 = 0; var2 < this.heroes.length; ++var2) {
          this.actors[var2] = this.heroes[var2];
        }

        for (var2 = this.heroes.length; var2 < this.actors.length; ++var2) {
          this.actors[var2] = this.enemies[var2 - this.heroes.length];
        }
      default:
    }

  }

  /**
   * Counts units with hp above 0; selectTargets sizes the group target arrays with it.
   */
  byte countAlive(ShopItem[] var1) {
    byte var2 = 0;

    for (int var3 = 0; var3 < var1.length; ++var3) {
      if (var1[var3].hp > 0) {
        ++var2;
      }
    }

    return var2;
  }

  private void drawIntro() {
    if (battleEnded) {
      return;
    }
    this.ui.drawTitle("战斗即将开始！");
  }

  /**
   * Hero-turn display. With autoMode on it attacks at once from the draw path; otherwise it shows
   * the actor's cursor and title and slides the command formation in by animOffsets.
   */
  private void animateAttack() {
    if (autoMode) {
      this.performAttack();
    } else {
      this.drawCursor(this.heroes[this.actorIndex].posX, this.heroes[this.actorIndex].posY);

      this.ui.drawTitle(this.heroes[this.actorIndex].name + "行动中");
      if (++this.animStep > this.animOffsets.length - 1) {
        this.animStep = (byte) (this.animOffsets.length - 1);
      }
      this.drawFormation(Camera.viewX - 40 + this.animOffsets[this.animStep], Camera.viewY - 50);
    }
  }

  private void drawTargetRange(int a, int b) {
    for (int var3 = 0; var3 < heroes.length; ++var3) {
      if (isHeroActive(var3))

      {
        this.ui.drawPartyEntry(heroes[var3], a, b, var3, 620);
      }
    }
  }

  /**
   * True only for the hero whose turn it is, outside the intro. actorIndex 10, the first enemy,
   * passes the first test but never equals a hero index, so every enemy turn returns false.
   */
  boolean isHeroActive(int var3) {
    if (phase == 0 || this.actorIndex > 10) {
      return false;
    }
    // 角色选中画圈
    if (this.actorIndex == var3) {
      return true;
    }
    return false;
  }

  /**
   * Shows three of five menu entries as a ring: var4[cursor] lists the top, middle and bottom
   * entries. A scroll runs four ticks of scrollTable offsets, then moves cursor and stops; for
   * example, cursor 0 scrolled down becomes 4 and shows entries 4, 0 and 1.
   */
  private void drawFormation(int a, int b) {
    byte[][] var4 = new byte[][] {
        new byte[] { 0, 1, 2 },
        new byte[] { 1, 2, 3 },
        new byte[] { 2, 3, 4 },
        new byte[] { 3, 4, 0 },
        new byte[] { 4, 0, 1 }
    };

    if (this.scrollDir == 1) {
      if (++this.scrollTick > 4) {
        this.scrollTick = 0;
        this.cursor = this.cursor == 0 ? 4 : this.cursor - 1;
        this.scrollDir = 0;
      }
      // 开始动态角色
      this.game.drawNpcPortrait(a + 140, b + 115 - 20 + this.scrollTable[this.scrollTick][0],
          this.scrollTick > 2 ? 0 : 1, var4[this.cursor][0], 5000);
      this.game.drawNpcPortrait(a + 140, b + 115 + this.scrollTable[this.scrollTick][1],
          this.scrollTick > 2 ? 1 : 0,
          var4[this.cursor][1], 5000);
      this.game.drawNpcPortrait(a + 140, b + 115 + 20 + this.scrollTable[this.scrollTick][2], 1, var4[this.cursor][2],
          5000);
    } else if (this.scrollDir == -1) {
      if (++this.scrollTick > 4) {
        this.scrollTick = 0;
        this.cursor = this.cursor == 4 ? 0 : this.cursor + 1;
        this.scrollDir = 0;
      }

      this.game.drawNpcPortrait(a + 140, b + 115 - 20 - this.scrollTable[this.scrollTick][2], 1, var4[this.cursor][0],
          5000);
      this.game.drawNpcPortrait(a + 140, b + 115 - this.scrollTable[this.scrollTick][1],
          this.scrollTick > 2 ? 1 : 0,
          var4[this.cursor][1], 5000);
      this.game.drawNpcPortrait(a + 140, b + 115 + 20 - this.scrollTable[this.scrollTick][0],
          this.scrollTick > 2 ? 0 : 1,
          var4[this.cursor][2], 5000);
    } else {
      this.game.drawNpcPortrait(a + 140, b + 115 - 20, 1, var4[this.cursor][0], 5000);
      this.game.drawNpcPortrait(a + 140, b + 115, 0, var4[this.cursor][1], 5000);
      this.game.drawNpcPortrait(a + 140, b + 115 + 20, 1, var4[this.cursor][2], 5000);
    }
    if (!canFlee) {
    }
  }

  // 每个角色的选中光标
  public void drawCursor(int var1, int var2) {
    // Cycles four 34-pixel frames by tickCount.
    byte[] var4 = new byte[] { 0, 1, 2, 3 };
    SpriteDrawer.queueImageRegion(37, var1 - 17, var2 + 10, 34 * var4[GameCanvas.tickCount % var4.length],
        0, 34, 20, 36, (byte) 0, 31);
  }

  public void drawBar(int var1, int var2, boolean var3) {
    // Eight-tick pattern over three 16-pixel frames; heroes pass transform 1 and enemies 0.
    byte[] var4 = new byte[] { 0, 0, 1, 1, 2, 2, 1, 1 };
    SpriteDrawer.queueImageRegion(36, var1 - 8, var2 + 9, 16 * var4[GameCanvas.tickCount % var4.length], 0, 16, 13, 36,
        var3 ? (byte) 1 : (byte) 0, 999);
  }

  /**
   * Sums the exp of enemies whose level plus 5 exceeds the lowest hero level. With the lowest hero
   * at 10, an enemy of level 6 counts (11 > 10) and one of level 5 does not.
   */
  private short pendingExpGain() {
    short total = 0;
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].level + 5 > this.minHeroLevel()) {
        total += enemies[i].exp;
      }
    }
    return total;
  }

  private short minHeroLevel() {
    // Starts at 82, so an empty party yields 82.
    short minLevel = 82;
    for (int i = 0; i < heroes.length; i++) {
      if (heroes[i].level < minLevel) {
        minLevel = heroes[i].level;
      }
    }
    return minLevel;
  }

  /**
   * Adds each enemy's own spiritCost field, not the class constant of the same name.
   */
  private short sumEnemyValue() {
    short total = 0;
    for (int i = 0; i < enemies.length; i++) {
      total += enemies[i].spiritCost;
    }
    return total;
  }

  private boolean allHeroesDown() {
    for (int i = 0; i < heroes.length; i++) {
      if (heroes[i].hp > 0) {
        return false;
      }
    }
    return true;
  }

  private boolean allEnemiesDown() {
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].hp > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when every living unit has acted, and each true result also counts a new round in
   * turnCount.
   */
  private boolean allUnitsReady() {
    for (int i = 0; i < heroes.length; i++) {
      if (heroes[i].acted || heroes[i].hp <= 0) {
        continue;
      } else {
        return false;
      }
    }

    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i].acted || enemies[i].hp <= 0) {
        continue;
      } else {
        return false;
      }
    }
    ++this.turnCount;
    return true;
  }

  private void clearReadyFlags() {
    for (int i = 0; i < heroes.length; i++) {
      heroes[i].acted = false;
    }

    for (int i = 0; i < enemies.length; i++) {
      enemies[i].acted = false;
    }
  }

  /**
   * Retries random indexes until one holds a living enemy; a living enemy must exist or this never
   * returns.
   */
  public byte pickRandomEnemy() {
    byte var1 = (byte) this.game.randomUpTo(this.enemies.length - 1);
    while (this.enemies[var1].hp <= 0) {
      var1 = (byte) this.game.randomUpTo(this.enemies.length - 1);
    }
    return var1;
  }

  /**
   * Enemy target choice by mode: 0 the enemy itself, 1 a random living enemy, 3 a random living
   * hero, and 0 for the group modes, whose targets selectTargets builds without it.
   */
  private byte chooseTarget(byte var1) {
    byte var2 = 0;
    switch (var1) {
      case 0:
        var2 = (byte) (this.actorIndex - 10);
        break;
      case 1:
        var2 = (byte) this.game.randomUpTo(this.enemies.length - 1);
        while (this.enemies[var2].hp <= 0) {
          var2 = (byte) this.game.randomUpTo(this.enemies.length - 1);
        }
        break;
      case actionAttack:
      case actionItem:
      case 6:
        var2 = 0;
        break;
      case 3: {
        var2 = (byte) this.game.randomUpTo(this.heroes.length - 1);
        while (this.heroes[var2].hp <= 0) {
          var2 = (byte) this.game.randomUpTo(this.heroes.length - 1);
        }
      }
    }
    return var2;
  }

  /**
   * Picks the highest priority among living units that have not acted. Ties keep the earlier unit,
   * so heroes win ties with enemies. Enemies are returned as index + 10, and 0 is returned when
   * nobody qualifies.
   */
  public byte pickNextActor() {
    byte target = 0;
    int max = -1;

    for (int i = 0; i < this.heroes.length; ++i) {
      if (!this.heroes[i].acted && this.heroes[i].hp > 0 && this.actorPriority(this.heroes[i]) > max) {
        max = this.actorPriority(this.heroes[i]);
        target = (byte) i;
      }
    }

    for (int i = 0; i < this.enemies.length; ++i) {
      if (!this.enemies[i].acted && this.enemies[i].hp > 0 && this.actorPriority(this.enemies[i]) > max) {
        max = this.actorPriority(this.enemies[i]);
        target = (byte) (i + 10);
      }
    }
    Camera.setView(0, 0);
    return target;
  }

  private int actorPriority(ShopItem var1) {
    return var1.priority;
  }

  void showMessageIf(int a, int b, int c, int d, String e, String f) {
    // Opens a scripted screen during the intro phase when stepCounter equals a.
    if (this.phase == 0 && this.stepCounter == a) {

      frame = 0;
      GameCanvas.initScreen(b, d, e, f, true);
      return;
    }
  }

  void showMessageIfLevel(int a, int b, int c, int d, int e, String f, String g) {
    // Opens a scripted screen when both the round and the script step match.
    if (this.turnCount == a && this.stepCounter == b) {
      GameCanvas.initScreen(c, e, f, g, true);
      return;
    }
  }

  /**
   * Scripted defeat: at turn a and step b it sets battleResult 2 and leaves through scene 15.
   */
  void triggerDefeat(int a, int b) {
    if (this.turnCount == a && this.stepCounter == b) {
      this.battleResult = 2;
      GameCanvas.setScene((byte) 15);
    }

  }

  /**
   * Scripted action: at step a it loads skill b with d as the only target, rolls with attacker c,
   * and moves stepCounter on so that continueAction can animate it at the next step.
   */
  void startCounterAttack(int a, int b, ShopItem c, ShopItem d) {
    if (this.stepCounter == a) {
      this.loadSkill(b);
      this.actors = new ShopItem[1];
      this.actors[0] = d;
      this.prepareTargets(c);
      frame = 0;
      this.stepCounter++;
    }
  }

  // 执行攻击动画
  void continueAction(int a, ShopItem b) {
    // Runs executeAction for b on each call at step a. endTurn sets needRedraw when the action
    // finishes, and that moves stepCounter on.
    if (this.stepCounter == a) {
      this.executeAction(b);
      if (this.needRedraw) {
        ++this.stepCounter;
      }
    }
  }

  public void flushCommand() {
    if (pendingPhase == -1) {
      return;
    }
    byte var1 = pendingPhase;
  }

}
