/*
 * Runs a local HTTP server on a free loopback port. Each path gets a page titled with that path
 * and padded with sixty words, and a few paths add links, an image, forms, WML cards, a cookie, a
 * 3-second delay or a 404. Each request's method, path and body is appended to a shared log, and
 * the tests drive tabs through the emulator and compare titles, scroll offsets and the log's tail.
 * The server thread and the tests share the static fields. keys() waits until no load is pending,
 * so each assertion sees a settled page.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BaseMessage.*;
import static unnamed.Emulator.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import javax.microedition.lcdui.*;
import org.junit.*;

public class PageTest {
    /**
     * log grows across all tests, which is why checks use endsWith. cookie keeps the Cookie header
     * of the latest request.
     */
    static String url, log = "", cookie;
    static BrowserPage page;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().toString(), b = "<title>" + p + "</title><p>";
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int c; (c = x.getRequestBody().read()) >= 0;)
                o.write(c);
            // Image fetches are left out of the log, so the endsWith checks see only page and form
            // requests.
            log += p.equals("/i") ? "" : x.getRequestMethod() + p + " " + o + "\n";
            cookie = x.getRequestHeaders().getFirst("Cookie");
            o.reset();
            // Sixty words make the page long enough to scroll and give its first block a height
            // over 99 px.
            for (int i = 0; i < 60; i++)
                b += "word ";
            if (p.equals("/a"))
                b += "<a href=b>B</a><img src=i><form action=s><input name=n><input type=password name=p><select name=c>"
                        + "<option value=x>X<optgroup label=G><option value=y>Y</select><input type=submit></form>"
                        + "<form action=s method=post><input name=q value=1><input type=submit>";
            if (p.equals("/w"))
                b = "<wml><card><input name=u value='a b'/><anchor>Go<go href=s><postfield name=u value='$(u:escape)'/>";
            if (p.equals("/v"))
                b = "<wml><card><input name=a value='t'/><input name=b value='2'/><a href='$a?b=$b'>L</a>";
            if (p.equals("/l"))
                b = "<a href=b>B</a>";
            if (p.equals("/b"))
                x.getResponseHeaders().add("Set-Cookie", "k=v");
            // The image is a 9x9 TYPE_INT_RGB picture encoded as PNG.
            if (p.equals("/i"))
                javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(9, 9, 1), "png", o);
            else
                o.write(b.getBytes());
            // The delay comes after the body is built, so a test can cancel while the tab still
            // waits.
            if (p.equals("/z"))
                java.util.concurrent.locks.LockSupport.parkNanos(3000000000L);
            x.sendResponseHeaders(p.equals("/x") ? 404 : 200, o.size());
            o.writeTo(x.getResponseBody());
            x.close();
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    static PageContent open(String path) throws Exception {
        page = home();
        page.controller.openUrlInTab(url + path, false);
        keys();
        return page.currentPage().content;
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++)
            key(codes[i]);
        // A negative pendingLoad means the current tab has no load in flight.
        waitFor(() -> page.currentPage().pendingLoad < 0);
    }

    static String title() {
        return page.currentPage().getTitle();
    }

    static BaseMessage focus(PageContent c, int kind) {
        // Makes at most 40 DOWN presses. If no item of that kind is reached, it returns whatever
        // is focused.
        for (int i = 0; i < 40 && (c.editor.currentItem == null || c.editor.currentItem.kind != kind); i++)
            key(DOWN);
        return c.editor.currentItem;
    }

    @Test
    public void openLoadsInANewTab() throws Exception {
        page = home();
        page.controller.openUrlInTab(url + "z", false);
        // The new tab is selected at once, before its slow load finishes.
        assertEquals(1, page.selectedTab);
        // Going back while /z is still loading means its title never appears.
        keys(Screen.rightSoftKey);
        assertFalse(title().equals("/z"));
        PageContent c = open("a");
        assertEquals("/a", title());
        waitFor(() -> c.editor.images.containsKey(url + "i"));
        BaseMessage t = (BaseMessage) c.editor.post.header.get(0);
        // The wrapped text must fit the content width.
        assertTrue(t.x + t.width <= page.contentRect.width && t.height > 99);
    }

    @Test
    public void keysAndTapsNavigate() throws Exception {
        PageContent c = open("a");
        keys(DOWN, DOWN);
        // A negative scrollY means the content has moved up.
        assertTrue(c.editor.scrollY < 0);
        focus(c, KIND_INPUT);
        // UP from the first input reaches link B. The link opens in the same tab, so the count
        // stays at the start tab plus this one.
        keys(UP, FIRE);
        assertEquals(2, page.tabCount());
        assertEquals("/b", title());
        keys(Screen.rightSoftKey);
        assertEquals("/a", title());
        Screen s = Screen.getInstance();
        // A 150 px drag to the right goes forward to /b again.
        s.pointerPressed(20, 99);
        s.pointerDragged(170, 99);
        s.pointerReleased(170, 99);
        keys();
        assertEquals("/b", title());
        keys(Screen.rightSoftKey);
        keys('2');
        keys('8');
        // Each of the two digit keys led to a fresh GET of /b.
        assertTrue(log.endsWith("GET/b \nGET/b \n"));
        keys(Screen.rightSoftKey);
        c.load(url + "s");
        keys();
        keys(Screen.rightSoftKey);
        assertEquals("/a", title());
        key('6');
        // '6' scrolls to the bottom. With a 280 px viewport and 900 px of content, scrollY is
        // -620.
        assertEquals(page.contentRect.height - c.editor.contentHeight, c.editor.scrollY);
        key('3');
        assertEquals(0, c.editor.scrollY);
        key('4');
        assertTrue(c.editor.scrollY < 0);
    }

    @Test
    public void startPageLinksWork() throws Exception {
        page = home();
        key(DOWN);
        key(FIRE);
        assertEquals(2, page.tabCount());
        assertTrue(page.getTab(1).content.url.startsWith(Config.getServiceBase()));
    }

    @Test
    public void formsAreFilledAndSent() throws Exception {
        PageContent c = open("a");
        for (int k = 4; k < 6; k++) {
            focus(c, k);
            key(FIRE);
            ((TextBox) Screen.getInstance().currentDisplayable()).setString("a b");
            command(Strings.get("qtj_game_ok"));
        }
        assertEquals("***", ((InputField) c.editor.currentItem).getDisplayText());
        focus(c, KIND_SELECT);
        // FIRE opens the select, DOWN moves to option Y inside the optgroup, and FIRE picks it.
        keys(FIRE, DOWN, FIRE);
        focus(c, KIND_BUTTON);
        keys(FIRE);
        // Spaces are sent as %20, and the password is sent as typed although it is shown as stars.
        assertTrue(log.endsWith("GET/s?n=a%20b&p=a%20b&c=y \n"));
        c.back();
        keys();
        focus(c, KIND_BUTTON);
        // From the first form's button, two DOWN presses reach the second form's button, which
        // posts q=1.
        keys(DOWN, DOWN, FIRE);
        assertTrue(log.endsWith("POST/s q=1\n"));
        c.load(url + "w");
        keys();
        focus(c, KIND_LINK);
        keys(FIRE);
        // $(u:escape) turns "a b" into a%20b, and query encoding then turns % into %25, giving
        // a%2520b.
        assertTrue(log.endsWith("GET/s?u=a%2520b \n"));
        c.load(url + "v");
        keys();
        focus(c, KIND_LINK);
        keys(FIRE);
        // $a is replaced by the card variable a, which is t, and $b by 2.
        assertTrue(log.endsWith("GET/t?b=2 \n"));
    }

    @Test
    public void failedLoadsOfferRetry() throws Exception {
        PageContent c = open("a");
        c.load(url + "x");
        keys();
        keys(Screen.leftSoftKey);
        // The left soft key retries, so /x is requested twice and the load dialog is shown again.
        assertTrue(log.endsWith("GET/x \nGET/x \n"));
        assertEquals(BrowserController.REQUEST_LOAD, page.dialog.getKind());
        // Port 1 refuses the connection, which gives the same load dialog as the 404.
        c.load("http://127.0.0.1:1/");
        keys();
        assertEquals(BrowserController.REQUEST_LOAD, page.dialog.getKind());
        key(Screen.rightSoftKey);
        assertNull(page.dialog);
        assertEquals("/a", title());
        // Dismissing the dialog keeps the previous page and its URL.
        assertEquals(url + "a", c.getPageUrl());
        // A tab whose only load failed has no page URL.
        assertNull(open("x").getPageUrl());
    }

    @Test
    public void swipeAcrossALinkOnlyGoesBack() throws Exception {
        PageContent c = open("s");
        c.load(url + "l");
        keys();
        Screen s = Screen.getInstance();
        int x = page.contentRect.x + 2, y = page.contentRect.y + 2;
        // A 100 px leftward swipe starts on the link at the top left. It goes back to /s and does
        // not follow the link.
        s.pointerPressed(x + 100, y);
        s.pointerDragged(x, y);
        s.pointerReleased(x, y);
        keys();
        assertEquals("/s", title());
    }

    @Test
    public void cookiesAreSentBack() throws Exception {
        open("b").load(url + "s");
        keys();
        // /b set the cookie, and the next request to the same host carries it.
        assertEquals("k=v", cookie);
    }

    @Test
    public void symbolGridInserts() throws Exception {
        PageContent c = open("a");
        InputField f = (InputField) focus(c, KIND_INPUT);
        // '*' on a focused input enters edit mode.
        key('*');
        assertEquals(PageContent.MODE_EDIT, c.mode);
        key(RIGHT);
        key(FIRE);
        key('*');
        Rect r = Screen.getInstance().getBounds();
        // With a 240 px width and a 16 px font, cell is 20, n is 232/20=11 and m is
        // (240-220)/2=10. The tap lands in the grid's first column.
        int cell = Fonts.charFont.getHeight() + 4, n = (r.width - 8) / cell, m = (r.width - n * cell) / 2;
        tap(m + 1, r.height - (32 + n) / n * cell - m - 23);
        assertEquals(", ", f.value);
    }
}
