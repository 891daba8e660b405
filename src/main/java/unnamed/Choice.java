package unnamed;

/**
 * One option of a select list: text is the value sent, label the text shown.
 */
public final class Choice {
    public String text;
    public String label;
    public boolean selected;

    public Choice(String text, String label, boolean selected) {
        this.label = label;
        // An option without a value submits its shown label.
        this.text = text == null ? label : text;
        this.selected = selected;
    }
}
