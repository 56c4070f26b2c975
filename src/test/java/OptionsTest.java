/*
 * Checks the Options list and the difficulty choice against the same shared game, and what each
 * change writes to the record stores. Each test starts and ends at the main menu, and they run in
 * name order. The sound test reads the settings store after leaving Options. The reset test seeds
 * a best score and an open level before clearing them. The difficulty test compares judgeHit for
 * one fixed distance before and after Hard is chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws InterruptedException {
        Game.start();
    }

    /**
     * Opening with false creates no store, and record 1 is the first record ever added to it.
     */
    static byte[] record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(1);
        records.closeRecordStore();
        return data;
    }

    @Test
    public void a_theSoundCheckBoxSwitchesMusicAndIsSaved() throws Exception {
        MenuTest.choose("Options");
        Game.awaitState(45);
        assertEquals("Change", Main.getLeftSoftKeyLabel());
        Game.press(Game.FIRE);
        assertTrue(GameSettings.soundEnabled);
        // playTrack sets currentTrack before it checks anything else, so this holds whether or not
        // playback starts.
        assertEquals(0, GameSettings.currentTrack);
        Game.press(Game.RIGHT);
        assertFalse(GameSettings.soundEnabled);
        Game.press('5');
        assertTrue(GameSettings.soundEnabled);
        // Pressing '5' switches the box like FIRE, yet no FIRE key is left reported as held.
        assertFalse(Main.isKeyDown(Game.FIRE));
        Game.press(Game.DOWN);
        assertEquals("Select", Main.getLeftSoftKeyLabel());
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
        // Leaving Options has written the settings store, checked here byte for byte.
        assertArrayEquals(new byte[]{1, 0, 0}, record("hismgamedata"));
    }

    @Test
    public void b_theDifficultyChangesTheHitWindowsAndBackCancelsIt() throws InterruptedException {
        // One distance past the hit line, judged at the starting difficulty 0 and again after Hard
        // is chosen.
        int distance = GameSettings.hitLine + 12;
        assertEquals(2, Game.call("judgeHit", distance));
        MenuTest.choose("Play");
        Game.awaitState(7);
        Game.press(Game.FIRE);
        Game.awaitState(37);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        assertEquals("Hard", Main.selectionLabel(Main.currentSelection()));
        // Backing out of the difficulty list keeps the earlier setting.
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(7);
        assertEquals(0, Main.difficultySetting);
        Game.press(Game.FIRE);
        Game.awaitState(37);
        // One LEFT in the reopened list lands on the entry that two RIGHTs reached, and FIRE keeps
        // it as setting 2.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.awaitState(8);
        assertEquals(2, Main.difficultySetting);
        assertEquals(1, Game.call("judgeHit", distance));
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(37);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(7);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }

    @Test
    public void c_resetAsksAndOnlyYesClearsTheScores() throws Exception {
        Main.highScores[0] = 500;
        Main.levelUnlocked[0][1] = true;
        MenuTest.choose("Options");
        Game.awaitState(45);
        Game.choose("Reset scores");
        Game.awaitState(46);
        // No returns to the Options list and leaves the seeded score untouched.
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(45);
        assertEquals(500, Main.highScores[0]);
        Game.press(Game.FIRE);
        Game.awaitState(46);
        Game.press(Game.LEFT_SOFT);
        Game.awaitState(45);
        assertEquals(0, Main.highScores[0]);
        assertTrue(Main.levelUnlocked[0][0]);
        assertFalse(Main.levelUnlocked[0][1]);
        byte[] saved = record("gamefile");
        assertEquals(0, Main.readInt(saved, 0));
        // This byte is the one PlayTest sees become 1 when the second level of mode 0 opens.
        assertEquals(0, saved[16 + 1]);
        Game.press(Game.RIGHT_SOFT);
        Game.awaitState(2);
    }
}
