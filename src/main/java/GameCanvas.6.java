/*
 * Drives per-frame drawing for the game on a 320x240 canvas. paint bumps tickCount, flushes
 * RenderQueue and then dispatches on the static screenState to one screen routine. Most routines
 * queue rectangles, strings and image regions through SpriteDrawer with a layer number; the boot
 * screens and the pause text draw on Graphics directly. Cursors, counters, the save-slot index and
 * list selection live in fields that the drawing routines read and update from frame to frame.
 * Timed screens count frameCount and then call keyPressed(48) or setScene to move on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	/**
	 * Uses the MIDP constants: face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8 is
	 * SIZE_SMALL. Its height becomes the row height in drawListDialog and the centering offset in
	 * the skill lists.
	 */
	protected static final Font smallFont = Font.getFont(0, 0, 8);
	public static int fontHeight = smallFont.getHeight();

	protected static final byte STATE_NONE = -2;
	protected static final byte BUTTON_SIZE = 14;
	protected static final byte STATE_STORY = 21;
	protected static final byte HALF_ROW = 25;
	protected static final byte BIG_STEP = 50;
	protected static final byte STATE_SAVE = 67;
	/**
	 * Starts at -2, which paint routes to drawStateScreen's splash case.
	 */
	static byte screenState = STATE_NONE;
	static int frameCount = 0;
	public static int tickCount = 0;
	static PayPoint engine;
	static GameWorld game;
	MusicPlayer helper = new MusicPlayer();
	public static String currentText;
	byte[] filteredIndexes;
	byte[][] grid;
	byte[][] goodsList;
	byte buyCount;
	byte menuPos;                // 当前选择队员
	boolean confirmPending;
	byte selectedItem2;
	byte itemCount;
	boolean active;
	byte saveSlotIndex;
	boolean busy;
	short[][] rainDrops;
	short rainFrame;
	static boolean rainActive = false;
	int x;
	String[] saveNames;
	String currentName;
	static byte menuCursor;
	static int listSelection;
	static String optionLabel;
	static String[] messages;
	static int drawCount2;
	public static boolean busyFlag;
	boolean exitRequested;

	/**
	 * Three 16x16 source rectangles lying side by side at x 0, 16 and 32 of one strip, handed to
	 * every drawPanel and drawPanelStatic call.
	 */
	static byte[][] frameRects = new byte[][]{{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
	static byte saveSlotCount = 2;
	/**
	 * Holds one 4-byte record per save slot. drawSaveMenu reads bytes 0..3 as month, day, hour and
	 * minute, and treats a zero in byte 1 as an empty slot.
	 */
	static byte[][] imageBuffers = new byte[saveSlotCount][4];
	byte equipTab;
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
			SpriteDrawer.drawRect((byte) 1, i, i2, 4, i4, true, 20, i11, i9);
			SpriteDrawer.drawRect((byte) 1, i, i2, 4, i4, false, 20, 13630, i9);
			SpriteDrawer.drawImageRegion(223, i - 3, i2 + ((i5 * (i4 - i10)) / i6), 0, 0, 9, 13, 20, (byte) 0, i9 + 1);
			return;
		}
		SpriteDrawer.drawRect((byte) 1, i, i2, 4, i4, true, 20, i11, i9);
		SpriteDrawer.drawRect((byte) 1, i, i2, 4, i4, false, 20, 13630, i9);
		SpriteDrawer.drawImageRegion(223, i - 3, i2, 0, 0, 9, 13, 20, (byte) 0, i9 + 1);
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
				SpriteDrawer.drawString((byte) 4, GameWorld.skills[shopItem.skillIds[i7]].iconId, i + 14, i2 + 111 + (fontHeight / 2) + ((i7 - ((selectedItem2 / i5) * i5)) * 22), 36, game.canUseSkill(shopItem, GameWorld.skills[shopItem.skillIds[i7]], canUse) ? 0 : 0, i3 + 1);
			}
			// The cursor is image 46 drawn twice, the second copy with flag 1, 35 px to the right.
			SpriteDrawer.drawImageRegion(46, i + 3, i2 + 100 + ((selectedItem2 % i5) * 22), 0, 0, 50, 24, 20, (byte) 0, i3);
			SpriteDrawer.drawImageRegion(46, i + 38, i2 + 100 + ((selectedItem2 % i5) * 22), 0, 0, 50, 24, 20, (byte) 1, i3);
			// The description is cut into 4-character lines here, spaced 20 px apart beside the
			// list.
			String[] splitText = splitText(GameWorld.skills[shopItem.skillIds[selectedItem2]].description, i5);
			for (int i8 = 0; i8 < splitText.length; i8++) {
				SpriteDrawer.drawString((byte) 4, splitText[i8], i + 95, i2 + 111 + (fontHeight / 2) + (i8 * 20), 36, 0, i3);
			}
			return;
		}
		// This branch, taken when GameWorld.loading is set, uses pages of 3 rows, a scroll bar and
		// 9-character description lines below the list.
		itemCount = (byte) shopItem.skillIds.length;
		int i9 = 3;
		int i10 = ((selectedItem2 / i9) * i9) + i9;
		for (int i11 = (selectedItem2 / i9) * i9; i11 < Math.min(shopItem.skillIds.length, i10); i11++) {
			SpriteDrawer.drawString((byte) 4, GameWorld.skills[shopItem.skillIds[i11]].iconId, i + 50, i2 + 45 + (fontHeight / 2) + ((i11 - ((selectedItem2 / i9) * i9)) * 22), 36, game.canUseSkill(shopItem, GameWorld.skills[shopItem.skillIds[i11]], canUse) ? 0 : 16711680, i3 + 1);
		}
		// The maximum is length-1, so the last skill puts the thumb at the bottom. With a single
		// skill the maximum is 0, and drawProgressBar keeps the thumb at the top.
		drawProgressBar(i + 155, i2 + 38, 20, 60, selectedItem2, shopItem.skillIds.length - 1, 10062, 7970047, i3 + 1);
		SpriteDrawer.drawImageRegion(46, i + 15, i2 + 34 + ((selectedItem2 % i9) * 22), 0, 0, 72, 24, 20, (byte) 0, i3);
		SpriteDrawer.drawImageRegion(46, i + 62, i2 + 34 + ((selectedItem2 % i9) * 22), 0, 0, 72, 24, 20, (byte) 1, i3);
		String[] splitText2 = splitText(GameWorld.skills[shopItem.skillIds[selectedItem2]].description, 9);
		for (int i12 = 0; i12 < splitText2.length; i12++) {
			SpriteDrawer.drawString((byte) 4, splitText2[i12], i + 15, i2 + 140 + (fontHeight / 2) + (i12 * 20), 36, 0, i3);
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
		shopItem.bonusHp += game.percentOf(settings.offsets[0], shopItem.baseHp, 0);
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
		SpriteDrawer.drawRect((byte) 1, i, i2, 320, 240, true, 20, 0, i3);
		for (int i6 = 0; i6 < saveSlotCount; i6++) {
			drawPanel((short) 218, frameRects, (i + i4 + 28 + 72) - 15, (i2 + i5 + 30) + (i6 * 80), 150, 70, 15062383, i3, false);
			if (imageBuffers[i6][1] == 0) {
				SpriteDrawer.drawString((byte) 4, "存档" + (i6 + 1) + "： 空", i + i4 + 30 + 12 + 72, i2 + i5 + 62 + (i6 * 80), 36, 0, i3);
			} else {
				int i7 = 33;
				SpriteDrawer.drawString((byte) 4, "存档" + (i6 + 1), Camera.originX + 160, Camera.originY + 30 + 15 + (80 * i6), i7, 0, i3);
				String str = "" + ((int) imageBuffers[i6][0]) + "月" + ((int) imageBuffers[i6][1]) + "日";
				String str2 = "" + ((int) imageBuffers[i6][2]) + "时" + ((int) imageBuffers[i6][3]) + "分";
				SpriteDrawer.drawString((byte) 4, str + str2, i + i4 + 30 + 12 + 72, i2 + i5 + 72 + 10 + (i6 * 80), 36, 0, i3);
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
		SpriteDrawer.drawString((byte) 4, "保存中", i + i4 + 50, i2 + i5 + 14, 33, 16777215, i3);
		int i6 = 10;
		SpriteDrawer.drawRect((byte) 1, i + i4 + i6, (i2 + i5 + 34) - 6, (80 * equipTab) / 8, 3, true, 20, 16711680, i3);
		SpriteDrawer.drawRect((byte) 1, i + i4 + i6, (i2 + i5 + 34) - 6, 80, 3, false, 20, 0, i3);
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
		Camera.setOrigin(0, 0);
		game.drawBanner(0, 0);
		String[] strArr = {"辛苦了", "敬请期待下一部", "感谢使用！"};
		for (int i = 0; i < strArr.length; i++) {
			SpriteDrawer.drawString((byte) 4, strArr[i], 160, 90 + (i * 20), 33, 16777215, 20);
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
					SpriteDrawer.drawString((byte) 4, "加载中", 160, 120, 1 | 32, 16777215, 10);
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
			sArr[0] = (short) GameWorld.randomRange(Camera.originX, Camera.originX + 320);
			short[] sArr2 = rainDrops[i];
			GameWorld world2 = game;
			sArr2[1] = (short) GameWorld.randomRange(Camera.originY, Camera.originY + 240);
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
		SpriteDrawer.drawRect((byte) 1, Camera.originX, Camera.originY, 320, 240, true, 20, 0, 999);
		for (int i2 = 0; i2 < rainDrops.length; i2++) {
			rainDrops[i2][1] = (short) (rainDrops[i2][1] - i);
			// a drop that left the top of the screen respawns below it
			if (rainDrops[i2][1] < Camera.originY - 100) {
				short[] sArr = rainDrops[i2];
				GameWorld world = game;
				sArr[0] = (short) GameWorld.randomRange(Camera.originX, Camera.originX + 320);
				short[] sArr2 = rainDrops[i2];
				GameWorld world2 = game;
				sArr2[1] = (short) GameWorld.randomRange(Camera.originY + 240, (Camera.originY + 480) - 120);
				short[] sArr3 = rainDrops[i2];
				GameWorld world3 = game;
				sArr3[2] = (short) GameWorld.randomRange(20, 100);
			}
			SpriteDrawer.drawRect((byte) 1, rainDrops[i2][0], rainDrops[i2][1], 1, rainDrops[i2][2], true, 20, 5592405, 9999);
		}
		// Animation 164 slides down 20 px per frame until rainFrame 8 (y = origin+160), holds
		// there through frame 40, then falls again: rainFrame 50 gives origin+160+200. At frame 71
		// the counter wraps to 0 and rainActive clears.
		if (rainFrame <= 8) {
			SpriteDrawer.drawAnimation((short) 164, (Camera.originX + 160) - 0, (Camera.originY + (rainFrame * 20)) - 0, GameData.tileLayersA[0], GameData.tileLayersB[0][19], false, 9998);
		} else if (rainFrame <= 40) {
			SpriteDrawer.drawAnimation((short) 164, (Camera.originX + 160) - 0, (Camera.originY + 160) - 0, GameData.tileLayersA[0], GameData.tileLayersB[0][19], false, 9998);
		} else {
			SpriteDrawer.drawAnimation((short) 164, (Camera.originX + 160) - 0, ((Camera.originY + 160) + ((rainFrame - 40) * 20)) - 0, GameData.tileLayersA[0], GameData.tileLayersB[0][19], false, 9998);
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
				drawItemPanel(Camera.originX, Camera.originY, 1);
				break;
			case 4:
				drawSoundSettings(Camera.originX, Camera.originY);
				break;
			case 5:
				drawHelp(Camera.originX, Camera.originY);
				break;
			case 6:
				drawAbout(Camera.originX, Camera.originY);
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
				drawGameOver(Camera.originX, Camera.originY);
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
				drawScrollText(Camera.originX, Camera.originY, 5000);
				break;
			// States 11 and 66 share the save menu, drawn at layer 10.
			case 11:
			case 66:
				drawSaveMenu(Camera.originX, Camera.originY, 10);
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
				drawExitMessage(Camera.originX, Camera.originY);
				break;
			case 21:
				fillBackground(graphics, 0);
				drawReturningScreen(Camera.originX, Camera.originY);
				break;
			case 22:
				game.state.reset();
				game.state.refresh();
				break;
			case 23:
				game.paintScene(graphics);
				updateLoading();
				break;
			case 24:
				game.state.refresh();
				drawScrollText(Camera.originX, Camera.originY, 5000);
				break;
			case 25:
				drawPartyPanel(Camera.originX, Camera.originY, GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
				break;
			case 26:
				drawTabPanel(Camera.originX, Camera.originY, 2);
				break;
			case 27:
				drawDetail(GameWorld.players[GameWorld.partyIds[GameWorld.phase]], Camera.originX, Camera.originY, 1);
				break;
			case 28:
				drawDetailPanel(Camera.originX, Camera.originY, GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
				break;
			case 29:
				drawSelectedPanel(Camera.originX, Camera.originY);
				break;
			case 30:
				drawDiscardConfirm(Camera.originX, Camera.originY, 2);
				break;
			case 31:
				drawTabPanel(Camera.originX, Camera.originY, 2);
				applyAll(Camera.originX, Camera.originY, 10);
				break;
			case 32:
				drawPartyPanel(Camera.originX, Camera.originY, GameWorld.players[GameWorld.partyIds[GameWorld.phase]]);
				break;
			case 33:
				drawMainMenu(Camera.originX, Camera.originY, 1);
				break;
			case 34:
				drawTabPanel(Camera.originX, Camera.originY, 2);
				break;
			case 35:
				drawStackSellPanel(Camera.originX, Camera.originY, 10);
				break;
			case 36:
				drawItemGrid(Camera.originX, Camera.originY, grid, 10);
				break;
			case 37:
				drawShopBuy(Camera.originX, Camera.originY, 10);
				break;
			case 38:
				drawItemGrid(Camera.originX, Camera.originY, goodsList, 10);
				break;
			case 39:
				drawGoodsBuy(Camera.originX, Camera.originY, 10);
				break;
			case 40:
				drawDetail(GameWorld.players[GameWorld.partyIds[GameWorld.phase]], Camera.originX, Camera.originY, 1);
				drawEntry(Camera.originX, Camera.originY, GameWorld.skills[GameWorld.players[GameWorld.partyIds[GameWorld.phase]].skillIds[selectedItem2]], 10);
				break;
			case 41:
				game.state.reset();
				game.state.refresh();
				transitionOut();
				break;
			case 42:
				enterGame();
				break;
			case 44:
				drawIntroScreen(Camera.originX, Camera.originY, 10);
				break;
			case 50:
				drawListDialog(Camera.originX, Camera.originY, 5000);
				break;
			case 63:
				drawIntro(Camera.originX, Camera.originY);
				break;
			case 64:
				if (GameWorld.loading) {
					game.state.refresh();
				} else {
					game.paintScene(graphics);
				}
				drawMenu();
				break;
			case 65:
				drawSettings(Camera.originX, Camera.originY);
				break;
			case 67:
				game.updateFrame();
				game.paintScene(graphics);
				updateGame();
				break;
			case 70:
				engine.paint(graphics, Camera.originX, Camera.originY);
				break;
			case 80:
				showWaiting();
				break;
			case 82:
				drawSellPanel(Camera.originX, Camera.originY, 10);
				break;
			case 83:
				drawCountPanel(Camera.originX, Camera.originY);
				break;
			case 91:
				drawSynthesisPanel(Camera.originX, Camera.originY, 10);
				break;
			case 92:
				drawCombinePanel(Camera.originX, Camera.originY, 10);
				break;
			case 93:
				drawOverlayPanel(Camera.originX, Camera.originY, 500);
				game.paintScene(graphics);
				break;
			case 94:
				drawSynthesisAddPanel(Camera.originX, Camera.originY, 10);
				break;
			case 95:
				drawItemDetail(Camera.originX, Camera.originY, 10);
				break;
			case 96:
				drawRefinePanel(Camera.originX, Camera.originY, 10);
				break;
			case 97:
				drawPlaceholder(Camera.originX, Camera.originY, BattleScreen.victoryFlag, 600);
				game.paintScene(graphics);
				break;
			case 98:
				drawPurchaseDialog(Camera.originX, Camera.originY);
				break;
			case 115:
				drawItemPage(graphics, Camera.originX, Camera.originY);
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
		SpriteDrawer.drawString((byte) 4, "游戏失败", i + 160, i2 + i4 + 12 + 3, 33, 0, 2);
		int i5 = 33;
		SpriteDrawer.drawString((byte) 4, "按任意键回主菜单", i + 160, (i2 + 240) - 30, i5, tickCount % 3 == 0 ? 16777215 : 12301493, 2);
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
			Camera.originX = screen.clampX(npcArr[GameWorld.currentNpcIndex].pixelX + 8);
			GameWorld world4 = game;
			Camera screen2 = GameWorld.screen;
			GameWorld world5 = game;
			GridSprite[] npcArr2 = GameWorld.npcs;
			GameWorld world6 = game;
			Camera.originY = screen2.clampY(npcArr2[GameWorld.currentNpcIndex].pixelY - 8);
		} else {
			Camera.setOrigin(0, 0);
			// At script step 1 a random entry of saveNames becomes currentName, and no text is
			// drawn that frame. Every other step prints currentName wrapped at 14 characters.
			if (game.scriptStep != 1) {
				String[] splitText = splitText(currentName, 14);
				for (int i = 0; i < splitText.length; i++) {
					SpriteDrawer.drawString((byte) 4, splitText[i], 160, 30 + (i * 20), 33, 16775337, 3);
				}
			} else {
				String[] strArr = saveNames;
				GameWorld world = game;
				String str = strArr[GameWorld.randomUpTo(this.saveNames.length - 1)];
				currentName = str;
			}
			SpriteDrawer.drawImage(48, 72, 180, 36, (byte) 0, 3);
			SpriteDrawer.drawImageRegion(146, 98, 200, 0, 0, 124, 22, 20, (byte) 0, 3);
			// The bar's source width is scriptStep*76/40: step 20 shows 38 px and step 40 shows
			// the full 76 px.
			SpriteDrawer.drawImageRegion(146, 122, 208, 24, 28, (game.scriptStep * 76) / 40, 10, 20, (byte) 0, 4);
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
			SpriteDrawer.drawString((byte) 4, str.substring(i, min), x, y + (i2 * 22), anchor, color, layer);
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
		SpriteDrawer.drawRect((byte) 1, left + 16, top + 2 + (listSelection * fontHeight) + 10, width - 32, fontHeight, true, 20, 150095, layer);
		for (int i5 = 0; i5 < messages.length; i5++) {
			// The selected line gets its own text color on top of the highlight bar.
			int i7 = i5 == listSelection ? 16760832 : 0;
			SpriteDrawer.drawString((byte) 4, messages[i5], left + (width / 2), (top + 2 + (fontHeight / 2)) + (i5 * fontHeight) + 10, 33, i7, layer);
		}
		// optionLabel must be non-null. Only the literal text "null" suppresses the footer, which
		// otherwise wraps the label at 18 characters starting 54 px above the bottom edge.
		if (!optionLabel.equals("null")) {
			drawTopBar(x, y + 240, layer);
			drawWrappedText(optionLabel, x + 10, (y + 240 - 54) + (fontHeight / 2), 16777104, layer, 18, 36);
		}
	}
}
