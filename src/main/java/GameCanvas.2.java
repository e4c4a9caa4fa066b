/*
 * Draws the game's menu screens on a MIDP Canvas: an item, equipment and recipe browser with tabs,
 * a party overview, a detail panel, and the stat bars, icons and animated cursor they share. All
 * drawing goes through SpriteDrawer calls with explicit layer numbers, and each sub-widget draws
 * one or two layers above its caller so it stays on top. The shared GameWorld in game supplies
 * banners, bonus values and recipe checks. Static counters such as frameCount and tickCount, set
 * outside these methods, choose the cursor row and its animation frame.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
   /**
    * Row index for the main menu cursor; drawMainMenu moves the cursor down 18 pixels per step.
    */
   static int frameCount = 0; 
   public static int fontHeight;
   /**
    * Drives the cursor animation: drawCursor uses tickCount % 4 as the frame.
    */
   public static int tickCount = 0;
   
   static GameWorld game;
   protected static final byte ROW_GAP = 2;
   protected static final byte BUTTON_SIZE = 14;
   protected static final byte HALF_ROW = 25;
   protected static final byte BAR_GAP = 35;
   /**
    * Along with attackFlags, passed to containsId to decide whether an item (buffersA) or
    * equipment (attackFlags) row is drawn in the highlight colour instead of 0.
    */
   byte[][] buffersA;
   byte[][] attackFlags;
   byte selectedIndex;
   /**
    * Set by drawItemPanel to the length of the list on the current tab; the cast to byte means a
    * list longer than 127 entries would wrap.
    */
   byte itemCount2;
   /**
    * 0 selects the item list, 1 the equipment list, and any other value the recipe list; it also
    * moves the tab cursor 32 pixels per tab.
    */
   byte tabIndex;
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
      SpriteDrawer.drawSprite(148, x + offsetX, y + offsetY, 20, (byte)0, layer + 1);
      this.drawCursor(x + offsetX + 52 + 32 * this.tabIndex, y + offsetY + 2, layer + 2);
      this.itemCount2 = 0;
      if (this.tabIndex == 0) {
         int pageSize = 4;
         this.itemCount2 = (byte)GameData.shortPairs.length;
         // Start of the page that holds the selection: with pageSize 4 and selectedIndex 6, 6 / 4
         // * 4 = 4, so rows 4..7 are shown, cut off at the list length.
         int index = this.selectedIndex / pageSize * pageSize;

         for(; index < Math.min(GameData.shortPairs.length, this.selectedIndex / pageSize * pageSize + pageSize); ++index) {
            // Each row sits (index - pageStart) * 26 pixels below the first one, so row 5 on page
            // 4 is drawn 26 pixels down.
            SpriteDrawer.drawLabel((byte)4, (new StringBuffer()).append(GameWorld.items[index].name).append("方").toString(), x + 60 + offsetX, y + offsetY + 45 + fontHeight / 2 + (index - this.selectedIndex / pageSize * pageSize) * 26, 36, this.containsId(index, this.buffersA) ? 3514630 : 0, layer + 6);
         }

         // The two calls draw the same sprite strip, the second at +50 with transform 1, framing
         // the selected row at selectedIndex % 4 * 26.
         SpriteDrawer.drawSpriteRegion(46, x + offsetX + 25, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
         SpriteDrawer.drawSpriteRegion(46, x + offsetX + 75, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
         // Receives the current selection and the last valid index, so the bar's range matches the
         // list on this tab.
         this.drawProgressBar(x + offsetX + 165, y + offsetY + 34, 20, 100, this.selectedIndex, GameData.shortPairs.length - 1, 10062, 7970047, layer + 5);
         SpriteDrawer.drawLabel((byte)4, GameWorld.items[this.selectedIndex].desc, x + offsetX + 13, y + offsetY + 234 - 83 + fontHeight / 2, 36, 51967, layer + 5);

         // Lists the selected entry's ingredients: the name, then getBonusPower for that id, then
         // the amount from smallPairs at the same position, so shortPairs and smallPairs rows must
         // have equal lengths. Even indices go to x + 93 and odd ones 80 pixels to the left.
         for(index = 0; index < GameData.shortPairs[this.selectedIndex].length; ++index) {
            SpriteDrawer.drawLabel((byte)4, (new StringBuffer()).append(GameData.itemNames[GameData.shortPairs[this.selectedIndex][index]]).append(game.getBonusPower(GameData.shortPairs[this.selectedIndex][index])).append(" / ").append(GameData.smallPairs[this.selectedIndex][index]).toString(), x + offsetX + 93 - 80 * (index % 2), y + offsetY + 254 - 103 + fontHeight / 2 + 20, 36, 51967, layer + 5);
         }
      } else if (this.tabIndex == 1) {
         int pageSize = 4;
         this.itemCount2 = (byte)GameData.indexLists.length;

         int index;
         for(index = this.selectedIndex / pageSize * pageSize; index < Math.min(GameData.indexLists.length, this.selectedIndex / pageSize * pageSize + pageSize); ++index) {
            SpriteDrawer.drawLabel((byte)4, (new StringBuffer()).append(GameWorld.equipments[index].name).append(" ").append(GameWorld.equipments[index].level).append("级").toString(), x + 50 + offsetX, y + offsetY + 45 + fontHeight / 2 + (index - this.selectedIndex / pageSize * pageSize) * 26, 36, this.containsId(index, this.attackFlags) ? 3514630 : 0, layer + 6);
         }

         SpriteDrawer.drawSpriteRegion(46, x + offsetX + 25, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
         SpriteDrawer.drawSpriteRegion(46, x + offsetX + 75, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
         this.drawProgressBar(x + offsetX + 165, y + offsetY + 34, 20, 100, this.selectedIndex, GameData.indexLists.length - 1, 10062, 7970047, layer + 5);
         SpriteDrawer.drawLabel((byte)4, (new StringBuffer()).append("  攻击 + ").append(GameWorld.equipments[this.selectedIndex].bonus).toString(), x + offsetX + 9, y + offsetY + 254 - 100 + fontHeight / 2, 36, 51967, layer + 5);

         // The layout matches the item tab, but the amounts come from byteLists, and every entry
         // after the first drops 20 pixels lower.
         for(index = 0; index < GameData.indexLists[this.selectedIndex].length; ++index) {
            SpriteDrawer.drawLabel((byte)4, (new StringBuffer()).append("").append(GameData.itemNames[GameData.indexLists[this.selectedIndex][index]]).append(game.getBonusPower(GameData.indexLists[this.selectedIndex][index])).append(" / ").append(GameData.byteLists[this.selectedIndex][index]).toString(), x + offsetX + 95 - 80 * (index % 2), y + offsetY + 254 - 100 + fontHeight / 2 + (index > 0 ? 20 : 0), 36, 51967, layer + 5);
         }
      } else {
         int pageSize = 4;
         this.itemCount2 = (byte)GameData.pairTableB.length;

         int index;
         for(index = this.selectedIndex / pageSize * pageSize; index < Math.min(GameData.pairTableB.length, this.selectedIndex / pageSize * pageSize + pageSize); ++index) {
            // Recipe names are highlighted when game.canAffordRecipe returns true for that index;
            // there is no containsId lookup on this tab.
            SpriteDrawer.drawLabel((byte)4, GameData.statNames[index], x + 70 + offsetX, y + offsetY + 45 + fontHeight / 2 + (index - this.selectedIndex / pageSize * pageSize) * 26, 36, game.canAffordRecipe(index) ? 3514630 : 0, layer + 6);
         }

         SpriteDrawer.drawSpriteRegion(46, x + offsetX + 25, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)0, layer + 5);
         SpriteDrawer.drawSpriteRegion(46, x + offsetX + 75, y + offsetY + 35 + this.selectedIndex % pageSize * 26, 0, 24, 72, 24, 20, (byte)1, layer + 5);
         this.drawProgressBar(x + offsetX + 165, y + offsetY + 34, 20, 100, this.selectedIndex, GameData.pairTableB.length - 1, 10062, 7970047, layer + 5);
         // Wraps the effect text with a limit of 11 before drawing it; each wrapped line is placed
         // 20 pixels below the one before.
         String[] lines = splitText(GameData.equipEffectTexts[this.selectedIndex], 11);

         for(int line = 0; line < lines.length; ++line) {
            SpriteDrawer.drawLabel((byte)4, lines[line], x + offsetX + 15, y + offsetY + 234 - 80 + fontHeight / 2 + line * 20, 36, 51967, layer + 5);
         }

         for(index = 0; index < GameData.pairTableB[this.selectedIndex].length; ++index) {
            SpriteDrawer.drawLabel((byte)4, (new StringBuffer()).append("").append(GameData.itemNames[GameData.pairTableB[this.selectedIndex][index]]).append(game.getBonusPower(GameData.pairTableB[this.selectedIndex][index])).append(" / ").append(GameData.pairTableC[this.selectedIndex][index]).toString(), x + offsetX + 95 - 80 * (index % 2), y + offsetY + 234 - 80 + fontHeight / 2 + 20, 36, 51967, layer + 5);
         }
      }

      this.drawPageArrows(0, 1, true);
   }

   /**
    * Draws the same rectangle twice with opposite boolean flags, so fillA and fillB each fill
    * their own part of one bar.
    */
   void drawSplitBar(int x, int y, int width, int height, int fillA, int fillB, int layer) {
      SpriteDrawer.drawSpriteFlag((byte)1, x, y, width, height, true, 20, fillA, layer);
      SpriteDrawer.drawSpriteFlag((byte)1, x, y, width, height, false, 20, fillB, layer);
   }

   private void drawSpacer(int x, int y, int width, int height, int color, int layer) {
   }

   /**
    * The fill width scales to 60 pixels: value 30 of max 60 gives 30 pixels. type picks a
    * 5-pixel-high strip starting at row 9 + 5 * type. A max of 0 throws ArithmeticException.
    */
   private void drawMeterBar(int x, int y, int type, int value, int max, int layer) {
      SpriteDrawer.drawSpriteRegion(224, x, y + 1, 0, 0, 64, 9, 20, (byte)0, layer);
      SpriteDrawer.drawSpriteRegion(224, x + 2, y + 3, 0, 9 + 5 * type, value * 60 / max, 5, 20, (byte)0, layer);
   }

   private void drawGauge(int x, int y, int width, int height, int value, int layer) {
   }

   /**
    * Draws one image four times with transforms 0 to 3, tiled two images wide and two high, so a
    * single corner graphic builds the whole frame.
    */
   void drawBorder(int spriteId, int x, int y, int layer) {
      SpriteDrawer.drawSprite(spriteId, x, y, 20, (byte)0, layer);
      SpriteDrawer.drawSprite(spriteId, x + SpriteDrawer.getImage(spriteId).getWidth(), y, 20, (byte)1, layer);
      SpriteDrawer.drawSprite(spriteId, x, y + SpriteDrawer.getImage(spriteId).getHeight(), 20, (byte)2, layer);
      SpriteDrawer.drawSprite(spriteId, x + SpriteDrawer.getImage(spriteId).getWidth(), y + SpriteDrawer.getImage(spriteId).getHeight(), 20, (byte)3, layer);
   }

   void drawUnitIcon(int x, int y, ShopItem unit, int layer) {
      // Sprite ids start at 220, one per unit kind, so kind must stay inside that sprite range.
      SpriteDrawer.drawSprite(220 + unit.kind, x, y, 20, (byte)0, layer);
   }

   void drawUnitRow(int x, int y, ShopItem unit, boolean showStats, int layer) {
      SpriteDrawer.drawSprite(220 + unit.kind, x, y, 20, (byte)0, layer);
      if (showStats) {
         SpriteDrawer.drawIconFrame(unit.level, 238, 0, x + 50, y + 16, 7, 10, 0, 3, layer);
         // Picks a 16-pixel row of the level badge strip: level 10 gives (10 - 1) / 9 = row 1, and
         // every level above 82 uses row 9.
         SpriteDrawer.drawSpriteRegion(226, x + 48 + 18, y + 17, 0, 16 * (unit.level > 82 ? 9 : (unit.level - 1) / 9), 52, 16, 36, (byte)0, layer);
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
      SpriteDrawer.drawSprite(225, x + offsetX, y + offsetY, 20, (byte)0, layer);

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
      SpriteDrawer.drawSprite(208, x + offsetX + 6, y + offsetY + 23, 20, (byte)0, 3);
      this.drawPageArrows(-1, 1, true);
   }

   public void drawTitle(String text) {
      // Placed relative to the camera position, so the title stays at the same screen spot when
      // the camera scrolls; layer 9999 puts it above other layers.
      SpriteDrawer.drawLabel((byte)4, text, Camera.cameraX + 160, Camera.cameraY + 185, 33, 16777215, 9999);
   }

   /**
    * The static GameState.phase chooses the layout. Outside phase 2 every hero gets a column 58
    * pixels wide with compact stats and a 13-pixel name strip picked by kind; in phase 2 only the
    * given unit's sprite and full stat bars are drawn.
    */
   void drawPartyEntry(ShopItem unit, int x, int y, int slot, int layer) {
      GameState state = game.state;
      if (GameState.phase != 2) {
         for(int hero = 0; hero < game.state.heroes.length; ++hero) {
            this.drawCompactStats(game.state.heroes[hero], x + 73 + 58 * hero, y + -29, layer + 1);
            SpriteDrawer.drawSpriteRegion(229, x + 73 + 58 * hero, y - 42, 0, 13 * game.state.heroes[hero].kind, 37, 13, 20, (byte)0, layer + 1);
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

         SpriteDrawer.drawSprite(134 + unit.kind, x - offset, y + 0, 36, (byte)1, 9998);
         this.drawStatBars(unit, x + 130, y - 40, layer + 1);
      }
   }

   /**
    * Three rows 13 pixels apart, each with a frame, the current and maximum values drawn through
    * drawIconFrame, and a fill bar.
    */
   void drawStatBars(ShopItem unit, int x, int y, int layer) {
      for(int row = 0; row < 3; ++row) {
         SpriteDrawer.drawSpriteRegion(236, x + 30, y + 1 + 13 * row, 50, 0, 5, 7, 20, (byte)0, layer + 1);
         SpriteDrawer.drawSprite(140, x, y + 13 * row, 20, (byte)0, layer + 1);
      }

      SpriteDrawer.drawIconFrame(unit.hp, 236, 0, x + 23, y + 8, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.drawIconFrame(unit.maxHp, 236, 0, x + 37, y + 8, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.drawIconFrame(unit.mp, 236, 0, x + 23, y + 8 + 13, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.drawIconFrame(unit.maxMp, 236, 0, x + 37, y + 8 + 13, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.drawIconFrame(unit.energy, 236, 0, x + 23, y + 8 + 26, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.drawIconFrame(unit.maxEnergy, 236, 0, x + 37, y + 8 + 26, 5, 7, 0, 3, layer + 1);
      // Fill widths scale to 66 pixels: hp 50 of maxHp 100 gives 33 pixels. A maximum of 0 throws
      // ArithmeticException, so every unit drawn here needs positive maxima.
      SpriteDrawer.drawSpriteRegion(228, x + 0, y, 0, 0, unit.hp * 66 / unit.maxHp, 8, 20, (byte)0, layer);
      SpriteDrawer.drawSpriteRegion(228, x + 0, y + 13, 0, 9, unit.mp * 66 / unit.maxMp, 8, 20, (byte)0, layer);
      SpriteDrawer.drawSpriteRegion(228, x + 0, y + 26, 0, 19, unit.energy * 66 / unit.maxEnergy, 8, 20, (byte)0, layer);
   }

   /**
    * A two-row form of drawStatBars (hp and mp only) with rows 16 pixels apart, used for hero
    * columns.
    */
   void drawCompactStats(ShopItem unit, int x, int y, int layer) {
      for(int row = 0; row < 2; ++row) {
         SpriteDrawer.drawSpriteRegion(236, x + 30, y + 1 + 16 * row, 50, 0, 5, 7, 20, (byte)0, layer + 1);
         SpriteDrawer.drawSprite(140, x, y + 16 * row, 20, (byte)0, layer + 1);
      }

      SpriteDrawer.drawIconFrame(unit.hp, 236, 0, x + 23, y + 8, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.drawIconFrame(unit.maxHp, 236, 0, x + 37, y + 8, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.drawIconFrame(unit.mp, 236, 0, x + 23, y + 8 + 16, 5, 7, 0, 1, layer + 1);
      SpriteDrawer.drawIconFrame(unit.maxMp, 236, 0, x + 37, y + 8 + 16, 5, 7, 0, 3, layer + 1);
      SpriteDrawer.drawSpriteRegion(228, x + 0, y, 0, 0, unit.hp * 66 / unit.maxHp, 8, 20, (byte)0, layer);
      SpriteDrawer.drawSpriteRegion(228, x + 0, y + 16, 0, 9, unit.mp * 66 / unit.maxMp, 8, 20, (byte)0, layer);
   }

   void drawCursor(int x, int y, int layer) {
      // Frames are 38 pixels wide in one strip, so tickCount 6 gives frame 2 at source x 76; the
      // animation repeats every four ticks.
      SpriteDrawer.drawSpriteRegion(227, x, y, 38 * (tickCount % 4), 0, 38, 35, 20, (byte)0, layer);
   }

   void drawPlaceholder(int x, int y, int width, int height) {
   }
}
