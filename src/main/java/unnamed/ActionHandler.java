package unnamed;

/**
 * Receives the command of a menu item or soft key.
 */
public interface ActionHandler {

    /**
     * @param command the item's command id
     * @param index   the item's parameter, or -1 for an item that carries none
     */
    void handleCommand(int command, int index);
}
