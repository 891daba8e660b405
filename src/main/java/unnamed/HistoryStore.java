package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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
        checkNumber++;
        new Thread(this).start();
    }

    public void run() {
        int number;
        synchronized (this) {
            number = checkNumber;
        }
        LiteResponse reply = null;
        try {
            byte[] data = fetch(Config.getServiceBase() + "update?ver=" + VERSION + "&lang="
                    + Strings.language + "&platform=" + Config.getPlatform());
            if (data != null) {
                reply = new LiteResponse();
                reply.read(new DataReader(data, 0));
            }
        } catch (Exception e) {
            reply = null;
        }
        BrowserHost host;
        synchronized (this) {
            host = number == checkNumber ? browserHost : null;
        }
        BrowserController controller = PageContent.controller;
        if (host == null || controller == null) {
            return;
        }
        browserHost = null;
        if (reply == null) {
            controller.showDialog(Strings.get("qtj_chkupdt_fail"), 1,
                    BrowserController.ALERT_TYPE_INFO);
        } else if (reply.url == null || reply.url.length() == 0) {
            controller.showDialog(Strings.get("qtj_chkupdt_latest"), 1,
                    BrowserController.ALERT_TYPE_INFO);
        } else {
            boolean forced = reply.mode == 1;
            host.externalUrl = reply.url;
            host.exitOnCancel = forced;
            boolean hasHint = reply.hint != null && reply.hint.length() > 0;
            controller.showDialog(hasHint ? reply.hint : Strings.get("qtj_chkupdt_new"),
                    2, forced ? BrowserController.REQUEST_SKIN : BrowserController.REQUEST_DOWNLOAD);
        }
        controller.midletHost.refresh();
    }

    private static byte[] fetch(String url) throws IOException {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            return out.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /** Cancel on a normal update: the offer is put off until the next check. */
    public void startUpdate() {
        BrowserHost host = BrowserHost.instance;
        if (host != null) {
            host.externalUrl = null;
        }
    }

    /** After a language change a check still running is asked again in the new language. */
    public synchronized void reload() {
        if (browserHost != null) {
            checkUpdate();
        }
    }
}
