/*
 * Tests tabs against an in-process HTTP server whose every page is titled with its request path
 * and links to "n", so a tab's title shows which address it loaded. tabs resets the page, opens
 * path names as loaded tabs and any other names as empty tabs, and waits until the titles after
 * the start tab read the names in order. titles, sel, shot and arrows then inspect the result, and
 * home resets the browser after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.Image;
import org.junit.*;

public class TabsTest {
    static String url;
    static BrowserPage page;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The relative href "n" resolves against the current page, so following it from /a loads
        // /n, titled "/n".
        s.createContext("/", x -> {
            byte[] b = ("<title>" + x.getRequestURI() + "</title><a href=n>N</a>").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort();
    }

    @After
    public void home() throws Exception {
        Emulator.home();
    }

    static void tabs(String... names) throws Exception {
        page = Emulator.home();
        for (String n : names)
            if (n.startsWith("/"))
                page.controller.openUrlInTab(url + n, false);
            else
                tab(n);
        // Waits because titles of opened URLs appear only after their pages arrive; for "/a" the
        // title is the path.
        expect(String.join(" ", names));
    }

    static void tab(String title) {
        page.addTab(new BrowserTab(title, page.controller));
    }

    static void expect(final String titles) throws Exception {
        Emulator.waitFor(() -> titles().equals(titles));
    }

    static String titles() {
        String s = "";
        // Starts at 1 to skip the start tab; titles are joined by single spaces.
        for (int i = 1; i < page.tabCount(); i++)
            s += " " + page.getTab(i).getTitle();
        return s.trim();
    }

    static void keys(int... keys) {
        for (int k : keys)
            Emulator.key(k);
    }

    static void tabAt(int x, int tab) {
        // y 5 falls on the tab bar at the top of the screen.
        Emulator.tap(x, 5);
        sel(tab);
    }

    static void cmd(int command) {
        page.handleCommand(command, -1);
    }

    static void sel(int tab) {
        assertEquals(tab, page.selectedTab);
    }

    static int[] shot() {
        // Renders the full height but keeps only the rows above the bottom bar of height
        // barHeight.
        int w = page.bounds.width, h = page.bounds.height - DrawUtils.barHeight;
        Image i = Image.createImage(w, page.bounds.height);
        page.render(i.getGraphics());
        int[] rgb = new int[w * h];
        i.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    static void arrows(boolean left, boolean right) {
        // y is the row halfway down the area above contentRect, as an index into the row-major
        // pixels; pixels 3 in from the left and 4 in from the right differ from colour 51 (alpha
        // masked) when an arrow is drawn there.
        int w = page.bounds.width, y = page.contentRect.y / 2 * w, grey = Fonts.colors[51] & 0xFFFFFF;
        int[] s = shot();
        assertEquals(left, (s[y + 3] & 0xFFFFFF) != grey);
        assertEquals(right, (s[y + w - 4] & 0xFFFFFF) != grey);
    }

    @Test
    public void linkOpensInNewOrBackgroundTabAfterCurrentUpToMax() throws Exception {
        tabs("/a", "/b");
        // The keys follow /a's link with option 1, which puts /n right after /a and selects it;
        // option 2 adds another /n after it in the background, leaving /a selected.
        keys('7', Emulator.DOWN, '5', '1');
        expect("/a /n /b");
        sel(2);
        keys('7', Emulator.DOWN, '5', '2');
        expect("/a /n /n /b");
        sel(1);
        int max = Defaults.maxTabs;
        // maxTabs is lowered to the current count of 5, so command 50 must refuse with
        // ALERT_TYPE_MAX; it is restored before the asserts so a failure cannot leak it.
        Defaults.maxTabs = 5;
        page.currentPage().handleCommand(50, -1);
        Defaults.maxTabs = max;
        assertEquals(BrowserController.ALERT_TYPE_MAX, page.dialog.getKind());
        assertEquals(5, page.tabCount());
    }

    @Test
    public void keysWrapAndTabBarWindowMovesByArrowsTapsDrags() throws Exception {
        tabs("t1", "t2", "t3", "t4");
        // '7' from the start tab wraps to the last tab (4) and '9' from there wraps to 0; the
        // arrows show on the side where tabs lie beyond the bar's window.
        keys('7');
        sel(4);
        arrows(true, false);
        keys('9');
        sel(0);
        arrows(false, true);
        int w = page.bounds.width;
        // A tap at the right edge moves the window so w-20 lands on tab 3; dragging right to left
        // moves it so x 20 lands on tab 2 with only the left arrow left.
        Emulator.tap(w - 2, 5);
        tabAt(w - 20, 3);
        Screen screen = Screen.getInstance();
        screen.pointerPressed(w - 20, 5);
        screen.pointerDragged(20, 5);
        screen.pointerReleased(20, 5);
        tabAt(20, 2);
        arrows(true, false);
        // A tap at the left edge moves back so x 20 is tab 1; closing tab 4 with command 53
        // selects tab 3 and x 20 is tab 1 again.
        Emulator.tap(2, 5);
        tabAt(20, 1);
        page.selectTab(4);
        cmd(53);
        sel(3);
        tabAt(20, 1);
    }

    @Test
    public void windowListChoosesOrCloses() throws Exception {
        tabs("t1", "t2");
        keys('0');
        // '0' opens the window list, which puts commands 106 and 107 on the soft keys, checked by
        // their sum.
        assertEquals(106 + 107, page.leftSoftKey.command + page.rightSoftKey.command);
        keys(Emulator.DOWN, Screen.leftSoftKey, '0', Emulator.DOWN, Screen.rightSoftKey);
        sel(1);
        assertFalse(page.windowListMenu.visible);
        int[] before = shot();
        // The left soft key on the plain page must still change the rendered picture.
        keys(Screen.leftSoftKey);
        assertFalse(java.util.Arrays.equals(before, shot()));
    }

    @Test
    public void closeTabOthersAndAllKeepStartTab() throws Exception {
        tabs("t1", "t2", "t3", "t4");
        page.selectTab(2);
        // Closing tab 2 selects tab 1; command 78 then leaves only the start tab and t1.
        cmd(53);
        assertEquals("t1 t3 t4", titles());
        sel(1);
        cmd(78);
        assertEquals("t1", titles());
        tab("t5");
        // While the REQUEST_CLEAR dialog is open the tabs stay; the right soft key keeps t5 and
        // the left one clears it.
        for (int key : new int[] { Screen.rightSoftKey, Screen.leftSoftKey }) {
            page.dialog = new MessageBox(Screen.getInstance(), "", 2, BrowserController.REQUEST_CLEAR, true);
            assertEquals("t1 t5", titles());
            keys(key);
        }
        assertEquals("t1", titles());
        tab("t6");
        page.selectTab(0);
        // Command 53 on the start tab closes nothing, so the count stays 3; command 54 leaves only
        // the start tab.
        cmd(53);
        assertEquals(3, page.tabCount());
        cmd(54);
        assertEquals(1, page.tabCount());
    }

    @Test
    public void exitSavesPagedTabsAndSelection() throws Exception {
        tabs("/a", "/b");
        BrowserController c = page.controller;
        page.insertTab(new BrowserTab("x", c), 1);
        c.openDownloadManager(1);
        page.selectTab(3);
        BrowserController.historyEnabled = true;
        c.saveSession();
        // Clears Screen's closed flag and FileChecker's stopped flag and starts the checker thread
        // again, so later tests find both running after the session save.
        java.lang.reflect.Field f = Screen.class.getDeclaredField("closed");
        f.setAccessible(true);
        f.set(Screen.getInstance(), false);
        f = FileChecker.class.getDeclaredField("stopped");
        f.setAccessible(true);
        f.set(FileChecker.getManager(), false);
        new Thread(FileChecker.getManager()).start();
        // Only the tabs holding loaded pages remain, not "x" or the download manager tab.
        assertEquals("/a /b", titles());
        Preferences s = Preferences.session();
        // Records 1 to 3 must start with 1, 2, 2; tab i is rebuilt from records 3+2i and 2+2i (5
        // and 4, then 7 and 6), and record 8 holds the theme.
        assertEquals("122", s.getRecord(1)[0] + "" + s.getRecord(2)[0] + s.getRecord(3)[0]);
        for (int i = 1; i < 3; i++) {
            BrowserTab t = new BrowserTab("", c);
            t.content.restore(s.getRecord(3 + 2 * i), s.getRecord(2 + 2 * i));
            assertArrayEquals(page.getTab(i).content.saveState(), t.content.saveState());
        }
        assertArrayEquals(Theme.getState().serialize(true), s.getRecord(8));
        s.reset();
    }

    @Test
    public void serializeTabWritesHistoryStateTheme() throws Exception {
        tabs("/a");
        PageContent p = page.currentPage().content;
        byte[] theme = Theme.getState().serialize(false);
        // serializeTab gives length-prefixed history, state and theme blocks; for index 9, with no
        // such tab, only the theme block, then the end of the stream.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(page.controller.serializeTab(1)));
        assertArrayEquals(p.saveHistory(false), block(in));
        assertArrayEquals(p.saveState(), block(in));
        assertArrayEquals(theme, block(in));
        in = new DataInputStream(new ByteArrayInputStream(page.controller.serializeTab(9)));
        assertArrayEquals(theme, block(in));
        assertEquals(-1, in.read());
    }

    /**
     * A block is a big-endian int length followed by that many bytes.
     */
    static byte[] block(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
