/**
 * Plain item record with no behaviour: the constructor stores only the world reference, so every
 * numeric, text and flag field stays zero, null or false until other code assigns it. The
 * constants are fixed codes 0 to 3 and 0 to 1.
 */
public final class ItemData {
    public static final byte slotKind0 = 0;
    public static final byte slotKind1 = 1;
    public static final byte slotKind2 = 2;
    public static final byte slotKind3 = 3;
    public static final byte lootKind0 = 0;
    public static final byte lootKind1 = 1;
    GameWorld engine;
    String title;
    String text;
    short price;
    short weight;
    short rarity;
    byte level;
    byte hpBonus;
    byte atkBonus;
    byte defBonus;
    byte speedBonus;
    byte slot;
    byte icon;
    byte count;
    short maxStack;
    byte cooldown;
    boolean enabled;
    byte kind;
    byte grade;
    byte stat1;
    byte stat2;
    byte stat3;
    byte stat4;
    byte sellPrice;
    public ItemData(final GameWorld engine) {
        this.engine = engine;
    }
}
