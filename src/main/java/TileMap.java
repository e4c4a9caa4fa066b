/*
 * Loads a layered tile map and several object lists from bundled resources, then draws them
 * through DrawUtil with a depth value per image. loadConfig must run before init, because init
 * uses mapName and levelId to chain unload, initTileTable, loadMap (with per-layer image loading),
 * loadLevelObjects and loadObjects. Map data, map size, tile size and the view origin are static,
 * so every instance shares them; scrollTo moves the view each frame and may fire a one-shot
 * callback when the view reaches its target. paint draws straight from tileData, while
 * createBuffer, drawViewport and drawBufferTiles keep a wrap-around off-screen image that only
 * redraws newly exposed tile rows and columns. Each tile byte keeps its image index in bits 0-5
 * and its transform in bits 6-7, and the byte value -1 marks an empty cell.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ==========================================================================
// 地图数据类 —— 加载和渲染瓦片地图。
//
// 核心数据：
//   tileData[layer][cellIndex]  — 每层每格的瓦片值
//   tileProps[layer][tileIndex]  — 每个瓦片的属性位
//   tileNames[layer][tileIndex]  — 每个瓦片的图片名
//   tileTable[][]                — 地图物件模板表（初始化写死）
//   objects[][]                  — 从 /data/y{levelId}.bin 加载的物件
//   levelObjects[][]              — 从 /data/{mapName}.bin 加载的物件
//   markers[][]                   — 从 /data/md_{name}.bin 加载的标记
//
// 瓦片编码：bit0-5 为图片编号，bit6-7 为变换标记，-1 表示空格
// ==========================================================================
public final class TileMap {
    // ------------------------------------------------------------------
    //  地图配置
    // ------------------------------------------------------------------
    static int screenWidth, screenHeight;   // 视口分辨率
    /**
     * Overwritten by every layer read in loadMap, and forced to 16 by the first createBuffer call;
     * all pixel/cell conversions divide by these.
     */
    static byte tileWidth, tileHeight;      // 单瓦片尺寸
    /**
     * Rewritten for each layer in loadMap, so after loading it holds the last layer's size; cell
     * indices are column * mapSize[1] + row.
     */
    static int[] mapSize = new int[2];      // [0]=地图列数, [1]=地图行数

    /**
     * Written by setViewOrigin and scrollTo; scrollTo keeps it within 0 .. map pixel size minus
     * screen size.
     */
    static int viewX, viewY;                // 左上角在地图空间中的坐标

    /**
     * Set by the constructor; loadShortGrid and drawPanel are called through it.
     */
    static MainGame game;                  // 主游戏引用

    public static final short DEPTH_TOP = 20;
    public static final short OBJECT_TYPE_GATE = 30;
    public static final short OBJECT_TYPE_BOX = 31;

    // ------------------------------------------------------------------
    //  深度及其他常量
    // ------------------------------------------------------------------
    public static final short LAYER_FAR = 2000;
    public static final short LAYER_SKY = 5000;
    public static final short LAYER_TOP = 9000;
    public static final short STEP_SMALL = 10;
    public static final short ANCHOR_DEFAULT = 20;
    public static final short SCREEN_MARGIN = 350;
    public static final short ROW_HEIGHT = 40;
    /**
     * Depth used by the intro masks and the bubble masks; animateClouds draws one step below this
     * value.
     */
    public static final short LAYER_OVERLAY = 3000;
    // ------------------------------------------------------------------
    //  关卡配置 —— 由 loadConfig 写入
    // ------------------------------------------------------------------
    byte levelId;       // 关卡编号
    byte stage;           // 场景类型
    String titleText;         // 关卡名称
    /**
     * Used twice: "/map/" + mapName + ".dat" for tiles and "/data/" + mapName + ".bin" for
     * levelObjects.
     */
    String mapName;     // 地图资源名称 → 加载 /map/xx.dat
    int speed;
    short[] rewards;
    int pendingCount;
    /**
     * Static, so the value from the latest loadConfig call is shared by all instances; narrowed to
     * short on assignment.
     */
    static short scoreTarget;
    int frameCount;
    int waitTicks;

    // ------------------------------------------------------------------
    //  地图状态
    // ------------------------------------------------------------------
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_PLAYING = 1;
    public static final byte STATE_PAUSED = 2;
    public static final byte STATE_OVER = 3;

    // ------------------------------------------------------------------
    //  瓦片类型枚举
    // ------------------------------------------------------------------
    public static final byte KIND_EMPTY = 0;
    public static final byte KIND_FLOOR = 1;
    public static final byte KIND_WALL = 2;
    public static final byte KIND_DOOR = 3;
    public static final byte KIND_WATER = 4;
    public static final byte KIND_SPIKE = 5;
    public static final byte KIND_GOAL = 6;

    static byte defaultKind = 0;

    // ------------------------------------------------------------------
    //  地图物件模板表
    //  每行：type, spriteId, xOffset, yOffset, w, h, mode
    //  mode=-1 深度固定 20，0 深度跟随 y，1 深度 2000
    // ------------------------------------------------------------------
    short[][] tileTable;

    // ------------------------------------------------------------------
    //  地图物件数据（从 bin 文件加载）
    //  levelObjects[i] = {type, x, y, flags}
    // ------------------------------------------------------------------
    static short[][] levelObjects;
    /**
     * Scratch flag for drawLevelObjects, reset to true for each object and then cleared by the
     * hidden-image and state checks.
     */
    boolean visible = false;
    /**
     * While true, paint returns before drawing anything.
     */
    public static boolean paused = false;
    /**
     * drawMenu shows message when this is -1 and an image otherwise.
     */
    public static byte screenState;

    // UI 文本字段（由外部设置）
    public static String message;
    /**
     * updateIntro adds 5 per call and nothing here resets it, so the intro plays once per value
     * cycle.
     */
    static int introOffset = 0;
    static boolean ready;
    /**
     * Maximum pixels scrollTo moves the view per axis per call before it snaps to the target.
     */
    public static byte scrollStep = 10;     // 跟随滚动每帧最大步进
    /**
     * Set in init to half the screen size; scrolling subtracts centerX/centerY from the focus
     * point so the focus lands at this screen position.
     */
    int centerX;
    int centerY;
    /**
     * scrollTo only calls fireCallback while this is true, and clears it first, so each setting
     * gives at most one call.
     */
    static boolean callbackPending;
    /**
     * Invoked once by fireCallback with callbackData; set by setCallback.
     */
    StringUtil callback;
    short callbackData;
    // ------------------------------------------------------------------
    //  多层瓦片数据
    // ------------------------------------------------------------------
    static byte[][] tileData;      // tileData[层索引][cellIndex] → 瓦片值
    static short[][] tileProps;     // tileProps[层索引][瓦片编号] → 属性位
    static String[][] tileNames;    // tileNames[层索引][瓦片编号] → 图片单元名
    static int layerCount;

    // 视口缓冲区渲染
    Image buffer;
    /**
     * Size of the ring buffer, set once in createBuffer as the screen size rounded down to whole
     * tiles plus two tiles.
     */
    int bufferWidth, bufferHeight;
    boolean bufferDirty;
    /**
     * Tile range (inclusive) that the ring buffer currently holds; drawViewport compares it to the
     * new range to find exposed rows and columns.
     */
    int cachedTileX, cachedTileY;
    int cachedRight, cachedBottom;
    Graphics bufferGraphics;

    static int selectedIndex = -1;
    static int hudLeft, hudTop;
    // 从 /data/y{levelId}.bin 加载的物件：[type, x, y, flag]
    short[][] objects;
    // ------------------------------------------------------------------
    //  帧裁剪区域
    // ------------------------------------------------------------------
    byte[][] frameRects = {
            {0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16},
            {0, 16, 16, 16}, {16, 16, 16, 16}, {32, 16, 16, 16}
    };
    /**
     * Four {x, y, w, h} source rectangles in image 149, picked by drawItems' frame number 0..3.
     */
    byte[][] spriteRects = {
            {0, 0, 44, 47}, {0, 47, 47, 42}, {44, 0, 47, 39}, {47, 39, 46, 48}
    };
    /**
     * Per-frame {x, y} shifts that drawItems subtracts so differently sized frames stay aligned.
     */
    byte[][] offsets = {{0, 0}, {1, -1}, {1, -1}, {1, -1}};
    // ------------------------------------------------------------------
    //  标记表
    // ------------------------------------------------------------------
    static short[][] markers;

    // ------------------------------------------------------------------
    //  移动方向枚举
    // ------------------------------------------------------------------
    public static final byte DIR_NONE = 0;
    public static final byte DIR_UP = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_RIGHT = 4;
    public static final byte DIR_UP_LEFT = 5;
    public static final byte DIR_DOWN_RIGHT = 6;

    // ------------------------------------------------------------------
    //  关卡阶段枚举
    // ------------------------------------------------------------------
    public static final byte PHASE_INTRO = 0;
    public static final byte PHASE_LOAD = 1;
    public static final byte PHASE_RUN = 2;
    public static final byte PHASE_WIN = 3;
    public static final byte PHASE_LOSE = 4;
    /**
     * Position and level of the hint icon; drawHint draws only when hintIndex equals levelId.
     */
    static int hintX, hintY;
    static int hintIndex = -1;
    int animTicks;
    int animTicksB, animTicksC;
    /**
     * Recomputed by paint each frame (true only in MainGame state 43) and read by drawBubble.
     */
    static boolean showHint;
    // ==================================================================
    //  构造函数 —— 参数：主游戏、屏幕宽度、屏幕高度
    // ==================================================================
    public TileMap(MainGame mainGame, int width, int height) {
        // These are static, so creating another TileMap changes the screen size every instance
        // sees.
        screenWidth = width;
        screenHeight = height;
        // Starts the view at the map's top-left corner.
        setViewOrigin(0, 0);

        game = mainGame;
    }

    // ------------------------------------------------------------------
    //  卸载 —— 释放大数组以便 System.gc()
    // ------------------------------------------------------------------
    public void unload() {
        // Dropping the references lets the collector reclaim the arrays; until the next loadMap,
        // paint returns early because tileData is null.
        tileData = null;
        tileProps = null;
        tileNames = null;
        System.gc();
    }

    // ------------------------------------------------------------------
    //  加载关卡配置
    // ------------------------------------------------------------------
    public void loadConfig(short[] data) {
        // The slots are fixed: 0 id, 1 title, 2 map name, 3 stage, 4 score target, 5 speed, 6
        // rewards; each value is read through StringUtil, and the byte and short casts keep only
        // the low bits.
        levelId = (byte) StringUtil.getInt(data[0]);  // 关卡编号
        titleText = StringUtil.getString(data[1]);     // 关卡名称
        mapName = StringUtil.getString(data[2]);     // 地图资源名
        stage = (byte) StringUtil.getInt(data[3]);   // 场景类型
        scoreTarget = (short) StringUtil.getInt(data[4]);
        speed = StringUtil.getInt(data[5]);
        rewards = StringUtil.getShortArray(data[6]);
    }

    // ------------------------------------------------------------------
    //  设置视口原点 —— 左上角在地图空间中的坐标
    // ------------------------------------------------------------------
    public static void setViewOrigin(int x, int y) {
        viewX = x;
        viewY = y;
    }

    // ==================================================================
    //  物件模板表
    //  每行格式：
    //    [类型ID, 图片ID, xOffset, yOffset, 宽, 高, mode]
    //    mode: -1=深度固定 20 / 0=深度跟随 y / 1=深度 2000
    // ==================================================================
    void initTileTable() {
        // Columns: type id, image id, x and y draw offsets, hit width and height, depth mode;
        // indexOfTile searches column 0, so a row number can differ from its type id: type 22 has
        // no row, so type 23 sits at row 22 and type 26 at row 25; a zero width or height makes
        // findObjectAt skip the type.
        tileTable = new short[][]{
                {0, 0, 0, 0, 0, 0, -1},
                {1, 1, -16, 0, 48, 32, 0},
                {2, 2, -15, 2, 32, 16, 0},
                {3, 3, -8, 1, 32, 16, 0},
                {4, 4, -9, 2, 32, 16, 0},
                {5, 5, 0, 0, 0, 0, 1},
                {6, 6, 0, 0, 48, 32, 0},
                {7, 7, 3, -2, 16, 16, 0},
                {8, 8, 6, 0, 32, 48, 0},
                {9, 9, 0, 0, 32, 16, 0},
                {10, 10, 0, 0, 48, 32, -1},
                {11, 11, 0, 0, 48, 40, -1},
                {12, 11, 0, 0, 48, 32, 0},
                {13, 12, 0, 0, 16, 32, 0},
                {14, 13, 0, 0, 32, 31, 0},
                {15, 14, 0, 0, 0, 0, 1},
                {16, 15, 0, 0, 32, 48, 0},
                {17, 16, 0, 0, 32, 48, 0},
                {18, 17, 0, 0, 48, 32, 0},
                {19, 18, 0, 0, 16, 64, 0},
                {20, 19, 4, 0, 64, 16, 0},
                {21, 21, -2, 0, 16, 32, 0},
                {23, 22, 0, 0, 0, 0, -1},
                {24, 23, 0, 0, 0, 0, 0},
                {25, 18, -32, 0, 16, 64, 0},
                {26, 25, 0, 0, 96, 16, 1},
                {27, 25, 0, 0, 0, 0, -1},
                {28, 26, -8, 0, 16, 16, 0},
                {29, 27, 0, 0, 0, 0, 0},
                {30, 28, 0, 0, 0, 0, 0},
                {31, 29, 0, 0, 0, 0, 0},
        };
    }

    // ==================================================================
    //  渲染地图物件 —— 从 levelObjects[] 读取位置，从 tileTable 读取模板
    //
    //  每项 levelObjects[i][] → [type, x, y, flag]
    //  根据 type 查 tileTable 决定：画什么图、偏移多少、深度多少
    // ==================================================================
    public void drawLevelObjects() {
        // Nothing was loaded, so there is nothing to draw.
        if (levelObjects == null) return;
        for (int i = 0; i < levelObjects.length; i++) {
            short id = levelObjects[i][0];  // 物件类型
            short px = levelObjects[i][1];  // x 坐标
            short py = levelObjects[i][2];  // y 坐标
            // Low byte of the fourth column, passed to DrawUtil as the transform.
            byte flag = (byte) levelObjects[i][3];
            // 在模板表中查找类型
            int tileIndex = indexOfTile(id);
            visible = true;
            // 图片在 DrawUtil.hiddenImageIds[] 中则不渲染
            for (int j = 0; j < DrawUtil.hiddenImageIds.length; j++) {
                // An image id found in DrawUtil.hiddenImageIds hides every object using it; the
                // same list also disables hit-testing in findObjectAt.
                if (tileIndex != -1 && tileTable[tileIndex][1] == DrawUtil.hiddenImageIds[j])
                    visible = false;
            }
            // 状态 16 时隐藏图片 2
            if (MainGame.defaultState == 16 && tileIndex != -1 && tileTable[tileIndex][1] == 2)
                visible = false;
            if (tileIndex != -1 && visible) {
                // 从模板表读取：图标/偏移/深度模式
                short spriteId = tileTable[tileIndex][1];
                short offX = tileTable[tileIndex][2];
                short offY = tileTable[tileIndex][3];
                short mode = tileTable[tileIndex][6];

                // Default depth for any mode outside -1..1; every row in tileTable uses one of
                // those three.
                short depth = py;  // 其他 mode 时为 y
                // Mode 0 gives y-based depth, so an object at y = 100 gets 130 and one at y = 140
                // gets 170, letting lower objects sort after higher ones.
                switch (mode) {
                    case -1:
                        depth = 20;
                        break;
                    case 0:
                        depth = (short) (py + 30);
                        break;
                    case 1:
                        depth = LAYER_FAR;
                        break;
                    default:
                        break;
                }
                // The switch is on the tileTable row, not the type id: row 0 is type 0, row 15
                // type 15, row 23 type 24, row 25 type 26 and row 26 type 27.
                switch (tileIndex) {
                    case 0:  // 本体 + 两帧动画叠加层
                        // Anchor 36 is BOTTOM|LEFT in MIDP Graphics, so (px, py) marks the
                        // object's bottom-left corner.
                        DrawUtil.drawImage(spriteId, px + offX, py + offY, 36, flag, depth);
                        // The 44-pixel source offset alternates between 0 and 44 every two frames
                        // (frames 0-1 give 0, 2-3 give 44), and depth + 1 places the overlay one
                        // step past the body.
                        DrawUtil.drawRegion(11, px + offX + 2,
                                py + offY - 10,
                                44 * (Clock.frame / 2 % 2),
                                0, 44, 29, 36, flag, depth + 1);
                        break;
                    case 15: // 向左偏移 16
                        DrawUtil.drawImage(spriteId, px + offX - 16,
                                py + offY, 36, flag, depth);
                        break;
                    case 23: // 三帧动画
                        // Source x steps through 0, 14 and 28 as Clock.frame % 3 cycles, giving a
                        // three-frame loop of 14 x 22 regions.
                        DrawUtil.drawRegion(spriteId, px + offX + 1,
                                py + offY - 2,
                                14 * (Clock.frame % 3),
                                0, 14, 22, 36, flag, depth);
                        break;
                    case 25: // 不绘制
                        break;
                    case 26: // 绘制并周期性产生特效
                        DrawUtil.drawImage(spriteId, px + offX, py + offY, 36, flag, depth);
                        // Every 25th frame spawns an effect near the object's top, with depth py +
                        // 31.
                        if (Clock.frame % 25 == 0)
                            Effects.spawn(px + offX + 28, py + offY, 18, 0, py + 30 + 1);
                        break;
                    default: // 普通静态物件
                        DrawUtil.drawImage(spriteId, px + offX, py + offY, 36, flag, depth);
                        break;
                }
            }
        }
    }

    // ==================================================================
    //  从 bin 文件加载地图物件数据
    //  路径：/data/{name}.bin → MainGame.loadShortGrid() → levelObjects[][]
    // ==================================================================
    void loadLevelObjects(String name) {
        // The previous list is released before the new read, e.g. name "m1" reads "/data/m1.bin".
        levelObjects = null;
        String path = new StringBuffer().append("/data/").append(name).append(".bin")
                .toString();
        levelObjects = game.loadShortGrid(path);
    }

    // ==================================================================
    //  绘制菜单面板；screenState == -1 时显示消息，否则绘制图片
    // ==================================================================
    void drawMenu() {
        int imageId = -1;

        // 重绘默认面板背景
        game.drawPanel(0, LAYER_FAR);
        if (message != null && screenState == -1)
            MainGame.showMessage(message);
        // The x position centres a 240-pixel-wide image on the screen: with screenWidth 240 it is
        // viewX + 0.
        if (screenState != -1) DrawUtil.drawImage(imageId,
                viewX + (screenWidth - 240) / 2,
                viewY, 20, (byte) 0, LAYER_FAR);
    }

    // ------------------------------------------------------------------
    //  关卡开屏动画 —— 上下两块遮罩每帧向两侧收缩 5 像素
    // ------------------------------------------------------------------
    public void updateIntro() {
        // With screenHeight 220 the half height is 110; calls with offsets 5..105 draw two masks,
        // each 110 - offset tall, and from offset 110 on nothing is drawn, so the reveal takes 21
        // frames.
        introOffset += 5;
        if (introOffset < screenHeight / 2) {
            // 上方遮罩块
            DrawUtil.fillRect((byte) 1, viewX, viewY,
                    screenWidth, screenHeight / 2 - introOffset,
                    true, 20, 0, LAYER_OVERLAY);
            // 下方遮罩块
            DrawUtil.fillRect((byte) 1, viewX,
                    viewY + screenHeight / 2 + introOffset,
                    screenWidth, screenHeight / 2 - introOffset,
                    true, 20, 0, LAYER_OVERLAY);
        }
    }

    // ------------------------------------------------------------------
    //  加载瓦片地图和名称表 —— 读取 /map/{mapName}.dat
    // ------------------------------------------------------------------
    void loadMapAndNames() {
        // loadMap adds the "/map/" prefix, so mapName "m1" reads "/map/m1.dat"; each layer's
        // images are then loaded with group number i + 1, the same layer + 1 numbering the tile
        // drawing uses.
        loadMap(new StringBuffer().append(mapName).append(".dat").toString());
        for (int i = 0; i < layerCount; i++)
            DrawUtil.loadImages(tileNames[i], i + 1);
    }

    // ------------------------------------------------------------------
    //  完整初始化流程
    //  1) 卸载旧地图数据
    //  2) 初始化模板表
    //  3) 计算中心滚动坐标
    //  4) 加载瓦片地图 + 名称
    //  5) 加载地图物件数据
    //  6) 加载 y{levelId} 物件
    // ------------------------------------------------------------------
    public void init() {
        // The order matters: tileTable must exist before drawLevelObjects or findObjectAt run, and
        // loadConfig must already have set mapName and levelId.
        unload();                                     // 释放旧数据
        initTileTable();                              // 构建模板表
        levelObjects = null;
        centerX = screenWidth / 2;                       // 屏幕中心 x
        // With screenHeight 220 this is 130, so the focus point sits 20 pixels below the screen's
        // middle.
        centerY = screenHeight / 2 + 20;  // 屏幕中心 y（+20 偏移）
        loadMapAndNames();                               // 地图 + 名称
        loadLevelObjects(mapName);                // 地图物件
        loadObjects(levelId);

    }

    /**
     * Reads "/data/md_" + name + ".bin" into markers; init does not call this.
     */
    void loadMarkers(String name) {
        markers = null;
        String path = new StringBuffer().append("/data/md_").append(name).append(".bin")
                .toString();
        markers = game.loadShortGrid(path);
    }

    /**
     * 绘制背景填充
     */
    public void drawBackground(javax.microedition.lcdui.Graphics graphics) {
        // Fills a fixed 176 x 220 area at the view origin, independent of screenWidth and
        // screenHeight.
        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, 176, 220);
    }

    /**
     * 绘制地图物件
     */
    public void drawWorld() {
        drawLevelObjects();
        drawItems();
    }

    /**
     * 地图绘制入口
     */
    public void paint(javax.microedition.lcdui.Graphics graphics) {
        // Skips drawing when no map is loaded or while paused.
        if (tileData == null || paused) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Call order: clear, tiles, stage effects, level objects and items, hint icon, then the
        // bubble.
        drawTiles(graphics);
        drawEffects();
        drawWorld();
        drawHint();
        // Set after drawHint but before drawBubble, so the bubble uses this frame's state.
        if (MainGame.defaultState == 43)
            showHint = true;
        else
            showHint = false;
        // The bubble is centred on MainGame's camera position and skipped while a save is pending.
        if (!MainGame.pendingSave) {
            drawBubble(MainGame.cameraX, MainGame.cameraY);
        }
    }

// ==================================================================
//  平滑滚动系统 —— 地图视口跟随焦点
//
//   if |目标 - 当前 - 中心| > scrollStep:
//       当前 ± scrollStep  （每帧移动固定像素）
//   else:
//       当前 = 目标 - 中心           （直接对齐）
//   然后边界裁剪：[0, 地图尺寸 - 屏幕尺寸]
// ==================================================================

    /**
     * 计算期望视口 X 坐标（限制在有效范围内）
     */
    public int clampViewX(int x) {
        // Example: screenWidth 176 (centerX 88) and a 40-column map of 16-pixel tiles give a range
        // 0..464; x = 50 gives max(-38, 0) = 0 and x = 600 gives min(512, 464) = 464; the min is
        // applied last, so a map narrower than the screen yields a negative value.
        return (short) Math.min((short) Math.max((short) (x - centerX), 0), mapSize[0] * tileWidth - screenWidth);
    }

    /**
     * 计算期望视口 Y 坐标（限制在有效范围内）
     */
    public int clampViewY(int y) {
        // Same clamp on the vertical axis, using centerY and the map's row count.
        return (short) Math.min((short) Math.max((short) (y - centerY), 0), mapSize[1] * tileHeight - screenHeight);
    }

    // ------------------------------------------------------------------
    //  平滑步进滚动视口 —— 每帧调用一次
    //  x, y: 目标焦点世界坐标
    //
    //  距离 > scrollStep → 按步进移动
    //  距离 <= scrollStep → 直接对齐
    //  最后用 Math.max/min 约束在有效坐标范围内
    //
    //  如果仍有回调等待触发，且视口已到达目标 → 执行回调
    // ------------------------------------------------------------------
    public void scrollTo(int x, int y) {
        // X 轴步进跟随
        if (Math.abs(x - viewX - centerX) > scrollStep) {
            // Example with centerX 88, scrollStep 10 and viewX 0: target x = 300 is 212 away, so
            // viewX becomes 10, then 20, and so on; once within 10 it snaps to x - 88 exactly.
            if (x - viewX - centerX >= scrollStep) viewX += scrollStep;
            else viewX -= scrollStep;
        } else viewX = (short) (x - centerX);
        // Clamping after the step keeps the view inside the map even if the step or snap overshot
        // an edge.
        viewX = (short) Math.max(viewX, 0);                    // 左边界
        viewX = (short) Math.min(viewX, mapSize[0] * tileWidth - screenWidth);  // 右边界
        // Y 轴步进跟随
        if (Math.abs(y - viewY - centerY) > scrollStep) {
            if (y - viewY - centerY >= scrollStep) viewY += scrollStep;
            else viewY -= scrollStep;
        } else viewY = (short) (y - centerY);
        viewY = (short) Math.max(viewY, 0);
        viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
        // 检查回调时机
        if (callbackPending && isViewAt(x, y)) {
            callbackPending = false;
            fireCallback();
        }
    }

    // ------------------------------------------------------------------
   //  判断视口是否已到达目标坐标 —— 判定标准：视口坐标 == clampX/Y(焦点坐标)
   // ------------------------------------------------------------------
    public boolean isViewAt(int x, int y) {
        // 计算焦点对应的期望视口坐标
        short clampedX = (short) Math.min((short) Math.max((short) (x - centerX), 0), mapSize[0] * tileWidth - screenWidth);
        // 同上处理 Y 轴
        short clampedY = (short) Math.min((short) Math.max((short) (y - centerY), 0), mapSize[1] * tileHeight - screenHeight);
        // True only when both axes equal the clamped view position for (x, y), i.e. when scrollTo
        // has nothing left to move.
        return viewX == clampedX && viewY == clampedY;
    }

    // ------------------------------------------------------------------
   //  设置滚动完成回调
   // ------------------------------------------------------------------
    public void setCallback(StringUtil cb, short data) {
        // Only stores the callback; scrollTo calls it only while callbackPending is also true.
        callback = cb;
        callbackData = data;
    }

    // ------------------------------------------------------------------
   //  执行回调并清除
   // ------------------------------------------------------------------
    public void fireCallback() {
        if (callback != null) {
            // callback is cleared before the call. A callback installed from inside invoke is
            // therefore kept.
            StringUtil cb = callback;
            callback = null;
            // The stored short is passed as an int.
            cb.invoke((int) callbackData);
        }
    }

    // ------------------------------------------------------------------
   //  isFree(x, y) —— 从最上层往下找到第一个有瓦片的层，检查其属性
   //  x ∈ [0, mapWidth * tileHeight - tileHeight]
   //  y ∈ [tileHeight - 1, mapHeight * tileHeight]
   // ------------------------------------------------------------------
    public boolean isFree(int x, int y) {
        // Points outside the accepted range give false; with tileHeight 16, any y below 15 is
        // rejected.
        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight - 1 || y > mapSize[1] * tileHeight)
            return false;
        // Layers are scanned from the top; the first non-empty layer alone decides, and the result
        // is that tile's bit-15 test from isBlocked; a point with no tile on any layer gives true.
        for (int layer = layerCount - 1; layer >= 0; layer--) {
            if (tileAt(x, y, layer) != -1)
                return isBlocked(x, y, layer);
        }
        return true;
    }

    // ------------------------------------------------------------------
   //  isBlocked(x, y, layer) —— 检查瓦片属性的第 15 位
   // ------------------------------------------------------------------
    public boolean isBlocked(int x, int y, int layer) {
        // Empty cells give false; otherwise the tile's index selects its property short in the
        // same layer and DrawUtil.testBit checks index 15.
        return tileAt(x, y, layer) != -1 &&
                DrawUtil.testBit(tileProps[layer][getTileIndex(tileAt(x, y, layer))],
                        (byte) 15);
    }

    // ------------------------------------------------------------------
   //  toIndex(value) —— 总是返回 0
   // ------------------------------------------------------------------
    public int toIndex(int value) {
        // Both paths return 0, whatever the argument.
        if (value == -1) return 0;
        return 0;
    }

    // ------------------------------------------------------------------
   //  getTileKind(tile, layer) —— 返回瓦片渲染类型
   //  空格返回 -1；属性第 14 位为 1，第 13 位为 2，否则 0
   // ------------------------------------------------------------------
    public int getTileKind(int tile, int layer) {
        // Bit 14 is tested first, so a tile with both bits 14 and 13 set is kind 1; drawTiles uses
        // the kind to choose depth.
        if (tile == -1) return -1;
        if (DrawUtil.testBit(tileProps[layer][getTileIndex(tile)], (byte) 14))
            return 1;
        if (DrawUtil.testBit(tileProps[layer][getTileIndex(tile)], (byte) 13))
            return 2;
        return 0;
    }

    // ------------------------------------------------------------------
   //  tileAt(x, y, layer) —— 取出指定层中指定位置的瓦片值
   //  计算方式：cellIndex = (x / tileW) * mapH + (y / tileH)
   //  越界返回 -1
   // ------------------------------------------------------------------
    public static byte tileAt(int x, int y, int layer) {
        // Example with 16-pixel tiles and 20 rows: (40, 70) is column 2, row 4, so index 2 * 20 +
        // 4 = 44; only the flattened index is range-checked, and a result outside the array gives
        // -1.
        int index = x / tileWidth * mapSize[1] + y / tileHeight;
        // The byte 0xFF reads as -1 and is the empty marker, so a tile index of 63 with both
        // transform bits set cannot be stored.
        return index >= 0 && index < tileData[layer].length
                ? tileData[layer][index] : -1;
    }

    // ------------------------------------------------------------------
   //  getRotation(value) —— 提取变换标记：bit6-7
   // ------------------------------------------------------------------
    public static int getRotation(int tile) {
        // The byte's sign extension does not matter after masking: 0x85 (-123) shifts to -2, and
        // -2 & 3 = 2, which matches bits 6-7 of 0x85.
        return tile >> 6 & 3;
    }

    // ------------------------------------------------------------------
   //  getFlipBit(value) —— 提取 bit6
   // ------------------------------------------------------------------
    public static int getFlipBit(int tile) {
        // Shifting left 1 then right 7 equals shifting right 6, so the mask keeps bit 6 only; 0x40
        // gives 1.
        return tile << 1 >> 7 & 1;
    }

    // ------------------------------------------------------------------
   //  getTileIndex(value) — 去掉变换标记后的图片编号
   //  bit0-5 有效 ⇒ value & 0x3F
   // ------------------------------------------------------------------
    public static int getTileIndex(int tile) {
        // Keeps bits 0-5, so each layer can address at most 64 entries of tileProps and tileNames.
        return tile & 0x3f;
    }

    // ------------------------------------------------------------------
   //  unsigned(byte) — 有符号→无符号转换
   //  Java byte 是 -128..127，需要转 0..255
   // ------------------------------------------------------------------
    static int unsigned(byte b) {
        // Example: -1 gives 255 and -128 gives 128; loadMap reads the layer count and map
        // dimensions this way, so they range 0..255.
        if (b < 0)
            return 256 + b;
        return b;
    }

    // ------------------------------------------------------------------
   //  playSoundTrack() — 取 30 号图片
   // ------------------------------------------------------------------
    public void playSoundTrack() {
        // Only requests image 30 and drops the result; it makes no sound call.
        DrawUtil.getImage(30);
    }

    // ------------------------------------------------------------------
   //  drawTiledStrip(imageId, y, parallax, depth) — 水平平铺背景条
   //  offset = viewX * parallax * 10 / 1000  （视差滚动偏移）
   // ------------------------------------------------------------------
   public static void drawTiledStrip(int imageId, int y, int parallax, int depth) {
        // Both sizes come from the strip image, so every copy is drawn as its full image.
        int width = DrawUtil.getImage(imageId).getWidth();
        int height = DrawUtil.getImage(imageId).getHeight();
        int count = screenWidth / width + 2; // +2: 多画 2 个防间隙
        int offsetX;
        // Example: viewX 500, parallax 50, width 100: the start is 500*50*10/1000 = 250, and the
        // loop steps to 350 and 450, stopping when 500 - 450 < 100; with screenWidth 176, count =
        // 3 copies cover 450..750, which spans the visible 500..676.
        for (offsetX = (viewX * parallax * 10) / 1000; viewX - offsetX >= width; offsetX += width)
            ;  // 把起点推进到视口左边一个宽度以内
        for (int col = 0; col < count; col++)
            DrawUtil.drawRegion(imageId, offsetX + col * width, y, 0, 0, width, height, 20, (byte) 0, depth);
    }

    // ------------------------------------------------------------------
   //  indexOfTile(id) — 在模板表中查找类型 ID → 行索引，-1=未找到
    // ------------------------------------------------------------------
    int indexOfTile(int tileId) {
        // Returns the first row whose type id matches, or -1 when none does.
        for (int i = 0; i < tileTable.length; i++)
            if (tileTable[i][0] == tileId) return i;
        return -1;
    }

    // ------------------------------------------------------------------
   //  findObjectAt(x, y) — 判定哪个物件包含此点
   //  碰撞宽高取自模板表；图片在 DrawUtil.hiddenImageIds[] 中或宽高为 0 → 不可命中
   //  返回: levelObjects 数组索引，或 -1
   // ------------------------------------------------------------------
   public int findObjectAt(int x, int y) {
        if (levelObjects == null) return -1;
        for (int idx = 0; idx < levelObjects.length; idx++) {
            // Objects whose type has no tileTable row cannot be hit.
            int tileIndex = indexOfTile(levelObjects[idx][0]);  // 查模板表
            if (tileIndex == -1)
                continue;
            // 取模板中记录的碰撞宽高
            short hitW = tileTable[tileIndex][4];
            short hitH = tileTable[tileIndex][5];
            for (int k = 0; k < DrawUtil.hiddenImageIds.length; k++) {
                if (tileTable[tileIndex][1] == DrawUtil.hiddenImageIds[k]) {
                    hitW = 0;
                    hitH = 0;
                }
            }
            // Hidden images and zero-size templates are skipped, so only drawn objects with a hit
            // size can be picked.
            if (hitW == 0 || hitH == 0) continue;
            // 矩形碰撞检测（y 为物件底边）
            if (x >= levelObjects[idx][1] && x < levelObjects[idx][1] + hitW &&
                    y < levelObjects[idx][2] && y > levelObjects[idx][2] - hitH)
                return idx;
        }
        return -1;
    }

    // ------------------------------------------------------------------
   //  getTileId(value) — 取有效图片 id
   // ------------------------------------------------------------------
    public static int getTileId(int value) {
        // Same mask as getTileIndex.
        return value & 0x3F;
    }
    // ------------------------------------------------------------------
   //  getTileIdAt(x, y, layer) — 取指定位置的有效图片 id
    // ------------------------------------------------------------------
    public int getTileIdAt(int x, int y, int layer) {
        // An empty cell (-1) comes back as 63, not -1, so callers can't tell emptiness from this
        // value.
        return getTileId(tileAt(x, y, layer));
    }

    // ==================================================================
    //  loadMap(name) —— 从 /map/{name} 加载多层瓦片地图数据
    //
    //  文件格式：
    //   [byte] layerCount         图层数
    //   For each layer:
    //     [byte] mapWidth           地图列数
    //     [byte] mapHeight          地图行数
    //     [byte] tileW              单瓦片宽度
    //     [byte] tileH              单瓦片高度
    //     [mapW*mapH]{tileData}     瓦片数据（每个=编码值）
    //     [short] tileCount         瓦片总数
    //     For each tile:
    //       [byte] len + [len]name  瓦片图片名
    //       [short] prop            属性值
    // ==================================================================
   public void loadMap(String name) {
        // The resource path is "/map/" + name; a missing resource is only logged and every array
        // keeps its previous contents.
        InputStream stream = this.getClass().getResourceAsStream("/map/" + name);
        if (stream == null) {
            System.out.println("---------------------" + name + " 不存在");
            return;
        }
        DataInputStream dis = new DataInputStream(stream);
        try {
            // All three per-layer arrays are sized from this count, so layers must follow in file
            // order.
            layerCount = unsigned(dis.readByte());       // 图层总数
            // 为每层创建独立数组
            tileData = new byte[layerCount][];
            tileProps = new short[layerCount][];
            tileNames = new String[layerCount][];
            for (int layer = 0; layer < layerCount; layer++) {
                int count;
                // Every layer overwrites the shared size fields, so all layers are read with their
                // own header but later lookups use the last one.
                mapSize[0] = unsigned(dis.readByte());  // 地图列数
                mapSize[1] = unsigned(dis.readByte());  // 地图行数
                // Read as signed bytes, unlike the map dimensions.
                tileWidth = dis.readByte();               // 单瓦片宽
                tileHeight = dis.readByte();              // 单瓦片高
                // The cell bytes that follow are in the same column-major order that tileAt uses.
                count = mapSize[0] * mapSize[1]; // 总格数
                tileData[layer] = new byte[count];
                // readFully blocks until the whole array is filled, so later fields stay in step.
                dis.readFully(tileData[layer]);               // 读取整组瓦片值
                // Size of this layer's name and property tables; tile bytes select entries by
                // their low 6 bits.
                count = dis.readShort();                 // 瓦片总数
                tileNames[layer] = new String[count];     // 图片名数组
                tileProps[layer] = new short[count];      // 属性数组
                // 逐个读取瓦片的名称和属性
                for (int tileIndex = 0; tileIndex < count; tileIndex++) {
                    // Each name is a length byte followed by that many bytes, turned into a String
                    // with the platform's default encoding.
                    int len = dis.readByte();
                    byte[] bytes = new byte[len];
                    dis.readFully(bytes);
                    tileNames[layer][tileIndex] = new String(bytes);
                    tileProps[layer][tileIndex] = dis.readShort();
                }
            }
            // The stream is closed only when every layer was read.
            dis.close();
        } catch (IOException ex) {
            // On a read error, arrays already allocated keep whatever was read before the failure.
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    // ==================================================================
    //  逐瓦片绘制地图
    //
    //  遍历视口内所有可见瓦片（cols + 2, rows + 2 避免边缘间隙）
    //  对每层的每个非空瓦片：
    //    图片 = (layer+1) * 400 + 图片编号
    //    变换 = bit6-7
    //    深度 = 0；非 0 层按类型 1 → 2000，类型 2 → 按位置加偏移
    // ==================================================================
  public void drawTiles(Graphics graphics) {
        // 计算视口内的索引范围
        int startIdx = viewX / tileWidth * mapSize[1] + viewY / tileHeight;
        // startIdx is the flattened index of the cell at the view's top-left; the loops cover two
        // more columns and rows than fit on screen so partly visible tiles at the edges are drawn.
        int cols = screenWidth / tileWidth + 2;   // +2 避免边缘间隙
        int rows = screenHeight / tileHeight + 2;
        for (int c = 0; c < cols; c++) {
            // Adding mapSize[1] per step moves one column right in the column-major layout.
            int colStart = startIdx + c * mapSize[1];
            for (int idx = colStart; idx < colStart + rows; idx++) {
                // 格子在地图中的像素坐标
                int py = idx / mapSize[1] * tileHeight;
                int px = idx % mapSize[1] * tileWidth;
                // Cells past the end of layer 1's array, or before 0, are skipped.
                if (idx >= tileData[1].length || idx < 0) continue;  // 越界跳过
                // 绘制每层瓦片
                for (int layer = 0; layer < layerCount; layer++) {
                    int tileNum = getTileIndex(tileData[layer][idx]);  // 有效图片 id
                    int kind = getTileKind(tileData[layer][idx], layer);
                    // Empty cells draw nothing on that layer, so lower layers show through.
                    if (kind == -1) continue;
                    // 额外深度偏移
                    int extra = 0;
                    // Layer 0 always uses depth 0; on upper layers kind 1 uses 2000 and kind 2
                    // uses the row pixel plus 63, e.g. row 5 with 16-pixel tiles gives 80 + 63 =
                    // 143, in the same range as the y + 30 depths used for objects.
                    if (layer != 0) {
                        switch (kind) {
                            case 1:
                                extra = LAYER_FAR;
                                break;
                            case 2:
                                extra = px + 31 + 32;
                                break;
                            default: break;
                        }
                    }
                    // 图层渲染：layer+1 → 图片编号段从 400 开始
                    DrawUtil.drawRegion(400 * (layer + 1) + tileNum,
                            py, px, 0, 0, tileWidth, tileHeight,
                            20,           // TOP_LEFT
                            (byte) getRotation(tileData[layer][idx]),
                            extra);
                }
            }
        }
    }

    // ==================================================================
    //  创建缓冲图像（离屏位图）
    //  大小 = 屏幕大小对齐 tile 边界 + 2 tiles
    // ==================================================================
  void createBuffer() {
        // Marks the buffer stale so the next drawViewport redraws it fully, even when the image
        // already exists.
        bufferDirty = true;
        if (buffer == null) {
            // Creating the buffer forces 16 x 16 tiles for every later tile calculation, whatever
            // loadMap read.
            tileWidth = 16;   // 缓冲渲染用 16×16 瓦片
            tileHeight = 16;
            // 扩展到 tile 边界 + 2 tiles 缓冲区
            bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
            bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    // ------------------------------------------------------------------
    //  从 buffer 上某个区域 (srcX, srcY, w, h)
    //  绘制到目标位置 (dstX, dstY)
    // ------------------------------------------------------------------
    void drawBufferRegion(Graphics graphics, int srcX, int srcY,
                                 int w, int h, int dstX, int dstY) {
        // Clipping to the destination rectangle and offsetting the whole image places the buffer
        // pixel (srcX, srcY) at (dstX, dstY) without drawing outside the rectangle.
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(buffer, dstX - srcX, dstY - srcY, 20);
        // Restores a full-screen clip so later drawing is not cut off.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // ------------------------------------------------------------------
    //  视口渲染 —— 从缓冲区绘制（带瓦片缓存优化）
    //
    //  处理逻辑：
    //    1) 计算可见区域范围 tileX,tileY,tileRight,tileBottom
    //    2) bufferDirty = true → 将整个缓冲区重绘
    //    3) 每帧检测可见区域变化 → 仅重绘新变动的小块
    //    4) 将缓冲区 4 个象限（考虑环绕）分别绘制到屏幕
    //
    //  原理：缓冲区仅需覆盖"视口 + 2 tile margin"，
    //    屏幕滚动时只绘制新出现的边缘区域
    // ------------------------------------------------------------------
    void drawViewport(Graphics dst, int x, int y) {
        // 计算可见区域的 tile 坐标范围
        int startX = x / tileWidth;
        int endX = startX + screenWidth / tileWidth + 1;
        int startY = y / tileHeight;
        int endY = startY + screenHeight / tileHeight + 1;
        // 首次或脏标 → 全量重绘
        if (bufferDirty) {
            bufferDirty = false;
            // Full redraw of the visible range, after which the cached range matches it.
            drawBufferTiles(bufferGraphics, startX, startY, endX, endY);
            // 记录缓存区域
            cachedTileX = startX;
            cachedTileY = startY;
            cachedRight = endX;
            cachedBottom = endY;
        }
        // X 轴变化 → 绘制新出现的列
        if (cachedTileX != startX) {
            int fromX, toX;
            // Example: the cache holds columns 0..12 and the view now starts at 1 (ending at 13),
            // so only column 13 is drawn; moving left draws from startX up to the old first column
            // minus one.
            if (cachedTileX < startX) {
                fromX = cachedRight + 1;
                toX = endX;
            } else {
                fromX = startX;
                toX = cachedTileX - 1;
            }
            // Columns are drawn over the new row range, and the row step below uses the new column
            // range, so a diagonal move fills its corner once.
            drawBufferTiles(bufferGraphics, fromX, startY, toX, endY);
            cachedTileX = startX;
            cachedRight = endX;
        }
        // Y 轴变化 → 绘制新出现的行
        if (cachedTileY != startY) {
            int fromY, toY;
            if (cachedTileY < startY) {
                fromY = cachedBottom + 1;
                toY = endY;
            } else {
                fromY = startY;
                toY = cachedTileY - 1;
            }
            drawBufferTiles(bufferGraphics, startX, fromY, endX, toY);
            cachedTileY = startY;
            cachedBottom = endY;
        }
        // 将缓冲区四个象限绘制到屏幕（处理环绕/跨边界情况）
        int bufX = x % bufferWidth;            // 当前视口在缓冲区中的起始 x
        int bufY = y % bufferHeight;           // 当前视口在缓冲区中的起始 y
        int rightEdge = (x + screenWidth) % bufferWidth;    // 右边缘 x
        int bottomEdge = (y + screenHeight) % bufferHeight; // 下边缘 y
        // If the right edge lies beyond the left edge in buffer space, the view does not wrap
        // horizontally; example: bufferWidth 208, x 100, screenWidth 176 gives bufX 100 and
        // rightEdge 68, so it wraps and is drawn as 108 pixels from 100..207 plus 68 pixels from
        // 0.
        if (rightEdge > bufX) {
            if (bottomEdge > bufY) {
                // 全部在一个区间：直接绘制整个屏幕
                drawBufferRegion(dst, bufX, bufY, screenWidth, screenHeight, 0, 0);
            } else {
                // 跨越缓冲区底部边缘：分两次绘制
                drawBufferRegion(dst, bufX, bufY, screenWidth, screenHeight - bottomEdge, 0, 0);
                drawBufferRegion(dst, bufX, 0, screenWidth, bottomEdge, 0, screenHeight - bottomEdge);
            }
        } else {
            if (bottomEdge > bufY) {
                // 跨越缓冲区右侧边缘
                drawBufferRegion(dst, bufX, bufY, screenWidth - rightEdge, screenHeight, 0, 0);
                drawBufferRegion(dst, 0, bufY, rightEdge, screenHeight, screenWidth - rightEdge, 0);
            } else {
                // 跨越缓冲区右下角
                drawBufferRegion(dst, bufX, bufY, screenWidth - rightEdge, screenHeight - bottomEdge, 0, 0);
                drawBufferRegion(dst, bufX, 0, screenWidth - rightEdge, bottomEdge, 0, screenHeight - bottomEdge);
                drawBufferRegion(dst, 0, bufY, rightEdge, screenHeight - bottomEdge, screenWidth - rightEdge, 0);
                drawBufferRegion(dst, 0, 0, rightEdge, bottomEdge, screenWidth - rightEdge, screenHeight - bottomEdge);
            }
        }
    }

    // ==================================================================
    //  绘制缓冲区瓦片 —— 只绘制指定区域 [x0,y0]→[x1,y1]
    //  逐 tile、逐图层渲染到缓冲图像上
    // ==================================================================
  void drawBufferTiles(Graphics g, int x0, int y0,
                                int x1, int y1) {
        // Starting positions wrap the same way as drawViewport's reads, so tile (gx, gy) always
        // lands at (gx * tileWidth, gy * tileHeight) mod the buffer size.
        int dstY = y0 * tileHeight % bufferHeight;  // 起始 y
        for (int gy = y0; gy <= y1; gy++) {
            int dstX = x0 * tileWidth % bufferWidth;  // 起始 x
            for (int gx = x0; gx <= x1; gx++) {
                for (int layer = 0; layer < layerCount; layer++) {
                    // Works from pixel coordinates, so cells outside the map's array come back -1
                    // like empty cells.
                    byte tile = tileAt(gx * tileWidth, gy * tileHeight, layer);
                    int tileNum = getTileId(tile);
                    int rot = getRotation(tile);
                    if ((byte) tile != -1) {
                        // Clipping to the cell keeps a tile image from spilling into neighbouring
                        // cells of the buffer.
                        g.setClip(dstX, dstY, tileWidth, tileHeight);
                        DrawUtil.drawRegionOn(g, 400 * (layer + 1) + tileNum, dstX, dstY, 0, 0, tileWidth, tileHeight, 20, rot);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    } else if (layer == 0) {
                        // 底层空格填黑
                        g.setClip(dstX, dstY, tileWidth, tileHeight);
                        g.setColor(0);
                        g.fillRect(dstX, dstY, tileWidth, tileHeight);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    }
                }
                dstX += tileWidth;
                // Wrapping the destination lets a run of columns continue at the buffer's left
                // edge.
                if (dstX >= bufferWidth) dstX -= bufferWidth;
            }
            dstY += tileHeight;
            if (dstY >= bufferHeight) dstY -= bufferHeight;
        }
    }

    // ==================================================================
    //  从 bin 文件加载物件数据
    //  路径：/data/y{id}.bin
    // ==================================================================
  void loadObjects(int id) {
        // Path example: levelId 3 reads "/data/y3.bin"; the old list is released before the read.
        objects = null;
        String path = new StringBuffer().append("/data/y").append(id).append(".bin").toString();
        objects = game.loadShortGrid(path);
    }

    // ==================================================================
    //  绘制 objects[] 中的物件 —— 每 2 帧切换动画帧
    //  offsets[][] 提供逐帧偏移校正
    //  spriteRects[][] 提供逐帧裁剪区域
    // ==================================================================
  void drawItems() {
        if (objects == null) return;
        for (int i = 0; i < objects.length; i++) {
            int kind = objects[i][0];
            int x = objects[i][1];
            int y = objects[i][2];
            int flag = objects[i][3];
            // Clock.frame % 8 / 2 holds each frame for two ticks: frames 0-1 give 0, 2-3 give 1,
            // 4-5 give 2, 6-7 give 3.
            int frame = Clock.frame % 8 / 2;  // 0,1,2,3 循环
            if (kind == 0) {
                // 类型 0：四帧动画
                DrawUtil.drawRegionRect(149, x - 15 - offsets[frame][0],
                        y - offsets[frame][1], spriteRects[frame], 36, (byte) 0, y + 30);
            } else {
                // 其他类型：周期性产生特效
                if (Clock.frame % 19 == 0)
                    Effects.spawn(x + 8, y + 4, 16, 0, 9999);
            }
        }
    }

    // ==================================================================
    //  遍历标记表（只读取字段，不做处理）
    // ==================================================================
  void scanMarkers() {
        // Only reads each row into locals; nothing is drawn or stored.
        if (markers == null) return;
        for (int i = 0; i < markers.length; i++) {
            short x = markers[i][1];
            short y = markers[i][2];
            byte flagByte = (byte) markers[i][3];
            short kind = markers[i][0];
        }
    }

    // ==================================================================
    //  判断指定位置是否包含一个标记
    //  命中宽高均为 0，因此总是返回 -1
    // ==================================================================
  byte findMarkerAt(int x, int y) {
        if (markers == null) return -1;
        for (int idx = 0; idx < markers.length; idx++) {
            short kind = markers[idx][0];
            short mx = markers[idx][1];
            short my = markers[idx][2];
            // Reads column 4, so every marker row needs at least five values.
            short extra = markers[idx][4];
            int hitW = 0, hitH = 0;
            switch (kind) {
                default:
                    // The hit size is always zero here, so each row is skipped and the method
                    // returns -1 for any non-null marker list.
                    if (hitW == 0 || hitH == 0) continue;
                    if (x >= mx && x < mx + hitW && y < my && y > my - hitH)
                        return (byte) idx;
                    break;
            }
        }
        return -1;
    }

    // ==================================================================
    //  绘制提示图标 —— 四帧循环动画
    //  仅在 levelId 与 hintIndex 相同时显示
    // ==================================================================
   private void drawHint() {
        if (hintIndex == -1 || levelId != hintIndex) return;
        // Source x steps through 0, 22, 44 and 66 as Clock.frame % 4 cycles, drawing a 22 x 57
        // region at depth 31.
        DrawUtil.drawRegion(206, hintX + 1, hintY, Clock.frame % 4 * 22, 0, 22, 57, 36, (byte) 0, 31);
    }

    // ==================================================================
    //  按场景类型绘制特效
    // ==================================================================
    public void drawEffects() {
        // Only stage 1 has an effect: while buffer flag 73 is 1 and MainGame is in state 57, an
        // effect spawns at world point (168, 128) every 6th frame.
        switch (stage) {
            case 1:
                if (GameState.bufferFlags[73] == 1 && MainGame.defaultState == 57)
                    if (Clock.frame % 6 == 0)
                        Effects.spawn(168, 128, 25, 0, 9999);
                break;
        }
    }

    // ==================================================================
    //  三条图片以不同速度从右向左循环移动
    // ==================================================================
  public void animateClouds(int span, int areaHeight) {
        animTicks += 1;
        animTicksB += 3;
        animTicksC += 2;
        // The counters move 1, 3 and 2 pixels per call; on reset they go to 0, 30 and 20, which
        // puts each cloud back at x = span. Example with span 176: the first cloud moves from 176
        // to -200, then restarts at 176.
        if (animTicks > span + 200) animTicks = 0;
        if (animTicksB > span + 230) animTicksB = 30;
        if (animTicksC > span + 220) animTicksC = 20;
        // The three clouds sit at a quarter, half and three quarters of areaHeight, each 40 pixels
        // higher.
        DrawUtil.drawImage(47, span - animTicks, areaHeight / 4 - 40, 20, (byte) 0, LAYER_OVERLAY - 1);
        DrawUtil.drawImage(47, span + 30 - animTicksB, areaHeight / 2 - 40, 20, (byte) 0, LAYER_OVERLAY - 1);
        DrawUtil.drawImage(47, span + 20 - animTicksC, areaHeight * 3 / 4 - 40, 20, (byte) 0, LAYER_OVERLAY - 1);
    }

    // ==================================================================
    //  以 (x, y) 为中心绘制方框，四角用图片 147，
    //  框外区域用遮罩填满
    // ==================================================================
  void drawBubble(int x, int y) {
        if (!showHint) return;
        // The frame size alternates between 90 and 92 every two counts of GameMIDlet.frameCounter,
        // which makes it pulse.
        int size = GameMIDlet.frameCounter % 4 / 2 == 0 ? 90 : 92;  // 大小交替变化
        int left = x - size / 2,
                top = y - size / 2;
        // 四角
        DrawUtil.drawImage(147, left, top, 20, (byte) 0, LAYER_OVERLAY);
        DrawUtil.drawImage(147, left + size, top, 24, (byte) 1, LAYER_OVERLAY);
        DrawUtil.drawImage(147, left, top + size, 36, (byte) 2, LAYER_OVERLAY);
        DrawUtil.drawImage(147, left + size, top + size, 40, (byte) 3, LAYER_OVERLAY);
        // 框外遮罩
        if (left > viewX)
            DrawUtil.fillRect((byte) 1, viewX, viewY, left - viewX, screenHeight, true, 20, 0, LAYER_OVERLAY);
        if (left + size < viewX + screenWidth)
            DrawUtil.fillRect((byte) 1, left + size, viewY, viewX + screenWidth - left - size, screenHeight, true, 20, 0, LAYER_OVERLAY);
        if (top > viewY)
            DrawUtil.fillRect((byte) 1, viewX, viewY, screenWidth, top - viewY, true, 20, 0, LAYER_OVERLAY);
        // Each strip is drawn only when its size would be positive, so a square touching or past a
        // screen edge leaves that side unmasked.
        if (top + size < viewY + screenHeight)
            DrawUtil.fillRect((byte) 1, viewX, top + size, screenWidth, viewY + screenHeight - top - size, true, 20, 0, LAYER_OVERLAY);
    }
}
