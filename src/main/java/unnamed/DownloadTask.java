package unnamed;

/**
 * One entry of the download manager: where the file comes from, where it goes and how far it got.
 */
public final class DownloadTask {

    /**
     * RUNNING and WAITING count as active (isActive); the rest wait for the user.
     */
    public static final byte RUNNING = 0;
    public static final byte WAITING = 1;
    public static final byte PAUSED = 2;
    public static final byte DONE = 3;
    public static final byte FAILED = 4;

    public String url;
    public String referer;
    /** folder URL the file is written into, e.g. "file:///root1/photos/" */
    public String rootPath;
    public String fileName;
    public String contentType;
    /** length announced by the server, -1 while unknown */
    public int contentLength = -1;
    public int bytesDone;
    public byte state = WAITING;
    /** true when the written part must be discarded before the next run */
    public boolean restart;
    public String error;

    /** Nothing reads the dialog back. */
    public final void setOwner(SaveDialog dialog) {
    }

    public final String getFileUrl() {
        // A null rootPath leaves just the file name; a missing trailing '/' is added.
        String folder = rootPath == null ? "" : rootPath;
        if (folder.length() > 0 && !folder.endsWith("/")) {
            folder = folder + "/";
        }
        return folder + fileName;
    }

    public final boolean isActive() {
        return state == RUNNING || state == WAITING;
    }

    /** Percent done, or -1 while the length is unknown. */
    public final int getProgress() {
        // Zero or unknown length gives no percentage, except 100 once the download is done.
        if (contentLength <= 0) {
            return state == DONE ? 100 : -1;
        }
        // Done in long because bytesDone * 100 passes the int range above about 21 MB; values over
        // 100 are capped.
        long percent = (long) bytesDone * 100L / contentLength;
        return percent > 100L ? 100 : (int) percent;
    }
}
