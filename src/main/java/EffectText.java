/**
 * Holds an effect record and a static helper that turns an effect kind and an amount into display
 * text. The chained constants statKind1 to statKind14 take the values 1 to 14, the same numbers
 * that describeEffect switches on, and buffKind0 to buffKind6 take 0 to 6. The constructor stores
 * only the world reference, so every other field stays zero, false or null until other code sets
 * it.
 */
public final class EffectText {
    public static final byte statKind1 = 1;
    /**
     * Each constant adds one to the one before it, so inserting a new constant in the middle
     * renumbers every constant after it; the buffKind chain works the same way.
     */
    public static final byte statKind2 = statKind1 + 1;
    public static final byte statKind3 = statKind2 + 1;
    public static final byte statKind4 = statKind3 + 1;
    public static final byte statKind5 = statKind4 + 1;
    public static final byte statKind6 = statKind5 + 1;
    public static final byte statKind7 = statKind6 + 1;
    public static final byte statKind8 = statKind7 + 1;
    public static final byte statKind9 = statKind8 + 1;
    public static final byte statKind10 = statKind9 + 1;
    public static final byte statKind11 = statKind10 + 1;
    public static final byte statKind12 = statKind11 + 1;
    public static final byte statKind13 = statKind12 + 1;
    public static final byte statKind14 = statKind13 + 1;
    public static final byte buffKind0 = 0;
    public static final byte buffKind1 = EffectText.buffKind0 + 1;
    public static final byte buffKind2 = EffectText.buffKind1 + 1;
    public static final byte buffKind3 = EffectText.buffKind2 + 1;
    public static final byte buffKind4 = EffectText.buffKind3 + 1;
    public static final byte buffKind5 = EffectText.buffKind4 + 1;
    public static final byte buffKind6 = EffectText.buffKind5 + 1;
    GameWorld engine;
    String name;
    short hpBonus;
    short attackBonus;
    short defenseBonus;
    short speedBonus;
    short dropRate;
    byte category;
    byte level;
    byte slot;
    byte rarity;
    byte tier;
    byte quality;
    String description;
    byte count;
    short cooldown;
    byte duration;
    boolean enabled;
    String iconName;
    public EffectText(final GameWorld engine) {
        this.engine = engine;
    }
    /**
     * Picks a fixed label by kind n. Kinds 1 to 8 append the amount n2, and kinds 3 to 8 also add
     * a percent sign, so kind 3 with n2 of 15 ends in "+15%" while kinds 5 and 6 append the number
     * without a plus. Kinds 9 to 14 return fixed text and ignore n2.
     */
    public static String describeEffect(final int n, final int n2) {
        switch (n) {
            case 1: {
                return "\u7cbe\u4e0a\u9650+" + n2;
            }
            case 2: {
                return "\u795e\u4e0a\u9650+" + n2;
            }
            case 3: {
                return "\u7206\u51fb+" + n2 + "%";
            }
            case 4: {
                return "\u8eb2\u907f+" + n2 + "%";
            }
            case 5: {
                return "\u666e\u901a\u4f24\u5bb3\u5438\u6536" + n2 + "%";
            }
            case 6: {
                return "\u4ed9\u672f\u4f24\u5bb3\u5438\u6536" + n2 + "%";
            }
            case 7: {
                return "\u666e\u901a\u4f24\u5bb3+" + n2 + "%";
            }
            case 8: {
                return "\u4ed9\u672f\u4f24\u5bb3+" + n2 + "%";
            }
            case 9: {
                return "\u52a0\u5feb\u6012\u79ef\u6512\u901f\u5ea6";
            }
            case 10: {
                return "30%\u51e0\u7387\u8fde\u51fb";
            }
            case 11: {
                return "\u6bd2\u514d\u75ab";
            }
            case 12: {
                return "\u660f\u8ff7\u514d\u75ab";
            }
            case 13: {
                return "\u7761\u7720\u514d\u75ab";
            }
            case 14: {
                return "\u9003\u8dd1100%\u6210\u529f";
            }
            // Any kind outside 1 to 14, including 0 and negatives, yields an empty string rather
            // than an error.
            default: {
                return "";
            }
        }
    }
}
