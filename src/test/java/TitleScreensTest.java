/*
 * Drives the title menu's side screens with key presses and checks the screen state, the page
 * index and MusicPlayer's private fields, read by reflection. The tests run in name order and hand
 * state to one another: b_ starts from the volume a_ leaves, and b_ puts the player back so that
 * e_ can watch it stop and restart.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** The title menu's side screens: sound prompt and settings, help, about, and pause/resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest extends GameTestBase {

    /**
     * Runs once before the ordered tests; a_ expects the title reached here to be playing track 0.
     */
    @BeforeClass
    public static void soundOn() throws Exception {
        toTitle();
    }

    /**
     * Reads a private static field of MusicPlayer; get(null) works because the field is static.
     */
    static Object music(String field) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void a_soundOnPlaysTrackZeroAndTheSettingsStepTheVolumeBy20() throws Exception {
        assertEquals(0, music("currentTrack"));
        assertEquals(Player.STARTED, ((Player) music("player")).getState());
        chooseTitleEntry(2);
        assertEquals(4, GameCanvas.screenState);
        // One left press from the starting volume gives 40, so each step is 20; three more go 20,
        // 0 and stay at 0, and six rights reach 100 and stay there.
        press(-3);
        assertEquals(40, MusicPlayer.volume);
        press(-3, -3, -3);
        assertEquals(0, MusicPlayer.volume);
        press(-4, -4, -4, -4, -4, -4);
        assertEquals(100, MusicPlayer.volume);
        press(-7);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void b_volumeChangesKeepWorkingWhenTheTracksPlayerWasNotCreated() throws Exception {
        // As on a handset where Manager.createPlayer fails: the track id stays, the player is null.
        Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Object created = player.get(null);
        player.set(null, null);
        try {
            chooseTitleEntry(2);
            press(-3);
            // The volume carries on from the 100 that a_ leaves, one step down.
            assertEquals(80, MusicPlayer.volume);
            press(-7);
            assertEquals(2, GameCanvas.screenState);
            assertEquals(0, music("currentTrack"));
        } finally {
            // Restored even when an assertion fails, since e_ checks the player's state.
            player.set(null, created);
        }
    }

    @Test
    public void c_helpTurnsItsSixPagesWithLeftAndRight() throws Exception {
        chooseTitleEntry(3);
        assertEquals(5, GameCanvas.screenState);
        // Left on page 0 stays at 0 and right on page 5 stays at 5: the pages clamp rather than
        // wrap.
        press(-3);
        assertEquals(0, GameCanvas.frameCount);
        for (int page = 1; page < 6; page++) {
            press(-4);
            assertEquals(page, GameCanvas.frameCount);
        }
        press(-4);
        assertEquals(5, GameCanvas.frameCount);
        press(-3);
        assertEquals(4, GameCanvas.frameCount);
        press(-7);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void d_aboutShowsItsOnePageAndGoesBack() throws Exception {
        chooseTitleEntry(4);
        assertEquals(6, GameCanvas.screenState);
        // Right on the single page leaves it at 0.
        press(-4);
        assertEquals(0, GameCanvas.frameCount);
        press(-7);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void e_comingBackToTheFrontPausesAndAnyKeyResumesWithItsMusic() throws Exception {
        chooseTitleEntry(3);
        press(-4);
        Display display = Display.getDisplay(GameMIDlet.instance);
        // Showing another Displayable hides the canvas, which should stop the music and leave the
        // player in PREFETCHED.
        display.setCurrent(new Form("call"));
        waitFor("the music to stop", () -> player().getState() == Player.PREFETCHED);
        display.setCurrent(GameCanvas.instance);
        waitFor("the pause screen", () -> GameCanvas.screenState == 9);
        press(-4);
        assertEquals(5, GameCanvas.screenState);
        // The page turned to before hiding, page 1, survives the pause.
        assertEquals(1, GameCanvas.frameCount);
        assertEquals(Player.STARTED, player().getState());
        press(-7);
    }

    /**
     * Wraps the reflective lookup's checked exceptions so the call fits inside the waitFor
     * conditions.
     */
    static Player player() {
        try {
            return (Player) music("player");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
