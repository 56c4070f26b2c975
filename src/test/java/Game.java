import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the host does (MicroEmulator, headless, with the
 * built JAD's properties), and drives it through MainCanvas as the phone's keys do.
 */
final class Game {
    /**
     * The negative key codes the canvas receives for the direction, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    /**
     * Only the first call starts the host. Every call waits, up to 30 s, for the main menu (state
     * 2).
     */
    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            // The record store kind comes from the rms property, memory by default; RestartTest
            // passes file.
            Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--rms", System.getProperty("rms", "memory"),
                    "--propertiesjad", "target/dancer.jad", "Main"}));
            // A daemon, so the host thread does not keep the test JVM alive.
            host.setDaemon(true);
            host.start();
        }
        await(() -> Main.currentState == 2, 30000);
    }

    static void await(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + Main.currentState);
            }
            Thread.sleep(20);
        }
    }

    static void awaitState(int state) throws InterruptedException {
        await(() -> Main.currentState == state, 15000);
        // The extra 200 ms lets the new state settle before keys arrive.
        Thread.sleep(200);
    }

    static void press(int key) throws InterruptedException {
        press(key, 200);
    }

    // Plays the running level as a player would: each lane key when its note reaches the target.
    static void playLevel() throws InterruptedException {
        while (Main.currentState == 14) {
            for (int i = 0; i < 8; i++) {
                int lane = Main.noteLanes[i];
                int pos = Main.notePositions[i];
                // In mode 1 a note is hit 2 to 10 px past hitLine, on keys 2, 5, 8 and 0; other
                // modes use -130 to -50 and keys 4, 6, 7 and 9.
                if (lane >= 0 && (Main.gameMode == 1 ? pos - GameSettings.hitLine >= 2 && pos - GameSettings.hitLine <= 10
                        : pos >= -130 && pos <= -50)) {
                    press(Main.gameMode == 1 ? "2580".charAt(lane) : "4679".charAt(lane), 70);
                }
            }
            for (int lane = 0; lane < 4 && Main.gameMode == 3; lane++) {
                // In mode 3, a lane whose action time is not -1000 is pressed as well.
                if (Main.actionTimes[lane] != -1000) {
                    press("4679".charAt(lane), 70);
                }
            }
            Thread.sleep(10);
        }
    }

    static void press(int key, long wait) throws InterruptedException {
        MainCanvas.instance.keyPressed(key);
        MainCanvas.instance.keyReleased(key);
        Thread.sleep(wait);
    }

    // The pixels the phone's screen shows now.
    static int[] screen() {
        org.microemu.device.j2se.J2SEDeviceDisplay display =
                (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage)
                ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    // Calls one of the game's own private methods.
    static Object call(String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : Main.class.getDeclaredMethods()) {
                // Takes the first method with that name and argument count. Boxed arguments are
                // unboxed by invoke.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(Main.instance, args);
                }
            }
            throw new AssertionError(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The text the current page shows.
    static String pageText() {
        try {
            java.lang.reflect.Field title = GameSettings.class.getDeclaredField("title");
            title.setAccessible(true);
            return (String) title.get(Main.activePage);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Moves the highlight of the current list to the named entry and chooses it.
    static void choose(String entry) throws InterruptedException {
        // At most 5 moves; if the entry is not reached, the highlighted one is chosen anyway.
        for (int i = 0; i < 5 && !Main.getSlotText(Main.getCursor()).equals(entry); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    // The labels of the entries the current list offers, in order.
    static String entries() {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < Main.getQueueSize(); i++) {
            labels.append(i > 0 ? "," : "").append(Main.getSlotText(i));
        }
        return labels.toString();
    }
}
