import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMIDlet once per test class (surefire gives each class its own JVM) under MicroEmulator's
 * headless launcher, and drives it with keys sent to the canvas the emulator shows.
 */
public abstract class GameTestBase {

    @BeforeClass
    public static void startGame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        waitFor("the sound prompt", () -> GameCanvas.screenState == 12);
        assertTrue(Display.getDisplay(GameMIDlet.instance).getCurrent() instanceof GameCanvas);
    }

    interface Condition {
        boolean holds();
    }

    /** Lets the game run until the condition holds; fails after 20 seconds. */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what + " (state " + GameCanvas.screenState + ")",
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets n frames of the game pass. */
    static void frames(int n) throws InterruptedException {
        int start = GameCanvas.tickCount;
        waitFor(n + " frames", () -> GameCanvas.tickCount - start >= n);
    }

    /** Presses and releases a key on the displayed canvas, then lets a few frames pass. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            frames(2);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            frames(3);
        }
    }

    /** From the sound prompt (sound on), or back from where an earlier test left the game, to the title menu. */
    static void toTitle() throws InterruptedException {
        if (GameCanvas.screenState == 12) {
            press(-5);
        } else {
            GameCanvas.setScene((byte) 2);
        }
        waitFor("the title menu", () -> GameCanvas.screenState == 2 && GameCanvas.instance.openingStep > 20);
    }

    /** Moves the title cursor to the entry and chooses it. */
    static void chooseTitleEntry(int entry) throws InterruptedException {
        while (GameCanvas.frameCount != entry) {
            press(-2);
        }
        press(-5);
    }

    /** A new game from the title, up to walking the first map with the opening story read. */
    static void newGame() throws InterruptedException {
        toTitle();
        chooseTitleEntry(1);
        waitFor("the opening story on the first map", () -> GameCanvas.screenState == 64);
        while (GameCanvas.screenState != 7) {
            press(-5);
        }
    }

    /** The column of the tile the player stands on. */
    static int col() {
        return GameWorld.npcs[GameWorld.currentNpcIndex].tileX / 16;
    }

    /** Walks n tiles with an arrow key, each step finished before the next key. */
    static void walk(int key, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            int x = GameWorld.npcs[GameWorld.currentNpcIndex].tileX;
            int y = GameWorld.npcs[GameWorld.currentNpcIndex].tileY;
            press(key);
            waitFor("a step", () -> GameWorld.npcs[GameWorld.currentNpcIndex].tileX != x
                    || GameWorld.npcs[GameWorld.currentNpcIndex].tileY != y);
        }
        waitFor("the player to stand", () -> GameWorld.npcs[GameWorld.currentNpcIndex].pixelX
                == GameWorld.npcs[GameWorld.currentNpcIndex].tileX && GameWorld.npcs[GameWorld.currentNpcIndex].pixelY
                == GameWorld.npcs[GameWorld.currentNpcIndex].tileY + 1);
    }

    /** Lets the slide-in message run out (list screens ignore confirm while it shows). */
    static void waitMessageGone() throws InterruptedException {
        waitFor("the message to go", () -> !GameCanvas.busyFlag);
    }

    /** Faces the NPC above and talks; pages the dialogue up to the choice dialog and picks the option. */
    static void talkUpAndChoose(int option) throws InterruptedException {
        press(-1);
        frames(5);
        press(-5);
        waitFor("the dialogue", () -> GameCanvas.screenState == 10);
        while (GameCanvas.screenState == 10) {
            press(-5);
        }
        assertEquals(50, GameCanvas.screenState);
        for (int i = 0; i < option; i++) {
            press(-2);
        }
        press(-5);
        waitMessageGone();
    }

    /** A new game, then the first NPC's gift (party, materials, equipment, 500 gold); ends below it at (8,6). */
    static void newGameWithGift() throws InterruptedException {
        newGame();
        walk(-4, 4);
        walk(-1, 2);
        talkUpAndChoose(0);
        waitFor("the dialogue after the choice", () -> GameCanvas.screenState == 10);
        while (GameCanvas.screenState == 10) {
            press(-5);
        }
        waitFor("the gift", () -> GameWorld.gold == 500 && GameCanvas.screenState == 7);
        waitMessageGone();
    }
}
