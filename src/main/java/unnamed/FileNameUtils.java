package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Names of files to save: validity, free names in a folder and folder addresses.
 */
public final class FileNameUtils {
    private static final String FORBIDDEN = "\\/:*?\"<>|";
    private static final String ROOT = "file:///";

    private FileNameUtils() {
    }

    /**
     * A usable file name: not blank, at most 255 characters, not starting with "." (no name
     * before the extension), and free of control characters and \ / : * ? " < > |.
     */
    public static boolean isValid(String name) {
        if (name == null || name.trim().length() == 0 || name.length() > 255
                || name.startsWith(".")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below the space are control characters, such as tab and newline.
            if (c < ' ' || FORBIDDEN.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The name itself when the folder has no file of that name; otherwise, before the extension,
     * "_" and the stamp when stamp is 0 or more, else the first free "(n)". Folders that are not
     * file: URLs are taken as empty.
     */
    public static String makeUnique(String name, String folder, long stamp) {
        if (name == null || !exists(folder, name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character starts an extension: "a.b.txt" gives the stem "a.b"
        // and ".txt", while a name with no dot keeps all of itself as the stem.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        if (stamp >= 0) {
            return stem + "_" + stamp + extension;
        }
        String candidate = name;
        // The last candidate tried is "(999)". It is returned even when that name also exists.
        for (int n = 1; n < 1000 && exists(folder, candidate); n++) {
            candidate = stem + "(" + n + ")" + extension;
        }
        return candidate;
    }

    private static boolean exists(String folder, String name) {
        if (folder == null || !folder.startsWith("file:")) {
            return false;
        }
        FileConnection file = null;
        try {
            file = (FileConnection) Connector.open(folder + name, Connector.READ);
            return file.exists();
        } catch (Exception e) {
            // Any failure to open or query the file counts as "no such file", so the name is used
            // as it is.
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The folder address of a subfolder: "file:///C:/" and "data/" give "file:///C:/data/";
     * ".." gives the parent, an empty name the folder itself, a file: URL itself.
     */
    public static String resolve(String folder, String name) {
        if (folder == null || folder.length() == 0) {
            folder = ROOT;
        }
        if (!folder.endsWith("/")) {
            folder = folder + "/";
        }
        if (name == null || name.length() == 0) {
            return folder;
        }
        if (name.equals("..") || name.equals("../")) {
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            return slash < ROOT.length() ? ROOT : folder.substring(0, slash + 1);
        }
        String path = name.startsWith("file:") ? name : folder + name;
        return path.endsWith("/") ? path : path + "/";
    }
}
