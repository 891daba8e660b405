package unnamed;

/**
 * Where downloaded files are found on the phone.
 */
public final class Storage {

    /**
     * The settings key holding the folder the save dialog last chose.
     */
    private static final int DOWNLOAD_FOLDER = 524316;

    private Storage() {
    }

    /**
     * The full file: address of a downloaded file: the folder of the download manager's selected
     * download of that name, otherwise the folder the save dialog last chose (its named folders
     * resolved as the dialog does), otherwise the phone's folder for the content type, otherwise
     * the default directory.
     */
    public static String buildPath(String fileName, String contentType) {
        // Null and addresses already in file: form come back unchanged.
        if (fileName == null || fileName.startsWith("file://")) {
            return fileName;
        }
        FileChecker manager = FileChecker.getManager();
        DownloadTask task = manager == null ? null : manager.currentTask();
        // Only the manager's current task can match, and only by exact file name.
        if (task != null && fileName.equals(task.fileName)) {
            return task.getFileUrl();
        }
        String folder = savedFolder();
        if (folder == null) {
            folder = folderForType(contentType);
        }
        if (folder == null) {
            folder = FileUtils.getDefaultDirectory();
        }
        return folder.endsWith("/") ? folder + fileName : folder + "/" + fileName;
    }

    private static String savedFolder() {
        char[] stored = Preferences.getInstance().getChars(DOWNLOAD_FOLDER);
        if (stored == null || stored.length == 0) {
            return null;
        }
        String folder = new String(stored);
        if (folder.startsWith("file://")) {
            return folder;
        }
        // The folder is compared with labels in the current language, so a label stored under
        // another language matches none and gives null.
        if (folder.equals(Strings.get("qtj_phone_path"))) {
            return "file:///C:/";
        }
        if (folder.equals(Strings.get("qtj_download_music"))) {
            return property("fileconn.dir.music");
        }
        if (folder.equals(Strings.get("qtj_download_photos"))) {
            return property("fileconn.dir.photos");
        }
        if (folder.equals(Strings.get("qtj_download_videos"))) {
            return property("fileconn.dir.videos");
        }
        if (folder.equals(Strings.get("qtj_download_tones"))) {
            return property("fileconn.dir.tones");
        }
        return null;
    }

    private static String folderForType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String type = contentType.toLowerCase();
        if (type.startsWith("image/")) {
            return property("fileconn.dir.photos");
        }
        if (type.startsWith("audio/")) {
            return property("fileconn.dir.music");
        }
        if (type.startsWith("video/")) {
            return property("fileconn.dir.videos");
        }
        return null;
    }

    private static String property(String name) {
        String value = System.getProperty(name);
        // A missing or blank property counts as unset, so the caller's next fallback applies.
        return value == null || value.trim().length() == 0 ? null : value;
    }
}
