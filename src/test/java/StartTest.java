/*
 * Checks booting to the title and starting a game: one test moves the title selection with the up
 * and down keys, the other watches the player's pixel position as the arrows walk it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTestBase {

    @Test
    public void bootsToTheTitleMenuAndCyclesItsEightEntries() throws Exception {
        toTitle();
        assertEquals(0, GameCanvas.frameCount);
        // Up from entry 0 wraps to the last of the eight, 7; down twice then goes 7, 0, 1.
        press(-1);
        assertEquals(7, GameCanvas.frameCount);
        press(-2, -2);
        assertEquals(1, GameCanvas.frameCount);
        assertTrue(GameCanvas.engine != null);
    }

    @Test
    public void newGameLoadsTheFirstMapAndTheArrowsWalkThePlayer() throws Exception {
        newGame();
        assertEquals(0, GameWorld.screen.layoutId);
        assertTrue(GameWorld.npcs.length > 1 && GameWorld.npcs[1].visible);
        GridSprite player = GameWorld.npcs[GameWorld.currentNpcIndex];
        int x = player.pixelX;
        int y = player.pixelY;
        for (int i = 1; i <= 14; i++) {
            press(-4);
            // A fresh copy per pass is needed because the lambda can only capture an effectively
            // final value; each right press should add one 16-pixel tile.
            int steps = i;
            waitFor("a step right", () -> player.pixelX == x + steps * 16);
        }
        assertTrue(Camera.viewX > 0);
        // The pond two rows below the road stops the walk down after two steps.
        press(-2, -2, -2, -2);
        frames(20);
        assertEquals(y + 32, player.pixelY);
    }
}
