/*
 * Checks that options, best scores and open levels survive a restart by running the game twice in
 * separate JVMs. The runs share a temporary user.home and file-backed record stores. The "set" run
 * turns sound on, picks a difficulty with LEFT and plays the first level. Each run then opens Play
 * and prints one SEEN line. The test compares the lines from the two runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import org.junit.Test;

// Each start of the game runs in a JVM of its own, on record stores kept in files.
public class RestartTest {
    public static void main(String[] args) throws Exception {
        try {
            step(args[0]);
        } finally {
            // Exiting in finally ends the child even when the step fails, so the parent's read
            // loop reaches end of output.
            System.exit(0);
        }
    }

    static void step(String step) throws Exception {
        Game.start();
        if (step.equals("set")) {
            Game.choose("Options");
            Game.awaitState(45);
            Game.choose("Sound");
            Game.press(Game.RIGHT_SOFT);
            Game.awaitState(2);
            PlayTest.newGame(0, Game.LEFT);
            Game.press(Game.LEFT_SOFT);
            Game.awaitState(14);
            Game.playLevel();
            Game.awaitState(20);
            // Waiting for the best score to be updated before backing out.
            Game.await(() -> Main.highScores[0] == Main.score, 2000);
            Game.press(Game.RIGHT_SOFT);
            Game.awaitState(2);
        }
        Game.choose("Play");
        Game.awaitState(7);
        System.out.println("SEEN " + GameSettings.soundEnabled + " " + Main.difficultySetting + " " + Main.levelUnlocked[0][1] + " "
                + Game.call("buildTitleLine"));
    }

    static String start(File home, String step) throws Exception {
        // Stderr is merged into stdout so reading one stream drains all the child's output.
        Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Drms=file", "-cp",
                System.getProperty("java.class.path"), "RestartTest", step).redirectErrorStream(true).start();
        String seen = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
            // The last SEEN line wins, and null is returned if the child printed none.
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("SEEN ")) {
                    seen = line.substring(5);
                }
            }
        }
        game.waitFor();
        return seen;
    }

    @Test
    public void settingsBestScoresAndOpenLevelsAreKeptAcrossRestarts() throws Exception {
        File home = Files.createTempDirectory("dancer").toFile();
        String played = start(home, "set");
        assertTrue(played, played.startsWith("true 2 true Best score: "));
        // The read-only run must report exactly what the run that set the values reported.
        assertEquals(played, start(home, "read"));
    }
}
