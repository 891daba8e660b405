/*
 * Every load goes through navigate. It sends tel, mail and sms addresses to the controller,
 * handles jumps within the same document locally, and otherwise cancels any running fetch and
 * starts a new Renderer fetch. handleResponseObject accepts only the reply of the current request,
 * guarded by synchronized(this). It then either shows a document or image, offers a download, or
 * opens the retry box, and it ends by setting tab.pendingLoad to -1. show builds a fresh
 * TextEditor, lays the document out with the shared Painter, swaps the editor and document,
 * records the history entry, and starts a background image loader that lays the page out again as
 * images arrive. Key, pointer and menu input then move the focus, scroll and activate elements of
 * the current editor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The page shown in a tab: loads documents through the Renderer, keeps the tab's back/forward
 * history, lays the document out with the Painter and moves the focus through its links and
 * fields. The TextEditor holds the focus list, scroll position, copy caret and form logic.
 */
public final class PageContent implements Callback, MenuListener {
    /**
     * Input modes. MODE_CHOICE routes the arrow keys to an open select list.
     */
    public static final int MODE_NORMAL = 101;
    public static final int MODE_CHOICE = 102;
    /** A text field's edit mode: '*' opens the symbol grid, whose character goes into the field. */
    public static final int MODE_EDIT = 103;
    private static final String HOME_URL = "about:home";

    /**
     * Shared by all pages. The telephone, mail, SMS, new-tab, dialog, history and download paths
     * call through it.
     */
    public static BrowserController controller;

    /** The address being shown or loaded; null on the start page. */
    public String url;
    /**
     * The document shown. After restore, it is a placeholder holding only the saved address and
     * caption until the deferred load finishes.
     */
    public Snapshot document;
    public int mode;
    /**
     * Cleared by the tab page while it switches away from this tab, so a load finishing meanwhile
     * does not repaint; painting the page sets it again.
     */
    public boolean pendingLoadOk;
    public Cursor cursor;
    /**
     * Replaced by a new object on every show. The image loader compares against it to notice that
     * a newer page has taken over.
     */
    public TextEditor editor;
    /**
     * Created when '*' enters MODE_EDIT, and dropped when a character is chosen or edit mode is
     * left.
     */
    CharPicker picker;

    private final BrowserTab tab;
    private final Painter painter;
    /**
     * Holds String[]{location, title} entries. historyIndex points at the entry shown and is -1
     * while the history is empty.
     */
    private final Vector history;
    private int historyIndex;
    /**
     * On the start page, pushed navigations open in a tab through the controller instead of
     * replacing the page.
     */
    private boolean home;
    private byte[] startData;
    /**
     * The fetch whose reply will be accepted. Replies from any other Renderer are dropped by an
     * identity check.
     */
    private Renderer request;
    /**
     * Tells the reply of the current fetch whether show should add a new history entry or
     * overwrite the current one.
     */
    private boolean pushOnLoad;
    /**
     * The raw bytes and type of the last text document. A WML fragment link parses them again so
     * that another card is shown.
     */
    private byte[] source;
    private String sourceType;
    /**
     * Set by restore so that the first paint starts the load, once the view size is known.
     */
    private boolean needsLoad;
    /**
     * The scroll offset read by restore. show applies it once, and only when it is negative, since
     * scrollY values are 0 or below.
     */
    private int restoredScroll;
    /**
     * Both are 0 before the first paint, and the tab's view bounds are used until then.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * The width of the last layout. paint lays the page out again only when the width differs from
     * it.
     */
    private int layoutWidth;
    private boolean focusShown;
    /**
     * 0 means normal focus, 1 means free-copy caret, and 2 means a selection whose anchor is the
     * saved caret.
     */
    private int copyMode;
    /**
     * The press point and the scroll at press time, from which a drag computes the new scroll.
     */
    private int pressX;
    private int pressY;
    private int pressScroll;
    private boolean dragged;
    /** The address of the last load that failed, which the retry box loads again. */
    String failedUrl;

    public PageContent(BrowserTab tab) {
        this.tab = tab;
        this.painter = new Painter();
        this.history = new Vector();
        // -1 marks an empty history, so the first show appends even without a push.
        this.historyIndex = -1;
        this.mode = MODE_NORMAL;
        this.pendingLoadOk = true;
        this.focusShown = true;
        this.cursor = new Cursor(this);
    }

    public final void setHome(boolean home) {
        this.home = home;
    }

    public final void load(String target) {
        navigate(target, null, true);
    }

    /** Shows the start page from its markup. */
    public final void loadStartData(byte[] data) {
        // The markup is kept so that reload can parse it again without a fetch. A null array shows
        // an empty page, and nothing is pushed into the history.
        this.startData = data;
        this.home = true;
        String markup = data == null ? "" : MarkupParser.decode(data, "UTF-8");
        Snapshot doc = MarkupParser.parse(markup, HOME_URL);
        show(doc, HOME_URL, false);
    }

    public final void reload(int reloadMode) {
        // A reload of a normal page navigates without a push, so show overwrites the current
        // history entry, title included, instead of adding one.
        if (this.home && this.startData != null) {
            loadStartData(this.startData);
        } else if (this.url != null) {
            navigate(this.url, null, false);
        }
    }

    public final boolean canGoBack() {
        // True only when an entry lies before the shown one.
        return this.historyIndex > 0;
    }

    /** True when there is a page to go forward to. */
    public final boolean canScrollUp() {
        // Example: with 3 entries and the index at 1, this is true; at index 2 it is false.
        return this.historyIndex >= 0 && this.historyIndex < this.history.size() - 1;
    }

    public final void back() {
        if (canGoBack()) {
            // The index moves before navigate, and the push is false, so the reply overwrites this
            // entry.
            this.historyIndex--;
            navigate(((String[]) this.history.elementAt(this.historyIndex))[0], null, false);
        }
    }

    public final void forward() {
        if (canScrollUp()) {
            this.historyIndex++;
            navigate(((String[]) this.history.elementAt(this.historyIndex))[0], null, false);
        }
    }

    public final void stop() {
        // The field is cleared before cancel, so a reply that arrives during cancel fails the
        // identity check in handleResponseObject.
        Renderer pending = this.request;
        this.request = null;
        if (pending != null)
            pending.cancel();
        // pendingLoad of 0 or more means a load is in progress. The address reverts to the page
        // still shown.
        if (this.tab.pendingLoad >= 0) {
            this.tab.pendingLoad = -1;
            if (this.document != null && !HOME_URL.equals(this.document.location))
                this.url = this.document.location;
            this.tab.loadStateChanged();
        }
    }

    private void navigate(String target, byte[] postData, boolean push) {
        // Null or blank targets are ignored.
        if (target == null || target.trim().length() == 0)
            return;
        target = target.trim();
        String lower = target.toLowerCase();
        if (lower.startsWith("tel:") || lower.startsWith("wtai://wp/mc;")) {
            controller.showTelDialog(target.substring(target.indexOf(lower.startsWith("tel:") ? ':' : ';') + 1));
            return;
        }
        if (lower.startsWith("javascript:"))
            return;
        if (lower.startsWith("mailto:")) {
            controller.showNotifyDialog(target);
            return;
        }
        if (lower.startsWith("sms:") || lower.startsWith("smsto:")) {
            controller.showSmsForm(null);
            return;
        }
        // On the start page, a pushed link opens through the controller and the start page stays
        // as it is.
        if (this.home && push) {
            controller.openUrlInTab(target, false);
            return;
        }
        // A GET push to a fragment of the current document is handled without a fetch. WML parses
        // the kept source again for the target, so its fragment picks the card, and HTML only
        // scrolls to the anchor.
        if (postData == null && push && this.document != null && this.source != null && isSameDocument(target)) {
            String fragment = target.substring(target.indexOf('#') + 1);
            if (this.document.wml) {
                Snapshot doc = MarkupParser.parse(this.source, this.sourceType, target);
                show(doc, target, true);
            } else {
                scrollToAnchor(fragment);
                this.tab.repaint();
            }
            return;
        }
        // Cancels any earlier fetch before the new one starts.
        stop();
        this.needsLoad = false;
        // The referer is taken from the shown document before url is overwritten.
        String referer = this.document == null ? null : this.document.location;
        this.url = target;
        this.pushOnLoad = push;
        // about:blank is shown at once with an empty snapshot and never reaches the Renderer.
        if (lower.equals("about:blank")) {
            show(new Snapshot(target), target, push);
            return;
        }
        // 0 starts the progress display, and onProgress raises it from there.
        this.tab.pendingLoad = 0;
        this.tab.loadStateChanged();
        // Synchronized with handleResponseObject, so a reply cannot be checked against a half-set
        // request.
        synchronized (this) {
            this.request = Renderer.getInstance().fetch(target, postData, referer, this);
        }
    }

    private boolean isSameDocument(String target) {
        int hash = target.indexOf('#');
        if (hash < 0)
            return false;
        String current = this.document.location;
        int currentHash = current.indexOf('#');
        if (currentHash >= 0)
            current = current.substring(0, currentHash);
        return current.equals(target.substring(0, hash));
    }

    final void onProgress(Renderer reply, int received, int total) {
        if (reply != this.request)
            return;
        // Download progress fills at most 90 percent. With a known total, 5000 of 10000 bytes
        // gives 45. With no total, it counts 10 plus one per 2 KB: 40960 bytes gives 30, capped at
        // 90. Progress only rises.
        int percent = total > 0 ? received * 90 / total : Math.min(90, 10 + received / 2048);
        if (percent > this.tab.pendingLoad) {
            this.tab.pendingLoad = percent;
            this.tab.progressChanged();
        }
    }

    public final void handleResponseObject(int responseCode, String source, Object response) {
        Renderer reply = (Renderer) response;
        synchronized (this) {
            // A reply for a cancelled or replaced fetch is dropped. The request is cleared, so a
            // second reply from the same fetch is dropped too.
            if (reply != this.request)
                return;
            this.request = null;
        }
        try {
            String type = reply.contentType == null ? "" : reply.contentType.toLowerCase();
            byte[] data = reply.data;
            if (data == null) {
                showError(reply.url);
            } else if (type.startsWith("image/") || type.length() == 0 && isImageData(data)) {
                Snapshot doc = MarkupParser.parse("<img src=\"" + reply.url + "\">", reply.url);
                Image image = Image.createImage(data, 0, data.length);
                show(doc, reply.url, this.pushOnLoad);
                this.editor.addImage(reply.url, fitImage(image));
                relayout();
            } else if (type.length() == 0 || type.startsWith("text/") || type.indexOf("xml") >= 0 || type.indexOf("wml") >= 0) {
                if (responseCode >= 400) {
                    showError(reply.url);
                } else {
                    this.source = data;
                    this.sourceType = reply.contentType;
                    String markup = type.startsWith("text/plain") ? "<pre>" + escape(MarkupParser.decode(data, "UTF-8")) + "</pre>" : null;
                    Snapshot doc = markup != null ? MarkupParser.parse(markup, reply.url) : MarkupParser.parse(data, reply.contentType, reply.url);
                    show(doc, reply.url, this.pushOnLoad);
                }
            } else {
                // Any other type is offered as a download, and the current page stays.
                offerDownload(reply);
            }
        } catch (Throwable e) {
            showError(reply.url);
        }
        // Reached on every path past the identity check, so the progress display always ends.
        this.tab.pendingLoad = -1;
        this.tab.loadStateChanged();
    }

    private static boolean isImageData(byte[] data) {
        // Checks the leading bytes of PNG, GIF and JPEG files. Data shorter than 4 bytes never
        // counts as an image.
        if (data.length < 4)
            return false;
        return data[0] == (byte) 0x89 && data[1] == 'P' || data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
                || data[0] == (byte) 0xff && data[1] == (byte) 0xd8;
    }

    /**
     * Escapes only '<' and '&', which is enough for text inside pre: "a<b&c" gives "a&lt;b&amp;c".
     */
    private static String escape(String text) {
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '<')
                sb.append("&lt;");
            else if (ch == '&')
                sb.append("&amp;");
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    private void offerDownload(Renderer reply) {
        // The address goes back to the shown page, because the download replaces nothing. Dialog
        // kind 2 gets the file name, address and byte count.
        this.url = shownUrl();
        this.tab.getOwner().showDialog((byte) 2, FileUtils.getFileName(reply.url), reply.url, reply.data.length, -1, null);
    }

    /** The address of the page shown; none for the start page or before a first page. */
    private String shownUrl() {
        return this.document == null || HOME_URL.equals(this.document.location) ? null : this.document.location;
    }

    /** Keeps the page and its address and asks with the retry box; Retry loads failedUrl. */
    private void showError(String failedUrl) {
        this.failedUrl = failedUrl;
        this.url = shownUrl();
        // The box opens only when this tab is the one on screen, but failedUrl is recorded either
        // way.
        if (this.tab.getOwner().currentPage() == this.tab)
            controller.showDialog(Strings.get("qtj_browser_load_error") + "\n" + failedUrl, 2, BrowserController.REQUEST_LOAD);
    }

    /** Makes doc the shown document, lays it out and records it in the history. */
    private void show(Snapshot doc, String location, boolean push) {
        // Each show builds a new editor. The loaded images are carried over only when the new
        // location equals the shown one, as on a reload.
        TextEditor page = new TextEditor("0");
        page.viewState = this.painter;
        if (this.editor != null && this.document != null && location.equals(this.document.location))
            page.images = this.editor.images;
        // Layout and the swap of document and editor happen under the page lock. relayout, which
        // the image thread also calls, takes the same lock.
        synchronized (this) {
            doc.location = location;
            doc.key = location;
            int width = currentWidth();
            this.painter.layout(doc.post, width, Config.getFont(page.fontType), Theme.getInstance().getSpacing(), page.images);
            this.layoutWidth = width;
            page.applyState(doc);
            page.load("0");
            page.setViewport(width, currentHeight());
            this.document = doc;
            this.editor = page;
            this.mode = MODE_NORMAL;
            this.copyMode = 0;
            this.url = HOME_URL.equals(location) ? null : location;
            int hash = location.indexOf('#');
            // A fragment in the location scrolls to its anchor for HTML. For WML, the fragment
            // chooses the card during parsing instead.
            if (hash >= 0 && !doc.wml)
                scrollToAnchor(location.substring(hash + 1));
            // The saved scroll is applied once and then reset to 0, after clampY keeps it within
            // the new content.
            if (this.restoredScroll < 0) {
                page.scrollY = this.restoredScroll;
                page.clampY();
                this.restoredScroll = 0;
            }
        }
        // The start page never enters the tab history or the global history.
        if (!HOME_URL.equals(location)) {
            String title = doc.caption != null ? doc.caption : location;
            // A push drops every entry after the current one and appends. With [A, B, C] at index
            // 0, a push of D gives [A, D] at index 1.
            if (push || this.historyIndex < 0) {
                while (this.history.size() > this.historyIndex + 1)
                    this.history.removeElementAt(this.history.size() - 1);
                this.history.addElement(new String[] { location, title });
                this.historyIndex = this.history.size() - 1;
            } else if (this.historyIndex < this.history.size()) {
                this.history.setElementAt(new String[] { location, title }, this.historyIndex);
            }
            this.tab.setTitle(title);
            // Only pushed http and https pages go to the controller's history.
            if (push && location.startsWith("http"))
                controller.addHistoryEntry(title, location, location);
        }
        startImageLoader(page);
        this.tab.repaint();
    }

    private int currentWidth() {
        // Before the first paint sets viewWidth, the tab's view bounds give the size.
        return this.viewWidth > 0 ? this.viewWidth : this.tab.getViewBounds().width;
    }

    private int currentHeight() {
        return this.viewHeight > 0 ? this.viewHeight : this.tab.getViewBounds().height;
    }

    /** Lays the current document out again, after a font change or a loaded image. */
    public final void relayout() {
        TextEditor page = this.editor;
        if (page == null)
            return;
        synchronized (this) {
            int width = currentWidth();
            page.fontType = Config.defaultFont;
            this.painter.layout(page.post, width, Config.getFont(page.fontType), Theme.getInstance().getSpacing(), page.images);
            this.layoutWidth = width;
            page.contentHeight = page.post.contentHeight;
            page.contentWidth = page.post.contentWidth;
            page.setViewport(width, currentHeight());
            page.clampY();
        }
        this.tab.repaint();
    }

    /**
     * Collects each distinct image source that is not yet loaded, then fetches them one by one on
     * a background thread. The loop stops as soon as another show replaces the editor. While
     * images arrive, it lays the page out at most once every 700 ms, and once more at the end if
     * anything changed since.
     */
    private void startImageLoader(final TextEditor page) {
        if (!Config.showImages)
            return;
        final Vector sources = new Vector();
        GrowableBuffer header = page.post.header;
        for (int i = 0; i < header.count(); i++) {
            BaseMessage e = (BaseMessage) header.get(i);
            String src = e.kind == BaseMessage.KIND_IMAGE ? e.getAttr(BaseMessage.ATTR_SRC) : null;
            if (src != null && !sources.contains(src) && !page.images.containsKey(src))
                sources.addElement(src);
        }
        if (sources.isEmpty())
            return;
        new Thread(new Runnable() {
            public void run() {
                long lastLayout = System.currentTimeMillis();
                boolean changed = false;
                for (int i = 0; i < sources.size() && editor == page; i++) {
                    String src = (String) sources.elementAt(i);
                    try {
                        byte[] data = Renderer.getInstance().fetchNow(src, null);
                        if (data != null && editor == page) {
                            page.addImage(src, fitImage(Image.createImage(data, 0, data.length)));
                            changed = true;
                        }
                    } catch (Throwable e) {
                    }
                    if (changed && System.currentTimeMillis() - lastLayout > 700) {
                        relayout();
                        changed = false;
                        lastLayout = System.currentTimeMillis();
                    }
                }
                if (changed && editor == page)
                    relayout();
            }
        }).start();
    }

    /** Scales an image wider than the view down to its width. */
    private Image fitImage(Image image) {
        // Images no wider than the view minus both margins are returned as they are. A wider one
        // is scaled by nearest neighbour: 480×320 into 220 px gives a height of 320*220/480 = 146,
        // and target column x reads source column x*480/220. The alpha channel is kept.
        int max = currentWidth() - 2 * Painter.MARGIN;
        int w = image.getWidth(), h = image.getHeight();
        if (w <= max || max <= 0)
            return image;
        int nh = Math.max(1, h * max / w);
        int[] row = new int[w];
        int[] scaled = new int[max * nh];
        for (int y = 0; y < nh; y++) {
            image.getRGB(row, 0, w, 0, y * h / nh, w, 1);
            for (int x = 0; x < max; x++)
                scaled[y * max + x] = row[x * w / max];
        }
        return Image.createRGBImage(scaled, max, nh, true);
    }

    /**
     * Scrolls so the first anchor with that name sits at the top, and clampY keeps the offset in
     * range near the end of the page. An unknown name leaves the scroll as it is.
     */
    private void scrollToAnchor(String name) {
        TextEditor page = this.editor;
        if (page == null || name == null)
            return;
        GrowableBuffer header = page.post.header;
        for (int i = 0; i < header.count(); i++) {
            BaseMessage e = (BaseMessage) header.get(i);
            if (e.kind == BaseMessage.KIND_ANCHOR && name.equals(e.getAttr(BaseMessage.ATTR_NAME))) {
                page.scrollY = -e.y;
                page.clampY();
                return;
            }
        }
    }

    /**
     * Writes the index, the count, and then the address and title of each entry, with an empty
     * title for null. restore reads the same order. Any failure returns null.
     */
    public final byte[] saveHistory(boolean forSession) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.historyIndex);
            out.writeInt(this.history.size());
            for (int i = 0; i < this.history.size(); i++) {
                String[] entry = (String[]) this.history.elementAt(i);
                out.writeUTF(entry[0]);
                out.writeUTF(entry[1] == null ? "" : entry[1]);
            }
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the address, the caption and the scroll offset, with empty strings for missing
     * values. restore reads them back in this order.
     */
    public final byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(this.url == null ? "" : this.url);
            out.writeUTF(this.document == null || this.document.caption == null ? "" : this.document.caption);
            out.writeInt(this.editor == null ? 0 : this.editor.scrollY);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Restores a tab saved by saveState and saveHistory; the page loads when first shown. */
    public final void restore(byte[] state, byte[] savedHistory) {
        try {
            if (savedHistory != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedHistory));
                int index = in.readInt();
                int count = in.readInt();
                this.history.removeAllElements();
                for (int i = 0; i < count; i++)
                    this.history.addElement(new String[] { in.readUTF(), in.readUTF() });
                // The index is kept within the entries read, and it becomes -1 when there are
                // none.
                this.historyIndex = Math.min(index, count - 1);
            }
            if (state != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
                // A failure part way through leaves what was read so far. A blank saved address
                // leaves the page empty and loads nothing.
                String savedUrl = in.readUTF();
                String title = in.readUTF();
                this.restoredScroll = in.readInt();
                if (savedUrl.length() > 0) {
                    this.url = savedUrl;
                    this.document = new Snapshot(savedUrl);
                    this.document.caption = title.length() > 0 ? title : null;
                    this.tab.setTitle(title.length() > 0 ? title : savedUrl);
                    this.needsLoad = true;
                }
            }
        } catch (Exception e) {
        }
    }

    public final boolean fillForm(String user, String password) {
        TextEditor page = this.editor;
        if (page == null)
            return false;
        // The editor decides which fields take the values. The page is repainted so the filled
        // fields show at once.
        boolean filled = page.setCredentials(user, password);
        this.tab.repaint();
        return filled;
    }

    public final boolean hasFormFields() {
        TextEditor page = this.editor;
        if (page == null)
            return false;
        GrowableBuffer header = page.post.header;
        // Any text field or select list counts as a form field.
        for (int i = 0; i < header.count(); i++)
            if (header.get(i) instanceof InputField || header.get(i) instanceof Session)
                return true;
        return false;
    }

    /** The user name and password of the page's login fields; either may be null. */
    public final String[] getFormFieldValues() {
        String[] values = new String[2];
        TextEditor page = this.editor;
        if (page != null) {
            // Slot 0 is the user name field and slot 1 the password field. A null slot leaves its
            // value null.
            InputField[] fields = page.getFields();
            if (fields[0] != null)
                values[0] = fields[0].value;
            if (fields[1] != null)
                values[1] = fields[1].value;
        }
        return values;
    }

    public final boolean hasPageText() {
        TextEditor page = this.editor;
        if (page == null)
            return false;
        GrowableBuffer header = page.post.header;
        for (int i = 0; i < header.count(); i++)
            if (((BaseMessage) header.get(i)).isSelectable())
                return true;
        return false;
    }

    public final String getPageTitle() {
        if (this.document != null && this.document.caption != null)
            return this.document.caption;
        return this.url;
    }

    public final String getPageUrl() {
        return this.url;
    }

    public final String getDisplayUrl() {
        // An alternate key of the document wins over the address.
        if (this.document != null && this.document.altKey != null)
            return this.document.altKey;
        return this.url;
    }

    /**
     * Returns null when nothing is focused or the focus is hidden. The element's position is moved
     * into view coordinates by adding the scroll. Kinds: 1 link, 2 image, 4 text field, 5
     * password, 6 any other element. WML links with '$' variables come back expanded.
     */
    public final HitInfo getHitResult() {
        TextEditor page = this.editor;
        BaseMessage e = page == null ? null : page.currentItem;
        if (e == null || !this.focusShown)
            return null;
        HitInfo hit = new HitInfo();
        hit.x = e.x + page.scrollX;
        hit.y = e.y + page.scrollY;
        hit.width = e.width;
        hit.height = e.height;
        switch (e.kind) {
            case BaseMessage.KIND_LINK:
                hit.kind = 1;
                hit.link = e.getAttr(BaseMessage.ATTR_HREF);
                hit.text = e.getAttr(BaseMessage.ATTR_TEXT);
                break;
            case BaseMessage.KIND_IMAGE:
                hit.kind = 2;
                hit.link = e.getAttr(BaseMessage.ATTR_HREF);
                hit.imageUrl = e.getAttr(BaseMessage.ATTR_SRC);
                hit.text = e.getAttr(BaseMessage.ATTR_TEXT);
                break;
            case BaseMessage.KIND_INPUT:
                hit.kind = 4;
                hit.text = ((InputField) e).value;
                break;
            case BaseMessage.KIND_PASSWORD:
                hit.kind = 5;
                hit.text = ((InputField) e).value;
                break;
            default:
                hit.kind = 6;
                hit.text = e instanceof Session ? ((Session) e).getDisplayText() : ((InputField) e).getDisplayText();
                break;
        }
        if (hit.link != null && hit.link.indexOf('$') >= 0 && this.document != null && this.document.wml)
            hit.link = TextEditor.expandTemplate(this.document.fields, hit.link, true);
        return hit;
    }

    final boolean isFocusShown() {
        // Copy mode hides the focus ring even when focusShown is set.
        return this.focusShown && this.copyMode == 0;
    }

    final int getCopyMode() {
        return this.copyMode;
    }

    /** Hides or shows the focus, while the tab bar or copy mode has the keys. */
    final void setFocusShown(boolean shown) {
        this.focusShown = shown;
    }

    // ---- free copy ----

    public final void startFreeCopy() {
        // Copy mode is entered even without an editor. The caret starts on the first selectable
        // text element whose bottom lies below the view top, or on the first selectable one if
        // none does.
        TextEditor page = this.editor;
        this.copyMode = 1;
        if (page == null)
            return;
        GrowableBuffer header = page.post.header;
        int first = -1;
        for (int i = 0; i < header.count(); i++) {
            BaseMessage e = (BaseMessage) header.get(i);
            if (e.isSelectable() && e.children != null) {
                if (first < 0)
                    first = i;
                if (e.y + e.height > -page.scrollY) {
                    first = i;
                    break;
                }
            }
        }
        page.setCursorState(new int[] { -1, -1, -1, first, 0, 0 });
        this.tab.repaint();
    }

    public final void enterSelection() {
        TextEditor page = this.editor;
        this.copyMode = 2;
        if (page != null) {
            // The current caret becomes the selection anchor, and getSelectedText reads the text
            // between the anchor and the moving caret.
            page.savedLineIndex = page.lineIndex;
            page.savedPartIndex = page.partIndex;
            page.savedCharIndex = page.charIndex;
        }
        this.tab.repaint();
    }

    public final void exitSelection() {
        this.copyMode = 0;
        // All -1 clears the caret and the anchor.
        if (this.editor != null)
            this.editor.setCursorState(new int[] { -1, -1, -1, -1, -1, -1 });
        this.tab.repaint();
    }

    public final void finishSelection() {
        exitSelection();
    }

    public final void setSelectionMode(boolean on) {
        if (!on)
            exitSelection();
    }

    /** Loads the given address again; used by the retry box. */
    public final void setSelectionText(String text, int maxLength) {
        if (text == null)
            return;
        navigate(text, null, this.pushOnLoad);
    }

    public final String getSelectedText() {
        TextEditor page = this.editor;
        // Returns text only while selecting with both an anchor and a caret set. A
        // RuntimeException from the editor also gives "".
        if (page == null || this.copyMode != 2 || page.savedLineIndex < 0 || page.lineIndex < 0)
            return "";
        try {
            return page.getTextBeforeCursor();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The caret as {x, y, height} in view coordinates. */
    public final int[] getSelectionBounds() {
        TextEditor page = this.editor;
        // Without a caret, the result is all zeros.
        if (page == null || page.lineIndex < 0)
            return new int[3];
        int[] rect = page.getCursorRect(page.lineIndex, page.partIndex, page.charIndex);
        rect[0] += page.scrollX;
        rect[1] += page.scrollY;
        return rect;
    }

    public final void moveLeft() {
        moveCaret(0);
    }

    public final void moveRight() {
        moveCaret(1);
    }

    public final void moveUp() {
        moveCaret(2);
    }

    public final void moveDown() {
        moveCaret(3);
    }

    /**
     * 0 left, 1 right, 2 up, 3 down. Exceptions from the editor at the text edges are ignored, and
     * the page is repainted either way.
     */
    private void moveCaret(int direction) {
        TextEditor page = this.editor;
        if (page == null || page.lineIndex < 0)
            return;
        try {
            if (direction == 0)
                page.previousChar();
            else if (direction == 1)
                page.nextChar();
            else if (direction == 2)
                page.findCursorBackward();
            else
                page.findCursorForward();
        } catch (RuntimeException e) {
        }
        this.tab.repaint();
    }

    // ---- input ----

    public final void paint(Graphics g, int width, int height) {
        // Painting allows repaints from loads again. A restored page starts its deferred load
        // here.
        this.pendingLoadOk = true;
        if (this.needsLoad) {
            this.needsLoad = false;
            navigate(this.url, null, false);
        }
        // After a resize, a width change lays the page out again. A change in height only resizes
        // the viewport.
        boolean resized = width != this.viewWidth || height != this.viewHeight;
        this.viewWidth = width;
        this.viewHeight = height;
        if (resized && this.editor != null) {
            if (width != this.layoutWidth)
                relayout();
            else
                this.editor.setViewport(width, height);
        }
        this.painter.paint(g, this, width, height);
    }

    /** Handles a key press: arrows move the focus or scroll, fire acts on the focused element. */
    public final boolean handleKey(int keyCode, int action) {
        BaseMessage focus = visibleFocus();
        // '*' on a visible text or password field, or while already editing, opens a new symbol
        // grid. In edit mode every key but '*' goes to the picker, and the page takes all keys.
        if (keyCode == '*' && (this.mode == MODE_EDIT || focus != null
                && (focus.kind == BaseMessage.KIND_INPUT || focus.kind == BaseMessage.KIND_PASSWORD))) {
            this.mode = MODE_EDIT;
            this.picker = new CharPicker(this);
            this.tab.softKeysChanged();
        }
        if (this.mode == MODE_EDIT) {
            if (this.picker != null && keyCode != '*')
                this.picker.handleKey(keyCode);
            this.tab.repaint();
            return true;
        }
        // Digits, '*' and '#' outside edit mode return false, so other handlers can take them.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#')
            return false;
        TextEditor page = this.editor;
        if (page == null)
            return false;
        // With a select list open, up and down move within it, fire picks, and left or right close
        // it. Other keys are not handled.
        if (this.mode == MODE_CHOICE && page.currentItem instanceof Session) {
            if (action == Canvas.UP)
                page.previousChoice();
            else if (action == Canvas.DOWN)
                page.nextChoice();
            else if (action == Canvas.FIRE)
                chooseCurrent();
            else if (action == Canvas.LEFT || action == Canvas.RIGHT)
                closeChoices();
            else
                return false;
            this.tab.repaint();
            return true;
        }
        switch (action) {
            case Canvas.UP:
                moveFocus(-1);
                return true;
            case Canvas.DOWN:
                moveFocus(1);
                return true;
            case Canvas.LEFT:
                scrollPage(-1);
                return true;
            case Canvas.RIGHT:
                scrollPage(1);
                return true;
            case Canvas.FIRE:
                // Fire acts only on a focus that is shown and inside the view, and otherwise
                // returns false.
                return activate(visibleFocus());
            default:
                return false;
        }
    }

    private BaseMessage visibleFocus() {
        TextEditor page = this.editor;
        BaseMessage e = page == null ? null : page.currentItem;
        // An element scrolled out of view counts as no focus, so the next move starts from the
        // view edge.
        if (e == null || !this.focusShown || !inView(e))
            return null;
        return e;
    }

    private boolean inView(BaseMessage e) {
        // The view spans from -scrollY to one view height below it. With scrollY -300 and height
        // 200, elements reaching into 300..500 are in view.
        int top = -this.editor.scrollY;
        return e.y + e.height > top && e.y < top + currentHeight();
    }

    private void select(BaseMessage e) {
        this.editor.currentItem = e;
        this.editor.selectedIndex = this.editor.items.indexOf(e);
        this.focusShown = true;
    }

    private void moveFocus(int direction) {
        TextEditor page = this.editor;
        Vector items = page.items;
        int viewTop = -page.scrollY;
        int height = currentHeight();
        int viewBottom = viewTop + height;
        // The scroll step is a third of the view but at least one text line: a 300 px view with 16
        // px text gives 100.
        int step = Math.max(height / 3, Config.getFontHeight(page.fontType));
        BaseMessage current = visibleFocus();
        int index = current == null ? -1 : page.selectedIndex;
        BaseMessage next = null;
        if (direction > 0) {
            // Moving down picks the next element whose bottom is below the view top. If it starts
            // inside the view it is focused and scrolled up to one step into full view. Otherwise
            // the page scrolls one step while content remains below, and focuses the element if
            // that brought it into view.
            for (int i = index + 1; i < items.size(); i++) {
                BaseMessage e = (BaseMessage) items.elementAt(i);
                if (e.y + e.height > viewTop) {
                    next = e;
                    break;
                }
            }
            if (next != null && next.y < viewBottom) {
                select(next);
                if (next.y + next.height > viewBottom)
                    scrollBy(Math.min(step, next.y + next.height - viewBottom));
            } else if (page.scrollY > height - page.contentHeight) {
                scrollBy(step);
                if (next != null && next.y < -page.scrollY + height)
                    select(next);
            }
        } else {
            // Moving up works the same way in mirror. At the very top with nothing to focus, the
            // keys pass to the tab bar.
            for (int i = (index >= 0 ? index : items.size()) - 1; i >= 0; i--) {
                BaseMessage e = (BaseMessage) items.elementAt(i);
                if (e.y < viewBottom) {
                    next = e;
                    break;
                }
            }
            if (next != null && next.y + next.height > viewTop) {
                select(next);
                if (next.y < viewTop)
                    scrollBy(-Math.min(step, viewTop - next.y));
            } else if (page.scrollY < 0) {
                scrollBy(-step);
                if (next != null && next.y + next.height > -page.scrollY)
                    select(next);
            } else {
                this.tab.focusTabBar();
                return;
            }
        }
        this.tab.repaint();
    }

    private void scrollBy(int delta) {
        // A positive delta scrolls down, since scrollY is the negated content offset.
        this.editor.scrollY -= delta;
        this.editor.clampY();
    }

    private void scrollPage(int direction) {
        TextEditor page = this.editor;
        if (page == null)
            return;
        // A page step keeps one line plus 2 px of overlap, and is at least 10 px: a 300 px view
        // with 20 px text gives 278.
        int step = Math.max(currentHeight() - Config.getFontHeight(page.fontType) - 2, 10);
        scrollBy(direction * step);
        this.tab.repaint();
    }

    /** Fire on an element: follows a link, edits a field, opens a list, toggles a box, submits. */
    private boolean activate(BaseMessage e) {
        if (e == null)
            return false;
        switch (e.kind) {
            case BaseMessage.KIND_LINK:
            case BaseMessage.KIND_IMAGE:
                follow(e);
                return true;
            case BaseMessage.KIND_INPUT:
            case BaseMessage.KIND_PASSWORD:
                // When saved form entries exist and the page is not the start page, the context
                // menu opens instead of the text editor.
                if (!this.home && FormStore.formEntries.size() > 0)
                    this.tab.getOwner().showContextMenu(false);
                else
                    editField((InputField) e);
                return true;
            case BaseMessage.KIND_SELECT:
                openChoices((Session) e);
                return true;
            case BaseMessage.KIND_CHECKBOX:
                ((InputField) e).checked = !((InputField) e).checked;
                this.tab.repaint();
                return true;
            case BaseMessage.KIND_RADIO:
                checkRadio((InputField) e);
                this.tab.repaint();
                return true;
            case BaseMessage.KIND_BUTTON:
                // A button with type 1 does nothing on fire. Other buttons submit their form,
                // passing themselves as the submitter.
                if (e.form != null && e.getIntAttr(BaseMessage.ATTR_TYPE) != 1)
                    submit(e.form, e);
                return true;
            default:
                return false;
        }
    }

    private void checkRadio(InputField radio) {
        GrowableBuffer header = this.editor.post.header;
        for (int i = 0; i < header.count(); i++) {
            Object o = header.get(i);
            if (o instanceof InputField) {
                InputField other = (InputField) o;
                // Unchecks every radio of the same form and name before checking the chosen one,
                // so at most one stays checked.
                if (other.kind == BaseMessage.KIND_RADIO && other.form == radio.form && other.name != null
                        && other.name.equals(radio.name))
                    other.checked = false;
            }
        }
        radio.checked = true;
    }

    private void follow(BaseMessage e) {
        // A link bound to a WML form submits that form instead of following href.
        if (e.form != null && e.form.wml) {
            submit(e.form, e);
            return;
        }
        String href = e.getAttr(BaseMessage.ATTR_HREF);
        if (href == null)
            return;
        load(expand(href));
    }

    private String expand(String href) {
        // WML variables are filled in before the link is resolved against the document's address.
        if (this.document != null && this.document.wml && href.indexOf('$') >= 0 && !this.document.fields.isEmpty())
            href = TextEditor.expandTemplate(this.document.fields, href, true);
        return UrlUtils.resolve(this.document == null ? null : this.document.location, href);
    }

    /** Sends a form: a WML go through TextEditor's templates, an HTML form from its controls. */
    private void submit(Form form, BaseMessage submitter) {
        // A back form goes back in the history and sends nothing.
        if (form.back) {
            back();
            return;
        }
        if (form.action == null)
            return;
        String query;
        if (form.wml) {
            query = TextEditor.buildQuery(form, this.document.fields, false);
            // A trailing '&' from the WML query builder is removed.
            if (query.endsWith("&"))
                query = query.substring(0, query.length() - 1);
        } else {
            query = form.buildQuery(submitter);
        }
        String target = expand(form.action);
        if (form.post) {
            navigatePost(target, query);
            return;
        }
        if (query.length() > 0) {
            int hash = target.indexOf('#');
            if (hash >= 0)
                target = target.substring(0, hash);
            if (!form.wml) {
                int q = target.indexOf('?');
                if (q >= 0)
                    target = target.substring(0, q);
            }
            target = target + (target.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        load(target);
    }

    private void navigatePost(String target, String query) {
        byte[] body;
        try {
            body = query.getBytes("UTF-8");
        } catch (Exception e) {
            // If UTF-8 is not available, the platform's default encoding is used.
            body = query.getBytes();
        }
        // On the start page, the target opens through the controller, without the POST body.
        if (this.home) {
            controller.openUrlInTab(target, false);
            return;
        }
        navigate(target, body, true);
    }

    private void editField(final InputField field) {
        // The box can hold at least the current value, and never less than 1 character. If the box
        // cannot be created with these values, nothing happens.
        int max = Math.max(field.maxLength, field.value == null ? 0 : field.value.length());
        String label = field.getAttr(BaseMessage.ATTR_TITLE);
        if (label == null)
            label = field.name == null ? "" : field.name;
        final TextBox box;
        try {
            box = new TextBox(label, field.value == null ? "" : field.value, Math.max(max, 1),
                    field.kind == BaseMessage.KIND_PASSWORD ? TextField.PASSWORD : TextField.ANY);
        } catch (IllegalArgumentException e) {
            return;
        }
        final Command ok = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(Strings.get("qtj_game_cancel"), Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            // OK stores the text in the field. Both commands return to the previous screen and
            // refresh it.
            public void commandAction(Command command, Displayable displayable) {
                if (command == ok)
                    field.setValue(box.getString());
                Screen screen = Screen.getInstance();
                screen.goBack();
                screen.refresh();
            }
        });
        Screen.getInstance().show(box, true);
    }

    private void openChoices(Session list) {
        if (list.choices.isEmpty())
            return;
        // Without a selection, the cursor starts on the first Choice entry, or on the last entry
        // if none is one.
        int first = list.selectedIndex;
        if (first < 0)
            for (first = 0; first < list.choices.size() - 1 && !(list.choices.elementAt(first) instanceof Choice); first++)
                ;
        list.cursor = (byte) first;
        int rows = Math.min(list.pageSize, list.choices.size());
        // The visible window is centred on the cursor and kept inside the list: 20 entries, 5 rows
        // and cursor 10 give a start of min(8, 15), which is 8.
        list.pageStart = Math.max(0, Math.min(first - rows / 2, list.choices.size() - rows));
        list.anchor = list.pageStart;
        this.mode = MODE_CHOICE;
        this.tab.softKeysChanged();
        this.tab.repaint();
    }

    private void chooseCurrent() {
        Session list = (Session) this.editor.currentItem;
        list.pick(list.cursor);
        // A single-choice list closes after a pick, and a multiple-choice list stays open.
        if (!list.multiple)
            closeChoices();
    }

    private void closeChoices() {
        this.mode = MODE_NORMAL;
        this.tab.softKeysChanged();
        this.tab.repaint();
    }

    /** A touch in view coordinates: 260 press, 261 drag, 262 release. */
    public final boolean handlePointer(int type, int x, int y) {
        TextEditor page = this.editor;
        if (page == null)
            return false;
        if (type == InputEvent.POINTER_PRESSED) {
            this.cursor.x = x;
            this.cursor.y = y;
            this.pressX = x;
            this.pressY = y;
            this.pressScroll = page.scrollY;
            this.dragged = false;
            return true;
        }
        if (type == InputEvent.POINTER_DRAGGED) {
            // A move of more than 6 px from the press turns the touch into a drag. From then on
            // the scroll follows the finger relative to the press, with no threshold.
            if (Math.abs(y - this.pressY) > 6 || Math.abs(x - this.pressX) > 6 || this.dragged) {
                this.dragged = true;
                page.scrollY = this.pressScroll + y - this.pressY;
                page.clampY();
                this.tab.repaint();
            }
            return true;
        }
        // A release after a drag is consumed without activating anything. Types other than press,
        // drag and release return false.
        if (type != InputEvent.POINTER_RELEASED || this.dragged)
            return type == InputEvent.POINTER_RELEASED;
        if (this.mode == MODE_CHOICE && page.currentItem instanceof Session) {
            Session list = (Session) page.currentItem;
            int rowHeight = Config.getFontHeight(page.fontType) + 2;
            int rows = Math.min(list.pageSize, list.choices.size());
            // The open list is drawn below its element, or above it when it would pass the view
            // bottom. A tap is mapped to a row by the same geometry, and a tap outside the rows
            // closes the list.
            int listTop = list.y + list.height + page.scrollY;
            if (listTop + rows * rowHeight + 2 > currentHeight())
                listTop = Math.max(0, list.y + page.scrollY - rows * rowHeight - 2);
            int row = (y - listTop - 1) / rowHeight;
            if (y >= listTop && row >= 0 && row < rows) {
                list.cursor = (byte) (list.pageStart + row);
                chooseCurrent();
            } else {
                closeChoices();
            }
            this.tab.repaint();
            return true;
        }
        // The tap is turned into content coordinates. The element hit is focused, repainted and
        // then activated, as if fire were pressed.
        BaseMessage e = itemAt(x - page.scrollX, y - page.scrollY);
        if (e != null) {
            select(e);
            this.tab.repaint();
            activate(e);
        }
        return true;
    }

    private BaseMessage itemAt(int x, int y) {
        Vector items = this.editor.items;
        // The first element in focus order that contains the point wins.
        for (int i = 0; i < items.size(); i++) {
            BaseMessage e = (BaseMessage) items.elementAt(i);
            if (e.contains(x, y))
                return e;
        }
        return null;
    }

    /** Gives the focus to the element at (x, y) of the view, and the keys back to the page. */
    final void focusAt(int x, int y) {
        // Takes the keys back from the tab bar and shows the focus, even when no element lies at
        // the point.
        this.tab.leaveTabBar();
        TextEditor page = this.editor;
        if (page != null) {
            BaseMessage e = itemAt(x - page.scrollX, y - page.scrollY);
            if (e != null)
                select(e);
        }
        this.focusShown = true;
        this.tab.repaint();
    }

    /** Runs a page command of the tab's menus and keys. */
    public final boolean handleCommand(int command) {
        TextEditor page = this.editor;
        // Computed once for the link, text and image commands. It is null while the focus is
        // hidden.
        HitInfo hit = getHitResult();
        switch (command) {
            case 2:
                reload(0);
                return true;
            case 10:
                forward();
                return true;
            case 97:
                back();
                return true;
            case 96:
                stop();
                return true;
            case 19:
                scrollPage(1);
                return true;
            case 20:
                scrollPage(-1);
                return true;
            case 21:
                if (page != null) {
                    // Command 21 scrolls to the bottom and command 22 to the top. clampY keeps
                    // short pages at the top.
                    page.scrollY = currentHeight() - page.contentHeight;
                    page.clampY();
                    this.tab.repaint();
                }
                return true;
            case 22:
                if (page != null) {
                    page.scrollY = 0;
                    this.tab.repaint();
                }
                return true;
            case 30:
                if (hasPageText())
                    copy(page.getAllText());
                return true;
            case 31:
                copy(getDisplayUrl());
                return true;
            case 32:
                copy(hit == null ? null : hit.link);
                return true;
            case 72:
                copy(hit == null ? null : hit.text);
                return true;
            case 73:
                copy(hit == null ? null : hit.imageUrl);
                return true;
            case 33: {
                BaseMessage e = visibleFocus();
                if (e instanceof InputField && (e.kind == BaseMessage.KIND_INPUT || e.kind == BaseMessage.KIND_PASSWORD)) {
                    InputField field = (InputField) e;
                    String value = field.value == null ? "" : field.value;
                    // Paste runs through an off-screen TextBox holding the field value, with room
                    // for at least one more character. The box's text then becomes the field
                    // value.
                    TextBox box = new TextBox(null, value, Math.max(field.maxLength, value.length() + 1), TextField.ANY);
                    Clipboard.getInstance().pasteInto(box, controller);
                    field.setValue(box.getString());
                    this.tab.repaint();
                }
                return true;
            }
            case 50:
            case 159:
                if (hit != null && hit.link != null)
                    controller.openUrlInTab(expand(hit.link), command == 159);
                return true;
            case 115:
                if (hit != null) {
                    // An image address is preferred over the link. The identity comparison picks
                    // dialog kind 3 for the image and 2 for the link.
                    String target = hit.imageUrl != null && hit.imageUrl.length() > 0 ? hit.imageUrl : hit.link;
                    if (target != null)
                        this.tab.getOwner().showDialog((byte) (target == hit.imageUrl ? 3 : 2), FileUtils.getFileName(target), target, 0L, -1, null);
                }
                return true;
            case 119: {
                BaseMessage e = page == null ? null : page.currentItem;
                if (e instanceof InputField && (e.kind == BaseMessage.KIND_INPUT || e.kind == BaseMessage.KIND_PASSWORD))
                    editField((InputField) e);
                return true;
            }
            case 92:
            case 93:
                // Both commands leave edit mode and drop the symbol grid.
                this.picker = null;
                this.mode = MODE_NORMAL;
                this.tab.softKeysChanged();
                return true;
            case 94:
                if (page != null && page.currentItem instanceof Session)
                    chooseCurrent();
                this.tab.repaint();
                return true;
            case 95:
                closeChoices();
                return true;
            default:
                return false;
        }
    }

    private void copy(String text) {
        // Null or empty text is ignored, and no confirmation appears for it.
        if (text == null || text.length() == 0)
            return;
        Clipboard.getInstance().copy(text);
        this.tab.getOwner().showMessage(Strings.get("qtj_copy_success"), false);
    }

    /** Saves the file at sourceUrl to path (a file: URL) through the download manager. */
    public final void download(String sourceUrl, String path) {
        if (sourceUrl == null || path == null)
            return;
        int slash = path.lastIndexOf('/');
        DownloadTask task = new DownloadTask();
        task.url = sourceUrl;
        task.rootPath = path.substring(0, slash + 1);
        task.fileName = path.substring(slash + 1);
        if (this.document != null)
            task.referer = this.document.location;
        controller.handleDownload(6, task);
    }

    // ---- Callback: the Renderer calls only handleResponseObject ----

    public final void handleResponseText(int responseCode, String source, String response) {
    }

    public final void handleResponseList(int responseCode, Vector response) {
    }

    public final void postFields(String target, String paramName, String paramValue) {
    }

    public final void postFieldsWithParams(String target, String paramName, String paramValue, Hashtable additionalParams) {
    }

    public final void postKeyValue(String key, String value) {
    }

    public final void onCharSelected() {
        // The chosen character is appended to the end of the focused field's value, and the picker
        // is dropped.
        InputField field = (InputField) this.editor.currentItem;
        field.setValue((field.value == null ? "" : field.value) + this.picker.getSelectedChar());
        this.picker = null;
    }

    /**
     * Loads with a history push, like a followed link.
     */
    public final void loadUrl(String target) {
        load(target);
    }

    public final void showList(Vector items) {
    }
}
