/*
 * Shows network traffic totals in a Form. show reads Renderer's sent and received byte counters,
 * appends sent, received and their sum in kilobytes, and hands the Form to the Screen, which is
 * told to keep the previous screen. The back command returns to that screen through the same
 * Screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The traffic statistics: bytes sent and received over the network since the browser started.
 */
public final class AboutPage implements CommandListener {

    private final Screen screen;
    private final Command backCommand;

    private AboutPage(Screen screen) {
        this.screen = screen;
        backCommand = new Command(Strings.get("qtj_game_back"), Command.BACK, 1);
    }

    public static void show(Screen screen) {
        AboutPage page = new AboutPage(screen);
        // Both counters are read once, so the figures stay fixed while the form is open.
        long sent = Renderer.bytesSent;
        long received = Renderer.bytesReceived;
        Form form = new Form(Strings.get("qtj_mi_flux_stat"));
        form.append(Strings.get("qtj_flux_sent") + ": " + kilobytes(sent) + "\n");
        form.append(Strings.get("qtj_flux_received") + ": " + kilobytes(received) + "\n");
        form.append(Strings.get("qtj_flux_total") + ": " + kilobytes(sent + received) + "\n");
        form.addCommand(page.backCommand);
        form.setCommandListener(page);
        screen.show(form, true);
    }

    /** Bytes as kilobytes with one decimal, e.g. 1536 gives "1.5 KB". */
    private static String kilobytes(long bytes) {
        // Integer division truncates rather than rounds: 1000 bytes gives 10000 / 1024 = 9 tenths,
        // shown as "0.9 KB".
        long tenths = bytes * 10L / 1024L;
        return (tenths / 10L) + "." + (tenths % 10L) + " KB";
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only the back command is added, so any other command is ignored.
        if (command == backCommand) {
            screen.goBack();
        }
    }
}
