/*
 * Saves the game's state into per-slot records of the MIDP record store, reads it back, and draws
 * several screens: a purchase menu, a rotating item showcase, party and battle result panels, and
 * an intro. Saving is spread over repeated calls to saveSlot, each of which advances the step
 * counter equipTab. loadSlot can read either a slot's short header alone or the whole state. The
 * writer and the reader must handle the same fields in the same order and with the same widths, or
 * every later field shifts. Drawing goes through SpriteDrawer with Camera offsets, and the
 * counters frameCount, tickCount and idleTicks carry selection and animation state between frames.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Scene renderer, save manager and battle result screen.
 */
public final class GameCanvas extends Canvas {
    /**
     * Used as both the width and height of each button region in drawPurchaseDialog, and as the
     * source x offset of the second button.
     */
    protected static final byte BUTTON_SIZE = 14;
    /**
     * Vertical offset of the lower strip in drawOptionRow; with the extra 4 it lands 29 pixels
     * below the row's top.
     */
    protected static final byte HALF_ROW = 25;
    protected static final byte ROW_GAP = 35;

    // clip rects: {x, y, w, h}
    static byte[][] frameRects = {
        {0, 0, 16, 16},
        {16, 0, 16, 16},
        {32, 0, 16, 16}
    };

    /**
     * Public counter read by drawItemPage to make the arrows shake: a value whose remainder mod 4
     * is 2 or 3 moves each arrow one pixel outward.
     */
    public static int tickCount = 0;
    /**
     * Shared selection index: the highlighted row in drawPurchaseDialog and the shown entry of the
     * drawItemPage carousel, which also advances it.
     */
    static int frameCount = 0;

    /**
     * Cleared when a save fails.
     */
    boolean busy;
    String currentName;
    /**
     * Shared store for all save slots; slot n is kept in record n + 1, and both save and load
     * close the store when they finish.
     */
    static RecordStore recordStore;

    /**
     * Four header bytes per slot, written first in each record; loadSlot uses byte 1 to tell an
     * empty slot from a used one.
     */
    static byte[][] imageBuffers = new byte[slotCount][4];
    /**
     * Parallel to itemFlags: the loader sizes both from one stored count, so they must have equal
     * length when saved.
     */
    static byte[][] itemIds2 = new byte[slotCount][];
    static byte[][] itemFlags = new byte[slotCount][];

    Calendar calendar;
    /**
     * Step counter that saveSlot advances by one on each call; only its values 2, 3, 4 and 8
     * trigger work.
     */
    byte equipTab;
    /**
     * Number of rows drawn by drawPurchaseDialog; it may be smaller than the number of labels
     * there, which hides the later ones.
     */
    static byte menuCount = 2;
    /**
     * One value per purchase row, passed to PayPoint.hasSent; it needs at least menuCount entries.
     */
    int[] itemCounts;

    static GameWorld game;
    static PayPoint engine;

    /**
     * Each call runs the step for the current equipTab value and then moves to the next step: 2
     * records the NPC position and time, 3 opens the store, 4 writes the record. Value 8 returns
     * true without advancing, so later calls keep reporting completion until equipTab is reset
     * elsewhere. If the write fails, the counter goes back to 0 and an error menu is shown.
     */
    public boolean saveSlot(int slot) {
        boolean needsTick;
        calendar = Calendar.getInstance();

        switch (equipTab) {
            case 2: // record NPC position
                // The current NPC's tile, foot position, direction and visibility are recorded
                // before writing, so that the placeX/placeY/placeDir fields written in step 4 are
                // up to date.
                game.recordPosition(
                    GameWorld.npcs[GameWorld.currentNpcIndex].getTileX(),
                    GameWorld.npcs[GameWorld.currentNpcIndex].getFootY(),
                    GameWorld.npcs[GameWorld.currentNpcIndex].dir,
                    GameWorld.npcs[GameWorld.currentNpcIndex].visible);
                recordTime(slot);
                break;
            case 3:
                openRecords();
                break;
            case 4: // write to RecordStore
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    // Record layout begins with the slot header: the image bytes, then a one-byte
                    // count followed by that many itemIds2 bytes and the same number of itemFlags
                    // bytes. loadSlot can stop reading after this part.
                    for (int i = 0; i < imageBuffers[slot].length; i++) {
                        dos.writeByte(imageBuffers[slot][i]);
                    }
                    dos.writeByte(itemIds2[slot].length);

                    for (int i = 0; i < itemIds2[slot].length; i++) {
                        dos.writeByte(itemIds2[slot][i]);
                    }
                    for (int i = 0; i < itemFlags[slot].length; i++) {
                        dos.writeByte(itemFlags[slot][i]);
                    }
                    // write keeps only the low eight bits, and the loader reads it back with
                    // read(), which returns 0 to 255, so only values in that range round-trip.
                    dos.write(PayPoint.bonusPoints);

                    // Exactly 300 script flags, matching the fixed array the loader allocates.
                    for (int i = 0; i < 300; i++) {
                        dos.writeByte(ScriptLoader.scriptFlags[i]);
                    }

                    dos.writeShort(game.placeX);
                    dos.writeShort(game.placeY);
                    dos.writeShort(game.placeDir);
                    dos.writeBoolean(game.placementEnabled);
                    dos.writeByte(GameWorld.currentNpcIndex);
                    dos.writeByte(game.musicId);

                    // prepared items A
                    if (game.gainedA != null) {
                        // Counts are single bytes read back as signed values, so a list is
                        // restored only if it has 1 to 127 entries; a null list is written as
                        // count 0.
                        dos.writeByte(game.gainedA.length);
                        if (game.gainedA.length > 0) {
                            for (int i = 0; i < game.gainedA.length; i++) {
                                dos.writeByte(game.gainedA[i]);
                            }
                        }
                    } else {
                        dos.writeByte(0);
                    }

                    // prepared items B
                    if (game.gainedB != null) {
                        dos.writeByte(game.gainedB.length);
                        if (game.gainedB.length > 0) {
                            for (int i = 0; i < game.gainedB.length; i++) {
                                dos.writeByte(game.gainedB[i]);
                            }
                        }
                    } else {
                        dos.writeByte(0);
                    }

                    dos.writeInt(game.gold);

                    // A null result means the vector is empty, so only the count 0 is written.
                    // Each row's actual length is written, but the loader reads potion rows as 4
                    // bytes and item and equipment rows as 3, so rows must have those lengths.
                    byte[][] potions = vectorToRows(game.potionList);
                    if (potions != null) {
                        dos.writeShort(potions.length);
                        for (int i = 0; i < potions.length; i++) {
                            for (int j = 0; j < potions[i].length; j++) {
                                dos.writeByte(potions[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }

                    byte[][] items = vectorToRows(game.itemList);
                    if (items != null) {
                        dos.writeShort(items.length);
                        for (int i = 0; i < items.length; i++) {
                            for (int j = 0; j < items[i].length; j++) {
                                dos.writeByte(items[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }

                    byte[][] equips = vectorToRows(game.equipList);
                    if (equips != null) {
                        dos.writeShort(equips.length);
                        for (int i = 0; i < equips.length; i++) {
                            for (int j = 0; j < equips[i].length; j++) {
                                dos.writeByte(equips[i][j]);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }

                    // camera
                    dos.writeInt(Camera.scrollX);
                    dos.writeInt(Camera.scrollY);
                    dos.writeInt(Camera.scrollSpeed);

                    // party
                    dos.writeByte(GameWorld.partyIds.length);
                    for (int i = 0; i < GameWorld.partyIds.length; i++) {
                        dos.writeByte(GameWorld.partyIds[i]);
                    }

                    // Always writes exactly three players, each as level byte, three shorts, every
                    // equipSlots byte, then a skill count and the skill ids.
                    for (int i = 0; i < 3; i++) {
                        dos.writeByte(GameWorld.players[i].level);
                        dos.writeShort(GameWorld.players[i].hp);
                        dos.writeShort(GameWorld.players[i].mp);
                        dos.writeShort(GameWorld.players[i].exp);
                        for (int j = 0; j < GameWorld.players[i].equipSlots.length; j++) {
                            for (int k = 0; k < GameWorld.players[i].equipSlots[j].length; k++) {
                                dos.writeByte(GameWorld.players[i].equipSlots[j][k]);
                            }
                        }

                        dos.writeByte(
                            GameWorld.players[i].skillIds == null
                                ? 0
                                : GameWorld.players[i].skillIds.length);
                        if (GameWorld.players[i].skillIds != null) {
                            for (int j = 0; j < GameWorld.players[i].skillIds.length; j++) {
                                dos.writeByte(GameWorld.players[i].skillIds[j]);
                            }
                        }
                    }

                    // The bytes are taken before the streams are closed; closing a
                    // ByteArrayOutputStream does not discard its buffer.
                    byte[] data = baos.toByteArray();
                    baos.close();
                    dos.close();

                    // Overwrites record slot + 1; if setRecord throws, the data is added as a new
                    // record instead.
                    try {
                        recordStore.setRecord(slot + 1, data, 0, data.length);
                    } catch (Exception e) {
                        recordStore.addRecord(data, 0, data.length);
                    }

                    recordStore.closeRecordStore();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failure resets the step counter to 0 and clears busy, so the next save
                    // starts again from the first step.
                    equipTab = 0;
                    busy = needsTick = false;
                    setMenuItems(new String[] { "保存出错！" });
                    return needsTick;
                }
                break;
            case 8:
                return true;
            default:
                break;
        }

        equipTab++;
        return false;
    }

    /**
     * Turns a vector of byte[] rows into an array of the same row references, without copying. It
     * returns null rather than an empty array when the vector has no elements, and any element
     * that is not a byte[] throws ClassCastException.
     */
    public byte[][] vectorToRows(Vector vec) {
        int len = vec.size();
        if (len == 0) {
            return null;
        }
        byte[][] result = new byte[len][];
        for (int i = 0; i < len; i++) {
            result[i] = (byte[]) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Behaves exactly like vectorToRows.
     */
    public byte[][] listToRows(Vector vec) {
        int len = vec.size();
        if (len == 0) {
            return null;
        }
        byte[][] result = new byte[len][];
        for (int i = 0; i < len; i++) {
            result[i] = (byte[]) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Reads record slot + 1 in the order saveSlot writes it. With full false it only restores the
     * slot header and bonusPoints, which is enough to describe the slot. With full true it
     * restores the whole game state. It returns false when an exception occurs, and also in full
     * mode when header byte 1 is zero; in that case the game is reinitialised instead.
     */
    public boolean loadSlot(int slot, boolean full) {
        openRecords();
        try {
            byte[] raw = recordStore.getRecord(slot + 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);

            for (int i = 0; i < imageBuffers[slot].length; i++) {
                imageBuffers[slot][i] = dis.readByte();
            }
            // Both arrays are sized from this one signed byte, so a stored count above 127 reads
            // back as negative and the array allocation throws.
            byte nameLen = dis.readByte();
            itemIds2[slot] = new byte[nameLen];
            itemFlags[slot] = new byte[nameLen];

            for (int i = 0; i < itemIds2[slot].length; i++) {
                itemIds2[slot][i] = dis.readByte();
            }
            for (int i = 0; i < itemFlags[slot].length; i++) {
                itemFlags[slot][i] = dis.readByte();
            }
            PayPoint.bonusPoints = dis.read();

            if (full) {
                // A zero in header byte 1 marks a slot with no full save: a new game is started
                // and the rest of the record is not read.
                if (imageBuffers[slot][1] == 0) {
                    game.initGame();
                    bais.close();
                    dis.close();
                    recordStore.closeRecordStore();
                    return false;
                }

                ScriptLoader.scriptFlags = new byte[300];
                for (int i = 0; i < 300; i++) {
                    ScriptLoader.scriptFlags[i] = dis.readByte();
                }

                game.placeX = dis.readShort();
                game.placeY = dis.readShort();
                game.placeDir = dis.readShort();
                game.placementEnabled = dis.readBoolean();
                GameWorld.currentNpcIndex = dis.readByte();
                game.musicId = dis.readByte();

                // Both lists are reset first, so a stored count of zero leaves them null, matching
                // what the writer does for null.
                game.gainedA = null;
                game.gainedB = null;

                byte countA = dis.readByte();
                if (countA > 0) {
                    game.gainedA = new byte[countA];
                    for (int i = 0; i < countA; i++) {
                        game.gainedA[i] = dis.readByte();
                    }
                }

                byte countB = dis.readByte();
                if (countB > 0) {
                    game.gainedB = new byte[countB];
                    for (int i = 0; i < countB; i++) {
                        game.gainedB[i] = dis.readByte();
                    }
                }

                game.gold = dis.readInt();

                // The lists are emptied before rows are added, so loading replaces their contents
                // rather than appending.
                game.potionList.removeAllElements();
                short potionCount = dis.readShort();
                if (potionCount > 0) {
                    // Rows are fixed at 4 bytes for potions and 3 for items and equipment, so the
                    // reader stays aligned only if the saved rows had these lengths.
                    byte[][] potions = new byte[potionCount][4];
                    for (int i = 0; i < potions.length; i++) {
                        for (int j = 0; j < potions[i].length; j++) {
                            potions[i][j] = dis.readByte();
                        }
                        game.potionList.addElement(potions[i]);
                    }
                }

                game.itemList.removeAllElements();
                short itemCount = dis.readShort();
                if (itemCount > 0) {
                    byte[][] items = new byte[itemCount][3];
                    for (int i = 0; i < items.length; i++) {
                        for (int j = 0; j < items[i].length; j++) {
                            items[i][j] = dis.readByte();
                        }
                        game.itemList.addElement(items[i]);
                    }
                }

                // equipList may not exist yet, so it is created here before it is cleared.
                if (game.equipList == null) {
                    game.equipList = new Vector();
                }
                game.equipList.removeAllElements();
                short equipCount = dis.readShort();
                if (equipCount > 0) {
                    byte[][] equips = new byte[equipCount][3];
                    for (int i = 0; i < equips.length; i++) {
                        for (int j = 0; j < equips[i].length; j++) {
                            equips[i][j] = dis.readByte();
                        }
                        game.equipList.addElement(equips[i]);
                    }
                }

                Camera.scrollX = dis.readInt();
                Camera.scrollY = dis.readInt();
                Camera.scrollSpeed = dis.readInt();

                // The party array is rebuilt at the stored size, while the per-player loop below
                // always restores exactly three players.
                GameWorld.partyIds = new byte[dis.readByte()];
                for (int i = 0; i < GameWorld.partyIds.length; i++) {
                    GameWorld.partyIds[i] = dis.readByte();
                }

                for (int i = 0; i < 3; i++) {
                    GameWorld.players[i].level = dis.readByte();
                    GameWorld.players[i].hp = dis.readShort();
                    GameWorld.players[i].mp = dis.readShort();
                    GameWorld.players[i].exp = dis.readShort();

                    for (int j = 0; j < GameWorld.players[i].equipSlots.length; j++) {
                        for (int k = 0; k < GameWorld.players[i].equipSlots[j].length; k++) {
                            GameWorld.players[i].equipSlots[j][k] = dis.readByte();
                        }
                    }

                    // When the stored count is zero, the player's existing skillIds array is left
                    // as it was.
                    byte skillCount = dis.readByte();
                    if (skillCount != 0) {
                        GameWorld.players[i].skillIds = new byte[skillCount];
                        for (int j = 0; j < GameWorld.players[i].skillIds.length; j++) {
                            GameWorld.players[i].skillIds[j] = dis.readByte();
                        }
                    }
                }
            }

            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws the two background strips at Camera.originX + 5, so x only affects where the title
     * goes. The title is anchored at the centre of the given box and uses a highlight colour when
     * selected.
     */
    public void drawOptionRow(int x, int y,
                              int width, int height,
                              int level, boolean selected, String title) {
        SpriteDrawer.drawImageRegion(
            38, Camera.originX + 5, y, 0, 0, 310,
            33, 20, (byte) 0, level);
        SpriteDrawer.drawImageRegion(
            38, Camera.originX + 5, y + HALF_ROW + 4, 0, 0, 310, 4,
            20, (byte) 2, level);
        SpriteDrawer.drawString(
            (byte) 4, title, x + width / 2 + 1, y + height / 2 + 2,
            33, selected ? 0xf1da1b : 0xffffff, level);
    }

    public void drawPurchaseDialog(int x, int y) {
        // Covers the whole 320 by 240 screen before the menu, so the dialog draws over everything
        // behind it.
        SpriteDrawer.fillRect(
            (byte) 1, Camera.originX, Camera.originY, 320, 240, true,
            20, 0, 0);
        drawMenuBackground();
        String[][] menuItems = {
            new String[] { "提升三级", "购买金钱", "天罡护体" }
        };
        // Rows are 33 pixels apart, starting 50 below y. A label gets the extra suffix only when
        // PayPoint.hasSent returns false for that row's itemCounts value.
        for (int i = 0; i < menuCount; i++) {
            drawOptionRow(
                x + (320 >> 1) - 80, y + 50 + (i * 33), 160, 24,
                11, frameCount == i,
                new StringBuffer().append(menuItems[0][i])
                    .append(PayPoint.hasSent(itemCounts[i]) ? "" : "已开通")
                    .toString());
        }
        SpriteDrawer.drawImageRegion(
            42, (320 >> 1) + x - 20, y + 10, 0, 0,
            BUTTON_SIZE, BUTTON_SIZE, 20, (byte) 0,
            1);
        SpriteDrawer.drawImageRegion(
            42, (320 >> 1) + x + 20, y + 10, BUTTON_SIZE, 0,
            BUTTON_SIZE, BUTTON_SIZE, 20, (byte) 0,
            1);
        // The total is bonusPoints plus 2 for each of orderStates[0] and orderStates[3] that is
        // zero. Example: bonusPoints 4, orderStates[0] = 0 and orderStates[3] = 1 give 4 + 2 + 0 =
        // 6.
        SpriteDrawer.drawString(
            (byte) 4, new StringBuffer().append("您已消费")
                .append(PayPoint.bonusPoints
                    + (!(PayPoint.orderStates[0] == 0) ? 0 : 2)
                    + (!(PayPoint.orderStates[3] == 0) ? 0 : 2))
                .append("元").toString(),
            x + (320 >> 1), y + 170, 33, 0xd4d5d5, 2);
        drawSoftKeys("查看", "取消");
    }

    /**
     * A null label skips that side. Anchor 36 equals Graphics.BOTTOM | Graphics.LEFT and 40 equals
     * BOTTOM | RIGHT, so the labels sit in the bottom corners, 2 pixels in from each edge.
     */
    public void drawSoftKeys(String left, String right) {
        if (left != null) {
            SpriteDrawer.drawString(
                (byte) 4, left, Camera.originX + 2,
                Camera.originY + 240 - 2, 36, 0xfff8a9, 500);
        }
        if (right != null) {
            SpriteDrawer.drawString(
                (byte) 4, right, Camera.originX + 320 - 2,
                Camera.originY + 240 - 2, 40, 0xfff8a9, 500);
        }
    }

    String[] iconNames;
    String[] iconTexts;
    short[] iconAssetIds;
    byte animFrame;

    /**
     * Shows the carousel entry at frameCount: its image, name and text wrapped at 10, then a strip
     * of thumbnails, a progress bar and two arrows. iconNames, iconTexts and iconAssetIds must be
     * parallel arrays of the same length.
     */
    public void drawItemPage(Graphics g, int pageX, int pageY) {
        drawBackdrop(g, 0);
        SpriteDrawer.drawImage(
            iconAssetIds[frameCount], pageX + 72, pageY + 30, 20, (byte) 0,
            1);
        SpriteDrawer.drawString(
            (byte) 4, iconNames[frameCount], pageX + (320 >> 1), pageY + 90,
            0x10 | 1, 0xffffff, 1);

        String[] rows = wrapText(iconTexts[frameCount], 10);
        for (int i = 0; i < rows.length; i++) {
            SpriteDrawer.drawString(
                (byte) 4, rows[i], pageX + (320 >> 1),
                pageY + 110 + (20 * i), 0x10 | 1, 0xffffff,
                1);
        }

        SpriteDrawer.drawString(
            (byte) 4, "免费下载(不含通信费)", pageX + (320 >> 1), pageY + 150,
            0x10 | 1, 0xffffff, 1);

        int gap = 10;
        // The expression computes 29n + 10n - 1, not a gap of 10(n - 1). For n = 3 that is 87 + 30
        // - 1 = 116, giving startX = (320 - 116) / 2 = 102.
        int rowWidth = 29 * iconNames.length + gap * iconNames.length - 1;
        int startX = (320 - rowWidth) / 2;
        for (int i = 0; i < iconNames.length; i++) {
            // Thumbnail i is cut from column 29 * i of image 159; the selected one uses source row
            // 0 and the others row 29.
            SpriteDrawer.drawImageRegion(
                159, pageX + startX + (gap + 29) * i, pageY + 210 - 30,
                29 * i, frameCount != i ? 29 : 0, 29, 29, 20, (byte) 0,
                1);
        }

        SpriteDrawer.drawImage(158, pageX + 107, pageY + 255 - 30, 20,
                               (byte) 0, 1);
        // The bar is animFrame * 2 pixels wide, so it grows from 0 to 100 over the frames before
        // the carousel advances.
        SpriteDrawer.fillRect(
            (byte) 1, pageX + 110, pageY + 258 - 30, animFrame * 2, 3, true,
            20, 0xff0000, 1);
        SpriteDrawer.drawImage(
            157, pageX + 3 + (!(tickCount % 4 < 2) ? -1 : 0), pageY + 220 - 30,
            20, (byte) 0, 1);
        SpriteDrawer.drawImage(
            157, pageX + 320 - 18
                + (!(tickCount % 4 < 2) ? 1 : 0),
            pageY + 220 - 30, 20, (byte) 1, 1);

        // After animFrame passes 50, it returns to 0 and frameCount moves to the next entry,
        // wrapping from the last entry back to 0. This makes each entry stay up for 51 draws.
        if (++animFrame > 50) {
            animFrame = 0;
            frameCount =
                !(frameCount == iconNames.length - 1) ? (frameCount + 1) : 0;
        }

        drawSoftKeys("免费下载", "返回菜单");
    }

    /**
     * Converts an item type into a PayPoint index with indexOfType and asks engine to load that
     * pay item.
     */
    public static void sendCommand(int itemType) {
        engine.loadPayItem(PayPoint.indexOfType(itemType));
    }

    public void drawPartyPanel(int x, int y, int level) {
        int offsetX = 72;
        int offsetY = 20;
        drawPanelStatic(
            (short) 0x00db, frameRects, x + offsetX, y + offsetY, 176, 200,
            0xe5d56f, level, false);
        // Party cards are stacked 62 pixels apart, one for each entry in partyIds, which index
        // into GameWorld.players.
        for (int i = 0; i < GameWorld.partyIds.length; i++) {
            drawPlayerCard(
                x + offsetX, y + offsetY + 2 + i * 62,
                GameWorld.players[GameWorld.partyIds[i]], level + 2);
        }
        // Experience is awarded only on the call where idleTicks equals 2, the third draw counting
        // from zero, so it is applied once while the panel stays up. It goes to every hero in
        // game.state.heroes, not only those in partyIds.
        if (idleTicks == 2) {
            for (int i = 0; i < game.state.heroes.length; i++) {
                awardExperience(BattleScreen.lastExp, game.state.heroes[i]);
            }
        }
        idleTicks++;
    }

    /**
     * The 176-pixel panel is placed 50 below the party panel's position, and the title is centred
     * at offsetX + 88, the panel's midpoint. A defeat shows fixed zero amounts and no loot line.
     */
    public void drawBattleResult(int x, int y, boolean victory, int level) {
        int offsetX = 72;
        int offsetY = 20;
        drawPanelStatic(
            (short) 0x00db, frameRects, x + offsetX, y + offsetY + 50, 176, 100,
            0xe5d56f, level, false);
        if (victory) {
            SpriteDrawer.drawString(
                (byte) 4, "战斗胜利", x + offsetX + 88,
                y + offsetY + 65, 33, 0, 0xffffff, level);
            SpriteDrawer.drawString(
                (byte) 4, new StringBuffer().append("获得历练 ")
                    .append(BattleScreen.lastExp).toString(),
                x + offsetX + 10, y + offsetY + 80, 20, 0, 0xffffff,
                level);
            SpriteDrawer.drawString(
                (byte) 4, new StringBuffer().append("获得金钱 ")
                    .append(BattleScreen.lastGold).toString(),
                x + offsetX + 10, y + offsetY + 100, 20, 0, 0xffffff,
                level);
            SpriteDrawer.drawString(
                (byte) 4, BattleScreen.lastLoot, x + offsetX + 10,
                y + offsetY + 120, 20, 0, 0xffffff, level);
        } else {
            SpriteDrawer.drawString(
                (byte) 4, "战斗失败", x + offsetX + 88,
                y + offsetY + 65, 33, 0, 0xffffff, level);
            SpriteDrawer.drawString(
                (byte) 4, "获得历练 0", x + offsetX + 10,
                y + offsetY + 80, 20, 0, 0xffffff, level);
            SpriteDrawer.drawString(
                (byte) 4, "获得金钱 0", x + offsetX + 10,
                y + offsetY + 100, 20, 0, 0xffffff, level);
        }
    }

    int idleTicks;

    // Applies the battle experience to a unit, levelling it up when enough was gained
    public int awardExperience(int gained, ShopItem unit) {
        int exp = 0;
        // This is the experience still needed to reach the next level. The gained parameter is
        // only printed; the amount actually applied comes from the shared BattleScreen.lastExp.
        exp = unit.expToNext - unit.exp;
        System.out.println("升级需要的经验:" + exp);
        System.out.println("获得的经验:" + gained);
        // The level-up path runs only when lastExp is strictly greater than the gap; an exact
        // match is simply added to exp. Example: expToNext 100 and exp 70 give a gap of 30. With
        // lastExp 50, lastExp drops to 20, tryLevelUp gets 30, and 20 is added to exp. Since
        // lastExp is shared and reduced here, later heroes in drawPartyPanel's loop receive what
        // earlier ones left.
        if (BattleScreen.lastExp > exp) {
            BattleScreen.lastExp -= exp;
            game.state.tryLevelUp(unit, exp);
        }
        unit.exp += BattleScreen.lastExp;
        return 0;
    }

    /**
     * Draws the portrait from image 220 + spriteIndex with a border, the level in digits, a badge
     * and the stat bars.
     */
    void drawPlayerCard(int x, int y, ShopItem unit, int level) {
        SpriteDrawer.drawImageRegion(
            220 + unit.spriteIndex, x + 18, y + 5, 0, 0, 70, 62,
            20, (byte) 0, level);
        SpriteDrawer.fillRect(
            (byte) 1, x + 18, y + 5, 70, 62, false,
            20, 0xfff799, level);
        SpriteDrawer.drawDigits(
            unit.level, 238, 0, x + 90, y + 20, 7, 10,
            0, 3, level);
        // The badge row is (level - 1) / 9, capped at 9 once level is above 82. Example: level 1
        // gives row 0, level 19 gives row 2, and level 82 already gives (81) / 9 = 9, so rows run
        // 0 to 9 at 16 pixels each.
        SpriteDrawer.drawImageRegion(
            226, x + 108, y + 23, 0,
            16 * (unit.level > 82 ? 9 : (unit.level - 1) / 9),
            52, 16, 36, (byte) 0, level);
        drawStatBars(unit, x + 92, y + 25, level);
    }

    public void drawIntroScreen(int x, int y, int level) {
        SpriteDrawer.fillRect(
            (byte) 1, x, y, 320, 240, true, 20,
            0, level);
        // The particles are updated on each draw, so the intro animation advances once per frame.
        game.updateParticles();
        SpriteDrawer.drawString(
            (byte) 4, "万象诸生，万法俱灭，", x + (320 >> 1), y + 270,
            33, 16777215, level);
        SpriteDrawer.drawString(
            (byte) 4, "灵婴初成，大道无量。", x + (320 >> 1), y + 290,
            33, 16777215, level);
        SpriteDrawer.drawString(
            (byte) 4, "跳过", x, y + 240, 36, 0xffffff, level);
    }

    // Restores heroes to full HP/MP and leaves every living enemy at 1 HP
    public static void resetUnitStats() {
        for (int i = 0; i < game.state.heroes.length; i++) {
            game.state.heroes[i].hp = game.state.heroes[i].maxHp;
            game.state.heroes[i].mp = game.state.heroes[i].maxMp;
            // Each hero's state is also reset with code 0 after its HP and MP are refilled.
            game.state.heroes[i].resetState((byte) 0);
        }
        for (int i = 0; i < game.state.enemies.length; i++) {
            // Enemies at zero HP or below are skipped, so defeated enemies are not brought back.
            if (game.state.enemies[i].hp > 0) {
                game.state.enemies[i].hp = game.state.enemies[i].hp = 1;
            }
        }
    }
}
