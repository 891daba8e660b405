package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the service's tagged binary format.
 *
 * <pre>
 * field := tag:u8 type:u8 value            (all numbers big-endian)
 * type 0 int8, 1 int16, 2 int32, 3 int64   value is the number itself
 * type 4 string                            length:int32, then that many UTF-8 bytes
 * type 5 bytes                             length:int32, then the raw bytes
 * type 6 list                              count:int32, then count fields with tag 0
 * type 7 map                               count:int32, then count pairs: key field tag 0,
 *                                          value field tag 1
 * </pre>
 *
 * A record is its fields in ascending tag order. A reader skips fields whose tag it does not ask
 * for; a field that is absent reads as its default (0, null string, empty bytes, empty list or
 * map) unless it is required, which throws IOException. Numbers may be written in any of the four
 * widths. The element type of a list or map comes from the sample element the caller seeds it
 * with: String, Integer, Long, byte[], Vector or Hashtable.
 */
public final class DataReader {
    public static final int INT8 = 0;
    public static final int INT16 = 1;
    public static final int INT32 = 2;
    public static final int INT64 = 3;
    public static final int STRING = 4;
    public static final int BYTES = 5;
    public static final int LIST = 6;
    public static final int MAP = 7;

    private final byte[] data;
    private int pos;

    public DataReader(byte[] data, int offset) {
        // Null data reads as empty: every optional field is absent and a required one throws.
        this.data = data == null ? new byte[0] : data;
        this.pos = offset;
    }

    public final long readNumber(int tag, boolean required) throws IOException {
        int type = find(tag, required);
        return type < 0 ? 0L : numberValue(type);
    }

    public final String readString(int tag, boolean required) throws IOException {
        int type = find(tag, required);
        if (type < 0) {
            return null;
        }
        return MarkupParser.decode(blockValue(type, tag), "UTF-8");
    }

    /**
     * Reads a byte array field; kind 0 (byte array) is the only kind the records carry.
     */
    public final Object readObject(byte kind, int tag, boolean required) throws IOException {
        int type = find(tag, required);
        // An absent field gives an empty array, not null. The kind is not looked at.
        return type < 0 ? new byte[0] : blockValue(type, tag);
    }

    public final Vector readVector(Vector sample, int tag, boolean required) throws IOException {
        int type = find(tag, required);
        Vector result = new Vector();
        if (type < 0) {
            return result;
        }
        if (type != LIST) {
            throw new IOException("field " + tag + " is not a list");
        }
        // Without a sample, the elements are read as strings.
        Object element = sample != null && sample.size() > 0 ? sample.elementAt(0) : "";
        int count = count();
        for (int i = 0; i < count; i++) {
            // Every element is a required tag-0 field, so a list shorter than its count throws.
            result.addElement(readValue(element, 0));
        }
        return result;
    }

    public final Hashtable readHashtable(Hashtable sample, int tag, boolean required)
            throws IOException {
        int type = find(tag, required);
        Hashtable result = new Hashtable();
        if (type < 0) {
            return result;
        }
        if (type != MAP) {
            throw new IOException("field " + tag + " is not a map");
        }
        Object keySample = "";
        Object valueSample = "";
        if (sample != null && sample.size() > 0) {
            keySample = sample.keys().nextElement();
            valueSample = sample.get(keySample);
        }
        int count = count();
        for (int i = 0; i < count; i++) {
            Object key = readValue(keySample, 0);
            // Each pair's key is its tag-0 field and its value its tag-1 field.
            Object value = readValue(valueSample, 1);
            result.put(key, value);
        }
        return result;
    }

    private Object readValue(Object sample, int tag) throws IOException {
        if (sample instanceof String) {
            return readString(tag, true);
        } else if (sample instanceof Integer) {
            // A wider number is cut to its low 32 bits.
            return new Integer((int) readNumber(tag, true));
        } else if (sample instanceof Long) {
            return new Long(readNumber(tag, true));
        } else if (sample instanceof byte[]) {
            return readObject((byte) 0, tag, true);
        } else if (sample instanceof Vector) {
            return readVector((Vector) sample, tag, true);
        } else if (sample instanceof Hashtable) {
            return readHashtable((Hashtable) sample, tag, true);
        }
        throw new IOException("no reader for " + sample);
    }

    /**
     * Moves to the field with the given tag and returns its type, or -1 when it is absent.
     */
    private int find(int tag, boolean required) throws IOException {
        // The position only moves forward. Fields must be asked for in ascending tag order, and a
        // tag asked for after a higher one reads as absent.
        while (pos + 2 <= data.length) {
            int fieldTag = data[pos] & 0xFF;
            // A higher tag means the wanted one is absent. That field is left unread so a later
            // request can still find it.
            if (fieldTag > tag) {
                break;
            }
            int type = data[pos + 1] & 0xFF;
            pos += 2;
            if (fieldTag == tag) {
                return type;
            }
            skip(type);
        }
        if (required) {
            throw new IOException("missing field " + tag);
        }
        return -1;
    }

    private void skip(int type) throws IOException {
        switch (type) {
            case INT8:
            case INT16:
            case INT32:
            case INT64:
                numberValue(type);
                break;
            case STRING:
            case BYTES: {
                int length = count();
                need(length);
                pos += length;
                break;
            }
            case LIST:
            case MAP: {
                // A map has two fields per entry. Nested lists and maps are skipped recursively.
                int fields = count() * (type == MAP ? 2 : 1);
                for (int i = 0; i < fields; i++) {
                    need(2);
                    int inner = data[pos + 1] & 0xFF;
                    pos += 2;
                    skip(inner);
                }
                break;
            }
            default:
                throw new IOException("unknown type " + type);
        }
    }

    private long numberValue(int type) throws IOException {
        int size;
        switch (type) {
            case INT8: size = 1; break;
            case INT16: size = 2; break;
            case INT32: size = 4; break;
            case INT64: size = 8; break;
            default: throw new IOException("not a number: type " + type);
        }
        need(size);
        // The first byte is sign-extended and the rest masked, so every width reads as signed:
        // int16 bytes FF FE give -2, and int8 80 gives -128.
        long value = data[pos++];
        for (int i = 1; i < size; i++) {
            value = (value << 8) | (data[pos++] & 0xFF);
        }
        return value;
    }

    private byte[] blockValue(int type, int tag) throws IOException {
        if (type != STRING && type != BYTES) {
            throw new IOException("field " + tag + " is not text or bytes");
        }
        int length = count();
        need(length);
        byte[] block = new byte[length];
        System.arraycopy(data, pos, block, 0, length);
        pos += length;
        return block;
    }

    private int count() throws IOException {
        need(4);
        int n = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        // A count with the top bit set, such as 80 00 00 00, reads as negative and is rejected.
        if (n < 0) {
            throw new IOException("negative length");
        }
        return n;
    }

    private void need(int n) throws IOException {
        // Checked before every read, so a short record throws IOException rather than running past
        // the array.
        if (pos + n > data.length) {
            throw new IOException("record truncated");
        }
    }

    /**
     * Writes one value as a field with the given tag in this format; values are Integer, Long,
     * String, byte[], Vector or Hashtable of those.
     */
    public static byte[] encode(int tag, Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            write(out, tag, value);
            out.flush();
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutputStream out, int tag, Object value) throws IOException {
        out.writeByte(tag);
        if (value instanceof Integer) {
            // Integers are always written as int32 and Longs as int64. Readers accept any width.
            out.writeByte(INT32);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(INT64);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof String || value instanceof byte[]) {
            // Strings are written as UTF-8, the encoding readString decodes.
            byte[] block = value instanceof String ? ((String) value).getBytes("UTF-8")
                    : (byte[]) value;
            out.writeByte(value instanceof String ? STRING : BYTES);
            out.writeInt(block.length);
            out.write(block);
        } else if (value instanceof Vector) {
            Vector list = (Vector) value;
            out.writeByte(LIST);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                // List elements carry tag 0, as readVector expects.
                write(out, 0, list.elementAt(i));
            }
        } else if (value instanceof Hashtable) {
            Hashtable map = (Hashtable) value;
            out.writeByte(MAP);
            out.writeInt(map.size());
            // Entries follow Hashtable order, with the key as tag 0 and the value as tag 1, as
            // readHashtable expects.
            for (Enumeration keys = map.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                write(out, 0, key);
                write(out, 1, map.get(key));
            }
        } else {
            throw new IOException("cannot write " + value);
        }
    }
}
