/*
 * Draws and runs the inventory and party screens: item detail panels, stacked action menus,
 * discard and use confirmations, equipment swaps and a per-member stat page, all through
 * SpriteDrawer calls that take a clip layer argument. The static fields (screenState, backState,
 * tickCount and the shared GameWorld in game) hold state shared across the program. Instance
 * fields such as selectedIndex, actionCursor, confirmChoice, menuPos and confirmPending keep the
 * menu position from one frame to the next. Draw methods read those cursors every frame, while
 * action methods such as useSelected, applyAll and equipItem change game data and then switch
 * scene through setScene or setMenuItems.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {

    /**
     * Read once when the class is initialised. Text rows add fontHeight / 2 to their y so the
     * string sits centred on the intended line.
     */
    public static int fontHeight = GameCanvas.smallFont.getHeight();
    protected static final byte PADDING = 5;
    protected static final byte BUTTON_SIZE = 14;
    /**
     * drawCountPanel compares this with 0x53 to choose a two-row menu instead of three.
     */
    static byte screenState = -2;

    /**
     * Scene that drawSelectedPanel returns to when the selected entry's amount has dropped to
     * zero.
     */
    static byte backState = -2;

    /**
     * Frame counter behind every animation here: drawCornerFrame steps through eight frames and
     * drawDetail steps through three.
     */
    static int tickCount = 0;

    static GameWorld game;
    /**
     * Selects both the required kind in equipSlots and the row of member.equipped that equipItem
     * writes.
     */
    byte activeTab = 0;

    byte cursorRow;
    byte[][] entryTable;
    /**
     * Parallel to equipTable: for the chosen row, equipItem passes this value to consumeAt as the
     * list position.
     */
    byte[] buffersA;
    /**
     * equipItem reads column 2 of a row as the equipment id and copies column 3 into the member's
     * equipped record.
     */
    byte[][] equipTable;
    /**
     * One entry per tab, holding the weaponKind a piece must have before equipItem accepts it.
     */
    byte[] equipSlots = new byte[3];

    byte selectedIndex;

    /**
     * Scales the amount shown by drawEntryStats: maxStack * percentBase / 100, so 100 leaves it
     * unchanged and 150 turns 40 into 60.
     */
    static int percentBase = 100;
    byte listOffset;

    /**
     * Row highlighted by drawRows. actionCount holds the highest valid index, which is rows - 1.
     */
    byte actionCursor;

    byte actionCount;
    /**
     * Either 0 or 1; drawEquipSlot moves the cursor frame right by w + 30 pixels for 1.
     */
    byte confirmChoice;
    byte menuPos;
    /**
     * applyAll acts only while this is true. applyEffect clears it, and so does each "already
     * full" refusal, so one confirmation applies at most once.
     */
    boolean confirmPending;

    static byte cellSize = 15;

    /**
     * Three 16x16 source rectangles side by side in the sheet, handed to drawFrame for the framed
     * boxes.
     */
    static byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};

    int scrollOffset;
    byte buyCount;

    void drawEntryStats(int x, int y, byte[][] entries, int index, int clip) {

        // A zero amount marks an empty slot, and then nothing is drawn.
        if (entries[index][0] == 0) return;

        short amount = 0;
        String label = "";

        if (entries[0][1] == 0x01) {

            // Worked example: with maxStack 12 and percentBase 100 this gives 12. The short cast
            // truncates anything larger than a short.
            amount = (short) (game.items[entries[index][2]].maxStack * percentBase / 100);
            label = game.items[entries[index][2]].title;
            for (int i = 0; i < splitText(game.items[entries[index][2]].text, 8).length; i++)
                SpriteDrawer.drawStringAt((byte) 4, splitText(game.items[entries[index][2]].text, 8)[i], x + 2, y + 31 + fontHeight / 2 + i * 20, 36, 0, clip);

        } else if (entries[0][1] == 0x00) {

            amount = (short) (game.items[entries[index][2]].maxStack * percentBase / 100);

            label = game.items[entries[index][2]].title;
            for (int i = 0; i < splitText(game.items[entries[index][2]].text, 12).length; i++)
                SpriteDrawer.drawStringAt((byte) 4, splitText(game.items[entries[index][2]].text, 12)[i], x, y + 31 + fontHeight / 2 + i * 20, 36, 0, clip);

        }

        // The icon, the amount digits and the title are drawn for both kinds, after the
        // description.
        SpriteDrawer.drawSprite(151, x + 110 - 20, y + 16, 36, (byte) 0, clip);
        SpriteDrawer.drawDigits(amount, 235, 0, x + 124 - 20, y + 16, 6, 7, 1, 3, clip);
        SpriteDrawer.drawStringAt((byte) 4, label, x + 3, y + 11 + fontHeight / 2, 36, 0, clip);

        // For kind 1 the weaponKind picks the stat lines: below 4 shows the attack bonus, 4 and 5
        // show defence, 6 shows hitValue and dodgeValue on two lines, and any other value shows
        // neither.
        if (entries[0][1] == 0x01) {
            if (game.equipments[entries[index][2]].weaponKind < 4) {
                SpriteDrawer.drawStringAt((byte) 4, "攻击", x + 3, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.drawStringAt((byte) 4, "+" + game.equipments[entries[index][2]].atkValue, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, clip);

            } else if (game.equipments[entries[index][2]].weaponKind < 6) {

                SpriteDrawer.drawStringAt((byte) 4, "防御", x + 3, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.drawStringAt((byte) 4, "+" + game.equipments[entries[index][2]].defValue, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, clip);

            } else if (game.equipments[entries[index][2]].weaponKind == 6) {

                SpriteDrawer.drawStringAt((byte) 4, "躲避", x + 3, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.drawStringAt((byte) 4, "暴击", x + 3, y + 57 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.drawStringAt((byte) 4, "+" + game.equipments[entries[index][2]].hitValue, x + 11 + 30, y + 36 + fontHeight / 2, 36, 5708544, clip);
                SpriteDrawer.drawStringAt((byte) 4, "+" + game.equipments[entries[index][2]].dodgeValue, x + 11 + 30, y + 57 + fontHeight / 2, 36, 5708544, clip);

            }
            // The required level is drawn for every kind-1 piece, whatever its weaponKind.
            SpriteDrawer.drawStringAt((byte) 4, "等级", x + 23 + 60, y + 36 + fontHeight / 2, 36, 5708544, clip);
            SpriteDrawer.drawStringAt((byte) 4, ": " + game.equipments[entries[index][2]].reqLevel, x + 6 + 55 + 60, y + 36 + fontHeight / 2, 36, 5708544, clip);
        }
    }

    // Draws the four animated (or static) corner pieces around a rectangle.
    public void drawCornerFrame(int x, int y, int w, int h, int clip, boolean animate) {
        // A ping-pong cycle in which each of frames 0, 1, 2 lasts two ticks. At tickCount 5 the
        // index is 5, giving frame 2 and a source x of 16.
        final byte[] FRAMES = {0, 0, 1, 1, 2, 2, 1, 1};
        byte[] frames = FRAMES;
        final byte CORNER_SIZE = 8;
        final byte cornerWidth = 8;
        final byte cornerHeight = 6;
        final byte rot0 = 0;
        final byte rot1 = 1;
        final byte rot2 = 2;
        final byte rot3 = 3;
        final short resId = 230;
        // Without animation the middle frame is held on every tick.
        if (!animate) frames = new byte[]{1, 1, 1, 1, 1, 1, 1, 1};

        // Four corners use rotations 0 to 3. Left and top pieces sit 2 px outside the rectangle,
        // and right and bottom pieces start at w - 6 and h - 6, so each 8 px piece overhangs by 2
        // px on every side.
        SpriteDrawer.drawSpriteFrame(resId, x - 2, y - 2, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot0, clip);
        SpriteDrawer.drawSpriteFrame(resId, x + w - cornerHeight, y - 2, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot1, clip);
        SpriteDrawer.drawSpriteFrame(resId, x - 2, y + h - cornerHeight, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot2, clip);
        SpriteDrawer.drawSpriteFrame(resId, x + w - cornerHeight, y + h - cornerHeight, frames[tickCount % frames.length] * CORNER_SIZE, 0, cornerWidth, cornerWidth, 20, rot3, clip);

    }

    /**
     * Three filled boxes, each inset by 1 px from the last, give a 30x18 button with two border
     * rings.
     */
    private void drawPanel(int x, int y, int clip) {
        SpriteDrawer.drawPanelBox((byte) 1, x, y, 30, 18, true, 20, 0, clip);
        SpriteDrawer.drawPanelBox((byte) 1, x + 1, y + 1, 28, 16, true, 20, 6886913, clip);
        SpriteDrawer.drawPanelBox((byte) 1, x + 2, y + 2, 26, 14, true, 20, 2581348, clip);
    }

    /**
     * Stacks rows 18 px apart. Row 0 always gets label strip y 0, and the last row always gets
     * strip y 22. A two-row menu therefore skips strip 11, and only a three-row menu shows it in
     * the middle.
     */
    private void drawRows(int x, int y, int rows, int clip) {

        for (int row = 0; row < rows; row++) drawPanel(x, y + row * 18, clip);
        SpriteDrawer.drawSpriteFrame(231, x + 15 - 11, y + 9 - 5, 0, 0, 23, 11, 20, (byte) 0, clip + 1);
        if (rows == 2) {
            SpriteDrawer.drawSpriteFrame(231, x + 15 - 11, y + 9 - 5 + 18, 0, 22, 23, 11, 20, (byte) 0, clip + 1);

        } else if (rows == 3) {
            SpriteDrawer.drawSpriteFrame(231, x + 15 - 11, y + 9 - 5 + 18, 0, 11, 23, 11, 20, (byte) 0, clip + 1);
            SpriteDrawer.drawSpriteFrame(231, x + 15 - 11, y + 9 - 5 + 36, 0, 22, 23, 11, 20, (byte) 0, clip + 1);
        }

        // highlight the row under the action cursor
        SpriteDrawer.drawPanelBox((byte) 1, x + 2, y + actionCursor * 18 + 2, 26, 14, true, 20, 6886913, clip);
    }

    void drawCountPanel(int x, int y) {
        int panelX = 72;
        int panelY = 18;
        int rows = 3;

        // Fewer rows here also means actionCount becomes 1, so the cursor cannot reach a row that
        // was never drawn.
        if (screenState == 0x53) {
            rows = 2;
        }
        actionCount = (byte) (rows - 1);
        drawRows(x + panelX + 130, y + panelY + 40, rows, 10);
    }

    void drawSelectedPanel(int x, int y) {
        // Nothing to show for an empty list, and elementAt below would fail.
        if (game.itemList.size() == 0) return;

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);
        int amount = entry[0];
        byte kind = entry[1];
        byte itemId = entry[2];
        // Once an entry has run out, the screen leaves for backState instead of drawing actions
        // for it.
        if (amount == 0) {

            setScene(backState);
            return;

        }

        int panelX = 72;
        int panelY = 18;
        // The row count comes from the item's useType, and actionCount is set from it so the
        // cursor bounds match the drawn menu.
        int count = slotCountFor(kind, itemId);

        actionCount = (byte) (count - 1);
        drawRows(x + panelX + 130, y + panelY + 40, count, 10);

    }

    int slotCountFor(byte kind, byte itemId) {

        // useType 1 or 3 gives three action rows and every other value gives two. The kind
        // argument does not affect the result.
        if (game.items[itemId].useType == 0x01 || game.items[itemId].useType == 0x03)
            return 3;
        return 2;

    }

    void discardItem() {

        byte currentAmount = game.bagSlots[selectedIndex][0];
        byte currentKind = game.bagSlots[selectedIndex][1];
        byte currentItemId = game.bagSlots[selectedIndex][2];

        // Kind 1 pieces whose equippable flag is false get a message instead of being removed.
        // Either way the scene then changes to 0x1A.
        if (currentKind == 1 && !game.equipments[currentItemId].equippable) {
            setMenuItems(new String[]{"不可丢弃"});
        } else game.removeAt(selectedIndex, game.itemList);
        setScene((byte) 0x1A);

    }

    private void drawDiscardConfirm(int x, int y, int clip) {

        final int panelX = 110;
        final int panelY = 88;

        // A 100x64 framed dialog at offset (110, 88).
        drawFrame((short) 218, frameRects, x + panelX, y + panelY, 100, 64, 15062383, clip, false);

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);

        int amount = entry[0];
        byte kind = entry[1];
        byte itemId = entry[2];

        // Builds "title", "X", amount; for an amount of 3 this ends in "X3".
        String content = new StringBuffer().append(game.items[itemId].title).append("X").append(amount).toString();

        SpriteDrawer.drawStringAt((byte) 0x04, "确定丢弃", x + panelX + 50, y + panelY + 12, 33, 0, clip);
        SpriteDrawer.drawStringAt((byte) 0x04, content, x + panelX + 50, y + panelY + 32, 33, 7679249, clip);

        // Width 10 centres the button pair: offsetX = (260 - 10) / 2 = 125, and the second button
        // sits 40 px further right.
        drawEquipSlot(x, y + panelY + 43, 10, 1, clip);

    }

    // Two side-by-side buttons with the cursor frame on the chosen one.
    private void drawEquipSlot(int x, int y, int w, int mode, int clip) {
        // The centring assumes a 260 px span. Mode 0 shows strip 33 on the left and strip 0 on the
        // right, and mode 1 swaps them.
        final int offsetX = (260 - w) / 2;

        drawCornerFrame(x + offsetX + 2 + confirmChoice * (w + 30), y + 2, 26, 14, clip, true);
        SpriteDrawer.drawSpriteFrame(231, x + offsetX + 3, y + 3, 0, mode == 0 ? 33 : 0, 23, 11, 20, (byte) 0, clip);

        SpriteDrawer.drawSpriteFrame(231, x + offsetX + 3 + (w + 30), y + 3, 0, mode == 0 ? 0 : 33, 23, 11, 20, (byte) 0, clip);

    }

    private void equipItem(ShopItem member) {

        byte slotKind = equipSlots[activeTab];

        // The piece must match the kind this tab requires. On a mismatch the message depends on
        // member.classType, and the method returns before refreshStats.
        if (slotKind != game.equipments[equipTable[cursorRow][2]].weaponKind) {
            if (member.classType == 0x00) setMenuItems(new String[]{"此角色只能装备剑"});
            else if (member.classType == 0x01) setMenuItems(new String[]{"此角色只能装备鞭"});
            else if (member.classType == 0x02) setMenuItems(new String[]{"此角色只能装备枪"});
            setScene((byte) 0x20);
            return;
        }
        // The piece's reqLevel must not exceed member.level. Otherwise only a message is shown.
        if (game.equipments[equipTable[cursorRow][2]].reqLevel <= member.level) {

            // An amount of 0 in the member's record means the slot is empty. The record is filled
            // from the list row and that row is consumed.
            if (member.equipped[activeTab][0] == 0) {

                member.equipped[activeTab][0] = 1;
                member.equipped[activeTab][2] = equipTable[cursorRow][2];
                member.equipped[activeTab][3] = equipTable[cursorRow][3];

                game.consumeAt(buffersA[cursorRow], 1, (byte) 25, true, game.potionList);

            } else {

                // oldItem and oldSlot actually hold the incoming piece from the list row. They are
                // read before consumeAt so the values survive any change it makes to the list.
                byte oldItem = equipTable[cursorRow][2];
                byte oldSlot = equipTable[cursorRow][3];
                game.consumeAt(buffersA[cursorRow], 1, (byte) 25, true, game.potionList);

                // put the previously equipped piece back into the list
                byte[] returnValue = {member.equipped[activeTab][0], 0, member.equipped[activeTab][2], member.equipped[activeTab][3]};

                game.addIfPositive(returnValue, game.potionList);

                member.equipped[activeTab][2] = oldItem;
                member.equipped[activeTab][3] = oldSlot;

            }

            // The list has just changed, so it is filtered again and the cursor goes back to row 0
            // to stay in range.
            filterSlotsByTab();
            cursorRow = 0;
            setScene((byte) 25);

        } else {
            setMenuItems(new String[]{"等级不够"});
        }
        // Runs after a successful equip and also after the level refusal.
        member.refreshStats();
    }

    private void useSelected() {

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);

        // stat1 values 0, 1 and 3 open target selection on scene 31, starting at the first member
        // with no pending confirmation. Value 2 goes to scene 11, and any other value does
        // nothing.
        switch (game.items[entry[2]].stat1) {
            case 0:
            case 1:
            case 3:
                setScene((byte) 31);
                menuPos = 0;
                confirmPending = false;
                break;

            case 2:
                setScene((byte) 11);

                break;

            default:
                break;
        }

    }

    private void applyAll(int x, int y, int clip) {

        byte[] entry = (byte[]) game.itemList.elementAt(selectedIndex);

        byte action = game.items[entry[2]].targetMode;
        // The party list is drawn on every call. The effect is applied only on the frame that
        // confirmPending is set.
        drawPartyList(x, y, action, clip);

        if (confirmPending) {

            if (action == 1) {

                // price or grade above zero marks the item as restoring HP, the same fields
                // applyEffect passes to percentOf for hp. Using it on a member already at full HP
                // is refused.
                if ((game.items[entry[2]].price > 0 || game.items[entry[2]].grade > 0)
                        && game.players[game.partyIds[menuPos]].hp == game.players[game.partyIds[menuPos]].maxHp) {
                    confirmPending = false;
                    setMenuItems(new String[]{"气血已满"});
                    return;

                }
                if ((game.items[entry[2]].weight > 0 || game.items[entry[2]].level > 0)
                        && game.players[game.partyIds[menuPos]].mp == game.players[game.partyIds[menuPos]].maxMp) {
                    confirmPending = false;
                    setMenuItems(new String[]{"灵力已满"});

                    return;
                }

                applyEffect(game.players[game.partyIds[menuPos]], game.items[entry[2]]);

            } else if (action == 2) {

                // In whole-party mode the use is refused only when every member is full. For
                // example, with three members and two at full HP the item still applies to all
                // three.
                byte hpFullCount = 0;
                byte mpFullCount = 0;
                for (int i = 0; i < game.partyIds.length; i++) {

                    if ((game.items[entry[2]].price > 0 || game.items[entry[2]].grade > 0)
                            && game.players[game.partyIds[i]].hp == game.players[game.partyIds[i]].maxHp) {
                        hpFullCount++;
                    }
                }

                for (int i = 0; i < game.partyIds.length; i++) {

                    if ((game.items[entry[2]].weight > 0 || game.items[entry[2]].level > 0)
                            && game.players[game.partyIds[i]].mp == game.players[game.partyIds[i]].maxMp) {
                        mpFullCount++;
                    }
                }

                if (hpFullCount == game.partyIds.length) {

                    setMenuItems(new String[]{"气血已满"});
                    confirmPending = false;

                    return;
                }

                if (mpFullCount == game.partyIds.length) {

                    setMenuItems(new String[]{"灵力已满"});
                    confirmPending = false;

                    return;
                }

                for (int i = 0; i < game.partyIds.length; i++) {

                    applyEffect(game.players[game.partyIds[i]], game.items[entry[2]]);
                }
            }
            // Both refusal paths return before reaching this, so the item is consumed only after
            // its effect has been applied.
            game.consumeAt(selectedIndex, 1, (byte) 26, true, game.itemList);

        }

    }

    private void drawPartyList(int x, int y, int mode, int clip) {

        int panelX = 95;
        // Centres rows 40 px tall in a 240 px height: three members give (240 - 120) / 2 = 60.
        int panelY = (240 - game.partyIds.length * 40) / 2;

        for (int i = 0; i < game.partyIds.length; i++) {
            drawFrame((short) 218, frameRects, x + panelX, y + panelY + i * 40, 130, 40, 15062383, clip, false);

            // The portrait strip is picked by classType, 13 px per class.
            SpriteDrawer.drawSpriteFrame(229, x + panelX + 7, y + panelY + 6 + i * 40, 0, game.players[game.partyIds[i]].classType * 13, 37, 13, 20, (byte) 0, clip);
            SpriteDrawer.drawSpriteFrame(229, x + panelX + 4, y + panelY + 22 + i * 40, 0, 39, 37, 13, 20, (byte) 0, clip);

            SpriteDrawer.drawDigits(game.players[game.partyIds[i]].level, 234, 0, x + panelX + 39, y + panelY + 34 + i * 40, 8, 10, 1, 1, clip);

            SpriteDrawer.drawSpriteFrame(232, x + panelX + 49, y + panelY + 4 + i * 40, 14, 0, 14, 12, 20, (byte) 0, clip);
            SpriteDrawer.drawSpriteFrame(232, x + panelX + 49, y + panelY + 15 + i * 40, 28, 0, 14, 12, 20, (byte) 0, clip);
            SpriteDrawer.drawSpriteFrame(232, x + panelX + 49, y + panelY + 26 + i * 40, 42, 0, 14, 12, 20, (byte) 0, clip);

            // Bars for hp, mp and exp, each drawn against its own maximum and told apart by styles
            // 2, 1 and 3.
            drawProgressBar(x + panelX + 62, y + panelY + 4 + i * 40, 2, game.players[game.partyIds[i]].hp, game.players[game.partyIds[i]].maxHp, clip);
            drawProgressBar(x + panelX + 62, y + panelY + 15 + i * 40, 1, game.players[game.partyIds[i]].mp, game.players[game.partyIds[i]].maxMp, clip);
            drawProgressBar(x + panelX + 62, y + panelY + 26 + i * 40, 3, game.players[game.partyIds[i]].exp, game.players[game.partyIds[i]].maxExp, clip);

        }
        // Mode 1 frames only the member at menuPos, and mode 2 frames every member because the
        // item affects all of them.
        if (mode == 1) {

            drawCornerFrame(x + panelX, y + panelY + menuPos * 40, 130, 40, clip, true);

        } else if (mode == 2) {
            for (int i = 0; i < game.partyIds.length; i++) {
                drawCornerFrame(x + panelX, y + panelY + i * 40, 130, 40, clip, true);
            }
        }
        if (confirmPending && mode != 1 && mode == 2) {
            for (int i = 0; i < game.partyIds.length; i++) {
            }
            return;
        }
    }

    public void applyEffect(ShopItem unit, ItemData item) {

        // Case 0 restores hp, mp and morale through percentOf and then applies the skill given by
        // sellPrice. Case 1 uses price as a skill index and reports the skill's name. Case 3
        // raises the maximum values.
        switch (item.stat1) {
            case 0: {
                unit.hp += game.percentOf(item.grade, unit.maxHp, item.price);
                unit.mp += game.percentOf(item.level, unit.maxMp, item.weight);
                unit.morale += game.percentOf(item.hpBonus, 100, item.rarity);
                game.applySkillEffect(item.sellPrice, unit);
                break;
            }

            case 1: {
                game.addStatusEffect(unit, item.price);
                setMenuItems(new String[]{unit.name + "学会" + game.skills[item.price].skillName});
                break;
            }
            case 3: {
                unit.maxHp += item.atkBonus;
                unit.maxMp += item.defBonus;
                unit.attack += item.speedBonus;
                unit.defense += item.slot;
                // Permanent boosts are capped at 9999 for the maxima and 999 for attack and
                // defence.
                if (unit.maxHp > 9999) unit.maxHp = 9999;
                if (unit.maxMp > 9999) unit.maxMp = 9999;
                if (unit.attack > 999) unit.attack = 999;
                if (unit.defense > 999) unit.defense = 999;

                break;

            }
            default:
                break;
        }

        // These clamps run for every case, so hp and mp never end above their maxima and morale
        // never exceeds 100.
        unit.hp = Math.min(unit.hp, unit.maxHp);
        unit.mp = Math.min(unit.mp, unit.maxMp);
        unit.morale = (byte) Math.min(unit.morale, 100);
        confirmPending = false;

    }

    void drawDetail(ShopItem unit, int x, int y, int clip) {

        int panelX = 72;
        int panelY = 16;

        game.banner(0, 0);
        // Layers go up from clip: the background at clip + 1, the unit row at clip + 2 and the
        // item list at clip + 5.
        SpriteDrawer.drawSprite(208, x + panelX, y + panelY, 20, (byte) 0, clip + 1);
        drawUnitRow(x + panelX + 53, y + panelY + 3, unit, true, clip + 2);

        drawItemList(unit, x + panelX, y + panelY, clip + 5, false);

        // Arrows appear only on the side where another member exists: right when phase is below
        // the last index, left when phase is above 0. Their frame cycles 0, 11, 22 and changes
        // every two ticks.
        if (game.phase < game.partyIds.length - 1)
            SpriteDrawer.drawSpriteFrame(143, x + panelX + 320 - 16, y + panelY + 60, (11 * (tickCount / 2 % 3)), 0, 11, 11, 20, (byte) 1, clip + 1);
        if (game.phase > 0)
            SpriteDrawer.drawSpriteFrame(143, x + panelX + 5, y + panelY + 60, (11 * (tickCount / 2 % 3)), 0, 11, 11, 20, (byte) 0, clip + 1);

        SpriteDrawer.drawSpriteFrame(98, x + panelX + 50 - 30, y + panelY + 57, 0, 0, 25, 13, 20, (byte) 0, clip + 1);
        SpriteDrawer.drawSpriteFrame(98, x + panelX + 90, y + panelY + 57, 0, 13, 25, 13, 20, (byte) 0, clip + 1);

        SpriteDrawer.drawSpriteFrame(98, x + panelX + 50 - 30, y + panelY + 70, 0, 26, 25, 13, 20, (byte) 0, clip + 1);
        SpriteDrawer.drawSpriteFrame(98, x + panelX + 90, y + panelY + 70, 0, 39, 25, 13, 20, (byte) 0, clip + 1);

        // The four labels come from strips 0, 13, 26 and 39 of sprite 98, and these digits fill
        // the spaces next to them.
        SpriteDrawer.drawDigits(unit.attack, 237, 0, x + panelX + 112 - 40, y + panelY + 112 - 45, 6, 7, 0, 1, clip + 1);
        SpriteDrawer.drawDigits(unit.defense, 237, 0, x + panelX + 112 - 40, y + panelY + 129 - 48, 6, 7, 0, 1, clip + 1);

        SpriteDrawer.drawDigits(unit.agility, 237, 0, x + panelX + 190 - 50, y + panelY + 112 - 45, 6, 7, 0, 1, clip + 1);
        SpriteDrawer.drawDigits(unit.weaponKind, 237, 0, x + panelX + 190 - 50, y + panelY + 129 - 48, 6, 7, 0, 1, clip + 1);

        drawPageArrows(0, 1, true);

    }

}
