package unnamed;

/**
 * The pointer position in a page view, in view coordinates.
 */
public final class Cursor {
    /** Pixels moved per scroll step; fast scrolling raises it. */
    public static int scrollStep = 10;
    public int x;
    public int y;
    private final PageContent owner;

    public Cursor(PageContent owner) {
        this.owner = owner;
    }

    /** Puts the pointer at (x, y) and gives the focus to the element there, if any. */
    public final void moveTo(int x, int y) {
        // Stored before focusAt runs, so x and y already hold the new position during that call.
        this.x = x;
        this.y = y;
        this.owner.focusAt(x, y);
    }
}
