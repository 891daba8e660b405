/*
 * Stand-in for the Wireless Messaging API (JSR-120): only the member SmsTask calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
