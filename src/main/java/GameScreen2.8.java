/*
 * Draws a MIDP canvas's pay menu, promotional carousel, intro screen and battle result panels,
 * restores saved slots from a record store, and turns touches into key presses. loadArchive reads
 * one record as a fixed sequence of fields into the static slot arrays and, when asked for a full
 * load, into GameData, GameState, Viewport and the party members, so the read order must match the
 * layout the record was written in. The draw methods share the static selectedIndex and
 * frameCounter. drawPromo and drawBattleRewards also advance their own counters on every call, so
 * they expect one call per frame. pointerPressed finds the touch areas hit and sends a keyPressed
 * code chosen by the static state.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends Canvas {
    protected static final byte STATE_14 = 14;
    protected static final byte STATE_35 = 35;
    /**
     * Screen id shared across the program; pointerPressed switches on it to decide which touch
     * areas map to which keys.
     */
    static byte state = -2;
    /**
     * Highlighted pay button in drawPayMenu and current carousel entry in drawPromo; drawPromo
     * wraps it back to 0 after the last title.
     */
    static int selectedIndex = 0;
    /**
     * Read modulo 4 for blinking: values 0 and 1 leave the promo arrows in place, values 2 and 3
     * shift each arrow one pixel outward.
     */
    public static int frameCounter = 0;
    static Scene scene;
    static GameData game;
    // Source rectangles {x, y, width, height} of the panel frame tiles
    static byte[][] frameClips = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}};
    /**
     * Opened by openRecordStore at the start of loadArchive and closed before each normal return
     * of that method.
     */
    static RecordStore recordStore;
    /**
     * Four summary bytes per slot; loadArchive treats a zero at index 1 as an empty slot.
     */
    static byte[][] slotInfo = new byte[slotCount][4];
    /**
     * slotPrimary and slotSecondary for a slot always get the same length, taken from one count
     * byte in the record.
     */
    static byte[][] slotPrimary = new byte[slotCount][];
    static byte[][] slotSecondary = new byte[slotCount][];
    /**
     * Number of pay buttons drawn; the label table in drawPayMenu holds three entries, and
     * optionCodes needs at least this many codes.
     */
    static byte optionCount = 2;
    int[] optionCodes;
    String[] promoTitles;
    String[] promoTexts;
    /**
     * Runs from 0 to 51 before resetting; the red progress bar is promoTimer * 2 pixels wide, so
     * it reaches 102 pixels at most.
     */
    byte promoTimer;
    short[] promoImages;
    /**
     * Counts drawBattleRewards calls; experience is granted only when it equals 2.
     */
    int resultFrames;
    // Touch regions {x, y, width, height}
    short[][] touchAreas;

    /**
     * Reads record slot + 1, since record store ids start at 1. With full false only the slot
     * summary and paidAmount are read. Returns true after a complete read. Returns false when a
     * full load finds an empty slot, or when any exception is printed; fields already assigned
     * before the exception keep their new values.
     */
    public boolean loadArchive(int slot, boolean full) {
        openRecordStore();
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream input = new DataInputStream(stream);
            for (int i = 0; i < slotInfo[slot].length; i++) {
                slotInfo[slot][i] = input.readByte();
            }
            // A signed byte: a count above 127 reads as negative, the array allocation throws, and
            // the method returns false.
            byte count = input.readByte();
            slotPrimary[slot] = new byte[count];
            slotSecondary[slot] = new byte[count];
            for (int i = 0; i < slotPrimary[slot].length; i++) {
                slotPrimary[slot][i] = input.readByte();
            }
            for (int i = 0; i < slotSecondary[slot].length; i++) {
                slotSecondary[slot][i] = input.readByte();
            }
            // read() returns one unsigned byte, 0 to 255, or -1 at the end of the stream, unlike
            // the signed readByte calls around it.
            Scene.paidAmount = input.read();
            System.out.println(new StringBuffer().append("\u4eba\u6c11\u5e01").append(Scene.paidAmount).toString());
            if (full) {
                // An empty slot starts a new game instead
                if (slotInfo[slot][1] == 0) {
                    // The new game is set up here, the streams and store are closed, and false
                    // tells the caller that nothing was restored.
                    game.newGame();
                    stream.close();
                    input.close();
                    recordStore.closeRecordStore();
                    return false;
                }
                // Always exactly 300 flag bytes; a shorter record throws at the end of the stream
                // and yields false.
                GameState.flags = new byte[300];
                for (int i = 0; i < 300; i++) {
                    GameState.flags[i] = input.readByte();
                }
                GameData.posX = input.readShort();
                GameData.posY = input.readShort();
                GameData.sceneId = input.readShort();
                GameData.eventFlag = input.readBoolean();
                GameData.direction = input.readByte();
                GameData.chapter = input.readByte();
                // Nulled first so that a zero count leaves them null rather than keeping the
                // arrays of a previously loaded slot.
                GameData.questFlags = null;
                GameData.taskFlags = null;
                byte questCount = input.readByte();
                if (questCount > 0) {
                    GameData.questFlags = new byte[questCount];
                    for (int i = 0; i < questCount; i++) {
                        GameData.questFlags[i] = input.readByte();
                    }
                }
                byte taskCount = input.readByte();
                if (taskCount > 0) {
                    GameData.taskFlags = new byte[taskCount];
                    for (int i = 0; i < taskCount; i++) {
                        GameData.taskFlags[i] = input.readByte();
                    }
                }
                GameData.money = input.readInt();
                System.out.println(new StringBuffer().append("money=").append(GameData.money).toString());
                // Cleared before reading so that entries from an earlier load do not accumulate;
                // each equipment entry is 4 bytes, while items and materials are 3 bytes each.
                GameData.equipment.removeAllElements();
                short equipmentCount = input.readShort();
                System.out.println(new StringBuffer().append("\u88c5\u5907").append(equipmentCount).toString());
                if (equipmentCount > 0) {
                    byte[][] entries = new byte[equipmentCount][4];
                    for (int i = 0; i < entries.length; i++) {
                        for (int j = 0; j < entries[i].length; j++) {
                            entries[i][j] = input.readByte();
                        }
                        // Each row array is stored in the Vector itself, so the list holds the
                        // same byte arrays that were read here.
                        GameData.equipment.addElement(entries[i]);
                    }
                }
                GameData.items.removeAllElements();
                short itemCount = input.readShort();
                System.out.println(new StringBuffer().append("\u7269\u54c1").append(itemCount).toString());
                if (itemCount > 0) {
                    byte[][] entries = new byte[itemCount][3];
                    for (int i = 0; i < entries.length; i++) {
                        for (int j = 0; j < entries[i].length; j++) {
                            entries[i][j] = input.readByte();
                        }
                        GameData.items.addElement(entries[i]);
                    }
                }
                // Only materials is created when null; equipment and items must already exist, or
                // removeAllElements throws and the load fails.
                if (GameData.materials == null) {
                    GameData.materials = new Vector<>();
                }
                GameData.materials.removeAllElements();
                short materialCount = input.readShort();
                System.out.println(new StringBuffer().append("\u6750\u6599").append(materialCount).toString());
                if (materialCount > 0) {
                    byte[][] entries = new byte[materialCount][3];
                    for (int i = 0; i < entries.length; i++) {
                        for (int j = 0; j < entries[i].length; j++) {
                            entries[i][j] = input.readByte();
                        }
                        GameData.materials.addElement(entries[i]);
                    }
                }
                Viewport.scrollX = input.readInt();
                Viewport.scrollY = input.readInt();
                Viewport.mapIndex = input.readInt();
                // Its values index GameData.members, which drawBattleRewards reads through this
                // order.
                GameData.partyOrder = new byte[input.readByte()];
                for (int i = 0; i < GameData.partyOrder.length; i++) {
                    GameData.partyOrder[i] = input.readByte();
                }
                // Always three members are read, whatever length partyOrder has. Each member's
                // equipSlots array decides how many bytes that member consumes.
                for (int i = 0; i < 3; i++) {
                    GameData.members[i].level = input.readByte();
                    GameData.members[i].hp = input.readShort();
                    GameData.members[i].mp = input.readShort();
                    GameData.members[i].exp = input.readShort();
                    for (int j = 0; j < GameData.members[i].equipSlots.length; j++) {
                        for (int k = 0; k < GameData.members[i].equipSlots[j].length; k++) {
                            GameData.members[i].equipSlots[j][k] = input.readByte();
                        }
                    }
                    byte skillCount = input.readByte();
                    // A zero count leaves the member's existing skills array untouched.
                    if (skillCount != 0) {
                        GameData.members[i].skills = new byte[skillCount];
                        for (int j = 0; j < GameData.members[i].skills.length; j++) {
                            GameData.members[i].skills[j] = input.readByte();
                        }
                    }
                }
            }
            stream.close();
            input.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
    }

    /**
     * The two background strips are placed from Viewport.offsetX plus 65 and the given y, while
     * the label is centred in the box given by x, y, width and height. selected only changes the
     * text colour.
     */
    public void drawButton(int x, int y, int width, int height, int unused, boolean selected, String text) {
        int offsetX = 60;
        int offsetY = 20;
        Renderer.drawRegion(36, Viewport.offsetX + 5 + offsetX, y, 0, 0, 230, 33, 20, (byte) 0, text == null ? 0 : 0);
        Renderer.drawRegion(36, Viewport.offsetX + 5 + offsetX, y + 25 + 4, 0, 0, 230, 4, 20, (byte) 2, unused);
        Renderer.drawString((byte) 4, text, x + width / 2 + 1, y + height / 2 + 2, 33, selected ? 15850011 : 16777215,
                unused);
    }

    /**
     * Draws one button per option 33 pixels apart, from y + 100 down, each label taken from the
     * fixed table. A suffix is appended when Scene.isLocked reports the option's code as not
     * locked.
     */
    public void drawPayMenu(int x, int y) {
        int offsetX = 60;
        int offsetY = 20;
        Renderer.drawRect((byte) 1, Viewport.offsetX + offsetX, Viewport.offsetY + offsetY, 360, 360, true, 20, 0, 0);
        drawHeader();
        String[][] labels = {{"\u63d0\u5347\u4e09\u7ea7", "\u8d2d\u4e70\u91d1\u94b1", "\u5929\u7f61\u62a4\u4f53"}};
        for (int i = 0; i < optionCount; i++) {
            drawButton(x + 180 - 80, y + offsetY + 80 + i * 33, 160, 24, 11, selectedIndex == i,
                    new StringBuffer().append(labels[0][i]).append(Scene.isLocked(optionCodes[i]) ? "" : "\u5df2\u5f00\u901a").toString());
        }
        // Two 14x14 cells of image 40 sit side by side, 20 pixels left and right of the panel
        // centre at x + 180.
        Renderer.drawRegion(40, 180 + x - 20, y + offsetY + 10, 0, 0, 14, 14, 20, (byte) 0, 1);
        Renderer.drawRegion(40, 180 + x + 20, y + offsetY + 10, 14, 0, 14, 14, 20, (byte) 0, 1);
        // The shown total adds 2 for each of chargeStates[0] and chargeStates[3] that is zero: a
        // paidAmount of 4 with both zero shows 8.
        Renderer.drawString((byte) 4,
                new StringBuffer().append("\u60a8\u5df2\u6d88\u8d39")
                .append(Scene.paidAmount + (Scene.chargeStates[0] == 0 ? 2 : 0) + (Scene.chargeStates[3] == 0 ? 2 : 0)).append("\u5143").toString(), x + 180,
                y + offsetY + 285, 33, 13948373, 2);
        drawSoftKeys("\u67e5\u770b", "\u53d6\u6d88");
    }

    /**
     * A null label skips that side. Both labels sit on the bottom edge of the 360-pixel square,
     * the left one at its left corner and the right one at its right corner.
     */
    public void drawSoftKeys(String left, String right) {
        if (left != null) {
            Renderer.drawString((byte) 4, left, Viewport.offsetX + 2, Viewport.offsetY + 360 - 2, 36, 16775337, 500);
        }
        if (right != null) {
            Renderer.drawString((byte) 4, right, Viewport.offsetX + 360 - 2, Viewport.offsetY + 360 - 2, 40, 16775337, 500);
        }
    }

    /**
     * Shows the entry at selectedIndex (image, title, wrapped text), then a row of index icons,
     * the progress bar and the blinking arrows. It ends by advancing promoTimer, so each call is
     * one frame of the carousel.
     */
    public void drawPromo(Graphics graphics, int x, int y) {
        drawBackground(graphics, 0);
        Renderer.drawImage(promoImages[selectedIndex], x + 92, y + 30, 20, (byte) 0, 1);
        Renderer.drawString((byte) 4, promoTitles[selectedIndex], x + 180, y + 90, 0x10 | 1, 16777215, 1);
        String[] lines = wrapText(promoTexts[selectedIndex], 10);
        for (int i = 0; i < lines.length; i++) {
            Renderer.drawString((byte) 4, lines[i], x + 180, y + 112 + i * 22, 0x10 | 1, 16777215, 1);
        }
        Renderer.drawString((byte) 4, "\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)", x + 180, y + 156, 0x10 | 1,
                16777215, 1);
        int gap = 10;
        // For three titles: 29 * 3 + 10 * 3 - 1 = 116, so startX = (360 - 116) / 2 = 122.
        int startX = (360 - (29 * promoTitles.length + gap * promoTitles.length - 1)) / 2;
        for (int i = 0; i < promoTitles.length; i++) {
            // Icon i uses column i * 29 of image 157; the selected one takes source row 0 and the
            // others row 29.
            Renderer.drawRegion(157, x + startX + i * (gap + 29), y + 210, i * 29, selectedIndex == i ? 0 : 29, 29, 29, 20, (byte) 0, 1);
        }
        Renderer.drawImage(156, x + 127, y + 255, 20, (byte) 0, 1);
        Renderer.drawRect((byte) 1, x + 130, y + 258, promoTimer * 2, 3, true, 20, 16711680, 1);
        // Blinking arrows on both sides
        Renderer.drawImage(155, x + 3 + (frameCounter % 4 < 2 ? 0 : -1), y + 220, 20, (byte) 0, 1);
        Renderer.drawImage(155, x + 360 - 18 + (frameCounter % 4 < 2 ? 0 : 1), y + 220, 20, (byte) 1, 1);
        // Advance to the next entry once the progress bar is full
        if (++promoTimer > 50) {
            promoTimer = 0;
            selectedIndex = selectedIndex == promoTitles.length - 1 ? 0 : selectedIndex + 1;
        }
        drawSoftKeys("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355");
    }

    /**
     * Passes the scene entry at index to scene.apply; the static scene must be set before this is
     * called.
     */
    public static void applyEntry(int index) {
        scene.apply(Scene.entryAt(index));
    }

    /**
     * Draws one 62-pixel row per party member in partyOrder, at layer + 2, inside a 176x200 panel,
     * and hands out experience on one frame only.
     */
    public void drawBattleRewards(int x, int y, int layer) {
        int offsetX = 92;
        int offsetY = 80;
        drawFramedPanel((short) 217, frameClips, x + offsetX, y + offsetY, 176, 200, 15062383, layer, false);
        for (int i = 0; i < GameData.partyOrder.length; i++) {
            drawMemberRow(x + offsetX, y + offsetY + 2 + i * 62, GameData.members[GameData.partyOrder[i]], layer + 2);
        }
        // Experience is handed out once, on the third frame of this screen
        if (resultFrames == 2) {
            for (int i = 0; i < game.battle.allies.length; i++) {
                gainExperience(BattleResult.experience, game.battle.allies[i]);
            }
        }
        // Incremented after the check, so later calls never grant experience again until
        // resultFrames is set back below 2.
        resultFrames++;
    }

    /**
     * On a win it lists the experience, money and drop text from BattleResult; on a loss it draws
     * fixed zero lines and no drop text.
     */
    public void drawBattleResult(int x, int y, boolean won, int layer) {
        int offsetX = 92;
        int offsetY = 80;
        drawFramedPanel((short) 217, frameClips, x + offsetX, y + offsetY + 50, 176, 100, 15062383, layer, false);
        if (won) {
            Renderer.drawOutlinedString((byte) 4, "\u6218\u6597\u80dc\u5229", x + offsetX + 88, y + offsetY + 65, 33, 0, 16777215, layer);
            Renderer.drawOutlinedString((byte) 4, new StringBuffer().append("\u83b7\u5f97\u5386\u7ec3 ").append(BattleResult.experience).toString(),
                    x + offsetX + 10, y + offsetY + 80, 20, 0, 16777215, layer);
            Renderer.drawOutlinedString((byte) 4, new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1 ").append(BattleResult.money).toString(), x + offsetX + 10,
                    y + offsetY + 100, 20, 0, 16777215, layer);
            Renderer.drawOutlinedString((byte) 4, BattleResult.dropText, x + offsetX + 10, y + offsetY + 120, 20, 0, 16777215, layer);
        } else {
            Renderer.drawOutlinedString((byte) 4, "\u6218\u6597\u5931\u8d25", x + offsetX + 88, y + offsetY + 65, 33, 0, 16777215, layer);
            Renderer.drawOutlinedString((byte) 4, "\u83b7\u5f97\u5386\u7ec3 0", x + offsetX + 10, y + offsetY + 80, 20, 0, 16777215, layer);
            Renderer.drawOutlinedString((byte) 4, "\u83b7\u5f97\u91d1\u94b1 0", x + offsetX + 10, y + offsetY + 100, 20, 0, 16777215, layer);
        }
    }

    /**
     * needed is the gap to the next level. When BattleResult.experience exceeds it, the gap is
     * taken off the shared value and passed to levelUp, and the rest is added to exp. With 50
     * gained and 30 needed, levelUp gets 30 and exp grows by 20. gained is only printed, and
     * because the shared value is reduced, later allies in the loop see the smaller amount. Always
     * returns 0.
     */
    public int gainExperience(int gained, Fighter member) {
        int needed = member.nextLevelExp - member.exp;
        System.out.println(new StringBuffer().append("\u5347\u7ea7\u9700\u8981\u7684\u7ecf\u9a8c:").append(needed)
                .toString());
        System.out.println(new StringBuffer().append("\u83b7\u5f97\u7684\u7ecf\u9a8c:").append(gained).toString());
        if (BattleResult.experience > needed) {
            BattleResult.experience -= needed;
            game.battle.levelUp(member, needed);
        }
        member.exp += BattleResult.experience;
        return 0;
    }

    void drawMemberRow(int x, int y, Fighter member, int layer) {
        // The portrait image id is 218 plus member.portrait, so portrait values select consecutive
        // images.
        Renderer.drawRegion(218 + member.portrait, x + 18, y + 5, 0, 0, 70, 62, 20, (byte) 0, layer);
        Renderer.drawRect((byte) 1, x + 18, y + 5, 70, 62, false, 20, 16775065, layer);
        Renderer.drawNumber(member.level, 236, 0, x + 90, y + 20, 7, 10, 0, 3, layer);
        // The badge row is (level - 1) / 9, capped at 9 above level 82: level 20 gives row 2,
        // which is source y 32.
        Renderer.drawRegion(224, x + 108, y + 23, 0, 16 * (member.level > 82 ? 9 : (member.level - 1) / 9), 52, 16, 36, (byte) 0, layer);
        drawMemberBars(member, x + 92, y + 25, layer);
    }

    /**
     * Clears the full 360-pixel square, lets the game draw its opening, then draws two centred
     * text lines and a skip label at the bottom-left corner.
     */
    public void drawIntro(int x, int y, int layer) {
        Renderer.drawRect((byte) 1, x, y, 360, 360, true, 20, 0, layer);
        game.drawOpening();
        Renderer.drawString((byte) 4, "\u4e07\u8c61\u8bf8\u751f\uff0c\u4e07\u6cd5\u4ff1\u706d\uff0c", x + 180, y + 270, 33, 16777215,
                layer);
        Renderer.drawString((byte) 4, "\u7075\u5a74\u521d\u6210\uff0c\u5927\u9053\u65e0\u91cf\u3002", x + 180, y + 290, 33, 16777215,
                layer);
        Renderer.drawString((byte) 4, "\u8df3\u8fc7", x, y + 360, 36, 16777215, layer);
    }

    public void pointerPressed(int x, int y) {
        for (int i = 0; i < touchAreas.length; i++) {
            // Bounds are inclusive on both edges. The loop checks every area, so a touch inside
            // overlapping areas can send more than one key.
            if (x >= touchAreas[i][0] && x <= touchAreas[i][0] + touchAreas[i][2] && y >= touchAreas[i][1] && y <= touchAreas[i][1] + touchAreas[i][3]) {
                switch (state) {
                    // These screens use areas 2 and 3 for the two negative key codes, where the
                    // default branch uses areas 0 and 1.
                    case 3:
                    case 25:
                    case 26:
                    case 27:
                    case 33:
                    case 65:
                        if (i == 2) {
                            keyPressed(-6);
                        }
                        if (i == 3) {
                            keyPressed(-7);
                        }
                        break;
                    // Besides the two negative codes, areas 6 and 7 send 42 and 48, the MIDP codes
                    // for the star and zero keys.
                    case 7:
                        if (i == 0) {
                            keyPressed(-6);
                        }
                        if (i == 1) {
                            keyPressed(-7);
                        }
                        if (i == 6) {
                            keyPressed(42);
                        }
                        if (i == 7) {
                            keyPressed(48);
                        }
                        break;
                    case 32:
                        if (i == 0) {
                            keyPressed(-6);
                        }
                        if (i == 1) {
                            keyPressed(-7);
                        }
                        if (i == 9) {
                            keyPressed(48);
                        }
                        break;
                    case 36:
                        if (i == 2) {
                            keyPressed(-6);
                        }
                        if (i == 3) {
                            keyPressed(-7);
                        }
                        break;
                    // Only area 3 responds on this screen.
                    case 38:
                        if (i == 3) {
                            keyPressed(-7);
                        }
                        break;
                    default:
                        if (i == 0) {
                            keyPressed(-6);
                        }
                        if (i == 1) {
                            keyPressed(-7);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Restores every ally to full hp and mp and sets its action to 0. Enemies with no hp stay
     * defeated.
     */
    public static void resetFighters() {
        for (int i = 0; i < game.battle.allies.length; i++) {
            game.battle.allies[i].hp = game.battle.allies[i].maxHp;
            game.battle.allies[i].mp = game.battle.allies[i].maxMp;
            game.battle.allies[i].setAction((byte) 0);
        }
        // Surviving enemies are left with one hit point
        for (int i = 0; i < game.battle.enemies.length; i++) {
            if (game.battle.enemies[i].hp > 0) {
                game.battle.enemies[i].hp = 1;
            }
        }
    }
}
