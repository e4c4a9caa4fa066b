/*
 * Tracks a pixel view over a layered tile map, loads the map and its placement and object tables
 * from resources, and draws or queues everything visible each frame. loadParams must run before
 * init, which releases old tiles, creates the off-screen buffer, builds layoutTable and loads the
 * map named by mapName along with its placement and object tables. paint copies the wrap-around
 * tile buffer to the screen, then queues layer-1 overlay tiles, placements, objects, effects and
 * overlays, each with a depth. followTarget moves the view a bounded step per call toward a target
 * point and can fire a stored script callback on arrival. Map data, view position and screen size
 * are static, so every instance and the static helpers such as tileAt share one map.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
	static int screenWidth;
	static int screenHeight;
	static byte tileWidth;
	static byte tileHeight;
	/**
	 * Map size in tiles: [0] is columns and [1] is rows; loadMapFile overwrites both for each
	 * layer, so the last layer's size is the one kept.
	 */
	static int[] mapSize = new int[2];
	/**
	 * Pixel position of the view's top-left corner in map coordinates.
	 */
	static int viewX;
	static int viewY;
	static GameWorld world;
	public static final short LAYER_A = 20;
	public static final short LAYER_B = 30;
	public static final short LAYER_C = 31;
	public static final short LAYER_D = 2000;
	public static final short LAYER_E = 5000;
	public static final short LAYER_F = 9000;
	public static final short SCROLL_STEP_MAX = 10;
	public static final short LAYER_G = 20;
	public static final short LAYER_H = 350;
	public static final short LAYER_I = 40;
	public static final short LAYER_J = 3000;
	byte layoutId;
	byte effectMode;
	String textA;
	String mapName;
	int extraValue;
	short[] extraArray;
	int spareCount;
	static short currentMap;
	int spawnLimit;
	int spawnOffset;
	int enemyLevel;
	public static final byte MODE_FREE = 0;
	public static final byte MODE_FOLLOW = 1;
	public static final byte MODE_LOCK = 2;
	public static final byte MODE_SNAP = 3;
	public static final byte EV_0 = 0;
	public static final byte EV_1 = 1;
	public static final byte EV_2 = 2;
	public static final byte EV_3 = 3;
	public static final byte EV_4 = 4;
	public static final byte EV_5 = 5;
	public static final byte EV_6 = 6;
	static byte lastEvent = 0;
	short[][] layoutTable;
	/**
	 * Rows of id, x, y and flags read from /data/<mapName>.bin; drawPlacements and placementAt
	 * skip everything while this is null.
	 */
	static short[][] placements;
	public static boolean paused = false;
	public static byte fadeMode;
	public static String pendingMessage;
	/**
	 * Grows by 5 on each drawCurtain call; nothing in this class resets it.
	 */
	static int curtainOffset = 0;
	static boolean changed;
	static boolean hidden;
	public static byte scrollStep = SCROLL_STEP_MAX;
	int centerOffsetX;
	int centerOffsetY;
	/**
	 * When set, followTarget fires the stored callback once the view reaches its clamped target,
	 * and clears this flag first.
	 */
	static boolean pendingCallback;
	ScriptRunner callback;
	short callbackArg;
	/**
	 * One byte per cell per layer, stored column by column; -1 marks an empty cell, the low six
	 * bits hold the image number and bits 6 and 7 the transform.
	 */
	static byte tileData[][];
	/**
	 * Per layer, one flag word per tile image number; isBlockedAt tests bit 15 and tileKind tests
	 * bits 14 and 13.
	 */
	static short tileInfo[][];
	static String tileNames[][];
	static int mapLayerCount;
	Image buffer;
	int bufferWidth;
	int bufferHeight;
	/**
	 * Forces drawView to redraw the whole buffer; initBuffer sets it on every init.
	 */
	boolean bufferDirty;
	/**
	 * First and last tile column and row held in the buffer, so drawView redraws only what a
	 * scroll exposes.
	 */
	int lastTileX;
	int lastTileY;
	int lastRight;
	int lastBottom;
	Graphics bufferGraphics;
	static int lastTick = -1;
	static int mapOffsetA, mapOffsetB;
	short objects[][];
	byte cellRects[][] = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 }, { 32, 0, 16, 16 },
			{ 0, 16, 16, 16 }, { 16, 16, 16, 16 }, { 32, 16, 16, 16 } };
	byte[][] arrowRects = { { 0, 0, 44, 47 }, { 0, 47, 47, 42 },
			{ 44, 0, 47, 39 }, { 47, 39, 46, 48 } };
	/**
	 * Per-frame nudges for the arrow in drawObjects, paired by index with arrowRects.
	 */
	byte[][] arrowOffsets = { { 0, 0 }, { 1, -1 }, { 1, -1 }, { 1, -1 } };
	static short markers[][];
	public static final byte TRIG_NONE = 0;
	public static final byte TRIG_ENTER = 1;
	public static final byte TRIG_LEAVE = 2;
	public static final byte TRIG_HIT = 3;
	public static final byte TRIG_USE = 4;
	public static final byte TRIG_TIMER = 5;
	public static final byte TRIG_PASS = 6;
	public static final byte SIDE_NONE = 0;
	public static final byte SIDE_LEFT = 1;
	public static final byte SIDE_RIGHT = 2;
	public static final byte SIDE_TOP = 3;
	public static final byte SIDE_BOTTOM = 4;
	static int hintX, hintY;
	static int hintIndex = -1;
	int scrollX1;
	int scrollX2;
	int scrollX3;
	static boolean markerVisible;
	static boolean followEnabled;

	/**
	 * screenWidth and screenHeight are static, so a second Camera changes them for every user.
	 */
	public Camera(GameWorld world, int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setView(0, 0);
		this.world = world;
	}

	/**
	 * paint does nothing while tileData is null, until loadMapFile fills it again.
	 */
	public void releaseTiles() {
		tileData = null;
		tileInfo = null;
		tileNames = null;
		System.gc();
	}

	/**
	 * Reads seven script-resolved values from section[0] to section[6]; init relies on mapName and
	 * layoutId set here, so this must run first.
	 */
	public void loadParams(short section[]) {
		layoutId = (byte) ScriptRunner.resolveValue(section[0]);
		textA = ScriptRunner.resolveString(section[1]);
		mapName = ScriptRunner.resolveString(section[2]);
		effectMode = (byte) ScriptRunner.resolveValue(section[3]);
		currentMap = (short) ScriptRunner.resolveValue(section[4]);
		extraValue = ScriptRunner.resolveValue(section[5]);
		extraArray = ScriptRunner.resolveArray(section[6]);
	}

	public static void setView(int x, int y) {
		viewX = x;
		viewY = y;
	}

	// Rows: id, image, offset x, offset y, width, height, depth mode
	void initLayout() {
		layoutTable = new short[][] { { 0, 0, 0, 0, 0, 0, (short) -1 },
				{ 1, 1, (short) -16, 0, 48, 32, 0 },
				{ 2, 2, (short) -15, 2, 32, 16, 0 },
				{ 3, 3, (short) -8, 1, 32, 16, 0 },
				{ 4, 4, (short) -9, 2, 32, 16, 0 },
				{ 5, 5, 0, 0, 0, 0, 1 }, { 6, 6, 0, 0, 48, 32, 0 },
				{ 7, 7, 3, (short) -2, 16, 16, 0 },
				{ 8, 8, 6, 0, 32, 48, 0 }, { 9, 9, 0, 0, 32, 16, 0 },
				{ 10, 10, 0, 0, 48, 32, (short) -1 },
				{ 11, 11, 0, 0, 48, 40, (short) -1 },
				{ 12, 11, 0, 0, 48, 32, 0 }, { 13, 12, 0, 0, 16, 32, 0 },
				{ 14, 13, 0, 0, 32, 31, 0 }, { 15, 14, 0, 0, 0, 0, 1 },
				{ 16, 15, 0, 0, 32, 48, 0 }, { 17, 16, 0, 0, 32, 48, 0 },
				{ 18, 17, 0, 0, 48, 32, 0 }, { 19, 18, 0, 0, 16, 64, 0 },
				{ 20, 19, 4, 0, 64, 16, 0 }, { 21, 21, -2, 0, 16, 32, 0 },
				{ 23, 22, 0, 0, 0, 0, (short) -1 },
				{ 24, 23, 0, 0, 0, 0, 0 },
				{ 25, 18, (short) -32, 0, 16, 64, 0 },
				{ 26, 24, 0, 0, 96, 16, 1 },
				{ 27, 25, 0, 0, 0, 0, (short) -1 },
				{ 28, 26, (short) -8, 0, 16, 16, 0 },
				{ 29, 27, 0, 0, 0, 0, 0 }, { 30, 28, 0, 0, 0, 0, 0 },
				{ 31, 29, 0, 0, 0, 0, 0 } };
	}

	/**
	 * Queues each placement's image at its map position, looked up in layoutTable by id.
	 */
	public void drawPlacements() {
		if (placements == null) {
			return;
		}
		for (int i = 0; i < placements.length; i++) {
			short id = placements[i][0];
			short px = placements[i][1];
			short py = placements[i][2];
			byte flags = (byte) placements[i][3];
			// layoutIdx is the table row, not the id; from row 22 on they differ (row 23 holds id
			// 24, row 26 holds id 27), and the second switch below is on the row.
			int layoutIdx = findLayoutIndex(id);
			if (layoutIdx != -1) {
				short offX = layoutTable[layoutIdx][2];
				short offY = layoutTable[layoutIdx][3];
				short imageId = layoutTable[layoutIdx][1];
				short mode = layoutTable[layoutIdx][6];
				short depth = py;
				// Depth mode -1 pins the image at depth 20, 0 sorts it by y plus 30, 1 pins it at
				// 2000; any other mode leaves depth at py. Example: py 100 with mode 0 gives depth
				// 130.
				switch (mode) {
				case -1:
					depth = 20;
					break;
				case 0:
					depth = (short) (py + 30);
					break;
				case 1:
					depth = 2000;
					break;
				}
				switch (layoutIdx) {
				case 0:
					SpriteDrawer.queueImage(imageId, px + offX, py + offY, 36, flags, depth);
					// The overlay from image 11 alternates between two 44-pixel frames every two
					// game frames, at depth + 1 so it sorts just above the base image.
					SpriteDrawer.queueImageRegion(
							11,
							px + offX + 2,
							py + offY - 10,
							44 * (GameCanvas.frameCount / 2 % 2),
							0,
							44,
							29,
							36,
							flags, depth + 1);
					break;
				case 15:
					SpriteDrawer.queueImage(imageId, px + offX - 16, py + offY, 36, flags, depth);
					break;
				case 23:
					// Three 14-pixel frames cycle one per game frame; frameCount 7 gives source x
					// 14.
					SpriteDrawer.queueImageRegion(
							imageId,
							px + offX + 1,
							py + offY - 2,
							14 * (GameCanvas.frameCount % 3),
							0,
							14,
							22,
							36,
							flags, depth);
					break;
				case 26:
					// Row 26 (id 27) queues nothing.
					break;
				default:
					SpriteDrawer.queueImage(imageId, px + offX, py + offY, 36, flags, depth);
					break;
				}
			}
		}
	}

	/**
	 * The old table is dropped before reading /data/<suffix>.bin.
	 */
	void loadPlacements(String suffix) {
		placements = null;
		String path = new StringBuffer().append("/data/").append(suffix)
				.append(".bin").toString();
		placements = world.readShortTable(path);
	}
	void drawStatusIcon() {
		int index = 43;
		// fadeMode 0, 1 and 2 select images 43, 44 and 45; any other value keeps 43.
		switch (fadeMode) {
		case 0:
			index = 43;
			break;
		case 1:
			index = 44;
			break;
		case 2:
			index = 45;
			break;
		}
		world.drawBanner(0, 4999);
		// The message is shown only when fadeMode is -1, the case where no icon or curtain is
		// drawn.
		if (pendingMessage != null && fadeMode == -1) {
			GameWorld.showMessage((pendingMessage));
		}
		if (fadeMode != -1) {
			// (screenWidth - 176) / 2 centres a 176-pixel span horizontally; anchor 20 is
			// TOP|LEFT.
			SpriteDrawer.queueImage(index, viewX + (screenWidth - 176) / 2, viewY, 20, (byte) 0,
					2000);
			drawCurtain();
		}
	}

	/**
	 * Two bands, one from the top edge and one from the middle plus the offset, shrink by 5 pixels
	 * per call, so the screen opens from its middle. With screenHeight 208 they are queued for 20
	 * calls; at offset 105 nothing is queued.
	 */
	public void drawCurtain() {
		curtainOffset += 5;
		if (curtainOffset < screenHeight / 2) {
			SpriteDrawer.queueRectFill((byte) 1, viewX, viewY, screenWidth, screenHeight / 2
					- curtainOffset, true, 20, 0, 3000);
			SpriteDrawer.queueRectFill((byte) 1, viewX, viewY + screenHeight / 2 + curtainOffset,
					screenWidth, screenHeight / 2 - curtainOffset, true, 20, 0,
					3000);
		}
	}

	/**
	 * Loads /map/<mapName>.dat, then one image bank per layer, numbered from 1, from the tile
	 * names the map file listed.
	 */
	void loadAll() {
		loadMapFile(new StringBuffer().append(mapName).append(".dat").toString());
		for (int i = 0; i < mapLayerCount; i++) {
			SpriteDrawer.loadImageBank(tileNames[i], i + 1);
		}
	}

	/**
	 * releaseTiles runs before loading, initBuffer before the map so the buffer exists, and
	 * initLayout before placements are drawn or hit-tested.
	 */
	public void init() {
		releaseTiles();
		initBuffer();
		initLayout();
		placements = null;
		// The followed point sits at mid-width and 20 pixels below mid-height.
		centerOffsetX = screenWidth / 2;
		centerOffsetY = screenHeight / 2 + 20;
		loadAll();
		loadPlacements(mapName);
		loadObjects(layoutId);
	}

	/**
	 * Path is /data/md_<suffix>.bin.
	 */
	void loadMarkers(String suffix) {
		markers = null;
		String path = new StringBuffer().append("/data/md_").append(suffix)
				.append(".bin").toString();
		markers = world.readShortTable(path);
	}

	/**
	 * Fills a fixed 320 by 240 area at the view origin, whatever the screen size.
	 */
	public void fillBlack(Graphics g) {
		g.setColor(0x0);
		g.fillRect(viewX, viewY, 320, 240);
	}

	public void update() {
		drawPlacements();
		drawObjects();
	}

	public void paint(Graphics g) {
		if (tileData == null) {
			return;
		}
		// While paused, only the status icon can still be drawn.
		if (!paused) {
			// drawView paints straight onto g; the calls after it pass a depth with each item they
			// queue.
			drawView(g, viewX, viewY);
			drawTileLayer(g);
			updateEffects();
			update();
			drawHint();
			if (world.musicId == 0x2B) {
				markerVisible = true;
			} else {
				markerVisible = false;
			}
			// The frame overlay is skipped while world.deathPending is set.
			if (!world.deathPending) {
				drawFrame(world.cameraX, world.cameraY);
			}
		}
		if (changed) {
			drawStatusIcon();
		}
	}

	/**
	 * Subtracts the centre offset, then clamps to 0..map width minus screen width; min is applied
	 * last, so a map narrower than the screen gives a negative result. Example: 20 columns of 16
	 * pixels, screen 176, centerOffsetX 88, x 300 gives min(212, 144) = 144.
	 */
	public int clampViewX(int x) {
		return (short) Math.min((short) Math.max((short) (x - centerOffsetX),
				0), mapSize[0] * tileWidth - screenWidth);
	}

	public int clampViewY(int y) {
		return (short) Math.min((short) Math.max((short) (y - centerOffsetY),
				0), mapSize[1] * tileHeight - screenHeight);
	}

	/**
	 * Each axis moves at most scrollStep pixels per call toward the target minus the centre
	 * offset, snaps exactly once within that distance, then is clamped to the map. Example with
	 * scrollStep 10: a gap of 25 moves 10, then 10, then snaps the last 5.
	 */
	public void followTarget(int targetX, int targetY) {
		if (Math.abs(targetX - viewX - centerOffsetX) > scrollStep) {
			if (targetX - viewX - centerOffsetX >= scrollStep) {
				viewX += scrollStep;
			} else {
				viewX -= scrollStep;
			}
		} else {
			viewX = (short) (targetX - centerOffsetX);
		}
		viewX = (short) Math.max(viewX, 0);
		viewX = (short) Math.min(viewX, mapSize[0] * tileWidth - screenWidth);
		if (Math.abs(targetY - viewY - centerOffsetY) > (int) scrollStep) {
			if (targetY - viewY - centerOffsetY >= scrollStep) {
				viewY += scrollStep;
			} else {
				viewY -= scrollStep;
			}
		} else {
			viewY = (short) (targetY - centerOffsetY);
		}
		viewY = (short) Math.max(viewY, 0);
		viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
		// isAtTarget compares against the clamped goal, so a target near a map edge still counts
		// as reached.
		if (pendingCallback && isAtTarget(targetX, targetY)) {
			pendingCallback = false;
			fireCallback();
		}
	}

	public boolean isAtTarget(int targetX, int targetY) {
		short computedX = (short) Math.min(
				(short) Math.max((short) (targetX - centerOffsetX), 0),
				mapSize[0] * tileWidth - screenWidth);
		short computedY = (short) Math.min(
				(short) Math.max((short) (targetY - centerOffsetY), 0),
				mapSize[1] * tileHeight - screenHeight);
		return viewX == computedX && viewY == computedY;
	}

	public void setCallback(ScriptRunner runner, short arg) {
		callback = runner;
		callbackArg = arg;
	}

	/**
	 * Clearing callback after running it means a second call does nothing until setCallback stores
	 * a new one.
	 */
	public void fireCallback() {
		if (callback != null) {
			callback.executeStringRef(callbackArg);
			callback = null;
		}
	}

	/**
	 * Both bounds are measured in tileHeight: x must lie in 0..(columns - 1) * tileHeight and y in
	 * tileHeight - 1..rows * tileHeight, else false.
	 */
	public boolean canWalkTo(int x, int y) {
		if (x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight
				- 1 || y > mapSize[1] * tileHeight) {
			return false;
		}
		// Searches from the top layer down; the first layer holding a tile decides through
		// isBlockedAt, and a spot with no tile on any layer yields true.
		for (int layer = mapLayerCount - 1; layer >= 0; layer--) {
			if (tileAt(x, y, layer) != -1) {
				return isBlockedAt(x, y, layer);
			}
		}
		return true;
	}

	/**
	 * Looks up the tile's image number in tileInfo for that layer and tests bit 15 of its flag
	 * word.
	 */
	public boolean isBlockedAt(int x, int y, int layer) {
		if (tileAt(x, y, layer) == -1) {
			return false;
		}
		return SpriteDrawer.testBit(
				tileInfo[layer][tileIndex(tileAt(x, y, layer))],
				(byte) 15);
	}

	/**
	 * Returns 0 for every input.
	 */
	public int normalizeIndex(int index) {
		if (index == -1) {
			return 0;
		}
		return 0;
	}

	/**
	 * Bit 14 is tested before bit 13, so a tile with both gives 1; -1 means an empty cell and 0
	 * means neither bit is set.
	 */
	public int tileKind(int tile, int layer) {
		if (tile == -1) {
			return -1;
		}
		if (SpriteDrawer.testBit(
				tileInfo[layer][tileIndex(tile)], (byte) 14)) {
			return 1;
		}
		if (SpriteDrawer.testBit(
				tileInfo[layer][tileIndex(tile)], (byte) 13)) {
			return 2;
		}
		return 0;
	}

	// Tiles are stored column by column
	public static byte tileAt(int x, int y, int layer) {
		// Example: 15 rows and 16-pixel tiles, x 40 and y 20 give column 2, row 1, index 2 * 15 +
		// 1 = 31. The range check covers the whole layer array only, so a y beyond the last row
		// reads the top of the next column.
		int index = x / tileWidth * mapSize[1] + y / tileHeight;
		if (index < 0 || index >= tileData[layer].length) {
			return -1;
		}
		return tileData[layer][index];
	}

	// Upper two bits of a tile byte hold its transform
	public static int tileRotation(int tile) {
		// Example: tile 0x45 gives 1.
		return tile >> 6 & 3;
	}

	/**
	 * Shifting left one and then right seven brings bit 6 down to bit 0, so this is the low bit of
	 * tileRotation.
	 */
	public static int tileFlipBit(int tile) {
		return tile << 1 >> 7 & 1;
	}

	// Lower six bits of a tile byte hold its image number
	public static int tileIndex(int tile) {
		// Tile 0x45 gives 5; an empty cell's -1 gives 63, so callers test for -1 first.
		return tile & 63;
	}

	/**
	 * Maps -128..-1 to 128..255, so counts and sizes up to 255 come back positive.
	 */
	static int unsignedByte(byte b) {
		int v = b;
		if (b < 0) {
			v = b + 256;
		}
		return v;
	}

	public void preloadIcons() {
		// Only a menuItems entry of 30 for currentMap loads image 30; other values do nothing.
		switch (BattleScreen.menuItems[currentMap]) {
		case 30:
			SpriteDrawer.getImage(30);
			break;
		}
	}

	/**
	 * speed is a percentage of viewX: the band origin starts at viewX * speed / 100 and steps by
	 * whole image widths until it lies less than one width left of viewX. Example: viewX 300,
	 * speed 50 and width 64 give 150, 214, then 278. Drawing screenWidth / width + 2 copies covers
	 * the partial images at both ends.
	 */
	public static void drawRepeatingBand(int imageId, int y, int speed, int layer) {
		int width = SpriteDrawer.getImage(imageId).getWidth();
		int height = SpriteDrawer.getImage(imageId).getHeight();
		int count = screenWidth / width + 2;
		int startX;
		for (startX = viewX * speed * 10 / 1000; viewX - startX >= width; startX += width) {
		}
		for (int i = 0; i < count; i++) {
			SpriteDrawer.queueImageRegion(imageId, startX + i * width, y, 0, 0, width, height,
					20, (byte) 0, layer);
		}
	}

	/**
	 * Linear search on column 0; returns the row position or -1.
	 */
	int findLayoutIndex(int id) {
		for (int i = 0; i < layoutTable.length; i++) {
			if (layoutTable[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A placement's box extends up from its anchor point: x in [px, px + w) and y strictly between
	 * py - h and py, matching the BOTTOM|LEFT anchor (36) used when drawing. Rows with zero width
	 * or height never match; the first match in table order wins.
	 */
	public int placementAt(int x, int y) {
		if (placements == null) {
			return -1;
		}
		for (int i = 0; i < placements.length; i++) {
			int layoutIdx = findLayoutIndex(placements[i][0]);
			if (layoutIdx != -1) {
				short w = layoutTable[layoutIdx][4];
				short h = layoutTable[layoutIdx][5];
				if (w != 0
						&& h != 0
						&& (x >= placements[i][1]
								&& x < placements[i][1] + w
								&& y < placements[i][2] && y > placements[i][2]
								- h)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int tileNumber(int tile) {
		return tile & 63;
	}

	public int tileNumberAt(int x, int y, int layer) {
		return tileNumber(tileAt(x, y, layer));
	}

	/**
	 * Layout: an unsigned-byte layer count, then for each layer unsigned-byte columns and rows,
	 * signed-byte tile width and height, columns * rows tile bytes, a short name count, and that
	 * many entries of a byte length, the name bytes and a short flag word.
	 */
	public void loadMapFile(String suffix) {
		InputStream in = getClass().getResourceAsStream(
				new StringBuffer().append("/map/").append(suffix).toString());
		// A missing resource only prints and returns, leaving the arrays as they were; after
		// init's releaseTiles that means null, so paint draws nothing.
		if (in == null) {
			System.out.println(new StringBuffer().append(
					"---------------------").append(suffix).append(" 不存在")
					.toString());
			return;
		}
		DataInputStream stream = new DataInputStream(in);
		try {
			mapLayerCount = unsignedByte(stream.readByte());
			tileData = new byte[mapLayerCount][];
			tileInfo = new short[mapLayerCount][];
			tileNames = new String[mapLayerCount][];
			for (int layer = 0; layer < mapLayerCount; layer++) {
				// Size and tile size are overwritten for every layer, so the last layer's values
				// remain.
				mapSize[0] = unsignedByte(stream.readByte());
				mapSize[1] = unsignedByte(stream.readByte());
				tileWidth = stream.readByte();
				tileHeight = stream.readByte();
				int size = mapSize[0] * mapSize[1];
				tileData[layer] = new byte[size];
				// readFully() keeps reading until the whole array is filled.
				stream.readFully(tileData[layer]);
				short count = stream.readShort();
				tileNames[layer] = new String[count];
				tileInfo[layer] = new short[count];
				for (int k = 0; k < count; k++) {
					// The length is a signed byte, so a name is at most 127 bytes; new String
					// decodes with the platform default charset.
					int len = stream.readByte();
					byte[] bs = new byte[len];
					stream.readFully(bs);
					tileNames[layer][k] = new String(bs);
					tileInfo[layer][k] = stream.readShort();
				}
			}
			stream.close();
			return;
		} catch (IOException e) {
			System.out.println("************* Read Map Error !!! ******************");
		}
	}

	/**
	 * Queues layer-1 tiles of kind 1 or 2 as sprites over the buffered view; this needs at least
	 * two map layers.
	 */
	public void drawTileLayer(Graphics g) {
		// Column-major index of the top-left visible cell; cols and rows add 2 for partly visible
		// edges.
		int startIndex = viewX / tileWidth * mapSize[1] + viewY / tileHeight;
		int cols = screenWidth / tileWidth + 2;
		int rows = screenHeight / tileHeight + 2;
		for (int col = 0; col < cols; col++) {
			int rowStart = startIndex + col * mapSize[1];
			for (int idx = rowStart; idx < rowStart + rows; idx++) {
				if (idx >= tileData[1].length || idx < 0) {
					continue;
				}
				int tileNum = tileIndex(tileData[1][idx]);
				int tileFlag = tileKind(tileData[1][idx], 1);
				if (tileFlag <= 0) {
					continue;
				}
				// posY holds the column's pixel x and posX the row's pixel y, and they are passed
				// in that order, so the tile lands at its map position. Kind 1 sits at depth 2000
				// and kind 2 sorts by pixel y plus 63: row 5 with 16-pixel tiles gives 80 + 31 +
				// 32 = 143.
				int posY = idx / mapSize[1] * (int) tileHeight;
				int posX = idx % mapSize[1] * (int) tileWidth;
				// Image id 800 + number matches the 400 * (layer + 1) + number that drawTileRegion
				// uses for layer 1.
				SpriteDrawer.queueImageRegion(
						(800 + tileNum),
						posY,
						posX,
						0,
						0,
						(int) tileWidth,
						(int) tileHeight,
						20,
						(byte) tileRotation(tileData[1][idx]),
						tileFlag == 1 ? 2000 : (posX
								+ LAYER_C + 32));
			}
		}
	}

	/**
	 * The buffer is created once, sized to the screen rounded down to whole 16-pixel tiles plus
	 * two more tiles each way: a 180 by 208 screen gives 208 by 240. The 16-pixel tile size set
	 * here is replaced later by the map file's values.
	 */
	void initBuffer() {
		bufferDirty = true;
		if (buffer == null) {
			tileWidth = 16;
			tileHeight = 16;
			bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
			bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (srcX,
	 * srcY) lands on (dstX, dstY), then restores a full-screen clip.
	 */
	void copyRegion(Graphics graphics, int srcX, int srcY, int w, int h,
			int dstX, int dstY) {
		graphics.setClip(dstX, dstY, w, h);
		graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// The off-screen buffer wraps around; only newly exposed tile rows and columns are redrawn
	void drawView(Graphics graphics, int viewPxX, int viewPxY) {
		// endX and endY are one tile past the screen edge and are inclusive, matching
		// drawTileRegion's loops.
		int tileX = viewPxX / tileWidth;
		int endX = tileX + screenWidth / tileWidth + 1;
		int tileY = viewPxY / tileHeight;
		int endY = tileY + screenHeight / tileHeight + 1;
		if (bufferDirty) {
			bufferDirty = false;
			drawTileRegion(bufferGraphics, tileX, tileY, endX, endY);
			lastTileX = tileX;
			lastTileY = tileY;
			lastRight = endX;
			lastBottom = endY;
		}
		// Example with a 176-pixel screen: moving from tileX 3 to 4 gives lastRight 15 and endX
		// 16, so only column 16 is drawn; moving back from 4 to 3 draws only column 3.
		if (lastTileX != tileX) {
			int startCol;
			int endCol;
			if (lastTileX < tileX) {
				startCol = lastRight + 1;
				endCol = endX;
			} else {
				startCol = tileX;
				endCol = lastTileX - 1;
			}
			drawTileRegion(bufferGraphics, startCol, tileY, endCol, endY);
			lastTileX = tileX;
			lastRight = endX;
		}
		if (lastTileY != tileY) {
			int startRow;
			int endRow;
			if (lastTileY < tileY) {
				startRow = lastBottom + 1;
				endRow = endY;
			} else {
				startRow = tileY;
				endRow = lastTileY - 1;
			}
			drawTileRegion(bufferGraphics, tileX, startRow, endX, endRow);
			lastTileY = tileY;
			lastBottom = endY;
		}
		// Buffer positions of the screen's corners. When the far corner's offset is not greater
		// than the near one, the view wraps past the buffer edge and is copied in two or four
		// pieces. Example: bufferWidth 208, viewX 100, screen 176 give srcX 100 and rightX 68, so
		// 108 pixels come from x 100 and 68 from x 0.
		int srcX = viewPxX % bufferWidth;
		int srcY = viewPxY % bufferHeight;
		int rightX = (viewPxX + screenWidth) % bufferWidth;
		int bottomY = (viewPxY + screenHeight) % bufferHeight;
		if (rightX > srcX) {
			if (bottomY > srcY) {
				copyRegion(graphics, srcX, srcY, screenWidth, screenHeight, 0,
						0);
			} else {
				copyRegion(graphics, srcX, srcY, screenWidth, screenHeight
						- bottomY, 0, 0);
				copyRegion(graphics, srcX, 0, screenWidth, bottomY, 0,
						screenHeight - bottomY);
			}
		} else if (bottomY > srcY) {
			copyRegion(graphics, srcX, srcY, screenWidth - rightX, screenHeight, 0, 0);
			copyRegion(graphics, 0, srcY, rightX, screenHeight, screenWidth
					- rightX, 0);
		} else {
			copyRegion(graphics, srcX, srcY, screenWidth - rightX,
					screenHeight - bottomY, 0, 0);
			copyRegion(graphics, srcX, 0, screenWidth - rightX, bottomY, 0,
					screenHeight - bottomY);
			copyRegion(graphics, 0, srcY, rightX, screenHeight - bottomY,
					screenWidth - rightX, 0);
			copyRegion(graphics, 0, 0, rightX, bottomY, screenWidth - rightX,
					screenHeight - bottomY);
		}
	}

	/**
	 * Draws tiles startX..endX by startY..endY inclusive into their wrapped buffer slots, each
	 * layer over the one below.
	 */
	void drawTileRegion(Graphics g, int startX, int startY, int endX, int endY) {
		int py = startY * tileHeight % bufferHeight;
		for (int ty = startY; ty <= endY; ty++) {
			int px = startX * tileWidth % bufferWidth;
			for (int tx = startX; tx <= endX; tx++) {
				for (int layer = 0; layer < mapLayerCount; layer++) {
					// Image id is 400 * (layer + 1) + number, so layer 1 tile 5 is 805; an empty
					// layer-0 cell is painted black so old buffer contents don't show through.
					byte tile = tileAt(tx * tileWidth, ty * tileHeight, layer);
					int tileNum = tileNumber(tile);
					int rot = tileRotation(tile);
					if (tile != -1) {
						// Clipping to the cell keeps the image draw within one tile.
						g.setClip(px, py, (int) tileWidth,
								(int) tileHeight);
						SpriteDrawer.drawImageAnchored(g, (400 * (layer + 1) + tileNum),
								px, py, 0, 0, (int) tileWidth,
								(int) tileHeight, 20, rot);
						g.setClip(0, 0, bufferWidth, bufferHeight);
					} else if (layer == 0) {
						g.setClip(px, py, (int) tileWidth,
								(int) tileHeight);
						g.setColor(0x0);
						g.fillRect(px, py, (int) tileWidth,
								(int) tileHeight);
						g.setClip(0, 0, bufferWidth, bufferHeight);
					}
				}
				// Wrapping with one subtraction works because initBuffer makes the buffer a whole
				// number of 16-pixel tiles wide.
				px += (int) tileWidth;
				if (px >= bufferWidth) {
					px -= bufferWidth;
				}
			}
			py += (int) tileHeight;
			if (py >= bufferHeight) {
				py -= bufferHeight;
			}
		}
	}

	/**
	 * Path is /data/y<id>.bin; init passes layoutId.
	 */
	void loadObjects(int id) {
		objects = null;
		String path = new StringBuffer().append("/data/y").append(id)
				.append(".bin").toString();
		objects = world.readShortTable(path);
	}

	void drawObjects() {
		if (objects == null) {
			return;
		}
		for (int i = 0; i < objects.length; i++) {
			short id = objects[i][0];
			short x = objects[i][1];
			short y = objects[i][2];
			short extra = objects[i][3];
			// Four arrow frames, each held for two game frames; the frame picks both the source
			// rectangle and the offset.
			int frame = GameCanvas.frameCount % 8 / 2;
			if (id == 0) {
				SpriteDrawer.queueImageRegion(
						149,
						x - 15 - arrowOffsets[frame][0],
						y - arrowOffsets[frame][1],
						arrowRects[frame],
						36,
						(byte) 0,
						(int) (y + 30));
			} else if (GameCanvas.frameCount % 19 == 0) {
				RenderQueue.enqueue(x + 8, y + 4,
						16, 0,
						9999);
			}
		}
	}

	void scanMarkers() {
		if (markers == null) {
			return;
		}
		for (int i = 0; i < markers.length; i++) {
			short mx = markers[i][1];
			short my = markers[i][2];
			byte flags = (byte) markers[i][3];
			short id = markers[i][0];
		}
	}

	byte findMarkerAt(int x, int y) {
		if (markers == null) {
			return -1;
		}
		for (int idx = 0; idx < markers.length; idx++) {
			short kind = markers[idx][0];
			short mx = markers[idx][1];
			short my = markers[idx][2];
			short mz = markers[idx][4];
			int w = 0;
			int h = 0;
			switch (kind) {
			default:
				if (w != 0
						&& h != 0
						&& (x >= mx && x < mx + w && y < my && y > my - h)) {
					return (byte) idx;
				}
				break;
			}
		}
		return -1;
	}

	/**
	 * Drawn only when hintIndex matches this camera's layoutId; four 22-pixel frames advance one
	 * per game frame.
	 */
	private void drawHint() {
		if (hintIndex == -1 || layoutId != hintIndex) {
			return;
		} else {
			SpriteDrawer.queueImageRegion(206, hintX + 1, hintY, GameCanvas.frameCount % 4 * 22, 0,
					22, 57, 36, (byte) 0, 31);
		}
	}

	public void updateEffects() {
		// effectMode comes from loadParams; modes other than 1, 2 and 5 draw nothing.
		switch (effectMode) {
		case 1:
			if (ScriptLoader.scriptFlags[0x49] == 1 && world.musicId == 0x39
					&& GameCanvas.frameCount % 6 == 0) {
				RenderQueue.enqueue(168, 128, 25, 0, 9999);
			}
			break;
		case 2:
			// Passes the map size times 16 as its pixel size.
			drawFloaters(mapSize[0] * 16, mapSize[1] * 16);
			break;
		case 5:
			// Every 20th frame, seven effects are emitted at fixed map coordinates.
			if (GameCanvas.frameCount % 20 == 0) {
				RenderQueue.enqueue(168, 128, 46, 0, 9999);
				RenderQueue.enqueue(72, 128, 46, 0, 9999);
				RenderQueue.enqueue(264, 128, 46, 0, 9999);
				RenderQueue.enqueue(104, 80, 46, 0, 9999);
				RenderQueue.enqueue(232, 80, 46, 0, 9999);
				RenderQueue.enqueue(136, 208, 46, 0, 9999);
				RenderQueue.enqueue(200, 208, 46, 0, 9999);
			}
			break;
		}
	}

	/**
	 * Three copies of image 47 drift left at 1, 3 and 2 pixels per call, at a quarter, a half and
	 * three quarters of baseY, less 40. Each counter resets once its copy is more than 200 pixels
	 * left of x 0, which puts that copy back at baseX.
	 */
	public void drawFloaters(int baseX, int baseY) {
		scrollX1++;
		scrollX2 += 3;
		scrollX3 += 2;
		if (scrollX1 > baseX + 200) {
			scrollX1 = 0;
		}
		if (scrollX2 > baseX + 230) {
			scrollX2 = 30;
		}
		if (scrollX3 > baseX + 220) {
			scrollX3 = 20;
		}
		SpriteDrawer.queueImage(47, baseX - scrollX1, baseY / 4 - 40, 20,
				(byte) 0, 2999);
		SpriteDrawer.queueImage(47, baseX + 30 - scrollX2, baseY / 2 - 40, 20,
				(byte) 0, 2999);
		SpriteDrawer.queueImage(47, baseX + 20 - scrollX3, baseY * 3 / 4 - 40, 20,
				(byte) 0, 2999);
	}

	// Draws a frame around the given point and darkens everything outside it
	void drawFrame(int centerX, int centerY) {
		// Nothing is drawn unless paint set markerVisible this frame.
		if (!markerVisible) {
			return;
		}
		// size is 90 when launchCount % 4 is 0 or 1, and 92 when it is 2 or 3.
		int size = GameMIDlet.launchCount % 4 / 2 == 0 ? 90 : 92;
		int left = centerX - size / 2;
		int top = centerY - size / 2;
		// Corners use image 147 with transforms 0 to 3 and anchors TOP|LEFT, TOP|RIGHT,
		// BOTTOM|LEFT and BOTTOM|RIGHT, so each corner piece sits at its own edge of the square.
		SpriteDrawer.queueImage(147, left, top, 20, (byte) 0, LAYER_J);
		SpriteDrawer.queueImage(147, left + size, top, 24, (byte) 1, LAYER_J);
		SpriteDrawer.queueImage(147, left, top + size, 36, (byte) 2, LAYER_J);
		SpriteDrawer.queueImage(147, left + size, top + size, 40, (byte) 3, LAYER_J);
		// Up to four bands cover the screen outside the square; the left and right bands span the
		// full height and the top and bottom bands the full width, so the corners are covered
		// twice.
		if (left > viewX) {
			SpriteDrawer.queueRectFill((byte) 1, viewX, viewY, left - viewX,
					screenHeight, true, 20, 0, LAYER_J);
		}
		if (left + size < viewX + screenWidth) {
			SpriteDrawer.queueRectFill((byte) 1, left + size, viewY, viewX + screenWidth - left
					- size, screenHeight, true, 20, 0, LAYER_J);
		}
		if (top > viewY) {
			SpriteDrawer.queueRectFill((byte) 1, viewX, viewY, screenWidth, top - viewY, true,
					20, 0, LAYER_J);
		}
		if (top + size < viewY + screenHeight) {
			SpriteDrawer.queueRectFill((byte) 1, viewX, top + size, screenWidth, viewY + screenHeight
					- top - size, true, 20, 0, LAYER_J);
		}
	}
}
