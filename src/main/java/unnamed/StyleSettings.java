/*
 * Holds the page text size and whether images and backgrounds are shown, and moves them to and
 * from a data stream as an int followed by two booleans.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** How pages are shown: text size, images and backgrounds. */
public final class StyleSettings {
    private int fontSize;
    private boolean showImages = true;
    private boolean showBackground = true;

    public final void setFontSize(int size) {
        this.fontSize = size;
    }

    final void setShowImages(boolean show) {
        this.showImages = show;
    }

    final void setShowBackground(boolean show) {
        this.showBackground = show;
    }

    /** Nothing reads whether the style changed since it was stored. */
    public final void setModified(boolean modified) {
    }

    final void write(DataOutputStream out) throws IOException {
        out.writeInt(this.fontSize);
        out.writeBoolean(this.showImages);
        out.writeBoolean(this.showBackground);
    }

    /**
     * Fields are read in the order write wrote them; a stream cut short throws partway and leaves
     * the fields read so far already replaced.
     */
    final void read(DataInputStream in) throws IOException {
        this.fontSize = in.readInt();
        this.showImages = in.readBoolean();
        this.showBackground = in.readBoolean();
    }
}
