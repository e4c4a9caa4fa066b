/*
 * Runs two tests in name order on one emulated MIDlet. The first answers the sound prompt with F2
 * and checks that the game starts at volume 0 with no track; the second picks the title's exit
 * entry and waits until the MIDlet, its repaint thread and the emulator's display have all let go
 * of the game.
 */
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Sound off at the prompt, then the title's exit entry, which ends the MIDlet and its repaint thread (so this class runs alone). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends GameTestBase {

    @Test
    public void a_soundOffStartsMuted() throws Exception {
        press(-7);
        waitFor("the title menu", () -> GameCanvas.screenState == 2 && GameCanvas.instance.openingStep > 20);
        assertEquals(0, MusicPlayer.volume);
        // currentTrack is private, so it is read through reflection as a static field.
        Field track = MusicPlayer.class.getDeclaredField("currentTrack");
        track.setAccessible(true);
        assertEquals(-1, track.get(null));
    }

    @Test
    public void b_exitShowsItsMessageThenEndsTheMidlet() throws Exception {
        // The MIDlet and its thread are captured before exiting, since instance becomes null once
        // it ends.
        GameMIDlet midlet = GameMIDlet.instance;
        Thread repaint = midlet.thread;
        chooseTitleEntry(5);
        assertEquals(19, GameCanvas.screenState);
        waitFor("the MIDlet to end", () -> GameMIDlet.instance == null);
        waitFor("the repaint thread to end", () -> !repaint.isAlive());
        waitFor("the emulator to drop the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas);
    }
}
