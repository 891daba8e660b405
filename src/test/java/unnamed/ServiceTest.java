/*
 * Drives the browser through Emulator against a local HTTP service process that starts once per
 * class and is fed through a shared temp data file, which serve rewrites before each scenario.
 * serve and listen both point Config's service base at a loopback port. listen on its own, with
 * its socket closed at once, leaves a dead address so a test can check what happens when the
 * service does not answer. The process's output stays in log so a test can read the requests it
 * recorded. The tests cover startup counters and home items, update checks, the network check, and
 * decoding a LiteResponse record.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Test;

public class ServiceTest {
    /**
     * service, log, data and base are static and shared by every test in the class; the process
     * lives until stopService destroys it.
     */
    private static Process service;
    private static BufferedReader log;
    private static File data;
    static String base;

    /** The browser asks the service stand-in, which serves these data lines. */
    static void serve(String lines) throws Exception {
        // Only the first call starts the process; later calls just rewrite the data file, which
        // the process reads again on every request.
        if (service == null) {
            data = File.createTempFile("service", ".txt");
            // Port 0 lets the OS choose a free port, and base is read before the socket closes;
            // closing it frees that port for the child process, which gets it as its first
            // argument.
            ServerSocket free = listen();
            base = Config.getServiceBase();
            free.close();
            service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/service/ServiceStandIn.java", "" + free.getLocalPort(), data.getPath())
                    .redirectErrorStream(true).start();
            log = new BufferedReader(new InputStreamReader(service.getInputStream()));
            // Blocks until the process prints its first line ("listening on …"), so no request is
            // sent before the port is bound.
            log.readLine();
        }
        FileWriter out = new FileWriter(data);
        out.write(lines);
        out.close();
        // Restores base, because a test in between may have pointed Config at a dead port through
        // listen.
        Config.setServiceBase(base);
    }

    /**
     * Callers that close the returned socket at once leave Config aimed at a port with nothing
     * behind it; a caller that keeps it open gets a port that accepts connections but never
     * answers.
     */
    private static ServerSocket listen() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        Config.setServiceBase("http://127.0.0.1:" + socket.getLocalPort() + "/");
        return socket;
    }

    /**
     * Nulls service so a later serve would start a new process, and clears the base so other
     * classes start from Config's default.
     */
    @AfterClass
    public static void stopService() {
        if (service != null) {
            service.destroy();
        }
        service = null;
        Config.setServiceBase(null);
    }

    /**
     * Polls through Emulator.waitFor, because the dialog for a check's answer appears after
     * handleCommand has returned.
     */
    private static void waitForDialog(final BrowserPage page, final int kind) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return page.dialog != null && page.dialog.getKind() == kind;
            }
        });
    }

    @Test
    public void startupSendsCountersShowsHomeItemsAndStoredOnesAndOffersUpdate() throws Exception {
        BrowserPage page = Emulator.home();
        int language = Strings.language;
        Hashtable stored = new Hashtable();
        // A stored home item under key 9 is saved before startup so the start page must merge it
        // with the served one; the record id depends on whether the language is 11.
        stored.put(new Integer(9), "<p>kept item</p>".getBytes());
        Preferences.homepage().setBytes(language == 11 ? 65567 : 65566, DataReader.encode(0, stored));
        // Bumped once, so the startup request carries ServiceTest=1, which the process logs as
        // "usage counter ServiceTest=1".
        BrowserController.incrementCounter("ServiceTest");
        // Version 9.0 makes the reply carry an update offer, "@/" becomes the service base, and
        // one home item labelled Item sits under key 1 for the current language.
        serve("version=9.0\nurl=@/new\nhome.flags=1\ntitle." + language + "=Served\nhome." + language
                + ".1=Item|@/x\n");
        BrowserHost.instance.run();
        String start = startPageText(page);
        // The served item (key 1) must come before the stored one (key 9).
        assertTrue(start.indexOf("Item") >= 0 && start.indexOf("Item") < start.indexOf("kept item"));
        assertEquals("Served", page.getTab(0).content.getPageTitle());
        assertEquals(BrowserController.REQUEST_DOWNLOAD, page.dialog.getKind());
        // The data file's "@/new" comes back with "@/" replaced by the base, so the offered
        // address is base + "new".
        assertEquals(base + "new", BrowserHost.instance.externalUrl);
        String requests = "";
        // ready() reads only what the process has already written instead of blocking on the
        // still-open stream.
        while (log.ready())
            requests += log.readLine();
        assertTrue(requests.contains("counter ServiceTest=1"));
    }

    /** The text of the start page's elements, in page order. */
    private static String startPageText(BrowserPage page) {
        // Each header entry is one element of the start page; their ATTR_TEXT values are joined
        // with a trailing space each.
        GrowableBuffer header = page.getTab(0).content.editor.post.header;
        String text = "";
        for (int i = 0; i < header.count(); i++) {
            text += ((BaseMessage) header.get(i)).getAttr(BaseMessage.ATTR_TEXT) + " ";
        }
        return text;
    }

    @Test
    public void storedHomeItemsShowInKeyOrderWhenTheServiceDoesNotAnswer() throws Exception {
        BrowserPage page = Emulator.home();
        Hashtable stored = new Hashtable();
        stored.put(new Integer(10), "<p>tenth</p>".getBytes());
        stored.put(new Integer(9), "<p>ninth</p>".getBytes());
        Preferences.homepage().setBytes(Strings.language == 11 ? 65567 : 65566, DataReader.encode(0, stored));
        // Dead base, so loading the start pages fails and only the stored items can show.
        listen().close();
        page.controller.loadStartPages(null);
        BrowserHost.instance.run();
        String start = startPageText(page);
        // Key 9 was put after key 10 yet must show first, so the order follows the keys, not the
        // Hashtable.
        assertTrue(start.indexOf("ninth") >= 0 && start.indexOf("ninth") < start.indexOf("tenth"));
    }

    @Test
    public void checkUpdateOffersOnlyANewerVersionAndItsOkAbandonsTheCheck() throws Exception {
        BrowserPage page = Emulator.home();
        // Command 61 first shows REQUEST_HELP while the check runs, then REQUEST_DOWNLOAD once the
        // offer arrives; command 98 on it opens a Form, and cancel returns to the page.
        serve("version=2.8.1\nurl=@/new\n");
        page.handleCommand(61, 0);
        assertEquals(BrowserController.REQUEST_HELP, page.dialog.getKind());
        waitForDialog(page, BrowserController.REQUEST_DOWNLOAD);
        page.handleCommand(98, 0);
        assertTrue(Screen.getInstance().currentDisplayable() instanceof Form);
        Emulator.command(Strings.get("qtj_game_cancel"));
        assertEquals(page, Screen.getInstance().currentDisplayable());
        // forced=1 makes the reply's mode 1, which brings up REQUEST_SKIN instead.
        serve("version=2.8.1\nforced=1\nurl=@/new\n");
        page.handleCommand(61, 0);
        waitForDialog(page, BrowserController.REQUEST_SKIN);
        // With 2.8 the test expects no offer, so only ALERT_TYPE_INFO appears.
        serve("version=2.8\nurl=@/new\n");
        page.handleCommand(61, 0);
        waitForDialog(page, BrowserController.ALERT_TYPE_INFO);
        // The held socket accepts but never answers, so the check hangs until command 98 abandons
        // it; 500 ms after closing the socket no dialog may have appeared.
        ServerSocket silent = listen();
        page.handleCommand(61, 0);
        page.handleCommand(98, 0);
        silent.close();
        Thread.sleep(500);
        assertNull(page.dialog);
    }

    @Test
    public void networkCheckSaysOkWhileTheServiceAnswersAndUnavailableWithout() throws Exception {
        BrowserPage page = Emulator.home();
        // Even with empty data, /check still answers with errorCode 0.
        serve("");
        page.handleCommand(86, 0);
        // Command 86 shows a SplashScreen; the wait ends once it is loading and Renderer reports a
        // connection.
        final SplashScreen check = (SplashScreen) Screen.getInstance().currentDisplayable();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return check.loading && Renderer.isConnected();
            }
        });
        Emulator.key(Screen.leftSoftKey);
        assertEquals(page, Screen.getInstance().currentDisplayable());
        // With a dead base the same check must end with Renderer reporting it is unavailable.
        listen().close();
        page.handleCommand(86, 0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !Renderer.isAvailable();
            }
        });
    }

    @Test
    public void liteResponseReadsEachFieldKindAndDefaultsMissingOnes() throws Exception {
        Vector names = new Vector();
        names.addElement("a");
        Vector images = new Vector();
        images.addElement(new byte[] { 3 });
        Hashtable settings = new Hashtable();
        settings.put(new Integer(1), names);
        Hashtable items = new Hashtable();
        items.put(new Integer(2), new byte[] { 5 });
        Hashtable account = new Hashtable();
        account.put("name", "Ana");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DataReader.encode(31, new byte[] { 1 }));
        // Tag 33 is written by hand as an INT8 holding -2, which must read back as statusCode -2.
        out.write(new byte[] { 33, DataReader.INT8, -2 });
        out.write(DataReader.encode(51, "T"));
        out.write(DataReader.encode(87, names));
        out.write(DataReader.encode(98, new Long(1)));
        out.write(DataReader.encode(102, settings));
        out.write(DataReader.encode(115, items));
        out.write(DataReader.encode(117, account));
        out.write(DataReader.encode(132, images));
        byte[] record = out.toByteArray();
        LiteResponse reply = new LiteResponse();
        reply.read(new DataReader(record, 0));
        assertEquals(1, reply.cookie[0]);
        assertEquals(-2, reply.statusCode);
        assertEquals("T", reply.title);
        assertEquals(names, reply.nameList);
        assertEquals(1, reply.mode);
        assertEquals(names, reply.settingsMap.get(new Integer(1)));
        assertEquals(5, ((byte[]) reply.propertyMap.get(new Integer(2)))[0]);
        assertEquals("Ana", new String((byte[]) reply.stringMap.get("name")));
        assertEquals(3, ((byte[]) reply.imageList.elementAt(0))[0]);
        // url, payload and errorCode were never written, so they stay null, empty and 0.
        assertNull(reply.url);
        assertEquals(0, reply.payload.length);
        assertEquals(0, reply.errorCode);
        // Dropping the last byte cuts off the final image field, so read must throw IOException
        // instead of returning part of the record.
        byte[] cut = new byte[record.length - 1];
        System.arraycopy(record, 0, cut, 0, cut.length);
        try {
            new LiteResponse().read(new DataReader(cut, 0));
            fail();
        } catch (IOException expected) {
        }
    }
}
