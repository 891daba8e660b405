/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no package serves for MicroEmulator.
 * It holds only what the browser's SmsTask uses. A phone supplies the real API.
 */
package javax.wireless.messaging;

public interface Message {
}
