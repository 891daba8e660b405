package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A view holding a row of tabs, one shown at a time, with a main menu, a popup menu and a message
 * box over it. Input goes to the soft keys first, then to whichever of dialog, menu or popup menu
 * is open, and only then to the page (handleEventKey, handleTouchEvent).
 */
public abstract class TabbedPage extends BaseView {
    /** Commands of the soft keys that open, cancel and choose in the menus. */
    private static final int OPEN_MENU = 87;
    private static final int CLOSE_MENU = 88;
    private static final int CHOOSE_MENU = 89;
    private static final int CHOOSE_POPUP = 90;
    private static final int CLOSE_POPUP = 91;

    /** The BrowserTab objects, tab 0 being the start page. */
    protected Vector tabs;
    /**
     * Index into tabs; insertTab and removeTab keep it pointing at the same tab where they can.
     */
    public int selectedTab;
    /** Layout asked for: 1 full screen, 2 page with tab bar, 3 tab bar focused. */
    public int viewMode;
    /** Layout in force, with the same values as viewMode. */
    protected int layoutMode;
    public boolean fullScreen;
    /** Set when the tabs were restored from the last session. */
    public boolean restored;
    protected boolean showTabs;
    protected boolean tabBarFocused;
    /** Where the current tab's page is painted. */
    protected Rect contentRect;
    public MessageBox dialog;
    protected Menu menu;
    protected Menu popupMenu;
    protected ScrollBar scrollBar;

    protected TabbedPage(Screen screen) {
        super(screen);
        this.tabs = new Vector();
        // The content area starts as the whole view until updateLayout sizes it.
        this.contentRect = new Rect(this.bounds);
    }

    protected abstract void paintPage(Graphics graphics);

    protected abstract void handleEventKey(InputEvent event);

    protected abstract void handleTouchEvent(InputEvent event);

    /** Builds the main menu into menu. */
    public abstract void openMenu();

    public abstract void setLayoutMode(int mode);

    /** Sizes the tab bar and content area for the screen and font. */
    public abstract void updateLayout();

    public final int tabCount() {
        return this.tabs.size();
    }

    public final int currentTabIndex() {
        return this.selectedTab;
    }

    /** Null for an index without a tab. */
    public final BrowserTab getTab(int index) {
        if (index < 0 || index >= this.tabs.size()) {
            return null;
        }
        return (BrowserTab) this.tabs.elementAt(index);
    }

    public final BrowserTab currentPage() {
        return this.getTab(this.selectedTab);
    }

    /** Shows the tab at index; the one shown before is suspended. */
    public boolean activateTab(int index) {
        BrowserTab tab = this.getTab(index);
        if (tab == null) {
            return false;
        }
        BrowserTab previous = this.currentPage();
        this.selectedTab = index;
        // Activating the tab already shown does not suspend it.
        if (previous != null && previous != tab) {
            previous.suspend();
        }
        // While the tab bar has focus the new tab is not resumed.
        if (!this.tabBarFocused) {
            tab.resume();
        }
        this.refreshMenu();
        return true;
    }

    /** Puts the tab at index (clamped to the list), keeping the current tab selected. */
    public final synchronized void insertTab(BrowserTab tab, int index) {
        // A tab already in the list is not added a second time.
        if (this.tabs.contains(tab)) {
            return;
        }
        index = Math.max(0, Math.min(index, this.tabs.size()));
        // Inserting at or before the selection shifts the selected tab right, so selectedTab
        // follows it: with tabs A and B and 1 selected, inserting at 0 makes it 2. On an empty
        // list it stays as it is.
        if (index <= this.selectedTab && !this.tabs.isEmpty()) {
            this.selectedTab++;
        }
        this.tabs.insertElementAt(tab, index);
        // Only a BrowserPage can own tabs; any other subclass fails this cast.
        tab.setOwner((BrowserPage) this);
    }

    /** Takes the tab out of the list; the selection stays on the same tab where it can. */
    public final synchronized void removeTab(int index) {
        if (index < 0 || index >= this.tabs.size()) {
            return;
        }
        this.tabs.removeElementAt(index);
        // Removing a tab before the selection, or the selected last tab, moves the selection back
        // one: with 3 tabs and 2 selected, removing 2 leaves 1. Removing the selected tab
        // elsewhere leaves the index on the tab that followed it.
        if (index < this.selectedTab || this.selectedTab >= this.tabs.size()) {
            this.selectedTab = Math.max(0, this.selectedTab - 1);
        }
    }

    /** Closes a tab other than the start tab and shows the one before it. */
    public final void closeTab(int index) {
        BrowserTab tab = this.getTab(index);
        // Tab 0, the start page, is never closed here.
        if (index <= 0 || tab == null) {
            return;
        }
        tab.suspend();
        this.removeTab(index);
        // Shows the tab left of the closed one, clamped to the list that remains.
        this.activateTab(Math.min(index - 1, this.tabs.size() - 1));
    }

    /** Leaves only the start tab. */
    public final void closeAllTabs() {
        while (this.tabs.size() > 1) {
            // Each tab is suspended before it leaves the list; working from the end keeps the
            // indexes valid.
            this.getTab(this.tabs.size() - 1).suspend();
            this.removeTab(this.tabs.size() - 1);
        }
        this.activateTab(0);
    }

    /** Leaves the start tab and the current tab. */
    public final void closeOtherTabs() {
        BrowserTab keep = this.currentPage();
        // Walks down from the end so removals never shift a tab not yet visited; stopping at 1
        // keeps the start tab.
        for (int i = this.tabs.size() - 1; i > 0; i--) {
            BrowserTab tab = this.getTab(i);
            if (tab != keep) {
                tab.suspend();
                this.removeTab(i);
            }
        }
        // When the kept tab was the start tab this gives 0; with no current tab it gives -1 and
        // nothing is activated.
        this.activateTab(this.tabs.indexOf(keep));
    }

    /** Remembers the layout asked for and shows this page in it. */
    public final void setViewMode(int mode) {
        this.viewMode = mode;
        // Shows this page only when another displayable is on screen, then applies the layout.
        if (this.screen.currentDisplayable() != this) {
            this.screen.show(this, false);
        }
        this.setLayoutMode(mode);
    }

    /** Loads the current tab's page again (the tab's refresh command, 2). */
    public final void reload() {
        BrowserTab tab = this.currentPage();
        if (tab != null) {
            tab.handleCommand(2, -1);
        }
    }

    /** Lays the page out again after the font or display settings changed. */
    public final void applySettings() {
        this.updateLayout();
        BrowserTab tab = this.currentPage();
        if (tab != null && tab.content != null) {
            tab.content.relayout();
        }
    }

    public final void refreshMenu() {
        if (this.currentPage() != null) {
            this.buildMenuItems();
        }
        this.screen.repaint();
    }

    /** A short note above the soft-key bar; persistent keeps it until the next one. */
    public final void showMessage(String text, boolean persistent) {
        DrawUtils.showToast(text, persistent ? -1L : 2000L);
    }

    /** The soft keys of the menus; every other command is the subclass's. */
    public void handleCommand(int command, int index) {
        switch (command) {
            case OPEN_MENU:
                this.openMenu();
                if (this.menu != null) {
                    // Puts the menu at x 2 with its bottom edge on top of the soft-key bar.
                    this.menu.setPosition(2, this.viewport.y + this.viewport.height - DrawUtils.barHeight
                            - this.menu.getHeight2());
                }
                break;
            case CLOSE_MENU:
                if (this.menu != null) {
                    this.menu.closeAll();
                }
                break;
            case CHOOSE_MENU:
                if (this.menu != null) {
                    this.menu.activateSelected();
                }
                break;
            case CHOOSE_POPUP:
                if (this.popupMenu != null) {
                    this.popupMenu.activateSelected();
                }
                break;
            case CLOSE_POPUP:
                if (this.popupMenu != null) {
                    this.popupMenu.closeAll();
                }
                break;
            default:
                // Commands not handled here return without dropping menus or repainting.
                return;
        }
        // Any menu command may have closed a menu; drop those before the repaint.
        this.dropClosedMenus();
        this.screen.repaint();
    }

    /** The bar is hidden in full-screen layout unless a menu or dialog is open. */
    protected boolean handlePointerEvent(InputEvent event) {
        // In full-screen layout with nothing open, events other than key presses are not taken
        // here and false is returned.
        if (event.getType() != InputEvent.KEY_PRESSED && this.layoutMode == 1 && this.menu == null
                && this.popupMenu == null && this.dialog == null) {
            return false;
        }
        return super.handlePointerEvent(event);
    }

    /** The dialog, then the main menu, then the popup menu take the event while open. */
    protected boolean handleOverlayKey(InputEvent event) {
        // Order matters: an open dialog takes input even when a menu is open too.
        if (this.dialog != null) {
            this.dialog.handleEvent(event);
            return true;
        }
        if (this.menu != null) {
            this.menu.handleEvent(event);
            return true;
        }
        if (this.popupMenu != null) {
            this.popupMenu.handleEvent(event);
            return true;
        }
        return false;
    }

    protected final void handleEvent(InputEvent event) {
        if (!this.handleOverlayKey(event)) {
            if (event.getType() == InputEvent.KEY_PRESSED) {
                // Read before handleEventKey, which may change tabBarFocused; DOWN from the
                // focused tab bar then returns to the page layout.
                boolean leavesTabBar = this.tabBarFocused && event.y == Canvas.DOWN;
                this.handleEventKey(event);
                if (leavesTabBar) {
                    // 1 is full screen, 2 the page with the tab bar, following fullScreen.
                    this.setLayoutMode(this.fullScreen ? 1 : 2);
                }
            } else {
                this.handleTouchEvent(event);
            }
        }
        // Runs even when an overlay took the event, since that event may have closed it.
        this.dropClosedMenus();
    }

    /** A held arrow key repeats as presses. */
    protected final void handleAltEvent(InputEvent event) {
        int action = event.y;
        if (event.getType() == InputEvent.KEY_REPEATED && (action == Canvas.UP || action == Canvas.DOWN
                || action == Canvas.LEFT || action == Canvas.RIGHT)) {
            // The same event object is turned into a press, so repeats take the press path.
            event.setType(InputEvent.KEY_PRESSED);
            this.handleEvent(event);
        }
    }

    protected final void onDismiss() {
    }

    protected void paint(Graphics graphics) {
        // The tabs leave gaps in the bar; clear it so no earlier frame shows through.
        graphics.setColor(Fonts.colors[32]);
        // Clears only the strip above contentRect.
        graphics.fillRect(0, 0, this.bounds.width, this.contentRect.y);
        // Painted back to front: page, bottom bar, overlays, then the menus and dialog on top.
        this.paintPage(graphics);
        this.paintBottomBar(graphics);
        this.paintOverlays(graphics);
        this.paintPopups(graphics);
    }

    /** What lies over the page below the menus; the subclass adds its panels. */
    protected void paintOverlays(Graphics graphics) {
    }

    /** The menus and the dialog; true when any of them was painted. */
    protected boolean paintPopups(Graphics graphics) {
        boolean painted = false;
        if (this.menu != null) {
            this.menu.paint(graphics);
            painted = true;
        }
        if (this.popupMenu != null) {
            this.popupMenu.paint(graphics);
            painted = true;
        }
        if (this.dialog != null) {
            // The dialog's bottom sits on top of the soft-key bar.
            this.dialog.paint(this.viewport.y + this.viewport.height - DrawUtils.barHeight, graphics);
            painted = true;
        }
        return painted;
    }

    /** A page without tabs has nothing to show yet. */
    void render(Graphics graphics) {
        // With no tabs only a white fill is painted; dispatch drops input in the same state.
        if (this.tabs.isEmpty()) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            return;
        }
        this.dropClosedMenus();
        // Menu items are rebuilt every frame so they match the current tab.
        this.buildMenuItems();
        this.paint(graphics);
    }

    void dispatch(InputEvent event) {
        if (!this.tabs.isEmpty()) {
            super.dispatch(event);
        }
    }

    /** A Menu marks itself inactive when it closes. */
    private void dropClosedMenus() {
        if (this.menu != null && !this.menu.isActive()) {
            this.menu = null;
        }
        if (this.popupMenu != null && !this.popupMenu.isActive()) {
            this.popupMenu = null;
        }
    }
}
