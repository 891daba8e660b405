/*
 * Drives the help, feedback, traffic statistics, about, social zone and counter features through
 * the emulated screen, and checks the forms shown, the tabs opened and the values stored. Each
 * test starts from Emulator.home(), and most point the service at ServiceTest.serve with a canned
 * reply. The service is stopped once, after the last test in the class. waitForPage polls until
 * the current tab settles on a URL, and counter reads one value back from the load counters
 * string.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Test;

public class HelpTest {
    @AfterClass
    public static void stopService() {
        ServiceTest.stopService();
    }

    private static Form shownForm(String titleKey) {
        Form form = (Form) Screen.getInstance().currentDisplayable();
        assertEquals(Strings.get(titleKey), form.getTitle());
        return form;
    }

    /**
     * Settled means the tab shows this URL, has no load pending (negative pendingLoad) and has a
     * parsed document.
     */
    private static void waitForPage(final BrowserPage page, final String url) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                PageContent shown = page.currentPage().content;
                return url.equals(shown.url) && page.currentPage().pendingLoad < 0
                        && shown.document != null;
            }
        });
    }

    private static int counter(String name) {
        // The surrounding ampersands let the first and last pairs match "&name=" and always leave
        // an ampersand after the value to cut at.
        String all = "&" + BrowserController.loadCounters() + "&";
        // With all "&a=1&Bmclick=3&", indexOf gives 4, and adding 7+2 gives 13, the digit 3. A
        // missing name gives -1+9=8, which is under 9, so the method returns 0.
        int at = all.indexOf("&" + name + "=") + name.length() + 2;
        return at < name.length() + 2 ? 0 : Integer.parseInt(all.substring(at, all.indexOf('&', at)));
    }

    @Test
    public void helpMenuShowsTheOperatingGuide() throws Exception {
        BrowserPage page = Emulator.home();
        // The left soft key opens the menu, and the digits '7' then '1' pick the operating guide
        // row.
        Emulator.key(Screen.leftSoftKey);
        Emulator.key('7');
        Emulator.key('1');
        Form guide = shownForm("qtj_mi_operating_intro");
        assertEquals(Strings.get("qtj_help_content"), ((StringItem) guide.get(0)).getText());
        Emulator.command(Strings.get("qtj_game_back"));
        assertEquals(page, Screen.getInstance().currentDisplayable());
    }

    @Test
    public void feedbackOpensTheServicesFeedbackPageInATab() throws Exception {
        BrowserPage page = Emulator.home();
        ServiceTest.serve("");
        page.handleCommand(59, 0);
        // home() leaves only the start tab, so a count of 2 means the command opened one new tab.
        assertEquals(2, page.tabCount());
        waitForPage(page, Config.getUrl("4"));
    }

    @Test
    public void trafficStatisticsShowTheBytesTheNetworkCounted() throws Exception {
        Emulator.home();
        ServiceTest.serve("");
        long received = Renderer.bytesReceived;
        byte[] page = Renderer.getInstance().fetchNow(Config.getAgreementUrl(), null);
        // fetchNow adds exactly the body length to the received total.
        assertEquals(received + page.length, Renderer.bytesReceived);
        // Fixed totals make the text predictable: 1536 / 1024 gives "1.5 KB" on the sent line.
        Renderer.bytesSent = 1536;
        Renderer.bytesReceived = 512;
        Emulator.home().handleCommand(60, 0);
        Form stats = shownForm("qtj_mi_flux_stat");
        assertEquals(Strings.get("qtj_flux_sent") + ": 1.5 KB\n", ((StringItem) stats.get(0)).getText());
    }

    @Test
    public void aboutOffersTheAgreementPage() throws Exception {
        BrowserPage page = Emulator.home();
        ServiceTest.serve("");
        page.handleCommand(62, 0);
        shownForm("qtj_mi_about_us");
        Emulator.command(Strings.get("qtj_about_view_agreement"));
        assertEquals(page, Screen.getInstance().currentDisplayable());
        waitForPage(page, Config.getAgreementUrl());
    }

    @Test
    public void socialZoneConnectsThroughTheServiceOpensSectionsAndLogsOut() throws Exception {
        BrowserPage page = Emulator.home();
        ServiceTest.serve("account.messages=2\n");
        page.handleCommand(221, 0);
        waitForPage(page, Config.getConnectUrl());
        page.controller.openUrlInTab(Config.getServiceBase() + "connect?name=Ana", false);
        waitForPage(page, Config.getServiceBase() + "connect?name=Ana");
        // The asserts below expect this run to have stored the signed-in flag, the name from the
        // connect URL and the message count from the served reply.
        BrowserHost.instance.run();
        Preferences settings = Preferences.getInstance();
        assertTrue(settings.getFlag(524362));
        assertEquals("Ana", new String(settings.getChars(524363)));
        assertEquals(2, Config.unreadMessages);
        // The menu and three digit keys reach the messages page, and opening it clears the unread
        // count.
        Emulator.key(Screen.leftSoftKey);
        Emulator.key('2');
        Emulator.key('5');
        Emulator.key('2');
        waitForPage(page, Config.messagesUrl);
        assertEquals(0, Config.unreadMessages);
        page.handleCommand(220, 0);
        assertEquals(BrowserController.REQUEST_HOME, page.dialog.getKind());
        // Confirming the REQUEST_HOME dialog logs out, which clears the flag and the service
        // host's cookie.
        page.handleCommand(98, 0);
        assertFalse(settings.getFlag(524362));
        assertNull(Cookies.get().getHeader(Config.getServiceHost()));
    }

    @Test
    public void countersCountEachCallAndReadBackFromTheirRecord() throws Exception {
        BrowserPage page = Emulator.home();
        // Read first, because earlier tests in the same run may have counted clicks already.
        int clicks = counter("Bmclick");
        page.handleCommand(109, 0);
        BrowserController.incrementCounter("changeLang");
        BrowserController.incrementCounter("changeLang");
        BrowserController.setCounter("HelpTest", 5);
        assertEquals(clicks + 1, counter("Bmclick"));
        assertEquals(1, counter("changeLang"));
        assertEquals(5, counter("HelpTest"));
    }
}
