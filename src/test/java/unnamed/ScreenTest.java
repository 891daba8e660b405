/*
 * Drives the browser page's soft keys, main and popup menus, message boxes, tab bar, full screen
 * mode and form stack through the emulator. After each step it checks the state left on the
 * BrowserPage, such as which menu or dialog is open, which command each soft key carries and the
 * layout mode. One test builds scrolling menus directly and taps computed row centres to check the
 * row that fires.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ScreenTest {
    private static final int LEFT_KEY = -6;
    private static final int RIGHT_KEY = -7;

    @Test
    public void startPassesTheNetworkWaitToTheStartTab() throws Exception {
        BrowserPage page = Emulator.home();
        assertEquals(1, Preferences.settings().getInt(65539));
        assertSame(page, Screen.getInstance().currentDisplayable());
        assertEquals("Menu", page.leftSoftKey.label);
        assertEquals("Bookmark", page.rightSoftKey.label);
    }

    @Test
    public void mainMenuKeysSubmenusAndRows() throws Exception {
        BrowserPage page = Emulator.home();
        Emulator.key(LEFT_KEY);
        // While the menu is open, the left soft key carries command 89.
        assertEquals(8, page.menu.getItemCount());
        assertEquals(89, page.leftSoftKey.command);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        // UP from the first row and then FIRE open the same dialog as a tap on the bottom row
        // further on.
        assertEquals(5, page.dialog.getAction());
        Emulator.key(RIGHT_KEY);
        Emulator.key(LEFT_KEY);
        Emulator.key('7');
        Emulator.key(Emulator.LEFT);
        Emulator.key('3');
        Emulator.key('3');
        Emulator.key(RIGHT_KEY);
        assertNotNull(page.menu);
        // Key code -8 closes the menu, which the right key left open here.
        Emulator.key(-8);
        assertNull(page.menu);
        Emulator.key(LEFT_KEY);
        int height = page.menu.getHeight2();
        // With a 320 px screen, a 20 px bar and a 200 px menu, y is 320-20-12=288, just above the
        // bar.
        Emulator.tap(10, Screen.getInstance().getHeight() - DrawUtils.barHeight - height / 16);
        assertNull(page.menu);
        assertEquals(5, page.dialog.getAction());
        Emulator.key(RIGHT_KEY);
    }

    @Test
    public void popupMenuForTheFocusedLinkAndForTheTabBar() throws Exception {
        BrowserPage page = Emulator.home();
        // Presses UP at most 30 times until the tab bar takes focus. DOWN then returns to the
        // first link.
        for (int i = 0; i < 30 && !page.tabBarFocused; i++) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.DOWN);
        Emulator.key('5');
        assertEquals(7, page.popupMenu.getItemCount());
        assertEquals(91, page.rightSoftKey.command);
        Emulator.key(RIGHT_KEY);
        assertNull(page.popupMenu);
        Emulator.key(Emulator.UP);
        Emulator.key('5');
        assertEquals(5, page.popupMenu.getItemCount());
        int top = page.contentRect.y;
        // The tab bar's popup starts exactly at the content's top edge.
        assertTrue(page.popupMenu.intersects(new Rect(0, top, 240, 1)));
        assertFalse(page.popupMenu.intersects(new Rect(0, top - 1, 240, 1)));
    }

    @Test
    public void messageBoxKeysFollowItsKindAndAction() throws Exception {
        BrowserPage page = Emulator.home();
        page.dialog = new MessageBox(Screen.getInstance(), "text", 2, BrowserController.ALERT_TYPE_WARNING, true);
        page.buildMenuItems();
        // With a warning box and third argument 2, both soft keys carry commands 98 and 99. With
        // an info box and 1, the left key carries 99 and no right key is shown.
        assertEquals(98, page.leftSoftKey.command);
        assertEquals(99, page.rightSoftKey.command);
        page.dialog = new MessageBox(Screen.getInstance(), "text", 1, BrowserController.ALERT_TYPE_INFO, true);
        page.buildMenuItems();
        assertEquals(99, page.leftSoftKey.command);
        assertNull(page.rightSoftKey);
        Emulator.key(Emulator.FIRE);
        assertNull(page.dialog);
    }

    @Test
    public void exitAsksAndCancelKeepsTheBrowser() throws Exception {
        BrowserPage page = Emulator.home();
        Emulator.key(LEFT_KEY);
        Emulator.key('8');
        assertEquals(BrowserController.ALERT_TYPE_WARNING, page.dialog.getKind());
        assertEquals("OK", page.leftSoftKey.label);
        assertEquals(98, page.leftSoftKey.command);
        assertEquals(99, page.rightSoftKey.command);
        Emulator.key(RIGHT_KEY);
        assertNull(page.dialog);
        assertSame(page, Screen.getInstance().currentDisplayable());
    }

    @Test
    public void tabBarFocusAndFullScreen() throws Exception {
        BrowserPage page = Emulator.home();
        page.addTab(new BrowserTab("two", page.controller));
        Emulator.tap(60, 2);
        // A tap on the tab bar sets layout mode 3, where LEFT and RIGHT switch tabs and DOWN
        // returns to mode 2.
        assertEquals(3, page.layoutMode);
        Emulator.key(Emulator.RIGHT);
        assertEquals(1, page.currentTabIndex());
        Emulator.key(Emulator.LEFT);
        assertEquals(0, page.currentTabIndex());
        Emulator.key(Emulator.DOWN);
        assertEquals(2, page.layoutMode);
        Emulator.key('#');
        // In full screen mode, '#' moves the content up to y 8, and a press near the bottom at y
        // 315 is not handled.
        assertEquals(8, page.contentRect.y);
        assertFalse(page.handlePointerEvent(new InputEvent(InputEvent.POINTER_PRESSED, 5, 315)));
        Emulator.key('#');
        assertFalse(page.fullScreen);
        assertEquals(2, page.layoutMode);
    }

    @Test
    public void pointerPicksTheRowPaintedInAScrollingMenu() throws Exception {
        Emulator.start();
        int lineGap = 2 + Config.fontSize;
        // With fontSize 2 and a 16 px font, lineGap is 4 and lineHeight is 20. Row 0 is centred at
        // 8+6+0+8=22, and row 3 at 82.
        int lineHeight = Fonts.getMenuFont().getHeight() + lineGap;
        final int[] fired = new int[1];
        for (int row = 0;; row++) {
            // A fresh menu for each row keeps one row's selection or scroll from affecting the
            // next.
            Menu menu = new Menu(Screen.getInstance());
            for (int i = 0; i < 40; i++) {
                MenuItem item = new MenuItem("item", 1, new ActionHandler() {
                    public void handleCommand(int command, int index) {
                        fired[0] = index;
                    }
                }, MenuItem.HAS_PARAM);
                item.param = i;
                menu.addItem(item);
            }
            int y = 2 * lineGap + 6 + row * lineHeight + (lineHeight - lineGap) / 2;
            // Stops at the first row whose centre falls within 8 px of the menu's height.
            if (y > menu.getHeight2() - 8) {
                break;
            }
            menu.handleEvent(new InputEvent(InputEvent.POINTER_PRESSED, 10, y));
            menu.handleEvent(new InputEvent(InputEvent.POINTER_RELEASED, 10, y));
            assertEquals(row, fired[0]);
        }
    }

    @Test
    public void formsReturnToTheBrowser() throws Exception {
        BrowserPage page = Emulator.home();
        Screen screen = Screen.getInstance();
        // A form shown with showForm is gone once refresh runs, and the page is shown again.
        screen.showForm(new Form("a"), true);
        screen.refresh();
        assertSame(page, screen.currentDisplayable());
        Form form = new Form("b");
        screen.show(form, true);
        screen.refresh();
        assertSame(form, screen.currentDisplayable());
        // A form shown with show stays until goBack.
        screen.goBack();
        assertSame(page, screen.currentDisplayable());
    }
}
