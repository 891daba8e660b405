package unnamed;

/**
 * An axis-aligned rectangle in screen pixels.
 */
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.set(x, y, width, height);
    }

    public Rect(Rect other) {
        this.set(other.x, other.y, other.width, other.height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Right and bottom edges are outside, so a 10 wide rectangle at x 0 holds x 0 to 9. */
    public final boolean contains(int px, int py) {
        return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
    }

    /** Empty rectangles intersect nothing. */
    public final boolean intersects(Rect other) {
        return other != null && this.width > 0 && this.height > 0 && other.width > 0 && other.height > 0
                && other.x < this.x + this.width && this.x < other.x + other.width
                && other.y < this.y + this.height && this.y < other.y + other.height;
    }
}
