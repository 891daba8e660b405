package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Items the service provides to pages (home-page pictures and blocks), kept by address: prefix
 * plus key, e.g. BrowserController's home-page prefix + "3". The page loader asks get(address)
 * before the network.
 */
public final class Services {

    private static final Services instance = new Services();

    private final Hashtable items = new Hashtable();
    /** The kinds of notices to check for (Integers, e.g. 101 and 102). */
    public Vector noticeKinds = new Vector();
    /** Minutes between notice checks. */
    public short checkInterval = 5;

    private Services() {
    }

    public static Services getInstance() {
        return instance;
    }

    public synchronized void configure(Vector kinds, short interval) {
        noticeKinds = kinds == null ? new Vector() : kinds;
        checkInterval = interval > 0 ? interval : 5;
    }

    /**
     * Keeps data under prefix + key. With append the data is added to the end of what is kept;
     * without replace an item already kept stays as it is.
     */
    public synchronized void store(String prefix, String key, byte[] data, boolean append,
            boolean replace) {
        if (data == null) {
            return;
        }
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

    /** The item kept at that address, or null. */
    public synchronized byte[] get(String address) {
        return address == null ? null : (byte[]) items.get(address);
    }

    public synchronized void clear() {
        items.clear();
    }
}
