package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.TextBox;
import org.junit.*;

public class DownloadTest {
    static byte[] data = new byte[200000], png;
    static volatile int delay;
    static volatile boolean ranges, cut;
    static HttpServer server;
    BrowserPage page;

    @BeforeClass
    public static void serve() throws Exception {
        new java.util.Random(9).nextBytes(data);
        DataInputStream in = new DataInputStream(DownloadTest.class.getResourceAsStream("/qb_mtt.png"));
        in.readFully(png = new byte[in.available()]);
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] b = x.getRequestURI().getPath().endsWith(".png") ? png : data;
                String r = x.getRequestHeaders().getFirst("Range");
                int i = r != null && ranges ? Integer.parseInt(r.substring(6, r.length() - 1)) : 0;
                x.sendResponseHeaders(i > 0 ? 206 : 200, b.length - i);
                try {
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
    public void clear() throws Exception {
        page = Emulator.home();
        delay = 0;
        ranges = true;
        while (FileChecker.getManager() != null && FileChecker.getManager().currentTask() != null) {
            FileChecker.getManager().confirmDelete();
        }
    }

    DownloadTask add(String name, int state) throws Exception {
        DownloadTask t = new DownloadTask();
        t.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        t.rootPath = "file:///c/";
        t.fileName = name;
        page.controller.handleDownload(6, t);
        until(t, state);
        return t;
    }

    static void until(final DownloadTask t, final int state) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return t.state == state && (state != 0 || t.bytesDone > 0);
            }
        });
    }

    void finish(DownloadTask t, int command) throws Exception {
        page.handleCommand(command, 0);
        until(t, 3);
        DataInputStream in = Connector.openDataInputStream(t.getFileUrl());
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

    void run(int command, int kind) {
        page.handleCommand(command, 0);
        assertEquals(kind, page.dialog.getKind());
    }

    @Test
    public void managerTabOpensLastAndDownloadsUpToLimit() throws Exception {
        page.handleCommand(190, 0);
        assertTrue(page.currentPage() instanceof FileChecker);
        assertEquals(1, page.currentTabIndex());
        finish(add("a.bin", 3), 180);
        delay = 100;
        for (int i = 0; i < 5; i++) {
            add("w" + i + ".bin", i == 0 ? 0 : 1);
        }
        assertNull(page.dialog);
        add("x.bin", 1);
        assertEquals(BrowserController.DOWNLOAD_WARN_TYPE, page.dialog.getKind());
    }

    @Test
    public void pauseLeavesPartialFileAndContinueCompletesIt() throws Exception {
        delay = 20;
        DownloadTask t = add("p.bin", 0);
        page.handleCommand(171, 0);
        assertEquals(2, t.state);
        assertTrue(((FileConnection) Connector.open(t.getFileUrl())).fileSize() < data.length);
        delay = 0;
        finish(t, 181);
    }

    @Test
    public void renameAgainDetailsDeleteAndClose() throws Exception {
        DownloadTask t = add("r.bin", 3);
        int tabs = page.tabCount();
        run(174, BrowserController.DOWNLOAD_INFO_TYPE);
        page.handleCommand(180, 0);
        page.handleCommand(188, 0);
        ((TextBox) Screen.getInstance().currentDisplayable()).setString("s.bin");
        Emulator.command(Strings.get("qtj_game_ok"));
        assertEquals(BrowserController.REQUEST_SMS, page.dialog.getKind());
        page.handleCommand(176, 0);
        assertEquals("s.bin", t.fileName);
        assertTrue(((FileConnection) Connector.open(t.getFileUrl())).exists());
        finish(t, 173);
        run(172, BrowserController.REQUEST_TEL);
        page.handleCommand(178, 0);
        assertNull(FileChecker.getManager().currentTask());
        page.handleCommand(53, 0);
        assertEquals(tabs - 1, page.tabCount());
    }

    void keys(int left, int right) {
        page.buildMenuItems();
        assertEquals(left, page.leftSoftKey == null ? 0 : page.leftSoftKey.command);
        assertEquals(right, page.rightSoftKey.command);
    }

    void open(String name, int left, int right) throws Exception {
        add(name, 3);
        run(171, BrowserController.REQUEST_FILE);
        page.handleCommand(192, 0);
        keys(left, right);
    }

    @Test
    public void openImageMediaAndUnopenableFile() throws Exception {
        open("i.png", 215, 214);
        page.handleCommand(215, 0);
        page.handleCommand(214, 0);
        keys(215, 214);
        page.handleCommand(214, 0);
        open("n.txt", 0, 214);
        page.handleCommand(214, 0);
        open("m.mp3", 207, 206);
        page.handleCommand(206, 0);
        keys(87, 53);
    }

    @Test
    public void exitLeavesRunningDownloadsPaused() throws Exception {
        delay = 50;
        DownloadTask t = add("e.bin", 0);
        FileChecker.stopAll();
        assertEquals(2, t.state);
        Thread.sleep(1000);
        field(FileChecker.class, "stopped").set(FileChecker.getManager(), false);
        new Thread(FileChecker.getManager()).start();
    }

    String menu() throws Exception {
        page.openMenu();
        Vector items = (Vector) field(Menu.class, "items").get(page.menu);
        String s = "" + ((MenuItem) items.elementAt(0)).command;
        for (int i = 0; i < items.size(); i++) {
            s += " " + (((MenuItem) items.elementAt(i)).flags & 2);
        }
        page.menu = null;
        return s;
    }

    @Test
    public void menuFollowsStateAndCutOrUnrangedTransfersEndWhole() throws Exception {
        page.handleCommand(190, 0);
        Emulator.key(Emulator.DOWN);
        assertEquals("171 2 2 2 2 2", menu());
        DownloadTask t = add("t.txt", 3);
        String[] want = { "171 0 0 2 2 0", "171 0 0 2 2 0", "181 0 0 2 2 0", "171 0 0 0 0 0", "181 0 0 2 0 0" };
        for (byte s = 0; s < 5; s++) {
            t.state = s;
            assertEquals(want[s], menu());
        }
        t.state = 3;
        ranges = false;
        delay = 20;
        page.handleCommand(173, 0);
        until(t, 0);
        page.handleCommand(171, 0);
        delay = 0;
        finish(t, 181);
        cut = true;
        page.handleCommand(173, 0);
        until(t, 4);
        cut = false;
        finish(t, 181);
    }
}
