import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The field menu (F1 on the map: 7 -> 80 -> 33) and its screens: status and skills (27), equipment (25 -> 32), the
 * bag's item use (26 -> 29 -> 31) and the way back to the title (21 -> 2). Each test starts a new game; most take
 * npc 1's gift: the party {0,1,2}, equipment 0-5 in the bag and 500 gold. Member 0 (云飞, a sword user) starts at
 * level 1 with attack 20, defence 10, max HP 120 and max MP 40 (fighter.dat row 0).
 */
public class FieldMenuTest extends GameTestBase {

    /** Buys one of the merchant's goods (list position = item id) and goes back to the map. */
    static void buy(int item) throws InterruptedException {
        walk(-4, 12 - col());
        talkUpAndChoose(0);
        waitFor("the goods list", () -> GameCanvas.screenState == 36);
        for (int i = 0; i < item; i++) {
            press(-2);
        }
        press(-5, -5);
        press(-7);
        assertEquals(7, GameCanvas.screenState);
        waitMessageGone();
    }

    /** F1 on the map, then the menu entry (0..8). */
    static void menuEntry(int entry) throws InterruptedException {
        press(-6);
        waitFor("the field menu", () -> GameCanvas.screenState == 33);
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Bag (entry 3), the first goods row, "use" (row 1 of 29): the member list (31) on member 0. */
    static void useFirstItem() throws InterruptedException {
        menuEntry(3);
        assertEquals(26, GameCanvas.screenState);
        press(-5);
        assertEquals(29, GameCanvas.screenState);
        press(-2, -5);
        assertEquals(31, GameCanvas.screenState);
        press(-5);
    }

    /** Equipment (entry 2) of member 0, weapon slot: the candidate list (32) with the cursor on its row. */
    static void weaponCandidates(int row) throws InterruptedException {
        menuEntry(2);
        assertEquals(25, GameCanvas.screenState);
        press(-5);
        assertEquals(32, GameCanvas.screenState);
        // 32 opens on the equipped slot; down moves onto the list.
        press(-2);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
    }

    @Test
    public void statusPagesThroughMembersAndBackToTheMap() throws Exception {
        newGameWithGift();
        menuEntry(1);
        assertEquals(27, GameCanvas.screenState);
        assertEquals(0, GameWorld.phase);
        press(-4, -4, -4);
        assertEquals(2, GameWorld.phase);
        press(-3, -3, -3);
        assertEquals(0, GameWorld.phase);
        // 云飞 knows one skill (the gift's skill 1), so the skill cursor stays on it.
        press(-2);
        assertEquals(0, GameCanvas.instance.selectedItem2);
        assertEquals(1, GameCanvas.instance.itemCount);
        press(-7);
        assertEquals(33, GameCanvas.screenState);
        press(-7);
        waitFor("the map", () -> GameCanvas.screenState == 7);
        // The view scrolls right and back as the player walks, drawn with the map's tile images.
        int viewX = Camera.viewX;
        walk(-4, 8);
        assertTrue(Camera.viewX > viewX);
        walk(-3, 8);
        assertEquals(viewX, Camera.viewX);
        assertNotNull(SpriteDrawer.getBankImage(400, 0));
    }

    @Test
    public void usesAnItemThatRaisesAMembersStats() throws Exception {
        newGameWithGift();
        buy(12);
        assertEquals(1, GameWorld.itemList.size());
        useFirstItem();
        // 强身丹: max HP +20, max MP +10, attack +5, defence +5; the last one is used up, back to the bag.
        ShopItem member = GameWorld.players[0];
        assertEquals(140, member.maxHp);
        assertEquals(50, member.maxMp);
        assertEquals(25, member.attack);
        assertEquals(15, member.xp);
        assertEquals(0, GameWorld.itemList.size());
        assertEquals(26, GameCanvas.screenState);
    }

    @Test
    public void theSaveStoneOpensTheSaveScreenWithoutAMemberList() throws Exception {
        newGameWithGift();
        buy(10);
        menuEntry(3);
        press(-5, -2, -5);
        assertEquals(11, GameCanvas.screenState);
        assertEquals(1, ((byte[]) GameWorld.itemList.elementAt(0))[0]);
    }

    @Test
    public void refusesAnHpItemForAMemberAtFullHp() throws Exception {
        newGameWithGift();
        buy(0);
        useFirstItem();
        assertEquals("气血已满", GameCanvas.menu[0]);
        assertEquals(120, GameWorld.players[0].hp);
        assertEquals(1, ((byte[]) GameWorld.itemList.elementAt(0))[0]);
        assertEquals(31, GameCanvas.screenState);
    }

    @Test
    public void equipsAWeapon() throws Exception {
        newGameWithGift();
        weaponCandidates(0);
        press(-5);
        // 青铜剑 (equipment 0, attack +10) leaves the bag for the weapon slot.
        ShopItem member = GameWorld.players[0];
        assertEquals(1, member.equipment[0][0]);
        assertEquals(0, member.equipment[0][2]);
        assertEquals(30, member.attack);
        assertEquals(5, GameWorld.potionList.size());
        assertEquals(25, GameCanvas.screenState);
    }

    @Test
    public void takesOffTheEquippedPiece() throws Exception {
        newGameWithGift();
        weaponCandidates(0);
        press(-5);
        assertEquals(30, GameWorld.players[0].attack);
        // Confirm on 25 opens 32 on the equipped slot: confirming there takes the piece off.
        press(-5);
        assertEquals(32, GameCanvas.screenState);
        press(-5);
        ShopItem member = GameWorld.players[0];
        assertEquals(0, member.equipment[0][0]);
        assertEquals(20, member.attack);
        assertEquals(6, GameWorld.potionList.size());
        assertEquals(0, ((byte[]) GameWorld.potionList.lastElement())[2]);
        assertEquals(25, GameCanvas.screenState);
    }

    @Test
    public void refusesAWeaponOfAnotherKindAndAPieceAboveTheLevel() throws Exception {
        newGameWithGift();
        // Weapon rows: 青铜剑, 铁枪 (spear), 皮鞭 (whip), 精钢剑 (needs level 5).
        weaponCandidates(1);
        press(-5);
        assertEquals("此角色只能装备剑", GameCanvas.menu[0]);
        assertEquals(32, GameCanvas.screenState);
        press(-2, -2, -5);
        assertEquals("等级不够", GameCanvas.menu[0]);
        assertEquals(32, GameCanvas.screenState);
        assertArrayEquals(new byte[4], GameWorld.players[0].equipment[0]);
        assertEquals(20, GameWorld.players[0].attack);
        assertEquals(6, GameWorld.potionList.size());
    }

    @Test
    public void theLastEntryGoesBackToTheTitle() throws Exception {
        newGame();
        menuEntry(8);
        waitFor("the title menu", () -> GameCanvas.screenState == 2);
        assertEquals(21, GameCanvas.backState);
    }
}
