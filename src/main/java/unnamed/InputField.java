/*
 * Holds one form control's name, value, check mark and length cap, and derives a coarse state from
 * the kind given at construction. setValue trims to the cap, and getDisplayText builds what the
 * control shows, masking passwords.
 */
package unnamed;

/**
 * A form input: text, password, checkbox, radio, button or hidden field.
 */
public final class InputField extends BaseMessage {
    public static final byte STATE_TEXT = 0;
    public static final byte STATE_PASSWORD = 1;
    public static final byte STATE_OTHER = 2;

    public String name;
    /** 0 plain text, 1 password, 2 any other control. */
    public byte state;
    public String value;
    public boolean checked;
    public int maxLength;

    public InputField(Form form, byte kind, String name, String value) {
        super(form);
        this.kind = kind;
        this.name = name;
        this.value = value;
        // Default cap; the parser replaces it from a maxlength attribute or with 5000 for a
        // textarea. The constructor assigns value directly, so only setValue applies the cap.
        this.maxLength = 256;
        if (kind == KIND_INPUT)
            this.state = STATE_TEXT;
        else if (kind == KIND_PASSWORD)
            this.state = STATE_PASSWORD;
        else
            this.state = STATE_OTHER;
    }

    public final void setValue(String value) {
        // With the default cap of 256, a 300-character value keeps its first 256 characters; null
        // is stored unchanged.
        if (value != null && value.length() > this.maxLength)
            value = value.substring(0, this.maxLength);
        this.value = value;
    }

    /** The text shown inside the control: stars for a password. */
    public final String getDisplayText() {
        // Buttons return the raw value, which may be null; every other kind maps null to "".
        if (this.kind == KIND_BUTTON)
            return this.value;
        String text = this.value == null ? "" : this.value;
        if (this.kind == KIND_PASSWORD) {
            // One star per character, so "abc" shows as "***" and the length stays visible.
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++)
                stars.append('*');
            return stars.toString();
        }
        return text;
    }
}
