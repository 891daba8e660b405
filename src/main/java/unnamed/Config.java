package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The browser's settings and device facts, its fonts, splash, start page, search engines and the
 * addresses of the service's pages. The service lives at an address kept under setting 524388;
 * without one it is http://127.0.0.1:8765/ (or the system property unnamed.service), and its pages
 * are <address>pages/<en|id>/<name>.html.
 */
public final class Config {

    public static final String DEFAULT_SERVICE = "http://127.0.0.1:8765/";
    private static final int SERVICE_SETTING = 524388;
    private static final int CUSTOM_SPLASH = 65576;
    private static final int DOWNLOADED_SPLASH = 65577;
    static final int ACCOUNT_CONNECTED = 524362;
    static final int ACCOUNT_NAME = 524363;

    /** Settings block (65537) fields; BrowserController reads and writes them in this order. */
    public static byte renderMode = 0;
    public static byte encodingId = Defaults.defaultEncodingId;
    public static boolean fullScreen = false;
    public static boolean showImages = true;
    public static boolean preloadPages = true;
    public static boolean showStatusBar = true;
    public static boolean soundEnabled = true;
    public static short textSize = 4;
    public static short cacheSize = (short) Defaults.defaultCacheSize;
    private static boolean cookiesEnabled = true;
    public static boolean showBackground = true;
    public static boolean keepCache = true;
    public static boolean showToolbar = true;
    public static boolean proxyEnabled = false;
    public static short pageLimit = Defaults.defaultPageLimit;

    public static byte brightness = 10;
    public static byte reloadMode = 0;
    public static boolean keyFiveDisabled = false;

    /**
     * Font ids: 0 small, 1 medium, 2 large. setLayout picks them for the screen; the text size
     * setting then picks the page text's (defaultFont).
     */
    public static byte defaultFont = 1;
    public static byte fontSize = 1;
    public static byte fontId = 1;
    private static final Font[] fonts = new Font[3];

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static boolean highEnd = false;

    public static byte[] splashData;
    public static SplashInfo splashInfo;
    public static int splashSize = 0;
    public static boolean hasCustomSplash = false;
    public static boolean hasDownloadedSplash = false;
    public static boolean hasSavedSplash = false;

    /** The start page markup of the current language; null until read. */
    public static byte[] homeData;
    /** Home-page items BrowserController.openStoredPages keeps under the homepage prefix. */
    public static Hashtable storedPages = new Hashtable();
    public static boolean homepageDone1 = false;
    public static boolean homepageDone2 = false;
    public static boolean homepageDone3 = false;

    public static String feedsUrl;
    public static String messagesUrl;
    public static String photosUrl;
    public static boolean hasNewFeeds = false;
    public static boolean hasNewPhotos = false;
    public static int unreadMessages = 0;
    public static boolean facebookAlertPending = false;
    public static boolean facebookDismissed = false;

    private static String serviceBase;
    private static String[] engineNames;
    private static String[] engineUrls;
    private static String engineGroup;

    /** How long the splash stays. */
    public static final class SplashInfo {
        public int durationSeconds;

        public SplashInfo(int durationSeconds) {
            this.durationSeconds = durationSeconds;
        }
    }

    private Config() {
    }

    public static void init() {
        Platform.init();
        // True when the heap the VM holds now is at least 8 MiB (8 * 1024 * 1024 = 8,388,608
        // bytes). totalMemory is the current heap, not its upper limit.
        highEnd = Runtime.getRuntime().totalMemory() >= 8L * 1024L * 1024L;
        reloadSettings();
    }

    /** Reads the stored service address and splash state and the page addresses. */
    public static void reloadSettings() {
        // Cleared before the page addresses are built, because getUrl goes through getServiceBase
        // and would otherwise reuse the previous address.
        serviceBase = null;
        feedsUrl = getUrl("feeds");
        messagesUrl = getUrl("messages");
        photosUrl = getUrl("photos");
        Preferences settings = Preferences.settings();
        hasCustomSplash = settings.getBytes(CUSTOM_SPLASH) != null;
        hasDownloadedSplash = settings.getBytes(DOWNLOADED_SPLASH) != null;
    }

    /** Drops what was read for the previous language. */
    public static void reloadResources() {
        homeData = null;
        engineNames = null;
        engineUrls = null;
    }

    public static int getPlatform() {
        Platform.init();
        return Platform.id;
    }

    /** 0 small screen, 1 normal, 2 wide screen. */
    public static int computeLayout(int width, int height, int fontHeight) {
        // Small layout when the screen is narrower than 176 pixels or fewer than 14 lines of the
        // font fit. A 24-pixel font needs 24 * 14 = 336 pixels, so a 320-high screen gets layout
        // 0.
        if (width < 176 || fontHeight * 14 > height) {
            return 0;
        }
        // Wide layout needs both sides to be at least 320, so 320 x 240 stays normal.
        if (width >= 320 && height >= 320) {
            return 2;
        }
        return 1;
    }

    public static void setLayout(int layout) {
        // Layout ids are used directly as font ids, so both run from 0 to 2.
        defaultFont = (byte) layout;
        fontSize = (byte) layout;
        fontId = (byte) layout;
    }

    public static Font getFont(byte id) {
        // Ids outside 0..2 are clamped to the nearest size. Each of the three fonts is made once
        // and then reused.
        int index = id < 0 ? 0 : id > 2 ? 2 : id;
        if (fonts[index] == null) {
            int size = index == 0 ? Font.SIZE_SMALL : index == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
            fonts[index] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        }
        return fonts[index];
    }

    public static int getFontHeight(byte id) {
        return getFont(id).getHeight();
    }

    /** Width of one character of the menu font, the step menus are measured in. */
    public static int getUnit() {
        // Follows fontSize, so menu measures change whenever setLayout changes it.
        return getFont(fontSize).charWidth('M');
    }

    /** Shown for a tab title that does not fit its slot. */
    public static String getTitleFallback() {
        return "...";
    }

    public static boolean hasFileSystem() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** Files can be saved only where there is a file system. */
    public static boolean canDownload() {
        return hasFileSystem();
    }

    public static boolean isCookiesEnabled() {
        return cookiesEnabled;
    }

    public static void setCookiesEnabled(boolean enabled) {
        cookiesEnabled = enabled;
    }

    /**
     * The w x h piece at column col and row row of the named resource image. With blankWhenMissing
     * a missing image or piece gives a transparent blank one instead of null.
     */
    public static Image loadImage(String name, int col, int row, int w, int h,
            boolean blankWhenMissing) {
        Image image = null;
        try {
            // Resource names are taken from the jar root, and a name without a leading slash gets
            // one added.
            image = Image.createImage(name.startsWith("/") ? name : "/" + name);
            // With w or h zero or less the whole image is returned. Otherwise col and row count
            // pieces: col 2, row 1 of 16 x 16 pieces starts at x 32, y 16.
            if (w > 0 && h > 0) {
                int x = col * w;
                int y = row * h;
                if (x + w <= image.getWidth() && y + h <= image.getHeight()) {
                    image = Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE);
                } else {
                    // A piece that reaches past the image's edge counts as missing.
                    image = null;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an absent or undecodable resource, also counts as missing.
            image = null;
        }
        if (image == null && blankWhenMissing && w > 0 && h > 0) {
            // The zeroed pixel array with alpha processing on gives a fully transparent image.
            image = Image.createRGBImage(new int[w * h], w, h, true);
        }
        return image;
    }

    public static byte[] readResource(String name) {
        InputStream in = Config.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives null, the same as an absent resource. The stream is closed either
            // way.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The lines of a UTF-8 text resource. */
    static Vector readLines(String name) {
        String text = MarkupParser.decode(readResource(name), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            // Lines end at '\n' only, so a '\r' before it stays on the line. Text ending in a
            // newline yields no empty last line, while empty lines in between are kept.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        return lines;
    }

    /** The custom splash image, or null when the text splash is in use. */
    private static byte[] currentSplash() {
        return Preferences.settings().getBytes(CUSTOM_SPLASH);
    }

    public static void loadSplashScreen() {
        byte[] custom = currentSplash();
        splashData = custom;
        // A custom splash stays for 3 seconds. Without one, both the info and the size read as
        // empty.
        splashInfo = custom != null ? new SplashInfo(3) : null;
        splashSize = splashData == null ? 0 : splashData.length;
    }

    public static void release() {
        splashData = null;
        splashInfo = null;
    }

    /** The splash image's bytes, which the save dialog writes as splash.png. */
    public static byte[] getScreenshot() {
        return currentSplash();
    }

    /** Makes the downloaded splash the one shown at start; -1 when there is none. */
    public static int setSplashImage() {
        Preferences settings = Preferences.settings();
        byte[] downloaded = settings.getBytes(DOWNLOADED_SPLASH);
        if (downloaded == null) {
            return -1;
        }
        // The downloaded image is copied into the custom slot and also stays where it was, so it
        // can be applied again later.
        settings.setBytes(CUSTOM_SPLASH, downloaded);
        hasCustomSplash = true;
        splashSize = downloaded.length;
        return 0;
    }

    public static void restoreDefaultSplash() {
        Preferences.settings().remove(CUSTOM_SPLASH);
        hasCustomSplash = false;
    }

    public static String getServiceBase() {
        if (serviceBase == null) {
            char[] stored = Preferences.getInstance().getChars(SERVICE_SETTING);
            // A stored address comes first, with an empty one counting as none; then the system
            // property; then DEFAULT_SERVICE.
            String base = stored != null && stored.length > 0 ? new String(stored)
                    : System.getProperty("unnamed.service");
            if (base == null || base.length() == 0) {
                base = DEFAULT_SERVICE;
            }
            serviceBase = base.endsWith("/") ? base : base + "/";
        }
        return serviceBase;
    }

    /** Stores the service address; null returns to the default. */
    public static void setServiceBase(String base) {
        Preferences.getInstance().putChars(SERVICE_SETTING, base == null ? null : base.toCharArray());
        // Clears the cached address and rebuilds the feeds, messages and photos addresses with the
        // new one.
        reloadSettings();
    }

    /** The service's host name, under which its cookies are kept. */
    public static String getServiceHost() {
        String base = getServiceBase();
        int start = base.indexOf("://") + 3;
        String host = base.substring(start, base.indexOf('/', start));
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    private static String languageFolder() {
        // Every language other than Indonesian uses the English pages.
        return Strings.language == Strings.INDONESIAN ? "id" : "en";
    }

    /** The service's page of that name in the current language. */
    public static String getUrl(String name) {
        return getServiceBase() + "pages/" + languageFolder() + "/" + name + ".html";
    }

    public static String getAgreementUrl() {
        return getUrl("agreement");
    }

    public static String getDetailsUrl() {
        return getUrl("details");
    }

    public static String getConnectUrl() {
        return getUrl("connect");
    }

    /** "@/" in a resource text stands for the service address. */
    private static String withServiceBase(String text) {
        StringBuffer result = new StringBuffer(text.length() + 64);
        int start = 0;
        int at;
        while ((at = text.indexOf("@/", start)) >= 0) {
            result.append(text.substring(start, at)).append(getServiceBase());
            start = at + 2;
        }
        return result.append(text.substring(start)).toString();
    }

    /** The start page markup of the current language, /lang/en.html or /lang/id.html. */
    public static byte[] getDefaultHomeData() {
        if (homeData == null) {
            // Kept until reloadResources clears it when the language changes.
            byte[] data = readResource("/lang/" + languageFolder() + ".html");
            try {
                homeData = withServiceBase(new String(data, "UTF-8")).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Without UTF-8 support the markup is kept as read, with "@/" left in place.
                homeData = data;
            }
        }
        return homeData;
    }

    /**
     * Reads /search.txt: one engine a line, name=address the keyword is appended to. "{ch}" in the
     * address becomes the channel the search comes from (e.g. "13" for the search form).
     */
    private static synchronized void loadSearchEngines(String channel) {
        // Cached per channel, and a different channel rebuilds both arrays. Synchronization keeps
        // names and addresses from two channels from mixing.
        if (engineNames != null && channel.equals(engineGroup)) {
            return;
        }
        Vector names = new Vector();
        Vector urls = new Vector();
        Vector lines = readLines("/search.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String) lines.elementAt(i)).trim();
            int equals = line.indexOf('=');
            // Comment lines and lines with no name before '=' (such as "=x") are skipped.
            if (line.startsWith("#") || equals <= 0) {
                continue;
            }
            // "@/" is expanded before "{ch}", and only the first "{ch}" is replaced. For channel
            // "13", "@/s?c={ch}&q=" gives the address followed by "s?c=13&q=".
            String url = withServiceBase(line.substring(equals + 1).trim());
            int ch = url.indexOf("{ch}");
            if (ch >= 0) {
                url = url.substring(0, ch) + channel + url.substring(ch + 4);
            }
            names.addElement(line.substring(0, equals).trim());
            urls.addElement(url);
        }
        // Both arrays keep the file's order, so the name at an index belongs with the address at
        // the same index.
        engineNames = new String[names.size()];
        names.copyInto(engineNames);
        engineUrls = new String[urls.size()];
        urls.copyInto(engineUrls);
        engineGroup = channel;
    }

    public static String[] getSearchEngineNames(String channel) {
        // The cached array itself is returned. A later call for another channel assigns a new
        // array and leaves this one as it was.
        loadSearchEngines(channel);
        return engineNames;
    }

    public static String[] getSearchEngineUrls(String channel) {
        loadSearchEngines(channel);
        return engineUrls;
    }

    public static void clearFacebookNotices() {
        hasNewFeeds = false;
        hasNewPhotos = false;
        unreadMessages = 0;
    }

    /** Forgets the connected account. */
    public static void clearFacebookSession() {
        Preferences.getInstance().setFlag(ACCOUNT_CONNECTED, false);
        Preferences.getInstance().remove(ACCOUNT_NAME);
    }
}
