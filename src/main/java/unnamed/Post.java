/*
 * A message holding a sequence number, title, header and body buffers, a growing data array,
 * attachments, visibility and colour, with a checksum computed over its data.
 */
package unnamed;

import java.util.Vector;

public final class Post extends BaseMessage {
    public short sequence;
    public String title;
    public GrowableBuffer header;
    public GrowableBuffer body;
    public byte[] data;
    public Vector attachments;
    public byte visibility;
    public int color;

    public Post() {
        super(null);
        this.header = new GrowableBuffer();
        this.body = new GrowableBuffer();
        this.attachments = new Vector();
        this.visibility = 3;
        this.color = 16777215;
    }

    /**
     * Null or empty input is ignored; the first array is kept as given, and later ones are joined
     * into a new array.
     */
    public final void appendData(byte[] newData) {
        if (newData == null || newData.length == 0)
            return;
        if (this.data == null) {
            this.data = newData;
        } else {
            byte[] combined = new byte[this.data.length + newData.length];
            System.arraycopy(this.data, 0, combined, 0, this.data.length);
            System.arraycopy(newData, 0, combined, this.data.length, newData.length);
            this.data = combined;
        }
    }

    /**
     * Combines the fixed 33, the seed, the inherited version and flags, and data through
     * Codec.compute.
     */
    public final int checksum(short seed) {
        return Codec.compute((short) 33, seed, this.version, this.flags, this.data);
    }
}
