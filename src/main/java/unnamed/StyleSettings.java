package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** How pages are shown: text size, images and backgrounds; modified marks unsaved changes. */
public final class StyleSettings {
    public int fontSize;
    public boolean showImages = true;
    public boolean showBackground = true;
    private boolean modified;

    public final void setFontSize(int size) {
        if (size != this.fontSize) {
            this.fontSize = size;
            this.modified = true;
        }
    }

    final void setShowImages(boolean show) {
        if (show != this.showImages) {
            this.showImages = show;
            this.modified = true;
        }
    }

    final void setShowBackground(boolean show) {
        if (show != this.showBackground) {
            this.showBackground = show;
            this.modified = true;
        }
    }

    public final void setModified(boolean modified) {
        this.modified = modified;
    }

    public final boolean isModified() {
        return this.modified;
    }

    final void write(DataOutputStream out) throws IOException {
        out.writeInt(this.fontSize);
        out.writeBoolean(this.showImages);
        out.writeBoolean(this.showBackground);
    }

    final void read(DataInputStream in) throws IOException {
        this.fontSize = in.readInt();
        this.showImages = in.readBoolean();
        this.showBackground = in.readBoolean();
    }
}
