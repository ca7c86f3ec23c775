import java.io.IOException;

/**
 * Huffman entropy coder of T.81 baseline (F.1.2): DC differences per component, AC run/size
 * symbols with ZRL and EOB, 0xFF bytes followed by 0x00, the last byte padded with 1-bits.
 */
public final class Store {
    private int bits;
    private int bitCount;

    /** Builds each table's codes (Annex C): codeValues/codeLengths indexed by symbol. */
    public void start(LevelData info) {
        for (int t = 0; t < 8; t++) {
            HuffmanTable table = t < 4 ? info.dcTables[t] : info.acTables[t - 4];
            if (table == null) continue;
            // Canonical codes: each code of one length is the previous plus one, and each new
            // length doubles the code. One length-2 symbol and two length-3 symbols get 00, 010
            // and 011.
            int code = 0, k = 0;
            for (int length = 1; length <= 16; length++) {
                for (int n = 0; n < table.bitLengthCounts[length]; n++) {
                    int symbol = table.symbolTable[k++];
                    table.codeValues[symbol] = (short) code++;
                    table.codeLengths[symbol] = (short) length;
                }
                code <<= 1;
            }
        }
    }

    /** Codes the mcuBlockCount blocks of one MCU, zig-zag ordered, block i belonging to scan component mcuBlockComponents[i]. */
    public void encodeBlocks(LevelData info, int[][] blocks) {
        for (int i = 0; i < info.mcuBlockCount; i++) {
            int[] block = blocks[i];
            int c = info.mcuBlockComponents[i];
            HuffmanTable dc = info.dcTables[info.scanComponents[c].dcTableIndex];
            HuffmanTable ac = info.acTables[info.scanComponents[c].acTableIndex];
            // DC is coded as the difference from the previous block of the same component.
            int diff = block[0] - info.lastDc[c];
            info.lastDc[c] = block[0];
            int size = magnitude(diff);
            putBits(info, dc.codeValues[size], dc.codeLengths[size]);
            // A negative value is coded as its low size bits of value - 1. With diff -3 and size 2
            // that is 00; +3 gives 11. A size of 0 writes nothing.
            putBits(info, diff < 0 ? diff - 1 : diff, size);
            int run = 0;
            for (int k = 1; k < 64; k++) {
                int value = block[k];
                if (value == 0) {
                    run++;
                    continue;
                }
                // Each full 16 zeros before a nonzero value is one ZRL (0xF0).
                for (; run > 15; run -= 16) putBits(info, ac.codeValues[0xF0], ac.codeLengths[0xF0]);
                size = magnitude(value);
                putBits(info, ac.codeValues[(run << 4) + size], ac.codeLengths[(run << 4) + size]);
                putBits(info, value < 0 ? value - 1 : value, size);
                run = 0;
            }
            // Trailing zeros end in EOB (symbol 0). A block whose position 63 is nonzero needs
            // none.
            if (run > 0) putBits(info, ac.codeValues[0], ac.codeLengths[0]);
        }
    }

    /** Pads the last byte with 1-bits (whatever is left of the seven is dropped). */
    public void finish(LevelData info) {
        putBits(info, 0x7F, 7);
        bitCount = 0;
    }

    /** Bits needed for |value|, the size category of F.1.2.1. */
    private static int magnitude(int value) {
        if (value < 0) value = -value;
        int size = 0;
        for (; value != 0; value >>= 1) size++;
        return size;
    }

    /** Appends the low length bits of value, writing out each whole byte. */
    private void putBits(LevelData info, int value, int length) {
        // Only the low bitCount bits are pending. Higher bits have already been written, so bits
        // shifted out of the int do no harm.
        bits = (bits << length) | (value & ((1 << length) - 1));
        bitCount += length;
        while (bitCount >= 8) {
            bitCount -= 8;
            int b = (bits >> bitCount) & 0xFF;
            try {
                info.output.write(b);
                // A 0xFF data byte is followed by 0x00, so a decoder does not read it as a marker.
                if (b == 0xFF) info.output.write(0);
            } catch (IOException e) {
            }
        }
    }
}
