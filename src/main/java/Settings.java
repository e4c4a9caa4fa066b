/**
 * Holds a bundle of per-object values, text, byte and short fields and a byte array with short
 * offsets, tied to the GameWorld passed to the constructor. The constructor stores only that
 * reference, so every other field starts at Java's default of 0 or null until other code sets it.
 * frameCounter is static and so is one value shared by all instances.
 */
public class Settings {
    GameWorld context;
    static int frameCounter;
    short width;

    String title;
    String name;

    byte flags;
    byte mode;
    byte level;
    byte speed;
    byte volume;
    byte fade;
    byte state;

    short score;
    byte lives;

    byte[] data;
    short[] offsets;

    byte color;
    short posX;
    short posY;
    short targetX;
    byte health;
    byte alpha;

    byte kind;
    byte duration;
    short power;
    byte chance;
    byte effectId;
    byte flinchFrame;

    /**
     * The state, direction, type and size constants each count from 0 on their own, so a byte such
     * as 2 means STATE_JUMP, DIR_LEFT, TYPE_ICE or SIZE_LARGE depending on which group it is read
     * against.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_RUN = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_FALL = 3;
    public static final byte STATE_HIT = 4;
    public static final byte STATE_CLIMB = 5;
    public static final byte STATE_DEAD = 6;

    public static final byte DIR_UP = 0;
    public static final byte DIR_DOWN = 1;
    public static final byte DIR_LEFT = 2;
    public static final byte DIR_RIGHT = 3;
    public static final byte DIR_STOP = 4;
    public static final byte DIR_SLIDE = 5;
    public static final byte DIR_TURN = 6;
    public static final byte DIR_FLIP = 7;

    public static final byte TYPE_NORMAL = 0;
    public static final byte TYPE_FIRE = 1;
    public static final byte TYPE_ICE = 2;
    public static final byte TYPE_WATER = 3;
    public static final byte TYPE_ELEC = 4;

    public static final byte SIZE_SMALL = 0;
    public static final byte SIZE_MEDIUM = 1;
    public static final byte SIZE_LARGE = 2;
    public static final byte SIZE_HUGE = 3;

    public Settings(GameWorld context) {
        this.context = context;
    }
}
