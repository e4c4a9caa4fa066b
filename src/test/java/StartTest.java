import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameTestBase {

    @Test
    public void bootsToTheTitleMenuAndCyclesItsEightEntries() throws Exception {
        toTitle();
        assertEquals(0, GameCanvas.frameCount);
        press(-1);
        assertEquals(7, GameCanvas.frameCount);
        press(-2, -2);
        assertEquals(1, GameCanvas.frameCount);
        assertTrue(GameCanvas.engine != null);
    }
}
