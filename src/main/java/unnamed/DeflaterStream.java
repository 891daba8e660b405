/*
 * Buffers every byte written and compresses nothing until close. Close emits the zlib header, the
 * whole input as one final fixed-Huffman deflate block, and the big-endian Adler-32 of the input.
 * writeFixed finds LZ77 matches through a three-byte hash table and a per-position chain table.
 * writeMatch and writeSymbol turn literals and matches into fixed codes, which writeBits packs low
 * bit first through the shared bitBuffer and bitCount. The level only sets how many chain entries
 * each position tries.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects what is written and, on close, writes it to the target stream as a zlib stream
 * (RFC 1950/1951) of one fixed-Huffman block with LZ77 matches; higher levels search longer
 * match chains.
 */
public final class DeflaterStream extends OutputStream {
    /**
     * Largest back distance deflate allows; also the size of the chain table, which is indexed by
     * position modulo WINDOW.
     */
    private static final int WINDOW = 32768;
    private static final int HASH_BITS = 12;
    /**
     * Lengths of codes 257..285; a length of 20 falls under base 19 (index 12), giving symbol 269
     * with 2 extra bits holding 1.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23,
            27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Code c above 3 carries c/2-1 extra bits, so distance 100 is code 13 (base 97) with 5 extra
     * bits holding 3.
     */
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97,
            129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289,
            16385, 24577 };

    private final OutputStream out;
    private final int level;
    private byte[] buffer = new byte[1024];
    private int count;
    private boolean closed;
    /**
     * Pending bits, lowest first; after each writeBits fewer than 8 remain.
     */
    private int bitBuffer;
    private int bitCount;

    public DeflaterStream(OutputStream out, int level) {
        this.out = out;
        this.level = level;
    }

    public final void write(int b) throws IOException {
        reserve(1);
        buffer[count++] = (byte) b;
    }

    public final void write(byte[] b, int off, int len) throws IOException {
        reserve(len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    public final void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        // 0x78 selects deflate with a 32 KB window, and 0x7801 is a multiple of 31 as the header
        // check requires.
        out.write(0x78);
        out.write(0x01);
        writeFixed();
        int adler = adler32();
        out.write(adler >>> 24);
        out.write(adler >>> 16);
        out.write(adler >>> 8);
        out.write(adler);
        out.flush();
        out.close();
        buffer = null;
    }

    private void reserve(int n) {
        if (count + n > buffer.length) {
            // Grows to double or to exactly what is needed, whichever is larger: 1024 bytes
            // holding 1000, asked for 2000 more, becomes 3000.
            byte[] grown = new byte[Math.max(buffer.length * 2, count + n)];
            System.arraycopy(buffer, 0, grown, 0, count);
            buffer = grown;
        }
    }

    private void writeFixed() throws IOException {
        // Header fields go out as plain bits, not reversed: BFINAL=1, then BTYPE=01 for fixed
        // codes.
        writeBits(1, 1);
        writeBits(1, 2);
        int[] head = new int[1 << HASH_BITS];
        for (int i = 0; i < head.length; i++) {
            head[i] = -1;
        }
        int[] prev = new int[WINDOW];
        // Level 0 searches no chain and emits only literals; each level adds 8 candidates.
        int maxChain = level * 8;
        int i = 0;
        while (i < count) {
            int bestLength = 0;
            int bestDistance = 0;
            // The hash reads three bytes, so the last two positions are never hashed or matched.
            if (i + 2 < count) {
                int h = hash(i);
                int candidate = head[h];
                int max = Math.min(258, count - i);
                // Walks the chain newest first until the -1 end marker, a candidate beyond the
                // window, or maxChain tries.
                for (int chain = maxChain; candidate >= 0 && i - candidate <= WINDOW
                        && chain > 0; chain--) {
                    int length = 0;
                    // A match may overlap the bytes it copies, which deflate allows; max caps it
                    // at 258 and the input's end.
                    while (length < max && buffer[candidate + length] == buffer[i + length]) {
                        length++;
                    }
                    if (length > bestLength) {
                        bestLength = length;
                        bestDistance = i - candidate;
                        if (length == max) {
                            break;
                        }
                    }
                    candidate = prev[candidate & (WINDOW - 1)];
                }
                // Inserted after its own search so a position never matches itself.
                prev[i & (WINDOW - 1)] = head[h];
                head[h] = i;
            }
            if (bestLength >= 3) {
                writeMatch(bestLength, bestDistance);
                // Positions covered by the match are hashed too, so later data can refer back into
                // them.
                for (int k = i + 1; k < i + bestLength && k + 2 < count; k++) {
                    int h = hash(k);
                    prev[k & (WINDOW - 1)] = head[h];
                    head[h] = k;
                }
                i += bestLength;
            } else {
                writeSymbol(buffer[i] & 0xFF);
                i++;
            }
        }
        // End-of-block symbol; any partial last byte is padded with zero bits.
        writeSymbol(256);
        if (bitCount > 0) {
            out.write(bitBuffer);
            bitBuffer = 0;
            bitCount = 0;
        }
    }

    private int hash(int i) {
        int h = ((buffer[i] & 0xFF) << 16) | ((buffer[i + 1] & 0xFF) << 8) | (buffer[i + 2] & 0xFF);
        return ((h * 0x9E3779B1) >>> (32 - HASH_BITS));
    }

    private void writeMatch(int length, int distance) throws IOException {
        // Scans down to the largest base not above the length, and later the distance.
        int code = LENGTH_BASE.length - 1;
        while (LENGTH_BASE[code] > length) {
            code--;
        }
        writeSymbol(257 + code);
        writeBits(length - LENGTH_BASE[code], LENGTH_EXTRA[code]);
        code = DIST_BASE.length - 1;
        while (DIST_BASE[code] > distance) {
            code--;
        }
        // Distance codes are fixed 5-bit codes, reversed like the others.
        writeCode(code, 5);
        writeBits(distance - DIST_BASE[code], code < 4 ? 0 : code / 2 - 1);
    }

    private void writeSymbol(int symbol) throws IOException {
        // Fixed table: 0..143 take 8 bits from 0x30, 144..255 9 bits from 0x190, 256..279 7 bits
        // from 0, the rest 8 bits from 0xC0; 'A' (65) becomes 0x71.
        if (symbol < 144) {
            writeCode(0x30 + symbol, 8);
        } else if (symbol < 256) {
            writeCode(0x190 + symbol - 144, 9);
        } else if (symbol < 280) {
            writeCode(symbol - 256, 7);
        } else {
            writeCode(0xC0 + symbol - 280, 8);
        }
    }

    /** Huffman codes are sent most significant bit first. */
    private void writeCode(int code, int length) throws IOException {
        // Reverses because writeBits emits the low bit first.
        int reversed = 0;
        for (int k = 0; k < length; k++) {
            reversed = (reversed << 1) | (code & 1);
            code >>= 1;
        }
        writeBits(reversed, length);
    }

    private void writeBits(int value, int length) throws IOException {
        bitBuffer |= value << bitCount;
        bitCount += length;
        while (bitCount >= 8) {
            out.write(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private int adler32() {
        // a sums the bytes from 1, b sums the running a values, both modulo 65521.
        int a = 1;
        int b = 0;
        for (int i = 0; i < count; i++) {
            a = (a + (buffer[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }
}
