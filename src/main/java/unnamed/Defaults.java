package unnamed;

/**
 * Start values that depend on the device; startBrowser lowers the buffer and render quality and
 * sets the tab limit from the memory it finds.
 */
public final class Defaults {

    /** Bytes read from the network at a time. */
    public static int bufferSize = 4096;
    /** Page cache limit in KB. */
    public static int defaultCacheSize = 200;
    /** 0 automatic, 1 UTF-8, 2 ISO-8859-1. */
    public static byte defaultEncodingId = 0;
    /** Largest page kept in KB. */
    public static short defaultPageLimit = 300;
    /**
     * Most tabs open at once; startBrowser may lower it when memory is small.
     */
    public static int maxTabs = 7;
    /** 2 full quality, 1 reduced for small memories. */
    public static int renderQuality = 2;

    /**
     * Holds only static settings and is never instantiated.
     */
    private Defaults() {
    }
}
