import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the host does (MicroEmulator, headless, with the
 * built JAD's properties), and drives it through MainCanvas as the phone's keys do.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                    "--propertiesjad", "target/dancer.jad", "Main"}));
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
        Thread.sleep(200);
    }

    static void press(int key) throws InterruptedException {
        MainCanvas.instance.keyPressed(key);
        MainCanvas.instance.keyReleased(key);
        Thread.sleep(200);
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
