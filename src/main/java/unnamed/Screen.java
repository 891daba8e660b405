package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that shows the browser's views. It keeps what was shown before: show(x, true)
 * remembers the screen it covers so goBack() returns to it, show(x, false) replaces the current
 * screen. Views (BaseView) are painted on this canvas; forms, lists, text boxes and alerts are
 * shown through the Display. Key and pointer input goes to the current view as InputEvents.
 */
public final class Screen extends Canvas {
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    /** On while a key is held down and repeating, so scrolling can speed up. */
    public static boolean fastScroll;
    private static final int CLEAR_KEY = -8;
    private static final int END_KEY = -11;
    private static Screen instance;

    private final MIDlet midlet;
    private final Display display;
    private final Rect bounds;
    /** The view this canvas paints; it stays set while a form covers the canvas. */
    private BaseView view;
    /** The view or Displayable on show. */
    private Object current;
    /** Views and Displayables covered by show(x, true), the latest last; also the lock for them. */
    private final Vector history = new Vector();
    /** A form opened with showForm, which the next refresh() closes. */
    private Form closingForm;
    private boolean busy;
    private int busyPhase;
    private boolean closed;

    public Screen(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.bounds = new Rect(0, 0, this.getWidth(), this.getHeight());
    }

    public static Screen getInstance() {
        return instance;
    }

    public final MIDlet getMidlet() {
        return this.midlet;
    }

    public final void init() {
        this.setFullScreenMode(true);
        this.bounds.set(0, 0, this.getWidth(), this.getHeight());
    }

    /** The whole canvas. Views share this Rect, so it is changed in place on a size change. */
    public final Rect getBounds() {
        return this.bounds;
    }

    /** The part of the canvas that views paint; in full-screen mode, all of it. */
    public final Rect getViewport() {
        return this.bounds;
    }

    public final void shutdown() {
        this.closed = true;
        this.busy = false;
        synchronized (this.history) {
            this.history.removeAllElements();
        }
    }

    public final void show(BaseView target, boolean keepPrevious) {
        this.open(target, keepPrevious);
    }

    public final void show(Displayable target, boolean keepPrevious) {
        this.open(target, keepPrevious);
    }

    /** Shows a form that ends by returning to the browser: the next refresh() closes it. */
    public final void showForm(Form form, boolean keepPrevious) {
        // The form and closingForm are set under one lock, so refresh() never sees the form on
        // show without closingForm set.
        synchronized (this.history) {
            this.open(form, keepPrevious);
            this.closingForm = form;
        }
    }

    /**
     * The alert covers the current screen, which comes back when the alert times out, is
     * dismissed, or one of its own commands calls goBack().
     */
    public final void showAlert(Alert alert) {
        synchronized (this.history) {
            // An alert that has already closed is dropped first, so it is never pushed into the
            // history.
            this.dropDismissedAlert();
            Object previous = this.current;
            if (previous != null) {
                this.history.addElement(previous);
            }
            this.current = alert;
            // The alert needs a Displayable to return to; when a view is showing, that is this
            // canvas.
            this.display.setCurrent(alert, previous instanceof Displayable ? (Displayable) previous : this);
        }
    }

    /** Returns to the screen that the current one covered; a lone form returns to the canvas. */
    public final void goBack() {
        synchronized (this.history) {
            this.dropDismissedAlert();
            Object previous = this.current;
            // With an empty history, a Displayable returns to the canvas view. A view on its own
            // stays where it is.
            if (!this.history.isEmpty()) {
                Object target = this.history.lastElement();
                this.history.removeElementAt(this.history.size() - 1);
                this.display(target);
            } else if (!(previous instanceof BaseView) && this.view != null) {
                this.display(this.view);
            } else {
                return;
            }
            if (previous == this.closingForm) {
                this.closingForm = null;
            }
            // The screen just left is dismissed only if it is no longer in the history.
            this.dismissIfGone(previous);
        }
    }

    /**
     * Repaints the browser. A form opened with showForm and views shown over another view (the
     * network check) are closed first; other forms stay until goBack().
     */
    public final void refresh() {
        synchronized (this.history) {
            this.dropDismissedAlert();
            // Only a form that is on top is closed; a form covered by another screen stays.
            if (this.closingForm != null && this.current == this.closingForm) {
                this.goBack();
            }
            // Views stacked over views are popped until the top view no longer covers another
            // view.
            while (this.current instanceof BaseView && !this.history.isEmpty()
                    && this.history.lastElement() instanceof BaseView) {
                this.goBack();
            }
        }
        this.repaint();
    }

    /** The view or Displayable on show (this canvas before anything was shown). */
    public final Object currentDisplayable() {
        Object shown = this.current;
        return shown != null ? shown : this;
    }

    public final void flushDisplay() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void invalidate(int x, int y, int width, int height) {
        this.repaint(x, y, width, height);
    }

    /** A Menu calls this as it closes; the page drops closed menus when it next paints. */
    public final void clearMenu() {
        this.repaint();
    }

    /** Starts or steps the busy mark, a short bar running along the top of the soft-key bar. */
    public final void showBusy() {
        this.busy = true;
        this.busyPhase++;
    }

    public final void hideBusy() {
        if (this.busy) {
            this.busy = false;
            this.repaint(0, this.bounds.height - DrawUtils.barHeight, this.bounds.width, DrawUtils.barHeight);
        }
    }

    public final boolean isSoftKey(int keyCode) {
        return keyCode == leftSoftKey || keyCode == rightSoftKey;
    }

    public final boolean isBackKey(int keyCode) {
        return keyCode == CLEAR_KEY;
    }

    public final boolean isCloseKey(int keyCode) {
        return keyCode == END_KEY;
    }

    public static boolean isKeypadKey(int keyCode) {
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND;
    }

    /** 0 for a key code the device does not know, where the platform would throw. */
    public int getGameAction(int keyCode) {
        try {
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private void open(Object target, boolean keepPrevious) {
        synchronized (this.history) {
            this.dropDismissedAlert();
            Object previous = this.current;
            // Showing the current screen again leaves the history as it is. Otherwise, without
            // keepPrevious, the target and everything after it are cut from the history: with [A,
            // B, C], opening B leaves [A].
            if (previous != target) {
                if (keepPrevious && previous != null) {
                    this.history.addElement(previous);
                } else {
                    int at = this.history.indexOf(target);
                    if (at >= 0) {
                        this.history.setSize(at);
                    }
                }
            }
            this.display(target);
            this.dismissIfGone(previous);
        }
    }

    private void display(Object target) {
        this.current = target;
        if (target instanceof BaseView) {
            this.view = (BaseView) target;
            this.display.setCurrent(this);
            this.repaint();
        } else {
            this.display.setCurrent((Displayable) target);
        }
    }

    private void dismissIfGone(Object old) {
        if (old instanceof BaseView && old != this.current && !this.history.contains(old)) {
            ((BaseView) old).onDismiss();
        }
    }

    /** An alert closed by its timeout or default command leaves the display on its own. */
    private void dropDismissedAlert() {
        // The display has already switched back by itself, so only current and the history are
        // brought in line.
        if (this.current instanceof Alert && !((Alert) this.current).isShown() && !this.history.isEmpty()) {
            this.current = this.history.lastElement();
            this.history.removeElementAt(this.history.size() - 1);
        }
    }

    protected final void sizeChanged(int width, int height) {
        // Changed in place because views hold this Rect.
        this.bounds.set(0, 0, width, height);
        if (this.view instanceof TabbedPage) {
            ((TabbedPage) this.view).updateLayout();
        }
        this.repaint();
    }

    protected final void paint(Graphics graphics) {
        BaseView target = this.view;
        // Paints black after shutdown() or before any view was shown.
        if (this.closed || target == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            return;
        }
        try {
            target.render(graphics);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        int barTop = this.bounds.height - DrawUtils.barHeight;
        DrawUtils.paintToast(graphics, this.bounds.width, barTop);
        if (this.busy) {
            // Each step moves the 24-pixel mark 6 pixels, starting fully off the left edge. With a
            // width of 240, phase 10 gives x = 36, and phase 44 wraps back to -24.
            int x = this.busyPhase * 6 % (this.bounds.width + 24) - 24;
            graphics.setColor(Fonts.colors[13]);
            graphics.fillRect(x, barTop, 24, 2);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Only keyRepeated sets fastScroll; a press or a release clears it.
        fastScroll = false;
        this.deliver(InputEvent.KEY_PRESSED, keyCode, this.getGameAction(keyCode));
    }

    protected final void keyRepeated(int keyCode) {
        fastScroll = true;
        this.deliver(InputEvent.KEY_REPEATED, keyCode, this.getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        fastScroll = false;
        this.deliver(InputEvent.KEY_RELEASED, keyCode, this.getGameAction(keyCode));
    }

    protected final void pointerPressed(int x, int y) {
        this.deliver(InputEvent.POINTER_PRESSED, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        this.deliver(InputEvent.POINTER_DRAGGED, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.deliver(InputEvent.POINTER_RELEASED, x, y);
    }

    private void deliver(int type, int x, int y) {
        synchronized (this.history) {
            this.dropDismissedAlert();
        }
        BaseView target = this.view;
        // Input is dropped while a Displayable or an alert covers the canvas.
        if (this.closed || target == null || this.current != target) {
            return;
        }
        try {
            target.dispatch(new InputEvent(type, x, y));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        this.repaint();
    }
}
