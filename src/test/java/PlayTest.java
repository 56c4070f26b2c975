import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The tests share one running game, in order: a new game, its first level played, the next
// level left without a key pressed, then the other modes, then pausing.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Game.start();
    }

    // From the main menu: Play, the mode, the difficulty and the first level, to its instructions.
    static void newGame(int mode) throws InterruptedException {
        newGame(mode, 0);
    }

    static void newGame(int mode, int difficultyKey) throws InterruptedException {
        Game.awaitState(2);
        Game.choose("Play");
        Game.awaitState(7);
        while (Main.selectedMode != mode) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.awaitState(37);
        if (difficultyKey != 0) {
            Game.press(difficultyKey);
        }
        Game.press(Game.FIRE);
        Game.awaitState(8);
        Game.press(Game.FIRE);
        Game.awaitState(24);
    }

    @Test
    public void a_newGameLoadsTheModeAndShowsItsInstructions() throws InterruptedException {
        newGame(0);
        assertEquals(0, Main.gameMode);
        assertEquals(6, Main.finalLevel);
        assertEquals("{h}Dance floor", Main.getHeaderText(1 + Main.gameMode));
        assertEquals("Notes fall down four lanes. Press 4, 6, 7 or 9 as a note reaches its circle.", Game.pageText());
        assertEquals("OK", Main.getLeftSoftKeyLabel());
    }

    @Test
    public void b_pressingOnTimeScoresAndTheResultsRecordAndUnlock() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(14);
        Game.playLevel();
        Game.awaitState(20);
        int score = Main.score;
        assertTrue(score > 0);
        assertEquals("{c}Score: " + score + "|{c}New best score!|{c}Previous best: 0", Game.pageText());
        Game.await(() -> Main.highScores[0] == score, 2000);
        assertTrue(Main.levelUnlocked[0][1]);
        RecordStore store = RecordStore.openRecordStore("gamefile", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(score, Main.readInt(saved, 0));
        assertEquals(1, saved[16 + 1]);
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(13);
        String marks = "\u0001\u0001\u0001\u0001\u0001\u0002\u0002\u0002\u0002\u0002".substring(Main.grade(), Main.grade() + 5);
        assertEquals("{c}Accuracy: " + Main.ratingSum * 100 / Main.ratingMax + "%|Rating{r}" + marks, Game.pageText());
    }

    @Test
    public void c_aLevelWithNoKeysRunsOutOfEnergy() throws InterruptedException {
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(24);
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(14);
        assertEquals(1, Main.levelIndex);
        Game.await(() -> Main.currentState == 35, 15000);
        assertEquals(0, Main.energy);
        Game.awaitState(49);
        assertEquals("Yes", Main.getLeftSoftKeyLabel());
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }

    @Test
    public void d_eachOtherModePlaysALevelToItsEnd() throws InterruptedException {
        for (int mode = 1; mode < 4; mode++) {
            // A mode opens once the one before it is finished; here its first level is given.
            Main.levelUnlocked[mode][0] = true;
            newGame(mode);
            Game.press(Game.LEFT_SOFT);
            Game.awaitState(14);
            Game.playLevel();
            Game.awaitState(20);
            assertTrue(Main.highScores[mode] > 0);
            Game.press(Game.RIGHT_SOFT);
            Game.awaitState(2);
        }
    }

    @Test
    public void e_pausingBySoftKeyAndContinuingKeepsTheLevel() throws InterruptedException {
        newGame(0);
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(14);
        Thread.sleep(1500);
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(15);
        assertEquals("Help,Sound,Main menu", Game.entries());
        int time = Main.scaledTime();
        int[] notes = Main.notePositions.clone();
        int energy = Main.energy;
        Thread.sleep(1000);
        assertEquals(time, Main.scaledTime());
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(14);
        assertTrue(java.util.Arrays.equals(notes, Main.notePositions) || Main.scaledTime() > time);
        assertEquals(energy, Main.energy);
        Game.await(() -> Main.scaledTime() > time + 300, 2000);
    }

    @Test
    public void f_hidingTheGameSuspendsItAndShowingItOpensThePauseMenu() throws InterruptedException {
        MainCanvas.instance.hideNotify();
        assertTrue(Main.isSuspended());
        int frames = Main.frameCounter;
        Thread.sleep(300);
        int time = Main.scaledTime();
        Thread.sleep(300);
        assertEquals(time, Main.scaledTime());
        MainCanvas.instance.showNotify();
        assertFalse(Main.isSuspended());
        Game.awaitState(15);
        assertTrue(Main.frameCounter > frames);
        Game.choose("Main menu");
        Game.awaitState(2);
    }
}
