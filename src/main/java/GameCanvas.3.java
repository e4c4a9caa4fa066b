/*
 * Draws the shop and inventory screens and applies the sell and synthesis actions that are
 * confirmed on them. List views show the GameWorld inventories a page at a time, three or four
 * rows per page, with a highlight bar, a scroll bar and a detail area for the selected entry. The
 * modal panels read the selected entry and quantity from shared fields. When confirmPending is
 * set, a panel credits gold or consumes stacks, switches scene and clears the flag, so each
 * confirmation acts once. Displayed prices are base prices scaled by percentBase.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    // ── Static fields ───────────────────────────────────────────────
    public static int fontHeight = GameCanvas.smallFont.getHeight();
    protected static final byte ROW_GAP = 2;
    protected static final byte BUTTON_SIZE = 14;
    protected static final byte BIG_STEP = 50;

    /**
     * Current screen code. drawItemList checks it for 38 to move the gold caption and balance up
     * by 30 pixels.
     */
    static byte screenState = (byte) -2;
    /**
     * Scene that drawStackSellPanel and drawSynthesisPanel return to when they have nothing to
     * show.
     */
    static byte backState   = (byte) -2;

    static GameWorld game;

    /**
     * The three fields below are not used by the drawing code here.
     */
    byte cursorRow;
    byte[] filteredIndexes;
    byte[][] equipTable;

    /**
     * Absolute index into the current list. The page start is selectedIndex / pageSize * pageSize,
     * and the highlighted row is selectedIndex % pageSize.
     */
    byte selectedIndex;
    /**
     * Set by the list and tab drawers to the number of entries they found. It is a byte, so more
     * than 127 entries wrap to a negative count.
     */
    byte itemCount2;
    byte tabIndex;

    /**
     * Price scale in percent. For example, a base of 40 with percentBase 50 gives 40 * 50 / 100 =
     * 20, and the result is cast to short.
     */
    static int percentBase = 100;

    /**
     * Quantity chosen in the sell dialogs; the sale value is the unit price times equipCursor.
     * equipCount receives the stack size of the entry being sold.
     */
    byte equipCursor;
    byte equipCount;
    byte[][] grid;

    /**
     * Set outside this code. The sell and synthesis panels apply their action on the next draw and
     * then reset it to false.
     */
    boolean confirmPending;
    boolean active;

    // ── Static drawing data ─────────────────────────────────────────
    static int drawCount2;
    /**
     * Three 16x16 source rectangles placed side by side at x = 0, 16 and 32, passed as frame
     * pieces to drawPanel and drawPanelStatic.
     */
    static byte[][] frameRects = {
        {0, 0, 16, 16},
        {16, 0, 16, 16},
        {32, 0, 16, 16}
    };

    int scrollOffset;
    byte equipTab;

    /**
     * Draws a three-per-page list from a table of byte rows. Column 0 is a count, column 1 a list
     * kind and column 2 an id. Below the list it draws the scroll bar and the gold balance.
     */
    void drawItemList(int x, int y, byte[][] items, int frameImg) {
        game.drawBanner(0, frameImg);
        SpriteDrawer.drawImage(211, x, y, 20, (byte)0, frameImg + 3);
        SpriteDrawer.drawButton(35, x + 69, y + 6, 0, 68, 37, 17, 20, (byte)0, frameImg + 4);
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
                    GameWorld game0 = game;
                    final short n6 = (short)(GameWorld.items[items[j][2]].maxStack * percentBase / 100);
                    GameWorld game0c = game;
                    // Row y is y + 45 + fontHeight / 2 + 22 * (j - pageStart), giving a 22-pixel
                    // pitch.
                    SpriteDrawer.drawText((byte) 4, GameWorld.items[items[j][2]].title, x + 56, y + 45 + fontHeight / 2 + (j - selectedIndex / i * i) * 22, 36, n2, frameImg + 5);
                }
                if (items[0][1] == 0) {
                    GameWorld game0b = game;
                    final short n7 = (short)(GameWorld.items[items[j][2]].maxStack * percentBase / 100);
                    GameWorld game0c = game;
                    SpriteDrawer.drawText((byte) 4, GameWorld.items[items[j][2]].title, x + 56, y + 45 + fontHeight / 2 + (j - selectedIndex / i * i) * 22, 36, n2, frameImg + 5);
                    drawGridInfo(x + 12, y + 120, grid, selectedIndex, frameImg + 5);
                }
                if (items[0][1] == 2) {
                    SpriteDrawer.drawText((byte) 4, GameData.itemNames[items[j][2]], x + 56, y + 45 + fontHeight / 2 + (j - selectedIndex / i * i) * 22, 36, n2, frameImg + 5);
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
                    SpriteDrawer.drawText((byte) 4, splitText(GameData.itemDescs[items[selectedIndex][2]], 8)[k], x + 15, y + 120 + fontHeight / 2 + k * 20, 36, n2, frameImg + 5);
                    ++k;
                }
                SpriteDrawer.drawImage(151, x + 100, y + 180, 36, (byte) 0, frameImg + 5);
                SpriteDrawer.drawDigits(n8, 235, n2, x + 120, y + 180, 6, 7, 1, 3, frameImg + 5);
            }
            // The highlight bar is drawn in two halves from the same sprite region, the second
            // with transform 1. Both sit at 22 * (selectedIndex % 3) below the list top.
            SpriteDrawer.drawButton(46, x + 15, y + 34 + 22 * (selectedIndex % i), 0, n2, 72, 24, 20, (byte)0, frameImg + 4);
            SpriteDrawer.drawButton(46, x + 62, y + 34 + 22 * (selectedIndex % i), 0, n2, 72, 24, 20, (byte)1, frameImg + 4);
        }
        // Drawn even when the list is empty, in which case the maximum passed is -1.
        drawProgressBar(x + 155, y + 38, 20, 60, selectedIndex, itemCount2 - 1, 10062, 7970047, frameImg + 5);
        if (screenState == 38) {
            SpriteDrawer.drawOutlinedText((byte) 4, "\u91d1\u94b1", x + 36, y + 236 - 30, 36, n2, 16764683, frameImg + 5);
            drawGoldBalance(x + 80, y + 232 - 30, frameImg + 6);
        }
        else {
            SpriteDrawer.drawOutlinedText((byte) 4, "\u91d1\u94b1", x + 36, y + 181, 36, n2, 16764683, frameImg + 5);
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
        SpriteDrawer.drawImage(141, x + n, y + n2, 20, (byte)0, frameImg + 3);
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
                    GameWorld game0 = game;
                    final short n14 = (short)(GameWorld.items[b4].maxStack * percentBase / 100);
                    StringBuffer sb1 = new StringBuffer();
                    GameWorld game0b = game;
                    // Label is the item title, then "X", then the stack count.
                    SpriteDrawer.drawText((byte) 4, sb1.append(GameWorld.items[b4].title).append("X").append(b2).toString(), x + 85 - 46 + n + 18, y + n2 + 80 - 35 + fontHeight / 2 + (j - selectedIndex / i * i) * 26, 36, 0, frameImg + 6);
                }
                drawStackInfo(x + n + 15, y + n2 + 140, GameWorld.itemList, selectedIndex, frameImg + 5);
                SpriteDrawer.drawButton(46, x + n + 50 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i * 26, 0, 24, 72, 24, 20, (byte)0, frameImg + 5);
                SpriteDrawer.drawButton(46, x + n + 100 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i * 26, 0, 24, 72, 24, 20, (byte)1, frameImg + 5);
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
                    GameWorld game0 = game;
                    final short n15 = (short)(GameWorld.equipments[b8].price * percentBase / 100);
                    GameWorld game0b = game;
                    // The name colour comes from game.colorForLevel, using the entry's level byte.
                    SpriteDrawer.drawText((byte) 4, GameWorld.equipments[b8].name, x + 85 - 46 + n + 18, y + n2 + 80 - 35 + fontHeight / 2 + (n3 - selectedIndex / k * k) * 26, 36, game.colorForLevel(b9), frameImg + 6);
                }
                SpriteDrawer.drawButton(46, x + n + 50 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % k * 26, 0, 24, 72, 24, 20, (byte)0, frameImg + 5);
                SpriteDrawer.drawButton(46, x + n + 100 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % k * 26, 0, 24, 72, 24, 20, (byte)1, frameImg + 5);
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
                GameWorld game0b = game;
                // Displayed price, scaled by percentBase and drawn with the digit sprite at the
                // bottom of the panel.
                final short n16 = (short)(GameWorld.equipments[b12].price * percentBase / 100);
                GameWorld game0c = game;
                final String name = GameWorld.equipments[b12].name;
                GameWorld game0d = game;
                // slotKind below 3 shows the attack bonus and 3 shows the defence bonus, each with
                // the skill label on the next line. 4 shows the evade and crit bonuses, each only
                // if positive, with crit 21 pixels lower and the skill label moved right. Any
                // other kind shows no stat lines.
                if (GameWorld.equipments[b12].slotKind < 3){
                    SpriteDrawer.drawOutlinedText((byte) 4, "\u653b\u51fb", x + n + 3 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                    StringBuffer sb = new StringBuffer().append("+");
                    GameWorld game0e = game;
                    SpriteDrawer.drawOutlinedText((byte) 4, sb.append(GameWorld.equipments[b12].atkBonus).toString(), x + n + 11 + 30 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                    SpriteDrawer.drawOutlinedText((byte) 4, game.getSkillLabel(b13), x + n + 3 + 10, y + n2 + 36 + 236 - 100 + fontHeight / 2, 36, 0, 6995820, frameImg + 5);
                }
                else{
                    GameWorld game1 = game;
                    if (GameWorld.equipments[b12].slotKind == 3){
                        SpriteDrawer.drawOutlinedText((byte) 4, "\u9632\u5fa1", x + n + 3 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                        game0c = game;
                        SpriteDrawer.drawOutlinedText((byte) 4, new StringBuffer().append("+").append(GameWorld.equipments[b12].defBonus).toString(), x + n + 11 + 30 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                        SpriteDrawer.drawOutlinedText((byte) 4, game.getSkillLabel(b13), x + n + 3 + 10, y + n2 + 36 + 236 - 100 + fontHeight / 2, 36, 0, 6995820, frameImg + 5);
                    }
                    else{
                        GameWorld game0e = game;
                        if (GameWorld.equipments[b12].slotKind == 4) {
                            GameWorld game0f = game;
                            if (!(GameWorld.equipments[b12].evadeBonus <= 0)){
                                SpriteDrawer.drawOutlinedText((byte) 4, "\u8eb2\u907f", x + n + 3 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                                    final StringBuffer sb = new StringBuffer().append("+");
                                    GameWorld game0g = game;
                                    SpriteDrawer.drawOutlinedText((byte) 4, sb.append(GameWorld.equipments[b12].evadeBonus).toString(), x + n + 11 + 30 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                            }
                            GameWorld game0g = game;
                            if (!(GameWorld.equipments[b12].critBonus <= 0)){
                                SpriteDrawer.drawOutlinedText((byte) 4, "\u66b4\u51fb", x + n + 3 + 10, y + n2 + 57 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                                final StringBuffer sb = new StringBuffer().append("+");
                                GameWorld game0h = game;
                                SpriteDrawer.drawOutlinedText((byte) 4, sb.append(GameWorld.equipments[b12].critBonus).toString(), x + n + 11 + 30 + 10, y + n2 + 57 + 216 - 100 + fontHeight / 2, 36, 0, 51967, frameImg + 5);
                            }
                            SpriteDrawer.drawOutlinedText((byte) 4, game.getSkillLabel(b13), x + n + 23 + 60 + 10, y + n2 + 36 + 236 - 100 + fontHeight / 2, 36, 0, 6995820, frameImg + 5);
                        }
                    }
                }
                // The level and price are drawn for every tab 1 entry whose count is nonzero,
                // whatever its slotKind.
                SpriteDrawer.drawText((byte) 4, "\u7b49\u7ea7", x + n + 23 + 60 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 16777215, frameImg + 5);
                final StringBuffer sb2 = new StringBuffer().append(": ");
                final GameWorld game2 = game;
                SpriteDrawer.drawText((byte) 4, sb2.append(GameWorld.equipments[b12].level).toString(), x + n + 6 + 55 + 60 + 10, y + n2 + 36 + 216 - 100 + fontHeight / 2, 36, 16777215, frameImg + 5);
                SpriteDrawer.drawImage(151, x + n + 180 - 10 - 45, y + n2 + 252 - 61, 36, (byte)0, frameImg + 5);
                SpriteDrawer.drawDigits(n16, 235, 0, x + n + 194 - 10 - 45, y + n2 + 252 - 61, 6, 7, 1, 3, frameImg + 5);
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
                    SpriteDrawer.drawText((byte) 4, new StringBuffer().append(GameData.itemNames[b20]).append("X").append(b18).toString(), x + 85 + n - 46 + 18, y + n2 + 80 - 35 + fontHeight / 2 + (k2 - selectedIndex / i3 * i3) * 26, 36, 0, frameImg + 6);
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
                for (int n4 = 0; n4 < splitText(GameData.itemDescs[b23], 12).length; ++n4) {
                    SpriteDrawer.drawText((byte) 4, splitText(GameData.itemDescs[b23], 11)[n4], x + n + 15, y + n2 + 240 - 86 + fontHeight / 2 + n4 * 20, 36, 51967, frameImg + 5);
                }
                SpriteDrawer.drawButton(46, x + n + 50 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i3 * 26, 0, 24, 72, 24, 20, (byte)0, frameImg + 5);
                SpriteDrawer.drawButton(46, x + n + 100 - 46 + 18, y + n2 + 70 - 35 + selectedIndex % i3 * 26, 0, 24, 72, 24, 20, (byte)1, frameImg + 5);
                drawProgressBar(x + n + 165, y + n2 + 36, 20, 100, selectedIndex, GameWorld.equipList.size() - 1, 10062, 7970047, frameImg + 5);
            }
        }
    }


    /**
     * Draws the GameWorld.gold balance in digit sprite 234, using 8x10 cells.
     */
    void drawGoldBalance(int sx, int sy, int frameImg) {
        GameWorld game0 = game;
        SpriteDrawer.drawDigits(GameWorld.gold, 234, 0, sx, sy, 8, 10, 0, 3, frameImg);
    }

    /**
     * Same balance preceded by icon 151; the digits start 16 pixels to the right and 1 pixel
     * higher.
     */
    void drawGoldLabel(int sx, int sy, int frameImg) {
        SpriteDrawer.drawImage(151, sx, sy, 36, (byte)0, frameImg);
        GameWorld game0 = game;
        SpriteDrawer.drawDigits(GameWorld.gold, 234, 0, sx + 16, sy - 1, 8, 10, 0, 3, frameImg);
    }


    /**
     * Sell dialog for equipTable entries. selectedIndex indexes filteredIndexes, which maps to the
     * equipTable row. A zero count sends the screen back to scene 26 without drawing.
     */
    private void drawSellPanel(int x, int y, int n3) {
        final byte b = equipTable[filteredIndexes[selectedIndex]][0];
        final byte b2 = equipTable[filteredIndexes[selectedIndex]][1];
        final byte b3 = equipTable[filteredIndexes[selectedIndex]][2];
        // Records the stack size of the entry being sold.
        equipCount = b;
        if (b == 0) {
            setScene((byte)26);
            return;
        }
        GameWorld game0 = game;
        final short n4 = (short)(GameWorld.equipments[b3].price * percentBase / 100);
        GameWorld game0b = game;
        final String name = GameWorld.equipments[b3].name;
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        drawPanel((short)218, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n3, false);
        // The header shows the total price; a unit price of 30 with equipCursor 3 shows 90.
        SpriteDrawer.drawText((byte) 4, new StringBuffer().append("\u4ee5").append(n4 * equipCursor).append("\u4e24\u51fa\u552e").toString(), x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n3);
        SpriteDrawer.drawText((byte) 4, name, x + 160 + 20, y + drawPanelStatic2 + 32, 33, 16777215, n3);
        SpriteDrawer.drawDigits(equipCursor, 234, 0, x + 160 - 35, y + drawPanelStatic2 + 37, 8, 10, 0, 1, n3);
        // Up and down arrows beside the quantity digits, which show equipCursor.
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 - 5, 0, n3);
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 + 5, 2, n3);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n3);
        if (confirmPending) {
            GameWorld game0c = game;
            // At least 1 gold is credited even when the product is 0.
            GameWorld.gold += Math.max(1, n4 * equipCursor);
            GameWorld game0d = game;
            final byte removeConsumed = filteredIndexes[selectedIndex];
            final byte equipCursor = this.equipCursor;
            GameWorld game0e = game;
            // Passes the mapped table index, the quantity and potionList to removeConsumed.
            // reloadVisibleItems then rebuilds the visible list, and the selection resets to 0
            // because the old index may no longer exist.
            game0d.removeConsumed(removeConsumed, equipCursor, (byte)26, false, GameWorld.potionList);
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
        GameWorld game0 = game;
        // Unit price comes from the item's maxStack field, scaled by percentBase.
        final short n4 = (short)(GameWorld.items[b3].maxStack * percentBase / 100);
        GameWorld game0b = game;
        final String title = GameWorld.items[b3].title;
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        drawPanel((short) 218, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n3, false);
        SpriteDrawer.drawText((byte) 4, new StringBuffer().append("\u4ee5").append(n4 * equipCursor).append("\u4e24\u51fa\u552e").toString(), x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n3);
        SpriteDrawer.drawText((byte) 4, title, x + 160 + 5, y + drawPanelStatic2 + 32, 33, 16777215, n3);
        SpriteDrawer.drawDigits(equipCursor, 234, 0, x + 160 - 35, y + drawPanelStatic2 + 37, 8, 10, 0, 1, n3);
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 - 5, 0, n3);
        drawScrollArrow(x + 160 - 20, y + drawPanelStatic2 + 32 + 5, 2, n3);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n3);
        if (confirmPending) {
            GameWorld game0c = game;
            GameWorld.gold += Math.max(1, n4 * equipCursor);
            // The menu message naming the item and quantity is set before the stack is consumed.
            setMenuItems(new String[] { new StringBuffer().append("\u51fa\u552e").append(title).append("\u00d7").append(equipCursor).toString() });
            GameWorld game0d = game;
            final byte selectedIndex = this.selectedIndex;
            final byte equipCursor = this.equipCursor;
            GameWorld game0e = game;
            // Local copies of selectedIndex and equipCursor are passed to consumeAt together with
            // itemList, and the selection is reset afterwards.
            game0d.consumeAt(selectedIndex, equipCursor, (byte)26, true, GameWorld.itemList);
            this.selectedIndex = 0;
            GameWorld game0f = game;
            // GameWorld.resumeAfterSell decides whether the game state moves to 7 or the screen
            // returns to scene 26.
            if (GameWorld.resumeAfterSell) {
                game.state.setState((byte)7);
            }
            else {
                setScene((byte)26);
            }
            confirmPending = false;
        }
    }


    /**
     * Synthesis dialog. selectedIndex is used directly as the recipe and item id for
     * GameWorld.items, GameData.shortPairs and GameData.smallPairs.
     */
    private void drawSynthesisPanel(final int x, final int y, final int n4) {
        boolean b2 = true;
        final byte b4 = selectedIndex;
        if (b2 == false) {
            setScene(backState);
            return;
        }
        GameWorld game0 = game;
        final String title = GameWorld.items[b4].title;
        final int drawPanelStatic = 88;
        final int drawPanelStatic2 = 88;
        // Drawn through drawPanelStatic, whereas the sell dialogs use drawPanel.
        drawPanelStatic((short)219, frameRects, x + drawPanelStatic, y + drawPanelStatic2, 144, 64, 15062383, n4, false);
        SpriteDrawer.drawText((byte) 4, "\u5408\u6210", x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n4);
        SpriteDrawer.drawText((byte) 4, title, x + 160, y + drawPanelStatic2 + 32, 33, 16777215, n4);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n4);
        if (confirmPending) {
            setMenuItems(new String[] { new StringBuffer().append("\u5df2\u5408\u6210").append(title).toString() });
            final GameWorld game0c = game;
            // The new stack has count 1, kind 0 and id b4, and is merged into itemList by
            // addStack.
            final byte[] element = { 1, 0, b4 };
            final GameWorld game0d = game;
            GameWorld.addStack(element, GameWorld.itemList);
            // Consume the required ingredients from the equipment list
            for (int n5 = 0; n5 < GameData.shortPairs[b4].length; ++n5) {
                for (int n6 = 0; n6 < GameWorld.equipList.size(); ++n6) {
                    GameWorld game0e = game;
                    // For ingredient n5, every equipList entry whose id equals shortPairs[b4][n5]
                    // has smallPairs[b4][n5] consumed.
                    if (((byte[]) GameWorld.equipList.elementAt(n6))[2] == GameData.shortPairs[b4][n5]) {
                        System.out.println(b4);
                        GameWorld game0f = game;
                        GameWorld game0g = game;
                        game0f.consumeAt(n6, GameData.smallPairs[b4][n5], (byte)0, false, GameWorld.equipList);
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
        SpriteDrawer.drawText((byte) 4, "\u52a0\u5165\u5408\u6210", x + 160, y + drawPanelStatic2 + 12, 33, 16777215, n4);
        SpriteDrawer.drawText((byte) 4, "\u88c5\u5907", x + 160 + 5, y + drawPanelStatic2 + 32, 33, 16777215, n4);
        drawEquipSlot(x, y + drawPanelStatic2 + 43, 10, 0, n4);
    }
}
