package unnamed;

/**
 * The kind of phone, told by microedition.platform: 1 Nokia, 2 Sony Ericsson, 3 any other.
 * Config.getPlatform reads it; the fonts are sized per kind and on kind 1 the browser exits when
 * the phone asks for that before handling a platform request.
 */
public final class Platform {

    public static final int NOKIA = 1;
    public static final int SONY_ERICSSON = 2;
    public static final int OTHER = 3;

    public static int id = 0;

    private Platform() {
    }

    public static synchronized void init() {
        // Runs once; later calls keep the first result. A missing property counts as an empty
        // name, giving OTHER.
        if (id != 0) {
            return;
        }
        String name = System.getProperty("microedition.platform");
        name = name == null ? "" : name.toLowerCase();
        id = name.startsWith("nokia") ? NOKIA : name.startsWith("sonyericsson") ? SONY_ERICSSON
                : OTHER;
    }
}
