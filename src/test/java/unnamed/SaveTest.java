/*
 * Runs a local HTTP server that answers paths ending in .txt with the two bytes "hi", and any
 * other path with a page titled T that links to w8.txt. The tests open that page, open the save
 * dialog by key, save the page or download the link, and exercise renaming, folder choice and the
 * file name helpers. Saved files are read back from MicroEmulator's file system directory under
 * the user's home. Private dialog fields are read by reflection, and close() leaves no dialog
 * behind between tests.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.*;
import org.junit.*;

public class SaveTest {
    static String url, fs = System.getProperty("user.home") + "/.microemulator/filesystem/";
    static BrowserPage page;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] r = (x.getRequestURI().getPath().endsWith(".txt") ? "hi" : "<title>T</title>T <a href=w8.txt>D</a>").getBytes();
                x.sendResponseHeaders(200, r.length);
                x.getResponseBody().write(r);
                x.close();
            }
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort() + "/p.html";
        System.setProperty("fileconn.dir.photos", "file:///e/");
        start();
    }

    static Object get(Object o, String f) throws Exception {
        java.lang.reflect.Field x = o.getClass().getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o);
    }

    static void keys(int... codes) {
        for (int c : codes)
            key(c);
    }

    static SaveDialog open(boolean link) throws Exception {
        page = home();
        page.controller.openUrlInTab(url, false);
        waitFor(new Condition() {
            public boolean holds() {
                return page.currentPage().pendingLoad < 0 && page.currentPage().content.hasPageText();
            }
        });
        if (link)
            key(DOWN);
        // DOWN first focuses the link, and '5' followed by '7' saves the link instead of the page
        // ('5' '5').
        keys('5', link ? '7' : '5');
        return dialog();
    }

    static SaveDialog dialog() throws Exception {
        return (SaveDialog) get(page, "dialogPanel");
    }

    static File file(SaveDialog d, String name) throws Exception {
        Object p = get(d, "currentPath"), r = ((java.util.Hashtable) get(d, "rootPaths")).get(p);
        return new File(fs + ((String) (r == null ? p : r)).substring(8) + name);
    }

    @After
    public void close() throws Exception {
        // Repeats the command until the page holds no save dialog.
        while (dialog() != null)
            page.handleCommand(113, 0);
        SaveDialog.generalSettingUrl = null;
        // generalSettingUrl is cleared so the next test starts without it set.
        home();
    }

    @Test
    public void savePageWritesRob() throws Exception {
        SaveDialog d = open(false);
        assertEquals(4, d.saveMode);
        // The name joins the page title T and the URL's file name p.html.
        assertEquals("T_p.html", d.fileName);
        key(FIRE);
        assertNull(dialog());
        File f = file(d, d.fileName);
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        assertEquals(0x012f0afc, in.readInt());
        // The header starts with a magic int, then the length of everything after those two 4-byte
        // ints.
        assertEquals(f.length() - 8, in.readInt());
        in.close();
        f.delete();
        // The folder the page was saved into is kept in the preferences.
        assertEquals(get(d, "currentPath"), new String(Preferences.getInstance().getChars(524310)));
    }

    @Test
    public void downloadOrReplace() throws Exception {
        SaveDialog d = open(true);
        final File f = file(d, "w8.txt");
        f.delete();
        assertEquals(2, d.saveMode);
        assertEquals(2, get(d, "focusIndex"));
        // Focus starts on row 2, and RIGHT then FIRE starts the download. The wait ends once the
        // file holds the 2 bytes.
        keys(RIGHT, FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return f.length() == 2;
            }
        });
        assertTrue(page.currentPage() instanceof FileChecker);
        for (int i = 0; i < 2; i++) {
            d = open(true);
            keys(RIGHT, FIRE);
            // The file now exists, so saving again asks with a REQUEST_SAVE dialog.
            assertEquals(BrowserController.REQUEST_SAVE, d.dialog.getKind());
            // The right soft key declines and no FileChecker opens. The left soft key replaces the
            // file and shows the FileChecker again.
            key(i == 0 ? Screen.rightSoftKey : Screen.leftSoftKey);
            assertNull(dialog());
            assertEquals(i == 1, page.currentPage() instanceof FileChecker);
        }
    }

    @Test
    public void nameEditAndErrorBox() throws Exception {
        SaveDialog d = open(true);
        keys(UP, UP);
        for (int i = 0; i < 2; i++) {
            key(FIRE);
            TextBox box = (TextBox) Screen.getInstance().currentDisplayable();
            // The box shows the name without its extension. The .txt is kept when the name is
            // changed.
            assertEquals(i == 0 ? "w8" : "a", box.getString());
            box.setString(i == 0 ? "a" : "a/b");
            command(Strings.get("qtj_game_ok"));
        }
        assertEquals("a/b.txt", d.fileName);
        keys(DOWN, DOWN, DOWN, FIRE);
        // "a/b" is not a valid file name, so saving shows an error message box.
        assertEquals(BrowserController.REQUEST_BACK, d.dialog.getKind());
        key(Screen.leftSoftKey);
        // The left soft key closes only the message box, and the save dialog stays open.
        assertNull(d.dialog);
        assertSame(d, dialog());
    }

    @Test
    public void folderListAndBrowser() throws Exception {
        SaveDialog d = open(false);
        keys(UP, FIRE);
        assertTrue(d.folderListOpen);
        keys(DOWN, FIRE);
        assertEquals(Strings.get("qtj_download_photos"), get(d, "currentPath"));
        // This opens a list of folders on the file system, filled in the background, so the test
        // waits for more than one entry.
        keys(FIRE, DOWN, FIRE);
        final List list = (List) Screen.getInstance().currentDisplayable();
        waitFor(new Condition() {
            public boolean holds() {
                return list.size() > 1;
            }
        });
        // The row for "e/" is found by name, since its position in the list is not fixed.
        list.setSelectedIndex(list.getString(0).equals("e/") ? 0 : 1, true);
        command(Strings.get("qtj_mi_choose"));
        assertEquals("file:///e/", get(d, "currentPath"));
        assertEquals("file:///e/", new String(Preferences.getInstance().getChars(524316)));
    }

    @Test
    public void chooseKeyDownloadsIntoTheChosenSystemFolder() throws Exception {
        SaveDialog d = open(true);
        final File f = new File(fs + "e/w8.txt");
        f.delete();
        keys(UP, FIRE, DOWN, FIRE);
        assertEquals(Strings.get("qtj_download_photos"), get(d, "currentPath"));
        // The left soft key downloads straight into the chosen root, which maps to fs + "e/".
        key(Screen.leftSoftKey);
        waitFor(new Condition() {
            public boolean holds() {
                return f.length() == 2;
            }
        });
    }

    @Test
    public void keysScrollAndTaps() throws Exception {
        SaveDialog d = open(false);
        Rect r = (Rect) get(d, "pathRect");
        // Tapping the path row opens the folder list, and a second tap closes it.
        tap(r.x + 5, r.y + 5);
        assertTrue(d.folderListOpen);
        tap(r.x + 5, r.y + 5);
        assertFalse(d.folderListOpen);
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, get(d, "focusIndex"));
        // Six DOWN presses leave focus on row 5 with the list scrolled by three rows.
        assertEquals(3, get(d, "scrollOffset"));
        r = (Rect) get(d, "markerRect");
        // With a 16 px font, the tap lands 3*19=57 px above the marker. This asks for settings,
        // which open in a third tab.
        tap(r.x + 2, r.y + 2 - 3 * (Config.getFont(Config.fontId).getHeight() + 3));
        assertTrue(d.settingsRequested);
        assertEquals(3, page.tabCount());
    }

    @Test
    public void fileNameRules() throws Exception {
        assertTrue(FileNameUtils.isValid("a b.txt"));
        // The invalid names include null, a blank, an extension alone, "..", path and control
        // characters, and a name of 256 characters.
        String[] bad = { null, " ", ".txt", "..", "a/b", "a:b", "a\tb", new String(new char[256]).replace((char) 0, (char) 97) };
        for (int i = 0; i < bad.length; i++)
            assertFalse(bad[i], FileNameUtils.isValid(bad[i]));
        String dir = FileUtils.getDefaultDirectory();
        new FileOutputStream(fs + dir.substring(8) + "w8.rob").close();
        // An existing w8.rob makes makeUnique add "(1)". Passing 7 instead appends "_7".
        assertEquals("w8(1).rob", FileNameUtils.makeUnique("w8.rob", dir, -1));
        assertEquals("w8_7.rob", FileNameUtils.makeUnique("w8.rob", dir, 7));
        assertEquals("file:///c/d/", FileNameUtils.resolve("file:///c", "d"));
        assertEquals("file:///c/", FileNameUtils.resolve("file:///c/d/", ".."));
        assertEquals("file:///", FileNameUtils.resolve("file:///c/", ".."));
    }
}
