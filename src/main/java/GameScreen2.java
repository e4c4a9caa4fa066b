/*
 * Drives a full-screen 360×360 MIDP canvas that acts as the game's screen controller. A single
 * instance registers itself in the static instance field and creates the shared GameData, and a
 * byte state together with the previous idleState selects which screen is showing. setState
 * switches screens and zeroes the shared counters cursor2, sceneCounter and frameOffset, so each
 * drawing method that adds one to cursor2 per call uses it as a frame timer starting from zero.
 * The drawing helpers render through Render at offsets from GameMap.viewportX and viewportY: a
 * wait screen, scrolling story text, a sound prompt, an opening cutscene, a grid panel and an exit
 * message that quits the MIDlet after a few frames.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends Canvas {

	public static byte flag = 0;

	/**
	 * Logical screen size; the drawing methods below use the literal 360, and its half 180 for
	 * centring, rather than these constants.
	 */
	public static final int screenWidth = 360;
	public static final int screenHeight = 360;
	public static final int halfWidth = 240;
	public static final int halfHeight = 320;

	/**
	 * Face 0 and style 0 are MIDP's FACE_SYSTEM and STYLE_PLAIN, and size 8 is SIZE_SMALL.
	 */
	protected static final Font smallFont = Font.getFont(0, 0, 8);

	/** Font is PLAIN, size MEDIUM. */
	protected static final Font plainFont = Font.getFont(0, 0, 0);

	/** Font is PLAIN, size LARGE. */
	protected static final Font largeFont = Font.getFont(0, 0, 16);

	/**
	 * Reaches the static smallFont through a null-typed expression; static member access never
	 * dereferences the reference, so this cannot throw a NullPointerException.
	 */
	public static int fontHeight = ((GameScreen2)null).smallFont.getHeight();

	// 按键码
	public static final int KEY_LEFT_SOFT = -1;

	/**
	 * Soft and navigation keys arrive as negative, device-specific codes, unlike the digit keys
	 * below.
	 */
	public static final int KEY_RIGHT_SOFT = -2;

	public static final int KEY_UP_NAV = -3;

	public static final int KEY_DOWN_NAV = -4;

	public static final int KEY_LEFT_NAV = -6;

	public static final int KEY_RIGHT_NAV = -7;

	public static final int KEY_FIRE = -5;
	
	public static final int KEY_MENU = -11;

	// 数字按键码
	public static final byte KEY_0 = '0';

	/**
	 * Digit, star and pound constants equal their characters' code values, which is what MIDP's
	 * Canvas key codes use, so they compare directly with key event codes.
	 */
	public static final byte KEY_1 = '1';

	public static final byte KEY_2 = '2';

	public static final byte KEY_3 = '3';

	public static final byte KEY_4 = '4';

	public static final byte KEY_5 = '5';

	public static final byte KEY_6 = '6';

	public static final byte KEY_7 = '7';

	public static final byte KEY_8 = '8';

	public static final byte KEY_9 = '9';

	public static final byte KEY_STAR = '*';

	public static final byte KEY_POUND = '#';

	// 状态代码
	protected static final byte code_neg3 = -3;
	/**
	 * code_neg2 is the value that both state and idleState start with.
	 */
	protected static final byte code_neg2 = -2;
	protected static final byte code_neg1 = -1;
	protected static final byte code0 = 0;
	protected static final byte code1 = 1;
	protected static final byte MODE_WEAPON = 2;
	protected static final byte code3 = 3;
	protected static final byte code4 = 4;
	protected static final byte ROW_TOP = 5;
	protected static final byte code6 = 6;
	protected static final byte code7 = 7;
	protected static final byte code8 = 8;
	protected static final byte code9 = 9;
	protected static final byte code10 = 10;
	protected static final byte code11 = 11;
	protected static final byte code12 = 12;
	protected static final byte MODE_ARMOR = 14;
	protected static final byte code15 = 15;
	protected static final byte code16 = 16;
	protected static final byte code18 = 18;
	protected static final byte code19 = 19;
	protected static final byte codeNeg20 = -20;
	protected static final byte COL_LEFT = 21;
	protected static final byte code22 = 22;
	protected static final byte code23 = 23;
	protected static final byte code24 = 24;
	protected static final byte COL_MID = 25;
	protected static final byte code26 = 26;
	protected static final byte code27 = 27;
	protected static final byte COL_RIGHT = 50;
	protected static final byte code28 = 28;
	protected static final byte code29 = 29;
	protected static final byte code30 = 30;
	protected static final byte code31 = 31;
	protected static final byte code32 = 32;
	protected static final byte code33 = 33;
	protected static final byte code34 = 34;
	protected static final byte LINE_SPACING = 35;
	protected static final byte code91 = 91;
	protected static final byte code92 = 92;
	protected static final byte code93 = 93;
	protected static final byte code97 = 97;
	protected static final byte code94 = 94;
	protected static final byte SLOT_WIDTH = 95;
	protected static final byte code96 = 96;
	protected static final byte code44 = 44;
	protected static final byte code36 = 36;
	protected static final byte code37 = 37;
	protected static final byte code38 = 38;
	protected static final byte code39 = 39;
	protected static final byte SLOT_HEIGHT = 40;
	protected static final byte TAB_SPECIAL = 41;
	protected static final byte code42 = 42;
	protected static final byte code65 = 65;
	protected static final byte code70 = 70;
	protected static final byte code63 = 63;
	protected static final byte code64 = 64;
	protected static final byte code66 = 66;
	protected static final byte code67 = 67;
	protected static final byte code80 = 80;
	protected static final byte code81 = 81;
	protected static final byte code82 = 82;
	protected static final byte code83 = 83;
	protected static final byte code90 = 90;

	/**
	 * setState copies this value into idleState before overwriting it, so after a switch idleState
	 * holds the screen that was showing before.
	 */
	static byte state = GameScreen2.code_neg2; // 游戏状态
	static byte idleState = GameScreen2.code_neg2; // 上一游戏状态
	
	/**
	 * Per-screen frame counter zeroed by setState. showWait, drawIntroCredits and drawExitMessage
	 * add one per call and use it as a timer; drawIntroCredits also uses it as the scroll
	 * position, and drawCutscene uses it as an index into its frame table.
	 */
	static int cursor2 = 0;

	static int sceneCounter = 0;

	static int menuIndex =0;

	public static int animTick = 0;

	static Scene configRef;

	static GameData game; /* 游戏全局数据 */

	static GameScreen2 instance; /* 本类的单一实例 */

	Menu menu = new Menu();

	int touchX = 0;
	int touchY = 0;

	byte currentScene;
	public static String introText;
	 /**
	  * Two of these RGB values, 7167292 and 11901795, are also the colours drawIntroCredits gives
	  * to story lines as they fade in and out.
	  */
	 int[] colorPalette 
	 = { 7167292, 16763478, 16763478, 11901795 };

	int textColor = 0;

	/**
	 * drawCutscene advances this by one per call until it reaches 30; setState does not reset it.
	 */
	int cutsceneStep = 0;

	int selectedItem = 0;

	boolean soundPrompted = false;

	byte currentTab = 0;

	byte mapRow;

	byte mapCol;

	byte equipIndex;
	byte listSize;

	byte dialogState = 0;

	boolean confirmed;
	boolean isLoaded;

	byte[][] equipRows;
	byte[][] equips;

	byte[] byteData;

	byte[][] animTable;
	byte[] slotTypes = new byte[3];

	byte[][] actorTable;

	 byte[] bagIndices;
	byte cursor;
	byte itemCount2;
	byte actionFlag;
	byte tabIndex;

	 static int scalePercent = 100;
	byte currentType;

	byte subType;

	boolean initialized = false;

	byte[][] buyList;

	byte[][] archiveBuffer;

	byte[][] effectTable;

	byte buyCount;
	byte cooldown;
	byte hpValue;
	byte columnIndex;
	byte attackPower;
	boolean autoBattle;
	byte defense;
	byte experience;
	boolean clicked;
	byte archiveIndex;
	boolean isMuted;
	int scoreValue;

	short[][] charGrid;
	public final byte optionFlagP;
	public final byte optionFlagO;
	public final byte optionFlagX;
	
	short selectedOption;

	static boolean isActive = false;

	int hoverIndex; 
	byte posY;
	 String[] items;
	
	String statusText;
	
	static byte pendingMode;

	static String header;
	static boolean saveLoaded = false;
	static int apIndex;
	
	static String footer;

	 static String[] menuItems;
	static boolean apFlag;

	public static final int MAX_LEVEL = 7;
	static String[] battleNames;

	static char[] glyphBuffer;

	static final byte code14 = 14;

	static final byte typeSmall = 2;

	static int firstLine;

	static int lastLine;
	
	static int battleTurn; 

	static int animTick2;

	static int dialogIndex = 0;

	static int bonusValue;

	static boolean apOk;

	static byte HOLD_FRAMES = 16;

	static byte baseColor;

	// 开发商信息
	private static final String[] developerInfo = { "开发商：", "示例软件开发", "工作室",
			"发行商:示例发行", "客服电话:", "000-00000000", "00000000000", "客服邮箱:", "support@",
			"publisher.example", };

	// 故事背景与操作介绍
	private static final String[] storyLines =
	 {"[故事背景]", "  上古时期，神州大地灵", "气充裕，凡人修行成仙", "易如反掌。天地昊天畏", "惧人类修仙的天赋，遂",
			"封闭人间灵气。然而人", "类又发明炼丹升仙，天", "下妖兽草木无所不炼，", "再次开启升仙之门。", "", "",

		"[操作介绍]", "方向上键：", "-控制角色或光标上移", "方向下键：", "-控制角色或光标下移",
			"方向左键：", "-控制角色或光标左移", "方向右键：", "-控制角色或光标右移", "确定键：",
			"-角色对话或确定选择", "不遇敌图标：", "-开启/关闭不遇敌", "点击菜单图标：", "-角色属性菜单",
			"点击返回图标：", "-返回或取消选择", "点击任务图标：", "-任务快捷键", "战斗中点击B键",
			"-开启自动战斗" };

	int[] itemIndexes;
	
	private int lastKey;

	int itemsPerPage;

	static final int codeSeparatorA = 91;

	static final int codeSeparatorB = 92;

	static boolean isBusy;

	boolean optionOne;

	boolean optionTwo;

	public static boolean exitRequested = false;

	int actionX;

	int actionY;

	public static byte actionType = 0;

	public static String[] gameTitles;

	static final byte defaultFontSize = 15;

	public static boolean busy;

	static int spawnCount;

	boolean hasExit;

	byte exitCode;

	int exitValue;

	/**
	 * Passed to drawNinePatchStatic by drawGrid; the first value of the three entries steps 0, 16,
	 * 32, while the other values stay the same.
	 */
	static byte[][] panelRects = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, {32, 0, 16, 16 }, };

	 static int frameOffset;

	/**
	 * Assignment shares the array held in GameData.defaultBytes rather than copying it, so changes
	 * through either name are seen by both.
	 */
	static byte[] currentList = GameData.defaultBytes;

	static short pixelMask;
	int listIndex;

	int scrollOffset;

	/**
	 * Both rows start as null, so each needs its own char array before it is indexed.
	 */
	static char[][] textBuffers = new char[2][];

	static RecordStore recordStore;

	 static byte ARCHIVE_COUNT = 2;
	/**
	 * ARCHIVE_COUNT is read only while the class initialises, so changing it afterwards does not
	 * resize these three arrays. archiveDates rows hold four bytes each, while the rows of the
	 * other two arrays stay null until they are assigned.
	 */
	static byte[][] archiveDates = new byte[ARCHIVE_COUNT][4];
	static byte[][] archiveUnits = new byte[ARCHIVE_COUNT][];
	static byte[][] archiveCounts = new byte[ARCHIVE_COUNT][];

	Calendar calendar;
	byte calendarField;
	
	static int tickCounter = 0;

	static byte[] randomBuffer = new byte[20];

	protected static final byte code99 = 99;
	protected static final byte code98 = 98;

	static byte archiveMode = 2;
	byte maxSaveSlots;
	
	static byte currentSlot;
	
	int[] costs;

	protected static final byte code115 = 115;

	String[] tabNames;
	String[] descriptions;

	byte difficulty;

	short[] iconIds;
	
	int phase;

	boolean dirty;
	
	int lifeCount;
	
	short[][] hitAreas;

	/**
	 * Fills the per-instance tables and switches the canvas to full-screen mode so the whole area
	 * can be drawn. It then publishes itself as instance and creates a new GameData; because game
	 * is static, constructing a second screen replaces the shared data.
	 */
	public GameScreen2() {
		optionFlagP = 0;
		optionFlagO = 1;
		optionFlagX = 2;
		selectedOption = 0;
		posY = 0;
		items = new String[] { "随时保存游戏，是个很不错的习惯",
				"购买商城中的功能可以帮您更好的驰骋游戏",
				"只有在战斗中才能买恢复道具，非战斗时只能通过炼药才能获得",
				"装备精炼可以获得特殊属性",
				"精炼时，同属性可以获得三次加成，但不同属性会覆盖已有属性",
				"材料携带上限是99",
				"战斗中玩家等级高于敌人5级不获得经验" };
		itemIndexes = new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2,
				0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0 };
		itemsPerPage = 9;
		optionOne = false;
		optionTwo = false;
		hasExit = false;
		exitValue = 0;
		listIndex = 0;
		scrollOffset = 0;
		maxSaveSlots = 3;
		costs = new int[] { 5, 6, 4 };
		// tabNames, descriptions and iconIds are parallel four-entry arrays that are matched by
		// index.
		tabNames = new String[] { "名剑风流", "篮球高手-大灌篮", "武状元苏乞儿", "拳王2009-南拳北腿" };
		descriptions = new String[] { "为情堕入魔道,八字真言无人能解",
				"大灌篮，给您球场上从未有过的体验！",
				"爆笑喜剧，梦幻人生尽在风流苏乞儿",
				"豪情万丈，南北功夫尽在雷霆之间" };
		iconIds = new short[] { 151, 152, 153, 154 };
		phase = 0;
		dirty = false;
		lifeCount = 0;
		hitAreas = new short[][] { { 1, 330, 35, 30 }, { 325, 330, 35, 30 }, { 60, 322, 15, 15 },
				{ 285, 322, 15, 15 }, { 168, 256, 40, 40 }, { 50, 330, 37, 30 }, { 137, 330, 37, 30 },
				{ 174, 330, 37, 30 }, { 124, 330, 37, 30 }, { 148, 315, 67, 21 }, { 1, 303, 40, 20 },
				{ 207, 301, 40, 20 }, { 35, 245, 20, 10 }, { 170, 245, 20, 10 } };
		((Canvas)this).setFullScreenMode(true);
		instance = this;

		game = new GameData();
		
	}


	/**
	 * Shows the wait text for two calls and then returns to currentScene. Call one draws and sets
	 * cursor2 to 1. Call two draws, calls Render.reset with an empty array and sets cursor2 to 2,
	 * which triggers setState and zeroes cursor2 again. The text is always drawn before the reset
	 * in the same call.
	 */
	void showWait()
	{
		game.prepare(0, 10);
		// Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, the anchor drawSoundPrompt spells out,
		// so the text sits centred just above the screen midpoint.
		Render.drawText((byte)4, "请稍后", GameMap.viewportX+180, GameMap.viewportY+180, 33, 0xffffff , 10);
		if(cursor2==1)
		{
			Render.reset(new int[] { });
		}
		cursor2++;
		if (cursor2 >= 2) {
			setState(currentScene);
		}
	}

	// 切换游戏状态
	public static void setState(byte newState) {
		// Zeroing the timers here lets every screen count its frames from zero, and clearing
		// exitRequested keeps an earlier exit request from carrying into the next screen.
		cursor2 = 0; /*tick  */
		sceneCounter = 0;

		// The old state has to be saved before it is overwritten, or idleState would just equal
		// the new state.
		idleState = state; /* 当前状态作为上一状态 */
		state = newState; /* 进入新状态 */
		exitRequested = false;
		frameOffset = 0;
	}

	/**
	 * Draws a full-screen rectangle and frames a panel at offset (60, 20) with size arguments 240
	 * and 300. It then tiles image 214 in four columns of eight. The loop variable row sets x as
	 * 80 + row*40, plus 40 more once row exceeds 1, giving x offsets 80, 120, 200 and 240, and col
	 * sets y as 25 + col*35. The frame argument row % 2 alternates the columns between two frames.
	 */
	public void drawGrid() {
		int offsetX = 60;
		int offsetY = 20;
		Render.drawRect((byte) 1, GameMap.viewportX, GameMap.viewportY, 360, 360, true, 20, 0, 0);
		drawNinePatchStatic(
				
				(short) 217, panelRects, GameMap.viewportX + offsetX,
				GameMap.viewportY + offsetY, 240, 300, 0, 0, false);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 8; col++) {
				Render.drawImage(214, GameMap.viewportX + offsetX + 20
						+ row * 40 + (row > 1 ? 40 : 0), GameMap.viewportY
						+ offsetY + 5 + col * 35, 20, (byte) (row % 2) , 0);
			}
		}
	}

	// 滚动显示剧情文字
	private void drawIntroCredits(int x, int y) {

		// Scrolls introText upward by 2 pixels per call from just below the screen bottom, on
		// 22-pixel line spacing. When cursor2 reaches textHalf it ends story mode and switches to
		// state 7; the skip label is still drawn on that last call. For example, 20 lines give
		// textHalf = (20*19 + 380) / 2 = 380.
		Render.drawRect((byte) 1, x, y, 360, 360, true, 20, 0, 0);
		Render.drawRect((byte) 1, x, y, 360, 30, true, 20, 0, 10);
		Render.drawRect((byte) 1, x, y + 360 - 30, 360, 30, true, 20, 0, 10);

		int textHalf = (((splitText(introText, 11)).length * 19 + 360 + 20) / 2);
		for (int line = 0; line < ((splitText(introText, 11)).length); line++) {
			// Each line's colour is timed on cursor2 - line*10, so every line runs 10 frames
			// behind the one above it. The colour is 3616542 below 40, 7167292 from 40 to 49,
			// 11901795 from 50 to 149, and 7167292 again after that.
			if (cursor2 - line * 10 < 40) {
				textColor = 3616542;
			} else if (cursor2 - line * 10 >= 40 && cursor2 - line * 10 < 50) {
				textColor = 7167292;
			} else if (cursor2 - line * 10 >= 50 && cursor2 - line * 10 < 150) {
				textColor = 11901795;
			} else {
				textColor = 7167292;
			}

			Render.drawText((byte) 4, splitText(introText, 11)[line], GameMap.viewportX + 180, GameMap.viewportY + 360 + 22
					+ line * 22 - cursor2 * 2, 33, textColor, 2);
		}

		cursor2++;
		if (cursor2 >= textHalf) {
			GameMap.storyMode = false;
			setState((byte) 7);
		}
		// Anchor 36 is BOTTOM | LEFT, which pins the label to the bottom-left corner.
		Render.drawText((byte) 4, "跳过", x + 12, y + 360 - 10 + fontHeight/2, 36, 0xffffff,
				20);
	}

	// 询问是否打开声音
	private void drawSoundPrompt(Graphics graphics) {
		// Only draws: it clears to colour 0, centres the question and labels both soft keys,
		// reading no keys and changing no state.
		fillScreen(graphics, 0);
		String[] message = { "要打开声音吗？" };
		Render.drawText((byte) 4, message[0], GameMap.viewportX + 180, GameMap.viewportY + 180,
				 Graphics.BOTTOM | Graphics.HCENTER , 0xffffff, 50);
		drawSoftKeys("确定", "取消");
	}

	/** 画矩形（带边框） */
	public void drawBox(int x, int y, int w, int h, 
			int color) {
		// The two calls draw the same rectangle, differing only in the boolean flag and the value
		// before the colour (4985856, then 0); the caller's colour is the last argument of both.
		Render.drawRect((byte) 1, x, y + h / 2, w, h, true, 36,
				4985856, color);
		Render.drawRect((byte) 1, x, y + h / 2, w, h, false, 36,
				0, color);
	}


	
	/**
	 * Redraws background images 207 and 160 on every call, then places images 158 and 159
	 * according to cutsceneStep. Steps 0 to 2 show only the background. From step 3, image 158
	 * moves left through x offsets 260, 160 and 110, then stays at 85 from step 6. Image 159 moves
	 * right through -73, 7, 67 and 107, then stays at 146 from step 7.
	 */
	private void drawCutscene(Graphics graphics) {

		byte[] frameIndexes = { 0,1,2,3,4,5,6,7 };

		if (cutsceneStep >= 0) {
			GameMap.fillBackground(0, 0);
			Render.drawImage(207, GameMap.viewportX, GameMap.viewportY, 20, (byte) 0, 9999);
			Render.drawImage(160, GameMap.viewportX, GameMap.viewportY, 20, (byte) 0, 0);
		}
		if (cutsceneStep > 2 && cutsceneStep < 4) {
			Render.drawImage(158, GameMap.viewportX + 200+60, GameMap.viewportY + 169, 20, (byte) 0, 9999);
			Render.drawImage(159, GameMap.viewportX -133+60, GameMap.viewportY + 238, 20, (byte) 0, 9999);
		}
		if (cutsceneStep > 3 && cutsceneStep < 5) {
			Render.drawImage(158, GameMap.viewportX + 100+60, GameMap.viewportY + 169, 20, (byte) 0, 9999);
			Render.drawImage(159, GameMap.viewportX -53+60, GameMap.viewportY + 238, 20, (byte) 0, 9999);
		}
		if (cutsceneStep > 4 && cutsceneStep < 6) {
			Render.drawImage(158, GameMap.viewportX + 50+60, GameMap.viewportY + 169, 20, (byte) 0, 9999);
			Render.drawImage(159, GameMap.viewportX + 7+60, GameMap.viewportY + 238, 20, (byte) 0, 9999);
		}
		if (cutsceneStep > 5 && cutsceneStep < 7) {
			
			Render.drawImage(159, GameMap.viewportX + 47+60, GameMap.viewportY + 238, 20, (byte) 0, 9999);
		}
		if (cutsceneStep >= 6) {
			
			Render.drawImage(158, GameMap.viewportX + 25+60, GameMap.viewportY + 169, 20, (byte) 0, 9999);
		}
		if (cutsceneStep >= 7) {
			Render.drawImage(159, GameMap.viewportX + 86+60, GameMap.viewportY + 238, 20, (byte) 0, 9999);
		}
		
		if (cutsceneStep > 20) {
			// Entries in frameIndexes equal their indexes, so frame n is taken at source x n*19.
			// cursor2 picks the frame, and this method reads it without advancing it.
			Render.drawRegion(149, 129, 330, 0, frameIndexes[cursor2] * 19, 102,
					19, 36, (byte) 0, 10);
		}
		// The cap of 30 keeps every step test above in its final layout and stops the counter
		// growing while the cutscene stays on screen.
		if (cutsceneStep<30) {
			cutsceneStep++;
		}
	}


	/**
	 * Draws the grid panel with the leaving-game message centred on it, then calls GameMIDlet.quit
	 * once cursor2 passes 10, which happens on the eleventh call after setState zeroed the
	 * counter.
	 */
	private void drawExitMessage(int x, int y) {
		
		drawGrid();
		Render.drawText((byte) 4, "正在退出游戏", x + 110+70, y + 168+12,
				33, 0xffffff, 2);
		cursor2++;
		if (cursor2 > 10) {
			GameMIDlet.quit();
		}
	}

	private void onTick() {
	}

	/**
	 * Linear scan that returns true at the first row whose byte at index 2 equals id; a null table
	 * returns false. Every row must be non-null and hold at least three bytes. The byte is
	 * sign-extended before the comparison, so an id of 200 never matches, while -56 matches a
	 * stored 200.
	 */
	public boolean containsId(int id, byte[][] table) {
		if (table == null) {
			return false;
		}
		for (int i = 0; i < table.length; i++) {
			if (table[i][2] == id) {
				return true;
			}
		}
		return false;
	}

}
