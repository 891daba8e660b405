package unnamed;

/**
 * Starts the browser MIDlet once per test run in MicroEmulator's headless mode (record stores in
 * memory) and drives it through its Screen, as a user's keys and taps would.
 */
final class Emulator {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private Emulator() {
    }

    static synchronized BrowserController start() throws Exception {
        if (!BrowserController.startupDone) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "unnamed.Browser" });
            waitFor(new Condition() {
                public boolean holds() {
                    return BrowserController.startupDone;
                }
            });
        }
        return PageContent.controller;
    }

    static void key(int keyCode) {
        Screen.getInstance().keyPressed(keyCode);
        Screen.getInstance().keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        Screen.getInstance().pointerPressed(x, y);
        Screen.getInstance().pointerReleased(x, y);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
