/*
 * Drives the browser's lifecycle and the LCDUI screens built here. startBrowser sizes limits from
 * device memory, loads Config from the settings store, builds the tab manager with the start page
 * at index 0, restores tabs from numbered session records and starts the shared BrowserHost.
 * saveSession writes those records back in the order startBrowser reads them. Both commandAction
 * methods serve the forms, lists and alerts created here, telling commands apart by comparing with
 * the Command fields. Usage counters sit in a static table that is rewritten to the stats store on
 * each change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BrowserController implements CommandListener,
        ItemCommandListener {

    /**
     * Taken from BrowserHost.instance in startBrowser. The settings-warning commands read its
     * exitOnCancel and externalUrl fields.
     */
    public BrowserHost browserHost;
    /**
     * These ids, and the REQUEST_ constants below, get their values in the static block from
     * successive MessageBox.nextId calls, so each value depends on its position there. They are
     * passed as the type argument of MessageBox.
     */
    public static final int ALERT_TYPE_WARNING;
    public static final int ALERT_TYPE_INFO;
    public static final int DOWNLOAD_INFO_TYPE;

    public static final int REQUEST_BACK;
    public static final int REQUEST_FOCUS;
    public static final int REQUEST_MENU;
    public static final int REQUEST_LOAD;
    public static final int REQUEST_SAVE;
    public static final int REQUEST_CLEAR;
    public static final int REQUEST_DOWNLOAD;
    public static final int REQUEST_HOME;
    public static final int REQUEST_SEARCH;
    public static final int REQUEST_BOOKMARK;
    public static final int REQUEST_HISTORY;
    /**
     * The Screen handed to the constructor. Every show, goBack, refresh and alert goes through it,
     * and setBrightness casts it to Canvas to repaint.
     */
    public Screen midletHost;
    /**
     * Created only in startBrowser and null before that, so openUrlInTab, saveSession,
     * initSettings and the other tab methods need startBrowser to have got past that point.
     */
    public BrowserPage tabManager;
    private Command cmdBack;
    private Command cmdPaste;
    private Command cmdViewAgreement;
    private Command cmdMakeCall;
    private Command cmdSendMessage;
    private Command cmdPasteItem;
    private Command cmdOkAlert;
    private Command cmdMoreDetails;
    /**
     * Only showNotifyDialog sets this, to 2004, and the OK branch of commandAction acts only on
     * that value.
     */
    private int alertId;
    private Command cmdOk;
    private Command cmdCancel;
    /**
     * URL handed to the platform when the notify dialog is confirmed with OK.
     */
    private String pendingUrl;
    /**
     * Kept between showSearchForm calls so that the keyword typed last time is copied into the
     * next search form.
     */
    private TextField keywordField;
    /**
     * Loaded from setting 524318 in startBrowser and written through setSearchEngineIndex. It
     * indexes both the engine name list and the engine URL list for key "13".
     */
    private int searchEngineIndex;
    private Command cmdBackSearch;
    private Command cmdSearch;
    private Command cmdClearInput;
    private Command cmdCopy;
    private Command cmdPasteSearch;
    public static final int REQUEST_SKIN;
    public static final int DOWNLOAD_WARN_TYPE;
    /**
     * Rebuilt on each showSearchForm; the back and search commands read its selection.
     */
    private ChoiceGroup engineChoice;
    private Command cmdOkSettings;
    private Command cmdCancelSettings;
    /**
     * Static, set true in the static block and overwritten from session record 1 at startup.
     * saveSession stores tabs only when this or forceSave is set.
     */
    public static boolean historyEnabled;
    /**
     * Built by showSkinManager, or created by refreshSkinList if missing. Entries 0 and 1 are the
     * built-in standard and night skins, and the selected index is passed to applySkin and
     * Fonts.deleteSkin as the skin number.
     */
    private List skinList;
    private Command cmdUseSkin;
    private Command cmdSaveSettings;
    private Command cmdDeleteSkin;
    public Renderer renderer;
    public HistoryStore historyStore = HistoryStore.instance;
    /**
     * Created on the first handleDownload that finds no download tab. Its thread is started once,
     * and later calls insert the same object again.
     */
    private FileChecker downloadManager;
    /**
     * Monitor for the startup wait in startBrowser and the wake-up in resumeStartup;
     * startupResumed is read and written only while holding it.
     */
    private Object lock;
    /** Set by resumeStartup, so a wake-up that comes before startBrowser waits is not lost. */
    private boolean startupResumed;
    public static final int REQUEST_TEL;
    public static final int REQUEST_SMS;
    public static final int REQUEST_FILE;
    public static final int ALERT_TYPE_MAX;
    public static final int REQUEST_FONT;
    public static final int REQUEST_HELP;
    /**
     * telBox is filled by showTelDialog; messageField and phoneField by showSmsForm. The call and
     * send commands read them back.
     */
    private TextBox telBox;
    private TextField messageField;
    private TextField phoneField;
    /**
     * Brightness steps in ascending order. The last entry also serves as the level applied in
     * night mode, and adjustBrightness cycles through the array.
     */
    public final byte brightnessLevels[];
    public boolean nightMode;
    /**
     * Set true only as the last step of a startBrowser run that got through without an exception.
     */
    public static boolean startupDone = false;
    public int menuShown;
    /**
     * Makes saveSession store tabs even when historyEnabled is false.
     */
    public boolean forceSave;
    /**
     * Set by openUrlInTab to the URL the new tab's content reports after load, which can differ
     * from the string passed in.
     */
    String lastResultUrl;
    /** Where openStoredPages keeps the start-page items in Services, by key. */
    private static final String HOME_ITEMS_PREFIX = "tencent://homepage/";
    public static int currentSkinIndex = -1;
    /**
     * Counter name to Integer. Every change writes the whole table to stats record 65556 through
     * persistCounters.
     */
    private static Hashtable statsCounters = new Hashtable();

    /**
     * Creates the commands with localized labels. The type argument uses the MIDP constants SCREEN
     * (1), BACK (2), CANCEL (3) and OK (4). No tab manager or host exists yet, so startBrowser
     * must run before the tab methods.
     */
    public BrowserController(Screen midletContext) {
        cmdBack = new Command(Strings.get("qtj_game_back"), 2, 1);
        cmdPaste = new Command(Strings.get("qtj_mi_paste"), 1, 3);
        cmdViewAgreement = new Command(Strings.get("qtj_about_view_agreement"),
                1, 1);
        cmdMakeCall = new Command(Strings.get("qtj_make_call"), 4, 1);
        cmdSendMessage = new Command(Strings.get("qtj_send_message"), 4, 1);
        cmdPasteItem = new Command(Strings.get("qtj_mi_paste"), 1, 3);
        cmdOkAlert = new Command(Strings.get("qtj_game_ok"), 4, 1);
        cmdMoreDetails = new Command(Strings.get("qtj_more_details"), 1, 1);
        alertId = 0;
        cmdOk = new Command(Strings.get("qtj_game_ok"), 1, 1);
        cmdCancel = new Command(Strings.get("qtj_game_cancel"), 3, 1);
        pendingUrl = "";
        searchEngineIndex = 0;
        cmdBackSearch = new Command(Strings.get("qtj_game_back"), 2, 1);
        cmdSearch = new Command(Strings.get("qtj_mi_search"), 1, 1);
        cmdClearInput = new Command(Strings.get("qtj_browser_clear_input"), 1, 2);
        cmdCopy = new Command(Strings.get("qtj_mi_copy"), 1, 3);
        cmdPasteSearch = new Command(Strings.get("qtj_mi_paste"), 1, 4);
        cmdOkSettings = new Command(Strings.get("qtj_game_ok"), 4, 1);
        cmdCancelSettings = new Command(Strings.get("qtj_game_cancel"), 3, 1);
        cmdUseSkin = new Command(Strings.get("qtj_mi_use"), 1, 0);
        cmdSaveSettings = new Command(Strings.get("qtj_save"), 4, 0);
        cmdDeleteSkin = new Command(Strings.get("qtj_mi_del"), 1, 0);
        new Command(Strings.get("qtj_mi_open"), 4, 0);
        downloadManager = null;
        lock = new Object();
        brightnessLevels = (new byte[] {
                2, 4, 8, 10
        });
        nightMode = false;
        menuShown = 0;
        forceSave = false;
        lastResultUrl = null;
        midletHost = midletContext;
    }

    /**
     * Recreates every command from the current Strings table with the same types and priorities as
     * the constructor. Screens that are already built keep the Command objects they were given.
     */
    public final void resetCommands()
    {
        cmdBack = new Command(Strings.get("qtj_game_back"), 2, 1);
        cmdPaste = new Command(Strings.get("qtj_mi_paste"), 1, 3);
        cmdViewAgreement = new Command(Strings.get("qtj_about_view_agreement"), 1, 1);
        cmdMakeCall = new Command(Strings.get("qtj_make_call"), 4, 1);
        cmdSendMessage = new Command(Strings.get("qtj_send_message"), 4, 1);
        cmdPasteItem = new Command(Strings.get("qtj_mi_paste"), 1, 3);
        cmdOkAlert = new Command(Strings.get("qtj_game_ok"), 4, 1);
        cmdMoreDetails = new Command(Strings.get("qtj_more_details"), 1, 1);
        cmdOk = new Command(Strings.get("qtj_game_ok"), 1, 1);
        cmdCancel = new Command(Strings.get("qtj_game_cancel"), 3, 1);
        cmdBackSearch = new Command(Strings.get("qtj_game_back"), 2, 1);
        cmdSearch = new Command(Strings.get("qtj_mi_search"), 1, 1);
        cmdClearInput = new Command(Strings.get("qtj_browser_clear_input"), 1, 2);
        cmdCopy = new Command(Strings.get("qtj_mi_copy"), 1, 3);
        cmdPasteSearch = new Command(Strings.get("qtj_mi_paste"), 1, 4);
        cmdOkSettings = new Command(Strings.get("qtj_game_ok"), 4, 1);
        cmdCancelSettings = new Command(Strings.get("qtj_game_cancel"), 3, 1);
        cmdUseSkin = new Command(Strings.get("qtj_mi_use"), 1, 0);
        cmdSaveSettings = new Command(Strings.get("qtj_save"), 4, 0);
        cmdDeleteSkin = new Command(Strings.get("qtj_mi_del"), 1, 0);
        new Command(Strings.get("qtj_mi_open"), 4, 0);

        // The download tab's title is set again so that it also follows the current Strings table.
        if(downloadManager != null)
        {
            ((BrowserTab)downloadManager).setTitle(Strings.get("qtj_download_manage"));
        }
    }

    /**
     * Writes the tab's history and state, each as an int length followed by its bytes (or -1 when
     * absent), then the theme state as length and bytes. For example, 5 history bytes, no state
     * and 3 theme bytes give 4+5+4+4+3 = 20 bytes. Any failure returns whatever had been written
     * so far.
     */
    public final byte[] serializeTab(int tabIndex) {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(
                bytearrayoutputstream);
        byte abyte0[];
        try {
            BrowserTab tab = tabManager.getTab(tabIndex);
            try {
                PageContent content = tab.content;
                byte abyte1[] = content.saveHistory(false);
                if (abyte1 != null) {
                    dataoutputstream.writeInt(abyte1.length);
                    dataoutputstream.write(abyte1);
                } else {
                    dataoutputstream.writeInt(-1);
                }
                abyte1 = content.saveState();
                if (abyte1 != null) {
                    dataoutputstream.writeInt(abyte1.length);
                    dataoutputstream.write(abyte1);
                } else {
                    dataoutputstream.writeInt(-1);
                }
            } catch (Exception exception) {
            }
            byte abyte2[] = Theme.getState().serialize(false);
            dataoutputstream.writeInt(abyte2.length);
            dataoutputstream.write(abyte2);
            dataoutputstream.flush();
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
        abyte0 = bytearrayoutputstream.toByteArray();
        return abyte0;
    }

    public final void startBrowser() {
        try {
        System.currentTimeMillis();
        midletHost.init();
        SplashScreen splash = new SplashScreen(this, 0);
        // The first splash is shown and flushed before Config.init and the rest of startup run on
        // this thread.
        midletHost.show(splash, false);
        midletHost.flushDisplay();
        Config.init();
        // Total heap in KB. For example 1,048,576 bytes gives 1024, which is above 900, so high
        // quality is kept and maxTabs becomes 7. At 800 KB the buffer drops to 1024 and render
        // quality to 1, and maxTabs becomes 4.
        long l1 = Runtime.getRuntime().totalMemory() / 1024L;
        if (Config.highEnd || l1 > 900L) {
            DrawUtils.highQuality = true;
        } else {
            DrawUtils.highQuality = false;
            Defaults.bufferSize = 1024;
            Defaults.renderQuality = 1;
        }

        // the number of open tabs allowed depends on the available memory
        if (Config.highEnd)
        {
            Defaults.maxTabs = 21;
        }
        else if(l1 >= 2048L)
            Defaults.maxTabs = 16;
        else if (l1 >= 1536L)
            Defaults.maxTabs = 11;
        else if (l1 >= 1024L)
            Defaults.maxTabs = 7;
        else if (l1 >= 700L)
            Defaults.maxTabs = 4;
        else
            Defaults.maxTabs = 3;

        Config.screenWidth = midletHost.getViewport().width;
        Config.screenHeight = midletHost.getViewport().height;
        // Platform 1 shrinks fonts by one step, 2 enlarges by one, 3 uses no offset; any other
        // value leaves the offset as it was.
        switch (Config.getPlatform()) {
        case 1:
            Fonts.setSizeOffset(-1);
            break;

        case 2:
            Fonts.setSizeOffset(1);
            break;

        case 3:
            Fonts.setSizeOffset(0);
            break;
        }
        // When both key codes -6 and -7 report game action 8 (Canvas.FIRE), they are recorded as
        // the left and right soft keys.
        if (midletHost.getGameAction(-6) == 8
                && midletHost.getGameAction(-7) == 8) {
            Screen.leftSoftKey = -6;
            Screen.rightSoftKey = -7;
        }
        renderer = Renderer.create(Defaults.renderQuality, 10);
        // Needs the viewport size and the default font height, so it runs after the font offset
        // and the soft-key setup.
        Config.setLayout(Config.computeLayout(midletHost.getViewport().width,
                midletHost.getViewport().height, Fonts.defaultFont.getHeight()));
        // When setting 65539 is 0, a second splash is shown and this thread blocks until
        // resumeStartup has run, before or during the wait. If it never runs, startup stops here.
        int i = Preferences.settings().getInt(65539);
        if (i == 0) {
            SplashScreen networkSplash = new SplashScreen(this, 2);
            midletHost.show(networkSplash, false);
            // released by resumeStartup()
            synchronized (lock) {
                try {
                    while (!startupResumed)
                        lock.wait();
                } catch (InterruptedException interruptedexception) {
                }
            }
            // Stored as 1 after the wake-up, so later launches skip the second splash and the
            // wait.
            Preferences.settings().setInt(65539, 1);
        }
        Theme.init();
        Maintenance.run();
        // Exceptions here are swallowed. If tabManager or browserHost stays unset, the later
        // loadStartPages or browserHost.start call throws to the outer catch, which returns with
        // startupDone still false.
        try {
            // Fills Config first, because the fullScreen flag read just below comes from the
            // stored settings.
            loadSettings();
            searchEngineIndex = Preferences.settings().getInt(
                    524318);
            tabManager = new BrowserPage(midletHost);
            if (Config.fullScreen) {
                // View mode 1 marks full screen; elsewhere in this class mode 1 is never switched
                // to 3.
                tabManager.fullScreen = true;
                tabManager.viewMode = 1;
            } else {
                tabManager.viewMode = 2;
            }
            // The tab manager and every PageContent reach back to this controller through these
            // static and instance links.
            tabManager.controller = this;
            PageContent.controller = this;
            // The host is created once per process and reused if startBrowser runs again.
            if (BrowserHost.instance == null) {
                BrowserHost.instance = new BrowserHost(midletHost,
                        renderer, this);
            }

            browserHost = BrowserHost.instance;

            initSettings();
            // The start page is always tab 0. saveSession skips index 0 and the restore below adds
            // saved tabs after it.
            BrowserTab startTab = new BrowserTab(Strings.get("qtj_browser_start_page"), this);
            tabManager.addTab(startTab);
            startTab.content.setHome(true);
            tabManager.restored = false;
            tabManager.selectTab(0);

        } catch (Exception exception) {
        }
        // Skin number as last written by applySkin.
        int skin = Preferences.settings().getInt(65538);
        Fonts.setSkin(skin);
        byte byte1 = (byte) Preferences.settings().getInt(65541);
        Config.brightness = byte1;
        // A stored -1 or 1 marks night mode at the brightest level, as written by setBrightness. It
        // becomes the last level (10) with nightMode set. A stored 0 means unset and also
        // becomes 10.
        if (Config.brightness == -1 || Config.brightness == 1) {
            Config.brightness = brightnessLevels[-1
                    + brightnessLevels.length];
            nightMode = true;
        }
        if (Config.brightness == 0)
            Config.brightness = 10;
        applyBrightness(Config.brightness);

        // session records: 1 history flag, 2 tab count, 3 selected tab,
        // then the saved data of each tab and finally the theme state
        try {
            // Each saved tab uses two records, history then state. Both are read before the
            // null-state check, so a skipped tab still advances idx by two. For example, 3 tabs
            // use records 4 to 9 and the theme record is 10.
            int idx = 1;
            byte historyRecord[] = Preferences.session().getRecord(idx++);
            if (historyRecord != null && historyRecord.length > 0) {
                // Only a stored byte of 1 turns history on; any other value turns it off.
                historyEnabled = historyRecord[0] == 1;
                byte tabCountRecord[] = Preferences.session().getRecord(idx++);
                byte selectedRecord[] = Preferences.session().getRecord(idx++);
                if (tabCountRecord != null || selectedRecord != null) {
                    // Tab count and selected index are each held in one byte.
                    byte byte3 = tabCountRecord[0];
                    byte byte4 = selectedRecord[0];
                    for (int i1 = 0; i1 < byte3; i1++)
                        try {
                            byte history[] = Preferences.session().getRecord(idx++);
                            byte state[] = Preferences.session().getRecord(idx++);
                            if (state == null)
                                continue;
                            BrowserTab tab = new BrowserTab(Strings.get(
                                    "qtj_browser_about_blank"), this);
                            tabManager.addTab(tab);
                            tab.content.restore(state, history);
                        } catch (Exception exception4) {
                            continue;
                        }

                    byte themeState[] = Preferences.session().getRecord(idx);
                    if (themeState != null)
                        Theme.restore(themeState);
                    // A selected index of 0 means the start page and needs no change. Otherwise
                    // the restored tab is selected, and the view mode becomes 3 unless it is full
                    // screen.
                    if (byte4 != 0) {
                        tabManager.selectTab(byte4);
                        tabManager.restored = true;

                        Theme.getStyle().setModified(false);
                        if (1 != tabManager.viewMode)
                            tabManager.viewMode = 3;
                    }
                }
            }
        } catch (Exception exception) {
        } finally {
            // Runs whether or not the restore succeeded.
            Preferences.session().reset();
        }
        // Null makes loadStartPages fall back to Config's default home data.
        loadStartPages(null);

        browserHost.start();

        startupDone = true;
        return;

        } catch (Exception e) { return; }
    }

    /**
     * While startBrowser is blocked in the wait, only another thread can get here. The flag is not
     * cleared, so a later startBrowser on this object would not wait.
     */
    public final void resumeStartup() {
        synchronized (lock) {
            startupResumed = true;
            lock.notifyAll();
        }
    }

    public final void saveSession() {
        try {
            // Theme shutdown, stopping downloads and the host shutdown come first; the session
            // records are written after them.
            Theme.shutdown();
        } catch (Exception exception) {
        }
        FileChecker.stopAll();
        if (midletHost != null) {
            midletHost.shutdown();
        }

        try {
            Preferences session = Preferences.session();
            // Record 1 (the history flag) is written on every call. Tab records follow only when
            // saving is on and at least one tab besides the start page remains.
            int i1 = 1;
            session.setRecord(i1++, new byte[] {
                (byte) (BrowserController.historyEnabled ? 1 : 0) });
            if (forceSave || BrowserController.historyEnabled) {
                // i is the tab count, k the selected index and j the number of tabs excluding the
                // start page.
                int i = tabManager.tabCount();

                int k = tabManager.currentTabIndex();
                int j = i - 1;
                BrowserTab tab;
                if (i > 1) {
                    // When the download tab is on screen, the start page is the one selected on
                    // restore.
                    if (tabManager.currentPage() instanceof FileChecker)
                        k = 0;
                    // the download manager and tabs without a loaded page are not saved
                    for (int i3 = 1; i3 < i;) {
                        if ((tab = tabManager.getTab(i3)) instanceof FileChecker
                                || tab.content == null
                                || tab.content.document == null
                                || tab.content.document.location == null) {
                            tabManager.removeTab(i3);
                            if (k > i3)
                                k--;
                            i--;
                            j--;
                        } else {
                            i3++;
                        }
                    }

                }
                if (j > 0) {
                    // Stored as single bytes; maxTabs, at most 21, keeps both within a byte.
                    session.setRecord(i1++, new byte[] {
                        (byte) j });
                    session.setRecord(i1++, new byte[] {
                        (byte) k });
                    for (int j2 = 1; j2 < i; j2++)
                        if (tabManager.getTab(j2) instanceof BrowserTab)
                            try {
                                tab = tabManager.getTab(j2);
                                PageContent content = tab.content;
                                byte data[] = content
                                        .saveHistory(true);
                                // A null history or state still takes its record number (and
                                // removes that record), since the reader pairs records two per
                                // tab.
                                session.setRecord(i1++, data);
                                data = content.saveState();
                                session.setRecord(i1++, data);
                            } catch (Exception exception1) {
                            }

                    // The theme goes into the record right after the last tab pair, which is where
                    // startBrowser reads it.
                    session.setRecord(i1,
                            Theme.getState().serialize(true));
                }
            }
        } catch (Exception exception2) {
            exception2.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
        // The theme is persisted, counters flushed and every store closed; the session store is
        // flushed instead.
        Theme.persist(2);
        Stats.getInstance().flush();
        Preferences.settings().close();
        Preferences.bookmarks().close();
        Preferences.cache().close();
        Preferences.cookies().close();
        Preferences.history().close();
        Preferences.session().flush();
        // The three home-page counters are written as 1 or 0 from their Config flags unless
        // setting 524361 holds 1. Each setCounter rewrites the whole counter table.
        if (1 != Preferences.settings().getInt(524361)) {
            if (Config.homepageDone1)
                setCounter("homepage_done1", 1);
            else
                setCounter("homepage_done1", 0);
            if (Config.homepageDone2)
                setCounter("homepage_done2", 1);
            else
                setCounter("homepage_done2", 0);
            if (Config.homepageDone3)
                setCounter("homepage_done3", 1);
            else
                setCounter("homepage_done3", 0);
        }
        // This counter holds 0 when the Config dismissed flag is set and 1 otherwise.
        if (Config.facebookDismissed)
            setCounter("Facebook_connect", 0);
        else
            setCounter("Facebook_connect", 1);
    }

    public final void showSearchForm() {
        // Key "13" is the same key searchWeb uses for the URL list, so names and URLs share
        // indices. The ChoiceGroup type 1 is EXCLUSIVE.
        String engineNames[] = Config.getSearchEngineNames("13");
        engineChoice = new ChoiceGroup("", 1, engineNames, null);
        // The stored index is applied only when it fits the list; otherwise the ChoiceGroup's
        // default selection stays.
        if (searchEngineIndex < engineNames.length)
            engineChoice.setSelectedIndex(searchEngineIndex, true);
        String keyword = "";
        if (keywordField != null)
            keyword = keywordField.getString();
        Form form = new Form(Strings.get("qtj_mi_search"));
        // Holds at most 30 characters with no input constraint (TextField.ANY).
        keywordField = new TextField(Strings.get("qtj_browser_input_keyword"), keyword, 30, 0);
        form.append(keywordField);
        form.append(engineChoice);
        form.addCommand(cmdBackSearch);
        form.addCommand(cmdSearch);
		form.addCommand(cmdCopy);
        // Paste is offered only while the clipboard has content; the copy command adds it later.
        if (Clipboard.getInstance().hasContent())
            form.addCommand(cmdPasteSearch);
        form.addCommand(cmdClearInput);
        form.setCommandListener(this);
        midletHost.show(form, true);
    }

    public final void showNotifyDialog(String url) {
        String title = Strings.get("qtj_browser_notify");
        String message = Strings.get("qtj_browser_press_a_link_ask");
        Form form = new Form(title);
        form.addCommand(cmdOk);
        form.addCommand(cmdCancel);
        form.append(message);
        form.setCommandListener(this);
        // alertId is set here so that OK on this form runs the platform request with pendingUrl.
        alertId = 2004;
        midletHost.show(form, true);
        pendingUrl = url;
    }

    /**
     * Opens the URL in a new, selected tab and returns the URL its content reports, or null when
     * the tab limit was reached. The boolean argument is not used.
     */
    public final String openUrlAndGetTitle(String url, boolean unused) {
        if (openUrlInTab(url, false))
            return lastResultUrl;
        else
            return null;
    }

    public final boolean openUrlInTab(String url, boolean autoSelect) {
        boolean ok = false;
        BrowserTab tab;
        int tabCount;
        tabCount = tabManager.tabCount();
        // At the tab limit only a warning dialog is attached and false is returned; no tab is
        // opened.
        if (tabCount >= Defaults.maxTabs) {
            MessageBox dialog = new MessageBox(
                    midletHost, Strings
                            .get("qtj_browser_open_max_url"), 3,
                    ALERT_TYPE_MAX, true);
            tabManager.dialog = dialog;
        } else {
            tab = new BrowserTab(Strings.get("qtj_browser_about_blank"), this);
            // The new tab goes right after the selected one: with tabs 0 to 2 and tab 1 selected,
            // it lands at index 2.
            int idx = tabManager.selectedTab + 1;
            tabManager.insertTab(tab, idx);
            // When autoSelect is false the new tab is selected. When it is true the selection
            // stays and the tab is fetched below at selectedTab + 1.
            if (!autoSelect) {
                tabManager.selectTab(idx);
                if (1 != tabManager.viewMode)
                    tabManager
                            .setViewMode(3);
            }
            ok = true;
        }
        if (!ok)
            return false;
        tab = tabManager.currentPage();
        if (autoSelect)
            tab = tabManager.getTab(tabManager.selectedTab + 1);
        url = UrlUtils.ensureScheme(url, "http://");
        tab.content.load(url);
        lastResultUrl = tab.content.url;
        return true;
    }

    /**
     * Item commands: cmdPaste pastes into the text field that fired it, while cmdPasteItem pastes
     * into messageField whichever text field fired it.
     */
    public final void commandAction(Command command, Item item) {
        if (command.equals(cmdPaste)) {
            if (item instanceof TextField)
                Clipboard.getInstance().pasteInto(item, this);
        } else if (command.equals(cmdPasteItem)
                && (item instanceof TextField))
            Clipboard.getInstance().pasteInto(messageField, this);
    }

    /**
     * Screen commands. cmdCancel is shared by the notify, call and SMS screens: it goes back,
     * drops any tab-manager dialog and repaints.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(cmdCancel)) {
            midletHost.goBack();
            tabManager.dialog = null;
            midletHost.refresh();
            return;
        }
        if (command.equals(cmdOk)) {
            switch (alertId) {
            case 2004:
                try {
                    // In MIDP a true result from platformRequest means the MIDlet has to exit
                    // before the request is served. Here the browser exits only on platform 1.
                    if (midletHost.getMidlet().platformRequest(pendingUrl)
                            && Config.getPlatform() == 1)
                        exitBrowser();
                    midletHost.goBack();
                    midletHost.refresh();
                } catch (ConnectionNotFoundException e) {
                }
                break;
            }
            return;
        }
        if (command.equals(cmdPaste)) {
            if (displayable instanceof TextBox)
                Clipboard.getInstance().pasteInto(displayable, this);
        } else if (command.equals(cmdPasteItem)) {
            Clipboard.getInstance().pasteInto(messageField, this);
        } else if (command.equals(cmdBackSearch)) {
            setSearchEngineIndex(engineChoice.getSelectedIndex());
            midletHost.goBack();

        } else if (command.equals(cmdSearch)) {
            if (keywordField == null) {
                return;
            }
            String sKeyword = keywordField.getString();
            // An empty keyword only shows an alert and keeps the form open.
            if (sKeyword == null || sKeyword.length() <= 0) {
                Alert a = new Alert(Strings.get("qtj_mi_error"), Strings.get("qtj_browser_null_input"), null, AlertType.INFO);
                midletHost.showAlert(a);
                return;
            }
            setSearchEngineIndex(engineChoice.getSelectedIndex());
            // The form is left before searchWeb opens the result tab.
            midletHost.goBack();
            searchWeb(sKeyword);

        } else if (command.equals(cmdClearInput)) {
            if (keywordField != null) {
                keywordField.setString("");
            }
        } else if (command.equals(cmdCopy)) {
            if (keywordField != null) {
                String txt = keywordField.getString();
                if (txt != null && txt.length() > 0) {
                    Clipboard.getInstance().copy(txt);
                }
                // Paste becomes available after a copy. MIDP ignores adding a command the screen
                // already has.
                displayable.addCommand(cmdPasteSearch);
            }
        } else if (command.equals(cmdPasteSearch)) {
            if (keywordField != null) {
                Clipboard.getInstance().pasteInto(keywordField, this);
            }

        } else if(command.equals(cmdBack)){

            midletHost.goBack();
        } else if (command.equals(cmdViewAgreement)) {
            openUrlInTab(Config.getAgreementUrl(), false);
            midletHost.goBack();

        } else if (command == cmdCancelSettings) {
            BrowserHost br = browserHost;
            if (br.exitOnCancel) {
                exitBrowser();
            } else {
                midletHost.goBack();
            }

        } else if (command == cmdOkSettings) {
            BrowserHost br = browserHost;
            String url = br.externalUrl;
            // With no external URL there is nothing to hand over, so the form is just closed.
            if (url == null) {
                midletHost.goBack();
                return;
            }
            try {
                if (url.indexOf("://") < 0)
                    url = new StringBuffer().append("http://")
                            .append(url).toString();
                url = UrlUtils.normalize(url, true);
                midletHost.getMidlet().platformRequest(url);
                exitBrowser();
            } catch (ConnectionNotFoundException connectionnotfoundexception) {
            }
        } else if (command.equals(cmdUseSkin)) {
            // The list index is the skin number passed to applySkin.
            applySkin(skinList.getSelectedIndex());
            midletHost.goBack();
            DrawUtils.post((byte) 0x12, 1);
        } else if (command.equals(cmdMakeCall)) {
            try {
                // Goes back first. A non-empty number such as "12345" becomes "tel:12345" for the
                // platform; an empty one shows a failure toast for 2000 ms.
                midletHost.goBack();
                String sPhoneNum = telBox.getString();
                if (sPhoneNum != null && sPhoneNum.length() > 0) {
                    sPhoneNum = new StringBuffer().append("tel:")
                            .append(sPhoneNum).toString();
                    midletHost.getMidlet().platformRequest(sPhoneNum);
                    return;
                }
                DrawUtils.showToast(
                        Strings.get("qtj_number_call_failed"),
                        2000L);
            } catch (ConnectionNotFoundException exception4) {
            }
        } else if (command.equals(cmdSendMessage)) {
            // The SMS is sent on its own thread, so this handler returns at once.
            midletHost.goBack();
            sendSmsAsync(phoneField.getString(), messageField.getString(), this);
        } else if (command.equals(cmdSaveSettings)) {
            Services q = Services.getInstance();
            if (((TextField) (null)).getString() != null)
                try {
                    short word0 = Short.parseShort(((TextField) (null)).getString());
                    Vector K = new Vector(2);
                    if (word0 <= 0)
                        word0 = 5;
                    if (((ChoiceGroup) (null)).isSelected(0))
                        K.addElement(new Integer(101));
                    if (((ChoiceGroup) (null)).isSelected(1))
                        K.addElement(new Integer(102));
                    q.configure(K, word0);
                } catch (Exception exception6) {
                }
            midletHost.goBack();
        } else if (command.equals(cmdDeleteSkin)) {
            int i = skinList.getSelectedIndex();
            // Indices 0 and 1 are the built-in skins and cannot be deleted.
            if (i < 2) {
                Alert a = new Alert(Strings.get("qtj_mi_alert_title"), Strings.get("qtj_delete_default_skin_alert"), null, AlertType.INFO);
                midletHost.showAlert(a);
                return;
            }
            String t = null;
            // Only the alert text differs when the skin is in use. Deletion happens when the
            // alert's OK (cmdOkAlert) is pressed.
            if (i != Fonts.getSkin()) {
                t = Strings.get("qtj_delete_skin_alert");
            } else {
                t = Strings.get("qtj_delete_skin_inuse_alert");
            }
            Alert a2 = new Alert(Strings.get("qtj_mi_alert_title"), t, null, AlertType.ERROR);
            a2.addCommand(cmdOkAlert);
            a2.addCommand(cmdBack);
            a2.setCommandListener(this);
            midletHost.showAlert(a2);
        } else if (command.equals(cmdOkAlert)) {
            // The list is rebuilt only when the skin was actually deleted.
            if (Fonts.deleteSkin(skinList.getSelectedIndex())) {
                refreshSkinList();
            }
            midletHost.goBack();
        } else if (command.equals(cmdMoreDetails)) {
            openHomepage();
            midletHost.goBack();
        }
    }

    private void setSearchEngineIndex(int i) {
        // The setting is written only when the index changes.
        if (searchEngineIndex != i) {
            searchEngineIndex = i;
            Preferences.settings().setInt(
                    524318, searchEngineIndex);
        }
    }

    public final void exitBrowser() {
        // The session is saved before notifyDestroyed ends the MIDlet.
        saveSession();
        midletHost.getMidlet().notifyDestroyed();
    }

    public final void initSettings() {
        // Needs tabManager, so it only works after startBrowser has created it. Config values go
        // to the style, theme and drawing font, and then every tab applies them.
        StyleSettings style = Theme.getStyle();
        style.setFontSize(Config.textSize);
        Config.defaultFont = (byte) ClearDataDialog.textSizeIndex();
        Theme.setShowImages(Config.showImages);
        Theme.setShowBackground(Config.showBackground);
        DrawUtils.setFont(Fonts.getFont());
        tabManager.applySettings();
        midletHost.refresh();
    }

    public final void showAbout() {
        Displayable displayable = null;
        Form form = new Form(Strings.get("qtj_mi_about_us"));
        displayable = form;
        // The fixed build label comes first, followed by the localized about text.
        String s = new StringBuffer().append("iBrowser 2.8(Java)_Build0002").append(
                Strings.get("qtj_mi_about_content")).toString();
        form.append(s);
        displayable.addCommand(cmdBack);
        displayable.addCommand(cmdViewAgreement);
        displayable.setCommandListener(this);
        midletHost.show(displayable, true);
    }

    /**
     * The OK and Cancel handlers read browserHost.externalUrl and exitOnCancel, so the host must
     * have them set before this form is shown.
     */
    public final void showCallWarning() {
        Form form = new Form(Strings.get("qtj_mi_alert_title"));
        form.addCommand(cmdOkSettings);
        form.addCommand(cmdCancelSettings);
        form.append(Strings.get("qtj_warn_call_sys_browser"));
        form.setCommandListener(this);
        Screen m = midletHost;
        m.show(form, false);
    }

    public final void loadStartPages(byte homeData[]) {
        PageContent startPage = tabManager.getTab(0).content;
        // Null or empty data falls back to Config's default home data.
        if (homeData == null || homeData.length <= 0)
            homeData = Config.getDefaultHomeData();

        byte storedItems[] = null;
        Hashtable items = new Hashtable();
        Services.getInstance().clear();
        byte empty[] = new byte[0];
        // The table is seeded with key 0 mapped to an empty array. The seed reaches Services only
        // when stored items exist for the language.
        items.put(new Integer(0), empty);
        // Stored items exist only for languages 1 and 11, under separate keys; other languages
        // load none.
        if (Strings.language == 1)
            storedItems = Preferences.homepage().getBytes(65566);
        else if (Strings.language == 11)
            storedItems = Preferences.homepage().getBytes(65567);
        if (storedItems != null) {
            DataReader reader = new DataReader(storedItems, 0);
            try {
                // An IOException while reading skips the stored items, and the start page is still
                // loaded below.
                items = reader.readHashtable(items, 0, false);
                openStoredPages(items);
            } catch (IOException ioexception) {
            }
        }
        // Config's stored pages are stored after the language items, under the same prefix.
        if (Config.storedPages.size() > 0) {
            openStoredPages(Config.storedPages);
        }
        startPage.loadStartData(Services.getInstance().withItems(HOME_ITEMS_PREFIX, homeData));
    }

    /**
     * i names the source: 1 counts "javamenudm" and 6 counts "pagedm". An existing download tab is
     * searched from the last tab down to index 1, since index 0 is the start page.
     */
    public final void handleDownload(int i, DownloadTask dp) {
        int j = tabManager.tabCount();

        int k1 = -1;
        int k = tabManager.tabCount();
        int l = k - 1;
        for (; l > 0;) {
            if (tabManager.getTab(l) instanceof FileChecker) { // дм открыт в одном из табов, то выделяем его и помещаем загрузку туда
                k1 = l;
                break;
            }
            l--;
        }
        if (i == 1)
            incrementCounter("javamenudm");
        else if (i == 6)
            incrementCounter("pagedm");
        if (k1 >= 0) {
            BrowserTab managerTab = tabManager.getTab(k1);
            if (dp != null) {
                // With downloads running, a new one is added only if FileChecker allows another;
                // otherwise a warning dialog is attached. In both cases the method returns without
                // selecting the tab.
                if (FileChecker.hasActiveDownloads()) {
                    if (FileChecker.canAddDownload()) {
                        downloadManager.addDownload(dp);
                        return;
                    } else {
                        tabManager.dialog =
                                new MessageBox(midletHost, Strings.get(
                                        "otj_download_manager_download_max_download_warn"), 2,
                                        DOWNLOAD_WARN_TYPE, true);
                        return;
                    }
                } else {
                    ((FileChecker) (managerTab)).addDownload(dp);
                }
            }
            tabManager.selectTab(k1);
            return;
        }
        // No download tab is open: the single manager is created once, with its thread, and
        // appended at the end. For example, with tabs start and A it goes to index 2 and is
        // selected.
        if (downloadManager == null) {
            downloadManager = new FileChecker(this, Strings
                    .get("qtj_download_manage"), tabManager);
            (new Thread(downloadManager)).start();
        }
        tabManager.insertTab(downloadManager, j);
        tabManager.selectTab(j);
        if (dp != null) {
            // The same limit check as above: a download is added when none are running or another
            // is allowed; otherwise the warning is shown.
            if (!FileChecker.hasActiveDownloads()) {
                downloadManager.addDownload(dp);
            } else if (FileChecker.canAddDownload()) {
                downloadManager.addDownload(dp);
            } else {
                tabManager.dialog =
                        new MessageBox(midletHost, Strings.get(
                                "otj_download_manager_download_max_download_warn"), 2,
                                DOWNLOAD_WARN_TYPE, true);
                return;
            }
        } else if (1 != tabManager.viewMode) {
            tabManager
                    .setViewMode(3);
        }
    }

    /**
     * The dialog is not shown here; it is attached as tabManager.dialog, like the other warnings
     * in this class.
     */
    public final void showDialog(String text, int i, int j) {
        MessageBox dialog = new MessageBox(midletHost, text, i, j, true);
        tabManager.dialog = dialog;
    }

    public final void showSkinManager() {
        // List type 3 is IMPLICIT, and cmdUseSkin is its select command, so choosing an entry
        // applies that skin.
        skinList = new List(Strings.get("qtj_manage_skin"), 3);
        refreshSkinList();
        int i = Fonts.getSkin();
        skinList.setSelectedIndex(i, true);
        skinList.addCommand(cmdUseSkin);
        skinList.addCommand(cmdDeleteSkin);
        skinList.addCommand(cmdBack);
        skinList.setCommandListener(this);
        skinList.setSelectCommand(cmdUseSkin);
        midletHost.show(skinList, true);
    }

    /**
     * The setting is written only when the skin changes; startBrowser reads it back at launch.
     */
    private synchronized void applySkin(int i) {
        int j = Fonts.getSkin();
        Fonts.setSkin(i);
        if (j != i)
            Preferences.settings().setInt(
                    65538, i);
    }

    /**
     * Opens the details URL in a new tab, the same as the more-details command.
     */
    public final void reopenSettings() {
        openHomepage();
    }

    public final void checkNetwork() {
        SplashScreen splashscreen = new SplashScreen(this,
                1);
        midletHost.show(splashscreen, true);
    }

    /**
     * The settings form is shown through the dialog's own controller link.
     */
    public final void openSettings() {
        ClearDataDialog dialog = new ClearDataDialog(this);
        dialog.buildSettingsForm();
        dialog.controller.midletHost.show(dialog.settingsForm, true);
    }

    /**
     * The argument is not used.
     */
    public final void showRequestDialog(int i) {
        RequestDialog dialog = new RequestDialog(this, 1, (byte) 1, null);
        dialog.show();
    }

    public final void addBookmark(String name, String url) {
        (new HistoryDialog(this, (byte) 0)).addBookmark(name,
                url);
    }

    /**
     * A new ClearDataDialog is made on each call. The form is built only if that dialog has none,
     * and the dialog itself handles the form's OK and Cancel.
     */
    public final void showClearDataForm() {
        ClearDataDialog dl = new ClearDataDialog(this);
        if (dl.clearForm == null) {
            dl.clearForm = new Form(Strings.get("qtj_browser_clear_data"));
            dl.clearOptions = new ChoiceGroup("", 2);
            dl.clearOptions.append(Strings.get("qtj_browser_history"), null);
            dl.clearOptions.append(Strings.get("qtj_clear_data_cache"), null);
            dl.clearOptions.append(Strings.get("qtj_clipboard"), null);
            dl.clearOptions.append(Strings.get("qtj_clear_data_cookies"), null);
            dl.clearOptions.append(Strings.get("input_history"), null);
            dl.clearOptions.append(Strings.get("qtj_browser_bookmark"), null);
            dl.clearOptions.append(Strings.get("qtj_formfill"), null);
            dl.clearForm.append(dl.clearOptions);
            dl.clearForm.addCommand(dl.okCommand);
            dl.clearForm.addCommand(dl.cancelCommand);
            dl.clearForm.setCommandListener(dl);
        }
        // the first three entries are checked by default
        if (dl.clearOptions != null) {
            for (int i = 0; i < 3; i++) {
                dl.clearOptions.setSelectedIndex(i, true);
            }
            for (int i = 3; i < dl.clearOptions.size(); i++) {
                dl.clearOptions.setSelectedIndex(i, false);
            }
        }
        dl.controller.midletHost.show(dl.clearForm, false);
    }

    /**
     * The argument is not used. Source 1 counts the "javamenudm" counter and opens the manager
     * without a download.
     */
    public final void openDownloadManager(int i) {
        handleDownload(1, null);
    }

    public final void openBookmarks() {
        (new HistoryDialog(this, (byte) 0)).show();
    }

    public final void openFormSettings() {
         (new SettingsDialog(this)).show();
    }

    public final void showFileBrowser(FileTarget target) {
        // Without file-system support a warning MessageBox of type ALERT_TYPE_WARNING is attached
        // instead.
        if(Config.hasFileSystem()){
            DirectoryBrowser browser = new DirectoryBrowser(midletHost);
            browser.open(target, Strings.get("qtj_mi_browse"));
            return;
        }
        MessageBox dialog = new MessageBox(midletHost, Strings.get("qtj_filesystem_not_support_tips"), 1, ALERT_TYPE_WARNING, true);
        tabManager.dialog = dialog;
    }

    public final void showHelpPage() {
        SettingsDialog.showHelp();
    }

    public final void saveFormData(String label, String user, String password) {
        FormStore.add(label, user, password);
    }

    public final void openExtras() {
    }

    /**
     * The first argument is not used. url becomes the tab title and s1 is loaded. Unlike
     * openUrlInTab, the tab is appended at the end and not selected.
     */
    public final void openTab(int i, String url, String s1) {
        BrowserTab bu = new BrowserTab(url, this);
        tabManager.addTab(bu);
        bu.content.load(s1);
        midletHost.refresh();
    }

    /**
     * HistoryDialog mode 1 serves history, and mode 0 (used by openBookmarks and addBookmark)
     * serves bookmarks.
     */
    public final void showHistoryList() {
        (new HistoryDialog(this, (byte) 1)).show();
    }

    public final void addHistoryEntry(String s, String s1, String s2) {
        (new HistoryDialog(this, (byte) 1)).addHistory(s, s1, s2);
    }

    /**
     * Delegates to the current tab's content and returns its result.
     */
    public final boolean fillFormField(String s, String s1) {
        BrowserTab tab = tabManager.currentPage();
        PageContent content = tab.content;
        return content.fillForm(s, s1);
    }

    /**
     * searchEngineIndex indexes the search-engine URL list and must be within its bounds. For
     * example, keyword "a b" is encoded and appended to the chosen engine prefix. The history
     * record is removed again when no tab could be opened.
     */
    public final boolean searchWeb(String s) {
        String s1 = "13";
        s = UrlUtils.urlEncode(s, true);
        String as[] = Config.getSearchEngineUrls(s1);
        s = new StringBuffer().append(as[searchEngineIndex]).append(s).toString();
        // The search URL is recorded with type 7 before the tab is opened.
        FileUtils.addRecord(FileUtils.historyStore, (byte) 7, s);
        if (openUrlInTab(s, false)) {
            return true;
        } else {
            FileUtils.removeRecord(s);
            return false;
        }
    }

    public final void showTelDialog(String s) {
        // A null number becomes an empty box. The TextBox holds up to 32 characters with the
        // PHONENUMBER constraint (3).
        if (s == null)
            s = "";
        telBox = new TextBox(Strings.get("qtj_make_call"), s, 32, 3);
        telBox.addCommand(cmdMakeCall);
        telBox.addCommand(cmdCancel);
        telBox.setCommandListener(this);
        midletHost.show(telBox, true);
    }

    public final void showSmsForm(String s) {
        Form form = new Form(Strings.get("qtj_send_message"));
        if (s == null)
            s = "";
        // The limit is 512 plus the length of the prefilled text, so the given text always fits
        // with room for 512 more.
        messageField = new TextField(Strings.get("qtj_message_content"), s, 512 + s.length(), 0);

        // Up to 32 characters with the PHONENUMBER constraint.
        phoneField = new TextField(Strings.get("qtj_phonenumber"), "", 32, 3);
        // Paste is offered only while the clipboard has content, and it targets the message field;
        // a screen command, as MicroEmulator shows no item commands.
        if (Clipboard.getInstance().hasContent())
            form.addCommand(cmdPasteItem);
        form.append(phoneField);
        form.append(messageField);
        form.append(Strings.get("qtj_sending_sms_announcement"));
        form.addCommand(cmdSendMessage);
        form.addCommand(cmdCancel);
        form.setCommandListener(this);
        midletHost.show(form, true);
    }

    /**
     * Runs SmsTask on a new thread so the calling command handler does not block.
     */
    public final void sendSmsAsync(String s, String s1, BrowserController bc) {
        SmsTask task = new SmsTask(this, s, s1, bc);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Config.brightness must be one of brightnessLevels, otherwise no index is chosen. With levels
     * {2,4,8,10} each call steps 10 → 8 → 4 → 2. From 2 it goes to the night 10, then to the
     * day 10, then to 8 again. The first and second 10 differ only in the night flag and
     * the skin applied.
     */
    public final void adjustBrightness() {
        byte byte0 = -1;
        int i;
        // When no entry matches, the loop ends with i equal to the array length.
        for (i = 0; i < brightnessLevels.length; i++) {
            if (brightnessLevels[i] == Config.brightness)
                break;
        }

        // Middle levels step down one index. Index 0 and the last index depend on nightMode
        // to choose between wrapping and stepping.
        if (i > 0 && i < brightnessLevels.length - 1)
            byte0 = (byte) (i - 1);
        else if (i == 0 && !nightMode) {
            nightMode = true;
            byte0 = (byte) (brightnessLevels.length - 1);
        } else if (i == brightnessLevels.length - 1 && nightMode) {
            nightMode = false;
            byte0 = (byte) i;
        } else if (i == brightnessLevels.length - 1 && !nightMode) {
            byte0 = (byte) (i - 1);
        }
        setBrightness(brightnessLevels[byte0]);
    }

    public final void setBrightness(byte byte0) {
        // Config.brightness keeps the passed level even in night mode, while the level applied
        // below is then the last one.
        Config.brightness = byte0;
        // Night mode is stored as -1, which startBrowser maps back to the largest level
        // with the flag set.
        Preferences.settings().setInt(
                65541, nightMode ? -1 : Config.brightness);
        // Night mode also switches to skin 1, and day mode returns to skin 0. Both persist only
        // when the skin changes.
        if (nightMode) {
            applySkin(1);
            applyBrightness(brightnessLevels[brightnessLevels.length
                    - 1]);
        } else {
            applySkin(0);
            applyBrightness(byte0);
        }
        // The current page is laid out again so the new colours take effect without a reload.
        PageContent content = tabManager.currentPage().content;
        content.relayout();
        ((Canvas) (midletHost)).repaint();
    }

    /**
     * The same byte is passed both to Fonts as brightness and to the style as font size.
     */
    private static void applyBrightness(byte byte0) {
        Fonts.setBrightness(byte0);
        StyleSettings style = Theme.getStyle();
        style.setFontSize(byte0);
    }

    /**
     * Reads settings record 65537 in exactly the order saveSettings writes it, and returns its
     * first boolean. saveSettings writes that as true, so true means a record was read.
     */
    private static boolean loadSettings() {
        DataInputStream datainputstream = null;
        byte abyte0[] = Preferences.settings().getBytes(
                65537);
        boolean flag = false;
        if (abyte0 != null && abyte0.length > 0)
            try {
                datainputstream = FileUtils
                        .openStream(abyte0);
                flag = datainputstream.readBoolean();
                int i = datainputstream.readInt();
                // Values above 2 fall back to 0, for example a stored 5 becomes 0.
                Config.renderMode = (byte) (i <= 2 ? i : 0);
                Config.encodingId = datainputstream.readByte();
                Config.fullScreen = datainputstream.readBoolean();
                Config.showImages = datainputstream.readBoolean();
                // This is the value saveSettings writes from DrawUtils.smoothScroll; here it is
                // read and discarded.
                datainputstream.readBoolean();
                Config.preloadPages = datainputstream.readBoolean();
                Config.showStatusBar = datainputstream.readBoolean();
                Config.soundEnabled = datainputstream.readBoolean();
                Config.textSize = datainputstream.readShort();
                Config.cacheSize = datainputstream.readShort();
                Config.setCookiesEnabled(datainputstream.readBoolean());
                Config.showBackground = datainputstream.readBoolean();
                Config.keepCache = datainputstream.readBoolean();
                Config.showToolbar = datainputstream.readBoolean();
                Config.proxyEnabled = datainputstream.readBoolean();
                // If reading stops part-way, fields read before the failure keep their new values
                // and the rest keep their old ones.
                Config.pageLimit = datainputstream.readShort();
            } catch (Exception exception) {
            } finally {
                try {
                    if (datainputstream != null) {
                        datainputstream.close();
                        datainputstream = null;
                    }
                } catch (Exception exception1) {
                }
            }
        return flag;
    }

    /**
     * Resets the display and network options to defaults and stores them. The cookie setting is
     * left as it is.
     */
    public final void resetSettings() {
        Config.renderMode = 0;
        Config.encodingId = Defaults.defaultEncodingId;
        Config.showImages = true;
        Config.soundEnabled = true;
        Config.showStatusBar = true;
        Config.textSize = 4;
        Config.preloadPages = true;
        Config.fullScreen = false;
        Config.cacheSize = (short) Defaults.defaultCacheSize;
        Config.pageLimit = Defaults.defaultPageLimit;
        Config.showBackground = true;
        Config.keepCache = true;
        Config.showToolbar = true;
        Config.proxyEnabled = false;
        saveSettings();
    }

    /**
     * The write order must match loadSettings field by field, so a new field has to be appended to
     * both. The record is 23 bytes: one int, one byte, three shorts and twelve booleans.
     */
    public static void saveSettings() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(
                bytearrayoutputstream);
        try {
            dataoutputstream.writeBoolean(true);
            dataoutputstream.writeInt(Config.renderMode);
            dataoutputstream.writeByte(Config.encodingId);
            dataoutputstream.writeBoolean(Config.fullScreen);
            dataoutputstream.writeBoolean(Config.showImages);
            dataoutputstream.writeBoolean(DrawUtils.smoothScroll);
            dataoutputstream.writeBoolean(Config.preloadPages);
            dataoutputstream.writeBoolean(Config.showStatusBar);
            dataoutputstream.writeBoolean(Config.soundEnabled);
            dataoutputstream.writeShort(Config.textSize);
            dataoutputstream.writeShort(Config.cacheSize);
            dataoutputstream.writeBoolean(Config.isCookiesEnabled());
            dataoutputstream.writeBoolean(Config.showBackground);
            dataoutputstream.writeBoolean(Config.keepCache);
            dataoutputstream.writeBoolean(Config.showToolbar);
            dataoutputstream.writeBoolean(Config.proxyEnabled);
            dataoutputstream.writeShort(Config.pageLimit);
            bytearrayoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            Preferences.settings().setBytes(
                    65537, abyte0);
        } catch (Exception exception) {
        } finally {
            try {
                if (dataoutputstream != null) {
                    dataoutputstream.close();
                    dataoutputstream = null;
                }
            } catch (Exception exception1) {
            }
            try {
                if (bytearrayoutputstream != null) {
                    bytearrayoutputstream.close();
                    bytearrayoutputstream = null;
                }
            } catch (Exception exception2) {
            }
        }
    }

    /**
     * Entries 0 and 1 are fixed and custom skin names follow, with null names skipped. The current
     * skin gets the in-use suffix and is selected, so Fonts.getSkin() must be below the list size.
     */
    void refreshSkinList() {
        if (skinList == null)
            skinList = new List("", 3);
        skinList.deleteAll();
        skinList.append(Strings.get("qtj_skin_standard"), null);
        skinList.append(Strings.get("qtj_skin_night"), null);
        int i = Fonts.getSkin();
        Object aobj[] = Fonts.getSkinNames();
        if (aobj != null) {
            for (int j = 0; j < aobj.length; j++)
                if (aobj[j] != null)
                    skinList.append((String) aobj[j], null);

        }
        String s = skinList.getString(i);
        skinList.set(i, new StringBuffer().append(s).append(
                Strings.get("qtj_in_use")).toString(), null);
        skinList.setSelectedIndex(i, true);
    }

    /**
     * Opens the details URL in a new, selected tab.
     */
    private void openHomepage() {
        String s = Config.getDetailsUrl();
        openUrlInTab(s, false);
    }

    /**
     * A missing counter starts at 0, so its first call stores 1. "changeLang" is pinned at 1
     * however often it is called. Null or empty names are ignored.
     */
    public static void incrementCounter(String s) {
        if (s != null && s.length() != 0) {
            Integer integer = (Integer) statsCounters.get(s);
            int i = 0;
            if (integer != null)
                i = integer.intValue();
            i++;
            if (s.equals("changeLang"))
                i = 1;
            statsCounters.put(s, new Integer(i));
            persistCounters();
        } else {
            return;
        }
    }

    public static void setCounter(String s, int i) {
        if (s != null && s.length() != 0) {
            statsCounters.put(s, new Integer(i));
            persistCounters();
        } else {
            return;
        }
    }

    /**
     * Returns "name=value" pairs joined with '&', for example "a=2&b=1", in the Hashtable's order.
     * The trailing '&' is cut off. A missing record, or a read error part-way, gives "".
     */
    public static String loadCounters() {
        String s = "";
        byte abyte0[];
        if ((abyte0 = Preferences.stats().getBytes(65556)) == null)
            return "";
        StringBuffer stringbuffer = new StringBuffer();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                abyte0);
        DataInputStream datainputstream = new DataInputStream(
                bytearrayinputstream);
        try {
            int i = datainputstream.readInt();
            for (int j = 0; j < i; j++) {
                String s1 = datainputstream.readUTF();
                int k = datainputstream.readInt();
                stringbuffer.append(s1).append('=').append(k).append('&');
            }

            s = stringbuffer.toString();
            if (s != null && s.length() > 1)
                s = s.substring(0, s.length() - 1);
        } catch (Exception exception) {
        }
        return s;
    }

    /**
     * Writes the count, then each name with writeUTF and each value with writeInt, the layout
     * loadCounters reads. It is static synchronized, so concurrent updates do not overlap their
     * writes.
     */
    public static synchronized void persistCounters() {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(
                bytearrayoutputstream);
        int i = statsCounters.size();
        try {
            dataoutputstream.writeInt(i);
            Enumeration enumeration = statsCounters.keys();
            for (; enumeration.hasMoreElements();) {
                String s = (String) enumeration.nextElement();
                Integer integer = (Integer) statsCounters.get(s);
                dataoutputstream.writeUTF(s);
                dataoutputstream.writeInt(integer.intValue());
            }

            dataoutputstream.flush();
        } catch (IOException ioexception) {
        }
        Preferences.stats().setBytes(65556,
                bytearrayoutputstream.toByteArray());
    }

    /**
     * Each entry is stored under HOME_ITEMS_PREFIX with key.toString() as its name, for example
     * Integer 0 becomes "0".
     */
    public static void openStoredPages(Hashtable pages) {
        for (Enumeration enumeration = pages.keys(); enumeration
                .hasMoreElements();) {
            Object key = enumeration.nextElement();
            byte data[] = (byte[]) pages.get(key);
            Services services = Services.getInstance();
            services.store(HOME_ITEMS_PREFIX, key.toString(), data,
                    false, true);
        }

    }

    /**
     * Reloads only the start page at index 0, using Config.reloadMode.
     */
    public final void reloadTabs() {
        PageContent startPage = tabManager.getTab(0).content;
        startPage.reload(Config.reloadMode);
    }

    static {
        // The order here fixes every id value. The results of the two calls that are not assigned
        // are discarded, so the constants after each of them skip one id.
        ALERT_TYPE_WARNING = MessageBox.nextId();
        ALERT_TYPE_INFO = MessageBox.nextId();
        DOWNLOAD_INFO_TYPE = MessageBox.nextId();
        REQUEST_BACK = MessageBox.nextId();
        REQUEST_FOCUS = MessageBox.nextId();
        REQUEST_MENU = MessageBox.nextId();
        REQUEST_LOAD = MessageBox.nextId();
        REQUEST_SAVE = MessageBox.nextId();
        REQUEST_CLEAR = MessageBox.nextId();
        MessageBox.nextId();
        REQUEST_DOWNLOAD = MessageBox.nextId();
        REQUEST_HOME = MessageBox.nextId();
        REQUEST_SEARCH = MessageBox.nextId();
        MessageBox.nextId();
        REQUEST_BOOKMARK = MessageBox.nextId();
        REQUEST_HISTORY = MessageBox.nextId();
        REQUEST_SKIN = MessageBox.nextId();
        DOWNLOAD_WARN_TYPE = MessageBox.nextId();
        historyEnabled = true;
        REQUEST_TEL = MessageBox.nextId();
        REQUEST_SMS = MessageBox.nextId();
        REQUEST_FILE = MessageBox.nextId();
        ALERT_TYPE_MAX = MessageBox.nextId();
        REQUEST_FONT = MessageBox.nextId();
        REQUEST_HELP = MessageBox.nextId();
    }

}
