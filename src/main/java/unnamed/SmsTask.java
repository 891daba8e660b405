package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message through the Wireless Messaging API and reports the outcome as a toast.
 */
public final class SmsTask implements Runnable {

    private final BrowserController controller;
    private final String number;
    private final String text;

    /** The notifier is the controller itself. */
    public SmsTask(BrowserController controller, String number, String text, BrowserController notifier) {
        this.controller = controller;
        // Trimming here lets run reject a number made only of blanks; a null number throws at
        // construction.
        this.number = number.trim();
        this.text = text;
    }

    public final void run() {
        if (number.length() == 0) {
            DrawUtils.showToast(Strings.get("qtj_number_call_failed"), 2000L);
            return;
        }
        MessageConnection connection = null;
        String result = Strings.get("qtj_sms_sent");
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Throwable t) {
            // Any failure while opening, building or sending, including a failed cast, replaces
            // the sent text with the failure text.
            result = Strings.get("qtj_sms_send_failed");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
        DrawUtils.showToast(result, 2000L);
        controller.midletHost.refresh();
    }
}
