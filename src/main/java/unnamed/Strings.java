package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface texts of the current language, read from /lang/en.txt (code 1) or /lang/id.txt
 * (code 11): UTF-8 lines of key=value, '#' starts a comment line, "\n" in a value is a line
 * break. A value starting with "@/" is a page of the service and gets the service address in
 * place of the '@'. The chosen language is kept under setting 65540.
 */
public final class Strings {

    public static final short ENGLISH = 1;
    public static final short INDONESIAN = 11;
    private static final int LANGUAGE_SETTING = 65540;

    public static short language;
    /** Set when the language menu item is not offered. */
    public static boolean hideLanguage = false;

    private static final Strings instance = new Strings();
    private static Hashtable texts;

    static {
        // Any stored value other than the two codes falls back to the phone's locale.
        int stored = Preferences.settings().getInt(LANGUAGE_SETTING);
        if (stored != ENGLISH && stored != INDONESIAN) {
            String locale = System.getProperty("microedition.locale");
            // Locales starting "id" or "in" select Indonesian; any other locale, or none, gives
            // English.
            stored = locale != null && (locale.startsWith("id") || locale.startsWith("in"))
                    ? INDONESIAN : ENGLISH;
        }
        load((short) stored);
    }

    private Strings() {
    }

    public static Strings getInstance() {
        return instance;
    }

    /** The text for key in the current language, or the key itself when it has none. */
    public static String get(String key) {
        String value = (String) texts.get(key);
        if (value == null) {
            // Returning the key keeps a missing text visible rather than blank.
            return key;
        }
        if (value.startsWith("@/")) {
            return Config.getServiceBase() + value.substring(2);
        }
        return value;
    }

    /** Switches to the given language and remembers it; codes other than 11 mean English. */
    public static void setLanguage(short code) {
        load(code);
        // Stores the normalised code, so an unknown code is saved as 1.
        Preferences.settings().setInt(LANGUAGE_SETTING, language);
    }

    private static synchronized void load(short code) {
        language = code == INDONESIAN ? INDONESIAN : ENGLISH;
        Vector lines = Config.readLines(language == INDONESIAN ? "/lang/id.txt" : "/lang/en.txt");
        Hashtable loaded = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            addLine((String) lines.elementAt(i), loaded);
        }
        // The table is filled completely before it replaces the old one, so get never sees a
        // half-loaded language.
        texts = loaded;
    }

    private static void addLine(String line, Hashtable table) {
        int equals = line.indexOf('=');
        // Lines without '=', with '=' first, or starting with '#' are skipped.
        if (equals <= 0 || line.charAt(0) == '#') {
            return;
        }
        String key = line.substring(0, equals).trim();
        String value = line.substring(equals + 1);
        StringBuffer text = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash escapes the next character: "\n" becomes a line break, any other pair
            // keeps its second character, and a trailing backslash stays as is.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                text.append(next == 'n' ? '\n' : next);
            } else {
                text.append(c);
            }
        }
        table.put(key, text.toString());
    }
}
