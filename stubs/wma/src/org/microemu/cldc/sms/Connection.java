/*
 * Device stand-in for "sms://" connections in MicroEmulator, which has no messaging hardware.
 * MicroEmulator's Connector looks up org.microemu.cldc.<scheme>.Connection, so this class answers
 * Connector.open("sms://<number>"). Nothing is sent: each message is printed and appended to
 * ~/sms-outbox.txt as "<time> to=<number> text=<payload>".
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number = "";

    public javax.microedition.io.Connection open(String url) throws IOException {
        Connection connection = new Connection();
        connection.number = url.substring("sms://".length());
        return connection;
    }

    /**
     * The type is ignored, while JSR-120 rejects unknown types.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        String line = new Date() + " to=" + number + " text=" + ((Text) message).payload;
        System.out.println("[sms stand-in] " + line);
        Writer out = new OutputStreamWriter(
                new FileOutputStream(System.getProperty("user.home") + "/sms-outbox.txt", true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    /**
     * Unlike JSR-120, send still works after close.
     */
    public void close() {
    }

    private static final class Text implements TextMessage {
        String payload;

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
