package unnamed;

/**
 * A panel that takes the folder chosen in a DirectoryBrowser (SaveDialog picks its download folder
 * this way).
 */
public interface InputHandler extends FileTarget {
}
