/*
 * Keeps saved form entries newest first in memory, loaded once when the class initialises and
 * written back whole after every change. Each change runs under the class lock and ends with save,
 * which writes a count and then three UTF strings per entry into one record; load reads the same
 * layout back into formEntries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Saved form-fill entries, each a String[] { label, first field, second field } (e.g.
 * { "Login-alice", "alice", "secret" }), newest first; kept as key 1 of the form store.
 */
public final class FormStore {

    public static final int MAX_ENTRIES = 10;
    /**
     * The record key in Preferences.forms() that holds the whole list.
     */
    private static final int ENTRIES = 1;

    public static Vector formEntries = new Vector();

    static {
        load();
    }

    private FormStore() {
    }

    /** Saves an entry; one with the same label is replaced. */
    public static synchronized void add(String label, String first, String second) {
        // Walking backwards lets removeElementAt run without skipping the next element, and it
        // removes every entry with that label.
        for (int i = formEntries.size() - 1; i >= 0; i--) {
            if (((String[]) formEntries.elementAt(i))[0].equals(label)) {
                formEntries.removeElementAt(i);
            }
        }
        // Null fields are stored as empty strings because DataOutputStream.writeUTF throws on
        // null.
        formEntries.insertElementAt(new String[] {
            label, first == null ? "" : first, second == null ? "" : second
        }, 0);
        // The oldest entries sit at the end, so setSize drops them; for example, an eleventh entry
        // pushes out the one at index 10.
        if (formEntries.size() > MAX_ENTRIES) {
            formEntries.setSize(MAX_ENTRIES);
        }
        save();
    }

    public static synchronized void remove(int index) {
        if (index >= 0 && index < formEntries.size()) {
            formEntries.removeElementAt(index);
            save();
        }
    }

    public static synchronized void clear() {
        formEntries.removeAllElements();
        save();
    }

    /** Writes the entries; callers that change formEntries directly call it afterwards. */
    public static synchronized void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(formEntries.size());
            for (int i = 0; i < formEntries.size(); i++) {
                String[] entry = (String[]) formEntries.elementAt(i);
                for (int j = 0; j < 3; j++) {
                    out.writeUTF(entry[j]);
                }
            }
            out.flush();
            // The new bytes replace the earlier record whole, so removals are saved too.
            Preferences.forms().setBytes(ENTRIES, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    private static void load() {
        byte[] data = Preferences.forms().getBytes(ENTRIES);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The count comes first; if the record ends early, readUTF throws and the entries read
            // before that point are kept.
            for (int count = in.readInt(); count > 0; count--) {
                formEntries.addElement(new String[] { in.readUTF(), in.readUTF(), in.readUTF() });
            }
        } catch (IOException e) {
        }
    }
}
