import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs behind the billing module or the phone's browser: the club page and "more games" from the title menu,
 * then on the map the pay menu (98), the shield and the pay prompt of script op 48, on the unpaid stand-in (a test
 * marks a pay point bought by code only, and every test leaves it unpaid again).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest extends GameTestBase {

    /** The URLs the MIDlet asked the emulated phone to open (MIDlet.platformRequest). */
    static final List<String> requests = new Vector<>();

    /**
     * Shadows GameTestBase.startGame: starts the MIDlet as a phone installs it, with the properties of the .jad that
     * the build writes (the game reads the phone model from "Term", as pom.xml writes it into the jar's manifest and
     * the .jad), and with the billing settings record as the billing module saves it (pay menu rows, then the pay
     * points).
     */
    @BeforeClass
    public static void startGame() throws Exception {
        // The headless emulator reports each platformRequest as an info message.
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("http://")) {
                requests.add(text.substring(text.indexOf("http://")));
            }
        });
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", System.getProperty("game.jad"), "GameMIDlet"});
        waitFor("the sound prompt", () -> GameCanvas.screenState == 12);
        assertTrue(Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof GameCanvas);
        RecordStore store = RecordStore.openRecordStore("sg_dmz", true);
        byte[] empty = {0, 0, 0, 0};
        store.addRecord(empty, 0, 4);
        store.addRecord(empty, 0, 4);
        byte[] settings = {3, 1, 1, 1, 1, 1, 1, 1, 1};
        store.addRecord(settings, 0, settings.length);
        store.closeRecordStore();
        toTitle();
    }

    @After
    public void unpaidAgain() {
        java.util.Arrays.fill(PayPoint.sentCount, (byte) 1);
    }

    static String lastRequest(int count) throws InterruptedException {
        waitFor(count + " platform requests", () -> requests.size() >= count);
        return requests.get(count - 1);
    }

    /** True while a script runs or waits (its `wait` stops every script). */
    static boolean scriptRunning() {
        if (ScriptRunner.lastValue > 0) {
            return true;
        }
        for (byte i : ScriptLoader.scriptIndices) {
            if (ScriptLoader.scripts[i].actionReady) {
                return true;
            }
        }
        return false;
    }

    /** Presses OK through a talk until its script hands control back on the map; tells if the pay screen came. */
    static boolean talkThrough() throws InterruptedException {
        press(-5);
        waitFor("the talk", PayTest::scriptRunning);
        boolean payScreen = false;
        for (int n = 0; scriptRunning() || GameCanvas.screenState != 7; n++) {
            assertTrue("the talk never ends (state " + GameCanvas.screenState + ")", n < 200);
            payScreen |= GameCanvas.screenState == 70;
            if (GameCanvas.screenState == 7) {
                frames(1);
            } else {
                press(-5);
            }
        }
        return payScreen;
    }

    @Test
    public void a_theClubEntryAsksThePhoneToOpenTheAdvertPage() throws Exception {
        chooseTitleEntry(6);
        String url = lastRequest(1);
        assertTrue(url, url.contains("aid=g_cp_adver&brand=Nokia&series=N320"));
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void b_moreGamesTurnsItsTitlesAndF1AsksForTheShownGamesDownload() throws Exception {
        chooseTitleEntry(7);
        assertEquals(115, GameCanvas.screenState);
        assertEquals(0, GameCanvas.frameCount);
        waitFor("the next title after 51 frames", () -> GameCanvas.frameCount == 1);
        press(-4);
        assertEquals("武状元苏乞儿", GameCanvas.instance.moreGameTitles[GameCanvas.frameCount]);
        press(-3, -3, -3);
        assertEquals("拳王2009-南拳北腿", GameCanvas.instance.moreGameTitles[GameCanvas.frameCount]);
        press(-6);
        String url = lastRequest(2);
        assertTrue(url, url.contains("resId=MA2008122500002&"));
        assertTrue(url, url.endsWith("&brand=Nokia&series=N320"));
        assertEquals(115, GameCanvas.screenState);
        press(-7);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void c_thePayMenuOpensOnlyWhenTheFirstPointIsBoughtAndHandsARowToTheBillingScreen() throws Exception {
        newGame();
        press(-7);
        assertEquals(7, GameCanvas.screenState);
        assertArrayEquals(new String[] {"功能尚未开启"}, GameCanvas.menu);
        PayPoint.sentCount[0] = 0;
        press(-7);
        assertEquals(98, GameCanvas.screenState);
        // Three rows, as the settings record says: down wraps from the shield row to the first.
        press(-2, -2);
        assertEquals(2, GameCanvas.frameCount);
        press(-2);
        assertEquals(0, GameCanvas.frameCount);
        press(-1);
        assertEquals(2, GameCanvas.frameCount);
        press(-1, -5);
        assertEquals(70, GameCanvas.screenState);
        press(-5);
        assertEquals(98, GameCanvas.screenState);
        press(-5);
        assertEquals("+3 levels is still for sale below the top level", 70, GameCanvas.screenState);
        press(-5, -7);
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void d_theLevelRowRefusesWhenTheHeroesAreAtTheTopLevelAndTheShieldRowWhenItIsBought() throws Exception {
        newGame();
        PayPoint.sentCount[0] = 0;
        PayPoint.sentCount[4] = 0;
        // Level 90 takes far longer to reach by play than a test may run.
        GameWorld.players[0].level = ShopItem.maxLevel;
        GameWorld.players[1].level = ShopItem.maxLevel;
        press(-7, -5);
        assertEquals(98, GameCanvas.screenState);
        assertArrayEquals(new String[] {"您已经满级了"}, GameCanvas.menu);
        press(-1, -5);
        assertEquals(98, GameCanvas.screenState);
        assertArrayEquals(new String[] {"功能已开通"}, GameCanvas.menu);
        press(-7);
    }

    @Test
    public void e_theShieldTurnsOnOnlyWhenBoughtAndThenAMonsterGivesGoldInsteadOfABattle() throws Exception {
        newGame();
        press(109);
        assertFalse(GameWorld.autoFight);
        PayPoint.sentCount[4] = 0;
        press(109);
        assertTrue(GameWorld.autoFight);
        int gold = GameWorld.gold;
        // To the grass above the monster that patrols the row east of (10,12).
        press(-4, -4, -4, -4, -4, -4, -2, -2, -2);
        waitFor("ten gold from the monster", () -> GameWorld.gold == gold + 10);
        assertEquals(7, GameCanvas.screenState);
        press(109);
        assertFalse(GameWorld.autoFight);
    }

    @Test
    public void f_theImmortalsPayPromptGoesToTheBillingScreenAndItsGiftWaitsForThePoint() throws Exception {
        newGame();
        for (int i = 0; i < 16; i++) {
            press(-4);
        }
        press(-1, -1);
        assertTrue("op 48 hands the unpaid point to the billing screen", talkThrough());
        assertEquals(0, GameWorld.gold);
        assertEquals(0, ScriptLoader.scriptFlags[2]);
        PayPoint.sentCount[3] = 0;
        assertFalse("a bought point is not offered again", talkThrough());
        assertEquals(1000, GameWorld.gold);
        assertEquals(1, ScriptLoader.scriptFlags[2]);
    }
}
