package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Home-page items the service sent, kept by address: prefix plus key, e.g. BrowserController's
 * home-page prefix + "3".
 */
public final class Services {

    private static final Services instance = new Services();

    private final Hashtable items = new Hashtable();

    private Services() {
    }

    public static Services getInstance() {
        return instance;
    }

    /** The notice settings form has no fields, so nothing reaches this. */
    public void configure(Vector kinds, short interval) {
    }

    /**
     * Keeps data under prefix + key. With append the data is added to the end of what is kept;
     * without replace an item already kept stays as it is.
     */
    public synchronized void store(String prefix, String key, byte[] data, boolean append,
            boolean replace) {
        String address = prefix + key;
        byte[] kept = (byte[]) items.get(address);
        if (kept != null && append) {
            byte[] joined = new byte[kept.length + data.length];
            System.arraycopy(kept, 0, joined, 0, kept.length);
            System.arraycopy(data, 0, joined, kept.length, data.length);
            items.put(address, joined);
        } else if (kept == null || replace) {
            items.put(address, data);
        }
    }
}
