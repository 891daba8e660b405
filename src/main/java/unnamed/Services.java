package unnamed;

import java.io.IOException;
import java.util.Enumeration;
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
        // With nothing kept yet, the data is stored as it is, whatever append is.
        if (kept != null && append) {
            byte[] joined = new byte[kept.length + data.length];
            System.arraycopy(kept, 0, joined, 0, kept.length);
            System.arraycopy(data, 0, joined, kept.length, data.length);
            items.put(address, joined);
        } else if (kept == null || replace) {
            items.put(address, data);
        }
    }

    /** Drops every item kept, before the items of another language or reply are kept. */
    public synchronized void clear() {
        items.clear();
    }

    /** The page with the items kept under prefix put before its end of body, in key order. */
    public synchronized byte[] withItems(String prefix, byte[] page) {
        StringBuffer blocks = new StringBuffer();
        // Each pass picks the smallest key above the last one, so items come in number order
        // rather than table order: keys 10, 2 and 3 give 2, 3, 10. The pass count is limited to
        // the item count.
        int last = Integer.MIN_VALUE;
        for (int n = items.size(); n > 0; n--) {
            int next = Integer.MAX_VALUE;
            for (Enumeration addresses = items.keys(); addresses.hasMoreElements();) {
                String address = (String) addresses.nextElement();
                int key = address.startsWith(prefix)
                        ? Integer.parseInt(address.substring(prefix.length())) : Integer.MAX_VALUE;
                if (key > last && key < next) {
                    next = key;
                }
            }
            if (next == Integer.MAX_VALUE) {
                break;
            }
            blocks.append(MarkupParser.decode((byte[]) items.get(prefix + next), "UTF-8"));
            last = next;
        }
        String markup = MarkupParser.decode(page, "UTF-8");
        // The match is case-sensitive and uses the first "</body>". Without one, the items go at
        // the end.
        int end = markup.indexOf("</body>");
        end = end < 0 ? markup.length() : end;
        try {
            return (markup.substring(0, end) + blocks + markup.substring(end)).getBytes("UTF-8");
        } catch (IOException e) {
            return page;
        }
    }
}
