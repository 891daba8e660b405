/*
 * Acts as command listener for two forms. Code outside this class sets clearForm and clearOptions
 * for the clear-data form, while buildSettingsForm builds the settings form from Config. Both
 * forms share okCommand and cancelCommand, so commandAction checks the displayable to tell them
 * apart. OK on settings writes the switches and text size into Config, saves them and re-applies
 * them through the controller. OK on clear-data wipes each checked store and reports completion.
 * Reset restores defaults through the controller and reloads the form without closing it.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The clear-data form (BrowserController.showClearDataForm builds it) and the browser settings
 * form; this is the command listener of both.
 */
public final class ClearDataDialog implements CommandListener {

    /** options of the clear-data form, in the order showClearDataForm appends them */
    private static final int CLEAR_HISTORY = 0;
    /**
     * These are positions in clearOptions, so they must follow the order its options are appended
     * in; reordering the appends without updating them would clear the wrong data.
     */
    private static final int CLEAR_CACHE = 1;
    private static final int CLEAR_CLIPBOARD = 2;
    private static final int CLEAR_COOKIES = 3;
    private static final int CLEAR_INPUT_HISTORY = 4;
    private static final int CLEAR_BOOKMARKS = 5;
    private static final int CLEAR_FORM_ENTRIES = 6;

    /** options of the settings switches, in append order */
    private static final int SET_FULL_SCREEN = 0;
    /**
     * These are positions in switches and must match the append order in buildSettingsForm.
     */
    private static final int SET_IMAGES = 1;
    private static final int SET_COOKIES = 2;

    /** text sizes offered, smallest first */
    private static final short[] TEXT_SIZES = {2, 4, 8};

    public BrowserController controller;
    public Form clearForm;
    public ChoiceGroup clearOptions;
    public Command okCommand;
    public Command cancelCommand;
    public Form settingsForm;
    private ChoiceGroup switches;
    private ChoiceGroup textSize;
    private Command resetCommand;

    public ClearDataDialog(BrowserController controller) {
        this.controller = controller;
        okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
        cancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.CANCEL, 2);
    }

    public final void buildSettingsForm() {
        settingsForm = new Form(Strings.get("qtj_browser_setting"));
        switches = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        switches.append(Strings.get("qtj_browser_open_fullscreen_mode"), null);
        switches.append(Strings.get("qtj_set_images"), null);
        switches.append(Strings.get("qtj_clear_data_cookies"), null);
        textSize = new ChoiceGroup(Strings.get("qtj_set_text_size"), ChoiceGroup.POPUP);
        textSize.append(Strings.get("qtj_set_text_small"), null);
        textSize.append(Strings.get("qtj_set_text_medium"), null);
        textSize.append(Strings.get("qtj_set_text_large"), null);
        // Selections are set before the groups go into the form; showCurrentSettings also runs
        // again on reset.
        showCurrentSettings();
        settingsForm.append(switches);
        settingsForm.append(textSize);
        // The reset command is added only to the settings form, so it never arrives from the
        // clear-data form.
        resetCommand = new Command(Strings.get("qtj_set_reset"), Command.SCREEN, 3);
        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.addCommand(resetCommand);
        settingsForm.setCommandListener(this);
    }

    private void showCurrentSettings() {
        switches.setSelectedIndex(SET_FULL_SCREEN, Config.fullScreen);
        switches.setSelectedIndex(SET_IMAGES, Config.showImages);
        switches.setSelectedIndex(SET_COOKIES, Config.isCookiesEnabled());
        textSize.setSelectedIndex(textSizeIndex(), true);
    }

    /** The offered size nearest to the current one at or below it: 0 small, 1 medium, 2 large. */
    static int textSizeIndex() {
        // Keeps the last offered size not above Config.textSize. Example: a text size of 5 passes
        // 2 and 4 but not 8, giving index 1 (medium). A size below 2 stays at 0, and one of 8 or
        // more gives 2.
        int index = 0;
        for (int i = 0; i < TEXT_SIZES.length; i++) {
            if (TEXT_SIZES[i] <= Config.textSize) {
                index = i;
            }
        }
        return index;
    }

    private void storeSettings() {
        Config.fullScreen = switches.isSelected(SET_FULL_SCREEN);
        Config.showImages = switches.isSelected(SET_IMAGES);
        Config.setCookiesEnabled(switches.isSelected(SET_COOKIES));
        // A popup group keeps one selection, so the index is 0 to 2. Only an offered size is
        // stored, so an earlier size of 5 becomes 4 once saved.
        Config.textSize = TEXT_SIZES[textSize.getSelectedIndex()];
        BrowserController.saveSettings();
    }

    private void clearChosenData() {
        if (clearOptions.isSelected(CLEAR_HISTORY)) {
            Preferences.history().reset();
        }
        if (clearOptions.isSelected(CLEAR_CACHE)) {
            Preferences.cache().reset();
        }
        if (clearOptions.isSelected(CLEAR_CLIPBOARD)) {
            // Copying an empty string empties the clipboard, because hasContent then reports
            // false.
            Clipboard.getInstance().copy("");
        }
        if (clearOptions.isSelected(CLEAR_COOKIES)) {
            Cookies.get().clear();
        }
        if (clearOptions.isSelected(CLEAR_INPUT_HISTORY)) {
            FileUtils.clearRecords(FileUtils.historyStore);
        }
        if (clearOptions.isSelected(CLEAR_BOOKMARKS)) {
            Preferences.bookmarks().reset();
        }
        if (clearOptions.isSelected(CLEAR_FORM_ENTRIES)) {
            FormStore.clear();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        Screen screen = controller.midletHost;
        // Cancel from either form just returns, leaving Config and the stored data unchanged.
        if (command == cancelCommand) {
            screen.goBack();
        } else if (command == resetCommand) {
            // The form stays open after reset. It reloads from the defaults, and those are kept
            // only if OK is then chosen.
            controller.resetSettings();
            controller.initSettings();
            showCurrentSettings();
        } else if (command == okCommand && displayable == settingsForm) {
            storeSettings();
            screen.goBack();
            // The form closes first; initSettings then applies the newly stored values.
            controller.initSettings();
        } else if (command == okCommand && displayable == clearForm) {
            clearChosenData();
            screen.goBack();
            // The confirmation appears on the browser view after the form has closed.
            controller.tabManager.showMessage(Strings.get("qtj_clear_data_done"), false);
        }
    }
}
