/*
 * Holds a select list's options and its selection. addChoice takes options in document order and
 * tracks the selected one, finish() is called after the last option to give a single list a
 * default and bound its size, and pick() and getDisplayText() then change and show the selection.
 * Record entries act as group titles and are never selected.
 */
package unnamed;

import java.util.Vector;

/**
 * A select list. choices holds Choice options and Record group titles; cursor, anchor and
 * pageStart keep the position of the open list, which shows pageSize rows at a time.
 */
public final class Session extends BaseMessage {
    public String name;
    public Vector choices;
    /**
     * A byte, so finish() cuts the list to 127 entries to keep every index within its range.
     */
    public byte cursor;
    public int anchor;
    public int pageStart;
    public int pageSize;
    public int selectedIndex;
    public boolean multiple;

    public Session(Form form, String name, boolean multiple) {
        super(form);
        this.kind = KIND_SELECT;
        this.name = name;
        this.multiple = multiple;
        this.choices = new Vector();
        this.selectedIndex = -1;
        this.anchor = -1;
        this.pageSize = 6;
    }

    public final void addChoice(Choice choice) {
        this.choices.addElement(choice);
        // In a multiple list, selectedIndex keeps the first selected option; in a single list, the
        // last selected option added wins.
        if (choice.selected && (!this.multiple || this.selectedIndex < 0))
            this.selectedIndex = this.choices.size() - 1;
    }

    /** Gives a single list with nothing selected its first option, as a browser shows it. */
    public final void finish() {
        if (this.selectedIndex < 0 && !this.multiple) {
            for (int i = 0; i < this.choices.size(); i++) {
                // Record group titles are skipped, so the default is the first real option.
                if (this.choices.elementAt(i) instanceof Choice) {
                    this.selectedIndex = i;
                    ((Choice) this.choices.elementAt(i)).selected = true;
                    break;
                }
            }
        }
        // Runs after the default is chosen. Example: with 200 entries and entry 150 selected, the
        // list is cut to 127 and selectedIndex becomes -1.
        if (this.choices.size() > 127) {
            this.choices.setSize(127);
            if (this.selectedIndex >= 127)
                this.selectedIndex = -1;
        }
    }

    /** Selects the option at index; a multiple list toggles it instead. */
    public final void pick(int index) {
        if (index < 0 || index >= this.choices.size() || !(this.choices.elementAt(index) instanceof Choice))
            return;
        Choice choice = (Choice) this.choices.elementAt(index);
        if (this.multiple) {
            choice.selected = !choice.selected;
            this.selectedIndex = index;
            return;
        }
        // A single list clears every other option's flag, so only index stays selected.
        for (int i = 0; i < this.choices.size(); i++) {
            Object entry = this.choices.elementAt(i);
            if (entry instanceof Choice)
                ((Choice) entry).selected = i == index;
        }
        this.selectedIndex = index;
    }

    public final String getDisplayText() {
        // Joins the selected labels, for example "Red, Blue", and gives "" when none are selected.
        if (this.multiple) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.choices.size(); i++) {
                Object entry = this.choices.elementAt(i);
                if (entry instanceof Choice && ((Choice) entry).selected) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(((Choice) entry).label);
                }
            }
            return sb.toString();
        }
        if (this.selectedIndex >= 0)
            return ((Choice) this.choices.elementAt(this.selectedIndex)).label;
        return "";
    }
}
