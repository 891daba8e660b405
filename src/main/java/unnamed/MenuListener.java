package unnamed;

/**
 * Told when the user picks a character in a CharPicker; the picker's getSelectedChar() holds it.
 */
public interface MenuListener {

    /**
     * Takes no argument, so the listener has to keep its own reference to the picker.
     */
    void onCharSelected();
}
