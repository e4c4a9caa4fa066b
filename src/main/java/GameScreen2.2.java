/*
 * Renders parts of a menu screen on a MIDP Canvas. It draws a paged crafting list for recipes,
 * blueprints or skills, a party list of hero cards, and HP/MP/EXP bars. It also draws an equipment
 * panel that lists candidate gear and pops up its stats. Every drawing call goes through Painter
 * with a layer number, and child elements use the caller's layer plus an offset. The draw methods
 * read cursor fields such as cursor, tabIndex, equipIndex, currentTab and cursor2, plus the static
 * state and animTick. While drawing they also write itemCount and listSize, so each frame
 * refreshes the length of the list on screen.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreen2 extends Canvas {
    protected static final byte MODE_WEAPON = (byte) 2;
    protected static final byte MODE_ARMOR = (byte) 14;

    /**
     * Slot row picked in the equipment panel (rows 0 to 2, 22 px apart); it also indexes
     * slotTypes.
     */
    byte currentTab = 0;
    byte listSize;
    byte itemCount;
    byte[][] equipRows;
    /**
     * Picks the drawTab branch: 0 for recipes, 1 for blueprints, any other value for skills.
     */
    byte tabIndex;
    byte[][] equips;
    /**
     * Candidate equipment rows read as [flag, count, equipId, quality]; when null, the panel skips
     * the list and the stat popup.
     */
    byte[][] animTable;
    /**
     * Equipment type that each slot row accepts; the compare view appears only when the
     * candidate's type equals slotTypes[currentTab].
     */
    byte[] slotTypes = new byte[3];
    boolean isLoaded;
    boolean confirmed;
    /**
     * Index into animTable for the highlighted candidate; it must stay below animTable.length
     * whenever state is 32 or 83.
     */
    byte equipIndex;
    /**
     * Index of the highlighted entry in the active drawTab list; it also selects which entry's
     * details and materials are shown.
     */
    byte cursor;

    static GameData game;
    protected static final byte COL_MID = (byte) 25;
    /**
     * Screen mode shared by all instances; drawDetailPanel acts on the values 32 and 83.
     */
    static byte state = -2;
    /**
     * Row of the party list pointer; each row moves the icon down 27 px.
     */
    static int cursor2 = 0;

    protected static final byte LINE_SPACING = (byte) 35;
    /**
     * Three 16x16 source cells placed side by side, passed to drawNinePatch for the message and
     * popup panels.
     */
    static byte[][] panelRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};

    /**
     * Read once when the class initializes and used to centre text vertically; it does not change
     * if smallFont is swapped later.
     */
    public static int fontHeight = smallFont.getHeight();

    int scrollOffset;
    /**
     * Percentage applied to equipment prices: 100 leaves a price unchanged, and 150 turns 200 into
     * 300 before the cast to short.
     */
    static int scalePercent = 100;

    /**
     * Frame counter for animated icons; dividing by 2 makes each frame last two ticks.
     */
    public static int animTick = 0;
    boolean dirty;
    boolean initialized = false;

    // tab 0 lists recipes, tab 1 blueprints, any other tab skills
    private void drawTab(int x, int y, int layer) {
        // Each branch sets itemCount to its table length and pages in blocks of 5. The first
        // visible row is (cursor/5)*5, so cursor 7 shows rows 5 to 9, capped at the table length.
        // The pointer sits at row cursor%5, so cursor 7 puts it 52 px below the list top. Names
        // already owned are drawn in the highlight colour.
        drawBackground();
        Painter.drawImage(146, x + 60, y + 20, 20, (byte) 0, layer + 1);
        // The tab icon moves 49 px to the right for each tabIndex step.
        drawIcon(x + 60 + 71 + (tabIndex * 49), y + 20 + 5, layer + 2);
        this.itemCount = (byte) 0;
        if (this.tabIndex == (byte) 0) {
            int pageSize = 5;
            this.itemCount = (byte) ItemTable.recipeMaterials.length;
            for (int i = (this.cursor / pageSize) * pageSize; i < Math.min(ItemTable.recipeMaterials.length, (this.cursor / pageSize) * pageSize + pageSize); i++) {
                Painter.drawStyledText((byte) 4, new StringBuffer().append(GameData.items[i].title).append("方").toString(), (x + 35) + 60, (((y + 20) + 82) + (fontHeight / 2)) + ((i - (this.cursor / pageSize) * pageSize) * 26), 36, 0, containsId(i, this.equipRows) ? 16763905 : 14737632, layer + 6);
            }
            game.scene.drawPointer((x + 60) + 160, ((y + 20) + 78) + (26 * (this.cursor % pageSize)), false);
            drawMeter((x + 60) + 205, (y + 20) + 74, 20, 120, this.cursor, ItemTable.recipeMaterials.length - 1, 10062, 7970047, layer + 5);
            Painter.drawStyledText((byte) 4, GameData.items[this.cursor].description, (x + 60) + 25, ((y + 20) + 234) + (fontHeight / 2), 36, 0, 51967, layer + 5);
            Painter.drawStyledText((byte) 4, "需要：", (x + 60) + 25, ((y + 20) + 255) + (fontHeight / 2), 36, 0, 51967, layer + 5);
            for (int i = 0; i < ItemTable.recipeMaterials[this.cursor].length; i++) {
                // The first material goes at x+120 on the label's line. Later ones follow in pairs
                // on the lines below, odd indexes at x+25 and even ones at x+120.
                Painter.drawText((byte) 4, new StringBuffer().append("").append(ItemTable.materialNames[ItemTable.recipeMaterials[this.cursor][i]]).append(ItemTable.recipeCounts[this.cursor][i]).toString(), ((x + 60) + 120) - (95 * (i % 2)), (((y + 20) + 255) + (fontHeight / 2)) + (21 * ((i + 1) / 2)), 36, 51967, layer + 5);
            }
        } else if (this.tabIndex == (byte) 1) {
            int pageSize = 5;
            itemCount = (byte) ItemTable.blueprintMaterials.length;
            for (int i = (this.cursor / pageSize) * pageSize; i < Math.min(ItemTable.blueprintMaterials.length, (this.cursor / pageSize) * pageSize + pageSize); i++) {
                Painter.drawStyledText((byte) 4, new StringBuffer().append(GameData.equipment[i].name).append("图").toString(), (x + 35) + 60, (((y + 20) + 82) + (fontHeight / 2)) + ((i - (this.cursor / pageSize) * pageSize) * 26), 36, 0, containsId(i, this.equips) ? 16763905 : 14737632, layer + 6);
            }
            game.scene.drawPointer((x + 60) + 160, ((y + 20) + 78) + (26 * (this.cursor % pageSize)), false);
            drawMeter((x + 60) + 205, (y + 20) + 74, 20, 120, this.cursor, ItemTable.blueprintMaterials.length - 1, 10062, 7970047, layer + 5);
            // Blueprints show level and attack for the selected equipment instead of a text
            // description.
            Painter.drawStyledText((byte) 4, new StringBuffer().append("等级").append(GameData.equipment[this.cursor].level).append("  攻击 + ").append(GameData.equipment[this.cursor].attack).toString(), (x + 60) + 25, ((y + 20) + 234) + (fontHeight / 2), 36, 0, 51967, layer + 5);
            Painter.drawStyledText((byte) 4, "需要：", (x + 60) + 25, ((y + 20) + 255) + (fontHeight / 2), 36, 0, 51967, layer + 5);
            for (int i = 0; i < ItemTable.blueprintMaterials[this.cursor].length; i++) {
                Painter.drawText((byte) 4, new StringBuffer().append("").append(ItemTable.materialNames[ItemTable.blueprintMaterials[this.cursor][i]]).append(ItemTable.blueprintCounts[this.cursor][i]).toString(), ((x + 60) + 120) - (95 * (i % 2)), (((y + 20) + 255) + (fontHeight / 2)) + (21 * ((i + 1) / 2)), 36, 51967, layer + 5);
            }
        } else {
            int pageSize = 5;
            itemCount = (byte) ItemTable.skillMaterials.length;
            // Like the other two tabs, this loop visits only the current page, shifting the rows
            // by the page start.
            for (int i = (this.cursor / pageSize) * pageSize; i < Math.min(ItemTable.skillMaterials.length, (this.cursor / pageSize) * pageSize + pageSize); i++) {
                Painter.drawStyledText((byte) 4, ItemTable.skillNames[i], (x + 50) + 60, (((y + 20) + 82) + (fontHeight / 2)) + ((i - (this.cursor / pageSize) * pageSize) * 26), 36, 0, game.ownsSkill(i) ? 16763905 : 14737632, layer + 6);
            }
            game.scene.drawPointer((x + 60) + 160, ((y + 20) + 78) + (26 * (this.cursor % pageSize)), false);
            drawMeter((x + 60) + 205, (y + 20) + 74, 20, 120, this.cursor, ItemTable.skillMaterials.length - 1, 10062, 7970047, layer + 5);
            // The description is wrapped by splitText with a limit of 8, and each returned line is
            // drawn 21 px lower.
            String[] lines = splitText(ItemTable.skillDescriptions[this.cursor], 8);
            for (int i = 0; i < lines.length; i++) {
                Painter.drawStyledText((byte) 4, lines[i], (x + 60) + 25, ((y + 20) + 234) + (fontHeight / 2) + (i * 21), 36, 0, 51967, layer + 5);
            }
            for (int i = 0; i < ItemTable.skillMaterials[this.cursor].length; i++) {
                // Skill materials are drawn in pairs per line, starting one row below the
                // description start, alternating between x+120 and x+25.
                Painter.drawText((byte) 4, new StringBuffer().append("").append(ItemTable.materialNames[ItemTable.skillMaterials[this.cursor][i]]).append(ItemTable.skillCounts[this.cursor][i]).toString(), ((x + 60) + 120) - (95 * (i % 2)), (((y + 20) + 255) + (fontHeight / 2)) + 21 + (21 * (i / 2)), 36, 51967, layer + 5);
            }
        }
        drawGold(((x + 60) + 180) - 50, (y + 360) - 25, layer + 2);
        paintPageArrows(0, 1, true);
    }

    /**
     * Draws a 240x34 nine-patch panel near the top of the viewport and places the text at the
     * panel's horizontal middle, 17 px down.
     */
    public void drawMessage(String text) {
        drawNinePatch((short) 216, panelRects, Viewport.originX + 60, Viewport.originY + 3, 240, 34, 15062383, 9999, false);
        Painter.drawText((byte) 4, text, (Viewport.originX + 60) + 120, Viewport.originY + 3 + 17, 33, 0, 9999);
    }

    /**
     * Outside scene mode 2 it ignores hero and draws small bars plus a job label for every scene
     * member in 75 px columns, then returns. In mode 2 it draws only the given hero's portrait,
     * shifted left by a per-job amount: 35 for job 0, 11 for job 1 and 18 otherwise, then full
     * bars 129 px to the right.
     */
    void drawPlayers(Hero hero, int x, int y, int extra, int layer) {
        if (game.scene.mode != 2) {
            for (int i = 0; i < game.scene.members.length; i++) {
                drawMiniStatBars(game.scene.members[i], (x + 10) + (75 * i), y - 35, layer + 1);
                // The job label is the row 13*job of its strip, so job 2 reads from y 26.
                Painter.drawRegion(227, (x + 10) + (75 * i), y - 55, 0, 13 * game.scene.members[i].job, 37, 13, 20, (byte) 0, layer + 1);
            }
            return;
        }
        int offset;
        int slot = 0;
        switch (hero.job) {
            case 0:
                offset = 35;
                break;
            case 1:
                offset = 11;
                break;
            default:
                offset = 18;
                break;
        }
        Painter.drawImage(132 + hero.job, x - offset, y, 36, (byte) 1, 9998);
        drawStatBars(hero, x + 129, y - 55, layer + 1);
    }

    /**
     * Three rows 16 px apart show HP, MP and EXP, each as current before x+25 and maximum after
     * x+35. The fill width is value*66/max, so hp 30 of 120 fills 16 px. maxHp, maxMp and maxExp
     * must be non-zero or the division throws ArithmeticException. The fills are drawn one layer
     * below the frames and digits.
     */
    void drawStatBars(Hero hero, int x, int y, int layer) {
        int i = 0;
        while (i < 3) {
            Painter.drawRegion(234, x + 30, (y + 1) + (16 * i), 50, 0, 5, 7, 20, (byte) 0, layer + 1);
            Painter.drawImage(138, x, y + (16 * i), 20, (byte) 0, layer + 1);
            i++;
        }
        Painter.drawNumber(hero.hp, 234, 0, (x + 25) - 2, y + 8, 5, 7, 0, 1, layer + 1);
        Painter.drawNumber(hero.maxHp, 234, 0, (x + 35) + 2, y + 8, 5, 7, 0, 3, layer + 1);
        Painter.drawNumber(hero.mp, 234, 0, (x + 25) - 2, (y + 8) + 16, 5, 7, 0, 1, layer + 1);
        Painter.drawNumber(hero.maxMp, 234, 0, (x + 35) + 2, (y + 8) + 16, 5, 7, 0, 3, layer + 1);
        Painter.drawNumber(hero.exp, 234, 0, (x + 25) - 2, (y + 8) + 32, 5, 7, 0, 1, layer + 1);
        Painter.drawNumber(hero.maxExp, 234, 0, (x + 35) + 2, (y + 8) + 32, 5, 7, 0, 3, layer + 1);
        Painter.drawRegion(226, x, y, 0, 0, (hero.hp * 66) / hero.maxHp, 8, 20, (byte) 0, layer);
        Painter.drawRegion(226, x, y + 16, 0, 9, (hero.mp * 66) / hero.maxMp, 8, 20, (byte) 0, layer);
        Painter.drawRegion(226, x, y + 32, 0, 19, (hero.exp * 66) / hero.maxExp, 8, 20, (byte) 0, layer);
    }

    /**
     * Same layout as drawStatBars but with only the HP and MP rows and no EXP.
     */
    void drawMiniStatBars(Hero hero, int x, int y, int layer) {
        int i = 0;
        while (i < 2) {
            Painter.drawRegion(234, x + 30, (y + 1) + (16 * i), 50, 0, 5, 7, 20, (byte) 0, layer + 1);
            Painter.drawImage(138, x, y + (16 * i), 20, (byte) 0, layer + 1);
            i++;
        }
        Painter.drawNumber(hero.hp, 234, 0, (x + 25) - 2, y + 8, 5, 7, 0, 1, layer + 1);
        Painter.drawNumber(hero.maxHp, 234, 0, (x + 35) + 2, y + 8, 5, 7, 0, 3, layer + 1);
        Painter.drawNumber(hero.mp, 234, 0, (x + 25) - 2, (y + 8) + 16, 5, 7, 0, 1, layer + 1);
        Painter.drawNumber(hero.maxMp, 234, 0, (x + 35) + 2, (y + 8) + 16, 5, 7, 0, 3, layer + 1);
        Painter.drawRegion(226, x, y, 0, 0, (hero.hp * 66) / hero.maxHp, 8, 20, (byte) 0, layer);
        Painter.drawRegion(226, x, y + 16, 0, 9, (hero.mp * 66) / hero.maxMp, 8, 20, (byte) 0, layer);
    }

    void clearRegion(int x, int y, int width, int height) {
    }

    /**
     * Draws one image four times in a 2x2 block using transform codes 0 to 3, so the result is
     * twice the image's width and height.
     */
    void drawFrame(int image, int x, int y, int layer) {
        Painter.drawImage(image, x, y, 20, (byte) 0, layer);
        Painter.drawImage(image, x + Painter.getImage(image).getWidth(), y, 20, (byte) 1, layer);
        Painter.drawImage(image, x, y + Painter.getImage(image).getHeight(), 20, (byte) 2, layer);
        Painter.drawImage(image, x + Painter.getImage(image).getWidth(), y + Painter.getImage(image).getHeight(), 20, (byte) 3, layer);
    }

    void drawIcon(int x, int y, int layer) {
        // Cycles through four 52x48 frames, so animTick 6 gives frame 3 at source x 156.
        Painter.drawRegion(225, x, y, 52 * ((animTick / 2) % 4), 0, 52, 48, 20, (byte) 0, layer);
    }

    /**
     * Lists the party's heroes as cards 97 px apart and moves the pointer icon by cursor2.
     */
    private void drawList(int x, int y, int layer) {
        drawBackground();
        Painter.drawImage(223, x + 60, y + 20, 20, (byte) 0, layer);
        for (int i = 0; i < GameData.party.length; i++) {
            drawCard((x + 60) + 64, ((y + 20) + 4) + (i * 97), GameData.heroes[GameData.party[i]], layer + 1);
        }
        drawIcon((x + 60) + 7, ((y + 20) + 20) + (cursor2 * 27), layer + 1);
        drawGold(((x + 60) + 180) - 50, (y + 360) - 25, layer + 1);
        paintPageArrows(0, 1, true);
    }

    /**
     * The level badge row is (level-1)/9 up to level 82 and 9 above it. Level 1 uses row 0, level
     * 19 row 2 (y 32), and level 83 row 9 (y 144).
     */
    void drawCard(int x, int y, Hero hero, int layer) {
        Painter.drawImage(218 + hero.job, x, y, 20, (byte) 0, layer);
        Painter.drawNumber(hero.level, 236, 0, x + 100, y + 32, 7, 10, 0, 3, layer);
        Painter.drawRegion(224, x + 118, y + 35, 0, 16 * (hero.level > 82 ? 9 : (hero.level - 1) / 9), 52, 16, 36, (byte) 0, layer);
        drawStatBars(hero, x + 102, y + 37, layer);
    }

    /**
     * Draws the filled rectangle first, then the outline, with the same geometry and layer.
     */
    void drawBar(int x, int y, int width, int height, int fillColor, int borderColor, int layer) {
        Painter.drawRect((byte) 1, x, y, width, height, true, 20, fillColor, layer);
        Painter.drawRect((byte) 1, x, y, width, height, false, 20, borderColor, layer);
    }

    private void drawGradientRect(int x, int y, int width, int height, int color, int layer) {
    }

    /**
     * Draws a 64 px frame, then a fill up to 60 px wide from source row row*5+9. For example,
     * value 45 of max 90 gives 30 px; max must be non-zero.
     */
    private void drawProgressBar(int x, int y, int row, int value, int max, int layer) {
        Painter.drawRegion(222, x, y + 1, 0, 0, 64, 9, 20, (byte) 0, layer);
        Painter.drawRegion(222, x + 2, y + 3, 0, (row * 5) + 9, (value * 60) / max, 5, 20, (byte) 0, layer);
    }

    private void drawBlank(int x, int y, int width, int height, int color, int layer) {
    }

    void drawBadge(int x, int y, Hero hero, int layer) {
        Painter.drawImage(218 + hero.job, x, y, 20, (byte) 0, layer);
    }

    private void drawHeader(int x, int y, Hero hero) {
        drawBackground();
        Painter.drawImage(206, (x + 60) + 6, (y + 20) + 23, 20, (byte) 0, 3);
        paintPageArrows(-1, 1, true);
    }

    /**
     * Shows the hero card, attack, defense, dodge and crit, three equipment slot rows, and a paged
     * list of candidates from animTable, 3 per page. listSize is reset to 0 and is only set when
     * animTable exists. When isLoaded is true, confirmed is false and state is 32, it also shows a
     * stat popup and the pointer on the candidate list.
     */
    private void drawDetailPanel(int x, int y, Hero hero) {
        drawBackground();
        if (this.confirmed && state == 32) {
            game.scene.drawPointer((x + 60) + 130, ((y + 20) + 205) - 22, true);
        }
        Painter.drawImage(95, x + 60, y + 20, 20, (byte) 0, 3);
        drawCard((x + 60) + 53, (y + 20) + 12, hero, 4);
        // The side arrows appear only when another party member exists in that direction, using
        // three frames that advance every two ticks.
        if (GameData.partyIndex < GameData.party.length - 1) {
            Painter.drawRegion(141, ((x + 60) + 240) - 16, (y + 20) + 60, 11 * ((animTick / 2) % 3), 0, 11, 11, 20, (byte) 1, 4);
        }
        if (GameData.partyIndex > 0) {
            Painter.drawRegion(141, (x + 60) + 5, (y + 20) + 60, 11 * ((animTick / 2) % 3), 0, 11, 11, 20, (byte) 0, 4);
        }
        Painter.drawRegion(96, ((x + 60) + 50) - 20, (y + 20) + 100, 0, 0, 25, 13, 20, (byte) 0, 4);
        Painter.drawRegion(96, (x + 60) + 130, (y + 20) + 100, 0, 13, 25, 13, 20, (byte) 0, 4);
        Painter.drawRegion(96, ((x + 60) + 50) - 20, (y + 20) + 117, 0, 26, 25, 13, 20, (byte) 0, 4);
        Painter.drawRegion(96, (x + 60) + 130, (y + 20) + 117, 0, 39, 25, 13, 20, (byte) 0, 4);
        Painter.drawNumber(hero.attack, 235, 0, ((x + 60) + 112) - 20, (y + 20) + 112, 6, 7, 0, 1, 4);
        Painter.drawNumber(hero.defense, 235, 0, ((x + 60) + 112) - 20, (y + 20) + 129, 6, 7, 0, 1, 4);
        Painter.drawNumber(hero.dodge, 235, 0, (x + 60) + 190, (y + 20) + 112, 6, 7, 0, 1, 4);
        Painter.drawNumber(hero.crit, 235, 0, (x + 60) + 190, (y + 20) + 129, 6, 7, 0, 1, 4);
        paintPageArrows(0, 1, true);
        for (int i = 0; i < 3; i++) {
            Painter.drawRegion(94, (x + 60) + 4, ((y + 20) + 202) + (22 * i), 16 * i, 0, 16, 16, 20, (byte) 0, 4);
        }
        for (int i = 0; i < hero.equips.length; i++) {
            // Each hero equip row is read as [equipped flag, ?, equipId, quality], and a slot name
            // is drawn only when the flag is non-zero.
            byte equipped = hero.equips[i][0];
            byte equipId = hero.equips[i][2];
            if (equipped != (byte) 0) {
                Painter.drawStyledText((byte) 4, GameData.equipment[equipId].name, (x + 60) + 56, (((y + 20) + 199) + (fontHeight / 2)) + (i * 22), 33, 0, game.getQualityColor(hero.equips[i][3]), 5);
            }
        }
        // The slot pointer follows currentTab in every state, 22 px per row.
        game.scene.drawPointer((x + 60) + 110, ((y + 20) + 205) + (22 * this.currentTab), false);
        this.listSize = (byte) 0;
        if (state == 32 && !this.confirmed) {
            Painter.drawRegion(212, (x + 90) + 60, ((y + 20) + 283) + fontHeight, 0, (animTick % 6) / 3 * 11, 65, 11, 20, (byte) 0, 5);
        }
        Painter.drawStyledText((byte) 4, "卸下", (x + 160) + 60, (((y + 20) + 173) + (fontHeight / 2)) + (fontHeight / 2), 36, 0, 16777215, 5);
        if (this.animTable == null) {
            return;
        }
        this.listSize = (byte) this.animTable.length;
        int pageSize = 3;
        // equipIndex 4 starts the page at index 3 and shows up to indexes 3 to 5.
        for (int i = (this.equipIndex / pageSize) * pageSize; i < Math.min(this.animTable.length, ((this.equipIndex / pageSize) * pageSize) + pageSize); i++) {
            byte flag = this.animTable[i][0];
            byte count = this.animTable[i][1];
            byte equipId = this.animTable[i][2];
            byte quality = this.animTable[i][3];
            // The price is scaled by scalePercent and narrowed to short, so a result above 32767
            // wraps.
            short price = (short) ((GameData.equipment[equipId].price * scalePercent) / 100);
            Painter.drawStyledText((byte) 4, GameData.equipment[equipId].name, (x + 160) + 60, ((((y + 20) + 199) + (fontHeight / 2)) + (fontHeight / 2)) + ((i - ((this.equipIndex / pageSize) * pageSize)) * 22), 36, 0, game.getQualityColor(this.animTable[i][3]), 5);
        }
        if (this.isLoaded && !this.confirmed && state == 32) {
            byte flag = this.animTable[this.equipIndex][0];
            byte count = this.animTable[this.equipIndex][1];
            byte equipId = this.animTable[this.equipIndex][2];
            byte quality = this.animTable[this.equipIndex][3];
            short price = (short) ((GameData.equipment[this.equipIndex].price * scalePercent) / 100);
            drawNinePatch((short) 216, panelRects, x + 60, ((y + 20) + 36) + 210, 240, 60, 15062383, 5, false);
            String text = "";
            short scaledPrice = (short) ((GameData.equipment[equipId].price * scalePercent) / 100);
            String name = GameData.equipment[equipId].name;
            // Types below 3 show attack, type 3 shows defense, and type 4 shows dodge and crit,
            // each only when greater than zero. For any other type only the level line appears.
            if (GameData.equipment[equipId].type < 3) {
                Painter.drawStyledText((byte) 4, new StringBuffer().append("攻击+").append(GameData.equipment[equipId].attack).toString(), (x + 60) + 10, (((y + 20) + 44) + 218) + (fontHeight / 2), 36, 0, 51967, 5);
                Painter.drawStyledText((byte) 4, game.getQualityName(quality), (x + 60) + 10, (((y + 20) + 44) + 242) + (fontHeight / 2), 36, 0, 6995820, 5);
            } else if (GameData.equipment[equipId].type == 3) {
                Painter.drawStyledText((byte) 4, new StringBuffer().append("防御+").append(GameData.equipment[equipId].defense).toString(), (x + 60) + 10, (((y + 20) + 44) + 218) + (fontHeight / 2), 36, 0, 51967, 5);
                Painter.drawStyledText((byte) 4, game.getQualityName(quality), (x + 60) + 10, (((y + 20) + 44) + 242) + (fontHeight / 2), 36, 0, 6995820, 5);
            } else if (GameData.equipment[equipId].type == 4) {
                if (GameData.equipment[equipId].dodge > 0) {
                    Painter.drawStyledText((byte) 4, new StringBuffer().append("躲避+").append(GameData.equipment[equipId].dodge).toString(), (x + 60) + 10, (((y + 20) + 44) + 218) + (fontHeight / 2), 36, 0, 51967, 5);
                }
                if (GameData.equipment[equipId].crit > 0) {
                    Painter.drawStyledText((byte) 4, new StringBuffer().append("暴击+").append(GameData.equipment[equipId].crit).toString(), (x + 60) + 10, (((y + 20) + 44) + 242) + (fontHeight / 2), 36, 0, 51967, 5);
                }
                Painter.drawStyledText((byte) 4, game.getQualityName(quality), (((x + 60) + 33) + 60) + 37, (((y + 20) + 44) + 242) + (fontHeight / 2), 36, 0, 6995820, 5);
            }
            Painter.drawText((byte) 4, new StringBuffer().append("等级: ").append(GameData.equipment[equipId].level).toString(), (((x + 60) + 33) + 60) + 37, (((y + 20) + 44) + 218) + (fontHeight / 2), 36, 0, 5);
        }
        if (state == 32 || state == 83) {
            if (!this.confirmed) {
                // This reads animTable without a null check, relying on the earlier return when
                // animTable is null.
                if (GameData.equipment[this.animTable[this.equipIndex][2]].type == this.slotTypes[this.currentTab]) {
                    drawCompareStats(hero, x + 60, y + 20, 6);
                }
            }
            if (!this.confirmed) {
                game.scene.drawPointer((x + 60) + 130, ((y + 20) + 205) + (22 * (this.equipIndex % pageSize)), true);
            }
        }
    }
}
