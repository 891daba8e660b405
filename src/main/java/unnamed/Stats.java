package unnamed;

/**
 * The usage counters' store (key 20 of the settings store, written by BrowserController).
 */
public final class Stats {

    /**
     * Created with the class; every caller shares this one object.
     */
    private static final Stats instance = new Stats();

    private Stats() {
    }

    public static Stats getInstance() {
        return instance;
    }

    /** Commits the counters written so far. */
    public void flush() {
        Preferences.stats().flush();
    }
}
