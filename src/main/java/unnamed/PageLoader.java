package unnamed;

/**
 * Keeps the soft-key bar shown for a while after a soft key is pressed in full-screen mode, then
 * hides it again.
 */
public final class PageLoader implements Runnable {
    private static final long SHOW_TIME = 3000L;
    private final BrowserPage page;

    public PageLoader(BrowserPage page) {
        this.page = page;
    }

    /**
     * An interrupted sleep only ends the wait early; the bar is still hidden and the screen
     * repainted.
     */
    public final void run() {
        try {
            Thread.sleep(SHOW_TIME);
        } catch (InterruptedException e) {
        }
        BrowserPage.endPageLoading(this.page, true);
        Screen.getInstance().repaint();
    }
}
