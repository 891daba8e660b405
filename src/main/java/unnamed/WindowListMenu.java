/*
 * Keeps a scrolling window of tab titles inside a box centred above the bottom bar, and tracks the
 * selected tab index and the first row shown. The constructor and setVisible(true) run layout. It
 * sizes the box from the screen, the menu font and the tab count, then scrolls so the selected row
 * is in view. paint draws from that state, and handleEvent changes it from key and pointer events,
 * handing choices and dismissals to the page as commands. Each call to setVisible rebuilds the
 * page's menu items and refreshes the shared screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The window list: a panel over the page listing the titles of the open tabs. Up and down move
 * the selection, fire or a tap chooses it (command 106), a tap outside closes the list (107).
 */
public final class WindowListMenu {
    /**
     * Panel rectangle in screen coordinates, replaced on each layout. It is used both for painting
     * and for the hit tests in rowAt and on pointer release.
     */
    public Rect bounds;
    public boolean visible;
    private final Screen screen;
    private final BrowserPage page;
    /**
     * Zero-based index of the highlighted tab.
     */
    private int selected;
    /**
     * Tab index drawn in the top row; showSelected keeps firstRow <= selected < firstRow +
     * visibleRows.
     */
    private int firstRow;
    private int rowHeight;
    /**
     * At least 1, and never more than the tab count except when there are no tabs.
     */
    private int visibleRows;
    /**
     * Set only by a pointer press that lands on a row. Drags and the release change the selection
     * only while it is set.
     */
    private boolean pressed;

    public WindowListMenu(Screen screen, BrowserPage page) {
        this.screen = screen;
        this.page = page;
        // A negative current tab index, such as -1, becomes 0.
        this.selected = Math.max(0, page.currentTabIndex());
        this.layout();
    }

    private void layout() {
        Rect area = this.screen.getBounds();
        this.rowHeight = Fonts.getMenuFont().getHeight() + 6;
        // Vertical room for rows. For example, area height 320, barHeight 30 and topMargin 24
        // leave 250; with 20-pixel rows that fits 12 rows, which is then capped by the tab count.
        int room = area.height - DrawUtils.barHeight - DrawUtils.topMargin - 16;
        this.visibleRows = Math.max(1, Math.min(this.page.tabCount(), room / this.rowHeight));
        int height = DrawUtils.topMargin + this.visibleRows * this.rowHeight + 4;
        // Centres the panel in the area above the bottom bar, but never less than 4 pixels below
        // the area top.
        int top = Math.max(4, (area.height - DrawUtils.barHeight - height) / 2);
        this.bounds = new Rect(area.x + 8, area.y + top, area.width - 16, height);
        // A new visibleRows can leave the selection outside the window, so it is scrolled again.
        this.showSelected();
    }

    private void showSelected() {
        // Scrolls up so the selection becomes the top row, or down so it becomes the bottom row.
        // For example, visibleRows 5, firstRow 0 and selected 7 give firstRow 3, showing tabs 3 to
        // 7.
        if (this.selected < this.firstRow) {
            this.firstRow = this.selected;
        } else if (this.selected >= this.firstRow + this.visibleRows) {
            this.firstRow = this.selected - this.visibleRows + 1;
        }
    }

    public final int getSelected() {
        return this.selected;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            // Recomputes the box from the current tab count and screen size each time the list is
            // shown.
            this.layout();
        }
        this.page.buildMenuItems();
        this.screen.refresh();
    }

    public final void close() {
        this.setVisible(false);
    }

    public final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        Font font = Fonts.getMenuFont();
        Rect box = this.bounds;
        graphics.setColor(Fonts.colors[58]);
        graphics.fillRect(box.x, box.y, box.width, box.height);
        graphics.setFont(font);
        DrawUtils.drawTitle(Strings.get("qtj_browser_window_list"), box.x, box.y, box.width,
                DrawUtils.titleColor, graphics);
        int count = this.page.tabCount();
        int listTop = box.y + DrawUtils.topMargin + 2;
        int textWidth = box.width - 12;
        // Also stops at the tab count, which matters when there are no tabs but visibleRows is
        // still 1.
        for (int row = 0; row < this.visibleRows && this.firstRow + row < count; row++) {
            int index = this.firstRow + row;
            int y = listTop + row * this.rowHeight;
            if (index == this.selected) {
                DrawUtils.fillRect(box.x + 2, y, box.width - 4, this.rowHeight, Fonts.colors[49],
                        Fonts.colors[50], 1, false, graphics);
                graphics.setColor(Fonts.colors[61]);
            } else {
                graphics.setColor(Fonts.colors[59]);
            }
            // Rows are numbered from 1. A missing tab passes a null title to FileUtils.fit, and if
            // fit returns null only the number is drawn.
            String number = (index + 1) + ". ";
            BrowserTab tab = this.page.getTab(index);
            String title = FileUtils.fit(tab == null ? null : tab.getTitle(),
                    textWidth - font.stringWidth(number), font, Config.getTitleFallback());
            graphics.drawString(title == null ? number : number + title, box.x + 5,
                    y + (this.rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        // The scroll bar gets its offset and total in pixels. For example, firstRow 3 of 20 tabs
        // with 20-pixel rows is offset 60 of 400.
        if (count > this.visibleRows) {
            DrawUtils.drawScrollBar(this.firstRow * this.rowHeight, count * this.rowHeight,
                    box.x + box.width - 2, listTop, this.visibleRows * this.rowHeight, graphics);
        }
        graphics.setColor(Fonts.colors[48]);
        DrawUtils.drawOutline(box.x, box.y, box.width, box.height, graphics);
    }

    private int rowAt(int x, int y) {
        if (!this.bounds.contains(x, y)) {
            return -1;
        }
        // Measures from the list top below the title. For example, 45 pixels below it with
        // 20-pixel rows is row 2, which is index firstRow + 2.
        int row = (y - this.bounds.y - DrawUtils.topMargin - 2) / this.rowHeight;
        int index = this.firstRow + row;
        return row >= 0 && row < this.visibleRows && index < this.page.tabCount() ? index : -1;
    }

    /** Keys it does not use are left to the page (false), so the soft keys still work. */
    public final boolean handleEvent(InputEvent event) {
        int count = this.page.tabCount();
        switch (event.getType()) {
            case InputEvent.KEY_PRESSED: {
                // For key events, the game action is carried in event.y.
                int action = event.y;
                if (action == Canvas.FIRE) {
                    this.page.handleCommand(106, -1);
                    return true;
                }
                // Other keys are left to the page, and so are up and down when there are no tabs.
                if (count == 0 || (action != Canvas.UP && action != Canvas.DOWN)) {
                    return false;
                }
                // Wraps around, since UP adds count - 1, one step back modulo count. For example,
                // with count 4, UP from 0 gives 3 and DOWN from 3 gives 0.
                this.selected = (this.selected + (action == Canvas.UP ? count - 1 : 1)) % count;
                this.showSelected();
                this.screen.refresh();
                return true;
            }
            case InputEvent.POINTER_PRESSED:
            case InputEvent.POINTER_DRAGGED: {
                int index = this.rowAt(event.x, event.y);
                // Only the press decides whether the gesture began on a row; drags keep that
                // result.
                if (event.getType() == InputEvent.POINTER_PRESSED) {
                    this.pressed = index >= 0;
                }
                if (this.pressed && index >= 0) {
                    this.selected = index;
                    this.screen.refresh();
                }
                return true;
            }
            case InputEvent.POINTER_RELEASED: {
                int index = this.rowAt(event.x, event.y);
                // A drag has already moved the selection to the row under the pointer, so
                // releasing on any row after a valid press chooses it.
                boolean chosen = this.pressed && index >= 0 && index == this.selected;
                // Cleared before the command is sent, so the next gesture starts fresh.
                this.pressed = false;
                if (chosen) {
                    this.page.handleCommand(106, -1);
                } else if (!this.bounds.contains(event.x, event.y)) {
                    this.page.handleCommand(107, -1);
                }
                return true;
            }
            default:
                return false;
        }
    }
}
