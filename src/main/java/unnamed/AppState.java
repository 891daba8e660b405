package unnamed;

/**
 * What the browser shows at the moment, for code that holds no controller.
 */
public final class AppState {

    private static final AppState instance = new AppState();

    private AppState() {
    }

    public static AppState get() {
        return instance;
    }

    /** The address of the page in the current tab, or null when there is none. */
    public String getCurrentUrl() {
        // If any link in this chain is not there yet (controller, tab or page), it throws, and
        // that is reported as no address.
        try {
            return PageContent.controller.tabManager.currentPage().content.url;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
