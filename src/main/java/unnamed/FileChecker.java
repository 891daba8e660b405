/*
 * Keeps every download in the static tasks vector, whose monitor guards task states, the selection
 * and the open connection. The run thread waits on that monitor and takes the first waiting task.
 * It fetches the task over HTTP, following redirects and resuming with a Range header, then
 * streams it into the task's file. addDownload and resume wake it, and stopAll ends it. pause and
 * stopAll move a task out of RUNNING and close the active connection, which ends a blocked read
 * and stops the copy loop. Key, pointer and menu commands move the selection and act on the
 * selected task. paint draws each entry as a two-line row with a progress bar.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The download-manager tab. It lists the downloads with name, size and progress, and its thread
 * fetches the waiting ones one after another over HTTP into their files. There is one manager;
 * the static members reach it.
 */
public final class FileChecker extends BrowserTab implements Runnable, CommandListener {

    /** downloads not yet finished that may be listed at once */
    private static final int MAX_UNFINISHED = 5;
    /**
     * A reply still redirecting after this many hops is returned as it is, and transfer then fails
     * it with its 3xx code.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Milliseconds between progress repaints during a transfer.
     */
    private static final long REPAINT_INTERVAL = 500L;

    private static final int BACKGROUND = 0xFFFFFF;
    private static final int TEXT = 0x000000;
    private static final int SELECTION = 0x3366CC;
    private static final int SELECTED_TEXT = 0xFFFFFF;
    private static final int BAR = 0x33AA33;

    /**
     * Shared by the UI and the download thread; every state change that either side must see
     * happens under its lock.
     */
    private static final Vector tasks = new Vector();
    /**
     * Each new manager replaces the previous one here, so the static methods act on the latest.
     */
    private static FileChecker manager;

    /**
     * Index of the selected task; becomes -1 when the last task is deleted.
     */
    private int selected;
    /**
     * Index of the top row shown; paint moves it to keep the selection visible.
     */
    private int firstVisible;
    /**
     * Set only by stopAll and never cleared, so the download thread ends for good.
     */
    private boolean stopped;
    /**
     * The connection in use, kept so pause and stopAll can close it from another thread.
     */
    private HttpConnection activeConnection;
    private long lastRepaint;
    private TextBox renameBox;
    private Command renameOk;

    public FileChecker(BrowserController browser, String title, BrowserPage tabs) {
        super(title, browser);
        owner = tabs;
        manager = this;
    }

    public static FileChecker getManager() {
        return manager;
    }

    public static boolean hasActiveDownloads() {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (((DownloadTask) tasks.elementAt(i)).isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean canAddDownload() {
        // Paused and failed downloads count as unfinished too: with five entries not DONE, no new
        // download is accepted.
        int unfinished = 0;
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (((DownloadTask) tasks.elementAt(i)).state != DownloadTask.DONE) {
                    unfinished++;
                }
            }
        }
        return unfinished < MAX_UNFINISHED;
    }

    /** Ends the download thread; running and waiting downloads are left paused. */
    public static void stopAll() {
        // Read once so the same manager is stopped and closed.
        FileChecker checker = manager;
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                DownloadTask task = (DownloadTask) tasks.elementAt(i);
                if (task.isActive()) {
                    task.state = DownloadTask.PAUSED;
                }
            }
            // Set under the lock before notifyAll, so the waiting thread sees it when it wakes and
            // returns.
            if (checker != null) {
                checker.stopped = true;
            }
            tasks.notifyAll();
        }
        // Closing outside the lock breaks a read blocked in transfer; the task is already PAUSED,
        // so it is not marked failed.
        if (checker != null) {
            checker.closeConnection();
        }
    }

    /** True when the manager already lists a download of this address. */
    public static boolean exists(String url) {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                if (url != null && url.equals(((DownloadTask) tasks.elementAt(i)).url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** State of the selected download (DownloadTask.RUNNING .. FAILED), -1 with none. */
    public static int getMode() {
        // -1 when no manager exists or nothing is selected.
        DownloadTask task = manager == null ? null : manager.currentTask();
        return task == null ? -1 : task.state;
    }

    public final DownloadTask currentTask() {
        synchronized (tasks) {
            // Range check covers selected being -1 once the list is empty.
            if (selected >= 0 && selected < tasks.size()) {
                return (DownloadTask) tasks.elementAt(selected);
            }
        }
        return null;
    }

    public final void addDownload(DownloadTask task) {
        // Marked WAITING before it is listed, so the woken thread can pick it at once; the new
        // entry also becomes the selection.
        task.state = DownloadTask.WAITING;
        synchronized (tasks) {
            tasks.addElement(task);
            selected = tasks.size() - 1;
            tasks.notifyAll();
        }
        refresh(true);
    }

    /** A finished download of a MIDlet suite (.jad or .jar) can be handed to the platform. */
    public final boolean isInstallable() {
        DownloadTask task = currentTask();
        if (task == null || task.state != DownloadTask.DONE) {
            return false;
        }
        String name = task.fileName.toLowerCase();
        return name.endsWith(".jad") || name.endsWith(".jar");
    }

    /** The download-manager commands of BrowserPage's menu. */
    public final void handleEvent(int command) {
        DownloadTask task = currentTask();
        if (task == null) {
            return;
        }
        switch (command) {
        // Active downloads pause; a finished one asks whether to open its file; paused or failed
        // ones are left alone.
        case 171:
            if (task.isActive()) {
                pause(task);
            } else if (task.state == DownloadTask.DONE) {
                showDialog(Strings.get("qtj_mi_open") + " " + task.fileName + "?", 2,
                        BrowserController.REQUEST_FILE);
            }
            break;
        case 181:
            // Continues from bytesDone; the Range header asks for the rest.
            if (task.state == DownloadTask.PAUSED || task.state == DownloadTask.FAILED) {
                resume(task, false);
            }
            break;
        case 172:
            // Only asks; the removal happens in confirmDelete once the answer is OK.
            showDialog(Strings.get("otj_download_manager_delete_confirm"), 2,
                    BrowserController.REQUEST_TEL);
            break;
        case 173:
            // Pauses first so a running transfer stops, then queues from byte 0; pause does
            // nothing to a task already inactive.
            pause(task);
            resume(task, true);
            break;
        case 174:
            showDialog(describe(task), 1, BrowserController.DOWNLOAD_INFO_TYPE);
            break;
        case 188:
            showRenameBox(task);
            break;
        case 144:
            install(task);
            break;
        }
    }

    public final boolean handleEvent(InputEvent event) {
        // Read without the lock; only bounds the selection moves.
        int count = tasks.size();
        if (event.getType() == InputEvent.KEY_PRESSED) {
            int action = controller.midletHost.getGameAction(event.x);
            if (action == Canvas.UP && selected > 0) {
                selected--;
            } else if (action == Canvas.DOWN && selected < count - 1) {
                selected++;
            } else if (action == Canvas.FIRE && isInstallable()) {
                install(currentTask());
            } else if (action == Canvas.FIRE && getMode() == DownloadTask.DONE) {
                handleEvent(171);
            } else {
                return false;
            }
            refresh(true);
            return true;
        }
        // Tapped row is counted from the view's top: with rows 36 px high, a tap 80 px down while
        // firstVisible is 2 selects row 4, if it exists.
        int top = event.y - getViewBounds().y;
        if (event.getType() == InputEvent.POINTER_PRESSED && top >= 0) {
            int row = firstVisible + top / rowHeight();
            if (row < count) {
                selected = row;
                refresh(true);
                return true;
            }
        }
        return false;
    }

    /** Deletes the selected download after the delete question was answered OK. */
    public final void confirmDelete() {
        DownloadTask task = currentTask();
        if (task == null) {
            return;
        }
        // Read before pause, which would change the state; only unfinished downloads lose their
        // partial file, and finished files stay on disk.
        boolean partial = task.state != DownloadTask.DONE;
        pause(task);
        synchronized (tasks) {
            tasks.removeElement(task);
            // Keeps the selection in range; deleting the last entry leaves it at -1.
            if (selected >= tasks.size()) {
                selected = tasks.size() - 1;
            }
        }
        if (partial) {
            deleteFile(task);
        }
        refresh(true);
    }

    /** Renames the selected finished download's file; an invalid name changes nothing. */
    public final void renameTask(String name) {
        DownloadTask task = currentTask();
        if (task == null || name == null || name.equals(task.fileName)) {
            return;
        }
        if (!FileNameUtils.isValid(name)) {
            showDialog(Strings.get("otj_download_filename_invaild"), 1, BrowserController.DOWNLOAD_INFO_TYPE);
            return;
        }
        FileConnection file = null;
        try {
            // Only a finished download's file is renamed on disk; for an unfinished one only the
            // name its next run writes to changes.
            if (task.state == DownloadTask.DONE) {
                file = (FileConnection) Connector.open(task.getFileUrl(), Connector.READ_WRITE);
                file.rename(name);
            }
            // Not reached when the rename throws, so the listed name keeps matching the file.
            task.fileName = name;
        } catch (Exception e) {
            showDialog(Strings.get("otj_download_filename_error"), 1, BrowserController.DOWNLOAD_INFO_TYPE);
        } finally {
            close(file);
        }
        refresh(true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Both commands leave the text box. OK trims the name and asks for confirmation, leaving
        // the name in the dialog's result for whoever handles the answer.
        controller.midletHost.goBack();
        if (command == renameOk) {
            String name = renameBox.getString().trim();
            showDialog(Strings.get("otj_download_manager_task_rename") + ": " + name, 2, BrowserController.REQUEST_SMS);
            owner.dialog.result = name;
        }
        renameBox = null;
    }

    private void showRenameBox(DownloadTask task) {
        renameBox = new TextBox(Strings.get("otj_download_manager_task_rename"), task.fileName, 256, TextField.ANY);
        renameOk = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
        renameBox.addCommand(renameOk);
        renameBox.addCommand(new Command(Strings.get("qtj_game_back"), Command.BACK, 2));
        renameBox.setCommandListener(this);
        controller.midletHost.show(renameBox, true);
    }

    private void showDialog(String text, int action, int kind) {
        // Replaces any dialog the page shows and repaints so it appears.
        owner.dialog = new MessageBox(controller.midletHost, text, action, kind, true);
        controller.midletHost.refresh();
    }

    private String describe(DownloadTask task) {
        StringBuffer text = new StringBuffer();
        text.append(Strings.get("qtj_download_filename")).append(": ").append(task.fileName).append('\n');
        text.append(Strings.get("qtj_download_path")).append(": ").append(task.rootPath).append('\n');
        text.append(Strings.get("otj_download_manager_size")).append(": ").append(sizeText(task)).append('\n');
        text.append(Strings.get("otj_download_manager_url")).append(": ").append(task.url);
        if (task.state == DownloadTask.FAILED && task.error != null) {
            text.append('\n').append(task.error);
        }
        return text.toString();
    }

    private void install(DownloadTask task) {
        try {
            // Under MIDP, true means the suite must exit before the platform handles the request,
            // so the browser exits.
            if (controller.midletHost.getMidlet().platformRequest(task.getFileUrl())) {
                controller.exitBrowser();
            }
        } catch (Exception e) {
            showDialog(Strings.get("otj_download_no_support_file"), 1, BrowserController.DOWNLOAD_INFO_TYPE);
        }
    }

    private void pause(DownloadTask task) {
        synchronized (tasks) {
            // Only a running or waiting task changes; the state is switched under the lock so the
            // download thread sees it.
            if (!task.isActive()) {
                return;
            }
            task.state = DownloadTask.PAUSED;
        }
        // Closes whatever connection is open, so a blocked transfer returns at once.
        closeConnection();
        refresh(true);
    }

    private void resume(DownloadTask task, boolean fromStart) {
        synchronized (tasks) {
            // A restart drops the progress and sets restart, so connect sends no Range and
            // transfer writes from offset 0.
            if (fromStart) {
                task.bytesDone = 0;
                task.restart = true;
            }
            task.error = null;
            task.state = DownloadTask.WAITING;
            tasks.notifyAll();
        }
        refresh(true);
    }

    public final void run() {
        while (true) {
            DownloadTask task = null;
            synchronized (tasks) {
                // Re-checks after every wake, interruption included, until a task is waiting or
                // the manager is stopped.
                while (!stopped && (task = nextWaiting()) == null) {
                    try {
                        tasks.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (stopped) {
                    return;
                }
                // Marked RUNNING under the lock, so a pause arriving later is seen by the copy
                // loop.
                task.state = DownloadTask.RUNNING;
            }
            refresh(true);
            // Runs outside the lock so the UI can pause or delete while bytes flow.
            transfer(task);
            refresh(true);
        }
    }

    private static DownloadTask nextWaiting() {
        // First match in list order, so queued downloads run in the order they were added; the
        // caller holds the lock.
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = (DownloadTask) tasks.elementAt(i);
            if (task.state == DownloadTask.WAITING) {
                return task;
            }
        }
        return null;
    }

    /**
     * Fetches the task's address into its file. A paused download asks the server for the rest
     * with a Range header and appends when the server answers 206; otherwise the file starts over.
     */
    private void transfer(DownloadTask task) {
        HttpConnection http = null;
        InputStream in = null;
        FileConnection file = null;
        OutputStream out = null;
        try {
            http = connect(task);
            int code = http.getResponseCode();
            // Any other status throws and marks the task failed with a message such as "HTTP 404".
            if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // Appends only when the server honoured the Range: paused at 50000 bytes, a 206
            // continues at 50000, while a 200 ignored the range and starts again at 0.
            boolean append = code == HttpConnection.HTTP_PARTIAL && task.bytesDone > 0 && !task.restart;
            if (!append) {
                task.bytesDone = 0;
            }
            task.restart = false;
            long length = http.getLength();
            if (length >= 0) {
                // The server reports what remains, so the total adds what is already on disk: a
                // 206 of 30000 after 50000 gives 80000.
                task.contentLength = (int) (length + task.bytesDone);
            }
            if (http.getType() != null) {
                task.contentType = http.getType();
            }
            file = (FileConnection) Connector.open(task.getFileUrl(), Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
            // Writing starts at bytesDone, which is 0 unless appending.
            out = file.openOutputStream(task.bytesDone);
            in = http.openInputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Stops at end of stream or once pause or stopAll moves the task out of RUNNING;
            // repaints here are throttled.
            while (task.state == DownloadTask.RUNNING && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                task.bytesDone += read;
                Renderer.bytesReceived += read;
                refresh(false);
            }
            // A stream that ends before the announced length fails the task; a pause is not a
            // cut-off.
            if (length >= 0 && task.state == DownloadTask.RUNNING && task.bytesDone < task.contentLength) {
                throw new IOException("cut off");
            }
            synchronized (tasks) {
                if (task.state == DownloadTask.RUNNING) {
                    task.state = DownloadTask.DONE;
                    // The length becomes the bytes actually received, so progress reads 100 even
                    // when the server never gave a length.
                    task.contentLength = task.bytesDone;
                }
            }
        } catch (Exception e) {
            synchronized (tasks) {
                // Only a task still running is marked failed; the exception caused by a pause
                // closing the connection leaves it PAUSED.
                if (task.state == DownloadTask.RUNNING) {
                    task.state = DownloadTask.FAILED;
                    task.error = e.getMessage();
                }
            }
        } finally {
            close(in);
            close(out);
            close(file);
            // Also clears activeConnection so no later pause closes a finished connection.
            closeConnection();
        }
    }

    /** Opens the task's address, following up to MAX_REDIRECTS redirections. */
    private HttpConnection connect(DownloadTask task) throws IOException {
        String url = task.url;
        for (int redirects = 0;; redirects++) {
            HttpConnection http = (HttpConnection) Connector.open(url);
            // Published on every hop so pause can close whichever connection is current.
            synchronized (tasks) {
                activeConnection = http;
            }
            if (task.referer != null) {
                http.setRequestProperty("Referer", task.referer);
            }
            if (task.bytesDone > 0 && !task.restart) {
                http.setRequestProperty("Range", "bytes=" + task.bytesDone + "-");
            }
            // Sends the request with the headers set above; each redirect hop repeats Referer and
            // Range.
            int code = http.getResponseCode();
            String location = http.getHeaderField("Location");
            if (code < 300 || code >= 400 || location == null || redirects >= MAX_REDIRECTS) {
                return http;
            }
            http.close();
            // A Location relative to the current address is resolved against it.
            url = UrlUtils.resolve(url, location);
        }
    }

    private void closeConnection() {
        HttpConnection http;
        // The connection is taken and cleared under the lock but closed outside it, so a slow
        // close never blocks the UI's locked sections.
        synchronized (tasks) {
            http = activeConnection;
            activeConnection = null;
        }
        close(http);
    }

    private static void close(Object stream) {
        // Null matches no branch, and close failures are ignored.
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            } else if (stream instanceof javax.microedition.io.Connection) {
                ((javax.microedition.io.Connection) stream).close();
            }
        } catch (Exception e) {
        }
    }

    private static void deleteFile(DownloadTask task) {
        FileConnection file = null;
        try {
            // Failures are ignored; the task is already gone from the list.
            file = (FileConnection) Connector.open(task.getFileUrl(), Connector.READ_WRITE);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        } finally {
            close(file);
        }
    }

    /** Repaints when this tab shows; progress repaints come at most every REPAINT_INTERVAL. */
    private void refresh(boolean now) {
        long time = System.currentTimeMillis();
        // Immediate repaints always pass; progress repaints wait REPAINT_INTERVAL since the last
        // one.
        if (!now && time - lastRepaint < REPAINT_INTERVAL) {
            return;
        }
        lastRepaint = time;
        // Repaints only when this tab is the page shown.
        if (owner.currentPage() == this) {
            controller.midletHost.refresh();
        }
    }

    private static int rowHeight() {
        // Two text lines plus padding: a 14 px font gives 36 px rows.
        return Fonts.getFont().getHeight() * 2 + 8;
    }

    private static String sizeText(DownloadTask task) {
        String done = kilobytes(task.bytesDone);
        return task.contentLength > 0 ? done + " / " + kilobytes(task.contentLength) : done;
    }

    private static String kilobytes(int bytes) {
        // Whole kilobytes, rounded down: 1536 bytes shows as "1 KB".
        return bytes < 1024 ? bytes + " B" : (bytes / 1024) + " KB";
    }

    private static String stateText(DownloadTask task) {
        switch (task.state) {
        case DownloadTask.RUNNING:
            return Strings.get("otj_download_manager_state_running");
        case DownloadTask.WAITING:
            return Strings.get("otj_download_manager_state_waiting");
        case DownloadTask.PAUSED:
            return Strings.get("otj_download_manager_state_paused");
        case DownloadTask.DONE:
            return Strings.get("otj_download_manager_state_done");
        default:
            return Strings.get("otj_download_manager_state_failed");
        }
    }

    public final void paint(Graphics g) {
        Font font = Fonts.getFont();
        Rect view = getViewBounds();
        int width = view.width;
        int height = view.height;
        int rowHeight = rowHeight();
        int lineHeight = font.getHeight();
        g.setFont(font);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, width, height);
        synchronized (tasks) {
            int count = tasks.size();
            // With no downloads only the empty message is drawn.
            if (count == 0) {
                g.setColor(TEXT);
                g.drawString(Strings.get("otj_download_manager_empty"), width / 2, 6, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            int visibleRows = Math.max(1, height / rowHeight);
            // Scrolls just enough to show the selection: 200 px of 36 px rows fit 5, so selecting
            // 7 from the top moves firstVisible to 3.
            if (selected < firstVisible) {
                firstVisible = selected;
            } else if (selected >= firstVisible + visibleRows) {
                firstVisible = selected - visibleRows + 1;
            }
            // A last row that fits only partly is still drawn and cut at the view's edge.
            for (int i = firstVisible; i < count && (i - firstVisible) * rowHeight < height; i++) {
                DownloadTask task = (DownloadTask) tasks.elementAt(i);
                int y = (i - firstVisible) * rowHeight;
                int textColor = TEXT;
                if (i == selected) {
                    g.setColor(SELECTION);
                    g.fillRect(0, y, width, rowHeight);
                    textColor = SELECTED_TEXT;
                }
                g.setColor(textColor);
                g.drawString(task.fileName, 3, y + 2, Graphics.TOP | Graphics.LEFT);
                String status = stateText(task) + "  " + sizeText(task);
                g.drawString(status, 3, y + 4 + lineHeight, Graphics.TOP | Graphics.LEFT);
                int progress = task.getProgress();
                if (progress >= 0) {
                    // The bar sits right of the status text and is drawn only when over 10 px
                    // remain.
                    int barX = font.stringWidth(status) + 10;
                    int barWidth = width - barX - 4;
                    if (barWidth > 10) {
                        int barY = y + 4 + lineHeight + (lineHeight - 6) / 2;
                        g.drawRect(barX, barY, barWidth, 6);
                        g.setColor(BAR);
                        // Fill is proportional to the percent: a 101 px bar at 50 percent fills 50
                        // px.
                        g.fillRect(barX + 1, barY + 1, (barWidth - 1) * progress / 100, 5);
                    }
                }
                g.setColor(0xCCCCCC);
                g.drawLine(0, y + rowHeight - 1, width, y + rowHeight - 1);
            }
        }
    }
}
