/*
 * Holds a type byte and text; the constructor ignores its session.
 */
package unnamed;

public final class Record {
    public byte type;
    public String text;

    public Record(Session session) {
    }
}
