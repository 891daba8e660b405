/*
 * Renderer plays two roles. The instance made by create() holds the limit on parallel requests,
 * and each fetch() or fetchNow() call makes a fresh Renderer that carries one request's URL, body,
 * response and error. fetch() runs the request on its own thread through run(), which waits for a
 * free slot under the Renderer.class lock, calls execute(), frees the slot and then calls the
 * callback. execute() follows up to MAX_REDIRECTS redirects through requestHttp() and reads the
 * body with readAll(). The static connectivity flags and byte counters are shared by every request
 * thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The network manager. The instance made by create() holds the settings; fetch() makes one
 * request object per request, which runs on its own thread and hands itself to the caller's
 * Callback.handleResponseObject(code, url, request) when done.
 */
public final class Renderer implements Runnable {
    /**
     * The manager made by the latest create(); getInstance() makes one with a limit of 10 requests
     * when none exists yet.
     */
    private static Renderer instance;
    private static boolean connected;
    private static boolean available = true;
    /**
     * These flags and connected are only written while the Renderer.class lock is held. They let
     * startCheck run at most one check at a time, and none after a finished check until setEnabled
     * clears checkDone.
     */
    private static boolean checkRunning;
    private static boolean checkDone;
    private static int activeRequests;
    /**
     * An estimate rather than a wire count: each HTTP exchange, each redirect hop included, adds
     * the URL length plus 120, plus the cookie and POST body lengths.
     */
    public static long bytesSent;
    public static long bytesReceived;

    private static final int MAX_REDIRECTS = 5;
    /**
     * 1 MiB, the size at which readAll stops growing its buffer.
     */
    private static final int MAX_SIZE = 1024 * 1024;

    /**
     * Only read on the manager instance; request objects reach it through getInstance() in run().
     */
    private int maxRequests;

    public String url;
    public String contentType;
    public int responseCode;
    public int contentLength;
    public byte[] data;
    public String error;
    private byte[] postData;
    private String referer;
    private Callback callback;
    /**
     * Volatile because cancel() runs on another thread than the one reading the response.
     */
    private volatile boolean cancelled;
    private HttpConnection connection;

    private Renderer() {
    }

    public static Renderer create(int quality, int maxRequests) {
        Renderer manager = new Renderer();
        // For example, create(q, 0) gives a limit of 1, so requests run one after another.
        manager.maxRequests = maxRequests < 1 ? 1 : maxRequests;
        instance = manager;
        return manager;
    }

    public static Renderer getInstance() {
        if (instance == null)
            create(0, 10);
        return instance;
    }

    /** True once the service answered the network check; starts a check when none ran yet. */
    public static boolean isConnected() {
        startCheck();
        return connected;
    }

    /** False once the network check failed to reach the server. */
    public static boolean isAvailable() {
        startCheck();
        return available;
    }

    /** Switching the manager off or on forgets the last check, so the next poll checks again. */
    public static void setEnabled(boolean on) {
        synchronized (Renderer.class) {
            if (!checkRunning) {
                checkDone = false;
                connected = false;
                available = true;
            }
        }
    }

    /** The manager runs no check in the background; a check runs when the status is polled. */
    public final void setChecking(boolean checking) {
    }

    private static void startCheck() {
        synchronized (Renderer.class) {
            // A successful check leaves connected true, so polling starts no more threads until
            // setEnabled clears it.
            if (checkRunning || checkDone || connected)
                return;
            // Set under the lock before the thread starts, so a second caller racing in returns at
            // once.
            checkRunning = true;
        }
        new Thread(new Runnable() {
            public void run() {
                // fetchNow runs on this thread directly, not through run(), so the check does not
                // count against maxRequests.
                byte[] reply = Renderer.getInstance().fetchNow(Config.getServiceBase() + "check", null);
                synchronized (Renderer.class) {
                    connected = reply != null;
                    available = connected;
                    checkRunning = false;
                    checkDone = true;
                }
            }
        }).start();
    }

    /**
     * Starts a request on its own thread; postData null means GET. The reply reaches
     * callback.handleResponseObject(code, url, request), with data null and error set on failure.
     */
    public final Renderer fetch(String url, byte[] postData, String referer, Callback callback) {
        Renderer request = new Renderer();
        request.url = url;
        request.postData = postData;
        request.referer = referer;
        request.callback = callback;
        // Stays -1 when the request fails before a response code is read, for example when
        // Connector.open throws; the callback then gets -1 with error set.
        request.responseCode = -1;
        // The returned object is the handle that can be passed to cancel().
        new Thread(request).start();
        return request;
    }

    /** Runs a request on the calling thread and returns the body, or null on failure. */
    public final byte[] fetchNow(String url, byte[] postData) {
        Renderer request = new Renderer();
        request.url = url;
        request.postData = postData;
        request.execute();
        // A successful empty body gives an empty array: readAll keeps 0 of its 4096-byte buffer
        // and copies out 0 bytes.
        return request.error == null ? request.data : null;
    }

    public final void cancel() {
        // The flag is set before close so readAll's loop and execute's redirect check stop.
        // Closing the connection may also end a blocked read, which execute then records as an
        // error.
        this.cancelled = true;
        try {
            if (this.connection != null)
                this.connection.close();
        } catch (Throwable e) {
        }
    }

    public final void run() {
        synchronized (Renderer.class) {
            // Waits in 200 ms steps; a finishing request's notifyAll wakes waiters sooner, and the
            // limit is read again on each pass.
            while (activeRequests >= getInstance().maxRequests) {
                try {
                    Renderer.class.wait(200);
                } catch (InterruptedException e) {
                }
            }
            // Incremented before the lock is released, so two threads can never take the same free
            // slot.
            activeRequests++;
        }
        try {
            execute();
        } finally {
            synchronized (Renderer.class) {
                activeRequests--;
                Renderer.class.notifyAll();
            }
        }
        // A cancelled request gets no callback. The callback runs after the slot is freed, so it
        // can start new fetches without waiting on its own slot.
        if (!this.cancelled && this.callback != null)
            this.callback.handleResponseObject(this.responseCode, this.url, this);
    }

    private void execute() {
        try {
            // Each pass does one exchange. Hops 0 to 4 follow a Location; on the sixth 3xx,
            // redirects is 5, the loop breaks with the 3xx code and data and error both null.
            for (int redirects = 0;; redirects++) {
                String lower = this.url.toLowerCase();
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    String location = requestHttp();
                    if (location != null && redirects < MAX_REDIRECTS && !this.cancelled) {
                        // The previous hop's connection is closed here because requestHttp
                        // replaces this.connection with the next one.
                        this.connection.close();
                        this.url = UrlUtils.resolve(this.url, location);
                        // Only a 307 keeps the body; for other 3xx codes postData becomes null,
                        // which makes requestHttp send a GET.
                        if (this.responseCode != HttpConnection.HTTP_TEMP_REDIRECT)
                            this.postData = null;
                        continue;
                    }
                } else {
                    // Non-HTTP addresses have no headers, so contentLength stays 0 on a fresh
                    // request and readAll starts with a 4096-byte buffer.
                    readAll(Connector.openInputStream(this.url));
                    this.responseCode = HttpConnection.HTTP_OK;
                }
                break;
            }
        } catch (Throwable e) {
            // Any Throwable ends here, including a read broken by cancel(), so callers check error
            // instead of catching.
            this.error = e.toString();
            this.data = null;
        } finally {
            try {
                if (this.connection != null)
                    this.connection.close();
            } catch (Throwable e) {
            }
            // Cleared so a cancel() after completion finds no connection to close.
            this.connection = null;
        }
    }

    /** Does one HTTP exchange; returns the redirect target, or null when the body was read. */
    private String requestHttp() throws IOException {
        HttpConnection http = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
        this.connection = http;
        // Cookies are read and stored under this host, which can include a port.
        String host = hostOf(this.url);
        http.setRequestMethod(this.postData != null ? HttpConnection.POST : HttpConnection.GET);
        http.setRequestProperty("User-Agent", "Mozilla/5.0 (Java; U; MIDP-2.0; CLDC-1.1) Browser/2.8");
        http.setRequestProperty("Accept", "text/html, text/vnd.wap.wml, application/xhtml+xml, image/png, image/jpeg, image/gif, */*");
        // Example: a 30-character URL counts 150 bytes before any cookie or body.
        int sent = this.url.length() + 120;
        String cookie = Cookies.get().getHeader(host);
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
            sent += cookie.length() + 8;
        }
        // Only referers starting with "http" are sent.
        if (this.referer != null && this.referer.startsWith("http"))
            http.setRequestProperty("Referer", this.referer);
        if (this.postData != null) {
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Content-Length", String.valueOf(this.postData.length));
            OutputStream out = http.openOutputStream();
            out.write(this.postData);
            out.close();
            sent += this.postData.length;
        }
        addSent(sent);
        // Asking for the response code completes the request, so the headers below are available.
        this.responseCode = http.getResponseCode();
        // Keys are scanned by index until getHeaderFieldKey returns null. Every Set-Cookie is
        // stored, redirect replies included, before any Location is followed.
        for (int i = 0;; i++) {
            String key = http.getHeaderFieldKey(i);
            if (key == null)
                break;
            if (key.equalsIgnoreCase("set-cookie"))
                Cookies.get().store(host, http.getHeaderField(i));
        }
        // A 3xx without a Location header falls through, and its body becomes the result.
        if (this.responseCode >= 300 && this.responseCode < 400) {
            String location = http.getHeaderField("Location");
            if (location != null)
                return location;
        }
        this.contentType = http.getType();
        // getLength returns -1 when the length is unknown, and readAll then falls back to 4096.
        this.contentLength = (int) http.getLength();
        readAll(http.openInputStream());
        return null;
    }

    private void readAll(InputStream in) throws IOException {
        try {
            // The declared length is used only when it lies between 1 and MAX_SIZE - 1. Example:
            // 10000 gives a 10000-byte buffer; once it is full it doubles to 20000, the next read
            // returns -1, and the 10000 bytes are copied out.
            byte[] buffer = new byte[this.contentLength > 0 && this.contentLength < MAX_SIZE ? this.contentLength : 4096];
            int size = 0;
            while (!this.cancelled) {
                if (size == buffer.length) {
                    // Doubling from 4096 reaches 1048576 after eight steps; once a buffer of at
                    // least MAX_SIZE is full, reading stops and the rest of the stream is left
                    // unread.
                    if (size >= MAX_SIZE)
                        break;
                    byte[] bigger = new byte[size * 2];
                    System.arraycopy(buffer, 0, bigger, 0, size);
                    buffer = bigger;
                }
                int n = in.read(buffer, size, buffer.length - size);
                if (n < 0)
                    break;
                size += n;
                addReceived(n);
                // Only PageContent callbacks get progress; the total passed may be 0 or -1 when
                // the server gave no length.
                if (this.callback instanceof PageContent)
                    ((PageContent) this.callback).onProgress(this, size, this.contentLength);
            }
            // The buffer is kept as is when exactly full, otherwise it is trimmed to size.
            if (size == buffer.length) {
                this.data = buffer;
            } else {
                this.data = new byte[size];
                System.arraycopy(buffer, 0, this.data, 0, size);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Synchronized on the class so that concurrent request threads lose no updates.
     */
    private static synchronized void addSent(int n) {
        bytesSent += n;
    }

    private static synchronized void addReceived(int n) {
        bytesReceived += n;
    }

    /** The host part of an address, without user; Cookies drops the port. */
    private static String hostOf(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.length();
        for (int i = start; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                end = i;
                break;
            }
        }
        String host = url.substring(start, end);
        return host.substring(host.lastIndexOf('@') + 1);
    }
}
