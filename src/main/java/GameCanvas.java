/*
 * A full-screen MIDP canvas that holds the game's screen-state machine and the shared UI state for
 * menus, text boxes, shop lists and save slots. Scene changes go through setScene, which records
 * the previous scene and zeroes the per-scene counters that the drawing helpers use as timers.
 * Each helper draws relative to the Camera origin through SpriteDrawer and advances frameCount or
 * openingStep once per call. Some helpers switch scenes or exit when a counter reaches its limit.
 * The constructor must run first, because it creates the shared GameWorld and sets the static
 * instance.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

    public static byte displayMode = 0;

    public static final int SCREEN_WIDTH = 320;

    public static final int SCREEN_HEIGHT = 240;

    public static final int CANVAS_WIDTH = SCREEN_WIDTH;

    public static final int CANVAS_HEIGHT = SCREEN_HEIGHT;

    protected static final Font FONT_SMALL = Font.getFont(0, 0, Font.SIZE_SMALL);

    protected static final Font FONT_MEDIUM = Font.getFont(0, 0, Font.SIZE_MEDIUM);

    protected static final Font FONT_LARGE = Font.getFont(0, 0, Font.SIZE_LARGE);

    /**
     * Taken from the small font, and used in drawIntro to offset the skip label by half a text
     * line.
     */
    public static int fontHeight = FONT_SMALL.getHeight();

    public static final int KEY_UP = -1;

    public static final int KEY_DOWN = -2;

    public static final int KEY_LEFT = -3;

    public static final int KEY_RIGHT = -4;

    public static final int KEY_SOFT_LEFT = -6;

    public static final int KEY_SOFT_RIGHT = -7;

    public static final int KEY_FIRE = -5;

    public static final int KEY_CLEAR = -11;

    // Character codes of the letter keys on QWERTY handsets
    public static final byte KEY_M = (byte) '\155';

    public static final byte KEY_R = (byte) '\162';

    public static final byte KEY_T = (byte) '\164';

    public static final byte KEY_Y = (byte) '\171';

    public static final byte KEY_F = (byte) '\146';

    public static final byte KEY_G = (byte) '\147';

    public static final byte KEY_H = (byte) '\150';

    public static final byte KEY_V = (byte) '\166';

    public static final byte KEY_B = (byte) '\142';

    public static final byte KEY_N = (byte) '\156';

    public static final byte KEY_STAR = (byte) '\165';

    public static final byte KEY_J = (byte) '\152';

    // Screen state ids
    protected static final byte STATE_MINUS_3 = -3;

    protected static final byte STATE_MINUS_2 = -2;

    protected static final byte STATE_MINUS_1 = -1;

    protected static final byte STATE_0 = 0;

    protected static final byte STATE_1 = 1;

    protected static final byte ROW_GAP = (byte) 2;

    protected static final byte STATE_3 = (byte) 3;

    protected static final byte STATE_4 = (byte) 4;

    protected static final byte gapSize = (byte) 5;

    protected static final byte STATE_6 = (byte) 6;

    protected static final byte STATE_7 = (byte) 7;

    protected static final byte STATE_8 = (byte) 8;

    protected static final byte STATE_9 = (byte) 9;

    protected static final byte STATE_10 = (byte) 10;

    protected static final byte STATE_11 = (byte) 11;

    protected static final byte STATE_12 = (byte) 12;

    protected static final byte BUTTON_SIZE = (byte) 14;

    protected static final byte STATE_15 = (byte) 15;

    protected static final byte STATE_16 = (byte) 16;

    protected static final byte STATE_18 = (byte) 18;

    protected static final byte STATE_19 = (byte) 19;

    protected static final byte STATE_MINUS_20 = (byte) -20;

    protected static final byte STATE_STORY = (byte) 21;

    protected static final byte STATE_22 = (byte) 22;

    protected static final byte STATE_23 = (byte) 23;

    protected static final byte STATE_24 = (byte) 24;

    protected static final byte HALF_ROW = (byte) 25;

    protected static final byte STATE_26 = (byte) 26;

    protected static final byte STATE_27 = (byte) 27;

    protected static final byte BIG_STEP = (byte) 50;

    protected static final byte STATE_28 = (byte) 28;

    protected static final byte STATE_29 = (byte) 29;

    protected static final byte STATE_30 = (byte) 30;

    protected static final byte STATE_31 = (byte) 31;

    protected static final byte STATE_32 = (byte) 32;

    protected static final byte STATE_33 = (byte) 33;

    protected static final byte STATE_34 = (byte) 34;

    protected static final byte BAR_GAP = (byte) 35;

    protected static final byte STATE_91 = (byte) 91;

    protected static final byte STATE_92 = (byte) 92;

    protected static final byte STATE_93 = (byte) 93;

    protected static final byte STATE_97 = (byte) 97;

    protected static final byte STATE_94 = (byte) 94;

    protected static final byte STATE_95 = (byte) 95;

    protected static final byte STATE_96 = (byte) 96;

    protected static final byte STATE_44 = (byte) 44;

    protected static final byte STATE_36 = (byte) 36;

    protected static final byte STATE_37 = (byte) 37;

    protected static final byte STATE_38 = (byte) 38;

    protected static final byte STATE_39 = (byte) 39;

    protected static final byte STATE_40 = (byte) 40;

    protected static final byte maxLevel = (byte) 41;

    protected static final byte STATE_42 = (byte) 42;

    protected static final byte STATE_65 = (byte) 65;

    protected static final byte STATE_70 = (byte) 70;

    protected static final byte STATE_63 = (byte) 63;

    protected static final byte STATE_64 = (byte) 64;

    protected static final byte STATE_66 = (byte) 66;

    protected static final byte STATE_67 = (byte) 67;

    protected static final byte STATE_80 = (byte) 80;

    protected static final byte STATE_81 = (byte) 81;

    protected static final byte STATE_82 = (byte) 82;

    protected static final byte STATE_83 = (byte) 83;

    protected static final byte STATE_90 = (byte) 90;

    /**
     * Current scene id. setScene copies it into backState before replacing it, so both start at -2
     * and backState always holds the previous scene.
     */
    static byte screenState = -2;

    static byte backState = -2;

    /**
     * Per-scene frame counter that setScene zeroes. showWaiting uses it as a two-frame delay,
     * drawIntro as the scroll offset in pixels and drawExitMessage as an exit delay. drawOpening
     * uses it as an index into an eight-entry array, so it must stay within 0..7 there.
     */
    static int frameCount = 0;

    static int sceneSteps = 0;

    static int stepCounter = 0;

    public static int tickCount = 0;

    static PayPoint engine;

    static GameWorld game;

    static GameCanvas instance;

    GameLogic logic = new GameLogic();

    int cursorX = 0;

    int cursorY = 0;

    /**
     * Scene that showWaiting switches to once its two-frame delay ends.
     */
    byte pendingAction;

    public static String currentText;

    int[] palette = { 0x6D5D3C, 0xFFCA56, 0xFFCA56, 0xB59B63 };

    int textColor = 0;

    /**
     * Counts drawOpening calls and stops rising at 30. Thresholds inside drawOpening pick which
     * sprites appear at each step.
     */
    int openingStep = 0;

    int selectedItem = 0;

    boolean soundEnabled = false;

    byte activeTab = 0;

    byte slotMode;

    byte listOffset;

    boolean pageFlag;

    byte cursorRow;

    byte itemCount3;

    byte speedMode = 0;

    boolean confirmFlag;

    byte[][] buffersA;

    byte[][] attackFlags;

    byte[] filteredIndexes;

    byte[][] equipTable;

    byte[] equipSlots = new byte[3];

    byte[][] skillRows;

    byte[] skillRowIndex;

    byte selectedIndex;

    byte itemCount2;

    byte slotCursor;

    byte tabIndex;

    static int scalePercent = 100;

    byte equipCursor;

    byte equipCount;

    boolean isNewItem = false;

    byte[][] grid;

    byte[][] goodsList;

    byte[][] pendingList;

    byte buyCount;

    byte actionCursor;

    byte confirmChoice;

    byte actionCount;

    byte actionIndex;

    boolean confirmPending;

    byte selectedItem2;

    byte itemCount;

    boolean active;

    byte saveSlotIndex;

    boolean busy;

    int scrollAmount;

    short[][] rainDrops;

    public final byte kindFirst = 0;

    public final byte kindSecond = 1;

    public final byte kindThird = 2;

    short lastKey = 0;

    static boolean rainActive = false;

    int pendingLoad;

    byte mapStage2 = 0;

    /**
     * Despite the field name, each entry is a gameplay tip sentence, not a save name.
     */
    String[] saveNames = {
            "随时保存游戏，是个很不错的习惯",
            "当你忘了要做什么的时候，按下键盘*号键可以查看当前任务",
            "购买商城中的功能可以帮您更好的驰骋游戏",
            "只有在战斗中才能买恢复道具，非战斗时只能通过炼药才能获得",
            "装备精炼可以获得特殊属性",
            "精炼时，同属性可以获得三次加成，但不同属性会覆盖已有属性",
            "材料携带上限是99",
            "战斗中玩家等级高于敌人5级不获得经验",
            "战斗中按9号键为【自动战斗】" };

    String hintText;

    static byte promptState;

    static String messageText;

    static boolean messageShown = false;

    static int messageTimer;

    static String titleText;

    static String[] textLines;

    static boolean textLinesReady;

    public static final int VISIBLE_ROWS = 7;

    static String[] optionLabels;

    static char[] charBuffer;

    static final byte GRID_ROWS = 18;

    static final byte GRID_COLUMNS = 2;

    static int textX;

    static int textY;

    static int textWidth;

    static int textHeight;

    static int textScroll = 0;

    static int textLength;

    static boolean textVisible;

    static byte textSpeed = 15;

    static byte textStyle;

    /**
     * Heading lines that end in a colon are each followed by one or more value lines.
     */
    private static final String[] ABOUT_LINES = {
            "开发商：",
            "示例游戏工作室",
            "发行商:示例发行",
            "客服电话:",
            "010-55550100",
            "13800000000",
            "客服邮箱:",
            "service@publisher.example" };

    /**
     * A story section and a controls section, separated by two empty strings. In the controls
     * section each key line is followed by a line starting with "-" that describes its action.
     */
    private static final String[] HELP_LINES = {
            "[故事背景]",
            "  上古时期，神州大地灵",
            "气充裕，凡人修行成仙",
            "易如反掌。天地昊天畏",
            "惧人类修仙的天赋，遂",
            "封闭人间灵气。然而人",
            "类又发明炼丹升仙，天",
            "下妖兽草木无所不炼，",
            "再次开启升仙之门。",
            "",
            "",
            "[操作介绍]",
            "方向上键（数字2键）：",
            "-控制角色或光标上移",
            "方向下键（数字8键）：",
            "-控制角色或光标下移",
            "方向左键（数字4键）：",
            "-控制角色或光标左移",
            "方向右键（数字6键）：",
            "-控制角色或光标右移",
            "确定键（数字5键）：",
            "-角色对话或确定选择",
            "左软键：",
            "-角色属性菜单",
            "右软键：",
            "-返回或取消选择",
            "*号键：",
            "-任务快捷键",
            "战斗中9号键：",
            "-自动战斗快捷键",
            "地图上0号键",
            "-使用天罡护体(商店购买)" };

    int[] choices = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0};

    private int holdTime;

    int pageSize = 6;

    /**
     * Same value as STATE_91. The next constant matches STATE_92.
     */
    static final int FIRST_LINK_STATE = 91;

    static final int SECOND_LINK_STATE = 92;

    static boolean paused;

    boolean menuOpen = false;

    boolean dialogOpen = false;

    public static boolean keyPressed = false;

    int keyCode;

    int lastKeyCode;

    public static byte soundLevel = 0;

    public static String[] menuItems;

    static final byte LINE_LIMIT = 15;

    public static boolean busyFlag;

    static int loadProgress;

    boolean loaded = false;

    byte loadStep;

    int loadCounter = 0;

    /**
     * Three 16-by-16 rectangles side by side at x offsets 0, 16 and 32 on row 0, each row read as
     * x, y, width, height. drawBackdrop passes them to drawTiledFrame and drawExitMessage passes
     * them to drawFilledFrame.
     */
    static byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};

    static int tileOffset;

    /**
     * Reads GameWorld's static table when this class initialises, so GameWorld's static
     * initialisation runs first.
     */
    static byte[] worldData = GameWorld.dataTable;

    static short soundId;

    int recordIndex = 0;

    int recordCount = 0;

    static char[][] charRows = new char[2][];

    static RecordStore recordStore;

    static byte slotCount = 2;

    /**
     * These arrays are sized from slotCount once, at class initialisation. Changing slotCount
     * afterwards does not resize them.
     */
    static byte[][] slotHeaders = new byte[slotCount][4];

    static byte[][] slotData = new byte[slotCount][];

    /**
     * Rows of slotData and slotExtra stay null until they are assigned, so readers must check a
     * slot before indexing it.
     */
    static byte[][] slotExtra = new byte[slotCount][];

    Calendar calendar;

    byte calendarField;

    static int saveCounter = 0;

    static byte[] saveBuffer = new byte[20];

    protected static final byte CODE_99 = 99;

    protected static final byte CODE_98 = 98;

    static byte saveVersion = 2;

    byte retryCount = 3;

    static byte lastSlot;

    int[] keyOrder = {5, 6, 4};

    protected static final byte CODE_115 = 115;

    /**
     * Parallel to moreGameDescriptions and moreGameIcons: index i in all three describes the same
     * entry, so the three arrays must keep the same length of four.
     */
    String[] moreGameTitles = { "名剑风流", "篮球高手-大灌篮",
            "武状元苏乞儿", "拳王2009-南拳北腿" };

    String[] moreGameDescriptions = { "为情堕入魔道,八字真言无人能解",
            "大灌篮，给您球场上从未有过的体验！",
            "爆笑喜剧，梦幻人生尽在风流苏乞儿",
            "豪情万丈，南北功夫尽在雷霆之间" };

    byte moreGamesIndex;

    short[] moreGameIcons = {152, 153, 154, 155};

    int moreGamesCursor = 0;

    boolean moreGamesShown = false;

    int moreGamesScroll = 0;

    /**
     * Registers this object as the static instance and builds the GameWorld that showWaiting and
     * other helpers reach through the static game field. Before the first construction, game is
     * null.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        game = new GameWorld();
    }

    /**
     * Advances the world once per call and shows the waiting text at the screen centre (160, 120
     * on the 320-by-240 screen). The first call raises frameCount from 0 to 1. The second raises
     * it to 2 and switches to pendingAction, so the text appears for exactly two frames.
     */
    void showWaiting() {

        game.update(0, 10);

        SpriteDrawer.drawText((byte) 4, "请稍后", Camera.originX + 160, Camera.originY + 120,
                33, 0xFFFFFF, 10);

        if (frameCount == 1)
        {}

        frameCount++;

        if (frameCount >= 2) {
            setScene(pendingAction);
        }
    }

    /**
     * Resets every per-scene counter so the new scene's timers start from zero. Clearing
     * keyPressed stops a press made on the old screen from being handled by the new one. Calling
     * this with the current scene id makes backState equal screenState, which loses the earlier
     * return target.
     */
    public static void setScene(byte newScene) {
        frameCount = 0;
        sceneSteps = 0;
        backState = screenState;
        screenState = newScene;
        keyPressed = false;
        tileOffset = 0;
    }

    /**
     * Fills the screen, tiles a 220-pixel-high frame from sprite 219, then draws sprite 216 in two
     * columns of five.
     */
    public void drawBackdrop() {
        SpriteDrawer.drawBox((byte) 1, Camera.originX, Camera.originY, SCREEN_WIDTH, SCREEN_HEIGHT,
                true, 20, 0, 0);
        drawTiledFrame((short) 219, frameRects,
                Camera.originX, Camera.originY, SCREEN_WIDTH, 220, 0, 0, false);

        for (int row = 0; row < 2; row++) {
            // Columns sit at x offsets 120 and 160, and rows at y offsets 5, 40, 75, 110 and 145.
            // The last argument alternates 0 and 1 between the two columns.
            for (int col = 0; col < 5; col++) {
                SpriteDrawer.drawSprite(216, Camera.originX + 120 + row * 40
                        + (row > 1 ? 40 : 0), Camera.originY + 5 + col
                        * 35, 20, (byte) (row % 2), 0);
            }
        }
    }

    /**
     * Scrolls the story text upward one pixel per frame between dark bars at the top and bottom,
     * then hands over to scene 7. Boxes use the left and top parameters, but the text lines use
     * the Camera origin.
     */
    private void drawIntro(int left, int top) {
        SpriteDrawer.drawBox((byte) 1, left, top, SCREEN_WIDTH, SCREEN_HEIGHT,
                true, 20, 0, 0);
        SpriteDrawer.drawBox((byte) 1, left, top, SCREEN_WIDTH, 30,
                true, 20, 0, 10);
        SpriteDrawer.drawBox((byte) 1, left, top + SCREEN_HEIGHT - 30,
                SCREEN_WIDTH, 30, true, 20, 0, 10);

        // Scroll length: the text enters from the bottom and leaves at the top
        int totalHeight = (SCREEN_HEIGHT
                + (splitText(currentText, 11).length) * 19 + 20) / 2;
        textColor = 0xB59B63;

        for (int line = 0; line < splitText(currentText, 11).length; line++) {
            SpriteDrawer.drawText((byte) 4, splitText(currentText, 11)[line],
                    Camera.originX + (SCREEN_WIDTH / 2), Camera.originY + SCREEN_HEIGHT + 20 + line
                            * 20 - frameCount * 1, 33, textColor, 2);
        }
        frameCount++;

        // If splitText yields n lines, totalHeight is (260 + 19n) / 2 with integer division. For n
        // = 10 that is 225, so the scene ends at frame 450. The last line has then moved from
        // offset 440 to -10, just above the top. Camera scrolling is turned off before the scene
        // switch.
        if (frameCount >= totalHeight * 2) {
            Camera.scrolling = false;
            setScene((byte) 7);
        }

        // Division binds first, so the y value is top + 230 + fontHeight / 2, which places the
        // label within the bottom bar.
        SpriteDrawer.drawText((byte) 4, "跳过", left + 12, top + SCREEN_HEIGHT - 20 /
                2 + fontHeight / 2, 36, 0xFFFFFF, 20);
    }

    /**
     * Clears the screen and shows one centred question with confirm and cancel soft-key labels.
     * The answer is read elsewhere.
     */
    private void drawSoundPrompt(Graphics graphics) {

        fillBackground(graphics, 0);
        String[] lines = new String[] { "要打开声音吗？" };
        SpriteDrawer.drawText((byte) 4, lines[0], Camera.originX
                + (SCREEN_WIDTH / 2), Camera.originY + (SCREEN_HEIGHT / 2), 0x20 | 1,
                0xFFFFFF, 50);
        drawSoftKeys("确定", "取消");
    }

    /**
     * Draws a filled box in 0x4C1400 and then an outline over the same area, so the outline stays
     * on top. Both calls receive y + h / 2 rather than y.
     */
    public void drawPanel(int x, int y, int w, int h, int margin) {

        SpriteDrawer.drawBox((byte) 1, x, y + h / 2, w, h, true, 36, 0x4C1400, margin);

        SpriteDrawer.drawBox((byte) 1, x, y + h / 2, w, h, false, 36, 0, margin);
    }

    /**
     * Redraws the full scene on every call, with the camera moved to 0, 0. Sprites 160 and 161
     * step toward each other over steps 3 to 7. Sprite 160 moves through x offsets 212, 141, 105
     * and then 88 from step 6 on. Sprite 161 moves through -25, 32, 75, 103 and then 120 from step
     * 7 on.
     */
    private void drawOpening(Graphics graphics) {
        byte[] frameIndices = { 0, 1, 2, 3, 4, 5, 6, 7 };

        if (openingStep >= 0) {
            Camera.moveTo(0, 0);

            SpriteDrawer.drawSprite(209, Camera.originX, Camera.originY, 20, (byte) 0, 9999);
            SpriteDrawer.drawSprite(162, Camera.originX, Camera.originY, 20, (byte) 0, 0);

        }

        if (openingStep > 2 && openingStep < 4) {
            SpriteDrawer.drawSprite(160, Camera.originX + 212, Camera.originY + 125, 20, (byte) 0, 9999);
            SpriteDrawer.drawSprite(161, Camera.originX - 25, Camera.originY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep > 3 && openingStep < 5) {
            SpriteDrawer.drawSprite(160, Camera.originX + 141, Camera.originY + 125, 20, (byte) 0, 9999);
            SpriteDrawer.drawSprite(161, Camera.originX + 32, Camera.originY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep > 4 && openingStep < 6) {
            SpriteDrawer.drawSprite(160, Camera.originX + 105, Camera.originY + 125, 20, (byte) 0, 9999);
            SpriteDrawer.drawSprite(161, Camera.originX + 75, Camera.originY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep > 5 && openingStep < 7) {
            SpriteDrawer.drawSprite(161, Camera.originX + 103, Camera.originY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep >= 6) {

            SpriteDrawer.drawSprite(160, Camera.originX + 88, Camera.originY + 125, 20, (byte) 0, 9999);
        }

        if (openingStep >= 7) {

            SpriteDrawer.drawSprite(161, Camera.originX + 120, Camera.originY + 165, 20, (byte) 0, 9999);
        }

        // After step 20, this draws a 102-by-19 region of sprite 150 whose source row is
        // frameCount times 19. This method never advances frameCount, so the frame shown depends
        // on the caller.
        if (openingStep > 20) {

            SpriteDrawer.drawSpriteRegion(150, 109, 233, 0, frameIndices[frameCount] * 19, 102,
                    19, 36, (byte) 0, 10);
        }

        if (openingStep < 30) {
            openingStep++;
        }
    }

    /**
     * Shows the exit notice over the backdrop in a 140-by-30 box at 90, 108, with text centred at
     * boxX + 70. Each call adds one to frameCount, so the app exits on the eleventh call after the
     * scene starts, when frameCount first exceeds 10.
     */
    private void drawExitMessage(int left, int top) {
        drawBackdrop();
        int boxX = 90;
        int boxY = 108;
        drawFilledFrame((short) 218, frameRects, left + boxX, top
                + boxY, 140, 30, 15062383, 1, false);
        SpriteDrawer.drawText((byte) 4, "正在退出游戏", left + boxX + 70,
                top + boxY + 12, 33, 0, 2);
        frameCount++;
        if (frameCount > 10) {
            GameMIDlet.exitApp();
        }
    }

    private void noop() {}

    /**
     * Scans rows for one whose third entry equals id and returns on the first match. A null array
     * gives false, and every row must have at least three entries. The int id is compared with a
     * sign-extended byte, so an id outside -128..127, such as 200, never matches.
     */
    public boolean containsId(int id, byte[][] rows) {
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][2] == id) {
                return true;
            }
        }
        return false;
    }
}
