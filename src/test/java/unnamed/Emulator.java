package unnamed;

/**
 * Starts the browser MIDlet once per test run in MicroEmulator's headless mode (record stores in
 * memory) and drives it through its Screen, as a user's keys and taps would.
 */
final class Emulator {
    /**
     * Key codes these tests send for the arrow keys and fire. The soft keys come from Screen or
     * from ScreenTest's own constants.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private Emulator() {
    }

    /**
     * Synchronized, and guarded by startupDone, so the MIDlet launches only once per JVM however
     * many test classes call this. It returns only after the tab manager is on show, so the
     * returned controller is ready to use.
     */
    static synchronized BrowserController start() throws Exception {
        if (!BrowserController.startupDone) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
                    "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.Browser" });
            waitFor(new Condition() {
                public boolean holds() {
                    return BrowserController.startupDone
                            && Screen.getInstance().currentDisplayable() == PageContent.controller.tabManager;
                }
            });
        }
        return PageContent.controller;
    }

    /** The browser page as a test starts from it: only the start tab, no menu, popup or dialog. */
    static BrowserPage home() throws Exception {
        BrowserPage page = start().tabManager;
        Screen screen = Screen.getInstance();
        // Backs out of any form or text box an earlier test left open, so later keys reach the
        // page.
        while (screen.currentDisplayable() != page) {
            screen.goBack();
        }
        // Overlays are cleared directly, because closing them by key would depend on their kind.
        page.menu = null;
        page.popupMenu = null;
        page.dialog = null;
        page.closeAllTabs();
        page.selectTab(0);
        // Mode 2 is the layout ScreenTest sees once focus leaves the tab bar.
        page.setLayoutMode(2);
        return page;
    }

    /**
     * Press and release are both sent, as a real key stroke is, so handlers that act on either one
     * fire.
     */
    static void key(int keyCode) {
        Screen.getInstance().keyPressed(keyCode);
        Screen.getInstance().keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        Screen.getInstance().pointerPressed(x, y);
        Screen.getInstance().pointerReleased(x, y);
    }

    /** Presses the command labelled so on the lcdui screen on show, as its soft key would. */
    static void command(String label) throws Exception {
        // Displayable offers no public way to list its commands or get its listener, so both
        // declared methods are reached by reflection. Only the first command with a matching label
        // fires. If none matches, an AssertionError is thrown.
        javax.microedition.lcdui.Displayable shown =
                (javax.microedition.lcdui.Displayable) Screen.getInstance().currentDisplayable();
        Class type = javax.microedition.lcdui.Displayable.class;
        java.lang.reflect.Method commands = type.getDeclaredMethod("getCommands", new Class[0]);
        java.lang.reflect.Method listener = type.getDeclaredMethod("getCommandListener", new Class[0]);
        commands.setAccessible(true);
        listener.setAccessible(true);
        java.util.Vector all = (java.util.Vector) commands.invoke(shown, new Object[0]);
        for (int i = 0; i < all.size(); i++) {
            javax.microedition.lcdui.Command c = (javax.microedition.lcdui.Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(shown, new Object[0]))
                        .commandAction(c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 50 ms and fails after 20 s. A condition that already holds returns at once
     * without sleeping.
     */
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
