package unnamed;

/**
 * What the focus is on: kind 1 link, 2 image, 4 text field, 5 password field, 6 another control;
 * the box is in view coordinates.
 */
public final class HitInfo {
    public byte kind;
    public String link;
    public String imageUrl;
    public String text;
    public int x;
    public int y;
    public int width;
    public int height;
}
