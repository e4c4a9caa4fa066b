/*
 * Drives every screen of the game from one Canvas: each paint call bumps the shared frame counter,
 * runs shared per-frame work, then switches on the static state byte to pick one drawing routine,
 * and always ends with flushLayers. Most routines draw through Painter with a layer number and
 * place panels relative to the Viewport origin on a fixed 360 by 360 area. Timed screens count
 * frames in cursor2 and move on by calling setState or keyPressed(KEY_NUM0) themselves. The hero
 * and skill screens share instance fields: defense holds the highlighted skill index, experience
 * and clicked receive results, and isActive triggers a one-shot effect that the applying method
 * clears. The save screen shares archiveIndex, isMuted and calendarField with the save dialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends Canvas {
    /**
     * Set on the Graphics at the start of every paint; fontHeight, taken from it, shifts skill
     * text down by half a line so rows line up with the cursor.
     */
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = smallFont.getHeight();
    protected static final byte ROW_TOP = 5;
    protected static final byte MODE_ARMOR = 14;
    protected static final byte COL_LEFT = 21;
    protected static final byte COL_MID = 25;
    protected static final byte COL_RIGHT = 50;
    protected static final byte LINE_SPACING = 35;
    protected static final byte SLOT_WIDTH = 95;
    protected static final byte SLOT_HEIGHT = 40;
    protected static final byte ICON_SIZE = 67;

    /**
     * Selects what paint draws; it starts at -2 so the first frame shows the black splash image,
     * and a value with no case draws nothing beyond the shared per-frame work.
     */
    static byte state = -2;
    /**
     * Frame counter for timed screens: the splash states and the ending screen increment it once
     * per frame and move on when it reaches their limit.
     */
    static int cursor2 = 0;
    /**
     * Incremented once per paint; animTick / 2 % 3 cycles the arrow frames 0, 1, 2 every two
     * frames, and animTick % 3 == 0 makes text blink one frame in three.
     */
    public static int animTick = 0;
    static Scene configRef;
    static GameData game;

    Menu menu = new Menu();
    byte[] byteBuf;

    byte itemCount;
    byte actionFlag;
    byte[][] buyList;
    byte[][] archiveBuffer;
    byte buyCount;
    /**
     * Party index of the single member that a target-type-1 skill is applied to in drawSlotCell.
     */
    byte attackPower;
    /**
     * When true, the next drawSlotCell applies the selected skill; applyEffect and applyItem set
     * it back to false so the effect runs once per activation.
     */
    boolean isActive;
    /**
     * Index into the current hero's skillIds of the highlighted skill; its page starts at defense
     * / step * step and its row is defense % step.
     */
    byte defense;
    /**
     * Receives the hero's skill count from drawSkillList, or 0 when the hero has no skills.
     */
    byte experience;
    /**
     * Receives whether the highlighted skill can be used, as game.canUse reports it; false when
     * the hero has no skills.
     */
    boolean clicked;
    /**
     * Highlighted save slot, from 0 to ARCHIVE_COUNT - 1; the selection frame is drawn 160 pixels
     * lower per slot.
     */
    byte archiveIndex;
    /**
     * While true the archive screen draws the save dialog every frame; drawSaveDialog clears it
     * when updateSave reports completion.
     */
    boolean isMuted;
    /**
     * Fifteen streaks, each holding x, y and length in its first three entries; filled by
     * initStars, which must run before updateStars.
     */
    short[][] star;
    /**
     * Frame counter for the starfield sprite, running from 0 to 70 before it wraps.
     */
    short selectedOption;
    static boolean starfieldActive = false;
    int x;
    String caption;
    /**
     * In state 7 a true value switches to the pause state 9, and state 9 sets it back to false.
     */
    static byte subState;
    static int animTick2;
    public static boolean busy;
    boolean hasExit;
    /**
     * Three 16 by 16 source rectangles side by side in one image, passed to every nine-patch panel
     * drawn here.
     */
    static byte[][] panelRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    static byte ARCHIVE_COUNT = 2;
    /**
     * Per slot: month, day, hour and minute; a day of 0 marks the slot as empty on the archive
     * screen.
     */
    static byte[][] archiveDates = new byte[ARCHIVE_COUNT][4];
    /**
     * Per slot, the hero ids shown as badges; archiveCounts holds one number per badge at the same
     * index.
     */
    static byte[][] archiveUnits = new byte[ARCHIVE_COUNT][];
    static byte[][] archiveCounts = new byte[ARCHIVE_COUNT][];
    /**
     * Save progress from 0 to 8; the red bar is 80 * calendarField / 8 pixels wide, so 4 gives 40
     * of 80.
     */
    byte calendarField;

    /**
     * Applies an action to a hero according to action.type: 0 restores hp, mp and energy by
     * amounts from game.calcAmount and applies a status, 1 teaches a skill and queues a message
     * naming it, and 3 raises the maximum stats. Other types change nothing except the clamping
     * that follows.
     */
    public void applyEffect(Hero hero, Action action) {
        switch (action.type) {
            case 0: {
                hero.hp += game.calcAmount(action.hpBase, hero.maxHp, action.arg);
                hero.mp += game.calcAmount(action.mpBase, hero.maxMp, action.mpArg);
                // energy is a byte, so the sum is limited to 100 before it is cast back.
                hero.energy = (byte) Math.min(hero.energy + game.calcAmount(action.energyBase, 100, action.energyArg), 100);
                game.applyStatus(action.status, hero);
                break;
            }
            case 1: {
                GameData.learnSkill(hero, action.arg);
                setMenuItems(new String[] { hero.name + "学会" + GameData.skills[action.arg].name });
                break;
            }
            case 3: {
                hero.maxHp += action.maxHpBonus;
                hero.maxMp += action.maxMpBonus;
                hero.attack += action.attackBonus;
                hero.defense += action.defenseBonus;
                // The caps are 9999 for max hp and mp and 999 for attack and defense.
                if (hero.maxHp > 9999) {
                    hero.maxHp = 9999;
                }
                if (hero.maxMp > 9999) {
                    hero.maxMp = 9999;
                }
                if (hero.attack > 999) {
                    hero.attack = 999;
                }
                if (hero.defense > 999) {
                    hero.defense = 999;
                }
                break;
            }
            default:
                break;
        }
        // Runs for every action type, so hp and mp never end above their maximums and energy never
        // above 100; for example energy 90 plus 30 becomes 100.
        hero.hp = Math.min(hero.hp, hero.maxHp);
        hero.mp = Math.min(hero.mp, hero.maxMp);
        hero.energy = (byte) Math.min(hero.energy, 100);
        isActive = false;
    }

    /**
     * Draws the selected hero's card, skill list and stats. dx 60 centers the 240-pixel-wide panel
     * on the 360-pixel screen, since (360 - 240) / 2 is 60.
     */
    void drawUnitInfo(Hero hero, int x, int y, int layer) {
        int dx = 60;
        int dy = 20;
        resetScreen();
        Painter.drawImage(206, x + dx, y + dy, 20, (byte) 0, layer + 1);
        drawCard(x + dx + 53, y + dy + 12, hero, layer + 2);
        drawSkillList(hero, x + dx, y + dy, layer + 5, false);

        // The right arrow appears only when a member follows the selected one, the left one only
        // when one precedes it; the source x of 11 * (animTick / 2 % 3) steps through frames at 0,
        // 11 and 22.
        if (GameData.selectedMember < GameData.party.length - 1) {
            Painter.drawRegion(141, x + dx + 240 - 16, y + dy + 60, 11 * (animTick / 2 % 3), 0, 11,
                    11, 20, (byte) 1, layer + 1);
        }
        if (GameData.selectedMember > 0) {
            Painter.drawRegion(141, x + dx + 5, y + dy + 60, 11 * (animTick / 2 % 3), 0, 11, 11,
                    20, (byte) 0, layer + 1);
        }
         // Four stat labels cut from one image at rows 0, 13, 26 and 39, in two columns and two
         // rows 17 pixels apart; the numbers below fill the same grid.
         Painter.drawRegion(96, x + dx + 50-20, y + dy + 100, 0, 0, 25, 13, 20, (byte) 0,
         layer + 1);
         Painter.drawRegion(96, x + dx + 130, y + dy + 100, 0, 13, 25, 13, 20,
         (byte) 0, layer + 1);
         Painter.drawRegion(96, x + dx + 50-20, y + dy + 100 + 17, 0, 26, 25, 13,
         20, (byte) 0, layer + 1);
         Painter.drawRegion(96, x + dx + 130, y + dy + 100 + 17, 0, 39, 25, 13,
         20, (byte) 0, layer + 1);
         Painter.drawNumber(hero.attack, 235, 0, x + dx + 112-20, y + dy + 100 + 12, 6, 7, 0, 1,
         layer + 1);
         Painter.drawNumber(hero.defense, 235, 0, x + dx + 112-20, y + dy + 100 + 29, 6, 7, 0, 1, layer
         + 1);
         Painter.drawNumber(hero.speed, 235, 0, x + dx + 190, y + dy + 100 + 12, 6, 7, 0, 1, layer +
         1);
         Painter.drawNumber(hero.evasion, 235, 0, x + dx + 190, y + dy + 100 + 29, 6, 7, 0, 1, layer + 1);

        paintPageArrows(0, 1, true);

    }

    /**
     * Draws a vertical scroll track with a knob whose top sits at y + span * (height - 13) /
     * count, so span 0 puts it at the top and span equal to count at the bottom. For height 60,
     * count 9 and span 4, the knob sits 4 * 47 / 9 = 20 pixels down.
     */
    void drawMeter(int x, int y, int value, int height, int span, int count, int extra1, int extra2, int layer) {
        int barWidth = 13;
        int trackColor = 2514780;
        // With count at zero or below the division is skipped and the knob stays at the top of the
        // track.
        if (count > 0) {
            Painter.drawRect((byte) 1, x, y, 4, height, true, 20, trackColor, layer);
            Painter.drawRect((byte) 1, x, y, 4, height, false, 20, 13630, layer);
            Painter.drawRegion(221, x - 3, y + span * (height - barWidth) / count, 0, 0, 9, 13, 20, (byte) 0, layer + 1);
        } else {
            Painter.drawRect((byte) 1, x, y, 4, height, true, 20, trackColor, layer);
            Painter.drawRect((byte) 1, x, y, 4, height, false, 20, 13630, layer);
            Painter.drawRegion(221, x - 3, y, 0, 0, 9, 13, 20, (byte) 0, layer + 1);
        }

    }

    /**
     * Draws one page of the hero's skills with the highlighted one marked, plus its description.
     * In the default layout a page holds four names and the description wraps at six characters;
     * in the alternate layout a page holds three names, a scroll meter is added, and the
     * description wraps at nine.
     */
    void drawSkillList(Hero hero, int x, int y, int layer, boolean focus) {
        experience = 0;
        // A hero without skills draws nothing and leaves clicked false and experience 0.
        if (hero.skillIds == null) {
            clicked = false;
            return;
        }
        clicked = game.canUse(hero, GameData.skills[hero.skillIds[defense]], focus);
        experience = (byte) hero.skillIds.length;
        // Two layouts: four entries per page below the card, or three entries with a scroll meter
        if (!GameData.altLayout) {
            int step = 4;
            // The page starts at the multiple of step at or below defense: with defense 6 and step
            // 4, entries 4 to 7 are drawn, or fewer if the list ends first, and the cursor goes to
            // row 6 % 4 = 2, 44 pixels below the first row.
            for (int i = defense / step * step; i < Math.min(hero.skillIds.length, defense / step * step + step); i++) {
                Painter.drawOutlinedText((byte) 4, GameData.skills[hero.skillIds[i]].name, x + 6, y + 194 + fontHeight
                        / 2 + (i - defense / step * step) * 22, 36, 0,
                        game.canUse(hero, GameData.skills[hero.skillIds[i]], focus) ? 16763905
                                : 16763905, layer + 1);

            }
            game.ui.drawCursor(x + 110, y + 190 + 22 * (defense % step), false);
            String[] lines = splitText(GameData.skills[hero.skillIds[defense]].description, 6);
            for (int i = 0; i < lines.length; i++) {
                Painter.drawText((byte) 4, lines[i], x + 125, y + 195 + fontHeight / 2 + i * 20, 36, 0,
                        layer);
            }
            return;
        }

        experience = (byte) hero.skillIds.length;
        int step = 3;
        for (int i = defense / step * step; i < Math.min(hero.skillIds.length, defense / step * step + step); i++) {
            // In this layout skills that canUse rejects are drawn in a different color from usable
            // ones.
            Painter.drawOutlinedText((byte) 4, GameData.skills[hero.skillIds[i]].name, x + 20, y + 45 + fontHeight
                    / 2 + (i - defense / step * step) * 22, 36, 0,
                    game.canUse(hero, GameData.skills[hero.skillIds[i]], focus) ? 16763905
                            : 16711680, layer + 1);

        }
        // count is the last skill index, so the knob reaches the bottom of the track exactly when
        // the last skill is highlighted; a single skill gives count 0 and a fixed knob.
        drawMeter(x + 155 + 15, y + 38, 20, 60, defense, hero.skillIds.length - 1,
                10062, 7970047, layer + 1);
        game.ui.drawCursor(x + 140, y + 42 + 22 * (defense % step), false);
        String[] lines = splitText(GameData.skills[hero.skillIds[defense]].description, 9);
        for (int i = 0; i < lines.length; i++) {
            Painter.drawText((byte) 4, lines[i], x + 10, y + 140 + fontHeight / 2 + i * 20, 36, 0,
                    layer);
        }

    }

    /**
     * Draws the party list for the skill's target type every frame, and while isActive is set
     * applies the skill once: type 1 heals the member at attackPower, type 2 heals every party
     * member, and the selected member then uses the skill through game.useSkill.
     */
    private void drawSlotCell(int x, int y, Skill skill, int layer) {
        byte kind = skill.targetType;
        drawMemberList(x, y, kind, layer);
        if (isActive) {
            if (kind == 1) {
                applyItem(GameData.heroes[GameData.party[attackPower]], skill);
            } else if (kind == 2) {
                for (int i = 0; i < GameData.party.length; i++) {
                    applyItem(GameData.heroes[GameData.party[i]], skill);
                }
            }
            game.useSkill(GameData.heroes[GameData.party[GameData.selectedMember]], skill);
            isActive = false;
        }
    }

    /**
     * Adds game.calcAmount(values[0], maxHp, 0) to hp; unlike applyEffect this method does not cap
     * hp at maxHp.
     */
    void applyItem(Hero hero, Skill skill) {
        hero.hp += game.calcAmount(skill.values[0], hero.maxHp, 0);
        isActive = false;
    }

    /**
     * Cuts text into fixed-width chunks; the line count is the length divided by width, rounded
     * up, so 13 characters at width 6 give chunks 0-6, 6-12 and 12-13, and an empty string gives
     * an empty array.
     */
    public static String[] splitText(String text, int width) {
        byte count = (byte) (text.length() / width + (text.length() % width == 0 ? 0 : 1));
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            lines[i] = text.substring(i * width,
                    Math.min(i * width + width, text.length()));
        }

        return lines;
    }

    /**
     * Covers the fixed 360 by 360 area starting at the Graphics origin.
     */
    public void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 360, 360);
    }

    /**
     * Draws both save slots as panels stacked 160 pixels apart, each showing hero badges 75 pixels
     * apart with a number under each and the save time, or an empty label when the day byte is 0.
     * The selection frame follows archiveIndex, and the saving dialog is drawn above it while
     * isMuted is set.
     */
    public void drawArchiveScreen(int x, int y, int layer) {
        int dx = 60;
        int dy = 20;
        Painter.drawRect((byte) 1, x, y, 360, 360, true, 20, 0, layer);
        for (int i = 0; i < ARCHIVE_COUNT; i++) {
            drawNinePatch((short) 216, panelRects, x + dx, y + dy + i * 160, 240, 145,
                    15062383, layer, false);
            if (archiveDates[i][1] != 0) {
                for (int j = 0; j < archiveUnits[i].length; j++) {
                    drawBadge(x + dx + 8 + j * 75, y + dy + 10 + i * 160, GameData.heroes[archiveUnits[i][j]],
                            layer);
                    Painter.drawRegion(227, x + dx + 20 + j * 75, y + dy + 102 + i * 160,
                            0, 39, 26, 13, 20, (byte) 0, layer);
                    Painter.drawNumber(archiveCounts[i][j],
                            232, 0, x + dx + 57 + j * 75, y + dy + 114 + i * 160,
                            8, 10, 1, 1, layer);
                }
                Painter.drawOutlinedText((byte) 4, archiveDates[i][0] + "月" + archiveDates[i][1] + "日"
                        + archiveDates[i][2] + "时" + archiveDates[i][3] + "分", x + dx + 18,
                        y + dy + 139 + i * 160, 36, 14654, 16760832, layer);
            } else
                Painter.drawOutlinedText((byte) 4, "存档" + i + "： 空", x + dx + 12, y + dy + 32 + i * 160, 36, 14654, 16760832, layer);
        }
        drawCornerFrame(x + dx + 3, y + 3 + dy + 160 * (archiveIndex), 234, 160-21, layer, true);
        if (isMuted) {
            drawSaveDialog(x, y, layer + 1);
        }

        paintPageArrows(0, 1, false);
    }

    /**
     * Shows the saving progress and calls updateSave for the highlighted slot once per frame while
     * visible; when that call returns true the progress resets to 0 and isMuted is cleared, so the
     * dialog stops appearing.
     */
    void drawSaveDialog(int x, int y, int layer) {
        int dx = 130;
        int dy = 160;
        drawNinePatchStatic((short) 217, panelRects, x + dx, y + dy, 100, 40,
                15062383, layer, false);
        Painter.drawText((byte) 4, "保存中", x + dx + 50, y + dy + 14, 33, 0xFFFFFF,
                layer);
        Painter.drawRect((byte) 1, x + dx + 10, y + dy + 34 - 6, 80 * calendarField / 8, 3, true,
                20, 0xff0000, layer);
        Painter.drawRect((byte) 1, x + dx + 10, y + dy + 34 - 6, 80, 3, false, 20,
                0, layer);
        if (updateSave(archiveIndex)) {
            calendarField = 0;
            isMuted = false;
        }
    }

    /**
     * Shows three closing lines at the origin, then after 30 frames of cursor2 switches to state
     * 21.
     */
    private void drawEndingScreen() {
        Viewport.moveTo(0, 0);
        game.drawBackdrop(0, 0);
        String[] lines = { "辛苦了", "敬请期待下一部", "感谢使用！", };
        for (int i = 0; i < lines.length; i++) {
            Painter.drawText((byte) 4, lines[i], 180, 150 + i * 20, 33, 0xFFFFFF,
                    20);
        }
        if (++cursor2 >= 30)
            setState((byte) 21);

    }

    private void drawBackground(Graphics graphics) {
        fillScreen(graphics, 0);
    }

    /**
     * Draws the startup screens: -3 is a white fill, -2 shows an image for 19 frames, -20 loads
     * game data behind a loading text, and -1 shows another image for 29 frames. Each timed screen
     * ends by calling keyPressed(KEY_NUM0), just as a key press of 0 would.
     */
    private void drawSplashState(Graphics graphics, int id) {
        switch (id) {
            case -3:
                fillScreen(graphics, 0xffffff);
                break;
            case -2:
                fillScreen(graphics, 0x000000);
                if (++cursor2 < 20) {
                    graphics.drawImage(Painter.getImage(205), 180, 180,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else
                    keyPressed(KEY_NUM0);
                break;
            case -20:
                // These checks read cursor2 before this frame's increment, so the static tables
                // are built one frame earlier than the resources and save slots are loaded, and
                // each step runs only once while cursor2 keeps rising.
                if (cursor2 == 1) {
                    game.initData();
                    game.initItems();
                    game.initUnits();
                    game.initSkills();
                    game.initEnemies();
                    game.initShops();
                    GameData.loadStatics();
                    configRef = new Scene();
                }
                if (cursor2 == 2) {// 初始化游戏
                    loadResources();
                    // Both save slots are read at startup so the archive screen can show their
                    // contents.
                    loadGame(0, false);
                    loadGame(1, false);
                    startGame();
                }
                if (++cursor2 < 15) {
                    fillScreen(graphics, 0x000000);
                    Painter.drawText((byte) 4, "加载中", 180, 180, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 10);

                } else
                    keyPressed(KEY_NUM0);
                break;
            case -1:
                if (++cursor2 < 30) {
                    fillScreen(graphics, 0x000000);
                    graphics.drawImage(Painter.getImage(46), 180, 180,
                            Graphics.HCENTER | Graphics.VCENTER);

                } else
                    keyPressed(KEY_NUM0);
                break;
            default:
                break;
        }

    }

    /**
     * Places fifteen streaks at random inside the current viewport with lengths drawn from 20 to
     * 100.
     */
    void initStars() {
        star = new short[15][4];
        for (int i = 0; i < star.length; i++) {
            star[i][0] = (short) GameData.randomInt(
                    Viewport.x, Viewport.x + 360);
            star[i][1] = (short) GameData.randomInt(
                    Viewport.y, Viewport.y + 360);
            star[i][2] = (short) GameData.randomInt(20, 100);
        }
    }

    /**
     * Draws one starfield frame: a black cover at layer 999, streaks above it at layer 9999, and a
     * sprite between them at 9998. Each streak rises 80 pixels per frame; once it is more than 100
     * pixels above the view it gets a new x, a y from 360 to 540 below the view top, and a new
     * length.
     */
    void updateStars() {
        Painter.drawRect((byte) 1, Viewport.x, Viewport.y, 360, 360,
                true, 20, 0, 999);
        for (int i = 0; i < star.length; i++) {
            star[i][1] -= 80;
            // Stars that scrolled off the top come back below the screen
            if (star[i][1] < Viewport.y - 100) {
                star[i][0] = (short) GameData.randomInt(
                        Viewport.x,
                        Viewport.x + 360);
                star[i][1] = (short) GameData.randomInt(
                        Viewport.y + 360,
                        Viewport.y + 720 - 180);
                star[i][2] = (short) GameData.randomInt(20, 100);

            }
            Painter.drawRect((byte) 1, star[i][0], star[i][1], 1, star[i][2], true,
                    20, 0x555555, 9999);
        }

        // The sprite moves down 20 pixels per frame up to 160 over frames 0 to 8, holds there
        // through frame 40, then descends again; at selectedOption 50 it sits 160 + 10 * 20 = 360
        // pixels down, the bottom edge.
        if (selectedOption <= 8)
            Painter.drawSprite((short) 162, Viewport.x + 180, Viewport.y
                    + selectedOption * 20, ItemTable.sprites[0], ItemTable.frames[0][19], false, 9998);
        else if (selectedOption <= 40) {
            Painter.drawSprite((short) 162, Viewport.x + 180,
                    Viewport.y + 20 * 8, ItemTable.sprites[0],
                    ItemTable.frames[0][19], false, 9998);

        } else {
            Painter.drawSprite((short) 162, Viewport.x + 180,
                    Viewport.y + 20 * 8 + (selectedOption - 40) * 20,
                    ItemTable.sprites[0], ItemTable.frames[0][19], false,
                    9998);
        }
        selectedOption++;

        // After frame 70 the counter wraps and starfieldActive is cleared, which ends the effect.
        if (selectedOption > 70) {
            selectedOption = 0;
            starfieldActive = false;
        }

    }

    /**
     * Runs once per frame: it advances animTick, sets the font, refreshes the menu while busy,
     * paints Overlay and ticks the game before the state-specific drawing, and calls flushLayers
     * last for every state.
     */
    protected void paint(Graphics graphics) {
        animTick++;
        graphics.setFont(smallFont);
        if (busy) {
            refreshMenu();
        }
        Overlay.paint(graphics);
        game.tick();
        switch (state) {
            case -20:
            case -3:
            case -2:
            case -1:
                drawSplashState(graphics, state);
                break;
            case 0:
                fillScreen(graphics, 0x000000);
                drawBackground(graphics);
                break;
            case 1:
                fillScreen(graphics, 0x000000);
                paintMainMenu(graphics);
                break;
            case 2:
                fillScreen(graphics, 0x000000);
                drawTitleScreen(graphics);
                break;
            case 3:
                drawTab(Viewport.x, Viewport.y, 1);
                break;
            case 4:
                drawMessage2(Viewport.x, Viewport.y);
                break;
            case 5:
                paintSoundPage(Viewport.x, Viewport.y);
                break;
            case 6:
                paintHelpPage(Viewport.x, Viewport.y);
                break;
            case 7:
                game.update();
                game.paintScene(graphics);
                // The play state moves to pause once hasExit is set, after this frame's scene has
                // been painted.
                if (hasExit) {
                    state = 9;
                }
                break;
            case 8:
                fillScreen(graphics, 0);
                drawGameOver(Viewport.x, Viewport.y);
                break;
            case 9:
                // The pause text is red on one frame in three and white otherwise.
                graphics.setColor(animTick % 3 == 0 ? 0xff0000: 0xffffff );
                graphics.drawString("暂 停",
                        180, 180, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("按右键返回",
                        180, 203, Graphics.TOP | Graphics.HCENTER);
                hasExit = false;
                break;
            case 10:
                // State 10 updates animations before painting the scene, while state 14 paints
                // first and updates after.
                game.updateAnimations();
                game.paintScene(graphics);
                paintTextPage(Viewport.x, Viewport.y, 5000);
                break;
            case 11:
            // States 11 and 66 show the same archive screen.
            case 66:
                drawArchiveScreen(Viewport.x, Viewport.y,
                        10);
                break;
            case 12:
                drawMenuPage(graphics);
                break;
            case 14: {
                game.paintScene(graphics);
                game.updateAnimations();
                fadeIn(graphics);
                break;
            }
            case 15: {
                paintIntroCircles(graphics);
                break;
            }
            case 16:
                checkAllUnlocked(graphics);
                game.paintScene(graphics);
                break;
            case 18:
                fillScreen(graphics, 0x000000);
                drawEndingScreen();
                break;
            case 19:
                fillScreen(graphics, 0x000000);
                drawNotice(Viewport.x, Viewport.y);
                break;
            case 21:
                fillScreen(graphics, 0x000000);
                aboutOrMenu(Viewport.x, Viewport.y);
                break;
            case 22:
                game.ui.step();
                game.ui.draw();
                break;
            case 23:
                game.paintScene(graphics);
                paintCountdown();
                break;
            case 24:
                game.ui.draw();
                paintTextPage(Viewport.x,
                        Viewport.y, 5000);
                break;
            case 25:
                drawDetailPanel(Viewport.x, Viewport.y,
                        GameData.heroes[GameData.party[GameData.selectedMember]]);
                break;
            case 26:
                drawItemBackdrop(Viewport.x, Viewport.y,
                        2);
                break;
            case 27:
                drawUnitInfo(GameData.heroes[GameData.party[GameData.selectedMember]],
                        Viewport.x, Viewport.y, 1);
                break;
            case 28:
                drawHeader(Viewport.x, Viewport.y,
                        GameData.heroes[GameData.party[GameData.selectedMember]]);
                break;
            case 29:
                drawBagPanel(Viewport.x, Viewport.y);
                break;
            case 30:
                drawDiscardDialog(Viewport.x, Viewport.y,
                        2);
                break;
            case 31:
                drawItemBackdrop(Viewport.x, Viewport.y,
                        2);
                // The use dialog is drawn at layer 10, above the item backdrop at layer 2.
                drawUseDialog(Viewport.x, Viewport.y,
                        10);
                break;
            case 32:
                drawDetailPanel(Viewport.x, Viewport.y,
                        GameData.heroes[GameData.party[GameData.selectedMember]]);
                break;
            case 33:
                drawList(Viewport.x, Viewport.y, 1);
                break;
            case 34:
                drawItemBackdrop(Viewport.x, Viewport.y,
                        2);
                break;
            case 35:
                drawBuyPanel(Viewport.x, Viewport.y, 10);
                break;
            case 36:
                drawGrid(Viewport.x, Viewport.y, buyList,
                        10);
                break;
            case 37:
                drawPurchase(Viewport.x, Viewport.y,
                        10);
                break;
            case 38:
                drawGrid(Viewport.x, Viewport.y, archiveBuffer,
                        10);
                break;
            case 39:
                drawShopPage(Viewport.x, Viewport.y, 10);
                break;
            case 40: {
                drawUnitInfo(GameData.heroes[GameData.party[GameData.selectedMember]],
                        Viewport.x, Viewport.y, 1);
                // The skill passed in is the one highlighted by defense in the selected member's
                // list, so defense must be a valid index there.
                drawSlotCell(Viewport.x, Viewport.y,
                        GameData.skills[GameData.heroes[GameData.party[GameData.selectedMember]].skillIds[defense]],
                        10);
                break;
            }
            case 41:
                game.ui.step();
                game.ui.draw();
                drawCommonItems();
                break;
            case 42:
                drawBattleResult();
                break;
            case 44:
                drawIntroPage(Viewport.x, Viewport.y,
                        10);
                break;
            case 50:
                drawStoryPage(Viewport.x, Viewport.y, 5000);
                break;
            case 63:
                drawMapPage(Viewport.x, Viewport.y);
                break;
            case 64:
                if (GameData.altLayout)
                    game.ui.draw();
                else
                    game.paintScene(graphics);
                refreshMenu();
                break;
            case 65:
                drawCollectionPage(Viewport.x, Viewport.y);
                break;
            case 67:
                game.update();
                game.paintScene(graphics);
                drawEventPage();
                break;
            case 70:
                configRef.draw(graphics, Viewport.x, Viewport.y);
                break;
            case 80:
                refresh();
                break;
            case 82:
                drawTradePage(Viewport.x, Viewport.y,
                        10);
                break;
            case 83:
                drawInfoPanel(Viewport.x, Viewport.y);
                break;
            case 91:
                drawRosterPage(Viewport.x, Viewport.y, 10);
                break;
            case 92:
                drawDetailPage(Viewport.x, Viewport.y,
                        10);
                break;
            case 93:
                drawSavingPage(Viewport.x, Viewport.y, 500);
                game.paintScene(graphics);
                break;
            case 94:
                drawStatusPage(Viewport.x, Viewport.y, 10);
                break;
            case 95:
                drawResultPage(Viewport.x, Viewport.y, 10);
                break;
            case 96:
                drawRankPage(Viewport.x, Viewport.y,
                        10);
                break;
            case 97:
                clearRegion(Viewport.x, Viewport.y, Battle.current,
                        600);
                game.paintScene(graphics);
                break;
            case 98:
                drawSaveSlots(Viewport.x, Viewport.y);
                break;
            case 115:
                drawOverlay(graphics, Viewport.x, Viewport.y);
                break;
            default:
                break;
        }
        flushLayers(graphics);
    }

    /**
     * Walks the party until a member below level 18 is found, then always switches to state 7,
     * resets game.phase to 0 and sets game.finished.
     */
    private void checkAllUnlocked(Graphics graphics) {
        boolean allUnlocked = true;
        for (int i = 0; i < GameData.party.length;
             i++)
            if (!(allUnlocked &= GameData.heroes[GameData.party[i]].level >= 18))
                break;
        setState((byte) 7);
        game.phase = 0;
        game.finished = true;
    }

    /**
     * Draws the defeat panel and a hint line near the bottom edge that turns white on one frame in
     * three.
     */
    private void drawGameOver(int x, int y) {
        int dx = 140;
        int dy = 168;
        drawNinePatch((short) 216, panelRects, x + dx - 10 - 10, y + dy - 5, 120,
                40, 15062383, 1, false);
        Painter.drawText((byte) 4, "游戏失败", x + 180, y + dy + 12 + 3, 33, 0, 2);
        Painter.drawText((byte) 4, "\u6309\u4efb\u610f\u952e\u56de\u4e3b\u83dc\u5355", x + 180, y + 360 - 30,
                33, animTick % 3 == 0 ? 0xffffff : 12301493, 2);
    }

}
