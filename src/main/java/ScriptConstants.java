/**
 * Holds the position, size, text and flag fields for one element owned by a MainGame, with two
 * groups of byte codes: states numbered 0 to 6 and kinds numbered 1 to 14. The constructor only
 * stores the owner, so every other field keeps its default until assigned.
 */
public final class ScriptConstants
{

    MainGame owner;
    short posX;
    String label;
    byte mode;
    byte depth;
    short posY;
    short sizeWidth;
    short sizeHeight;
    short bounds;
    byte flagA;
    byte flagB;
    byte flagC;
    byte flagD;
    short frame;
    byte index;
    String nameText;
    String titleText;
    byte level;
    boolean enabled;
    public static final byte stateIdle = 0;
    public static final byte stateActive = 1;
    public static final byte stateWaiting = 2;
    public static final byte stateDone = 3;
    public static final byte stateBlocked = 4;
    public static final byte stateHidden = 5;
    public static final byte stateLast = 6;
    /**
     * Kind codes start at 1, so a kind of 0 matches none of them, unlike the state codes which
     * start at 0.
     */
    public static final byte kindNone = 1;
    public static final byte kindText = 2;
    public static final byte kindImage = 3;
    public static final byte kindSound = 4;
    public static final byte kindMovie = 5;
    public static final byte kindEffect = 6;
    public static final byte kindChoice = 7;
    public static final byte kindJump = 8;
    public static final byte kindWait = 9;
    public static final byte kindSet = 10;
    public static final byte kindCall = 11;
    public static final byte kindEnd = 12;
    public static final byte kindMisc = 13;
    public static final byte kindLabel = 14;

    public ScriptConstants(MainGame maingame)
    {
        owner = maingame;
    }
}
