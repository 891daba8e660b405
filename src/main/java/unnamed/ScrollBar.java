package unnamed;

/**
 * The scroll mark of a page, which the page moves as the layout changes.
 */
public final class ScrollBar {
    public final Rect bounds = new Rect();

    /** Moves the mark so its top left corner is at x, y. */
    public final void set(int x, int y) {
        // Only the position moves; the width and height of bounds stay as they are.
        this.bounds.x = x;
        this.bounds.y = y;
    }
}
