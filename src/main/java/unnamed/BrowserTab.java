package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A browser tab: its title, its page and the load progress shown in the soft-key bar.
 */
public class BrowserTab implements ActionHandler {
    public PageContent content;
    /** Load progress in percent; below 0 while no load is running. */
    public int pendingLoad;
    protected BrowserController controller;
    protected BrowserPage owner;
    private String title;

    public BrowserTab(String title, BrowserController controller) {
        this.title = title;
        this.controller = controller;
        this.pendingLoad = -1;
        this.content = new PageContent(this);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOwner(BrowserPage owner) {
        this.owner = owner;
    }

    public final BrowserPage getOwner() {
        return this.owner;
    }

    /** The page area of the screen, in screen coordinates. */
    final Rect getViewBounds() {
        return this.owner.contentRect;
    }

    public void paint(Graphics g) {
        Rect view = getViewBounds();
        Rect clip = FileUtils.getClip(g);
        // The graphics origin is at the page's corner here, so the page is clipped to its own
        // width and height.
        g.clipRect(0, 0, view.width, view.height);
        this.content.paint(g, view.width, view.height);
        // The earlier clip is restored so the picker can paint outside the page area.
        FileUtils.restoreClip(clip, g);
        CharPicker picker = this.content.mode == PageContent.MODE_EDIT ? this.content.picker : null;
        if (picker != null) {
            // The picker paints in screen coordinates. The translation is undone for it and put
            // back afterwards.
            int tx = g.getTranslateX(), ty = g.getTranslateY();
            g.translate(-tx, -ty);
            picker.paint(g);
            g.translate(tx, ty);
        }
    }

    /** Hides the page focus while the tab bar or another mode has the keys. */
    public void suspend() {
        this.content.setFocusShown(false);
    }

    public void resume() {
        this.content.setFocusShown(true);
    }

    /** Draws the load progress bar into the given part of the soft-key bar. */
    public void drawSoftKey(int x, int y, int width, int height, Graphics g) {
        if (this.pendingLoad < 0)
            return;
        // The bar is at least 4 px tall and centred. Height 24 gives a bar 8 px tall at y + 8.
        // Width 108 at 50% fills 98 * 50 / 100 = 49 px; values over 100 are clamped.
        int barHeight = Math.max(4, height / 3);
        int barY = y + (height - barHeight) / 2;
        int barWidth = width - 8;
        g.setColor(0x404040);
        g.fillRect(x, barY, barWidth, barHeight);
        g.setColor(0x3cb371);
        g.fillRect(x + 1, barY + 1, (barWidth - 2) * Math.min(this.pendingLoad, 100) / 100, barHeight - 2);
        g.setColor(0xffffff);
        g.drawRect(x, barY, barWidth - 1, barHeight - 1);
    }

    public boolean handleEvent(InputEvent event) {
        int type = event.getType();
        if (type == InputEvent.KEY_PRESSED)
            return !this.owner.tabBarFocused && this.content.handleKey(event.x, event.y);
        // This relies on the pointer event types running from POINTER_PRESSED to POINTER_RELEASED.
        // Any other event is not taken.
        if (type < InputEvent.POINTER_PRESSED || type > InputEvent.POINTER_RELEASED)
            return false;
        if (this.content.mode != PageContent.MODE_EDIT) {
            Rect view = getViewBounds();
            // Pointer positions are made relative to the page area.
            return this.content.handlePointer(type, event.x - view.x, event.y - view.y);
        }
        // In edit mode every pointer event is taken, even when there is no picker.
        if (this.content.picker != null)
            this.content.picker.handlePointer(event);
        return true;
    }

    /** A command reached through a key shortcut. */
    public void handleEvent(int command) {
        this.content.handleCommand(command);
    }

    /**
     * The index is ignored.
     */
    public void handleCommand(int command, int index) {
        this.content.handleCommand(command);
    }

    /** Repaints the screen when this tab is the one shown. */
    final void repaint() {
        // The repaint happens only when this tab is shown and pendingLoadOk is set.
        if (this.content.pendingLoadOk && this.owner.currentPage() == this)
            Screen.getInstance().repaint();
    }

    final void progressChanged() {
        if (this.owner.currentPage() == this)
            this.owner.updateProgress();
    }

    final void loadStateChanged() {
        if (this.owner.currentPage() == this) {
            this.owner.updateProgress();
            this.owner.refreshMenu();
        }
        // The screen is repainted even when this tab is not the one shown.
        Screen.getInstance().repaint();
    }

    final void softKeysChanged() {
        this.owner.refreshMenu();
    }

    /** Moves the keys up to the tab bar, when the focus leaves the top of the page. */
    final void focusTabBar() {
        if (!this.owner.fullScreen)
            this.owner.setLayoutMode(3);
    }

    final void leaveTabBar() {
        // This only acts when the tab bar has the keys. The mode restored depends on full-screen.
        if (this.owner.tabBarFocused)
            this.owner.setLayoutMode(this.owner.fullScreen ? 1 : 2);
    }
}
