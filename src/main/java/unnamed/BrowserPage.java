/*
 * Runs the browser's main tabbed screen. It paints a strip of up to three tab headers with scroll
 * arrows above the current tab's content. It works out the soft keys and menus that fit the
 * current state, and turns menu, key and touch input into numbered commands that handleCommand
 * carries out. Several methods share some fields: firstVisibleTab marks the left end of the
 * visible tab window, layoutMode is 1 for full screen, 2 for normal and 3 when the tab strip has
 * focus, and copyMode tracks text selection. The overlays dialogPanel, windowListMenu, imageViewer
 * and mediaPlayer are checked in a fixed priority, both when painting and when routing keys.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the ActionHandler for the MenuItems it builds with itself as target, so their command
 * numbers come back to handleCommand. Items built with the current BrowserTab as target carry
 * tab-level commands such as scrolling, refresh and copying instead.
 */
public final class BrowserPage extends TabbedPage implements ActionHandler {
    /**
     * Height of the tab strip: font height plus 6 pixels. The content is shifted down by this
     * amount in normal and tab-focus layouts. updateLayout recomputes it so that a font change is
     * picked up.
     */
    private int toolbarHeight;
    /**
     * Static, so one value is shared by every instance; only showContextMenu writes it, as the
     * horizontal step between tab slots.
     */
    private static int tabSpacing;
    /**
     * Index of the leftmost of the at most three tab headers shown in the strip. activateTab, the
     * select*Tab methods and touch dragging move it so the current tab stays inside the visible
     * window of three.
     */
    private int firstVisibleTab;
    public BrowserController controller;
    private Image tabMenuIcon;
    /**
     * Time of the last bottom-bar repaint made by updateProgress; it throttles those repaints.
     */
    private long lastRepaintTime;
    /**
     * The tab strip's rectangle (0, 0, content width, toolbarHeight), set in updateLayout. Presses
     * inside it are taken as tab-strip input, not page input.
     */
    private Rect touchArea;
    /**
     * True from a press inside touchArea until the matching release; while true, horizontal drags
     * scroll the tab window instead of reaching the page.
     */
    private boolean dragging;
    /**
     * X of the last press or processed drag. -1 means none; swipe detection requires a value above
     * 0.
     */
    private int lastTouchX;
    /**
     * Seven pixels, the same width as the scroll-arrow cells, so taps in these margins scroll the
     * tab window by one instead of selecting a tab.
     */
    private int leftMargin;
    private int rightMargin;
    public WindowListMenu windowListMenu;
    /**
     * Set when a soft-key press in full screen starts a PageLoader thread and cleared by
     * endPageLoading; while set, paintBottomBar draws the bar even in full screen.
     */
    private boolean pageLoading;
    /**
     * Save/download panel. It is painted and receives keys while isFinished() returns true;
     * handleOverlayKey drops it once that turns false.
     */
    private SaveDialog dialogPanel;
    private ImageViewer imageViewer;
    private MediaPlayer mediaPlayer;
    /**
     * 0 when not copying, 1 after free copy starts (the cursor is being placed), 2 while a
     * selection is being extended. Commands 125 and 128 and exitCopyMode move it between these
     * values.
     */
    private byte copyMode;
    /**
     * File name of the download last opened through command 192; openedFileFullPath holds the full
     * storage path built from that name and its content type.
     */
    public static String openedFilePath;
    private static String openedFileFullPath;
    /**
     * The dialog panel last dismissed through key input. Command 53 brings it back when the closed
     * page was the one it left open.
     */
    private SaveDialog lastClosedDialog;

    public BrowserPage(Screen screen) {
        // The fields are all set before updateLayout runs, because updateLayout writes into
        // touchArea and needs it to exist.
        super(screen);
        this.toolbarHeight = Fonts.getFont().getHeight() + 6;
        this.firstVisibleTab = 0;
        this.touchArea = new Rect();
        this.dragging = false;
        this.lastTouchX = -1;
        this.leftMargin = 7;
        this.rightMargin = 7;
        this.windowListMenu = null;
        this.pageLoading = false;
        this.dialogPanel = null;
        this.imageViewer = null;
        this.mediaPlayer = null;
        this.copyMode = 0;
        this.lastClosedDialog = null;
        // Turns on the tab strip before the first layout; updateLayout then sizes contentRect
        // around the strip.
        this.showTabs = true;
        this.updateLayout();
    }

    /**
     * Rebuilds contentRect for the current layoutMode. Mode 1 keeps only an 8-pixel strip at the
     * top and no bottom bar. Other modes reserve toolbarHeight above and DrawUtils.barHeight
     * below. Example: on a 240x320 screen with a 16-pixel font and a 30-pixel bar, toolbarHeight
     * is 22 and contentRect is (0, 22, 240, 268), since 320 - 22 - 30 = 268.
     */
    public final void updateLayout() {
        this.toolbarHeight = Fonts.getFont().getHeight() + 6;
        if(this.layoutMode == 1) {
            super.contentRect = new Rect(0, 8, super.screen.getBounds().width, super.screen.getBounds().height - 8);
        } else {
            super.contentRect = new Rect(0, this.toolbarHeight, super.screen.getBounds().width, super.screen.getBounds().height - this.toolbarHeight - DrawUtils.barHeight);
        }

        // touchArea follows contentRect's width, so it must be set after contentRect is rebuilt
        // above.
        this.touchArea.set(0, 0, super.contentRect.width, this.toolbarHeight);
        super.refreshMenu();
    }

    /**
     * Paints the current tab, then the chrome for the active layout. In modes other than 1 it
     * paints the tab strip; in mode 1 it paints an 8-pixel bar with a small marker. Nothing is
     * painted when no tab is current.
     */
    protected final void paintPage(Graphics graphics) {
        BrowserTab tab;
        if((tab = this.currentPage()) != null) {
            if(super.layoutMode != 1) {
                // The tab paints from its own origin, so the graphics context is shifted down by
                // the strip height and shifted back before the strip is drawn.
                graphics.translate(0, this.toolbarHeight);
                tab.paint(graphics);
                graphics.translate(0, -this.toolbarHeight);
                Rect clip;
                // The strip is redrawn only when the clip rectangle overlaps it, so repaints
                // limited to the content skip this work.
                if(FileUtils.intersects((clip = FileUtils.getClip(graphics)).x, clip.y, clip.width, clip.height, 0, 0, this.bounds.width, this.toolbarHeight)) {
                    int arrowWidth = 7;
                    // With a single tab there are no scroll arrows and the header may start at x
                    // 0; with two or more tabs a 7-pixel arrow cell sits at each end.
                    if(this.tabCount() < 2) {
                        arrowWidth = 0;
                    } else {
                        this.drawScrollArrow(false, this.tabBarFocused, 0, graphics);
                        this.drawScrollArrow(true, this.tabBarFocused, this.screen.getWidth() - 7, graphics);
                    }

                    // The icon is loaded on the first strip paint and kept for later paints.
                    if(this.tabMenuIcon == null) {
                        this.tabMenuIcon = Config.loadImage("qb_mtt.png", 2, 0, 12, 12, true);
                    }

                    int tabX = arrowWidth;
                    int count;
                    // Up to three headers share the width between the arrows. Example on a
                    // 240-pixel screen with 5 tabs: arrowWidth 7, tabWidth (240 - 14) / 3 = 75,
                    // and headers start at 7, 82 and 157. The last one is widened to 240 - 7 - 157
                    // = 76 by the rule below.
                    int visibleTabs = Math.min(count = this.tabCount(), 3);
                    int tabWidth;
                    if(count < 2) {
                        // For one tab the width is first set to half the screen, but as the only
                        // and last visible header it is then widened to the full width, for
                        // example 240 - 0 - 0 = 240.
                        tabWidth = (this.screen.getWidth() - arrowWidth * 2) / 2;
                    } else {
                        tabWidth = (this.screen.getWidth() - arrowWidth * 2) / visibleTabs;
                    }

                    for(int slot = this.firstVisibleTab; slot < this.firstVisibleTab + visibleTabs; ++slot) {
                        // The modulo keeps the index inside the tab list even if firstVisibleTab +
                        // visibleTabs runs past the last tab.
                        int index = slot % count;
                        BrowserTab page;
                        // A missing tab stops the loop, leaving the rest of the strip unpainted.
                        if((page = this.getTab(index)) == null) {
                            break;
                        }

                        // the last visible tab takes the remaining width
                        if(slot == this.firstVisibleTab + visibleTabs - 1) {
                            tabWidth = this.screen.getWidth() - arrowWidth - tabX;
                        }

                        int textColor;
                        // The current tab's text color depends on whether the strip has focus and
                        // whether this is the only visible header; other tabs always use one
                        // color.
                        if(index == this.currentTabIndex()) {
                            if(1 == visibleTabs) {
                                textColor = this.tabBarFocused?Fonts.colors[23]:Fonts.colors[43];
                            } else {
                                textColor = this.tabBarFocused?Fonts.colors[23]:Fonts.colors[24];
                            }

                            this.drawTab(tabX, tabWidth, graphics, true, this.tabBarFocused, true, true);
                        } else {
                            textColor = Fonts.colors[43];
                            this.drawTab(tabX, tabWidth, graphics, false, this.tabBarFocused, true, true);
                        }

                        graphics.setColor(textColor);
                        // The title is shortened to fit 4 pixels inside the header, with Config's
                        // fallback text used when needed.
                        String title = FileUtils.fit(page.getTitle(), tabWidth - 4, Fonts.getFont(), Config.getTitleFallback());
                        graphics.setFont(Fonts.getFont());
                        // Centres the text. Example: a 75-pixel header and a 40-pixel title give
                        // (75 - 40 - 2) / 2 = 16, and the string is drawn 2 pixels further right,
                        // at tabX + 18.
                        int textX = tabX + (tabWidth - graphics.getFont().stringWidth(title) - 2) / 2;
                        if(title != null) {
                            // Vertically centres one line of text in the strip height.
                            Fonts.drawString(title, textX + 2, (this.toolbarHeight - Fonts.getFont().getHeight()) / 2 + 0, Graphics.TOP | Graphics.LEFT, graphics);
                        }

                        tabX += tabWidth;
                    }

                    // Two one-pixel lines along the bottom of the strip are drawn only when
                    // several headers are visible. They use the focused colors while the strip has
                    // focus.
                    if(visibleTabs > 1) {
                        int upperColor = Fonts.colors[30];
                        int lowerColor = Fonts.colors[32];
                        if(this.tabBarFocused) {
                            upperColor = Fonts.colors[38];
                            lowerColor = Fonts.colors[36];
                        }

                        graphics.setColor(upperColor);
                        graphics.drawLine(0, this.toolbarHeight - 2, this.screen.getWidth(), this.toolbarHeight - 2);
                        graphics.setColor(lowerColor);
                        graphics.drawLine(0, this.toolbarHeight - 1, this.screen.getWidth(), this.toolbarHeight - 1);
                    }
                }
                return;
            }

            // Full-screen branch. The content starts 8 pixels down, and that band is filled, then
            // marked with a five-row triangle centred horizontally. Its rows run from 1 pixel wide
            // at y 2 to 9 pixels wide at y 6, so the point faces up.
            graphics.translate(0, 8);
            tab.paint(graphics);
            graphics.translate(0, -8);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screen.getWidth(), 8);
            graphics.setColor(16777215);
            int center = this.screen.getWidth() / 2;
            graphics.drawLine(center, 2, center, 2);
            graphics.drawLine(center - 1, 3, center + 1, 3);
            graphics.drawLine(center - 2, 4, center + 2, 4);
            graphics.drawLine(center - 3, 5, center + 3, 5);
            graphics.drawLine(center - 4, 6, center + 4, 6);
        }
    }

    /**
     * In full screen with nothing open (no menu, popup, dialog, load or loader thread), the bottom
     * bar is skipped and the scroll bar is moved to the bottom of contentRect. Otherwise the
     * parent draws the bar. Posting DrawUtils code 11 first happens whenever a menu, popup, dialog
     * or pending load is present.
     */
    protected final void paintBottomBar(Graphics graphics) {
        BrowserTab tab = this.currentPage();
        if(super.layoutMode == 1 && !this.pageLoading && super.menu == null && super.popupMenu == null && super.dialog == null && tab.pendingLoad < 0) {
            if(super.scrollBar != null) {
                super.scrollBar.set(0, super.contentRect.y + super.contentRect.height - super.scrollBar.bounds.height);
            }
            return;
        }

        if(super.menu != null || super.popupMenu != null || super.dialog != null || tab.pendingLoad >= 0) {
            DrawUtils.post((byte)11, Integer.MAX_VALUE);
        }

        super.paintBottomBar(graphics);
    }

    protected final void paintOverlays(Graphics graphics) {
        // The parent's overlays come first; this page's overlays follow in a fixed order so that
        // later ones paint over earlier ones: load soft-key area, window list, save panel, image
        // viewer, then media player.
        super.paintOverlays(graphics);
        BrowserTab tab;
        if((tab = this.currentPage()).pendingLoad >= 0 && super.dialog == null) {
            // The area the loading tab draws into stops short of the right edge by the width of
            // the cancel label, leaving that soft key visible.
            int width = this.screen.getWidth() - 3 - Fonts.getFont().stringWidth(Strings.get("qtj_game_cancel"));
            tab.drawSoftKey(3, this.screen.getBounds().height - DrawUtils.barHeight, width, DrawUtils.barHeight, graphics);
        }

        if(this.windowListMenu != null && this.windowListMenu.visible) {
            this.windowListMenu.paint(graphics);
        }

        if(this.dialogPanel != null && this.dialogPanel.isFinished()) {
            this.dialogPanel.paint(graphics);
        }

        if(this.imageViewer != null && this.imageViewer.visible) {
            this.imageViewer.paint(graphics);
        }

        if(this.mediaPlayer != null && this.mediaPlayer.playing) {
            this.mediaPlayer.paint(graphics);
        }
    }

    /**
     * The parent handles the command first; this switch then adds the page-level behaviour.
     * Unknown numbers do nothing here. Cases whose guard fails break out with nothing done beyond
     * the parent's handling. webView is read before any branch switches tabs, so branches that
     * change tabs read currentPage() again.
     */
    public final void handleCommand(int command, int index) {
        super.handleCommand(command, index);
        PageContent webView = this.currentPage().content;
        switch(command) {
            case 1:
                // Toggles full screen; Config.fullScreen mirrors the result and is stored with the
                // settings, so it survives a restart.
                if(super.fullScreen) {
                    super.fullScreen = false;
                    this.setLayoutMode(2);
                    DrawUtils.post((byte)17, 1);
                } else {
                    super.fullScreen = true;
                    this.setLayoutMode(1);
                    String hint;
                    if((hint = DrawUtils.get(command, "qtj_browser_cancell_fullscreen_mode")) != null) {
                        this.showMessage(hint, false);
                    }

                    // Which counter is incremented depends on controller.menuShown, which openMenu
                    // sets to 1.
                    if(this.controller.menuShown == 0) {
                        BrowserController.incrementCounter("othfs");
                    } else if(this.controller.menuShown == 1) {
                        BrowserController.incrementCounter("mfs");
                    }
                }

                Config.fullScreen = super.fullScreen;
                BrowserController.saveSettings();
                this.controller.refreshSkinList();
                return;
            case 3:
            case 27:
                // Commands 3 and 27 set FileUtils.keyMode to 1 before their submenu opens; the
                // submenu commands below leave it unchanged.
                FileUtils.keyMode = 1;
                this.menu.openSubmenu(this.buildSubMenu(command), command);
                return;
            case 4:
                this.controller.openSettings();
                return;
            case 5:
            case 17:
            case 18:
            case 49:
            case 69:
            case 71:
            case 108:
            case 140:
            case 141:
            case 216:
                this.menu.openSubmenu(this.buildSubMenu(command), command);
                return;
            case 7:
                this.controller.showHistoryList();
                return;
            case 8:
                BrowserController.incrementCounter("InputM");
                this.controller.showRequestDialog(1);
                return;
            case 9:
                this.selectTab(0);
                return;
            case 16:
                return;
            case 28:
                this.controller.openBookmarks();
                return;
            case 29: {
                BrowserController.incrementCounter("SaveBookmark");
                // The bookmark stores the display URL instead of the raw page URL only when both
                // normalize to strings that are equal ignoring case. Otherwise the raw URL is
                // kept, and a null display URL also leaves it unchanged.
                String title = webView.getPageTitle();
                String url = webView.getPageUrl();
                String displayUrl = webView.getDisplayUrl();
                if(url != null && displayUrl != null) {
                    String normalizedUrl = UrlUtils.normalize(url, true);
                    String normalizedDisplayUrl = UrlUtils.normalize(displayUrl, true);
                    if(normalizedUrl != null && normalizedUrl.equalsIgnoreCase(normalizedDisplayUrl)) {
                        url = displayUrl;
                    }
                }

                this.controller.addBookmark(title, url);
                return;
            }
            case 35:
                this.controller.showSearchForm();
                return;
            case 36:
                this.activateTab(0);
                return;
            case 37:
                super.dialog = new MessageBox(super.screen, Strings.get("otj_exit_tip"), 5, BrowserController.ALERT_TYPE_WARNING, true);
                return;
            case 51:
                if(this.tabCount() > 1) {
                    // The leaving tab's pendingLoadOk is cleared before the switch so that it does
                    // not act on a load after losing focus.
                    this.currentPage().content.pendingLoadOk = false;
                    BrowserController.incrementCounter("7_Shortcuts");
                    this.selectPreviousTab();
                    this.buildMenuItems();
                    this.setLayoutMode(this.layoutMode);
                    return;
                }
                break;
            case 52:
                if(this.tabCount() > 1) {
                    this.currentPage().content.pendingLoadOk = false;
                    BrowserController.incrementCounter("9_Shortcuts");
                    this.selectNextTab();
                    this.buildMenuItems();
                    this.setLayoutMode(this.layoutMode);
                    return;
                }
                break;
            case 53: {
                // The current URL is read before closeTab, because closing changes which page is
                // current.
                String currentUrl = AppState.get().getCurrentUrl();
                this.closeTab(super.selectedTab);
                // Moves the tab window back one slot, not below 0, and then forward again if the
                // new selection would sit more than two slots past its left end.
                --this.firstVisibleTab;
                if(this.firstVisibleTab < 0) {
                    this.firstVisibleTab = 0;
                }

                if(super.selectedTab - this.firstVisibleTab > 2) {
                    ++this.firstVisibleTab;
                }

                // reopen the save dialog that was left when this page was opened from it
                if(SaveDialog.generalSettingUrl != null && SaveDialog.generalSettingUrl.equals(currentUrl)) {
                    this.dialogPanel = this.lastClosedDialog;
                    this.dialogPanel.setFinished(true);
                    this.screen.refresh();
                    return;
                }
                break;
            }
            case 54:
                this.closeAllTabs();
                return;
            case 57:
                this.controller.showHelpPage();
                return;
            case 58: {
                String url = Config.getUrl("3");
                this.controller.openUrlInTab(url, false);
                return;
            }
            case 59: {
                String url = Config.getUrl("4");
                this.controller.openUrlInTab(url, false);
                return;
            }
            case 60:
                AboutPage.show(super.screen);
                return;
            case 61:
                super.dialog = new MessageBox(super.screen, Strings.get("qtj_chkupdt_wait"), 4, BrowserController.REQUEST_HELP, true);
                this.controller.historyStore.checkUpdate();
                return;
            case 62:
                this.controller.showAbout();
                return;
            case 68:
                BrowserController.incrementCounter("11_Shortcuts");
                BrowserController.incrementCounter("10_Shortcuts");
                // A new window list is built on each request, so it reflects the current tabs;
                // DrawUtils code 19 is posted only when there is more than one tab to pick from.
                this.windowListMenu = new WindowListMenu(super.screen, this);
                this.windowListMenu.setVisible(true);
                if(this.tabCount() > 1) {
                    DrawUtils.post((byte)19, 1);
                }

                this.screen.refresh();
                return;
            case 70:
                this.controller.showClearDataForm();
                return;
            case 78:
                this.closeOtherTabs();
                // After closing the other tabs, the tab window is reset to start at the first tab.
                this.firstVisibleTab = 0;
                return;
            case 86:
                this.controller.checkNetwork();
                return;
            case 98:
                this.handleDialogResult();
                return;
            case 99: {
                int kind;
                // The cancel soft key of a dialog: download dialogs start the update, skin dialogs
                // exit the browser (their right key is labelled exit in buildMenuItems), and
                // bookmark dialogs leave selection mode. Every kind then closes the dialog.
                if((kind = super.dialog.getKind()) == BrowserController.REQUEST_DOWNLOAD) {
                    this.controller.historyStore.startUpdate();
                } else if(kind == BrowserController.REQUEST_SKIN) {
                    this.controller.exitBrowser();
                } else if(kind == BrowserController.REQUEST_BOOKMARK) {
                    this.currentPage().content.setSelectionMode(false);
                }

                super.dialog = null;
                this.screen.refresh();
                return;
            }
            case 106:
                // Uses the window list's selection before closing the list, since the selection is
                // read from it.
                this.selectTab(this.windowListMenu.getSelected());
                this.windowListMenu.close();
                return;
            case 107:
                this.windowListMenu.close();
                return;
            case 109:
                BrowserController.incrementCounter("Bmclick");
                this.controller.openBookmarks();
                return;
            case 112:
                // OK on the save panel. With the folder list open, it only opens the chosen folder
                // and the panel stays. Otherwise the panel is dismissed: modes 1 and 5 write the
                // file at once and report success or failure, modes 2 to 4 start a download of
                // sourceUrl to the chosen path, and other modes just close.
                if(this.dialogPanel.folderListOpen) {
                    this.dialogPanel.openSelectedFolder();
                    this.dialogPanel.folderListOpen = false;
                } else {
                    this.dialogPanel.setFinished(false);
                    if(this.dialogPanel.saveMode != 1 && this.dialogPanel.saveMode != 5) {
                        if(this.dialogPanel.saveMode == 2 || this.dialogPanel.saveMode == 3 || this.dialogPanel.saveMode == 4) {
                            String path = this.dialogPanel.getFullPath();
                            String sourceUrl = this.dialogPanel.sourceUrl;
                            this.currentPage().content.download(sourceUrl, path);
                        }
                    } else if(this.dialogPanel.writeFile() != 0) {
                        this.controller.showDialog(Strings.get("qtj_ibg_image_save_fail"), 1, BrowserController.ALERT_TYPE_WARNING);
                    } else {
                        this.showMessage(Strings.get("qtj_ibg_save_success"), false);
                    }

                    this.dialogPanel = null;
                }

                this.screen.refresh();
                return;
            case 113:
                // Back on the save panel closes only the folder list if it is open. Otherwise the
                // panel closes and, if it had asked for settings, the previous tab is selected
                // again.
                if(this.dialogPanel.folderListOpen) {
                    this.dialogPanel.folderListOpen = false;
                } else {
                    this.dialogPanel.setFinished(false);
                    if(this.dialogPanel.settingsRequested) {
                        this.selectPreviousTab();
                    }

                    this.dialogPanel = null;
                }

                this.screen.refresh();
                return;
            case 118: {
                PageContent view;
                String[] fields = (view = this.currentPage().content).getFormFieldValues();
                // The saved form entry is named "page title-first field", with the first two form
                // field values as its data.
                this.controller.saveFormData(new StringBuffer().append(view.getPageTitle()).append("-").append(fields[0]).toString(), fields[0], fields[1]);
                return;
            }
            case 121:
                // A non-negative index is the param of one of the up to three saved-entry items in
                // showContextMenu; the entry's elements 1 and 2 fill the field. -1 (a plain menu
                // or key press) opens the form settings.
                if(index >= 0) {
                    String[] entry = (String[])FormStore.formEntries.elementAt(index);
                    this.controller.fillFormField(entry[1], entry[2]);
                    return;
                }

                this.controller.openFormSettings();
                return;
            case 125:
                BrowserController.incrementCounter("Freecopy");
                // Starts free copy at stage 1. The soft keys must be rebuilt after copyMode
                // changes to show start and cancel. The page is suspended and tab-strip focus and
                // night mode are turned off, so the selection runs on the plain page.
                this.copyMode = 1;
                DrawUtils.post((byte)12, 1);
                webView.startFreeCopy();
                this.buildMenuItems();
                this.currentPage().suspend();
                this.tabBarFocused = false;
                Theme.getInstance().setNightMode(false);
                return;
            case 126:
                this.exitCopyMode();
                return;
            case 127:
                this.showContextMenu(false);
                return;
            case 128:
                this.enterCopyMode();
                this.screen.refresh();
                return;
            case 129: {
                // The selected text must be read before exitCopyMode, which ends the page's
                // selection.
                String selected = webView.getSelectedText();
                this.exitCopyMode();
                this.controller.searchWeb(selected);
                return;
            }
            case 130: {
                String selected = webView.getSelectedText();
                this.exitCopyMode();
                Clipboard.getInstance().copy(selected);
                this.showMessage(Strings.get("qtj_copy_success"), false);
                return;
            }
            case 136: {
                BrowserController.incrementCounter("ClipBoard");
                Clipboard clipboard;
                if((clipboard = Clipboard.getInstance()).hasContent()) {
                    // Pastes with no target field, letting the controller take the clipboard
                    // contents.
                    clipboard.pasteInto(null, this.controller);
                    return;
                }

                this.showMessage(Strings.get("qtj_clipboard_null"), false);
                return;
            }
            case 137:
                this.controller.showTelDialog(null);
                return;
            case 138:
                this.controller.showSmsForm(null);
                return;
            case 139: {
                String selected = webView.getSelectedText();
                this.exitCopyMode();
                this.controller.showSmsForm(selected);
                return;
            }
            case 143:
                return;
            case 144:
                BrowserController.incrementCounter("5_Shortcuts");
                this.showContextMenu(true);
                return;
            case 145: {
                String selected = webView.getSelectedText();
                this.exitCopyMode();
                this.controller.showTelDialog(FileUtils.extractPhoneNumber(selected));
                return;
            }
            case 146: {
                // Adds the page title and address as query parameters; on the first tab both stay
                // null and are passed to urlEncode as null.
                StringBuffer buffer = new StringBuffer(UrlPrefixes.baseUrl);
                String title = null;
                String address = null;
                if(this.currentTabIndex() != 0) {
                    title = webView.getPageTitle();
                    address = webView.getDisplayUrl();
                }

                buffer.append("?title=").append(UrlUtils.urlEncode(title, true)).append("&addr=").append(UrlUtils.urlEncode(address, true));
                this.controller.openUrlInTab(buffer.toString(), false);
                return;
            }
            case 147:
                this.controller.openExtras();
                return;
            case 148:
                return;
            case 153: {
                // Config.setSplashImage returns -1 on failure, which switches the message to the
                // error text.
                int result = Config.setSplashImage();
                String msg = Strings.get("qtj_splash_set_success");
                if(result == -1) {
                    msg = Strings.get("qtj_splash_set_error");
                }

                this.showMessage(msg, false);
                return;
            }
            case 154:
                if(Config.splashSize > 0) {
                    // Opens the save panel in mode 5 for the stored splash image, passing its
                    // size; command 112 then writes it through writeFile.
                    this.showDialog((byte)5, "splash.png", null, Config.splashSize, -1, null);
                    return;
                }
                break;
            case 155:
                Config.restoreDefaultSplash();
                return;
            case 156:
                // A non-negative index comes from a brightness item's param; -1, from a direct
                // command, falls through to adjustBrightness.
                if(index >= 0) {
                    BrowserController.incrementCounter("mba");
                    this.controller.nightMode = false;
                    // Brightness comes from brightnessLevels at the chosen index; the menu item
                    // stored that index in its value field.
                    this.controller.setBrightness(this.controller.brightnessLevels[index]);
                    DrawUtils.post((byte)18, 1);
                    return;
                }

                BrowserController.incrementCounter("othba");
                this.controller.adjustBrightness();
                return;
            case 157:
                // The night item carries 1 and the standard skin item 0.
                this.controller.nightMode = index != 0;
                this.controller.setBrightness((byte)10);
                DrawUtils.post((byte)18, 1);
                return;
            case 160:
                // The save panel opens in mode 4 with the page title and display URL, and the
                // current tab's index as resourceIndex.
                this.showDialog((byte)4, webView.getPageTitle(), webView.getDisplayUrl(), 0L, this.currentTabIndex(), null);
                return;
            case 161: {
                new LanguageMenu(this.controller).show();
                return;
            }
            case 171:
            case 172:
            case 173:
            case 174:
            case 181:
            case 183:
            case 184:
            case 185:
            case 186:
            case 188:
            case 189:
            case 191:
                // Download-manager actions from openMenu are passed to the current tab, which
                // carries them out.
                this.currentPage().handleEvent(command);
                return;
            case 176: {
                // The rename text is read from the dialog before the dialog is cleared; only a
                // FileChecker tab receives it.
                String name = super.dialog.result;
                super.dialog = null;
                BrowserTab page;
                if((page = this.currentPage()) instanceof FileChecker) {
                    ((FileChecker)page).renameTask(name);
                }

                return;
            }
            case 178: {
                super.dialog = null;
                BrowserTab page;
                if((page = this.currentPage()) instanceof FileChecker) {
                    ((FileChecker)page).confirmDelete();
                    return;
                }
                break;
            }
            case 180:
                super.dialog = null;
                this.screen.refresh();
                return;
            case 190:
                this.controller.openDownloadManager(1);
                return;
            case 192: {
                super.dialog = null;
                this.currentPage();
                DownloadTask task;
                // The opened file's name and full path are kept in static fields, so they outlive
                // this call.
                openedFilePath = (task = (DownloadTask)FileChecker.getManager().currentTask()).fileName;
                openedFileFullPath = Storage.buildPath(task.fileName, task.contentType);
                try {
                    // Kind 0 opens in the image viewer; music and video open in the media player;
                    // any other kind shows the error box.
                    if(FileUtils.getFileType(task.fileName) == 0) {
                        BrowserController.incrementCounter("DM_picopen");
                        this.imageViewer = new ImageViewer(this, this.controller);
                        this.imageViewer.image = FileUtils.loadImage(openedFileFullPath);
                    } else if(FileUtils.getFileType(task.fileName) == FileUtils.MUSIC_TYPE) {
                        BrowserController.incrementCounter("DM_musicopen");
                        this.mediaPlayer = new MediaPlayer(super.screen, this, openedFileFullPath, FileUtils.MUSIC_TYPE);
                    } else if(FileUtils.getFileType(task.fileName) == FileUtils.VIDEO_TYPE) {
                        BrowserController.incrementCounter("DM_3gpopen");
                        this.mediaPlayer = new MediaPlayer(super.screen, this, openedFileFullPath, FileUtils.VIDEO_TYPE);
                    } else {
                        this.showError(Strings.get("otj_download_no_support_file"));
                    }
                } catch (Exception e) {
                    this.showError(Strings.get("qtj_open_pic_error"));
                    // On failure a media player that was already built is stopped and released
                    // before the error is shown.
                    if(this.mediaPlayer != null) {
                        this.mediaPlayer.stop();
                        this.mediaPlayer.release();
                    }
                } catch (Throwable t) {
                    this.showError(Strings.get("qtj_open_pic_error"));
                    if(this.mediaPlayer != null) {
                        this.mediaPlayer.stop();
                        this.mediaPlayer.release();
                    }
                }

                // showError creates imageViewer, so the error and unsupported-file paths also end
                // in this branch, showing the message box instead of starting the media player.
                if(this.imageViewer != null) {
                    this.imageViewer.setVisible(true);
                } else {
                    this.mediaPlayer.setPlaying(true);
                }

                this.screen.refresh();
                return;
            }
            case 196:
                if(this.dialogPanel != null && this.dialogPanel.dialog != null) {
                    // OK on the panel's inner message. For a save request the panel itself is
                    // dropped only when startDownload returns true; other kinds just close the
                    // inner message and keep the panel.
                    if(this.dialogPanel.dialog.getKind() == BrowserController.REQUEST_SAVE) {
                        this.dialogPanel.dialog = null;
                        if(this.dialogPanel.startDownload()) {
                            this.dialogPanel = null;
                        }
                    } else {
                        this.dialogPanel.dialog = null;
                    }

                    this.screen.repaint();
                    return;
                }
                break;
            case 197:
                if(this.dialogPanel != null && this.dialogPanel.dialog != null) {
                    this.dialogPanel.dialog = null;
                    // Cancel on the inner message ends the whole panel through finishDialog before
                    // dropping it.
                    this.dialogPanel.finishDialog();
                    this.dialogPanel = null;
                    this.screen.repaint();
                    return;
                }
                break;
            case 206:
                this.closeMediaPlayer();
                return;
            case 207:
                if(this.mediaPlayer != null) {
                    // Replays from the start: reset, then play.
                    this.mediaPlayer.reset();
                    this.mediaPlayer.play();
                    return;
                }
                break;
            case 214:
                // Back in the image viewer is two-step: a zoomed image is first un-zoomed and laid
                // out again, and only an un-zoomed, visible viewer is closed and dropped.
                if(this.imageViewer != null && this.imageViewer.isVisible() && !this.imageViewer.zoomed) {
                    this.imageViewer.close();
                    this.imageViewer = null;
                    this.screen.repaint();
                    return;
                }

                if(this.imageViewer.zoomed) {
                    this.imageViewer.toggleZoom();
                    this.imageViewer.relayout();
                    return;
                }
                break;
            case 215:
                if(this.imageViewer != null) {
                    this.imageViewer.toggleZoom();
                    this.imageViewer.relayout();
                    return;
                }
                break;
            case 217:
                // The pending-alert flag is cleared whenever any notice is waiting; the target
                // page is then opened and the notices cleared. Commands 218 and 219 follow the
                // same steps with other URLs.
                if(Config.hasNewFeeds || Config.hasNewPhotos || Config.unreadMessages > 0) {
                    Config.facebookAlertPending = false;
                }

                this.controller.openUrlInTab(Config.feedsUrl, false);
                Config.clearFacebookNotices();
                return;
            case 218:
                if(Config.hasNewFeeds || Config.hasNewPhotos || Config.unreadMessages > 0) {
                    Config.facebookAlertPending = false;
                }

                this.controller.openUrlInTab(Config.messagesUrl, false);
                Config.clearFacebookNotices();
                return;
            case 219:
                if(Config.hasNewFeeds || Config.hasNewPhotos || Config.unreadMessages > 0) {
                    Config.facebookAlertPending = false;
                }

                this.controller.openUrlInTab(Config.photosUrl, false);
                Config.clearFacebookNotices();
                return;
            case 220:
                // Only asks for confirmation; the session and cookie clean-up runs in
                // handleDialogResult when the REQUEST_HOME dialog is confirmed.
                this.controller.showDialog(Strings.get("qtj_facebook_logout_tips"), 2, BrowserController.REQUEST_HOME);
                break;
            case 221:
                // The connect page opens only while preference flag 524362 is off; this is the
                // same flag buildSubMenu reads as connected.
                if(!Preferences.getInstance().getFlag(524362)) {
                    this.controller.openUrlInTab(Config.getConnectUrl(), false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops and releases playback and repaints, but keeps the mediaPlayer reference; later checks
     * read its playing flag.
     */
    public final void closeMediaPlayer() {
        if(this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.screen.repaint();
        }
    }

    /**
     * Reuses an existing viewer or creates one, then attaches a message box with action 3.
     * buildMenuItems sees action 3 and offers only the back key, whose command 214 closes the
     * viewer.
     */
    public final void showError(String message) {
        if(this.imageViewer == null) {
            this.imageViewer = new ImageViewer(this, this.controller);
        }

        this.imageViewer.dialog = new MessageBox(super.screen, message, 3, BrowserController.REQUEST_BACK, true);
        this.imageViewer.visible = true;
    }

    /**
     * Stage 2 of copy mode: the page starts extending a selection from the cursor placed during
     * stage 1, with strip focus and night mode off.
     */
    private void enterCopyMode() {
        this.copyMode = 2;
        this.currentPage().content.enterSelection();
        this.tabBarFocused = false;
        Theme.getInstance().setNightMode(false);
    }

    /**
     * Does nothing when copy mode is already off. Otherwise it ends the page's selection, sets
     * night mode to the opposite of the strip-focus flag and clears the toast with a null text and
     * zero time.
     */
    public final void exitCopyMode() {
        if(this.copyMode != 0) {
            this.copyMode = 0;
            this.currentPage().content.exitSelection();
            Theme.getInstance().setNightMode(!this.tabBarFocused);
            DrawUtils.showToast(null, 0L);
        }
    }

    /**
     * Handles the OK soft key of super.dialog. The kind is read before the dialog is cleared,
     * since the branches below depend on it. Action 5 (the exit box from command 37) stores the
     * dialog's result and exits. Download and skin dialogs then show the call warning; other kinds
     * have their own follow-up.
     */
    private void handleDialogResult() {
        int kind = super.dialog.getKind();
        if(super.dialog.getAction() == 5) {
            this.controller.lastResultUrl = super.dialog.result;
            this.controller.exitBrowser();
        }

        // The dialog is cleared and the screen refreshed before any follow-up, so follow-ups that
        // open new screens or dialogs are not covered by the old one.
        super.dialog = null;
        this.screen.refresh();
        if(kind != BrowserController.REQUEST_DOWNLOAD && kind != BrowserController.REQUEST_SKIN) {
            if(kind == BrowserController.REQUEST_HELP) {
                this.controller.historyStore.browserHost = null;
                return;
            }

            if(kind == BrowserController.REQUEST_CLEAR) {
                this.closeOtherTabs();
                this.firstVisibleTab = 0;
                return;
            }

            if(kind == BrowserController.REQUEST_BOOKMARK) {
                PageContent view;
                String[] fields = (view = this.currentPage().content).getFormFieldValues();
                this.controller.saveFormData(new StringBuffer().append(view.getPageTitle()).append("-").append(fields[0]).toString(), fields[0], fields[1]);
                view.setSelectionMode(false);
                return;
            }

            if(kind == BrowserController.REQUEST_HISTORY) {
                this.controller.checkNetwork();
                return;
            }

            if(kind == BrowserController.REQUEST_FOCUS) {
                this.currentPage().content.finishSelection();
                return;
            }

            if(kind == BrowserController.REQUEST_LOAD) {
                // The failed URL is put back into the page's selection text with a limit of 50,
                // letting the user retry.
                String url = this.currentPage().content.failedUrl;
                this.currentPage().content.setSelectionText(url, 50);
                return;
            }

            if(kind == BrowserController.REQUEST_FONT) {
                Strings strings = Strings.getInstance();
                BrowserController.incrementCounter("changeLang");
                // The new language is set first; the commands, start pages, settings, resources
                // and history are then reloaded in that order, so they are rebuilt after the
                // change.
                strings.setLanguage(LanguageMenu.languageCode);
                this.controller.resetCommands();
                Config.homeData = null;
                this.controller.loadStartPages(null);
                Config.reloadSettings();
                Config.reloadResources();
                HistoryStore.instance.reload();
                return;
            }

            if(kind == BrowserController.REQUEST_HOME) {
                if(Config.hasNewFeeds || Config.hasNewPhotos || Config.unreadMessages > 0) {
                    Config.facebookAlertPending = false;
                }

                Config.clearFacebookSession();
                Config.clearFacebookNotices();
                Cookies cookies = Cookies.get();
                String domain = Config.getServiceHost();
                // The cookie store is saved only if an entry for the service host was removed.
                if(cookies.cookies.containsKey(domain)) {
                    cookies.cookies.remove(domain);
                    cookies.save();
                }
            }
            return;
        }

        this.controller.showCallWarning();
    }

    /**
     * Picks the two soft keys from the current state, checked in this order: copy stage 1, copy
     * stage 2, save panel, image viewer, media player, window list, dialog, menu, popup,
     * FileChecker tab and finally the tab's own load and input state. Command numbers below 100
     * that target the page are handled by the tab.
     */
    protected final void buildMenuItems() {
        if(this.copyMode == 1) {
            this.leftSoftKey = new MenuItem(Strings.get("qtj_free_copy_start"), 128, this, 0);
            this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 126, this, 0);
            return;
        }

        if(this.copyMode == 2) {
            if(super.popupMenu != null) {
                // While the selection popup is open, its choose and cancel commands take the soft
                // keys instead of end and cancel.
                this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_choose"), 90, this, 0);
                this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 91, this, 0);
                return;
            }

            this.leftSoftKey = new MenuItem(Strings.get("qtj_free_copy_end"), 127, this, 0);
            this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 126, this, 0);
            return;
        }

        // Default keys, used when no later branch applies: menu on the left, and on the first tab
        // a bookmark key on the right.
        this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_menu"), 87, this, 0);
        this.rightSoftKey = null;
        if(super.selectedTab == 0) {
            this.rightSoftKey = new MenuItem(Strings.get("qtj_browser_bookmark"), 109, this, 0);
        }

        if(this.dialogPanel != null && this.dialogPanel.isFinished()) {
            if(this.dialogPanel.dialog == null) {
                // Modes other than 1, 5 and 6 are labelled choose/back, and modes 1, 5 and 6
                // ok/cancel; either way the keys send 112 and 113.
                if(this.dialogPanel.saveMode != 1 && this.dialogPanel.saveMode != 5 && 6 != this.dialogPanel.saveMode) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_choose"), 112, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_back"), 113, this, 0);
                    return;
                }

                this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 112, this, 0);
                this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 113, this, 0);
                return;
            }

            if(this.dialogPanel.dialog.getKind() == BrowserController.REQUEST_BACK) {
                this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 196, this, 0);
                this.rightSoftKey = null;
                return;
            }

            if(this.dialogPanel.dialog.getKind() == BrowserController.REQUEST_SAVE) {
                this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 196, this, 0);
                this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 197, this, 0);
                return;
            }
        } else {
            if(this.imageViewer != null && this.imageViewer.visible) {
                // An error box (action 3) in the viewer leaves only back; otherwise the left key
                // offers full-screen viewing (zoom, command 215).
                if(this.imageViewer.dialog != null && this.imageViewer.dialog.getAction() == 3) {
                    this.leftSoftKey = null;
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_back"), 214, this, 0);
                    return;
                }

                this.leftSoftKey = new MenuItem(Strings.get("qtj_browser_open_fullscreen_mode"), 215, this, 0);
                this.rightSoftKey = new MenuItem(Strings.get("qtj_game_back"), 214, this, 0);
                return;
            }

            if(this.mediaPlayer != null && this.mediaPlayer.playing) {
                this.leftSoftKey = new MenuItem(Strings.get("qtj_music_play"), 207, this, 0);
                this.rightSoftKey = new MenuItem(Strings.get("qtj_game_back"), 206, this, 0);
                return;
            }

            if(this.windowListMenu != null && this.windowListMenu.visible) {
                this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_choose"), 106, this, 0);
                this.rightSoftKey = new MenuItem(Strings.get("qtj_game_back"), 107, this, 0);
                return;
            }

            if(super.dialog != null) {
                this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 98, this, 0);
                int action;
                // Dialogs with action 1 or 3 have no cancel key; the kind checks below can still
                // replace both keys.
                if((action = super.dialog.getAction()) != 1 && action != 3) {
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else {
                    this.rightSoftKey = null;
                }

                int kind;
                if((kind = super.dialog.getKind()) == BrowserController.REQUEST_DOWNLOAD) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_browser_viewdetail"), 98, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(kind == BrowserController.REQUEST_SKIN) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_browser_viewdetail"), 98, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_exit"), 99, this, 0);
                } else if(kind == BrowserController.REQUEST_CLEAR) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_close"), 98, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(kind == BrowserController.REQUEST_LOAD) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_retry"), 98, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(kind == BrowserController.REQUEST_HISTORY) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_retry"), 98, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(kind == BrowserController.REQUEST_FONT) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_ibg_language_setting_continue"), 98, this, 0);
                } else if(super.dialog.getKind() == BrowserController.REQUEST_TEL) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 178, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(super.dialog.getKind() == BrowserController.REQUEST_TEL) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 178, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(super.dialog.getKind() == BrowserController.DOWNLOAD_INFO_TYPE) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 180, this, 0);
                    this.rightSoftKey = null;
                } else if(super.dialog.getKind() == BrowserController.REQUEST_FILE) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 192, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(super.dialog.getKind() == BrowserController.REQUEST_SMS) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 176, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                } else if(super.dialog.getKind() == BrowserController.ALERT_TYPE_INFO) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 99, this, 0);
                    this.rightSoftKey = null;
                } else {
                    // Kinds not matched above keep the generic OK and the action-based cancel key,
                    // except the menu and search kinds, which always get OK and cancel.
                    if(super.dialog.getKind() != BrowserController.REQUEST_MENU) {
                        if(super.dialog.getKind() == BrowserController.REQUEST_SEARCH) {
                            this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 98, this, 0);
                            this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                        }
                        return;
                    }

                    this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 98, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 99, this, 0);
                }
            } else {
                if(super.menu != null) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_choose"), 89, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 88, this, 0);
                    return;
                }

                if(super.popupMenu != null) {
                    this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_choose"), 90, this, 0);
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 91, this, 0);
                    return;
                }

                if(this.currentPage() instanceof FileChecker) {
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_mi_close"), 53, this, 0);
                    return;
                }

                BrowserTab page;
                // While a load is pending, only a cancel key (page command 96) is offered and the
                // menu key is removed.
                if((page = this.currentPage()).pendingLoad >= 0) {
                    this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 96, page, 0);
                    this.leftSoftKey = null;
                } else if(page.content.mode != PageContent.MODE_NORMAL) {
                    if(page.content.mode == PageContent.MODE_EDIT) {
                        this.leftSoftKey = new MenuItem(Strings.get("qtj_game_ok"), 92, page, 0);
                        this.rightSoftKey = new MenuItem(Strings.get("qtj_mi_clear"), 93, page, 0);
                    } else if(page.content.mode == PageContent.MODE_CHOICE) {
                        this.leftSoftKey = new MenuItem(Strings.get("qtj_mi_choose"), 94, page, 0);
                        this.rightSoftKey = new MenuItem(Strings.get("qtj_game_cancel"), 95, page, 0);
                    }
                }

                // On tabs other than the first, when no load is pending and no choice list is
                // open, the right key becomes back if the page has history and close tab
                // otherwise; this replaces the edit-mode clear key.
                if(page.pendingLoad < 0 && super.selectedTab != 0 && page.content.mode != PageContent.MODE_CHOICE) {
                    if(page.content.canGoBack()) {
                        this.rightSoftKey = new MenuItem(Strings.get("qtj_browser_backford"), 97, page, 0);
                        return;
                    }

                    this.rightSoftKey = new MenuItem(Strings.get("qtj_mi_close"), 53, this, 0);
                }
            }
        }
    }

    /**
     * Shows the busy indicator while the current tab is loading and hides it otherwise. Only the
     * bottom bar is repainted, at most once per 100 ms. Example: calls at 1000, 1050 and 1101 ms
     * repaint at 1000 and 1101 only.
     */
    public final void updateProgress() {
        if(this.currentPage() != null && this.currentPage().pendingLoad >= 0) {
            this.screen.showBusy();
            long now;
            // repaint the progress bar at most every 100 ms
            if((now = System.currentTimeMillis()) - this.lastRepaintTime > 100L) {
                this.screen.invalidate(0, this.screen.getBounds().height - DrawUtils.barHeight, this.screen.getBounds().width, DrawUtils.barHeight);
                this.lastRepaintTime = now;
            }
            return;
        }

        this.screen.hideBusy();
    }

    /**
     * Draws a 7-pixel arrow cell at x. The arrow switches to a dimmed color when it cannot scroll
     * further: right when tabCount <= firstVisibleTab + 3, left when firstVisibleTab <= 0. Example
     * with toolbarHeight 22: third is 7, and the triangle spans y 7 to 14 with its tip at y 11.
     */
    private void drawScrollArrow(boolean right, boolean focused, int x, Graphics graphics) {
        // Arrow cells pass exactly one side flag, which sends drawTab to its straight-line branch
        // instead of the rounded top.
        this.drawTab(x, 7, graphics, false, focused, right, !right);
        int third = this.toolbarHeight / 3;
        int color = Fonts.colors[39];
        if(right && this.tabCount() <= this.firstVisibleTab + 3 || !right && this.firstVisibleTab <= 0) {
            color = Fonts.colors[51];
        }

        graphics.setColor(color);
        if(right) {
            // The right arrow's base sits at x + 2 and its tip at x + 6; the left arrow below has
            // its tip at x + 1 and its base at x + 5.
            int arrowX = x + 7 - 2 - 2 - 1;
            graphics.fillTriangle(arrowX, third, arrowX + 2 + 2, this.toolbarHeight / 2, arrowX, third + third);
            return;
        }

        int arrowX = x + 2 - 1;
        graphics.fillTriangle(arrowX, this.toolbarHeight / 2, arrowX + 2 + 2, third, arrowX + 2 + 2, third + third);
    }

    /**
     * Synchronized so that concurrent adds see a consistent list. A tab already present is refused
     * with -1; otherwise the tab's owner is set and the new index returned.
     */
    public final synchronized int addTab(BrowserTab tab) {
        if(super.tabs.contains(tab)) {
            return -1;
        }

        super.tabs.addElement(tab);
        tab.setOwner(this);
        return super.tabs.size() - 1;
    }

    /**
     * Paints one header background. Headers start 2 pixels short of the strip height, while
     * headers wider than half the screen reach full height. A selected, focused header uses the
     * focused palette and background image; a selected but unfocused narrow header uses its own
     * palette and no image.
     */
    private void drawTab(int x, int width, Graphics graphics, boolean selected, boolean focused, boolean rightSide, boolean leftSide) {
        int height = this.toolbarHeight - 2;
        int borderColor = Fonts.colors[35];
        int topColor = Fonts.colors[42];
        int fillStart = Fonts.colors[33];
        int fillEnd = Fonts.colors[34];
        Image background = Fonts.images[1];
        if(selected && focused) {
            borderColor = Fonts.colors[36];
            topColor = Fonts.colors[40];
            fillStart = Fonts.colors[37];
            fillEnd = Fonts.colors[38];
            if(width > this.screen.getWidth() / 2) {
                height = this.toolbarHeight;
            }

            background = Fonts.images[2];
        } else if(width > this.screen.getWidth() / 2) {
            height = this.toolbarHeight;
        } else if(selected) {
            borderColor = Fonts.colors[31];
            topColor = Fonts.colors[41];
            fillStart = Fonts.colors[29];
            fillEnd = Fonts.colors[30];
            background = null;
        }

        graphics.setColor(topColor);
        graphics.drawLine(x, 1, x + width, 1);
        DrawUtils.fillRect(x, 2, width, height - 3, fillStart, fillEnd, 1, false, graphics);
        // The background image is skipped for cells 7 pixels wide or less, which covers the arrow
        // cells.
        if(width > 7) {
            DrawUtils.drawImage(background, x, 2, width, height - 3, true, true, graphics);
        }

        graphics.setColor(borderColor);
        if(rightSide && leftSide) {
            DrawUtils.drawRoundTop(x, 0, width, height, graphics);
            // A selected narrow header has its bottom edge painted in its fill color, so it runs
            // into the content below without a border line.
            if(selected && width <= this.screen.getWidth() / 2) {
                graphics.setColor(fillEnd);
                graphics.drawLine(x + 1, height - 1, x + width - 2, height - 1);
            }
            return;
        }

        // Arrow cells get plain top and bottom border lines instead of a rounded top.
        graphics.drawLine(x, 0, x + width, 0);
        graphics.drawLine(x, height - 1, x + width, height - 1);
    }

    /**
     * Builds the main menu. On a FileChecker tab without strip focus it lists five download
     * actions, enabled according to FileChecker.getMode(); otherwise it lists the browser's
     * submenus. Opening it sets menuShown to 1, and DrawUtils code 16 is posted when the page has
     * a hit result and the strip is not focused.
     */
    public final void openMenu() {
        this.menu = new Menu(this.screen);
        if(this.currentPage() instanceof BrowserTab) {
            BrowserTab page = this.currentPage();
            if(!this.tabBarFocused && page instanceof FileChecker) {
                // 0 enables an item, 2 disables it
                int[] states = new int[]{2, 2, 2, 2, 2};
                String openLabel = Strings.get("qtj_mi_open");
                int mode;
                // Enabled items by mode: -1 and -2 enable only the first item, labelled
                // open/close. Mode 3 enables all five. Modes 1 and 2 enable items 0, 1 and 4,
                // labelled pause or continue. Mode 4 enables all but rename, labelled continue.
                // Mode 0 enables 0, 1 and 4. Any other mode leaves all five disabled.
                if((mode = FileChecker.getMode()) != -1 && mode != -2) {
                    if(mode == 3) {
                        states[0] = 0;
                        states[1] = 0;
                        states[2] = 0;
                        states[3] = 0;
                        states[4] = 0;
                    } else if(mode != 2 && mode != 1) {
                        if(mode == 4) {
                            openLabel = Strings.get("otj_download_manager_download_continue");
                            states[0] = 0;
                            states[1] = 0;
                            states[3] = 0;
                            states[4] = 0;
                        } else if(mode == 0) {
                            states[0] = 0;
                            states[1] = 0;
                            states[4] = 0;
                        }
                    } else {
                        states[0] = 0;
                        states[1] = 0;
                        if(mode == 2) {
                            openLabel = Strings.get("otj_download_manager_download_continue");
                        } else {
                            openLabel = Strings.get("qtj_download_pause");
                        }

                        states[4] = 0;
                    }
                } else {
                    states[0] = 0;
                    openLabel = Strings.get("qtj_mi_open_close");
                }

                // The first item's command: modes 0 and 1 send 171 and the remaining active modes
                // send 181, while modes 3, -1 and -2 send 171 with their own enabled state.
                if(mode != 3 && mode != -2 && mode != -1) {
                    if(mode == 0) {
                        this.menu.addItem(new MenuItem(Strings.get("qtj_download_pause"), 171, this, states[0]));
                    } else if(mode == 1) {
                        this.menu.addItem(new MenuItem(openLabel, 171, this, states[0]));
                    } else {
                        this.menu.addItem(new MenuItem(openLabel, 181, this, states[0]));
                    }
                } else {
                    int openState = states[0];
                    DownloadTask task;
                    // Open is disabled with no download and for files of unknown kind (-1).
                    if((task = (DownloadTask)FileChecker.getManager().currentTask()) == null || FileUtils.getFileType(task.fileName) == -1) {
                        openState = 2;
                    }

                    this.menu.addItem(new MenuItem(openLabel, 171, this, openState));
                }

                this.menu.addItem(new MenuItem(Strings.get("qtj_mi_del"), 172, this, states[1]));
                this.menu.addItem(new MenuItem(Strings.get("otj_download_manager_task_rename"), 188, this, states[2]));
                this.menu.addItem(new MenuItem(Strings.get("otj_download_manager_again"), 173, this, states[3]));
                this.menu.addItem(new MenuItem(Strings.get("otj_download_manager_des"), 174, this, states[4]));
            } else {
                this.menu.addItem(new MenuItem(Strings.get("qtj_browser_bookmark"), 27, this, MenuItem.SUBMENU));
                this.menu.addItem(new MenuItem(Strings.get("qtj_browser_enter_into"), 3, this, MenuItem.SUBMENU));
                this.menu.addItem(new MenuItem(Strings.get("qtj_browser_window_manage"), 49, this, MenuItem.SUBMENU));
                this.menu.addItem(new MenuItem(Strings.get("qtj_browser_tools"), 108, this, MenuItem.SUBMENU));
                this.menu.addItem(new MenuItem(Strings.get("qtj_browser_shortcuts_setting"), 17, this, MenuItem.SUBMENU));
                this.menu.addItem(new MenuItem(Strings.get("qtj_browser_setting"), 4, this, 0));
                this.menu.addItem(new MenuItem(Strings.get("qtj_mi_help"), 5, this, MenuItem.SUBMENU));
                this.menu.addItem(new MenuItem(Strings.get("qtj_game_exit"), 37, this, 0));
            }
        }

        this.menu.layout();
        // Opening the menu sets menuShown to 1, which changes what the full-screen toggle logs
        // afterwards.
        this.controller.menuShown = 1;
        PageContent view;
        if(!this.tabBarFocused && (view = this.currentPage().content) != null && view.getHitResult() != null) {
            this.currentPage();
            DrawUtils.post((byte)16, 1);
        }
    }

    /**
     * Builds the submenu for a command, with items enabled (0) or disabled (2) to match the page.
     * Commands with no case here return an empty submenu.
     */
    private Menu buildSubMenu(int command) {
        Menu subMenu = new Menu(this.screen, 1);
        PageContent view = this.currentPage().content;
        BrowserTab page = this.currentPage();
        switch(command) {
            case 3:
                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_start_page"), 36, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_search"), 35, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_input_url"), 8, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_history"), 7, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_menu_facebook_zone"), 216, this, MenuItem.SUBMENU));
                break;
            case 5:
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_operating_intro"), 57, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_feed_back"), 59, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_flux_stat"), 60, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_check_update"), 61, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_network_check"), 86, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_about_us"), 62, this, 0));
                break;
            case 17: {
                // Labels come from FileUtils.get with the item's command number as the second
                // argument.
                String label = FileUtils.get("qtj_browser_up_scroll", 20);
                subMenu.addItem(new MenuItem(label, 20, this.currentPage(), 0));
                // The forward item is enabled only when the page reports canScrollUp.
                int forwardState = 2;
                if(view.canScrollUp()) {
                    forwardState = 0;
                }

                label = FileUtils.get("qtj_browser_forward", 10);
                subMenu.addItem(new MenuItem(label, 10, this.currentPage(), forwardState));
                label = FileUtils.get("qtj_browser_to_top_page", 22);
                subMenu.addItem(new MenuItem(label, 22, this.currentPage(), 0));
                label = FileUtils.get("qtj_browser_down_scroll", 19);
                subMenu.addItem(new MenuItem(label, 19, this.currentPage(), 0));
                label = FileUtils.get("qtj_pop_menu", 144);
                subMenu.addItem(new MenuItem(label, 144, this, 0));
                label = FileUtils.get("qtj_browser_to_bottom_page", 21);
                subMenu.addItem(new MenuItem(label, 21, this.currentPage(), 0));
                int previousState = 0;
                if(this.tabCount() < 2) {
                    previousState = 2;
                }

                label = FileUtils.get("qtj_browser_pre_tab", 51);
                subMenu.addItem(new MenuItem(label, 51, this, previousState));
                label = FileUtils.get("qtj_browser_refresh", 2);
                int refreshState = 0;
                // Refresh is disabled on a download-manager tab and while a load is pending.
                if(this.currentPage() instanceof FileChecker || page.pendingLoad >= 0) {
                    refreshState = 2;
                }

                subMenu.addItem(new MenuItem(label, 2, this.currentPage(), refreshState));
                int nextState = 0;
                if(this.tabCount() < 2) {
                    nextState = 2;
                }

                label = FileUtils.get("qtj_browser_next_tab", 52);
                subMenu.addItem(new MenuItem(label, 52, this, nextState));
                label = FileUtils.get("qtj_browser_window_list", 68);
                subMenu.addItem(new MenuItem(label, 68, this, 0));
                if(super.fullScreen) {
                    label = FileUtils.get("qtj_browser_cancell_fullscreen_mode", 1);
                } else {
                    label = FileUtils.get("qtj_browser_open_fullscreen_mode", 1);
                }

                subMenu.addItem(new MenuItem(label, 1, this, 0));
                break;
            }
            case 18: {
                Theme theme = Theme.getInstance();
                HitInfo hit = view.getHitResult();
                int contentState = 0;
                subMenu.addItem(new MenuItem(Strings.get("qtj_clipboard"), 136, this, 0));

                // Paste is enabled only with clipboard content and a hit of kind 4 or 5. Any
                // exception is swallowed, which leaves the paste item out of the menu.
                try {
                    if(Clipboard.getInstance().hasContent() && hit != null && (hit.kind == 4 || hit.kind == 5)) {
                        subMenu.addItem(new MenuItem(Strings.get("qtj_mi_paste"), 33, this.currentPage(), 0));
                    } else {
                        subMenu.addItem(new MenuItem(Strings.get("qtj_mi_paste"), 33, this.currentPage(), MenuItem.DISABLED));
                    }
                } catch (Exception e) {
                }

                // Each copy item needs copying allowed by the theme and the matching hit: text for
                // content, kind 1 with a link for the link, kind 2 with a non-empty image URL for
                // the image link.
                if(hit == null || hit.text == null || hit.text.length() <= 0 || !theme.canCopy()) {
                    contentState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_content"), 72, this.currentPage(), contentState));
                int linkState = 0;
                if(hit == null || hit.kind != 1 || hit.link == null || !theme.canCopy()) {
                    linkState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_link"), 32, this.currentPage(), linkState));
                int imageState = 0;
                if(hit == null || hit.kind != 2 || hit.imageUrl == null || hit.imageUrl.length() == 0 || !theme.canCopy()) {
                    imageState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_pic_link"), 73, this.currentPage(), imageState));
                int addressState = 0;
                if(view.getPageUrl() == null || view.getDisplayUrl() == null) {
                    addressState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_page_address"), 31, this.currentPage(), addressState));
                int textState = 0;
                if(!view.hasPageText()) {
                    textState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_page_text"), 30, this.currentPage(), textState));
                break;
            }
            case 27: {
                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_bookmark"), 109, this, 0));
                int saveState = 0;
                // A bookmark cannot be saved from the first tab, from a download-manager tab or
                // when the page has no URL.
                if(super.selectedTab == 0 || this.currentPage() instanceof FileChecker || null == view.getPageUrl()) {
                    saveState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_save_as_bookmark"), 29, this, saveState));
                break;
            }
            case 49: {
                int openState = 2;
                HitInfo hit = view.getHitResult();
                // Opening a link in a new or background tab needs a non-empty link under the
                // cursor and a layout other than strip focus (3).
                if(super.layoutMode != 3 && hit != null && hit.link != null && hit.link.length() > 0) {
                    openState = 0;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_in_newpage"), 50, this.currentPage(), openState));
                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_in_background"), 159, this.currentPage(), openState));
                int closeState = 0;
                if(super.selectedTab == 0) {
                    closeState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                int closeAllState = 0;
                // Close all needs more than two tabs.
                if(this.tabCount() <= 2) {
                    closeAllState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_all_window"), 54, this, closeAllState));
                break;
            }
            case 69: {
                String label = Strings.get("qtj_skin_setting");
                subMenu.addItem(new MenuItem(label, 71, this, MenuItem.SUBMENU));
                break;
            }
            case 71: {
                MenuItem item;
                (item = new MenuItem(Strings.get("qtj_skin_standard"), 157, this, MenuItem.HAS_PARAM)).param = 0;
                subMenu.addItem(item);
                break;
            }
            case 108: {
                int copyState = 0;
                if(!view.hasPageText()) {
                    copyState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_free_copy"), 125, this, copyState));
                subMenu.addItem(new MenuItem(Strings.get("qtj_mi_copy"), 18, this, MenuItem.SUBMENU));
                view.getHitResult();
                subMenu.addItem(new MenuItem(Strings.get("qtj_download_manage"), 190, this, 0));
                String label = FileUtils.get("qtj_luminance_adjust", 141);
                subMenu.addItem(new MenuItem(label, 141, this, MenuItem.SUBMENU));
                subMenu.addItem(new MenuItem(Strings.get("qtj_browser_clear_data"), 70, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_formfill"), 121, this, 0));
                if(!Strings.hideLanguage) {
                    subMenu.addItem(new MenuItem(Strings.get("qtj_ibg_language"), 161, this, 0));
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_phone"), 140, this, MenuItem.SUBMENU));
                break;
            }
            case 140:
                subMenu.addItem(new MenuItem(Strings.get("qtj_make_call"), 137, this, 0));
                subMenu.addItem(new MenuItem(Strings.get("qtj_send_message"), 138, this, 0));
                break;
            case 141: {
                // Levels are listed from the highest index down. Each label is the stored level
                // followed by "0%", so a level of 8 reads "80%". The param is the array index that
                // command 156 looks up.
                for(int level = this.controller.brightnessLevels.length - 1; level >= 0; --level) {
                    MenuItem item;
                    (item = new MenuItem(new StringBuffer().append(this.controller.brightnessLevels[level]).append("0%").toString(), 156, this, MenuItem.HAS_PARAM)).param = (byte)level;
                    subMenu.addItem(item);
                }

                MenuItem nightItem;
                (nightItem = new MenuItem(Strings.get("qtj_skin_night"), 157, this, MenuItem.HAS_PARAM)).param = 1;
                subMenu.addItem(nightItem);
                break;
            }
            case 152: {
                int setState = 0;
                if(!Config.hasDownloadedSplash) {
                    setState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_splash_set_default"), 153, this, setState));
                int recoverState = 0;
                if(!Config.hasCustomSplash) {
                    recoverState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_splash_recover_default"), 155, this, recoverState));
                int saveState = 0;
                // Saving the splash needs either a downloaded or a saved splash image.
                if(!Config.hasDownloadedSplash && !Config.hasSavedSplash) {
                    saveState = 2;
                }

                subMenu.addItem(new MenuItem(Strings.get("qtj_splash_save"), 154, this, saveState));
                break;
            }
            case 216: {
                boolean connected = Preferences.getInstance().getFlag(524362);
                String messages = Strings.get("qtj_menu_facebook_message");
                String newsFeeds = Strings.get("qtj_menu_facebook_newfeeds");
                String photos = Strings.get("qtj_menu_facebook_photo");
                if(connected) {
                    char[] userName;
                    // A missing name, or one starting with a space, is shown as "Null".
                    if((userName = Preferences.getInstance().getChars(524363)) == null || userName[0] == ' ') {
                        userName = new char[]{'N', 'u', 'l', 'l'};
                    }

                    messages = new StringBuffer().append(messages).append("(").append(Config.unreadMessages).append(")").toString();
                    if(Config.hasNewFeeds) {
                        newsFeeds = new StringBuffer().append(newsFeeds).append("(new)").toString();
                    }

                    if(Config.hasNewPhotos) {
                        photos = new StringBuffer().append(photos).append("(new)").toString();
                    }

                    String greeting = new StringBuffer().append(Strings.get("qtj_facebook_hi")).append(" ").append(new String(userName)).toString();
                    // A greeting wider than half the screen keeps only the first half of its
                    // characters plus "..."; a 30-character greeting keeps 15.
                    if(Fonts.getFont().stringWidth(greeting) > Config.screenWidth / 2) {
                        String shortened = greeting.substring(0, greeting.length() / 2);
                        greeting = new StringBuffer().append(shortened).append("...").toString();
                    }

                    subMenu.addItem(new MenuItem(greeting, 221, this, MenuItem.DISABLED, false));
                } else {
                    subMenu.addItem(new MenuItem(Strings.get("qtj_menu_facebook_connect"), 221, this, 0, false));
                }

                // These items are enabled only while connected; the messages label carries the
                // unread count in parentheses.
                subMenu.addItem(new MenuItem(newsFeeds, 217, this, connected?0:MenuItem.DISABLED));
                subMenu.addItem(new MenuItem(messages, 218, this, connected?0:MenuItem.DISABLED));
                subMenu.addItem(new MenuItem(photos, 219, this, connected?0:MenuItem.DISABLED));
                subMenu.addItem(new MenuItem(Strings.get("qtj_menu_facebook_logout"), 220, this, connected?0:MenuItem.DISABLED));
                break;
            }
            default:
                break;
        }

        return subMenu;
    }

    /**
     * Key presses only. Game actions are read from event.y and raw key codes from event.x. The
     * strip, when focused, takes left, right, down and fire first. In copy mode every key goes to
     * the selection and nothing reaches the page. Otherwise the tab gets the key, and only
     * unhandled keys are mapped to an action for dispatchKeyAction.
     */
    protected final void handleEventKey(InputEvent event) {
        boolean handled = false;
        if(InputEvent.KEY_PRESSED == event.getType()) {
            if(this.tabBarFocused) {
                if(Canvas.LEFT == event.y) {
                    // pendingLoadOk is cleared on the old tab and set on the new one, because
                    // currentPage() returns a different tab after the switch.
                    this.currentPage().content.pendingLoadOk = false;
                    handled = true;
                    this.selectPreviousTab();
                    Theme.getInstance().setNightMode(false);
                    this.currentPage().content.pendingLoadOk = true;
                } else if(Canvas.RIGHT == event.y) {
                    this.currentPage().content.pendingLoadOk = false;
                    handled = true;
                    this.selectNextTab();
                    this.currentPage().content.pendingLoadOk = true;
                } else if(Canvas.DOWN == event.y) {
                    this.buildMenuItems();
                    this.currentPage().content.pendingLoadOk = false;
                    Cursor cursor;
                    (cursor = this.currentPage().content.cursor).moveTo(cursor.x, cursor.y);
                    handled = true;
                } else if(event.y == Canvas.FIRE || Canvas.KEY_NUM5 == event.x && !Config.keyFiveDisabled) {
                    this.showContextMenu(true);
                    handled = true;
                }
            }

            if(this.copyMode != 0) {
                PageContent view = this.currentPage().content;
                if(event.y == Canvas.LEFT) {
                    view.moveLeft();
                } else if(event.y == Canvas.RIGHT) {
                    view.moveRight();
                } else if(event.y == Canvas.UP) {
                    view.moveUp();
                } else if(event.y == Canvas.DOWN) {
                    view.moveDown();
                } else if(event.y == Canvas.FIRE) {
                    // Fire moves stage 1 to stage 2, or in stage 2 opens the copy popup.
                    if(this.copyMode == 2) {
                        this.showContextMenu(false);
                    } else if(this.copyMode == 1) {
                        this.enterCopyMode();
                        this.screen.refresh();
                    }
                }

                if(this.copyMode == 2) {
                    this.showSelectedCount();
                }
                return;
            }

            if(!handled) {
                handled = this.currentPage().handleEvent(event);
            }

            if(!handled) {
                int action;
                if((action = Fonts.keyToAction(event.x)) == -1) {
                    action = Fonts.keyToAction(event.y);
                }

                if(action != -1) {
                    // With fast scroll on, each mapped key adds 2 to the shared scroll step until
                    // it passes 50; a step of 50 becomes 52 and stays there.
                    if(Screen.fastScroll && Cursor.scrollStep <= 50) {
                        Cursor.scrollStep += 2;
                    }

                    this.dispatchKeyAction(action);
                }
            }
        }
    }

    /**
     * The toast shows the selection length followed by a label and uses -1 as its time.
     */
    private void showSelectedCount() {
        DrawUtils.showToast(new StringBuffer().append(this.currentPage().content.getSelectedText().length()).append(Strings.get("qtj_ibg_n_char_selected")).toString(), -1L);
    }

    /**
     * Routes a key to the first open overlay in this order: save panel, window list, image viewer,
     * media player. Only if none handles it does the parent try. When the panel's isFinished()
     * turns false during its handling, the panel is moved to lastClosedDialog so command 53 can
     * reopen it.
     */
    protected final boolean handleOverlayKey(InputEvent event) {
        boolean handled = false;
        if(this.dialogPanel != null && this.dialogPanel.isFinished()) {
            handled = this.dialogPanel.handleEvent(event);
            if(!this.dialogPanel.isFinished()) {
                this.lastClosedDialog = this.dialogPanel;
                this.dialogPanel = null;
            }
        } else if(this.windowListMenu != null && this.windowListMenu.visible) {
            handled = this.windowListMenu.handleEvent(event);
        } else if(this.imageViewer != null && this.imageViewer.visible) {
            handled = this.imageViewer.handleEvent(event);
        } else if(this.mediaPlayer != null && this.mediaPlayer.playing) {
            MediaPlayer player = this.mediaPlayer;
            switch(event.getType()) {
                case InputEvent.KEY_PRESSED: {
                    int gameAction;
                    // Fire repaints the player, and down or right toggles playback. Every event
                    // counts as handled while the player is playing, so nothing reaches the page
                    // beneath it.
                    if((gameAction = player.canvas.getGameAction(event.x)) == Canvas.FIRE) {
                        player.repaint();
                        break;
                    }

                    if(gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                        break;
                    }

                    player.canvas.togglePlayback();
                    break;
                }
                default:
                    break;
            }

            handled = true;
        }

        if(!handled) {
            handled = super.handleOverlayKey(event);
        }

        return handled;
    }

    /**
     * The action goes both to handleCommand, with -1 for no param, and to the current tab, so
     * page-level and tab-level handlers each act on it.
     */
    protected final void dispatchKeyAction(int action) {
        this.handleCommand(action, -1);
        this.currentPage().handleEvent(action);
    }

    /**
     * Only when copy mode is off does the tab strip react. A press in the strip focuses it (layout
     * 3) and either scrolls the window or picks a tab; a drag started there scrolls by whole
     * slots; a long horizontal swipe elsewhere goes forward or back. Any event not handled this
     * way and outside the strip returns focus to the page and is passed to the tab.
     */
    protected final void handleTouchEvent(InputEvent event) {
        boolean handled = false;
        if(this.copyMode == 0) {
            int type;
            // Event type 264 is remapped to a drag before the checks below.
            if((type = event.getType()) == 264) {
                type = InputEvent.POINTER_DRAGGED;
                event.setType(type);
            }

            if(InputEvent.POINTER_PRESSED == type) {
                this.lastTouchX = event.x;
                if(this.touchArea.contains(event.x, event.y)) {
                    this.dragging = true;
                    handled = true;
                    this.setLayoutMode(3);
                    int visibleTabs;
                    if((visibleTabs = Math.min(this.tabCount(), 3)) >= 2) {
                        if(event.x < this.touchArea.x + this.leftMargin) {
                            if(this.firstVisibleTab > 0) {
                                --this.firstVisibleTab;
                            }
                        } else if(event.x > this.touchArea.x + this.touchArea.width - this.rightMargin) {
                            if(this.firstVisibleTab + 3 < this.tabCount()) {
                                ++this.firstVisibleTab;
                            }
                        } else {
                            // Picks the slot from the x offset past the left margin. Example:
                            // width 240 with 3 visible tabs gives slotWidth (240 - 14) / 3 = 75,
                            // so a tap at x 100 is slot (100 - 7) / 75 = 1, the tab after
                            // firstVisibleTab.
                            int slotWidth = (this.touchArea.width - this.leftMargin - this.rightMargin) / visibleTabs;
                            int slot = (event.x - this.touchArea.x - this.leftMargin) / slotWidth;
                            this.selectTab(this.firstVisibleTab + slot);
                        }
                    }
                }
            } else if(InputEvent.POINTER_DRAGGED == type) {
                if(this.dragging) {
                    handled = true;
                    if(this.tabCount() > 1) {
                        int visibleTabs = Math.min(this.tabCount(), 3);
                        int slotWidth = (this.touchArea.width - this.leftMargin - this.rightMargin) / visibleTabs;
                        if(Math.abs(event.x - this.lastTouchX) > slotWidth) {
                            // Scrolls by whole slots, against the drag direction. Example: from
                            // 200 to 40 with slotWidth 75, the shift is 160 / 75 = 2. The result
                            // is clamped to count - 3 and then to 0, so with fewer than three tabs
                            // it settles at 0.
                            int shift = (this.lastTouchX - event.x) / slotWidth;
                            this.firstVisibleTab += shift;
                            if(this.firstVisibleTab + 3 > this.tabCount()) {
                                this.firstVisibleTab = this.tabCount() - 3;
                            }

                            if(this.firstVisibleTab < 0) {
                                this.firstVisibleTab = 0;
                            }

                            // The reference x moves only after a shift, so slow drags add up until
                            // they pass a full slot.
                            this.lastTouchX = event.x;
                            this.screen.refresh();
                        }
                    }
                } else if(this.lastTouchX > 0 && this.tabCount() > 1 && Math.abs(event.x - this.lastTouchX) > this.screen.getBounds().width / 3) {
                    // a long horizontal swipe goes forward or back
                    if(event.x > this.lastTouchX) {
                        this.currentPage().handleCommand(10, -1);
                    } else {
                        this.currentPage().handleCommand(97, -1);
                    }

                    // Resetting the reference means a continued drag needs another third of the
                    // screen to trigger again.
                    this.lastTouchX = event.x;
                }
            } else if(InputEvent.POINTER_RELEASED == type && this.dragging) {
                // Only a release that ends a strip drag is consumed; other releases go to the tab
                // below.
                this.lastTouchX = -1;
                handled = true;
                this.dragging = false;
            }
        }

        if(!handled && !this.touchArea.contains(event.x, event.y)) {
            // A touch outside the strip ends strip focus, returning to full screen or normal
            // layout according to the fullScreen flag.
            if(this.tabBarFocused) {
                if(super.fullScreen) {
                    this.setLayoutMode(1);
                } else {
                    this.setLayoutMode(2);
                }
            }

            this.currentPage().handleEvent(event);
            if(this.copyMode == 2) {
                this.showSelectedCount();
            }
        }
    }

    /**
     * Moves to the next tab, wrapping from the last tab back to the first with the window reset to
     * 0. When the new index passes the window, the window starts at index - 2. Example: 5 tabs,
     * window at 0, current 2, so index 3 moves the window to 1. DrawUtils code 8 is posted on
     * success.
     */
    private boolean selectNextTab() {
        int count = this.tabCount();
        int index = this.currentTabIndex();
        if(this.currentTabIndex() >= 0 && this.currentTabIndex() <= count - 1 && count != 0) {
            if(index < count - 1) {
                ++index;
                if(index >= this.firstVisibleTab + 3) {
                    this.firstVisibleTab = index - 3 + 1;
                }
            } else {
                index = 0;
                this.firstVisibleTab = 0;
            }

            boolean activated;
            if(activated = this.activateTab(index)) {
                DrawUtils.post((byte)8, 1);
            }

            return activated;
        }
        return false;
    }

    /**
     * Moves to the previous tab. From the first tab it wraps to the last, with the window at count
     * - 3, not below 0. A window that starts past the new index moves down to it. DrawUtils code 7
     * is posted on success.
     */
    public final boolean selectPreviousTab() {
        int count = this.tabCount();
        int index;
        if((index = this.currentTabIndex()) >= 0 && index <= count - 1 && count != 0) {
            if(index > 0) {
                --index;
                if(index < this.firstVisibleTab) {
                    this.firstVisibleTab = index;
                }
            } else {
                index = count - 1;
                this.firstVisibleTab = count - 3;
                if(this.firstVisibleTab < 0) {
                    this.firstVisibleTab = 0;
                }
            }

            boolean activated;
            if(activated = this.activateTab(index)) {
                DrawUtils.post((byte)7, 1);
            }

            return activated;
        }
        return false;
    }

    /**
     * Out-of-range indexes return false without changing anything.
     */
    public final boolean selectTab(int index) {
        return index >= 0 && index < this.tabCount()?this.activateTab(index):false;
    }

    /**
     * Shifts the three-tab window so the index is inside it, then pulls the window back one slot
     * when it would show fewer than three tabs while at least three exist. Example: 5 tabs with
     * the window at 3 and index 3 leaves 5 - 3 = 2 shown, so the window moves to 2.
     */
    public final boolean activateTab(int index) {
        if(this.firstVisibleTab > index) {
            this.firstVisibleTab = index;
        }

        if(index >= this.firstVisibleTab + 3) {
            this.firstVisibleTab = index - 3 + 1;
        }

        if(this.tabCount() - this.firstVisibleTab < 3 && this.tabCount() >= 3) {
            if(this.firstVisibleTab > 0) {
                --this.firstVisibleTab;
            } else {
                index = 2;
            }
        }

        return super.activateTab(index);
    }

    /**
     * Does nothing when the mode is unchanged. Modes 1 and 2 resize the content area and resume
     * the current tab. Mode 3 suspends every tab, turns off night mode, posts DrawUtils code 11
     * and gives the strip focus. Modes 2 and 3 also show this page if another one is on screen.
     * refreshMenu runs before layoutMode is updated, so it still sees the old mode.
     */
    public final void setLayoutMode(int mode) {
        if(mode != this.layoutMode) {
            Theme theme = Theme.getInstance();
            switch(mode) {
                case 1:
                    super.contentRect.y = 8;
                    super.contentRect.height = this.screen.getBounds().height - 8;
                    this.tabBarFocused = false;
                    this.currentPage().resume();
                    break;
                case 2:
                    super.contentRect.y = this.toolbarHeight;
                    super.contentRect.height = this.screen.getBounds().height - this.toolbarHeight - DrawUtils.barHeight;
                    if(!this.screen.currentDisplayable().equals(this)) {
                        this.screen.show(this, false);
                    }

                    this.tabBarFocused = false;
                    this.currentPage().resume();
                    break;
                case 3:
                    super.contentRect.y = this.toolbarHeight;
                    super.contentRect.height = this.screen.getBounds().height - this.toolbarHeight - DrawUtils.barHeight;
                    theme.setNightMode(false);
                    int count = this.tabCount();

                    for(int i = 0; i < count; ++i) {
                        this.getTab(i).suspend();
                    }

                    if(!this.screen.currentDisplayable().equals(this)) {
                        this.screen.show(this, false);
                    }

                    DrawUtils.post((byte)11, Integer.MAX_VALUE);
                    this.tabBarFocused = true;
                    break;
                default:
                    break;
            }

            this.refreshMenu();
            this.layoutMode = mode;
            this.screen.refresh();
        }
    }

    /**
     * Builds a popup for the context. In copy stage 2 it shows selection actions placed under the
     * selection. From a key with a visible hit, it shows actions for the hit's kind, placed at the
     * hit's lower right. From a key with no usable hit, it shows tab actions placed under the
     * current header. From a touch on a visible hit, it shows input and saved form entries. A
     * popup with no items is discarded.
     */
    public final void showContextMenu(boolean fromKey) {
        // Nothing opens while the tab is loading.
        if(this.currentPage().pendingLoad >= 0) {
            return;
        }

        if(this.currentPage() instanceof FileChecker && ((FileChecker)this.currentPage()).isInstallable()) {
            ((FileChecker)this.currentPage()).handleEvent(144);
            return;
        }

        super.popupMenu = new Menu(this.screen, 2);
        int state = 0;
        int menuX = 0;
        int menuY = 0;
        PageContent view = this.currentPage().content;
        Theme theme = Theme.getInstance();
        HitInfo hit = view.getHitResult();
        if(this.copyMode == 2) {
            String selected;
            if((selected = view.getSelectedText()) == null || selected.length() <= 0) {
                state = 2;
            }

            super.popupMenu.addItem(new MenuItem(Strings.get("qtj_mi_copy"), 130, this, state));
            super.popupMenu.addItem(new MenuItem(Strings.get("qtj_mi_search"), 129, this, state));
            super.popupMenu.addItem(new MenuItem(Strings.get("qtj_sms_share"), 139, this, state));
            int callState = 0;
            // The call item is enabled only when a phone number can be extracted from the
            // selection.
            if(FileUtils.extractPhoneNumber(selected) == null) {
                callState = 2;
            }

            super.popupMenu.addItem(new MenuItem(Strings.get("qtj_mi_phone_call"), 145, this, callState));
            int[] selectionBounds;
            // The selection bounds are read as x, y and height, so the popup opens just below the
            // selection.
            menuX = (selectionBounds = view.getSelectionBounds())[0];
            menuY = selectionBounds[1] + selectionBounds[2];
        } else if(fromKey) {
            int tabIndex;
            if((tabIndex = super.selectedTab) >= 0 && view != null && hit != null && this.isVisibleOnScreen(hit) && this.layoutMode != 3) {
                byte kind;
                if((kind = hit.kind) == 1) {
                    int openState = 0;
                    if(hit.link == null || hit.link.length() == 0) {
                        openState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_in_newpage"), 50, this.currentPage(), openState));
                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_in_background"), 159, this.currentPage(), openState));
                    int closeState = 0;
                    if(tabIndex == 0) {
                        closeState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_free_copy"), 125, this, 0));
                    int copyLinkState = 0;
                    if(hit.link == null || !theme.canCopy()) {
                        copyLinkState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_link"), 32, this.currentPage(), copyLinkState));
                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_clipboard"), 136, this, 0));
                    int downloadState = 0;
                    if(tabIndex == 0 || !Config.canDownload()) {
                        downloadState = 2;
                    }

                    HitInfo current;
                    String url;
                    String fileName;
                    // The download label depends on the file type of the image URL, or of the link
                    // when there is no image URL: a type above 0 reads as a file download,
                    // anything else as saving the page. Both send command 115.
                    if(FileUtils.getFileType(fileName = FileUtils.getFileName(url = (current = view.getHitResult()).imageUrl != null && current.imageUrl.length() > 0?current.imageUrl:current.link)) > 0) {
                        super.popupMenu.addItem(new MenuItem(Strings.get("qtj_download"), 115, this.currentPage(), downloadState));
                    } else {
                        super.popupMenu.addItem(new MenuItem(Strings.get("qtj_dowload_webpage"), 115, this.currentPage(), downloadState));
                    }
                } else if(kind == 2) {
                    int openState = 0;
                    if(hit.link == null || hit.link.length() == 0) {
                        openState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_in_newpage"), 50, this.currentPage(), openState));
                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_open_in_background"), 159, this.currentPage(), openState));
                    int closeState = 0;
                    if(tabIndex == 0) {
                        closeState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                    int imageState = 0;
                    if(hit.imageUrl == null || hit.imageUrl.length() == 0) {
                        imageState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_pic_link"), 73, this.currentPage(), imageState));
                    int copyLinkState = 0;
                    if(hit.link == null || !theme.canCopy()) {
                        copyLinkState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_copy_cur_link"), 32, this.currentPage(), copyLinkState));
                    int downloadState = 0;
                    if(tabIndex == 0 || !Config.canDownload()) {
                        downloadState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_download"), 115, this.currentPage(), downloadState));
                } else if(kind == 4 || kind == 6 || kind == 5) {
                    if(super.selectedTab != 0 && view.hasFormFields()) {
                        super.popupMenu.addItem(new MenuItem(Strings.get("qtj_formfill_select"), 121, this, 0));
                        String[] fields = view.getFormFieldValues();
                        int saveState = 0;
                        if(fields[0] == null || fields[0].length() == 0 || fields[1] == null || fields[1].length() == 0) {
                            saveState = 2;
                        }

                        super.popupMenu.addItem(new MenuItem(Strings.get("qtj_formfill_save"), 118, this, saveState));
                    }

                    int copyState = 0;
                    // Copy is also disabled for kind 5, even when the hit has text.
                    if(hit.text == null || hit.text.equals("") || !theme.canCopy() || kind == 5) {
                        copyState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_mi_copy"), 72, this.currentPage(), copyState));
                    if(Clipboard.getInstance().hasContent()) {
                        super.popupMenu.addItem(new MenuItem(Strings.get("qtj_mi_paste"), 33, this.currentPage(), 0));
                    } else {
                        super.popupMenu.addItem(new MenuItem(Strings.get("qtj_mi_paste"), 33, this.currentPage(), MenuItem.DISABLED));
                    }

                    int closeState = 0;
                    if(tabIndex == 0) {
                        closeState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                    int closeAllState = 0;
                    if(this.tabCount() <= 2) {
                        closeAllState = 2;
                    }

                    super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_all_window"), 54, this, closeAllState));
                }

                menuX = hit.x + hit.width;
                menuY = hit.y + hit.height;
            } else {
                int closeState = 0;
                if(tabIndex == 0) {
                    closeState = 2;
                }

                super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_cur_window"), 53, this, closeState));
                int closeOthersState = 0;
                // Close others needs one other tab besides the first and the current: at least 3
                // tabs when a later tab is current, at least 2 when the first is.
                if(tabIndex != 0 && this.tabCount() < 3 || tabIndex == 0 && this.tabCount() < 2) {
                    closeOthersState = 2;
                }

                super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_others_window"), 78, this, closeOthersState));
                int closeAllState = 0;
                if(this.tabCount() <= 2) {
                    closeAllState = 2;
                }

                super.popupMenu.addItem(new MenuItem(Strings.get("qtj_browser_close_all_window"), 54, this, closeAllState));
                int copyState = 0;
                if(!view.hasPageText()) {
                    copyState = 2;
                }

                super.popupMenu.addItem(new MenuItem(Strings.get("qtj_free_copy"), 125, this, copyState));
                int saveState = 0;
                if(tabIndex == 0 || !view.hasPageText()) {
                    saveState = 2;
                }

                super.popupMenu.addItem(new MenuItem(Strings.get("qtj_dowload_webpage"), 160, this, saveState));

                // place the menu under the current tab in the tab bar
                int tabX;
                int count;
                int visibleTabs;
                if((visibleTabs = Math.min(count = this.tabCount(), 3)) > 1) {
                    // Slot step used to find the current header. Example: width 240 with 3 visible
                    // tabs gives (240 - 16) / 2 / 2 = 56, so slots start at 9, 65 and 121.
                    tabSpacing = (this.bounds.width - 16) / 2 / (visibleTabs - 1);
                    int slotX = this.bounds.x + 8 + 1;
                    tabX = 0;
                    for(int slot = this.firstVisibleTab; slot < visibleTabs + this.firstVisibleTab; ++slot) {
                        if(slot % count == this.currentTabIndex()) {
                            tabX = slotX;
                            break;
                        }

                        slotX += tabSpacing;
                    }
                } else {
                    tabX = 0;
                }

                menuX = tabX;
                // If the current tab is not in the window, or only one header is shown, the popup
                // is centred across the content area.
                if(tabX == 0) {
                    menuX = this.contentRect.x + (this.contentRect.width - super.popupMenu.getWidth()) / 2;
                }

                menuY = 0;
            }
        } else if(view != null && hit != null && this.isVisibleOnScreen(hit)) {
            super.popupMenu.addItem(new MenuItem(Strings.get("qtj_input_show"), 119, this.currentPage(), 0));
            // State 4 is passed as the settings item's state; saved entries follow, at most three,
            // each with its index as param for command 121.
            super.popupMenu.addItem(new MenuItem(Strings.get("qtj_formfill_setting"), 121, this, 4));
            int entryCount = FormStore.formEntries.size() > 3?3:FormStore.formEntries.size();

            for(int i = 0; i < entryCount; ++i) {
                String entryName = ((String[])FormStore.formEntries.elementAt(i))[1];
                MenuItem item;
                (item = new MenuItem(entryName, 121, this, MenuItem.HAS_PARAM)).param = (byte)i;
                super.popupMenu.addItem(item);
            }

            menuX = hit.x + hit.width;
            menuY = hit.y + hit.height;
        }

        if(super.popupMenu.getItemCount() > 0) {
            super.popupMenu.layout();
            // Menu positions are relative to the content, so the content origin is added before
            // clamping.
            int left = menuX + this.contentRect.x;
            int top = menuY + this.contentRect.y;
            // Clamps the popup to the screen. Example: left 200 with an 80-pixel popup on a
            // 240-pixel content width becomes 240 - 80 - 5 = 155. The bottom is kept above the
            // soft-key bar.
            if(left + super.popupMenu.getWidth() > this.contentRect.width) {
                left = this.contentRect.width - super.popupMenu.getWidth() - 5;
            }

            if(top + super.popupMenu.getHeight2() > this.screen.getBounds().height - DrawUtils.barHeight) {
                top = this.screen.getBounds().height - DrawUtils.barHeight - super.popupMenu.getHeight2();
            }

            super.popupMenu.setPosition(left, top);
            this.screen.refresh();
            return;
        }

        super.popupMenu = null;
    }

    /**
     * True when the hit overlaps the content's vertical range. Example: a hit at y -10 with height
     * 20 ends at 10 > 0, so it counts as visible.
     */
    private boolean isVisibleOnScreen(HitInfo hit) {
        if(hit == null) {
            return false;
        }

        int top;
        return (top = hit.y) < this.contentRect.height && top + hit.height > 0;
    }

    /**
     * In full screen with no right soft key, a soft-key press starts a PageLoader thread and sets
     * pageLoading, so paintBottomBar draws the bar until endPageLoading clears the flag. All other
     * events go to the parent.
     */
    protected final boolean handlePointerEvent(InputEvent event) {
        boolean handled;
        if(InputEvent.KEY_PRESSED == event.getType() && this.screen.isSoftKey(event.x) && this.layoutMode == 1 && this.rightSoftKey == null) {
            handled = true;
            this.pageLoading = true;
            this.screen.refresh();
            new Thread(new PageLoader(this)).start();
        } else {
            handled = super.handlePointerEvent(event);
        }

        return handled;
    }

    /**
     * Creates a new save panel of the given type, replacing any previous one, and makes it visible
     * through setFinished(true), so it is painted and takes keys.
     */
    public final void showDialog(byte type, String name, String url, long contentLength, int resourceIndex, Hashtable headers) {
        String target = url;
        if(url != null && target.length() >= 8 && target.startsWith("page://")) {
            // strip the page:// wrapper and keep the embedded address
            int start;
            if((start = target.indexOf("http://")) == -1) {
                start = target.indexOf("https://");
            }

            target = target.substring(start);
        }

        this.dialogPanel = new SaveDialog(type, this, name, target, this.controller);
        this.dialogPanel.requestHeaders = headers;
        this.dialogPanel.contentLength = contentLength;
        this.dialogPanel.resourceIndex = resourceIndex;
        this.dialogPanel.setFinished(true);
        this.screen.refresh();
    }

    /**
     * The save panel and then the window list are painted here when they overlap the clip; true
     * tells the caller a popup was painted. Otherwise the parent's popups are tried.
     */
    protected final boolean paintPopups(Graphics graphics) {
        Rect clip = FileUtils.getClip(graphics);
        if(this.dialogPanel != null && this.dialogPanel.bounds.intersects(clip)) {
            this.dialogPanel.paint(graphics);
            return true;
        }

        if(this.windowListMenu != null && this.windowListMenu.visible && this.windowListMenu.bounds.intersects(clip)) {
            this.windowListMenu.paint(graphics);
            return true;
        }

        if(super.paintPopups(graphics)) {
            return true;
        }

        return false;
    }

    // Called by PageLoader when it is done; the boolean argument is ignored.
    static boolean endPageLoading(BrowserPage page, boolean ignored) {
        // Once the flag is cleared, paintBottomBar may skip the bottom bar again in full screen;
        // the method always returns false.
        page.pageLoading = false;
        return false;
    }

    static {
        // The opened-file paths stay null until command 192 opens a downloaded file.
        tabSpacing = 0;
        openedFilePath = null;
        openedFileFullPath = null;
    }
}
