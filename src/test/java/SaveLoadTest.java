import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Save and load: the save point on the first map writes slot 1 of the "sg_dmz" store, and the title's
 * load entry brings the game back from it after a new game; an empty slot is refused. The emulator's memory record
 * store lives as long as the JVM, so the saved slot outlasts the new game. Record 3 (pay settings) is checked against
 * the layout loadSettings reads.
 */
public class SaveLoadTest extends GameTestBase {

    @Test
    public void aSavedGameLoadsBackAfterANewGame() throws Exception {
        newGame();
        // Take the first NPC's offer: party, skill, materials, equipment, gold, quest and a story flag.
        walk(-4, 4);
        walk(-1, 2);
        press(-1);
        press(-5);
        while (GameCanvas.screenState != 7 || GameWorld.gold == 0) {
            press(-5);
        }
        // To the save point at (16,5), facing it from below.
        walk(-4, 8);
        press(-1);
        press(-5);
        while (GameCanvas.screenState != 11) {
            press(-5);
        }
        assertEquals("slot 1 starts empty", 0, GameCanvas.imageBuffers[0][1]);
        int gold = GameWorld.gold;
        byte[] party = (byte[]) GameWorld.partyIds.clone();
        byte[] quests = (byte[]) GameWorld.gainedA.clone();
        byte[] flags = (byte[]) ScriptLoader.scriptFlags.clone();
        String bags = rows(GameWorld.potionList) + rows(GameWorld.itemList) + rows(GameWorld.equipList);
        byte[] skills = (byte[]) GameWorld.players[0].skillIds.clone();
        int x = GameWorld.npcs[0].pixelX;
        int y = GameWorld.npcs[0].pixelY;
        press(-5);
        waitFor("the save", () -> !GameCanvas.instance.busy && GameCanvas.imageBuffers[0][1] != 0);
        assertArrayEquals("the slot shows the party", party, GameCanvas.itemIds2[0]);
        press(-7);
        assertEquals(7, GameCanvas.screenState);

        toTitleFromField();
        newGame();
        assertEquals(0, GameWorld.gold);
        assertEquals(1, GameWorld.partyIds.length);

        toTitleFromField();
        chooseTitleEntry(0);
        assertEquals(66, GameCanvas.screenState);
        press(-5);
        waitFor("the saved map", () -> GameCanvas.screenState == 7);
        assertEquals(0, GameWorld.musicId);
        assertEquals(x, GameWorld.npcs[0].pixelX);
        assertEquals(y, GameWorld.npcs[0].pixelY);
        assertEquals(gold, GameWorld.gold);
        assertArrayEquals(party, GameWorld.partyIds);
        assertArrayEquals(quests, GameWorld.gainedA);
        assertArrayEquals(flags, ScriptLoader.scriptFlags);
        assertEquals(bags, rows(GameWorld.potionList) + rows(GameWorld.itemList) + rows(GameWorld.equipList));
        assertArrayEquals(skills, GameWorld.players[0].skillIds);
        toTitleFromField();
    }

    @Test
    public void anEmptySlotIsRefused() throws Exception {
        if (GameCanvas.screenState == 12) {
            toTitle();
        }
        chooseTitleEntry(0);
        assertEquals(66, GameCanvas.screenState);
        press(-2);
        assertEquals(1, GameCanvas.instance.saveSlotIndex);
        assertEquals("slot 2 shows empty", 0, GameCanvas.imageBuffers[1][1]);
        press(-5);
        assertEquals(66, GameCanvas.screenState);
        assertEquals("没有记录", GameCanvas.menu[0]);
        press(-7);
        assertEquals(2, GameCanvas.screenState);
        assertEquals(0, GameCanvas.instance.saveSlotIndex);
    }

    @Test
    public void theSettingsRecordIsWrittenAsItIsRead() throws Exception {
        // Loading (after the sound prompt) created the store; record 3 must hold what loadSettings reads:
        // menuCount, then sentCount.
        if (GameCanvas.screenState == 12) {
            toTitle();
        }
        RecordStore store = RecordStore.openRecordStore("sg_dmz", false);
        byte[] settings = store.getRecord(3);
        store.closeRecordStore();
        assertEquals(1 + PayPoint.sentCount.length, settings.length);
        assertEquals(GameCanvas.menuCount, settings[0]);
        for (int i = 0; i < PayPoint.sentCount.length; i++) {
            assertEquals(PayPoint.sentCount[i], settings[1 + i]);
        }
    }

    /** Field menu (F1), last entry "back to title". */
    static void toTitleFromField() throws InterruptedException {
        press(-6);
        waitFor("the field menu", () -> GameCanvas.screenState == 33);
        press(-1, -5);
        waitFor("the title menu", () -> GameCanvas.screenState == 2);
    }

    static String rows(Vector v) {
        StringBuilder s = new StringBuilder("|");
        for (int i = 0; i < v.size(); i++) {
            for (byte b : (byte[]) v.elementAt(i)) {
                s.append(b).append(',');
            }
            s.append(';');
        }
        return s.toString();
    }
}
