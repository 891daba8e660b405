package unnamed;

/**
 * Housekeeping run once at start.
 */
public final class Maintenance {

    private Maintenance() {
    }

    /** Empties the page cache when it has grown past the cache size setting (in KB). */
    public static void run() {
        Preferences cache = Preferences.cache();
        // The setting is in KB, so 200 gives 204800 bytes. Zero or less falls back to the default
        // size.
        int limit = (Config.cacheSize > 0 ? Config.cacheSize : Defaults.defaultCacheSize) * 1024;
        if (cache.size() > limit) {
            cache.reset();
        }
        // Closed whether or not it was reset.
        cache.close();
    }
}
