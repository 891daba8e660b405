package unnamed;

/**
 * The update check. It asks the service at <address>update?ver=...&lang=...&platform=... and
 * reads the reply as a LiteResponse: an empty url means no update, otherwise url is the new
 * version's address, hint the text to show and mode 1 a forced update. While a check runs,
 * browserHost is the host that gets the address; setting it to null cancels the check.
 */
public final class HistoryStore implements Runnable {

    public static final String VERSION = "2.8";
    public static HistoryStore instance = new HistoryStore();

    public BrowserHost browserHost;
    /** Numbers the checks; only the reply to the latest one is shown. */
    private int checkNumber;

    private HistoryStore() {
    }

    public synchronized void checkUpdate() {
        browserHost = BrowserHost.instance;
        // Each check gets a new number under the lock. run takes it as its own, so an older reply
        // sees a newer number and is dropped.
        checkNumber++;
        new Thread(this).start();
    }

    public void run() {
        int number;
        synchronized (this) {
            // Snapshot of this check's number, taken before the blocking fetch.
            number = checkNumber;
        }
        LiteResponse reply = null;
        try {
            // The fetch blocks, which is why the check runs on its own thread.
            byte[] data = Renderer.getInstance().fetchNow(Config.getServiceBase() + "update?ver="
                    + VERSION + "&lang=" + Strings.language + "&platform=" + Config.getPlatform(),
                    null);
            if (data != null) {
                reply = new LiteResponse();
                reply.read(new DataReader(data, 0));
            }
        } catch (Exception e) {
            reply = null;
        }
        BrowserHost host;
        synchronized (this) {
            // A reply is dropped if a newer check started or browserHost was set to null to
            // cancel.
            host = number == checkNumber ? browserHost : null;
        }
        BrowserController controller = PageContent.controller;
        // Without a controller there is nowhere to show the result, so it is dropped.
        if (host == null || controller == null) {
            return;
        }
        // Marks the check as finished, so reload no longer restarts it.
        browserHost = null;
        if (reply == null) {
            controller.showDialog(Strings.get("qtj_chkupdt_fail"), 1,
                    BrowserController.ALERT_TYPE_INFO);
        } else if (reply.url == null || reply.url.length() == 0) {
            controller.showDialog(Strings.get("qtj_chkupdt_latest"), 1,
                    BrowserController.ALERT_TYPE_INFO);
        } else {
            // Mode 1 makes the offer forced: cancelling exits, and the dialog uses REQUEST_SKIN
            // instead of REQUEST_DOWNLOAD.
            boolean forced = reply.mode == 1;
            // The address is set before the dialog appears, so accepting it can read it.
            host.externalUrl = reply.url;
            host.exitOnCancel = forced;
            boolean hasHint = reply.hint != null && reply.hint.length() > 0;
            controller.showDialog(hasHint ? reply.hint : Strings.get("qtj_chkupdt_new"),
                    2, forced ? BrowserController.REQUEST_SKIN : BrowserController.REQUEST_DOWNLOAD);
        }
        controller.midletHost.refresh();
    }

    /** Cancel on a normal update: the offer is put off until the next check. */
    public void startUpdate() {
        BrowserHost host = BrowserHost.instance;
        if (host != null) {
            // Clearing the address drops this offer. The next check sets a new one.
            host.externalUrl = null;
        }
    }

    /** After a language change a check still running is asked again in the new language. */
    public synchronized void reload() {
        if (browserHost != null) {
            // The restart takes a new number, so the reply in the old language is dropped.
            checkUpdate();
        }
    }
}
