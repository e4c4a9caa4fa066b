/*
 * Keeps a shared list of one-shot animated effects and draws one frame of each per call. enqueue
 * appends an entry at frame zero. Each renderAll call walks the list, resolves the effect's frame
 * table, draws the current frame at the entry's position shifted by per-frame offsets, and
 * advances the frame. An entry is removed once its last frame is drawn, or at once if its id or
 * image cannot be resolved, so callers only add entries and renderAll both draws and retires them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RenderQueue {
    public static final byte animFrame0 = 0;
    public static final byte animFrame1 = 1;
    public static final byte animFrame2 = 2;
    public static final byte animFrame3 = 3;
    public static final byte animFrame4 = 4;
    public static final byte animFrame5 = 5;
    public static final byte EFFECT_0 = 0;
    public static final byte EFFECT_1 = EFFECT_0 + 1;
    public static final byte EFFECT_2 = EFFECT_1 + 1;
    public static final byte EFFECT_3 = EFFECT_2 + 1;
    public static final byte EFFECT_4 = EFFECT_3 + 1;
    public static final byte EFFECT_5 = EFFECT_4 + 1;
    public static final byte EFFECT_6 = EFFECT_5 + 1;
    public static final byte EFFECT_7 = EFFECT_6 + 1;
    public static final byte EFFECT_8 = EFFECT_7 + 1;
    public static final byte EFFECT_9 = EFFECT_8 + 1;
    public static final byte EFFECT_10 = EFFECT_9 + 1;
    public static final byte EFFECT_11 = EFFECT_10 + 1;
    public static final byte EFFECT_12 = EFFECT_11 + 1;
    public static final byte EFFECT_13 = EFFECT_12 + 1;
    public static final byte EFFECT_14 = EFFECT_13 + 1;
    public static final byte EFFECT_15 = EFFECT_14 + 1;
    public static final byte EFFECT_16 = EFFECT_15 + 1;
    public static final byte EFFECT_17 = EFFECT_16 + 1;
    public static final byte EFFECT_18 = EFFECT_17 + 1;
    public static final byte EFFECT_19 = EFFECT_18 + 1;
    public static final byte EFFECT_20 = EFFECT_19 + 1;
    public static final byte EFFECT_21 = EFFECT_20 + 1;
    public static final byte EFFECT_22 = EFFECT_21 + 1;
    public static final byte EFFECT_23 = EFFECT_22 + 1;
    public static final byte EFFECT_24 = EFFECT_23 + 1;
    public static final byte EFFECT_25 = EFFECT_24 + 1;
    public static final byte EFFECT_26 = EFFECT_25 + 1;
    public static final byte EFFECT_27 = EFFECT_26 + 1;
    public static final byte EFFECT_28 = EFFECT_27 + 1;
    public static final byte EFFECT_29 = EFFECT_28 + 1;
    public static final byte EFFECT_30 = EFFECT_29 + 1;
    public static final byte EFFECT_31 = EFFECT_30 + 1;
    public static final byte EFFECT_32 = EFFECT_31 + 1;
    public static final byte EFFECT_33 = EFFECT_32 + 1;
    public static final byte EFFECT_34 = EFFECT_33 + 1;
    public static final byte EFFECT_35 = EFFECT_34 + 1;
    public static final byte EFFECT_36 = EFFECT_35 + 1;
    public static final byte EFFECT_37 = EFFECT_36 + 1;
    public static final byte EFFECT_38 = EFFECT_37 + 1;
    public static final byte EFFECT_39 = EFFECT_38 + 1;
    public static final byte EFFECT_40 = EFFECT_39 + 1;
    public static final byte EFFECT_41 = EFFECT_40 + 1;
    public static final byte EFFECT_42 = EFFECT_41 + 1;
    public static final byte EFFECT_43 = EFFECT_42 + 1;
    public static final byte EFFECT_44 = EFFECT_43 + 1;
    public static final byte EFFECT_45 = EFFECT_44 + 1;
    public static final byte EFFECT_46 = EFFECT_45 + 1;
    public static final byte EFFECT_47 = EFFECT_46 + 1;
    public static final byte EFFECT_48 = EFFECT_47 + 1;
    public static final byte EFFECT_49 = EFFECT_48 + 1;
    public static final byte EFFECT_50 = EFFECT_49 + 1;
    public static final byte EFFECT_51 = EFFECT_50 + 1;
    public static final byte EFFECT_52 = EFFECT_51 + 1;
    public static final byte EFFECT_53 = EFFECT_52 + 1;
    public static final byte EFFECT_54 = EFFECT_53 + 1;
    public static final byte EFFECT_55 = EFFECT_54 + 1;
    public static final byte EFFECT_56 = EFFECT_55 + 1;
    public static final byte EFFECT_57 = EFFECT_56 + 1;
    public static final byte EFFECT_58 = EFFECT_57 + 1;
    public static final byte EFFECT_59 = EFFECT_58 + 1;
    public static final byte EFFECT_60 = EFFECT_59 + 1;
    public static final byte EFFECT_61 = EFFECT_60 + 1;
    public static final byte EFFECT_62 = EFFECT_61 + 1;
    public static final byte EFFECT_63 = EFFECT_62 + 1;
    /**
     * Each element is an int[6] built by enqueue; renderAll increments index 2 in place and
     * removes finished entries while it iterates.
     */
    static Vector queue = new Vector();
    static GameWorld engine;
    public RenderQueue(final GameWorld engine) {
        // Assigns the static field through this, so each new instance replaces the world reference
        // seen by all.
        this.engine = engine;
    }
    public static void renderAll(final Graphics graphics) {
        // The bound is re-read on every pass because entries are removed inside the loop; each
        // removal is paired with a decrement of i.
        for (int i = 0; i < RenderQueue.queue.size(); ++i) {
            final int n28 = 0;
            final int n29 = 0;
            final int n30 = 0;
            final int n31 = 0;
            final int n32 = 0;
            int n33 = -1;
            final int n34 = 0;
            short[][] array3 = null;
            short[][] array4 = null;
            short[][] array5 = null;
            final int n35 = 0;
            final int[] array6 = (int[])RenderQueue.queue.elementAt(i);
            int n36;
            // Effect ids 5, 15, 23, 35, 38 and 47 draw from fixed GameData table triples; every
            // other id is looked up through tileIndex and the per-effect tileLayers tables.
            switch (array6[3]) {
                case 5: {
                    n36 = 1;
                    array3 = GameData.mapZones;
                    array4 = GameData.scriptEvents;
                    array5 = GameData.npcTriggers;
                    break;
                }
                case 15: {
                    n36 = 1;
                    array3 = GameData.sceneLinks;
                    array4 = GameData.bossScripts;
                    array5 = GameData.monsterSpawns;
                    break;
                }
                case 23: {
                    n36 = 1;
                    array3 = GameData.areaBounds;
                    array4 = GameData.skillTable;
                    array5 = GameData.encounterTable;
                    break;
                }
                case 35: {
                    n36 = 1;
                    array3 = GameData.uiRects;
                    array4 = GameData.uiOffsets;
                    array5 = GameData.effectParams;
                    break;
                }
                case 38: {
                    n36 = 1;
                    array3 = GameData.collisionRects;
                    array4 = GameData.characterSprites;
                    array5 = GameData.animationFrames;
                    break;
                }
                case 47: {
                    n36 = 1;
                    array3 = GameData.portalPoints;
                    array4 = GameData.dialogScripts;
                    array5 = GameData.battleParams;
                    break;
                }
                default: {
                    n36 = 0;
                    // n44 is the id's position in tileIndex and selects this effect's row in the
                    // tileLayersK, tileLayersI and tileLayersJ tables; -1 is treated as absent.
                    byte n44 = GameWorld.indexOfByte((short)(byte)array6[3], GameData.tileIndex);
                    // An id with no tileIndex entry is dropped without drawing. The loop then
                    // steps i back so the entry that shifts into slot i is not skipped.
                    if (n44 == -1) {
                        RenderQueue.queue.removeElementAt(i);
                        --i;
                        continue;
                    }
                    // The image is looked up by "eft" followed by the id, so id 7 looks up "eft7";
                    // a result of -1 drops the entry the same way a missing index does.
                    final short findNameIndex = GameWorld.findNameIndex("eft" + array6[3]);
                    if (array6[3] >= 48 && array6[3] <= 51) {}
                    if (findNameIndex == (short)(-1)) {
                        RenderQueue.queue.removeElementAt(i);
                        --i;
                        continue;
                    }
                    // The extra parameter is passed through to the draw call, with overrides by
                    // table position: 19 forces 0, 25 forces 30, and 16 or 46 replace anything
                    // above 9990 with 500, so 9999 becomes 500 while 200 stays 200.
                    int n45 = array6[5];
                    if (n44 == 19) {
                        n45 = 0;
                    }
                    if (n44 == 25) {
                        n45 = 30;
                    }
                    if (n44 == 46 || n44 == 16) {
                        n45 = ((n45 > 9990) ? 500 : n45);
                    }
                    // The current frame's row holds, in slot 0, the index used into tileLayersI or
                    // as the drawFrame frame; in slot 1, a flip flag; in slots 3 and 4, the
                    // unmirrored and mirrored x offsets; and in slot 5, the y offset.
                    final byte b2 = GameData.tileLayersK[n44][0][array6[2]][0];
                    // With the mirror flag set, the stored flip bit is inverted, so a frame
                    // already flipped is drawn unflipped when mirrored.
                    final byte b3 = (byte)((array6[4] == 1) ? (GameData.tileLayersK[n44][0][array6[2]][1] ^ 0x1) : GameData.tileLayersK[n44][0][array6[2]][1]);
                    // Offsets are stored as distances to subtract and are negated here; the byte
                    // cast wraps the result, so a stored -128 negates to 128 and comes back as
                    // -128. Example: slots 3, 4 and 5 holding 12, -8 and 20, at entry position
                    // (100, 50), draw at (88, 30) unmirrored and (108, 30) mirrored.
                    final short n46 = (short)(byte)(GameData.tileLayersK[n44][0][array6[2]][3] * -1);
                    final short n47 = (short)(byte)(GameData.tileLayersK[n44][0][array6[2]][4] * -1);
                    final short n48 = (short)(byte)(GameData.tileLayersK[n44][0][array6[2]][5] * -1);
                    // The draw call depends on which tables exist: with no tileLayersI row the
                    // whole image is drawn; a tileLayersI row without tileLayersJ draws region b2
                    // of it; both together go to drawFrame with b2 as the frame.
                    if (GameData.tileLayersI[n44] == null) {
                        SpriteDrawer.queueImage(findNameIndex, array6[0] + ((array6[4] == 0) ? n46 : n47), array6[1] + n48, 36, b3, n45);
                    }
                    else if (GameData.tileLayersJ[n44] == null) {
                        SpriteDrawer.queueImageRegion(findNameIndex, array6[0] + ((array6[4] == 0) ? n46 : n47), array6[1] + n48, GameData.tileLayersI[n44][b2], 36, b3, n45);
                    }
                    else {
                        SpriteDrawer.drawFrame(findNameIndex, GameData.tileLayersJ[n44], GameData.tileLayersI[n44], array6[0] + ((array6[4] == 0) ? n46 : n47), array6[1] + n48, b2, b3 != 0, n45);
                    }
                    final int[] array7 = array6;
                    final int n49 = 2;
                    // The frame advances after drawing, so with six frame rows, frames 0 to 5 are
                    // drawn on six passes and the entry is removed on the pass that draws frame 5.
                    ++array7[n49];
                    if (array6[n49] >= GameData.tileLayersK[n44][0].length) {
                        RenderQueue.queue.removeElementAt(i);
                        --i;
                        break;
                    }
                    break;
                }
            }
            // Fixed-table effects read their frame rows from the third table of the triple instead
            // of tileLayersK; the row layout and the negation match the default path, but the
            // short cast does not wrap offsets to byte range.
            if (n36 != 0) {
                byte n50 = GameWorld.indexOfByte((short)(byte)array6[3], GameData.tileIndex);
                final short findNameIndex = GameWorld.findNameIndex("eft" + array6[3]);
                int n51 = array6[5];
                // Only when the id sits at tileIndex position 15 is the extra parameter replaced
                // by 9999; otherwise the entry's own value is used.
                if (n50 == 15) {
                    n51 = 9999;
                }
                final byte b4 = (byte)array5[array6[2]][0];
                final byte b5 = (byte)((array6[4] == 1) ? (array5[array6[2]][1] ^ 0x1) : array5[array6[2]][1]);
                final short n52 = (short)(array5[array6[2]][3] * -1);
                final short n53 = (short)(array5[array6[2]][4] * -1);
                final short n54 = (short)(array5[array6[2]][5] * -1);
                // The triple's second table goes before its first, matching the tileLayersJ then
                // tileLayersI order of the default path.
                SpriteDrawer.drawFrame(findNameIndex, array4, array3, array6[0] + ((array6[4] == 0) ? n52 : n53), array6[1] + n54, b4, b5 != 0, n51);
                final int[] array8 = array6;
                final int n55 = 2;
                ++array8[n55];
                // Here the limit is the length of the frame-row table itself, so the last row
                // drawn is array5.length - 1.
                if (array6[n55] >= array5.length) {
                    RenderQueue.queue.removeElementAt(i);
                    --i;
                }
            }
        }
    }
    // entry layout: {x, y, current frame, effect id, mirror flag, extra parameter}
    public static void enqueue(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Arguments map in order to x, y, effect id, mirror flag and extra parameter; the frame
        // slot is fixed at 0, so every effect starts from its first row.
        RenderQueue.queue.addElement(new int[] { n, n2, 0, n3, n4, n5 });
    }
}
