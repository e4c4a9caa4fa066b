/*
 * Ties the field, battle and menu layers together through static state shared with GameCanvas,
 * BattleScreen, Camera, ScriptLoader and SpriteDrawer. Each field frame runs updateFrame (script
 * update, monster movement, gold popup, camera follow) and then paintScene (NPCs, corner
 * highlight, camera paint, monsters). Map changes go through advanceScript, which steps a numbered
 * loading sequence: reset the world, load a script, restore players and the saved NPC placement,
 * init the camera, then read the monster table. Inventory lists hold byte arrays of the form
 * {count, tag, id}, merged by addStack and drained by the decrement helpers. Loaders read binary
 * resources through DataInputStream into GameData tables and into the equipment, item and skill
 * arrays.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Only one instance is expected: the constructor stores itself in the static instance field, and
 * loadNpcs passes that field to every GridSprite it creates.
 */
public final class GameWorld { // the world/time layer that hooks field, battle, and menu together. 

	GameCanvas engine;
	BattleScreen state;
	/**
	 * Filled by loadEquipment from equip.dat; giveEquipment indexes it by id to build its message.
	 */
	public static EffectText[] equipments;
	/**
	 * Filled by loadItems from item.dat; giveItem reads the title of the entry at the given id.
	 */
	public static ItemData[] items;
	/**
	 * Filled by loadSkills from skill.dat; entries are the Settings objects checked by canUseSkill
	 * and charged by applySkillCost.
	 */
	static Settings[] skills;
	public static GameWorld instance;
	static RenderQueue effects;
	/**
	 * Built by loadNpcs and set to null by resetWorld; updateNpcs and paintNpcs check for null,
	 * but most other methods index it directly and need it loaded.
	 */
	static GridSprite[] npcs;
	public static Camera screen;
	static Random random = new Random();
	/**
	 * Index of the NPC under control; the camera target, the monster chase point and the saved
	 * placement all come from this entry.
	 */
	public static byte currentNpcIndex;
	/**
	 * Passed to ScriptLoader.loadScript in step 20 of advanceScript when deathPending is set;
	 * setMusic and initGame assign it.
	 */
	static byte musicId = 5;
	public static boolean inGame = false;
	public static int gold = 200;
	static byte slotCount = 48;
	/**
	 * Upper bound that addStack applies when merging counts into an existing entry.
	 */
	final static byte maxStack = 99;
	public static byte[][] bagSlots = new byte[48][3];
	/**
	 * Each element is a byte array whose index 0 is the count and index 2 the id; potion entries
	 * also carry a value at index 3.
	 */
	static Vector itemList, potionList, equipList;
	/**
	 * Created by createPlayers with maxPlayers entries; initGame, resetPlayers and the stat sync
	 * methods index it up to maxPlayers or its length.
	 */
	public static ShopItem[] players;
	public static final byte maxPlayers = 3;
	/**
	 * Indices into players; its length chooses the deck size range in pickDeckSize and the divisor
	 * in averageLevel.
	 */
	public static byte[] partyIds = {0};
	/**
	 * Enemy ids for the next battle, filled either by buildDeck (random) or endBattle (queued),
	 * and passed to BattleScreen.initBattle by renderBattle.
	 */
	public static short[] deck;
	public static byte phase = 0;
	static int dialogRoll;
	static boolean loading;
	static boolean running = true;
	public final static byte idleMode = 0;
	public final static byte moveMode = 1;
	public final static byte attackMode = 2;
	public final static byte defendMode = 3;
	public final static byte mode0 = 0;
	public final static byte mode1 = 1;
	public final static byte mode2 = 2;
	/**
	 * The three placement values use -1 as unset; commitNpcPlacement does nothing while any of
	 * them is -1.
	 */
	static short placeX = -1;
	static short placeY = -1;
	static short placeDir = -1;
	static boolean placementEnabled;
	/**
	 * NPC index that updateNpcs skips; -1 matches no index, so every NPC updates.
	 */
	static int selectedNpc = -1;
	static boolean autoFight, shadeFlag;
	byte nameTagFrame = 0;
	boolean goldVisible = false;
	static boolean deathPending, dialogOpen;
	/**
	 * Counts down by one per updateFlash call; the overlay is drawn on odd values only, so each
	 * flash takes two calls.
	 */
	static byte flashTimer = 0;
	static int flashValue = 0;
	public static int cameraX;
	public static int cameraY;
	static boolean pauseFlag = false;
	/**
	 * A positive value counts down once per shakeScreen call; the shake stops at 0, and because
	 * only positive values are decremented, a negative value keeps shaking.
	 */
	static int shakeTimer;
	static int shakeAmount = 2;
	byte nameTagIndex;
	boolean nameTagActive;
	/**
	 * Current position in the advanceScript sequence; advanceScript only increments it, so the
	 * caller sets it before a new sequence.
	 */
	int scriptStep = 0;
	static byte defaultMusic = 0;
	int[] rowIndexes = null;
	int[] rowValues = null;
	byte[][] tableRows = new byte[20][3];
	public static final byte typeNew = 1;
	public static final byte typeSecond = 2;
	public static final byte bonusThree = 3;
	public static final byte typeFour = 4;
	public static final byte typeFive = 5;
	public static final byte typeSix = 6;
	public static final byte typeSeven = 7;
	public static final byte typeEight = 8;
	public static final byte typeNine = 9;
	public static final byte typeTen = 10;
	public static final byte typeEleven = 11;
	public static final byte typeTwelve = 12;
	public static final byte typeThirteen = 13;
	public static final byte typeFourteen = 14;
	public static final byte typeFifteen = 15;
	public static final byte typeSixteen = 16;
	public static final byte typeSeventeen = 17;
	public static final byte typeEighteen = 18;
	public static final byte typeNineteen = 19;
	public static final byte typeTwenty = 20;
	public static final byte typeTwentyOne = 21;
	public static final byte typeTwentyTwo = 22;
	public static final byte typeTwentyThree = 23;
	public static final byte typeTwentyFour = 24;
	public static final byte typeTwentyFive = 25;
	public static final byte typeThirty = 30;
	public static final byte typeTwentySix = 26;
	/**
	 * animSlot is the frame counter shared by playAnimation and playPlayerAnimation, and
	 * animLength the frame count at which the running animation ends.
	 */
	byte animLength, animSlot;
	int scriptCounter = 0;
	/**
	 * Each row holds x, y, a 0-or-1 value, x velocity, y velocity and a second random value, as
	 * set in initParticles and updateParticles.
	 */
	short[][] particles = new short[10][6];
	short[][] stars;
	short pulse;
	/**
	 * records holds int arrays {startX, startY, endX, endY, type, frame} that drawRecords animates
	 * and removes.
	 */
	public static Vector records = new Vector(), extraRecords = new Vector();
	/**
	 * Filled by addDropType and drained by endBattle, which turns the first byte of each entry
	 * into a deck id.
	 */
	private static Vector pendingRecipes = new Vector();
	byte divisor = 1;
	/**
	 * Per monster ten shorts: 0 and 1 position, 2 direction, 3 state, 4 patrol step counter, 5
	 * animation frame, 6 chase divisor, and 7 to 9 the spawn position and direction restored on
	 * respawn.
	 */
	short[][] monsterTable;
	public final static int dialogWidth = 12;
	public final static int dialogHeight = 31;
	public final static int dialogPad = 4;
	public final static byte levelCap = 10;
	public final static byte stateA = 0;
	public final static byte stateB = 1;
	public final static byte stateC = 2;
	public final static byte stateD = 3;
	public final static byte stateE = 4;
	public final static byte stateF = 5;
	public final static byte bonusCap = 6;
	public final static byte stateH = 7;
	public final static byte stateI = 8;
	public final static byte stateJ = 9;
	public final static byte faceA = 0;
	public final static byte faceB = 1;
	public final static byte faceC = 2;
	public final static byte faceD = 3;
	public final static byte faceE = 4;
	public final static byte dirA = 0;
	public final static byte dirB = 1;
	public final static byte dirC = 2;
	public final static byte dirD = 3;
	/**
	 * Indexed by monster row, so the monster table can have at most 50 rows before these counters
	 * run out.
	 */
	int[] monsterTimers = new int[50]; // respawn counter per monster
	static int overlayCount;
	static boolean bgmFlag;
	/**
	 * Four source rectangles that drawNpcPortrait cycles through by tick count.
	 */
	int[][] portraitRects = {{0, 0, 160, 54}, {0, 54, 156, 54}, {0, 108, 158, 53}, {0, 161, 160, 53}};
	int[][] levelRects = {{0, 0, 37, 27}, {0, 29, 37, 31}};
	/**
	 * Byte index lists grown by addIndex and shrunk by removeIndex; null means empty.
	 */
	static byte[] gainedA, gainedB;

	/**
	 * instance is assigned before the Camera, BattleScreen and RenderQueue are built because each
	 * receives this object; engine is read from GameCanvas.instance, which therefore has to exist
	 * first.
	 */
	public GameWorld() {
		instance = this;
		engine = GameCanvas.instance;
		screen = new Camera(this, 320, 240);
		state = new BattleScreen(this);
		effects = new RenderQueue(this);
	}

	public static void idle() {
	}

	/**
	 * Scene 15 is the scene that setMusic also switches to before a script load.
	 */
	public static void startGame() {
		GameCanvas.setScene((byte) 15);
		inGame = true;
	}

	/**
	 * Forwards held input to the NPC under control.
	 */
	public void doNpcAction(int key) {
		npcs[currentNpcIndex].setInputHeld();
	}

	/**
	 * Forwards a key press to the NPC under control, which handles the movement or action itself.
	 */
	public void npcInteract(int key) {
		npcs[currentNpcIndex].onKeyPressed(key);
	}

	/**
	 * Returns the index of a visible, non-mirrored NPC other than the controlled one standing on
	 * tile (tx, ty), or -1; with only one NPC, or before ScriptLoader has loaded, the search is
	 * skipped and -1 is returned.
	 */
	public int findNpcAt(int tx, int ty) {
		if (npcs.length > 1 && ScriptLoader.loaded)
		{
			int i;
			for (i = 0; i < npcs.length; i++) {
				if (i != currentNpcIndex && npcs[i].visible && !npcs[i].mirrored && npcs[i].visible
						&& tx == npcs[i].tileX && ty == npcs[i].tileY) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Writes the placement saved by setPlacement back into the controlled NPC, used by step 25 of
	 * advanceScript after a reload.
	 */
	public void commitNpcPlacement() {
		if (placeX == -1 || placeY == -1 || placeDir == -1) {
			return;
		}
		npcs[currentNpcIndex].pixelX = placeX;
		npcs[currentNpcIndex].pixelY = placeY;
		// All four direction fields receive the same value, so the NPC faces placeDir in every one
		// of them.
		npcs[currentNpcIndex].curDir = npcs[currentNpcIndex].dir = npcs[currentNpcIndex].queuedDir = npcs[currentNpcIndex].nextDir = placeDir;
		npcs[currentNpcIndex].visible = placementEnabled;
		// Called after the pixel position changes so the tile coordinates match the new pixels.
		npcs[currentNpcIndex].syncTile();
	}

	public static void setPlacement(int x, int y, int dir, boolean vis) {
		placeX = (short) x;
		placeY = (short) y;
		placeDir = (short) dir;
		placementEnabled = vis;
	}

	/**
	 * Replaces the NPC array with one GridSprite per data row; each row is applied through
	 * applyParams. With null data the array stays null and the failure is only printed.
	 */
	public static void loadNpcs(short[][] data) {
		npcs = null;
		if (data == null) {
			System.out.println("Load npc Data Fail");
			return;
		}
		npcs = new GridSprite[data.length];
		int i;
		for (i = 0; i < npcs.length; i++) {
			npcs[i] = new GridSprite(instance, i);
			npcs[i].applyParams(data[i]);
		}
	}

	/**
	 * Runs each NPC's behavior except the one at selectedNpc.
	 */
	public void updateNpcs() {
		if (npcs != null) {
			int i;
			for (i = 0; i < npcs.length; i++)
			{
				if (i != selectedNpc) {
					npcs[i].updateBehavior();
				}
			}
			return;
		}
	}

	/**
	 * Draws every NPC in array order; nothing happens when no NPCs are loaded.
	 */
	public void paintNpcs(Graphics g) {
		if (npcs != null) {
			int i;
			for (i = 0; i < npcs.length; i++)
			{
				npcs[i].draw();
			}
			return;
		}
	}

	/**
	 * Starts a random encounter: builds a random deck, clears the controlled NPC's next state,
	 * allows fleeing, turns off boss mode, and switches to scene 23 with music 5.
	 */
	public void enterBattle() {
		buildDeck();
		npcs[currentNpcIndex].setNextState(-1);
		BattleScreen.canFlee = true;
		BattleScreen.bossMode = false;
		BattleScreen.pendingPhase = -1;
		BattleScreen.battleEnded = false;
		GameCanvas.setScene((byte) 23);
		MusicPlayer music = engine.helper;
		MusicPlayer.play(5, -1);
	}

	/**
	 * Drives the gold popup started by updateMonsters in autoFight mode. On the first frame a
	 * popup is queued above the controlled NPC; when the counter passes 6 (the seventh call) 10
	 * gold is added and the popup flag is cleared.
	 */
	public void tickGoldPopup() {
		if (goldVisible) {
			if (++nameTagFrame > 6) {
				gold += 10;
				nameTagFrame = 0;
				goldVisible = false;
			} else if (nameTagFrame == 1) {
				RenderQueue.enqueue(npcs[currentNpcIndex].pixelX + 12, npcs[currentNpcIndex].pixelY - 20, 50, 0, 9999);
			}
		}
	}

	/**
	 * Fills a deck of pickDeckSize entries, each taken from screen.extraArray at a random index
	 * from 0 to its last index inclusive, so repeats are possible.
	 */
	void buildDeck() {
		deck = null;
		deck = new short[pickDeckSize()];
		int i;
		for (i = 0; i < deck.length; i++) {
			deck[i] = screen.extraArray[randomUpTo(screen.extraArray.length - 1)];
		}
	}

	/**
	 * A one-member party gets 1 or 2 entries; any other party size gets 2 or 3.
	 */
	int pickDeckSize() // use partyIds.length to determine the number of card sets
	{
		switch (partyIds.length) {
			case 1:
				return randomRange(1, 2);
			default:
				return randomRange(2, 3);
		}
	}

	// Core field render pass
	public void paintScene(Graphics g) {
		paintNpcs(g);
		if (Camera.tileData != null) {
			if (Camera.followEnabled) {
				screen.update();
			}
			if (ScriptLoader.activeScript == -1 && running) {
				drawHighlight(g, Camera.viewX, Camera.viewY);
			}
			if (GameCanvas.rainActive) {
				engine.updateRain();
			}
		}
		if (running) {
			screen.paint(g);
		} else {
			// When running is false the camera paint is replaced by a full-screen banner fill.
			drawBanner(0, 20);
		}
		drawMonsters();
		if (dialogOpen) {
			GameCanvas.stepWipe();
		}
	}

	/**
	 * The new entry is {1, 0, id, 0}; addPotion keeps only entries whose count is exactly 1, so
	 * this one is always added to potionList.
	 */
	public static void giveEquipment(int id) {
		addPotion(new byte[]{1, 0, (byte) id, (byte) 0});
		GameCanvas.setMenuItems(new String[]{new StringBuffer().append("\u5f97\u5230").append(equipments[id].name).append("X1").toString()});
	}

	/**
	 * Merges n of the given id into equipList and shows a message built from the id's name and
	 * count.
	 */
	public static void giveArtifact(int artId, int n) {
		int i = artId;
		addStack(new byte[]{(byte) n, 2, (byte) i}, equipList);
		GameCanvas.setMenuItems(new String[]{new StringBuffer().append("\u5f97\u5230").append(GameData.itemNames[i]).append("X").append(n).toString()});
	}

	/**
	 * Decrements every equipList entry whose id matches by n, removing an entry whose count
	 * reaches 0 or below.
	 */
	public static void consumeFromEquipList(int artId, int n) {
		int i;
		for (i = 0; i < equipList.size(); i++) {
			if (((byte[]) equipList.elementAt(i))[2] == artId) {
				System.out.println(artId);
				decrementAt(i, n, (byte) 0, false, equipList);
			}
		}
	}

	/**
	 * Merges n of the given id into itemList and shows a message with the item title and count.
	 */
	public static void giveItem(int id, int n) {
		int i = id;
		addStack(new byte[]{(byte) n, 2, (byte) i}, itemList);
		GameCanvas.setMenuItems(new String[]{new StringBuffer().append("\u5f97\u5230").append(items[i].title).append("X").append(n).toString()});
	}

	/**
	 * Adds v to the player's skill ids only if it is not already present, so the array holds no
	 * duplicates.
	 */
	public static void addStatusEffect(ShopItem pl, int v) {
		if (canAddStatus(pl, v)) {
			pl.skillIds = appendByte(pl.skillIds, (byte) v);
		}
	}

	/**
	 * A null skill array counts as empty, so any value may be added.
	 */
	public static boolean canAddStatus(ShopItem pl, int v) {
		if (pl.skillIds == null) {
			return true;
		}
		int i;
		for (i = 0; i < pl.skillIds.length; i++) {
			if (pl.skillIds[i] == v) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds n to gold; a negative n deducts and the message shows its absolute value, for example
	 * -50 shows 50 under the second message text.
	 */
	public static void addGold(int n) {
		gold += n;
		if (n >= 0) {
			GameCanvas.setMenuItems(new String[]{new StringBuffer().append("\u5f97\u5230\u91d1\u94b1").append(n).append("\u4e24").toString()});
		} else {
			GameCanvas.setMenuItems(new String[]{new StringBuffer().append("\u4ea4\u4ed8\u91d1\u94b1").append(-n).append("\u4e24").toString()});
		}
	}

	/**
	 * Switches to scene 15 and sets deathPending so that step 20 of the next advanceScript
	 * sequence loads script id, then clears any pending script movement.
	 */
	public static void setMusic(int id) {
		GameCanvas.setScene((byte) 15);
		deathPending = true;
		musicId = (byte) id;
		ScriptRunner.movePending = false;
	}

	// screen flash routine
	public void updateFlash() {
		if (flashTimer != 0) {
			if (--flashTimer % 2 != 0) {
				SpriteDrawer.queueRectFill((byte) 1, Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, 20, flashValue, 9000);
			}
		}
	}

	/**
	 * The count is stored in a byte after doubling, so it fits only up to 63 flashes.
	 */
	static void startFlash(int times, int v) {
		flashTimer = (byte) (times * 2);
		flashValue = v;
	}

	/**
	 * Integer percentage plus a flat amount; for level 30, ratio 50 and flat 5 the result is
	 * 30*50/100 + 5 = 20.
	 */
	int percentOf(int level, int ratio, int flat) {
		return level * ratio / 100 + flat;
	}

	/**
	 * Runs once per field frame: script logic first, then monsters, the gold popup and finally
	 * NPCs and camera through updateCamera. reviveLevel is reset to 90 every frame, which is the
	 * threshold anyReady compares against.
	 */
	public void updateFrame() {
		ScriptLoader.update();
		updateMonsters();
		tickGoldPopup();
		updateCamera();
		ShopItem.reviveLevel = 90;
	}

	/**
	 * NPCs update before the target is read so the camera follows this frame's position; while
	 * pauseFlag is set the last target is kept and the camera still eases toward it.
	 */
	public void updateCamera() {
		updateNpcs();
		if (!pauseFlag) {
			cameraX = npcs[currentNpcIndex].accumX + (Camera.tileWidth / 2);
			// The target sits half a tile right of and half a tile above the NPC's accumulated
			// position.
			cameraY = npcs[currentNpcIndex].accumY - (Camera.tileWidth / 2);
		}
		screen.followTarget(cameraX, cameraY);
		shakeScreen();
	}

	/**
	 * Opens the option list in scene 50 with the given title and lines, resetting the selection to
	 * the first entry.
	 */
	public static void showDialog(String text, String[] s, boolean flash) {
		GameCanvas.optionLabel = text;
		GameCanvas.messages = s;
		GameCanvas.listSelection = 0;
		GameCanvas.setScene((byte) 50);
		GameCanvas.hasMessages = flash;
	}

	/**
	 * Shows a text message by setting screen state 63 and restarting the frame counter used by
	 * that state.
	 */
	public static void showMessage(String text) {
		GameCanvas.frameCount = 0;
		GameCanvas.screenState = 63;
		GameCanvas.currentText = text;
	}

	/**
	 * Moves the view up or down by shakeAmount on alternate ticks, so the view oscillates while
	 * the timer is non-zero.
	 */
	public static void shakeScreen() {
		if (shakeTimer == 0) {
			return;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
		}
		Camera.viewY = (GameCanvas.tickCount % 2 == 0) ? Camera.viewY + shakeAmount : Camera.viewY - shakeAmount;
	}

	/**
	 * Returns a value from 0 to limit inclusive; for limit 3 the modulus is 4, giving 0, 1, 2 or
	 * 3.
	 */
	public static int randomUpTo(int limit) {
		return Math.abs(random.nextInt()) % (limit + 1);
	}

	/**
	 * Inclusive range with the bounds swapped when reversed; for (1, 2) the result is nextInt mod
	 * 2 plus 1, so 1 or 2, and equal bounds return that value directly.
	 */
	public static int randomRange(int min, int max) {
		if (min == max) {
			return min;
		}
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Each call draws one frame of the panel and advances the offset index; at the end of the
	 * table the index resets and nameTagActive is cleared, ending the popup.
	 */
	void drawNameTag(int tx, int ty) // bouncing popup panel with the camera's text
	{
		// Vertical offsets per frame: the panel drops in from 30 px above, holds at 0 through the
		// long middle run, then rises back out.
		byte[] scale = {-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				-4, -8, -12, -16, -20, -24, -30};
		byte length = (byte) screen.textA.length();
		// Panel width grows 20 px per character plus 16; a four-character text gives a 96 px
		// panel, and the text is centred at half that width.
		engine.drawPanel((short) 218, GameCanvas.frameRects, tx + 2, ty + 2 + scale[nameTagIndex], length * 20 + 16, 30, 15062383, 9000, false);
		SpriteDrawer.queueText((byte) 4, screen.textA, tx + 2 + (length * 20 + 16) / 2, ty + 6 + 10 + scale[nameTagIndex], 33, 0, 9000);
		if (++nameTagIndex >= scale.length) {
			nameTagIndex = 0;
			nameTagActive = false;
		}
	}

	/**
	 * Draws the name tag while it is active, and the two bottom corner icons only in screen state
	 * 7 with the script loaded.
	 */
	final void drawHighlight(Graphics g, int tx, int ty) {
		if (nameTagActive) {
			drawNameTag(tx, ty);
		}
		if (GameCanvas.screenState == 7 && ScriptLoader.loaded) {
			SpriteDrawer.queueImageRegion(233, tx + 2, ty + Camera.screenHeight - 2, 0, 0, 19, 20, 36, (byte) 0, 9000);
			SpriteDrawer.queueImageRegion(233, tx + Camera.screenWidth - 20, ty + Camera.screenHeight - 2, 19, 0, 18, 20, 36, (byte) 0, 9000);
		}
	}

	/**
	 * Drops NPCs, image banks, the deck, battle data, tiles, script state and queued render
	 * entries before a new map is loaded.
	 */
	void resetWorld() // resets the world layer
	{
		npcs = null;
		SpriteDrawer.releaseBanksExcept(new int[0]);
		deck = null;
		state.releaseBattle();
		screen.releaseTiles();
		ScriptLoader.reset();
		RenderQueue.queue.removeAllElements();
	}

	/**
	 * Each call runs at most one case and then increments the step, so steps without a case are
	 * empty frames between the real work. Step 40 returns ScriptLoader.isFinished() without
	 * incrementing, so the caller keeps calling until it reports true.
	 */
	public boolean advanceScript() // advances the loading sequence one step
	{
		switch (scriptStep) {
			case 1:
				shakeTimer = 0;
				resetWorld();
				System.gc();
				break;
			case 10:
				inGame = false;
				Camera.setView(0, 0);
				phase = 0;
				pauseFlag = false;
				BattleScreen.bossMode = false;
				Camera.scrollStep = 10;
				BattleScreen.canFlee = true;
				GameCanvas.tickCount = 0;
				currentNpcIndex = 0;
				loading = false;
				BattleScreen.battleEnded = false;
				running = true;
				System.gc();
				break;
			case 15:
				System.gc();
				break;
			case 20:
				// The script is loaded only when setMusic or another caller has set deathPending;
				// a load failure is printed and the flag is still cleared.
				if (deathPending) {
					try {
						ScriptLoader.loadScript(musicId);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					deathPending = false;
				}
				System.gc();
				break;
			case 25:
				// Players are reset before the saved placement is written back to the controlled
				// NPC, which needs npcs loaded by the script step.
				resetPlayers();
				commitNpcPlacement();
				System.gc();
				break;
			case 30:
				// The camera is initialised before music starts because the track id comes from
				// screen.extraValue.
				screen.init();
				MusicPlayer music = engine.helper;
				MusicPlayer.play(screen.extraValue, -1);
				System.gc();
				break;
			case 35:
				// The monster table is read only after screen.reset at step 30, because its file
				// name depends on screen.layoutId.
				loadScript();
				unusedHookB();
				deathPending = false;
				break;
			case 40:
				return ScriptLoader.isFinished();
		}
		scriptStep++;
		return false;
	}

	/**
	 * Resets a new game: empty bag and inventory lists, 300 script flags, no gold, a party of
	 * player 0, and every player back to level 1 with full HP and MP and no skills. players must
	 * already exist through createPlayers.
	 */
	public void initGame() // game initialization
	{
		placeX = placeY = placeDir = -1;
		musicId = defaultMusic;
		inGame = false;
		autoFight = false;
		bagSlots = new byte[48][3];
		potionList = new Vector();
		itemList = new Vector();
		equipList = new Vector();
		slotCount = 48;
		ScriptLoader.scriptFlags = new byte[300];
		gainedA = gainedB = null;
		gold = 0;
		partyIds = new byte[]{0};
		currentNpcIndex = partyIds[0];
		BattleScreen.battleEnded = false;
		int i;
		for (i = 0; i < partyIds.length; i++) {
			players[partyIds[i]].level = 1;
		}
		for (i = 0; i < maxPlayers; i++) {
			players[i].level = 1;
			players[i].reset();
			players[i].exp = 0;
			players[i].equipment = new byte[3][4];
			players[i].hp = players[i].maxHp;
			players[i].mp = players[i].maxMp;
			players[i].skillIds = null;
		}
		GameCanvas.loadStep = 2;
	}

	/**
	 * Returns the count of the first itemList entry with the given id, or 0 when none matches or
	 * the list is not yet created.
	 */
	public static int getItemCount(int type) {
		if (itemList == null)
		{
			return 0;
		}
		int i;
		for (i = 0; i < itemList.size(); i++) {
			byte[] itm = (byte[]) itemList.elementAt(i);
			if (itm[2] == type) {
				return itm[0];
			}
		}
		return 0;
	}

	/**
	 * Same lookup as getItemCount, over equipList.
	 */
	public static int getEquipCount(int type) {
		if (equipList == null)
		{
			return 0;
		}
		int i;
		for (i = 0; i < equipList.size(); i++) {
			byte[] itm = (byte[]) equipList.elementAt(i);
			if (itm[2] == type) {
				return itm[0];
			}
		}
		return 0;
	}

	/**
	 * Same lookup as getItemCount, over potionList.
	 */
	public static int getPotionCount(int type) {
		if (potionList == null)
		{
			return 0;
		}
		int i;
		for (i = 0; i < potionList.size(); i++) {
			byte[] equip = (byte[]) potionList.elementAt(i);
			if (equip[2] == type) {
				return equip[0];
			}
		}
		// When nothing matches, the count is 0.
		return 0;
	}

	/**
	 * Returns the first non-zero value at index 3 among potions; otherwise it falls back to index
	 * 3 of player 0's first equipment row.
	 */
	public static int getFirstPotionBonus()
	{
		if (potionList == null) {
			return 0;
		}
		int i;
		for (i = 0; i < potionList.size(); i++) {
			byte[] equip = (byte[]) potionList.elementAt(i);
			if (equip[3] != 0) {
				return equip[3];
			}
		}
		int e = 0;
		return (e < players[0].equipment.length) ? players[0].equipment[0][3] : 0;
	}

	/**
	 * pairTableB names the two equipment ids a recipe needs and pairTableC the counts required of
	 * each; both counts must be met.
	 */
	public boolean canAffordRecipe(int v) {
		byte first = GameData.pairTableB[v][0];
		byte second = GameData.pairTableB[v][1];
		return getEquipCount(first) >= GameData.pairTableC[v][0] && getEquipCount(second) >= GameData.pairTableC[v][1];
	}

	/**
	 * Queues a filled ellipse centred on (tx, ty), covering the full 0 to 360 degree arc.
	 */
	public void drawEffectAt(int tx, int ty, int w, int h, int s, int alpha) {
		SpriteDrawer.queueRoundRect((byte) 2, tx - w / 2, ty - h / 2, w, h, 0, 360, true, 20, s, alpha);
	}

	/**
	 * Calls reset on each of the maxPlayers players.
	 */
	static void resetPlayers() {
		int i;
		for (i = 0; i < maxPlayers; i++) {
			players[i].reset();
		}
	}

	/**
	 * Quadratic cost: level 1 gives 1 + 5 + 5 = 11, level 3 gives 9 + 15 + 5 = 29.
	 */
	public static short calcCost(int level) {
		return (short) (level * level + level * 5 + 5);
	}

	/**
	 * Saves the controlled NPC's position, direction and visibility through setPlacement, so step
	 * 25 of advanceScript can put it back after the field reloads, then frees images and starts
	 * the battle with the current party and deck.
	 */
	public void renderBattle() {
		setPlacement(npcs[currentNpcIndex].pixelX, npcs[currentNpcIndex].pixelY, npcs[currentNpcIndex].dir, npcs[currentNpcIndex].visible);
		SpriteDrawer.releaseImagesExcept(new int[0]);
		screen.preloadIcons();
		state.initBattle(partyIds, deck);
		BattleScreen.frame = 0;
		BattleScreen.cursor = 0;
		state.setPhase((byte) -1);
	}

	/**
	 * Returns the index of the first zero-count entry, or the list size when every entry has
	 * items.
	 */
	public static byte findEmptySlot(Vector list) {
		int i;
		for (i = 0; i < list.size(); i++) {
			byte[] itm = (byte[]) list.elementAt(i);
			if (itm[0] == 0) {
				return (byte) i;
			}
		}
		return (byte) list.size();
	}

	/**
	 * Out-of-range indices are ignored rather than thrown.
	 */
	public static void removeAt(int idx, Vector list) {
		if (idx < list.size()) {
			list.removeElementAt(idx);
		}
	}

	/**
	 * Shifts every row after idx up by one and zeroes the last row; when idx is already the last
	 * row it is just zeroed.
	 */
	public static void removeRow(byte[][] arr, byte idx) {
		if (idx == arr.length - 1) {
			int i2;
			for (i2 = 0; i2 < arr[i2].length; i2++) {
				arr[arr.length - 1][i2] = 0;
			}
			return;
		}
		int i;
		for (i = idx; i < arr.length - 1; i++) {
			int i2;
			for (i2 = 0; i2 < arr[i].length; i2++) {
				arr[i][i2] = arr[i + 1][i2];
			}
		}
		int i2;
		for (i2 = 0; i2 < arr[i2].length; i2++) {
			arr[arr.length - 1][i2] = 0;
		}
	}

	/**
	 * Zeroes every byte of the given row.
	 */
	public static void clearRow(int row, byte[][] a) {
		int i;
		for (i = 0; i < a[row].length; i++) {
			a[row][i] = 0;
		}
	}

	/**
	 * Swaps row i1 of a1 with row i2 of a2 element by element, using a1's row length.
	 */
	public static void swapRows(byte[][] a1, byte[][] a2, int i1, int i2) {
		byte[] i = new byte[a1[i1].length];
		int j;
		for (j = 0; j < i.length; j++) {
			i[j] = a1[i1][j];
			a1[i1][j] = a2[i2][j];
			a2[i2][j] = i[j];
		}
	}

	/**
	 * Same element-wise swap as swapRows, with the second row taken from a Vector of byte arrays.
	 */
	public static void swapWithVector(byte[][] a1, Vector a2, int i1, int i2) {
		byte[] i = new byte[a1[i1].length];
		int j;
		for (j = 0; j < i.length; j++) {
			byte[] e = (byte[]) a2.elementAt(i2);
			i[j] = a1[i1][j];
			a1[i1][j] = e[j];
			e[j] = i[j];
		}
	}

	public static void unusedHookA(byte[] a, byte[][] b) {
	}

	void unusedHookB() {
	}

	/**
	 * Adds the entry unless its count is exactly 0.
	 */
	public static void addIfPositive(byte[] item, Vector list) {
		if (item[0] == 0) {
			return;
		}
		list.addElement(item);
	}

	/**
	 * Entries are {count, tag, id}. An entry with a matching id is merged and capped at 99.
	 * The sum is taken as an int before the cap, so it cannot wrap. A zero-count entry is ignored.
	 */
	public static void addStack(byte[] item, Vector list) {
		if (item[0] == 0) {
			return;
		}
		if (list.size() != 0) {
			boolean merged = false;
			int i;
			for (i = 0; i < list.size(); i++) { // Add to existing entry
				byte[] itm = (byte[]) list.elementAt(i);
				if (item[2] == itm[2]) {
					// For example 95 held plus 10 added gives min(105, 99) = 99; the existing
					// array keeps the count and the passed array is not stored.
					itm[0] = (byte) Math.min(itm[0] + item[0], maxStack);
					itm[2] = (byte) (item[2]);
					merged = true;
					break;
				}
			}
			if (!merged) {
				list.addElement(item);
			}
		} else {
			list.addElement(item);
		}
	}

	/**
	 * Only entries whose count is exactly 1 are stored; each potion is its own entry rather than a
	 * stack.
	 */
	public static void addPotion(byte[] potion) {
		if (potion[0] == 1) {
			potionList.addElement(potion);
		}
	}

	/**
	 * Returns a new outer array one row longer; the existing rows are shared with src, not copied.
	 */
	public static byte[][] appendRow(byte[][] src, byte[] row) {
		byte[][] next;
		if (src != null) {
			next = new byte[src.length + 1][row.length];
			int i;
			for (i = 0; i < next.length; i++) {
				if (i < src.length) {
					next[i] = src[i];
				} else {
					next[i] = row;
				}
			}
		} else {
			next = new byte[1][row.length];
			next[0] = row;
		}
		return next;
	}

	/**
	 * Returns a new array one byte longer with b at the end; null src yields a one-element array.
	 */
	public static byte[] appendByte(byte[] src, byte b) {
		byte[] next;
		if (src != null) {
			next = new byte[src.length + 1];
			int i;
			for (i = 0; i < next.length; i++) {
				if (i < src.length) {
					next[i] = src[i];
				} else {
					next[i] = b;
				}
			}
		} else {
			next = new byte[1];
			next[0] = b;
		}
		return next;
	}

	public boolean isValid(byte[][] data) {
		return true;
	}

	/**
	 * Subtracts qty from the entry and removes it when the count reaches 0 or below. For itemList
	 * the selection and scene reset only when the entry empties; for potionList they reset after
	 * every use when hasRestock is set.
	 */
	public void consumeAt(int idx, int qty, byte fallbackMode, boolean hasRestock, Vector list) {
		byte[] item = (byte[]) list.elementAt(idx);
		item[0] -= qty;
		if (item[0] <= 0) {
			removeAt(idx, list);
			if (hasRestock && list == itemList) {
				engine.selectedIndex = 0;
				GameCanvas.setScene(fallbackMode);
			}
		}
		if (hasRestock && list == potionList) {
			engine.cursorRow = 0;
			GameCanvas.setScene(fallbackMode);
		}
	}

	/**
	 * Removes the whole entry regardless of qty, and for potionList with hasRestock resets the
	 * cursor row and scene.
	 */
	public void removeConsumed(int idx, int qty, byte fallbackMode, boolean hasRestock, Vector list) {
		byte[] potion = (byte[]) list.elementAt(idx);
		removeAt(idx, list);
		if (hasRestock && list == potionList) {
			engine.cursorRow = 0;
			GameCanvas.setScene(fallbackMode);
		}
	}

	/**
	 * Static form of consumeAt that subtracts and removes an emptied entry without touching the
	 * UI.
	 */
	public static void decrementAt(int idx, int qty, byte fallbackMode, boolean hasRestock, Vector list) {
		byte[] itm = (byte[]) list.elementAt(idx);
		itm[0] -= qty;
		if (itm[0] <= 0) {
			removeAt(idx, list);
		}
	}

	/**
	 * Turns the queued addDropType entries into the deck, in queue order, and clears the queue.
	 * flee set to true forbids fleeing; v1 sets boss mode. The scene then switches to battle.
	 */
	public static void endBattle(boolean flee, boolean v1) // builds the deck from the queued entries and switches to battle mode
	{
		byte len = (byte) pendingRecipes.size();
		deck = new short[len];
		int i;
		for (i = 0; i < len; i++) {
			byte[] a = (byte[]) pendingRecipes.elementAt(i);
			deck[i] = (short) a[0];
		}
		pendingRecipes.removeAllElements();
		BattleScreen.canFlee = !flee;
		BattleScreen.bossMode = v1;
		GameCanvas.setScene((byte) 23);
	}

	/**
	 * Creates maxPlayers players and loads each from its index.
	 */
	public void createPlayers() {
		players = new ShopItem[maxPlayers];
		int i;
		for (i = 0; i < maxPlayers; i++) {
			players[i] = new ShopItem(this);
			players[i].loadId((short) i);
		}
	}

	/**
	 * Fills the whole view plus 20 px above and below, so a shaking view stays covered.
	 */
	void drawBanner(int flash, int v) {
		SpriteDrawer.queueRectFill((byte) 1, Camera.viewX, Camera.viewY - 20, Camera.screenWidth, Camera.screenHeight + 40, true, 20, flash, v);
	}

	/**
	 * Called once per frame with the same animId; spawnEffectAtFrame queues an effect only on the
	 * call whose animSlot equals its frame. After animSlot reaches animLength both reset and
	 * BattleScreen.frame advances. An id with no case leaves animLength unchanged, so with
	 * animLength 0 the animation ends after one call.
	 */
	public void playAnimation(int animId, int spriteId) {
		switch (animId) {
			case 1:
				animLength = 75;
				drawBanner(0, 20);
				if (animSlot == 0) {
					shakeTimer = 70;
				}
				spawnEffectAtFrame(5, (Camera.screenWidth / 2 - 40), (Camera.screenHeight / 2 - 25), 6, 1, 0x140);
				spawnEffectAtFrame(15, (Camera.screenWidth / 2 - 40), (Camera.screenHeight / 2 + 10), 6, 1, 0x140);
				spawnEffectAtFrame(25, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 - 25), 6, 1, 0x140);
				spawnEffectAtFrame(25, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 + 30), 6, 1, 0x140);
				spawnEffectAtFrame(35, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 + 10), 6, 1, 0x140);
				spawnEffectAtFrame(45, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 + 40), 6, 1, 0x140);
				break;
			case 2:
				animLength = 30;
				if (animSlot >= 1) {
					drawBanner(0, 20);
				}
				spawnEffectAtFrame(0, (Camera.screenWidth / 2 - 12), (Camera.screenHeight / 2 - 20), 12, 1, 0x140);
				// Effects repeat on modular schedules; at animSlot 13, for example, 13 % 8 is 5
				// and 13 % 5 is 3, so only the first of these rows fires.
				if (animSlot % 8 == 5 && animSlot > 2) {
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 - 20 - 14), 24, 1, 0x140);
				}
				if (animSlot % 6 == 3 && animSlot > 2) {
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 - 20), 24, 1, 0x140);
				}
				if (animSlot % 5 == 1 && animSlot > 2) {
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 - 20 + 19), 24, 1, 0x140);
				}
				if (animSlot % 6 == 1 && animSlot > 3) {
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 - 20 + 30), 24, 1, 0x140);
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 - 20 - 30), 24, 1, 0x140);
				}
				if (animSlot % 5 == 1 && animSlot > 5) {
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 70), (Camera.screenHeight / 2 - 20 + 45), 24, 1, 0x140);
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 70), (Camera.screenHeight / 2 - 20 - 45), 24, 1, 0x140);
				}
				if (animSlot % 5 == 2 && animSlot > 7) {
					spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 80), (Camera.screenHeight / 2 - 20 + 70), 24, 1, 0x140);
				}
				break;
			case 3:
				animLength = 100;
				if (animSlot >= 1) {
					// The banner alternates between two fill values every two frames.
					drawBanner(animSlot % 4 < 2 ? 0 : 0xffffff, 20);
				}
				if (animSlot == 1) {
					shakeTimer = 99;
					pulse = 0;
				}
				if (animSlot < 60) {
					if (animSlot % 4 == 1) {
						// Each spawn row climbs 20 px per group of four frames; at animSlot 9, 9 %
						// 4 is 1 and the y is half the height plus 100 minus 2*20, i.e. 60 below
						// the centre.
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 30), (Camera.screenHeight / 2 + 100 - (animSlot / 4) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 50 - (animSlot / 4) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 50 - (animSlot / 4) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 60), (Camera.screenHeight / 2 + 100 - (animSlot / 4) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 150 - (animSlot / 4) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 150 - (animSlot / 4) * 20), 28, 1, 0x14a);
					}
				}
				if (animSlot >= 50) {
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 150 - (animSlot / 4 - 12) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 150 - (animSlot / 4 - 12) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 100 - (animSlot / 4 - 12) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 30), (Camera.screenHeight / 2 + 50 - (animSlot / 4 - 12) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 60), (Camera.screenHeight / 2 + 50 - (animSlot / 4 - 12) * 20), 28, 1, 0x14a);
					}
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 100 - (animSlot / 4 - 12)), 28, 1, 0x14a);
					}
				}
				if (animSlot < 40) {
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 120 - (animSlot / 4) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 50 - (animSlot / 4) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 60), (Camera.screenHeight / 2 + 30 - (animSlot / 4) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 30), (Camera.screenHeight / 2 + 80 - (animSlot / 4) * 40), 31, 1, 0x14a);
					}
				} else if (animSlot >= 40 && animSlot < 80) {
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 120 - (animSlot / 4 - 10) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 30 - (animSlot / 4 - 10) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 30), (Camera.screenHeight / 2 - 50 - (animSlot / 4 - 10) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 60), (Camera.screenHeight / 2 + 60 - (animSlot / 4 - 10) * 40), 31, 1, 0x14a);
					}
				} else {
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 120 - (animSlot / 4 - 20) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 60), (Camera.screenHeight / 2 + 25 - (animSlot / 4 - 20) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 - 45 - (animSlot / 4 - 20) * 40), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 30), (Camera.screenHeight / 2 + 70 - (animSlot / 4 - 20) * 40), 31, 1, 0x14a);
					}
				}
				// These branches stage the effects by the current frame.
				if (animSlot < 24) {
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 90), (Camera.screenHeight / 2 + 25 - (animSlot / 4) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 90), (Camera.screenHeight / 2 + 40 - (animSlot / 4) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 90), (Camera.screenHeight / 2 + 75 - (animSlot / 4) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 90), (Camera.screenHeight / 2 + 60 - (animSlot / 4) * 60), 32, 1, 0x14a);
					}
				} else if (animSlot >= 24 && animSlot < 48) {
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 30 - (animSlot / 4 - 6) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 90), (Camera.screenHeight / 2 + 40 - (animSlot / 4 - 6) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 90), (Camera.screenHeight / 2 + 75 - (animSlot / 4 - 6) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 80 - (animSlot / 4 - 6) * 60), 32, 1, 0x14a);
					}
				} else if (animSlot >= 48 && animSlot < 72) {
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 90), (Camera.screenHeight / 2 + 30 - (animSlot / 4 - 12) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 90), (Camera.screenHeight / 2 + 40 - (animSlot / 4 - 12) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 75 - (animSlot / 4 - 12) * 60), 32, 1, 0x14a);
					}
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 90), (Camera.screenHeight / 2 + 80 - (animSlot / 4 - 12) * 60), 32, 1, 0x14a);
					}
				} else {
					if (animSlot % 4 == 3) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 90), (Camera.screenHeight / 2 + 30 - (animSlot / 4 - 18) * 60), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 2) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2), (Camera.screenHeight / 2 + 40 - (animSlot / 4 - 18) * 60), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 0) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 - 90), (Camera.screenHeight / 2 + 75 - (animSlot / 4 - 18) * 60), 31, 1, 0x14a);
					}
					if (animSlot % 4 == 1) {
						spawnEffectAtFrame(animSlot, (Camera.screenWidth / 2 + 90), (Camera.screenHeight / 2 + 80 - (animSlot / 4 - 18) * 60), 31, 1, 0x14a);
					}
				}
				break;
			// No banner is drawn here; the shake starts on slot 1 and the effects are placed
			// relative to the right edge of the screen.
			case 5:
				animLength = 75;
				if (animSlot == 1) {
					shakeTimer = 65;
				}
				spawnEffectAtFrame(3, (Camera.screenWidth - 150), 120, 22, 1, 0x140);
				spawnEffectAtFrame(10, (Camera.screenWidth - 150), 120, 23, 1, 0x140);
				spawnEffectAtFrame(40, (Camera.screenWidth - 150), 120, 22, 1, 0x140);
				spawnEffectAtFrame(50, (Camera.screenWidth - 150), 120, 22, 1, 0x140);
				spawnEffectAtFrame(1, (Camera.screenWidth - 150), 150, 23, 1, 0x140);
				spawnEffectAtFrame(20, (Camera.screenWidth - 150), 150, 22, 1, 0x140);
				spawnEffectAtFrame(30, (Camera.screenWidth - 150), 150, 23, 1, 0x140);
				spawnEffectAtFrame(15, (Camera.screenWidth - 150), 180, 22, 1, 0x140);
				spawnEffectAtFrame(45, (Camera.screenWidth - 150), 180, 22, 1, 0x140);
				spawnEffectAtFrame(2, (Camera.screenWidth - 150), 220, 23, 1, 0x140);
				spawnEffectAtFrame(22, (Camera.screenWidth - 150), 220, 22, 1, 0x140);
				spawnEffectAtFrame(50, (Camera.screenWidth - 150), 220, 23, 1, 0x140);
				break;
			case 8:
				animLength = 35;
				drawBanner(0, 20);
				if (animSlot == 0) {
					shakeTimer = 30;
				}
				spawnEffectAtFrame(5, (Camera.screenWidth / 2), (Camera.screenHeight / 2 - 5), 5, 1, 0x140);
				spawnEffectAtFrame(8, (Camera.screenWidth / 2), (Camera.screenHeight / 2 - 5), 6, 1, 0x140);
				spawnEffectAtFrame(8, (Camera.screenWidth / 2), (Camera.screenHeight / 2 - 5), 6, 1, 0x140);
				spawnEffectAtFrame(8, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2 - 5), 6, 1, 0x140);
				spawnEffectAtFrame(8, (Camera.screenWidth / 2 + 100), (Camera.screenHeight / 2 - 5), 6, 1, 0x140);
				spawnEffectAtFrame(14, (Camera.screenWidth / 2), (Camera.screenHeight / 2 - 5), 6, 1, 0x140);
				spawnEffectAtFrame(14, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2 - 50), 6, 1, 0x140);
				spawnEffectAtFrame(14, (Camera.screenWidth / 2 + 100), (Camera.screenHeight / 2 - 10), 6, 1, 0x140);
				spawnEffectAtFrame(14, (Camera.screenWidth / 2), (Camera.screenHeight / 2 - 15), 6, 1, 0x140);
				break;
			case 14:
				if (animSlot == 1) {
					shakeTimer = 6;
				}
				animLength = 20;
				spawnEffectAtFrame(1, (Camera.screenWidth / 2), (Camera.screenHeight / 2), 4, 0, 0x140);
				spawnEffectAtFrame(1, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2), 4, 0, 0x140);
				spawnEffectAtFrame(1, (Camera.screenWidth / 2), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(1, (Camera.screenWidth / 2 + 100), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(1, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2), (Camera.screenHeight / 2), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2 + 100), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2), (Camera.screenHeight / 2), 4, 0, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2), 4, 0, 0x140);
				spawnEffectAtFrame(9, (Camera.screenWidth / 2), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(9, (Camera.screenWidth / 2 + 100), (Camera.screenHeight / 5), 4, 0, 0x140);
				spawnEffectAtFrame(9, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 5), 4, 0, 0x140);
				break;
			case 17:
				if (animSlot == 1) {
					shakeTimer = 35;
				}
				animLength = 30;
				spawnEffectAtFrame(0, (Camera.screenWidth - 60), (Camera.screenHeight / 2), 57, 0, 0x140);
				spawnEffectAtFrame(4, (Camera.screenWidth - 60 + 20), (Camera.screenHeight / 2 - 20), 57, 0, 0x140);
				spawnEffectAtFrame(8, (Camera.screenWidth - 60 + 40), (Camera.screenHeight / 2 + 20), 57, 0, 0x140);
				spawnEffectAtFrame(12, (Camera.screenWidth - 60 + 20), (Camera.screenHeight / 2), 57, 0, 0x140);
				spawnEffectAtFrame(14, (Camera.screenWidth - 60 + 60), (Camera.screenHeight / 2 + 50), 57, 0, 0x140);
				spawnEffectAtFrame(16, (Camera.screenWidth - 60), (Camera.screenHeight / 2), 57, 0, 0x140);
				spawnEffectAtFrame(20, (Camera.screenWidth - 60 + 60), (Camera.screenHeight / 2), 57, 0, 0x140);
				spawnEffectAtFrame(24, (Camera.screenWidth - 60), (Camera.screenHeight / 2 + 20), 57, 0, 0x140);
				spawnEffectAtFrame(28, (Camera.screenWidth - 60 + 50), (Camera.screenHeight / 2 + 40), 57, 0, 0x140);
				break;
			case 23:
				if (animSlot == 1) {
					shakeTimer = 29;
				}
				drawBanner(0, 20);
				animLength = 30;
				spawnEffectAtFrame(1, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 - 50), 29, spriteId, 0x140);
				spawnEffectAtFrame(6, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2 - 30), 29, spriteId, 0x140);
				spawnEffectAtFrame(12, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 + 30), 29, spriteId, 0x140);
				spawnEffectAtFrame(20, (Camera.screenWidth / 2 + 50), (Camera.screenHeight / 2 + 30), 29, spriteId, 0x140);
				spawnEffectAtFrame(5, (Camera.screenWidth / 2), (Camera.screenHeight / 2), 29, spriteId, 0x140);
				spawnEffectAtFrame(15, (Camera.screenWidth / 2), (Camera.screenHeight / 2), 29, spriteId, 0x140);
		}
		animSlot++;
		if (animSlot >= animLength) {
			animLength = 0;
			animSlot = 0;
			advanceFrame();
		}
	}

	/**
	 * The switch runs once per target, so an effect whose frame matches is queued for every target
	 * at its own position. animSlot advances once per call after all targets, so all targets share
	 * the same timeline.
	 */
	public void playPlayerAnimation(int animId, ShopItem[] targets, int spriteId) {
		for (int i = 0; i < targets.length; i++) {
			switch (animId) {
				case 4:
					animLength = 16;
					spawnEffectAtFrame(1, targets[i].posX - 30, targets[i].posY, 14, 0, targets[i].posY + 31);
					break;
				case 6:
					animLength = 27;
					spawnEffectAtFrame(1, targets[i].posX, targets[i].posY - 30, 33, 0, targets[i].posY + 31);
					spawnEffectAtFrame(14, targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 31);
					break;
				case 7:
					animLength = 27;
					spawnEffectAtFrame(1, targets[i].posX, targets[i].posY - 30, 33, 0, targets[i].posY + 31);
					spawnEffectAtFrame(14, targets[i].posX, targets[i].posY, 16, 0, targets[i].posY + 31);
					break;
				case 9:
					animLength = 12;
					if (animSlot == 5) {
						shakeTimer = 5;
					}
					spawnEffectAtFrame(1, targets[i].posX, targets[i].posY - 90, 45, 0, targets[i].posY + 31);
					break;
				case 10:
					animLength = 14;
					spawnEffectAtFrame(1, targets[i].posX, targets[i].posY, 47, 0, targets[i].posY + 31);
					break;
				case 11:
					animLength = 30;
					spawnEffectAtFrame(11, targets[i].posX - 10, targets[i].posY, 48, 0, targets[i].posY + 29);
					spawnEffectAtFrame(11, targets[i].posX - 10, targets[i].posY, 49, 0, targets[i].posY + 31);
					break;
				case 12:
					animLength = 21;
					spawnEffectAtFrame(1, targets[i].posX - 30, targets[i].posY, 52, 0, targets[i].posY + 31);
					spawnEffectAtFrame(14, targets[i].posX, targets[i].posY - 10, 53, 0, targets[i].posY + 32);
					break;
				case 13:
					animLength = 37;
					if (animSlot >= 1) {
						drawBanner(0, 20);
					}
					spawnEffectAtFrame(3, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 + 50), 28, 1, 0x14a);
					spawnEffectAtFrame(3, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2), 28, 1, 0x14a);
					spawnEffectAtFrame(3, (Camera.screenWidth / 2 - 50), (Camera.screenHeight / 2 - 50), 28, 1, 0x14a);
					break;
				case 15:
					animLength = 6;
					spawnEffectAtFrame(0, targets[i].posX, targets[i].posY, 55, 0, targets[i].posY + 31);
					break;
				case 16:
					if (animSlot == 1) {
						shakeTimer = 3;
					}
					animLength = 11;
					spawnEffectAtFrame(0, targets[i].posX - 5, targets[i].posY, 56, 0, targets[i].posY + 31);
					spawnEffectAtFrame(3, targets[i].posX + 12, targets[i].posY, 56, 0, targets[i].posY + 31);
					spawnEffectAtFrame(6, targets[i].posX + 12, targets[i].posY + 3, 56, 0, targets[i].posY + 31);
					break;
				case 18:
					animLength = 20;
					spawnEffectAtFrame(2, targets[i].posX - 20, targets[i].posY, 40, 0, targets[i].posY + 31);
					break;
				case 19:
					animLength = 12;
					spawnEffectAtFrame(0, targets[i].posX + 50, targets[i].posY - 15, 39, 0, targets[i].posY + 31);
					break;
				case 20:
					animLength = 8;
					spawnEffectAtFrame(0, targets[i].posX, targets[i].posY - 15, 59, 0, targets[i].posY + 31);
					break;
				case 21:
					animLength = 5;
					spawnEffectAtFrame(0, targets[i].posX, targets[i].posY, 60, 0, targets[i].posY + 31);
					break;
				case 22:
					animLength = 12;
					spawnEffectAtFrame(0, targets[i].posX, targets[i].posY - 50, 3, 1, targets[i].posY + 31);
					break;
				case 24:
					animLength = 10;
					spawnEffectAtFrame(0, targets[i].posX, targets[i].posY, 2, 1, targets[i].posY + 31);
					break;
				case 25:
					animLength = 18;
					spawnEffectAtFrame(2, targets[i].posX - 20, targets[i].posY, 38, 0, targets[i].posY + 31);
					break;
				case 30:
					// A fill above the map, 500 px tall, is queued because the view scrolls up to
					// y -400 in this animation.
					SpriteDrawer.queueRectFill((byte) 1, 0, -500, Camera.screenWidth, 500, true, 20, 0, 20);
					animLength = 80;
					if (animSlot > 8) {
						drawBanner(0, 20);
					}
					// The view pans up over slots 10 to 15 and returns down in steps over slots 55
					// to 64.
					switch (animSlot) {
						case 10:
							Camera.setView(0, -5);
							break;
						case 11:
							Camera.setView(0, -12);
							break;
						case 12:
							Camera.setView(0, -32);
							break;
						case 13:
							Camera.setView(0, -62);
							break;
						case 14:
							Camera.setView(0, -102);
							break;
						case 15:
							Camera.setView(0, -400);
							break;
						case 55:
							Camera.setView(0, -350);
							break;
						case 56:
							Camera.setView(0, -300);
							break;
						case 57:
							Camera.setView(0, -250);
							break;
						case 58:
							Camera.setView(0, -200);
							break;
						case 59:
							Camera.setView(0, -150);
							break;
						case 60:
							Camera.setView(0, -100);
							break;
						case 61:
							Camera.setView(0, -50);
							break;
						case 62:
							Camera.setView(0, -30);
							break;
						case 63:
							Camera.setView(0, -20);
							break;
						case 64:
							Camera.setView(0, 0);
							break;
					}
					// scriptCounter grows by 10 on each of slots 21 to 29, reaching 90, which
					// slides the two images downward; it is cleared after slot 68.
					if (animSlot > 20 && animSlot < 30) {
						scriptCounter += 10;
					}
					if (animSlot > 20) {
						SpriteDrawer.queueImage(0xef, 0, -500 + scriptCounter, 20, (byte) 1, 0x140);
						SpriteDrawer.queueImage(0xef, 0x58, -500 + scriptCounter, 20, (byte) 0, 0x140);
					}
					spawnEffectAtFrame(15, 0x58, -330, 47, 0, 0x140);
					spawnEffectAtFrame(30, 0x58, -340, 48, 0, 5020);
					spawnEffectAtFrame(34, 0x58, -340, 50, 0, 5020);
					spawnEffectAtFrame(38, 0x58, -340, 50, 0, 5020);
					spawnEffectAtFrame(42, 0x58, -340, 50, 0, 5020);
					spawnEffectAtFrame(46, 0x58, -340, 50, 0, 5020);
					spawnEffectAtFrame(50, 0x58, -330, 49, 0, 0x140);
					spawnEffectAtFrame(55, 0x58, -160, 49, 0, 0x140);
					spawnEffectAtFrame(68, targets[i].posX, targets[i].posY - 60, 5, 1, targets[i].posY + 31);
					if (animSlot > 68) {
						scriptCounter = 0;
					}
					break;
			}
		}
		animSlot++;
		if (animSlot >= animLength) {
			animLength = 0;
			animSlot = 0;
			advanceFrame();
		}
	}

	/**
	 * Queues the effect only on the call where the shared animSlot equals frame; other calls do
	 * nothing.
	 */
	void spawnEffectAtFrame(int frame, int sx, int sy, int spriteId, int mode, int depth) {
		if (animSlot == frame) {
			RenderQueue.enqueue(sx, sy, spriteId, mode, depth);
		}
	}

	/**
	 * Sets shakeTimer only on the matching frame; the value is narrowed to a byte first.
	 */
	void setTimerAtFrame(int frame, int value) {
		if (animSlot == frame) {
			shakeTimer = (byte) value;
		}
	}

	/**
	 * Row height is idx*5 + 2, so idx 2 gives 12 px rows. In mode 0 the repeat count covers a 320
	 * px width; otherwise it is total minus 1 and the row index moves one further up.
	 */
	public void drawTextRow(int tx, int ty, int idx, byte mode, byte total, byte idx2, int fade) {
		int rowH = idx * 5 + 2;
		byte repeatCount;
		if (mode == 0) {
			repeatCount = (byte) (320 / rowH + 1);
			int i = 1;
		} else {
			repeatCount = (byte) (total - 1);
			if (repeatCount >= 0) {
				idx2++;
			}
		}
		if (repeatCount >= 0) {
			// The source region cycles through four frames chosen by tickCount % 4, offset by four
			// per idx.
			SpriteDrawer.queueImageRegion(68, tx, ty - rowH * idx2, GameData.regionBounds[GameCanvas.tickCount % 4 + idx * 4], 36, (byte) 0, fade);
		}
	}

	/**
	 * Moves each particle by its velocity; one that leaves the view by more than 10 px left or
	 * right, or passes above the top, is respawned at a random spot in the view's upper part.
	 */
	public void updateParticles() {
		int i;
		for (i = 0; i < particles.length; i++) {
			particles[i][0] += particles[i][3];
			particles[i][1] += particles[i][4];
			if (particles[i][0] <= Camera.viewX - 10 || particles[i][0] >= Camera.viewX + Camera.screenWidth + 10 || particles[i][1] <= Camera.viewY - 10) {
				particles[i][0] = (short) (Camera.viewX + randomUpTo(Camera.screenWidth));
				particles[i][1] = (short) (Camera.viewY + randomUpTo(Camera.screenHeight - 100));
				particles[i][2] = (short) (randomUpTo(1));
				particles[i][3] = (short) randomRange(-1, 1);
				// randomRange(6, 6) always returns 6, so every particle rises 6 px per frame.
				particles[i][4] = (short) -randomRange(6, 6);
				particles[i][5] = (short) -randomRange(1, 4);
			}
		}
	}

	/**
	 * Places each particle randomly across the view width and the top part of its height,
	 * excluding the bottom 100 px.
	 */
	public void initParticles() // initialize particles
	{
		int i;
		for (i = 0; i < particles.length; i++) {
			particles[i][0] = (short) (Camera.viewX + randomUpTo(Camera.screenWidth));
			particles[i][1] = (short) (Camera.viewY + randomUpTo(Camera.screenHeight - 100));
			particles[i][2] = (short) (randomUpTo(1));
			particles[i][3] = (short) randomRange(-1, 1);
			particles[i][4] = (short) -randomRange(6, 6);
			particles[i][5] = (short) -randomRange(1, 4);
		}
	}

	/**
	 * Star x grows with index times a random spacing of 10 to 14; y lies between -40 and 10, and
	 * the third value is a random 0 to 7.
	 */
	void initStars() // initialize stars
	{
		stars = new short[10][3];
		int i;
		for (i = 0; i < stars.length; i++) {
			stars[i][0] = (short) (8 + i * randomRange(10, 14));
			stars[i][1] = (short) (10 - randomUpTo(50));
			stars[i][2] = (short) randomUpTo(7);
		}
	}

	void noopHook() // empty hook
	{
	}

	/**
	 * Advances pulse by one and wraps it to 0 once it reaches the screen height.
	 */
	void updateCounter(int x, int y, int z) {
		++pulse;
		if (pulse >= Camera.screenHeight) {
			pulse = 0;
		}
	}

	/**
	 * Queues a slide from (x1, y1) to (x2, y2); the trailing 0 is the frame counter drawRecords
	 * advances.
	 */
	void addRecord(int x1, int y1, int x2, int y2, int type) {
		records.addElement(new int[]{x1, y1, x2, y2, type, 0});
	}

	void drawRecords() // draws queued sprites sliding from their start point to their end point
	{
		int resultX, resultY;
		int i;
		for (i = 0; i < records.size(); i++) {
			int[] rect = (int[]) records.elementAt(i);
			// The slide runs over eight fixed frames: three fixed steps out of the start (4 px on
			// x and 3 px on y), three fixed steps into the end, and the whole remaining gap
			// crossed between frames 3 and 4. When the two X values are equal, the X step is 0.
			resultX = rect[2] - rect[0] > 0 ? 4 : rect[2] - rect[0] == 0 ? 0 : -4;
			resultY = rect[3] - rect[1] > 0 ? 3 : rect[3] - rect[1] == 0 ? 0 : -3;
			// For a slide from x 0 to 100 the x offsets per frame are 0, 4, 8, 12, 88, 92, 96 and
			// 100.
			final int[][] xy = {{0, resultX, resultX * 2, resultX * 3, (rect[2] - rect[0] - resultX * 3), (rect[2] - rect[0] - resultX * 2), (rect[2] - rect[0] - resultX), rect[2] - rect[0]}, {0, resultY, resultY * 2, resultY * 3, (rect[3] - rect[1] - resultY * 3), (rect[3] - rect[1] - resultY * 2), (rect[3] - rect[1] - resultY), rect[3] - rect[1]}};
			// Type 0 draws with a -49 x offset and flag 0, any other type with -20 and flag 1;
			// depth follows the current y plus 30.
			SpriteDrawer.queueImage(60, rect[0] + xy[0][rect[5]] + (rect[4] == 0 ? -49 : -20), rect[1] + xy[1][rect[5]], 36, (byte) (rect[4] == 0 ? 0 : 1), rect[1] + xy[1][rect[5]] + 30);
			if (++rect[5] >= xy[0].length) {
				// Stepping back after removal keeps the loop from skipping the entry that moves
				// into this index.
				records.removeElementAt(i);
				i--;
			}
		}
	}

	void advanceFrame() // increments BattleScreen frame
	{
		BattleScreen.frame++;
	}

	/**
	 * Each call adds one deck id to the queue consumed by endBattle.
	 */
	public static void addDropType(int infoType) // queues an entry for the next scripted battle deck
	{
		pendingRecipes.addElement(new byte[]{(byte) infoType});
	}

	/**
	 * Integer average of party levels; levels 5 and 8 give 13 / 2 = 6. The sum is a short, so it
	 * relies on the small party.
	 */
	short averageLevel() {
		short sum = 0;
		int i = (byte) 0;
		for (; i < partyIds.length; i++) {
			sum += players[partyIds[i]].level;
		}
		return (short) (sum / partyIds.length);
	}

	/**
	 * Restores every player's HP and MP to their maximums.
	 */
	static void syncPlayerStats() {
		int i;
		for (i = 0; i < players.length; i++) {
			players[i].hp = players[i].maxHp;
			players[i].mp = players[i].maxMp;
		}
	}

	/**
	 * Same restore as syncPlayerStats.
	 */
	static void resyncPlayerStats() {
		int i;
		for (i = 0; i < players.length; i++) {
			players[i].hp = players[i].maxHp;
			players[i].mp = players[i].maxMp;
		}
	}

	/**
	 * Returns the first index holding b, or -1 when absent.
	 */
	public static byte indexOfByte(short b, byte[] arr) {
		int i;
		for (i = 0; i < arr.length; i++) {
			if (b == arr[i]) {
				return (byte) i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the image name, or -1 when it is not listed.
	 */
	public static short findNameIndex(String name) {
		int i;
		for (i = 0; i < SpriteDrawer.IMAGE_NAMES.length; i++) {
			if (name.equals(SpriteDrawer.IMAGE_NAMES[i])) {
				return (short) i;
			}
		}
		return -1;
	}

	/**
	 * Loads three groups of tables, for sprites, fighters and effects, only when their index
	 * arrays exist. Each file name is built from the mapped byte, and a missing resource leaves a
	 * null entry.
	 */
	public void loadSpriteData() {
		int i;
		if (GameData.indexMap != null) {
			i = GameData.indexMap.length;
			GameData.tileLayersA = new byte[i][][];
			GameData.tileLayersB = new byte[i][][];
			GameData.zoneTiles = new byte[i][][][];
			for (int j = 0; j < i; j++) {
				byte mapping = GameData.indexMap[j];
				GameData.tileLayersA[j] = readByteTable("/data/s" + mapping + "_c.bin");
				GameData.tileLayersB[j] = readVarTable("/data/s" + mapping + "_f.bin");
				GameData.zoneTiles[j] = readAnimTable("/data/s" + mapping + "_m.bin");
			}
		} else {
			System.out.println("nothing sprite!!!");
		}
		if (GameData.sequenceIndex != null) {
			i = GameData.sequenceIndex.length;
			GameData.tileLayersD = new byte[i][][];
			GameData.tileLayersE = new byte[i][][];
			GameData.tileLayersG = new byte[3][][];
			for (int j = 0; j < i; j++) {
				byte mapping = GameData.sequenceIndex[j];
				GameData.tileLayersD[j] = readByteTable("/data/f" + mapping + "_c.bin");
				GameData.tileLayersE[j] = readVarTable("/data/f" + mapping + "_f.bin");
			}
			// The three adjust tables are loaded only with the fighter group.
			for (int j = 0; j < GameData.tileLayersG.length; j++) {
				GameData.tileLayersG[j] = readByteTable("/data/adjust" + j + ".bin");
			}
		} else {
			System.out.println("nothing fighter!!!");
		}
		if (GameData.tileIndex != null) {
			i = GameData.tileIndex.length;
			GameData.tileLayersI = new byte[i][][];
			GameData.tileLayersJ = new byte[i][][];
			GameData.tileLayersK = new byte[i][][][];
			for (int j = 0; j < i; j++) {
				byte mapping = GameData.tileIndex[j];
				GameData.tileLayersI[j] = readByteTable("/data/e" + mapping + "_c.bin");
				mapping = GameData.tileIndex[j];
				GameData.tileLayersJ[j] = readVarTable("/data/e" + mapping + "_f.bin");
				GameData.tileLayersK[j] = readAnimTable("/data/e" + mapping + "_m.bin");
			}
			GameData.publicTableC = readByteTable("/bd_c.bin");
			GameData.publicTableD = readVarTable("/bd_f.bin");
		} else {
			System.out.println("nothing effect!!!");
		}
	}

	/**
	 * Reads a short record count, then per record: a short, a length-prefixed UTF-8 name, and the
	 * remaining fields in a fixed order that must match the file. potionList is also replaced with
	 * an empty Vector. A read error is printed and leaves the array partly filled.
	 */
	public void loadEquipment() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
		try {
			int i;
			byte[] buff;
			short length = dis.readShort();
			buff = null;
			equipments = new EffectText[length];
			potionList = new Vector();
			for (i = (byte) 0; i < equipments.length; i++) {
				equipments[i] = new EffectText(this);
				equipments[i].dropRate = dis.readShort();
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				equipments[i].name = new String(buff, "UTF-8");
				equipments[i].level = dis.readByte();
				equipments[i].category = dis.readByte();
				equipments[i].hpBonus = dis.readShort();
				equipments[i].attackBonus = dis.readShort();
				equipments[i].slot = dis.readByte();
				equipments[i].rarity = dis.readByte();
				equipments[i].cooldown = dis.readShort();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("equipment data error!");
		}
		return;
	}

	/**
	 * True only for types 5, 6, 24, 26, 36 and 46.
	 */
	boolean isSpecialType(int t)
	{
		return t == 5 || t == 6 || t == 24
				|| t == 26 || t == 36 || t == 46;
	}

	/**
	 * Same layout pattern as loadEquipment for item.dat: a count, then per record a kind byte, two
	 * length-prefixed UTF-8 strings and a fixed run of numeric fields. itemList is reset here, and
	 * every loaded item is marked enabled.
	 */
	public void loadItems() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("item.dat"));
		try {
			int i;
			byte[] buff;
			short length = dis.readShort();
			buff = null;
			items = new ItemData[length];
			itemList = new Vector();
			for (i = (byte) 0; i < items.length; i++) {
				items[i] = new ItemData(this);
				items[i].kind = dis.readByte();
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				items[i].title = new String(buff, "UTF-8");
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				items[i].text = new String(buff, "UTF-8");
				items[i].stat1 = dis.readByte();
				items[i].stat2 = dis.readByte();
				items[i].stat3 = dis.readByte();
				items[i].stat4 = dis.readByte();
				items[i].price = dis.readShort();
				items[i].weight = dis.readShort();
				items[i].grade = dis.readByte();
				items[i].level = dis.readByte();
				items[i].sellPrice = dis.readByte();
				items[i].maxStack = dis.readShort();
				items[i].cooldown = dis.readByte();
				items[i].hpBonus = dis.readByte();
				items[i].rarity = dis.readShort();
				items[i].atkBonus = dis.readByte();
				items[i].defBonus = dis.readByte();
				items[i].speedBonus = dis.readByte();
				items[i].slot = dis.readByte();
				items[i].enabled = true;
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("item data error!");
		}
		return;
	}

	/**
	 * Per fighter: a flag byte, a name, a comma list parsed into rowData where the text NULL
	 * yields a null row, and twelve numbers of mixed widths read in a fixed order.
	 */
	public void loadFighters() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
		try {
			int i, j;
			String s;
			byte[] buff;
			short length = dis.readShort();
			buff = null;
			GameData.labelNames = new String[length];
			GameData.rowData = new byte[length][];
			GameData.tierCountsExtra = new int[length][12];
			GameData.flagBytes = new byte[length];
			for (i = 0; i < length; i++) {
				GameData.flagBytes[i] = dis.readByte();
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				GameData.labelNames[i] = new String(buff, "UTF-8");
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				s = new String(buff, "UTF-8");
				if (!s.equals("NULL")) {
					String[] str = ScriptRunner.splitTrimmed(s, ",");
					GameData.rowData[i] = new byte[str.length];
					for (j = (byte) 0; j < str.length; j++) {
						GameData.rowData[i][j] = (byte) ScriptRunner.parseIntExpr(str[j]);
					}
				} else {
					GameData.rowData[i] = null;
				}
				GameData.tierCountsExtra[i][0] = dis.readByte();
				GameData.tierCountsExtra[i][1] = dis.readByte();
				GameData.tierCountsExtra[i][2] = dis.readInt();
				GameData.tierCountsExtra[i][3] = dis.readShort();
				GameData.tierCountsExtra[i][4] = dis.readShort();
				GameData.tierCountsExtra[i][5] = dis.readShort();
				GameData.tierCountsExtra[i][6] = dis.readShort();
				GameData.tierCountsExtra[i][7] = dis.readByte();
				GameData.tierCountsExtra[i][8] = dis.readByte();
				GameData.tierCountsExtra[i][9] = dis.readByte();
				GameData.tierCountsExtra[i][10] = dis.readShort();
				GameData.tierCountsExtra[i][11] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("fighter data error!");
		}
		return;
	}

	/**
	 * A skill is usable only when its mode is non-zero and the player's HP, MP and fury each reach
	 * the skill's costs in posX, posY and targetX. Mode 3 then works in both contexts; otherwise
	 * flagA requires mode 2 and its absence mode 1.
	 */
	public boolean canUseSkill(ShopItem player, Settings skill, boolean flagA) {
		divisor = 1;
		if (skill.mode == 0
				|| player.hp < skill.posX / divisor || player.mp < skill.posY / divisor
				|| player.fury < skill.targetX / divisor) {
			return false;
		}
		if (skill.mode == 3) {
			return true;
		}
		return flagA ? skill.mode == 2 : skill.mode == 1;
	}

	/**
	 * HP is clamped to at least 1, so paying a cost never drops it to zero; MP and fury are
	 * clamped at 0.
	 */
	void applySkillCost(ShopItem player, Settings skill) // deducts skill resources
	{
		divisor = 1;
		player.hp -= skill.posX / divisor;
		player.mp -= skill.posY / divisor;
		player.fury -= skill.targetX / divisor;
		player.hp = Math.max(1, player.hp);
		player.mp = Math.max(0, player.mp);
		player.fury = (byte) Math.max(0, player.fury);
	}

	/**
	 * Kinds 2 to 4 reset the matching status slot to a fresh two-short array, kind 7 resets all
	 * three, kind 1 sets pose 0, and other kinds do nothing.
	 */
	void applySkillEffect(byte kind, ShopItem target) // applies skill effects
	{
		switch (kind) {
			case 1:
				target.setPose((byte) 0);
				break;
			case 2:
				target.statusEffects[2] = new short[2];
				break;
			case 3:
				target.statusEffects[3] = new short[2];
				break;
			case 4:
				target.statusEffects[4] = new short[2];
				break;
			case 7:
				target.statusEffects[4] = new short[2];
				target.statusEffects[2] = new short[2];
				target.statusEffects[3] = new short[2];
				break;
		}
	}

	/**
	 * Per skill: a short, two strings, eight single bytes split by a score short, two comma lists
	 * where NULL yields null, and six more fields. The field order must match skill.dat.
	 */
	public void loadSkills() {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
		try {
			int i, j;
			String s;
			byte[] buff;
			short length = dis.readShort();
			buff = null;
			skills = new Settings[length];
			for (i = 0; i < skills.length; i++) {
				skills[i] = new Settings(this);
				skills[i].width = dis.readShort();
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				skills[i].title = new String(buff, "UTF-8");
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				skills[i].name = new String(buff, "UTF-8");
				skills[i].flags = dis.readByte();
				skills[i].mode = dis.readByte();
				skills[i].level = dis.readByte();
				skills[i].speed = dis.readByte();
				skills[i].volume = dis.readByte();
				skills[i].fade = dis.readByte();
				skills[i].state = dis.readByte();
				skills[i].score = dis.readShort();
				skills[i].lives = dis.readByte();
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				s = new String(buff, "UTF-8");
				if (!s.equals("NULL")) {
					String[] str = ScriptRunner.splitTrimmed(s, ",");
					skills[i].data = new byte[str.length];
					for (j = (byte) 0; j < str.length; j++) {
						skills[i].data[j] = (byte) ScriptRunner.parseIntExpr(str[j]);
					}
				} else {
					skills[i].data = null;
				}
				buff = new byte[dis.readShort()];
				dis.readFully(buff);
				s = new String(buff, "UTF-8");
				if (!s.equals("NULL")) {
					String[] str = ScriptRunner.splitTrimmed(s, ",");
					skills[i].offsets = new short[str.length];
					for (j = (byte) 0; j < str.length; j++) {
						skills[i].offsets[j] = (short) ScriptRunner.parseIntExpr(str[j]);
					}
				} else {
					skills[i].offsets = null;
				}
				skills[i].color = dis.readByte();
				skills[i].posX = dis.readShort();
				skills[i].posY = dis.readShort();
				skills[i].targetX = dis.readShort();
				skills[i].health = dis.readByte();
				skills[i].alpha = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println("skill data error!");
		}
		return;
	}

	/**
	 * Reads /data/b followed by layoutId and .bin, so it has to run after the camera sets up the
	 * layout. Each row's source columns 1 to 3 give x, y and direction, and column 0 is not used;
	 * a missing file leaves monsterTable null and disables monsters.
	 */
	public void loadScript() {
		monsterTable = null;
		short[][] monsters = readShortTable(new StringBuffer().append("/data/b").append(screen.layoutId).append(".bin").toString());
		if (monsters == null) {
			return;
		}
		monsterTable = new short[monsters.length][10];
		int i;
		for (i = 0; i < monsterTable.length; i++) {
			monsterTable[i][0] = monsters[i][1];
			monsterTable[i][1] = monsters[i][2];
			// A direction of -1 makes the monster stand still (state 0); otherwise it patrols
			// (state 1) from a random step count.
			if (monsters[i][3] == -1) {
				monsterTable[i][2] = monsterTable[i][3] = (byte) 0;
			} else {
				monsterTable[i][2] = monsters[i][3];
				monsterTable[i][3] = (byte) 1;
				monsterTable[i][4] = (short) randomUpTo(12);
				// Source directions are remapped: 0 becomes 3, 1 becomes 0, 3 becomes 1, and 2 is
				// kept.
				switch (monsterTable[i][2]) {
					case 0:
						monsterTable[i][2] = (short) 3;
						break;
					case 1:
						monsterTable[i][2] = (short) 0;
						break;
					case 3:
						monsterTable[i][2] = (short) 1;
						break;
				}
			}
			// The spawn copy is what updateMonsters restores when the monster respawns.
			monsterTable[i][7] = monsterTable[i][0];
			monsterTable[i][8] = monsterTable[i][1];
			monsterTable[i][9] = monsterTable[i][2];
			monsterTable[i][5] = (short) randomUpTo(2);
		}
	}

	/**
	 * Splits the distance into n steps; from (0, 0) to (20, 10) with n 10 the step is (2, 1). A
	 * step that rounds to (0, 0) becomes (1, 1).
	 */
	public static short[] stepVector(int sx, int sy, int ex, int ey, int n) {
		short[] s = new short[2];
		s[0] = (short) ((ex - sx) / n);
		s[1] = (short) ((ey - sy) / n);
		if (s[0] == 0 && s[1] == 0) {
			s[0] = (byte) 1;
			s[1] = (byte) 1;
		}
		return s;
	}

	/**
	 * Runs the monster state machine: 0 stands, 1 patrols, 2 chases, 3 has caught the player, 4
	 * waits to respawn. Nothing moves until the script has loaded and no script movement is
	 * pending.
	 */
	public void updateMonsters() {
		if (monsterTable == null) {
			return;
		}
		if (!ScriptLoader.loaded || ScriptRunner.movePending)
		{
			return;
		}
		int sx, sy;
		// The chase point is offset 8 px right of and 8 px above the controlled NPC's pixel
		// position.
		sx = npcs[currentNpcIndex].pixelX + 8;
		sy = npcs[currentNpcIndex].pixelY - 8;
		int i;
		for (i = 0; i < monsterTable.length; i++) {
			if (monsterTable[i][3] == 4) {
				monsterTimers[i]++;
				// After 450 frames in state 4 the monster returns to its spawn position and
				// direction in state 1, even when it started standing.
				if (monsterTimers[i] < 450) {
					continue;
				}
				monsterTable[i][0] = monsterTable[i][7];
				monsterTable[i][1] = monsterTable[i][8];
				monsterTable[i][2] = monsterTable[i][9];
				monsterTable[i][3] = 1;
			}
			switch (monsterTable[i][3]) {
				case 0:
					// Coming within 30 px on both axes starts a chase with a step divisor of 10.
					if (Math.abs(monsterTable[i][0] - sx) < 31 && Math.abs(monsterTable[i][1] - sy) < 31) {
						monsterTable[i][3] = 2;
						monsterTable[i][6] = 10;
					}
					break;
				case 1:
					int lx = 0;
					int ly = 0;
					// Direction 0 moves right, 1 left, 2 down and 3 up, 4 px per frame.
					lx = monsterTable[i][2] == 0 ? 1 : monsterTable[i][2] == 1 ? -1 : 0;
					ly = monsterTable[i][2] == 2 ? 1 : monsterTable[i][2] == 3 ? -1 : 0;
					monsterTable[i][0] += 4 * lx;
					monsterTable[i][1] += 4 * ly;
					if (++monsterTable[i][4] > 12) {
						monsterTable[i][4] = (byte) 0;
						// After 13 frames the low bit flips, reversing 0 and 1 or 2 and 3, so the
						// monster paces back and forth.
						monsterTable[i][2] ^= 1;
					}
					if (Math.abs(monsterTable[i][0] - sx) < 31 && Math.abs(monsterTable[i][1] - sy) < 31) {
						monsterTable[i][3] = 2;
						monsterTable[i][6] = 10;
					}
					break;
				case 2:
					if (Math.abs(monsterTable[i][0] - sx) < 31 && Math.abs(monsterTable[i][1] - sy) < 31) {
						short[] s = stepVector(monsterTable[i][0], monsterTable[i][1], sx, sy, monsterTable[i][6]);
						// The divisor drops by one per frame down to 1, so each step covers a
						// larger share of the remaining distance and stepVector never divides by
						// zero.
						if (monsterTable[i][6] > 1) {
							monsterTable[i][6]--;
						}
						monsterTable[i][0] += s[0];
						monsterTable[i][1] += s[1];
						if (Math.abs(monsterTable[i][0] - sx) < 5 && Math.abs(monsterTable[i][1] - sy) < 5) {
							// A catch counts only in screen state 7 while the controlled NPC's
							// pixelX equals its tileX and its pixelY equals tileY plus one.
							if (GameCanvas.screenState == 7 && npcs[currentNpcIndex].pixelX == npcs[currentNpcIndex].tileX && npcs[currentNpcIndex].pixelY == npcs[currentNpcIndex].tileY + 1) {
								monsterTable[i][3] = 3;
								if (!autoFight) {
									// Without autoFight a battle starts; with it, the gold popup
									// is started instead.
									enterBattle();
								} else {
									goldVisible = true;
								}
							}
						}
					} else {
						// Leaving the 30 px range drops the monster back to standing.
						monsterTable[i][3] = (byte) 0;
					}
					break;
				case 3:
					// State 3 lasts one frame and starts the respawn countdown.
					monsterTable[i][3] = 4;
					monsterTimers[i] = 0;
					break;
			}
			// The animation frame cycles 0, 1, 2.
			if (++monsterTable[i][5] >= 3) {
				monsterTable[i][5] = (byte) 0;
			}
		}
	}

	/**
	 * Draws a shadow ellipse and a 17 px wide frame chosen by column 5 for each monster not
	 * waiting to respawn; skipped before the script loads and in screen states 14 to 16.
	 */
	public void drawMonsters() {
		if (monsterTable == null || !ScriptLoader.loaded) {
			return;
		}
		if (GameCanvas.screenState == 14 || GameCanvas.screenState == 15 || GameCanvas.screenState == 16) {
			return;
		}
		int i;
		for (i = 0; i < monsterTable.length; i++) {
			if (monsterTable[i][3] != 4) {
				drawEffectAt(monsterTable[i][0], monsterTable[i][1], 14, 6, 0, 30);
				SpriteDrawer.queueImageRegion(34, monsterTable[i][0] - 8, monsterTable[i][1] - 4, 17 * monsterTable[i][5], 0, 17, 31, 36, (byte) 0, monsterTable[i][1] + 30);
			}
		}
	}

	/**
	 * Format: a short row count, then per row a byte length followed by that many shorts. A
	 * missing resource returns null; a read error is printed and the partly filled table returned.
	 */
	public short[][] readShortTable(String resPath) // creates and reads a short table
	{
		int i, j;
		DataInputStream dis = null;
		short[][] arr;
		InputStream is = getClass().getResourceAsStream(resPath);
		arr = null;
		if (is == null) {
			return null;
		}
		dis = new DataInputStream(is);
		try {
			byte index;
			short count = dis.readShort();
			arr = new short[count][];
			for (i = (byte) 0; i < count; i++) {
				index = dis.readByte();
				arr[i] = new short[(index)];
				for (j = (byte) 0; j < arr[i].length; j++) {
					arr[i][j] = dis.readShort();
				}
			}
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return arr;
	}

	/**
	 * Format: a byte entry count, then per entry a slot byte (0 to 19 in the 20-slot table), a
	 * byte row count and seven bytes per row. Slots not named in the file stay null.
	 */
	public byte[][][] readAnimTable(String resPath) // creates and reads an animation metadata table
	{
		int i, j, k;
		DataInputStream dis = null;
		byte[][][] arr;
		InputStream is = getClass().getResourceAsStream(resPath);
		arr = null;
		k = 0;
		if (is == null) {
			return null;
		}
		dis = new DataInputStream(is);
		try {
			byte index, len;
			byte count = dis.readByte();
			arr = new byte[20][][];
			for (i = 0; i < count; i++) {
				index = dis.readByte();
				len = dis.readByte();
				arr[index] = new byte[len][7];
				for (j = 0; j < len; j++) {
					for (k = 0; k < 7; k++) {
						arr[index][j][k] = dis.readByte();
					}
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("not find file:").append(resPath).toString());
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * Format: a short row count followed by four bytes per row.
	 */
	public byte[][] readByteTable(String resPath) // creates and reads a byte table
	{
		int i, k;
		DataInputStream dis = null;
		byte[][] arr;
		InputStream is = getClass().getResourceAsStream(resPath);
		arr = null;
		k = 0;
		if (is == null) {
			return null;
		}
		dis = new DataInputStream(is);
		try {
			short count = dis.readShort();
			arr = new byte[count][4];
			for (i = (byte) 0; i < count; i++) {
				arr[i][0] = dis.readByte();
				arr[i][1] = dis.readByte();
				arr[i][2] = dis.readByte();
				arr[i][3] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("not find file:").append(resPath).toString());
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * Format: a byte row count, then per row a byte n followed by n*5 bytes.
	 */
	public byte[][] readVarTable(String resPath) {
		int i, j;
		DataInputStream dis = null;
		byte[][] arr;
		InputStream is = getClass().getResourceAsStream(resPath);
		arr = null;
		if (is == null) {
			return null;
		}
		dis = new DataInputStream(is);
		try {
			byte count = dis.readByte();
			arr = new byte[count][];
			for (i = (byte) 0; i < count; i++) {
				int len = dis.readByte() * 5;
				arr[i] = new byte[len];
				for (j = 0; j < len; j++) {
					arr[i][j] = dis.readByte();
				}
			}
			dis.close();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("not find file:").append(resPath).toString());
			e.printStackTrace();
		}
		return arr;
	}

	/**
	 * True if any player's level reaches ShopItem.reviveLevel, which updateFrame sets to 90.
	 */
	boolean anyReady() {
		int i;
		for (i = 0; i < players.length; i++) {
			if (players[i].level >= ShopItem.reviveLevel) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pixel distance divided by 100; a 300 by 400 px gap gives a square root of 500 and a result
	 * of 5.
	 */
	static int distanceBetweenNpcs(int a, int b) // computes distance between two NPCs
	{
		int x0 = npcs[a].pixelX;
		int y0 = npcs[a].pixelY;
		int x1 = npcs[b].pixelX;
		int y1 = npcs[b].pixelY;
		return (int) (SpriteDrawer.integerSqrt((long) ((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1))) / 100L);
	}

	/**
	 * Builds a box in front of NPC index from its direction, 80 by 144 for directions 0 and 2 and
	 * 144 by 80 for 1 and 3, and tests it against a 16 by 16 box at the other NPC.
	 */
	static boolean inRangeOf(int index, int checkIdx) {
		int areaX = 0;
		int areaY = 0;
		int areaW = 0;
		int areaH = 0;
		int bx = npcs[checkIdx].pixelX;
		int by = npcs[checkIdx].pixelY;
		int bw = 16;
		int bh = 16;
		switch (npcs[index].dir) {
			case 0:
				areaX = npcs[index].pixelX - 32;
				areaY = npcs[index].pixelY + 32;
				areaW = 80;
				areaH = 144;
				break;
			case 1:
				areaX = npcs[index].pixelX - 32;
				areaY = npcs[index].pixelY + 32;
				areaW = 144;
				areaH = 80;
				break;
			case 2:
				areaX = npcs[index].pixelX - 32;
				areaY = npcs[index].pixelY + 80;
				areaW = 80;
				areaH = 144;
				break;
			case 3:
				areaX = npcs[index].pixelX - 80;
				areaY = npcs[index].pixelY + 32;
				areaW = 144;
				areaH = 80;
				break;
		}
		return SpriteDrawer.rectsOverlap(areaX, areaY, areaW, areaH, bx, by, bw, bh);
	}

	/**
	 * Direction 0 draws an animated frame, one of four rectangles changing every two ticks
	 * (tickCount % 8 / 2), plus a wide panel; direction 1 draws a smaller panel with n set to 15,
	 * shifting the badge right and lowering its depth. z below 5 adds a badge whose row is 17*z.
	 */
	public void drawNpcPortrait(int x, int y, int dir, int z, int baseZ) {
		int n = dir == 0 ? 0 : 15;
		switch (dir) {
			case 0:
				SpriteDrawer.queueImageRegion(142, x - 6, y - 9, portraitRects[GameCanvas.tickCount % 8 / 2], 20, (byte) 0, baseZ - n);
				SpriteDrawer.queueImageRegion(132, x - 25, y, 0, 0, 163, 39, 20, (byte) 0, baseZ - n);
				break;
			case 1:
				SpriteDrawer.queueImageRegion(132, x, y, 0, 39, 133, 35, 20, (byte) 0, baseZ - n);
				break;
		}
		if (z < 5) {
			SpriteDrawer.queueImageRegion(35, x + n + 14, y + 27, 0, 17 * z, 37, 17, 36, (byte) 0, baseZ - n);
		}
	}

	/**
	 * Splits task.txt into lines and each line into space-separated fields; findTaskId matches on
	 * the first field.
	 */
	public static void loadTasks() // loads quests
	{
		String[] t = ScriptRunner.splitTrimmed(ScriptLoader.readResource("/task.txt"), "\n");
		int len = t.length;
		GameData.questTexts = new String[len][2];
		int i;
		for (i = (byte) 0; i < len; i++) {
			GameData.questTexts[i] = ScriptRunner.splitTrimmed(t[i], " "); // read task.txt
		}
	}

	/**
	 * Returns the first quest whose first field equals name, or -1.
	 */
	public static int findTaskId(String name) {
		int i;
		for (i = 0; i < GameData.questTexts.length; i++) {
			if (name.equals(GameData.questTexts[i][0])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 is ignored; flag chooses gainedA, otherwise gainedB.
	 */
	public static void addIndex(int v, boolean flag) {
		if (v == -1) {
			return;
		}
		if (flag) {
			gainedA = appendIndex(gainedA, (byte) v);
		} else {
			gainedB = appendIndex(gainedB, (byte) v);
		}
	}

	/**
	 * flag chooses which list the value is removed from.
	 */
	public static void removeIndex(int v, boolean flag) {
		if (flag) {
			gainedA = removeIndexFrom(gainedA, (byte) v);
		} else {
			gainedB = removeIndexFrom(gainedB, (byte) v);
		}
	}

	/**
	 * Returns a copy one byte longer with v at the end; null is treated as empty.
	 */
	public static byte[] appendIndex(byte[] arr, byte v) // appends an entry to index array
	{
		byte[] results;
		if (arr == null) {
			results = new byte[1];
			results[0] = v;
			return results;
		}
		int l = arr.length;
		results = new byte[l + 1];
		System.arraycopy(arr, 0, results, 0, l);
		results[l] = v;
		return results;
	}

	/**
	 * Removes every occurrence of v; {3, 5, 3} without 3 gives {5}, and a result with nothing left
	 * is null, matching the empty form used by appendIndex.
	 */
	public static byte[] removeIndexFrom(byte[] arr, byte v) // removes a value from an index array
	{
		if (arr == null) {
			return arr;
		}
		byte[] rs = new byte[arr.length];
		int l = 0;
		int i;
		for (i = 0; i < arr.length; i++) {
			if (arr[i] != v) {
				l++;
			}
		}
		if (l == 0) {
			return null;
		}
		rs = new byte[l];
		int n = 0;
		for (i = 0; i < arr.length; i++) {
			if (arr[i] != v) {
				rs[n] = arr[i];
				n++;
			}
		}
		return rs;
	}

	/**
	 * Prints calcCost for levels 1 through 99, one per line.
	 */
	public void printLevelTable() // prints calcCost for levels 1 to 99
	{
		int i;
		for (i = 1; i < 100; i++) {
			System.out.println(calcCost(i));
		}
	}

	/**
	 * idx % 6 picks the stat label group and idx / 6 the tier: 0 the first, 1 the second, anything
	 * higher the third. For idx 8, 8 % 6 is 2 and 8 / 6 + 1 is 2, giving the second label of group
	 * 2; a remainder of 0 returns an empty string.
	 */
	public String getSkillLabel(int idx) {
		switch (idx % 6) {
			case 1:
				if (idx / 6 + 1 == 1) {
					return "暴击 +15";
				} else if (idx / 6 + 1 == 2) {
					return "暴击 +30";
				} else {
					return "暴击 +45";
				}
			case 2:
				if (idx / 6 + 1 == 1) {
					return "躲闪 +15";
				} else if (idx / 6 + 1 == 2) {
					return "躲闪 +30";
				} else {
					return "躲闪 +45";
				}
			case 3:
				if (idx / 6 + 1 == 1) {
					return "攻击 +20";
				} else if (idx / 6 + 1 == 2) {
					return "攻击 +40";
				} else {
					return "攻击 +60";
				}
			case 4:
				if (idx / 6 + 1 == 1) {
					return "魔法 +50";
				} else if (idx / 6 + 1 == 2) {
					return "魔法 +100";
				} else {
					return "魔法 +150";
				}
			case 5:
				if (idx / 6 + 1 == 1) {
					return "生命 +100";
				} else if (idx / 6 + 1 == 2) {
					return "生命 +200";
				} else {
					return "生命 +300";
				}
			default:
				return "";
		}
	}

	/**
	 * Levels 1 to 5, 7 to 11 and above 12 each get their own constant; 6, 12 and values of 0 or
	 * below fall through to the last one.
	 */
	public int colorForLevel(int level) // returns the color for a level
	{
		if (level > 0 && level < 6) {
			return 3514630;
		}
		if (level > 6 && level < 12) {
			return 150415;
		}
		if (level > 12) {
			return 8459956;
		}
		return 5394253;
	}

	/**
	 * Draws image 163 twice, the second 70 px to the right with flag 1.
	 */
	public void drawBars(int x, int y) {
		SpriteDrawer.queueImage(163, x, y, 20, (byte) 0, 31);
		SpriteDrawer.queueImage(163, x + 70, y, 20, (byte) 1, 31);
	}

	/**
	 * Piecewise conversion: exp 40 gives 20, exp 70 gives 30, exp 230 gives 50 and exp 330 gives
	 * 50 + 10 = 60, with fewer levels per point at each higher band.
	 */
	public byte levelFromExp(int exp) // computes player level from experience
	{
		if (exp <= 40) {
			return (byte) (exp / 2);
		} else if (exp > 40 && exp <= 70) {
			return (byte) (20 + (exp - 40) / 3);
		} else if (exp > 70 && exp <= 230) {
			return (byte) (30 + (exp - 70) / 8);
		} else {
			return (byte) (50 + (exp - 230) / 10);
		}
	}

	/**
	 * Clears the controlled NPC's next state and restarts its animation, but only while its
	 * animState is -2.
	 */
	public static void respawnNpc() // resets the current npc when its state is -2
	{
		if (npcs[currentNpcIndex].animState == -2) {
			npcs[currentNpcIndex].setNextState(-1);
			npcs[currentNpcIndex].animFrame = 0;
		}
	}
}
