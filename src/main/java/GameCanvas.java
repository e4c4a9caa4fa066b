/*
 * A full-screen MIDP canvas that holds the game's screen-state machine and the shared UI state for
 * menus, text boxes, shop lists and save slots. Scene changes go through setScene, which records
 * the previous scene and zeroes the per-scene counters that the drawing helpers use as timers.
 * Each helper draws relative to the Camera origin through SpriteDrawer and advances frameCount or
 * openingStep once per call. Some helpers switch scenes or exit when a counter reaches its limit.
 * The constructor must run first, because it creates the shared GameWorld and sets the static
 * instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {

    public static byte displayMode = 0;

    public static final int SCREEN_WIDTH = 320;

    public static final int SCREEN_HEIGHT = 240;

    public static final int CANVAS_WIDTH = SCREEN_WIDTH;

    public static final int CANVAS_HEIGHT = SCREEN_HEIGHT;

    protected static final Font FONT_SMALL = Font.getFont(0, 0, Font.SIZE_SMALL);

	/**
	 * Uses the MIDP constants: face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is
	 * SIZE_SMALL. Its height becomes the row height in drawListDialog and the centering offset in
	 * the skill lists.
	 */
	protected static final Font smallFont = Font.getFont(0, 0, 8);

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

    static byte loadStep;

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
    static byte[] worldData = GameWorld.gainedA;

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
     * Draws the world's banner backdrop once per call and shows the waiting text at the screen centre (160, 120
     * on the 320-by-240 screen). The first call raises frameCount from 0 to 1. The second raises
     * it to 2 and switches to pendingAction, so the text appears for exactly two frames.
     */
    void showWaiting() {

        game.drawBanner(0, 10);

        SpriteDrawer.queueText((byte) 4, "请稍后", Camera.viewX + 160, Camera.viewY + 120,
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
        SpriteDrawer.queueRectFill((byte) 1, Camera.viewX, Camera.viewY, SCREEN_WIDTH, SCREEN_HEIGHT,
                true, 20, 0, 0);
        drawPanelStatic((short) 219, frameRects,
                Camera.viewX, Camera.viewY, SCREEN_WIDTH, 220, 0, 0, false);

        for (int row = 0; row < 2; row++) {
            // Columns sit at x offsets 120 and 160, and rows at y offsets 5, 40, 75, 110 and 145.
            // The last argument alternates 0 and 1 between the two columns.
            for (int col = 0; col < 5; col++) {
                SpriteDrawer.queueImage(216, Camera.viewX + 120 + row * 40
                        + (row > 1 ? 40 : 0), Camera.viewY + 5 + col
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
        SpriteDrawer.queueRectFill((byte) 1, left, top, SCREEN_WIDTH, SCREEN_HEIGHT,
                true, 20, 0, 0);
        SpriteDrawer.queueRectFill((byte) 1, left, top, SCREEN_WIDTH, 30,
                true, 20, 0, 10);
        SpriteDrawer.queueRectFill((byte) 1, left, top + SCREEN_HEIGHT - 30,
                SCREEN_WIDTH, 30, true, 20, 0, 10);

        // Scroll length: the text enters from the bottom and leaves at the top
        int totalHeight = (SCREEN_HEIGHT
                + (splitText(currentText, 11).length) * 19 + 20) / 2;
        textColor = 0xB59B63;

        for (int line = 0; line < splitText(currentText, 11).length; line++) {
            SpriteDrawer.queueText((byte) 4, splitText(currentText, 11)[line],
                    Camera.viewX + (SCREEN_WIDTH / 2), Camera.viewY + SCREEN_HEIGHT + 20 + line
                            * 20 - frameCount * 1, 33, textColor, 2);
        }
        frameCount++;

        // If splitText yields n lines, totalHeight is (260 + 19n) / 2 with integer division. For n
        // = 10 that is 225, so the scene ends at frame 450. The last line has then moved from
        // offset 440 to -10, just above the top. The Camera banner flag is turned off before the scene
        // switch.
        if (frameCount >= totalHeight * 2) {
            Camera.changed = false;
            setScene((byte) 7);
        }

        // Division binds first, so the y value is top + 230 + fontHeight / 2, which places the
        // label within the bottom bar.
        SpriteDrawer.queueText((byte) 4, "跳过", left + 12, top + SCREEN_HEIGHT - 20 /
                2 + fontHeight / 2, 36, 0xFFFFFF, 20);
    }

    /**
     * Clears the screen and shows one centred question with confirm and cancel soft-key labels.
     * The answer is read elsewhere.
     */
    private void drawSoundPrompt(Graphics graphics) {

        fillBackground(graphics, 0);
        String[] lines = new String[] { "要打开声音吗？" };
        SpriteDrawer.queueText((byte) 4, lines[0], Camera.viewX
                + (SCREEN_WIDTH / 2), Camera.viewY + (SCREEN_HEIGHT / 2), 0x20 | 1,
                0xFFFFFF, 50);
        drawSoftKeys("确定", "取消");
    }

    /**
     * Draws a filled box in 0x4C1400 and then an outline over the same area, so the outline stays
     * on top. Both calls receive y + h / 2 rather than y.
     */
    public void drawPanel(int x, int y, int w, int h, int margin) {

        SpriteDrawer.queueRectFill((byte) 1, x, y + h / 2, w, h, true, 36, 0x4C1400, margin);

        SpriteDrawer.queueRectFill((byte) 1, x, y + h / 2, w, h, false, 36, 0, margin);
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
            Camera.setView(0, 0);

            SpriteDrawer.queueImage(209, Camera.viewX, Camera.viewY, 20, (byte) 0, 9999);
            SpriteDrawer.queueImage(162, Camera.viewX, Camera.viewY, 20, (byte) 0, 0);

        }

        if (openingStep > 2 && openingStep < 4) {
            SpriteDrawer.queueImage(160, Camera.viewX + 212, Camera.viewY + 125, 20, (byte) 0, 9999);
            SpriteDrawer.queueImage(161, Camera.viewX - 25, Camera.viewY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep > 3 && openingStep < 5) {
            SpriteDrawer.queueImage(160, Camera.viewX + 141, Camera.viewY + 125, 20, (byte) 0, 9999);
            SpriteDrawer.queueImage(161, Camera.viewX + 32, Camera.viewY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep > 4 && openingStep < 6) {
            SpriteDrawer.queueImage(160, Camera.viewX + 105, Camera.viewY + 125, 20, (byte) 0, 9999);
            SpriteDrawer.queueImage(161, Camera.viewX + 75, Camera.viewY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep > 5 && openingStep < 7) {
            SpriteDrawer.queueImage(161, Camera.viewX + 103, Camera.viewY + 165, 20, (byte) 0, 9999);
        }

        if (openingStep >= 6) {

            SpriteDrawer.queueImage(160, Camera.viewX + 88, Camera.viewY + 125, 20, (byte) 0, 9999);
        }

        if (openingStep >= 7) {

            SpriteDrawer.queueImage(161, Camera.viewX + 120, Camera.viewY + 165, 20, (byte) 0, 9999);
        }

        // After step 20, this draws a 102-by-19 region of sprite 150 whose source row is
        // frameCount times 19. This method never advances frameCount, so the frame shown depends
        // on the caller.
        if (openingStep > 20) {

            SpriteDrawer.queueImageRegion(150, 109, 233, 0, frameIndices[frameCount] * 19, 102,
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
        drawPanel((short) 218, frameRects, left + boxX, top
                + boxY, 140, 30, 15062383, 1, false);
        SpriteDrawer.queueText((byte) 4, "正在退出游戏", left + boxX + 70,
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

   boolean enabled = false;

   static {
      // Computed once at class load; labels add fontHeight / 2 to their y so text sits centred on
      // its row.
      fontHeight = smallFont.getHeight();
   }

   /**
    * Resets itemCount2 and then draws one of three paged lists chosen by tabIndex, together with
    * the selection highlight, a progress bar, a description and the selected entry's component
    * list. selectedIndex must be a valid index into the arrays of the current tab.
    */
   private void drawItemPanel(int x, int y, int layer) {
      game.drawBanner(0, 0);
      int offsetX = 72;
      int offsetY = 16;
      SpriteDrawer.queueImage(148, x + offsetX, y + offsetY, 20, (byte)0, layer + 1);
      this.drawCursor(x + offsetX + 52 + 32 * this.tabIndex, y + offsetY + 2, layer + 2);
      this.itemCount2 = 0;
      if (this.tabIndex == 0) {
         int pageSize = 4;
         this.itemCount2 = (byte)GameData.publicTableB.length;
         // Start of the page that holds the selection: with pageSize 4 and selectedIndex 6, 6 / 4
         // * 4 = 4, so rows 4..7 are shown, cut off at the list length.
         int index = this.selectedIndex / pageSize * pageSize;

         for(; index < Math.min(GameData.publicTableB.length, this.selectedIndex / pageSize * pageSize + pageSize); ++index) {
            // Each row sits (index - pageStart) * 26 pixels below the first one, so row 5 on page
            // 4 is drawn 26 pixels down.
            SpriteDrawer.queueText((byte)4, (new StringBuffer()).append(GameWorld.items[index].title).append("方").toString(), x + 60 + offsetX, y + offsetY + 45 + fontHeight / 2 + (index - this.selectedIndex / pageSize * pageSize) * 26, 36, this.containsId(index, this.buffersA) ? 3514630 : 0, layer + 6);
         }

         // The two calls draw the same sprite strip, the second at +50 with transform 1, framing
         // the selected row at selectedIndex % 4 * 26.
         SpriteDrawer.queueImageRegion(46, x + offsetX + 25, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
         SpriteDrawer.queueImageRegion(46, x + offsetX + 75, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
         // Receives the current selection and the last valid index, so the bar's range matches the
         // list on this tab.
         this.drawProgressBar(x + offsetX + 165, y + offsetY + 34, 20, 100, this.selectedIndex, GameData.publicTableB.length - 1, 10062, 7970047, layer + 5);
         SpriteDrawer.queueText((byte)4, GameWorld.items[this.selectedIndex].text, x + offsetX + 13, y + offsetY + 234 - 83 + fontHeight / 2, 36, 51967, layer + 5);

         // Lists the selected entry's ingredients: the name, then getEquipCount for that id, then
         // the amount from smallPairs at the same position, so publicTableB and smallPairs rows must
         // have equal lengths. Even indices go to x + 93 and odd ones 80 pixels to the left.
         for(index = 0; index < GameData.publicTableB[this.selectedIndex].length; ++index) {
            SpriteDrawer.queueText((byte)4, (new StringBuffer()).append(GameData.itemNames[GameData.publicTableB[this.selectedIndex][index]]).append(game.getEquipCount(GameData.publicTableB[this.selectedIndex][index])).append(" / ").append(GameData.smallPairs[this.selectedIndex][index]).toString(), x + offsetX + 93 - 80 * (index % 2), y + offsetY + 254 - 103 + fontHeight / 2 + 20, 36, 51967, layer + 5);
         }
      } else if (this.tabIndex == 1) {
         int pageSize = 4;
         this.itemCount2 = (byte)GameData.indexLists.length;

         int index;
         for(index = this.selectedIndex / pageSize * pageSize; index < Math.min(GameData.indexLists.length, this.selectedIndex / pageSize * pageSize + pageSize); ++index) {
            SpriteDrawer.queueText((byte)4, (new StringBuffer()).append(GameWorld.equipments[index].name).append(" ").append(GameWorld.equipments[index].category).append("级").toString(), x + 50 + offsetX, y + offsetY + 45 + fontHeight / 2 + (index - this.selectedIndex / pageSize * pageSize) * 26, 36, this.containsId(index, this.attackFlags) ? 3514630 : 0, layer + 6);
         }

         SpriteDrawer.queueImageRegion(46, x + offsetX + 25, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
         SpriteDrawer.queueImageRegion(46, x + offsetX + 75, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
         this.drawProgressBar(x + offsetX + 165, y + offsetY + 34, 20, 100, this.selectedIndex, GameData.indexLists.length - 1, 10062, 7970047, layer + 5);
         SpriteDrawer.queueText((byte)4, (new StringBuffer()).append("  攻击 + ").append(GameWorld.equipments[this.selectedIndex].hpBonus).toString(), x + offsetX + 9, y + offsetY + 254 - 100 + fontHeight / 2, 36, 51967, layer + 5);

         // The layout matches the item tab, but the amounts come from byteLists, and every entry
         // after the first drops 20 pixels lower.
         for(index = 0; index < GameData.indexLists[this.selectedIndex].length; ++index) {
            SpriteDrawer.queueText((byte)4, (new StringBuffer()).append("").append(GameData.itemNames[GameData.indexLists[this.selectedIndex][index]]).append(game.getEquipCount(GameData.indexLists[this.selectedIndex][index])).append(" / ").append(GameData.byteLists[this.selectedIndex][index]).toString(), x + offsetX + 95 - 80 * (index % 2), y + offsetY + 254 - 100 + fontHeight / 2 + (index > 0 ? 20 : 0), 36, 51967, layer + 5);
         }
      } else {
         int pageSize = 4;
         this.itemCount2 = (byte)GameData.pairTableB.length;

         int index;
         for(index = this.selectedIndex / pageSize * pageSize; index < Math.min(GameData.pairTableB.length, this.selectedIndex / pageSize * pageSize + pageSize); ++index) {
            // Recipe names are highlighted when game.canAffordRecipe returns true for that index;
            // there is no containsId lookup on this tab.
            SpriteDrawer.queueText((byte)4, GameData.statNames[index], x + 70 + offsetX, y + offsetY + 45 + fontHeight / 2 + (index - this.selectedIndex / pageSize * pageSize) * 26, 36, game.canAffordRecipe(index) ? 3514630 : 0, layer + 6);
         }

         SpriteDrawer.queueImageRegion(46, x + offsetX + 25, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
         SpriteDrawer.queueImageRegion(46, x + offsetX + 75, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
         this.drawProgressBar(x + offsetX + 165, y + offsetY + 34, 20, 100, this.selectedIndex, GameData.pairTableB.length - 1, 10062, 7970047, layer + 5);
         // Wraps the effect text with a limit of 11 before drawing it; each wrapped line is placed
         // 20 pixels below the one before.
         String[] lines = splitText(GameData.equipEffectTexts[this.selectedIndex], 11);

         for(int line = 0; line < lines.length; ++line) {
            SpriteDrawer.queueText((byte)4, lines[line], x + offsetX + 15, y + offsetY + 234 - 80 + fontHeight / 2 + line * 20, 36, 51967, layer + 5);
         }

         for(index = 0; index < GameData.pairTableB[this.selectedIndex].length; ++index) {
            SpriteDrawer.queueText((byte)4, (new StringBuffer()).append("").append(GameData.itemNames[GameData.pairTableB[this.selectedIndex][index]]).append(game.getEquipCount(GameData.pairTableB[this.selectedIndex][index])).append(" / ").append(GameData.pairTableC[this.selectedIndex][index]).toString(), x + offsetX + 95 - 80 * (index % 2), y + offsetY + 234 - 80 + fontHeight / 2 + 20, 36, 51967, layer + 5);
         }
      }

      this.drawPageArrows(0, 1, true);
   }

   /**
    * Draws the same rectangle twice with opposite boolean flags, so fillA and fillB each fill
    * their own part of one bar.
    */
   void drawSplitBar(int x, int y, int width, int height, int fillA, int fillB, int layer) {
      SpriteDrawer.queueRectFill((byte)1, x, y, width, height, true, 20, fillA, layer);
      SpriteDrawer.queueRectFill((byte)1, x, y, width, height, false, 20, fillB, layer);
   }

   private void drawSpacer(int x, int y, int width, int height, int color, int layer) {
   }

   /**
    * The fill width scales to 60 pixels: value 30 of max 60 gives 30 pixels. type picks a
    * 5-pixel-high strip starting at row 9 + 5 * type. A max of 0 throws ArithmeticException.
    */
   private void drawMeterBar(int x, int y, int type, int value, int max, int layer) {
      SpriteDrawer.queueImageRegion(224, x, y + 1, 0, 0, 64, 9, 20, (byte)0, layer);
      SpriteDrawer.queueImageRegion(224, x + 2, y + 3, 0, 9 + 5 * type, value * 60 / max, 5, 20, (byte)0, layer);
   }

   private void drawGauge(int x, int y, int width, int height, int value, int layer) {
   }

   /**
    * Draws one image four times with transforms 0 to 3, tiled two images wide and two high, so a
    * single corner graphic builds the whole frame.
    */
   void drawBorder(int spriteId, int x, int y, int layer) {
      SpriteDrawer.queueImage(spriteId, x, y, 20, (byte)0, layer);
      SpriteDrawer.queueImage(spriteId, x + SpriteDrawer.getImage(spriteId).getWidth(), y, 20, (byte)1, layer);
      SpriteDrawer.queueImage(spriteId, x, y + SpriteDrawer.getImage(spriteId).getHeight(), 20, (byte)2, layer);
      SpriteDrawer.queueImage(spriteId, x + SpriteDrawer.getImage(spriteId).getWidth(), y + SpriteDrawer.getImage(spriteId).getHeight(), 20, (byte)3, layer);
   }

   void drawUnitIcon(int x, int y, ShopItem unit, int layer) {
      // Sprite ids start at 220, one per unit kind, so kind must stay inside that sprite range.
      SpriteDrawer.queueImage(220 + unit.kind, x, y, 20, (byte)0, layer);
   }

   void drawUnitRow(int x, int y, ShopItem unit, boolean showStats, int layer) {
      SpriteDrawer.queueImage(220 + unit.kind, x, y, 20, (byte)0, layer);
      if (showStats) {
         SpriteDrawer.queueNumber(unit.level, 238, 0, x + 50, y + 16, 7, 10, 0, 3, layer);
         // Picks a 16-pixel row of the level badge strip: level 10 gives (10 - 1) / 9 = row 1, and
         // every level above 82 uses row 9.
         SpriteDrawer.queueImageRegion(226, x + 48 + 18, y + 17, 0, 16 * (unit.level > 82 ? 9 : (unit.level - 1) / 9), 52, 16, 36, (byte)0, layer);
         this.drawStatBars(unit, x + 49, y + 18, layer);
      }

   }

   /**
    * Draws one row per party member, 63 pixels apart, with stats shown, then the cursor at
    * frameCount, the gold balance and the page arrows.
    */
   private void drawMainMenu(int x, int y, int layer) {
      game.drawBanner(0, 0);
      int offsetX = 72;
      int offsetY = 16;
      SpriteDrawer.queueImage(225, x + offsetX, y + offsetY, 20, (byte)0, layer);

      for(int member = 0; member < GameWorld.partyIds.length; ++member) {
         this.drawUnitRow(x + offsetX + 52, y + offsetY + 3 + member * 63, GameWorld.players[GameWorld.partyIds[member]], true, layer + 1);
      }

      this.drawCursor(x + offsetX + 7, y + offsetY + 5 + frameCount * 18, layer + 1);
      this.drawGoldBalance(x + offsetX + 160 - 40, y + offsetY + 240 - 35, layer + 1);
      this.drawPageArrows(0, 1, true);
   }

   /**
    * The offsets are zero, so the sprite lands at (x + 6, y + 23) on fixed layer 3 above the
    * backdrop; the page arrows get -1 where the other screens pass 0.
    */
   private void drawDetailPanel(int x, int y, ShopItem unit) {
      int offsetX = 0;
      int offsetY = 0;
      this.drawBackdrop();
      SpriteDrawer.queueImage(208, x + offsetX + 6, y + offsetY + 23, 20, (byte)0, 3);
      this.drawPageArrows(-1, 1, true);
   }

   public void drawTitle(String text) {
      // Placed relative to the camera position, so the title stays at the same screen spot when
      // the camera scrolls; layer 9999 puts it above other layers.
      SpriteDrawer.queueText((byte)4, text, Camera.viewX + 160, Camera.viewY + 185, 33, 16777215, 9999);
   }

   /**
    * The static GameState.phase chooses the layout. Outside phase 2 every hero gets a column 58
    * pixels wide with compact stats and a 13-pixel name strip picked by kind; in phase 2 only the
    * given unit's sprite and full stat bars are drawn.
    */
   void drawPartyEntry(ShopItem unit, int x, int y, int slot, int layer) {
      BattleScreen state = game.state;
      if (BattleScreen.phase != 2) {
         for(int hero = 0; hero < game.state.heroes.length; ++hero) {
            this.drawCompactStats(game.state.heroes[hero], x + 73 + 58 * hero, y + -29, layer + 1);
            SpriteDrawer.queueImageRegion(229, x + 73 + 58 * hero, y - 42, 0, 13 * game.state.heroes[hero].kind, 37, 13, 20, (byte)0, layer + 1);
         }

      } else {
         int offset;
         // Horizontal shift by kind: 25 for kind 0, 8 for kind 1, 13 for all others, taken away
         // from x before the sprite is drawn.
         switch(unit.kind) {
         case 0:
            offset = 25;
            break;
         case 1:
            offset = 8;
            break;
         default:
            offset = 13;
         }

         SpriteDrawer.queueImage(134 + unit.kind, x - offset, y + 0, 36, (byte)1, 9998);
         this.drawStatBars(unit, x + 130, y - 40, layer + 1);
      }
   }

   /**
    * Three rows 13 pixels apart, each with a frame, the current and maximum values drawn through
    * drawIconFrame, and a fill bar.
    */
   void drawStatBars(ShopItem unit, int x, int y, int layer) {
      for(int row = 0; row < 3; ++row) {
         SpriteDrawer.queueImageRegion(236, x + 30, y + 1 + 13 * row, 50, 0, 5, 7, 20, (byte)0, layer + 1);
         SpriteDrawer.queueImage(140, x, y + 13 * row, 20, (byte)0, layer + 1);
      }

      SpriteDrawer.queueNumber(unit.hp, 236, 0, x + 23, y + 8, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.queueNumber(unit.maxHp, 236, 0, x + 37, y + 8, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.queueNumber(unit.mp, 236, 0, x + 23, y + 8 + 13, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.queueNumber(unit.maxMp, 236, 0, x + 37, y + 8 + 13, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.queueNumber(unit.fury, 236, 0, x + 23, y + 8 + 26, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.queueNumber(100, 236, 0, x + 37, y + 8 + 26, 5, 7, 0, 3, layer + 1);
      // Fill widths scale to 66 pixels: hp 50 of maxHp 100 gives 33 pixels. A maximum of 0 throws
      // ArithmeticException, so every unit drawn here needs positive maxima.
      SpriteDrawer.queueImageRegion(228, x + 0, y, 0, 0, unit.hp * 66 / unit.maxHp, 8, 20, (byte)0, layer);
      SpriteDrawer.queueImageRegion(228, x + 0, y + 13, 0, 9, unit.mp * 66 / unit.maxMp, 8, 20, (byte)0, layer);
      SpriteDrawer.queueImageRegion(228, x + 0, y + 26, 0, 19, unit.fury * 66 / 100, 8, 20, (byte)0, layer);
   }

   /**
    * A two-row form of drawStatBars (hp and mp only) with rows 16 pixels apart, used for hero
    * columns.
    */
   void drawCompactStats(ShopItem unit, int x, int y, int layer) {
      for(int row = 0; row < 2; ++row) {
         SpriteDrawer.queueImageRegion(236, x + 30, y + 1 + 16 * row, 50, 0, 5, 7, 20, (byte)0, layer + 1);
         SpriteDrawer.queueImage(140, x, y + 16 * row, 20, (byte)0, layer + 1);
      }

      SpriteDrawer.queueNumber(unit.hp, 236, 0, x + 23, y + 8, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.queueNumber(unit.maxHp, 236, 0, x + 37, y + 8, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.queueNumber(unit.mp, 236, 0, x + 23, y + 8 + 16, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.queueNumber(unit.maxMp, 236, 0, x + 37, y + 8 + 16, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.queueImageRegion(228, x + 0, y, 0, 0, unit.hp * 66 / unit.maxHp, 8, 20, (byte)0, layer);
      SpriteDrawer.queueImageRegion(228, x + 0, y + 16, 0, 9, unit.mp * 66 / unit.maxMp, 8, 20, (byte)0, layer);
   }

   void drawCursor(int x, int y, int layer) {
      // Frames are 38 pixels wide in one strip, so tickCount 6 gives frame 2 at source x 76; the
      // animation repeats every four ticks.
      SpriteDrawer.queueImageRegion(227, x, y, 38 * (tickCount % 4), 0, 38, 35, 20, (byte)0, layer);
   }

   void drawPlaceholder(int x, int y, int width, int height) {
   }


    /**
     * Price scale in percent. For example, a base of 40 with percentBase 50 gives 40 * 50 / 100 =
     * 20, and the result is cast to short.
     */
    static int percentBase = 100;

    // ── Static drawing data ─────────────────────────────────────────
    static int drawCount2;

    int scrollOffset;
    byte equipTab;

    /**
     * Draws a three-per-page list from a table of byte rows. Column 0 is a count, column 1 a list
     * kind and column 2 an id. Below the list it draws the scroll bar and the gold balance.
     */
    void drawItemList(int x, int y, byte[][] items, int frameImg) {
        game.drawBanner(0, frameImg);
        SpriteDrawer.queueImage(211, x, y, 20, (byte)0, frameImg + 3);
        SpriteDrawer.queueImageRegion(35, x + 69, y + 6, 0, 68, 37, 17, 20, (byte)0, frameImg + 4);
        drawPageArrows(-1, 1, true);
        itemCount2 = 0;
        // Counts rows until the first one whose count is 0, up to 48 rows. The table must
        // therefore hold a zero-count terminator row or at least 48 rows.
        for (int n = 0; n < 48 && items[n][0] != 0; ++n) {
            ++itemCount2;
        }
        int i = 3;
        int n2 = 0;
        if (itemCount2 != 0) {
            // Start of the visible page. With selectedIndex 7 it is 7 / 3 * 3 = 6, so rows 6 to 8
            // are drawn, or fewer when the list ends sooner.
            int j = selectedIndex / i * i;
            while (j < Math.min(itemCount2, selectedIndex / i * i + i)) {
                // The kind is always read from items[0][1], so every row is drawn as the first
                // row's kind. Kinds 1 and 0 show GameWorld item titles, with kind 0 adding grid
                // info; kind 2 shows GameData names.
                if (items[0][1] == 1) {
                    final short n6 = (short)(GameWorld.items[items[j][2]].maxStack * percentBase / 100);
                    // Row y is y + 45 + fontHeight / 2 + 22 * (j - pageStart), giving a 22-pixel
                    // pitch.
                    SpriteDrawer.queueText((byte) 4, GameWorld.items[items[j][2]].title, x + 56, y + 45 + fontHeight / 2 + (j - selectedIndex / i * i) * 22, 36, n2, frameImg + 5);
                }
                if (items[0][1] == 0) {
                    final short n7 = (short)(GameWorld.items[items[j][2]].maxStack * percentBase / 100);
                    SpriteDrawer.queueText((byte) 4, GameWorld.items[items[j][2]].title, x + 56, y + 45 + fontHeight / 2 + (j - selectedIndex / i * i) * 22, 36, n2, frameImg + 5);
                    drawEntryStats(x + 12, y + 120, grid, selectedIndex, frameImg + 5);
                }
                if (items[0][1] == 2) {
                    SpriteDrawer.queueText((byte) 4, GameData.itemNames[items[j][2]], x + 56, y + 45 + fontHeight / 2 + (j - selectedIndex / i * i) * 22, 36, n2, frameImg + 5);
                }
                ++j;
            }
            // For kind 2 the selected entry's description is wrapped at 8 and drawn one line per
            // 20 pixels from y + 120. Icon 151 and the entry's GameData threshold follow at y +
            // 180.
            if (items[0][1] == 2) {
                final short n8 = GameData.thresholds[items[selectedIndex][2]];
                int k = 0;
                while (k < splitText(GameData.itemDescs[items[selectedIndex][2]], 8).length) {
                    SpriteDrawer.queueText((byte) 4, splitText(GameData.itemDescs[items[selectedIndex][2]], 8)[k], x + 15, y + 120 + fontHeight / 2 + k * 20, 36, n2, frameImg + 5);
                    ++k;
                }
                SpriteDrawer.queueImage(151, x + 100, y + 180, 36, (byte) 0, frameImg + 5);
                SpriteDrawer.queueNumber(n8, 235, n2, x + 120, y + 180, 6, 7, 1, 3, frameImg + 5);
            }
            // The highlight bar is drawn in two halves from the same sprite region, the second
            // with transform 1. Both sit at 22 * (selectedIndex % 3) below the list top.
            SpriteDrawer.queueImageRegion(46, x + 15, y + 34 + 22 * (selectedIndex % i), 0, n2, 72, 24, 20, (byte)0, frameImg + 4);
            SpriteDrawer.queueImageRegion(46, x + 62, y + 34 + 22 * (selectedIndex % i), 0, n2, 72, 24, 20, (byte)1, frameImg + 4);
        }
        // Drawn even when the list is empty, in which case the maximum passed is -1.
        drawProgressBar(x + 155, y + 38, 20, 60, selectedIndex, itemCount2 - 1, 10062, 7970047, frameImg + 5);
        if (screenState == 38) {
            SpriteDrawer.queueText((byte) 4, "\u91d1\u94b1", x + 36, y + 236 - 30, 36, n2, 16764683, frameImg + 5);
            drawGoldBalance(x + 80, y + 232 - 30, frameImg + 6);
        }
        else {
            SpriteDrawer.queueText((byte) 4, "\u91d1\u94b1", x + 36, y + 181, 36, n2, 16764683, frameImg + 5);
            drawGoldBalance(x + 80, y + 177, frameImg + 6);
        }
    }

    /**
     * Tabbed inventory view. tabIndex 0 shows itemList, 1 shows potionList and 2 shows equipList.
     * Each page holds four rows spaced 26 pixels apart. Each entry is a byte array: [0] count, [2]
     * id and, for potionList, [3] level.
     */
    void drawTabPanel(int x, int y, int frameImg) {
        final int n = 72;
        final int n2 = 16;
        game.drawBanner(0, 0);
        SpriteDrawer.queueImage(141, x + n, y + n2, 20, (byte)0, frameImg + 3);
        drawPageArrows(0, 1, true);
        // The tab cursor moves 38 pixels per tab; for tabIndex 2 it sits at x + 72 + 52 + 76.
        drawCursor(x + n + 52 + 38 * tabIndex, y + n2, frameImg + 4);
        itemCount2 = 0;
        if (tabIndex == 0) {
            itemCount2 = (byte) GameWorld.itemList.size();
            final int i = 4;
            if (itemCount2 != 0) {
                // Same paging rule as drawItemList, with four rows per page. selectedIndex 5 shows
                // entries 4 to 7.
                for (int j = selectedIndex / i * i; j < Math.min(GameWorld.itemList.size(), selectedIndex / i * i + i); ++j) {
                    final byte[] array4 = (byte[]) GameWorld.itemList.elementAt(j);
                    final byte b2 = array4[0];
                    final byte b3 = array4[1];
                    final byte b4 = array4[2];
                    final short n14 = (short)(GameWorld.items[b4].maxStack * percentBase / 100);
                    StringBuffer sb1 = new StringBuffer();
                    // Label is the item title, then "X", then the stack count.
                    SpriteDrawer.queueText((byte) 4, sb1.append(GameWorld.items[b4].title).append("X").append(b2).toString(), x + 85 - 46 + n + 18, y + n2 + 80 - 35 + fontHeight / 2 + (j - selectedIndex / i * i) * 26, 36, 0, frameImg + 6);
                }
                drawItemInfo(x + n + 15, y + n2 + 140, GameWorld.itemList, selectedIndex, frameImg + 5);
                SpriteDrawer.queueImageRegion(46, x + n + 50 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i * 26, 0, 24, 72, 24, 20, (byte)0, frameImg + 5);
                SpriteDrawer.queueImageRegion(46, x + n + 100 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i * 26, 0, 24, 72, 24, 20, (byte)1, frameImg + 5);
                drawProgressBar(x + n + 165, y + n2 + 36, 20, 100, selectedIndex, GameWorld.itemList.size() - 1, 10062, 7970047, frameImg + 5);
                // Tab 0 ends here once its rows, stack info, highlight and scroll bar are drawn.
                return;
            }
        }
        else if (tabIndex == 1) {
            itemCount2 = (byte)GameWorld.potionList.size();
            final int k = 4;
            if (itemCount2 != 0) {
                for (int n3 = selectedIndex / k * k; n3 < Math.min(GameWorld.potionList.size(), selectedIndex / k * k + k); ++n3) {
                    final byte[] array6 = (byte[]) GameWorld.potionList.elementAt(n3);
                    final byte b6 = array6[0];
                    final byte b7 = array6[1];
                    final byte b8 = array6[2];
                    final byte b9 = array6[3];
                    final short n15 = (short)(GameWorld.equipments[b8].cooldown * percentBase / 100);
                    // The name colour comes from game.colorForLevel, using the entry's level byte.
                    SpriteDrawer.queueText((byte) 4, GameWorld.equipments[b8].name, x + 85 - 46 + n + 18, y + n2 + 80 - 35 + fontHeight / 2 + (n3 - selectedIndex / k * k) * 26, 36, game.colorForLevel(b9), frameImg + 6);
                }
                SpriteDrawer.queueImageRegion(46, x + n + 50 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % k * 26, 0, 24, 72, 24, 20, (byte)0, frameImg + 5);
                SpriteDrawer.queueImageRegion(46, x + n + 100 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % k * 26, 0, 24, 72, 24, 20, (byte)1, frameImg + 5);
                drawProgressBar(x + n + 165, y + n2 + 36, 20, 100, selectedIndex, GameWorld.potionList.size() - 1, 10062, 7970047, frameImg + 5);
                // The detail area describes only the selected entry, and nothing is drawn there if
                // its count is 0.
                final byte[] array7 = (byte[]) GameWorld.potionList.elementAt(selectedIndex);
                final byte b10 = array7[0];
                final byte b11 = array7[1];
                final byte b12 = array7[2];
                final byte b13 = array7[3];
                int i2 = 0;
                if (b10 == 0) {
                    return;
                }
                String other = "";
                // Displayed price, scaled by percentBase and drawn with the digit sprite at the
                // bottom of the panel.
                final short n16 = (short)(GameWorld.equipments[b12].cooldown * percentBase / 100);
                final String name = GameWorld.equipments[b12].name;
                // slotKind below 3 shows the attack bonus and 3 shows the defence bonus, each with
                // the skill label on the next line. 4 shows the evade and crit bonuses, each only
                // if positive, with crit 21 pixels lower and the skill label moved right. Any
                // other kind shows no stat lines.
                if (GameWorld.equipments[b12].level < 3){
                    SpriteDrawer.queueText((byte) 4, "\u653b\u51fb", x + n + 3 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                    StringBuffer sb = new StringBuffer().append("+");
                    SpriteDrawer.queueText((byte) 4, sb.append(GameWorld.equipments[b12].hpBonus).toString(), x + n + 11 + 30 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                    SpriteDrawer.queueText((byte) 4, game.getSkillLabel(b13), x + n + 3 + 10, y + n2 + 36 + 236 - 100 + fontHeight / 2, 36, 0, 6995820, frameImg + 5);
                }
                else{
                    if (GameWorld.equipments[b12].level == 3){
                        SpriteDrawer.queueText((byte) 4, "\u9632\u5fa1", x + n + 3 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                        SpriteDrawer.queueText((byte) 4, new StringBuffer().append("+").append(GameWorld.equipments[b12].attackBonus).toString(), x + n + 11 + 30 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                        SpriteDrawer.queueText((byte) 4, game.getSkillLabel(b13), x + n + 3 + 10, y + n2 + 36 + 236 - 100 + fontHeight / 2, 36, 0, 6995820, frameImg + 5);
                    }
                    else{
                        if (GameWorld.equipments[b12].level == 4) {
                            if (!(GameWorld.equipments[b12].rarity <= 0)){
                                SpriteDrawer.queueText((byte) 4, "\u8eb2\u907f", x + n + 3 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                                    final StringBuffer sb = new StringBuffer().append("+");
                                    SpriteDrawer.queueText((byte) 4, sb.append(GameWorld.equipments[b12].rarity).toString(), x + n + 11 + 30 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                            }
                            if (!(GameWorld.equipments[b12].slot <= 0)){
                                SpriteDrawer.queueText((byte) 4, "\u66b4\u51fb", x + n + 3 + 10, y + n2 + 57 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                                final StringBuffer sb = new StringBuffer().append("+");
                                SpriteDrawer.queueText((byte) 4, sb.append(GameWorld.equipments[b12].slot).toString(), x + n + 11 + 30 + 10, y + n2 + 57 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                            }
                            SpriteDrawer.queueText((byte) 4, game.getSkillLabel(b13), x + n + 23 + 60 + 10, y + n2 + 36 + 236 - 100 + fontHeight / 2, 36, 0, 6995820, frameImg + 5);
                        }
                    }
                }
                // The level and price are drawn for every tab 1 entry whose count is nonzero,
                // whatever its slotKind.
                SpriteDrawer.queueText((byte) 4, "\u7b49\u7ea7", x + n + 23 + 60 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 16777215, frameImg + 5);
                final StringBuffer sb2 = new StringBuffer().append(": ");
                SpriteDrawer.queueText((byte) 4, sb2.append(GameWorld.equipments[b12].category).toString(), x + n + 6 + 55 + 60 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 16777215, frameImg + 5);
                SpriteDrawer.queueImage(151, x + n + 180 - 10 - 45, y + n2 + 252 - 61, 36, (byte)0, frameImg + 5);
                SpriteDrawer.queueNumber(n16, 235, 0, x + n + 194 - 10 - 45, y + n2 + 252 - 61, 6, 7, 1, 3, frameImg + 5);
            }
        }
        else if (tabIndex == 2){
            // A null equipList leaves tab 2 showing only the header and tab cursor.
            if (GameWorld.equipList == null) {
                return;
            }
            itemCount2 = (byte) GameWorld.equipList.size();
            final int i3 = 4;
            if (itemCount2 != 0) {
                for (int k2 = selectedIndex / i3 * i3; k2 < Math.min(GameWorld.equipList.size(), selectedIndex / i3 * i3 + i3); ++k2) {
                    final byte[] array11 = (byte[]) GameWorld.equipList.elementAt(k2);
                    final byte b18 = array11[0];
                    final byte b19 = array11[1];
                    final byte b20 = array11[2];
                    SpriteDrawer.queueText((byte) 4, new StringBuffer().append(GameData.itemNames[b20]).append("X").append(b18).toString(), x + 85 + n - 46 + 18, y + n2 + 80 - 35 + fontHeight / 2 + (k2 - selectedIndex / i3 * i3) * 26, 36, 0, frameImg + 6);
                }
                // The selected entry's description is drawn only when its count is nonzero. The
                // early return also skips the highlight and scroll bar.
                final byte[] array12 = (byte[]) GameWorld.equipList.elementAt(selectedIndex);
                final byte b21 = array12[0];
                final byte b22 = array12[1];
                final byte b23 = array12[2];
                int l = 0;
                if (b21 == 0) {
                    return;
                }
                for (int n4 = 0; n4 < splitText(GameData.itemDescs[b23], 11).length; ++n4) {
                    SpriteDrawer.queueText((byte) 4, splitText(GameData.itemDescs[b23], 11)[n4], x + n + 15, y + n2 + 240 - 86 + fontHeight / 2 + n4 * 20, 36, 51967, frameImg + 5);
                }
                SpriteDrawer.queueImageRegion(46, x + n + 50 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i3 * 26, 0, 24, 72, 24, 20, (byte)0, frameImg + 5);
                SpriteDrawer.queueImageRegion(46, x + n + 100 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i3 * 26, 0, 24, 72, 24, 20, (byte)1, frameImg + 5);
                drawProgressBar(x + n + 165, y + n2 + 36, 20, 100, selectedIndex, GameWorld.equipList.size() - 1, 10062, 7970047, frameImg + 5);
            }
        }
    }


    /**
     * Draws the GameWorld.gold balance in digit sprite 234, using 8x10 cells.
     */
    void drawGoldBalance(int sx, int sy, int frameImg) {
        SpriteDrawer.queueNumber(GameWorld.gold, 234, 0, sx, sy, 8, 10, 0, 3, frameImg);
    }

    /**
     * Same balance preceded by icon 151; the digits start 16 pixels to the right and 1 pixel
     * higher.
     */
    void drawGoldLabel(int sx, int sy, int frameImg) {
        SpriteDrawer.queueImage(151, sx, sy, 36, (byte)0, frameImg);
        SpriteDrawer.queueNumber(GameWorld.gold, 234, 0, sx + 16, sy - 1, 8, 10, 0, 3, frameImg);
    }


    /**
     * Sell dialog for potionList entries. selectedIndex is the potionList position of the entry
     * being sold. A zero count sends the screen back to scene 26 without drawing.
     */
    private void drawSellPanel(int x, int y, int n3) {
        final byte[] stack = (byte[]) GameWorld.potionList.elementAt(selectedIndex);
        final byte b = stack[0];
        final byte b2 = stack[1];
        final byte b3 = stack[2];
        // Records the stack size of the entry being sold.
        equipCount = b;
        if (b == 0) {
            setScene((byte)26);
            return;
        }
        final short n4 = (short)(GameWorld.equipments[b3].cooldown * percentBase / 100);
        final String name = GameWorld.equipments[b3].name;
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        drawPanel((short)218, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n3, false);
        // The header shows the total price; a unit price of 30 with equipCursor 3 shows 90.
        SpriteDrawer.queueText((byte) 4, new StringBuffer().append("\u4ee5").append(n4 * equipCursor).append("\u4e24\u51fa\u552e").toString(), x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n3);
        SpriteDrawer.queueText((byte) 4, name, x + 160 + 20, y + drawPanelStatic2 + 32, 33, 16777215, n3);
        SpriteDrawer.queueNumber(equipCursor, 234, 0, x + 160 - 35, y + drawPanelStatic2 + 37, 8, 10, 0, 1, n3);
        // Up and down arrows beside the quantity digits, which show equipCursor.
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 - 5, 0, n3);
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 + 5, 2, n3);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n3);
        if (confirmPending) {
            // At least 1 gold is credited even when the product is 0.
            GameWorld.gold += Math.max(1, n4 * equipCursor);
            final byte removeConsumed = selectedIndex;
            final byte equipCursor = this.equipCursor;
            // Passes the potionList index, the quantity and potionList to removeConsumed.
            // reloadVisibleItems then rebuilds the visible list, and the selection resets to 0
            // because the old index may no longer exist.
            game.removeConsumed(removeConsumed, equipCursor, (byte)26, false, GameWorld.potionList);
            reloadVisibleItems();
            selectedIndex = 0;
            setScene((byte)26);
            // Cleared last so the sale is applied only once per confirmation.
            confirmPending = false;
        }
    }

    /**
     * Same dialog for stacks in itemList. The entry at selectedIndex is sold, and a zero count
     * returns to backState.
     */
    private void drawStackSellPanel(final int x, final int y, final int n3) {
        final byte[] array = (byte[]) GameWorld.itemList.elementAt(selectedIndex);
        final byte b = array[0];
        final byte b2 = array[1];
        final byte b3 = array[2];
        equipCount = b;
        if (b == 0) {
            setScene(backState);
            return;
        }
        // Unit price comes from the item's maxStack field, scaled by percentBase.
        final short n4 = (short)(GameWorld.items[b3].maxStack * percentBase / 100);
        final String title = GameWorld.items[b3].title;
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        drawPanel((short) 218, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n3, false);
        SpriteDrawer.queueText((byte) 4, new StringBuffer().append("\u4ee5").append(n4 * equipCursor).append("\u4e24\u51fa\u552e").toString(), x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n3);
        SpriteDrawer.queueText((byte) 4, title, x + 160 + 5, y + drawPanelStatic2 + 32, 33, 16777215, n3);
        SpriteDrawer.queueNumber(equipCursor, 234, 0, x + 160 - 35, y + drawPanelStatic2 + 37, 8, 10, 0, 1, n3);
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 - 5, 0, n3);
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 + 5, 2, n3);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n3);
        if (confirmPending) {
            GameWorld.gold += Math.max(1, n4 * equipCursor);
            // The menu message naming the item and quantity is set before the stack is consumed.
            setMenuItems(new String[] { new StringBuffer().append("\u51fa\u552e").append(title).append("\u00d7").append(equipCursor).toString() });
            final byte selectedIndex = this.selectedIndex;
            final byte equipCursor = this.equipCursor;
            // Local copies of selectedIndex and equipCursor are passed to consumeAt together with
            // itemList, and the selection is reset afterwards.
            game.consumeAt(selectedIndex, equipCursor, (byte)26, true, GameWorld.itemList);
            this.selectedIndex = 0;
            // GameWorld.resumeAfterSell decides whether the game state moves to 7 or the screen
            // returns to scene 26.
            if (GameWorld.loading) {
                game.state.setPhase((byte)7);
            }
            else {
                setScene((byte)26);
            }
            confirmPending = false;
        }
    }


    /**
     * Synthesis dialog. selectedIndex is used directly as the recipe and item id for
     * GameWorld.items, GameData.publicTableB and GameData.smallPairs.
     */
    private void drawSynthesisPanel(final int x, final int y, final int n4) {
        boolean b2 = true;
        final byte b4 = selectedIndex;
        if (b2 == false) {
            setScene(backState);
            return;
        }
        final String title = GameWorld.items[b4].title;
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        // Drawn through drawPanelStatic, whereas the sell dialogs use drawPanel.
        drawPanelStatic((short)219, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n4, false);
        SpriteDrawer.queueText((byte) 4, "\u5408\u6210", x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n4);
        SpriteDrawer.queueText((byte) 4, title, x + 160, y + drawPanelStatic2 + 32, 33, 16777215, n4);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n4);
        if (confirmPending) {
            setMenuItems(new String[] { new StringBuffer().append("\u5df2\u5408\u6210").append(title).toString() });
            // The new stack has count 1, kind 0 and id b4, and is merged into itemList by
            // addStack.
            final byte[] element = { 1, 0, b4 };
            GameWorld.addStack(element, GameWorld.itemList);
            // Consume the required ingredients from the equipment list
            for (int n5 = 0; n5 < GameData.publicTableB[b4].length; ++n5) {
                for (int n6 = 0; n6 < GameWorld.equipList.size(); ++n6) {
                    // For ingredient n5, every equipList entry whose id equals publicTableB[b4][n5]
                    // has smallPairs[b4][n5] consumed.
                    if (((byte[]) GameWorld.equipList.elementAt(n6))[2] == GameData.publicTableB[b4][n5]) {
                        System.out.println(b4);
                        game.consumeAt(n6, GameData.smallPairs[b4][n5], (byte)0, false, GameWorld.equipList);
                    }
                }
            }

            // Returns to scene 3, then rebuilds both match lists so they reflect the consumed
            // ingredients.
            setScene((byte) 3);
            rebuildSecondMatches();
            rebuildFirstMatches();

            confirmPending = false;
        }
    }

    /**
     * Confirmation-style panel for adding equipment to synthesis. It only draws: it reads no
     * selection and does not act on confirmPending.
     */
    public void drawSynthesisAddPanel(final int x, final int y, final int n4) {
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        drawPanelStatic((short)219, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n4, false);
        SpriteDrawer.queueText((byte) 4, "\u52a0\u5165\u5408\u6210", x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n4);
        SpriteDrawer.queueText((byte) 4, "\u88c5\u5907", x + 160 + 5, y + drawPanelStatic2 + 32, 33, 16777215, n4);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n4);
    }

    protected static final byte SPACING_SMALL = 5;
    protected static final byte SPACING_LARGE = 14;
    byte consumeSlot;
    /**
     * Index of the highlighted entry in potionList or in a shop table; drawItemDetail pages it in
     * groups of three.
     */
    byte selectedAmmo;
    byte ammo;
    /**
     * Percentage applied to every scaled price with integer division, so 100 leaves prices
     * unchanged and 80 turns a base of 50 into 40.
     */
    static int cooldownPercent100 = 100;
    /**
     * Recomputed on every drawItemDetail from the selected entry's grade and the chosen attribute.
     */
    boolean canRefine = false;
    /**
     * Rows are {filled, kind, itemId}; rows past the filled ones stay all zero and count as empty.
     */
    byte[][] shopItems;
    byte[][] goodsItems;
    byte[][] upgradePairs;
    /**
     * Multiplies the unit price and becomes the stack count passed to addStack.
     */
    byte quantity;
    String currentName;

    public void drawItemDetail(final int baseX, final int baseY, final int layer) {
        final int panelX = 72;
        final int panelY = 16;
        this.drawPanelStatic((short)219, frameRects, baseX + panelX, baseY + panelY + 30, 176, 190, 15062383, 1, false);
        this.drawPageArrows(0, 1, true);
        this.itemCount2 = (byte)GameWorld.potionList.size();
        final int slotCount = 3;
        if (this.itemCount2 != 0) {
            // Shows the page of three containing selectedIndex: the page starts at selectedIndex / 3
            // * 3, so selectedIndex 4 draws indices 3 to 5, capped at the list size.
            for (int i = this.selectedIndex / slotCount * slotCount; i < Math.min(GameWorld.potionList.size(), this.selectedIndex / slotCount * slotCount + slotCount); ++i) {
                final byte[] potion = (byte[]) GameWorld.potionList.elementAt(i);
                final byte equipKind = potion[0];
                final byte nameLen = potion[1];
                final byte skillId = potion[2];
                final byte gradeCnt = potion[3];
                final short price = (short)(GameWorld.equipments[skillId].cooldown * percentBase / 100);
                // Each row sits 26 px below the previous one, counted from the page start, and its
                // colour comes from the grade byte potion[3].
                SpriteDrawer.queueText((byte)4, GameWorld.equipments[skillId].name, baseX + 75 + panelX - 15, baseY + panelY + 82 - 30 + fontHeight / 2 + (i - this.selectedIndex / slotCount * slotCount) * 26, 36, 0, game.colorForLevel(gradeCnt), layer + 6);
            }
            // Two copies of the same sprite frame, the second passed 1 instead of 0 as its
            // transform byte, bracket the highlighted row selectedIndex % 3.
            SpriteDrawer.queueImageRegion(46, baseX + panelX + 50 - 25, baseY + panelY + 70 - 30 + this.selectedIndex % slotCount * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
            SpriteDrawer.queueImageRegion(46, baseX + panelX + 100 - 25, baseY + panelY + 70 - 30 + this.selectedIndex % slotCount * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
            // The bar shows selectedIndex against the last index, size - 1.
            this.drawProgressBar(baseX + panelX + 205 - 45, baseY + panelY + 50, 20, 100, this.selectedIndex, GameWorld.potionList.size() - 1, 10062, 7970047, layer + 5);
            // Requires selectedIndex to be below the list size, otherwise elementAt throws.
            final byte[] potion2 = (byte[]) GameWorld.potionList.elementAt(this.selectedIndex);
            final byte equipKind2 = potion2[0];
            final byte nameLen2 = potion2[1];
            final byte b2 = potion2[2];
            final byte b3 = potion2[3];
            // Top-grade pieces already matching the chosen attribute cannot be refined further
            if (b3 >= 13 && b3 % 6 == (this.selectedItem + 1) % 6) {
                // For example grade 14 with selectedItem 1: 14 % 6 = 2 and (1 + 1) % 6 = 2, so
                // refining is blocked.
                this.isNewItem = false;
            }
            else {
                this.isNewItem = true;
            }
            // An entry of kind 0 has no stats; returning here also skips the footer drawn at the
            // end of the method.
            if (equipKind2 == 0) {
                return;
            }
            final short price2 = (short)(GameWorld.equipments[b2].cooldown * percentBase / 100);
            final String name = GameWorld.equipments[b2].name;
            // Kinds below 3 show hpBonus, kind 3 shows attackBonus, kind 4 shows rarity and slot only
            // when positive and moves the skill label right; any other kind gets only the level
            // row.
            if (GameWorld.equipments[b2].level < 3) {
                SpriteDrawer.queueText((byte)4, "\u653b\u51fb+" + GameWorld.equipments[b2].hpBonus, baseX + 8 + panelX, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                SpriteDrawer.queueText((byte)4, game.getSkillLabel(b3), baseX + panelX + 8, baseY + panelY + 36 + 146 + fontHeight / 2, 36, 0, 6995820, layer + 5);
            }
            else if (GameWorld.equipments[b2].level == 3) {
                SpriteDrawer.queueText((byte)4, "\u9632\u5fa1+" + GameWorld.equipments[b2].attackBonus, baseX + panelX + 8, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                SpriteDrawer.queueText((byte)4, game.getSkillLabel(b3), baseX + panelX + 8, baseY + panelY + 36 + 146 + fontHeight / 2, 36, 0, 6995820, layer + 5);
            }
            else if (GameWorld.equipments[b2].level == 4) {
                if (GameWorld.equipments[b2].rarity > 0) {
                    SpriteDrawer.queueText((byte)4, "\u8eb2\u907f+" + GameWorld.equipments[b2].rarity, baseX + 8 + panelX, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                }
                if (GameWorld.equipments[b2].slot > 0) {
                    SpriteDrawer.queueText((byte)4, "\u66b4\u51fb+" + GameWorld.equipments[b2].slot, baseX + panelX + 8, baseY + panelY + 57 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
                }
                SpriteDrawer.queueText((byte)4, game.getSkillLabel(b3), baseX + panelX + 23 + 60 + 10, baseY + panelY + 36 + 146 + fontHeight / 2, 36, 0, 6995820, layer + 5);
            }
            // The level label and its slotKind1 value share the first stat row, right of the stat
            // text.
            SpriteDrawer.queueText((byte)4, "\u7b49\u7ea7", baseX + panelX + 23 + 60 + 18, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
            SpriteDrawer.queueText((byte)4, ": " + GameWorld.equipments[b2].category, baseX + panelX + 6 + 55 + 60 + 10, baseY + panelY + 36 + 126 + fontHeight / 2, 36, 0, 51967, layer + 5);
        }
        // Drawn even when the list is empty, because it sits outside the non-empty branch.
        SpriteDrawer.queueText((byte)4, "\u4e0d\u540c\u5c5e\u6027\u4f1a\u76f8\u4e92\u8986\u76d6", baseX + panelX + 13, baseY + panelY + 134 + fontHeight / 2, 36, 0, 16646144, layer + 5);
    }

    public void drawRefinePanel(final int baseX, final int baseY, final int layer) {
        // No range check: selectedIndex must index an existing potionList entry.
        final byte[] potion = (byte[]) GameWorld.potionList.elementAt(this.selectedIndex);
        final byte equipKind = potion[0];
        final byte slotVal = potion[1];
        final byte nameId = potion[2];
        final byte legacyVal3 = potion[3];
        // An empty entry cannot be refined, so the panel falls back to backState.
        if (equipKind == 0) {
            setScene(backState);
            return;
        }
        final String name = GameWorld.equipments[nameId].name;
        final int n = 88;
        final int n2 = 88;
        this.drawPanelStatic((short)219, frameRects, baseX + n, baseY + n2, 144, 64, 15062383, layer, false);
        SpriteDrawer.queueText((byte)4, "\u7cbe\u70bc", baseX + 160, baseY + n2 + 12, 33, 16777215, layer);
        SpriteDrawer.queueText((byte)4, name, baseX + 160 + 5, baseY + n2 + 32, 33, 16777215, layer);
        this.drawEquipSlot(baseX, baseY + n2 + 43, 10, 0, layer);
        if (this.confirmPending) {
            this.setMenuItems(new String[] { "\u5df2\u7cbe\u70bc" + name });
            // The old entry is removed before the refined copy is added, so the list holds one
            // entry for it; the copy keeps nameId and gets the grade from nextUpgrade, e.g. grade
            // 3 with selectedItem 2 calls nextUpgrade(3, 3) and yields 9.
            GameWorld.removeAt(this.selectedIndex, GameWorld.potionList);
            GameWorld.addPotion(new byte[] { 1, 1, nameId, this.nextUpgrade(legacyVal3, this.selectedItem + 1) });
            // Consume the materials required for the chosen attribute
            for (int i = 0; i < GameData.pairTableB[this.selectedItem].length; ++i) {
                // Every equipList entry whose byte 2 equals a required material id is consumed by
                // the amount at the same position in pairTableC.
                for (int j = 0; j < GameWorld.equipList.size(); ++j) {
                    if (((byte[]) GameWorld.equipList.elementAt(j))[2] == GameData.pairTableB[this.selectedItem][i]) {
                        System.out.println(this.selectedItem);
                        game.consumeAt(j, GameData.pairTableC[this.selectedItem][i], (byte)0, false, GameWorld.equipList);
                    }
                }
            }
            // Reset because removing and re-adding the entry can leave the old index past the end
            // or on a different entry.
            this.selectedIndex = 0;
            setScene((byte)3);
            this.rebuildSecondMatches();
            this.rebuildFirstMatches();
            // Cleared last so the commit runs only once per confirmation.
            this.confirmPending = false;
        }
    }

    // Raises the grade within the same attribute (top tier 13-17) or switches to the attribute's base grade
    public byte nextUpgrade(final byte b, final int n) {
        byte b2 = b;
        // n % 6 picks attribute 1 to 5; for n % 6 == 0, such as n = 6, no case matches and b comes
        // back unchanged.
        switch (n % 6) {
            case 1: {
                if (b2 % 6 == 1) {
                    // Grades for attribute k step k, k + 6, k + 12 and stay at k + 12: attribute 5
                    // goes 5, 11, 17, then 23 is clamped back to 17.
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 13;
                        break;
                    }
                    break;
                }
                else {
                    // A different current attribute is replaced outright: b = 9 with n = 1 gives 9
                    // % 6 = 3, so the result is 1.
                    b2 = 1;
                    break;
                }
            }
            case 2: {
                if (b2 % 6 == 2) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 14;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 2;
                    break;
                }
            }
            case 3: {
                if (b2 % 6 == 3) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 15;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 3;
                    break;
                }
            }
            case 4: {
                if (b2 % 6 == 4) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 16;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 4;
                    break;
                }
            }
            case 5: {
                if (b2 % 6 == 5) {
                    b2 += 6;
                    if (b2 > 17) {
                        b2 = 17;
                        break;
                    }
                    break;
                }
                else {
                    b2 = 5;
                    break;
                }
            }
        }
        return b2;
    }

    private void drawCombinePanel(final int n, final int n2, final int n3) {
        int ready = 1;
        int count = 1;
        // Here selectedIndex is used directly as an equipment index, not as a potionList position.
        final byte slot1 = this.selectedIndex;
        if (ready == 0) {
            setScene(backState);
            return;
        }
        final String name = GameWorld.equipments[slot1].name;
        final int n4 = 88;
        final int n5 = 88;
        this.drawPanelStatic((short)219, frameRects, n + n4, n2 + n5, 144, 64, 15062383, n3, false);
        SpriteDrawer.queueText((byte)4, "\u5408\u6210", n + 160, n2 + n5 + 12, 33, 16777215, n3);
        SpriteDrawer.queueText((byte)4, name, n + 160, n2 + n5 + 32, 33, 16777215, n3);
        this.drawEquipSlot(n, n2 + n5 + 43, 10, 0, n3);
        if (this.confirmPending) {
            this.setMenuItems(new String[] { "\u5df2\u5408\u6210" + name });
            // The combined item is added at grade 0.
            GameWorld.addPotion(new byte[] { 1, 1, slot1, 0 });
            // Materials and their amounts come from indexLists and byteLists at the item's own
            // index, in matching positions.
            for (int i = 0; i < GameData.indexLists[slot1].length; ++i) {
                for (int j = 0; j < GameWorld.equipList.size(); ++j) {
                    if (((byte[]) GameWorld.equipList.elementAt(j))[2] == GameData.indexLists[slot1][i]) {
                        System.out.println(slot1);
                        game.consumeAt(j, GameData.byteLists[slot1][i], (byte)0, false, GameWorld.equipList);
                    }
                }
            }
            setScene((byte)3);
            this.rebuildSecondMatches();
            this.rebuildFirstMatches();
            this.confirmPending = false;
        }
    }

    public void setShopItems(final byte[] array) {
        this.grid = new byte[GameWorld.slotCount][3];
        // The input must not be longer than GameWorld.slotCount, or the row write throws; unused
        // rows stay zero and read as empty.
        for (int i = 0; i < array.length; ++i) {
            this.grid[i][0] = 1;
            this.grid[i][1] = 0;
            this.grid[i][2] = array[i];
        }
    }

    public void drawItemGrid(final int n, final int n2, final byte[][] array, final int n3) {
        // Offsets the list 72 px right and 18 px down from the panel origin.
        this.drawItemList(n + 72, n2 + 18, array, n3);
    }

    public void drawShopBuy(final int n, final int n2, final int n3) {
        final byte filled = this.grid[this.selectedIndex][0];
        final byte b = this.grid[this.selectedIndex][1];
        final byte b2 = this.grid[this.selectedIndex][2];
        if (filled == 0) {
            setScene(backState);
            return;
        }
        // Unit price scaled by the percentage: maxStack 30 at 50 percent gives 15, and the shown
        // total is that times quantity.
        final short price = (short)(GameWorld.items[b2].maxStack * percentBase / 100);
        final String string2 = GameWorld.items[b2].title;
        final int n4 = 88;
        final int n5 = 88;
        this.drawPanelStatic((short)219, frameRects, n + n4, n2 + n5, 144, 64, 15062383, n3, false);
        SpriteDrawer.queueText((byte)4, "\u4ee5" + price * this.buyCount + "\u4e24\u8d2d\u4e70", n + 160, n2 + n5 + 12, 33, 16777215, n3);
        // Draws the quantity as sprite digits, with up and down arrows beside it for changing it.
        SpriteDrawer.queueNumber(this.buyCount, 234, 0, n + 160 - 35, n2 + n5 + 37, 8, 10, 0, 1, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 - 5, 0, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 + 5, 2, n3);
        SpriteDrawer.queueText((byte)4, string2, n + 160 + 5, n2 + n5 + 32 + fontHeight / 2, 36, 16777215, n3);
        this.drawEquipSlot(n, n2 + n5 + 43, 10, 0, n3);
        if (this.confirmPending) {
            if (filled == 0) {
                setScene((byte)36);
                this.confirmPending = false;
                return;
            }
            // The bag check comes first, so a full bag shows its message without touching gold.
            if (game.isValid(GameWorld.bagSlots)) {
                // Without enough gold the flag is cleared and the method returns before any scene
                // change, so the panel stays open; the recharge prompt appears only while
                // PayPoint.sentCount[0] is 0.
                if (GameWorld.gold < this.buyCount * price) {
                    this.confirmPending = false;
                    if (PayPoint.sentCount[0] == 0) {
                        sendCommand(6);
                    }
                    this.setMenuItems(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
                    return;
                }
                // Gold is deducted before the stack is added to itemList with kind byte 0.
                GameWorld.gold -= this.buyCount * price;
                GameWorld.addStack(new byte[] { this.buyCount, 0, b2 }, GameWorld.itemList);
                this.setMenuItems(new String[] { "\u4e70\u5165 " + string2 + "\u00d7" + this.buyCount });
            }
            else {
                this.setMenuItems(new String[] { "\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86" });
            }
            // Both the bought and the full-bag outcomes leave the screen: action 12 goes to
            // game.state while GameWorld.loading is set, otherwise back to the list, scene 36.
            if (GameWorld.loading) {
                game.state.setPhase((byte)12);
            }
            else {
                setScene((byte)36);
            }
        }
        // Cleared even when nothing was confirmed, so a stale flag never carries over.
        this.confirmPending = false;
    }

    public void setGoodsList(final byte[] array) {
        this.goodsList = new byte[GameWorld.slotCount][3];
        for (int i = 0; i < array.length; ++i) {
            this.goodsList[i][0] = 1;
            // Kind 2 makes drawGoodsBuy take price and name from GameData tables instead of
            // GameWorld.items.
            this.goodsList[i][1] = 2;
            this.goodsList[i][2] = array[i];
        }
    }

    // Allocates the upgrade table but fills the goods table with plain item entries
    public void setGoodsItems(final byte[] array) {
        // goodsList must already be allocated, by setGoodsList, before this runs, or the row
        // writes throw NullPointerException.
        this.upgradePairs = new byte[GameWorld.slotCount][3];
        for (int j = 0; j < array.length; ++j) {
            this.goodsList[j][0] = 1;
            this.goodsList[j][1] = 0;
            this.goodsList[j][2] = array[j];
        }
    }

    public void drawGoodsBuy(final int n, final int n2, final int n3) {
        final byte filled = this.goodsList[this.selectedIndex][0];
        final byte b = this.goodsList[this.selectedIndex][1];
        final byte b2 = this.goodsList[this.selectedIndex][2];
        if (filled == 0) {
            setScene(backState);
            return;
        }
        short i;
        String string;
        // Kind 2 rows use the fixed GameData.thresholds price with no percentage scaling; other
        // kinds are priced like shop items.
        if (b == 2) {
            i = GameData.thresholds[b2];
            string = GameData.itemNames[b2];
        }
        else {
            i = (short)(GameWorld.items[b2].maxStack * percentBase / 100);
            string = GameWorld.items[b2].title;
        }
        final int n4 = 88;
        final int n5 = 88;
        this.drawPanelStatic((short)219, frameRects, n + n4, n2 + n5, 144, 64, 15062383, n3, false);
        SpriteDrawer.queueText((byte)4, "\u4ee5" + i * this.buyCount + "\u4e24\u8d2d\u4e70", n + 160, n2 + n5 + 12, 33, 16777215, n3);
        SpriteDrawer.queueNumber(this.buyCount, 234, 0, n + 160 - 35, n2 + n5 + 37, 8, 10, 0, 1, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 - 5, 0, n3);
        this.drawScrollArrow(n + 160 - 20, n2 + n5 + 32 + 5, 2, n3);
        SpriteDrawer.queueText((byte)4, string, n + 160 + 5, n2 + n5 + 32 + fontHeight / 2, 36, 16777215, n3);
        this.drawEquipSlot(n, n2 + n5 + 43, 10, 0, n3);
        if (this.confirmPending) {
            if (filled == 0) {
                setScene((byte)38);
                this.confirmPending = false;
                return;
            }
            if (game.isValid(GameWorld.bagSlots)) {
                if (GameWorld.gold < i * this.buyCount) {
                    // While no recharge has been sent, only the message and the recharge prompt
                    // appear and confirmPending stays set; otherwise the flag is cleared and the
                    // screen is left the same way as after a purchase.
                    if (PayPoint.sentCount[0] == 0) {
                        this.setMenuItems(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
                        sendCommand(6);
                    }
                    else {
                        this.setMenuItems(new String[] { "\u94b1\u4e0d\u591f\u4e86" });
                        this.confirmPending = false;
                        if (GameWorld.loading) {
                            game.state.setPhase((byte)12);
                        }
                        else {
                            setScene((byte)38);
                        }
                    }
                    return;
                }
                GameWorld.gold -= i * this.buyCount;
                // Bought goods always go to equipList with kind byte 2, whatever kind the row had.
                GameWorld.addStack(new byte[] { this.buyCount, 2, b2 }, GameWorld.equipList);
                this.setMenuItems(new String[] { "\u4e70\u5165 " + string + "\u00d7" + this.buyCount });
            }
            else {
                this.setMenuItems(new String[] { "\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86" });
            }
            if (GameWorld.loading) {
                game.state.setPhase((byte)12);
            }
            else {
                setScene((byte)38);
            }
            this.confirmPending = false;
        }
    }

    private void drawFrame(final int x, final int y, final int n) {
        // A filled box and then an outline over the same 158x62 rectangle give a bordered frame.
        SpriteDrawer.queueRoundRect((byte)0, x, y, 158, 62, 4, 4, true, 20, 24457, n);
        SpriteDrawer.queueRoundRect((byte)0, x, y, 158, 62, 4, 4, false, 20, 6141155, n);
    }

    void drawItemInfo(final int x, final int y, final Vector vector, final int n, final int n2) {
        // Nothing to show for an empty list; an entry whose first byte is 0 is skipped the same
        // way below.
        if (vector.size() == 0) {
            return;
        }
        System.out.println(n);
        final byte[] array = (byte[]) vector.elementAt(n);
        final byte b = array[0];
        final byte b2 = array[1];
        final byte itemId = array[2];
        if (b == 0) {
            return;
        }
        final short n3 = (short)(GameWorld.items[itemId].maxStack * percentBase / 100);
        final String s2 = GameWorld.items[itemId].title;
        // The description is wrapped by splitText with 8 as its width argument and drawn 20 px per
        // line, starting 31 px below y.
        for (int line = 0; line < this.splitText(GameWorld.items[itemId].text, 8).length; ++line) {
            SpriteDrawer.queueText((byte)4, this.splitText(GameWorld.items[itemId].text, 8)[line], x + 2, y + 31 + fontHeight / 2 + line * 20, 36, 1999841, n2);
        }
        SpriteDrawer.queueImage(151, x + 110 - 10, y + 16, 36, (byte)0, n2);
        // Shows the scaled price as sprite digits next to the icon.
        SpriteDrawer.queueNumber(n3, 235, 0, x + 124 - 10, y + 16, 6, 7, 1, 3, n2);
        SpriteDrawer.queueText((byte)4, s2, x + 3, y + 11 + fontHeight / 2, 36, 16711680, n2);
    }

    protected static final byte PADDING = 5;
    byte[][] entryTable;
    byte menuPos;

    static byte cellSize = 15;

    void drawEntryStats(int x, int y, byte[][] entries, int index, int clip) {

        // A zero amount marks an empty slot, and then nothing is drawn.
        if (entries[index][0] == 0) return;

        short amount = 0;
        String label = "";

        if (entries[0][1] == 0x01) {

            // Worked example: with maxStack 12 and percentBase 100 this gives 12. The short cast
            // truncates anything larger than a short.
            amount = (short) (game.items[entries[index][2]].maxStack * percentBase / 100);
            label = game.items[entries[index][2]].title;
            for (int i = 0; i < splitText(game.items[entries[index][2]].text, 8).length; i++)
                SpriteDrawer.queueText((byte) 4, splitText(game.items[entries[index][2]].text, 8)[i], x + 2, y + 31 + fontHeight / 2 + i * 20, 36, 0, clip);

        } else if (entries[0][1] == 0x00) {

            amount = (short) (game.items[entries[index][2]].maxStack * percentBase / 100);

            label = game.items[entries[index][2]].title;
            for (int i = 0; i < splitText(game.items[entries[index][2]].text, 12).length; i++)
                SpriteDrawer.queueText((byte) 4, splitText(game.items[entries[index][2]].text, 12)[i], x, y + 31 + fontHeight / 2 + i * 20, 36, 0, clip);

        }

        // The icon, the amount digits and the title are drawn for both kinds, after the
        // description.
        SpriteDrawer.queueImage(151, x + 110 - 20, y + 16, 36, (byte) 0, clip);
        SpriteDrawer.queueNumber(amount, 235, 0, x + 124 - 20, y + 16, 6, 7, 1, 3, clip);
        SpriteDrawer.queueText((byte) 4, label, x + 3, y + 11 + fontHeight / 2, 36, 0, clip);

        // For kind 1 the slot type (level) picks the stat lines: below 3 shows the attack bonus, 3
        // shows defence, 4 shows dodge and crit on two lines, and any other value shows
        // neither.
        if (entries[0][1] == 0x01) {
            if (game.equipments[entries[index][2]].level < 3) {
                SpriteDrawer.queueText((byte) 4, "攻击", x + 3, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.queueText((byte) 4, "+" + game.equipments[entries[index][2]].hpBonus, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, clip);

            } else if (game.equipments[entries[index][2]].level < 4) {

                SpriteDrawer.queueText((byte) 4, "防御", x + 3, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.queueText((byte) 4, "+" + game.equipments[entries[index][2]].attackBonus, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, clip);

            } else if (game.equipments[entries[index][2]].level == 4) {

                SpriteDrawer.queueText((byte) 4, "躲避", x + 3, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.queueText((byte) 4, "暴击", x + 3, y + 57 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.queueText((byte) 4, "+" + game.equipments[entries[index][2]].rarity, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.queueText((byte) 4, "+" + game.equipments[entries[index][2]].slot, x + 11 + 30, y + 57 + fontHeight / 2, 36, 5708544, clip);

            }
            // The required level is drawn for every kind-1 piece, whatever its weaponKind.
            SpriteDrawer.queueText((byte) 4, "等级", x + 23 + 60, y + 36 + fontHeight / 2, 36, 5708544, clip);
            SpriteDrawer.queueText((byte) 4, ": " + game.equipments[entries[index][2]].category, x + 6 + 55 + 60, y + 36 + fontHeight / 2, 36, 5708544, clip);
        }
    }

    // Draws the four animated (or static) corner pieces around a rectangle.
    public void drawCornerFrame(int x, int y, int w, int h, int clip, boolean animate) {
        // A ping-pong cycle in which each of frames 0, 1, 2 lasts two ticks. At tickCount 5 the
        // index is 5, giving frame 2 and a source x of 16.
        final byte[] FRAMES = {0, 0, 1, 1, 2, 2, 1, 1};
        byte[] frames = FRAMES;
        final byte CORNER_SIZE = 8;
        final byte cornerWidth = 8;
        final byte cornerHeight = 6;
        final byte rot0 = 0;
        final byte rot1 = 1;
        final byte rot2 = 2;
        final byte rot3 = 3;
        final short resId = 230;
        // Without animation the middle frame is held on every tick.
        if (!animate) frames = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};

        // Four corners use rotations 0 to 3. Left and top pieces sit 2 px outside the rectangle,
        // and right and bottom pieces start at w - 6 and h - 6, so each 8 px piece overhangs by 2
        // px on every side.
        SpriteDrawer.queueImageRegion(resId, x - 2, y - 2, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot0, clip);
        SpriteDrawer.queueImageRegion(resId, x + w - cornerHeight, y - 2, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot1, clip);
        SpriteDrawer.queueImageRegion(resId, x - 2, y + h - cornerHeight, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot2, clip);
        SpriteDrawer.queueImageRegion(resId, x + w - cornerHeight, y + h - cornerHeight, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot3, clip);

    }

    /**
     * Three filled boxes, each inset by 1 px from the last, give a 30x18 button with two border
     * rings.
     */
    private void drawPanel(int x, int y, int clip) {
        SpriteDrawer.queueRectFill((byte) 1, x, y, 30, 18, true, 20, 0, clip);
        SpriteDrawer.queueRectFill((byte) 1, x + 1, y + 1, 28, 16, true, 20, 6886913, clip);
        SpriteDrawer.queueRectFill((byte) 1, x + 2, y + 2, 26, 14, true, 20, 2581348, clip);
    }

    /**
     * Stacks rows 18 px apart. Row 0 always gets label strip y 0, and the last row always gets
     * strip y 22. A two-row menu therefore skips strip 11, and only a three-row menu shows it in
     * the middle.
     */
    private void drawRows(int x, int y, int rows, int clip) {

        for (int row = 0; row < rows; row++) drawPanel(x, y + row * 18, clip);
        SpriteDrawer.queueImageRegion(231, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, clip + 1);
        if (rows == 2) {
            SpriteDrawer.queueImageRegion(231, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, clip + 1);

        } else if (rows == 3) {
            SpriteDrawer.queueImageRegion(231, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, clip + 1);
            SpriteDrawer.queueImageRegion(231, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, clip + 1);
        }

        // highlight the row under the action cursor
        SpriteDrawer.queueRectFill((byte) 1, x + 2, y + actionCursor * 18 + 2, 26, 14, true, 20, 6886913, clip);
    }

    void drawCountPanel(int x, int y) {
        int panelX = 72;
        int panelY = 18;
        int rows = 3;

        // Fewer rows here also means actionCount becomes 1, so the cursor cannot reach a row that
        // was never drawn.
        if (screenState == 0x53) {
            rows = 2;
        }
        actionCount = (byte) (rows - 1);
        drawRows(x + panelX + 130, y + panelY + 40, rows, 10);
    }

    void drawSelectedPanel(int x, int y) {
        // Nothing to show for an empty list, and elementAt below would fail.
        if (game.itemList.size() == 0) return;

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);
        int amount = entry[0];
        byte kind = entry[1];
        byte itemId = entry[2];
        // Once an entry has run out, the screen leaves for backState instead of drawing actions
        // for it.
        if (amount == 0) {

            setScene(backState);
            return;

        }

        int panelX = 72;
        int panelY = 18;
        // The row count comes from the item's useType, and actionCount is set from it so the
        // cursor bounds match the drawn menu.
        int count = slotCountFor(kind, itemId);

        actionCount = (byte) (count - 1);
        drawRows(x + panelX + 130, y + panelY + 40, count, 10);

    }

    int slotCountFor(byte kind, byte itemId) {

        // useType 1 or 3 gives three action rows and every other value gives two. The kind
        // argument does not affect the result.
        if (game.items[itemId].stat3 == 0x01 || game.items[itemId].stat3 == 0x03)
            return 3;
        return 2;

    }

    void discardItem() {

        byte currentAmount = game.bagSlots[selectedIndex][0];
        byte currentKind = game.bagSlots[selectedIndex][1];
        byte currentItemId = game.bagSlots[selectedIndex][2];

        // Kind 1 pieces whose equippable flag is false get a message instead of being removed.
        // Either way the scene then changes to 0x1A.
        if (currentKind == 1 && !game.equipments[currentItemId].enabled) {
            setMenuItems(new String[]{"不可丢弃"});
        } else game.removeAt(selectedIndex, game.itemList);
        setScene((byte) 0x1A);

    }

    private void drawDiscardConfirm(int x, int y, int clip) {

        final int panelX = 110;
        final int panelY = 88;

        // A 100x64 framed dialog at offset (110, 88).
        drawPanel((short) 218, frameRects, x + panelX, y + panelY, 100, 64, 15062383, clip, false);

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);

        int amount = entry[0];
        byte kind = entry[1];
        byte itemId = entry[2];

        // Builds "title", "X", amount; for an amount of 3 this ends in "X3".
        String content = new StringBuffer().append(game.items[itemId].title).append("X").append(amount).toString();

        SpriteDrawer.queueText((byte) 0x04, "确定丢弃", x + panelX + 50, y + panelY + 12, 33, 0, clip);
        SpriteDrawer.queueText((byte) 0x04, content, x + panelX + 50, y + panelY + 32, 33, 7679249, clip);

        // Width 10 centres the button pair: offsetX = (260 - 10) / 2 = 125, and the second button
        // sits 40 px further right.
        drawEquipSlot(x, y + panelY + 43, 10, 1, clip);

    }

    // Two side-by-side buttons with the cursor frame on the chosen one.
    private void drawEquipSlot(int x, int y, int w, int mode, int clip) {
        // The centring assumes a 260 px span. Mode 0 shows strip 33 on the left and strip 0 on the
        // right, and mode 1 swaps them.
        final int offsetX = (260 - w) / 2;

        drawCornerFrame(x + offsetX + 2 + confirmChoice * (w + 30), y + 2, 26, 14, clip, true);
        SpriteDrawer.queueImageRegion(231, x + offsetX + 3, y + 3, 0, mode == 0 ? 33 : 0, 23, 11, 20, (byte) 0, clip);

        SpriteDrawer.queueImageRegion(231, x + offsetX + 3 + (w + 30), y + 3, 0, mode == 0 ? 0 : 33, 23, 11, 20, (byte) 0, clip);

    }

    private void equipItem(ShopItem member) {

        byte slotKind = equipSlots[activeTab];

        // The piece must match the kind this tab requires. On a mismatch the message depends on
        // member.classType, and the method returns before refreshStats.
        if (slotKind != game.equipments[equipTable[cursorRow][2]].level) {
            if (member.kind == 0x00) setMenuItems(new String[]{"此角色只能装备剑"});
            else if (member.kind == 0x01) setMenuItems(new String[]{"此角色只能装备鞭"});
            else if (member.kind == 0x02) setMenuItems(new String[]{"此角色只能装备枪"});
            setScene((byte) 0x20);
            return;
        }
        // The piece's reqLevel must not exceed member.level. Otherwise only a message is shown.
        if (game.equipments[equipTable[cursorRow][2]].category <= member.level) {

            // An amount of 0 in the member's record means the slot is empty. The record is filled
            // from the list row and that row is consumed.
            if (member.equipment[activeTab][0] == 0) {

                member.equipment[activeTab][0] = 1;
                member.equipment[activeTab][2] = equipTable[cursorRow][2];
                member.equipment[activeTab][3] = equipTable[cursorRow][3];

                game.consumeAt(filteredIndexes[cursorRow], 1, (byte) 25, true, game.potionList);

            } else {

                // oldItem and oldSlot actually hold the incoming piece from the list row. They are
                // read before consumeAt so the values survive any change it makes to the list.
                byte oldItem = equipTable[cursorRow][2];
                byte oldSlot = equipTable[cursorRow][3];
                game.consumeAt(filteredIndexes[cursorRow], 1, (byte) 25, true, game.potionList);

                // put the previously equipped piece back into the list
                byte[] returnValue = {member.equipment[activeTab][0], 0, member.equipment[activeTab][2], member.equipment[activeTab][3]};

                game.addIfPositive(returnValue, game.potionList);

                member.equipment[activeTab][2] = oldItem;
                member.equipment[activeTab][3] = oldSlot;

            }

            // The list has just changed, so it is filtered again and the cursor goes back to row 0
            // to stay in range.
            filterSlotsByTab();
            cursorRow = 0;
            setScene((byte) 25);

        } else {
            setMenuItems(new String[]{"等级不够"});
        }
        // Runs after a successful equip and also after the level refusal.
        member.levelUp();
    }

    private void useSelected() {

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);

        // stat1 values 0, 1 and 3 open target selection on scene 31, starting at the first member
        // with no pending confirmation. Value 2 goes to scene 11, and any other value does
        // nothing.
        switch (game.items[entry[2]].stat1) {
            case 0:
            case 1:
            case 3:
                setScene((byte) 31);
                menuPos = 0;
                confirmPending = false;
                break;

            case 2:
                setScene((byte) 11);

                break;

            default:
                break;
        }

    }

    private void applyAll(int x, int y, int clip) {

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);

        byte action = game.items[entry[2]].stat2;
        // The party list is drawn on every call. The effect is applied only on the frame that
        // confirmPending is set.
        drawPartyList(x, y, action, clip);

        if (confirmPending) {

            if (action == 1) {

                // price or grade above zero marks the item as restoring HP, the same fields
                // applyEffect passes to percentOf for hp. Using it on a member already at full HP
                // is refused.
                if ((game.items[entry[2]].price > 0 || game.items[entry[2]].grade > 0)
                        && game.players[game.partyIds[menuPos]].hp == game.players[game.partyIds[menuPos]].maxHp) {
                    confirmPending = false;
                    setMenuItems(new String[]{"气血已满"});
                    return;

                }
                if ((game.items[entry[2]].weight > 0 || game.items[entry[2]].level > 0)
                        && game.players[game.partyIds[menuPos]].mp == game.players[game.partyIds[menuPos]].maxMp) {
                    confirmPending = false;
                    setMenuItems(new String[]{"灵力已满"});

                    return;
                }

                applyEffect(game.players[game.partyIds[menuPos]], game.items[entry[2]]);

            } else if (action == 2) {

                // In whole-party mode the use is refused only when every member is full. For
                // example, with three members and two at full HP the item still applies to all
                // three.
                byte hpFullCount = 0;
                byte mpFullCount = 0;
                for (int i = 0; i < game.partyIds.length; i++) {

                    if ((game.items[entry[2]].price > 0 || game.items[entry[2]].grade > 0)
                            && game.players[game.partyIds[i]].hp == game.players[game.partyIds[i]].maxHp) {
                        hpFullCount++;
                    }
                }

                for (int i = 0; i < game.partyIds.length; i++) {

                    if ((game.items[entry[2]].weight > 0 || game.items[entry[2]].level > 0)
                            && game.players[game.partyIds[i]].mp == game.players[game.partyIds[i]].maxMp) {
                        mpFullCount++;
                    }
                }

                if (hpFullCount == game.partyIds.length) {

                    setMenuItems(new String[]{"气血已满"});
                    confirmPending = false;

                    return;
                }

                if (mpFullCount == game.partyIds.length) {

                    setMenuItems(new String[]{"灵力已满"});
                    confirmPending = false;

                    return;
                }

                for (int i = 0; i < game.partyIds.length; i++) {

                    applyEffect(game.players[game.partyIds[i]], game.items[entry[2]]);
                }
            }
            // Both refusal paths return before reaching this, so the item is consumed only after
            // its effect has been applied.
            game.consumeAt(selectedIndex, 1, (byte) 26, true, game.itemList);

        }

    }

    private void drawPartyList(int x, int y, int mode, int clip) {

        int panelX = 95;
        // Centres rows 40 px tall in a 240 px height: three members give (240 - 120) / 2 = 60.
        int panelY = (240 - game.partyIds.length * 40) / 2;

        for (int i = 0; i < game.partyIds.length; i++) {
            drawPanel((short) 218, frameRects, x + panelX, y + panelY + i * 40, 130, 40, 15062383, clip, false);

            // The portrait strip is picked by classType, 13 px per class.
            SpriteDrawer.queueImageRegion(229, x + panelX + 7, y + panelY + 6 + i * 40, 0, game.players[game.partyIds[i]].kind * 13, 37, 13, 20, (byte) 0, clip);
            SpriteDrawer.queueImageRegion(229, x + panelX + 4, y + panelY + 22 + i * 40, 0, 39, 37, 13, 20, (byte) 0, clip);

            SpriteDrawer.queueNumber(game.players[game.partyIds[i]].level, 234, 0, x + panelX + 39, y + panelY + 34 + i * 40, 8, 10, 1, 1, clip);

            SpriteDrawer.queueImageRegion(232, x + panelX + 49, y + panelY + 4 + i * 40, 14, 0, 14, 12, 20, (byte) 0, clip);
            SpriteDrawer.queueImageRegion(232, x + panelX + 49, y + panelY + 15 + i * 40, 28, 0, 14, 12, 20, (byte) 0, clip);
            SpriteDrawer.queueImageRegion(232, x + panelX + 49, y + panelY + 26 + i * 40, 42, 0, 14, 12, 20, (byte) 0, clip);

            // Bars for hp, mp and exp, each drawn against its own maximum and told apart by styles
            // 2, 1 and 3.
            drawMeterBar(x + panelX + 62, y + panelY + 4 + i * 40, 2, game.players[game.partyIds[i]].hp, game.players[game.partyIds[i]].maxHp, clip);
            drawMeterBar(x + panelX + 62, y + panelY + 15 + i * 40, 1, game.players[game.partyIds[i]].mp, game.players[game.partyIds[i]].maxMp, clip);
            drawMeterBar(x + panelX + 62, y + panelY + 26 + i * 40, 3, game.players[game.partyIds[i]].exp, game.players[game.partyIds[i]].expNeeded, clip);

        }
        // Mode 1 frames only the member at menuPos, and mode 2 frames every member because the
        // item affects all of them.
        if (mode == 1) {

            drawCornerFrame(x + panelX, y + panelY + menuPos * 40, 130, 40, clip, true);

        } else if (mode == 2) {
            for (int i = 0; i < game.partyIds.length; i++) {
                drawCornerFrame(x + panelX, y + panelY + i * 40, 130, 40, clip, true);
            }
        }
        if (confirmPending && mode != 1 && mode == 2) {
            for (int i = 0; i < game.partyIds.length; i++) {
            }
            return;
        }
    }

    public void applyEffect(ShopItem unit, ItemData item) {

        // Case 0 restores hp, mp and morale through percentOf and then applies the skill given by
        // sellPrice. Case 1 uses price as a skill index and reports the skill's name. Case 3
        // raises the maximum values.
        switch (item.stat1) {
            case 0: {
                unit.hp += game.percentOf(item.grade, unit.maxHp, item.price);
                unit.mp += game.percentOf(item.level, unit.maxMp, item.weight);
                unit.fury += game.percentOf(item.hpBonus, 100, item.rarity);
                game.applySkillEffect(item.sellPrice, unit);
                break;
            }

            case 1: {
                game.addStatusEffect(unit, item.price);
                setMenuItems(new String[]{unit.name + "学会" + game.skills[item.price].title});
                break;
            }
            case 3: {
                unit.maxHp += item.atkBonus;
                unit.maxMp += item.defBonus;
                unit.attack += item.speedBonus;
                unit.xp += item.slot;
                // Permanent boosts are capped at 9999 for the maxima and 999 for attack and
                // defence.
                if (unit.maxHp > 9999) unit.maxHp = 9999;
                if (unit.maxMp > 9999) unit.maxMp = 9999;
                if (unit.attack > 999) unit.attack = 999;
                if (unit.xp > 999) unit.xp = 999;

                break;

            }
            default:
                break;
        }

        // These clamps run for every case, so hp and mp never end above their maxima and morale
        // never exceeds 100.
        unit.hp = Math.min(unit.hp, unit.maxHp);
        unit.mp = Math.min(unit.mp, unit.maxMp);
        unit.fury = (byte) Math.min(unit.fury, 100);
        confirmPending = false;

    }

    void drawDetail(ShopItem unit, int x, int y, int clip) {

        int panelX = 72;
        int panelY = 16;

        game.drawBanner(0, 0);
        // Layers go up from clip: the background at clip + 1, the unit row at clip + 2 and the
        // item list at clip + 5.
        SpriteDrawer.queueImage(208, x + panelX, y + panelY, 20, (byte) 0, clip + 1);
        drawUnitRow(x + panelX + 53, y + panelY + 3, unit, true, clip + 2);

        drawItemList(unit, x + panelX, y + panelY, clip + 5, false);

        // Arrows appear only on the side where another member exists: right when phase is below
        // the last index, left when phase is above 0. Their frame cycles 0, 11, 22 and changes
        // every two ticks.
        if (game.phase < game.partyIds.length - 1)
            SpriteDrawer.queueImageRegion(143, x + panelX + 320 - 16, y + panelY + 60, (11 * (tickCount / 2 % 3)), 0, 11, 11, 20, (byte) 1, clip + 1);
        if (game.phase > 0)
            SpriteDrawer.queueImageRegion(143, x + panelX + 5, y + panelY + 60, (11 * (tickCount / 2 % 3)), 0, 11, 11, 20, (byte) 0, clip + 1);

        SpriteDrawer.queueImageRegion(98, x + panelX + 50 - 30, y + panelY + 57, 0, 0, 25, 13, 20, (byte) 0, clip + 1);
        SpriteDrawer.queueImageRegion(98, x + panelX + 90, y + panelY + 57, 0, 13, 25, 13, 20, (byte) 0, clip + 1);

        SpriteDrawer.queueImageRegion(98, x + panelX + 50 - 30, y + panelY + 70, 0, 26, 25, 13, 20, (byte) 0, clip + 1);
        SpriteDrawer.queueImageRegion(98, x + panelX + 90, y + panelY + 70, 0, 39, 25, 13, 20, (byte) 0, clip + 1);

        // The four labels come from strips 0, 13, 26 and 39 of sprite 98, and these digits fill
        // the spaces next to them.
        SpriteDrawer.queueNumber(unit.attack, 237, 0, x + panelX + 112 - 40, y + panelY + 112 - 45, 6, 7, 0, 1, clip + 1);
        SpriteDrawer.queueNumber(unit.xp, 237, 0, x + panelX + 112 - 40, y + panelY + 129 - 48, 6, 7, 0, 1, clip + 1);

        SpriteDrawer.queueNumber(unit.chance, 237, 0, x + panelX + 190 - 50, y + panelY + 112 - 45, 6, 7, 0, 1, clip + 1);
        SpriteDrawer.queueNumber(unit.evasion, 237, 0, x + panelX + 190 - 50, y + panelY + 129 - 48, 6, 7, 0, 1, clip + 1);

        drawPageArrows(0, 1, true);

    }


	protected static final byte STATE_NONE = -2;
	protected static final byte STATE_SAVE = 67;
	MusicPlayer helper = new MusicPlayer();
	short rainFrame;
	int x;
	static byte menuCursor;
	static int listSelection;
	static String optionLabel;
	static String[] messages;
	boolean exitRequested;
	static byte saveSlotCount = 2;
	/**
	 * Holds one 4-byte record per save slot. drawSaveMenu reads bytes 0..3 as month, day, hour and
	 * minute, and treats a zero in byte 1 as an empty slot.
	 */
	static byte[][] imageBuffers = new byte[saveSlotCount][4];
	static byte fastMode;

	/**
	 * Draws a 4-px-wide track of height i4 at layer i9, once filled and once outlined, with a 9x13
	 * thumb image one layer above and 3 px to the left. The thumb's offset is i5*(i4-13)/i6, so it
	 * runs from the top at i5=0 to flush with the bottom at i5=i6. For example, i4=60 and i6=i5=5
	 * give 47, and 47+13=60.
	 */
	void drawProgressBar(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9) {
		int i10 = 13;
		int i11 = 2514780;
		// A zero maximum, as in a one-entry list, takes the branch below instead, which pins the
		// thumb at the top and avoids dividing by zero.
		if (i6 > 0) {
			SpriteDrawer.queueRectFill((byte) 1, i, i2, 4, i4, true, 20, i11, i9);
			SpriteDrawer.queueRectFill((byte) 1, i, i2, 4, i4, false, 20, 13630, i9);
			SpriteDrawer.queueImageRegion(223, i - 3, i2 + ((i5 * (i4 - i10)) / i6), 0, 0, 9, 13, 20, (byte) 0, i9 + 1);
			return;
		}
		SpriteDrawer.queueRectFill((byte) 1, i, i2, 4, i4, true, 20, i11, i9);
		SpriteDrawer.queueRectFill((byte) 1, i, i2, 4, i4, false, 20, 13630, i9);
		SpriteDrawer.queueImageRegion(223, i - 3, i2, 0, 0, 9, 13, 20, (byte) 0, i9 + 1);
	}

	/**
	 * Draws one page of the skill list for shopItem, with a cursor row and the selected skill's
	 * description. It also sets itemCount to the number of skills, and sets active to whether the
	 * selected skill passes game.canUseSkill.
	 */
	void drawItemList(ShopItem shopItem, int i, int i2, int i3, boolean canUse) {
		itemCount = 0;
		// With no skill array, nothing is drawn, itemCount stays 0 and active is false.
		if (shopItem.skillIds == null) {
			active = false;
			return;
		}
		active = game.canUseSkill(shopItem, GameWorld.skills[shopItem.skillIds[selectedItem2]], canUse);
		itemCount = (byte) shopItem.skillIds.length;
		if (!GameWorld.loading) {
			int i5 = 4;
			// Pages hold 4 rows and start at (selectedItem2/4)*4. With selectedItem2=6 the rows
			// shown are 4..7, capped at the skill count, and the cursor sits on row 6%4=2, 22 px
			// per row.
			int i6 = ((selectedItem2 / i5) * i5) + i5;
			for (int i7 = (selectedItem2 / i5) * i5; i7 < Math.min(shopItem.skillIds.length, i6); i7++) {
				SpriteDrawer.queueText((byte) 4, GameWorld.skills[shopItem.skillIds[i7]].title, i + 14, i2 + 111 + (fontHeight / 2) + ((i7 - ((selectedItem2 / i5) * i5)) * 22), 36, game.canUseSkill(shopItem, GameWorld.skills[shopItem.skillIds[i7]], canUse) ? 0 : 0, i3 + 1);
			}
			// The cursor is image 46 drawn twice, the second copy with flag 1, 35 px to the right.
			SpriteDrawer.queueImageRegion(46, i + 3, i2 + 100 + ((selectedItem2 % i5) * 22), 0, 0, 50, 24, 20, (byte) 0, i3);
			SpriteDrawer.queueImageRegion(46, i + 38, i2 + 100 + ((selectedItem2 % i5) * 22), 0, 0, 50, 24, 20, (byte) 1, i3);
			// The description is cut into 4-character lines here, spaced 20 px apart beside the
			// list.
			String[] splitText = splitText(GameWorld.skills[shopItem.skillIds[selectedItem2]].name, i5);
			for (int i8 = 0; i8 < splitText.length; i8++) {
				SpriteDrawer.queueText((byte) 4, splitText[i8], i + 95, i2 + 111 + (fontHeight / 2) + (i8 * 20), 36, 0, i3);
			}
			return;
		}
		// This branch, taken when GameWorld.loading is set, uses pages of 3 rows, a scroll bar and
		// 9-character description lines below the list.
		itemCount = (byte) shopItem.skillIds.length;
		int i9 = 3;
		int i10 = ((selectedItem2 / i9) * i9) + i9;
		for (int i11 = (selectedItem2 / i9) * i9; i11 < Math.min(shopItem.skillIds.length, i10); i11++) {
			SpriteDrawer.queueText((byte) 4, GameWorld.skills[shopItem.skillIds[i11]].title, i + 50, i2 + 45 + (fontHeight / 2) + ((i11 - ((selectedItem2 / i9) * i9)) * 22), 36, game.canUseSkill(shopItem, GameWorld.skills[shopItem.skillIds[i11]], canUse) ? 0 : 16711680, i3 + 1);
		}
		// The maximum is length-1, so the last skill puts the thumb at the bottom. With a single
		// skill the maximum is 0, and drawProgressBar keeps the thumb at the top.
		drawProgressBar(i + 155, i2 + 38, 20, 60, selectedItem2, shopItem.skillIds.length - 1, 10062, 7970047, i3 + 1);
		SpriteDrawer.queueImageRegion(46, i + 15, i2 + 34 + ((selectedItem2 % i9) * 22), 0, 0, 72, 24, 20, (byte) 0, i3);
		SpriteDrawer.queueImageRegion(46, i + 62, i2 + 34 + ((selectedItem2 % i9) * 22), 0, 0, 72, 24, 20, (byte) 1, i3);
		String[] splitText2 = splitText(GameWorld.skills[shopItem.skillIds[selectedItem2]].name, 9);
		for (int i12 = 0; i12 < splitText2.length; i12++) {
			SpriteDrawer.queueText((byte) 4, splitText2[i12], i + 15, i2 + 140 + (fontHeight / 2) + (i12 * 20), 36, 0, i3);
		}
	}

	/**
	 * The target rule comes from settings.level. When a confirmation is pending, type 1 applies
	 * the effect to the party member at menuPos and type 2 applies it to every party member. The
	 * skill cost is then charged to the acting member, found through GameWorld.phase.
	 */
	private void drawEntry(int i, int i2, Settings settings, int i3) {
		byte targetType = settings.level;
		drawPartyList(i, i2, targetType, i3);
		if (confirmPending) {
			if (targetType == 1) {
				applyEffect(GameWorld.players[GameWorld.partyIds[menuPos]], settings);
			} else if (targetType == 2) {
				// The loop runs over the whole party even though the first applyEffect clears
				// confirmPending, because the flag is only tested once before the loop.
				for (int i4 = 0; i4 < GameWorld.partyIds.length; i4++) {
					applyEffect(GameWorld.players[GameWorld.partyIds[i4]], settings);
				}
			}
			game.applySkillCost(GameWorld.players[GameWorld.partyIds[GameWorld.phase]], settings);
		}
	}

	/**
	 * Adds game.percentOf(offsets[0], baseHp, 0) to bonusHp, then clears confirmPending so that a
	 * later frame does not apply the effect again.
	 */
	void applyEffect(ShopItem shopItem, Settings settings) {
		shopItem.hp += game.percentOf(settings.offsets[0], shopItem.maxHp, 0);
		confirmPending = false;
	}

	/**
	 * The line count is the ceiling of length/charsPerLine: 10 characters at 4 per line give 2+1=3
	 * lines of 4, 4 and 2. An empty string yields an empty array, and charsPerLine must be
	 * positive.
	 */
	public static String[] splitText(String str, int charsPerLine) {
		byte length = (byte) ((str.length() / charsPerLine) + (str.length() % charsPerLine == 0 ? 0 : 1));
		String[] strArr = new String[length];
		for (int i = 0; i < length; i++) {
			strArr[i] = str.substring(i * charsPerLine, Math.min((i * charsPerLine) + charsPerLine, str.length()));
		}
		return strArr;
	}

	/**
	 * Always covers the fixed 320x240 area from the Graphics origin, whatever the camera origin
	 * is.
	 */
	public void fillBackground(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 320, 240);
	}

	/**
	 * Clears the screen with a filled rect, then stacks one 150x70 panel per slot, 80 px apart,
	 * starting 30 px down. An empty slot shows its number with 空 ("empty"). A used slot shows its
	 * number and a month-day hour-minute stamp built from its imageBuffers record.
	 */
	public void drawSaveMenu(int i, int i2, int i3) {
		int i4 = 0;
		int i5 = 0;
		SpriteDrawer.queueRectFill((byte) 1, i, i2, 320, 240, true, 20, 0, i3);
		for (int i6 = 0; i6 < saveSlotCount; i6++) {
			drawPanel((short) 218, frameRects, (i + i4 + 28 + 72) - 15, (i2 + i5 + 30) + (i6 * 80), 150, 70, 15062383, i3, false);
			if (imageBuffers[i6][1] == 0) {
				SpriteDrawer.queueText((byte) 4, "存档" + (i6 + 1) + "： 空", i + i4 + 30 + 12 + 72, i2 + i5 + 62 + (i6 * 80), 36, 0, i3);
			} else {
				int i7 = 33;
				SpriteDrawer.queueText((byte) 4, "存档" + (i6 + 1), Camera.viewX + 160, Camera.viewY + 30 + 15 + (80 * i6), i7, 0, i3);
				String str = "" + ((int) imageBuffers[i6][0]) + "月" + ((int) imageBuffers[i6][1]) + "日";
				String str2 = "" + ((int) imageBuffers[i6][2]) + "时" + ((int) imageBuffers[i6][3]) + "分";
				SpriteDrawer.queueText((byte) 4, str + str2, i + i4 + 30 + 12 + 72, i2 + i5 + 72 + 10 + (i6 * 80), 36, 0, i3);
			}
		}
		// The corner frame uses the same 80-px stride, so it outlines the panel of saveSlotIndex.
		drawCornerFrame((i + i4 + 28 + 72) - 15, i2 + 30 + i5 + (80 * saveSlotIndex), 150, 70, i3, true);
		// While busy, the saving dialog is drawn one layer higher, and drawing it is what performs
		// the save.
		if (busy) {
			drawSavingDialog(i, i2, i3 + 1);
		}
		drawPageArrows(0, 1, false);
	}

	/**
	 * Shows a "保存中" ("saving") box with an 80-px bar whose fill is 80*equipTab/8, so equipTab 0..8
	 * maps to 0..80 px; equipTab 4, for example, fills 40 px.
	 */
	void drawSavingDialog(int i, int i2, int i3) {
		int i4 = 110;
		int i5 = 100;
		drawPanelStatic((short) 219, frameRects, i + i4, i2 + i5, 100, 40, 15062383, i3, false);
		SpriteDrawer.queueText((byte) 4, "保存中", i + i4 + 50, i2 + i5 + 14, 33, 16777215, i3);
		int i6 = 10;
		SpriteDrawer.queueRectFill((byte) 1, i + i4 + i6, (i2 + i5 + 34) - 6, (80 * equipTab) / 8, 3, true, 20, 16711680, i3);
		SpriteDrawer.queueRectFill((byte) 1, i + i4 + i6, (i2 + i5 + 34) - 6, 80, 3, false, 20, 0, i3);
		// saveSlot is attempted once per frame while the dialog shows. When it returns true,
		// equipTab and busy are reset, so the dialog is gone on the next frame.
		if (saveSlot((int) saveSlotIndex)) {
			equipTab = 0;
			busy = false;
		}
	}

	/**
	 * Resets the camera origin so the fixed x of 160 centers the three closing lines. After 30
	 * frames it switches to scene 21, which paint draws as the returning screen.
	 */
	private void drawThanks() {
		Camera.setView(0, 0);
		game.drawBanner(0, 0);
		String[] strArr = {"辛苦了", "敬请期待下一部", "感谢使用！"};
		for (int i = 0; i < strArr.length; i++) {
			SpriteDrawer.queueText((byte) 4, strArr[i], 160, 90 + (i * 20), 33, 16777215, 20);
		}
		frameCount++;
		if (frameCount >= 30) {
			setScene((byte) 21);
		}
	}

	private void drawBlankScreen(Graphics graphics) {
		fillBackground(graphics, 0);
	}

	/**
	 * Handles the negative boot states. State -20 spreads loading over frames: frame 1 builds the
	 * data tables, players and the PayPoint engine, and frame 2 opens the records and loads both
	 * save slots and the settings. A loading message shows until frame 15. States -2 and -1 show a
	 * centered image for 20 and 30 frames respectively. Each timed state then calls
	 * keyPressed(48), Canvas.KEY_NUM0, to move on.
	 */
	private void drawStateScreen(Graphics graphics, int i) {
		switch (i) {
			case -20:
				if (frameCount == 1) {
					game.loadSpriteData();
					game.loadFighters();
					game.loadEquipment();
					game.loadItems();
					game.loadSkills();
					game.createPlayers();
					GameWorld.resetPlayers();
					engine = new PayPoint();
				}
				if (frameCount == 2) {
					initRecords();
					loadSlot(0, false);
					loadSlot(1, false);
					loadSettings();
				}
				frameCount++;
				if (frameCount < 15) {
					fillBackground(graphics, 0);
					SpriteDrawer.queueText((byte) 4, "加载中", 160, 120, 1 | 32, 16777215, 10);
					return;
				}
				keyPressed(48);
				return;
			case -3:
				fillBackground(graphics, 16777215);
				return;
			case -2:
				fillBackground(graphics, 0);
				frameCount++;
				if (frameCount < 20) {
					// Anchor 1|2 is HCENTER|VCENTER, so the image is centered on the screen
					// middle.
					graphics.drawImage(SpriteDrawer.getImage(207), 160, 120, 1 | 2);
					return;
				} else {
					keyPressed(48);
					return;
				}
			case -1:
				frameCount++;
				if (frameCount < 30) {
					fillBackground(graphics, 0);
					graphics.drawImage(SpriteDrawer.getImage(48), 160, 120, 1 | 2);
					return;
				} else {
					keyPressed(48);
					return;
				}
			default:
				return;
		}
	}

	/**
	 * Allocates 15 drops as x, y and length. x and y are spread across the visible screen, and the
	 * length is between 20 and 100. The fourth slot is not set here.
	 */
	void initRain() {
		rainDrops = new short[15][4];
		for (int i = 0; i < rainDrops.length; i++) {
			short[] sArr = rainDrops[i];
			GameWorld world = game;
			sArr[0] = (short) GameWorld.randomRange(Camera.viewX, Camera.viewX + 320);
			short[] sArr2 = rainDrops[i];
			GameWorld world2 = game;
			sArr2[1] = (short) GameWorld.randomRange(Camera.viewY, Camera.viewY + 240);
			short[] sArr3 = rainDrops[i];
			GameWorld world3 = game;
			sArr3[2] = (short) GameWorld.randomRange(20, 100);
		}
	}

	/**
	 * Blanks the view at layer 999, then moves each drop 80 px up per frame and draws it as a
	 * 1-px-wide streak at layer 9999. Respawned drops start between originY+240 and originY+360.
	 */
	void updateRain() {
		int i = 80;
		SpriteDrawer.queueRectFill((byte) 1, Camera.viewX, Camera.viewY, 320, 240, true, 20, 0, 999);
		for (int i2 = 0; i2 < rainDrops.length; i2++) {
			rainDrops[i2][1] = (short) (rainDrops[i2][1] - i);
			// a drop that left the top of the screen respawns below it
			if (rainDrops[i2][1] < Camera.viewY - 100) {
				short[] sArr = rainDrops[i2];
				GameWorld world = game;
				sArr[0] = (short) GameWorld.randomRange(Camera.viewX, Camera.viewX + 320);
				short[] sArr2 = rainDrops[i2];
				GameWorld world2 = game;
				sArr2[1] = (short) GameWorld.randomRange(Camera.viewY + 240, (Camera.viewY + 480) - 120);
				short[] sArr3 = rainDrops[i2];
				GameWorld world3 = game;
				sArr3[2] = (short) GameWorld.randomRange(20, 100);
			}
			SpriteDrawer.queueRectFill((byte) 1, rainDrops[i2][0], rainDrops[i2][1], 1, rainDrops[i2][2], true, 20, 5592405, 9999);
		}
		// Animation 164 slides down 20 px per frame until rainFrame 8 (y = origin+160), holds
		// there through frame 40, then falls again: rainFrame 50 gives origin+160+200. At frame 71
		// the counter wraps to 0 and rainActive clears.
		if (rainFrame <= 8) {
			SpriteDrawer.drawFrame((short) 164, (Camera.viewX + 160) - 0, (Camera.viewY + (rainFrame * 20)) - 0, GameData.tileLayersA[0], GameData.tileLayersB[0][19], false, 9998);
		} else if (rainFrame <= 40) {
			SpriteDrawer.drawFrame((short) 164, (Camera.viewX + 160) - 0, (Camera.viewY + 160) - 0, GameData.tileLayersA[0], GameData.tileLayersB[0][19], false, 9998);
		} else {
			SpriteDrawer.drawFrame((short) 164, (Camera.viewX + 160) - 0, ((Camera.viewY + 160) + ((rainFrame - 40) * 20)) - 0, GameData.tileLayersA[0], GameData.tileLayersB[0][19], false, 9998);
		}
		rainFrame = (short) (rainFrame + 1);
		if (rainFrame > 70) {
			rainFrame = (short) 0;
			rainActive = false;
		}
	}

	/**
	 * Each frame increments tickCount, sets the small font, draws the menu when busyFlag is set,
	 * renders RenderQueue, updates the flash and runs exactly one screen case. drawSprites always
	 * comes last.
	 */
	protected void paint(Graphics graphics) {
		tickCount++;
		graphics.setFont(smallFont);
		if (busyFlag) {
			drawMenu();
		}
		RenderQueue.renderAll(graphics);
		game.updateFlash();
		switch (screenState) {
			case -20:
				drawStateScreen(graphics, -20);
				break;
			case -3:
				drawStateScreen(graphics, -3);
				break;
			case -2:
				drawStateScreen(graphics, -2);
				break;
			case -1:
				drawStateScreen(graphics, -1);
				break;
			case 0:
				fillBackground(graphics, 0);
				drawBlankScreen(graphics);
				break;
			case 1:
				fillBackground(graphics, 0);
				drawLoadScreen(graphics);
				break;
			case 2:
				fillBackground(graphics, 0);
				drawOpening(graphics);
				break;
			case 3:
				drawItemPanel(Camera.viewX, Camera.viewY, 1);
				break;
			case 4:
				drawSoundSettings(Camera.viewX, Camera.viewY);
				break;
			case 5:
				drawHelp(Camera.viewX, Camera.viewY);
				break;
			case 6:
				drawAbout(Camera.viewX, Camera.viewY);
				break;
			case 7:
				game.updateFrame();
				game.paintScene(graphics);
				// A requested exit turns gameplay state 7 into the pause state 9 on the next
				// frame.
				if (exitRequested) {
					screenState = 9;
					break;
				}
				break;
			case 8:
				fillBackground(graphics, 0);
				drawGameOver(Camera.viewX, Camera.viewY);
				break;
			case 9:
				// Every third tick uses the other color, so the pause text blinks. Anchor 16|1 is
				// TOP|HCENTER.
				graphics.setColor(tickCount % 3 == 0 ? 16711680 : 16777215);
				graphics.drawString("暂 停", 160, 120, 16 | 1);
				graphics.drawString("按任意键返回", 160, 140, 16 | 1);
				// Clearing the flag here keeps state 7 from bouncing straight back into pause
				// after resuming.
				exitRequested = false;
				break;
			case 10:
				game.updateNpcs();
				game.paintScene(graphics);
				drawScrollText(Camera.viewX, Camera.viewY, 5000);
				break;
			// States 11 and 66 share the save menu, drawn at layer 10.
			case 11:
			case 66:
				drawSaveMenu(Camera.viewX, Camera.viewY, 10);
				break;
			case 12:
				drawSoundPrompt(graphics);
				break;
			case 14:
				game.paintScene(graphics);
				game.updateNpcs();
				paintWipe(graphics);
				break;
			case 15:
				paintSplash(graphics);
				break;
			case 16:
				checkPlayersReady(graphics);
				game.paintScene(graphics);
				break;
			case 18:
				fillBackground(graphics, 0);
				drawThanks();
				break;
			case 19:
				fillBackground(graphics, 0);
				drawExitMessage(Camera.viewX, Camera.viewY);
				break;
			case 21:
				fillBackground(graphics, 0);
				drawReturningScreen(Camera.viewX, Camera.viewY);
				break;
			case 22:
				game.state.update();
				game.state.renderFrame();
				break;
			case 23:
				game.paintScene(graphics);
				updateLoading();
				break;
			case 24:
				game.state.renderFrame();
				drawScrollText(Camera.viewX, Camera.viewY, 5000);
				break;
			case 25:
				drawPartyPanel(Camera.viewX, Camera.viewY, GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
				break;
			case 26:
				drawTabPanel(Camera.viewX, Camera.viewY, 2);
				break;
			case 27:
				drawDetail(GameWorld.players[GameWorld.partyIds[GameWorld.phase]], Camera.viewX, Camera.viewY, 1);
				break;
			case 28:
				drawDetailPanel(Camera.viewX, Camera.viewY, GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
				break;
			case 29:
				drawSelectedPanel(Camera.viewX, Camera.viewY);
				break;
			case 30:
				drawDiscardConfirm(Camera.viewX, Camera.viewY, 2);
				break;
			case 31:
				drawTabPanel(Camera.viewX, Camera.viewY, 2);
				applyAll(Camera.viewX, Camera.viewY, 10);
				break;
			case 32:
				drawPartyPanel(Camera.viewX, Camera.viewY, GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
				break;
			case 33:
				drawMainMenu(Camera.viewX, Camera.viewY, 1);
				break;
			case 34:
				drawTabPanel(Camera.viewX, Camera.viewY, 2);
				break;
			case 35:
				drawStackSellPanel(Camera.viewX, Camera.viewY, 10);
				break;
			case 36:
				drawItemGrid(Camera.viewX, Camera.viewY, grid, 10);
				break;
			case 37:
				drawShopBuy(Camera.viewX, Camera.viewY, 10);
				break;
			case 38:
				drawItemGrid(Camera.viewX, Camera.viewY, goodsList, 10);
				break;
			case 39:
				drawGoodsBuy(Camera.viewX, Camera.viewY, 10);
				break;
			case 40:
				drawDetail(GameWorld.players[GameWorld.partyIds[GameWorld.phase]], Camera.viewX, Camera.viewY, 1);
				drawEntry(Camera.viewX, Camera.viewY, GameWorld.skills[GameWorld.players[GameWorld.partyIds[GameWorld.phase]].skillIds[selectedItem2]], 10);
				break;
			case 41:
				game.state.update();
				game.state.renderFrame();
				transitionOut();
				break;
			case 42:
				enterGame();
				break;
			case 44:
				drawIntroScreen(Camera.viewX, Camera.viewY, 10);
				break;
			case 50:
				drawListDialog(Camera.viewX, Camera.viewY, 5000);
				break;
			case 63:
				drawIntro(Camera.viewX, Camera.viewY);
				break;
			case 64:
				if (GameWorld.loading) {
					game.state.renderFrame();
				} else {
					game.paintScene(graphics);
				}
				drawMenu();
				break;
			case 65:
				drawSettings(Camera.viewX, Camera.viewY);
				break;
			case 67:
				game.updateFrame();
				game.paintScene(graphics);
				updateGame();
				break;
			case 70:
				engine.paint(graphics, Camera.viewX, Camera.viewY);
				break;
			case 80:
				showWaiting();
				break;
			case 82:
				drawSellPanel(Camera.viewX, Camera.viewY, 10);
				break;
			case 83:
				drawCountPanel(Camera.viewX, Camera.viewY);
				break;
			case 91:
				drawSynthesisPanel(Camera.viewX, Camera.viewY, 10);
				break;
			case 92:
				drawCombinePanel(Camera.viewX, Camera.viewY, 10);
				break;
			case 93:
				drawPartyPanel(Camera.viewX, Camera.viewY, 500);
				game.paintScene(graphics);
				break;
			case 94:
				drawSynthesisAddPanel(Camera.viewX, Camera.viewY, 10);
				break;
			case 95:
				drawItemDetail(Camera.viewX, Camera.viewY, 10);
				break;
			case 96:
				drawRefinePanel(Camera.viewX, Camera.viewY, 10);
				break;
			case 97:
				drawBattleResult(Camera.viewX, Camera.viewY, BattleScreen.victoryFlag, 600);
				game.paintScene(graphics);
				break;
			case 98:
				drawPurchaseDialog(Camera.viewX, Camera.viewY);
				break;
			case 115:
				drawItemPage(graphics, Camera.viewX, Camera.viewY);
				break;
		}
		drawSprites(graphics);
	}

	/**
	 * Switches to gameplay scene 7 and restarts the name tags from index 0 with nameTagActive set.
	 */
	private void checkPlayersReady(Graphics graphics) {
		int i = 0;
		for (int i2 = 0; i2 < GameWorld.partyIds.length; i2++) {
			GameWorld world = game;
			if (GameWorld.players[GameWorld.partyIds[i2]].level >= 18) {
				i = 1;
			}
		}
		setScene((byte) 7);
		game.nameTagIndex = 0;
		game.nameTagActive = true;
	}

	/**
	 * Draws a 100x30 panel reading "游戏失败" ("game failed") and a return prompt near the bottom that
	 * blinks with the same tick%3 rule as the pause text.
	 */
	private void drawGameOver(int i, int i2) {
		int i3 = 120;
		int i4 = 108;
		drawPanel((short) 218, frameRects, (i + i3) - 10, i2 + i4, 100, 30, 15062383, 1, false);
		SpriteDrawer.queueText((byte) 4, "游戏失败", i + 160, i2 + i4 + 12 + 3, 33, 0, 2);
		int i5 = 33;
		SpriteDrawer.queueText((byte) 4, "按任意键回主菜单", i + 160, (i2 + 240) - 30, i5, tickCount % 3 == 0 ? 16777215 : 12301493, 2);
	}

	/**
	 * Once advanceScript returns true, this switches to the wipe scene 14 and centers the camera
	 * on the current NPC. It uses pixelX+8 and pixelY-8, clamped by the screen's clampX and
	 * clampY. Until then it draws a loading page at origin 0,0.
	 */
	private void drawLoadScreen(Graphics graphics) {
		if (game.advanceScript()) {
			setScene((byte) 14);
			GameWorld world = game;
			Camera screen = GameWorld.screen;
			GameWorld world2 = game;
			GridSprite[] npcArr = GameWorld.npcs;
			GameWorld world3 = game;
			Camera.viewX = screen.clampViewX(npcArr[GameWorld.currentNpcIndex].pixelX + 8);
			GameWorld world4 = game;
			Camera screen2 = GameWorld.screen;
			GameWorld world5 = game;
			GridSprite[] npcArr2 = GameWorld.npcs;
			GameWorld world6 = game;
			Camera.viewY = screen2.clampViewY(npcArr2[GameWorld.currentNpcIndex].pixelY - 8);
		} else {
			Camera.setView(0, 0);
			// At script step 1 a random entry of saveNames becomes currentName, and no text is
			// drawn that frame. Every other step prints currentName wrapped at 14 characters.
			if (game.scriptStep != 1) {
				String[] splitText = splitText(currentName, 14);
				for (int i = 0; i < splitText.length; i++) {
					SpriteDrawer.queueText((byte) 4, splitText[i], 160, 30 + (i * 20), 33, 16775337, 3);
				}
			} else {
				String[] strArr = saveNames;
				GameWorld world = game;
				String str = strArr[GameWorld.randomUpTo(this.saveNames.length - 1)];
				currentName = str;
			}
			SpriteDrawer.queueImage(48, 72, 180, 36, (byte) 0, 3);
			SpriteDrawer.queueImageRegion(146, 98, 200, 0, 0, 124, 22, 20, (byte) 0, 3);
			// The bar's source width is scriptStep*76/40: step 20 shows 38 px and step 40 shows
			// the full 76 px.
			SpriteDrawer.queueImageRegion(146, 122, 208, 24, 28, (game.scriptStep * 76) / 40, 10, 20, (byte) 0, 4);
		}
	}

	/**
	 * The do-while draws at least one line, even an empty substring, for an empty string. Lines
	 * are 22 px apart: a 40-character string at 18 per line draws lines of 18, 18 and 4.
	 */
	public static void drawWrappedText(String str, int x, int y, int color, int layer, int charsPerLine, int anchor) {
		int i = 0;
		int i2 = 0;
		int length = str.length();
		int min;
		do {
			min = Math.min(i + charsPerLine, length);
			SpriteDrawer.queueText((byte) 4, str.substring(i, min), x, y + (i2 * 22), anchor, color, layer);
			i = min;
			i2++;
		} while (min < length);
	}

	/**
	 * Sizes a panel to 7 font heights wide plus 4 and one font height per message plus 20, then
	 * centers it in the 320x240 view. With fontHeight 12 and 3 messages, that gives a width of 88,
	 * a height of 56, left = x+116 and top = y+92.
	 */
	public void drawListDialog(int x, int y, int layer) {
		int width = (7 * fontHeight) + 4;
		int height = (messages.length * fontHeight) + 20;
		int left = x + ((320 - width) / 2);
		int top = y + ((240 - height) / 2);
		drawPanel((short) 218, frameRects, left, top, width, height, 15062383, layer, false);
		// highlight behind the selected line
		SpriteDrawer.queueRectFill((byte) 1, left + 16, top + 2 + (listSelection * fontHeight) + 10, width - 32, fontHeight, true, 20, 150095, layer);
		for (int i5 = 0; i5 < messages.length; i5++) {
			// The selected line gets its own text color on top of the highlight bar.
			int i7 = i5 == listSelection ? 16760832 : 0;
			SpriteDrawer.queueText((byte) 4, messages[i5], left + (width / 2), (top + 2 + (fontHeight / 2)) + (i5 * fontHeight) + 10, 33, i7, layer);
		}
		// optionLabel must be non-null. Only the literal text "null" suppresses the footer, which
		// otherwise wraps the label at 18 characters starting 54 px above the bottom edge.
		if (!optionLabel.equals("null")) {
			drawTopBar(x, y + 240, layer);
			drawWrappedText(optionLabel, x + 10, (y + 240 - 54) + (fontHeight / 2), 16777104, layer, 18, 36);
		}
	}



    // ---- 常量 ----
    public static int FONT_H = GameCanvas.smallFont.getHeight();
    /**
     * The literal text "null" marks a dialogue with no title, so the title and bar-width logic
     * below are skipped for it.
     */
    static String title;
    static String[] charStrings;
    static int scrollTop;
    static int scrollEnd;
    static int scrollSaved;
    /**
     * Set by initScreen to the title's length; drawTopBar gives 3- and 4-character titles their
     * own bar widths.
     */
    static int mode;
    static int headAlign;
    static boolean pauseFlag;
    static byte wipeStep;
    private int maxCursor;
    int itemsPerPage;

    // ---- 绘图 ----

    static void drawTopBar(int x, int y, int z) {
        // Draws two strips of sprite 38 above y, then sprite 39 as two 24-pixel-high pieces. Their
        // widths depend on mode, so a title of 3 or 4 characters gets a plate that fits it.
        SpriteDrawer.queueImageRegion(38, x, y - 46, 0, 0, 320, 13, 20, (byte)0, z);
        SpriteDrawer.queueImage(38, x, y - 33, 20, (byte)2, z);
        if (mode == 4) {
            SpriteDrawer.queueImage(39, x, y - 68, 20, (byte)0, z);
            SpriteDrawer.queueImageRegion(39, x + 48, y - 68, 0, 0, 30, 24, 20, (byte)1, z);
        } else if (mode == 3) {
            SpriteDrawer.queueImage(39, x, y - 68, 20, (byte)0, z);
            SpriteDrawer.queueImageRegion(39, x + 48, y - 68, 0, 0, 12, 24, 20, (byte)1, z);
        } else {
            SpriteDrawer.queueImageRegion(39, x, y - 68, 0, 0, 24, 24, 20, (byte)0, z);
            SpriteDrawer.queueImageRegion(39, x + 24, y - 68, 0, 0, 24, 24, 20, (byte)1, z);
        }
    }

    // ---- 文本工具 ----

    public static int colorForCode(char c) {
        // Turns a colour code from parsed text into an RGB value; any code other than 'A', 'B' or
        // 'C' falls back to the default colour.
        switch (c) {
            case 'A': return 16777215;
            case 'B': return 11638526;
            case 'C': return 16447605;
            default:  return 7208956;
        }
    }

    public static void parseText(String s) {
        int len = s.length();
        int count = len;
        // Each "#x" pair writes no character, so it takes two off the output length; for "ab#Bcd"
        // the count is 6 - 2 = 4.
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '#') { count -= 2; }
        }
        charStrings = new String[count];
        charBuffer = new char[count];
        int idx = 0;
        // Text starts in code 'A' until the first '#' switches it; in "ab#Bcd" the letters a and b
        // get 'A', and c and d get 'B'.
        char code = 'A';
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '#') {
                // Skips past the code character so it is stored as the active colour code rather
                // than printed.
                i++;
                code = s.charAt(i);
            } else {
                // Each visible character becomes its own one-character String, so drawScrollText
                // can draw and colour glyphs one at a time.
                charStrings[idx] = c + "";
                charBuffer[idx] = code;
                idx++;
            }
        }
    }

    /**
     * Same parsing as parseText, but writes into a caller-supplied pair: out[0] receives the
     * characters and out[1] their colour codes; both slots are replaced with new arrays.
     */
    public static void parseTextInto(String s, char[][] out) {
        int len = s.length();
        int count = len;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '#') { count -= 2; }
        }
        out[0] = new char[count];
        out[1] = new char[count];
        int idx = 0;
        char code = 'A';
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '#') {
                i++;
                code = s.charAt(i);
            } else {
                out[0][idx] = c;
                out[1][idx] = code;
                idx++;
            }
        }
    }

    public static void initScreen(int face, int align, String title_, String text, boolean intro) {
        // A face value of 0 means no portrait; any other value picks the sprite named "head" plus
        // that number.
        drawCount2 = face;
        headAlign = align;
        // Resetting both ends to 0 starts the reveal from an empty page.
        scrollTop = 0;
        scrollEnd = 0;
        title = title_;
        if (!title.equals("null")) {
            title = title_;
            mode = title_.length();
        }
        scrollSaved = scrollTop;
        parseText(text);
        // The intro flag picks which of two scenes displays the dialogue.
        setScene(intro ? (byte)24 : (byte)10);
    }

    /**
     * Draws the dialogue box and reveals text typewriter-style. A page holds 36 characters in two
     * rows of 18, and each call shows one more character until the page or the text ends.
     */
    public static void drawScrollText(int x, int y, int prio) {
        int len = charStrings.length;

        // pauseFlag is an advance request, used once per set. If all text is shown, the dialogue
        // closes. If the page is still revealing, it completes at once. If the page is full, the
        // next page starts at scrollEnd. With 50 characters: the first page fills 0..36, the next
        // request moves scrollTop to 36, and after 50 is reached a further request calls goBack.
        if (pauseFlag) {
            pauseFlag = false;
            if (scrollEnd >= len) {
                goBack();
                return;
            }
            if (scrollEnd < scrollTop + 36) {
                scrollEnd = Math.min(scrollTop + 36, len);
            } else {
                scrollTop = scrollEnd;
            }
        }

        drawTopBar(x, y + 240, 9998);

        int baseX = x + 6;
        // Puts the text baseline inside the bar drawn 240 pixels below y, offset by half a font
        // height.
        int baseY = y + 240 - 34 + fontHeight / 2;

        if (!title.equals("null")) {
            SpriteDrawer.queueText((byte)4, title, baseX, baseY - 23, 36, 3091200, 16777104, 9999);
        }

        if (drawCount2 != 0) {
            short spriteId = GameWorld.findNameIndex("head" + drawCount2);
            if (!Camera.hidden) {
                // headAlign 0 puts the portrait at the left edge. Any other value right-aligns it
                // to x 318 by subtracting the image width. The flip argument differs between align
                // 1 and the rest.
                SpriteDrawer.queueImage(spriteId,
                        x + (headAlign == 0 ? 0 : 318 - SpriteDrawer.getImage(spriteId).getWidth()),
                        y + 240 - 45, 36,
                        headAlign == 1 ? (byte)0 : (byte)1, 9990);
            }
        }

        int start = scrollTop;
        int col = 0;
        // Each pass draws one row of up to 18 characters, spaced fontHeight apart, with rows 20 pixels
        // apart. Only characters before scrollEnd are drawn, so the revealed part grows each call.
        do {
            int end = Math.min(start + 18, scrollEnd);
            for (int i = start; i < end; i++) {
                SpriteDrawer.queueText((byte)4, charStrings[i],
                        baseX + (i - start) * fontHeight,
                        baseY + 20 * col,
                        36, colorForCode(charBuffer[i]), 9999);
            }
            start = end;
            col++;
        } while (start < scrollEnd);

        // Advances the reveal by one character per call, stopping at the page limit or the text
        // end, whichever comes first.
        if (scrollEnd < Math.min(scrollTop + 36, len)) {
            scrollEnd++;
        }
    }

    public static void goBack() {
        setScene((byte)7);
    }

    // ---- 场景: 开场 ----

    private void paintSplash(Graphics g) {
        // For frames 0 to 8, a square is drawn at the centre of every cell with a side of
        // 2*frameCount. At frame 8 the side is 16, which covers each 15-pixel cell and fills the
        // screen.
        if (frameCount <= 8) {
            for (int row = 0; row < 240 / cellSize + 1; row++) {
                for (int col = 0; col < 320 / cellSize + 1; col++) {
                    SpriteDrawer.queueRectFill((byte)1,
                            Camera.viewX + col * cellSize + cellSize / 2 - frameCount,
                            Camera.viewY + row * cellSize + cellSize / 2 - frameCount,
                            frameCount * 2, frameCount * 2, true, 20, 0, 9999);
                }
            }
        } else {
            SpriteDrawer.queueRectFill((byte)1, Camera.viewX, Camera.viewY, 320, 240, true, 20, 0, 9999);
            // After the fill, the next scene depends on world state: in game, a loading state
            // split into boss mode, all heroes dead or otherwise, and a default.
            if (GameWorld.inGame) {
                helper.play(0, -1);
                setScene((byte)18);
            } else if (GameWorld.loading) {
                if (BattleScreen.bossMode) {
                    GameWorld.syncPlayerStats();
                    setScene((byte)42);
                } else if (game.state.allHeroesDead()) {
                    helper.play(0, -1);
                    setScene((byte)8);
                } else {
                    setScene((byte)42);
                }
            } else {
                setScene((byte)1);
            }
        }
        // Counts up every paint, so the grid phase ends on its own after frame 8.
        frameCount++;
    }

    // ---- 场景: 加载页面 ----

    private void updateLoading() {
        // Frame 1 starts a flash. From frame 6 the banner and waiting text are drawn with the
        // camera reset to the origin. Frame 7 also renders the battle and leaves the scene, so the
        // text shows for two frames.
        if (frameCount == 1) {
            GameWorld.startFlash(2, 16777215);
        }
        if (frameCount == 4) {
        }
        if (frameCount >= 6) {
            Camera.setView(0, 0);
            game.drawBanner(0, 9000);
            SpriteDrawer.queueText((byte)4, "请稍候", Camera.viewX + 160, Camera.viewY + 240 - 30, 33, 16777215, 9000);
            if (frameCount == 7) {
                game.renderBattle();
                setScene((byte)41);
            }
        }
        frameCount++;
    }

    // ---- 背景绘制 ----

    public void drawBackdrop(int style) {
        // Draws one of eleven fixed patterns of borders, filled rectangles or circle shapes, all
        // relative to the camera; any other style draws nothing.
        switch (style) {
            case 0:
                drawRect(Camera.viewX, Camera.viewY + 88, Camera.viewX + 200, Camera.viewY + 320);
                drawRect(Camera.viewX + 106, Camera.viewY, Camera.viewX + 240, Camera.viewY + 146);
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.viewX + 43 + i, Camera.viewY, Camera.viewX + 156 + i, Camera.viewY + 320);
                }
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.viewX + 163 + i, Camera.viewY, Camera.viewX + 240 + i, Camera.viewY + 212);
                }
                break;
            case 1:
                for (int i = 0; i < 2; i++) {
                    drawRect(Camera.viewX + 143 + i, Camera.viewY, Camera.viewX + 11 + i, Camera.viewY + 320);
                }
                for (int i = 0; i < 2; i++) {
                    drawRect(Camera.viewX + 192 + i, Camera.viewY, Camera.viewX + 68 + i, Camera.viewY + 320);
                }
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.viewX + 162 + i, Camera.viewY, Camera.viewX + i - 5, Camera.viewY + 281 + 7);
                }
                for (int i = 0; i < 5; i++) {
                    drawRect(Camera.viewX + 186 + i, Camera.viewY, Camera.viewX + i - 5, Camera.viewY + 310 + 7);
                }
                break;
            case 2:
                for (int i = 0; i < 50; i++) {
                    drawRect(Camera.viewX + 180 + i, Camera.viewY, Camera.viewX + i - 50, Camera.viewY + 199);
                }
                for (int i = 0; i < 45; i++) {
                    drawRect(Camera.viewX, Camera.viewY + 254 + i, Camera.viewX + 240, Camera.viewY + 50 + i);
                }
                break;
            case 3:
                drawCircle(Camera.viewX, Camera.viewY + 195, 550, 45, 45, true);
                drawCircle(Camera.viewX + 240, Camera.viewY + 60, 700, 225, 15, true);
                drawCircle(Camera.viewX + 89, Camera.viewY + 320, 700, 45, 15, true);
                break;
            case 4:
                drawCircle(Camera.viewX + 240, Camera.viewY + 225, 700, 90, 135, true);
                break;
            case 5:
                drawCircle(Camera.viewX + 240, Camera.viewY + 225, 700, 90, 135, true);
                break;
            case 6:
                drawCircle(Camera.viewX + 102, Camera.viewY, 700, 245, 33, true);
                drawCircle(Camera.viewX + 146, Camera.viewY + 320, 700, 65, 33, true);
                break;
            case 7:
                SpriteDrawer.queueRectFill((byte)1, Camera.viewX + 35, Camera.viewY, 162, 320, true, 20, 0, 9999);
                break;
            case 8:
                drawCircle(Camera.viewX, Camera.viewY, 800, 288, 20, true);
                drawCircle(Camera.viewX + 240, Camera.viewY + 308, 800, 108, 20, true);
                break;
            case 9:
                drawCircle(Camera.viewX + 240, Camera.viewY + 238, 800, 127, 20, true);
                drawCircle(Camera.viewX, Camera.viewY + 81, 800, 307, 20, true);
                break;
            case 10:
                drawCircle(Camera.viewX + 240, Camera.viewY + 207, 800, 145, 15, true);
                drawCircle(Camera.viewX, Camera.viewY + 118, 800, 325, 15, true);
                break;
        }
    }

    // ---- 背景绘制助手 ----

    public void drawCircle(int cx, int cy, int dist, int angle, int radius, boolean dark) {
        // Centres a dist-by-dist box on (cx, cy) before passing it with the angle and radius to
        // fillCircle.
        SpriteDrawer.queueRoundRect((byte)2, cx - dist / 2, cy - dist / 2,
                dist, dist, angle, radius, dark, 20, 0, 9999);
    }

    public void drawRect(int x1, int y1, int x2, int y2) {
        SpriteDrawer.queueRect((byte)3, x1, y1, x2, y2, 20, 0, 9999);
    }

    // ---- 场景切换 ----

    private void enterGame() {
        // Ends loading and centres the camera on the current NPC. The NPC's pixel position is
        // offset by (+8, -8) and converted through the screen camera before the scene's music
        // starts.
        GameWorld.resetPlayers();
        GameWorld.loading = false;
        Camera c = GameWorld.screen;
        Camera.viewX = c.clampViewX(GameWorld.npcs[GameWorld.currentNpcIndex].pixelX + 8);
        Camera.viewY = c.clampViewY(GameWorld.npcs[GameWorld.currentNpcIndex].pixelY - 8);
        helper.play(GameWorld.screen.extraValue, -1);
        for (int i = 0; i < GameWorld.players.length; i++) {
            // Gives every player an hp of at least 1, so none starts the scene at zero
            // or below.
            if (GameWorld.players[i].hp <= 0) {
                GameWorld.players[i].hp = 1;
            }
        }
        setScene((byte)14);
    }

    private void transitionOut() {
        // Waits for the wipe to finish and then switches scene and phase once; earlier frames only
        // advance the wipe.
        if (stepWipe()) {
            wipeStep = 0;
            setScene((byte)22);
            game.state.setPhase((byte)0);
        }
    }

    // ---- 擦除动画 ----

    static boolean stepWipe() {
        // Splits the screen into 22 columns and runs while wipeStep is at most 22 + 15/3 = 27, so
        // the last column has time to close.
        byte cols = (byte)(320 / cellSize + 1);
        int col = 3;
        if (wipeStep <= cols + cellSize / col) {
            for (int i = 0; i < cols; i++) {
                // Column i starts closing once wipeStep reaches i. Its width is 12 minus 3 per
                // step, and it slides right by 3 per step. Column 0 is 12, 9, 6 and 3 pixels wide
                // at steps 0 to 3 and is gone from step 4. Columns not yet reached still cover
                // their full cell.
                if (wipeStep >= i) {
                    SpriteDrawer.queueRectFill((byte)1,
                            Camera.viewX + col * (wipeStep - i) + i * cellSize,
                            Camera.viewY,
                            Math.max(0, 12 - (wipeStep - i) * col),
                            240, true, 20, 0, 9999);
                } else {
                    SpriteDrawer.queueRectFill((byte)1,
                            Camera.viewX + i * cellSize,
                            Camera.viewY, cellSize, 240, true, 20, 0, 9999);
                }
            }
            wipeStep++;
            return false;
        } else {
            // Past the last step, the counter is reset and dialogs are closed before reporting
            // completion, so the next wipe starts from step 0.
            wipeStep = 0;
            GameWorld.dialogOpen = false;
            return true;
        }
    }

    /**
     * Shares stepWipe's counter with transitionOut, so only one wipe should be running at a time.
     */
    private void paintWipe(Graphics g) {
        if (stepWipe()) {
            setScene((byte)16);
            game.scriptStep = 0;
        }
    }

    // ---- 页面绘制 ----

    private void drawAbout(int x, int y) {
        SpriteDrawer.queueRectFill((byte)1, x, y, 320, 240, true, 20, 0, 0);
        drawPanel((short)218, frameRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawPanel((short)218, frameRects, x + 8, y + 50, 304, 174, 15062383, 1, false);

        itemsPerPage = 8;
        // Page count is ceil(entries / 8); 17 entries give (17 - 1) / 8 + 1 = 3 pages.
        maxCursor = (ABOUT_LINES.length - 1) / itemsPerPage + 1;

        // Wraps frameCount, used here as the page index, past either end: -1 becomes (-1 + 3) % 3
        // = 2 and 3 becomes 0. Only a one-page overshoot is corrected.
        if (frameCount >= maxCursor || frameCount < 0) {
            frameCount = (frameCount + maxCursor) % maxCursor;
        }

        int start = frameCount * itemsPerPage;
        SpriteDrawer.queueText((byte)4, "关于", x + 160, y + 10 + 16, 33, 0, 1);

        // Stops at the entry count, so the last page may be partly filled.
        for (int i = 0; i < itemsPerPage && start + i < ABOUT_LINES.length; i++) {
            SpriteDrawer.queueText((byte)4, ABOUT_LINES[start + i],
                    x + 28, Camera.viewY + 60 + 22 + i * 19, 36, 0, 1);
        }

        // Hides "<<" on the first page and ">>" on the last; both blink between two colours on
        // every third tick.
        if (frameCount != 0) {
            SpriteDrawer.queueText((byte)4, "<<",
                    Camera.viewX + 160 - 4, Camera.viewY + 240 - 4, 40,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != maxCursor - 1) {
            SpriteDrawer.queueText((byte)4, ">>",
                    Camera.viewX + 160 + 4, Camera.viewY + 240 - 4, 36,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }

        drawPageArrows(-1, 1, false);
    }

    // ---- 页面箭头 ----

    public void drawPageArrows(int idxL, int idxR, boolean alt) {
        // Each index picks one of two 12-pixel-wide arrow frames, and -1 skips that side. Both
        // rows of arrowPos hold the same coordinates, so alt gives the same placement.
        byte[][] arrowFrames = {{0, 0, 12, 13}, {0, 12, 12, 13}};
        int[][] arrowPos = {{1, 237, 307, 237}, {1, 237, 307, 237}};
        if (idxL != -1) {
            SpriteDrawer.queueImageRegion(217,
                    Camera.viewX + arrowPos[alt ? 1 : 0][0],
                    Camera.viewY + arrowPos[alt ? 1 : 0][1],
                    arrowFrames[idxL], 36, (byte)0, 9999);
        }
        if (idxR != -1) {
            SpriteDrawer.queueImageRegion(217,
                    Camera.viewX + arrowPos[alt ? 1 : 0][2],
                    Camera.viewY + arrowPos[alt ? 1 : 0][3],
                    arrowFrames[idxR], 36, (byte)0, 9999);
        }
    }

    // ---- 帮助页面 ----

    private void drawHelp(int x, int y) {
        SpriteDrawer.queueRectFill((byte)1, x, y, 320, 240, true, 20, 0, 0);
        drawPanel((short)218, frameRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawPanel((short)218, frameRects, x + 8, y + 50, 304, 174, 15062383, 1, false);

        itemsPerPage = 6;
        // Six lines per page, with the same page count and wrapping rule as the About page.
        maxCursor = (HELP_LINES.length - 1) / itemsPerPage + 1;

        if (frameCount >= maxCursor || frameCount < 0) {
            frameCount = (frameCount + maxCursor) % maxCursor;
        }
        int start = frameCount * itemsPerPage;
        SpriteDrawer.queueText((byte)4, "帮助", x + 160, y + 10 + 16, 33, 0, 1);
        for (int i = 0; i < itemsPerPage && start + i < HELP_LINES.length; i++) {
            // choices holds a 0–2 colour index for every help line, addressed by absolute line
            // number, so it needs at least as many entries as there are help lines.
            int[] colors = {0, 11796538, 5242943};
            SpriteDrawer.queueText((byte)4, HELP_LINES[start + i],
                    x + 160, Camera.viewY + 60 + 22 + i * 19, 33,
                    colors[choices[i + frameCount * itemsPerPage]], 1);
        }

        if (frameCount != 0) {
            SpriteDrawer.queueText((byte)4, "<<",
                    Camera.viewX + 160 - 4, Camera.viewY + 240 - 2, 40,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        if (frameCount != maxCursor - 1) {
            SpriteDrawer.queueText((byte)4, ">>",
                    Camera.viewX + 160 + 4, Camera.viewY + 240 - 2, 36,
                    tickCount % 3 == 0 ? 16777215 : 16711680, 9100);
        }
        drawPageArrows(-1, 1, false);
    }

    // ---- 声音设置页面 ----

    private void drawSoundSettings(int x, int y) {
        SpriteDrawer.queueRectFill((byte)1, x, y, 320, 240, true, 20, 0, 0);
        drawPanel((short)218, frameRects, x + 160 - 50, y + 10, 100, 32, 15062383, 1, false);
        drawPanel((short)218, frameRects, x + 8, y + 50, 304, 174, 15062383, 1, false);
        SpriteDrawer.queueText((byte)4, "声音设置", x + 160, y + 10 + 16, 33, 0, 1);
        SpriteDrawer.queueText((byte)4, "音量", x + 160 - 40, y + 4 + 120, 33, 0, 1);
        // Shows MusicPlayer.volume as a percentage, with scroll arrows 35 pixels to each side of
        // the value.
        SpriteDrawer.queueText((byte)4, "" + MusicPlayer.volume + "%", x + 160 + 30, y + 4 + 120, 33, 0, 1);
        drawScrollArrow(x + 160 + 30 - 35, y + 4 + 120, 3, 1);
        drawScrollArrow(x + 160 + 30 + 35, y + 4 + 120, 1, 1);
        drawPageArrows(-1, 1, false);
    }

    /**
     * Raised on every key press before dispatch. keyPressed itself never clears it.
     */
    static boolean keyHandled;
    /**
     * Raised only for key codes -5, 103 and -6, whatever the current state. Like keyHandled, it is
     * never cleared here.
     */
    public static boolean keyHeld = false;
    /**
     * In state 64 a key press moves this from 4 straight to 10. At any other value the press
     * changes nothing.
     */
    public static byte slideStep = 0;
    /**
     * State 9 copies this back into screenState directly, bypassing setScene, and resumes music.
     */
    byte previousState;
    int dataTableSize;

    /**
     * Always 0 or 1 as changed here, by (bagMode + 1) % 2. It selects GameWorld.gainedA (0) or
     * gainedB (1) as the list shown in state 65.
     */
    static int bagMode;
    /**
     * Table of indices into GameData.questTexts for the open page list. It may be null: every path
     * that opens or switches the list checks for null before reading entry 0.
     */
    static byte[] currentTable = GameWorld.gainedA;
    /**
     * Index of the selected entry in currentTable. It is reset to 0 whenever the table is chosen
     * or switched.
     */
    int pageIndex;
    /**
     * Two character buffers that parseTextInto fills from the second column of the selected
     * questTexts entry.
     */
    static char[][] labels = new char[2][];
    /**
     * Length of the state 98 menu that frameCount wraps over. At its initial value of 2, the
     * cursor alternates between 0 and 1.
     */
    static byte menuCount = 2;
    /**
     * Its length bounds the wrap of frameCount in state 115.
     */
    String[] characterNames;

    /**
     * Reset to 0 whenever state 115 moves to another entry.
     */
    byte animFrame;

    /**
     * Reset whenever a key arrives in states -6, -5, 93 or 103.
     */
    int idleTicks;

    /**
     * Indexed by the state 98 cursor. It supplies the value passed to sendCommand and to
     * PayPoint.hasSent for that menu entry.
     */
    int[] itemCounts;
    static boolean hasMessages;

    // Dispatches a key press according to the current screen state.
    public void keyPressed(int keyCode) {
        // Sets the held flag before the state switch, so it is recorded even in states whose
        // branch returns early.
        if (keyCode == -5 || keyCode == 103 || keyCode == -6) {
            keyHeld = true;
        }
        keyHandled = true;
        // No default case here: a key arriving in a state not listed is dropped after the two
        // flags above are updated.
        switch (screenState) {
            case -20:
                // Presses arriving before frameCount reaches 5 are ignored. For example, a press
                // at frameCount 4 does nothing, while one at 5 moves to state 2.
                if (frameCount >= 5) {
                    setScene((byte) 2);
                }
                return;
            case -6:
            // These screen-state values accept any key: the press moves to state 7 and restarts
            // the idle count.
            case -5:
            case 93:
            case 103:
                setScene((byte) 7);
                idleTicks = 0;
                return;
            case -3:
                setScene((byte) -2);
                return;
            case 0:
                switch (keyCode) {
                    case -6:
                        setScene((byte) 2);
                        return;
                }
                return;
            case -1:
                setScene((byte) 12);
                return;
            // Both exits start track 0 in a loop and continue to state -20. The -7 key first sets
            // the volume to 0, so that path starts the music muted.
            case 12:
                switch (keyCode) {
                    case -7:
                        MusicPlayer.setVolume(0);
                        MusicPlayer.play(0, -1);
                        setScene((byte) -20);
                        return;

                    case -6:
                    case -5:
                    case 103:
                        MusicPlayer.play(0, -1);
                        setScene((byte) -20);
                        return;
                }
                return;
            case -2:
                setScene((byte) -1);
                return;
            case 2:
                // Until openingStep passes 20, keys in this menu fall through to the end of the
                // switch and do nothing.
                if (openingStep <= 20) {
                    break;
                }
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // frameCount is the main menu entry. 0 opens the load screen on slot 0,
                        // and 1 starts a new game. Entry 6 calls openClubPage and stays in this
                        // state.
                        switch (frameCount) {
                            case 0:
                                saveSlotIndex = 0;
                                setScene((byte) 66);
                                break;

                            case 1:
                                // initGame runs before the scene change, and deathPending is set
                                // after it. The load path in state 66 sets the same flag on
                                // success, but without calling initGame.
                                game.initGame();
                                setScene((byte) 1);
                                GameWorld.deathPending = true;
                                break;

                            case 2:
                                setScene((byte) 4);
                                break;

                            case 3:
                                setScene((byte) 5);
                                break;
                            case 4:
                                setScene((byte) 6);
                                break;
                            case 7:
                                setScene((byte) 115);
                                break;

                            case 5:
                                setScene((byte) 19);
                                break;

                            case 6:
                                GameMIDlet.instance.openAdvertPage();
                                break;

                            default:
                                return;
                        }
                        return;

                    case -4:
                    case -2:
                    case 98:
                    case 104:
                        // Wraps over the eight entries 0..7: down from 7 returns to 0, and up from
                        // 0 goes to 7.
                        frameCount = frameCount == 7 ? 0 : frameCount + 1;
                        return;

                    case -3:
                    case -1:
                    case 102:
                    case 116:
                        frameCount = frameCount == 0 ? 7 : frameCount - 1;
                        return;
                }
                return;
            case 3:
                // State 3 has three tabs. Tabs 0 and 1 check their availability through containsId
                // against buffersA or attackFlags; tab 2 checks through game.canAffordRecipe.
                switch (keyCode) {
                    case -7:
                    case -11:
                        setScene((byte) 33);
                        break;

                    case -6:
                    case -5:
                    case 103:
                        switch (tabIndex) {
                            case 0:
                                if (!busyFlag) {
                                    // When the check fails, a one-line message is shown and the
                                    // method returns, leaving the cursors as they were.
                                    if (!containsId(selectedIndex, buffersA)) {
                                        setMenuItems(new String[] {"材料不足"});
                                        return;
                                    }
                                    setScene((byte) 91);
                                }
                                // In tab 0 these resets run on every confirm press, even while
                                // busyFlag is set. Tabs 1 and 2 reset them only when their
                                // sub-screen opens.
                                actionCursor = 0;
                                actionCount = 0;
                                break;

                            case 1:
                                if (!busyFlag) {
                                    if (!containsId(selectedIndex, attackFlags)) {
                                        setMenuItems(new String[] {"材料不足"});
                                        return;
                                    }
                                    setScene((byte) 92);
                                    actionCursor = 0;
                                    actionCount = 0;
                                }
                                break;

                            case 2:
                                if (!busyFlag) {
                                    if (!game.canAffordRecipe(selectedIndex)) {
                                        setMenuItems(new String[] {"材料不足"});
                                        return;
                                    }
                                    // Copied into selectedItem before leaving. State 94 later
                                    // reuses selectedIndex as the cursor for state 95 and resets
                                    // it to 0.
                                    selectedItem = selectedIndex;
                                    setScene((byte) 94);
                                    actionCursor = 0;
                                    actionCount = 0;
                                }
                                break;
                        }
                        break;

                    case -4:
                    case 104:
                        if (tabIndex < 2) {
                            tabIndex++;
                        } else {
                            tabIndex = 0;
                        }
                        // Each tab has its own list, so the cursor goes back to the top on every
                        // tab change.
                        selectedIndex = 0;
                        break;

                    case -3:
                    case 102:
                        if (tabIndex > 0) {
                            tabIndex--;
                        } else {
                            tabIndex = 2;
                        }
                        selectedIndex = 0;
                        break;

                    case -2:
                    case 98:
                        selectedIndex = selectedIndex !=
                                        itemCount2 - 1 ?
                                        (byte) (selectedIndex + 1) : (byte) (itemCount2 - 1);
                        break;

                    case -1:
                    case 116:
                        selectedIndex = selectedIndex !=
                                        0 ? (byte) (selectedIndex - 1) : selectedIndex;
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    default:
                        break;

                    case -7:
                    case -11:
                        setScene(backState);
                        break;

                    case -3:
                    case 102:
                        // Steps by 20 and stops at 0 or 100. The stop checks test exact equality,
                        // so the steps land on the bounds only when the volume is a multiple of
                        // 20, for example 40, then 20, then 0, then 0.
                        MusicPlayer.volume = (byte) (MusicPlayer.volume == 0 ? 0 :
                                                MusicPlayer.volume - 20);
                        MusicPlayer.setVolume(MusicPlayer.volume);
                        break;

                    case -4:
                    case 104:
                        MusicPlayer.volume = (byte) (MusicPlayer.volume == 100 ? 100 : MusicPlayer.volume + 20);
                        MusicPlayer.setVolume(MusicPlayer.volume);
                        break;
                }
                break;
            case 5:
            case 6:
                switch (keyCode) {
                    case -3:
                    case 102:
                        if (frameCount > 0) {
                            frameCount--;
                        }
                        break;

                    case -4:
                    case 104:
                        // Unlike the main menu, this cursor clamps at both ends instead of
                        // wrapping.
                        if (frameCount < maxCursor - 1) {
                            frameCount++;
                        }
                        break;

                    case -7:
                        setScene(backState);
                        break;
                }
                break;

            case 10:
            case 24:
                switch (keyCode) {
                    default:
                        break;

                    case -5:
                    case 103:
                        pauseFlag = true;
                        break;
                }
                break;
            case 7:
                // Every key reaches npcInteract first. The menu keys below are then honoured only
                // if ScriptLoader.loaded is true after that call.
                game.npcInteract(keyCode);
                if (ScriptLoader.loaded) {
                    switch (keyCode) {
                        default:
                            break;

                        case 117:
                            if (GameWorld.npcs[GameWorld.currentNpcIndex].enabled) {
                                // Opens the page list for the current NPC. The list is chosen by
                                // bagMode and starts at page 0, and the render queue is emptied
                                // before the new screen draws.
                                if (bagMode == 0) {
                                    currentTable = GameWorld.gainedA;
                                } else {
                                    currentTable = GameWorld.gainedB;
                                }
                                pageIndex = 0;
                                scrollOffset = 0;
                                if (currentTable != null) {
                                    // Reads currentTable[0], so an opened table must be non-null
                                    // and hold at least one entry.
                                    parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                                }
                                setScene((byte) 65);
                                RenderQueue.queue.removeAllElements();
                            }
                            break;

                        case -6:
                            if (GameWorld.npcs[GameWorld.currentNpcIndex].enabled) {
                                setScene((byte) 80);
                                pendingAction = 33;
                                RenderQueue.queue.removeAllElements();
                            }
                            break;

                        case -7:
                            // Opens state 98 only when the current NPC is enabled and
                            // PayPoint.sentCount[0] is zero. Otherwise, including when the NPC is
                            // disabled, a message is shown.
                            if (GameWorld.npcs[GameWorld.currentNpcIndex].enabled &&
                                PayPoint.sentCount[0] == 0) {
                                setScene((byte) 98);
                                RenderQueue.queue.removeAllElements();
                            } else {
                                setMenuItems(new String[] {"功能尚未开启"});
                            }
                            break;
                    }
                }
                break;
            case 92:
            case 91:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // Choice 0 only raises confirmPending and stays in this state. Choice 1
                        // returns to state 3 and resets the choice so the next dialog opens on 0.
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            case 1:
                                setScene((byte) 3);
                                confirmChoice = 0;
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 94:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                // An empty potionList returns to state 3 with a message. Otherwise
                                // the cursor is reset for the state 95 list.
                                if (GameWorld.potionList.size() == 0) {
                                    setScene((byte) 3);
                                    setMenuItems(new String[] {"物品空"});
                                } else {
                                    selectedIndex = 0;
                                    setScene((byte) 95);
                                }
                                break;

                            case 1:
                                setScene((byte) 3);
                                confirmChoice = 0;
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 95:
                switch (keyCode) {
                    default:
                        break;

                    case -6:
                    case -5:
                    case 103:
                        actionCursor = 0;
                        actionCount = 0;
                        // isNewItem decides the outcome: state 96 opens when it is true; otherwise
                        // a message is shown and the screen returns to state 3 with the cursor at
                        // the top.
                        if (isNewItem) {
                            setScene((byte) 96);
                        } else {
                            setMenuItems(new String[] {"装备已经精炼到最高"});
                            selectedIndex = 0;
                            setScene((byte) 3);
                        }
                        break;

                    case -2:
                    case 98:
                        selectedIndex = selectedIndex !=
                                        itemCount2 - 1 ?
                                        (byte) (selectedIndex + 1) : (byte) (itemCount2 - 1);
                        break;

                    case -1:
                    case 116:
                        selectedIndex = selectedIndex !=
                                        0 ? (byte) (selectedIndex - 1) : selectedIndex;
                        break;

                    case -7:
                    case -11:
                        selectedIndex = 0;
                        setScene((byte) 3);
                        break;
                }
                break;
            case 96:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            // Returns to the list in state 95. confirmChoice is left at 1 here,
                            // unlike the dialogs that return to state 3.
                            case 1:
                                setScene((byte) 95);
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 97:
                switch (keyCode) {
                    case -5:
                    case 103:
                        setScene((byte) 93);
                        break;
                }
                break;
            case 98:
                switch (keyCode) {
                    case -2:
                    case 98:
                        // Wraps over menuCount entries. With menuCount = 2, down from 1 gives 0
                        // and up from 0 gives 1.
                        frameCount = frameCount == menuCount - 1 ? 0 : frameCount + 1;
                        break;

                    case -1:
                    case 116:
                        frameCount = frameCount == 0 ? menuCount - 1 : frameCount - 1;
                        break;

                    case -7:
                        setScene((byte) 7);
                        break;

                    case -6:
                    case -5:
                    case 103:
                        switch (frameCount) {
                            case 1:
                                // Entry 1 sends its keyOrder value without any precondition.
                                sendCommand(keyOrder[frameCount]);
                                break;

                            case 7:
                            case 8:
                            case 9:
                                setMenuItems(new String[] {
                                    "请您先清空包裹", "至少留出三空格"
                                });
                                break;

                            case 0:
                                // Entry 0 sends only when hasSent is true for its code and at
                                // least one of the first two players is below ShopItem.maxLevel.
                                // With both at the maximum, nothing is sent, and a message appears
                                // only if game.anyReady returns true.
                                if (PayPoint.hasSent(keyOrder[frameCount]) && (GameWorld.players[0].level < ShopItem.maxLevel || GameWorld.players[1].level < ShopItem.maxLevel)) {
                                    sendCommand(keyOrder[frameCount]);
                                    break;
                                }
                                if (game.anyReady()) {
                                    setMenuItems(new String[] {"您已经满级了"});
                                }
                                break;

                            default:
                                // The other entries are gated on PayPoint.hasSent(4) rather than
                                // on their own keyOrder value.
                                if (PayPoint.hasSent(4)) {
                                    sendCommand(keyOrder[frameCount]);
                                } else {
                                    setMenuItems(new String[] {"功能已开通"});
                                }
                                break;
                        }
                        break;
                }

                break;
            case 83:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // Action menu over the selected item. Entry 0 returns to state 26, and
                        // entry 1 opens the state 82 dialog with equipCursor at 1 and the choice
                        // on 0.
                        switch (actionCursor) {
                            case 0:
                                setScene((byte) 26);
                                break;

                            case 1:
                                setScene((byte) 82);
                                equipCursor = 1;
                                confirmChoice = 0;
                                break;

                            default:
                                break;
                        }
                        break;

                    case -2:
                    case 98:
                        // Wraps over 0..actionCount inclusive: down from actionCount goes to 0,
                        // and up from 0 goes to actionCount.
                        actionCursor = actionCursor !=
                                       actionCount ? (byte) (actionCursor + 1) : 0;
                        break;

                    case -1:
                    case 116:
                        actionCursor = actionCursor !=
                                       0 ? (byte) (actionCursor - 1) : (byte) actionCount;
                        break;

                    case -7:
                        setScene((byte) 26);
                        break;
                }
                break;
            case 82:
                switch (keyCode) {
                    case -7:
                        actionCursor = 0;
                        setScene((byte) 26);
                        break;

                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            case 1:
                                actionCursor = 0;
                                setScene((byte) 26);
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;

                    case -1:
                    case 116:
                        // In this dialog the -1/116 keys raise equipCursor and the -2/98 keys
                        // lower it, wrapping over 1..equipCount. For example, with equipCount 3, a
                        // raise from 3 gives 1.
                        equipCursor = equipCursor !=
                                      equipCount ? (byte) (equipCursor + 1) : 1;
                        break;

                    case -2:
                    case 98:
                        equipCursor = equipCursor !=
                                      1 ? (byte) (equipCursor - 1) : (byte) equipCount;
                        break;
                }
                break;

            case 44:
                switch (keyCode) {
                    case -6:
                        setScene((byte) 7);
                        break;
                }
                break;

            case 115:
                switch (keyCode) {
                    case -6:
                        // Passes the current entry index to openDownloadPage and stays in this
                        // state.
                        GameMIDlet.instance.openDownloadPage(frameCount);
                        break;
                    case -3:
                    case 102:
                        animFrame = 0;
                        // Wraps over moreGameTitles. The frame counter is reset so the newly shown
                        // entry starts its animation from frame 0.
                        frameCount = frameCount == 0 ? moreGameTitles.length - 1 : frameCount - 1;
                        break;

                    case -4:
                    case 104:
                        animFrame = 0;
                        frameCount = frameCount == moreGameTitles.length - 1 ? 0 : frameCount + 1;
                        break;
                    case -7:
                        setScene((byte) 2);
                        break;
                }
                break;
            case 8:
                setScene((byte) 21);
                break;

            case 9:
                // Resumes directly, without setScene, by restoring the state saved in
                // previousState, and restarts music.
                screenState = previousState;
                MusicPlayer.resume();
                break;

            case 70:
                engine.onKey(keyCode);
                break;

            case 33:
                // Nine-entry menu on frameCount, wrapping over 0..8. Entries 6 and 7 reuse the
                // settings and list screens 4 and 5 reached from the main menu.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (frameCount) {
                            default:
                                break;
                            case 0:
                                // Before entering state 3, the tab and cursor are reset and both
                                // match lists are rebuilt, in that order.
                                tabIndex = 0;
                                selectedIndex = 0;
                                rebuildFirstMatches();
                                rebuildSecondMatches();
                                setScene((byte) 3);
                                break;
                            case 6:
                                setScene((byte) 4);
                                break;

                            case 7:
                                setScene((byte) 5);
                                break;
                            case 1:
                                selectedItem2 = 0;
                                // The skill list always opens on party position 0 with its cursor
                                // at the top.
                                GameWorld.phase = 0;
                                setScene((byte) 27);
                                break;

                            case 2:
                                cursorRow = 0;
                                activeTab = 0;
                                filterSlotsByTab();
                                setScene((byte) 25);
                                break;

                            case 3:
                                // The cursors are reset before the musicId check. When the bag is
                                // refused with a message, the cursors are still left at 0.
                                selectedIndex = 0;
                                cursorRow = 0;
                                slotCursor = 0;
                                tabIndex = 0;
                                if (GameWorld.musicId == 1) {
                                    setMenuItems(new String[] {"背包暂时无法使用"});
                                    break;
                                }
                                setScene((byte) 26);
                                break;

                            case 4:
                                // Same opening sequence as key 117 in state 7, except that there
                                // is no NPC check and no render-queue clear.
                                if (bagMode == 0) {
                                    currentTable = GameWorld.gainedA;
                                } else {
                                    currentTable = GameWorld.gainedB;
                                }
                                pageIndex = 0;
                                scrollOffset = 0;
                                if (currentTable != null) {
                                    parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                                }
                                setScene((byte) 65);
                                break;
                            case 5:
                                setScene((byte) 11);
                                break;

                            case 8:
                                setScene((byte) 21);
                                break;
                        }
                        break;

                    case -7:
                        setScene((byte) 80);
                        // Records 7 in pendingAction alongside the move to scene 80.
                        pendingAction = 7;
                        break;

                    case -2:
                    case 98:
                        frameCount = frameCount !=
                                8 ? (byte) (frameCount + 1) : 0;
                        break;

                    case -1:
                    case 116:
                        frameCount = frameCount !=
                                0 ? (byte) (frameCount - 1) : (byte) 8;
                        break;
                }
                break;

            case 63:
                switch (keyCode) {
                    case -6:
                        // Clears the Camera banner flag before returning to state 7. In this state the -2/98
                        // keys lower frameCount and the -1/116 keys raise it.
                        Camera.changed = false;
                        setScene((byte) 7);
                        break;

                    case -2:
                    case 98:
                        frameCount--;
                        break;

                    case -1:
                    case 116:
                        frameCount++;
                        break;
                }
                break;
            case 64:
                if (slideStep == 4) {
                    slideStep = 10;
                }
                break;
            case 65:
                switch (keyCode) {
                    case 117:
                        setScene((byte) 7);
                        break;

                    case -1:
                    case 116:
                        // pageIndex rises above 0 only through the down branch, which checks for a
                        // null table. So this branch reads currentTable only when the table is
                        // non-null.
                        if (pageIndex > 0) {
                            pageIndex--;
                            // Keeps the selected page inside the two-row window. For example, with
                            // scrollOffset 1, moving up from page 1 to page 0 drops scrollOffset
                            // to 0.
                            if (pageIndex < scrollOffset) {
                                scrollOffset--;
                            }
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                        }
                        break;

                    case -2:
                    case 98:
                        if (currentTable == null) {
                            return;
                        }

                        if (pageIndex < currentTable.length - 1) {
                            pageIndex++;
                            // For example, with scrollOffset 0, moving down from page 1 to page 2
                            // gives 2 >= 0 + 2, so scrollOffset becomes 1 and rows 1 and 2 are
                            // shown.
                            if (pageIndex >= scrollOffset + 2) {
                                scrollOffset++;
                            }
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1], labels);
                        }
                        break;

                    case -4:
                    case 104:
                        // With only two tables, stepping bagMode forward toggles it, so the -3/102
                        // branch below does exactly the same thing.
                        bagMode = (byte) ((bagMode + 1) % 2);
                        if (bagMode == 0) {
                            currentTable = GameWorld.gainedA;
                        } else {
                            currentTable = GameWorld.gainedB;
                        }
                        pageIndex = 0;
                        scrollOffset = 0;
                        if (currentTable != null) {
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1]
                                          , labels);
                        }
                        break;

                    case -3:
                    case 102:
                        bagMode = (byte) ((bagMode + 1) % 2);
                        if (bagMode == 0) {
                            currentTable = GameWorld.gainedA;
                        } else {
                            currentTable = GameWorld.gainedB;
                        }
                        pageIndex = 0;
                        scrollOffset = 0;
                        if (currentTable != null) {
                            parseTextInto(GameData.questTexts[currentTable[pageIndex]][1]
                                          , labels);
                        }
                        break;

                    case -7:
                        // Returns to the NPC screen if the list was opened from there, and to the
                        // state 33 menu otherwise.
                        if (backState == 7) {
                            setScene((byte) 7);
                            break;
                        }
                        setScene((byte) 33);
                        break;

                    default:
                        return;
                }
                break;
            case 11:
            case 66:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // The same keys mean save in state 11, which only raises busy for other
                        // code, and load in state 66. A failed load shows a message and stays in
                        // state 66.
                        if (screenState == 11) {
                            busy = true;
                            break;
                        }
                        if (screenState == 66) {
                            if (!loadSlot(saveSlotIndex, true)) {
                                setMenuItems(new String[] {"没有记录"});
                            } else {
                                // A successful load sets deathPending and enters state 1, the same
                                // pair the new-game entry uses.
                                GameWorld.deathPending = true;
                                setScene((byte) 1);
                            }
                        }
                        break;

                    case -1:
                    case 116:
                    case -2:
                    case 98:
                        if (!busy) {
                            // Only two slots exist, so up and down both toggle between 0 and 1.
                            saveSlotIndex = saveSlotIndex == 0 ? (byte) 1 : (byte) 0;
                        }
                        break;

                    case -7:
                        if (busy) {
                            break;
                        }
                        saveSlotIndex = 0;
                        setScene(backState);
                        break;
                }
                break;
            case 22:
                game.state.handleKey(keyCode);
                break;
            case 25:
                // Equipment overview. Left and right pick the party member through GameWorld.phase
                // and up and down pick activeTab, each clamped rather than wrapped. Every change
                // calls filterSlotsByTab so the list matches the new selection.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        confirmFlag = true;

                        if (screenState == 81) {
                            setScene((byte) 82);
                            confirmChoice = 0;
                            break;
                        }
                        if (screenState == 25) {
                            // Before opening state 32, the list is refiltered and confirmFlag is
                            // set, so state 32 starts with the highlight on the equipped slot.
                            filterSlotsByTab();
                            cursorRow = 0;
                            setScene((byte) 32);
                        }
                        break;
                    case -4:
                    case 104:
                        GameWorld.phase = GameWorld.phase !=
                                GameWorld.partyIds.length - 1 ?
                                (byte) (GameWorld.phase + 1) : (byte) (GameWorld.partyIds.length - 1);
                        cursorRow = 0;
                        activeTab = 0;
                        filterSlotsByTab();
                        break;

                    case -3:
                    case 102:
                        GameWorld.phase = GameWorld.phase != 0 ? (byte) (GameWorld.phase - 1) : 0;
                        cursorRow = 0;
                        activeTab = 0;
                        filterSlotsByTab();
                        break;

                    case -1:
                    case 116:
                        activeTab = activeTab != 0 ?
                                    (byte) (activeTab - 1) : 0;
                        filterSlotsByTab();
                        break;

                    case -2:
                    case 98:
                        activeTab = activeTab != 2 ?
                                    (byte) (activeTab + 1) : 2;
                        filterSlotsByTab();
                        break;

                    case -7:
                    case -11:
                        setScene((byte) 33);
                        break;
                }
                break;

            case 50:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        setScene((byte) 7);
                        break;
                    case -7:
                        // The back key works here only when hasMessages is set; otherwise state 50
                        // can be left only through confirm.
                        if (hasMessages) {
                            setScene((byte) 7);
                            listSelection = -1;
                        }
                        break;
                    case -2:
                    case 98:
                        // Clamped at both ends. For example, with three messages, down from 2
                        // stays at 2.
                        listSelection = Math.min(listSelection + 1, messages.length - 1);
                        break;
                    case -1:
                    case 116:
                        listSelection = Math.max(listSelection - 1, 0);
                        break;
                }
                break;
            case 38:
            case 36:
            case 34:
            case 26:
                // Shared handler for four list screens. They share the tab and cursor keys and
                // differ only in where back leads and what confirm opens.
                switch (keyCode) {
                    case -7:
                    case -11:
                        // At most one of these tests matches, so back triggers a single setScene.
                        // States 38 and 36 return to 22 while GameWorld.loading is true, and to 7
                        // otherwise.
                        if (screenState == 34) {
                            setScene((byte) 7);
                        }
                        if (screenState == 26) {
                            setScene((byte) 33);
                        } else if (screenState == 38 || screenState == 36) {
                            setScene(GameWorld.loading ? (byte) 22 : (byte) 7);
                        }
                        break;

                    case -4:
                    case 104:
                        tabIndex = tabIndex !=
                                   2 ? (byte) (tabIndex + 1) : 0;
                        // A tab change resets all three cursors, because each tab lists different
                        // items.
                        selectedIndex = 0;
                        cursorRow = 0;
                        slotCursor = 0;
                        break;

                    case -3:
                    case 102:
                        tabIndex = tabIndex !=
                                   0 ? (byte) (tabIndex - 1) : 2;
                        selectedIndex = 0;
                        cursorRow = 0;
                        slotCursor = 0;
                        break;

                    case -2:
                    case 98:
                        selectedIndex = selectedIndex !=
                                        itemCount2 - 1 ? (byte) (selectedIndex + 1) : (byte) (itemCount2 - 1);
                        break;

                    case -1:
                    case 116:
                        selectedIndex = selectedIndex !=
                                        0 ? (byte) (selectedIndex - 1) : (byte) 0;
                        break;

                    case -6:
                    case -5:
                    case 103:
                        if (busyFlag) {
                            return;
                        }
                        if (screenState == 26) {
                            // In state 26 each tab opens its own action screen only when its list
                            // is non-empty. Tab 0 opens 29 and tab 1 opens 83. Tab 2 only reports
                            // an empty or null equipList and otherwise stays here.
                            if (tabIndex == 0) {
                                if (GameWorld.itemList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }
                                actionCursor = 0;
                                actionCount = 0;
                                setScene((byte) 29);
                                break;
                            }

                            if (tabIndex == 1) {
                                if (GameWorld.potionList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }

                                // Reloads the visible items before the action cursors are reset
                                // and state 83 opens.
                                reloadVisibleItems();
                                actionCursor = 0;
                                actionCount = 0;
                                setScene((byte) 83);
                                break;
                            }
                            if (tabIndex == 2) {
                                if (GameWorld.equipList == null) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }

                                if (GameWorld.equipList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }
                            }
                            break;
                        }
                        if (screenState == 34) {
                            // State 34 acts only on tab 0. On the other tabs, confirm does
                            // nothing.
                            if (tabIndex == 0) {
                                if (GameWorld.itemList.size() == 0) {
                                    setMenuItems(new String[] {"物品空"});
                                    return;
                                }

                                equipCursor = 1;
                                setScene((byte) 35);
                                confirmChoice = 0;
                            }
                            break;
                        }
                        if (screenState == 36) {
                            buyCount = 1;
                            confirmChoice = 0;
                            setScene((byte) 37);
                            break;
                        }
                        if (screenState == 38) {
                            // The purchase dialog always starts at quantity 1 with the choice on
                            // 0.
                            buyCount = 1;
                            confirmChoice = 0;
                            setScene((byte) 39);
                        }
                        break;
                }
                break;

            case 27:
                switch (keyCode) {
                    default:
                        break;

                    case -4:
                    case 104:
                        // Chooses the party member, clamped to 0..partyIds.length - 1. Each member
                        // has its own list, so the skill cursor is reset.
                        GameWorld.phase = GameWorld.phase !=
                                GameWorld.partyIds.length - 1 ?
                                (byte) (GameWorld.phase + 1) : (byte) (GameWorld.partyIds.length - 1);
                        selectedItem2 = 0;
                        break;

                    case -3:
                    case 102:
                        GameWorld.phase = GameWorld.phase != 0 ? (byte) (GameWorld.phase - 1) : 0;
                        selectedItem2 = 0;
                        break;

                    case -1:
                    case 116:
                        selectedItem2 = selectedItem2 !=
                                        0 ? (byte) (selectedItem2 - 1) : 0;
                        break;

                    case -2:
                    case 98:
                        selectedItem2 = selectedItem2 !=
                                        itemCount - 1 ?
                                        (byte) (selectedItem2 + 1) : (byte) (itemCount - 1);
                        break;

                    case -7:
                    case -11:
                        selectedItem2 = 0;
                        setScene((byte) 33);
                        break;
                }
                break;
            case 31:
            case 40:
                switch (keyCode) {

                    case -7:
                        if (screenState == 31) {
                            setScene((byte) 26);
                        } else if (screenState == 40) {
                            setScene((byte) 27);
                        }
                        break;
                    case -1:
                    case 116:
                        // Wraps over the party. For example, with three members, up from 0 gives
                        // 2.
                        menuPos = menuPos != 0 ? (byte) (menuPos - 1) : (byte) (GameWorld.partyIds.length - 1);
                        break;
                    case -2:
                    case 98:
                        menuPos = menuPos !=
                                  GameWorld.partyIds.length - 1 ? (byte) (menuPos + 1) : 0;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        if (screenState == 31) {
                            confirmPending = true;
                            break;
                        }
                        if (screenState == 40) {
                            // Unlike state 31, which always raises confirmPending, state 40 stores
                            // the result of canUseSkill, so a refused skill clears the flag. The
                            // player is found through phase, then partyIds, then players, and the
                            // skill through the same player's skillIds at selectedItem2.
                            confirmPending = game.canUseSkill(GameWorld.players[GameWorld.partyIds[GameWorld.phase]],
                                                              GameWorld.skills[GameWorld.players[GameWorld.partyIds[GameWorld.phase]].skillIds
                                                              [selectedItem2]], false);
                        }
                        break;
                }
                break;
            case 28:
                switch (keyCode) {
                    default:
                        break;
                    case -7:
                        setScene((byte) 33);
                        break;
                    case -3:
                    case 102:
                        // Left leads to the skill list in state 27. Right refilters and opens the
                        // equipment overview in state 25, so these three states act as
                        // side-by-side pages.
                        setScene((byte) 27);
                        break;
                    case -4:
                    case 104:
                        filterSlotsByTab();
                        cursorRow = 0;
                        activeTab = 0;
                        setScene((byte) 25);
                        break;
                }
                break;
            case 35:
            case 37:
            case 39:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        switch (confirmChoice) {
                            case 0:
                                confirmPending = true;
                                break;

                            case 1:
                                selectedIndex = 0;
                                // Backing out returns each dialog to the list it came from: 35 to
                                // 26, 39 to 38 and 37 to 36. The list cursor is reset to the top.
                                if (screenState == 35) {
                                    setScene((byte) 26);
                                } else if (screenState == 39) {
                                    setScene((byte) 38);
                                } else if (screenState == 37) {
                                    setScene((byte) 36);
                                }
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                    case -2:
                    case 98:
                        if (screenState == 39) {
                            // Down lowers the quantity and up raises it, wrapping over 1..9. For
                            // example, down from 1 gives 9.
                            buyCount = buyCount !=
                                       1 ? (byte) (buyCount - 1) : 9;
                        } else if (screenState == 35) {
                            // As in state 82, down lowers equipCursor and up raises it, wrapping
                            // over 1..equipCount.
                            equipCursor = equipCursor !=
                                          1 ? (byte) (equipCursor - 1) : (byte) equipCount;
                        }
                        break;
                    case -1:
                    case 116:
                        if (screenState == 39) {
                            buyCount = buyCount !=
                                       9 ? (byte) (buyCount + 1) : 1;
                        } else if (screenState == 35) {
                            equipCursor = equipCursor !=
                                          equipCount ? (byte) (equipCursor + 1) : 1;
                        }
                        break;
                    case -7:
                        selectedIndex = 0;
                        if (screenState == 35) {
                            setScene((byte) 26);
                        } else if (screenState == 39) {
                            setScene((byte) 38);
                        } else if (screenState == 37) {
                            setScene((byte) 36);
                        }
                        break;
                }
                break;
            case 29:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // Entry 0 goes back. When actionCount is 1 the menu has two entries, and
                        // entry 1 opens the state 35 dialog. With more entries, entry 1 calls
                        // useSelected and entry 2 opens state 35.
                        switch (actionCursor) {
                            case 0:
                                setScene(backState);
                                break;
                            case 1:
                                if (actionCount == 1) {
                                    setScene((byte) 35);
                                    equipCursor = 1;
                                    confirmChoice = 0;
                                    break;
                                }
                                useSelected();
                                break;
                            case 2:
                                setScene((byte) 35);
                                equipCursor = 1;
                                confirmChoice = 0;
                                break;
                        }
                        break;
                    case -1:
                    case 116:
                        actionCursor = actionCursor !=
                                       0 ? (byte) (actionCursor - 1) : (byte) actionCount;
                        break;
                    case -2:
                    case 98:
                        actionCursor = actionCursor !=
                                       actionCount ? (byte) (actionCursor + 1) : 0;
                        break;
                    case -7:
                        setScene(backState);
                        break;
                }
                break;
            case 30:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 103:
                        // The meaning of the choices is reversed here: 0 returns to state 26 and 1
                        // calls confirmSelection.
                        switch (confirmChoice) {
                            case -7:
                            case 0:
                                setScene((byte) 26);
                                break;
                            case 1:
                                discardItem();
                                break;
                        }
                        break;
                    case -4:
                    case -3:
                    case 102:
                    case 104:
                        confirmChoice = confirmChoice != 0 ? (byte) 0 : (byte) 1;
                        break;
                }
                break;
            case 32:
                // Cleared before the key is examined, so only a press of key 109 leaves it set.
                pageFlag = false;
                switch (keyCode) {
                    case 109:
                        pageFlag = true;
                        break;
                    case -6:
                    case -5:
                    case 103:
                        // With the highlight on a list row, the row's item is equipped to the
                        // current party member. With the highlight on the equipped slot, that slot
                        // is removed instead.
                        if (!confirmFlag) {
                            actionCursor = 0;
                            actionCount = 0;
                            equipItem(GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
                        } else {
                            // The removed item is rebuilt as a four-byte record: slot bytes 0, 2
                            // and 3 are copied, and the second byte is forced to 1.
                            byte[] mapItem = new byte[] {
                                             GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipment[activeTab][0], (byte) 1,
                                             GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipment[activeTab][2], GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipment[activeTab][3]
                            };
                            GameWorld.addIfPositive(mapItem, GameWorld.potionList);
                            // The slot id is cleared only after the record has copied it.
                            // recalcStats then runs on the emptied slot, and the list is
                            // refiltered before returning to state 25.
                            GameWorld.players[GameWorld.partyIds[GameWorld.phase]].equipment[activeTab][0] = 0;
                            filterSlotsByTab();
                            cursorRow = 0;
                            GameWorld.players[GameWorld.partyIds[GameWorld.phase]].levelUp();
                            setScene((byte) 25);
                            break;
                        }
                        break;
                    case -2:
                    case 98:
                        if (equipTable == null) {
                            break;
                        }
                        // While the highlight is on the equipped slot, down only moves it back to
                        // the list without moving cursorRow. Otherwise the row clamps at
                        // itemCount3 - 1.
                        if (!confirmFlag) {
                            cursorRow = cursorRow !=
                                        itemCount3 - 1 ? (byte) (cursorRow + 1) : (byte)
                                        (itemCount3 - 1);
                        } else {
                            confirmFlag = false;
                        }
                        break;
                    case -1:
                    case 116:
                        // Up from row 0 moves the highlight onto the equipped slot instead of
                        // wrapping.
                        if (cursorRow == 0) {
                            confirmFlag = true;
                        } else {
                            cursorRow = cursorRow !=
                                        0 ? (byte) (cursorRow - 1) : (byte) 0;
                        }
                        break;
                    case -7:
                        // Leaving refilters the list and resets the row, so state 25 shows a fresh
                        // list.
                        filterSlotsByTab();
                        cursorRow = 0;
                        setScene((byte) 25);
                        break;
                }
                return;
        }
    }

    boolean rightHeld;
    boolean fireHeld;
    /**
     * Placement passed to game.setPlacement on the frame that follows a scene change.
     */
    int scrollX;
    int scrollY;
    /**
     * Labels drawn by drawMenu; a null array makes drawMenu return without drawing or advancing
     * the slide.
     */
    public static String[] menu;
    /**
     * Set true when a menu starts sliding and cleared by drawMenu once the slide completes.
     */
    public static boolean isInAction;

    /**
     * Number of sprites in the most recent draw pass, saved before the queue is emptied.
     */
    static int drawCount;

    /**
     * Copies the array reference once, at class initialisation; if GameWorld.gainedA is later
     * pointed at a new array, this field still refers to the old one.
     */
    static byte[] optionIds = GameWorld.gainedA;
    /**
     * Index of the selected option; drawSettings shows it in yellow and passes it to the progress
     * bar.
     */
    int dataIndex;
    /**
     * drawSettings reads only row 0, so that row must be filled before settings are drawn.
     */
    static char[][] charTable = new char[ 2 ][];

    /**
     * Per save slot, the party id array recorded by recordTime, kept by reference rather than
     * copied.
     */
    static byte[][] itemIds2
            = new byte[ saveSlotCount ][];

    /**
     * Per save slot, party member levels copied at save time, parallel to itemIds2.
     */
    static byte[][] itemFlags
            = new byte[ saveSlotCount ][];

    public void keyReleased( int keyCode )
    {
        keyHandled = false;
        rightHeld = false;
        fireHeld = false;
        keyHeld = false;
        // Other scenes ignore releases beyond clearing the flags above.
        switch ( screenState )
        {
            case 7:
                game.doNpcAction( keyCode );
                break;
            default:
                break;
        }
    }

    // 正在返回主界面动画
    private void drawReturningScreen( int x, int y )
    {
        // Panel is 180x30 at (x+70, y+108); the label is drawn at (x+160, y+123), with its anchor
        // argument positioning it in the panel.
        final int offsetX = 90;
        final int offsetY = 108;

        drawPanel( ( short ) 218, frameRects,
                x + offsetX - 20, y + offsetY, 180, 30,
                0xE5D56F, 1, false );
        SpriteDrawer.queueText( ( byte ) 4, "正在返回主界面", x + offsetX + 70, y + offsetY
                + 15, 33, 0, 2 );
        // With frameCount starting at 0, the sprite banks are released (an empty keep list) on the
        // second call, and scene 2 begins on the eleventh call, when the count passes 10.
        if ( frameCount == 1 )
        {
            SpriteDrawer.releaseBanksExcept( new int[]{} );
        }

        frameCount++;
        if ( frameCount > 10 )
        {
            setScene( ( byte ) 2 );
        }
    }

    /**
     * Starts a slide without changing scene; outside scene 64 drawMenu plays all 15 steps without
     * pausing and then clears busyFlag.
     */
    public static void setMenuItems( String[] mItems )
    {
        slideStep = 0;
        menu = mItems;
        busyFlag = true;
    }

    /**
     * Scene 64 makes drawMenu stop at slide step 4 and keep the menu on screen.
     */
    public static void openMenu( String[] subMenu )
    {
        slideStep = 0;
        menu = subMenu;
        GameCanvas.setScene( ( byte ) 64 );
    }

    void updateGame()
    {
        // Marks the controlled character's input as held every frame while this scene runs.
        game.npcs[ game.currentNpcIndex ].inputHeld = true;

        // Once frameCount is non-negative and stepWipe reports the transition finished, control
        // passes to scene 7.
        if ( frameCount >= 0 && stepWipe() )
        {
            setScene( ( byte ) 7 );
            if ( game.screen.layoutId != 23 )
            {
                if ( game.screen.layoutId == 35 )
                {
                }
            }
        }

        // 换完场景需要修正一些数据
        if ( frameCount == 1 )
        {
            // Runs once, on the second call after frameCount is reset, so the world places and
            // commits characters at scrollX/scrollY before the camera is aimed.
            game.setPlacement( scrollX, scrollY, 0, true );
            game.commitNpcPlacement();

            // Aims the camera at the controlled character offset by +8 x and -8 y, clamped by the
            // screen so it stays inside the map bounds.
            Camera.viewX = game.screen.clampViewX( game.npcs[ game.currentNpcIndex ].pixelX + 8 );
            Camera.viewY = game.screen.clampViewY( game.npcs[ game.currentNpcIndex ].pixelY - 8 );
        }

        frameCount++;
    }

    public void drawMenu()
    {
        if ( menu == null )
        {
            return;
        }
        final int len = menu.length;

        // Ten pixels plus 20 per item, e.g. 3 items give 70, centred on cameraY+120 so the top is
        // at cameraY+85.
        final int bgHeight = 10 + 20 * len;

        // X offset for each slide step: the menu enters from the right (+160, +80, +40), rests at
        // 0 for steps 3 to 11, then leaves left, reaching -320; steps beyond 15 use the last
        // entry.
        final int[] slideSequence = {160, 80, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, -80, -160, -320};
        // 背景
        drawScrollBar(
                Camera.viewX + slideSequence[ Math.min( slideStep, 15 ) ],
                Camera.viewY + 120 - bgHeight / 2, bgHeight, 9999 );

        // 标签 颜色设定为白色
        for ( int i = 0; i < len; i++ )
        {
            // Items are 20 px apart, the first 18 px below the background top, and sliding keeps
            // the same x offset as the background.
            SpriteDrawer.queueText(
                    ( byte ) 4,
                    menu[ i ],
                    Camera.viewX + 160
                            + slideSequence[ Math.min( slideStep, 15 ) ],
                    Camera.viewY + 120 - bgHeight / 2 + 18 + i * 20,
                    33, 0, 0xFFFFFF,
                    9999
            );
        }

        // 菜单界面停在第 4 步，直到被关闭
        if ( screenState == 64 )
        {
            // In scene 64 the step climbs to 4 and stays there; any step already above 4 keeps
            // advancing.
            if ( slideStep < 4 || slideStep > 4 )
            {
                slideStep++;
            }
        } else
        {
            slideStep++;
        }

        // The slide ends at 15: the step resets and the menu flag clears. If scene 64 is still
        // active, control returns to scene 22 when the world is loading, otherwise to scene 7.
        if ( slideStep >= 15 )
        {
            slideStep = 0;
            busyFlag = false;

            if ( screenState == 64 )
            {
                setScene( game.loading ? ( byte ) 22 : ( byte ) 7 );
            }
        }
    }

    private void drawSprites( Graphics g )
    {
        // The queue must be ordered before drawing so that lower sort keys are painted first and
        // end up underneath.
        sortSprites();
        drawCount = SpriteDrawer.queueCount;

        for ( int i = 0; i < SpriteDrawer.queueCount; i++ )
        {
            SpriteDrawer.drawQueued( g, SpriteDrawer.queueOrder[ i ] );
        }

        // Emptying the queue means every sprite has to be queued again each frame.
        SpriteDrawer.queueCount = 0;
    }

    // 按排序键插入排序绘制队列
    private void sortSprites()
    {
        // Insertion sort of queueOrder by sortKeys. It uses a strict less-than, so sprites with
        // equal keys keep the order they were queued in. For example, keys {5,2,7} with order
        // [0,1,2] become [1,0,2].
        int swap, i = 1;
        for ( ; i < SpriteDrawer.queueCount; i++ )
        {
            if ( SpriteDrawer.lifeTime[ SpriteDrawer.queueOrder[ i ] ] < SpriteDrawer.lifeTime[ swap = SpriteDrawer.queueOrder[ i - 1 ] ] )
            {
                swap = SpriteDrawer.queueOrder[ i ];
                int j = i - 1;
                do
                {
                    // Shifts larger-keyed entries right until the saved entry's slot is found or
                    // the front is reached.
                    SpriteDrawer.queueOrder[ j + 1 ] = SpriteDrawer.queueOrder[ j ];
                } while ( --j >= 0
                        && SpriteDrawer.lifeTime[ swap ] < SpriteDrawer.lifeTime[ SpriteDrawer.queueOrder[ j ] ] );
                SpriteDrawer.queueOrder[ j + 1 ] = swap;
            }
        }
    }

    /** 回到前台 */
    public void showNotify()
    {
        // On return from the background, any positive scene other than 9, 70 and 98 is remembered
        // in previousState and replaced with scene 9.
        if ( screenState > 0 &&
                screenState != 9 &&
                screenState != 70 &&
                screenState != 98 )
        {
            previousState = screenState;
            screenState = 9;
        }

        if ( screenState == 70 || screenState == 98 )
        {
            // Music resumes only in scenes 70 and 98; other scenes leave it stopped.
            helper.resume();
        }
        repaint();
    }

    /** 进入后台 */
    public void hideNotify()
    {
        // Music is always stopped here whatever the scene, so showNotify decides whether it plays
        // again.
        helper.stop();
        repaint();
    }

    void drawScrollingText( int firstX, int y, int length, int delay,
                            final String text )
    {
        // Storing the returned position is what advances the scroll; without it every frame would
        // redraw the same window.
        dataTableSize = scrollText( firstX, y, length, delay, text,
                dataTableSize );
    }

    /** 滚动显示文本 */
    static int scrollText( int firstX, int y, int length, int delay,
                           final String text, int index )
    {
        // Characters are placed on a fixed 18 px grid, regardless of their real glyph width.
        int letterWidth = 18;

        final int len = text.length();

        // 滚动完成，从头开始
        if ( index >= len + length )
        {
            index = 0;
        }

        char[] table = new char[ len ];

        table = text.toCharArray();

        // Draws the window of up to `length` characters ending just before index. Character i goes
        // to slot i - index + length. Example: text "ABCDE", length 3, index 4 draws characters
        // 1..3 in slots 0..2. The restart at len + length lets the tail scroll fully out of the
        // window.
        for ( int i = index - length; i < index; i++ )
        {
            if (i < 0 || i >= len)
                continue;
            SpriteDrawer.queueText( ( byte ) 4,
                    new String( new char[]{table[ i ]} ),
                    firstX + ( i - index + length ) * letterWidth, y
                            + fontHeight / 2, 36, 0xffffff, 0x254e
            );
        }

        // 每 delay 帧前进一个字
        if ( tickCount % delay == 0 )
        {
            index++;
            if ( index >= len + length )
            {
                index = 0;
            }
        }

        return index;
    }

    public void drawPanel( short font, byte[][] frame, int x, int y, int panelW,
                           int panelH, int color, int anchor, boolean enable )
    {
        final int UIColor = 0xA2D39C;

        // Interior is filled 3 px inside the border so the frame tiles overlap its edge.
        SpriteDrawer.queueRectFill( ( byte ) 1, x + 3, y + 3,
                panelW - 6, panelH - 6, true, 20, 0xA2D39C, anchor );

        // Edge counts are the panel size in tiles minus the two corners, plus one when a partial
        // tile remains. Example: a 180x30 panel with 16 px tiles gives 11-2+1 = 10 top and bottom
        // tiles, and 1-2+1 = 0 side tiles, so the two corner rows touch.
        byte visualWidths = ( byte ) ( panelW / frame[ 0 ][ 2 ] - 2 );
        byte visualHeights = ( byte ) ( panelH / frame[ 0 ][ 3 ] - 2 );

        if ( panelW % frame[ 0 ][ 2 ] != 0 )
        {
            visualWidths++;
        }
        if ( panelH % frame[ 0 ][ 3 ] != 0 )
        {
            visualHeights++;
        }
        int i;
        for ( i = 0; i < visualWidths; i++ )
        {
            SpriteDrawer.queueImageRegion( font, x + frame[ 0 ][ 2 ]
                    + i * frame[ 0 ][ 2 ], y, frame[ 2 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.queueImageRegion( font, x + frame[ 0 ][ 2 ]
                            + i * frame[ 0 ][ 2 ], y + panelH - frame[ 0 ][ 3 ],
                    frame[ 2 ], 20, ( byte ) 2, anchor );
        }
        for ( i = 0; i < visualHeights; i++ )
        {
            SpriteDrawer.queueImageRegion( font, x, y + frame[ 0 ][ 3 ]
                    + i * frame[ 0 ][ 3 ], frame[ 1 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.queueImageRegion( font, x + panelW - frame[ 0 ][ 2 ], y
                    + frame[ 0 ][ 3 ] + i * frame[ 0 ][ 3 ], frame[ 1 ],
                    20, ( byte ) 1, anchor );
        }
        // Corners are drawn last, so they cover the ends of the edge tiles. Transform 0..3 gives
        // the four orientations of the same corner image.
        SpriteDrawer.queueImageRegion( font, x, y, frame[ 0 ], 20,
                ( byte ) 0, anchor );
        SpriteDrawer.queueImageRegion( font, x + panelW - frame[ 0 ][ 2 ], y, frame[ 0 ],
                20, ( byte ) 1, anchor );
        SpriteDrawer.queueImageRegion( font, x, y + panelH - frame[ 0 ][ 3 ], frame[ 0 ],
                20, ( byte ) 2, anchor );
        SpriteDrawer.queueImageRegion( font, x + panelW - frame[ 0 ][ 2 ], y + panelH
                - frame[ 0 ][ 3 ], frame[ 0 ], 20, ( byte ) 3,
                anchor );
    }

    /** 菜单背景：上下各一条 4 像素高的边，中间按 HALF_ROW 高度拼接
     * @param bg_x       背景左边
     * @param bg_topY    背景上边
     * @param bg_height  背景高度
     * @param anchor     绘制层次
     * */
    public void drawScrollBar( int bg_x, int bg_topY,
                               int bg_height, int anchor )
    {
        // Example: height 70 gives 2 middle strips of 25 and a remainder of 20. That draws a 4 px
        // top, strips at +4 and +29, and a 20 px flipped bottom at +54, 74 px in all.
        final int sbHH = 4;

        final int unitCount = bg_height / HALF_ROW;
        final int margin = bg_height % HALF_ROW;

        // 背景高于HALF_ROW时才画中间部分
        if ( bg_height > HALF_ROW )
        {
            // 画顶
            SpriteDrawer.queueImageRegion( 38, bg_x, bg_topY, 0,
                    0, 320, sbHH, 20, ( byte ) 0, anchor );

            // 画中
            for ( int i = 0; i < unitCount; i++ )
            {
                SpriteDrawer.queueImageRegion( 38, bg_x, bg_topY + sbHH
                                + i * HALF_ROW, 0, sbHH, 320, HALF_ROW,
                        20, ( byte ) 0, anchor
                );
            }

            // 画底
            if ( margin < sbHH )
            {
                // 余数不足边高时按边高画
                SpriteDrawer.queueImageRegion( 38, bg_x, bg_topY + sbHH
                                + unitCount * HALF_ROW, 0, 0, 320, sbHH,
                        20, ( byte ) 2, anchor
                );
            } else
            {
                SpriteDrawer.queueImageRegion( 38, bg_x, bg_topY + sbHH
                                + unitCount * HALF_ROW, 0, 0, 320, margin,
                        20, ( byte ) 2, anchor
                );
            }
        } else
        {
            // Short backgrounds draw image 38 whole, then add a flipped 4 px bottom edge 29 px
            // below the top.
            SpriteDrawer.queueImage( 38, bg_x, bg_topY,
                    20, ( byte ) 0, anchor );
            SpriteDrawer.queueImageRegion( 38, bg_x, bg_topY
                            + HALF_ROW + sbHH, 0, 0, 320, sbHH,
                    20, ( byte ) 2, anchor
            );
        }
    }

    /** 面板 （静态版本） */
    public static void drawPanelStatic( short font, byte[][] frame, int x, int y,
                                        int panelW, int panelH, int color, int anchor, boolean enable )
    {
        // Same layout as drawPanel but with its own fill colour, and it can be called without a
        // canvas instance.
        final int UIColor = 0x4046;

        SpriteDrawer.queueRectFill( ( byte ) 1, x + 3, y + 3,
                panelW - 6, panelH - 6, true, 20, UIColor, anchor );


        byte visualWidth = ( byte ) ( panelW / frame[ 0 ][ 2 ] - 2 );
        byte visualHeight = ( byte ) ( panelH / frame[ 0 ][ 3 ] - 2 );

        if ( panelW % frame[ 0 ][ 2 ] != 0 )
        {
            visualWidth++;
        }
        if ( panelH % frame[ 0 ][ 3 ] != 0 )
        {
            visualHeight++;
        }


        for ( int i = 0; i < visualWidth; i++ )
        {
            SpriteDrawer.queueImageRegion( font, x + frame[ 0 ][ 2 ]
                    + i * frame[ 0 ][ 2 ], y, frame[ 2 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.queueImageRegion( font, x + frame[ 0 ][ 2 ]
                            + i * frame[ 0 ][ 2 ], y + panelH - frame[ 0 ][ 3 ],
                    frame[ 2 ], 20, ( byte ) 2, anchor );
        }

        for ( int i = 0; i < visualHeight; i++ )
        {
            SpriteDrawer.queueImageRegion( font, x, y + frame[ 0 ][ 3 ]
                    + i * frame[ 0 ][ 3 ], frame[ 1 ], 20,
                    ( byte ) 0, anchor );
            SpriteDrawer.queueImageRegion( font, x + panelW - frame[ 0 ][ 2 ], y
                    + frame[ 0 ][ 3 ] + i * frame[ 0 ][ 3 ], frame[ 1 ],
                    20, ( byte ) 1, anchor );
        }

        SpriteDrawer.queueImageRegion( font, x, y, frame[ 0 ], 20,
                ( byte ) 0, anchor );
        SpriteDrawer.queueImageRegion( font, x + panelW - frame[ 0 ][ 2 ], y, frame[ 0 ],
                20, ( byte ) 1, anchor );
        SpriteDrawer.queueImageRegion( font, x, y + panelH - frame[ 0 ][ 3 ], frame[ 0 ],
                20, ( byte ) 2, anchor );
        SpriteDrawer.queueImageRegion( font, x + panelW - frame[ 0 ][ 2 ], y + panelH
                - frame[ 0 ][ 3 ], frame[ 0 ], 20, ( byte ) 3,
                anchor );

    }

    void drawSettings( int x, int y )
    {
        final int panelX = 72;
        final int panelY = 16;

        // Drawing order gives layers: banner, then the panel image at level 6, then labels and
        // panels at levels 10 to 20 on top.
        game.drawBanner( 0, 0 );

        SpriteDrawer.queueImage( 210, x + panelX, y + panelY,
                20, ( byte ) 0, 6 );

        int fontCount = 10;

        if ( currentTable != null )
        {
            // Rows are 21 px apart and only the two options from scrollOffset are shown; the range
            // also stops at the array end.
            for ( int i = scrollOffset;
                  i < Math.min( scrollOffset + 2, currentTable.length ); i++ )
            {
                // 填充内容，选中项为黄色
                SpriteDrawer.queueText( ( byte ) 4,
                        GameData.questTexts[ currentTable[ i ] ][ 0 ], x + panelX + 66,
                        y + panelY + 45 + 21
                                * ( i - scrollOffset ) - fontHeight / 2,
                        20,
                        0,
                        i == pageIndex ? 0xffcc01 : 0xFFFFFF,
                        fontCount + 10
                );
            }

            // Position runs from 0 up to the last option index, so the bar reaches its end on the
            // final option.
            drawProgressBar( x + panelX + 160, y + panelY + 50,
                    20, 120, pageIndex, currentTable.length - 1,
                    0x274E, 0x799CFF, fontCount + 5 );
        }

        // 设置项
        if ( currentTable != null )
        {
            final int setTypeLen = 6;

            // Six characters per row, 25 px apart, with rows fontHeight apart; e.g. character 7
            // sits in column 1 of row 1.
            for ( int i = 0; i < labels[ 0 ].length; i++ )
            {
                SpriteDrawer.queueText( ( byte ) 4, labels[ 0 ][ i ]
                                + "",
                        x + panelX + 10 + i % setTypeLen * 25, y + panelY + 80
                                + fontHeight * ( i / setTypeLen ),
                        20, 0, fontCount + 10 );
            }
        }


        // The two modes swap the horizontal places of the small and large arrow panels and their
        // image pieces.
        if ( GameCanvas.bagMode == 0 )
        {
            drawPanel(
                    ( short ) 218,
                    frameRects, x + panelX + 44, y + panelY
                            + 22 - 15, 40, 24, 0xE5D56F,
                    fontCount, false
            );
            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 48, y + panelY + 25 - 15,
                    9, 0, 15, 17, 20, ( byte ) 0, fontCount
            );
            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 48 + 17, y + panelY + 25
                            - 15, 24, 0, 17, 17, 20, ( byte ) 0,
                    fontCount );

            drawPanel(
                    ( short ) 218,
                    frameRects, x + panelX + 8, y + panelY
                            + 16 - 15, 50, 30, 0xE5D56F,
                    fontCount, false
            );

            // 左小箭头
            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 16, y + panelY + 23 - 15,
                    0, 0, 9, 17, 20, ( byte ) 0, fontCount
            );

            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 16 + 17, y + panelY + 23
                            - 15, 24, 0, 17, 17, 20, ( byte ) 0,
                    fontCount
            );
        } else
        {
            drawPanel(
                    ( short ) 218,
                    frameRects, x + panelX + 12, y + panelY
                            + 22 - 15, 40, 24, 0xE5D56F,
                    fontCount, false
            );
            // 左小箭头
            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 16, y + panelY + 25 - 15, 0, 0, 9,
                    17, 20, ( byte ) 0, fontCount
            );
            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 16 + 17, y + panelY + 25 - 15, 24, 0, 17,
                    17, 20, ( byte ) 0, fontCount
            );

            drawPanel( ( short ) 218, frameRects,
                    x + panelX + 40, y + panelY
                            + 16 - 15, 50, 30, 0xE5D56F, fontCount,
                    false
            );

            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 48, y + panelY + 23 - 15,
                    9, 0, 15, 17, 20, ( byte ) 0, fontCount
            );

            SpriteDrawer.queueImageRegion( 213, x + panelX
                            + 48 + 17, y + panelY + 23
                            - 15, 24, 0, 17, 17, 20, ( byte ) 0,
                    fontCount
            );
        }

        // 翻页指示
        drawPageArrows( 0, 1, true );


    }

    public void deleteRecords()
    {
        try
        {
            // MIDP refuses to delete a store that is still open, so it must be closed first;
            // failures are only printed.
            recordStore.deleteRecordStore( "sg_dmz" );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    private static void openRecords()
    {
        try
        {
            // Creates the store when it does not exist; on failure, recordStore keeps whatever
            // handle it held before.
            recordStore = RecordStore.openRecordStore( "sg_dmz", true );
        } catch ( Exception e )
        {
            e.printStackTrace();
        }

    }

    private static void closeRecords()
    {
        try
        {
            recordStore.closeRecordStore();
        } catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    /** 初始化存档记录（仅在记录为空时） */
    public void initRecords()
    {
        // Any existing record counts as already set up. Otherwise records 1 and 2 get a 4-byte
        // placeholder and record 3 is added by saveSettings in the layout loadSettings reads,
        // because MIDP numbers new records from 1.
        openRecords();
        try
        {
            if ( recordStore.getNumRecords() >= 1 )
            {
                closeRecords();
                return;
            }

            byte[] filer = {0, 0, 0, 0};

            recordStore.addRecord( filer, 0, filer.length );
            recordStore.addRecord( filer, 0, filer.length );

            recordStore.closeRecordStore();
            saveSettings();
        } catch ( Exception e )
        {
        }
    }

    public void loadSettings()
    {
        openRecords();

        try
        {
            // Record 3 layout: one byte for menuCount, then exactly sentCount.length bytes copied
            // into PayPoint.sentCount.
            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream( recordStore.getRecord( 3 ) )
            );

            menuCount = stream.readByte();
            if ( menuCount < 2 )
            {
                menuCount = 2;
            }

            stream.read( PayPoint.sentCount );

            stream.close();
        } catch ( InvalidRecordIDException e )
        {
            try
            {
                // When record 3 is missing, the current sentCount is appended; it takes the next
                // free record ID.
                recordStore.addRecord( PayPoint.sentCount, 0, PayPoint.sentCount.length );
            } catch ( RecordStoreException e1 )
            {
                System.out.println( "readSmsDB addRecord error!" );
            }
        } catch ( Exception e )
        {
        } finally
        {
            // Runs on every path, so the store is closed whether reading succeeded, failed or
            // created a record.
            closeRecords();
        }
    }

    public static void saveSettings()
    {
        openRecords();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try
        {
            // Writes the same layout loadSettings reads: the menuCount byte followed by the
            // sentCount bytes.
            dos.writeByte( menuCount );

            dos.write( PayPoint.sentCount );

            byte[] data = baos.toByteArray();

            // Overwrites record 3 in full; a missing record falls through to the append below.
            recordStore.setRecord( 3, data, 0, data.length );

            baos.close();
            dos.close();
        } catch ( InvalidRecordIDException e )
        {
            try
            {
                recordStore.addRecord( baos.toByteArray(), 0, baos.size() );
            } catch ( RecordStoreException e1 )
            {
                System.out.println( "writeSmsDB addRecord error!" );
            }
        } catch ( Exception e )
        {
        } finally
        {
            closeRecords();
        }
    }

    /** 
     * 记录当前时间与队伍数据
     * @param slot
     */
    void recordTime( int slot )
    {
        // Calendar months count from 0, so one is added to store them as 1 to 12; every field fits
        // in a byte. calendar must be set before this is called.
        imageBuffers[ slot ][ 0 ] = ( byte ) ( calendar.get( Calendar.MONTH ) + 1 );
        imageBuffers[ slot ][ 1 ] = ( byte ) calendar.get( Calendar.DATE );
        imageBuffers[ slot ][ 2 ] = ( byte ) calendar.get( Calendar.HOUR_OF_DAY );
        imageBuffers[ slot ][ 3 ] = ( byte ) calendar.get( Calendar.MINUTE );

        // Stores a reference, so later changes inside GameWorld.partyIds show up in this slot. The
        // levels below are copied values.
        itemIds2[ slot ] = GameWorld.partyIds;
        itemFlags[slot] = new byte[GameWorld.partyIds.length];
        for ( int i = 0; i < GameWorld.partyIds.length; i++ )
        {
            itemFlags[ slot ][ i ] 
                    = game.players[ GameWorld.partyIds[ i ] ].level;
        }
    }


    /**
     * Each call runs the step for the current equipTab value and then moves to the next step: 2
     * records the NPC position and time, 3 opens the store, 4 writes the record. Value 8 returns
     * true without advancing, so later calls keep reporting completion until equipTab is reset
     * elsewhere. If the write fails, the counter goes back to 0 and an error menu is shown.
     */
    public boolean saveSlot(int slot) {
        boolean needsTick;
        calendar = Calendar.getInstance();

        switch (equipTab) {
            case 2: // record NPC position
                // The current NPC's tile, foot position, direction and visibility are recorded
                // before writing, so that the placeX/placeY/placeDir fields written in step 4 are
                // up to date.
                game.setPlacement(
                    GameWorld.npcs[GameWorld.currentNpcIndex].getTileX(),
                    GameWorld.npcs[GameWorld.currentNpcIndex].getFootY(),
                    GameWorld.npcs[GameWorld.currentNpcIndex].dir,
                    GameWorld.npcs[GameWorld.currentNpcIndex].visible);
                recordTime(slot);
                break;
            case 3:
                openRecords();
                break;
            case 4: // write to RecordStore
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    // Record layout begins with the slot header: the image bytes, then a one-byte
                    // count followed by that many itemIds2 bytes and the same number of itemFlags
                    // bytes. loadSlot can stop reading after this part.
                    for (int i = 0; i < imageBuffers[slot].length; i++) {
                        dos.writeByte(imageBuffers[slot][i]);
                    }
                    dos.writeByte(itemIds2[slot].length);

                    for (int i = 0; i < itemIds2[slot].length; i++) {
                        dos.writeByte(itemIds2[slot][i]);
                    }
                    for (int i = 0; i < itemFlags[slot].length; i++) {
                        dos.writeByte(itemFlags[slot][i]);
                    }
                    // write keeps only the low eight bits, and the loader reads it back with
                    // read(), which returns 0 to 255, so only values in that range round-trip.
                    dos.write(PayPoint.bonusPoints);

                    // Exactly 300 script flags, matching the fixed array the loader allocates.
                    for (int i = 0; i < 300; i++) {
                        dos.writeByte(ScriptLoader.scriptFlags[i]);
                    }

                    dos.writeShort(game.placeX);
                    dos.writeShort(game.placeY);
                    dos.writeShort(game.placeDir);
                    dos.writeBoolean(game.placementEnabled);
                    dos.writeByte(GameWorld.currentNpcIndex);
                    dos.writeByte(game.musicId);

                    // prepared items A
                    if (game.gainedA != null) {
                        // Counts are single bytes read back as signed values, so a list is
                        // restored only if it has 1 to 127 entries; a null list is written as
                        // count 0.
                        dos.writeByte(game.gainedA.length);
                        if (game.gainedA.length > 0) {
                            for (int i = 0; i < game.gainedA.length; i++) {
                                dos.writeByte(game.gainedA[i]);
                            }
                        }
                    } else {
                        dos.writeByte(0);
                    }

                    // prepared items B
                    if (game.gainedB != null) {
                        dos.writeByte(game.gainedB.length);
                        if (game.gainedB.length > 0) {
                            for (int i = 0; i < game.gainedB.length; i++) {
                                dos.writeByte(game.gainedB[i]);
                            }
                        }
                    } else {
                        dos.writeByte(0);
                    }

                    dos.writeInt(game.gold);

                    // A null result means the vector is empty, so only the count 0 is written.
                    // Each row's actual length is written, but the loader reads potion rows as 4
                    // bytes and item and equipment rows as 3, so rows must have those lengths.
                    byte[][] potions = vectorToRows(game.potionList);
                    if (potions != null) {
                        dos.writeShort(potions.length);
                        for (int i = 0; i < potions.length; i++) {
                            for (int j = 0; j < potions[i].length; j++) {
                                dos.writeByte(potions[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }

                    byte[][] items = vectorToRows(game.itemList);
                    if (items != null) {
                        dos.writeShort(items.length);
                        for (int i = 0; i < items.length; i++) {
                            for (int j = 0; j < items[i].length; j++) {
                                dos.writeByte(items[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }

                    byte[][] equips = vectorToRows(game.equipList);
                    if (equips != null) {
                        dos.writeShort(equips.length);
                        for (int i = 0; i < equips.length; i++) {
                            for (int j = 0; j < equips[i].length; j++) {
                                dos.writeByte(equips[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }

                    // camera
                    dos.writeInt(Camera.viewX);
                    dos.writeInt(Camera.viewY);
                    dos.writeInt(Camera.scrollStep);

                    // party
                    dos.writeByte(GameWorld.partyIds.length);
                    for (int i = 0; i < GameWorld.partyIds.length; i++) {
                        dos.writeByte(GameWorld.partyIds[i]);
                    }

                    // Always writes exactly three players, each as level byte, three shorts, every
                    // equipSlots byte, then a skill count and the skill ids.
                    for (int i = 0; i < 3; i++) {
                        dos.writeByte(GameWorld.players[i].level);
                        dos.writeShort(GameWorld.players[i].hp);
                        dos.writeShort(GameWorld.players[i].mp);
                        dos.writeShort(GameWorld.players[i].exp);
                        for (int j = 0; j < GameWorld.players[i].equipment.length; j++) {
                            for (int k = 0; k < GameWorld.players[i].equipment[j].length; k++) {
                                dos.writeByte(GameWorld.players[i].equipment[j][k]);
                            }
                        }

                        dos.writeByte(
                            GameWorld.players[i].skillIds == null
                                ? 0
                                : GameWorld.players[i].skillIds.length);
                        if (GameWorld.players[i].skillIds != null) {
                            for (int j = 0; j < GameWorld.players[i].skillIds.length; j++) {
                                dos.writeByte(GameWorld.players[i].skillIds[j]);
                            }
                        }
                    }

                    // The bytes are taken before the streams are closed; closing a
                    // ByteArrayOutputStream does not discard its buffer.
                    byte[] data = baos.toByteArray();
                    baos.close();
                    dos.close();

                    // Overwrites record slot + 1; if setRecord throws, the data is added as a new
                    // record instead.
                    try {
                        recordStore.setRecord(slot + 1, data, 0, data.length);
                    } catch (Exception e) {
                        recordStore.addRecord(data, 0, data.length);
                    }

                    recordStore.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeRecords();
                    // Failure resets the step counter to 0 and clears busy, so the next save
                    // starts again from the first step.
                    equipTab = 0;
                    busy = needsTick = false;
                    setMenuItems(new String[] { "保存出错！" });
                    return needsTick;
                }
                break;
            case 8:
                return true;
            default:
                break;
        }

        equipTab++;
        return false;
    }

    /**
     * Turns a vector of byte[] rows into an array of the same row references, without copying. It
     * returns null rather than an empty array when the vector has no elements, and any element
     * that is not a byte[] throws ClassCastException.
     */
    public byte[][] vectorToRows(Vector vec) {
        int len = vec.size();
        if (len == 0) {
            return null;
        }
        byte[][] result = new byte[len][];
        for (int i = 0; i < len; i++) {
            result[i] = (byte[]) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Behaves exactly like vectorToRows.
     */
    public byte[][] listToRows(Vector vec) {
        int len = vec.size();
        if (len == 0) {
            return null;
        }
        byte[][] result = new byte[len][];
        for (int i = 0; i < len; i++) {
            result[i] = (byte[]) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Reads record slot + 1 in the order saveSlot writes it. With full false it only restores the
     * slot header and bonusPoints, which is enough to describe the slot. With full true it
     * restores the whole game state. It returns false when an exception occurs, and also in full
     * mode when header byte 1 is zero; in that case the game is reinitialised instead.
     */
    public boolean loadSlot(int slot, boolean full) {
        openRecords();
        try {
            byte[] raw = recordStore.getRecord(slot + 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < imageBuffers[slot].length; i++) {
                imageBuffers[slot][i] = dis.readByte();
            }
            // Both arrays are sized from this one signed byte, so a stored count above 127 reads
            // back as negative and the array allocation throws.
            byte nameLen = dis.readByte();
            itemIds2[slot] = new byte[nameLen];
            itemFlags[slot] = new byte[nameLen];

            for (int i = 0; i < itemIds2[slot].length; i++) {
                itemIds2[slot][i] = dis.readByte();
            }
            for (int i = 0; i < itemFlags[slot].length; i++) {
                itemFlags[slot][i] = dis.readByte();
            }
            PayPoint.bonusPoints = dis.read();

            if (full) {
                // A zero in header byte 1 marks a slot with no full save: a new game is started
                // and the rest of the record is not read.
                if (imageBuffers[slot][1] == 0) {
                    game.initGame();
                    bais.close();
                    dis.close();
                    recordStore.closeRecordStore();
                    return false;
                }

                ScriptLoader.scriptFlags = new byte[300];
                for (int i = 0; i < 300; i++) {
                    ScriptLoader.scriptFlags[i] = dis.readByte();
                }

                game.placeX = dis.readShort();
                game.placeY = dis.readShort();
                game.placeDir = dis.readShort();
                game.placementEnabled = dis.readBoolean();
                GameWorld.currentNpcIndex = dis.readByte();
                game.musicId = dis.readByte();

                // Both lists are reset first, so a stored count of zero leaves them null, matching
                // what the writer does for null.
                game.gainedA = null;
                game.gainedB = null;

                byte countA = dis.readByte();
                if (countA > 0) {
                    game.gainedA = new byte[countA];
                    for (int i = 0; i < countA; i++) {
                        game.gainedA[i] = dis.readByte();
                    }
                }

                byte countB = dis.readByte();
                if (countB > 0) {
                    game.gainedB = new byte[countB];
                    for (int i = 0; i < countB; i++) {
                        game.gainedB[i] = dis.readByte();
                    }
                }

                game.gold = dis.readInt();

                // The lists are emptied before rows are added, so loading replaces their contents
                // rather than appending.
                game.potionList.removeAllElements();
                short potionCount = dis.readShort();
                if (potionCount > 0) {
                    // Rows are fixed at 4 bytes for potions and 3 for items and equipment, so the
                    // reader stays aligned only if the saved rows had these lengths.
                    byte[][] potions = new byte[potionCount][4];
                    for (int i = 0; i < potions.length; i++) {
                        for (int j = 0; j < potions[i].length; j++) {
                            potions[i][j] = dis.readByte();
                        }
                        game.potionList.addElement(potions[i]);
                    }
                }

                game.itemList.removeAllElements();
                short itemCount = dis.readShort();
                if (itemCount > 0) {
                    byte[][] items = new byte[itemCount][3];
                    for (int i = 0; i < items.length; i++) {
                        for (int j = 0; j < items[i].length; j++) {
                            items[i][j] = dis.readByte();
                        }
                        game.itemList.addElement(items[i]);
                    }
                }

                // equipList may not exist yet, so it is created here before it is cleared.
                if (game.equipList == null) {
                    game.equipList = new Vector();
                }
                game.equipList.removeAllElements();
                short equipCount = dis.readShort();
                if (equipCount > 0) {
                    byte[][] equips = new byte[equipCount][3];
                    for (int i = 0; i < equips.length; i++) {
                        for (int j = 0; j < equips[i].length; j++) {
                            equips[i][j] = dis.readByte();
                        }
                        game.equipList.addElement(equips[i]);
                    }
                }

                Camera.viewX = dis.readInt();
                Camera.viewY = dis.readInt();
                Camera.scrollStep = (byte) dis.readInt();

                // The party array is rebuilt at the stored size, while the per-player loop below
                // always restores exactly three players.
                GameWorld.partyIds = new byte[dis.readByte()];
                for (int i = 0; i < GameWorld.partyIds.length; i++) {
                    GameWorld.partyIds[i] = dis.readByte();
                }

                for (int i = 0; i < 3; i++) {
                    GameWorld.players[i].level = dis.readByte();
                    GameWorld.players[i].hp = dis.readShort();
                    GameWorld.players[i].mp = dis.readShort();
                    GameWorld.players[i].exp = dis.readShort();

                    for (int j = 0; j < GameWorld.players[i].equipment.length; j++) {
                        for (int k = 0; k < GameWorld.players[i].equipment[j].length; k++) {
                            GameWorld.players[i].equipment[j][k] = dis.readByte();
                        }
                    }

                    // When the stored count is zero, the player's existing skillIds array is left
                    // as it was.
                    byte skillCount = dis.readByte();
                    if (skillCount != 0) {
                        GameWorld.players[i].skillIds = new byte[skillCount];
                        for (int j = 0; j < GameWorld.players[i].skillIds.length; j++) {
                            GameWorld.players[i].skillIds[j] = dis.readByte();
                        }
                    }
                }
            }

            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeRecords();
            return false;
        }
    }

    /**
     * Draws the two background strips at Camera.viewX + 5, so x only affects where the title
     * goes. The title is anchored at the centre of the given box and uses a highlight colour when
     * selected.
     */
    public void drawOptionRow(int x, int y,
                              int width, int height,
                              int level, boolean selected, String title) {
        SpriteDrawer.queueImageRegion(
            38, Camera.viewX + 5, y, 0, 0, 310,
            33, 20, (byte) 0, level);
        SpriteDrawer.queueImageRegion(
            38, Camera.viewX + 5, y + HALF_ROW + 4, 0, 0, 310, 4,
            20, (byte) 2, level);
        SpriteDrawer.queueText(
            (byte) 4, title, x + width / 2 + 1, y + height / 2 + 2,
            33, selected ? 0xf1da1b : 0xffffff, level);
    }

    public void drawPurchaseDialog(int x, int y) {
        // Covers the whole 320 by 240 screen before the menu, so the dialog draws over everything
        // behind it.
        SpriteDrawer.queueRectFill(
            (byte) 1, Camera.viewX, Camera.viewY, 320, 240, true,
            20, 0, 0);
        drawBackdrop();
        String[][] menuItems = {
            new String[] { "提升三级", "购买金钱", "天罡护体" }
        };
        // Rows are 33 pixels apart, starting 50 below y. A label gets the extra suffix only when
        // PayPoint.hasSent returns false for that row's keyOrder value.
        for (int i = 0; i < menuCount; i++) {
            drawOptionRow(
                x + (320 >> 1) - 80, y + 50 + (i * 33), 160, 24,
                11, frameCount == i,
                new StringBuffer().append(menuItems[0][i])
                    .append(PayPoint.hasSent(keyOrder[i]) ? "" : "已开通")
                    .toString());
        }
        SpriteDrawer.queueImageRegion(
            42, (320 >> 1) + x - 20, y + 10, 0, 0,
            BUTTON_SIZE, BUTTON_SIZE, 20, (byte) 0,
            1);
        SpriteDrawer.queueImageRegion(
            42, (320 >> 1) + x + 20, y + 10, BUTTON_SIZE, 0,
            BUTTON_SIZE, BUTTON_SIZE, 20, (byte) 0,
            1);
        // The total is bonusPoints plus 2 for each of orderStates[0] and orderStates[3] that is
        // zero. Example: bonusPoints 4, orderStates[0] = 0 and orderStates[3] = 1 give 4 + 2 + 0 =
        // 6.
        SpriteDrawer.queueText(
            (byte) 4, new StringBuffer().append("您已消费")
                .append(PayPoint.bonusPoints
                    + (!(PayPoint.sentCount[0] == 0) ? 0 : 2)
                    + (!(PayPoint.sentCount[3] == 0) ? 0 : 2))
                .append("元").toString(),
            x + (320 >> 1), y + 170, 33, 0xd4d5d5, 2);
        drawSoftKeys("查看", "取消");
    }

    /**
     * A null label skips that side. Anchor 36 equals Graphics.BOTTOM | Graphics.LEFT and 40 equals
     * BOTTOM | RIGHT, so the labels sit in the bottom corners, 2 pixels in from each edge.
     */
    public void drawSoftKeys(String left, String right) {
        if (left != null) {
            SpriteDrawer.queueText(
                (byte) 4, left, Camera.viewX + 2,
                Camera.viewY + 240 - 2, 36, 0xfff8a9, 500);
        }
        if (right != null) {
            SpriteDrawer.queueText(
                (byte) 4, right, Camera.viewX + 320 - 2,
                Camera.viewY + 240 - 2, 40, 0xfff8a9, 500);
        }
    }

    String[] iconNames;
    String[] iconTexts;
    short[] iconAssetIds;

    /**
     * Shows the carousel entry at frameCount: its image, name and text wrapped at 10, then a strip
     * of thumbnails, a progress bar and two arrows. moreGameTitles, moreGameDescriptions and moreGameIcons must be
     * parallel arrays of the same length.
     */
    public void drawItemPage(Graphics g, int pageX, int pageY) {
        fillBackground(g, 0);
        SpriteDrawer.queueImage(
            moreGameIcons[frameCount], pageX + 72, pageY + 30, 20, (byte) 0,
            1);
        SpriteDrawer.queueText(
            (byte) 4, moreGameTitles[frameCount], pageX + (320 >> 1), pageY + 90,
            0x10 | 1, 0xffffff, 1);

        String[] rows = splitText(moreGameDescriptions[frameCount], 10);
        for (int i = 0; i < rows.length; i++) {
            SpriteDrawer.queueText(
                (byte) 4, rows[i], pageX + (320 >> 1),
                pageY + 110 + (20 * i), 0x10 | 1, 0xffffff,
                1);
        }

        SpriteDrawer.queueText(
            (byte) 4, "免费下载(不含通信费)", pageX + (320 >> 1), pageY + 150,
            0x10 | 1, 0xffffff, 1);

        int gap = 10;
        // The expression computes 29n + 10n - 1, not a gap of 10(n - 1). For n = 3 that is 87 + 30
        // - 1 = 116, giving startX = (320 - 116) / 2 = 102.
        int rowWidth = 29 * moreGameTitles.length + gap * moreGameTitles.length - 1;
        int startX = (320 - rowWidth) / 2;
        for (int i = 0; i < moreGameTitles.length; i++) {
            // Thumbnail i is cut from column 29 * i of image 159; the selected one uses source row
            // 0 and the others row 29.
            SpriteDrawer.queueImageRegion(
                159, pageX + startX + (gap + 29) * i, pageY + 210 - 30,
                29 * i, frameCount != i ? 29 : 0, 29, 29, 20, (byte) 0,
                1);
        }

        SpriteDrawer.queueImage(158, pageX + 107, pageY + 255 - 30, 20,
                               (byte) 0, 1);
        // The bar is animFrame * 2 pixels wide, so it grows from 0 to 100 over the frames before
        // the carousel advances.
        SpriteDrawer.queueRectFill(
            (byte) 1, pageX + 110, pageY + 258 - 30, animFrame * 2, 3, true,
            20, 0xff0000, 1);
        SpriteDrawer.queueImage(
            157, pageX + 3 + (!(tickCount % 4 < 2) ? -1 : 0), pageY + 220 - 30,
            20, (byte) 0, 1);
        SpriteDrawer.queueImage(
            157, pageX + 320 - 18
                + (!(tickCount % 4 < 2) ? 1 : 0),
            pageY + 220 - 30, 20, (byte) 1, 1);

        // After animFrame passes 50, it returns to 0 and frameCount moves to the next entry,
        // wrapping from the last entry back to 0. This makes each entry stay up for 51 draws.
        if (++animFrame > 50) {
            animFrame = 0;
            frameCount =
                !(frameCount == moreGameTitles.length - 1) ? (frameCount + 1) : 0;
        }

        drawSoftKeys("免费下载", "返回菜单");
    }

    /**
     * Converts an item type into a PayPoint index with indexOfType and asks engine to load that
     * pay item.
     */
    public static void sendCommand(int itemType) {
        engine.loadPayItem(PayPoint.indexOfType(itemType));
    }

    public void drawPartyPanel(int x, int y, int level) {
        int offsetX = 72;
        int offsetY = 20;
        drawPanelStatic(
            (short) 0x00db, frameRects, x + offsetX, y + offsetY, 176, 200,
            0xe5d56f, level, false);
        // Party cards are stacked 62 pixels apart, one for each entry in partyIds, which index
        // into GameWorld.players.
        for (int i = 0; i < GameWorld.partyIds.length; i++) {
            drawPlayerCard(
                x + offsetX, y + offsetY + 2 + i * 62,
                GameWorld.players[GameWorld.partyIds[i]], level + 2);
        }
        // Experience is awarded only on the call where idleTicks equals 2, the third draw counting
        // from zero, so it is applied once while the panel stays up. It goes to every hero in
        // game.state.heroes, not only those in partyIds.
        if (idleTicks == 2) {
            for (int i = 0; i < game.state.heroes.length; i++) {
                awardExperience(BattleScreen.lastExp, game.state.heroes[i]);
            }
        }
        idleTicks++;
    }

    /**
     * The 176-pixel panel is placed 50 below the party panel's position, and the title is centred
     * at offsetX + 88, the panel's midpoint. A defeat shows fixed zero amounts and no loot line.
     */
    public void drawBattleResult(int x, int y, boolean victory, int level) {
        int offsetX = 72;
        int offsetY = 20;
        drawPanelStatic(
            (short) 0x00db, frameRects, x + offsetX, y + offsetY + 50, 176, 100,
            0xe5d56f, level, false);
        if (victory) {
            SpriteDrawer.queueText(
                (byte) 4, "战斗胜利", x + offsetX + 88,
                y + offsetY + 65, 33, 0, 0xffffff, level);
            SpriteDrawer.queueText(
                (byte) 4, new StringBuffer().append("获得历练 ")
                    .append(BattleScreen.lastExp).toString(),
                x + offsetX + 10, y + offsetY + 80, 20, 0, 0xffffff,
                level);
            SpriteDrawer.queueText(
                (byte) 4, new StringBuffer().append("获得金钱 ")
                    .append(BattleScreen.lastGold).toString(),
                x + offsetX + 10, y + offsetY + 100, 20, 0, 0xffffff,
                level);
            SpriteDrawer.queueText(
                (byte) 4, BattleScreen.lastLoot, x + offsetX + 10,
                y + offsetY + 120, 20, 0, 0xffffff, level);
        } else {
            SpriteDrawer.queueText(
                (byte) 4, "战斗失败", x + offsetX + 88,
                y + offsetY + 65, 33, 0, 0xffffff, level);
            SpriteDrawer.queueText(
                (byte) 4, "获得历练 0", x + offsetX + 10,
                y + offsetY + 80, 20, 0, 0xffffff, level);
            SpriteDrawer.queueText(
                (byte) 4, "获得金钱 0", x + offsetX + 10,
                y + offsetY + 100, 20, 0, 0xffffff, level);
        }
    }

    // Applies the battle experience to a unit, levelling it up when enough was gained
    public int awardExperience(int gained, ShopItem unit) {
        int exp = 0;
        // This is the experience still needed to reach the next level.
        exp = unit.expNeeded - unit.exp;
        System.out.println("升级需要的经验:" + exp);
        System.out.println("获得的经验:" + gained);
        // The level-up path runs only when gained is strictly greater than the gap; an exact
        // match is simply added to exp. Example: expToNext 100 and exp 70 give a gap of 30. With
        // gained 50, gained drops to 20, tryLevelUp gets 30, and 20 is added to exp. Only this
        // hero's copy of the amount is reduced, so every hero in drawPartyPanel's loop gets the
        // full BattleScreen.lastExp.
        if (gained > exp) {
            gained -= exp;
            game.state.tryLevelUp(unit, exp);
        }
        unit.exp += gained;
        return 0;
    }

    /**
     * Draws the portrait from image 220 + spriteIndex with a border, the level in digits, a badge
     * and the stat bars.
     */
    void drawPlayerCard(int x, int y, ShopItem unit, int level) {
        SpriteDrawer.queueImageRegion(
            220 + unit.kind, x + 18, y + 5, 0, 0, 70, 62,
            20, (byte) 0, level);
        SpriteDrawer.queueRectFill(
            (byte) 1, x + 18, y + 5, 70, 62, false,
            20, 0xfff799, level);
        SpriteDrawer.queueNumber(
            unit.level, 238, 0, x + 90, y + 20, 7, 10,
            0, 3, level);
        // The badge row is (level - 1) / 9, capped at 9 once level is above 82. Example: level 1
        // gives row 0, level 19 gives row 2, and level 82 already gives (81) / 9 = 9, so rows run
        // 0 to 9 at 16 pixels each.
        SpriteDrawer.queueImageRegion(
            226, x + 108, y + 23, 0,
            16 * (unit.level > 82 ? 9 : (unit.level - 1) / 9),
            52, 16, 36, (byte) 0, level);
        drawStatBars(unit, x + 92, y + 25, level);
    }

    public void drawIntroScreen(int x, int y, int level) {
        SpriteDrawer.queueRectFill(
            (byte) 1, x, y, 320, 240, true, 20,
            0, level);
        // The particles are updated on each draw, so the intro animation advances once per frame.
        game.updateParticles();
        SpriteDrawer.queueText(
            (byte) 4, "万象诸生，万法俱灭，", x + (320 >> 1), y + SCREEN_HEIGHT - 50,
            33, 16777215, level);
        SpriteDrawer.queueText(
            (byte) 4, "灵婴初成，大道无量。", x + (320 >> 1), y + SCREEN_HEIGHT - 30,
            33, 16777215, level);
        SpriteDrawer.queueText(
            (byte) 4, "跳过", x, y + 240, 36, 0xffffff, level);
    }

    // Restores heroes to full HP/MP and leaves every living enemy at 1 HP
    public static void resetUnitStats() {
        for (int i = 0; i < game.state.heroes.length; i++) {
            game.state.heroes[i].hp = game.state.heroes[i].maxHp;
            game.state.heroes[i].mp = game.state.heroes[i].maxMp;
            // Each hero's state is also reset with code 0 after its HP and MP are refilled.
            game.state.heroes[i].setPose((byte) 0);
        }
        for (int i = 0; i < game.state.enemies.length; i++) {
            // Enemies at zero HP or below are skipped, so defeated enemies are not brought back.
            if (game.state.enemies[i].hp > 0) {
                game.state.enemies[i].hp = game.state.enemies[i].hp = 1;
            }
        }
    }

    /**
     * Selected equipment slot in the party panel, 0 to 2. It picks the row of party.slots, the
     * entry of equipSlots and the level filter in filterSlotsByTab.
     */
    byte menuState = 0;

    /**
     * Draws the member panel offset by (72, 16): stats, equipped item names, the slot cursor, a
     * page of up to three candidates, their detail box and stat arrows. Candidate rows come only
     * from equipTable, so filterSlotsByTab or reloadVisibleItems must have run. A null equipTable
     * ends drawing after the unequip label.
     */
    private void drawPartyPanel(int x, int y, ShopItem party) {
        int xx = 72;
        int yy = 16;
        game.drawBanner(0, 0);
        if (confirmFlag && screenState == 32) {
            SpriteDrawer.queueImageRegion(46, x + xx + 121 - 30, y + yy + 172 - 80, 0, 0, 52, 24, 20, (byte) 0, 4);// 绘制确定取消
            SpriteDrawer.queueImageRegion(46, x + xx + 150 - 30, y + yy + 172 - 80, 0, 0, 52, 24, 20, (byte) 1, 4);// 绘制确定取消
        }
        SpriteDrawer.queueImage(97, x + xx, y + yy, 20, (byte) 0, 3);// 绘制角色菜单背景
        drawUnitRow(x + xx + 46 + 7, y + yy + 3, party, true, 4);
        // The right arrow shows only while another member follows in partyIds, and the left arrow
        // only when phase is past the first member.
        if (game.phase < game.partyIds.length - 1) {   //右3角标
            SpriteDrawer.queueImageRegion(143, x + xx + 176 - 16, y + yy + 60, 11 * (tickCount / 2 % 3),
                    0, 11, 11, 20, (byte) 1, 4);
        }
        if (game.phase > 0) {//左3角标
            SpriteDrawer.queueImageRegion(143, x + xx + 5, y + yy + 60, 11 * (tickCount / 2 % 3),
                    0, 11, 11, 20, (byte) 0, 4);
        }
        SpriteDrawer.queueImageRegion(98, x + xx + 50 - 20 - 20 + 10, y + yy + 100 - 42, 0, 0, 25, 13, 20, (byte) 0, 4);
        SpriteDrawer.queueImageRegion(98, x + xx + 50 - 20 - 20 + 10, y + yy + 100 - 42 + 13, 0, 26, 25, 13, 20, (byte) 0, 4);
        SpriteDrawer.queueImageRegion(98, x + xx + 130 - 30, y + yy + 100 - 42, 0, 13, 25, 13, 20, (byte) 0, 4);
        SpriteDrawer.queueImageRegion(98, x + xx + 130 - 30, y + yy + 100 - 42 + 13, 0, 39, 25, 13, 20, (byte) 0, 4);
        SpriteDrawer.queueNumber(party.attack, 237, 0, x + xx + 112 - 20 - 30 + 10, y + yy + 112 - 42, 6, 7, 0, 1, 4);//atk
        SpriteDrawer.queueNumber(party.xp, 237, 0, x + xx + 112 - 20 - 30 + 10, y + yy + 129 - 46, 6, 7, 0, 1, 4);//def
        SpriteDrawer.queueNumber(party.chance, 237, 0, x + xx + 190 - 50, y + yy + 112 - 42, 6, 7, 0, 1, 4);//crit
        SpriteDrawer.queueNumber(party.evasion, 237, 0, x + xx + 190 - 50, y + yy + 129 - 46, 6, 7, 0, 1, 4);//dodge
        drawPageArrows(0, 1, true);
        // A slot whose count byte is 0 is empty and draws no name; byte 2 is the equipment id and
        // byte 3 sets the name colour through colorForLevel.
        for (int slot = 0; slot < party.equipment.length; ++slot) {//装备
            byte count = party.equipment[slot][0];
            byte itemId = party.equipment[slot][2];
            if (count != 0) {
                SpriteDrawer.queueText((byte) 4, GameWorld.equipments[itemId].name, x + xx + 34, y + yy + 199 - 85 + 3 + fontHeight / 2 + slot * 22, 33, game.colorForLevel(party.equipment[slot][3]), 5);
            }
        }
        // The slot cursor moves down 22 pixels per activeTab step, the same spacing as the
        // equipped names above.
        SpriteDrawer.queueImageRegion(46, x + xx + 4, y + yy + 198 - 85 + 22 * activeTab, 0, 0, 52, 24, 20, (byte) 0, 4);//menuState选择框
        SpriteDrawer.queueImageRegion(46, x + xx + 34 - 16, y + yy + 198 - 85 + 22 * activeTab, 0, 0, 52, 24, 20, (byte) 1, 4);//menuState选择框
        itemCount3 = 0;
        if (screenState == 32 && !confirmFlag) {
            SpriteDrawer.queueImageRegion(214, x + 55 + xx, y + yy + 175 + fontHeight, 0, (tickCount % 6 / 3) * 11, 65, 11, 20, (byte) 0, 5);
        }
        SpriteDrawer.queueText((byte) 4, "卸下", x + 105 + xx, y + yy + 172 - 79 + fontHeight / 2 + fontHeight / 2, 36, 0, 5);
        if (equipTable == null) {
            return;
        }
        itemCount3 = (byte) equipTable.length;
        int pageSize = 3;
        // Draws only the page holding the cursor: with cursorRow 4 the loop runs rows 3 to 5,
        // capped at equipTable.length.
        for (int row = cursorRow / pageSize * pageSize; row < Math.min(equipTable.length, cursorRow / pageSize * pageSize + pageSize); ++row) {
            byte count = equipTable[row][0];
            byte flag = equipTable[row][1];
            byte itemId = equipTable[row][2];
            byte bonus = equipTable[row][3];
            short cooldown = (short) (GameWorld.equipments[itemId].cooldown * percentBase / 100);
            SpriteDrawer.queueText((byte) 4, GameWorld.equipments[itemId].name, x + 105 + xx, y + yy + 113 + 3 + fontHeight / 2 + fontHeight / 2 + (row - cursorRow / pageSize * pageSize) * 22, 36, game.colorForLevel(equipTable[row][3]), 5);
        }
        if (pageFlag && !confirmFlag && screenState == 32) {
            byte count = equipTable[cursorRow][0];
            byte flag = equipTable[cursorRow][1];
            byte itemId = equipTable[cursorRow][2];
            byte bonus = equipTable[cursorRow][3];
            short cooldown = (short) (GameWorld.equipments[cursorRow].cooldown * percentBase / 100);
            drawPanel((short) 218, frameRects, x + xx, y + yy + 36 + 210 - 100, 176, 60, 15062383, 5, false);
            String text = "";
            // The detail text depends on the item level. Levels 0 to 2 show hpBonus under an
            // attack label, level 3 shows attackBonus under a defence label, and level 4 shows
            // rarity as dodge and slot as crit, each only when above 0.
            if (GameWorld.equipments[itemId].level < 3) {
                SpriteDrawer.queueText((byte) 4, "攻击+" + GameWorld.equipments[itemId].hpBonus, x + xx + 16, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                SpriteDrawer.queueText((byte) 4, game.getSkillLabel(bonus), x + xx + 16, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 6995820, 5);
            } else if (GameWorld.equipments[itemId].level == 3) {
                SpriteDrawer.queueText((byte) 4, "防御+" + GameWorld.equipments[itemId].attackBonus, x + xx + 16, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                SpriteDrawer.queueText((byte) 4, game.getSkillLabel(bonus), x + xx + 16, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 6995820, 5);
            } else if (GameWorld.equipments[itemId].level == 4) {
                if (GameWorld.equipments[itemId].rarity > 0) {
                    SpriteDrawer.queueText((byte) 4, "躲避+" + GameWorld.equipments[itemId].rarity, x + xx + 16, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                }
                if (GameWorld.equipments[itemId].slot > 0) {
                    SpriteDrawer.queueText((byte) 4, "暴击+" + GameWorld.equipments[itemId].slot, x + xx + 16, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                }
                SpriteDrawer.queueText((byte) 4, game.getSkillLabel(bonus), x + xx + 33 + 60, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 6995820, 5);
            }
            // The level line always shows the item's category value, whatever its type.
            SpriteDrawer.queueText((byte) 4, "等级: " + GameWorld.equipments[itemId].category, x + xx + 33 + 60, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 5);
        }
        if (screenState == 32 || screenState == 83) {
            if (!confirmFlag) {
                // Arrows are drawn only when the candidate's level equals the level the current
                // slot accepts, so items of another type show no comparison.
                if (GameWorld.equipments[equipTable[cursorRow][2]].level == equipSlots[activeTab]) {
                    drawStatDiffs(party, x + xx, y + yy, 6);
                }
            }
            if (!confirmFlag) {
                // The candidate cursor uses cursorRow % 3, its row within the visible page.
                SpriteDrawer.queueImageRegion(46, x + xx + 91, y + yy + 113 + 22 * (cursorRow % pageSize), 0, 0, 52, 24, 20, (byte) 0, 4);//部件选择框
                SpriteDrawer.queueImageRegion(46, x + xx + 122, y + yy + 113 + 22 * (cursorRow % pageSize), 0, 0, 52, 24, 20, (byte) 1, 4);//部件选择框
            }
        }
    }

    /**
     * Compares the candidate under cursorRow with the item in slot activeTab and draws four arrows
     * for hp, attack, crit (slot) and dodge (rarity). Each side is the base stats plus the bonus
     * encoded in byte 3 of its row.
     */
    private void drawStatDiffs(ShopItem party, int x, int y, int index) {
        int newHp = GameWorld.equipments[equipTable[cursorRow][2]].hpBonus;
        short newAtk = GameWorld.equipments[equipTable[cursorRow][2]].attackBonus;
        int newSlot = GameWorld.equipments[equipTable[cursorRow][2]].slot;
        int newRarity = GameWorld.equipments[equipTable[cursorRow][2]].rarity;
        byte newCategory = GameWorld.equipments[equipTable[cursorRow][2]].category;
        // Byte 3 encodes a bonus: value % 6 picks the stat (1 crit, 2 dodge, 3 hp) and value / 6 +
        // 1 is the step. For example, 8 gives type 2 and step 2, so dodge rises by 2 * 15 = 30; 9
        // gives type 3 and step 2, so hp rises by 40.
        switch (equipTable[cursorRow][3] % 6) { //附加属性叠加   1.暴击 2.躲避  3.生命值
            case 1:
                newSlot += (equipTable[cursorRow][3] / 6 + 1) * 15;
                break;
            case 2:
                newRarity += (equipTable[cursorRow][3] / 6 + 1) * 15;
                break;
            case 3:
                newHp += (equipTable[cursorRow][3] / 6 + 1) * 20;
                break;
        }
        // Old values stay 0 for an empty slot, so the arrows then show the candidate's full stats
        // as gains.
        int oldHp = 0;
        short oldAtk = 0;
        int oldRarity = 0;
        int oldSlot = 0;
        // Each slot supplies only its own base stat: slot 0 gives hp, slot 1 gives attack, and
        // slot 2 gives crit and dodge. The encoded bonus may add to any of them.
        switch (activeTab) {
            case 0:
                if (party.equipment[0][0] == 0) {
                    oldHp = 0;
                    break;
                }
                oldHp = GameWorld.equipments[party.equipment[0][2]].hpBonus;
                switch (party.equipment[0][3] % 6) {          //附加属性叠加   1.暴击 2.躲避  3.生命值
                    case 1:
                        oldSlot += (party.equipment[0][3] / 6 + 1) * 15;
                        break;
                    case 2:
                        oldRarity += (party.equipment[0][3] / 6 + 1) * 15;
                        break;
                    case 3:
                        oldHp += (party.equipment[0][3] / 6 + 1) * 20;
                        break;
                }
                break;
            case 1:
                if (party.equipment[1][0] == 0) {
                    oldAtk = 0;
                    break;
                }
                oldAtk = GameWorld.equipments[party.equipment[1][2]].attackBonus;
                switch (party.equipment[1][3] % 6) {   //附加属性叠加   1.暴击 2.躲避  3.生命值
                    case 1:
                        oldSlot += (party.equipment[1][3] / 6 + 1) * 15;
                        break;
                    case 2:
                        oldRarity += (party.equipment[1][3] / 6 + 1) * 15;
                        break;
                    case 3:
                        oldHp += (party.equipment[1][3] / 6 + 1) * 20;
                        break;
                }
                break;
            case 2:
                if (party.equipment[2][0] == 0) {
                    oldRarity = 0;
                    oldSlot = 0;
                    break;
                }
                oldSlot = GameWorld.equipments[party.equipment[2][2]].slot;
                oldRarity = GameWorld.equipments[party.equipment[2][2]].rarity;
                switch (party.equipment[2][3] % 6) {
                    case 1:
                        oldSlot += (party.equipment[2][3] / 6 + 1) * 15;
                        break;
                    case 2:
                        oldRarity += (party.equipment[2][3] / 6 + 1) * 15;
                        break;
                    case 3:
                        oldHp += (party.equipment[2][3] / 6 + 1) * 20;
                        break;
                }
                break;
        }
        // Differences are new minus old, so a positive value draws the up frame and a zero draws
        // nothing.
        drawStatArrow(x + 112 - 28, y + 112 - 43, newHp - oldHp, 9999);
        drawStatArrow(x + 112 - 28, y + 130 - 48, newAtk - oldAtk, 9999);
        drawStatArrow(x + 210 - 55, y + 112 - 43, newSlot - oldSlot, 9999);
        drawStatArrow(x + 210 - 55, y + 130 - 48, newRarity - oldRarity, 9999);
    }

    /**
     * Draws an up or down arrow at (x - 4, y) that lifts by one pixel on half of every four ticks.
     * The sign of delta picks source column 7 for a gain or 0 for a loss.
     */
    private void drawStatArrow(int x, int y, int delta, int layer) {
        if (delta == 0) {
            return;
        }
        SpriteDrawer.queueImageRegion(223, x - 4, y - (tickCount % 4 < 2 ? 0 : 1),
                delta > 0 ? 7 : 0, 13, 7, 9, 36, (byte) 0, layer);
    }

    /**
     * Draws a bobbing arrow centred on (x, y) for direction dir. Values 1 and 3 use the 10-wide
     * horizontal frame, flipped for 3. Any other value uses the 11-wide vertical frame, transform
     * 0 for 0 and 2 otherwise. The bob moves one pixel toward the arrow's direction.
     */
    public void drawScrollArrow(int x, int y, int dir, int layer) {
        if (dir == 3 || dir == 1) {
            SpriteDrawer.queueImageRegion(215, x + (dir == 3 ? -1 : 1) * (tickCount % 4 < 2 ? 1 : 0) - 5,
                    y + 5, 0, 0, 10, 11, 36, dir == 3 ? (byte) 1 : (byte) 0, layer);
        } else {
            SpriteDrawer.queueImageRegion(215, x - 5, y + (dir == 0 ? -1 : 1) * (tickCount % 4 < 2 ? 1 : 0) + 5,
                    10, 0, 11, 11, 36, dir == 0 ? (byte) 0 : (byte) 2, layer);
        }
    }

    /**
     * Maps the current member's kind and slotMode to an attack kind. slotMode 2 always gives 4 and
     * slotMode 1 gives 3. slotMode 0 gives 0, 2 or 1 for kinds 0, 1 and 2. Anything else gives -1.
     */
    private byte getAttackKind() {
        byte kind = game.players[game.partyIds[game.phase]].kind;
        if (slotMode == 2) {
            return 4;
        }
        switch (kind) {
            case 0:
                switch (slotMode) {
                    case 0:
                        return 0;
                    case 1:
                        return 3;
                }
                break;
            case 1:
                switch (slotMode) {
                    case 0:
                        return 2;
                    case 1:
                        return 3;
                }
                break;
            case 2:
                switch (slotMode) {
                    case 0:
                        return 1;
                    case 1:
                        return 3;
                }
                break;
        }
        return -1;
    }

    /**
     * Lists the recipes in publicTableB whose every part is held in equipList in the amount listed
     * in smallPairs. Each listed row holds the number of times the recipe can be made.
     */
    public void rebuildFirstMatches() {
        buffersA = null;
        for (int recipe = 0; recipe < GameData.publicTableB.length; ++recipe) {
            // craftable starts at 99 as a ceiling and drops to the smallest count / amount among
            // matching stacks. For example, parts needing 2 and 3 against stacks of 7 and 10 give
            // min(3, 3) = 3.
            byte matched = 0;
            byte craftable = 99;
            if (game.equipList != null) {
                for (int part = 0; part < GameData.publicTableB[recipe].length; ++part) {
                    for (int entry = 0; entry < game.equipList.size(); ++entry) {
                        byte[] stack = (byte[]) game.equipList.elementAt(entry);
                        // Each matching stack adds one to matched. A recipe is kept only when that
                        // count equals its number of parts, so with no equipList no recipe with
                        // parts is listed.
                        if (stack[2] == GameData.publicTableB[recipe][part] && stack[0] >= GameData.smallPairs[recipe][part]) {
                            ++matched;
                            if (craftable >= stack[0] / GameData.smallPairs[recipe][part]) {
                                craftable = (byte) (stack[0] / GameData.smallPairs[recipe][part]);
                            }
                        }
                    }
                }
            }
            if (matched == GameData.publicTableB[recipe].length) {
                buffersA = game.appendRow(buffersA, new byte[]{craftable, 0, (byte) recipe});
            }
        }
    }

    /**
     * Same matching as rebuildFirstMatches, but over indexLists with amounts from byteLists. The
     * result goes to attackFlags with a type byte of 1 and a trailing 0.
     */
    public void rebuildSecondMatches() {
        attackFlags = null;
        for (int recipe = 0; recipe < GameData.indexLists.length; ++recipe) {
            byte matched = 0;
            byte craftable = 99;
            if (game.equipList != null) {
                for (int part = 0; part < GameData.indexLists[recipe].length; ++part) {
                    for (int entry = 0; entry < game.equipList.size(); ++entry) {
                        byte[] stack = (byte[]) game.equipList.elementAt(entry);
                        if (stack[2] == GameData.indexLists[recipe][part] && stack[0] >= GameData.byteLists[recipe][part]) {
                            ++matched;
                            if (craftable >= stack[0] / GameData.byteLists[recipe][part]) {
                                craftable = (byte) (stack[0] / GameData.byteLists[recipe][part]);
                            }
                        }
                    }
                }
            }
            if (matched == GameData.indexLists[recipe].length) {
                attackFlags = game.appendRow(attackFlags, new byte[]{craftable, 1, (byte) recipe, 0});
            }
        }
    }

    /**
     * Lists every potionList stack with a non-zero count, in inventory order, recording each one's
     * position in filteredIndexes.
     */
    public void reloadVisibleItems() {
        equipTable = null;
        filteredIndexes = null;
        for (int index = 0; index < game.potionList.size(); ++index) {
            byte[] stack = (byte[]) game.potionList.elementAt(index);
            if (stack[0] != 0) {
                equipTable = game.appendRow(equipTable, stack);
                filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
            }
        }
    }

    /**
     * Sets equipSlots from the current member's kind, then keeps only the potionList stacks whose
     * item level suits slot activeTab. Slot 0 takes levels 0 to 2, slot 1 level 3 and slot 2 level
     * 4. An unlisted kind keeps the previous equipSlots.
     */
    public void filterSlotsByTab() {
        equipTable = null;
        filteredIndexes = null;
        switch (game.players[game.partyIds[game.phase]].kind) {
            case 0:
                equipSlots = new byte[]{0, 3, 4};
                break;
            case 1:
                equipSlots = new byte[]{2, 3, 4};
                break;
            case 2:
                equipSlots = new byte[]{1, 3, 4};
                break;
            default:
                break;
        }
        for (int index = 0; index < game.potionList.size(); ++index) {
            byte[] stack = (byte[]) game.potionList.elementAt(index);
            // Empty stacks are skipped, so equipTable never holds a zero-count row.
            if (stack[0] != 0) {
                if (activeTab == 0 && (game.equipments[stack[2]].level == 0 ||
                        game.equipments[stack[2]].level == 1 || game.equipments[stack[2]].level == 2)) {
                    equipTable = game.appendRow(equipTable, stack);
                    filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
                } else if (activeTab == 1 && game.equipments[stack[2]].level == 3) {
                    equipTable = game.appendRow(equipTable, stack);
                    filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
                } else if (activeTab == 2 && game.equipments[stack[2]].level == 4) {
                    equipTable = game.appendRow(equipTable, stack);
                    filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
                }
            }
        }
    }

    /**
     * Collects itemList stacks with a non-zero count whose item attackBonus is 1, 2 or 3 into
     * skillRows, recording each source position in skillRowIndex. Both arrays stay null when
     * itemList is empty.
     */
    void buildSkillRows() {
        skillRows = null;
        skillRowIndex = null;
        if (game.itemList.size() == 0) {
            return;
        }
        // Both arrays are sized for every itemList entry. Rows past the last match stay all zero,
        // with index -1.
        skillRows = new byte[game.itemList.size()][3];
        skillRowIndex = new byte[game.itemList.size()];
        for (int index = 0; index < skillRowIndex.length; ++index) {
            skillRowIndex[index] = -1;
        }
        for (int index = 0; index < game.itemList.size(); ++index) {
            byte[] stack = (byte[]) game.itemList.elementAt(index);
            if (stack[0] != 0 && (game.items[stack[2]].stat2 == 2 ||
                    game.items[stack[2]].stat2 == 3 ||
                    game.items[stack[2]].stat2 == 1)) {
                for (int row = 0; row < skillRows.length; ++row) {
                    // A zero count marks a free row, and only non-zero stacks are copied. Matches
                    // therefore fill rows in order, and row k lines up with skillRowIndex[k].
                    if (skillRows[row][0] == 0) {
                        // Copies count, byte 1 and item id into the row.
                        skillRows[row][0] = stack[0];
                        skillRows[row][1] = stack[1];
                        skillRows[row][2] = stack[2];
                        break;
                    }
                }
                for (int slot = 0; slot < skillRowIndex.length; ++slot) {
                    if (skillRowIndex[slot] == -1) {
                        skillRowIndex[slot] = (byte) index;
                        break;
                    }
                }
            }
        }
    }
}
