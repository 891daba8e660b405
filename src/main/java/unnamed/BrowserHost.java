package unnamed;

import java.util.Hashtable;

/**
 * The startup exchange with the browser's service, run once on its own thread: a form POST to
 * {service}startup of version, lang and counters (BrowserController.loadCounters()). Of the
 * LiteResponse reply it uses 119 errorCode (nonzero: ignored), 83 payload (start-page markup
 * until the language changes), 115 propertyMap (home-page items, Integer to markup, stored for
 * the language; BrowserController.loadStartPages puts them on the start page), 117 stringMap
 * (the connected account) and 52 url, 98 mode, 100 hint (an update offer, as in HistoryStore).
 */
public final class BrowserHost implements Runnable {
    public static BrowserHost instance;
    /** Set when the announced update is required, so declining it quits the browser. */
    public boolean exitOnCancel;
    /** Address of the announced update, opened by the platform when the user accepts. */
    public String externalUrl;

    private static final int FORCED_UPDATE = 1;
    private static final int HOME_ITEMS_ENGLISH = 65566;
    private static final int HOME_ITEMS_INDONESIAN = 65567;

    private final Screen screen;
    private final BrowserController controller;

    public BrowserHost(Screen screen, Renderer renderer, BrowserController controller) {
        this.screen = screen;
        this.controller = controller;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            // Only the counters are URL-encoded. Version and language go in as they stand.
            String body = "version=" + HistoryStore.VERSION + "&lang=" + Strings.language
                    + "&counters=" + UrlUtils.urlEncode(BrowserController.loadCounters(), true);
            byte[] reply = Renderer.getInstance().fetchNow(Config.getServiceBase() + "startup",
                    body.getBytes("UTF-8"));
            // An empty or missing reply leaves the built-in start page in place.
            if (reply != null && reply.length > 0) {
                LiteResponse response = new LiteResponse();
                response.read(new DataReader(reply, 0));
                apply(response);
            }
        } catch (Exception e) {
            // Without the service the browser runs on its built-in start page.
        }
    }

    private void apply(LiteResponse response) {
        // A nonzero error code discards the whole reply, including the account and any update
        // offer.
        if (response.errorCode != 0) {
            return;
        }
        boolean homeChanged = false;
        // An empty payload keeps the start-page markup already held.
        if (response.payload.length > 0) {
            Config.homeData = response.payload;
            homeChanged = true;
        }
        if (response.propertyMap.size() > 0) {
            // Home items are kept in one record per language. Only the current language's record
            // is written.
            int record = Strings.language == Strings.INDONESIAN ? HOME_ITEMS_INDONESIAN
                    : HOME_ITEMS_ENGLISH;
            Preferences.homepage().setBytes(record, DataReader.encode(0, response.propertyMap));
            homeChanged = true;
        }
        // The account is applied on every good reply. A reply without a name clears the stored
        // session.
        applyAccount(response.stringMap);
        // The start pages are loaded once, after both the markup and the items are stored.
        if (homeChanged) {
            controller.loadStartPages(Config.homeData);
        }
        if (response.url != null && response.url.length() > 0) {
            externalUrl = response.url;
            exitOnCancel = response.mode == FORCED_UPDATE;
            // An empty hint falls back to the stock update text.
            String text = response.hint != null && response.hint.length() > 0 ? response.hint
                    : Strings.get("qtj_chkupdt_new");
            controller.showDialog(text, 2, exitOnCancel ? BrowserController.REQUEST_SKIN
                    : BrowserController.REQUEST_DOWNLOAD);
            screen.refresh();
        }
    }

    /**
     * The account the service knows this browser by (it has the service's cookies): "name", and
     * the news counts "messages", "feeds" and "photos". No name means no account is connected.
     */
    private static void applyAccount(Hashtable account) {
        // Account values arrive as byte arrays.
        byte[] name = (byte[]) account.get("name");
        if (name == null || name.length == 0) {
            Config.clearFacebookSession();
            return;
        }
        Preferences.getInstance().setFlag(Config.ACCOUNT_CONNECTED, true);
        Preferences.getInstance().putChars(Config.ACCOUNT_NAME,
                MarkupParser.decode(name, "UTF-8").toCharArray());
        Config.unreadMessages = count(account, "messages");
        Config.hasNewFeeds = count(account, "feeds") > 0;
        Config.hasNewPhotos = count(account, "photos") > 0;
    }

    private static int count(Hashtable account, String key) {
        try {
            // A missing, non-byte or non-numeric value counts as 0. trim lets surrounding
            // whitespace and line ends still parse.
            return Integer.parseInt(new String((byte[]) account.get(key)).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
