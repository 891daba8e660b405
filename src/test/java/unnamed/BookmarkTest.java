/*
 * JUnit tests that drive the browser through the emulator's menus and forms and check bookmarks,
 * stored history, web search and the stored input history. Each test starts from Emulator.home(),
 * and reset calls it again afterwards. Pages come from a local HTTP server started lazily by
 * page(), which titles each page with its request path. open() loads a URL in a new tab and waits
 * until the tab's pendingLoad is negative. Menus are walked with digit keys, commands are pressed
 * by their localized label, and stores are read back directly from their records.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class BookmarkTest {
    /**
     * Root URL of the local server, set by the first page() call and shared by every test in the
     * run.
     */
    private static String base;

    @After
    public void reset() throws Exception {
        Emulator.home();
    }

    @Test
    public void saveIsOffOnTheStartTabAndKeepsTheShownAddressOfTheSamePage() throws Exception {
        BrowserPage home = Emulator.home();
        String before = bookmarks();
        // On the start tab, menu 1 then 2 must leave the stored bookmarks unchanged.
        menu(home, '1', '2');
        assertEquals(before, bookmarks());
        String url = page("/saved");
        Snapshot doc = open(home, url).content.document;
        // Gives the loaded page a different alternate key; the save must still store the loaded
        // url and not that key.
        doc.altKey = page("/other");
        menu(home, '1', '2');
        assertTrue(bookmarks().indexOf(url) >= 0);
        assertTrue(bookmarks().indexOf(doc.altKey) < 0);
        // An alternate key naming the same path, upper-cased and with a dot-dot segment, is
        // expected to be saved as written.
        doc.altKey = base.toUpperCase() + "/x/../saved";
        menu(home, '1', '2');
        assertTrue(bookmarks().indexOf(doc.altKey) >= 0);
    }

    @Test
    public void storedBookmarksOpenInATab() throws Exception {
        BrowserPage home = Emulator.home();
        home.controller.addBookmark("Mark", page("/mark"));
        Preferences.bookmarks().close();
        menu(home, '1', '1');
        // The added bookmark is expected last in the list reached through the right soft key, and
        // opening it loads its page.
        assertTrue(current() instanceof List);
        Screen.getInstance().goBack();
        Emulator.key(Screen.rightSoftKey);
        List list = (List) current();
        int last = list.size() - 1;
        assertEquals("Mark", list.getString(last));
        list.setSelectedIndex(last, true);
        press("qtj_mi_open");
        assertEquals(page("/mark"), home.currentPage().content.getPageUrl());
    }

    @Test
    public void loadedPagesTopTheStoredHistoryOnceAndOpenFromIt() throws Exception {
        BrowserPage home = Emulator.home();
        // /h1 is opened twice; the list should show it once, most recent first, ahead of /h2.
        // Entries show page titles, which the server sets to the request path.
        open(home, page("/h1"));
        open(home, page("/h2"));
        open(home, page("/h1"));
        Preferences.history().close();
        menu(home, '2', '4');
        List list = (List) current();
        assertEquals("/h1", list.getString(0));
        assertEquals("/h2", list.getString(1));
        assertFalse("/h1".equals(list.getString(2)));
        list.setSelectedIndex(1, true);
        press("qtj_mi_open");
        assertEquals(page("/h2"), home.currentPage().content.getPageUrl());
    }

    @Test
    public void searchOpensTheChosenEngineAndKeepsTheChoice() throws Exception {
        BrowserPage home = Emulator.home();
        menu(home, '2', '2');
        ((TextField) ((Form) current()).get(0)).setString("");
        press("qtj_mi_search");
        assertTrue(current() instanceof Alert);
        Emulator.home();
        menu(home, '2', '2');
        Form form = (Form) current();
        ((TextField) form.get(0)).setString("a b");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        press("qtj_mi_search");
        // Expected url is the third engine's prefix for key "13" plus the keyword, with the space
        // encoded as %20.
        String url = Config.getSearchEngineUrls("13")[2] + "a%20b";
        assertTrue(url.startsWith(Config.getServiceBase() + "search?ch=13"));
        assertEquals(url, home.currentPage().content.getPageUrl());
        assertTrue(inputHistory().indexOf(url) >= 0);
        // The chosen engine index is stored under settings key 524318, and the next search form
        // shows it selected again.
        assertEquals(2, Preferences.settings().getInt(524318));
        home.controller.showSearchForm();
        ChoiceGroup engines = (ChoiceGroup) ((Form) current()).get(1);
        assertEquals(2, engines.getSelectedIndex());
        engines.setSelectedIndex(0, true);
        press("qtj_game_back");
    }

    @Test
    public void copyClearAndPasteActOnTheKeyword() throws Exception {
        Emulator.home().controller.showSearchForm();
        TextField keyword = (TextField) ((Form) current()).get(0);
        keyword.setString("word");
        // Copy puts the keyword on the clipboard, clear empties the field, and paste brings the
        // text back.
        press("qtj_mi_copy");
        press("qtj_browser_clear_input");
        assertEquals("", keyword.getString());
        press("qtj_mi_paste");
        assertEquals("word", keyword.getString());
        press("qtj_game_back");
    }

    @Test
    public void inputHistoryKeepsASearchOnceAndDropsItWhenNoTabOpens() throws Exception {
        BrowserPage home = Emulator.home();
        BrowserController c = home.controller;
        String url = Config.getSearchEngineUrls("13")[0] + "twice";
        c.searchWeb("twice");
        c.searchWeb("twice");
        String all = inputHistory();
        // First and last positions match only when the search url is stored once.
        assertEquals(all.indexOf(url), all.lastIndexOf(url));
        // Fills every tab slot, so the next search has no tab to open in. It must then fail, and
        // the url stored earlier must be gone from the input history.
        while (home.tabCount() < Defaults.maxTabs) {
            c.openUrlInTab("about:blank", false);
        }
        assertFalse(c.searchWeb("twice"));
        assertTrue(inputHistory().indexOf(url) < 0);
    }

    private static void press(String label) throws Exception {
        Emulator.command(Strings.get(label));
    }

    private static Object current() {
        return Screen.getInstance().currentDisplayable();
    }

    private static void menu(BrowserPage home, char item, char subItem) {
        home.openMenu();
        Emulator.key(item);
        Emulator.key(subItem);
        // Leaves the page holding no menu once the command has run.
        home.menu = null;
    }

    private static String bookmarks() throws Exception {
        // Only record 1 of the bookmark store is read; a null record reads as an empty string.
        byte[] data = Preferences.bookmarks().getBytes(1);
        return data == null ? "" : new String(data, "ISO-8859-1");
    }

    private static String inputHistory() throws Exception {
        RecordStore store = RecordStore.openRecordStore(FileUtils.historyStore, true);
        String all = "";
        // Record ids run from 1 to getNextRecordID() - 1. Deleted ids throw and are skipped, so
        // the result joins every record that remains.
        for (int id = 1; id < store.getNextRecordID(); id++) {
            try {
                all += new String(store.getRecord(id), "ISO-8859-1");
            } catch (Exception deleted) {
            }
        }
        store.closeRecordStore();
        return all;
    }

    private static BrowserTab open(BrowserPage home, String url) throws Exception {
        home.controller.openUrlInTab(url, false);
        final BrowserTab tab = home.currentPage();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return tab.pendingLoad < 0;
            }
        });
        return tab;
    }

    private static String page(String path) throws Exception {
        if (base == null) {
            // Port 0 lets the system pick a free port; one server serves every path for the whole
            // run.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange x) throws java.io.IOException {
                    // The title is the request path, such as /h1, which is what the history list
                    // shows.
                    byte[] body = ("<title>" + x.getRequestURI() + "</title>x").getBytes();
                    x.sendResponseHeaders(200, body.length);
                    x.getResponseBody().write(body);
                    x.close();
                }
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base + path;
    }
}
