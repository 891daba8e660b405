package unnamed;

/**
 * Animates a splash screen while it is on show. A startup splash (modes 0 and 2) waits for the
 * browser to finish starting and for its display time, then hands the screen to the browser
 * page; the network check (mode 1) runs until the user dismisses it.
 */
final class SplashWorker implements Runnable {
    private static final long TICK = 400L;

    private final SplashScreen splash;

    SplashWorker(SplashScreen splash) {
        this.splash = splash;
    }

    public final void run() {
        Screen screen = this.splash.screen;
        // Stops when loading ends or another screen is shown, so a dismissed splash is no longer
        // repainted.
        while (this.splash.loading && screen.currentDisplayable() == this.splash) {
            // The network check (mode 1) ignores startupDone and ends only when dismissed.
            if (this.splash.mode != 1 && BrowserController.startupDone) {
                this.splash.finishLoading(false);
                showBrowserPage();
                return;
            }
            this.splash.tickCount++;
            screen.repaint();
            try {
                // At 400 ms a tick, tickCount grows about 2.5 times a second.
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                // An interrupt ends the animation without handing the screen over.
                return;
            }
        }
    }

    private static void showBrowserPage() {
        BrowserController controller = PageContent.controller;
        if (controller != null && controller.tabManager != null) {
            TabbedPage page = controller.tabManager;
            page.setViewMode(page.viewMode);
        }
    }
}
