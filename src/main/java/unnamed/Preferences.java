package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Values kept in RMS record stores. An id above 0xFFFF names both its store and its key: the high
 * 16 bits are the store number and the low 16 bits the key inside it, so 65541 (0x10005) is key 5
 * of store 1 and 524318 (0x8001E) is key 30 of store 8, whichever accessor it is called on. A
 * smaller id is a key of the store the method is called on (the session's records 1..n).
 *
 * Stores: 1 settings (1 settings block, 2 skin, 3 network set up, 4 language, 5 font level,
 * 20 usage counters, 30/31 English/Indonesian home-page items, 40 custom splash, 41 downloaded
 * splash), 2 bookmarks, 3 cache, 4 cookies, 5 history, 6 session, 7 form entries, 8 profile
 * (22 saved-page folder, 28 download folder, 30 search engine, 73 counters off, 74 account
 * connected, 75 account name, 100 service address).
 *
 * Each RMS record holds a two-byte key followed by the value; the key-to-record map is built
 * when the store opens.
 */
public final class Preferences {

    public static final int STORE_SETTINGS = 1;
    public static final int STORE_BOOKMARKS = 2;
    public static final int STORE_CACHE = 3;
    public static final int STORE_COOKIES = 4;
    public static final int STORE_HISTORY = 5;
    public static final int STORE_SESSION = 6;
    public static final int STORE_FORMS = 7;

    private static final String[] STORE_NAMES = {
        null, "settings", "bookmarks", "cache", "cookies", "history", "session", "forms", "profile"
    };
    private static final Preferences[] stores = new Preferences[STORE_NAMES.length];

    private final String name;
    private RecordStore recordStore;
    private Hashtable recordIds;

    private Preferences(String name) {
        this.name = name;
    }

    /**
     * Creates at most one instance per store number, on first use.
     */
    public static synchronized Preferences forStore(int number) {
        if (stores[number] == null) {
            stores[number] = new Preferences(STORE_NAMES[number]);
        }
        return stores[number];
    }

    public static Preferences getInstance() {
        return forStore(STORE_SETTINGS);
    }

    public static Preferences settings() {
        return forStore(STORE_SETTINGS);
    }

    /** The usage counters are key 20 of the settings store. */
    public static Preferences stats() {
        return forStore(STORE_SETTINGS);
    }

    /** The home-page items are keys 30 and 31 of the settings store. */
    public static Preferences homepage() {
        return forStore(STORE_SETTINGS);
    }

    public static Preferences bookmarks() {
        return forStore(STORE_BOOKMARKS);
    }

    public static Preferences cache() {
        return forStore(STORE_CACHE);
    }

    public static Preferences cookies() {
        return forStore(STORE_COOKIES);
    }

    public static Preferences history() {
        return forStore(STORE_HISTORY);
    }

    public static Preferences session() {
        return forStore(STORE_SESSION);
    }

    public static Preferences forms() {
        return forStore(STORE_FORMS);
    }

    private Preferences storeOf(int id) {
        // The high 16 bits pick the store; 0 means this store.
        int number = id >>> 16;
        if (number == 0) {
            return this;
        }
        // Numbers beyond the table give null, so reads return null and writes are dropped.
        if (number >= STORE_NAMES.length) {
            return null;
        }
        return forStore(number);
    }

    public final byte[] getBytes(int id) {
        Preferences store = storeOf(id);
        return store == null ? null : store.read(id & 0xFFFF);
    }

    public final void setBytes(int id, byte[] data) {
        Preferences store = storeOf(id);
        if (store != null) {
            store.write(id & 0xFFFF, data);
        }
    }

    public final byte[] getRecord(int id) {
        return getBytes(id);
    }

    public final void setRecord(int id, byte[] data) {
        setBytes(id, data);
    }

    public final void remove(int id) {
        setBytes(id, null);
    }

    /** A missing value reads as 0. */
    public final int getInt(int id) {
        byte[] data = getBytes(id);
        if (data == null || data.length < 4) {
            return 0;
        }
        // Big-endian, as setInt writes it. Bytes 00 00 01 2C read as 300; fewer than 4 bytes read
        // as 0.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8)
                | (data[3] & 0xFF);
    }

    public final void setInt(int id, int value) {
        setBytes(id, new byte[] {
            (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value
        });
    }

    public final boolean getFlag(int id) {
        return getInt(id) != 0;
    }

    public final void setFlag(int id, boolean value) {
        setInt(id, value ? 1 : 0);
    }

    public final char[] getChars(int id) {
        byte[] data = getBytes(id);
        if (data == null) {
            return null;
        }
        return MarkupParser.decode(data, "UTF-8").toCharArray();
    }

    /** null removes the value. */
    public final void putChars(int id, char[] value) {
        if (value == null) {
            setBytes(id, null);
            return;
        }
        try {
            setBytes(id, new String(value).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            setBytes(id, new String(value).getBytes());
        }
    }

    /**
     * Builds the key-to-record map once per opening. If two records share a key, the one
     * enumerated later wins. Any failure leaves the store unopened, so reads return null and
     * writes are dropped.
     */
    private synchronized boolean open() {
        if (recordStore != null) {
            return true;
        }
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            recordIds = new Hashtable();
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                byte[] record = recordStore.getRecord(recordId);
                // Key is the first two bytes, high byte first.
                int key = ((record[0] & 0xFF) << 8) | (record[1] & 0xFF);
                recordIds.put(new Integer(key), new Integer(recordId));
            }
            records.destroy();
            return true;
        } catch (Exception e) {
            recordStore = null;
            return false;
        }
    }

    private synchronized byte[] read(int key) {
        if (!open()) {
            return null;
        }
        Integer recordId = (Integer) recordIds.get(new Integer(key));
        if (recordId == null) {
            return null;
        }
        try {
            byte[] record = recordStore.getRecord(recordId.intValue());
            // Strips the two key bytes.
            byte[] value = new byte[record.length - 2];
            System.arraycopy(record, 2, value, 0, value.length);
            return value;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private synchronized void write(int key, byte[] value) {
        if (!open()) {
            return;
        }
        Integer keyObject = new Integer(key);
        Integer recordId = (Integer) recordIds.get(keyObject);
        try {
            // A null value deletes the record and forgets its key.
            if (value == null) {
                if (recordId != null) {
                    recordStore.deleteRecord(recordId.intValue());
                    recordIds.remove(keyObject);
                }
                return;
            }
            byte[] record = new byte[value.length + 2];
            record[0] = (byte) (key >> 8);
            record[1] = (byte) key;
            System.arraycopy(value, 0, record, 2, value.length);
            // Rewrites the known record in place; otherwise adds one and remembers its new id.
            if (recordId != null) {
                recordStore.setRecord(recordId.intValue(), record, 0, record.length);
            } else {
                recordIds.put(keyObject, new Integer(recordStore.addRecord(record, 0, record.length)));
            }
        } catch (RecordStoreException e) {
        }
    }

    public final synchronized void reset() {
        // Closes first, because RMS will not delete a store that is still open.
        close();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /** Closes the store so its writes are committed; the next access opens it again. */
    public final void flush() {
        close();
    }

    public final synchronized void close() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
            // The map is dropped so the next open rebuilds it from the records.
            recordIds = null;
        }
    }

    /** Size in bytes of this store, 0 when it cannot be opened. */
    public final synchronized int size() {
        if (!open()) {
            return 0;
        }
        try {
            return recordStore.getSize();
        } catch (RecordStoreException e) {
            return 0;
        }
    }
}
