/*
 * Manages one saved list of title and address pairs, bookmarks or history depending on mode, and
 * shows it as a List screen. The constructor loads the entries from the mode's store. addBookmark
 * and addHistory change the in-memory Vector and then rewrite the whole record. show builds the
 * List and its commands, and commandAction turns them into open, delete, clear or back, rebuilding
 * the List from entries after each change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The bookmark list (mode 0) or the history list (mode 1). Each list is kept as one record of its
 * preference store (key 1): an entry count, then a title and an address per entry.
 */
public final class HistoryDialog implements CommandListener {

    private static final int LIST_RECORD = 1;
    /**
     * Bookmarks are appended, so the oldest sits at index 0; history is inserted at the front, so
     * its oldest sits at the end.
     */
    private static final int MAX_BOOKMARKS = 100;
    private static final int MAX_HISTORY = 50;

    private final BrowserController controller;
    private final byte mode;
    /** String[] {title, address} per entry, newest history first */
    private final Vector entries;
    private List list;
    private Command openCommand;
    private Command deleteCommand;
    /**
     * Created only in history mode; in bookmark mode it stays null.
     */
    private Command clearCommand;
    private Command backCommand;

    public HistoryDialog(BrowserController controller, byte mode) {
        this.controller = controller;
        this.mode = mode;
        entries = load();
    }

    /**
     * Mode 0 uses the bookmark store, and any other mode uses the history store.
     */
    private Preferences store() {
        return mode == 0 ? Preferences.bookmarks() : Preferences.history();
    }

    private Vector load() {
        Vector result = new Vector();
        byte[] data = store().getBytes(LIST_RECORD);
        if (data != null) {
            try {
                DataInputStream in = FileUtils.openStream(data);
                // The count comes first, then a title and an address per entry; if reading fails
                // partway, the entries read so far are kept.
                for (int count = in.readInt(); count > 0; count--) {
                    result.addElement(new String[] {in.readUTF(), in.readUTF()});
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                String[] entry = (String[]) entries.elementAt(i);
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1]);
            }
            out.flush();
            store().setBytes(LIST_RECORD, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private int indexOf(String url) {
        for (int i = 0; i < entries.size(); i++) {
            // Entries are matched by exact address, not by title.
            if (((String[]) entries.elementAt(i))[1].equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** An address already bookmarked keeps its place and takes the new name. */
    public final void addBookmark(String name, String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (name == null || name.trim().length() == 0) {
            name = url;
        }
        int index = indexOf(url);
        if (index >= 0) {
            entries.setElementAt(new String[] {name, url}, index);
        } else {
            // When the list is full, the oldest bookmark at index 0 is dropped; for example, with
            // 100 bookmarks, a new address removes the first one and lands at index 99.
            if (entries.size() >= MAX_BOOKMARKS) {
                entries.removeElementAt(0);
            }
            entries.addElement(new String[] {name, url});
        }
        save();
        // The confirmation is shown both for a new bookmark and for a renamed one.
        controller.tabManager.showMessage(Strings.get("qtj_bookmark_saved"), false);
    }

    /**
     * Puts the address at the top of the history, dropping an older visit of it and the oldest
     * entry beyond the limit. The display address names the entry when the title is empty.
     */
    public final void addHistory(String title, String url, String displayUrl) {
        // When historyEnabled is false, nothing is recorded or saved.
        if (url == null || url.length() == 0 || !BrowserController.historyEnabled) {
            return;
        }
        if (title == null || title.trim().length() == 0) {
            title = displayUrl != null ? displayUrl : url;
        }
        int index = indexOf(url);
        // Removing the earlier visit keeps each address in the list only once, at its newest
        // position.
        if (index >= 0) {
            entries.removeElementAt(index);
        }
        entries.insertElementAt(new String[] {title, url}, 0);
        // setSize cuts off the tail, where the oldest visits are.
        if (entries.size() > MAX_HISTORY) {
            entries.setSize(MAX_HISTORY);
        }
        save();
    }

    public final void show() {
        // A new List is built on each call, so it always reflects the current entries.
        list = new List(Strings.get(mode == 0 ? "qtj_browser_bookmark" : "qtj_browser_history"), List.IMPLICIT);
        fillList();
        openCommand = new Command(Strings.get("qtj_mi_open"), Command.OK, 1);
        deleteCommand = new Command(Strings.get("qtj_mi_del"), Command.SCREEN, 2);
        backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 4);
        list.addCommand(openCommand);
        list.addCommand(deleteCommand);
        if (mode == 1) {
            clearCommand = new Command(Strings.get("qtj_mi_clear"), Command.SCREEN, 3);
            list.addCommand(clearCommand);
        }
        list.addCommand(backCommand);
        // Making open the select command means that choosing an item opens it.
        list.setSelectCommand(openCommand);
        list.setCommandListener(this);
        controller.midletHost.show(list, true);
    }

    private void fillList() {
        list.deleteAll();
        for (int i = 0; i < entries.size(); i++) {
            list.append(((String[]) entries.elementAt(i))[0], null);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back and clear do not need a selection; open and delete stop here when nothing is
        // selected, for example on an empty list.
        int index = list.getSelectedIndex();
        if (command == backCommand) {
            controller.midletHost.goBack();
        } else if (command == clearCommand) {
            entries.removeAllElements();
            save();
            fillList();
        } else if (index < 0) {
            return;
        } else if (command == openCommand) {
            String url = ((String[]) entries.elementAt(index))[1];
            // The list screen is left before the address opens in a tab.
            controller.midletHost.goBack();
            controller.openUrlInTab(url, false);
        } else if (command == deleteCommand) {
            entries.removeElementAt(index);
            save();
            fillList();
            if (entries.size() > 0) {
                // The selection stays at the same position, or moves to the new last entry; for
                // example, deleting index 4 of 5 entries selects index 3.
                list.setSelectedIndex(Math.min(index, entries.size() - 1), true);
            }
        }
    }
}
