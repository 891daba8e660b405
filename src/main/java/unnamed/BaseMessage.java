package unnamed;

import java.util.Hashtable;

/**
 * One element of a parsed page: a text run, link, image, form control, line break or anchor. The
 * layout fills its box; a wrapped text run keeps one child per line fragment.
 */
public class BaseMessage {
    /**
     * These ids are the keys of the attribute table. They are stored boxed as Short.
     */
    public static final short ATTR_TYPE = 12;
    public static final short ATTR_NAME = 110;
    public static final short ATTR_TITLE = 114;
    public static final short ATTR_PARAM = 127;
    public static final short ATTR_HREF = 148;
    public static final short ATTR_SRC = 150;
    public static final short ATTR_TEXT = 155;
    public static final short ATTR_VALUE = 160;
    public static final short ATTR_SIZE = 170;
    public static final short ATTR_WIDTH = 171;
    public static final short ATTR_HEIGHT = 172;
    public static final short ATTR_DEFAULT = 216;

    public static final byte KIND_TEXT = 0;
    public static final byte KIND_LINK = 1;
    public static final byte KIND_IMAGE = 2;
    public static final byte KIND_BREAK = 3;
    public static final byte KIND_INPUT = 4;
    public static final byte KIND_PASSWORD = 5;
    public static final byte KIND_SELECT = 6;
    public static final byte KIND_CHECKBOX = 7;
    public static final byte KIND_RADIO = 8;
    public static final byte KIND_BUTTON = 9;
    public static final byte KIND_RULE = 10;
    public static final byte KIND_HIDDEN = 11;
    public static final byte KIND_ANCHOR = 36;

    /** Type value of a WML postfield, as TextEditor.buildQuery reads it. */
    public static final int TYPE_POSTFIELD = 99;

    public byte kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public BaseMessage[] children;
    public int contentWidth;
    public int contentHeight;
    public byte privacy;
    public byte version;
    public byte flags;
    /** The form or WML go action this element submits or belongs to. */
    public Form form;
    private Hashtable attrs;

    public BaseMessage(Form form) {
        this.form = form;
    }

    /**
     * A null value removes the attribute. The table is only created on the first real value, so
     * elements without attributes hold no table.
     */
    public final void setAttr(short id, Object value) {
        if (value == null) {
            if (this.attrs != null)
                this.attrs.remove(new Short(id));
            return;
        }
        if (this.attrs == null)
            this.attrs = new Hashtable(4);
        this.attrs.put(new Short(id), value);
    }

    public final String getAttr(short id) {
        if (this.attrs == null)
            return null;
        Object value = this.attrs.get(new Short(id));
        // Any stored value is returned through its toString, not only strings.
        return value == null ? null : value.toString();
    }

    /** Returns -1 when the attribute is missing. */
    public final int getIntAttr(short id) {
        Object value = this.attrs == null ? null : this.attrs.get(new Short(id));
        // Only Integer values count here. A value stored under the id as text also gives -1.
        return value instanceof Integer ? ((Integer) value).intValue() : -1;
    }

    public final Rect getBounds() {
        return new Rect(this.x, this.y, this.width, this.height);
    }

    /** Text runs and links carry copyable text. */
    public final boolean isSelectable() {
        return (this.kind == KIND_TEXT || this.kind == KIND_LINK) && getAttr(ATTR_TEXT) != null;
    }

    /** True for elements that take the focus: links, linked images and visible form controls. */
    public final boolean isVisible() {
        switch (this.kind) {
            case KIND_LINK:
            case KIND_INPUT:
            case KIND_PASSWORD:
            case KIND_SELECT:
            case KIND_CHECKBOX:
            case KIND_RADIO:
            case KIND_BUTTON:
                return true;
            case KIND_IMAGE:
                // An image only takes the focus when it is linked or when it belongs to a WML
                // form.
                return getAttr(ATTR_HREF) != null || this.form != null && this.form.wml;
            default:
                return false;
        }
    }

    public final boolean contains(int px, int py) {
        // A wrapped run is hit only inside its line fragments, so gaps inside its outer box do not
        // count. All boxes are half-open: x through x + width - 1.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                BaseMessage child = this.children[i];
                if (px >= child.x && px < child.x + child.width && py >= child.y && py < child.y + child.height)
                    return true;
            }
            return false;
        }
        return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
    }
}
