/*
 * Plays field scenes on the shipped scripts through key presses and checks the screen state and
 * game statics each step leaves. The helpers take the hero as the NPC at currentNpcIndex and turn
 * its pixel position into a tile column and row, join the dialogue's characters into one string,
 * and wait for scripts to finish. talk, toBaoersQuestion and acceptTheQuest build on each other,
 * so a test can start from a new game at any stage of the first quest. tap bypasses the
 * frame-counting press for steps that start a map load. Each test begins its own new game.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Field jobs, played on the shipped scripts: talking to an NPC, a choice, the fisherman's story text,
 * the quest log, the change of map, the ending, and the one-line message of a refusal.
 */
public class FieldJobsTest extends GameTestBase {

    static GridSprite hero() {
        return GameWorld.npcs[GameWorld.currentNpcIndex];
    }

    static int col() {
        // Tiles are 16 pixels wide; row first takes off a 15-pixel offset, so tileY 111 gives row
        // (111 - 15) / 16 = 6.
        return hero().tileX / 16;
    }

    static int row() {
        return (hero().tileY - 15) / 16;
    }

    /** A key press that does not count frames, for steps that start a map load (which restarts tickCount). */
    static void tap(int key) throws InterruptedException {
        // The key goes straight through the emulator's display access and is held for 60 ms.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static String shown() {
        StringBuffer b = new StringBuffer();
        // Joining the elements in order gives the whole text the dialogue box pages through, which
        // the tests compare with the script's line.
        for (String s : GameCanvas.charStrings) {
            b.append(s);
        }
        return b.toString();
    }

    /** Waits until no script runs or waits on the map. */
    static void scriptsDone() throws InterruptedException {
        // All three conditions must hold at once: state 7 alone is also seen while a script still
        // runs or waits on the map.
        waitFor("the scripts to finish", () -> GameCanvas.screenState == 7 && ScriptLoader.activeScript == -1
                && ScriptRunner.lastValue == 0);
    }

    /** Talks to the NPC the hero faces with 'g' and pages through its dialogue until the script moves on. */
    static void talk() throws InterruptedException {
        scriptsDone();
        press(103);
        waitFor("the dialogue", () -> GameCanvas.screenState == 10);
        closeDialogue();
    }

    static void closeDialogue() throws InterruptedException {
        // Each Enter either completes the typed page or turns or closes it, so pressing until the
        // state leaves 10 handles any number of pages.
        while (GameCanvas.screenState == 10) {
            press(-5);
        }
    }

    /** From the start of a new game to 宝儿's question: up to (8,6), facing her at (8,5). */
    static void toBaoersQuestion() throws InterruptedException {
        walk(-4, 4);
        walk(-1, 2);
        press(-1);
        talk();
        waitFor("the choice", () -> GameCanvas.screenState == 50);
    }

    static void acceptTheQuest() throws InterruptedException {
        toBaoersQuestion();
        press(-5);
        waitFor("the thanks", () -> GameCanvas.screenState == 10);
        closeDialogue();
        // Gold of 500 as well as the map state means the test goes on only once the gifts have
        // been paid.
        waitFor("the gifts", () -> GameCanvas.screenState == 7 && GameWorld.gold == 500);
        scriptsDone();
    }

    /** Along the road (row 8) to its east end, which loads map 2; ends there at (1,7). */
    static void toSecondMap(Vector states) throws InterruptedException {
        walk(-4, 18);
        // The step that crosses the road's end starts a map load, so it is sent with tap rather
        // than press.
        tap(-4);
        waitFor("the exit", () -> GameCanvas.screenState != 7);
        // Each new state is recorded once, in order, until the map state returns with music 2; the
        // bound of 20 fails the test if states keep changing.
        while (GameCanvas.screenState != 7 || GameWorld.musicId != 2) {
            Integer s = new Integer(GameCanvas.screenState);
            // lastElement throws on an empty Vector, so null is compared on the first pass.
            if (!s.equals(states.isEmpty() ? null : states.lastElement())) {
                states.addElement(s);
            }
            assertTrue("stuck in state " + s, states.size() < 20);
            Thread.sleep(5);
        }
        frames(5);
    }

    static int track() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void facingAnNpcGOpensItsDialogueWithNameAndPortraitAndEnterFinishesAndClosesIt() throws Exception {
        newGame();
        walk(-4, 4);
        walk(-1, 2);
        press(-1);
        assertEquals(8, col());
        assertEquals(6, row());
        press(103);
        waitFor("the dialogue", () -> GameCanvas.screenState == 10);
        assertEquals("宝儿", GameCanvas.title);
        assertEquals(4, GameCanvas.drawCount2);
        assertEquals("少侠留步！地痞牛二虎抢了我的钱袋，你能帮我教训他吗？", shown());
        // The text types in; Enter first shows the whole page, then closes the box.
        assertTrue(GameCanvas.scrollEnd < 26);
        press(-5);
        // The first line has 26 characters, so scrollEnd 26 means the whole page shows after one
        // Enter.
        assertEquals(26, GameCanvas.scrollEnd);
        assertEquals(10, GameCanvas.screenState);
        press(-5);
        waitFor("the script's next step, a choice", () -> GameCanvas.screenState == 50);
    }

    @Test
    public void anNpcTalkedToFromTheSideFacesTheHeroAndTurnsBackWhenTheTalkEnds() throws Exception {
        newGame();
        walk(-4, 3);
        walk(-1, 3);
        press(-4);
        GridSprite baoer = GameWorld.npcs[1];
        int facing = baoer.dir;
        talk();
        waitFor("the choice", () -> GameCanvas.screenState == 50);
        // XOR with 2 gives the direction opposite the hero's, so the NPC faces him.
        assertEquals(hero().dir ^ 2, baoer.dir);
        // Down then Enter picks the second answer. The facing read before talking is checked again
        // after every script has finished.
        press(-2, -5);
        waitFor("the answer", () -> GameCanvas.screenState == 10);
        closeDialogue();
        scriptsDone();
        assertEquals(facing, baoer.dir);
    }

    @Test
    public void aChoiceMovesWithUpDownTakesTheAnswersBranchAndF2ClosesOnlyAClosableOne() throws Exception {
        newGame();
        toBaoersQuestion();
        assertEquals("帮助宝儿吗？", GameCanvas.optionLabel);
        assertArrayEquals(new String[] {"答应", "拒绝"}, GameCanvas.messages);
        // The quest's choice ignores F2 and stays in state 50; the merchant's choice below is the
        // closable case.
        press(-7);
        assertEquals("not closable", 50, GameCanvas.screenState);
        press(-2, -2);
        assertEquals(1, GameCanvas.listSelection);
        press(-1, -1);
        assertEquals(0, GameCanvas.listSelection);
        press(-5);
        waitFor("the answer's dialogue", () -> GameCanvas.screenState == 10);
        assertTrue(shown().startsWith("太好了"));
        closeDialogue();
        waitFor("the gifts", () -> GameCanvas.screenState == 7 && GameWorld.gold == 500);
        scriptsDone();
        assertArrayEquals(new byte[] {0, 1, 2}, GameWorld.partyIds);
        assertArrayEquals(new byte[] {6}, GameWorld.gainedA);
        // The merchant's choice may be closed: F2 leaves it with no answer, so no shop opens.
        walk(-4, 4);
        press(-1);
        talk();
        waitFor("the merchant's choice", () -> GameCanvas.screenState == 50);
        press(-7);
        assertEquals(7, GameCanvas.screenState);
        // A closed choice leaves listSelection at -1; the 15 frames after it show that no shop
        // opens.
        assertEquals(-1, GameCanvas.listSelection);
        frames(15);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void theFishermansLongLinePagesThenHisStoryScrollsAndF1SkipsItForGood() throws Exception {
        newGame();
        toSecondMap(new Vector());
        walk(-2, 4);
        walk(-4, 4);
        assertEquals(5, col());
        assertEquals(11, row());
        press(103);
        waitFor("the dialogue", () -> GameCanvas.screenState == 10);
        assertEquals("海汤口风大浪急，路边常有野狼出没，多加小心。牛二虎就在前面的大树下，他手下还有山贼，少侠千万当心。", shown());
        assertEquals('B', GameCanvas.charBuffer[2]);
        assertEquals('A', GameCanvas.charBuffer[3]);
        // Two rows of 18 per page: Enter fills the first page, then turns to the rest.
        press(-5);
        assertEquals(0, GameCanvas.scrollTop);
        // The first page ends at 36, two rows of 18; the second starts there and runs to the
        // text's last character.
        assertEquals(36, GameCanvas.scrollEnd);
        press(-5);
        assertEquals(36, GameCanvas.scrollTop);
        waitFor("the second page", () -> GameCanvas.scrollEnd == GameCanvas.charStrings.length);
        press(-5);
        waitFor("the story text", () -> GameCanvas.screenState == 63);
        assertEquals("相传海汤口原是一片良田，一夜海潮倒灌，化作今日的浅滩。渔人靠海为生，却常受地痞欺压。", GameCanvas.currentText);
        // frameCount rising over five frames shows the story is scrolling.
        int scrolled = GameCanvas.frameCount;
        frames(5);
        assertTrue(GameCanvas.frameCount > scrolled);
        // F1 (-6) leaves the story for the map at once with Camera.changed still false; the 15
        // frames after it show the story is not replayed.
        press(-6);
        assertEquals(7, GameCanvas.screenState);
        assertFalse(Camera.changed);
        frames(15);
        assertEquals("the story does not come back", 7, GameCanvas.screenState);
    }

    @Test
    public void theQuestLogShowsCurrentAndFinishedQuestsFromTheMapAndFromTheMenu() throws Exception {
        newGame();
        // Key 117 ('u') opens the quest log from the map and closes it again.
        press(117);
        assertEquals(65, GameCanvas.screenState);
        assertNull("no quest yet", GameCanvas.currentTable);
        press(117);
        assertEquals(7, GameCanvas.screenState);
        acceptTheQuest();
        press(117);
        assertEquals(65, GameCanvas.screenState);
        assertEquals(0, GameCanvas.bagMode);
        assertArrayEquals(new byte[] {6}, GameCanvas.currentTable);
        assertEquals("答应宝儿，前往沂州城东南边的海汤口，教训地痞牛二虎。", new String(GameCanvas.labels[0]));
        // -4 switches to the finished page (bagMode 1) and -3 back to the current one (bagMode 0).
        press(-4);
        assertEquals(1, GameCanvas.bagMode);
        assertNull("nothing finished yet", GameCanvas.currentTable);
        press(-3);
        assertEquals(0, GameCanvas.bagMode);
        assertArrayEquals(new byte[] {6}, GameCanvas.currentTable);
        press(-2);
        assertEquals("one quest: the cursor stays", 0, GameCanvas.instance.pageIndex);
        press(-7);
        assertEquals(7, GameCanvas.screenState);
        // Field-menu entry 4; F2 then returns to the menu.
        press(-6);
        waitFor("the field menu", () -> GameCanvas.screenState == 33);
        // Four downs then Enter choose entry 4; a log opened this way returns to the field menu on
        // F2, not to the map.
        press(-2, -2, -2, -2, -5);
        assertEquals(65, GameCanvas.screenState);
        assertArrayEquals(new byte[] {6}, GameCanvas.currentTable);
        press(-7);
        assertEquals(33, GameCanvas.screenState);
    }

    @Test
    public void theRoadsEndLoadsMapTwoWithItsNpcsAndMusicAndItsWestEndLeadsBack() throws Exception {
        newGame();
        Vector states = new Vector();
        toSecondMap(states);
        // Entering the second map passes through these four states in this order, each recorded
        // once.
        assertEquals("splash, loading, wipe, ready", "[15, 1, 14, 16]", states.toString());
        assertEquals(2, GameWorld.musicId);
        assertEquals("m1", GameWorld.screen.mapName);
        assertEquals("海汤口", GameWorld.screen.textA);
        assertEquals(1, col());
        assertEquals(7, row());
        assertEquals("牛二虎", GameWorld.npcs[1].name);
        assertEquals("渔夫", GameWorld.npcs[2].name);
        assertEquals(2, track());
        // Walking west from column 1 leads back to the first map, where the hero stands at (22,8)
        // and track 1 plays again.
        tap(-3);
        waitFor("map 1 again", () -> GameCanvas.screenState == 7 && GameWorld.musicId == 0);
        frames(5);
        assertEquals(22, col());
        assertEquals(8, row());
        assertEquals("宝儿", GameWorld.npcs[1].name);
        assertEquals(1, track());
    }

    @Test
    public void whenThePurseIsBackTheLastChoiceEndsTheStoryWithThanksThenTheTitle() throws Exception {
        newGame();
        acceptTheQuest();
        // The scripted fight at map 2 ends with event[1] = 2 when won; its outcome is random and the battle's own
        // tests play it, so the step is set here.
        ScriptLoader.scriptFlags[1] = 2;
        talk();
        // The reward is seen as gold going from 500 to 800 and gainedB holding quest 7.
        waitFor("the reward", () -> GameCanvas.screenState == 7 && GameWorld.gold == 800);
        assertArrayEquals(new byte[] {7}, GameWorld.gainedB);
        talk();
        waitFor("the last choice", () -> GameCanvas.screenState == 50);
        assertEquals("结束这段旅程吗？", GameCanvas.optionLabel);
        press(-5);
        waitFor("the thanks screen", () -> GameCanvas.screenState == 18);
        waitFor("the title", () -> GameCanvas.screenState == 2);
    }

    @Test
    public void aRefusalShowsItsOneLineMessageWhichSlidesThroughAndGoes() throws Exception {
        newGame();
        // F2 on the map is refused and the state stays 7; the refusal shows as a single message
        // line.
        press(-7);
        assertEquals("the unpaid pay menu is refused", 7, GameCanvas.screenState);
        assertArrayEquals(new String[] {"功能尚未开启"}, GameCanvas.menu);
        assertTrue(GameCanvas.busyFlag);
        // slideStep advances while paint draws the message and is back at 0 once busyFlag clears.
        int step = GameCanvas.slideStep;
        frames(2);
        assertTrue("paint draws it", GameCanvas.slideStep > step);
        waitFor("the message to leave", () -> !GameCanvas.busyFlag);
        assertEquals(0, GameCanvas.slideStep);
    }
}
