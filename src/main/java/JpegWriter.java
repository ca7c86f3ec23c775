import java.io.IOException;

public final class JpegWriter {
    /**
     * Any IOException from the stream is dropped, so a failed write leaves a truncated file with
     * no error reported to the caller.
     */
    private static void writeByte(LevelData info, int value) {
        try {
            info.output.writeByte(value);
        } catch (IOException e) {
        }
    }

    /**
     * The marker byte is sign-extended on its way to writeByte, which writes only the low 8 bits,
     * so 0xD8 still comes out as 0xD8.
     */
    private static void writeMarker(LevelData info, byte marker) {
        // JPEG marker starts with 0xFF
        writeByte(info, 0xFF);

        // Next byte specifies marker type
        writeByte(info, marker);
    }

    /**
     * Writes a 16-bit value, high byte first.
     *
     * @param info encoder state holding the output stream
     * @param value value to write
     */
    private static void writeShort(LevelData info, int value) {
        // Write higher byte first, then lower (Big-endian...)
        writeByte(info, (value >> 8) & 0xFF);
        writeByte(info, value & 0xFF);
    }

    /**
     * Emits one DQT segment with 8-bit precision, so every entry of quantTables[tableIndex] must fit
     * in 0..255. The table index goes into the low nibble and the high nibble stays 0.
     */
    private static void writeQuantTable(LevelData info, int tableIndex) {
        // Define quantization table (DQT) marker
        writeMarker(info, (byte) 0xDB);

        // Write segment length (same for all quantization tables)
        writeShort(info, 2 + (1 + 64 * 1));

        // Specify quantization table number and precision (0 = 8 bits per value)
        writeByte(info, tableIndex);

        // Entries are written in stored order, so quantTables must already hold them in the order the
        // decoder expects.
        for (int i = 0; i < 64; i++)
            writeByte(info, info.quantTables[tableIndex][i]);
    }

    /**
     * Writes a Huffman table. If the table has been written earlier, it is not written out again.
     *
     * @param info encoder state holding the tables and the output stream
     * @param tableNo Huffman table number
     * @param AC true for an AC table, false for a DC table
     */
    private static void writeHuffmanTable(LevelData info, int tableNo, boolean AC)
    {
        // Each table is looked up by index with no range check, so tableNo must be a valid index
        // into dcTables or acTables.
        HuffmanTable tbl;
        if (AC) {
            tbl = info.acTables[tableNo];
            // The class bit sits in the high nibble of the table byte, so AC table 1 is written as
            // 0x11 and DC table 1 as 0x01.
            tableNo += 16; // AC tables are written with 16 added to the number
        } else {
            tbl = info.dcTables[tableNo];
        }

        // Test that a table is defined
        if (tbl == null)
            EncodingUtil.fail("Huffman table " + tableNo + " was not defined");

        // If the table has already been written to the file, then don't write it again
        if (tbl.initialized) return;

        // Signal Huffman table definition (DHT) marker
        writeMarker(info, (byte) 0xC4);

        // Count the total numbers of symbols for the table
        int huff_total = 0;
        // Index 0 of bitLengthCounts is skipped; counts for code lengths 1 to 16 live at indices 1
        // to 16.
        for (int i = 1; i <= 16; i++) huff_total += tbl.bitLengthCounts[i];
        // Length covers itself (2), the table byte (1), the 16 counts and the symbols. For
        // example, 12 symbols give 2 + 1 + 16 + 12 = 31.
        int marker_size = 2 + 1 + 16 + huff_total;

        writeShort(info, marker_size);

        // Huffman table number and category
        writeByte(info, tableNo);

        // Write the number of Huffman codes of each code length (1-16 bits)
        for (int i = 1; i <= 16; i++) writeByte(info, tbl.bitLengthCounts[i]);

        // Write the corresponding symbol for each Huffman code
        for (int i = 0; i < huff_total; i++) writeByte(info, tbl.symbolTable[i]);

        // Set only after the whole segment is written, so a table shared by several components is
        // emitted once per file.
        tbl.initialized = true;
    }

    /**
     * Writes a Start of Frame (SOFn) marker with its header block. Data is written
     * as big endian (that is, high-byte first).
     *
     * @param info encoder state holding the image description and the output stream
     * @param sofType SOF marker byte
     */
    private static void writeFrameHeader(LevelData info, byte sofType)
    {
        // Write start of frame marker
        writeMarker(info, sofType);

        // Write block header length
        final int headerLength = 2 + (1 + 2 + 2 + 1) + 3 * info.componentCount;
        // Each component adds 3 bytes, so 3 components give 8 + 9 = 17.
        writeShort(info, headerLength);

        // Specify bit precision
        writeByte(info, info.precision);

        // Write image height
        writeShort(info, info.height);

        // Write image width
        writeShort(info, info.width);

        // Write the number of image components
        writeByte(info, info.componentCount);

        // Write information for each image component (total of 3 bytes per component)
        for (int i = 0; i < info.componentCount; i++) {
            // Write component identifier
            writeByte(info, info.components[i].id);
            // Sampling factors for current component
            writeByte(info, (info.components[i].hSamplingFactor << 4) + info.components[i].vSamplingFactor);

            // Write the quantization table number (Tq) used for current component
            writeByte(info, info.components[i].quantTableIndex);
        }
    }

    /**
     * Writes the SOS header for one scan covering scanComponentCount components, the entries being
     * taken from scanComponents rather than components.
     */
    private static void writeScanHeader(LevelData info) {
        writeMarker(info, (byte) 0xDA);

        // Write scan header block length
        final int marker_size = 2 + (1 + 2 * info.scanComponentCount + 3);
        // With 3 components the length is 2 + 1 + 6 + 3 = 12.
        writeShort(info, marker_size);

        // Write number of components in this scan
        writeByte(info, info.scanComponentCount);

        // For each component in this scan, write its DC and AC Huffman table numbers
        for (int i = 0; i < info.scanComponentCount; i++) {
            writeByte(info, info.scanComponents[i].id);
            // DC table number goes in the high nibble and AC in the low, so both must be 0..15.
            writeByte(info, (info.scanComponents[i].dcTableIndex << 4) + info.scanComponents[i].acTableIndex);
        }

        // Spectral selection start/end and successive approximation
        writeByte(info, 0);

        // Coefficients 0 to 63 form the full spectral range. The next byte, 0, sets no successive
        // approximation, which together give a baseline sequential scan.
        writeByte(info, 63);

        writeByte(info, 0);
    }

    /**
     * Writes the JPEG header: start of image, the used quantization tables and the baseline frame header.
     *
     * @param info encoder state holding the image description and the output stream
     */
    public static void writeHeader(LevelData info) {
        // Four slots, one per possible quantization table number, so every quantTableIndex must be
        // 0..3 or the marking step throws.
        short[] dqt_tabl_used = new short[4];

        // Write start of image header
        writeMarker(info, (byte) 0xD8);

        // Mark the quantization tables being used (up to four)
        for (int i = 0; i < 4; i++) dqt_tabl_used[i] = 0;
        for (int i = 0; i < info.componentCount; i++) dqt_tabl_used[info.components[i].quantTableIndex] = 1;
        // Tables are written before the frame header and in ascending index order, each only once
        // even when components share it.
        for (int i = 0; i < 4; i++) if (dqt_tabl_used[i] != 0)
            writeQuantTable(info, i);

        // 0xC0 is the baseline DCT frame marker, matching the 8-bit tables written above.
        writeFrameHeader(info, (byte) 0xC0);
    }

    /**
     * Writes all Huffman tables used by the scan, followed by the scan header.
     *
     * @param info encoder state holding the tables and the output stream
     */
    public static void writeHuffmanTables(LevelData info) {
        // All DHT segments must precede the SOS header, and tables already written are skipped
        // inside writeHuffmanTable.
        for (int i = 0; i < info.scanComponentCount; i++) {
            writeHuffmanTable(info, info.scanComponents[i].dcTableIndex, false);
            writeHuffmanTable(info, info.scanComponents[i].acTableIndex, true);
        }

        writeScanHeader(info);
    }

    /**
     * Writes the JPEG end marker after the compressed image data and flushes the output.
     *
     * @param info encoder state holding the output stream
     */
    public static void finish(LevelData info) {
        // Signal JPEG tail marker (End of image)
        writeMarker(info, (byte) 0xD9);

        // Flush errors are ignored just as write errors are.
        try {
            info.output.flush();
        } catch (IOException e) {
        }
    }
}
