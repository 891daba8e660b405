package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel painted over part of the current view, such as the character picker or the save
 * dialog.
 */
public abstract class BaseWidget {
    protected Screen screen;
    public Rect bounds;

    protected BaseWidget() {
        this.screen = Screen.getInstance();
        this.bounds = new Rect();
    }

    protected abstract void paint(Graphics graphics);

    /** Called as the panel is put away. */
    protected void onHide() {
    }

    /** Puts the panel away; the view under it is painted again. */
    public final void dismiss() {
        // onHide runs before the repaint, so the view under the panel is painted with the panel's
        // changes already in place.
        this.onHide();
        this.screen.repaint();
    }

    public final void refresh() {
        // Only the panel's own area is repainted.
        this.screen.invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }
}
