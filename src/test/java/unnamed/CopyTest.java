package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.util.Vector;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.*;
import org.microemu.app.ui.*;

public class CopyTest {
    static String url, asked = "";
    static final int D = Emulator.DOWN, R = Emulator.RIGHT, F = Emulator.FIRE;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                byte[] r = ("<title>T</title><p>Call 555-1234 now</p><p>Two</p><a href=b>B</a><a href=b><img src=i></a>"
                        + "<a href='mailto:m@x'>M</a><form><input name=u><input type=password name=p></form>").getBytes();
                x.sendResponseHeaders(200, r.length);
                x.getResponseBody().write(r);
                x.close();
            }
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        Message.addListener(new MessageListener() {
            public void showMessage(int l, String t, String text, Throwable e) {
                asked += text;
            }
        });
    }

    @After
    public void leave() throws Exception {
        Emulator.home().exitCopyMode();
    }

    static BrowserPage open() throws Exception {
        final BrowserPage p = Emulator.home();
        p.controller.openUrlInTab(url, false);
        Thread.sleep(100);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return p.currentPage().pendingLoad < 0;
            }
        });
        Emulator.key(D);
        return p;
    }

    static Object get(Object o, String f) throws Exception {
        java.lang.reflect.Field x = (o == null ? DrawUtils.class : o.getClass()).getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o);
    }

    static boolean off(Menu m, int command) throws Exception {
        Vector v = (Vector) get(m, "items");
        for (int i = 0;; i++)
            if (((MenuItem) v.elementAt(i)).command == command)
                return ((MenuItem) v.elementAt(i)).isDisabled();
    }

    static InputField focus(BrowserPage p, int kind) {
        TextEditor e = p.currentPage().content.editor;
        for (int i = 0; i < 20 && e.currentItem.kind != kind; i++)
            Emulator.key(D);
        return e.currentItem instanceof InputField ? (InputField) e.currentItem : null;
    }

    static Menu copyMenu(BrowserPage p) throws Exception {
        p.openMenu();
        Emulator.key('4');
        Emulator.key('2');
        return (Menu) get(get(p.menu, "parent"), "parent");
    }

    static void select(BrowserPage p, int from, int keys, int key) throws Exception {
        p.handleCommand(125, -1);
        for (int i = 0; i < from + keys + 2; i++)
            Emulator.key(i == from || i > from + keys ? F : i < from ? R : key);
    }

    static void key(String label) throws Exception {
        Emulator.command(Strings.get(label));
    }

    static void check(String toast) throws Exception {
        assertEquals(toast, get(null, "toastText"));
    }

    static void waitFor(final String s, final boolean sms) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return (sms ? new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                            System.getProperty("user.home"), "sms-outbox.txt"))) : asked).contains(s);
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        });
    }

    static String clip() {
        return Clipboard.getInstance().getContent();
    }

    static Object shown() {
        return Screen.getInstance().currentDisplayable();
    }

    @Test
    public void copyMenuCopiesTheFocusedItemAndPastes() throws Exception {
        BrowserPage p = open();
        focus(p, BaseMessage.KIND_LINK);
        Menu m = copyMenu(p);
        assertTrue(off(m, 33) & off(m, 73));
        assertFalse(off(m, 72) | off(m, 32) | off(m, 31) | off(m, 30));
        Emulator.key('4');
        assertEquals(url + "b", clip());
        check(Strings.get("qtj_copy_success"));
        focus(p, BaseMessage.KIND_IMAGE);
        copyMenu(p);
        Emulator.key('5');
        assertEquals(url + "i", clip());
        InputField f = focus(p, BaseMessage.KIND_INPUT);
        copyMenu(p);
        Emulator.key('2');
        assertEquals(url + "i", f.value);
        Clipboard.getInstance().copy("");
        p.handleCommand(136, -1);
        check(Strings.get("qtj_clipboard_null"));
    }

    @Test
    public void freeCopySelectsCopiesAndCancels() throws Exception {
        BrowserPage p = open();
        int left = p.leftSoftKey.command;
        select(p, 5, 8, R);
        check("8" + Strings.get("qtj_ibg_n_char_selected"));
        assertFalse(off(p.popupMenu, 145));
        Emulator.key('1');
        assertEquals("555-1234", clip());
        assertEquals(left, p.leftSoftKey.command);
        p.handleCommand(125, -1);
        assertEquals(128, p.leftSoftKey.command);
        Emulator.key(Screen.rightSoftKey);
        assertEquals(left, p.leftSoftKey.command);
    }

    @Test
    public void selectionIsInPageOrderAcrossLinesAndCallNeedsANumber() throws Exception {
        BrowserPage p = open();
        select(p, 4, 4, Emulator.LEFT);
        assertEquals("Call", p.currentPage().content.getSelectedText());
        assertTrue(off(p.popupMenu, 145));
        Emulator.key(Screen.rightSoftKey);
        Emulator.key(Screen.rightSoftKey);
        select(p, 14, 1, D);
        assertEquals("now\nTwo", p.currentPage().content.getSelectedText());
    }

    @Test
    public void formEntriesAreSavedFilledAndManaged() throws Exception {
        FormStore.clear();
        BrowserPage p = open();
        InputField u = focus(p, BaseMessage.KIND_INPUT), pw = focus(p, BaseMessage.KIND_PASSWORD);
        u.setValue("al");
        pw.setValue("pw");
        Emulator.key('5');
        Emulator.key('2');
        assertEquals("T-al", ((String[]) FormStore.formEntries.elementAt(0))[0]);
        u.setValue("");
        pw.setValue("");
        for (int k : new int[] { F, D, D, F })
            Emulator.key(k);
        assertEquals("al pw", u.value + " " + pw.value);
        Emulator.key(F);
        Emulator.key('2');
        key("qtj_mi_del");
        assertEquals(0, FormStore.formEntries.size());
    }

    @Test
    public void storeReplacesByLabelNewestFirstCapsAndPersists() throws Exception {
        FormStore.clear();
        for (int i = 0; i < 12; i++)
            FormStore.add("L" + i, "u", "p");
        FormStore.add("L5", "v", null);
        Vector v = FormStore.formEntries;
        v.removeAllElements();
        java.lang.reflect.Method m = FormStore.class.getDeclaredMethod("load");
        m.setAccessible(true);
        m.invoke(null);
        assertEquals(10, v.size());
        assertArrayEquals(new String[] { "L5", "v", "" }, (String[]) v.elementAt(0));
        assertEquals("L11", ((String[]) v.elementAt(1))[0]);
        assertEquals("L2", ((String[]) v.lastElement())[0]);
        FormStore.clear();
    }

    @Test
    public void callFromSelectionOrBoxGoesToThePlatform() throws Exception {
        BrowserPage p = open();
        select(p, 5, 8, R);
        Emulator.key('4');
        assertEquals("5551234", ((TextBox) shown()).getString());
        key("qtj_make_call");
        waitFor("tel:5551234", false);
        p.handleCommand(137, -1);
        key("qtj_make_call");
        check(Strings.get("qtj_number_call_failed"));
    }

    @Test
    public void messageSharesTheSelectionPastesAndIsSent() throws Exception {
        BrowserPage p = open();
        select(p, 5, 8, R);
        Clipboard.getInstance().copy("!");
        Emulator.key('3');
        String n = "" + System.nanoTime() % 100000;
        ((TextField) ((javax.microedition.lcdui.Form) shown()).get(0)).setString(n);
        key("qtj_mi_paste");
        key("qtj_send_message");
        waitFor("to=" + n + " text=555-1234!", true);
    }

    @Test
    public void mailLinkIsOfferedToThePlatform() throws Exception {
        BrowserPage p = open();
        while (!"mailto:m@x".equals(p.currentPage().content.getHitResult().link))
            Emulator.key(D);
        Emulator.key(F);
        key("qtj_game_ok");
        waitFor("mailto:m@x", false);
    }
}
