/*
 * JUnit tests for copying links, images and free text, pasting into form fields, the saved
 * form-entry store, and the call, text message and platform-link actions. A server started once
 * serves a single page with a phone number, a mailto link, an image link and a form, and it counts
 * requests for the image. open() loads that page in a new tab and waits for both the load and an
 * image fetch. Helpers press keys and menu digits, read private fields by reflection and compare
 * the toast text with localized strings. A Message listener collects platform messages into log,
 * so dispatched tel: and mailto: requests can be awaited.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BaseMessage.*;
import static unnamed.Strings.get;

import com.sun.net.httpserver.HttpServer;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.microemu.app.ui.Message;

public class CopyTest {
    static String url, log = "";
    /**
     * Requests for /i; volatile because the server thread writes it while tests poll it.
     */
    static volatile int images;
    static final int D = Emulator.DOWN, R = Emulator.RIGHT, F = Emulator.FIRE;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            images += x.getRequestURI().getPath().equals("/i") ? 1 : 0;
            byte[] r = ("<title>T</title><p>Call 555-1234 now</p><p>Two</p><a href='mailto:m@x'>M</a>"
                    + "<a href=b><img src=i></a><form><input name=u><input type=password name=p></form>").getBytes();
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        Message.addListener((l, t, m, e) -> log += m);
    }

    @After
    public void end() throws Exception {
        Emulator.home().exitCopyMode();
    }

    static BrowserPage open() throws Exception {
        BrowserPage p = Emulator.home();
        int before = images;
        p.controller.openUrlInTab(url, false);
        // Waits for the image fetch as well as the page load, then pauses and presses DOWN once
        // before the tests navigate.
        Emulator.waitFor(() -> p.currentPage().pendingLoad < 0 && images > before);
        Thread.sleep(200);
        k(D);
        return p;
    }

    static Object field(Object o, String f) {
        try {
            // A null object reads a static field of DrawUtils instead; any reflection failure
            // becomes an Error that fails the test.
            java.lang.reflect.Field x = (o == null ? DrawUtils.class : o.getClass()).getDeclaredField(f);
            x.setAccessible(true);
            return x.get(o);
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Searches the menu's private items vector; an absent command counts as enabled.
     */
    static boolean off(Menu m, int command) {
        for (Object i : (java.util.Vector) field(m, "items"))
            if (((MenuItem) i).command == command)
                return ((MenuItem) i).isDisabled();
        return false;
    }

    /**
     * Presses DOWN until the editor's current item has the given kind, so such an item must exist
     * on the page.
     */
    static <T> T focus(BrowserPage p, int kind) {
        TextEditor e = p.currentPage().content.editor;
        while (e.currentItem.kind != kind)
            k(D);
        return (T) e.currentItem;
    }

    /**
     * Grabs the submenu opened by menu 4 then 2 before choosing the item, so the caller can check
     * its disabled entries.
     */
    static Menu copy(BrowserPage p, char item) {
        p.openMenu();
        k('4', '2');
        Menu m = (Menu) field(field(p.menu, "submenu"), "submenu");
        k(item);
        return m;
    }

    /**
     * With a=5, n=8 and key R: after command 125, RIGHT is pressed five times, FIRE at i=5, R
     * eight times and FIRE at i=14, 15 keys in all.
     */
    static void select(BrowserPage p, int a, int n, int key) {
        p.handleCommand(125, -1);
        for (int i = 0; i < a + n + 2; i++)
            k(i == a || i > a + n ? F : i < a ? R : key);
    }

    static void k(int... keys) {
        for (int c : keys)
            Emulator.key(c);
    }

    static void key(String l) throws Exception {
        Emulator.command(get(l));
    }

    /**
     * pre is a count such as "8" that precedes the localized message.
     */
    static void check(String pre, String k) {
        assertEquals(pre + get(k), field(null, "toastText"));
    }

    static String clip() {
        return Clipboard.getInstance().getContent();
    }

    @Test
    public void copyAndPaste() throws Exception {
        BrowserPage p = open();
        focus(p, KIND_LINK);
        Menu m = copy(p, '4');
        // With the mailto link focused, commands 33 and 73 are disabled and 72, 32, 31 and 30 are
        // enabled; item 4 copies the link url.
        assertTrue(off(m, 33) & off(m, 73));
        assertFalse(off(m, 72) | off(m, 32) | off(m, 31) | off(m, 30));
        assertEquals("mailto:m@x", clip());
        check("", "qtj_copy_success");
        focus(p, KIND_IMAGE);
        copy(p, '5');
        assertEquals(url + "i", clip());
        InputField f = focus(p, KIND_INPUT);
        copy(p, '2');
        // Item 2 on the input field pastes the clipboard, which still holds the image url.
        assertEquals(url + "i", f.value);
        Clipboard.getInstance().copy("+");
        // Command 136 appends the clipboard text; with a null clipboard it shows the
        // null-clipboard toast instead.
        p.handleCommand(136, -1);
        assertEquals(url + "i+", f.value);
        Clipboard.getInstance().copy(null);
        p.handleCommand(136, -1);
        check("", "qtj_clipboard_null");
    }

    @Test
    public void freeCopy() throws Exception {
        BrowserPage p = open();
        select(p, 5, 8, R);
        // Eight characters from offset 5 cover "555-1234" in "Call 555-1234 now".
        check("8", "qtj_ibg_n_char_selected");
        k('1');
        assertEquals("555-1234", clip());
        p.handleCommand(125, -1);
        k(Screen.rightSoftKey);
        assertEquals(0, p.currentPage().content.getCopyMode());
    }

    @Test
    public void selectionRules() throws Exception {
        BrowserPage p = open();
        // Moving LEFT four times from offset 4, the space after "Call", selects "Call"; command
        // 145 is then disabled in the popup menu.
        select(p, 4, 4, Emulator.LEFT);
        PageContent c = p.currentPage().content;
        assertEquals("Call", c.getSelectedText());
        assertTrue(off(p.popupMenu, 145));
        k(Screen.rightSoftKey, Screen.rightSoftKey);
        // From offset 14, the 'n' of "now", one DOWN spans into the next paragraph, joined by a
        // newline.
        select(p, 14, 1, D);
        assertEquals("now\nTwo", c.getSelectedText());
    }

    @Test
    public void formFill() throws Exception {
        FormStore.clear();
        BrowserPage p = open();
        InputField u = focus(p, KIND_INPUT), pw = focus(p, KIND_PASSWORD);
        u.setValue("al");
        pw.setValue("pw");
        // Menu 5 then 2 saves the form; the entry label is the page title, a hyphen and the user
        // name.
        k('5', '2');
        assertEquals("T-al", ((String[]) FormStore.formEntries.elementAt(0))[0]);
        u.setValue("");
        pw.setValue("");
        k(F, D, D, F);
        assertEquals("alpw", u.value + pw.value);
        k(F, '2');
        key("qtj_mi_del");
        assertEquals(0, FormStore.formEntries.size());
    }

    @Test
    public void savedEntryStore() throws Exception {
        // Twelve labels, then L5 again with a null password. After reloading, ten entries remain,
        // L5 first and then L11, and the null password reads back as an empty string.
        for (int i = 0; i < 12; i++)
            FormStore.add("L" + i, "u", "p");
        FormStore.add("L5", "v", null);
        java.util.Vector v = FormStore.formEntries;
        // Emptying the vector and calling the private static load rebuilds it from storage.
        v.removeAllElements();
        java.lang.reflect.Method m = FormStore.class.getDeclaredMethod("load");
        m.setAccessible(true);
        m.invoke(null);
        assertEquals(10, v.size());
        assertArrayEquals(new String[] { "L5", "v", "" }, (String[]) v.elementAt(0));
        assertEquals("L11", ((String[]) v.elementAt(1))[0]);
        FormStore.clear();
    }

    @Test
    public void call() throws Exception {
        BrowserPage p = open();
        select(p, 5, 8, R);
        k('4');
        // Item 4 opens a call box holding only the digits, without the hyphen.
        assertEquals("5551234", ((TextBox) field(p.controller, "telBox")).getString());
        key("qtj_make_call");
        // The call reaches the platform as a tel: message seen by the listener.
        Emulator.waitFor(() -> log.contains("tel:5551234"));
        // After command 137, the same call shows the call-failed toast.
        p.handleCommand(137, -1);
        key("qtj_make_call");
        check("", "qtj_number_call_failed");
    }

    @Test
    public void textMessage() throws Exception {
        BrowserPage p = open();
        select(p, 5, 8, R);
        Clipboard.getInstance().copy("!");
        k('3');
        // A varying recipient keeps this run's entry distinct in the outbox file.
        String n = "" + System.nanoTime() % 100000;
        ((TextField) field(p.controller, "phoneField")).setString(n);
        key("qtj_mi_paste");
        key("qtj_send_message");
        Emulator.waitFor(() -> get("qtj_sms_sent").equals(field(null, "toastText")));
        // Expects the sent text, the selection plus the pasted "!", in sms-outbox.txt in the
        // user's home directory.
        assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("user.home"),
                "sms-outbox.txt"))).contains("to=" + n + " text=555-1234!"));
    }

    @Test
    public void linkForThePlatform() throws Exception {
        BrowserPage p = open();
        focus(p, KIND_LINK);
        // FIRE on the link and OK in the prompt hand the mailto url to the platform.
        k(F);
        key("qtj_game_ok");
        Emulator.waitFor(() -> log.contains("mailto:m@x"));
    }
}
