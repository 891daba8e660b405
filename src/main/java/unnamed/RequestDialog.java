/*
 * Shows the address box and hands its result to the controller. OK rejects an empty address with
 * an alert and otherwise opens it in a new tab; Paste fills the box from the clipboard, and Back
 * leaves without opening anything.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The address input: a text box whose OK opens the typed address in a new tab.
 */
public final class RequestDialog implements CommandListener {

    private final BrowserController controller;
    private TextBox input;
    private Command okCommand;
    private Command backCommand;
    private Command pasteCommand;

    /** The box always starts with "http://"; mode, kind and initial are not used. */
    public RequestDialog(BrowserController controller, int mode, byte kind, Object initial) {
        this.controller = controller;
    }

    public final void show() {
        // Holds up to 1024 characters, with the platform's URL input constraint.
        input = new TextBox(Strings.get("qtj_browser_input_url"), "http://", 1024, TextField.URL);
        okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 1);
        backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 2);
        input.addCommand(okCommand);
        input.addCommand(backCommand);
        // The Paste command is added only when the clipboard has content at the moment show()
        // runs.
        if (Clipboard.getInstance().hasContent()) {
            pasteCommand = new Command(Strings.get("qtj_mi_paste"), Command.SCREEN, 3);
            input.addCommand(pasteCommand);
        }
        input.setCommandListener(this);
        controller.midletHost.show(input, true);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String url = input.getString().trim();
            if (url.length() == 0 || url.equals("http://")) {
                controller.midletHost.showAlert(new Alert(Strings.get("qtj_mi_error"),
                        Strings.get("qtj_browser_null_input"), null, AlertType.INFO));
                return;
            }
            // The box is popped off the screen history first, so the new tab is not shown over it.
            controller.midletHost.goBack();
            controller.openUrlInTab(url, false);
        } else if (command == pasteCommand) {
            Clipboard.getInstance().pasteInto(input, controller);
        } else if (command == backCommand) {
            controller.midletHost.goBack();
        }
    }
}
