package unnamed;

/**
 * Receives the folder chosen in a DirectoryBrowser.
 */
public interface FileTarget {

    /**
     * @param basePath   URL of the folder that was being listed, e.g. "file:///root1/"
     * @param folderName the entry picked inside it, e.g. "music/", or "" for basePath itself
     */
    void setPath(String basePath, String folderName);
}
