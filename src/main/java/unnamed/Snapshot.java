package unnamed;

import java.util.Hashtable;

/**
 * A parsed document: its element model, address, title and the named fields its WML templates
 * refer to.
 */
public final class Snapshot {
    public Post post;
    /** The address the document was loaded from. */
    public String key;
    /** The address shown to the user, when it differs from key. */
    public String altKey;
    public String caption;
    public String encoding;
    public byte fontType;
    public String location;
    /** Named input fields and select lists, for WML $(name) templates. */
    public Hashtable fields;
    public boolean wml;

    public Snapshot(String location) {
        this.location = location;
        // key starts equal to location; altKey stays null until a shown address differs.
        this.key = location;
        // -1 until a font type is set for this document.
        this.fontType = -1;
        this.post = new Post();
        this.fields = new Hashtable();
    }
}
