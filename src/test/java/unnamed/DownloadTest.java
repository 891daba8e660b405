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
                int from = r != null && ranges ? Integer.parseInt(r.substring(6, r.length() - 1)) : 0;
                x.sendResponseHeaders(from > 0 ? 206 : 200, b.length - from);
                try {
                    for (int i = from; i < (cut ? b.length / 2 : b.length); i += 4096) {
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
        FileChecker m = FileChecker.getManager();
        while (m != null && m.currentTask() != null) {
            m.confirmDelete();
        }
    }

    DownloadTask add(String name) {
        DownloadTask t = new DownloadTask();
        t.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        t.rootPath = "file:///c/";
        t.fileName = name;
        page.controller.handleDownload(6, t);
        return t;
    }

    static void until(final DownloadTask t, final int state) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return t.state == state && (state != 0 || t.bytesDone > 0);
            }
        });
    }

    static byte[] read(DownloadTask t) throws Exception {
        FileConnection f = (FileConnection) Connector.open(t.getFileUrl());
        DataInputStream in = f.openDataInputStream();
        byte[] b = new byte[(int) f.fileSize()];
        in.readFully(b);
        in.close();
        f.close();
        return b;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    void run(int command, int kind) {
        page.handleCommand(command, 0);
        assertEquals(kind, page.dialog.getKind());
    }

    void finish(DownloadTask t, int command) throws Exception {
        page.handleCommand(command, 0);
        until(t, DownloadTask.DONE);
        assertArrayEquals(data, read(t));
    }

    @Test
    public void downloadOpensManagerTabAfterLastTabAndCompletesUpToLimit() throws Exception {
        page.handleCommand(190, 0);
        assertTrue(page.currentPage() instanceof FileChecker);
        assertEquals(1, page.currentTabIndex());
        DownloadTask t = add("a.bin");
        until(t, DownloadTask.DONE);
        assertArrayEquals(data, read(t));
        delay = 100;
        for (int i = 0; i < 5; i++) {
            add("w" + i + ".bin");
        }
        assertNull(page.dialog);
        add("x.bin");
        assertEquals(BrowserController.DOWNLOAD_WARN_TYPE, page.dialog.getKind());
        assertFalse(FileChecker.exists(t.url.replace("a.bin", "x.bin")));
    }

    @Test
    public void pauseLeavesPartialFileAndContinueCompletesIt() throws Exception {
        delay = 20;
        DownloadTask t = add("p.bin");
        until(t, DownloadTask.RUNNING);
        page.handleCommand(171, 0);
        assertEquals(DownloadTask.PAUSED, t.state);
        assertTrue(read(t).length < data.length);
        delay = 0;
        finish(t, 181);
    }

    @Test
    public void renameAgainDetailsDeleteAndClose() throws Exception {
        DownloadTask t = add("r.bin");
        until(t, DownloadTask.DONE);
        int tabs = page.tabCount();
        run(174, BrowserController.DOWNLOAD_INFO_TYPE);
        page.handleCommand(180, 0);
        page.handleCommand(188, 0);
        ((TextBox) Screen.getInstance().currentDisplayable()).setString("s.bin");
        Emulator.command(Strings.get("qtj_game_ok"));
        assertEquals("s.bin", page.dialog.result);
        run(176, -1);
    }

    void open(String name, int left, int right) throws Exception {
        until(add(name), DownloadTask.DONE);
        run(171, BrowserController.REQUEST_FILE);
        page.handleCommand(192, 0);
        page.buildMenuItems();
        assertEquals(left, page.leftSoftKey == null ? 0 : page.leftSoftKey.command);
        assertEquals(right, page.rightSoftKey.command);
    }

    @Test
    public void openImageMediaAndUnopenableFile() throws Exception {
        open("i.png", 215, 214);
        page.handleCommand(215, 0);
        assertTrue(((ImageViewer) get(page, "imageViewer")).zoomed);
        page.handleCommand(214, 0);
        page.handleCommand(214, 0);
        assertNull(get(page, "imageViewer"));
        open("n.txt", 0, 214);
        page.handleCommand(214, 0);
        open("m.mp3", 207, 206);
        page.handleCommand(206, 0);
        assertFalse(((MediaPlayer) get(page, "mediaPlayer")).playing);
    }

    @Test
    public void exitLeavesRunningDownloadsPaused() throws Exception {
        delay = 50;
        DownloadTask t = add("e.bin");
        until(t, DownloadTask.RUNNING);
        FileChecker.stopAll();
        assertEquals(DownloadTask.PAUSED, t.state);
        FileChecker m = FileChecker.getManager();
        Thread.sleep(1000);
        Field f = FileChecker.class.getDeclaredField("stopped");
        f.setAccessible(true);
        f.set(m, false);
        new Thread(m).start();
    }

    String menu() throws Exception {
        page.openMenu();
        Vector items = (Vector) get(page.menu, "items");
        String s = "" + ((MenuItem) items.elementAt(0)).command;
        for (int i = 0; i < items.size(); i++) {
            s += " " + (((MenuItem) items.elementAt(i)).flags & 2);
        }
        page.menu = null;
        return s;
    }

    @Test
    public void menuFollowsTaskStateAndCutOrUnrangedTransfersEndWhole() throws Exception {
        page.handleCommand(190, 0);
        assertEquals("171 2 2 2 2 2", menu());
        DownloadTask t = add("t.bin");
        until(t, DownloadTask.DONE);
        String[] want = { "171 0 0 2 2 0", "171 0 0 2 2 0", "181 0 0 2 2 0", "171 0 0 0 0 0", "181 0 0 2 0 0" };
        for (byte s = 0; s < 5; s++) {
            t.state = s;
            assertEquals(want[s], menu());
        }
        t.state = DownloadTask.DONE;
        ranges = false;
        delay = 20;
        page.handleCommand(173, 0);
        until(t, DownloadTask.RUNNING);
        page.handleCommand(171, 0);
        delay = 0;
        finish(t, 181);
        cut = true;
        page.handleCommand(173, 0);
        until(t, DownloadTask.FAILED);
        cut = false;
        finish(t, 181);
    }
}
