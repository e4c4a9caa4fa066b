/*
 * Draws the party equipment screen and builds the lists it and other menus show, all from the
 * inventory vectors and tables held by the static game. The builders fill equipTable with
 * filteredIndexes, buffersA, attackFlags and skillRows with skillRowIndex. drawPartyPanel and
 * drawStatDiffs then read those arrays through the cursor fields cursorRow and menuState. A
 * builder must run again after the inventory, the current party member or menuState changes,
 * before the next draw. tickCount drives every blinking, cycling and bobbing sprite.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    /**
     * Labels are placed at a row top plus fontHeight / 2, so rows stay centred when the font
     * height differs.
     */
    public static int fontHeight = smallFont.getHeight();
    protected static final byte BUTTON_SIZE = 14;
    protected static final byte maxLevel = 41;
    /**
     * drawPartyPanel shows its confirm buttons, cursor boxes and detail box only when this is 32;
     * the candidate cursor and stat arrows also appear when it is 83.
     */
    static byte screenState = -2;
    /**
     * Animations read this counter: tickCount / 2 % 3 cycles three 11-pixel frames, and tickCount
     * % 4 < 2 makes arrows bob by one pixel.
     */
    public static int tickCount = 0;
    static GameWorld game;
    /**
     * Selected equipment slot in the party panel, 0 to 2. It picks the row of party.slots, the
     * entry of equipSlots and the level filter in filterSlotsByTab.
     */
    byte menuState = 0;
    byte slotMode;
    boolean pageFlag;
    /**
     * Index into equipTable of the highlighted candidate; its page is cursorRow / 3 and its box
     * row is cursorRow % 3.
     */
    byte cursorRow;
    /**
     * Reset to 0 on every panel draw and set to the equipTable length when a list exists, so it
     * reports the candidate count of the last draw.
     */
    byte itemCount3;
    boolean confirmFlag;
    /**
     * Rows of {craftable count, 0, recipe index} from rebuildFirstMatches, or null when no recipe
     * qualifies.
     */
    byte[][] buffersA;
    /**
     * Rows of {craftable count, 1, recipe index, 0} from rebuildSecondMatches; the second byte
     * tells these rows apart from buffersA rows.
     */
    byte[][] attackFlags;
    /**
     * Parallel to equipTable: entry i is the potionList position of row i, so a choice in the
     * filtered list maps back to the inventory.
     */
    byte[] filteredIndexes;
    byte[][] equipTable;
    /**
     * Item level accepted by each of the three slots for the current member's kind;
     * filterSlotsByTab replaces it.
     */
    byte[] equipSlots = new byte[3];
    byte[][] skillRows;
    /**
     * Parallel to skillRows: the itemList position of each filled row, or -1 for an unused row.
     */
    byte[] skillRowIndex;
    byte selectedIndex;
    /**
     * Percentage applied to equipment cooldowns: 100 leaves them as they are, and 50 turns a
     * cooldown of 30 into 15.
     */
    static int percentBase = 100;
    boolean active;
    short[][] rainDrops;
    static byte cellSize = 15;
    /**
     * Three 16 by 16 source cells side by side at x 0, 16 and 32, passed to drawPanel as the frame
     * pieces.
     */
    static byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    int scrollOffset;
    byte equipTab;
    int idleTicks;

    /**
     * Draws the member panel offset by (72, 16): stats, equipped item names, the slot cursor, a
     * page of up to three candidates, their detail box and stat arrows. Candidate rows come only
     * from equipTable, so filterSlotsByTab or reloadVisibleItems must have run. A null equipTable
     * ends drawing after the unequip label.
     */
    private void drawPartyPanel(int x, int y, ShopItem party) {
        int xx = 72;
        int yy = 16;
        game.drawFrameRects(0, 0);
        if (confirmFlag && screenState == 32) {
            Renderer.drawSprite(46, x + xx + 121 - 30, y + yy + 172 - 80, 0, 0, 52, 24, 20, (byte) 0, 4);// 绘制确定取消
            Renderer.drawSprite(46, x + xx + 150 - 30, y + yy + 172 - 80, 0, 0, 52, 24, 20, (byte) 1, 4);// 绘制确定取消
        }
        Renderer.drawSpriteLayer(97, x + xx, y + yy, 20, (byte) 0, 3);// 绘制角色菜单背景
        drawUnitRow(x + xx + 46 + 7, y + yy + 3, party, true, 4);
        // The right arrow shows only while another member follows in partyIds, and the left arrow
        // only when phase is past the first member.
        if (game.phase < game.partyIds.length - 1) {   //右3角标
            Renderer.drawSprite(143, x + xx + 176 - 16, y + yy + 60, 11 * (tickCount / 2 % 3),
                    0, 11, 11, 20, (byte) 1, 4);
        }
        if (game.phase > 0) {//左3角标
            Renderer.drawSprite(143, x + xx + 5, y + yy + 60, 11 * (tickCount / 2 % 3),
                    0, 11, 11, 20, (byte) 0, 4);
        }
        Renderer.drawSprite(98, x + xx + 50 - 20 - 20 + 10, y + yy + 100 - 42, 0, 0, 25, 13, 20, (byte) 0, 4);
        Renderer.drawSprite(98, x + xx + 50 - 20 - 20 + 10, y + yy + 100 - 42 + 13, 0, 26, 25, 13, 20, (byte) 0, 4);
        Renderer.drawSprite(98, x + xx + 130 - 30, y + yy + 100 - 42, 0, 13, 25, 13, 20, (byte) 0, 4);
        Renderer.drawSprite(98, x + xx + 130 - 30, y + yy + 100 - 42 + 13, 0, 39, 25, 13, 20, (byte) 0, 4);
        Renderer.drawNumber(party.hp, 237, 0, x + xx + 112 - 20 - 30 + 10, y + yy + 112 - 42, 6, 7, 0, 1, 4);//hp
        Renderer.drawNumber(party.mp, 237, 0, x + xx + 112 - 20 - 30 + 10, y + yy + 129 - 46, 6, 7, 0, 1, 4);//mp
        Renderer.drawNumber(party.atk, 237, 0, x + xx + 190 - 50, y + yy + 112 - 42, 6, 7, 0, 1, 4);//atk
        Renderer.drawNumber(party.def, 237, 0, x + xx + 190 - 50, y + yy + 129 - 46, 6, 7, 0, 1, 4);//def
        drawPageArrows(0, 1, true);
        // A slot whose count byte is 0 is empty and draws no name; byte 2 is the equipment id and
        // byte 3 sets the name colour through colorForLevel.
        for (int slot = 0; slot < party.slots.length; ++slot) {//装备
            byte count = party.slots[slot][0];
            byte itemId = party.slots[slot][2];
            if (count != 0) {
                Renderer.drawLabel((byte) 4, GameWorld.equipments[itemId].name, x + xx + 34, y + yy + 199 - 85 + 3 + fontHeight / 2 + slot * 22, 33, game.colorForLevel(party.slots[slot][3]), 5);
            }
        }
        // The slot cursor moves down 22 pixels per menuState step, the same spacing as the
        // equipped names above.
        Renderer.drawSprite(46, x + xx + 4, y + yy + 198 - 85 + 22 * menuState, 0, 0, 52, 24, 20, (byte) 0, 4);//menuState选择框
        Renderer.drawSprite(46, x + xx + 34 - 16, y + yy + 198 - 85 + 22 * menuState, 0, 0, 52, 24, 20, (byte) 1, 4);//menuState选择框
        itemCount3 = 0;
        if (screenState == 32 && !confirmFlag) {
            Renderer.drawSprite(214, x + 55 + xx, y + yy + 175 + fontHeight, 0, (tickCount % 6 / 3) * 11, 65, 11, 20, (byte) 0, 5);
        }
        Renderer.drawLabel((byte) 4, "卸下", x + 105 + xx, y + yy + 172 - 79 + fontHeight / 2 + fontHeight / 2, 36, 0, 5);
        if (equipTable == null) {
            return;
        }
        itemCount3 = (byte) equipTable.length;
        int pageSize = 3;
        // Draws only the page holding the cursor: with cursorRow 4 the loop runs rows 3 to 5,
        // capped at equipTable.length.
        for (int row = cursorRow / pageSize * pageSize; row < Math.min(equipTable.length, cursorRow / pageSize * pageSize + pageSize); ++row) {
            byte count = equipTable[row][0];
            byte flag = equipTable[row][1];
            byte itemId = equipTable[row][2];
            byte bonus = equipTable[row][3];
            short cooldown = (short) (GameWorld.equipments[itemId].cooldown * percentBase / 100);
            Renderer.drawLabel((byte) 4, GameWorld.equipments[itemId].name, x + 105 + xx, y + yy + 113 + 3 + fontHeight / 2 + fontHeight / 2 + (row - cursorRow / pageSize * pageSize) * 22, 36, game.colorForLevel(equipTable[row][3]), 5);
        }
        if (pageFlag && !confirmFlag && screenState == 32) {
            byte count = equipTable[cursorRow][0];
            byte flag = equipTable[cursorRow][1];
            byte itemId = equipTable[cursorRow][2];
            byte bonus = equipTable[cursorRow][3];
            short cooldown = (short) (GameWorld.equipments[cursorRow].cooldown * percentBase / 100);
            drawPanel((short) 218, frameRects, x + xx, y + yy + 36 + 210 - 100, 176, 60, 15062383, 5, false);
            String text = "";
            // The detail text depends on the item level. Levels 0 to 2 show hpBonus under an
            // attack label, level 3 shows attackBonus under a defence label, and level 4 shows
            // rarity as dodge and slot as crit, each only when above 0.
            if (GameWorld.equipments[itemId].level < 3) {
                Renderer.drawLabelColored((byte) 4, "攻击+" + GameWorld.equipments[itemId].hpBonus, x + xx + 16, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                Renderer.drawLabelColored((byte) 4, game.getSkillLabel(bonus), x + xx + 16, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 6995820, 5);
            } else if (GameWorld.equipments[itemId].level == 3) {
                Renderer.drawLabelColored((byte) 4, "防御+" + GameWorld.equipments[itemId].attackBonus, x + xx + 16, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                Renderer.drawLabelColored((byte) 4, game.getSkillLabel(bonus), x + xx + 16, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 6995820, 5);
            } else if (GameWorld.equipments[itemId].level == 4) {
                if (GameWorld.equipments[itemId].rarity > 0) {
                    Renderer.drawLabelColored((byte) 4, "躲避+" + GameWorld.equipments[itemId].rarity, x + xx + 16, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                }
                if (GameWorld.equipments[itemId].slot > 0) {
                    Renderer.drawLabelColored((byte) 4, "暴击+" + GameWorld.equipments[itemId].slot, x + xx + 16, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 51967, 5);
                }
                Renderer.drawLabelColored((byte) 4, game.getSkillLabel(bonus), x + xx + 33 + 60, y + yy + 44 + 240 - 100 + fontHeight / 2, 36, 0, 6995820, 5);
            }
            // The level line always shows the item's category value, whatever its type.
            Renderer.drawLabel((byte) 4, "等级: " + GameWorld.equipments[itemId].category, x + xx + 33 + 60, y + yy + 44 + 216 - 100 + fontHeight / 2, 36, 0, 5);
        }
        if (screenState == 32 || screenState == 83) {
            if (!confirmFlag) {
                // Arrows are drawn only when the candidate's level equals the level the current
                // slot accepts, so items of another type show no comparison.
                if (GameWorld.equipments[equipTable[cursorRow][2]].level == equipSlots[menuState]) {
                    drawStatDiffs(party, x + xx, y + yy, 6);
                }
            }
            if (!confirmFlag) {
                // The candidate cursor uses cursorRow % 3, its row within the visible page.
                Renderer.drawSprite(46, x + xx + 91, y + yy + 113 + 22 * (cursorRow % pageSize), 0, 0, 52, 24, 20, (byte) 0, 4);//部件选择框
                Renderer.drawSprite(46, x + xx + 122, y + yy + 113 + 22 * (cursorRow % pageSize), 0, 0, 52, 24, 20, (byte) 1, 4);//部件选择框
            }
        }
    }

    /**
     * Compares the candidate under cursorRow with the item in slot menuState and draws four arrows
     * for hp, attack, crit (slot) and dodge (rarity). Each side is the base stats plus the bonus
     * encoded in byte 3 of its row.
     */
    private void drawStatDiffs(ShopItem party, int x, int y, int index) {
        int newHp = GameWorld.equipments[equipTable[cursorRow][2]].hpBonus;
        short newAtk = GameWorld.equipments[equipTable[cursorRow][2]].attackBonus;
        int newSlot = GameWorld.equipments[equipTable[cursorRow][2]].slot;
        int newRarity = GameWorld.equipments[equipTable[cursorRow][2]].rarity;
        byte newCategory = GameWorld.equipments[equipTable[cursorRow][2]].category;
        // Byte 3 encodes a bonus: value % 6 picks the stat (1 crit, 2 dodge, 3 hp) and value / 6 +
        // 1 is the step. For example, 8 gives type 2 and step 2, so dodge rises by 2 * 15 = 30; 9
        // gives type 3 and step 2, so hp rises by 40.
        switch (equipTable[cursorRow][3] % 6) { //附加属性叠加   1.暴击 2.躲避  3.生命值
            case 1:
                newSlot += (equipTable[cursorRow][3] / 6 + 1) * 15;
                break;
            case 2:
                newRarity += (equipTable[cursorRow][3] / 6 + 1) * 15;
                break;
            case 3:
                newHp += (equipTable[cursorRow][3] / 6 + 1) * 20;
                break;
        }
        // Old values stay 0 for an empty slot, so the arrows then show the candidate's full stats
        // as gains.
        int oldHp = 0;
        short oldAtk = 0;
        int oldRarity = 0;
        int oldSlot = 0;
        // Each slot supplies only its own base stat: slot 0 gives hp, slot 1 gives attack, and
        // slot 2 gives crit and dodge. The encoded bonus may add to any of them.
        switch (menuState) {
            case 0:
                if (party.slots[0][0] == 0) {
                    oldHp = 0;
                    break;
                }
                oldHp = GameWorld.equipments[party.slots[0][2]].hpBonus;
                switch (party.slots[0][3] % 6) {          //附加属性叠加   1.暴击 2.躲避  3.生命值
                    case 1:
                        oldSlot += (party.slots[0][3] / 6 + 1) * 15;
                        break;
                    case 2:
                        oldRarity += (party.slots[0][3] / 6 + 1) * 15;
                        break;
                    case 3:
                        oldHp += (party.slots[0][3] / 6 + 1) * 20;
                        break;
                }
                break;
            case 1:
                if (party.slots[1][0] == 0) {
                    oldAtk = 0;
                    break;
                }
                oldAtk = GameWorld.equipments[party.slots[1][2]].attackBonus;
                switch (party.slots[1][3] % 6) {   //附加属性叠加   1.暴击 2.躲避  3.生命值
                    case 1:
                        oldSlot += (party.slots[1][3] / 6 + 1) * 15;
                        break;
                    case 2:
                        oldRarity += (party.slots[1][3] / 6 + 1) * 15;
                        break;
                    case 3:
                        oldHp += (party.slots[1][3] / 6 + 1) * 20;
                        break;
                }
                break;
            case 2:
                if (party.slots[2][0] == 0) {
                    oldRarity = 0;
                    oldSlot = 0;
                    break;
                }
                oldSlot = GameWorld.equipments[party.slots[2][2]].slot;
                oldRarity = GameWorld.equipments[party.slots[2][2]].rarity;
                switch (party.slots[2][3] % 6) {
                    case 1:
                        oldSlot += (party.slots[2][3] / 6 + 1) * 15;
                        break;
                    case 2:
                        oldRarity += (party.slots[2][3] / 6 + 1) * 15;
                        break;
                    case 3:
                        oldHp += (party.slots[2][3] / 6 + 1) * 20;
                        break;
                }
                break;
        }
        // Differences are new minus old, so a positive value draws the up frame and a zero draws
        // nothing.
        drawStatArrow(x + 112 - 28, y + 112 - 43, newHp - oldHp, 9999);
        drawStatArrow(x + 112 - 28, y + 130 - 48, newAtk - oldAtk, 9999);
        drawStatArrow(x + 210 - 55, y + 112 - 43, newSlot - oldSlot, 9999);
        drawStatArrow(x + 210 - 55, y + 130 - 48, newRarity - oldRarity, 9999);
    }

    /**
     * Draws an up or down arrow at (x - 4, y) that lifts by one pixel on half of every four ticks.
     * The sign of delta picks source column 7 for a gain or 0 for a loss.
     */
    private void drawStatArrow(int x, int y, int delta, int layer) {
        if (delta == 0) {
            return;
        }
        Renderer.drawSprite(223, x - 4, y - (tickCount % 4 < 2 ? 0 : 1),
                delta > 0 ? 7 : 0, 13, 7, 9, 36, (byte) 0, layer);
    }

    /**
     * Draws a bobbing arrow centred on (x, y) for direction dir. Values 1 and 3 use the 10-wide
     * horizontal frame, flipped for 3. Any other value uses the 11-wide vertical frame, transform
     * 0 for 0 and 2 otherwise. The bob moves one pixel toward the arrow's direction.
     */
    public void drawScrollArrow(int x, int y, int dir, int layer) {
        if (dir == 3 || dir == 1) {
            Renderer.drawSprite(215, x + (dir == 3 ? -1 : 1) * (tickCount % 4 < 2 ? 1 : 0) - 5,
                    y + 5, 0, 0, 10, 11, 36, dir == 3 ? (byte) 1 : (byte) 0, layer);
        } else {
            Renderer.drawSprite(215, x - 5, y + (dir == 0 ? -1 : 1) * (tickCount % 4 < 2 ? 1 : 0) + 5,
                    10, 0, 11, 11, 36, dir == 0 ? (byte) 0 : (byte) 2, layer);
        }
    }

    /**
     * Maps the current member's kind and slotMode to an attack kind. slotMode 2 always gives 4 and
     * slotMode 1 gives 3. slotMode 0 gives 0, 2 or 1 for kinds 0, 1 and 2. Anything else gives -1.
     */
    private byte getAttackKind() {
        byte kind = game.players[game.partyIds[game.phase]].kind;
        if (slotMode == 2) {
            return 4;
        }
        switch (kind) {
            case 0:
                switch (slotMode) {
                    case 0:
                        return 0;
                    case 1:
                        return 3;
                }
                break;
            case 1:
                switch (slotMode) {
                    case 0:
                        return 2;
                    case 1:
                        return 3;
                }
                break;
            case 2:
                switch (slotMode) {
                    case 0:
                        return 1;
                    case 1:
                        return 3;
                }
                break;
        }
        return -1;
    }

    /**
     * Lists the recipes in shortPairs whose every part is held in equipList in the amount listed
     * in smallPairs. Each listed row holds the number of times the recipe can be made.
     */
    public void rebuildFirstMatches() {
        buffersA = null;
        for (int recipe = 0; recipe < Recipes.shortPairs.length; ++recipe) {
            // craftable starts at 99 as a ceiling and drops to the smallest count / amount among
            // matching stacks. For example, parts needing 2 and 3 against stacks of 7 and 10 give
            // min(3, 3) = 3.
            byte matched = 0;
            byte craftable = 99;
            if (game.equipList != null) {
                for (int part = 0; part < Recipes.shortPairs[recipe].length; ++part) {
                    for (int entry = 0; entry < game.equipList.size(); ++entry) {
                        byte[] stack = (byte[]) game.equipList.elementAt(entry);
                        // Each matching stack adds one to matched. A recipe is kept only when that
                        // count equals its number of parts, so with no equipList no recipe with
                        // parts is listed.
                        if (stack[2] == Recipes.shortPairs[recipe][part] && stack[0] >= Recipes.smallPairs[recipe][part]) {
                            ++matched;
                            if (craftable >= stack[0] / Recipes.smallPairs[recipe][part]) {
                                craftable = (byte) (stack[0] / Recipes.smallPairs[recipe][part]);
                            }
                        }
                    }
                }
            }
            if (matched == Recipes.shortPairs[recipe].length) {
                buffersA = game.appendRow(buffersA, new byte[]{craftable, 0, (byte) recipe});
            }
        }
    }

    /**
     * Same matching as rebuildFirstMatches, but over indexLists with amounts from byteLists. The
     * result goes to attackFlags with a type byte of 1 and a trailing 0.
     */
    public void rebuildSecondMatches() {
        attackFlags = null;
        for (int recipe = 0; recipe < Recipes.indexLists.length; ++recipe) {
            byte matched = 0;
            byte craftable = 99;
            if (game.equipList != null) {
                for (int part = 0; part < Recipes.indexLists[recipe].length; ++part) {
                    for (int entry = 0; entry < game.equipList.size(); ++entry) {
                        byte[] stack = (byte[]) game.equipList.elementAt(entry);
                        if (stack[2] == Recipes.indexLists[recipe][part] && stack[0] >= Recipes.byteLists[recipe][part]) {
                            ++matched;
                            if (craftable >= stack[0] / Recipes.byteLists[recipe][part]) {
                                craftable = (byte) (stack[0] / Recipes.byteLists[recipe][part]);
                            }
                        }
                    }
                }
            }
            if (matched == Recipes.indexLists[recipe].length) {
                attackFlags = game.appendRow(attackFlags, new byte[]{craftable, 1, (byte) recipe, 0});
            }
        }
    }

    /**
     * Lists every potionList stack with a non-zero count, in inventory order, recording each one's
     * position in filteredIndexes.
     */
    public void reloadVisibleItems() {
        equipTable = null;
        equipTable = null;
        filteredIndexes = null;
        for (int index = 0; index < game.potionList.size(); ++index) {
            byte[] stack = (byte[]) game.potionList.elementAt(index);
            if (stack[0] != 0) {
                equipTable = game.appendRow(equipTable, stack);
                filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
            }
        }
    }

    /**
     * Sets equipSlots from the current member's kind, then keeps only the potionList stacks whose
     * item level suits slot menuState. Slot 0 takes levels 0 to 2, slot 1 level 3 and slot 2 level
     * 4. An unlisted kind keeps the previous equipSlots.
     */
    public void filterSlotsByTab() {
        equipTable = null;
        equipTable = null;
        filteredIndexes = null;
        switch (game.players[game.partyIds[game.phase]].kind) {
            case 0:
                equipSlots = new byte[]{0, 3, 4};
                break;
            case 1:
                equipSlots = new byte[]{2, 3, 4};
                break;
            case 2:
                equipSlots = new byte[]{1, 3, 4};
                break;
            default:
                break;
        }
        for (int index = 0; index < game.potionList.size(); ++index) {
            byte[] stack = (byte[]) game.potionList.elementAt(index);
            // Empty stacks are skipped, so equipTable never holds a zero-count row.
            if (stack[0] != 0) {
                if (menuState == 0 && (game.equipments[stack[2]].level == 0 ||
                        game.equipments[stack[2]].level == 1 || game.equipments[stack[2]].level == 2)) {
                    equipTable = game.appendRow(equipTable, stack);
                    filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
                } else if (menuState == 1 && game.equipments[stack[2]].level == 3) {
                    equipTable = game.appendRow(equipTable, stack);
                    filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
                } else if (menuState == 2 && game.equipments[stack[2]].level == 4) {
                    equipTable = game.appendRow(equipTable, stack);
                    filteredIndexes = game.appendByte(filteredIndexes, (byte) index);
                }
            }
        }
    }

    /**
     * Collects itemList stacks with a non-zero count whose item attackBonus is 1, 2 or 3 into
     * skillRows, recording each source position in skillRowIndex. Both arrays stay null when
     * itemList is empty.
     */
    void buildSkillRows() {
        skillRows = null;
        skillRowIndex = null;
        if (game.itemList.size() == 0) {
            return;
        }
        // Both arrays are sized for every itemList entry. Rows past the last match stay all zero,
        // with index -1.
        skillRows = new byte[game.itemList.size()][3];
        skillRowIndex = new byte[game.itemList.size()];
        for (int index = 0; index < skillRowIndex.length; ++index) {
            skillRowIndex[index] = -1;
        }
        for (int index = 0; index < game.itemList.size(); ++index) {
            byte[] stack = (byte[]) game.itemList.elementAt(index);
            if (stack[0] != 0 && (game.items[stack[2]].attackBonus == 2 ||
                    game.items[stack[2]].attackBonus == 3 ||
                    game.items[stack[2]].attackBonus == 1)) {
                for (int row = 0; row < skillRows.length; ++row) {
                    // A zero count marks a free row, and only non-zero stacks are copied. Matches
                    // therefore fill rows in order, and row k lines up with skillRowIndex[k].
                    if (skillRows[row][0] == 0) {
                        // Copies count, byte 1 and item id into the row.
                        skillRows[row][0] = stack[0];
                        skillRows[row][1] = stack[1];
                        skillRows[row][2] = stack[2];
                        break;
                    }
                }
                for (int slot = 0; slot < skillRowIndex.length; ++slot) {
                    if (skillRowIndex[slot] == -1) {
                        skillRowIndex[slot] = (byte) index;
                        break;
                    }
                }
            }
        }
    }
}
