/*
 * Drives the crafting screen with key presses and checks what each craft takes from, and adds to,
 * the party's lists. The class setup plays a new game once and accepts the first NPC's gifts, so
 * every test shares one inventory whose counts depend on which tests ran before; the tests
 * therefore read their counts just before acting. openCrafting walks back to the map from whatever
 * state the previous test left, then opens the field menu on a given tab and row. count reads a
 * stack's quantity by id, and toast reads the one-line message. The last test calls nextUpgrade
 * directly, without the screen.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Crafting from the field menu (entry 0 -> state 3): alchemy (tab 0), forging (tab 1), refining (tab 2), with the
 * materials and equipment the first NPC gives (mat 0 x5, 1 x10, 2 x10, 7 x5, 13 x5; equipment 0..5).
 */
public class CraftTest extends GameTestBase {

    @BeforeClass
    public static void takeTheFirstNpcsGifts() throws Exception {
        newGame();
        press(-4, -4, -4, -4, -1, -1, -1); // from (4,8) to (8,6), facing the NPC at (8,5)
        press(-5);
        // Enter is pressed until the choice state 50 appears, at most ten times, so a change in
        // page count cannot hang the setup; the assertion after the loop fails if the choice never
        // came.
        for (int i = 0; i < 10 && GameCanvas.screenState != 50; i++) {
            press(-5); // the talk pages
        }
        assertEquals(50, GameCanvas.screenState);
        assertEquals(0, GameCanvas.frameCount);
        press(-5); // choice 0: accept, then the thanks page
        for (int i = 0; i < 10 && GameCanvas.screenState != 7; i++) {
            press(-5);
        }
        // Five material stacks in equipList and six pieces in potionList are the gifts listed
        // above; the state alone could already read 7 before they are counted.
        waitFor("the gifts", () -> GameWorld.equipList.size() == 5 && GameWorld.potionList.size() == 6);
        assertEquals(7, GameCanvas.screenState);
    }

    /** From the field through the field menu (-6, entry 0) to the crafting screen on the given tab and row. */
    static void openCrafting(int tab, int row) throws InterruptedException {
        // The bound of five turns a state that never leads back into a failed assertion rather
        // than an endless loop; on the map no press is made.
        for (int i = 0; i < 5 && GameCanvas.screenState != 7; i++) {
            press(-7); // 3 -> 33 -> 80 -> 7
        }
        assertEquals(7, GameCanvas.screenState);
        // A message left by the previous test keeps busyFlag set until it slides away.
        waitFor("the toast to go", () -> !GameCanvas.busyFlag);
        press(-6);
        waitFor("the field menu", () -> GameCanvas.screenState == 33);
        press(-5);
        assertEquals(3, GameCanvas.screenState);
        // From tab 0 and row 0, -4 moves one tab and -2 one row per press, which the two
        // assertions confirm.
        for (int i = 0; i < tab; i++) {
            press(-4);
        }
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        assertEquals(tab, GameCanvas.instance.tabIndex);
        assertEquals(row, GameCanvas.instance.selectedIndex);
    }

    /**
     * A used-up stack reads as 0 whether it was removed or left with quantity 0. Element 0 is the
     * quantity and element 2 the id.
     */
    static int count(Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            byte[] stack = (byte[]) list.elementAt(i);
            if (stack[2] == id) {
                return stack[0];
            }
        }
        return 0;
    }

    static String toast() {
        return GameCanvas.menu[0];
    }

    @Test
    public void alchemyMakesTheFirstItemFromOneMat0AndTwoMat1() throws Exception {
        openCrafting(0, 0);
        assertTrue("recipe 0 shows craftable", GameCanvas.instance.containsId(0, GameCanvas.instance.buffersA));
        int items = count(GameWorld.itemList, 0), mat0 = count(GameWorld.equipList, 0), mat1 = count(GameWorld.equipList, 1);
        // The first Enter opens the confirm state 91 and the second crafts. With the gifts
        // untouched, mat 0 goes from 5 to 4 and mat 1 from 10 to 8.
        press(-5);
        assertEquals(91, GameCanvas.screenState);
        press(-5);
        waitFor("the synthesis", () -> GameCanvas.screenState == 3);
        assertEquals("已合成" + GameWorld.items[0].title, toast());
        assertEquals(items + 1, count(GameWorld.itemList, 0));
        assertEquals(mat0 - 1, count(GameWorld.equipList, 0));
        assertEquals(mat1 - 2, count(GameWorld.equipList, 1));
    }

    @Test
    public void forgingAddsEquipment0AtGrade0AndTakesFiveMat2AndThreeMat13() throws Exception {
        openCrafting(1, 0);
        int pieces = GameWorld.potionList.size(), mat2 = count(GameWorld.equipList, 2), mat13 = count(GameWorld.equipList, 13);
        press(-5);
        assertEquals(92, GameCanvas.screenState);
        press(-5);
        waitFor("the forging", () -> GameCanvas.screenState == 3);
        assertEquals("已合成" + GameWorld.equipments[0].name, toast());
        assertEquals(pieces + 1, GameWorld.potionList.size());
        // A forged piece is appended, so it is the last element; element 3 is its grade, 0 when
        // new.
        byte[] forged = (byte[]) GameWorld.potionList.lastElement();
        assertEquals(0, forged[2]);
        assertEquals(0, forged[3]);
        assertEquals(mat2 - 5, count(GameWorld.equipList, 2));
        assertEquals(mat13 - 3, count(GameWorld.equipList, 13));
    }

    @Test
    public void refiningAttackGivesTheFirstPieceGrade3AndTakesThreeMat1AndThreeMat7() throws Exception {
        openCrafting(2, 2);
        byte[] piece = (byte[]) GameWorld.potionList.elementAt(0);
        int pieces = GameWorld.potionList.size(), mat1 = count(GameWorld.equipList, 1), mat7 = count(GameWorld.equipList, 7);
        // Refining passes through the states 94, 95 and 96 before the last Enter applies it to the
        // first piece in the list.
        press(-5);
        assertEquals(94, GameCanvas.screenState);
        press(-5);
        assertEquals(95, GameCanvas.screenState);
        press(-5);
        assertEquals(96, GameCanvas.screenState);
        press(-5);
        waitFor("the refining", () -> GameCanvas.screenState == 3);
        assertEquals("已精炼" + GameWorld.equipments[piece[2]].name, toast());
        assertEquals(pieces, GameWorld.potionList.size());
        // Vector.contains uses equals, which is identity for arrays, so this shows that the old
        // array left the list and a new one with the same id was appended.
        assertFalse(GameWorld.potionList.contains(piece));
        byte[] refined = (byte[]) GameWorld.potionList.lastElement();
        assertEquals(piece[2], refined[2]);
        assertEquals(3, refined[3]);
        assertEquals(mat1 - 3, count(GameWorld.equipList, 1));
        assertEquals(mat7 - 3, count(GameWorld.equipList, 7));
    }

    @Test
    public void withoutTheMaterialsEachTabRefusesAndTakesNothing() throws Exception {
        int items = GameWorld.itemList.size(), pieces = GameWorld.potionList.size(), stacks = GameWorld.equipList.size();
        openCrafting(0, 2); // needs mat 3, never given
        press(-5);
        assertEquals(3, GameCanvas.screenState);
        assertEquals("材料不足", toast());
        waitFor("the toast to go", () -> !GameCanvas.busyFlag);
        press(-4); // tab 1, row 0
        press(-2, -2, -2, -2); // row 4 needs mat 15, never given
        press(-5);
        assertEquals(3, GameCanvas.screenState);
        assertEquals("材料不足", toast());
        waitFor("the toast to go", () -> !GameCanvas.busyFlag);
        press(-4); // tab 2, row 0: crit needs mat 17 and 18
        press(-5);
        assertEquals(3, GameCanvas.screenState);
        assertEquals("材料不足", toast());
        // Equal sizes of all three lists show that none of the three refusals added or removed a
        // stack or piece.
        assertEquals(items, GameWorld.itemList.size());
        assertEquals(pieces, GameWorld.potionList.size());
        assertEquals(stacks, GameWorld.equipList.size());
    }

    @Test
    public void refiningStepsTheSameAttributeUpToItsTopGradeAndAnotherAttributeOverwrites() {
        GameCanvas canvas = GameCanvas.instance;
        // By ShopItem.levelUp, grade % 6 names the bonus and grade / 6 + 1 its steps: 3, 9 and 15
        // are bonus 3 at 1, 2 and 3 steps. Another bonus (5) restarts at one step, and 17 = 5 + 12
        // is its top.
        assertEquals(3, canvas.nextUpgrade((byte) 0, 3));
        assertEquals(9, canvas.nextUpgrade((byte) 3, 3));
        assertEquals(15, canvas.nextUpgrade((byte) 9, 3));
        assertEquals(15, canvas.nextUpgrade((byte) 15, 3));
        assertEquals(5, canvas.nextUpgrade((byte) 15, 5));
        assertEquals(17, canvas.nextUpgrade((byte) 17, 5));
    }
}
