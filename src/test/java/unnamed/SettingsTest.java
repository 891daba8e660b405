/*
 * Checks settings screens by driving them with commands, keys and the displayed LCDUI widgets,
 * then checking both the live Config, Fonts and Strings state and what was written to Preferences.
 * The covered screens are the settings form, clear-data choices, the full-screen key, brightness
 * and night skin, the skin manager, the shortcuts submenu and the language switch. Helpers read
 * the first ChoiceGroup of the shown Form, the height of the start page's first laid-out line, and
 * private fields by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SettingsTest {
    /**
     * Assumes the current displayable is a Form whose first item is a ChoiceGroup; anything else
     * throws ClassCastException.
     */
    private static ChoiceGroup shownChoices() {
        return (ChoiceGroup) ((Form) Screen.getInstance().currentDisplayable()).get(0);
    }

    /** The height of the first laid-out line of the start page's text. */
    private static int lineHeight(BrowserPage page) {
        GrowableBuffer header = page.currentPage().content.editor.post.header;
        int i = 0;
        // Skips elements not yet laid out into child lines; the loop has no bound, so some element
        // must have children.
        while (((BaseMessage) header.get(i)).children == null) {
            i++;
        }
        return ((BaseMessage) header.get(i)).children[0].height;
    }

    @Test
    public void settingsFormStoresAChangeAndResetRestoresTheDefaults() throws Exception {
        BrowserPage page = Emulator.home();
        BrowserController controller = page.controller;
        controller.openSettings();
        assertEquals(3, shownChoices().size());
        // Unchecks choice 1 of the first group and selects entry 2 of the second group, which then
        // shows as the line height of font size 2.
        shownChoices().setSelectedIndex(1, false);
        ((ChoiceGroup) ((Form) Screen.getInstance().currentDisplayable()).get(1)).setSelectedIndex(2, true);
        Emulator.command(Strings.get("qtj_game_ok"));
        assertFalse(Config.showImages);
        assertEquals(Config.getFontHeight((byte) 2), lineHeight(page));
        byte[] stored = Preferences.settings().getBytes(65537);
        // Byte 7 of settings record 65537, with the offset written as 1+4+1+1, must be 0 once
        // images are off.
        assertEquals(0, stored[1 + 4 + 1 + 1]);
        controller.openSettings();
        assertFalse(shownChoices().isSelected(1));
        // Reset turns images back on, reselects choice 1 in the still-open form and returns the
        // line height to font size 1; cancel then closes the form.
        Emulator.command(Strings.get("qtj_set_reset"));
        assertTrue(Config.showImages);
        assertTrue(shownChoices().isSelected(1));
        assertEquals(Config.getFontHeight((byte) 1), lineHeight(page));
        Emulator.command(Strings.get("qtj_game_cancel"));
    }

    @Test
    public void clearDataOffersSevenChoicesAndClearsTheChosenStores() throws Exception {
        BrowserPage page = Emulator.home();
        // A bookmark and clipboard text give the clear-data form something to clear.
        page.controller.addBookmark("kept", "http://127.0.0.1/kept");
        Clipboard.getInstance().copy("text");
        page.handleCommand(70, -1);
        ChoiceGroup choices = shownChoices();
        assertEquals(7, choices.size());
        for (int i = 0; i < 7; i++) {
            // Only the first three choices start selected; they clear the clipboard but leave the
            // bookmark, which goes only once choice 5 is also selected.
            assertEquals(i < 3, choices.isSelected(i));
        }
        Emulator.command(Strings.get("qtj_game_ok"));
        assertFalse(Clipboard.getInstance().hasContent());
        assertTrue(Preferences.bookmarks().getBytes(1) != null);
        page.handleCommand(70, -1);
        shownChoices().setSelectedIndex(5, true);
        Emulator.command(Strings.get("qtj_game_ok"));
        assertNull(Preferences.bookmarks().getBytes(1));
    }

    @Test
    public void fullScreenKeyTogglesTheBarsAndStoresTheChoice() throws Exception {
        BrowserPage page = Emulator.home();
        Emulator.key('#');
        assertEquals(1, page.layoutMode);
        assertTrue(Config.fullScreen);
        // The first '#' sets layoutMode 1 and stores 1 at byte 6 (1+4+1) of record 65537; a second
        // press gives layoutMode 2, not 0.
        assertEquals(1, Preferences.settings().getBytes(65537)[1 + 4 + 1]);
        Emulator.key('#');
        assertEquals(2, page.layoutMode);
        assertFalse(Config.fullScreen);
    }

    @Test
    public void brightnessLevelsNightSkinAndTheShortcutCycle() throws Exception {
        BrowserPage page = Emulator.home();
        BrowserController controller = page.controller;
        // Command 156 with 1 sets brightness 4 and stores it under 65541; command 157 with -1
        // stores -1 there and switches to skin 1.
        page.handleCommand(156, 1);
        assertEquals(4, Config.brightness);
        assertEquals(4, Preferences.settings().getInt(65541));
        assertEquals(0, Fonts.getSkin());
        page.handleCommand(157, -1);
        assertEquals(-1, Preferences.settings().getInt(65541));
        assertEquals(1, Fonts.getSkin());
        // From the level set by command 156 with 3, adjustBrightness gives 8, 4, 2, 10; the first
        // 10 turns night mode on, the next step stays at 10 with night off, then it returns to 8.
        int[] cycle = { 8, 4, 2, 10, 10, 8 };
        boolean[] night = { false, false, false, true, false, false };
        page.handleCommand(156, 3);
        for (int i = 0; i < cycle.length; i++) {
            controller.adjustBrightness();
            assertEquals(cycle[i], Config.brightness);
            assertEquals(night[i], controller.nightMode);
        }
        // Sets the starting level again so later tests do not inherit the level the cycle ends on.
        page.handleCommand(156, 3);
    }

    @Test
    public void skinManagerUsesAStoredChoiceAndRefusesToDeleteBuiltInSkins() throws Exception {
        BrowserController controller = Emulator.home().controller;
        controller.showSkinManager();
        // Two built-in skins are listed; choosing index 1 applies it and stores 1 under 65538,
        // delete answers with an Alert, and index 0 brings back skin 0.
        List skins = (List) Screen.getInstance().currentDisplayable();
        assertEquals(2, skins.size());
        skins.setSelectedIndex(1, true);
        Emulator.command(Strings.get("qtj_mi_use"));
        assertEquals(1, Fonts.getSkin());
        assertEquals(1, Preferences.settings().getInt(65538));
        controller.showSkinManager();
        Emulator.command(Strings.get("qtj_mi_del"));
        assertTrue(Screen.getInstance().currentDisplayable() instanceof Alert);
        controller.showSkinManager();
        ((List) Screen.getInstance().currentDisplayable()).setSelectedIndex(0, true);
        Emulator.command(Strings.get("qtj_mi_use"));
        assertEquals(0, Fonts.getSkin());
    }

    @Test
    public void shortcutsSubmenuListsTheKeyCommandsInKeyOrder() throws Exception {
        BrowserPage page = Emulator.home();
        page.openMenu();
        page.handleCommand(17, -1);
        // The submenu and its item Vector are private, so they are read by reflection.
        Menu shortcuts = (Menu) field(page.menu, "submenu");
        java.util.Vector items = (java.util.Vector) field(shortcuts, "items");
        // The command each submenu item must carry, in display order.
        int[] commands = { 20, 10, 22, 19, 144, 21, 51, 2, 52, 68, 1 };
        assertEquals(commands.length, items.size());
        for (int i = 0; i < commands.length; i++) {
            assertEquals(commands[i], ((MenuItem) items.elementAt(i)).command);
        }
        // Drops the open menu so the next test does not start with it.
        page.menu = null;
    }

    @Test
    public void languageChangeAsksThenSwitchesEveryLabelAndIsStored() throws Exception {
        BrowserPage page = Emulator.home();
        String english = Strings.get("qtj_browser_bookmark");
        // Choice 1 first raises a REQUEST_FONT dialog; command 98 confirms it, and the language
        // becomes 11 and is stored under 65540.
        switchLanguage(page, 1);
        assertEquals(BrowserController.REQUEST_FONT, page.dialog.getKind());
        page.handleCommand(98, -1);
        assertEquals(11, Strings.language);
        assertEquals(11, Preferences.settings().getInt(65540));
        // The soft-key labels show the new language only after the menu items are rebuilt.
        page.buildMenuItems();
        assertFalse(english.equals(page.rightSoftKey.label));
        // Choice 0 switches back, and the labels return to the English text captured earlier.
        switchLanguage(page, 0);
        page.handleCommand(98, -1);
        assertEquals(english, Strings.get("qtj_browser_bookmark"));
    }

    /**
     * getDeclaredField finds only fields declared on the runtime class itself, not inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Command 161 opens the language form; choice is the index to pick in its first ChoiceGroup.
     */
    private static void switchLanguage(BrowserPage page, int choice) throws Exception {
        page.handleCommand(161, -1);
        shownChoices().setSelectedIndex(choice, true);
        Emulator.command(Strings.get("qtj_game_ok"));
    }
}
