/*
 * Shows an implicit List of file system roots or of one folder's subfolders. From it the user can
 * open a subfolder, go up with "..", or choose a folder for a FileTarget. Each listing runs on a
 * new thread that takes pendingUrl and refills the list. That thread and commandAction both
 * synchronize on this browser, so folderUrl names the folder whose entries are shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Walks the file system roots and folders in a list and hands the chosen folder to a FileTarget.
 * Listing runs on its own thread because a file-system permission prompt may block it.
 */
public final class DirectoryBrowser implements CommandListener, Runnable {

    private static final String SCHEME = "file:///";
    private static final String PARENT = "..";

    private final Screen screen;
    private FileTarget target;
    private List list;
    private Command openCommand;
    private Command chooseCommand;
    private Command backCommand;
    /** URL of the folder listed, SCHEME for the list of roots */
    private String folderUrl = SCHEME;
    /**
     * Passed from listFolder to the listing thread, which reads it once when it starts.
     */
    private String pendingUrl;

    public DirectoryBrowser(Screen screen) {
        this.screen = screen;
    }

    public final void open(FileTarget target, String title) {
        this.target = target;
        list = new List(title, List.IMPLICIT);
        openCommand = new Command(Strings.get("qtj_mi_open"), Command.ITEM, 1);
        chooseCommand = new Command(Strings.get("qtj_mi_choose"), Command.OK, 2);
        backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 3);
        list.addCommand(openCommand);
        list.addCommand(chooseCommand);
        list.addCommand(backCommand);
        list.setSelectCommand(openCommand);
        list.setCommandListener(this);
        screen.show(list, true);
        // The first view is the list of roots.
        listFolder(SCHEME);
    }

    private void listFolder(String url) {
        pendingUrl = url;
        new Thread(this).start();
    }

    public final void run() {
        String url = pendingUrl;
        Vector names = new Vector();
        try {
            if (url.equals(SCHEME)) {
                for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();) {
                    names.addElement(roots.nextElement());
                }
            } else {
                // Every folder view starts with the way back up, so it stays even when listing
                // fails.
                names.addElement(PARENT);
                FileConnection folder = (FileConnection) Connector.open(url, Connector.READ);
                try {
                    for (Enumeration entries = folder.list(); entries.hasMoreElements();) {
                        String name = (String) entries.nextElement();
                        // Only subfolders are kept; their entries end in '/'.
                        if (name.endsWith("/")) {
                            names.addElement(name);
                        }
                    }
                } finally {
                    folder.close();
                }
            }
        } catch (Exception e) {
            // An unreadable folder shows only the way back up.
        }
        synchronized (this) {
            // Set even after a failed listing, so ".." still resolves from the folder asked for.
            folderUrl = url;
            list.deleteAll();
            for (int i = 0; i < names.size(); i++) {
                list.append((String) names.elementAt(i), null);
            }
        }
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            screen.goBack();
            return;
        }
        int index = list.getSelectedIndex();
        // An empty list has no selection, and name stays null.
        String name = index >= 0 ? list.getString(index) : null;
        if (command == openCommand && name != null) {
            listFolder(FileNameUtils.resolve(folderUrl, name));
        } else if (command == chooseCommand) {
            // Choosing with nothing selected or on ".." picks the listed folder itself with an
            // empty name; at the roots there is no folder to pick, so the command is ignored.
            if (name == null || name.equals(PARENT)) {
                if (folderUrl.equals(SCHEME)) {
                    return;
                }
                name = "";
            }
            // The list leaves the screen before the target gets the path, then the screen
            // repaints.
            screen.goBack();
            target.setPath(folderUrl, name);
            screen.refresh();
        }
    }
}
