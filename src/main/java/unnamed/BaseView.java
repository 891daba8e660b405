package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen view painted on the Screen, with a left and a right soft key along the bottom.
 */
public abstract class BaseView implements ActionHandler {
    protected Screen screen;
    /** The area the view paints, shared with the Screen so it follows size changes. */
    protected Rect viewport;
    protected Rect bounds;
    protected MenuItem leftSoftKey;
    protected MenuItem rightSoftKey;
    /** A pointer press that landed on the soft-key bar; its release picks the key under it. */
    private boolean barPressed;

    protected BaseView(Screen screen) {
        this.screen = screen;
        this.viewport = screen.getViewport();
        this.bounds = screen.getBounds();
    }

    protected abstract void paint(Graphics graphics);

    /** Key presses and pointer presses, drags and releases that no soft key took. */
    protected abstract void handleEvent(InputEvent event);

    /** Key releases and repeats. */
    protected abstract void handleAltEvent(InputEvent event);

    /** Called once the Screen has put this view away for good. */
    protected abstract void onDismiss();

    /** Sets leftSoftKey and rightSoftKey for the view's present state. */
    protected abstract void buildMenuItems();

    protected void paintBottomBar(Graphics graphics) {
        DrawUtils.drawBottomBar(this.viewport, this.leftSoftKey == null ? null : this.leftSoftKey.label,
                this.rightSoftKey == null ? null : this.rightSoftKey.label, graphics);
    }

    /**
     * Soft keys: the left and right soft key codes fire the matching MenuItem, and a pointer
     * released on the bar fires the key of the half it lands in. Returns true when it took the
     * event.
     */
    protected boolean handlePointerEvent(InputEvent event) {
        switch (event.getType()) {
            case InputEvent.KEY_PRESSED:
                // For key events event.x carries the key code.
                if (event.x == Screen.leftSoftKey) {
                    fire(this.leftSoftKey);
                    return true;
                }
                if (event.x == Screen.rightSoftKey) {
                    fire(this.rightSoftKey);
                    return true;
                }
                return false;
            case InputEvent.POINTER_PRESSED:
                // The gesture is claimed at the press. Its drags and its release are then kept
                // from the view, so the view never sees half a gesture.
                this.barPressed = this.isOnBottomBar(event.y);
                return this.barPressed;
            case InputEvent.POINTER_DRAGGED:
                return this.barPressed;
            case InputEvent.POINTER_RELEASED:
                // A release that ends on the bar after a press elsewhere goes to the view.
                if (!this.barPressed) {
                    return false;
                }
                this.barPressed = false;
                // A press on the bar that is released off it fires nothing, but it is still taken.
                if (this.isOnBottomBar(event.y)) {
                    // The bar is split at the middle of the viewport: with x 0 and width 240, x
                    // below 120 is the left key.
                    boolean left = event.x < this.viewport.x + this.viewport.width / 2;
                    fire(left ? this.leftSoftKey : this.rightSoftKey);
                }
                return true;
            default:
                return false;
        }
    }

    private boolean isOnBottomBar(int y) {
        // The bar is the bottom barHeight pixels of the viewport.
        return y >= this.viewport.y + this.viewport.height - DrawUtils.barHeight;
    }

    private static void fire(MenuItem softKey) {
        if (softKey != null) {
            softKey.fire();
        }
    }

    /** Paints the view and its soft-key bar; the Screen calls it from Canvas.paint. */
    void render(Graphics graphics) {
        // The soft keys are rebuilt before every paint and every dispatch, so the labels and
        // actions follow the view's present state.
        this.buildMenuItems();
        this.paint(graphics);
        this.paintBottomBar(graphics);
    }

    /** Hands an event to the soft keys, then to handleEvent or handleAltEvent. */
    void dispatch(InputEvent event) {
        this.buildMenuItems();
        if (this.handlePointerEvent(event)) {
            return;
        }
        int type = event.getType();
        // A key press the soft keys did not take goes to handleEvent with the pointer events.
        if (type == InputEvent.KEY_RELEASED || type == InputEvent.KEY_REPEATED) {
            this.handleAltEvent(event);
        } else {
            this.handleEvent(event);
        }
    }
}
