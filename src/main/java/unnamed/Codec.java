package unnamed;

/**
 * CRC-32 (the polynomial of zip and PNG) over a message's header values and data.
 */
public final class Codec {
    private static int[] table;

    private Codec() {
    }

    /**
     * The four header values are fed as 32-bit big-endian words before the data; null data
     * counts as empty.
     */
    public static int compute(int kind, int seed, int version, int flags, byte[] data) {
        // The register starts at all ones and is inverted at the end, as in standard CRC-32.
        int crc = 0xFFFFFFFF;
        crc = updateWord(crc, kind);
        crc = updateWord(crc, seed);
        crc = updateWord(crc, version);
        crc = updateWord(crc, flags);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                crc = update(crc, data[i]);
            }
        }
        return ~crc;
    }

    private static int updateWord(int crc, int word) {
        // Each word is fed most significant byte first.
        for (int shift = 24; shift >= 0; shift -= 8) {
            crc = update(crc, (byte) (word >>> shift));
        }
        return crc;
    }

    private static int update(int crc, byte b) {
        int[] t = table;
        // The table is built on first use. Two threads may both build it, and they get the same
        // contents.
        if (t == null) {
            t = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
            table = t;
        }
        // The mask drops the sign extension of b.
        return t[(crc ^ b) & 0xFF] ^ (crc >>> 8);
    }
}
