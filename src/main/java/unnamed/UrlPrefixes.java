package unnamed;

/**
 * Addresses of the service that requests are built on.
 */
public final class UrlPrefixes {

    /** The share page; the page title and address follow as ?title=...&addr=.... */
    public static String baseUrl = Config.getServiceBase() + "share";

    /**
     * Holds only statics, so it is never instantiated.
     */
    private UrlPrefixes() {
    }
}
