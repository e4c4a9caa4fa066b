import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The merchant (npc 2 at (12,5) of the first map) and the bag: buy goods (36 -> 37), buy materials (38 -> 39), sell
 * (34 -> 35, and the bag's 26 -> 29 -> 35 and 26 -> 83 -> 82), and the refusals on the way. Each test starts a new
 * game; the gold comes from npc 1's gift (500), item prices from item.dat, material prices from
 * GameData.thresholds.
 */
public class ShopTest extends GameTestBase {

    /** From (8,6) to below the merchant at (12,6), then its choice: 0 goods, 1 materials, 2 sell. */
    static void merchant(int option) throws InterruptedException {
        walk(-4, 12 - col());
        talkUpAndChoose(option);
    }

    /** The sell list (34) opens on the bag's last tab; left moves to the goods tab. */
    static void goodsTab() throws InterruptedException {
        while (GameCanvas.instance.tabIndex != 0) {
            press(-3);
        }
    }

    static byte[] entry(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            byte[] e = (byte[]) list.elementAt(i);
            if (e[2] == id) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void buysGoodsAtTheMerchant() throws Exception {
        newGameWithGift();
        merchant(0);
        assertEquals(36, GameCanvas.screenState);
        press(-2, -5);
        assertEquals(37, GameCanvas.screenState);
        press(-5);
        // 回春散 (item 1) costs 60; one is bought and the list is back.
        assertEquals(440, GameWorld.gold);
        assertEquals(1, entry(GameWorld.itemList, 1)[0]);
        assertEquals("买入 回春散×1", GameCanvas.menu[0]);
        assertEquals(36, GameCanvas.screenState);
        waitMessageGone();
        press(-5, -5);
        assertEquals(380, GameWorld.gold);
        assertEquals(2, entry(GameWorld.itemList, 1)[0]);
        press(-7);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void buysMaterialsAtTheMerchant() throws Exception {
        newGameWithGift();
        assertEquals(10, entry(GameWorld.equipList, 1)[0]);
        merchant(1);
        assertEquals(38, GameCanvas.screenState);
        press(-5);
        assertEquals(39, GameCanvas.screenState);
        // The quantity wraps over 1..9: up twice gives 3, down from 1 gives 9.
        press(-1, -1);
        assertEquals(3, GameCanvas.instance.buyCount);
        press(-5);
        // Material 1 costs 50: 3 bought onto the 10 of the gift.
        assertEquals(350, GameWorld.gold);
        assertEquals(13, entry(GameWorld.equipList, 1)[0]);
        assertEquals("买入 " + GameData.itemNames[1] + "×3", GameCanvas.menu[0]);
        assertEquals(38, GameCanvas.screenState);
        waitMessageGone();
        press(-5, -2);
        assertEquals(9, GameCanvas.instance.buyCount);
        // Left/right moves the choice to cancel: confirm then buys nothing and goes back to the list.
        press(-3, -5);
        assertEquals(38, GameCanvas.screenState);
        assertEquals(350, GameWorld.gold);
        assertEquals(13, entry(GameWorld.equipList, 1)[0]);
    }

    @Test
    public void sellsAtTheMerchantAndFromTheBag() throws Exception {
        newGameWithGift();
        merchant(0);
        press(-5, -5);
        waitMessageGone();
        press(-5, -5);
        waitMessageGone();
        press(-5, -5);
        assertEquals(440, GameWorld.gold);
        assertEquals(3, entry(GameWorld.itemList, 0)[0]);
        press(-7);
        // The merchant's sell: the bag's goods tab (34), then the sell dialog with quantity 1..stack.
        talkUpAndChoose(2);
        assertEquals(34, GameCanvas.screenState);
        goodsTab();
        waitMessageGone();
        press(-5);
        assertEquals(35, GameCanvas.screenState);
        press(-1);
        assertEquals(2, GameCanvas.instance.equipCursor);
        press(-5);
        assertEquals(480, GameWorld.gold);
        assertEquals(1, entry(GameWorld.itemList, 0)[0]);
        assertEquals("出售金疮药×2", GameCanvas.menu[0]);
        assertEquals(26, GameCanvas.screenState);
        // The bag from the field menu: goods tab -> actions (29, last row sells) -> 35.
        press(-7, -7);
        waitFor("the map", () -> GameCanvas.screenState == 7);
        press(-6);
        waitFor("the field menu", () -> GameCanvas.screenState == 33);
        while (GameCanvas.frameCount != 3) {
            press(-2);
        }
        press(-5);
        assertEquals(26, GameCanvas.screenState);
        waitMessageGone();
        press(-5);
        assertEquals(29, GameCanvas.screenState);
        press(-1, -5);
        assertEquals(35, GameCanvas.screenState);
        press(-5);
        assertEquals(500, GameWorld.gold);
        assertEquals(null, entry(GameWorld.itemList, 0));
        assertEquals(26, GameCanvas.screenState);
        // Equipment tab: actions (83, row 1 sells) -> 82; the gift's 青铜剑 (equipment 0) sells for 100.
        int pieces = GameWorld.potionList.size();
        waitMessageGone();
        press(-4, -5);
        assertEquals(83, GameCanvas.screenState);
        press(-2, -5);
        assertEquals(82, GameCanvas.screenState);
        press(-5);
        assertEquals(600, GameWorld.gold);
        assertEquals(pieces - 1, GameWorld.potionList.size());
        assertEquals(26, GameCanvas.screenState);
    }

    @Test
    public void refusesWithoutGoldOrGoods() throws Exception {
        newGame();
        assertEquals(0, GameWorld.gold);
        walk(-4, 8);
        walk(-1, 2);
        // Goods: "钱不够了", nothing bought, the dialog stays; the recharge offer is not made behind the unpaid stand-in.
        talkUpAndChoose(0);
        press(-5, -5);
        assertEquals("钱不够了", GameCanvas.menu[0]);
        assertEquals(37, GameCanvas.screenState);
        assertEquals(0, GameWorld.itemList.size());
        assertEquals(0, GameWorld.gold);
        press(-7, -7);
        assertEquals(7, GameCanvas.screenState);
        // Materials: the same refusal, back to the list.
        talkUpAndChoose(1);
        waitMessageGone();
        press(-5, -5);
        assertEquals("钱不够了", GameCanvas.menu[0]);
        assertEquals(38, GameCanvas.screenState);
        assertEquals(0, GameWorld.equipList.size());
        press(-7);
        // Selling from an empty bag: "物品空".
        talkUpAndChoose(2);
        assertEquals(34, GameCanvas.screenState);
        goodsTab();
        waitMessageGone();
        press(-5);
        assertEquals("物品空", GameCanvas.menu[0]);
        assertEquals(34, GameCanvas.screenState);
        assertTrue(GameWorld.gold == 0);
    }
}
