/*
 * Queues 2D drawing commands for a 320 by 240 screen into a ring of 600 slots, then replays them
 * onto a MIDP Graphics, using Nokia DirectGraphics for mirrored images. Each queue method may
 * first cull against the Camera view with isInView. It then writes one command's fields into
 * parallel arrays at queueWriteIndex and calls advanceQueue, which records the slot in queueOrder
 * and wraps the write index; drawQueued later turns one slot back into a Graphics call after
 * subtracting the camera offset. Image ids below BANK_SIZE load lazily from single PNG resources
 * into imageCache, while higher ids read images that loadImageBank unpacks from one package
 * resource into imageBanks, so a bank must be loaded before its ids are drawn. drawFrame and
 * queueNumber expand frame tables and numbers into many region commands, and small helpers cover
 * unsigned and big-endian reads, a fixed-point square root, table-driven sine and cosine, and
 * rectangle overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer
{

    /**
     * Splits image ids. drawImageAnchored sends ids of 400 and above to getBankImage, which takes
     * id / 400 as the bank and id % 400 as the slot: id 805 reads bank 2, slot 5. Only slots 0 to
     * 399 of a bank are reachable by id.
     */
    public static final int        BANK_SIZE    = 400;

    /**
     * An entry's position in this array is the image id used by getImage, imageCache and the
     * release methods, and loadImage turns each name into the resource path /images/<name>.png.
     * drawImageAnchored treats any id of BANK_SIZE or more as a bank id, so entries at index 400
     * or later could not be drawn from this list. Inserting a name shifts the id of every later
     * entry.
     */
    public static final String[]   IMAGE_NAMES  =
                {
                "00cs",
                "01s1",
                "02s2",
                "03s3",
                "04s4",
                "05fd",
                "06sj",
                "07mz",
                "08dx",
                "09men",
                "10hw",
                "11cs",
                "13ss",
                "14zt",
                "15hl",
                "16chuang",
                "17chuang1",
                "18gz",
                "19hm",
                "20pf",
                "21ping",
                "22zz",
                "23lw",
                "24huo",
                "26jj",
                "27fy",
                "28qg",
                "29yao",
                "30kuang",
                "31fmt",
                "bbg1",
                "bbg2",
                "bbg3",
                "bbg4",
                "bomb",
                "bt_actbar",
                "bt_arrow1",
                "bt_arrow2",
                "bt_mainbox",
                "bt_name",
                "bt_num1",
                "bt_num2",
                "buy",
                "cg1",
                "cg2",
                "cg3",
                "choose",
                "cloud",
                "cp",
                "eft1",
                "eft10",
                "eft11",
                "eft12",
                "eft13",
                "eft14",
                "eft15",
                "eft16",
                "eft17",
                "eft18",
                "eft19",
                "eft2",
                "eft21",
                "eft22",
                "eft23",
                "eft24",
                "eft25",
                "eft26",
                "eft27",
                "eft28",
                "eft29",
                "eft3",
                "eft30",
                "eft31",
                "eft32",
                "eft33",
                "eft34",
                "eft35",
                "eft36",
                "eft37",
                "eft38",
                "eft39",
                "eft4",
                "eft40",
                "eft45",
                "eft46",
                "eft47",
                "eft48",
                "eft49",
                "eft5",
                "eft50",
                "eft51",
                "eft52",
                "eft55",
                "eft6",
                "eft62",
                "eft7",
                "eicon",
                "equ",
                "equzi",
                "f0",
                "f1",
                "f10",
                "f11",
                "f12",
                "f13",
                "f14",
                "f15",
                "f16",
                "f17",
                "f18",
                "f19",
                "f2",
                "f20",
                "f21",
                "f22",
                "f23",
                "f24",
                "f3",
                "f4",
                "f5",
                "f6",
                "f7",
                "f8",
                "f9",
                "face1",
                "face2",
                "face3",
                "face4",
                "face5",
                "face6",
                "face7",
                "face8",
                "fd",
                "guang",
                "head1",
                "head2",
                "head3",
                "head4",
                "head5",
                "head6",
                "hp_bar2",
                "ite",
                "jianhuo",
                "jiantou",
                "k2",
                "lb",
                "loading1",
                "look",
                "mainzi",
                "maparrow1",
                "menuword",
                "moneyicon",
                "more_0",
                "more_1",
                "more_2",
                "more_3",
                "more_4",
                "more_arrow",
                "more_line",
                "more_word",
                "open1",
                "open2",
                "openimg",
                "phenix",
                "s0",
                "s1",
                "s10",
                "s11",
                "s12",
                "s13",
                "s14",
                "s15",
                "s16",
                "s17",
                "s18",
                "s19",
                "s2",
                "s20",
                "s21",
                "s22",
                "s23",
                "s24",
                "s25",
                "s26",
                "s27",
                "s28",
                "s29",
                "s3",
                "s30",
                "s31",
                "s32",
                "s33",
                "s34",
                "s35",
                "s36",
                "s37",
                "s38",
                "s39",
                "s4",
                "s40",
                "s41",
                "s5",
                "s6",
                "s7",
                "s8",
                "s9",
                "s99",
                "sp",
                "sta",
                "sun",
                "sys",
                "sys_k1",
                "tasksub",
                "tasktile",
                "tishi",
                "ui_arrow1",
                "ui_arrow2",
                "ui_back",
                "ui_bar1",
                "ui_bar2",
                "ui_head0",
                "ui_head1",
                "ui_head2",
                "ui_jt",
                "ui_line",
                "ui_main1",
                "ui_main2",
                "ui_main3",
                "ui_main_bar1",
                "ui_name",
                "ui_sel",
                "ui_use",
                "ui_vauleicon",
                "ui_word",
                "ui_word1",
                "ui_word3",
                "ui_wordm1",
                "ui_wordm3",
                "ui_wordm4",
                "yj",
                };

    public static final short      CODE_0       = 0;
    public static final short      CODE_1       = 1;
    public static final short      CODE_2       = 2;
    public static final short      CODE_3       = 3;
    public static final short      CODE_4       = 4;
    public static final short      CODE_5       = 5;
    public static final short      CODE_6       = 6;
    public static final short      CODE_7       = 7;
    public static final short      CODE_8       = 8;
    public static final short      CODE_9       = 9;
    public static final short      CODE_10      = 10;
    public static final short      CODE_11      = 11;
    public static final short      CODE_12      = 12;
    public static final short      CODE_13      = 13;
    public static final short      CODE_14      = 14;
    public static final short      CODE_15      = 15;
    public static final short      CODE_16      = 16;
    public static final short      CODE_17      = 17;
    public static final short      CODE_18      = 18;
    public static final short      CODE_19      = 19;
    public static final short      CODE_20      = 20;
    public static final short      CODE_21      = 21;
    public static final short      CODE_22      = 22;
    public static final short      CODE_23      = 23;
    public static final short      CODE_24      = 24;
    public static final short      CODE_25      = 25;
    public static final short      CODE_26      = 26;
    public static final short      CODE_27      = 27;
    public static final short      CODE_28   = 28;
    public static final short      CODE_29   = 29;
    public static final short      CODE_30   = 30;
    public static final short      CODE_31   = 31;
    public static final short      CODE_32   = 32;
    public static final short      CODE_33   = 33;
    public static final short      CODE_34   = 34;
    public static final short      CODE_35   = 35;
    public static final short      CODE_36   = 36;
    public static final short      CODE_37   = 37;
    public static final short      CODE_38   = 38;
    public static final short      CODE_39   = 39;
    public static final short      CODE_40   = 40;
    public static final short      CODE_41   = 41;
    public static final short      CODE_42   = 42;
    public static final short      CODE_43   = 43;
    public static final short      CODE_44   = 44;
    public static final short      CODE_45   = 45;
    public static final short      CODE_46   = 46;
    public static final short      CODE_47   = 47;
    public static final short      CODE_48   = 48;
    public static final short      CODE_49   = 49;
    public static final short      CODE_50   = 50;
    public static final short      CODE_51   = 51;
    public static final short      CODE_52   = 52;
    public static final short      CODE_53   = 53;
    public static final short      CODE_54   = 54;
    public static final short      CODE_55   = 55;
    public static final short      CODE_56   = 56;
    public static final short      CODE_57   = 57;
    public static final short      CODE_58   = 58;
    public static final short      CODE_59   = 59;
    public static final short      CODE_60   = 60;
    public static final short      CODE_61   = 61;
    public static final short      CODE_62   = 62;
    public static final short      CODE_63   = 63;
    public static final short      CODE_64   = 64;
    public static final short      CODE_65   = 65;
    public static final short      CODE_66   = 66;
    public static final short      CODE_67   = 67;
    public static final short      CODE_68   = 68;
    public static final short      CODE_69   = 69;
    public static final short      CODE_70   = 70;
    public static final short      CODE_71   = 71;
    public static final short      CODE_72   = 72;
    public static final short      CODE_73   = 73;
    public static final short      CODE_74   = 74;
    public static final short      CODE_75   = 75;
    public static final short      CODE_76   = 76;
    public static final short      CODE_77   = 77;
    public static final short      CODE_78   = 78;
    public static final short      CODE_79   = 79;
    public static final short      CODE_80   = 80;
    public static final short      CODE_81   = 81;
    public static final short      CODE_82   = 82;
    public static final short      CODE_83   = 83;
    public static final short      CODE_84   = 84;
    public static final short      CODE_85   = 85;
    public static final short      CODE_86   = 86;
    public static final short      CODE_87   = 87;
    public static final short      CODE_88   = 88;
    public static final short      CODE_89   = 89;
    public static final short      CODE_90   = 90;
    public static final short      CODE_91   = 91;
    public static final short      CODE_92   = 92;
    public static final short      CODE_93   = 93;
    public static final short      CODE_94   = 94;
    public static final short      CODE_95   = 95;
    public static final short      CODE_96   = 96;
    public static final short      CODE_97   = 97;
    public static final short      CODE_98   = 98;
    public static final short      CODE_99   = 99;
    public static final short      CODE_100   = 100;
    public static final short      CODE_101   = 101;
    public static final short      CODE_102   = 102;
    public static final short      CODE_103   = 103;
    public static final short      CODE_104   = 104;
    public static final short      CODE_105   = 105;
    public static final short      CODE_106   = 106;
    public static final short      CODE_107   = 107;
    public static final short      CODE_108   = 108;
    public static final short      CODE_109   = 109;
    public static final short      CODE_110   = 110;
    public static final short      CODE_111   = 111;
    public static final short      CODE_112   = 112;
    public static final short      CODE_113   = 113;
    public static final short      CODE_114   = 114;
    public static final short      CODE_115   = 115;
    public static final short      CODE_116   = 116;
    public static final short      CODE_117   = 117;
    public static final short      CODE_118   = 118;
    public static final short      CODE_119   = 119;
    public static final short      CODE_120   = 120;
    public static final short      CODE_121   = 121;
    public static final short      CODE_122   = 122;
    public static final short      CODE_123   = 123;
    public static final short      CODE_124   = 124;
    public static final short      CODE_125   = 125;
    public static final short      CODE_126   = 126;
    public static final short      CODE_127   = 127;
    public static final short      CODE_128   = 128;
    public static final short      CODE_129   = 129;
    public static final short      CODE_130   = 130;
    public static final short      CODE_131   = 131;
    public static final short      CODE_132   = 132;
    public static final short      CODE_133   = 133;
    public static final short      CODE_134   = 134;
    public static final short      CODE_135   = 135;
    public static final short      CODE_136   = 136;
    public static final short      CODE_137   = 137;
    public static final short      CODE_138   = 138;
    public static final short      CODE_139   = 139;
    public static final short      CODE_140   = 140;
    public static final short      CODE_141   = 141;
    public static final short      CODE_142   = 142;
    public static final short      CODE_143   = 143;
    public static final short      CODE_144   = 144;
    public static final short      CODE_145   = 145;
    public static final short      CODE_146   = 146;
    public static final short      CODE_147   = 147;
    public static final short      CODE_148   = 148;
    public static final short      CODE_149   = 149;
    public static final short      CODE_150   = 150;
    public static final short      CODE_151   = 151;
    public static final short      CODE_152   = 152;
    public static final short      CODE_153   = 153;
    public static final short      CODE_154   = 154;
    public static final short      CODE_155   = 155;
    public static final short      CODE_156   = 156;
    public static final short      CODE_157   = 157;
    public static final short      CODE_158   = 158;
    public static final short      CODE_159   = 159;
    public static final short      CODE_160   = 160;
    public static final short      CODE_161   = 161;
    public static final short      CODE_162   = 162;
    public static final short      CODE_163   = 163;
    public static final short      CODE_164   = 164;
    public static final short      CODE_165   = 165;
    public static final short      CODE_166   = 166;
    public static final short      CODE_167   = 167;
    public static final short      CODE_168   = 168;
    public static final short      CODE_169   = 169;
    public static final short      CODE_170   = 170;
    public static final short      CODE_171   = 171;
    public static final short      CODE_172   = 172;
    public static final short      CODE_173   = 173;
    public static final short      CODE_174   = 174;
    public static final short      CODE_175   = 175;
    public static final short      CODE_176   = 176;
    public static final short      CODE_177   = 177;
    public static final short      CODE_178   = 178;
    public static final short      CODE_179   = 179;
    public static final short      CODE_180   = 180;
    public static final short      CODE_181   = 181;
    public static final short      CODE_182   = 182;
    public static final short      CODE_183   = 183;
    public static final short      CODE_184   = 184;
    public static final short      CODE_185   = 185;
    public static final short      CODE_186   = 186;
    public static final short      CODE_187   = 187;
    public static final short      CODE_188   = 188;
    public static final short      CODE_189   = 189;
    public static final short      CODE_190   = 190;
    public static final short      CODE_191   = 191;
    public static final short      CODE_192   = 192;
    public static final short      CODE_193   = 193;
    public static final short      CODE_194   = 194;
    public static final short      CODE_195   = 195;
    public static final short      CODE_196   = 196;
    public static final short      CODE_197   = 197;
    public static final short      CODE_198   = 198;
    public static final short      CODE_199   = 199;
    public static final short      CODE_200   = 200;
    public static final short      CODE_201   = 201;
    public static final short      CODE_202   = 202;
    public static final short      CODE_203   = 203;
    public static final short      CODE_204   = 204;
    public static final short      CODE_205   = 205;
    public static final short      CODE_206   = 206;
    public static final short      CODE_207   = 207;
    public static final short      CODE_208   = 208;
    public static final short      CODE_209   = 209;
    public static final short      CODE_210   = 210;
    public static final short      CODE_211   = 211;
    public static final short      CODE_212   = 212;
    public static final short      CODE_213   = 213;
    public static final short      CODE_214   = 214;
    public static final short      CODE_215   = 215;
    public static final short      CODE_216   = 216;
    public static final short      CODE_217   = 217;
    public static final short      CODE_218   = 218;
    public static final short      CODE_219   = 219;
    public static final short      CODE_220   = 220;
    public static final short      CODE_221   = 221;
    public static final short      CODE_222   = 222;
    public static final short      CODE_223   = 223;
    public static final short      CODE_224   = 224;
    public static final short      CODE_225   = 225;
    public static final short      CODE_226   = 226;
    public static final short      CODE_227   = 227;
    public static final short      CODE_228   = 228;
    public static final short      CODE_229   = 229;
    public static final short      CODE_230   = 230;
    public static final short      CODE_231   = 231;
    public static final short      CODE_232   = 232;
    public static final short      CODE_233   = 233;
    public static final short      CODE_234   = 234;
    public static final short      CODE_235   = 235;
    public static final short      CODE_236   = 236;
    public static final short      CODE_237   = 237;
    public static final short      CODE_238   = 238;
    public static final short      CODE_239   = 239;


    /**
     * These match MIDP Graphics anchor sums: 20 is TOP | LEFT, 36 is BOTTOM | LEFT and 33 is
     * BOTTOM | HCENTER. isInView and drawImageAnchored switch on the raw numbers, including the
     * other sums 3, 17, 24 and 40.
     */
    public static final int        ANCHOR_20    = 20;
    public static final int        ANCHOR_36    = 36;
    public static final int        ANCHOR_33    = 33;

    /**
     * getImage fills this lazily, one slot per IMAGE_NAMES entry. A null slot means the image is
     * not loaded yet, was released, or failed to load, and the next getImage call retries it.
     */
    private static Image[]         imageCache   = new Image[IMAGE_NAMES.length];
    /**
     * Holds three banks, each an array built by loadImageBank in the order of the names it was
     * given. getBankImage indexes them, so bank ids run from 0 to 1199. releaseBanksExcept sets
     * whole banks to null.
     */
    private static Image[][]       imageBanks   = new Image[3][];

    /**
     * Command kinds read by drawQueued: 0 round rectangle, 1 rectangle, 2 arc, 3 line, 4 text.
     * Image commands use the literal 5, which has no constant here.
     */
    public static final byte       KIND_0       = 0;
    public static final byte       KIND_1       = 1;
    public static final byte       KIND_2      = 2;
    public static final byte       KIND_3      = 3;
    public static final byte       KIND_4      = 4;

    public static final byte       STEP_0         = 0;
    public static final byte       STEP_1      = 1;
    public static final byte       STEP_2      = 2;
    public static final byte       STEP_3      = 3;
    public static final byte       STEP_4      = 4;
    public static final byte       STEP_5      = 5;

    /**
     * The queue arrays below are sized with the literal 600 rather than this constant, and
     * advanceQueue also wraps at a literal 600. A capacity change has to touch all of them
     * together.
     */
    public static final int        QUEUE_CAPACITY   = 600;
    /**
     * Slot that the next queue call writes. advanceQueue moves it forward and wraps 599 back to 0,
     * so after 600 commands the oldest slots are overwritten.
     */
    static int                     queueWriteIndex    = 0;

    /**
     * Slot indices in the order they were queued; advanceQueue writes each one at position
     * queueCount. drawQueued takes such a slot index.
     */
    public static int              queueOrder[]       = new int[600];

    /**
     * Only advanceQueue changes this, and only upward. queueOrder has 600 entries, so the 601st
     * command queued without queueCount being reset to 0 throws ArrayIndexOutOfBoundsException.
     */
    public static short            queueCount         = 0;

    /**
     * Parallel per-slot command fields: slot i of every array describes one command, and
     * commandType[i] decides which fields matter. Coordinates are stored as short, so world
     * positions outside -32768..32767 wrap when cast.
     */
    static short                   srcX[]             = new short[600];
    static short                   srcY[]             = new short[600];
    static short                   srcWidth[]         = new short[600];
    static short                   srcHeight[]        = new short[600];
    static short                   drawX[]            = new short[600];
    static short                   drawY[]            = new short[600];
    static short                   boundsWidth[]      = new short[600];
    static short                   boundsHeight[]     = new short[600];
    /**
     * For round rectangles these hold the corner arc sizes. For arcs (KIND_2), drawQueued passes
     * them to fillArc and drawArc as the start angle and arc angle in degrees.
     */
    static short                   arcWidth[]         = new short[600];
    static short                   arcHeight[]        = new short[600];
    /**
     * Receives the last argument of every queue call; drawQueued does not read it.
     */
    static short                   lifeTime[]         = new short[600];
    static short                   imageId[]          = new short[600];
    /**
     * MIDP anchor sum per slot. Shapes only test it against TOP | LEFT, while images and text use
     * the full value.
     */
    static int                     anchor[]           = new int[600];
    /**
     * Flip code read by drawImageAnchored: 1 mirrors horizontally, 2 vertically, 3 both, and any
     * other value draws unflipped.
     */
    static byte                    flip[]             = new byte[600];
    static boolean                 fillShape[]        = new boolean[600];
    static int                     color[]            = new int[600];
    /**
     * Only the text queue methods set a string here.
     */
    static String                  text[]             = new String[600];
    /**
     * Selects the branch in drawQueued; a value outside 0 to 5 makes drawQueued draw nothing.
     */
    static byte                    commandType[]      = new byte[600];

    public static final byte       LEVEL_15       = 15;

    public static final byte       LEVEL_14    = 14;

    public static final byte       LEVEL_13    = 13;

    public static final byte       LEVEL_12    = 12;

    public static final byte       LEVEL_11    = 11;

    public static final byte       LEVEL_10    = 10;
    public static final byte       LEVEL_9     = 9;
    public static final byte       LEVEL_8     = 8;
    public static final byte       LEVEL_7     = 7;
    public static final byte       LEVEL_6     = 6;
    public static final byte       LEVEL_5     = 5;
    public static final byte       LEVEL_4     = 4;
    public static final byte       LEVEL_3     = 3;
    public static final byte       LEVEL_2     = 2;
    public static final byte       LEVEL_1     = 1;
    public static final byte       LEVEL_0     = 0;

    /**
     * Ten values rising from 0 to 1000 in steps of 10 degrees, which sin and cos read as a quarter
     * wave scaled by 1000. cos(0) reads index 9 and returns 1000; sin(0) reads index 0 and returns
     * 0.
     */
    public static final int[]      COS_TABLE        =
                                                        {
                0,
                174,
                342,
                500,
                643,
                766,
                866,
                940,
                985,
                1000                    };

    /**
     * queueNumber only tests mode != 1. MODE_1 lays digits out right-aligned from x; every other
     * value, including MODE_0, MODE_2 and MODE_3, lays them left to right.
     */
    public static final int        MODE_1             = 1;

    public static final int        MODE_3             = 3;

    public static final int        MODE_0             = 0;

    public static final int        MODE_2             = 2;

    /**
     * Queues one animation frame of image rawId as bottom-left-anchored image regions.
     * frameTable[frameIndex] is a run of five-byte records. The first byte of each record, read
     * unsigned, picks a row of imageTable holding srcX, srcY, width and height as unsigned bytes,
     * which queueImageRegion culls and stores. Offsets are signed bytes, so parts sit within
     * -128..127 pixels of drawX and drawY. A record array whose length is not a multiple of five
     * throws ArrayIndexOutOfBoundsException on the last partial record.
     */
    public static void drawFrame(short rawId, byte frameTable[][], byte imageTable[][], int drawX, int drawY, int frameIndex, boolean flipped, int unused)
    {
        byte frameData[] = frameTable[frameIndex];
        // Record layout is entry, x offset, y offset, mirrored x offset, flip code. When flipped,
        // the mirrored x offset replaces the normal one, and XOR with 1 toggles the horizontal bit
        // of the flip code: 0 becomes 1, 1 becomes 0, 2 becomes 3 and 3 becomes 2. An already
        // mirrored part therefore draws unmirrored.
        for (int i = 0; i < frameData.length; i += 5)
            queueImageRegion(rawId, drawX + frameData[i + (flipped ? 3 : 1)], drawY + frameData[i + 2], imageTable[toUnsigned(frameData[i])], 36, (byte) (flipped ? frameData[i + 4] ^ 1 : frameData[i + 4]), unused);

    }
    /**
     * Same record walk with short records and a short image table. Offsets range over a full
     * short, and the entry index is used as a signed value with no unsigned conversion.
     */
    public static void drawFrame(short rawId, short frameTable[][], short imageTable[][], int drawX, int drawY, int frameIndex, boolean flipped, int unused)
    {
        short frameData[] = frameTable[frameIndex];
        for (int i = 0; i < frameData.length; i += 5)
            queueImageRegion(rawId, drawX + frameData[i + (flipped ? 3 : 1)], drawY + frameData[i + 2], imageTable[frameData[i]], 36, (byte) (flipped ? frameData[i + 4] ^ 1 : frameData[i + 4]), unused);

    }

    /**
     * Short records with a byte image table. The entry index and offsets come from shorts, while
     * queueImageRegion still reads the region bytes as unsigned, so each region field can be up to
     * 255 pixels.
     */
    public static void drawFrame(short rawId, short frameTable[][], byte imageTable[][], int drawX, int drawY, int frameIndex, boolean flipped, int unused)
    {
        short frameData[] = frameTable[frameIndex];
        for (int i = 0; i < frameData.length; i += 5)
            queueImageRegion(rawId, drawX + frameData[i + (flipped ? 3 : 1)], drawY + frameData[i + 2], imageTable[frameData[i]], 36, (byte) (flipped ? frameData[i + 4] ^ 1 : frameData[i + 4]), unused);

    }

    /**
     * Takes the frame record array directly rather than a frame index. Here frameTable is the
     * region table: each row gives srcX, srcY, width and height as unsigned bytes, which go to the
     * explicit-region queueImageRegion.
     */
    public static void drawFrame(short rawId, int drawX, int drawY, byte frameTable[][], byte frameData[], boolean flipped, int unused)
    {
        for (int i = 0; i < frameData.length; i += 5)
        {
            // Read unsigned so entries 128 to 255 reach the upper rows of the region table instead
            // of becoming a negative index.
            int index = toUnsigned(frameData[i]);
            queueImageRegion(rawId, drawX + frameData[i + (flipped ? 3 : 1)], drawY + frameData[i + 2], toUnsigned(frameTable[index][0]), toUnsigned(frameTable[index][1]), toUnsigned(frameTable[index][2]), toUnsigned(frameTable[index][3]), 36, flipped ? (byte) (frameData[i + 4] ^ 1)
                    : frameData[i + 4], unused);
        }
    }

    /**
     * Culls against the 320 by 240 view using Camera.viewX and Camera.viewY at queue time. Only
     * anchors 20 and 36 are tested; 33, 40, 24, 17 and 3 always pass, and any other anchor value
     * always fails, so a command queued with an unlisted anchor is dropped without notice.
     */
    public static final boolean isInView(int x, int y, int width, int height, int anchor)
    {
        switch (anchor)
        {
            // Top-left anchor: the command is kept while any column or row overlaps the screen.
            // With viewX 100, width 32 and x 70, x - viewX is -30, which is greater than -32, so
            // two columns show and the command is kept.
            case ANCHOR_20 :
                if (x - Camera.viewX > -width && x - Camera.viewX < 320 && y - Camera.viewY > -height
                        && y - Camera.viewY < 240)
                    return true;
                else
                    break;
            // Bottom-left anchor: y is the bottom edge, which must lie strictly between 0 and 240
            // + height. With viewY 0 and height 40, y 260 passes because its top is at 220, while
            // y 0 fails because the image would end exactly at the screen top.
            case ANCHOR_36 :
                if (x - Camera.viewX > -width && x - Camera.viewX < 320 && y - Camera.viewY > 0
                        && y - Camera.viewY < 240 + height)
                    return true;
                else
                    break;
            // Centred and right anchors skip the test, so they are queued even when far off
            // screen.
            case ANCHOR_33 :
                return true;

            case 40 :
                return true;

            case 24 :
                return true;

            case 17 :
                return true;

            case 3 :
                return true;
            default :
                break;
        }
        return false;
    }

    /**
     * Overlap test where both y values are bottom edges, each rectangle spanning from y - height
     * up to y. The comparisons are strict, so rectangles that only share an edge do not overlap: x
     * 0 with width 10 against anchorX 10 fails because 10 < 10 is false.
     */
    public static boolean rectsOverlap(int x, int y, int width, int height, int anchorX, int anchorY, int anchorWidth, int anchorHeight)
    {
        int top = y - height;
        int anchorTop = anchorY - anchorHeight;
        return x < anchorX + anchorWidth && anchorX < x + width && top < anchorTop + anchorHeight && anchorTop < top + height;
    }

    /**
     * Resets the clip to the whole screen first, because image drawing narrows the clip to each
     * region and text would otherwise be cut to that rectangle.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color)
    {
        g.setClip(0, 0, 320, 240);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Records the slot just written and moves on. Every queue method fills the arrays at
     * queueWriteIndex before calling this, so the call must come last.
     */
    private static void advanceQueue()
    {
        queueOrder[queueCount++] = queueWriteIndex;
        // Wraps without checking whether the slot about to be reused has been drawn yet.
        if (++queueWriteIndex == 600)
            queueWriteIndex = 0;
    }

    /**
     * Draws the command stored in slot i. Stored positions are world coordinates, and the camera
     * offset read here converts them to screen coordinates: culling used the camera at queue time,
     * placement uses it at draw time. Shapes and text set the full-screen clip themselves; images
     * narrow it and drawImageAnchored restores it.
     */
    public static void drawQueued(Graphics g, int i)
    {
        int drawX = SpriteDrawer.drawX[i] - Camera.viewX;
        int drawY = SpriteDrawer.drawY[i] - Camera.viewY;

        switch (commandType[i])
        {

            case KIND_0 :
                g.setClip(0, 0, 320, 240);
                int y = drawY;
                // For shapes, any anchor other than TOP | LEFT treats y as the bottom edge, while
                // x is always the left edge. With anchor 36, y 100 and height 20, the shape is
                // drawn from y 80.
                if (anchor[i] != (Graphics.TOP | Graphics.LEFT))
                    y = drawY - boundsHeight[i];
                g.setColor(color[i]);
                if (fillShape[i])
                {
                    g.fillRoundRect(drawX, y, boundsWidth[i], boundsHeight[i], arcWidth[i], arcHeight[i]);
                } else
                {
                    g.drawRoundRect(drawX, y, boundsWidth[i], boundsHeight[i], arcWidth[i], arcHeight[i]);
                }
                break;

            case KIND_1 :
                g.setClip(0, 0, 320, 240);
                y = drawY;
                if (anchor[i] != (Graphics.TOP | Graphics.LEFT))
                    y = drawY - boundsHeight[i];
                g.setColor(color[i]);
                if (fillShape[i])
                {
                    g.fillRect(drawX, y, boundsWidth[i], boundsHeight[i]);
                } else
                {
                    g.drawRect(drawX, y, boundsWidth[i], boundsHeight[i]);
                }
                break;

            case KIND_2 :
                g.setClip(0, 0, 320, 240);
                y = drawY;
                if (anchor[i] != (Graphics.TOP | Graphics.LEFT))
                    y = drawY - boundsHeight[i];
                g.setColor(color[i]);
                if (fillShape[i])
                {
                    g.fillArc(drawX, y, boundsWidth[i], boundsHeight[i], arcWidth[i], arcHeight[i]);
                } else
                {
                    g.drawArc(drawX, y, boundsWidth[i], boundsHeight[i], arcWidth[i], arcHeight[i]);
                }
                break;

            // Lines store their end point in boundsWidth and boundsHeight as world coordinates, so
            // the camera is subtracted from both ends.
            case KIND_3 :

                g.setColor(color[i]);
                g.drawLine(drawX, drawY, boundsWidth[i] - Camera.viewX, boundsHeight[i] - Camera.viewY);
                break;

            case KIND_4 :
                // Bottom-centred text is moved down by half of GameCanvas.fontHeight; other
                // anchors draw at y unchanged.
                drawText(g, text[i], drawX, drawY + (anchor[i] == (Graphics.BOTTOM | Graphics.HCENTER) ? GameCanvas.fontHeight
                        / 2 : 0), anchor[i], color[i]);
                // Drawing clears the string, so each text slot draws once. Drawing the same slot
                // again without requeueing passes null to drawString, which throws
                // NullPointerException.
                text[i] = null;
                break;

            // Image commands go through drawImageAnchored with the stored source region; it picks
            // the bank or the cache by id and sets its own clip.
            case 5 :
                drawImageAnchored(g, imageId[i], drawX, drawY, srcX[i], srcY[i], srcWidth[i], srcHeight[i], anchor[i], flip[i]);
        }

    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255 and -128 becomes 128, while 0..127 are
     * unchanged.
     */
    public static int toUnsigned(byte b)
    {
        int i = b;
        if (b < 0)
            i += 256;
        return i;
    }

    /**
     * True when bit i of b is set. Shifting a short sign-extends, so for a negative b every i from
     * 15 to 31 reads as set. Example: b 5, i 2 gives 5 >> 2 = 1, so true.
     */
    public static boolean testBit(short b, byte i)
    {
        return (b >> i & 1) == 1;
    }

    /**
     * Fills imageBanks[index] with one Image per entry of imageNames, in that order, from the
     * package resource /imgMapPackage.dat. The file holds a short that must equal 'A', a short
     * entry count, the entry names, a table of start and end offsets, and the packed image bytes.
     * Requested entries are sorted by package position so the whole load is one forward pass over
     * the stream. A bad header prints a message and returns with the bank unchanged.
     */
    public static void loadImageBank(String imageNames[], int index)
    {
        System.out.print("1:" + index);
        // The stream comes from this class only to reach getResourceAsStream with an absolute path.
        DataInputStream inputstream = new DataInputStream(SpriteDrawer.class.getResourceAsStream("/imgMapPackage.dat"));
        String imgNames[] = null;
        short imgCount = 0;
        try
        {
            // The first two big-endian bytes, cast to char, must be 'A'; any other value stops the
            // load before the bank is replaced.
            char c = (char) readShort(inputstream);
            if (c != 'A')
            {
                System.out.println("map file format error");
                return;
            }
            imgCount = readShort(inputstream);
            imgNames = new String[imgCount];
            for (int i = 0; i < imgNames.length; i++)
            {
                // Each name is a one-byte length, read as 0..255, followed by that many UTF-8
                // bytes.
                byte name[] = new byte[inputstream.read()];
                inputstream.readFully(name);
                imgNames[i] = new String(name, "UTF-8");
            }
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }

        // The old bank is dropped before the new array is allocated, so its images can be
        // collected while the new ones load.
        imageBanks[index] = null;
        imageBanks[index] = new Image[imageNames.length];
        int curNames[] = new int[imageNames.length];
        int sortedIndices[] = new int[imageNames.length];
        // Each requested name is matched linearly against every package name; if the package
        // repeats a name, the last match wins. A requested name absent from the package keeps
        // index 0 and is loaded as package entry 0.
        for (int j = 0; j < imageNames.length; j++)
        {
            for (int k = 0; k < imgNames.length; k++)
                if (imageNames[j].equals(imgNames[k]))
                {
                    curNames[j] = k;
                    sortedIndices[j] = k;
                }

        }

        // Sort ascending so the package can be read front to back with skip()
        for (int i2 = 0; i2 < sortedIndices.length; i2++)
        {
            for (int j2 = i2 + 1; j2 < sortedIndices.length; j2++)
                if (sortedIndices[i2] > sortedIndices[j2])
                {
                    // XOR swap of two array slots. It only works because j2 is always greater than
                    // i2: swapping a slot with itself this way would zero it.
                    sortedIndices[i2] ^= sortedIndices[j2];
                    sortedIndices[j2] = sortedIndices[i2] ^ sortedIndices[j2];
                    sortedIndices[i2] ^= sortedIndices[j2];
                }

        }

        try
        {
            // Two big-endian ints per entry, start then end, measured from the first byte after
            // this table. Reading the table leaves the stream at that point.
            int offsets[] = new int[imgCount << 1];
            for (int i1 = 0; i1 < offsets.length; i1++)
                offsets[i1] = readInt(inputstream);

            int temp = 0;
            for (int i3 = 0; i3 < sortedIndices.length; i3++)
            {
                // A package entry requested by several names appears consecutively after sorting.
                // Its bytes were already consumed, so it is not read again.
                if (i3 > 0 && sortedIndices[i3] == sortedIndices[i3 - 1])
                    continue;
                Object obj = null;
                int offset = offsets[sortedIndices[i3] * 2];
                int len = offsets[sortedIndices[i3] * 2 + 1] - offset;
                // temp is the stream position, relative to the data area, after the previous read,
                // so space is the gap to skip. With entries at [0,100) and [250,300), the first
                // read skips 0 and reads 100; temp becomes 100, and the second read skips 150 and
                // reads 50.
                int space = offset - temp;
                byte data[] = new byte[len];
                inputstream.skip(space);
                inputstream.readFully(data, 0, len);

                // The decoded image goes to the first requested slot that maps to this entry.
                for (int k3 = 0; k3 < curNames.length; k3++)
                    if (curNames[k3] == sortedIndices[i3])
                    {
                        imageBanks[index][k3] = Image.createImage(data, 0, data.length);
                        break;
                    }

                // Advances the tracked position past the bytes just read, so the next skip is
                // measured from here.
                temp = offset + len;
            }

            inputstream.close();
        } catch (Exception exception2)
        {
            exception2.printStackTrace();
        }
    }

    /**
     * Returns floor(sqrt(value * 10000)), the square root of value in hundredths. Newton iteration
     * starts at value * 10000 and stops once the estimate no longer falls: value 2 starts at 20000
     * and settles at 141. Zero and negative input return 0, and any value above Long.MAX_VALUE /
     * 10000 overflows in the first multiplication.
     */
    public static final long integerSqrt(long value)
    {
        if (value > 0L)
        {
            long v1 = value * 10000L;
            long v2 = v1;
            long v3;
            do
            {
                v3 = v2;
                // Operator precedence makes this (v1 / v2 + v2) >> 1, the Newton average of the
                // estimate and v1 divided by it.
                v2 = v1 / v2 + v2 >> 1;
            } while (v2 < v3);
            return v3;
        } else
        {
            return 0L;
        }
    }

    /**
     * Instance method, unlike the static helpers. It reduces degrees with % 360, then mirrors the
     * first half-turn around 90 and the second around 270 into COS_TABLE, truncating to 10-degree
     * steps and scaling by 1000. Example: 30 gives |90 - 30| / 10 = 6, index 3, result 500; 210
     * uses |270 - 210| / 10, index 3, result -500. Because % keeps the sign, -30 gives index 9 -
     * 12 = -3 and throws.
     */
    public int sin(int degrees)
    {
        if (180 - degrees % 360 >= 0)
            return COS_TABLE[9 - Math.abs(90 - degrees % 360) / 10];
        else
            return COS_TABLE[9 - Math.abs(270 - degrees % 360) / 10] * -1;
    }

    /**
     * Picks one of four quadrants of degrees % 360, reads COS_TABLE, and negates the result in the
     * second and third quadrants. Examples: 60 reads index 9 - 6 = 3 for 500; 120 reads index 3,
     * negated to -500; 240 uses 240 % 90 = 60 for index 3, negated to -500; 300 uses 300 % 90 = 30
     * for index 3, giving 500. Exactly 270 falls in the first branch and reads index 0, giving 0.
     */
    public int cos(int degrees)
    {
        if (90 - degrees % 360 >= 0 || degrees % 360 - 270 >= 0)
        {
            if (90 - degrees % 360 >= 0)
                return COS_TABLE[9 - degrees % 360 / 10];
            else
                return COS_TABLE[degrees % 360 % 90 / 10];
        } else
        if (180 - degrees % 360 >= 0)
            return COS_TABLE[(degrees % 360 - 90) / 10] * -1;
        else
            return COS_TABLE[9 - degrees % 360 % 90 / 10] * -1;
    }

    /**
     * Queues number as one image region per decimal digit from a digit strip. The digit selects
     * srcX = digit * numberWidth, and index selects the row srcY = index * numberHeight. Every
     * digit uses anchor 36 and no flip, and digits step by numberWidth + gap. The digit arithmetic
     * expects number to be 0 or more; 0 queues a single zero.
     */
    public static void queueNumber(int number, int imageId, int index, int x, int y, int numberWidth, int numberHeight, int gap, int mode, int unused)
    {
        if (mode != 1)
        {
            int n = number;
            int digits = digitCount(n);
            int xOffs = 0;

            // Works left to right from the most significant place. For 305 with width 8 and gap 1:
            // 305 / 100 = 3 draws srcX 24 at x, then 5 / 10 = 0 draws srcX 0 at x + 9, then 5
            // draws srcX 40 at x + 18.
            for (int place = digits - 1; place >= 0; place--)
            {
                queueImageRegion(imageId, x + xOffs, y, (n / powInt(10, place) * numberWidth), index * numberHeight, numberWidth, numberHeight, 36, (byte) 0, unused);
                n %= powInt(10, place);
                xOffs += numberWidth + gap;
            }

        } else
        {
            // Right-aligned: draw the last digit at x, then the rest to its left
            queueImageRegion(imageId, x, y, number % 10 * numberWidth, index * numberHeight, numberWidth, numberHeight,
                    36, (byte) 0, unused);
            // Recurses on the remaining digits one step to the left. With width 8 and gap 1, 305
            // draws 5 at x, 0 at x - 9 and 3 at x - 18, and stops when no higher digit is left.
            if (number / 10 > 0)
                queueNumber(number / 10, imageId, index, x - numberWidth - gap, y, numberWidth, numberHeight, gap, 1, unused);
        }
    }

    /**
     * Counts decimal digits by repeated division: 0 and 9 give 1, 305 gives 3, and a negative n
     * above -10 also gives 1.
     */
    static int digitCount(int n)
    {
        int count = 1;
        for (int m = n; m / 10 > 0; m /= 10)
            count++;

        return count;
    }

    /**
     * Integer power by repeated multiplication. p of 0 gives 1, and large results overflow int
     * silently.
     */
    static int powInt(int base, int p)
    {
        int product = 1;
        for (int i = 0; i < p; i++)
            product *= base;

        return product;
    }

    /**
     * Big-endian: the first byte read is the most significant. read() returns -1 at end of stream,
     * which fills the result with set bits.
     */
    public static final int readInt(InputStream inputstream) throws Exception
    {
        return inputstream.read() << 24 | inputstream.read() << 16 | inputstream.read() << 8 | inputstream.read();
    }

    /**
     * Two bytes, big-endian, cast to short, so 0xFF, 0xFF reads as -1.
     */
    public static final short readShort(InputStream inputstream) throws Exception
    {
        return (short) (inputstream.read() << 8 | inputstream.read());
    }

    /**
     * Loads the image on first use and caches it. loadImage returns null on failure, which leaves
     * the slot null, so the next call tries the resource again. id must be below
     * IMAGE_NAMES.length.
     */
    public static Image getImage(int id)
    {
        Image image = imageCache[id];
        if (image == null)
        {
            imageCache[id] = loadImage(IMAGE_NAMES[id]);
            image = imageCache[id];
        }
        return image;
    }
    /**
     * Bank and slot come from the id: 805 gives bank 805 / 400 = 2 and slot 5. The bank must have
     * been loaded by loadImageBank and not released; indexing a null bank throws
     * NullPointerException. drawImageAnchored only sends ids of 400 and above here, so through
     * that path bank 0 is never read.
     */
    public static Image getBankImage(int imageId, int unused)
    {
        int bank = imageId / 400;
        int relId = imageId % 400;
        return imageBanks[bank][relId];
    }

    /**
     * Returns a mutable blank image of the given size, for off-screen drawing.
     */
    public static Image createImage(int w, int h)
    {
        return Image.createImage(w, h);
    }

    /**
     * Resolves the name under /images/ with a .png suffix. On any failure it prints the name and
     * stack trace and returns null instead of throwing.
     */
    public static Image loadImage(String imgName)
    {
        try
        {
            return Image.createImage("/images/" + imgName + ".png");
        } catch (Exception e)
        {
            System.out.println("imgName:" + imgName);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Drops the cached image; a later getImage for this id loads it again from the resource.
     */
    public static void releaseImage(int id)
    {
        imageCache[id] = null;
    }

    /**
     * Releases every cached image whose id is not in keep, checking each id against the whole
     * array; an empty keep releases all of them. Bank images are not affected.
     */
    public static void releaseImagesExcept(int keep[])
    {
        for (int i = 0; i < imageCache.length; i++)
        {
            boolean flag = true;
            for (int j1 = 0; j1 < keep.length; j1++)
                if (keep[j1] == i)
                {
                    flag = false;
                    break;
                }

            if (flag)
                releaseImage(i);
        }
    }
    /**
     * Same rule for banks: every bank index not listed in keep is set to null, and its ids cannot
     * be drawn until loadImageBank refills it.
     */
    public static void releaseBanksExcept(int keep[])
    {
        for (int i = 0; i < imageBanks.length; i++)
        {
            boolean flag1 = true;
            for (int k1 = 0; k1 < keep.length; k1++)
                if (keep[k1] == i)
                {
                    flag1 = false;
                    break;
                }

            if (flag1)
                imageBanks[i] = null;
        }
    }

    /**
     * Queues one text command with no culling, so text is stored even when off screen. The caller
     * supplies commandType; drawQueued only draws a string for KIND_4.
     */
    public static void queueText(byte commandType, String text, int x, int y, int anchor, int color, int unused)
    {
        SpriteDrawer.text[queueWriteIndex] = text;
        SpriteDrawer.commandType[queueWriteIndex] = commandType;
        drawX[queueWriteIndex] = (short) x;
        drawY[queueWriteIndex] = (short) y;
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.color[queueWriteIndex] = color;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        advanceQueue();
    }
    /**
     * Outlined text: four copies in the shadow colour, offset by one pixel right, left, down and
     * up, then the main copy in color, using five slots. The main copy is queued last, so it draws
     * on top when slots are replayed in queue order.
     */
    public static void queueText(byte type, String text, int x, int y, int anchor, int shadow, int color, int unused)
    {
        // Shadow pass (x+1, y)
        SpriteDrawer.text[queueWriteIndex] = text;
        SpriteDrawer.commandType[queueWriteIndex] = type;
        drawX[queueWriteIndex] = (short) (x + 1);
        drawY[queueWriteIndex] = (short) y;
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.color[queueWriteIndex] = shadow;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        advanceQueue();

        // Shadow pass (x-1, y)
        SpriteDrawer.text[queueWriteIndex] = text;
        SpriteDrawer.commandType[queueWriteIndex] = type;
        drawX[queueWriteIndex] = (short) (x - 1);
        drawY[queueWriteIndex] = (short) y;
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.color[queueWriteIndex] = shadow;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        advanceQueue();

        // Shadow pass (x, y+1)
        SpriteDrawer.text[queueWriteIndex] = text;
        SpriteDrawer.commandType[queueWriteIndex] = type;
        drawX[queueWriteIndex] = (short) x;
        drawY[queueWriteIndex] = (short) (y + 1);
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.color[queueWriteIndex] = shadow;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        advanceQueue();

        // Shadow pass (x, y-1)
        SpriteDrawer.text[queueWriteIndex] = text;
        SpriteDrawer.commandType[queueWriteIndex] = type;
        drawX[queueWriteIndex] = (short) x;
        drawY[queueWriteIndex] = (short) (y - 1);
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.color[queueWriteIndex] = shadow;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        advanceQueue();

        // Main pass
        SpriteDrawer.text[queueWriteIndex] = text;
        SpriteDrawer.commandType[queueWriteIndex] = type;
        drawX[queueWriteIndex] = (short) x;
        drawY[queueWriteIndex] = (short) y;
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.color[queueWriteIndex] = color;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        advanceQueue();
    }

    /**
     * Stores a rounded rectangle only when isInView keeps it. x and y are world coordinates, and
     * the arc sizes serve as start and arc angles if commandType is KIND_2.
     */
    public static void queueRoundRect(byte commandType, int x, int y, int width, int height, int arcW, int arcH, boolean fill, int anchor, int color, int unused)
    {
        if (isInView(x, y, width, height, anchor))
        {
            SpriteDrawer.commandType[queueWriteIndex] = commandType;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            boundsWidth[queueWriteIndex] = (short) width;
            boundsHeight[queueWriteIndex] = (short) height;
            arcWidth[queueWriteIndex] = (short) arcW;
            arcHeight[queueWriteIndex] = (short) arcH;
            fillShape[queueWriteIndex] = fill;
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.color[queueWriteIndex] = color;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            advanceQueue();
        }
    }
    /**
     * Rectangle command culled by isInView, storing position, size, anchor and colour; the caller
     * chooses commandType.
     */
    public static void queueRect(byte commandType, int x, int y, int width, int height, int anchor, int color, int unused)
    {
        if (isInView(x, y, width, height, anchor))
        {
            SpriteDrawer.commandType[queueWriteIndex] = commandType;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            boundsWidth[queueWriteIndex] = (short) width;
            boundsHeight[queueWriteIndex] = (short) height;
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.color[queueWriteIndex] = color;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            advanceQueue();
        }
    }
	/**
	 * Like queueRect, but also stores fill, which drawQueued uses to choose between filling and
	 * outlining the shape.
	 */
	public static void queueRectFill(byte commandType, int x, int y, int width, int height, boolean fill, int anchor, int color, int unused)
    {
        if (isInView(x,y, width, height, anchor))
        {
            SpriteDrawer.commandType[queueWriteIndex] = commandType;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            boundsWidth[queueWriteIndex] = (short) width;
            boundsHeight[queueWriteIndex] = (short) height;
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.color[queueWriteIndex] = color;
            fillShape[queueWriteIndex] = fill;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            advanceQueue();
        }
    }
    /**
     * Queues the whole image id, culled by its real size. getImage indexes imageCache, so id must
     * be below IMAGE_NAMES.length. If the PNG cannot load, getImage returns null and getWidth
     * throws NullPointerException.
     */
    public static void queueImage(int imageId, int x, int y, int anchor, byte flip, int unused)
    {
        if (isInView(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchor))
        {
            SpriteDrawer.imageId[queueWriteIndex] = (short) imageId;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            srcX[queueWriteIndex] = 0;
            srcY[queueWriteIndex] = 0;
            srcWidth[queueWriteIndex] = (short) getImage(imageId).getWidth();
            srcHeight[queueWriteIndex] = (short) getImage(imageId).getHeight();
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.flip[queueWriteIndex] = flip;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            SpriteDrawer.commandType[queueWriteIndex] = 5;
            advanceQueue();
        }
    }
    /**
     * Stores a command without culling, setting only imageId, position, srcX, anchor, flip and the
     * chosen commandType. imageId is a byte, so ids above 127 cannot be passed.
     */
    public static void queueImageRaw(byte commandType, byte imageId, int x, int y, int srcX, int anchor, byte flip, int unused)
    {
        SpriteDrawer.imageId[queueWriteIndex] = (short) imageId;
        drawX[queueWriteIndex] = (short) x;
        drawY[queueWriteIndex] = (short) y;
        SpriteDrawer.srcX[queueWriteIndex] = (short) srcX;
        SpriteDrawer.anchor[queueWriteIndex] = anchor;
        SpriteDrawer.flip[queueWriteIndex] = flip;
        SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
        SpriteDrawer.commandType[queueWriteIndex] = commandType;
        advanceQueue();
    }

    /**
     * The culling test reads the byte sizes as unsigned, the same way the stored sizes are read.
     */
    public static void queueImageRegion(int imageId, int x, int y, byte data[], int anchor, byte flip, int unused)
    {
        // The region comes from the first four bytes of data: srcX, srcY, width and height.
        if (isInView(x, y, toUnsigned(data[2]), toUnsigned(data[3]), anchor))
        {
            SpriteDrawer.imageId[queueWriteIndex] = (short) imageId;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            srcX[queueWriteIndex] = (short) toUnsigned(data[0]);
            srcY[queueWriteIndex] = (short) toUnsigned(data[1]);
            srcWidth[queueWriteIndex] = (short) toUnsigned(data[2]);
            srcHeight[queueWriteIndex] = (short) toUnsigned(data[3]);
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.flip[queueWriteIndex] = flip;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            SpriteDrawer.commandType[queueWriteIndex] = 5;
            advanceQueue();
        }
    }

    /**
     * Same as the byte version, but the region values are signed shorts stored as they are.
     */
    public static void queueImageRegion(int imageId, int x, int y, short data[], int anchor, byte flip, int unused)
    {
        if (isInView(x, y, data[2], data[3], anchor))
        {
            SpriteDrawer.imageId[queueWriteIndex] = (short) imageId;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            srcX[queueWriteIndex] = data[0];
            srcY[queueWriteIndex] = data[1];
            srcWidth[queueWriteIndex] = data[2];
            srcHeight[queueWriteIndex] = data[3];
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.flip[queueWriteIndex] = flip;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            SpriteDrawer.commandType[queueWriteIndex] = 5;
            advanceQueue();
        }
    }
    /**
     * Int region values are cast to short when stored, so values outside the short range wrap.
     */
    public static void queueImageRegion(int imageId, int x, int y, int data[], int anchor, byte flip, int unused)
    {
        if (isInView(x, y, data[2], data[3], anchor))
        {
            SpriteDrawer.imageId[queueWriteIndex] = (short) imageId;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            srcX[queueWriteIndex] = (short) data[0];
            srcY[queueWriteIndex] = (short) data[1];
            srcWidth[queueWriteIndex] = (short) data[2];
            srcHeight[queueWriteIndex] = (short) data[3];
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.flip[queueWriteIndex] = flip;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            SpriteDrawer.commandType[queueWriteIndex] = 5;
            advanceQueue();
        }
    }
    /**
     * Explicit-region form, used by queueNumber and by the drawFrame variant that takes a record
     * array.
     */
    public static void queueImageRegion(int imageId, int x, int y, int srcX, int srcY, int width, int height, int anchor, byte flip, int unused)
    {
        if (isInView(x, y, width, height, anchor))
        {
            SpriteDrawer.imageId[queueWriteIndex] = (short) imageId;
            drawX[queueWriteIndex] = (short) x;
            drawY[queueWriteIndex] = (short) y;
            SpriteDrawer.srcX[queueWriteIndex] = (short) srcX;
            SpriteDrawer.srcY[queueWriteIndex] = (short) srcY;
            srcWidth[queueWriteIndex] = (short) width;
            srcHeight[queueWriteIndex] = (short) height;
            SpriteDrawer.anchor[queueWriteIndex] = anchor;
            SpriteDrawer.flip[queueWriteIndex] = flip;
            SpriteDrawer.lifeTime[queueWriteIndex] = (short) unused;
            SpriteDrawer.commandType[queueWriteIndex] = 5;
            advanceQueue();
        }
    }

    /**
     * Draws the srcX, srcY, width, height region of an image at screen x, y by clipping to the
     * destination rectangle and drawing the whole image shifted by the region's origin. Ids of
     * BANK_SIZE and above come from a bank, lower ids from the cache. Flip codes 1, 2 and 3 use
     * DirectGraphics with FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384) or ROTATE_180 (180); other
     * codes draw unflipped.
     */
    public static void drawImageAnchored(Graphics g, int imageId, int x, int y, int srcX, int srcY, int width, int height, int anchor, int flip)
    {
        Image image = imageId >= BANK_SIZE ? getBankImage(imageId, 0) : getImage(imageId);
        int flipRotation = -1;
        switch (flip)
        {
        	case 1:
		    	 flipRotation = 8192;
		    	 // DirectGraphics flips the whole image, so the region must be taken from its
		    	 // mirrored position: image width 64, srcX 16 and width 16 give srcX 64 - 32 = 32.
		    	 srcX = image.getWidth() - (srcX + width);
		    	 break;
            case 2 :
                flipRotation = 16384;
                srcY = image.getHeight() - (srcY + height);
                break;
            case 3 :
                // A half turn mirrors both axes, so both source coordinates are mirrored, as for
                // codes 1 and 2 combined.
                flipRotation = 180;
                srcX = image.getWidth() - (srcX + width);
                srcY = image.getHeight() - (srcY + height);
                break;
            default :
            	flipRotation = -1;
            	break;
        }
        
        // Obtained on every call, though only the flipped branch uses it.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
	    if(flipRotation == -1)
	    {
		    // The anchor decides which point x, y names: 3 centre, 17 top centre, 33 bottom
		    // centre, 36 bottom left, 20 top left, 24 top right; other anchors, such as 40, draw
		    // nothing. Example: anchor 36 with x 50, y 100, srcX 16, srcY 0, width 16 and height
		    // 24 clips to (50, 76, 16, 24) and draws the image at (34, 76), so only the region
		    // shows.
		    switch (anchor)
		    {
		        case 3 :
		            g.setClip(x - (width >>> 1), y - (height >>> 1), width, height);
		            g.drawImage(image, x - srcX - (width >>> 1), y - srcY - (height >>> 1), Graphics.LEFT | Graphics.TOP);
		            break;
		        case 17 :
		            g.setClip(x - (width >>> 1), y, width, height);
		            g.drawImage(image, x - srcX - (width >>> 1), y - srcY, Graphics.LEFT | Graphics.TOP);
		            break;
		        case 33 :
		            g.setClip(x - (width >>> 1), y - height, width, height);
		            g.drawImage(image, x - srcX - (width >>> 1), y - srcY - height, Graphics.LEFT | Graphics.TOP);
		            break;
		        case 36 :
		            g.setClip(x, y - height, width, height);
		            g.drawImage(image, x - srcX, y - srcY - height, Graphics.LEFT | Graphics.TOP);
		            break;
		        case 20 :
		            g.setClip(x, y, width, height);
		            g.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
		            break;
		        case 24 :
		            g.setClip(x - width, y, width, height);
		            g.drawImage(image, x - srcX - width, y - srcY, Graphics.LEFT | Graphics.TOP);
		            break;
		    }
	        
	    }
	    else
	    {
	    	// The flipped branch handles anchors 3, 17, 20, 33 and 36; any other anchor, 24
	    	// included, draws nothing here.
	    	switch (anchor)
		    {
		        case 3 :
		            g.setClip(x - (width >>> 1), y - (height >>> 1), width, height);
		            dg.drawImage(image, x - srcX - (width >>> 1), y - srcY - (height >>> 1), Graphics.LEFT | Graphics.TOP, flipRotation);
		            break;
		        case 17 :
		            g.setClip(x - (width >>> 1), y, width, height);
		            dg.drawImage(image, x - srcX - (width >>> 1), y - srcY, Graphics.LEFT | Graphics.TOP, flipRotation);
		            break;
		        case 20 :
		            g.setClip(x, y, width, height);
		            dg.drawImage(image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP, flipRotation);
		            break;
		        case 33 :
		            g.setClip(x - (width >>> 1), y - height, width, height);
		            dg.drawImage(image, x - srcX - (width >>> 1), y - srcY - height, Graphics.LEFT | Graphics.TOP, flipRotation);
		            break;
		        case 36 :
		            g.setClip(x, y - height, width, height);
		            dg.drawImage(image, x - srcX, y - srcY - height, Graphics.LEFT | Graphics.TOP, flipRotation);
		            break;		        
		    }
	    }
	    // The clip is reset to the 0..320, 0..240 screen rectangle, the same one that the shape
	    // commands set.
	    g.setClip(0, 0, 320, 240);
    }

	/**
	 * Succeeds when GameWorld.randomUpTo(100) is at most maxRate. The comparison is inclusive, so
	 * a roll equal to maxRate also succeeds.
	 */
	public static boolean rollChance(int maxRate)
    {
        return GameWorld.randomUpTo(100) <= maxRate;
    }
}
