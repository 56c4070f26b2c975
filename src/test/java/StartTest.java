/*
 * Starts the game once for the class, then checks the main menu's entries and soft-key labels and
 * that the menu cursor wraps at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Game.start();
    }

    @Test
    public void launchReachesTheMainMenuWithItsLabels() {
        assertEquals("Play,Options,About,Help,Quit", Game.entries());
        assertEquals("Select", Main.getLeftSoftKeyLabel());
        assertNull(Main.getRightSoftKeyLabel());
        assertEquals(140, Main.progressShown);
    }

    @Test
    public void upAndDownMoveTheHighlightWithWrapAround() throws InterruptedException {
        // Reads the cursor instead of assuming zero, since every test shares the static game
        // state.
        int first = Main.getCursor();
        Game.press(Game.DOWN);
        assertEquals(first + 1, Main.getCursor());
        Game.press('2');
        Game.press(Game.UP);
        // Index 4 is the last of the five entries.
        assertEquals(4, Main.getCursor());
        Game.press('8');
        assertEquals(0, Main.getCursor());
    }
}
