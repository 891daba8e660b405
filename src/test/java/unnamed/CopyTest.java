package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.lcdui.*;
import org.junit.*;
import org.microemu.app.ui.*;

public class CopyTest {
    static String url, asked = "";

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                byte[] r = x.getRequestURI().getPath().equals("/i")
                        ? java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7")
                        : ("<title>T</title><p>Call 555-1234 now</p><p>Two</p><a href=b>B</a><a href=b><img src=i></a>"
                                + "<a href=\"mailto:m@x\">M</a><form action=b><input name=user><input type=password name=pass></form>").getBytes();
                x.sendResponseHeaders(200, r.length);
                x.getResponseBody().write(r);
                x.close();
            }
        });
        s.start();
        url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked += text;
            }
        });
    }

    @After
    public void leave() throws Exception {
        Emulator.home().exitCopyMode();
    }

    static BrowserPage open() throws Exception {
        final BrowserPage page = Emulator.home();
        page.controller.openUrlInTab(url, false);
        Thread.sleep(100);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return page.currentPage().pendingLoad < 0;
            }
        });
        return page;
    }

    static Object get(Class c, Object o, String f) throws Exception {
        java.lang.reflect.Field x = c.getDeclaredField(f);
        x.setAccessible(true);
        return x.get(o);
    }

    static String toast() throws Exception {
        return (String) get(DrawUtils.class, null, "toastText");
    }

    static MenuItem item(Menu m, int command) throws Exception {
        Vector v = (Vector) get(Menu.class, m, "items");
        for (int i = 0; i < v.size(); i++)
            if (((MenuItem) v.elementAt(i)).command == command)
                return (MenuItem) v.elementAt(i);
        return null;
    }

    static InputField focus(BrowserPage page, int kind) {
        TextEditor e = page.currentPage().content.editor;
        for (int i = 0; i < 20 && (e.currentItem == null || e.currentItem.kind != kind); i++)
            Emulator.key(Emulator.DOWN);
        return e.currentItem instanceof InputField ? (InputField) e.currentItem : null;
    }

    static Menu copyMenu(BrowserPage page) throws Exception {
        page.openMenu();
        Emulator.key('4');
        Emulator.key('2');
        return (Menu) get(Menu.class, page.menu, "child");
    }

    static void select(BrowserPage page, int from, int keys, int key) throws Exception {
        page.handleCommand(125, -1);
        TextEditor e = page.currentPage().content.editor;
        System.out.println("DBG " + get(BrowserPage.class, page, "copyMode") + " " + page.tabBarFocused + " " + e.lineIndex + "/" + e.charIndex + " " + page.leftSoftKey.command + " " + Screen.getInstance().currentDisplayable());
        for (int i = 0; i < from; i++)
            Emulator.key(Emulator.RIGHT);
        System.out.println("DBG " + e.lineIndex + "/" + e.charIndex);
        Emulator.key(Emulator.FIRE);
        for (int i = 0; i < keys; i++)
            Emulator.key(key);
        Emulator.key(Emulator.FIRE);
    }

    static void waitAsked(final String s) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return asked.indexOf(s) >= 0;
            }
        });
    }

    @Test
    public void copyMenuCopiesTheFocusedItemAndPastes() throws Exception {
        BrowserPage page = open();
        focus(page, BaseMessage.KIND_LINK);
        Menu m = copyMenu(page);
        assertTrue(item(m, 33).isDisabled() | item(m, 73).isDisabled());
        assertFalse(item(m, 72).isDisabled() | item(m, 31).isDisabled() | item(m, 30).isDisabled());
        Emulator.key('4');
        assertEquals(url + "b", Clipboard.getInstance().getContent());
        assertEquals(Strings.get("qtj_copy_success"), toast());
        focus(page, BaseMessage.KIND_IMAGE);
        copyMenu(page);
        Emulator.key('5');
        assertEquals(url + "i", Clipboard.getInstance().getContent());
        InputField f = focus(page, BaseMessage.KIND_INPUT);
        copyMenu(page);
        Emulator.key('2');
        assertEquals(url + "i", f.value);
        Clipboard.getInstance().copy("");
        page.handleCommand(136, -1);
        assertEquals(Strings.get("qtj_clipboard_null"), toast());
    }

    @Test
    public void freeCopySelectsCopiesAndCancels() throws Exception {
        BrowserPage page = open();
        select(page, 5, 8, Emulator.RIGHT);
        assertEquals("8" + Strings.get("qtj_ibg_n_char_selected"), toast());
        assertFalse(item(page.popupMenu, 145).isDisabled());
        item(page.popupMenu, 130).fire();
        assertEquals("555-1234", Clipboard.getInstance().getContent());
        assertEquals(87, page.leftSoftKey.command);
        page.handleCommand(125, -1);
        assertEquals(128, page.leftSoftKey.command);
        page.handleCommand(126, -1);
        assertEquals(87, page.leftSoftKey.command);
    }

    @Test
    public void selectionIsInPageOrderAcrossLinesAndCallNeedsANumber() throws Exception {
        BrowserPage page = open();
        select(page, 4, 4, Emulator.LEFT);
        assertEquals("Call", page.currentPage().content.getSelectedText());
        assertTrue(item(page.popupMenu, 145).isDisabled());
        page.handleCommand(126, -1);
        select(page, 14, 1, Emulator.DOWN);
        assertTrue(page.currentPage().content.getSelectedText().startsWith(" now\n"));
        page.handleCommand(126, -1);
    }

    @Test
    public void formEntriesAreSavedFilledAndManaged() throws Exception {
        FormStore.clear();
        BrowserPage page = open();
        InputField user = focus(page, BaseMessage.KIND_INPUT), pass = focus(page, BaseMessage.KIND_PASSWORD);
        user.setValue("al");
        pass.setValue("pw");
        Emulator.key('5');
        item(page.popupMenu, 118).fire();
        assertEquals("T-al", ((String[]) FormStore.formEntries.elementAt(0))[0]);
        user.setValue("");
        pass.setValue("");
        Emulator.key(Emulator.FIRE);
        Vector v = (Vector) get(Menu.class, page.popupMenu, "items");
        ((MenuItem) v.lastElement()).fire();
        assertEquals("al pw", user.value + " " + pass.value);
        ((MenuItem) v.elementAt(1)).fire();
        Emulator.command(Strings.get("qtj_mi_del"));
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
        java.lang.reflect.Method load = FormStore.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(FormStore.MAX_ENTRIES, v.size());
        assertArrayEquals(new String[] { "L5", "v", "" }, (String[]) v.elementAt(0));
        assertEquals("L11", ((String[]) v.elementAt(1))[0]);
        assertEquals("L2", ((String[]) v.lastElement())[0]);
        FormStore.remove(10);
        assertEquals(10, v.size());
        FormStore.clear();
    }

    @Test
    public void callFromSelectionOrBoxGoesToThePlatform() throws Exception {
        BrowserPage page = open();
        select(page, 5, 8, Emulator.RIGHT);
        item(page.popupMenu, 145).fire();
        assertEquals("5551234", ((TextBox) Screen.getInstance().currentDisplayable()).getString());
        Emulator.command(Strings.get("qtj_make_call"));
        waitAsked("tel:5551234");
        page.handleCommand(137, -1);
        Emulator.command(Strings.get("qtj_make_call"));
        assertEquals(Strings.get("qtj_number_call_failed"), toast());
    }

    @Test
    public void messageSharesTheSelectionPastesAndIsSent() throws Exception {
        BrowserPage page = open();
        select(page, 5, 8, Emulator.RIGHT);
        Clipboard.getInstance().copy("!");
        item(page.popupMenu, 139).fire();
        javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) Screen.getInstance().currentDisplayable();
        final String n = "" + System.currentTimeMillis() % 100000;
        ((TextField) f.get(0)).setString(n);
        Emulator.command(Strings.get("qtj_mi_paste"));
        Emulator.command(Strings.get("qtj_send_message"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                            System.getProperty("user.home"), "sms-outbox.txt"))).indexOf("to=" + n + " text=555-1234!") > 0;
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void mailLinkIsOfferedToThePlatform() throws Exception {
        BrowserPage page = open();
        for (int i = 0; i < 20 && !"mailto:m@x".equals(page.currentPage().content.getHitResult().link); i++)
            Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.command(Strings.get("qtj_game_ok"));
        waitAsked("mailto:m@x");
    }
}
