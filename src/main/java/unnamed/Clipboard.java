package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's own clipboard: text copied from pages, links and input fields.
 */
public final class Clipboard implements CommandListener {

    private static final Clipboard instance = new Clipboard();

    private String content;
    private BrowserController controller;
    private TextBox viewer;
    private Command backCommand;
    private Command openCommand;

    private Clipboard() {
    }

    public static Clipboard getInstance() {
        return instance;
    }

    public boolean hasContent() {
        return content != null && content.length() > 0;
    }

    public String getContent() {
        return content;
    }

    public void copy(String text) {
        content = text;
    }

    /**
     * Inserts the text at the caret of a TextField or TextBox, as far as its size allows. With no
     * target it goes into the page's focused text field, or else is shown in a box of its own,
     * from which it can be opened as an address.
     */
    public void pasteInto(Object target, BrowserController controller) {
        if (!hasContent()) {
            return;
        }
        if (target instanceof TextField) {
            TextField field = (TextField) target;
            // The room left is the maximum size minus the current length. Max 100 with 90 used and
            // 25 chars copied inserts the first 10. A full field gets nothing.
            String text = fit(field.getMaxSize() - field.size());
            if (text.length() > 0) {
                field.insert(text, field.getCaretPosition());
            }
        } else if (target instanceof TextBox) {
            TextBox box = (TextBox) target;
            String text = fit(box.getMaxSize() - box.size());
            if (text.length() > 0) {
                box.insert(text, box.getCaretPosition());
            }
        } else if (target == null && controller != null) {
            BrowserTab tab = controller.tabManager.currentPage();
            HitInfo hit = tab.content.getHitResult();
            // a focused text or password field (hit kinds 4 and 5, as for Paste) takes the text
            if (hit != null && (hit.kind == 4 || hit.kind == 5)) {
                tab.handleCommand(33, -1);
                return;
            }
            // The controller is kept for commandAction, which needs it once the box is closed.
            this.controller = controller;
            viewer = new TextBox(Strings.get("qtj_clipboard"), content,
                    Math.max(content.length(), 256), TextField.ANY);
            backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
            openCommand = new Command(Strings.get("qtj_mi_open"), Command.OK, 1);
            viewer.addCommand(backCommand);
            viewer.addCommand(openCommand);
            viewer.setCommandListener(this);
            controller.midletHost.show(viewer, true);
        }
    }

    private String fit(int room) {
        if (room <= 0) {
            return "";
        }
        return content.length() > room ? content.substring(0, room) : content;
    }

    public void commandAction(Command command, Displayable displayable) {
        BrowserController owner = controller;
        if (owner == null || viewer == null) {
            return;
        }
        String text = viewer.getString();
        // Both fields are cleared before leaving, so a second command on the same box does
        // nothing.
        controller = null;
        viewer = null;
        owner.midletHost.goBack();
        // The edited text is opened, trimmed. Blank text opens nothing.
        if (command == openCommand && text != null && text.trim().length() > 0) {
            owner.openUrlInTab(text.trim(), false);
        }
        owner.midletHost.refresh();
    }
}
