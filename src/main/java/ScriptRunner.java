/*
 * Runs one event script. applyLine reads the event's header tokens, load turns the script's
 * instruction rows into a nested Vector tree, and update or checkTrigger then advance that tree on
 * each call once its trigger fires. Each instruction row becomes a short[] node that carries a run
 * status, a label path into the shared stringPool, and the raw opcode and operands. Paired block
 * codes become subtrees that run in order, all at once, as a conditional or as a loop. Operands
 * are packed shorts resolved against the static string, int and array tables, and string operands
 * are small expression languages evaluated here for booleans, arithmetic and named game values. A
 * node that starts a lasting action binds its label to a game object and stays started until
 * executeStringRef is called with that label, which marks it done and advances the enclosing
 * blocks.
 */
import java.util.Vector;

/**
 * Each instance holds one event's tree, trigger description and flag index. The operand tables,
 * the string pool, the saved sprite snapshot, the pending move and the expression out-flags are
 * static, so every instance shares them.
 */
public class ScriptRunner {

    /**
     * Several of these constants also serve as plain numbers elsewhere. MODE_PLAIN, KIND_EVENT,
     * TARGET_NULL, TARGET_AREA_OR_NEXT and TARGET_EXPRESSION are used as array indices 0, 1, 2, 3
     * and 4. TARGET_NULL is also the done status 2. Changing any of their values changes unrelated
     * code.
     */
    static final byte KIND_NONE = (byte) 0;
    static final byte KIND_EVENT = (byte) 1;
    static final byte KIND_LEVEL = (byte) 2;
    static final byte KIND_POINT = (byte) 3;
    static final byte KIND_LIMIT = (byte) 9;
    /**
     * Block codes sit in an instruction's first slot. buildTree pairs 255/254, 253/252, 251/250
     * and 239/238 as open and close rows. In executeTree, 255 acts as a conditional, 253 with its
     * closer 252 as a loop that re-tests its condition, and 251 as an in-order block whose opener
     * is stepped over. 239 builds a block whose body all runs on each call, and 237 works as a
     * divider that ends the current in-order block.
     */
    static final short BLOCK_IF_255 = (short) 255;
    static final short BLOCK_IF_254 = (short) 254;
    static final short BLOCK_IF_253 = (short) 253;
    static final short BLOCK_ELSE_252 = (short) 252;
    static final short BLOCK_IF_251 = (short) 251;
    static final short BLOCK_ELSE_250 = (short) 250;
    static final short BLOCK_IF_239 = (short) 239;
    static final short BLOCK_ELSE_238 = (short) 238;
    static final short BLOCK_END_237 = (short) 237;
    /**
     * Value kinds are read from the top three bits of a packed operand. Kind 0 is stringTable text
     * evaluated as an integer, kind 1 is stringTable text evaluated as a boolean, 4 is an intTable
     * entry, 5 is the operand itself and 6 is its negation. Kind 7 is a boolean literal.
     * resolveValue gives Integer.MAX_VALUE for kinds 1, 2, 3 and 7.
     */
    static final short VALUE_KIND_0 = (short) 0;
    static final short VALUE_KIND_1 = (short) 1;
    static final short VALUE_KIND_2 = (short) 2;
    static final short VALUE_KIND_3 = (short) 3;
    static final short VALUE_KIND_4 = (short) 4;
    static final short VALUE_KIND_5 = (short) 5;
    static final short VALUE_KIND_6 = (short) 6;
    static final short VALUE_KIND_7 = (short) 7;
    /**
     * These operand tables are filled outside this class and set to null by resetStatics. Each is
     * indexed by getOperand of a packed value: stringTable holds expression and text sources,
     * intTable holds integers and arrayTable holds short arrays.
     */
    static String[] stringTable;
    static int[] intTable;
    static short[][] arrayTable;
    static final byte FLAG_OFF = (byte) 0;
    static final byte FLAG_ON = (byte) 1;
    static final byte FLAG_TOGGLE = (byte) 2;
    /**
     * Holds the label path of every node built by any instance. Slot 1 of a node holds its index
     * here. Entries are only appended, so indices stay valid until resetStatics empties the pool.
     */
    static Vector stringPool = new Vector();
    static final int MODE_PLAIN = 0;
    static final int MODE_TEMPLATE = 1;
    /**
     * Root of the tree built by load, with its header values stored as decimal strings and read
     * back through parseIntExpr. Until load runs this is an empty Vector: executeTree ignores it,
     * but elementAt(1) in update, checkTrigger and isFinished throws on it.
     */
    private Vector pendingTree = new Vector();
    public String rawText;
    public int targetIndex;
    static int lastValue;
    /**
     * Packed operands read by applyLine: slot 1 is the flag index, slot 2 the trigger text and
     * slot 3 the wait condition. It must be assigned before applyLine, which sets it to null
     * afterwards.
     */
    short[] lineTokens;
    /**
     * Set by opcode 81. The next update call consumes it, resetting the tree if the flag is still
     * off and restoring any saved sprite.
     */
    boolean moveRequested = false;
    /**
     * Index into GameWorld.npcs of the sprite whose state saveState captured, or -1 when there is
     * none. Because it is static, only one sprite's state can be held at a time across all
     * instances.
     */
    static byte pendingSpriteIndex = -1;
    /**
     * Snapshot fields written by saveState and written back to the sprite by commitPending.
     */
    static byte savedControlMode = -1;
    static int savedAnimFrame = 0;
    static byte savedHold = 0;
    static byte savedAnimState;
    static byte savedNextState;
    static int savedDir;
    static int savedQueuedDir;
    static int savedCurDir;
    static int savedNextDir;
    /**
     * Values stored in targetType by parseTarget: -1 for an unknown word, 0 for "area", 1 (as a
     * literal) for "sprite", 2 for "null", 3 for "nextArea" and 4 for "expression".
     */
    public static final int TARGET_NONE = -1;
    public static final int AREA_NONE = 0;
    public static final int AREA_NEXT = 1;
    public static final int TARGET_NULL = 2;
    public static final int TARGET_AREA_OR_NEXT = 3;
    public static final int TARGET_EXPRESSION = 4;
    /**
     * Selects the branch checkAreaHit takes. areaBounds applies to types 0 and 3, spriteIndices to
     * type 1 and expressionText to type 4; the other arrays stay unset.
     */
    private int targetType;
    private int[] spriteIndices;
    private int[] areaBounds;
    private String expressionText;
    /**
     * True once the trigger has fired. update then keeps running the tree until it completes, or
     * until opcode 1 with a positive value or opcode 81 clears it.
     */
    boolean actionReady;
    /**
     * Edge latch for area triggers. It starts true, so a pivot that is already inside the area
     * must leave before re-entering can fire the script.
     */
    boolean areaHitFlagged = true;
    /**
     * For area triggers, true means firing also needs GameCanvas.keyHeld while the pivot is inside
     * the area.
     */
    public boolean waitFlag;
    /**
     * Opcodes matched against node[2] in executeNode. keyOkFlag and fieldHalfWidth are the case
     * labels for opcodes 5 and 30 there.
     */
    static final short OP_1 = (short) 1;
    static final short OP_2 = (short) 2;
    static final short OP_3 = (short) 3;
    static final short OP_4 = (short) 4;
    static final short keyOkFlag = (short) 5;
    static final short OP_6 = (short) 6;
    static final short choiceValue = (short) 7;
    static final short OP_8 = (short) 8;
    static final short OP_9 = (short) 9;
    static final short OP_10 = (short) 10;
    static final short OP_11 = (short) 11;
    static final short OP_12 = (short) 12;
    static final short OP_13 = (short) 13;
    static final short OP_14 = (short) 14;
    static final short OP_15 = (short) 15;
    static final short OP_16 = (short) 16;
    static final short OP_17 = (short) 17;
    static final short OP_18 = (short) 18;
    static final short OP_19 = (short) 19;
    static final short OP_20 = (short) 20;
    static final short OP_21 = (short) 21;
    static final short OP_22 = (short) 22;
    static final short OP_23 = (short) 23;
    static final short OP_24 = (short) 24;
    static final short OP_25 = (short) 25;
    static final short OP_26 = (short) 26;
    static final short OP_27 = (short) 27;
    static final short OP_28 = (short) 28;
    static final short OP_29 = (short) 29;
    static final short fieldHalfWidth = (short) 30;
    static final short OP_31 = (short) 31;
    static final short OP_32 = (short) 32;
    static final short OP_33 = (short) 33;
    static final short OP_34 = (short) 34;
    static final short OP_35 = (short) 35;
    static final short OP_36 = (short) 36;
    static final short OP_37 = (short) 37;
    static final short OP_38 = (short) 38;
    static final short OP_39 = (short) 39;
    static final short OP_40 = (short) 40;
    static final short OP_41 = (short) 41;
    static final short OP_42 = (short) 42;
    static final short OP_43 = (short) 43;
    static final short OP_44 = (short) 44;
    static final short OP_45 = (short) 45;
    static final short OP_46 = (short) 46;
    static final short OP_47 = (short) 47;
    static final short OP_48 = (short) 48;
    static final short OP_49 = (short) 49;
    static final short OP_50 = (short) 50;
    static final short OP_51 = (short) 51;
    static final short OP_52 = (short) 52;
    static final short OP_53 = (short) 53;
    static final short OP_54 = (short) 54;
    static final short OP_55 = (short) 55;
    static final short OP_56 = (short) 56;
    static final short OP_57 = (short) 57;
    static final short OP_58 = (short) 58;
    static final short OP_59 = (short) 59;
    static final short OP_60 = (short) 60;
    static final short OP_61 = (short) 61;
    static final short OP_62 = (short) 62;
    static final short OP_63 = (short) 63;
    static final short OP_64 = (short) 64;
    static final short OP_65 = (short) 65;
    static final short OP_66 = (short) 66;
    static final short OP_67 = (short) 67;
    static final short OP_68 = (short) 68;
    static final short OP_69 = (short) 69;
    static final short OP_70 = (short) 70;
    static final short OP_71 = (short) 71;
    static final short OP_72 = (short) 72;
    static final short OP_73 = (short) 73;
    static final short OP_74 = (short) 74;
    static final short OP_75 = (short) 75;
    static final short OP_76 = (short) 76;
    static final short OP_77 = (short) 77;
    static final short OP_78 = (short) 78;
    static final short OP_79 = (short) 79;
    static final short OP_80 = (short) 80;
    static final short OP_81 = (short) 81;
    static final short OP_82 = (short) 82;
    static final short OP_83 = (short) 83;
    static final short OP_84 = (short) 84;
    static final short OP_85 = (short) 85;
    static final short OP_86 = (short) 86;
    static final short OP_87 = (short) 87;
    static final short OP_88 = (short) 88;
    static final short OP_89 = (short) 89;
    static final short OP_90 = (short) 90;
    static final short OP_91 = (short) 91;
    static final short OP_92 = (short) 92;
    static final short OP_93 = (short) 93;
    static final short OP_94 = (short) 94;
    static final short OP_95 = (short) 95;
    static final short OP_96 = (short) 96;
    static final short NODE_TYPE_3 = (short) 3;
    static final short NODE_TYPE_4 = (short) 4;
    static final short NODE_TYPE_5 = (short) 5;
    static final short NODE_TYPE_6 = (short) 6;
    static final short NODE_TYPE_7 = (short) 7;
    static final short NODE_TYPE_8 = (short) 8;
    /**
     * Written by opcode 75 from GameWorld.musicId and the current sprite's pixelX, pixelY and dir.
     * Opcode 76 queues a move back to these values.
     */
    static int savedTargetA;
    static int savedTargetB;
    static int savedTargetC;
    static int savedTargetD;
    /**
     * setPendingMove stores its first argument in pendingX and the next three in pendingY,
     * pendingW and pendingH. flushPendingMove hands pendingX to setMusic and the other three to
     * setPlacement.
     */
    static int pendingX;
    static int pendingY;
    static int pendingW;
    static int pendingH;
    /**
     * Set by setPendingMove. When it is set, opcodes 1 and 81 apply the stored move.
     */
    static boolean movePending;
    static boolean pendingWaitFlag;
    /**
     * Set by opcode 22 through beginBattleWait. Opcode 1 clears it, and opcode 81 clears it and
     * also switches to scene 15.
     */
    static boolean battleWaitFlag;
    /**
     * Out-values of stripParens and stripCaretPrefix. Callers copy them into a local immediately,
     * because nested evaluation rewrites these statics.
     */
    private static boolean parenNegated = false;
    private static boolean caretNegated = false;

    /**
     * Widens the short with sign extension. Block codes 237 to 255 fit in a positive short, so
     * they compare equal to the int constants.
     */
    int getCode(short v) {
        return v;
    }

    /**
     * Returns the low eight bits as a value from 0 to 255.
     */
    int getUnsignedByte(short v) {
        return v & 255;
    }

    /**
     * Decodes a packed operand to an int. Example: (short)(5 << 13 | 12) is -24564; the arithmetic
     * shift gives -3, masked to kind 5, and the operand is 12, so the result is 12. With kind 6
     * the result would be -12. Integer.MAX_VALUE is the same value evalIntValue returns for an
     * unknown name.
     */
    static int resolveValue(short v) {
        int kind = getKind(v);
        int operand = getOperand(v);
        switch (kind) {
            case (int) VALUE_KIND_0 /* 0 */:
                return evalIntValue(stringTable[operand]);
            case (int) VALUE_KIND_4 /* 4 */:
                return intTable[operand];
            case (int) VALUE_KIND_5 /* 5 */:
                return operand;
            case (int) VALUE_KIND_6 /* 6 */:
                return -operand;
            default:
                return Integer.MAX_VALUE;
        }
    }

    /**
     * Kind 1 parses stringTable text as a boolean expression without stripping spaces. Kind 7 is a
     * literal where operand 0 means true and any other operand means false. Every other kind
     * returns false.
     */
    static boolean evalCondition(short v) {
        int kind = getKind(v);
        int operand = getOperand(v);
        switch (kind) {
            case KIND_EVENT /*1*/:
                return evalBoolExpr(stringTable[operand]);
            case VALUE_KIND_7 /*7*/:
                return operand == 0;
            default:
                return false;
        }
    }

    /**
     * The all-ones operand 8191 is a marker that yields the four-letter string "null", which
     * opcodes 21 and 62 compare against. Any other operand returns its stringTable text with tags
     * expanded by formatTemplate. The kind bits are not read.
     */
    static String resolveString(short v) {
        int operand = getOperand(v);
        if (operand == 8191) {
            return "null";
        }
        return formatTemplate(stringTable[operand]);
    }

    /**
     * The same 8191 marker yields a Java null here, so callers that take the length, such as
     * opcodes 19, 40 and 41, need a real array operand.
     */
    static short[] resolveArray(short v) {
        int operand = getOperand(v);
        if (operand == 8191) {
            return null;
        }
        return arrayTable[operand];
    }

    // The top three bits select the operand kind, the low 13 bits hold the operand.
    static int getKind(short v) {
        return (v >> 13) & 7;
    }

    static int getOperand(short v) {
        return v & 8191;
    }

    /**
     * Afterwards every resolve call throws NullPointerException until the tables are filled again.
     * Label indices held by existing trees no longer match the emptied pool.
     */
    static void resetStatics() {
        stringPool.removeAllElements();
        stringTable = null;
        intTable = null;
        arrayTable = null;
    }

    /**
     * The top level is an in-order block (mode 1) with an empty label, so its first instruction
     * sits at index 3 with label "|3" and its last row completes it. Calling load again replaces
     * the tree but appends new labels to the shared pool.
     */
    public void load(short[][] script) {
        pendingTree = buildTree(script, 0, script.length, "", (int) KIND_EVENT);
    }

    /**
     * Reads the event header. Slot 1 is the scriptFlags index, where a negative value turns off
     * every flag check; slot 2 is the trigger text and slot 3 is the wait condition. waitFlag is
     * assigned after parseTarget, so slot 3's value replaces the false that parseTarget sets for
     * sprite triggers.
     */
    public void applyLine() {
        for (int i = 0; i < lineTokens.length; i++) {
            short v = lineTokens[i];
            getKind(v);
            getOperand(v);
        }
        this.targetIndex = resolveValue(lineTokens[KIND_EVENT]);
        parseTarget(resolveString(lineTokens[2]));
        this.waitFlag = evalCondition(lineTokens[3]);
        // After this, a second call needs lineTokens assigned again.
        lineTokens = null;
    }

    /**
     * Called repeatedly. A non-zero scriptFlags entry at targetIndex stops all work. Otherwise the
     * trigger is polled until actionReady is set, then the tree runs. When header slot 1 reads 2,
     * the saved sprite is restored and, while the flag is still off, the tree is reset and loaded
     * set so the trigger can fire again.
     */
    public void update() {
        if (this.targetIndex >= 0 && ScriptLoader.scriptFlags[this.targetIndex] != FLAG_OFF) {
            return;
        }
        if (!this.actionReady) {
            checkAreaHit();
        }
        if (this.actionReady) {
            executeTree(this.pendingTree);
            if (parseIntExpr((String) this.pendingTree.elementAt(KIND_EVENT)) == TARGET_NULL) {
                this.actionReady = false;
                commitPending();
                if (this.targetIndex < 0 || ScriptLoader.scriptFlags[this.targetIndex] == FLAG_OFF) {
                    resetTree(this.pendingTree);
                    // loaded is set only when the tree was reset, so a script that set its flag
                    // leaves loaded as it was.
                    ScriptLoader.loaded = true;
                }
            }
        }
        // This exit is requested by opcode 81. Unlike normal completion, it sets loaded whether or
        // not the tree was reset.
        if (this.moveRequested) {
            if (this.targetIndex < 0 || ScriptLoader.scriptFlags[this.targetIndex] == FLAG_OFF) {
                resetTree(this.pendingTree);
            }
            ScriptLoader.loaded = true;
            this.moveRequested = false;
            commitPending();
        }
    }

    /**
     * Captures nine fields of the triggering sprite before initState changes them. There is a
     * single static snapshot, so a second save before commitPending overwrites the first.
     */
    public static void saveState(GridSprite sprite) {
        savedControlMode = sprite.controlMode;
        savedAnimFrame = sprite.animFrame;
        savedHold = sprite.hold;
        savedAnimState = sprite.animState;
        savedNextState = sprite.nextState;
        savedDir = sprite.dir;
        savedQueuedDir = sprite.queuedDir;
        savedCurDir = sprite.curDir;
        savedNextDir = sprite.nextDir;
        initState(sprite);
    }

    /**
     * controlMode always becomes -1. The animation and direction fields change only when animState
     * is -1 or -2. All four direction fields take flipParity of the current sprite's dir; for
     * example, dir 1 gives 3 and dir 2 gives 0.
     */
    public static void initState(GridSprite sprite) {
        sprite.controlMode = -1;
        int d = flipParity(GameWorld.npcs[GameWorld.currentNpcIndex].dir);
        if (sprite.animState == -1 || sprite.animState == -2) {
            sprite.animState = -1;
            sprite.nextState = -1;
            sprite.hold = (byte) 0;
            sprite.animFrame = 0;
            sprite.curDir = d;
            sprite.nextDir = d;
            sprite.queuedDir = d;
            sprite.dir = d;
        }
    }

    /**
     * XOR with 2 swaps 0 with 2 and 1 with 3.
     */
    static int flipParity(int d) {
        return d ^ 2;
    }

    /**
     * Restores controlMode whenever a sprite is pending, and restores the remaining eight fields
     * only if animState is still -1. Resetting the index to -1 makes a second call do nothing.
     */
    private void commitPending() {
        if (pendingSpriteIndex != (byte) -1) {
            GridSprite sprite = GameWorld.npcs[pendingSpriteIndex];
            sprite.controlMode = savedControlMode;
            if (sprite.animState == -1) {
                sprite.animState = savedAnimState;
                sprite.nextState = savedNextState;
                sprite.animFrame = savedAnimFrame;
                sprite.hold = savedHold;
                sprite.dir = savedDir;
                sprite.queuedDir = savedQueuedDir;
                sprite.curDir = savedCurDir;
                sprite.nextDir = savedNextDir;
            }
            pendingSpriteIndex = (byte) -1;
        }
    }

    /**
     * Runs the execution step of update without polling the trigger and without the sprite restore
     * or the loaded update. A non-zero flag still blocks it, and a completed tree is reset only
     * while the flag is off.
     */
    public void checkTrigger() {
        if (this.targetIndex >= 0 && ScriptLoader.scriptFlags[this.targetIndex] != FLAG_OFF) {
            return;
        }
        executeTree(this.pendingTree);
        if (parseIntExpr((String) this.pendingTree.elementAt(KIND_EVENT)) == TARGET_NULL) {
            this.actionReady = false;
            if (this.targetIndex < 0 || ScriptLoader.scriptFlags[this.targetIndex] == FLAG_OFF) {
                resetTree(this.pendingTree);
            }
        }
    }

    /**
     * Takes the text after the first space, or the whole line when there is none, splits it on
     * commas and trims each piece. Example: "on area,11,20,32,16" gives type 0 and areaBounds
     * {10,20,32,16}, and "sprite,3,5" gives spriteIndices {3,5}. An expression containing a comma
     * keeps only its first piece.
     */
    private void parseTarget(String line) {
        String[] parts = split(line.substring(line.indexOf(32) + 1, line.length()), ",");
        String kind = parts[0];
        if (kind.equals("area")) {
            this.targetType = AREA_NONE;
            this.areaBounds = new int[]{parseIntExpr(parts[KIND_EVENT]) - 1, parseIntExpr(parts[2]), parseIntExpr(parts[TARGET_AREA_OR_NEXT]), parseIntExpr(parts[TARGET_EXPRESSION])};
        } else if (kind.equals("nextArea")) {
            this.targetType = TARGET_AREA_OR_NEXT;
            this.areaBounds = new int[]{parseIntExpr(parts[KIND_EVENT]) - 1, parseIntExpr(parts[2]), parseIntExpr(parts[TARGET_AREA_OR_NEXT]), parseIntExpr(parts[TARGET_EXPRESSION])};
        } else if (kind.equals("sprite")) {
            this.spriteIndices = new int[(parts.length - 1)];
            for (int i2 = 0; i2 < this.spriteIndices.length; i2++) {
                this.spriteIndices[i2] = parseIntExpr(parts[i2 + 1]);
            }
            this.targetType = 1;
            this.waitFlag = false;
        } else if (kind.equals("null")) {
            this.targetType = TARGET_NULL;
        } else if (kind.equals("expression")) {
            this.targetType = TARGET_EXPRESSION;
            this.expressionText = parts[KIND_EVENT];
        } else {
            this.targetType = TARGET_NONE;
        }
    }

    /**
     * Polls the trigger only while ScriptLoader.loaded is set, and only when the current sprite's
     * pixelX equals its tileX and its pixelY equals tileY + 1. The pivot point starts at (tileX,
     * tileY).
     */
    private void checkAreaHit() {
        if (!ScriptLoader.loaded) {
            return;
        }
        int pivotPixelX = GameWorld.npcs[GameWorld.currentNpcIndex].tileX;
        int pivotPixelY = GameWorld.npcs[GameWorld.currentNpcIndex].tileY;
        if (GameWorld.npcs[GameWorld.currentNpcIndex].pixelX == pivotPixelX && GameWorld.npcs[GameWorld.currentNpcIndex].pixelY == pivotPixelY + 1) {
            // For sprite and nextArea triggers, the pivot moves by dir. Example: tileX 100, tileY
            // 50 and dir 1 give the pivot (124, 42). Area, null and expression triggers use the
            // unshifted point, and a dir outside 0 to 3 leaves it unshifted too.
            if (this.targetType == KIND_EVENT || this.targetType == TARGET_AREA_OR_NEXT) {
                switch (GameWorld.npcs[GameWorld.currentNpcIndex].dir) {
                    case MODE_PLAIN /*0*/:
                        pivotPixelX += 8;
                        pivotPixelY -= 24;
                        break;
                    case KIND_EVENT /*1*/:
                        pivotPixelX += 24;
                        pivotPixelY -= 8;
                        break;
                    case TARGET_NULL /*2*/:
                        pivotPixelX += 8;
                        pivotPixelY += 8;
                        break;
                    case TARGET_AREA_OR_NEXT /*3*/:
                        pivotPixelX -= 8;
                        pivotPixelY -= 8;
                        break;
                }
            }
            // The pivot is tested with rectsOverlap as a zero-size rectangle against each target's
            // bounds.
            switch (this.targetType) {
                case MODE_PLAIN /*0*/:
                case TARGET_AREA_OR_NEXT /*3*/:
                    // While latched, only leaving the area clears the latch; the first poll inside
                    // after that fires. With waitFlag set, firing also needs keyHeld and does not
                    // set the latch again, so holding the key inside can fire again after the
                    // script ends.
                    if (this.areaHitFlagged) {
                        if (!SpriteDrawer.rectsOverlap(pivotPixelX, pivotPixelY, 0, 0, this.areaBounds[MODE_PLAIN], this.areaBounds[KIND_EVENT], this.areaBounds[TARGET_NULL], this.areaBounds[TARGET_AREA_OR_NEXT])) {
                            this.areaHitFlagged = false;
                            return;
                        }
                        return;
                    } else if (SpriteDrawer.rectsOverlap(pivotPixelX, pivotPixelY, 0, 0, this.areaBounds[MODE_PLAIN], this.areaBounds[KIND_EVENT], this.areaBounds[TARGET_NULL], this.areaBounds[TARGET_AREA_OR_NEXT])) {
                        if (!this.waitFlag) {
                            this.areaHitFlagged = true;
                            this.actionReady = true;
                            return;
                        } else if (GameCanvas.keyHeld) {
                            this.actionReady = true;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                // Needs keyHeld. The first listed sprite that is visible and whose 16 by 16 box at
                // its pixel position overlaps the pivot fires the script, and its state is saved
                // for commitPending. Later matches are not checked.
                case KIND_EVENT /*1*/:
                    if (this.spriteIndices == null) {
                        return;
                    }
                    if (!GameCanvas.keyHeld) {
                        return;
                    }
                    for (int i = 0; i < this.spriteIndices.length; i++) {
                        if (GameWorld.npcs[this.spriteIndices[i]].visible && SpriteDrawer.rectsOverlap(pivotPixelX, pivotPixelY, 0, 0, GameWorld.npcs[this.spriteIndices[i]].pixelX, GameWorld.npcs[this.spriteIndices[i]].pixelY, 16, 16)) {
                            this.actionReady = true;
                            pendingSpriteIndex = (byte) this.spriteIndices[i];
                            saveState(GameWorld.npcs[this.spriteIndices[i]]);
                            return;
                        }
                    }
                    return;
                // A null trigger fires on the first poll that passes the loaded and position
                // checks.
                case TARGET_NULL /*2*/:
                    this.actionReady = true;
                    return;
                // The expression text is evaluated again on every qualifying poll until it returns
                // true.
                case TARGET_EXPRESSION /*4*/:
                    if (evalBoolExpr(this.expressionText)) {
                        this.actionReady = true;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Removes only ' ' characters, so tabs stay. Block conditions pass through it before
     * evalBoolExpr, so "a = 1" parses like "a=1".
     */
    private static String stripSpaces(String trimmed) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c != ' ') {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Returns the new entry's index as a short. Equal strings get separate entries, and the cast
     * wraps once the pool passes 32767 entries.
     */
    short addStringToPool(String s) {
        stringPool.addElement(s);
        return (short) (stringPool.size() - 1);
    }

    /**
     * Node layout: [0] is the run status (0 pending, 1 started, 2 done), [1] is the label's pool
     * index, and the instruction is copied from [2] on. The opcode therefore lands in [2] and the
     * operands start at [3]. Example: instruction {9, x, y} becomes {type, ref, 9, x, y}.
     */
    void addNode(Vector parent, short type, String body, short[] tree) {
        short[] node = new short[(tree.length + TARGET_NULL)];
        node[MODE_PLAIN] = type;
        node[KIND_EVENT] = addStringToPool(body);
        System.arraycopy(tree, MODE_PLAIN, node, TARGET_NULL, tree.length);
        parent.addElement(node);
    }

    /**
     * Builds one block from script rows start to end - 1. Each label appends '|' and the element's
     * own vector index, so a label is the index path from the root. Example: rows [255 c], [op],
     * [254] give the root element 3 labelled "|3", a subtree whose elements 3, 4 and 5 are
     * labelled "|3|3", "|3|4" and "|3|5".
     */
    private Vector buildTree(short[][] script, int start, int end, String label, int mode) {
        int l = 3;
        Vector parent = new Vector();
        // Header: [0] block mode, [1] completion status, [2] cursor index.
        parent.addElement(new StringBuffer().append("").append(mode).toString());
        parent.addElement("0");
        parent.addElement("3");
        // A nested block receives its opener row, script[start - 1], as element 3, so its body
        // starts at element 4. That is the range mode-0 execution and evaluation scan.
        if (start > 0) {
            addNode(parent, (short) 0, new StringBuffer().append(label).append("|").append(l).toString(), script[start - 1]);
            l++;
        }
        // Close rows that appear here without an opener, such as 254 inside a 255 range, are added
        // as ordinary nodes and become the block's last element.
        for (int i2 = start; i2 < end; i2++) {
            String childLabel = new StringBuffer().append(label).append("|").append(l).toString();
            l++;
            int op = getCode(script[i2][MODE_PLAIN]);
            int blockEnd;
            switch (op) {
                case (int) BLOCK_IF_239 /*239*/:
                    blockEnd = findMatchingEnd(script, i2, (short) 239, (short) 238);
                    // Only 239 builds a mode-0 block; the other three openers build in-order
                    // blocks. i2 then jumps to the close row, which the subtree already holds.
                    parent.addElement(buildTree(script, i2 + 1, blockEnd + 1, childLabel, MODE_PLAIN));
                    i2 = blockEnd;
                    break;
                case (int) BLOCK_IF_251 /*251*/:
                    blockEnd = findMatchingEnd(script, i2, (short) 251, (short) 250);
                    parent.addElement(buildTree(script, i2 + 1, blockEnd + 1, childLabel, KIND_EVENT));
                    i2 = blockEnd;
                    break;
                case (int) BLOCK_IF_253 /*253*/:
                    blockEnd = findMatchingEnd(script, i2, (short) 253, (short) 252);
                    parent.addElement(buildTree(script, i2 + 1, blockEnd + 1, childLabel, KIND_EVENT));
                    i2 = blockEnd;
                    break;
                case (int) BLOCK_IF_255 /*255*/:
                    blockEnd = findMatchingEnd(script, i2, (short) 255, (short) 254);
                    parent.addElement(buildTree(script, i2 + 1, blockEnd + 1, childLabel, KIND_EVENT));
                    i2 = blockEnd;
                    break;
                default:
                    addNode(parent, (short) 0, childLabel, script[i2]);
                    break;
            }
        }
        return parent;
    }

    /**
     * Finds the first direct instruction with opcode 237 at index 3 or later. Subtrees are not
     * searched, so a 237 inside an inner block belongs to that block alone.
     */
    private int findElse(Vector tree) {
        for (int i = 3; i < tree.size(); i++) {
            Object node = tree.elementAt(i);
            if (!(node instanceof Vector) && nodeKind((short[]) node) == 237) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts depth from start, which holds the open code, so depth is 1 after it and nested pairs
     * of the same codes are skipped. Example: rows 255, 255, 254, 254 starting at 0 return 3.
     * Other block codes are not counted. It returns -1 when no match is found.
     */
    private int findMatchingEnd(short[][] code, int start, short openCode, short closeCode) {
        int depth = 0;
        for (int i = start; i < code.length; i++) {
            int kind = getCode(code[i][MODE_PLAIN]);
            if (kind == openCode) {
                depth++;
            } else if (kind == closeCode) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Looks up the label text for a pool index and reports that node as done in this runner's
     * tree. It is public, so a node left started by a binding opcode can be completed from
     * outside.
     */
    public void executeStringRef(int ref) {
        String label = (String) stringPool.elementAt(ref);
        evaluateTree(this.pendingTree, label);
    }

    /**
     * Marks the element named by the label done and passes completion upward, returning 2 when
     * this tree is done and 0 otherwise. Example: at the root, "|3|4" selects element 3 and passes
     * "|4" down. Within that child, the label has no further '|', so element 4 is the target and
     * the remaining label is empty.
     */
    private short evaluateTree(Vector tree, String label) {
        if (tree.size() <= 0) {
            return TARGET_NULL;
        }
        int labelEnd = label.indexOf(124, 1);
        if (labelEnd == -1) {
            labelEnd = label.length();
        }
        int ownIndex = parseIntExpr((String) tree.elementAt(MODE_PLAIN));
        // This local shadows the field of the same name; it is a vector index taken from the label
        // path.
        int targetIndex = parseIntExpr(label.substring(KIND_EVENT, labelEnd));
        switch (ownIndex) {
            // All-at-once block: it is done only when every body element from 4 to size - 2 is
            // done. The opener and closer are not counted, and the status slot is rewritten on
            // each report.
            case MODE_PLAIN /*0*/:
                int allDone = TARGET_NULL;
                for (int i = TARGET_EXPRESSION; i < tree.size() - 1; i++) {
                    Object node = tree.elementAt(i);
                    if (node instanceof Vector) {
                        Vector child = (Vector) node;
                        if (i == targetIndex) {
                            short r = evaluateTree(child, label.substring(labelEnd, label.length()));
                            if (r != TARGET_NULL) {
                                allDone = MODE_PLAIN;
                            }
                        } else if (parseIntExpr((String) child.elementAt(KIND_EVENT)) != TARGET_NULL) {
                            allDone = MODE_PLAIN;
                        }
                    } else {
                        short[] instruction = (short[]) node;
                        if (i == targetIndex) {
                            instruction[MODE_PLAIN] = (short) 2;
                        }
                        if (instruction[MODE_PLAIN] != TARGET_NULL) {
                            allDone = MODE_PLAIN;
                        }
                    }
                }
                tree.setElementAt(new StringBuffer().append("").append(allDone).toString(), KIND_EVENT);
                return (short) allDone;
            // In-order block: completing the element also advances the cursor by one. The block is
            // done when the completed element is the last one. A child subtree that is not yet
            // done leaves the cursor where it is.
            case KIND_EVENT /*1*/:
                Object node2 = tree.elementAt(targetIndex);
                if (node2 instanceof Vector) {
                    short r2 = evaluateTree((Vector) node2, label.substring(labelEnd, label.length()));
                    if (r2 == TARGET_NULL) {
                        tree.setElementAt(new StringBuffer().append("").append(parseIntExpr((String) tree.elementAt(2)) + 1).toString(), 2);
                        if (targetIndex == tree.size() - 1) {
                            tree.setElementAt("2", KIND_EVENT);
                            return (short) 2;
                        }
                        return (short) 0;
                    }
                    return (short) 0;
                }
                tree.setElementAt(new StringBuffer().append("").append(parseIntExpr((String) tree.elementAt(2)) + 1).toString(), 2);
                ((short[]) tree.elementAt(targetIndex))[MODE_PLAIN] = (short) 2;
                if (targetIndex == tree.size() - 1) {
                    tree.setElementAt("2", KIND_EVENT);
                    return (short) 2;
                }
                return (short) 0;
            // Any other mode counts as done.
            default:
                return (short) 2;
        }
    }

    /**
     * Does the ready work of a tree and skips trees already marked done. Mode 0 visits every body
     * element on each call. Mode 1 acts on the element at the cursor, recursing at once through
     * block control codes and returning after handing one plain instruction to executeNode.
     */
    private void executeTree(Vector tree) {
        if (tree.size() <= 0) {
            return;
        }
        if (parseIntExpr((String) tree.elementAt(KIND_EVENT)) == TARGET_NULL) {
            return;
        }
        int ownIndex = parseIntExpr((String) tree.elementAt(MODE_PLAIN));
        Object node;
        int targetIndex;
        switch (ownIndex) {
            case MODE_PLAIN /*0*/:
                for (int j = TARGET_EXPRESSION; j < tree.size() - 1; j++) {
                    node = tree.elementAt(j);
                    if (node instanceof Vector) {
                        executeTree((Vector) node);
                    } else {
                        executeNode((short[]) node);
                    }
                }
                return;
            case KIND_EVENT /*1*/:
                targetIndex = parseIntExpr((String) tree.elementAt(2));
                node = tree.elementAt(targetIndex);
                if (node instanceof Vector) {
                    executeTree((Vector) node);
                    return;
                }
                short[] instruction = (short[]) node;
                int r;
                short[] s;
                switch (nodeKind(instruction)) {
                    // The divider jumps to the last element and reports it, which completes this
                    // block. In a conditional this skips the part after the divider once the true
                    // branch reaches it.
                    case BLOCK_END_237 /*237*/:
                        r = tree.size() - 1;
                        tree.setElementAt(new StringBuffer().append("").append(r).toString(), 2);
                        s = (short[]) tree.elementAt(r);
                        executeStringRef(s[KIND_EVENT]);
                        return;
                    // Close rows: the cursor moves on and the row is reported. Because it is the
                    // block's last element, the report completes the block.
                    case BLOCK_ELSE_238 /*238*/:
                    case BLOCK_ELSE_250 /*250*/:
                    case (int) BLOCK_IF_254 /*254*/:
                        tree.setElementAt(new StringBuffer().append("").append(parseIntExpr((String) tree.elementAt(2)) + 1).toString(), 2);
                        executeStringRef(instruction[KIND_EVENT]);
                        return;
                    // An opener at the cursor is stepped over and the body runs in the same call.
                    case BLOCK_IF_239 /*239*/:
                    case BLOCK_IF_251 /*251*/:
                        tree.setElementAt(new StringBuffer().append("").append(parseIntExpr((String) tree.elementAt(2)) + 1).toString(), 2);
                        executeTree(tree);
                        return;
                    // The closer of a 253 block sends the cursor back to element 3, so the
                    // opener's condition is tested again and the body repeats while it holds.
                    case BLOCK_ELSE_252 /*252*/:
                        tree.setElementAt(new StringBuffer().append("").append(3).toString(), 2);
                        executeTree(tree);
                        return;
                    // The condition is the stringTable text named by the opener's first operand,
                    // with spaces removed. If true, every node in the block returns to pending and
                    // the body restarts at element 4. If false, the cursor moves to the closer,
                    // which is reported and completes the block.
                    case BLOCK_IF_253 /*253*/:
                        if (evalBoolExpr(stripSpaces(resolveText(stringTable[getOperand(instruction[3])])))) {
                            resetTree(tree);
                            tree.setElementAt(new StringBuffer().append("").append(targetIndex + 1).toString(), 2);
                            executeTree(tree);
                            return;
                        }
                        r = tree.size() - 1;
                        tree.setElementAt(new StringBuffer().append("").append(r).toString(), 2);
                        s = (short[]) tree.elementAt(r);
                        executeStringRef(s[KIND_EVENT]);
                        return;
                    // True runs the block from element 4. False resumes after the first 237
                    // divider, or completes the block when there is none. Example: elements
                    // [3]=255, [4]=A, [5]=237, [6]=B, [7]=254 with a false condition set the
                    // cursor to 6.
                    case BLOCK_IF_255 /*255*/:
                        String expr = resolveText(stringTable[getOperand(instruction[3])]);
                        String str = "";
                        boolean met = evalBoolExpr(stripSpaces(expr));
                        int nextIndex;
                        if (met) {
                            nextIndex = targetIndex + 1;
                        } else {
                            nextIndex = findElse(tree);
                            if (nextIndex == -1) {
                                r = tree.size() - 1;
                                tree.setElementAt(new StringBuffer().append("").append(r).toString(), 2);
                                s = (short[]) tree.elementAt(r);
                                executeStringRef(s[KIND_EVENT]);
                                return;
                            }
                            nextIndex++;
                        }
                        tree.setElementAt(new StringBuffer().append("").append(nextIndex).toString(), 2);
                        executeTree(tree);
                        return;
                    // A plain instruction at the cursor does nothing here once started, so a node
                    // waiting on a bound object is revisited without being run again.
                    default:
                        executeNode(instruction);
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Returns the tree to its built state: status "0", cursor "3" and every instruction's status
     * 0, recursively. The mode in slot 0 is kept.
     */
    private void resetTree(Vector tree) {
        for (int i = 0; i < tree.size(); i++) {
            Object o = tree.elementAt(i);
            switch (i) {
                case MODE_PLAIN /*0*/:
                    break;
                case KIND_EVENT /*1*/:
                    tree.setElementAt("0", KIND_EVENT);
                    break;
                case TARGET_NULL /*2*/:
                    tree.setElementAt("3", TARGET_NULL);
                    break;
                default:
                    if (!(o instanceof Vector)) {
                        ((short[]) o)[MODE_PLAIN] = (short) 0;
                        break;
                    }
                    resetTree((Vector) o);
                    break;
            }
        }
    }

    /**
     * Runs only from status 0 and sets status 1 first, so a node starts once until resetTree. Most
     * opcodes act and fall through to executeStringRef. Opcodes 8, 14, 15, 17, 86, and 13 with an
     * effect from 0 to 7, return after binding the label. Opcodes 63 and 64 return with nothing
     * bound and stay started.
     */
    private void executeNode(short[] node) {
        if (node[MODE_PLAIN] != (short) 0) {
            return;
        }
        node[MODE_PLAIN] = (short) 1;
        int kind = nodeKind(node);
        switch (kind) {
            // Writes a into the event's flag as a byte. A positive value also clears actionReady,
            // and from the next update on, the non-zero flag stops all work. A move queued by
            // opcode 2 or 76 is applied here.
            case KIND_EVENT /*1*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                if (this.targetIndex >= 0) {
                    ScriptLoader.scriptFlags[this.targetIndex] = (byte) a;
                    if (a > 0) {
                        this.actionReady = false;
                    }
                }
                if (movePending) {
                    flushPendingMove();
                }
                if (battleWaitFlag) {
                    battleWaitFlag = false;
                }
                break;
            }
            // Queues a move from operands 3 to 6, with operand 7 as the final flag. It is applied
            // only when opcode 1 or 81 runs later.
            case KIND_LEVEL /*2*/:
                setPendingMove(resolveValue(node[3]), resolveValue(node[4]), resolveValue(node[5]), resolveValue(node[6]), evalCondition(node[7]));
                GameWorld.respawnNpc();
                break;
            // "add" gives items a and b through giveArtifact. Any other word passes them to
            // consumeFromEquipList.
            case TARGET_AREA_OR_NEXT /*3*/: {
                boolean p = resolveString(node[TARGET_AREA_OR_NEXT]).equals("add");
                int a = resolveValue(node[TARGET_EXPRESSION]);
                int b = resolveValue(node[5]);
                if (p) {
                    GameWorld.giveArtifact(a, b);
                    break;
                }
                GameWorld.consumeFromEquipList(a, b);
                break;
            }
            case TARGET_EXPRESSION /*4*/:
                GameCanvas.initScreen((byte) resolveValue(node[TARGET_AREA_OR_NEXT]), (byte) resolveValue(node[TARGET_EXPRESSION]), resolveString(node[5]), resolveString(node[6]), false);
                GameWorld.respawnNpc();
                break;
            // ScriptLoader.loaded gates checkAreaHit for every runner, so a false value here stops
            // all trigger polling until it is set again.
            case keyOkFlag /*5*/:
                ScriptLoader.loaded = evalCondition(node[TARGET_AREA_OR_NEXT]);
                GameWorld.respawnNpc();
                break;
            // Operand 3 names the target, "temp" or a bracketed "event" index. Operand 4 is an
            // arithmetic expression, evaluated by evalArithExpr.
            case OP_6 /*6*/: {
                String varName = resolveString(node[TARGET_AREA_OR_NEXT]);
                String expr = resolveString(node[TARGET_EXPRESSION]);
                assignValue(varName, expr);
                break;
            }
            // The node stays started after the move begins, until its label is reported back.
            case OP_8 /*8*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                int c = resolveValue(node[5]);
                GameWorld.npcs[a].bindListener(this, node[KIND_EVENT]);
                GameWorld.npcs[a].moveTo(b, c);
                return;
            }
            case OP_9 /*9*/:
                lastValue = resolveValue(node[TARGET_EXPRESSION]);
                break;
            // Clears the sprite's next state before placing it with operands 5, 6 and 7.
            case OP_10 /*10*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[5]);
                int c = resolveValue(node[6]);
                int d = resolveValue(node[7]);
                GameWorld.npcs[a].setNextState(-1);
                GameWorld.npcs[a].placeAt(b, c, d);
                break;
            }
            case OP_11 /*11*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                GameWorld.npcs[a].hide();
                break;
            }
            case OP_12 /*12*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].setNextDir(b);
                break;
            }
            // setEffect runs in both branches. Only an effect value from 0 to 7 keeps the node
            // waiting; other values complete at once. Example: b = 3 waits, b = 9 continues.
            case OP_13 /*13*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                if (b < 0 || b > VALUE_KIND_7) {
                    GameWorld.npcs[a].setEffect(b);
                    break;
                }
                GameWorld.npcs[a].setEffect(b);
                GameWorld.npcs[a].bindListener(this, node[KIND_EVENT]);
                return;
            }
            // When operand 6 is true, the wait and the binding apply to the current sprite instead
            // of sprite a.
            case OP_14 /*14*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                boolean p = evalCondition(node[TARGET_EXPRESSION]);
                int b = resolveValue(node[5]);
                int unit = a;
                if (evalCondition(node[OP_6])) {
                    unit = GameWorld.currentNpcIndex;
                }
                GameWorld.npcs[unit].waitFor(p, b);
                GameWorld.npcs[unit].bindListener(this, node[KIND_EVENT]);
                return;
            }
            case OP_15 /*15*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                byte action = (byte) resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].queueAction(action);
                // Like the other listener ops, this one binds node[1], the node's label.
                GameWorld.npcs[a].bindListener(this, node[KIND_EVENT]);
                return;
            }
            // Operand 5 is a comma-separated list, trimmed into an array. Operand 3 is passed as
            // the final boolean.
            case OP_16 /*16*/: {
                boolean p = evalCondition(node[TARGET_AREA_OR_NEXT]);
                GameWorld.showDialog(resolveString(node[TARGET_EXPRESSION]), split(resolveString(node[5]), ","), p);
                GameWorld.respawnNpc();
                break;
            }
            // A single value makes that sprite the current one. Two values "x,y" set the camera
            // position and pauseFlag instead. In both cases the screen callback receives the label
            // and the node waits.
            case OP_17 /*17*/: {
                GameWorld.pauseFlag = false;
                String s = resolveString(node[TARGET_AREA_OR_NEXT]);
                String[] p3 = split(s, ",");
                if (p3.length == 1) {
                    GameWorld.currentNpcIndex = (byte) parseIntExpr(p3[0]);
                } else {
                    int tx = parseIntExpr(p3[0]);
                    int ty = parseIntExpr(p3[1]);
                    GameWorld.cameraX = tx;
                    GameWorld.cameraY = ty;
                    GameWorld.pauseFlag = true;
                }
                GameWorld.screen.setCallback(this, node[KIND_EVENT]);
                Camera.pendingCallback = true;
                GameWorld.respawnNpc();
                return;
            }
            case OP_18 /*18*/:
                GameWorld.startGame();
                break;
            // The array operand must not be the 8191 marker and needs at least one entry, since
            // ids[0] becomes the current sprite. Each value is cast to byte.
            case OP_19 /*19*/: {
                short[] ids = resolveArray(node[TARGET_AREA_OR_NEXT]);
                GameWorld.partyIds = new byte[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    GameWorld.partyIds[i] = (byte) ids[i];
                }
                GameWorld.phase = (byte) 0;
                GameWorld.currentNpcIndex = (byte) ids[0];
                break;
            }
            case OP_20 /*20*/:
                GameWorld.addDropType(resolveValue(node[TARGET_AREA_OR_NEXT]));
                break;
            // Operand 5 set to "null" gives a pending phase of -1. Any other text is parsed as an
            // integer and cast to byte.
            case OP_21 /*21*/: {
                boolean p = evalCondition(node[TARGET_AREA_OR_NEXT]);
                boolean p2 = evalCondition(node[TARGET_EXPRESSION]);
                if (resolveString(node[5]).equals("null")) {
                    BattleScreen.pendingPhase = -1;
                } else {
                    BattleScreen.pendingPhase = (byte) parseIntExpr(resolveString(node[5]));
                }
                GameWorld.endBattle(p, p2);
                GameWorld.respawnNpc();
                break;
            }
            // Marks a battle wait. Opcode 81 later reacts to it by switching scene.
            case OP_22 /*22*/:
                beginBattleWait();
                break;
            case OP_23 /*23*/:
                GameWorld.addIndex(resolveValue(node[TARGET_AREA_OR_NEXT]), evalCondition(node[TARGET_EXPRESSION]));
                break;
            case OP_24 /*24*/:
                GameWorld.removeIndex(resolveValue(node[TARGET_AREA_OR_NEXT]), evalCondition(node[TARGET_EXPRESSION]));
                break;
            // Only the word "true" in operand 3 adds buff buffID to player a. Any other word does
            // nothing.
            case OP_25 /*25*/: {
                boolean p = resolveString(node[TARGET_AREA_OR_NEXT]).equals("true");
                int a = resolveValue(node[TARGET_EXPRESSION]);
                int buffID = resolveValue(node[5]);
                if (p) {
                    GameWorld.addStatusEffect(GameWorld.players[a], buffID);
                }
                break;
            }
            case OP_26 /*26*/: {
                boolean p = resolveString(node[TARGET_AREA_OR_NEXT]).equals("add");
                int a = resolveValue(node[TARGET_EXPRESSION]);
                resolveValue(node[5]);
                if (p) {
                    GameWorld.giveEquipment(a);
                }
                break;
            }
            // Experience is added only for "add"; any other word leaves it unchanged.
            case fieldHalfWidth /*30*/: {
                boolean p = resolveString(node[TARGET_AREA_OR_NEXT]).equals("add");
                int a = resolveValue(node[TARGET_EXPRESSION]);
                int b = resolveValue(node[5]);
                if (p) {
                    GameWorld.players[a].exp += b;
                }
                break;
            }
            // Example: "add" with 50 passes 50 to addGold, and any other word passes -50.
            case OP_31 /*31*/: {
                boolean p = resolveString(node[TARGET_AREA_OR_NEXT]).equals("add");
                int a = resolveValue(node[TARGET_EXPRESSION]);
                int amount = p ? a : -a;
                GameWorld.addGold(amount);
                break;
            }
            // Shifts the point by half a tile and enqueues it. If tileWidth is 16, position (100,
            // 60) becomes (108, 52). The last argument is c + 5000 for sprite 23 and c + 40
            // otherwise, so 92 here. Operand 6 is reduced to 0 or 1.
            case OP_32 /*32*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]) + Camera.tileWidth / 2;
                int c = resolveValue(node[5]) - Camera.tileWidth / 2;
                int flip = resolveValue(node[6]) == 0 ? 0 : KIND_EVENT;
                if (a == 23) {
                    RenderQueue.enqueue(b, c, a, flip, c + 5000);
                    break;
                }
                RenderQueue.enqueue(b, c, a, flip, c + 40);
                break;
            }
            // Stores the randomRange result for operands 4 and 5 in the variable named by operand
            // 3. The result passes through its decimal text, which assignValue parses again.
            case OP_35 /*35*/: {
                int rand = GameWorld.randomRange(resolveValue(node[TARGET_EXPRESSION]), resolveValue(node[5]));
                assignValue(resolveString(node[TARGET_AREA_OR_NEXT]), new StringBuffer().append(rand).append("").toString());
                break;
            }
            case OP_36 /*36*/:
                Camera.fadeMode = (byte) resolveValue(node[TARGET_AREA_OR_NEXT]);
                Camera.pendingMessage = resolveString(node[TARGET_EXPRESSION]);
                Camera.changed = true;
                break;
            case OP_37 /*37*/:
                GameCanvas.openMenu(GameCanvas.splitText(resolveString(node[TARGET_AREA_OR_NEXT]), 11));
                break;
            case OP_38 /*38*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].setSpeedLevel(b);
                break;
            }
            case OP_39 /*39*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].setDelayLevel(b);
                break;
            }
            case OP_40 /*40*/: {
                short[] vals = resolveArray(node[TARGET_AREA_OR_NEXT]);
                byte[] ns = new byte[vals.length];
                for (int i2 = 0; i2 < vals.length; i2++) {
                    ns[i2] = (byte) vals[i2];
                }
                GameCanvas.instance.setShopItems(ns);
                GameCanvas.setScene((byte) 36);
                GameCanvas.instance.selectedIndex = (byte) 0;
                GameWorld.respawnNpc();
                break;
            }
            case OP_41 /*41*/: {
                short[] vals2 = resolveArray(node[TARGET_AREA_OR_NEXT]);
                byte[] ns2 = new byte[vals2.length];
                for (int i3 = 0; i3 < vals2.length; i3++) {
                    ns2[i3] = (byte) vals2[i3];
                }
                GameCanvas.instance.setGoodsList(ns2);
                GameCanvas.setScene((byte) 38);
                GameCanvas.instance.selectedIndex = (byte) 0;
                GameWorld.respawnNpc();
                break;
            }
            case OP_42 /*42*/:
                GameCanvas.setScene((byte) 34);
                GameCanvas.instance.selectedIndex = (byte) 0;
                GameWorld.respawnNpc();
                break;
            case OP_44 /*44*/:
                GameWorld.syncPlayerStats();
                break;
            case OP_45 /*45*/:
                GameCanvas.setScene((byte) 11);
                break;
            // Sets player a's level, with skill changes placed after resetPlayers: player 0 above
            // level 1 gets skills 1 to 4, and level 1 clears them. Experience then restarts at 0,
            // hp and mp are filled to their maxima, and expNeeded comes from calcCost(b).
            case OP_46 /*46*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                if (b == KIND_EVENT) {
                    GameWorld.players[a].skillIds = null;
                }
                GameWorld.players[a].level = (byte) b;
                GameWorld.resetPlayers();
                if (a == 0 && b > KIND_EVENT) {
                    GameWorld.players[a].skillIds = new byte[]{1, 2, 3, 4};
                }
                if (b == KIND_EVENT) {
                    GameWorld.players[a].skillIds = null;
                }
                GameWorld.players[a].exp = KIND_NONE;
                GameWorld.players[a].hp = GameWorld.players[a].maxHp;
                GameWorld.players[a].mp = GameWorld.players[a].maxMp;
                GameWorld.players[a].expNeeded = GameWorld.calcCost(b);
                break;
            }
            // A second operand of 0 releases the music player; any other value plays a with it.
            case OP_47 /*47*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                if (b == 0) {
                    MusicPlayer.release();
                    break;
                }
                MusicPlayer.play(a, b);
                break;
            }
            // The command is sent only when sentCount[a] is non-zero.
            case OP_48 /*48*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                if (PayPoint.sentCount[a] != 0) {
                    GameCanvas.sendCommand(a);
                }
                break;
            }
            case OP_49 /*49*/:
                GameWorld.running = evalCondition(node[TARGET_AREA_OR_NEXT]);
                break;
            case OP_50 /*50*/:
                GameWorld.dialogOpen = evalCondition(node[TARGET_AREA_OR_NEXT]);
                break;
            case OP_51 /*51*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                byte state = (byte) resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].setNextState(state);
                break;
            }
            // The stored value is the opposite of the condition.
            case OP_52 /*52*/:
                GameWorld.autoFight = !evalCondition(node[TARGET_AREA_OR_NEXT]);
                break;
            // b selects one of the six values in colors, so it must be from 0 to 5.
            case OP_53 /*53*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                int[] colors = new int[]{16777215, 16711680, 255, 16776960, 65280, 0};
                GameWorld.startFlash(a, colors[b]);
                break;
            }
            case OP_54 /*54*/:
                GameWorld.shakeTimer = resolveValue(node[TARGET_AREA_OR_NEXT]);
                break;
            case OP_55 /*55*/:
                BattleScreen.battleEnded = evalCondition(node[TARGET_AREA_OR_NEXT]);
                break;
            case OP_57 /*57*/:
                resolveValue(node[TARGET_AREA_OR_NEXT]);
                break;
            // The image is looked up by "s" plus the type number; for example, b = 7 looks up
            // "s7".
            case OP_58 /*58*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].typeIndex = (byte) b;
                GameWorld.npcs[a].spriteImage = GameWorld.findNameIndex(new StringBuffer().append("s").append(b).toString());
                break;
            }
            // "null" as the first piece clears the hint with index -1. Otherwise the three
            // comma-separated pieces set the hint index, x and y.
            case OP_62 /*62*/: {
                String[] parts = split(resolveString(node[TARGET_AREA_OR_NEXT]), ",");
                if (parts[0].equals("null")) {
                    Camera.hintIndex = -1;
                    break;
                }
                Camera.hintIndex = parseIntExpr(parts[0]);
                Camera.hintX = parseIntExpr(parts[KIND_EVENT]);
                Camera.hintY = parseIntExpr(parts[2]);
                break;
            }
            // Returns without reporting, so in an in-order block the cursor stays on this node
            // until executeStringRef is called with its label.
            case OP_63 /*63*/:
                return;
            case OP_64 /*64*/:
                return;
            case OP_67 /*67*/:
                Camera.paused = evalCondition(node[TARGET_AREA_OR_NEXT]);
                break;
            case OP_74 /*74*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.npcs[a].controlMode = (byte) b;
                break;
            }
            // Captures the music id and the current sprite's pixel position and dir for a later
            // opcode 76.
            case OP_75 /*75*/:
                savedTargetA = GameWorld.musicId;
                savedTargetB = GameWorld.npcs[GameWorld.currentNpcIndex].pixelX;
                savedTargetC = GameWorld.npcs[GameWorld.currentNpcIndex].pixelY;
                savedTargetD = GameWorld.npcs[GameWorld.currentNpcIndex].dir;
                break;
            case OP_76 /*76*/:
                setPendingMove(savedTargetA, savedTargetB, savedTargetC, savedTargetD, true);
                GameWorld.respawnNpc();
                break;
            // Like opcodes 82, 83 and 87, this stores a count in ScriptLoader.currentScript, which
            // expressions read as "temp".
            case OP_80 /*80*/:
                ScriptLoader.currentScript = GameWorld.getItemCount(resolveValue(node[TARGET_AREA_OR_NEXT]));
                break;
            // Writes the flag unless targetIndex is negative or GameWorld.loading is set. It then
            // stops the trigger and requests update's early exit. A queued move is applied, and a
            // pending battle wait switches to scene 15.
            case OP_81 /*81*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                if (!(this.targetIndex < 0 || GameWorld.loading)) {
                    ScriptLoader.scriptFlags[this.targetIndex] = (byte) a;
                }
                this.actionReady = false;
                this.moveRequested = true;
                if (movePending) {
                    flushPendingMove();
                }
                if (battleWaitFlag) {
                    battleWaitFlag = false;
                    GameCanvas.setScene((byte) 15);
                }
                break;
            }
            case OP_82 /*82*/:
                ScriptLoader.currentScript = GameWorld.getPotionCount(resolveValue(node[TARGET_AREA_OR_NEXT]));
                break;
            case OP_83 /*83*/:
                ScriptLoader.currentScript = GameWorld.getFirstPotionBonus();
                break;
            case OP_84 /*84*/:
                Camera.hintIndex = resolveValue(node[TARGET_AREA_OR_NEXT]);
                Camera.hintX = resolveValue(node[TARGET_EXPRESSION]);
                Camera.hintY = resolveValue(node[5]);
                break;
            // Selects sprite a and sets its control mode. A mode of 0 clears the selection back to
            // -1.
            case OP_85 /*85*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                int b = resolveValue(node[TARGET_EXPRESSION]);
                GameWorld.selectedNpc = a;
                GameWorld.npcs[a].controlMode = (byte) b;
                if (b == 0) {
                    GameWorld.selectedNpc = -1;
                }
                break;
            }
            // Binds the label without starting anything, so the node waits until that label is
            // reported.
            case OP_86 /*86*/: {
                int a = resolveValue(node[TARGET_AREA_OR_NEXT]);
                GameWorld.npcs[a].bindListener(this, node[KIND_EVENT]);
                return;
            }
            case OP_87 /*87*/:
                ScriptLoader.currentScript = GameWorld.getEquipCount(resolveValue(node[TARGET_AREA_OR_NEXT]));
                break;
            case OP_88 /*88*/:
                resolveValue(node[TARGET_AREA_OR_NEXT]);
                break;
            case OP_89 /*89*/:
                GameCanvas.instance.initRain();
                GameCanvas.rainActive = true;
                break;
            case OP_90 /*90*/:
                GameCanvas.setScene((byte) resolveValue(node[TARGET_AREA_OR_NEXT]));
                break;
            case OP_93 /*93*/:
                Camera.curtainOffset = 0;
                Camera.changed = false;
                break;
            case OP_94 /*94*/:
                Camera.paused = true;
                break;
            case OP_95 /*95*/:
                Camera.paused = false;
                break;
            default:
                break;
        }
        // Reports completion for every opcode that reaches the end of the switch; unknown opcodes
        // therefore complete with no effect.
        executeStringRef(node[KIND_EVENT]);
    }

    /**
     * Only stores values; nothing moves until flushPendingMove runs from opcode 1 or 81. A second
     * call before then replaces the stored move.
     */
    public static void setPendingMove(int mapId, int x, int y, int dir, boolean fade) {
        pendingX = mapId;
        pendingY = x;
        pendingW = y;
        pendingH = dir;
        movePending = true;
        pendingWaitFlag = fade;
    }

    /**
     * Passes pendingY, pendingW, pendingH and pendingWaitFlag to setPlacement, then pendingX to
     * setMusic.
     */
    public static void flushPendingMove() {
        GameWorld.setPlacement(pendingY, pendingW, pendingH, pendingWaitFlag);
        GameWorld.setMusic(pendingX);
    }

    /**
     * battleResult 1 is the value the "isWin" atom tests for.
     */
    public static void beginBattleWait() {
        battleWaitFlag = true;
        BattleScreen.battleResult = 1;
    }

    /**
     * Splits on delim, removes a '\r' just before each match, trims each piece and drops empty
     * pieces. Example: "a\r\n\n b " split on "\n" gives {"a", "b"}. An empty text gives an empty
     * array, so callers that read parts[0] need non-empty input.
     */
    public static String[] splitTrimmed(String text, String delim) {
        Vector parts = new Vector();
        int start = 0;
        boolean done = false;
        int end = 0;
        while (!done) {
            end = text.indexOf(delim, start);
            if (end == -1) {
                end = text.length();
                done = true;
            }
            int cut = end;
            if (end > 0 && text.charAt(end - 1) == '\r') {
                cut = end - 1;
            }
            String part = text.substring(start, cut).trim();
            if (!part.equals("")) {
                parts.addElement(part);
            }
            // start moves one character past the match, so delim is treated as a single character.
            start = end + 1;
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        Object obj = null;
        return out;
    }

    /**
     * Returns the text before the first space, or the whole string when there is no space.
     */
    private String firstWord(String s) {
        return s.indexOf(32) != -1 ? s.substring(0, s.indexOf(32)) : s.substring(0, s.length());
    }

    /**
     * The opcode sits at node[2], after addNode's two header slots.
     */
    private int nodeKind(short[] node) {
        return getCode(node[TARGET_NULL]);
    }

    public static String[] split(String text, String delim) {
        return splitTrimmed(text, delim);
    }

    /**
     * Runs one more execution step before testing, so polling this method also advances the
     * script.
     */
    public boolean isFinished() {
        executeTree(this.pendingTree);
        if (parseIntExpr((String) this.pendingTree.elementAt(KIND_EVENT)) == TARGET_NULL) {
            return true;
        }
        return false;
    }

    /**
     * Header strings and script tokens go through the same evaluator, so named values such as
     * "temp" are accepted wherever an integer is parsed.
     */
    public static int parseIntExpr(String e) {
        return evalIntValue(e);
    }

    /**
     * Throws NumberFormatException for text that is not a short literal.
     */
    public static short parseShortValue(String s) {
        return Short.parseShort(s);
    }

    private String resolveText(String text) {
        return text;
    }

    /**
     * '&' is logical and, '@' is logical or. It returns the first one found at depth 0, excluding
     * index 0. Splitting at the first operator makes chains right-nested with no precedence:
     * "a@b&c" evaluates as a || (b && c).
     */
    private static int findTopLevelOp(String e) {
        int depth = 0;
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (i > 0 && depth == 0 && (c == '&' || c == '@')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the last '<', '=', '>' or '~' as the operator, with '~' meaning not equal.
     * Two-character operators do not exist: ">=" splits at '=' and leaves "a>" on the left.
     * Without an operator, text containing '!' drops its first character and negates the atom, so
     * "!KEY_OK" is true while the key is up.
     */
    private static boolean evalComparison(String expr) {
        int opIdx = -1;
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '>' || c == '<' || c == '=' || c == '~') {
                opIdx = i;
            }
        }
        if (opIdx != -1) {
            boolean result = false;
            String left = expr.substring(0, opIdx);
            String right = expr.substring(opIdx + 1, expr.length());
            switch (expr.charAt(opIdx)) {
                case '<':
                    result = evalIntValue(left) < evalIntValue(right);
                    break;
                case '=':
                    result = evalIntValue(left) == evalIntValue(right);
                    break;
                case '>':
                    result = evalIntValue(left) > evalIntValue(right);
                    break;
                case '~':
                    result = evalIntValue(left) != evalIntValue(right);
                    break;
            }
            return result;
        } else if (expr.indexOf(33) != -1) {
            return !evalBoolAtom(expr.substring(KIND_EVENT, expr.length()));
        } else {
            return evalBoolAtom(expr);
        }
    }

    /**
     * Drops leading '!' characters and one pair of parentheses that encloses the whole rest.
     * Example: "!!(x)" becomes "x", while "!(a&b)" keeps its parentheses, returns "(a&b)" and sets
     * parenNegated. "(a)&(b)" is returned unchanged, because depth reaches 0 before the last
     * character.
     */
    private static String stripParens(String s, int start, int end) {
        String sub = s.substring(start, end);
        int depth = 0;
        parenNegated = false;
        int leadingNots = MODE_PLAIN;
        for (int i = 0; i < sub.length() && sub.charAt(i) == '!'; i++) {
            if (i != leadingNots) {
                break;
            }
            leadingNots++;
        }
        // The expression must not be empty or made only of '!', since charAt(leadingNots) would
        // read past the end.
        if (sub.charAt(leadingNots) != '(') {
            return sub;
        }
        depth++;
        for (int j = leadingNots + 1; j < sub.length(); j++) {
            char c = sub.charAt(j);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (depth == 0 && j < sub.length() - 1) {
                return sub;
            }
        }
        // An odd number of '!' characters negates the result; an even number cancels out.
        parenNegated = leadingNots % TARGET_NULL != 0;
        if (parenNegated) {
            return sub.substring(leadingNots, sub.length());
        }
        return sub.substring(leadingNots + 1, sub.length() - 1);
    }

    /**
     * Reads parenNegated into a local right after stripParens, because the recursive calls rewrite
     * it; synchronized keeps other threads from rewriting it meanwhile. Example: "!(a=1&b=2)"
     * becomes a negated "(a=1&b=2)", which has no top-level operator. The inner call then strips
     * the parentheses and splits at '&'.
     */
    public static synchronized boolean evalBoolExpr(String expr) {
        String current = expr;
        String s = expr;
        String stripped = stripParens(current, 0, current.length());
        boolean negated = parenNegated;
        String inner = stripped;
        int op = findTopLevelOp(inner);
        boolean left;
        char operator;
        boolean right;
        if (op == -1) {
            boolean hasParenOrOp = false;
            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (c == '&' || c == '@' || c == '(') {
                    hasParenOrOp = true;
                    break;
                }
            }
            if (hasParenOrOp) {
                if (negated) {
                    return !evalBoolExpr(inner);
                }
                return evalBoolExpr(inner);
            } else if (negated) {
                return !evalComparison(inner);
            } else {
                return evalComparison(inner);
            }
        } else {
            // The two sides are evaluated in full before combining, so '&' and '@' do not
            // short-circuit.
            left = evalBoolExpr(inner.substring(0, op));
            operator = inner.charAt(op);
            right = evalBoolExpr(inner.substring(op + 1, inner.length()));
            boolean result = false;
            switch (operator) {
                case '&':
                    result = left && right;
                    break;
                case '@':
                    result = left || right;
                    break;
            }
            return result;
        }
    }

    /**
     * Any number of leading '^' sets caretNegated, with no parity rule, so "^^5" is -5. Before a
     * plain term the carets are dropped only when no top-level operator follows. "^5+3" is
     * returned whole, so the operator split handles the caret on its left side.
     */
    private static String stripCaretPrefix(String e, int start, int end) {
        String sub = e.substring(start, end);
        int depth = 0;
        caretNegated = false;
        int leadingCarets = MODE_PLAIN;
        for (int i = 0; i < sub.length() && sub.charAt(i) == '^'; i++) {
            if (i == leadingCarets) {
                leadingCarets++;
                caretNegated = true;
            } else {
                return sub;
            }
        }
        if (sub.charAt(leadingCarets) != '(') {
            if (caretNegated && findArithOp(sub.substring(leadingCarets, sub.length())) == -1) {
                return sub.substring(leadingCarets, sub.length());
            }
            return sub;
        }
        depth++;
        for (int j = leadingCarets + 1; j < sub.length(); j++) {
            char c = sub.charAt(j);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (depth == 0 && j < sub.length() - 1) {
                return sub;
            }
        }
        if (caretNegated) {
            return sub.substring(leadingCarets, sub.length());
        }
        return sub.substring(leadingCarets + 1, sub.length() - 1);
    }

    /**
     * Returns the first top-level +, -, *, / or %. Chains are right-nested with no precedence:
     * "2*3+4" is 2*(3+4) = 14, and "10-2-3" is 10-(2-3) = 11. A leading '-' is found at index 0
     * and leaves an empty left side, so negation uses '^'.
     */
    private static int findArithOp(String e) {
        int depth = 0;
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (depth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Examples: "^5+3" splits at '+', and the left side "^5" gives -5, so the result is -2.
     * "^(2+3)" keeps its parentheses with the negation, giving -5. '/' and '%' truncate toward
     * zero and throw ArithmeticException when the right side is 0.
     */
    private static synchronized int evalArithExpr(String e) {
        String current = e;
        String s = e;
        String stripped = stripCaretPrefix(current, 0, current.length());
        boolean negated = caretNegated;
        String inner = stripped;
        int op = findArithOp(inner);
        if (op == -1) {
            boolean hasParenOrOp = false;
            for (int i = 0; i < inner.length(); i++) {
                char c = inner.charAt(i);
                if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(') {
                    hasParenOrOp = true;
                    break;
                }
            }
            if (hasParenOrOp) {
                if (negated) {
                    return -evalArithExpr(inner);
                }
                return evalArithExpr(inner);
            } else if (negated) {
                return -evalIntValue(inner);
            } else {
                return evalIntValue(inner);
            }
        } else {
            int left = evalArithExpr(inner.substring(0, op));
            char operator = inner.charAt(op);
            int right = evalArithExpr(inner.substring(op + 1, inner.length()));
            int result = 0;
            switch (operator) {
                case '%':
                    result = left % right;
                    break;
                case '*':
                    result = left * right;
                    break;
                case '+':
                    result = left + right;
                    break;
                case '-':
                    result = left - right;
                    break;
                case '/':
                    result = left / right;
                    break;
            }
            return result;
        }
    }

    /**
     * Recognizes only "true", "false", "KEY_OK" and "isWin". Any other word, including a
     * misspelled one, is false.
     */
    static boolean evalBoolAtom(String atom) {
        atom = atom.trim();
        if (atom.equals("true")) {
            return true;
        }
        if (atom.equals("false")) {
            return false;
        }
        if (atom.equals("KEY_OK")) {
            return GameCanvas.keyHeld;
        }
        if (atom.equals("isWin")) {
            if (BattleScreen.battleResult == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the same fixed text for every key, so each <str ...> tag in formatTemplate expands
     * to it.
     */
    public static String errorText(String key) {
        key.trim();
        return "!!!error string!!!";
    }

    /**
     * Example: "event[3]" gives {"event", "3"}. The index text ends at the first ']', so a nested
     * reference such as "event[event[1]]" is cut short. Text without '[' gives null.
     */
    public static String[] splitArrayRef(String expr) {
        int idx = expr.indexOf("[");
        if (idx == -1) {
            return null;
        }
        return new String[]{expr.substring(0, idx), expr.substring(idx + 1, expr.indexOf("]"))};
    }

    /**
     * The index is itself evaluated, so "event[temp]" reads the flag at currentScript. The names
     * event, level and point are recognized; any other name prints a message and gives
     * Integer.MAX_VALUE. An index out of range throws.
     */
    private static int getArrayValue(String[] arrayRef) {
        String varName = arrayRef[0];
        int idx = evalIntValue(arrayRef[KIND_EVENT]);
        if (varName.equals("event")) {
            return ScriptLoader.scriptFlags[idx];
        }
        if (varName.equals("level")) {
            return GameWorld.players[idx].level;
        }
        if (varName.equals("point")) {
            byte[] bArr = PayPoint.sentCount;
            PayPoint payPoint = GameCanvas.engine;
            return bArr[PayPoint.indexOfType(idx)];
        }
        System.out.println(new StringBuffer().append("get array value error !!!   ").append(varName).toString());
        return Integer.MAX_VALUE;
    }

    /**
     * Returns item[1] of the first short[] whose item[0] equals key. A null Vector or no match
     * returns 0, which looks the same as a stored 0.
     */
    public static int findByKey(Vector items, int key) {
        if (items == null) {
            return MODE_PLAIN;
        }
        for (int i = 0; i < items.size(); i++) {
            short[] item = (short[]) items.elementAt(i);
            if (item[0] == key) {
                return item[KIND_EVENT];
            }
        }
        return MODE_PLAIN;
    }

    /**
     * Only "event" can be written. The value is cast to byte, so 300 is stored as 44.
     */
    private void setArrayValue(String[] arrayRef, int value) {
        String varName = arrayRef[0];
        int idx = evalIntValue(arrayRef[KIND_EVENT]);
        if (varName.equals("event")) {
            ScriptLoader.scriptFlags[idx] = (byte) value;
        } else {
            System.out.println(new StringBuffer().append("set array value error !!!    ").append(varName).toString());
        }
    }

    /**
     * Tries an integer literal first, and Integer.parseInt accepts a leading sign. Then it tries a
     * bracketed reference, then the named values; "choice" matches in any letter case. Anything
     * else prints a message and returns Integer.MAX_VALUE, which makes comparisons against it fail
     * quietly.
     */
    private static int evalIntValue(String text) {
        String trimmed = text.trim();
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            String[] arrayRef = splitArrayRef(trimmed);
            if (arrayRef != null) {
                return getArrayValue(arrayRef);
            }
            if (trimmed.equals("temp")) {
                return ScriptLoader.currentScript;
            }
            if (trimmed.toLowerCase().equals("choice")) {
                return GameCanvas.listSelection;
            }
            if (trimmed.equals("rmb")) {
                // Example: bonusPoints 5, sentCount[0] = 0 and sentCount[3] = 1 give 5 + 2 + 0 =
                // 7.
                return PayPoint.bonusPoints + (PayPoint.sentCount[0] == 0 ? 2 : 0) + (PayPoint.sentCount[3] == 0 ? 2 : 0);
            } else if (trimmed.equals("level")) {
                return GameWorld.players[0].level;
            } else {
                if (trimmed.equals("battleResult")) {
                    return BattleScreen.battleResult;
                }
                if (trimmed.equals("money")) {
                    return GameWorld.gold;
                }
                System.out.println(new StringBuffer().append("get int value error !!!     ").append(text).toString());
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Stores only into a bracketed "event" reference or "temp". Any other name is evaluated and
     * the result dropped.
     */
    private void assignValue(String varName, String value) {
        String[] arrayRef = splitArrayRef(varName);
        int val = evalArithExpr(value);
        if (arrayRef != null) {
            setArrayValue(arrayRef, val);
        } else if (varName.equals("temp")) {
            ScriptLoader.currentScript = evalArithExpr(value);
        }
    }

    /**
     * Copies text outside angle brackets and expands each tag at its '>': "int x" becomes
     * evalIntValue(x), "str x" becomes errorText, and other tags vanish. Example: "Gold: <int
     * money>!" with 120 gold gives "Gold: 120!". A '<' always opens a tag, and "<int>" with no
     * second word throws.
     */
    public static String formatTemplate(String expr) {
        StringBuffer sb = new StringBuffer();
        boolean outside = true;
        String s = expr;
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                outside = false;
            } else if (c == '>') {
                outside = true;
                String[] parts = split(tag.toString(), " ");
                if (parts[0].equals("int")) {
                    sb.append(evalIntValue(parts[KIND_EVENT]));
                } else if (parts[0].equals("str")) {
                    sb.append(errorText(parts[KIND_EVENT]));
                }
                tag = new StringBuffer();
            } else if (outside) {
                sb.append(c);
            } else {
                tag.append(c);
            }
        }
        return sb.toString();
    }
}
