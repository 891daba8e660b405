/*
 * Builds two screens that share one command handler. show() lists the saved form entries with
 * Delete and Back commands, and showHelp() shows the guide text with only Back. Delete removes the
 * highlighted entry from FormStore and from the list together.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * The form-fill settings (the saved form entries, which can be deleted) and the operating guide.
 */
public final class SettingsDialog implements CommandListener {

    private final BrowserController controller;
    private List list;
    private Command deleteCommand;
    private Command backCommand;

    public SettingsDialog(BrowserController controller) {
        this.controller = controller;
    }

    /** Lists the saved form entries by their "<page title>-<field>" names. */
    public final void show() {
        list = new List(Strings.get("qtj_formfill_setting"), List.IMPLICIT);
        // Rows follow FormStore.formEntries order, so a row's index is its entry's index; the name
        // is element 0 of each String[] entry.
        for (int i = 0; i < FormStore.formEntries.size(); i++) {
            list.append(((String[]) FormStore.formEntries.elementAt(i))[0], null);
        }
        deleteCommand = new Command(Strings.get("qtj_mi_del"), Command.SCREEN, 1);
        backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 2);
        list.addCommand(deleteCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        controller.midletHost.show(list, true);
    }

    /** Shows the operating guide as a form of text; Back returns to the previous screen. */
    public static void showHelp() {
        Form form = new Form(Strings.get("qtj_mi_operating_intro"));
        form.append(Strings.get("qtj_help_content"));
        // The controller can be null here: the help form only has backCommand, and that branch
        // uses Screen directly.
        SettingsDialog dialog = new SettingsDialog(null);
        dialog.backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
        form.addCommand(dialog.backCommand);
        form.setCommandListener(dialog);
        Screen.getInstance().show(form, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            Screen.getInstance().goBack();
        } else if (command == deleteCommand) {
            // -1 when the list is empty. Removing from the store and from the list together keeps
            // their indexes aligned for later deletes.
            int index = list.getSelectedIndex();
            if (index >= 0) {
                FormStore.remove(index);
                list.delete(index);
            }
        }
    }
}
