package unnamed;

/**
 * A key or pointer event as the Screen hands it to the current view. For keys x is the key code
 * and y its game action; for pointer events they are the screen coordinates.
 */
public final class InputEvent {
    /**
     * Type codes that getType returns. For the key types, x and y hold the key code and game
     * action. For the pointer types, they hold screen coordinates.
     */
    public static final int KEY_PRESSED = 257;
    public static final int KEY_RELEASED = 258;
    public static final int KEY_REPEATED = 259;
    public static final int POINTER_PRESSED = 260;
    public static final int POINTER_DRAGGED = 261;
    public static final int POINTER_RELEASED = 262;

    public int x;
    public int y;
    private int type;

    public InputEvent(int type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * Lets a handler give the same event a different type.
     */
    public final void setType(int type) {
        this.type = type;
    }
}
