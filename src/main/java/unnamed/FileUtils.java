package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * File kinds and names, text fitting, clip helpers, and the input-history store (an RMS record
 * store of [kind byte][UTF text] records, newest last).
 */
public final class FileUtils {
    private static final int IMAGE_TYPE = 0;
    public static final int MUSIC_TYPE = 9;
    public static final int VIDEO_TYPE = 12;
    /** Name of the record store that keeps typed addresses and searches. */
    public static String historyStore = "inputhistory";
    /** 1 while a menu opened from a key shortcut takes the number keys. */
    public static int keyMode;

    private static final int HISTORY_PER_KIND = 20;
    /**
     * Same length and order as TYPE_EXTENSIONS: index i of one names the kind of index i of the
     * other. The codes 8, 10 and 11 are never returned.
     */
    private static final int[] TYPE_CODES = { IMAGE_TYPE, 1, 2, 3, 4, 5, 6, 7, MUSIC_TYPE,
            VIDEO_TYPE, 13 };
    private static final String[][] TYPE_EXTENSIONS = {
            { "png", "jpg", "jpeg", "gif", "bmp" }, { "jar" }, { "jad" }, { "sis" }, { "txt" },
            { "sisx" }, { "pdf" }, { "zip", "rar" },
            { "mp3", "aac", "m4a", "amr", "wav", "mid", "midi" }, { "3gp", "mp4" },
            { "thm", "nth" } };
    private static GrowableBuffer[] fileTypes;

    /** Shortcut keys 1..9, 0 and # in order, and the command each one runs (as Fonts maps them). */
    private static final String SHORTCUT_KEYS = "1234567890#";
    private static final int[] SHORTCUT_COMMANDS = { 20, 10, 22, 19, 144, 21, 51, 2, 52, 68, 1 };

    private FileUtils() {
    }

    /** The extensions of each known file kind, in the order of the kind codes. */
    public static GrowableBuffer[] getFileTypes() {
        // The array is filled completely before it is stored, so fileTypes is either null or fully
        // built.
        if (fileTypes == null) {
            GrowableBuffer[] types = new GrowableBuffer[TYPE_EXTENSIONS.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = new GrowableBuffer();
                for (int j = 0; j < TYPE_EXTENSIONS[i].length; j++) {
                    types[i].add(TYPE_EXTENSIONS[i][j]);
                }
            }
            fileTypes = types;
        }
        return fileTypes;
    }

    /**
     * The kind code of a file name by its extension: 0 image, MUSIC_TYPE, VIDEO_TYPE, 1 jar,
     * 2 jad, 3 sis, 4 txt, 5 sisx, 6 pdf, 7 archive, 13 theme; -1 when unknown.
     */
    public static int getFileType(String name) {
        if (name == null) {
            return -1;
        }
        // With no dot, lastIndexOf gives -1, so the whole name is compared as the extension.
        // "Song.MP3" gives "mp3".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        GrowableBuffer[] types = getFileTypes();
        for (int i = 0; i < types.length; i++) {
            // The first kind holding the extension wins.
            for (int j = 0; j < types[i].count(); j++) {
                if (extension.equals(types[i].get(j))) {
                    return TYPE_CODES[i];
                }
            }
        }
        return -1;
    }

    /**
     * The last path segment of an address, without query or fragment and unescaped;
     * "http://a.com/x/b%20c.jpg?s=1" gives "b c.jpg". "" when the address names no file.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int cut = url.indexOf('?');
        if (cut >= 0) {
            end = cut;
        }
        // A '#' counts only when it comes before any '?'.
        cut = url.indexOf('#');
        if (cut >= 0 && cut < end) {
            end = cut;
        }
        String path = url.substring(0, end);
        int scheme = path.indexOf("://");
        int pathStart = scheme < 0 ? 0 : path.indexOf('/', scheme + 3);
        if (pathStart < 0) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        return UrlUtils.unescape(name, true);
    }

    /**
     * The first phone number in the text: a run of at least 3 digits, optionally led by '+',
     * that may hold spaces, dashes, dots or brackets between digits, which are dropped. Null
     * when there is none.
     */
    public static String extractPhoneNumber(String text) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // A '+' starts a number only when a digit follows it directly.
            boolean plus = c == '+' && i + 1 < length && Character.isDigit(text.charAt(i + 1));
            if (!plus && !Character.isDigit(c)) {
                continue;
            }
            StringBuffer number = new StringBuffer();
            if (plus) {
                number.append('+');
                // Steps past the '+' so the scan below begins at its digit.
                i++;
            }
            int digits = 0;
            int last = i;
            // The result is capped at 32 characters, counting the '+'.
            for (int j = i; j < length && number.length() < 32; j++) {
                char d = text.charAt(j);
                if (Character.isDigit(d)) {
                    number.append(d);
                    digits++;
                    last = j;
                } else if (" -.()".indexOf(d) < 0) {
                    break;
                }
            }
            if (digits >= 3) {
                return number.toString();
            }
            // Too few digits: scanning resumes after the last digit of this run, because the
            // loop's i++ moves past it. "ab 12 x" yields nothing here.
            i = last;
        }
        return null;
    }

    /** The text of the key, followed by the shortcut key of the command when it has one. */
    public static String get(String key, int command) {
        String label = Strings.get(key);
        for (int i = 0; i < SHORTCUT_COMMANDS.length; i++) {
            if (SHORTCUT_COMMANDS[i] == command) {
                // SHORTCUT_KEYS and SHORTCUT_COMMANDS are parallel. Command 20 sits at index 0 and
                // gets " (1)".
                return label + " (" + SHORTCUT_KEYS.charAt(i) + ")";
            }
        }
        return label;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2,
            int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static Rect getClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void restoreClip(Rect clip, Graphics g) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /**
     * The text cut to fit width with the ellipsis appended when it was cut; null stays null.
     */
    public static String fit(String text, int width, Font font, String ellipsis) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        // room can be negative. The loop then reaches 0, and only the ellipsis is returned.
        int room = width - font.stringWidth(ellipsis);
        int end = text.length();
        while (end > 0 && font.substringWidth(text, 0, end) > room) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    /**
     * A one-line menu label: the text cut to fit width, keeping at least reserve pixels free for
     * the "..." that ends a cut label.
     */
    public static String wrap(String text, int width, Font font, int reserve) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        // Only the part of reserve beyond the width of "..." narrows the text. With reserve 20 and
        // "..." 12 pixels wide, the text loses 8 pixels. A reserve below the width of "..."
        // changes nothing.
        return fit(text, width - Math.max(0, reserve - font.stringWidth("...")), font, "...");
    }

    /**
     * Breaks text into lines of at most width pixels, at spaces where possible and at '\n';
     * maxLines below 0 means no limit. Each line is a char[].
     */
    public static Vector wrapText(String text, Font font, int width, int maxLines) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int length = text.length();
        int start = 0;
        // Once maxLines lines are made, the rest of the text is dropped.
        while (start < length && (maxLines < 0 || lines.size() < maxLines)) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n') {
                // The end > start check keeps at least one character per line. A single character
                // wider than width still advances the loop instead of looping forever.
                if (font.substringWidth(text, start, end - start + 1) > width && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end;
            // The '\n' ends the line and is not part of it. Two '\n' in a row give an empty line.
            if (end < length && text.charAt(end) == '\n') {
                next = end + 1;
            } else if (end < length && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            char[] line = new char[end - start];
            text.getChars(start, end, line, 0);
            lines.addElement(line);
            start = next;
        }
        return lines;
    }

    public static DataInputStream openStream(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** An image from a file: URL, or from the resources for any other path. */
    public static Image loadImage(String path) throws IOException {
        FileConnection file = null;
        InputStream in = null;
        try {
            if (path.startsWith("file:")) {
                file = (FileConnection) Connector.open(path, Connector.READ);
                in = file.openInputStream();
            } else {
                in = FileUtils.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
            }
            if (in == null) {
                throw new IOException("no image " + path);
            }
            return Image.createImage(in);
        } finally {
            if (in != null) {
                in.close();
            }
            if (file != null) {
                file.close();
            }
        }
    }

    /**
     * The folder downloads are saved to at first: the first file system root as a file: URL
     * ending in '/', or "file:///C:/" when no root is listed.
     */
    public static String getDefaultDirectory() {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                return "file:///" + (root.endsWith("/") ? root : root + "/");
            }
        } catch (Throwable e) {
        }
        return "file:///C:/";
    }

    /**
     * Appends the text as the newest entry of its kind in the store, dropping an older equal
     * entry and the oldest entries beyond 20 of that kind.
     */
    public static synchronized void addRecord(String storeName, byte kind, String text) {
        if (isEmpty(text)) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            int[] ids = recordIds(store);
            int kept = 0;
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = openStream(store.getRecord(ids[i]));
                // Records of other kinds are set to -1, so they are neither counted nor trimmed.
                if (in.readByte() != kind) {
                    ids[i] = -1;
                } else if (text.equals(in.readUTF())) {
                    store.deleteRecord(ids[i]);
                    ids[i] = -1;
                } else {
                    kept++;
                }
            }
            // ids are oldest first, so the oldest of this kind go first. Trimming stops at 19
            // kept, leaving room for the new entry to make 20.
            for (int i = 0; i < ids.length && kept >= HISTORY_PER_KIND; i++) {
                if (ids[i] >= 0) {
                    store.deleteRecord(ids[i]);
                    kept--;
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(kind);
            out.writeUTF(text);
            byte[] record = bytes.toByteArray();
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    /** Deletes every entry of the input-history store that holds this text. */
    public static synchronized void removeRecord(String text) {
        RecordStore store = null;
        try {
            // false: a missing store is not created. Opening throws, and nothing is removed.
            store = RecordStore.openRecordStore(historyStore, false);
            int[] ids = recordIds(store);
            for (int i = 0; i < ids.length; i++) {
                DataInputStream in = openStream(store.getRecord(ids[i]));
                // The kind byte is skipped, so a matching text is removed under every kind.
                in.readByte();
                if (in.readUTF().equals(text)) {
                    store.deleteRecord(ids[i]);
                }
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    public static synchronized void clearRecords(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /** Record ids in ascending order, which is the order the records were added. */
    private static int[] recordIds(RecordStore store) throws Exception {
        // The enumeration's order is unspecified, so the ids are insertion-sorted as they are
        // read.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        int[] ids = new int[records.numRecords()];
        for (int i = 0; i < ids.length; i++) {
            int id = records.nextRecordId();
            int j = i;
            while (j > 0 && ids[j - 1] > id) {
                ids[j] = ids[j - 1];
                j--;
            }
            ids[j] = id;
        }
        records.destroy();
        return ids;
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
