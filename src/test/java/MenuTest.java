/*
 * Drives the main menu's entries in one game started once per JVM through Game.start. Each
 * navigation test picks an entry, waits for the state number it leads to, and checks what that
 * screen offers: list labels, page text, scroll flags, soft key labels or raw pixels. It then
 * backs out to state 2 so the next test, run in name order, begins at the main menu. One test
 * calls Main.layoutLines directly and checks the line lengths it leaves in Main.lineLengths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tests share one running game and each returns to the main menu; quitting ends it, so it
// runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        // Game.start launches the host only on its first call in a JVM, so classes sharing a JVM
        // reuse the same running game.
        Game.start();
    }

    // Chooses the named main-menu entry.
    static void choose(String entry) throws InterruptedException {
        Game.awaitState(2);
        // Game.choose presses DOWN at most five times looking for the label, then fires whatever
        // is highlighted.
        Game.choose(entry);
    }

    @Test
    public void a_optionsOpensAndBackReturns() throws InterruptedException {
        choose("Options");
        Game.awaitState(45);
        assertEquals("Sound,Reset scores", Game.entries());
        assertEquals("Back", Main.getRightSoftKeyLabel());
        // Nothing offered has changed, so the list is not rebuilt.
        assertEquals(false, Game.call("needsRefresh"));
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }

    @Test
    public void b_helpShowsTopicsThatScroll() throws InterruptedException {
        choose("Help");
        Game.awaitState(4);
        assertTrue(Game.pageText().startsWith("Choose a mode"));
        assertFalse(GameSettings.canScrollUp());
        // The pixels are captured before DOWN so the comparison after it shows that scrolling
        // redrew the screen.
        int[] shown = Game.screen();
        Game.press(Game.DOWN);
        assertTrue(GameSettings.canScrollUp());
        assertFalse(java.util.Arrays.equals(shown, Game.screen()));
        Game.press(Game.RIGHT);
        assertEquals(1, Main.helpTopicIndex);
        assertEquals("{h}Dance floor", Main.getHeaderText(Main.helpTopicIndex));
        assertTrue(Game.pageText().contains("Press 4, 6, 7 or 9"));
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }

    // A line that breaks on two spaces keeps the next word whole, and a paragraph's own indent
    // leaves less room on its first line.
    @Test
    public void b_wrappedLinesKeepWordsWholeAndIndent() {
        int width = 0;
        for (char c : "Tap it ".toCharArray()) {
            // The width is the sum of the seven characters of "Tap it " in font 0, including its
            // single trailing space.
            width += GameSettings.charWidth(0, c);
        }
        // lineLengths is static and is also filled when GameSettings.paint lays out a page, so the
        // call and its checks run under Main.lock.
        synchronized (Main.lock) {
            Main.layoutLines(width, 1000, "Tap it  now", 0, 0);
            // "Tap it" plus both spaces gives 8, and "now" is left whole on the next line with 3.
            assertEquals(8, Main.lineLengths[0]);
            assertEquals(3, Main.lineLengths[1]);
            Main.layoutLines(width, 1000, "{i}Tap it  now", 0, 0);
            // The count includes the three characters of the indent tag, so anything under 11
            // means fewer words fitted on the first line.
            assertTrue(Main.lineLengths[0] < 3 + 8);
        }
    }

    @Test
    public void c_aboutShowsTheVersion() throws InterruptedException {
        choose("About");
        Game.awaitState(39);
        assertEquals("{h}Dancer|{c}Version 1.0.3|{c}A four-lane rhythm game.", Game.pageText());
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }

    @Test
    public void d_lockedLevelShowsAMessagePageThatScrollsAndGoesBack() throws InterruptedException {
        choose("Play");
        Game.awaitState(7);
        Game.press(Game.FIRE);
        Game.awaitState(37);
        Game.press(Game.FIRE);
        Game.awaitState(8);
        // In this game's state the second level is still locked, and it offers no left soft key.
        Game.press(Game.RIGHT);
        assertEquals("Level 2 (locked)", Main.selectionLabel(Main.currentSelection()));
        assertNull(Main.getLeftSoftKeyLabel());
        Game.press(Game.FIRE);
        Game.awaitState(55);
        assertEquals("This level is not open yet. Finish the level before it first.", String.join(" ", Main.messages));
        // A window of one row leaves the message taller than the page, so DOWN can move
        // scrollOffset from 0 to 1.
        Main.pageSize = 1;
        Game.press(Game.DOWN);
        assertEquals(1, Main.scrollOffset);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(7);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }

    @Test
    public void e_quitAsksAndOnlyYesEndsTheGame() throws InterruptedException {
        choose("Quit");
        Game.awaitState(29);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
        choose("Quit");
        Game.awaitState(29);
        // Yes ends the game; the wait lasts until the state returns to 0 and Main.threads[3] is
        // cleared.
        Game.press(Game.LEFT_SOFT);
        Game.await(() -> Main.currentState == 0 && Main.threads[3] == null, 5000);
    }
}
