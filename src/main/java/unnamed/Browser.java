package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the Screen and the BrowserController and starts the browser on its own
 * thread, since startup can wait on the startup lock.
 */
public final class Browser extends MIDlet implements Runnable {
    private Screen screen;
    private BrowserController controller;

    protected final void startApp() {
        // startApp can be called again after pauseApp. The null check keeps it to one Screen, one
        // controller and one startup thread.
        if (this.screen == null) {
            this.screen = new Screen(this);
            this.controller = new BrowserController(this.screen);
            new Thread(this).start();
        }
    }

    public final void run() {
        this.controller.startBrowser();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // The controller is null when the MIDlet is destroyed before it was ever started.
        if (this.controller != null) {
            this.controller.saveSession();
        }
    }
}
