package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.Field;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import org.junit.*;

public class DownloadTest {
    static byte[] data = new byte[200000], png;
    static volatile int delay;
    static boolean ranges, cut;
    static HttpServer server;
    BrowserPage page;

    @BeforeClass
    public static void serve() throws Exception {
        // A fixed seed gives the same bytes on every run.
        new java.util.Random(9).nextBytes(data);
        DataInputStream in = new DataInputStream(DownloadTest.class.getResourceAsStream("/qb_mtt.png"));
        in.readFully(png = new byte[in.available()]);
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] b = ("" + x.getRequestURI()).endsWith(".png") ? png : data;
                String r = x.getRequestHeaders().getFirst("Range");
                // Reads a header of the form bytes=N- by dropping the six-character prefix and the
                // trailing dash. For example, "bytes=4096-" gives 4096; with ranges off the offset
                // stays 0.
                int i = r != null && ranges ? Integer.parseInt(r.substring(6, r.length() - 1)) : 0;
                // A resumed request gets 206 and the remaining length.
                x.sendResponseHeaders(i > 0 ? 206 : 200, b.length - i);
                try {
                    // With cut set, writing stops at half the body even though the header
                    // announced the full length, so the client gets a short transfer.
                    for (; i < (cut ? b.length / 2 : b.length); i += 4096) {
                        x.getResponseBody().write(b, i, Math.min(4096, b.length - i));
                        Thread.sleep(delay);
                    }
                } catch (Exception e) {
                }
                x.close();
            }
        });
        server.start();
    }

    @Before
    @After
    public void clear() throws Exception {
        page = Emulator.home();
        delay = 0;
        // Sets cut to false and ranges to true in one statement.
        ranges = !(cut = false);
        // Deletes tasks until the manager has none left; the loop ends at once if there is no
        // manager.
        for (FileChecker m = FileChecker.getManager(); m != null && m.currentTask() != null;) {
            m.confirmDelete();
        }
    }

    DownloadTask add(String name, int state) throws Exception {
        DownloadTask t = new DownloadTask();
        t.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        t.rootPath = "file:///e/";
        t.fileName = name;
        // Removes any earlier file so the download starts from zero bytes.
        FileConnection old = (FileConnection) Connector.open(t.getFileUrl());
        if (old.exists()) {
            old.delete();
        }
        old.close();
        page.controller.handleDownload(6, t);
        until(t, state);
        return t;
    }

    static void until(DownloadTask t, int state) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // For state 0, bytes must also have arrived, so the wait ends only once the
                // transfer has started.
                return t.state == state && (state != 0 || t.bytesDone > 0);
            }
        });
    }

    void finish(DownloadTask t, int command) throws Exception {
        press(command);
        until(t, 3);
        DataInputStream in = Connector.openDataInputStream(t.getFileUrl());
        // Reads exactly data.length bytes and then expects end of stream, so a longer or shorter
        // file fails.
        byte[] b = new byte[data.length];
        in.readFully(b);
        assertEquals(-1, in.read());
        in.close();
        assertArrayEquals(data, b);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    void press(int... commands) {
        for (int c : commands) {
            page.handleCommand(c, 0);
        }
    }

    void run(int command, int kind) {
        press(command);
        assertEquals(kind, page.dialog.getKind());
    }

    @Test
    public void downloadOpensManagerTabUpToLimit() throws Exception {
        // Command 190 opens the manager as tab 1 and switches to it.
        press(190);
        assertTrue(page.getTab(1) instanceof FileChecker && page.currentTabIndex() == 1);
        finish(add("a", 3), 180);
        delay = 100;
        // With a 100 ms chunk delay, w0 is running while w1 to w5 wait in state 1. No dialog
        // exists before any add, but after the sixth the download warning is shown.
        for (int i = 0; i < 6; i++) {
            assertNull(page.dialog);
            add("w" + i, i == 0 ? 0 : 1);
        }
        assertEquals(BrowserController.DOWNLOAD_WARN_TYPE, page.dialog.getKind());
    }

    @Test
    public void pauseContinueDetailsRenameAgainDelete() throws Exception {
        delay = 20;
        DownloadTask t = add("r", 0);
        // Command 171 leaves the task in state 2 with a partial file, and 181 then brings it to
        // completion.
        press(171);
        assertEquals(2, t.state);
        assertTrue(((FileConnection) Connector.open(t.getFileUrl())).fileSize() < data.length);
        delay = 0;
        finish(t, 181);
        run(174, BrowserController.DOWNLOAD_INFO_TYPE);
        press(180, 188);
        ((javax.microedition.lcdui.TextBox) Screen.getInstance().currentDisplayable()).setString("s");
        Emulator.command(Strings.get("qtj_game_ok"));
        assertEquals(BrowserController.REQUEST_SMS, page.dialog.getKind());
        press(176);
        assertEquals("s", t.fileName);
        assertTrue(((FileConnection) Connector.open(t.getFileUrl())).exists());
        press(188);
        ((javax.microedition.lcdui.TextBox) Screen.getInstance().currentDisplayable()).setString("");
        Emulator.command(Strings.get("qtj_game_ok"));
        run(176, BrowserController.DOWNLOAD_INFO_TYPE);
        assertEquals("s", t.fileName);
        press(180);
        // 173 downloads the file again in full. After 172 and 178 the manager has no current task,
        // and 53 leaves a single tab.
        finish(t, 173);
        run(172, BrowserController.REQUEST_TEL);
        press(178);
        assertNull(FileChecker.getManager().currentTask());
        press(53);
        assertEquals(1, page.tabCount());
    }

    void keys(int left, int right) {
        page.buildMenuItems();
        // A missing left soft key counts as command 0.
        assertEquals(left, page.leftSoftKey == null ? 0 : page.leftSoftKey.command);
        assertEquals(right, page.rightSoftKey.command);
    }

    void open(String name, int left, int right) throws Exception {
        add(name, 3);
        run(171, BrowserController.REQUEST_FILE);
        press(192);
        keys(left, right);
    }

    @Test
    public void openImageMediaAndUnopenableFile() throws Exception {
        // A PNG gets keys 215 and 214 and a text file no left key. An mp3 gets 207 and 206, and
        // after 206 the keys become 87 and 53.
        open("i.png", 215, 214);
        press(215, 214);
        keys(215, 214);
        press(214);
        open("n.txt", 0, 214);
        press(214);
        open("m.mp3", 207, 206);
        press(206);
        keys(87, 53);
    }

    @Test
    public void exitLeavesRunningDownloadsPaused() throws Exception {
        delay = 50;
        DownloadTask t = add("e", 0);
        // stopAll leaves the running task in state 2. The private stopped flag is then cleared and
        // a new manager thread started, so later tests have a running manager.
        FileChecker.stopAll();
        assertEquals(2, t.state);
        Thread.sleep(1000);
        field(FileChecker.class, "stopped").set(FileChecker.getManager(), false);
        new Thread(FileChecker.getManager()).start();
    }

    String menu() throws Exception {
        page.openMenu();
        java.util.Vector items = (java.util.Vector) field(Menu.class, "items").get(page.menu);
        String s = "" + ((MenuItem) items.elementAt(0)).command;
        for (int i = 0; i < items.size(); i++) {
            // Appends bit value 2 of each item's flags, giving strings such as "171 0 0 2 2 0".
            s += " " + (((MenuItem) items.elementAt(i)).flags & 2);
        }
        page.menu = null;
        return s;
    }

    @Test
    public void menuStatesAndCutOrUnrangedTransfers() throws Exception {
        press(190);
        Emulator.key(Emulator.DOWN);
        assertEquals("171 2 2 2 2 2", menu());
        DownloadTask t = add("t.txt", 3);
        // Expected menus for task states 0 to 4; states 2 and 4 put command 181 first.
        String[] want = { "171 0 0 2 2 0", "171 0 0 2 2 0", "181 0 0 2 2 0", "171 0 0 0 0 0", "181 0 0 2 0 0" };
        for (byte s = 0; s < 5; s++) {
            t.state = s;
            assertEquals(want[s], menu());
        }
        // Without Range support, a paused task resumed with 181 must still end with the complete,
        // correct file.
        ranges = false;
        delay = 20;
        press(173);
        until(t, 0);
        press(171);
        delay = 0;
        finish(t, 181);
        // A cut transfer ends in state 4; resuming with ranges fetches the rest, and the file must
        // match again.
        cut = true;
        press(173);
        until(t, 4);
        cut = false;
        finish(t, 181);
    }
}
