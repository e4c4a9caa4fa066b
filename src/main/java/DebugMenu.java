/*
 * Provides an in-game debug overlay: a set of pages (main menu, script flags, level select, map
 * info, unit list and detail, system info, feature toggles, map editor, unit placement) that
 * render draws each frame by queuing text and rectangles through SpriteDrawer. Key presses and
 * releases go to handleKeyPressed and handleKeyReleased, which move the selection, edit GameWorld,
 * ScriptLoader and Camera data, and switch pages through setState, which also resets the
 * selection. The map editor and unit placement pages draw the map through a wrap-around tile
 * buffer that initBuffer creates and drawScrollingMap refreshes only where the view has moved, so
 * saveCursor must run before either page is shown. Held direction keys share one repeat countdown
 * that the key handlers reset and the draw methods decrement. drawMonitor and changeSpeed work
 * apart from the current page, drawing the overlays enabled on the features page and setting the
 * game's frame delay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps one page number in state and one selection index that every page reuses. Edits made here
 * write straight into the live GameWorld and ScriptLoader fields, so they take effect in the
 * running game.
 */
public final class DebugMenu {
   /**
    * All game data the menu shows or changes is reached through this object: npcs, players, party
    * ids, gold, music and the screen Camera.
    */
   GameWorld game;

   //当前地图
   Camera map;

   //帧计数器
   private int tick;

   /**
    * Page numbers for state; render and handleKeyPressed switch on the same values written as
    * plain numbers, so a change here must be matched there.
    */
   private static final byte STATE_MAIN = 0;
   private static final byte STATE_EVENTS = 1;
   private static final byte STATE_MAP_INFO = 2;
   private static final byte STATE_UNITS = 3;
   private static final byte STATE_FEATURES = 4;
   private static final byte STATE_UNIT_DETAIL = 5;
   private static final byte STATE_SYSTEM_INFO = 6;
   private static final byte STATE_LEVEL_SELECT = 7;
   private static final byte STATE_MAP_EDIT = 8;
   private static final byte STATE_PLACE_UNIT = 9;

   //字体高度
   private int fontHeight = GameCanvas.smallFont.getHeight();

   //版本标签
   private static final String VERSION_TEXT = "[#] 1.0";

   //当前选中项索引
   private int selection;

   //当前菜单页
   private int state;

   //调试菜单是否打开
   public static boolean transitioning = false;

   //主菜单项目
   private String[] menuLabels = new String[]{"脚本事件", "设置关卡", "地图属性", "精灵属性", "系统信息", "常用功能", "增加金钱", "增加经验"};

   //关卡编号的各位数字
   private int[] digits = new int[] {0, 0, 0};

   //进入地图编辑前保存的地图屏幕坐标
   int savedX;
   /**
    * Hold the view origin from before saveCursor set it to zero; leaving state 8 or 9 passes them
    * back to map.setView.
    */
   int savedY;

   //地图编辑时是否显示装饰层
   boolean showDecorations = true;

   //地图编辑时是否显示阻挡
   boolean showBlockedTiles = true;

   //地图编辑时是否显示网格
   boolean showGridLines = true;

   //地图编辑时光标屏幕坐标
   int cursorX;
   /**
    * Cursor position in map pixels, moved one tile per step and held between 0 and (mapSize - 1)
    * tiles, with mapSize[0] bounding X and mapSize[1] bounding Y.
    */
   int cursorY;

   //地图事件页面行数
   private int rowsPerPage = 15;

   //方向键上按下
   private boolean keyUp;

   //方向键下、左、右按下
   private boolean keyDown;
   /**
    * These direction flags are set by handleKeyPressed and cleared by handleKeyReleased, but only
    * in states 1, 8 and 9; the draw methods of those pages read them every frame to repeat a held
    * move.
    */
   private boolean keyLeft;
   private boolean keyRight;

   //当前选中精灵索引
   byte selectedUnit;

   /**
    * Parallel to featureDescriptions and featureEnabled and indexed by the features page
    * selection; drawMonitor reads featureEnabled by fixed positions 0 to 4, so reordering these
    * names changes which overlay each row turns on.
    */
   String[] monitorNames = new String[]{"内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关"};
   String[] featureDescriptions = new String[]{"打印内存使用情况和绘图次数", "在每个精灵身上标记出精灵的ID", "可以按1，3键改变游戏速度", "显示地图网格", "关闭/开启地图上的明雷"};
   /**
    * Sized from monitorNames so every row has a flag; all flags start false.
    */
   boolean[] featureEnabled = new boolean[monitorNames.length];

   //帧延时
   private short[] gameSpeeds = new short[]{30, 70, 90, 120, 300, 500, 1000}; //游戏更新不同速度时的帧延时
   /**
    * Index into gameSpeeds, held in 0..6 by changeSpeed; starting at 1 selects a 70 ms delay.
    */
   private byte speedIndex = 1; //初始速度70

   //方向键按住时的重复延时
   int repeatDelay = 8;

   //地图缓冲区相关变量（缓冲区图片，缓冲区宽度、高度）
   Image mapBuffer;
   /**
    * Buffer size in pixels set by initBuffer; also the modulus used to wrap tile positions inside
    * the buffer.
    */
   int bufferWidth;
   int bufferHeight;

   //是否需要重画整个缓冲区
   boolean bufferDirty;

   //已绘制区域的起始和结束格子坐标
   int cachedTileX;
   /**
    * Inclusive range of tile columns and rows drawn into mapBuffer last time; drawScrollingMap
    * compares it with the new range to draw only the tiles that have come into view.
    */
   int cachedTileY;
   int cachedEndX;
   int cachedEndY;

   /**
    * map is set once from game.screen here, so a later assignment to game.screen is not seen
    * through map.
    */
   public DebugMenu(GameWorld game) {
      this.game = game;
      this.map = this.game.screen;
   }

   //重画主菜单
   private void drawMainMenu(int x, int y, int priority) {
      // Fills the screen with color 0, then queues the eight labels, the hint for the selected
      // row, an underline and the soft key labels.
      drawBackground(0, priority);
      String[] hints = new String[]{"查看、设置、脚本事件",
                                    "设置开始游戏的关卡，跳关",
                                    "查看地图属性，装饰，切片属性等",
                                    "查看、设置精灵属性",
                                    "查看常见的系统变量值",
                                    "常用功能合集",
                                    "每次点击增加一万金钱",
                                    "每次点击增加一万经验"};
      // Two pixels of spacing are added to the font height so the rows do not touch.
      int lineHeight = this.fontHeight + 2; //菜单行高
      for (int i = 0; i < this.menuLabels.length; ++i) {
         // Row 3 (unit properties) is grey whenever hasUnitData is false, even when selected; any
         // other row is yellow when selected and white when not.
         int color = (i != 3) || hasUnitData() ? ((i != this.selection) ? 16777215 //菜单项白色
                                                                        : 16777011) //选中菜单项黄色
                                               : 10066329; //没有精灵数据时，精灵属性项灰色
         SpriteDrawer.queueText((byte)4, this.menuLabels[i], x + 20, y + 30 + i * lineHeight, 36, color, priority);
      }
      // Only the selected row's hint is drawn, at a fixed offset of 160 pixels below y.
      SpriteDrawer.queueText((byte)4, hints[this.selection], x + 20, y + 240 - 80, 36, 16775337, priority);
      // The underline is fontHeight times the label's character count wide, e.g. a four-character
      // label with fontHeight 12 gets a 48-pixel line.
      SpriteDrawer.queueRectFill((byte)1, x + 18, y + 32 + this.selection * lineHeight,
                            this.fontHeight * this.menuLabels[this.selection].length(), 1, true, 36, 16777215, priority); //选中菜单项下面的下划线
      drawSoftKeys("确定", "退出", priority);
   }

   //是否有单位数据
   private boolean hasUnitData() {
      // The main menu uses this to grey out row 3 and to refuse entry to state 3; drawUnitList
      // makes the same check before drawing.
      return this.game.npcs != null;
   }

   //重画设置关卡、跳关页面
   private void drawLevelSelect(int x, int y, int priority) {
      drawBackground(0, priority);
      String[] hints = new String[]{"请选择初始化关卡"};
      for (int i = 0; i < hints.length; ++i) {
         SpriteDrawer.queueText((byte)4, hints[i], x + 160, y + 30 + i * 15, 33, 16775337, priority);
      }
      // Each of the three digits is drawn 20 pixels to the right of the previous one, starting at
      // x + 90.
      for (int i = 0; i < this.digits.length; ++i) {
         SpriteDrawer.queueText((byte)4, new StringBuffer().append(this.digits[i]).append("").toString(), x + 90 + i * 20, y + 100, 36, 16777215, priority);
      }
      // Two asterisks mark the selected digit, one above and one below it, each shifted by one
      // pixel on even ticks so they bob every other frame.
      SpriteDrawer.queueText((byte)4, "*", x + 90 + this.selection * 20, y + 80 + (this.tick % 2 == 0 ? -1 : 0), 36, 16777215, priority);
      SpriteDrawer.queueText((byte)4, "*", x + 90 + this.selection * 20, y + 105 + (this.tick % 2 == 0 ? 1 : 0), 20, 16777215, priority);
      // The jump label is blank when screenState is 0 or less. The confirm key is handled in every
      // state, however.
      drawSoftKeys(GameCanvas.screenState > 0 ? "跳至此关" : "", "更改", priority);
   }

   //把整型数组转换为整型值
   private int digitsToInt(int[] digits) {
      // Reads the array as decimal digits, most significant first, e.g. {1, 2, 5} gives 1*100 +
      // 2*10 + 5*1 = 125; an empty array gives 0.
      int result = 0;
      for (int i = 0; i < digits.length; ++i) {
         result += digits[i] * pow(10, digits.length - 1 - i);
      }
      return result;
   }

   //整数乘幂
   static int pow(int x, int y) {
      // Repeated multiplication; any y of 0 or less returns 1, and results beyond the int range
      // wrap silently.
      int result = 1;
      for (int i = 0; i < y; ++i) {
         result *= x;
      }
      return result;
   }

   //重画地图属性界面
   private void drawMapInfo(int x, int y, int priority) {
      // Each line joins a label with a value read from the Camera; the file line shows the text
      // null when mapName is null, otherwise mapName followed by a.dat.
      String[] info = new String[]{"地图序号 ： " + this.map.layoutId,
                                   "地图名称 ： " + this.map.textA,
                                   "地图文件 ： " + (this.game.screen.mapName == null ? "null" : this.map.mapName + "a.dat"),
                                   "背景音乐 ： " + this.map.extraValue,
                                   "战斗背景 ： " + Camera.currentMap,
                                   "敌人等级 ： " + this.map.enemyLevel};
      drawBackground(0, priority);
      for (int i = 0; i < info.length; ++i) {
         SpriteDrawer.queueText((byte)4, info[i], x + 20, y + 30 + i * 15, 36, 16777215, priority);
      }
      // The left label is blank when Camera.tileData[0] is null, which matches the case where
      // confirm on this page does nothing.
      drawSoftKeys(Camera.tileData[0] == null ? "" : "全局地图", "返回", priority);
   }

   //把字节数组转换为字符串
   private String bytesToString(byte[] numbers) {
      // Returns null for null input; otherwise each value is written followed by a comma, e.g. {1,
      // 2} gives 1,2, with the trailing comma kept.
      String s = null;
      if (numbers != null) {
         s = new String("");
         for (int i = 0; i < numbers.length; ++i) {
            s = new StringBuffer().append(s).append(numbers[i]).append(",").toString();
         }
         return s;
      }
      return s;
   }

   //设置光标屏幕初始值
   private void saveCursor() {
      // Creates the map buffer first, because drawScrollingMap in states 8 and 9 draws into it;
      // this call must come before either page is entered.
      initBuffer();
      //把当前屏幕坐标保存起来
      this.savedX = this.map.viewX;
      this.savedY = this.map.viewY;
      // The view is reset to the map origin so editing starts at the top-left tile; the old origin
      // is restored from savedX and savedY on exit.
      this.map.viewX = 0;
      this.map.viewY = 0;
      this.cursorX = 0;
      this.cursorY = 0;
   }

   //重画光标信息
   private void drawCursorInfo(int priority) {
      //左上角画像素坐标
      SpriteDrawer.queueText((byte)4, new StringBuffer().append("坐标 (").append(this.cursorX).append(",").append(this.cursorY).append(")").toString(), this.map.viewX + 2, this.map.viewY + 2, 20, 0, 15062383, priority);
      //右上角画格子坐标
      SpriteDrawer.queueText((byte)4, new StringBuffer().append("格子 (").append(this.cursorX / Camera.tileWidth).append(",").append(this.cursorY / Camera.tileHeight).append(")").toString(), this.map.viewX + this.map.screenWidth - 2, this.map.viewY + 2, 24, 0, 15062383, priority);
      //左下角画装饰、阻挡、网格开关提示
      String[] statusText = new String[]{"[#] 装饰", "[0] 阻挡", "[*] 网格"};
      // The three hints stack upward from the bottom of the view, 15 pixels apart.
      for (int i = 0; i < statusText.length; ++i) {
         SpriteDrawer.queueText((byte)4, statusText[i], this.map.viewX + 2, this.map.viewY + this.map.screenHeight - 2 - 15 * i, 36, 0, 15062383, priority);
      }
   }

   //重画阻挡层格子
   private void drawBlockedTiles(int priority) {
      // Converts the view origin to the first visible column and row.
      int col = this.map.viewX / Camera.tileWidth;
      int row = this.map.viewY / Camera.tileHeight;
      // tileData is indexed column-major, index = column * mapSize[1] + row; with mapSize[1] = 30,
      // column 2, row 5 gives 65.
      int firstTileIndex = col * this.map.mapSize[1] + row;
      // Two extra tiles on each axis cover tiles only partly inside the view on both edges.
      int tileColCount = this.map.screenWidth / Camera.tileWidth + 2;
      int tileRowCount = this.map.screenHeight / Camera.tileHeight + 2;
      for (int i = 0; i < tileColCount; ++i) {
         int firstTileIndexInRow = firstTileIndex + i * this.map.mapSize[1];
         for (int index = firstTileIndexInRow; index < firstTileIndexInRow + tileRowCount; ++index) {
            // Indexes before the start or past the end of layer 1 are skipped, so a view near the
            // map edge does not read outside the array.
            if (index < this.map.tileData[1].length && index >= 0) {
               // Turns the index back into pixels: with mapSize[1] = 30 and 16-pixel tiles, index
               // 65 gives column 2 and row 5, i.e. (32, 80), and the walk test is made at (40,
               // 88).
               int x = index / this.map.mapSize[1] * Camera.tileHeight;
               int y = index % this.map.mapSize[1] * Camera.tileWidth;
               // Cells where canWalkTo is false at the tile's centre are the ones painted, with an
               // outline that flashes between two colors every 5 ticks.
               if (!this.map.canWalkTo(x + Camera.tileWidth / 2, y + Camera.tileHeight / 2)) {
                  SpriteDrawer.queueRectFill((byte)1, x, y, Camera.tileWidth, Camera.tileHeight, false, 20, this.tick % 10 < 5 ? 16711680 : 16777113, priority);
               }
            }
         }
      }
   }

   //重画装饰层格子
   private void drawDecorations() {
   }

   //重画地图编辑页
   private void drawMapEditor(Graphics g) {
      //滚动地图
      drawScrollingMap(g, this.map.viewX, this.map.viewY);
      //左上右上左下背景信息（坐标，格子坐标，状态切换）
      drawCursorInfo(9999);
      //绘制辅助格子线
      if (this.showGridLines) {
         // Grid, blocked tiles and decorations can each be turned off with the toggle keys handled
         // in state 8.
         drawGridLines(30);
      }
      //绘制阻挡状态格子
      if (this.showBlockedTiles) {
         drawBlockedTiles(30);
      }
      //绘制装饰层
      if (this.showDecorations) {
         drawDecorations();
      }
      //绘制光标
      drawCursor(9999);
      // The cursor is passed to map.followTarget before it moves, so a move made below shows up on
      // the next frame.
      this.map.followTarget(this.cursorX, this.cursorY);

      // When a key has just been pressed the handler has already moved one step and repeatDelay is
      // 8; here it drops by one per frame and moves again from the eighth frame on, then every
      // frame until the key is released.
      if (this.keyUp) {
         if (--this.repeatDelay <= 0) {
            this.cursorY -= Camera.tileHeight;
         }
         this.cursorY = Math.max(0, this.cursorY);
      }
      if (this.keyDown) {
         if (--this.repeatDelay <= 0) {
            this.cursorY += Camera.tileHeight;
         }
         // The clamp runs every frame while the key is held, not only on frames that move, so the
         // cursor can never pass the last row.
         this.cursorY = Math.min(this.cursorY, (this.map.mapSize[1] - 1) * Camera.tileHeight);
      }
      if (this.keyLeft) {
         if (--this.repeatDelay <= 0) {
            this.cursorX -= Camera.tileWidth;
         }
         this.cursorX = Math.max(0, this.cursorX);
      }
      if (this.keyRight) {
         if (--this.repeatDelay <= 0) {
            this.cursorX += Camera.tileWidth;
         }
         this.cursorX = Math.min(this.cursorX, (this.map.mapSize[0] - 1) * Camera.tileWidth);
      }
      // The left label is empty because confirm is not handled in state 8.
      drawSoftKeys("", "返回", 9999);
   }

   //绘制编辑地图光标
   private void drawCursor(int priority) {
      // Draws an 8 by 8 shape inset 4 pixels from the cursor tile's corner, switching between two
      // colors every 2 ticks.
      SpriteDrawer.queueRoundRect((byte)2, this.cursorX + 4, this.cursorY + 4, 8, 8, 0, 360, true, 20, this.tick % 4 < 2 ? 16711680 : 16777113, priority);
   }

   //重画地图事件列表
   private void drawEventList(int x, int y, int priority) {
      //绘制背景
      drawBackground(0, priority);
      //绘制列标题
      String[] tableHeaders = new String[]{"事件ID", "事件值"};
      // Rows are paged 15 at a time: the page start is selection / 15 * 15, so selection 37 shows
      // rows 30 to 44, or fewer on the last page.
      int rowHeight = 15;
      for (int i = 0; i < tableHeaders.length; ++i) {
         // The two headers are 160 pixels apart, at x + 80 and x + 240, matching the id and value
         // columns below.
         SpriteDrawer.queueText((byte)4, tableHeaders[i], x + 80 + i * 320 / 2, y + 30, 33, 15062383, priority);
      }
      //绘制行
      for (int row = this.selection / this.rowsPerPage * this.rowsPerPage;
              row < Math.min(this.selection / this.rowsPerPage * this.rowsPerPage + this.rowsPerPage, ScriptLoader.scriptFlags.length); ++row) {
         //事件ID
         SpriteDrawer.queueText((byte)4, new StringBuffer().append("event[").append(row).append("] : ").toString(), x + 80, y + 50 + row % this.rowsPerPage * rowHeight, 33, 16777215, priority);
         //事件值，0为白色，非0为绿色
         SpriteDrawer.queueText((byte)4, new StringBuffer().append(ScriptLoader.scriptFlags[row]).append("").toString(), x + 240, y + 50 + row % this.rowsPerPage * rowHeight, 33, ScriptLoader.scriptFlags[row] == 0 ? 16777215 : 3407667, priority);
      }
      //行下划线
      SpriteDrawer.queueRectFill((byte)1, x + 10, y + 58 + this.selection % this.rowsPerPage * rowHeight, 200, 1, true, 36, 16777215, priority);
      //翻页信息当前行数/总数
      SpriteDrawer.queueText((byte)4, new StringBuffer().append(this.selection).append(" / ").append(ScriptLoader.scriptFlags.length).toString(), x + 160, y + 240 - 10, 33, 16777215, priority);
      // The previous-page arrow appears once the selection is beyond the first page.
      if (this.selection >= this.rowsPerPage) { //画上一页箭头
         SpriteDrawer.queueText((byte)4, "<<", x + 80, y + 240 - 10, 33, this.tick % 3 == 0 ? 16777215 : 16711680, priority);
      }
      // The next-page arrow shows only when rows remain after the current page.
      if (this.selection / this.rowsPerPage * this.rowsPerPage + this.rowsPerPage < ScriptLoader.scriptFlags.length) { //画下一页箭头
         SpriteDrawer.queueText((byte)4, ">>", x + 240, y + 240 - 10, 33, this.tick % 3 == 0 ? 16777215 : 16711680, priority);
      }
      // Same held-key repeat as the map editor, using the shared repeatDelay, but moving the
      // selection one row instead of the cursor.
      if (this.keyUp) {
         if (--this.repeatDelay <= 0) {
            --this.selection;
         }
         this.selection = Math.max(0, this.selection);
      }
      if (this.keyDown) {
         if (--this.repeatDelay <= 0) {
            ++this.selection;
         }
         // The upper limit is the last flag index; with an empty flags array this would be -1.
         this.selection = Math.min(this.selection, ScriptLoader.scriptFlags.length - 1);
      }
      drawSoftKeys("修改", "返回", priority);
   }

   //重画单体精灵列表
   private void drawUnitList(int x, int y, int priority) {
      // Without unit data nothing is drawn, not even the background.
      if (this.game.npcs == null)
         return;
      //绘制背景
      drawBackground(0, priority);
      int rowHeight = 15;
      String[] tableHeaders = new String[]{"精灵ID", "名称", "可见", "整格"};
      for (int i = 0; i < tableHeaders.length; ++i) {
         SpriteDrawer.queueText((byte)4, tableHeaders[i], x + 50 + i * 50, y + 30, 33, 15062383, priority);
      }
      // Every unit gets its own 15-pixel row with no paging, so a long unit list runs below the
      // visible area.
      for (int i = 0; i < this.game.npcs.length; ++i) {
         SpriteDrawer.queueText((byte)4, new StringBuffer().append(i).append("").toString(), x + 50, y + 50 + i * rowHeight, 33, 16777215, priority);
         SpriteDrawer.queueText((byte)4, this.game.npcs[i].name, x + 100, y + 50 + i * rowHeight, 33, 16777215, priority);
         SpriteDrawer.queueText((byte)4, new StringBuffer().append(this.game.npcs[i].visible).append("").toString(), x + 150, y + 50 + i * rowHeight, 33, 16777215, priority);
         // The alignment column turns red when the unit is not on a whole tile.
         SpriteDrawer.queueText((byte)4, new StringBuffer().append(isTileAligned(this.game.npcs[i])).append("").toString(), x + 200, y + 50 + i * rowHeight, 33, this.isTileAligned(this.game.npcs[i]) ? 16777215 : 16711680, priority);
      }
      SpriteDrawer.queueText((byte)4, "[0]设置当前控制精灵", x + 160, y + 240 - this.fontHeight / 2 - 2, 33, 16777215, priority);
      // An asterisk at the left marks the unit the game currently controls, blinking each tick.
      SpriteDrawer.queueText((byte)4, "*", x + 30, y + 50 + this.game.currentNpcIndex * rowHeight, 33, this.tick % 2 == 0 ? 16777215 : 16711680, priority);
      // The underline sits 8 pixels below the selected row's text position.
      SpriteDrawer.queueRectFill((byte)1, x + 10, y + 58 + this.selection * rowHeight, 220, 1, true, 36, 16777215, priority);
      drawSoftKeys("查看", "返回", priority);
   }

   //精灵是否占整格
   boolean isTileAligned(GridSprite unit) {
      // True only when both pixel coordinates are exact tile multiples, e.g. with 16-pixel tiles
      // (32, 48) is aligned and (33, 48) is not.
      return unit.pixelX % Camera.tileWidth == 0 && unit.pixelY % Camera.tileHeight == 0;
   }

   //重画精灵详情列表
   private void drawUnitDetail(GridSprite unit, int x,int y, int priority) {
      // Labels for dir values 0 to 3 in order.
      String[] direction = new String[]{"上", "右", "下", "左"};
      // The step size line gets a warning suffix once stepPixels reaches a whole tile width.
      String[] unitAttr = new String[]{"序号 ： " + unit.kind,
                                   "坐标 ： (" + unit.pixelX + " , " + unit.pixelY + ")"
                                    + "(" + unit.pixelX / Camera.tileWidth + " , " + unit.pixelY / Camera.tileHeight + ")",
                                   "面向 ： " + direction[unit.dir],
                                   "状态 ： " + unit.animState,
                                   "步长 ： " + unit.stepPixels + " 像素" + (unit.stepPixels >= Camera.tileWidth ? "（值过大）" : ""),
                                   "行动 ： " + unit.controlMode,
                                   "图片 ： s" + unit.typeIndex + ".png",
                                   "索引 ： " + unit.animFrame};
      //绘制背景
      drawBackground(0, priority);
      //绘制精灵属性列表
      for (int i = 0; i < unitAttr.length; ++i) {
         SpriteDrawer.queueText((byte)4, unitAttr[i], x + 20, y + 30 + i * 15, 36, 16777215, priority);
      }
      drawSoftKeys("设置", "返回", priority);
   }

   //重画精灵放置页
   private void drawPlaceUnit(Graphics g) {
      //滚动地图
      drawScrollingMap(g, this.map.viewX, this.map.viewY);
      //左上角画像素坐标，右上角画格子坐标
      SpriteDrawer.queueText((byte)4, new StringBuffer().append("坐标 (").append(this.cursorX).append(",").append(this.cursorY).append(")").toString(), this.map.viewX + 2, this.map.viewY + 2, 20, 0, 15062383, 9999);
      SpriteDrawer.queueText((byte)4, new StringBuffer().append("格子 (").append(this.cursorX / Camera.tileWidth).append(",").append(this.cursorY / Camera.tileHeight).append(")").toString(), this.map.viewX + this.map.screenWidth - 2, this.map.viewY + 2, 24, 0, 15062383, 9999);
      //画精灵可见状态
      SpriteDrawer.queueText((byte)4, new StringBuffer().append("[0] ").append(this.game.npcs[this.selectedUnit].visible ? "可见" : "隐藏").toString(), this.map.viewX + this.map.screenWidth / 2, this.map.viewY + this.map.screenHeight - this.fontHeight / 2 - 2, 33, 0, 15062383, 9999);

      // Unlike the map editor, the grid, blocked tiles and decorations are always drawn here.
      drawGridLines(30);
      drawBlockedTiles(30);
      drawDecorations();
      drawCursor(9999);
      // The placement cursor scrolls and repeats exactly like the map editor cursor, with the same
      // clamps.
      this.map.followTarget(this.cursorX, this.cursorY);
      if (this.keyUp) {
         if (--this.repeatDelay <= 0) {
            this.cursorY -= Camera.tileHeight;
         }
         this.cursorY = Math.max(0, this.cursorY);
      }
      if (this.keyDown) {
         if (--this.repeatDelay <= 0) {
            this.cursorY += Camera.tileHeight;
         }
         this.cursorY = Math.min(this.cursorY, (this.map.mapSize[1] - 1) * Camera.tileHeight);
      }
      if (this.keyLeft) {
         if (--this.repeatDelay <= 0) {
            this.cursorX -= Camera.tileWidth;
         }
         this.cursorX = Math.max(0, this.cursorX);
      }
      if (this.keyRight) {
         if (--this.repeatDelay <= 0) {
            this.cursorX += Camera.tileWidth;
         }
         this.cursorX = Math.min(this.cursorX, (this.map.mapSize[0] - 1) * Camera.tileWidth);
      }
      // Confirm writes the cursor back into the selected unit; see state 9 in handleKeyPressed.
      drawSoftKeys("确定放置", "返回", 9999);
   }

   //重画系统信息页
   private void drawSystemInfo(int x, int y, int priority) {
      drawBackground(0, priority);

      // The first entry is a fixed 0 and the last has an empty value; the rest read static fields
      // of ScriptLoader and GameCanvas and the GameWorld.
      String[] info = new String[]{"系统暂停时间: " + 0,
                                   "玩家控制权: " + ScriptLoader.loaded,
                                   "提示信息中: " + GameCanvas.busyFlag,
                                   "当前运行的事件: " + ScriptLoader.activeScript,
                                   "temp : " + ScriptLoader.currentScript,
                                   "焦点精灵ID: " + this.game.currentNpcIndex,
                                   "其他1: " + ""};
      for (int i = 0; i < info.length; ++i) {
         SpriteDrawer.queueText((byte)4, info[i], x + 20, y + 30 + i * 15, 36, 16777215, priority);
      }

      drawSoftKeys("", "返回", priority);
   }

   //重画功能设置页面
   private void drawFeatures(int x, int y, int priority) {
      drawBackground(0, priority);
      int rowHeight = 15;
      // One row per monitor name with its on or off state beside it.
      for (int i = 0; i < this.monitorNames.length; ++i) {
         SpriteDrawer.queueText((byte)4, this.monitorNames[i], x + 80, y + 50 + i * rowHeight, 33, 16777215, priority);
         SpriteDrawer.queueText((byte)4, this.featureEnabled[i] ? "开启" : "关闭", x + 160, y + 50 + i * rowHeight, 33, 16777215, priority);
      }
      SpriteDrawer.queueRectFill((byte)1, x + 10, y + 58 + this.selection * rowHeight, 220, 1, true, 36, 16777215, priority);
      // The description line follows the selection, which is held inside the names array by
      // handleKeyPressed.
      SpriteDrawer.queueText((byte)4, this.featureDescriptions[this.selection], x + 20, y + 240, 36, 16775337, priority);
      drawSoftKeys("确定", "返回", priority);
   }

   //绘制调试监视信息
   public void drawMonitor(int x, int y, int priority) {
      // tick also advances here, so the blink parity in this method and in render moves with every
      // call to either.
      ++this.tick;
      // The version label is drawn on every call, whatever flags are set.
      SpriteDrawer.queueText((byte)4, VERSION_TEXT, x + 160, y + 240 - this.fontHeight / 2 - 2, 33, 16711680, priority);
      // Flag 0 shows the Runtime's total and free memory and GameCanvas.drawCount.
      if (this.featureEnabled[0]) {
         SpriteDrawer.queueText((byte)4, new StringBuffer().append("总内存: ").append(Runtime.getRuntime().totalMemory()).toString(), x + 5, y + 10, 20, 16711680, priority);
         SpriteDrawer.queueText((byte)4, new StringBuffer().append("剩余内存: ").append(Runtime.getRuntime().freeMemory()).toString(), x + 5, y + 30, 20, 16711680, priority);
         SpriteDrawer.queueText((byte)4, new StringBuffer().append("绘图次数: ").append(GameCanvas.drawCount).toString(), x + 5, y + 50, 20, 16711680, priority);
      }
      // Unit id labels and the grid are drawn only when screenState is 7.
      if (this.featureEnabled[1] && this.game.npcs != null && GameCanvas.screenState == 7) {
         for (int i = 0; i < this.game.npcs.length; ++i) {
            SpriteDrawer.queueText((byte)4, new StringBuffer().append(i).append("").toString(), this.game.npcs[i].pixelX + 4, this.game.npcs[i].pixelY, 36, 0, this.tick % 4 < 2 ? 16711680 : 16777113, priority);
         }
      }

      // Flag 2 shows the current frame delay and the game's musicId at the top right.
      if (this.featureEnabled[2]) {
         SpriteDrawer.queueText((byte)4, new StringBuffer().append("线程: ").append(GameMIDlet.frameDelay).toString(), x + 320 - 3, y + 10, 24, 16711680, priority);
         SpriteDrawer.queueText((byte)4, new StringBuffer().append("关卡: ").append(this.game.musicId).toString(), x + 320 - 3, y + 25, 24, 16711680, priority);
      }
      // The grid overlay shares drawGridLines with the map editor.
      if (this.featureEnabled[3] && GameCanvas.screenState == 7) {
         drawGridLines(30);
      }
      // Flag 4 draws nothing in this method.
      if (this.featureEnabled[4]) {
      }
   }

   //绘制辅助格子线
   private void drawGridLines(int priority) {
      // Outlines every other column strip across the whole map height; the two edges of each strip
      // mark two tile borders, so columns 0, 2, 4 give lines at every tile border. The rows loop
      // below does the same across the width.
      for (int i = 0; i < this.map.mapSize[0]; i += 2) {
         SpriteDrawer.queueRectFill((byte)1, i * Camera.tileWidth, 0, Camera.tileWidth, this.map.mapSize[1] * Camera.tileHeight, false, 20, 255, priority);
      }
      for (int i = 0; i < this.map.mapSize[1]; i += 2) {
         SpriteDrawer.queueRectFill((byte)1, 0, i * Camera.tileHeight, this.map.mapSize[0] * Camera.tileWidth, Camera.tileHeight, false, 20, 255, priority);
      }
   }

   //修改游戏速度
   public void changeSpeed(int keyCode) {
      // Only keys 114 and 121 change the index, and only while flag 2 is on; the index stops at
      // both ends instead of wrapping.
      if (this.featureEnabled[2]) {
         if (keyCode == 114) {
            this.speedIndex = (byte)(this.speedIndex == 0 ? 0 : this.speedIndex - 1);
         } else if (keyCode == 121) {
            this.speedIndex = (byte)(this.speedIndex == this.gameSpeeds.length - 1 ? this.gameSpeeds.length - 1 : this.speedIndex + 1);
         }
      }
      // The delay is written on every call, even with flag 2 off; e.g. index 1 sets 70, and one
      // press of 121 moves to index 2 and sets 90.
      GameMIDlet.frameDelay = this.gameSpeeds[this.speedIndex];
   }

   //重画菜单
   public void render(Graphics g, int x, int y, int priority) {
      // Advances the blink counter that the page drawers test with modulo, then draws only the
      // current page.
      ++this.tick;
      switch (this.state) {
         case 0: //主菜单
            drawMainMenu(x, y, priority);
            break;
         case 7: //设置关卡、跳关页面
            drawLevelSelect(x, y, priority);
            break;
         case 2: //地图属性
            drawMapInfo(x, y, priority);
            break;
         case 1: //地图事件列表
            drawEventList(x, y, priority);
            break;
         case 3: //精灵列表
            drawUnitList(x, y, priority);
            break;
         case 5: //精灵详情
            // State 5 is only entered from the unit list after a selection is chosen, so npcs is
            // set and selectedUnit is in range when this runs.
            drawUnitDetail(this.game.npcs[this.selectedUnit], x, y, priority);
            break;
         case 6: //系统信息
            drawSystemInfo(x, y, priority);
            break;
         case 4: //功能设置
            drawFeatures(x, y, priority);
            break;
         case 8: //地图编辑
            drawMapEditor(g);
            break;
         case 9: //精灵放置
            drawPlaceUnit(g);
            break;
      }
   }

   //按键释放事件处理
   public void handleKeyReleased(int keyCode) {
      // Only states 1, 8 and 9 track held keys; releasing any tracked key clears its flag and
      // restarts the shared countdown at 8.
      switch (this.state) {
         case 1:
            switch (keyCode) {
               case 116:
               case -1:
                  this.keyUp = false;
                  // The countdown is shared, so releasing one key also delays the repeat of
                  // another key still held.
                  this.repeatDelay = 8;
                  break;
               case 98:
               case -2:
                  this.keyDown = false;
                  this.repeatDelay = 8;
                  break;
            }
            break;
         case 8:
         case 9:
            switch (keyCode) {
               case 116:
               case -1:
                  this.keyUp = false;
                  this.repeatDelay = 8;
                  break;
               case 98:
               case -2:
                  this.keyDown = false;
                  this.repeatDelay = 8;
                  break;
               case 102:
               case -3:
                  this.keyLeft = false;
                  this.repeatDelay = 8;
                  break;
               case 104:
               case -4:
                  this.keyRight = false;
                  this.repeatDelay = 8;
                  break;
            }
            break;
      }
   }

   //按键按下事件处理
   //@param keyCode  为负值时是功能键
   public void handleKeyPressed(int keyCode) {
      // Negative key codes and the letter codes in each case are treated alike; a key not listed
      // for the current page is ignored.
      switch (this.state) {
         case 0: //主菜单
            switch (keyCode) {
               case 116: //上
               case -1:
                  // Up and down wrap around: up on the first row goes to the last and down on the
                  // last goes to the first.
                  this.selection = (this.selection == 0 ? this.menuLabels.length - 1 : this.selection - 1);
                  break;
               case 98: //下
               case -2:
                  this.selection = (this.selection == this.menuLabels.length - 1 ? 0 : this.selection + 1);
                  break;
               case -6: //确定
               case 103:
               case -5:
                  // Menu rows do not map to the page numbers in order: row 0 opens page 1, row 1
                  // page 7, row 2 page 2, row 3 page 3, row 4 page 6 and row 5 page 4, while rows
                  // 6 and 7 act at once without changing page.
                  switch (this.selection) {
                     case 0:
                        setState((byte)1); //进入地图脚本事件列表页
                        break;
                     case 7: //每按一次给队伍成员增加3000经验
                        // Adds 3000 experience to each party member by looking up players through
                        // partyIds, and queues a white fill over the view at priority 10000.
                        if (this.game.players != null) {
                           drawBackground(16777215, 10000);
                           for (int i = 0; i < this.game.partyIds.length; ++i) {
                              this.game.players[this.game.partyIds[i]].exp += 3000;
                           }
                        }
                        break;
                     case 6: //每按一次增加一万金钱
                        // Adds 10000 gold and queues the same white fill.
                        drawBackground(16777215, 10000);
                        this.game.gold += 10000;
                        break;
                     case 2:
                        setState((byte)2); //进入地图属性页
                        break;
                     case 3:
                        if (hasUnitData()) { //进入精灵属性
                           setState((byte)3);
                        }
                        break;
                     case 4:
                        setState((byte)6); //进入系统信息页
                        break;
                     case 5:
                        setState((byte)4); //进入功能设置页
                        break;
                     case 1:
                        setState((byte)7); //进入设置关卡、跳关界面
                        break;
                  }
                  break;
               case -7: //退出菜单
                  // Clears transitioning, the flag setState sets on every page change.
                  this.transitioning = false;
                  break;
            }
            break;
         case 7: //设置关卡、跳关界面
            switch (keyCode) {
               case 102: //左
               case -3:
                  // Left and right pick one of the three digits, wrapping at both ends.
                  this.selection = (this.selection == 0 ? this.digits.length - 1 : this.selection - 1);
                  break;
               case 104: //右
               case -4:
                  this.selection = (this.selection == this.digits.length - 1 ? 0 : this.selection + 1);
                  break;
               case 116: //上
               case -1:
                  // Up and down change the selected digit by one, wrapping between 9 and 0.
                  this.digits[this.selection] = (this.digits[this.selection] == 9 ? 0 : this.digits[this.selection] + 1);
                  break;
               case 98: //下
               case -2:
                  this.digits[this.selection] = (this.digits[this.selection] == 0 ? 9 : this.digits[this.selection] - 1);
                  break;
               case -6:
               case 103:
               case -5:
                  // Clears the place position and direction to -1, passes the three-digit number
                  // to setMusic and clears transitioning.
                  this.game.placeX = this.game.placeY = this.game.placeDir = -1;
                  this.game.setMusic(digitsToInt(this.digits));
                  this.transitioning = false;
                  break;
               case -7: //退出界面
                  // The number is cast to byte before it is stored, so values above 127 wrap
                  // negative, e.g. 200 becomes -56.
                  this.game.defaultMusic = (byte)digitsToInt(this.digits);
                  setState((byte)0);
                  break;
            }
            break;
         case 3: //精灵列表页
            switch (keyCode) {
               case 116: //上
               case -1:
                  // Wraps over the unit count, like the main menu.
                  this.selection = (this.selection == 0 ? this.game.npcs.length - 1 : this.selection - 1);
                  break;
               case 98: //下
               case -2:
                  this.selection = (this.selection == this.game.npcs.length - 1 ? 0 : this.selection + 1);
                  break;
               case -6: //确定
               case 103:
               case -5:
                  // The row is copied into selectedUnit before setState resets selection to 0, so
                  // the detail page keeps the chosen unit.
                  this.selectedUnit = (byte)this.selection;
                  setState((byte)5);
                  break;
               case 109: //设置当前精灵
                  // Key 109 makes the selected unit the controlled one without leaving the list.
                  this.game.currentNpcIndex = (byte)this.selection;
                  break;
               case -7: //退出菜单
                  setState((byte)0);
                  break;
            }
            break;
         case 5: //单体精灵属性页
            switch (keyCode) {
               case -6: //确定
               case 103:
               case -5:
                  // The cursor is snapped to the unit's tile and raised one tile, e.g. pixels (37,
                  // 50) with 16-pixel tiles give (32, 32); confirm on page 9 adds the tile back.
                  saveCursor();
                  this.cursorX = this.game.npcs[this.selectedUnit].pixelX / Camera.tileWidth * Camera.tileWidth;
                  this.cursorY = this.game.npcs[this.selectedUnit].pixelY / Camera.tileHeight * Camera.tileHeight - Camera.tileHeight;
                  setState((byte)9); //进入精灵放置界面
                  break;
               case -7: //退出界面
                  setState((byte)3);
                  break;
            }
            break;
         case 6: //系统信息页
            switch (keyCode) {
               case -7: //退出系统信息页
                  setState((byte)0);
                  break;
            }
            break;
         case 4: //功能设置页
            switch (keyCode) {
               case 116: //上
               case -1:
                  this.selection = (this.selection == 0 ? this.monitorNames.length - 1 : this.selection - 1);
                  break;
               case 98: //下
               case -2:
                  this.selection = (this.selection == this.monitorNames.length - 1 ? 0 : this.selection + 1);
                  break;
               case -6: //确定
               case 103:
               case -5:
                  // Confirm flips the selected feature between on and off.
                  this.featureEnabled[this.selection] = !this.featureEnabled[this.selection];
                  break;
               case -7: //退出菜单
                  setState((byte)0);
                  break;
            }
            break;
         case 1: //脚本事件页
            switch (keyCode) {
               case 116: //上
               case -1:
                  // The first step happens here at once; the repeat after the countdown comes from
                  // drawEventList.
                  this.keyUp = true;
                  if (this.repeatDelay != 0) {
                     --this.selection;
                     this.selection = Math.max(0, this.selection);
                  }
                  break;
               case 98: //下
               case -2:
                  this.keyDown = true;
                  if (this.repeatDelay != 0) {
                     ++this.selection;
                     this.selection = Math.min(this.selection, ScriptLoader.scriptFlags.length - 1);
                  }
                  break;
               case 102: //左
               case -3:
                  // Left and right jump a whole page of 15 rows, clamped to the list, e.g. 37
                  // minus 15 gives 22.
                  this.selection -= this.rowsPerPage;
                  this.selection = Math.max(0, this.selection);
                  break;
               case 104: //右
               case -4:
                  this.selection += this.rowsPerPage;
                  this.selection = Math.min(ScriptLoader.scriptFlags.length - 1, this.selection);
                  break;
               case -6: //确定
               case 103:
               case -5:
                  // Confirm flips the selected script flag between 0 and 1; any non-zero value
                  // becomes 0.
                  ScriptLoader.scriptFlags[this.selection] = (byte)((ScriptLoader.scriptFlags[this.selection] == 0) ? 1 : 0);
                  break;
               case -7: //退出
                  setState((byte)0);
                  break;
            }
            break;
         case 2: //地图属性页
            switch (keyCode) {
               case -6: //确定
               case 103:
               case -5:
                  // Map editing opens only when layer 0 tile data exists.
                  if (this.map.tileData[0] == null)
                     break;
                  //进入地图编辑
                  saveCursor();
                  setState((byte)8);
                  break;
               case -7: //返回
                  setState((byte)0);
                  break;
            }
            break;
         case 9: //精灵放置
            switch (keyCode) {
               case -6: //确定
               case 103:
               case -5:
                     // Writes the cursor back with the one-tile lift undone, e.g. cursor (32, 32)
                     // gives the unit (32, 48), then calls syncTile on it.
                     this.game.npcs[this.selectedUnit].pixelX = this.cursorX;
                     this.game.npcs[this.selectedUnit].pixelY = this.cursorY + Camera.tileHeight;
                     this.game.npcs[this.selectedUnit].syncTile();
                     setState((byte)3);
                     // The view is restored after the page change so the game map shows the place
                     // it showed before placement began.
                     this.map.setView(savedX, savedY);
                  break;
               case 109:
                  // Key 109 toggles the selected unit's visible flag while placing.
                  this.game.npcs[this.selectedUnit].visible = !this.game.npcs[this.selectedUnit].visible;
                  break;
               case 116:
               case -1:
                  this.keyUp = true;
                  // Each direction moves one tile at once and stops at the map edge; holding the
                  // key repeats through drawPlaceUnit.
                  if (this.repeatDelay != 0) {
                     this.cursorY = ((this.cursorY == 0) ? 0 : (this.cursorY - Camera.tileHeight));
                  }
                  break;
               case 98:
               case -2:
                  this.keyDown = true;
                  if (this.repeatDelay != 0) {
                     this.cursorY = ((this.cursorY == (this.map.mapSize[1] - 1) * Camera.tileHeight) ? ((this.map.mapSize[1] - 1) * Camera.tileHeight) : (this.cursorY + Camera.tileHeight));
                  }
                  break;
               case 102:
               case -3:
                  this.keyLeft = true;
                  if (this.repeatDelay != 0) {
                     this.cursorX = ((this.cursorX == 0) ? 0 : (this.cursorX - Camera.tileWidth));
                  }
                  break;
               case 104:
               case -4:
                  this.keyRight = true;
                  if (this.repeatDelay != 0) {
                     this.cursorX = ((this.cursorX == (this.map.mapSize[0] - 1) * Camera.tileWidth) ? ((this.map.mapSize[0] - 1) * Camera.tileWidth) : (this.cursorX + Camera.tileWidth));
                  }
                  break;
               case -7:
                  setState((byte)3);
                  this.map.setView(savedX, savedY);
                  break;
            }
            break;
         case 8: //地图编辑器
            switch (keyCode) {
               case 116:
               case -1:
                  this.keyUp = true;
                  if (this.repeatDelay != 0) {
                     this.cursorY = ((this.cursorY == 0) ? 0 : (this.cursorY - Camera.tileHeight));
                  }
                  break;
               case 98:
               case -2:
                  this.keyDown = true;
                  if (this.repeatDelay != 0) {
                     this.cursorY = ((this.cursorY == (this.map.mapSize[1] - 1) * Camera.tileHeight) ? ((this.map.mapSize[1] - 1) * Camera.tileHeight) : (this.cursorY + Camera.tileHeight));
                  }
                  break;
               case 102:
               case -3:
                  this.keyLeft = true;
                  if (this.repeatDelay != 0) {
                     this.cursorX = ((this.cursorX == 0) ? 0 : (this.cursorX - Camera.tileWidth));
                  }
                  break;
               case 104:
               case -4:
                  this.keyRight = true;
                  if (this.repeatDelay != 0) {
                     this.cursorX = ((this.cursorX == (this.map.mapSize[0] - 1) * Camera.tileWidth) ? ((this.map.mapSize[0] - 1) * Camera.tileWidth) : (this.cursorX + Camera.tileWidth));
                  }
                  break;
               // Keys 35, 109 and 117 flip the decoration, blocked-tile and grid overlays drawn by
               // drawMapEditor.
               case 35: //切换装饰层
                  this.showDecorations = !this.showDecorations;
                  break;
               case 109: //切换阻挡状态
                  this.showBlockedTiles = !this.showBlockedTiles;
                  break;
               case 117: //切换网格
                  this.showGridLines = !this.showGridLines;
                  break;
               case -7: //退出编辑界面
                  // Leaving the editor returns to the map info page and restores the saved view.
                  setState((byte)2);
                  this.map.setView(savedX, savedY);
                  break;
            }
            break;
      }
   }

   //设置新状态
   //@param newState  0为主菜单，1为脚本事件页...
   public void setState(byte newState) {
      // Every page change sets transitioning and puts the selection back on the first row.
      this.transitioning = true;
      this.state = newState;
      this.selection = 0;
   }

   //画背景
   private void drawBackground(int color, int priority) {
      // The fill covers the view and extends 20 pixels past its top and bottom edges.
      SpriteDrawer.queueRectFill((byte)1, this.map.viewX, this.map.viewY - 20, this.map.screenWidth, this.map.screenHeight + 40, true, 20, color, priority);
   }

   //绘制左右软键文字
   private void drawSoftKeys(String leftText, String rightText, int priority) {
      // A null label is skipped, but an empty string is still queued.
      if (leftText != null) {
         SpriteDrawer.queueText((byte)4, leftText, this.map.viewX + 2, this.map.viewY + 240 - 2, 36, 16775337, priority);
      }
      if (rightText != null) {
         SpriteDrawer.queueText((byte)4, rightText, this.map.viewX + 320 - 2, this.map.viewY + 240 - 2, 40, 16775337, priority);
      }
   }

   //初始化地图缓冲区
   void initBuffer() {
      // Both buffer dimensions are rounded down to whole tiles and then padded by two tiles. For
      // example, screenWidth 320 with tileWidth 16 gives 320 - 0 + 32 = 352, so partly visible edge
      // tiles on both sides fit without overwriting visible ones. bufferDirty forces a full redraw
      // on the next drawScrollingMap.
      this.mapBuffer = null;
      this.bufferDirty = true;
      this.bufferWidth = this.map.screenWidth - this.map.screenWidth % Camera.tileWidth + Camera.tileWidth * 2;
      this.bufferHeight = this.map.screenHeight - this.map.screenHeight % Camera.tileHeight + Camera.tileHeight * 2;
      //创建地图缓冲区图片
      this.mapBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
   }

   //复制地图缓冲区数据
   void copyBufferRegion(Graphics g, int bufX, int bufY, int w, int h, int x, int y) {
      // Clips to the destination rectangle, draws the whole buffer shifted so buffer point (bufX,
      // bufY) lands on screen point (x, y), then restores a full-screen clip; anchor 20 is
      // Graphics.TOP | Graphics.LEFT.
      g.setClip(x, y, w, h);
      g.drawImage(this.mapBuffer, x - bufX, y - bufY, 20);
      g.setClip(0, 0, this.map.screenWidth, this.map.screenHeight);
   }

   //屏幕滚动地图块
   void drawScrollingMap(Graphics g, int mapX, int mapY) {
      // Tile drawing goes into mapBuffer's Graphics, not the screen; only the copies at the end
      // draw on g.
      Graphics tempG = this.mapBuffer.getGraphics();
      //计算显示区域的格子坐标
      int startTileX = mapX / Camera.tileWidth;
      // With 320-pixel width and 16-pixel tiles the range spans start to start + 21, i.e. 22
      // columns, which is exactly the 352-pixel buffer width.
      int endTileX = startTileX + this.map.screenWidth / Camera.tileWidth + 1;
      int startTileY = mapY / Camera.tileHeight;
      int endTileY = startTileY + this.map.screenHeight / Camera.tileHeight + 1;
      // After initBuffer the whole visible range is drawn once and recorded as cached.
      if (this.bufferDirty) {
         this.bufferDirty = false;
         drawMapTiles(tempG, startTileX, startTileY, endTileX, endTileY);
         this.cachedTileX = startTileX;
         this.cachedTileY = startTileY;
         this.cachedEndX = endTileX;
         this.cachedEndY = endTileY;
      }
      //补画新露出的地图块
      if (this.cachedTileX != startTileX) {
         // When the view moved left or up, tiles from the new start to one before the old start
         // are drawn; when it moved right or down, tiles after the old end up to the new end. E.g.
         // cached columns 5 to 26 and a new start of 6 draw column 27 only.
         int beginX = this.cachedTileX >= startTileX ? startTileX : this.cachedEndX + 1;
         int endX = this.cachedTileX >= startTileX ? this.cachedTileX - 1 : endTileX;
         drawMapTiles(tempG, beginX, startTileY, endX, endTileY);
         this.cachedTileX = startTileX;
         this.cachedEndX = endTileX;
      }
      // The vertical refresh uses the column range already updated above, so a diagonal move fills
      // both the new column and the new row.
      if (this.cachedTileY != startTileY) {
         int beginY = this.cachedTileY >= startTileY ? startTileY : this.cachedEndY + 1;
         int endY = this.cachedTileY >= startTileY ? this.cachedTileY - 1 : endTileY;
         drawMapTiles(tempG, startTileX, beginY, endTileX, endY);
         this.cachedTileY = startTileY;
         this.cachedEndY = endTileY;
      }
      //视口起点在缓冲区中的位置
      int bufferX = mapX % this.bufferWidth;
      // A tile at column c sits at c * tileWidth mod bufferWidth, so column 27 lands at 432 mod
      // 352 = 80, the slot column 5 used, and the buffer never needs shifting.
      int bufferY = mapY % this.bufferHeight;
      //视口终点在缓冲区中的位置
      int clipX = (mapX + this.map.screenWidth) % this.bufferWidth;
      // These are where the view's far edges fall in the buffer; if a far edge is not past the
      // near edge the view wraps across the buffer's end on that axis.
      int clipY = (mapY + this.map.screenHeight) % this.bufferHeight;

      // Without wrap one copy suffices; wrapping on one axis needs two copies and on both axes
      // four.
      if (clipX > bufferX) {
         if (clipY > bufferY) {
            copyBufferRegion(g, bufferX, bufferY, this.map.screenWidth, this.map.screenHeight, 0, 0);
         } else {
            // Vertical wrap: the lower part of the buffer fills the top of the screen and the top
            // of the buffer fills the rest, clipY rows high.
            copyBufferRegion(g, bufferX, bufferY, this.map.screenWidth, this.map.screenHeight - clipY, 0, 0);
            copyBufferRegion(g, bufferX, 0, this.map.screenWidth, clipY, 0, this.map.screenHeight - clipY);
         }
      } else {
         if (clipY > bufferY) {
            // Horizontal wrap, e.g. mapX 100: bufferX 100, clipX 420 mod 352 = 68, so 252 columns
            // from buffer x 100 go to screen x 0 and 68 columns from buffer x 0 go to screen x
            // 252.
            copyBufferRegion(g, bufferX, bufferY, this.map.screenWidth - clipX, this.map.screenHeight, 0, 0);
            copyBufferRegion(g, 0, bufferY, clipX, this.map.screenHeight, this.map.screenWidth - clipX, 0);
         } else {
            // Both axes wrap, so the buffer's four corners are placed in the screen's four
            // quadrants.
            copyBufferRegion(g, bufferX, bufferY, this.map.screenWidth - clipX, this.map.screenHeight - clipY, 0, 0);
            copyBufferRegion(g, bufferX, 0, this.map.screenWidth - clipX, clipY, 0, this.map.screenHeight - clipY);
            copyBufferRegion(g, 0, bufferY, clipX, this.map.screenHeight - clipY, this.map.screenWidth - clipX, 0);
            copyBufferRegion(g, 0, 0, clipX, clipY, this.map.screenWidth - clipX, this.map.screenHeight - clipY);
         }
      }
   }

   //重画地图格子
   void drawMapTiles(Graphics g, int beginX, int beginY, int endX, int endY) {
      // The buffer row starts at the tile's pixel position modulo the buffer height and wraps the
      // same way as the columns.
      int posY = beginY * Camera.tileHeight % this.bufferHeight;
      for (int y = beginY; y <= endY; ++y) {
         int posX = beginX * Camera.tileWidth % this.bufferWidth;
         for (int x = beginX; x <= endX; ++x) {
            //绘制图层1，无图块时填黑
            byte decValue = this.map.tileAt(x * Camera.tileWidth, y * Camera.tileHeight, 1);
            int decIndex = this.map.tileIndex(decValue);
            int decHorFlag = this.map.tileRotation(decValue);
            // Layer 1 is drawn first, with a black fill where its value is -1, so a reused buffer
            // slot never keeps an old tile.
            if ((byte)decValue != -1) {
               g.setClip(posX, posY, Camera.tileWidth, Camera.tileHeight);
               SpriteDrawer.drawImageAnchored(g, decIndex + 800, posX, posY, 0, 0, Camera.tileWidth, Camera.tileHeight, 20, decHorFlag);
               // The clip is reset to the view rectangle after each tile before the next one sets
               // its own.
               g.setClip(this.map.viewX, this.map.viewY, 320, 270);
            } else {
               g.setClip(posX, posY, Camera.tileWidth, Camera.tileHeight);
               g.setColor(0);
               g.fillRect(posX, posY, Camera.tileWidth, Camera.tileHeight);
               g.setClip(this.map.viewX, this.map.viewY, 320, 270);
            }
            //绘制图层0
            byte bShValue = this.map.tileAt(x * Camera.tileWidth, y * Camera.tileHeight, 0);
            int bShIndex = this.map.tileIndex(bShValue);
            int bShHorFlag = this.map.tileRotation(bShValue);
            // Layer 0 is drawn on top and skipped where its value is -1, leaving the layer 1 tile
            // visible.
            if ((byte)bShValue != -1) {
               g.setClip(posX, posY, Camera.tileWidth, Camera.tileHeight);
               SpriteDrawer.drawImageAnchored(g, bShIndex + 400, posX, posY, 0, 0, Camera.tileWidth, Camera.tileHeight, 20, bShHorFlag);
               g.setClip(this.map.viewX, this.map.viewY, 320, 270);
            }
            // Subtracting the buffer width wraps the write position to the buffer's left edge,
            // matching the modulo used in drawScrollingMap.
            posX += Camera.tileWidth;
            if (posX >= this.bufferWidth) {
               posX -= this.bufferWidth;
            }
         }
         posY += Camera.tileHeight;
         if (posY >= this.bufferHeight) {
            posY -= this.bufferHeight;
         }
      }
   }
}
