/*
 * A MIDP Canvas that runs the game screen as a byte-coded state machine and saves game data to a
 * record store. Key releases reach the game only in state 7, showNotify parks any other positive
 * state in exitCode and switches to 9, and popup menus slide in and out over 16 frames before
 * handing control back to state 7 or 22. Drawing goes through Painter, whose queued entries are
 * sorted by key before they are painted. One record store, "sg_dmz", holds save slots at record
 * ids 1 and 2 and settings at record id 3; each access opens it first and closes it afterwards.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen2 extends Canvas {

	/**
	 * Used to offset scrolling text vertically and to space the lines of characters in the
	 * settings panel.
	 */
	public static int
		fontHeight =smallFont.getHeight();
	
	

	protected static final byte COL_LEFT = 14;
	protected static final byte COL_MID = 25;
	protected static final byte COL_RIGHT = 50;

	// program state
	static byte state = -2;
	/**
	 * Per-state frame counter; drawReturnMenu and stepMapLoading increment it every call and do
	 * their one-time work when it equals 1.
	 */
	static int cursor2 = 0;
	
	/**
	 * drawScrollingText advances the marquee only on ticks where animTick % speed == 0.
	 */
	public static int animTick = 0;
	

	static GameData game;
	Menu menu = new Menu();
	boolean isMuted;
	String statusText;
	static boolean isBusy;
	boolean optionOne, optionTwo;

	public static boolean exitRequested = false;
	int actionX, actionY;	
	/**
	 * Popup slide frame, 0 to 15; it indexes the offset table in drawMenu.
	 */
	public static byte actionType = 0;
	/**
	 * When null, drawMenu draws nothing.
	 */
	public static String[] gameTitles;
	/**
	 * Set by setMenuItems and cleared by drawMenu when the slide reaches frame 15.
	 */
	public static boolean busy;
	static int spawnCount;


	/**
	 * State that showNotify replaced with state 9.
	 */
	byte exitCode;
	/**
	 * Marquee position carried between scrollText calls, so each instance runs one marquee.
	 */
	int exitValue;
	/**
	 * Source rectangles {x, y, w, h}: corner, vertical edge, horizontal edge; the nine-patch code
	 * takes the piece size from the corner entry.
	 */
	static byte[][] panelRects = {
		{ 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 }
	};
	/**
	 * Zero or non-zero picks which of the two tab layouts drawSettingsPanel puts in front.
	 */
	static int frameOffset;

	/**
	 * Ids into ItemTable.names for the settings list.
	 */
	static byte[] currentList = GameData.partyIds;
	/**
	 * listIndex is the highlighted row; scrollOffset is the first of at most three visible rows.
	 */
	int listIndex, scrollOffset;

	// characters shown in the settings panel
	static char[][] textBuffers = new char[2][];


	static RecordStore recordStore;
	static byte[][] archiveDates = new byte[ARCHIVE_COUNT][4]; // month, day, hour, minute per save slot
	static byte[][] archiveUnits   = new byte[ARCHIVE_COUNT][]; // hero ids per save slot
	static byte[][] archiveCounts = new byte[ARCHIVE_COUNT][]; // hero levels per save slot

	/**
	 * Taken fresh on each updateSave call and read by storeSlot.
	 */
	Calendar calendar;
	/**
	 * Step number of updateSave: advanced by one per call, reset to 0 when the write fails.
	 */
	byte calendarField;
	/**
	 * Written as the first byte of settings record 3.
	 */
	static byte menuCount = 2;



	/**
	 * Releasing any key clears the held-action flags before state 7 forwards the key to the game.
	 */
	public void keyReleased(int key) {
		isBusy = false;
		optionOne = false;
		optionTwo = false;
		exitRequested = false;

		switch (state) {
		case 7:
			game.handleKey(key);
			break;
		}

	}

	/**
	 * Panel top-left is (x+70, y+148), 220x70. The state changes to 2 once the pre-incremented
	 * cursor2 exceeds 10, so on the 11th call when it starts at 0.
	 */
	private void drawReturnMenu(int x, int y) {
		int dx = 110;
		int dy = 168;
		drawNinePatch((short) 216, panelRects,
			x + dx-20-20, y + dy-20, 220, 70, 0xE5D56F,
			1, false);

		Painter.drawText((byte) 4,"正在返回主界面", x+dx+70, y+dy+15, 33, 0, 2);

		if (cursor2 == 1) Painter.flush(new int[0]);
		if (++cursor2 > 10) setState((byte) 2);
	}

	/**
	 * Shows a popup without changing state; busy stays true until the slide finishes.
	 */
	public static void setMenuItems(String[] titles) {
		actionType = 0;
		gameTitles = titles;
		busy = true;
	}
	/**
	 * 设置菜单项并进入菜单状态。
	 * @param titles
	 */
	public static void openMenu(String[] titles) {
		actionType = 0;
		gameTitles = titles;
		// In state 64 drawMenu holds the popup at frame 4, and after it slides out it leaves for
		// state 22 in battle, else 7.
		setState((byte) 64);
	}

	// steps the map loading; switches to state 7 once loading is done
	void stepMapLoading() {
		// The hero stays frozen on every step while loading runs.
		game.sprites[game.selectedHero].frozen = true;
		if (cursor2 >= 0 && isReady()) {
			setState((byte) 7);
			if (game.viewport.mapId != 23) {
				if (game.viewport.mapId == 35) {}
			}
		}
		// Loading happens once, on the call where cursor2 is 1; the view origin comes from the
		// hero position shifted by +8 in x and -8 in y.
		if (cursor2 == 1) {
			GameData.loadMap(actionX, actionY, 0, true);
			game.prepareMap();
			Viewport.viewX = game.viewport.computeViewX(game.sprites[game.selectedHero].x + 8);
			Viewport.viewY = game.viewport.computeViewY(game.sprites[game.selectedHero].y - 8);
		}
		cursor2++;
	}

	/**
	 * 绘制弹出菜单
	 */
	public void drawMenu() {
		if (gameTitles == null) return;
		int i;
		// Height is 10 px plus 20 per title; with 3 titles h = 70, so the bar top is 180 - 35 =
		// 145 plus viewY.
		int h = 10 + 20*gameTitles.length;
		
		// Horizontal slide offsets per frame: frames 0–2 enter from 180, 90, 45; frames 3–11 rest
		// at 0; frames 12–14 leave through -45, -90, -180. Math.min makes frame 15 use -360.
		int[] tick = { 
			180, 90, 45, 0, 0, 0, 0, 0,
			0, 0, 0, 0, -45, -90, -180, -360
		};
		drawScrollBar(tick[Math.min(actionType, 15)] + Viewport.viewX, 180 - h/2 + Viewport.viewY,
				h, 9999);
		for (i = 0 ; i < gameTitles.length ; ++i) {
			Painter.drawText((byte) 4, gameTitles[i], 180 + tick[Math.min(actionType, 15)] + Viewport.viewX, 180 - h/2 + 18 + i*20 + Viewport.viewY, 33, 0, 0xFFFFFF, 9999);
		}
		// In state 64 the counter stops at 4, so the menu stays open; in other states it runs
		// through to 15 and closes by itself.
		if (state == 64) {
			if (actionType < 4 || actionType > 4) ++actionType;
		} else ++actionType;
		// At frame 15 the slide resets and busy clears, so the same titles can slide in again.
		if (actionType >= 15) {
			actionType = 0;
			busy = false;
			if (state == 64) {
				setState(game.inBattle? (byte)22:(byte)7);
			}
		}
	}


	/**
	 * Draws the queue in key order, records how many entries were drawn in spawnCount, then
	 * empties the queue for the next frame.
	 */
	private void paintQueued(Graphics g) {
		sortDrawQueue();

		spawnCount = Painter.queueSize;

		for (int i = 0; i < Painter.queueSize; ++i)
			Painter.drawEntry(g, Painter.drawQueue[i]);

		Painter.queueSize = 0;
	}


	// insertion sort of the draw queue by key
	private void sortDrawQueue() {
		for (int i = 1; i < Painter.queueSize; ++i) {
			if (Painter.queueKey[Painter.drawQueue[i]] < Painter.queueKey[Painter.drawQueue[i-1]]) {
				int val = Painter.drawQueue[i];
				int j = i-1;
				do { Painter.drawQueue[j+1] = Painter.drawQueue[j]; }
				while (--j >= 0 && Painter.queueKey[val] < Painter.queueKey[Painter.drawQueue[j]]);
				Painter.drawQueue[j+1] = val;
			}
		}
	}


	/**
	 * A return to view parks every positive state except 9, 70 and 98 in exitCode and shows state
	 * 9; states 70 and 98 instead resume the menu.
	 */
	public void showNotify() {
		if (state > 0 && state != 9 && state != 70 && state != 98) {
			exitCode = state;
			state = 9;
		}
		if (state == 70 || state == 98)
			menu.onShow();
		
		repaint();
	}

	public void hideNotify() {
		menu.onHide();
		
		repaint();
	}


	void scrollText(int x, int y, int maxWidth,
			int speed, String text) {
		exitValue = drawScrollingText(x, y, maxWidth, speed, text, exitValue);
	}


	/**
	 * scrollX marks one past the last visible character in a maxWidth-character window, 18 px per
	 * character. With len 5, maxWidth 3 and scrollX 2, ch runs from -1 to 1 and draws characters 0
	 * and 1 at x+18 and x+36. The position wraps to 0 at len + maxWidth = 8.
	 */
	static int drawScrollingText(int x, int y, int maxWidth,
			int speed, String text, int scrollX) {
		int ch;

		int len = text.length();
		if (scrollX >= len + maxWidth) scrollX = 0; // loop

		char[] str = new char[len];
		str = text.toCharArray(); 

		for (ch = scrollX - maxWidth; ch < scrollX; ++ch) {
			if (ch >= 0 && ch < len) {
				Painter.drawText((byte) 4, new String(new char[] { str[ch] }), x + (ch - scrollX + maxWidth) * 18, y+fontHeight/2, 36, 0xFFFFFF, 9550);
			}
		}

		// speed must be non-zero, since it is used as a modulus.
		if (animTick % speed == 0)
			if (++scrollX >= len + maxWidth) scrollX = 0; // loop
		return scrollX;
	}


	// draw window panel with borders around the outside and edge cutoffs inside
	public void drawNinePatch(short transIndex, byte[][] panels, int x, int y, int w, int h, int fillColor, int alpha, boolean fade) {
		Painter.fillRect((byte) 1, x+3, y+3, w-6, h-6, true, 20, 0xA2D39C, alpha);
		byte hPieces = (byte)(w / panels[0][2]-2);
		byte vPieces = (byte)(h / panels[0][3]-2);
		if (w % panels[0][2] != 0) ++hPieces;
		if (h % panels[0][3] != 0) ++vPieces;
		int i;
		for (i = 0; i < hPieces; ++i) {
			Painter.drawPatchPart(transIndex, x+panels[0][2] + i*panels[0][2], y, panels[2], 20, (byte)0, alpha);
			Painter.drawPatchPart(transIndex, x+panels[0][2] + i*panels[0][2], y+h-panels[0][3], panels[2], 20, (byte)2, alpha); 
		}
		for (i = 0; i < vPieces; ++i) {
			Painter.drawPatchPart(transIndex, x, y+panels[0][3] + i*panels[0][3], panels[1], 20, (byte)0, alpha);
			Painter.drawPatchPart(transIndex, x+w-panels[0][2], y+panels[0][3] + i*panels[0][3], panels[1], 20, (byte)1, alpha); 
		}
		Painter.drawPatchPart(transIndex, x, y, panels[0], 20, (byte)0, alpha);
		Painter.drawPatchPart(transIndex, x+w-panels[0][2], y, panels[0], 20, (byte)1, alpha);
		Painter.drawPatchPart(transIndex, x, y+h-panels[0][3], panels[0], 20, (byte)2, alpha);
		Painter.drawPatchPart(transIndex, x+w-panels[0][2], y+h-panels[0][3], panels[0], 20, (byte)3, alpha);
	}

	/**
	 * Builds the bar from tile 36 in 25 px strips. With h = 70: a 4 px top cap at y, two middle
	 * strips at y+4 and y+29, and a bottom cap at y+54 that is max(20, 4) = 20 px high. If h is 25
	 * or less, the whole tile is drawn with a bottom cap at y+29.
	 */
	public void drawScrollBar(int x, int y, int h, int alpha) {
		int center = h/25;
		int _center = h%25;

		if (h>25) {
			Painter.drawTile(36, x, y, 0, 0, 360, 4, 20, (byte)0, alpha);
			for (int i = 0; i < center; ++i) {
				Painter.drawTile(36, x, y+4+25*i, 0, 4, 360, 25, 20, (byte)0, alpha);
			}
			Painter.drawTile(36, x, y+4+25*center, 0, 0, 360, (_center<4)?4:_center, 20, (byte)2, alpha);
		} else {
			Painter.drawTileCentered(36, x, y, 20, (byte)0, alpha);
			Painter.drawTile(36, x, y+25+4, 0, 0, 360, 4, 20, (byte)2, alpha);
		}
	}
	
	/**
	 * Same layout as drawNinePatch, with a different fixed interior colour, callable without an
	 * instance.
	 */
	public static void drawNinePatchStatic(short transIndex, byte[][] panels, int x, int y, int w, int h, int fillColor, int alpha, boolean fade) {
		Painter.fillRect((byte) 1, x+3, y+3, w-6, h-6, true, 20, 0x004046, alpha);
		byte hPieces = (byte)(w / panels[0][2]-2);
		byte vPieces = (byte)(h / panels[0][3]-2);
		if (w % panels[0][2] != 0) ++hPieces;
		if (h % panels[0][3] != 0) ++vPieces;
		int i;
		for (i = 0; i < hPieces; ++i) {
			Painter.drawPatchPart(transIndex, x+panels[0][2] + i*panels[0][2], y, panels[2], 20, (byte)0, alpha);
			Painter.drawPatchPart(transIndex, x+panels[0][2] + i*panels[0][2], y+h-panels[0][3], panels[2], 20, (byte)2, alpha); 
		}
		for (i = 0; i < vPieces; ++i) {
			Painter.drawPatchPart(transIndex, x, y+panels[0][3] + i*panels[0][3], panels[1], 20, (byte)0, alpha);
			Painter.drawPatchPart(transIndex, x+w-panels[0][2], y+panels[0][3] + i*panels[0][3], panels[1], 20, (byte)1, alpha); 
		}
		Painter.drawPatchPart(transIndex, x, y, panels[0], 20, (byte)0, alpha);
		Painter.drawPatchPart(transIndex, x+w-panels[0][2], y, panels[0], 20, (byte)1, alpha);
		Painter.drawPatchPart(transIndex, x, y+h-panels[0][3], panels[0], 20, (byte)2, alpha);
		Painter.drawPatchPart(transIndex, x+w-panels[0][2], y+h-panels[0][3], panels[0], 20, (byte)3, alpha);
	}
	
	void drawSettingsPanel(int x, int y) {
		int i;
		x += 60;
		y += 20;
		Painter.drawTileCentered(208, x, y, 20, (byte)0, 6);

		int alpha = 10;
		if (currentList != null) {
			// Shows up to three rows from scrollOffset and highlights listIndex; the meter maps
			// listIndex onto 0 to length-1.
			for (i = scrollOffset; i < Math.min(scrollOffset+3, currentList.length); ++i) {
				Painter.drawText((byte) 4, ItemTable.names[currentList[i]][0], x+76, y+80+21*(i-scrollOffset)-fontHeight/2, 20, 0, (i==listIndex)? 0xFFCC01:0xFFFFFF, alpha+10);
			}
			drawMeter(x+220, y+100, 20, 120, listIndex, currentList.length-1, 10062, 0x799CFF, alpha+5);
		}
			
		
		// Characters wrap 8 per line, 25 px apart; textBuffers[0] must be non-null whenever
		// currentList is.
		if (currentList != null) {
			int lineWidth = 8;
				for (i = 0; i < textBuffers[0].length; ++i) {
					String str = textBuffers[0][i] + "";
					Painter.drawText((byte) 4, str, x+10 + i%lineWidth*25, y+150+i/lineWidth*fontHeight, 20, 0, alpha + 10);
				}
			
		}
		// Each branch draws the same two tabs and swaps which one gets the larger 50x30 frame.
		if (frameOffset == 0) {
			drawNinePatch((short) 216, panelRects, x+44, y+22, 40, 24, 0xE5D56F, alpha, false);
			Painter.drawTile(211, x+48, y+25, 9, 0, 15, 17, 20, (byte)0, alpha);
			Painter.drawTile(211, x+48+17, y+25, 24, 0, 17, 17, 20, (byte)0, alpha);

			drawNinePatch((short) 216, panelRects, x+8, y+16, 50, 30, 0xE5D56F, alpha, false);
			Painter.drawTile(211, x+16, y+23, 0, 0, 9, 17, 20, (byte)0, alpha);
			Painter.drawTile(211, x+16+17, y+23, 24, 0, 17, 17, 20, (byte)0, alpha);
		} else { 
			drawNinePatch((short) 216, panelRects, x+12, y+22, 40, 24, 0xE5D56F, alpha, false);
			Painter.drawTile(211, x+16, y+25, 0, 0, 9, 17, 20, (byte)0, alpha);
			Painter.drawTile(211, x+16+17, y+25, 24, 0, 17, 17, 20, (byte)0, alpha);
			
			drawNinePatch((short) 216, panelRects, x+40, y+16, 50, 30, 0xE5D56F, alpha, false);
			Painter.drawTile(211, x+48, y+23, 9, 0, 15, 17, 20, (byte)0, alpha);
			Painter.drawTile(211, x+48+17, y+23, 24, 0, 17, 17, 20, (byte)0, alpha);
		}

		
		
		
		paintPageArrows(0, 1, true);
	}


	// ******************************** //
	// ******************************** //


	public void deleteRecordStore() {
		// Failures are only printed.
		try {
			recordStore.deleteRecordStore("sg_dmz");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Creates the store if it is absent; if opening fails, recordStore keeps its previous value.
	 */
	private static void openRecordStore() {
		try {
			recordStore = recordStore.openRecordStore("sg_dmz", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private static void closeRecordStore() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * On an empty store, MIDP assigns record ids from 1, so the two four-byte placeholders become
	 * slots 1 and 2 and the defaults become settings record 3.
	 */
	public void initRecords() {
		openRecordStore();

		try {
			// if there are records in the record store, don't overwrite; just return
			if (recordStore.getNumRecords() >= 1) {
				closeRecordStore();
				return;
			}

			// otherwise, add two placeholder records
			byte[] dummy = { 0, 0, 0, 0 };
			recordStore.addRecord(dummy, 0, dummy.length);
			recordStore.addRecord(dummy, 0, dummy.length);

			// and add a record with the settings data
			recordStore.addRecord(Scene.defaultRecord, 0, Scene.defaultRecord.length);
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}


	public void loadSettings() {
		openRecordStore();

		try {
			// Record 3 layout: a menuCount byte, then bytes read into Scene.defaultRecord. If
			// record 3 is missing, the defaults are appended as a new record.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(3)));
			menuCount =input.readByte();
			input.read(Scene.defaultRecord);
    		input.close();
		} catch (InvalidRecordIDException irie) {
			try {
				recordStore.addRecord(Scene.defaultRecord, 0, Scene.defaultRecord.length);
			} catch (RecordStoreException rse) {
				System.out.println("readSmsDB addRecord error!");
			}
		} catch (Exception e) {} finally {
			closeRecordStore();
		}
	}


	/**
	 * Writes the same layout that loadSettings reads: a menuCount byte, then Scene.defaultRecord.
	 */
	public static void saveSettings() {
		openRecordStore();
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteOutput);

		try {
			output.writeByte(menuCount);
			output.write(Scene.defaultRecord);
			
			byte[] dataArray = byteOutput.toByteArray();
			recordStore.setRecord(3, dataArray, 0, dataArray.length);
    		byteOutput.close();
    		output.close();
		} catch (InvalidRecordIDException irie) {
			try {
				recordStore.addRecord(Scene.defaultRecord, 0, Scene.defaultRecord.length);
			} catch (RecordStoreException rse) {
				System.out.println("writeSmsDB addRecord error!");
			}
		} catch (Exception e) {} finally {
			closeRecordStore();
		}
	}


	void storeSlot(int id) {
		// Calendar.MONTH is zero-based, hence the +1.
		archiveDates[id][0] = (byte)(calendar.get(Calendar.MONTH) + 1);
		archiveDates[id][1] = (byte)calendar.get(Calendar.DATE);
		archiveDates[id][2] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
		archiveDates[id][3] = (byte)calendar.get(Calendar.MINUTE);
		// The slot shares the heroIds array itself, while levels are copied into a new array.
		archiveUnits[id] = GameData.heroIds;
		archiveCounts[id] = new byte[GameData.heroIds.length];

		for (int i = 0 ; i < GameData.heroIds.length ; ++i) {
			archiveCounts[id][i] = GameData.heroes[GameData.heroIds[i]].level;
		}
	}
	/**
	 * Call once per frame until it returns true. Steps 0, 1 and 5–7 only advance; starting from 0,
	 * the ninth call finds step 8 and returns true. Steps 2, 3 and 4 must run in that order,
	 * because step 4 writes through the store that step 3 opened.
	 */
	public boolean updateSave(int id) {
		calendar = Calendar.getInstance();

		switch (calendarField) {
		case 2: // record hero stats and the slot summary
			GameData.setStats(game.sprites[game.selectedHero].getSlot(), game.sprites[game.selectedHero].getCount(), game.sprites[game.selectedHero].frames, game.sprites[game.selectedHero].speed);
			
			storeSlot(id);
			break;

		case 3: // RecordStore part 1: open record store
			openRecordStore();
			break;

		// Record layout: 4 date bytes, a unit count, unit ids, levels (their count implied by the
		// unit count), sceneData, then 300 flag bytes, followed by the game fields below.
		case 4: try {// RecordStore part 2: write the save record
      		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      		DataOutputStream output = new DataOutputStream(byteOutput);
			int m, n;

			for (n = 0; n < archiveDates[id].length; n++) {
				output.writeByte(archiveDates[id][n]);
			}
			output.writeByte(archiveUnits[id].length);
			for (n = 0; n < archiveUnits[id].length; n++) {
				output.writeByte(archiveUnits[id][n]);
			}
			for (n = 0; n < archiveCounts[id].length; n++) {
				output.writeByte(archiveCounts[id][n]);
			}

			output.write(Scene.sceneData); // vars
			for (n = 0; n < 300; n++) { // 存储剧情开关
				output.writeByte(Flags.states[n]); //story flags
			}

			{
				output.writeShort(game.difficulty);

				output.writeShort(game.keyLeft);
				output.writeShort(game.keyUp);
				output.writeBoolean(game.isRunning);
				output.writeByte(game.selectedHero);
				output.writeByte(game.partyCount);
				if (game.partyIds != null) {
	      			output.writeByte(game.partyIds.length);
	      			if (game.partyIds.length > 0) {
						for (int i = 0; i < game.partyIds.length; ++i) {
							output.writeByte(game.partyIds[i]);
						}
	      			}
				} else output.writeByte(0);
				if (game.itemIds != null) {
						output.writeByte(game.itemIds.length);
						if (game.itemIds.length > 0) {
							for (int i = 0; i < game.itemIds.length ; ++i) {
								output.writeByte(game.itemIds[i]);
							}
						}
				} else output.writeByte(0);

				output.writeInt(game.playTime);

				// Each matrix is written as a short row count followed by raw row bytes with no
				// per-row length, so a reader must know each row size. An empty Vector writes a
				// count of 0.
				byte[][] mapArray = toByteMatrix(game.mapChunks);
				if (mapArray != null) {
					output.writeShort(mapArray.length);
					for (m = 0 ; m < mapArray.length ; ++m) {
	                	for (n = 0 ; n < mapArray[m].length ; ++n) {
	                		output.writeByte(mapArray[m][n]);
	                	}
	                }
				} else output.writeShort(0);

				mapArray = toByteMatrix(game.savedLists);
				if (mapArray != null) {
					output.writeShort(mapArray.length);
					for (m = 0 ; m < mapArray.length ; ++m) {
	                	for (n = 0 ; n < mapArray[m].length ; ++n) {
	                		output.writeByte(mapArray[m][n]);
	                	}
	                }
				} else output.writeShort(0);

				mapArray = toByteMatrix(game.savedNotes);
				if (mapArray != null) {
					output.writeShort(mapArray.length);
					for (m = 0 ; m < mapArray.length ; ++m) {
	                	for (n = 0 ; n < mapArray[m].length ; ++n) {
	                		output.writeByte(mapArray[m][n]);
	                	}
	                }
				} else output.writeShort(0);
				
				output.writeInt(Viewport.viewFlagP);
				output.writeInt(Viewport.viewFlagO);
				output.writeInt(Viewport.viewFlagA);
				
				// Player List
				output.writeByte(game.heroIds.length);
				if (game.heroIds.length > 0) {
					for (m = 0; m < game.heroIds.length; m++) {
						output.writeByte(game.heroIds[m]);
					}
				}
				// Player Attributes
				for (m = 0; m < 3; m++) {
					output.writeByte(game.heroes[m].level);
					output.writeShort(game.heroes[m].hp);
					output.writeShort(game.heroes[m].mp);
					output.writeShort(game.heroes[m].exp);
					for (int i = 0; i < game.heroes[m].equips.length; i++) {
						for (int j = 0; j < game.heroes[m].equips[i].length; j++) {
							output.writeByte(game.heroes[m].equips[i][j]);
						}
					}
					output.writeByte(game.heroes[m].skillIds == null? 0:game.heroes[m].skillIds.length);
					if (game.heroes[m].skillIds != null) { 
						for (int i = 0; i < game.heroes[m].skillIds.length; i++) {
							output.writeByte(game.heroes[m].skillIds[i]);
						}
					}
				}
			}

			byte[] data = byteOutput.toByteArray();
			byteOutput.close();
			output.close();
			
			try {
    				// Slot id maps to record id+1. If overwriting fails, the data is appended as a
    				// new record whose id the store assigns.
    				recordStore.setRecord(id + 1, data, 0, data.length);
			} catch (Exception e) {
				recordStore.addRecord(data, 0, data.length);
			}
			
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			closeRecordStore();
			calendarField = 0;
			isMuted = false;
			setMenuItems(new String[]{"保存出错！"});
			return false;
		}
			break;
		case 8: return true;
		}
		++calendarField;
		return false;
	}

	/**
	 * Returns null for an empty Vector; the rows are the Vector's own arrays, not copies.
	 */
	public byte[][] toByteMatrix(Vector vector) {
		int len =vector.size(); 
		if(len==0) return null; 
		byte[][] mRe =new byte[len][]; 
		for(int n = 0; n < len; n++){ 
			mRe[n] =(byte[]) vector.elementAt(n); 
		} 
		return mRe; 
	} 
	/**
	 * Same as toByteMatrix: the rows are the Vector's own arrays.
	 */
	public byte[][] toByteMatrixCopy(Vector vector) {
		int len =vector.size(); 
		if(len==0) return null; 
		byte[][] mRe =new byte[len][]; 
		for(int n = 0; n < len; n++){ 
			mRe[n] =(byte[]) vector.elementAt(n); 
		} 
		return mRe; 
	} 
}
