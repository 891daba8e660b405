package unnamed;

/**
 * One entry of a Menu or a soft key. Flag bits: 1 opens a submenu, 2 disabled, 4 a separator
 * line below the entry, 8 the entry passes param as the command's index.
 */
public final class MenuItem {
    public static final int SUBMENU = 1;
    public static final int DISABLED = 2;
    /**
     * Flag 4 has no constant; these are the three bits this class reads.
     */
    public static final int HAS_PARAM = 8;

    public String label;
    public int command;
    public ActionHandler handler;
    public int flags;
    /** Numbered entries show their shortcut digit in front of the label. */
    public boolean numbered;
    public int param;

    public MenuItem(String label, int command, ActionHandler handler, int flags) {
        // Entries are numbered unless the caller says otherwise.
        this(label, command, handler, flags, true);
    }

    public MenuItem(String label, int command, ActionHandler handler, int flags, boolean numbered) {
        this.label = label;
        this.command = command;
        this.handler = handler;
        this.flags = flags;
        this.numbered = numbered;
    }

    public final boolean hasSubmenu() {
        return (this.flags & SUBMENU) != 0;
    }

    public final boolean isDisabled() {
        return (this.flags & DISABLED) != 0;
    }

    public final boolean hasParam() {
        return (this.flags & HAS_PARAM) != 0;
    }

    /** Runs the command through the handler, unless the entry is disabled or has no handler. */
    final void fire() {
        if (this.handler != null && !this.isDisabled()) {
            // Without HAS_PARAM the handler gets -1 instead of param.
            this.handler.handleCommand(this.command, this.hasParam() ? this.param : -1);
        }
    }
}
