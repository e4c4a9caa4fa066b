/*
 * Draws the shop purchase dialog, item and equipment info cards, stacks of option slots, the
 * discard confirmation and the party member list, and carries out the buy, discard, equip and use
 * actions behind them. The screens share selection fields: cursor picks the row in the shop, bag
 * or slot data, columnIndex picks one of two buttons, cooldown picks the highlighted slot and
 * attackPower picks a party member. autoBattle works as a one-shot confirm flag: a draw method
 * that sees it set performs its action, reports through setMenuItems, clears the flag and usually
 * moves on with setState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Game screen canvas drawing the shop, bag, equipment and party panels.
 */
public final class GameScreen6 extends Canvas {
    /** Font height. */
    public static int fontHeight = GameScreen6.smallFont.getHeight();

    protected static final byte ROW_TOP = 5;

    protected static final byte MODE_ARMOR = 14;

    /**
     * animTick indexes the corner-frame animation sequence modulo its length, so it may grow
     * without bound.
     */
    static byte state = -2;    public static int animTick = 0;
    /**
     * State returned to when the selected shop or bag row has a zero count.
     */
    static byte idleState = -2;

    static GameData game;
    /**
     * Selected gear tab; it indexes both slotTypes and the hero's gear rows in equipItem.
     */
    byte currentTab = 0;
    /**
     * Row into animTable and drawIntroCredits for the equipment being put on.
     */
    byte equipIndex;
    byte[][] equipRows;
    byte[] drawIntroCredits;
    /**
     * Equipment rows; element 2 is the index into game.equips and element 3 is copied into the
     * hero's gear slot alongside it.
     */
    byte[][] animTable;
    /**
     * Equipment kind each gear tab accepts, compared with the chosen item's kind before equipping.
     */
    byte[] slotTypes = new byte[3];
    /** Current cursor position. */
    byte cursor;
    /**
     * Percentage applied to game.items prices; for example a price of 250 at 80 gives 250 * 80 /
     * 100 = 200.
     */
    static int scalePercent = 100;
    byte buyCount;
    /**
     * Shop rows as {count, source, index}; source 2 takes price and name from ItemTable, any other
     * source from game.items.
     */
    byte[][] archiveBuffer;
    int scrollOffset;
    boolean dirty;
    /**
     * Confirm flag read by drawBuyDialog and drawUseDialog, cleared once they act or refuse.
     */
    boolean autoBattle;
    /**
     * Highlighted row of the slot stack, each row being 18 pixels below the previous.
     */
    byte cooldown;
    /**
     * Set to count - 1 by the slot panels, the last valid row of the stack they draw.
     */
    byte hpValue;
    /**
     * Selected button in drawPagerArrows, 0 for the left one and 1 for the right.
     */
    byte columnIndex;
    /**
     * Party member chosen in the use dialog, outlined by drawMemberList in mode 1.
     */
    byte attackPower;
    String statusText;

    static byte HOLD_FRAMES = 16;
    /**
     * Three 16x16 source rectangles handed to the nine-patch panel drawers.
     */
    static byte[][] panelRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    
    
    
    /**
     * Draws the quantity dialog for the shop row at cursor and, when autoBattle is set, performs
     * the purchase in the same call.
     */
    public void drawBuyDialog(int x, int y, int base) {
        byte temp = archiveBuffer[cursor][0];
        byte tempQ = archiveBuffer[cursor][1];
        byte index = archiveBuffer[cursor][2];

        // A zero count means the row is empty, so the screen falls back to idleState and nothing
        // is drawn.
        if (temp == 0) {
            setState(idleState);
            return;
        }
        int i3 = 0;
        short point = 0;
        String name = "";
        String type = "";
        if (tempQ == 2) {
            point = ItemTable.prices[index];
            name = ItemTable.names[index];
        } else {
            // Shop prices from game.items are scaled by scalePercent; ItemTable prices are used as
            // stored.
            point = (short) (game.items[index].price * (scalePercent) / 100);
            name = game.items[index].name;
        }

        int shopW = 108;
        int shopH = 148;
        drawNinePatchStatic((short) 217, panelRects, x + shopW - 20, y + shopH - 20, 184, 104, 15062383, base, false);
        // The shown total is unit price times quantity; for example 120 at a buyCount of 3 reads
        // 360.
        Painter.drawText((byte) 4, "以" + point * (buyCount) + "两购买", x + 180, y + shopH, 33, 0xffffff, base);
        Painter.drawNumber(buyCount, 232, 0, x + 180 - 35, y + shopH + 37, 8, 10, 0, 1, base);
        // Up and down arrows sit 5 pixels above and below the quantity number.
        drawScrollButton(x + 180 - 20, y + shopH + 32 - 5, 0, base);
        drawScrollButton(x + 180 - 20, y + shopH + 32 + 5, 2, base);
        Painter.drawText((byte) 4, name, x + 180 + 5, y + shopH + 32 + fontHeight / 2, 36, 0xffffff, base);
        drawPagerArrows(x, y + shopH + 43, 10, 0, base);

        if (autoBattle) {
            if (temp == 0) {
                setState((byte) 38);
                autoBattle = false;
                return;
            }
            // Bag space is checked before money, so a full bag reports and costs nothing.
            if (game.hasSpace(GameData.slots)) {
                if (GameData.money < point * (buyCount)) {
                    // With flags[0] at 0 the shortage goes through runPurchase(6) and autoBattle
                    // stays set; otherwise the flag is cleared and control returns to the event
                    // script or state 38.
                    if (GameConfig.flags[0] == 0) {
                        setMenuItems(new String[]{"钱不够了"});
                        runPurchase(6);
                    } else {
                        setMenuItems(new String[]{"钱不够了"});
                        autoBattle = false;
                        if (game.inEvent) {
                            game.script.resume((byte) 12);
                        } else {
                            setState((byte) 38);
                        }
                    }
                    return;
                }
                // Money is deducted before the item is added, using the same point * buyCount
                // total that was checked.
                GameData.money -= point * (buyCount);
                // The bought row uses source 2 with the chosen quantity.
                game.addItem(new byte[]{buyCount, 2, index}, GameData.itemStore);
                setMenuItems(new String[]{"买入 " + name + "×" + buyCount});
            } else {
                setMenuItems(new String[]{"包裹已经满了"});
            }

            // During an event the script resumes; outside one the screen switches to state 38.
            if (game.inEvent) {
                game.script.resume((byte) 12);
            } else {
                setState((byte) 38);
            }
            // Cleared so one confirm buys exactly once even though this method runs every frame.
            autoBattle = false;
        }
    }

    private void drawDivider(int x, int y, int base) {
        // The filled rectangle is drawn first and the outline second with the same bounds, so the
        // border sits on top of the fill.
        Painter.drawRoundRect((byte) 0, x, y, 158, 62, 4, 4, true, 20, 24457, base);
        Painter.drawRoundRect((byte) 0, x, y, 158, 62, 4, 4, false, 20, 6141155, base);
    }

    /**
     * Draws the info card for element combo of the vector, which must hold rows of {count, source,
     * index}; an empty vector or a zero count draws nothing.
     */
    void drawUnitCard(int x, int y, Vector comboBUffer, int combo, int base) {
        if (comboBUffer.size() == 0) {
            return;
        }
        System.out.println(combo);
        byte[] q;
        q = (byte[]) comboBUffer.elementAt(combo);

        byte temp = q[0];
        byte tempQ = q[1];
        byte index = q[2];

        if (temp == 0) {
            return;
        }
        String type = "";
        String name = "";
        short point = (short) (game.items[index].price * (scalePercent) / 100);
        name = game.items[index].name;
        // The description is wrapped at 8 per line and each line is placed 21 pixels below the
        // previous one.
        for (int i = 0; i < splitText(game.items[index].description, 8).length; i++) {
            Painter.drawBorderedText((byte) 4, splitText(game.items[index].description, 8)[i], x + 2, y + 31 + fontHeight / 2 + i * 21, 36, 0, 51967, base);
        }
        // Image 150 and the number right after it show the scaled price in the card's top-right
        // area.
        Painter.drawImage(150, x + 110 - 10, y + 16, 36, (byte) 0, base);
        Painter.drawNumber(point, 233, 0, x + 124 - 10, y + 16, 6, 7, 1, 3, base);
        Painter.drawText((byte) 4, name, x + 3, y + 11 + fontHeight / 2, 36, 0xff0000, base);
    }


    /**
     * Draws the info card for row equip; the source type is read from row 0, so every row in the
     * buffer is treated as the same kind.
     */
    void drawEquipCard(int x, int y, byte[][] equipBuffer, int equip, int base) {
        if (equipBuffer[equip][0] == 0) {
            return;
        }


        String name = "";
        short price = 0;
        // Source 1 wraps the description at 7 per line and later adds stat lines; source 0 wraps
        // at 11 per line with no stats.
        if (equipBuffer[0][1] == 1) {
            price = (short) (game.items[equipBuffer[equip][2]].price * scalePercent / 100);
            name = game.items[equipBuffer[equip][2]].name;
            for (int i = 0; i < splitText(game.items[equipBuffer[equip][2]].description, 7).length; i++) {
                Painter.drawText((byte) 4, splitText(game.items[equipBuffer[equip][2]].description, 7)[i], x + 2, y + 31 + fontHeight / 2 + i * 22, 36, 0, base);
            }
        } else if (equipBuffer[0][1] == 0) {
            price = (short) (game.items[equipBuffer[equip][2]].price * scalePercent / 100);
            name = game.items[equipBuffer[equip][2]].name;
            for (int i = 0; i < splitText(game.items[equipBuffer[equip][2]].description, 11).length; i++) {
                Painter.drawText((byte) 4, splitText(game.items[equipBuffer[equip][2]].description, 11)[i], x, y + 31 + fontHeight / 2 + i * 22, 36, 0, base);
            }
        }

        Painter.drawImage(150, x + 110 - 20, y + 16, 36, (byte) 0, base);
        Painter.drawNumber(price, 233, 0, x + 124 - 20, y + 16, 6, 7, 1, 3, base);
        Painter.drawText((byte) 4, name, x + 3, y + 11 + fontHeight / 2, 36, 0, base);

        // The stat shown follows the equipment kind: below 4 attack, 4 and 5 defense, exactly 6
        // dodge plus crit on a second line; higher kinds show only the level.
        if (equipBuffer[0][1] == 1) {
            if (game.equips[equipBuffer[equip][2]].kind < 4) {
                Painter.drawText((byte) 4, "攻击", x + 3, y + 36 + fontHeight / 2, 36, 5708544, base);
                Painter.drawText((byte) 4, "+" + game.equips[equipBuffer[equip][2]].attack, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, base);
            } else if (game.equips[equipBuffer[equip][2]].kind < 6) {
                Painter.drawText((byte) 4, "防御", x + 3, y + 36 + fontHeight / 2, 36, 5708544, base);
                Painter.drawText((byte) 4, "+" + game.equips[equipBuffer[equip][2]].defense, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, base);
            } else if (game.equips[equipBuffer[equip][2]].kind == 6) {
                Painter.drawText((byte) 4, "躲避", x + 3, y + 36 + fontHeight / 2, 36, 5708544, base);
                Painter.drawText((byte) 4, "暴击", x + 3, y + 57 + fontHeight / 2, 36, 5708544, base);
                Painter.drawText((byte) 4, "+" + game.equips[equipBuffer[equip][2]].dodge, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, base);
                Painter.drawText((byte) 4, "+" + game.equips[equipBuffer[equip][2]].crit, x + 11 + 30, y + 57 + fontHeight / 2, 36, 5708544, base);
            }
            Painter.drawText((byte) 4, "等级", x + 23 + 60, y + 36 + fontHeight / 2, 36, 5708544, base);
            Painter.drawText((byte) 4, ": " + game.equips[equipBuffer[equip][2]].level, x + 6 + 55 + 60, y + 36 + fontHeight / 2, 36, 5708544, base);
        }

    }

    public void drawCornerFrame(int x, int y, int width, int height, int base, boolean anim) {
        // Frame column sequence for the animation; with anim off every corner stays on column 1.
        byte[] bytes = {0, 0, 1, 1, 2, 2, 1, 1};
        if (!anim) {
            bytes = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};
        }
        int w = 8;
        int L = 8;
        // Each 8x8 corner starts 2 pixels outside the box, and the transform byte 0 to 3 orients
        // the same source tile for each corner; for example animTick 5 gives bytes[5] = 2, source
        // x 16.
        Painter.drawRegion(228, x - 2, y - 2, bytes[animTick % bytes.length] * L, 0, L, w, 20, (byte) 0, base);//左上
        Painter.drawRegion(228, x + width - 6, y - 2, bytes[animTick % bytes.length] * L, 0, L, w, 20, (byte) 1, base);//右上
        Painter.drawRegion(228, x - 2, y + height - 6, bytes[animTick % bytes.length] * L, 0, L, w, 20, (byte) 2, base);//左下
        Painter.drawRegion(228, x + width - 6, y + height - 6, bytes[animTick % bytes.length] * L, 0, L, w, 20, (byte) 3, base);//右下
    }

    /**
     * Three nested 30x18 rectangles, each inset by one pixel, give a two-tone bevel.
     */
    private void drawFrame(int x, int y, int base) {
        int width = 30;
        int height = 18;
        Painter.drawRect((byte) 1, x, y, width, height, true, 20, 0, base);
        Painter.drawRect((byte) 1, x + 1, y + 1, width - 2, height - 2, true, 20, 6886913, base);
        Painter.drawRect((byte) 1, x + 2, y + 2, width - 4, height - 4, true, 20, 2581348, base);
    }

    /**
     * Stacks count frames 18 pixels apart, labels them from image 229 and highlights row cooldown.
     */
    private void drawSlotStack(int x, int y, int count, int base) {
        for (int i = 0; i < count; i++) {
            drawFrame(x, y + i * 18, base);
        }
        // Labels are drawn at base + 1 so they appear above the frames; the first always uses
        // source row 0.
        Painter.drawRegion(229, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, base + 1);
        // With two slots the second label is source row 22, skipping row 11, which only a
        // three-slot stack uses.
        if (count == 2) {
            Painter.drawRegion(229, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, base + 1);
        } else if (count == 3) {
            Painter.drawRegion(229, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, base + 1);
            Painter.drawRegion(229, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, base + 1);
        }
        Painter.drawRect((byte) 1, x + 2, y + cooldown * 18 + 2, 26, 14, true, 20, 6886913, base);
    }

    void drawSlotPanel(int x, int y) {
        int base = 10;
        int shopW = 92;
        int shopH = 78;
        int count = 3;
        // State 83 shows two slots; every other state shows three.
        if (state == 83) {
            count = 2;
        }
        hpValue = (byte) (count - 1);
        drawSlotStack(x + shopW + 140, y + shopH + 15, count, base);
    }

    /**
     * Draws the action slots for the bag item at cursor, whose slot count depends on that item.
     */
    void drawBagPanel(int x, int y) {
        if (GameData.bagItems.size() == 0) return;
        byte[] diamondTempTwo = {};
        // The initial empty array is replaced here; cursor must be a valid index into bagItems.
        diamondTempTwo = (byte[]) GameData.bagItems.elementAt(cursor);
        byte temp = diamondTempTwo[0];
        byte tempQ = diamondTempTwo[1];
        byte index = diamondTempTwo[2];
        if (temp == 0) {
            setState(idleState);
            return;
        }
        int base = 10;
        int shopW = 92;
        int shopH = 78;
        int count = 2;
        count = slotCountFor(tempQ, index);
        hpValue = (byte) (count - 1);
        drawSlotStack(x + shopW + 140, y + shopH + 15, count, base);
    }

    int slotCountFor(byte quality, byte index) {
        // Items with actionType 1 or 3 get three slots, all others two.
        return (game.items[index].actionType == 1) || (game.items[index].actionType == 3) ? 3 : 2;
    }

    /**
     * Reads the slot row at cursor; equipment (type 1) whose discardable flag is false is refused,
     * anything else is passed to game.discard on the bag list.
     */
    void discardItem() {
        byte pack = GameData.slots[cursor][0];
        byte packType = GameData.slots[cursor][1];
        byte itemId = GameData.slots[cursor][2];
        if (packType == 1 && !game.equips[itemId].discardable) {
            setMenuItems(new String[]{"不可丢弃"});
        } else {
            game.discard(cursor, GameData.bagItems);
        }
        // State 26 follows whether the discard happened or was refused.
        setState((byte) 26);
    }

    private void drawDiscardDialog(int x, int y, int base) {
        int shopW = 130;
        int shopH = 148;
        drawNinePatch((short) 216, panelRects, x + shopW, y + shopH, 100, 64, 15062383, base, false);
        byte[] q = (byte[]) GameData.bagItems.elementAt(cursor);
        byte count = q[0];
        byte type = q[1];
        byte index = q[2];
        // Confirmation text shows the item name followed by "X" and the stack count.
        String pack = game.items[index].name + "X" + count;
        Painter.drawText((byte) 4, "确定丢弃", x + shopW + 50, y + shopH + 12, 33, 0, base);
        Painter.drawText((byte) 4, pack, x + shopW + 50, y + shopH + 32, 33, 7679249, base);
        drawPagerArrows(x, y + shopH + 43, 10, 1, base);
    }

    /**
     * Draws the two option buttons and the animated frame around the selected one.
     */
    private void drawPagerArrows(int x, int y, int type, int mode, int base) {
        int off = (300 - type) / 2;
        drawCornerFrame((x + off + 2 + columnIndex * (type + 30)), (y + 2), 26, 14, base, true);
        Painter.drawRegion(229, x + off + 3, y + 3, 0, mode == 0 ? 33 : 0, 23, 11, 20, (byte) 0, base);
        Painter.drawRegion(229, x + off + 3 + (type + 30), y + 3, 0, mode == 0 ? 0 : 33, 23, 11, 20, (byte) 0, base);

    }


    /**
     * Puts the equipment at equipIndex into the hero's currentTab slot, after kind and level
     * checks.
     */
    private void equipItem(Hero lp) {
        byte im = slotTypes[this.currentTab];
        // A kind mismatch reports the weapon type the hero's role allows and goes to state 32
        // without changing gear.
        if (im != game.equips[animTable[equipIndex][2]].kind) {
            if (lp.role == 0) {
                setMenuItems(new String[]{"此角色只能装备剑"});
            } else if (lp.role == 1) {
                setMenuItems(new String[]{"此角色只能装备鞭"});
            } else if (lp.role == 2) {
                setMenuItems(new String[]{"此角色只能装备枪"});
            }
            setState((byte) 32);
            return;
        }
        if (game.equips[animTable[equipIndex][2]].level > lp.level) {
            setMenuItems(new String[]{"等级不够"});
        } else {
            // A gear count of 0 marks an empty slot, which is filled directly; otherwise the worn
            // piece is swapped back into the store.
            if (lp.gear[this.currentTab][0] == 0) {
                lp.gear[this.currentTab][0] = 1;
                lp.gear[this.currentTab][2] = animTable[equipIndex][2];
                lp.gear[this.currentTab][3] = animTable[equipIndex][3];
                // drawIntroCredits maps the visible row to the position passed to removeItem.
                this.game.removeItem(this.drawIntroCredits[equipIndex], 1, (byte) 25, true, game.equipStore);
            } else {
                byte t1 = animTable[equipIndex][2];
                byte t2 = animTable[equipIndex][3];
                this.game.removeItem(this.drawIntroCredits[equipIndex], 1, (byte) 25, true, game.equipStore);
                // The previously worn piece goes back as a row {gear count, 0, id, extra byte}.
                this.game.insertItem(new byte[]{lp.gear[this.currentTab][0], 0, lp.gear[this.currentTab][2], lp.gear[this.currentTab][3]}, game.equipStore);
                lp.gear[this.currentTab][2] = t1;
                lp.gear[this.currentTab][3] = t2;
            }

            // The list is rebuilt after the change, so the selection is reset to its first row.
            filterVisibleItems();
            equipIndex = 0;
            setState((byte) 25);
        }
        // Stats are recomputed on every path past the kind check, including when the level is too
        // low.
        lp.updateStats();
    }

    private void onItemAction() {
        byte[] itemTemp = (byte[]) GameData.bagItems.elementAt(cursor);
        // useType 0, 1 and 3 open the member selection with member 0 chosen and the confirm flag
        // cleared; 2 switches to state 11; any other value leaves the state unchanged.
        switch (this.game.items[itemTemp[2]].useType) {
            case 0:
            case 1:
            case 3:
            {
                setState((byte) 31);
                attackPower = 0;
                autoBattle = false;
                break;
            }
            case 2:
            {
                setState((byte) 11);
                break;
            }
        }
    }


    /**
     * Shows the party list for the bag item at cursor and, when confirmed, applies it to one
     * member (target 1) or the whole party (target 2).
     */
    private void drawUseDialog(int x, int y, int base) {
        byte[] itemTemp = (byte[]) GameData.bagItems.elementAt(cursor);
        byte useage = this.game.items[itemTemp[2]].target;
        drawMemberList(x, y, useage, base);
        if (autoBattle) {
            if (useage == 1) {
                // An item that restores HP is refused for a member at full HP even if it also
                // restores SP and SP is not full.
                if ((game.items[itemTemp[2]].hpFlat > 0 || game.items[itemTemp[2]].hpRate > 0) && game.heroes[game.party[attackPower]].hp == game.heroes[game.party[attackPower]].maxHp) {
                    autoBattle = false;
                    setMenuItems(new String[]{"气血已满"});
                    return;
                }
                if ((game.items[itemTemp[2]].spFlat > 0 || game.items[itemTemp[2]].spRate > 0) && game.heroes[game.party[attackPower]].sp == game.heroes[game.party[attackPower]].maxSp) {
                    autoBattle = false;
                    setMenuItems(new String[]{"灵力已满"});
                    return;
                }
                applyEffect(game.heroes[game.party[attackPower]], game.items[itemTemp[2]]);
            } else if (useage == 2) {//对队伍使用
                // Whole-party use is refused only when every member is full for the stat the item
                // restores; for example with three members, two at full HP still allow use.
                byte isHpFull = 0;
                byte isSpFull = 0;
                for (int i = 0; i < game.party.length; i++) {
                    if (!(game.items[itemTemp[2]].hpFlat > 0 || game.items[itemTemp[2]].hpRate > 0) || game.heroes[game.party[i]].hp != game.heroes[game.party[i]].maxHp) {
                    } else {
                        isHpFull++;
                    }
                }
                for (int i = 0; i < game.party.length; i++) {
                    if (!(game.items[itemTemp[2]].spFlat > 0 || game.items[itemTemp[2]].spRate > 0) || game.heroes[game.party[i]].sp != game.heroes[game.party[i]].maxSp) {
                    } else {
                        isSpFull++;
                    }
                }
                if (isHpFull == game.party.length) {
                    setMenuItems(new String[]{"气血已满"});
                    autoBattle = false;
                    return;
                }
                if (isSpFull == game.party.length) {
                    setMenuItems(new String[]{"灵力已满"});
                    autoBattle = false;
                    return;
                }

                for (int i = 0; i < game.party.length; i++) {
                    applyEffect(game.heroes[game.party[i]], game.items[itemTemp[2]]);
                }
            }
            // One unit is removed from the bag row at cursor only after the effect has been
            // applied, with 26 passed as the state argument.
            game.removeItem(cursor, 1, (byte) 26, true, game.bagItems);
            return;
        }
    }

    private void drawMemberList(int x, int y, int mode, int base) {
        int off = 125 - 10;
        // Rows are 40 pixels tall and centred in 360 pixels; for example three members start at
        // (360 - 120) / 2 = 120.
        int init_resume = (360 - game.party.length * 40) / 2;
        for (int i = 0; i < game.party.length; i++) {
            drawNinePatch((short) 216, panelRects, x + off, y + init_resume + i * 40, 130, 40, 15062383, base, false);
            // The hero's role selects a 13-pixel strip of image 227 for the name label.
            Painter.drawRegion(227, x + off + 7, y + init_resume + 6 + i * 40, 0, game.heroes[game.party[i]].role * 13, 37, 13, 20, (byte) 0, base);
            Painter.drawRegion(227, x + off + 4, y + init_resume + 22 + i * 40, 0, 39, 37, 13, 20, (byte) 0, base);
            Painter.drawNumber(game.heroes[game.party[i]].level, 232, 0, x + off + 39, y + init_resume + 34 + i * 40, 8, 10, 1, 1, base);
            Painter.drawRegion(230, x + off + 49, y + init_resume + 4 + i * 40, 14, 0, 14, 12, 20, (byte) 0, base);
            Painter.drawRegion(230, x + off + 49, y + init_resume + 15 + i * 40, 28, 0, 14, 12, 20, (byte) 0, base);
            Painter.drawRegion(230, x + off + 49, y + init_resume + 26 + i * 40, 42, 0, 14, 12, 20, (byte) 0, base);
            // The three bars show HP, SP and energy against their maxima, with styles 2, 1 and 3.
            drawProgressBar(x + off + 62, y + init_resume + 4 + i * 40, 2, game.heroes[game.party[i]].hp, game.heroes[game.party[i]].maxHp, base);
            drawProgressBar(x + off + 62, y + init_resume + 15 + i * 40, 1, game.heroes[game.party[i]].sp, game.heroes[game.party[i]].maxSp, base);
            drawProgressBar(x + off + 62, y + init_resume + 26 + i * 40, 3, game.heroes[game.party[i]].energy, game.heroes[game.party[i]].maxEnergy, base);
        }
        // Mode 1 outlines only the member at attackPower; mode 2 outlines every member for
        // party-wide items.
        if (mode == 1) {
            drawCornerFrame((x + off), (y + init_resume + attackPower * 40), 130, 40, base, true);
        } else if (mode == 2) {
            for (int i = 0; i < game.party.length; i++) {
                drawCornerFrame((x + off), (y + init_resume + i * 40), 130, 40, base, true);
            }
        }
        if (!autoBattle || mode == 1) {
            return;
        }
        if (mode == 2) {
            for (int i = 0; i < game.party.length; i++) {
            }
            return;
        }
    }

    
    
}
