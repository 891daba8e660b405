package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.*;
import org.junit.*;

public class PageTest {
    static String url, log = "";

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String p = x.getRequestURI().toString(), b = "<title>" + p + "</title><p>";
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (int c; (c = x.getRequestBody().read()) >= 0;)
                    o.write(c);
                log += x.getRequestMethod() + p + " " + o + " " + x.getRequestHeaders().getFirst("Cookie") + "\n";
                o.reset();
                for (int i = 0; i < 60; i++)
                    b += "word ";
                if (p.equals("/a"))
                    b += "<a href=b>B</a><img src=i><form action=s><input name=n><input type=password name=p><select name=c>"
                            + "<option value=x>X<optgroup label=G><option value=y>Y</select><input type=submit></form>"
                            + "<form action=s method=post><input name=q value=1><input type=submit>";
                if (p.equals("/w"))
                    b = "<wml><card><input name=\"u\" value=\"a b\"/><anchor>Go<go href=\"s\">"
                            + "<postfield name=\"u\" value=\"$(u:escape)\"/></go></anchor></card></wml>";
                if (p.equals("/b"))
                    x.getResponseHeaders().add("Set-Cookie", "k=v");
                if (p.equals("/i"))
                    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(9, 9, 1), "png", o);
                else
                    o.write(b.getBytes());
                if (p.equals("/z"))
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                x.sendResponseHeaders(p.equals("/x") ? 404 : 200, o.size());
                o.writeTo(x.getResponseBody());
                x.close();
            }
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    static BrowserPage open(String path) throws Exception {
        BrowserPage page = Emulator.home();
        page.controller.openUrlInTab(url + path, false);
        return idle(page);
    }

    static BrowserPage idle(final BrowserPage page) throws Exception {
        Thread.sleep(100);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return page.currentPage().pendingLoad < 0;
            }
        });
        return page;
    }

    static BaseMessage focus(PageContent c, int kind) {
        for (int i = 0; i < 40 && (c.editor.currentItem == null || c.editor.currentItem.kind != kind); i++)
            Emulator.key(Emulator.DOWN);
        return c.editor.currentItem;
    }

    static void keys(BrowserPage page, int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++)
            Emulator.key(codes[i]);
        idle(page);
    }

    @Test
    public void openShowsThePageInANewTabAfterTheCurrentOne() throws Exception {
        BrowserPage page = Emulator.home();
        page.controller.openUrlInTab(url + "z", false);
        assertEquals(1, page.selectedTab);
        page.buildMenuItems();
        assertEquals(96, page.rightSoftKey.command);
        keys(page, Screen.rightSoftKey);
        final PageContent c = open("a").currentPage().content;
        assertEquals("/a", page.currentPage().getTitle());
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return c.editor.images.containsKey(url + "i");
            }
        });
        synchronized (c) {
            BaseMessage[] lines = ((BaseMessage) c.editor.post.header.get(0)).children;
            assertTrue(lines.length > 3);
            for (int i = 0; i < lines.length; i++)
                assertTrue(lines[i].x + lines[i].width <= page.contentRect.width);
        }
    }

    @Test
    public void keysAndTapsMoveFocusFollowLinksScrollAndWalkTheHistory() throws Exception {
        BrowserPage page = open("a");
        BrowserTab tab = page.currentPage();
        keys(page, Emulator.DOWN, Emulator.DOWN);
        assertTrue(tab.content.editor.scrollY < 0);
        focus(tab.content, BaseMessage.KIND_INPUT);
        keys(page, Emulator.UP, Emulator.FIRE);
        assertEquals(2, page.tabCount());
        assertEquals("/b", tab.getTitle());
        page.buildMenuItems();
        assertEquals(97, page.rightSoftKey.command);
        keys(page, Screen.rightSoftKey);
        assertEquals("/a", tab.getTitle());
        Screen s = Screen.getInstance();
        s.pointerPressed(20, 99);
        s.pointerDragged(170, 99);
        s.pointerReleased(170, 99);
        keys(page);
        assertEquals("/b", tab.getTitle());
        keys(page, Screen.rightSoftKey);
        keys(page, '2');
        keys(page, '8');
        assertTrue(log.endsWith("GET/b  k=v\nGET/b  k=v\n"));
        tab.content.load(url + "s");
        idle(page);
        assertFalse(tab.content.canScrollUp());
        tab.handleCommand(97, -1);
        idle(page);
        tab.handleCommand(97, -1);
        TextEditor e = idle(page).currentPage().content.editor;
        Emulator.key('6');
        int bottom = e.scrollY;
        assertEquals(tab.getViewBounds().height - e.contentHeight, bottom);
        Emulator.key('1');
        assertTrue(e.scrollY > bottom);
        Emulator.key('4');
        assertEquals(bottom, e.scrollY);
        Emulator.key('3');
        assertEquals(0, e.scrollY);
    }

    @Test
    public void startPageLinksOpenInANewTab() throws Exception {
        BrowserPage page = Emulator.home();
        assertTrue(page.currentPage().content.editor.items.size() > 3);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, page.tabCount());
        assertTrue(page.currentPage().content.url.startsWith(Config.getServiceBase() + "pages/"));
    }

    @Test
    public void formFieldsAreEditedChosenAndSubmitted() throws Exception {
        BrowserPage page = open("a");
        PageContent c = page.currentPage().content;
        for (int k = 4; k < 6; k++) {
            focus(c, k);
            Emulator.key(Emulator.FIRE);
            TextBox box = (TextBox) Screen.getInstance().currentDisplayable();
            assertEquals(k == 5, (box.getConstraints() & TextField.PASSWORD) != 0);
            box.setString("a b");
            Emulator.command(Strings.get("qtj_game_ok"));
        }
        assertEquals("***", ((InputField) c.editor.currentItem).getDisplayText());
        focus(c, BaseMessage.KIND_SELECT);
        keys(page, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals("Y", ((Session) c.editor.currentItem).getDisplayText());
        focus(c, BaseMessage.KIND_BUTTON);
        keys(page, Emulator.FIRE);
        assertTrue(log.endsWith("GET/s?n=a%20b&p=a%20b&c=y  k=v\n"));
        c.back();
        idle(page);
        focus(c, BaseMessage.KIND_BUTTON);
        keys(page, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(log.endsWith("POST/s q=1 k=v\n"));
        c.load(url + "w");
        idle(page);
        focus(c, BaseMessage.KIND_LINK);
        keys(page, Emulator.FIRE);
        assertTrue(log.endsWith("GET/s?u=a%2520b  k=v\n"));
    }

    @Test
    public void failedLoadsAskToRetryAndCancelKeepsThePage() throws Exception {
        BrowserPage page = open("a");
        for (int i = 0; i < 2; i++) {
            page.currentPage().content.load(i == 0 ? url + "x" : "http://127.0.0.1:1/");
            idle(page);
            assertEquals(BrowserController.REQUEST_LOAD, page.dialog.getKind());
            if (i == 0) {
                keys(page, Screen.leftSoftKey);
                assertTrue(log.endsWith("GET/x  k=v\nGET/x  k=v\n"));
            }
            Emulator.key(Screen.rightSoftKey);
            assertNull(page.dialog);
            assertEquals("/a", page.currentPage().getTitle());
        }
    }

    @Test
    public void cookiesComeBackToTheHost() throws Exception {
        BrowserPage page = open("b");
        page.currentPage().content.load(url + "s");
        idle(page);
        assertTrue(log.endsWith("GET/s  k=v\n"));
    }

    @Test
    public void symbolGridPutsTheChosenCharacterIntoTheField() throws Exception {
        BrowserPage page = open("a");
        PageContent c = page.currentPage().content;
        InputField f = (InputField) focus(c, BaseMessage.KIND_INPUT);
        Emulator.key('*');
        assertEquals(PageContent.MODE_EDIT, c.mode);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.key('*');
        Rect r = Screen.getInstance().getBounds();
        int cell = Fonts.charFont.getHeight() + 4, n = (r.width - 8) / cell, m = (r.width - n * cell) / 2;
        Emulator.tap(m + 1, r.height - (32 + n) / n * cell - m - 23);
        assertEquals(", ", f.value);
        page.buildMenuItems();
        Emulator.key(Screen.leftSoftKey);
        assertEquals(PageContent.MODE_NORMAL, c.mode);
    }
}
