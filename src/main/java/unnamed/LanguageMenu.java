/*
 * Lets the user pick the interface language from a form with two exclusive choices, and decides
 * how to apply the pick. show builds the form once and preselects the entry for the current
 * language. commandAction maps the selection to a language code kept in the static languageCode.
 * If the choice is unchanged the code is applied at once through Strings.setLanguage; if it
 * changed, the owner shows a dialog with a sample sentence and a tip instead. show must run before
 * commandAction, since languageChoice is only created there.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class LanguageMenu implements CommandListener {

    private Form languageForm;
 
    private BrowserController owner;
    private Command cancelCommand = new Command(Strings.get("qtj_game_cancel"), Command.BACK, 0);
    private Command okCommand = new Command(Strings.get("qtj_game_ok"), Command.OK, 0);
    private ChoiceGroup languageChoice;

    /**
     * Code of the latest OK selection: 1 for the first entry, 11 for the second, and -1 until OK
     * has been pressed once.
     */
    public static short languageCode = -1;
    /**
     * Index that show preselected, kept so that OK can tell whether the language changed.
     */
    private short savedIndex;
    private Strings settings;
    private String tipText = Strings.get("qtj_ibg_language_setting_tips");


	public LanguageMenu(BrowserController owner) {
        this.owner = owner;
        this.settings = Strings.getInstance();
    }
	
	public final void commandAction(Command c, Displayable d) {
        if (c.equals( this.okCommand)) {
            short choice = ( short ) this.languageChoice.getSelectedIndex();
            
            // Index 0 maps to code 1 and index 1 to code 11, the same pairs show uses in reverse;
            // any other index falls back to 1.
            switch (choice) {
                case 0:
                	LanguageMenu.languageCode = 1;
                    break;
                case 1:
                	LanguageMenu.languageCode = 11;
                    break;
                default:
                	LanguageMenu.languageCode = 1;
            }

            if (choice != this.savedIndex) {
                String sample =  Strings.get("qtj_language_sample");
                String message;
                switch (choice) {
                    case 0:
                        message = sample + "This is English.";
                        break;
                    case 1:
                        message = sample
                                + "Ini adalah bahasa Indonesia.";
                        break;
                    default:
                        message = sample + "This is English.";
                        break;
                 
                }

                String fullMessage = message + "\n" + this.tipText;
                this.owner.showDialog(fullMessage, 2,
                        BrowserController.REQUEST_FONT);
            } else {
            	Strings.setLanguage(LanguageMenu.languageCode);
            }
        }

        // Runs for every command, cancel included, so the host display is refreshed even when
        // nothing was chosen.
        this.owner.midletHost.refresh();
    }

    public final void show() {
        if (this.languageForm == null) {
            this.languageForm = new Form( Strings
                    .get("qtj_ibg_language_select_language"));
            this.languageChoice = new ChoiceGroup( null, ChoiceGroup.EXCLUSIVE,
                    new String[] { "English", "Bahasa Indonesia" },
                    null);
            this.languageForm.append(this.languageChoice);
            this.languageForm.addCommand(this.okCommand);
            this.languageForm.addCommand(this.cancelCommand);
            this.languageForm.setCommandListener(this);
        }

        switch (Strings.language) {
            case 1:
                this.savedIndex = 0;
                break;
            case 11:
                this.savedIndex = 1;
                break;
            default:
                this.savedIndex = 0;
                break;
            
        }

        this.languageChoice.setSelectedIndex(this.savedIndex, true);
        this.owner.midletHost.showForm( this.languageForm, true);
    }

}
