import java.io.IOException;

public final class JpegWriter {
    /**
     * Any IOException from the stream is dropped, so a failed write leaves a truncated file with
     * no error reported to the caller.
     */
    private static void writeByte(LevelData levelData, int value) {
        try {
            levelData.output.writeByte(value);
        } catch (IOException e) {
        }
    }

    /**
     * The marker byte is sign-extended on its way to writeByte, which writes only the low 8 bits,
     * so 0xD8 still comes out as 0xD8.
     */
    private static void writeMarker(LevelData levelData, byte marker) {
        // JPEG marker starts with 0xFF
        writeByte(levelData, 0xFF);

        // Next byte specifies marker type
        writeByte(levelData, marker);
    }

    /**
     * Writes a 16-bit value, high byte first.
     *
     * @param levelData encoder state holding the output stream
     * @param value value to write
     */
    private static void writeShort(LevelData levelData, int value) {
        // Write higher byte first, then lower (Big-endian...)
        writeByte(levelData, (value >> 8) & 0xFF);
        writeByte(levelData, value & 0xFF);
    }

    /**
     * Emits one DQT segment with 8-bit precision, so every entry of tileMap[tableIndex] must fit
     * in 0..255. The table index goes into the low nibble and the high nibble stays 0.
     */
    private static void writeQuantTable(LevelData levelData, int tableIndex) {
        // Define quantization table (DQT) marker
        writeMarker(levelData, (byte) 0xDB);

        // Write segment length (same for all quantization tables)
        writeShort(levelData, 2 + (1 + 64 * 1));

        // Specify quantization table number and precision (0 = 8 bits per value)
        writeByte(levelData, tableIndex);

        // Entries are written in stored order, so tileMap must already hold them in the order the
        // decoder expects.
        for (int i = 0; i < 64; i++)
            writeByte(levelData, levelData.tileMap[tableIndex][i]);
    }

    /**
     * Writes a Huffman table. If the table has been written earlier, it is not written out again.
     *
     * @param levelData encoder state holding the tables and the output stream
     * @param tableNo Huffman table number
     * @param AC true for an AC table, false for a DC table
     */
    private static void writeHuffmanTable(LevelData levelData, int tableNo, boolean AC)
    {
        // Each table is looked up by index with no range check, so tableNo must be a valid index
        // into paletteA or paletteB.
        HuffmanTable tbl;
        if (AC) {
            tbl = levelData.paletteB[tableNo];
            // The class bit sits in the high nibble of the table byte, so AC table 1 is written as
            // 0x11 and DC table 1 as 0x01.
            tableNo += 16; // AC tables are written with 16 added to the number
        } else {
            tbl = levelData.paletteA[tableNo];
        }

        // Test that a table is defined
        if (tbl == null)
            EncodingUtil.fail("Huffman table " + tableNo + " was not defined");

        // If the table has already been written to the file, then don't write it again
        if (tbl.initialized) return;

        // Signal Huffman table definition (DHT) marker
        writeMarker(levelData, (byte) 0xC4);

        // Count the total numbers of symbols for the table
        int huff_total = 0;
        // Index 0 of bitLengthCounts is skipped; counts for code lengths 1 to 16 live at indices 1
        // to 16.
        for (int i = 1; i <= 16; i++) huff_total += tbl.bitLengthCounts[i];
        // Length covers itself (2), the table byte (1), the 16 counts and the symbols. For
        // example, 12 symbols give 2 + 1 + 16 + 12 = 31.
        int marker_size = 2 + 1 + 16 + huff_total;

        writeShort(levelData, marker_size);

        // Huffman table number and category
        writeByte(levelData, tableNo);

        // Write the number of Huffman codes of each code length (1-16 bits)
        for (int i = 1; i <= 16; i++) writeByte(levelData, tbl.bitLengthCounts[i]);

        // Write the corresponding symbol for each Huffman code
        for (int i = 0; i < huff_total; i++) writeByte(levelData, tbl.symbolTable[i]);

        // Set only after the whole segment is written, so a table shared by several components is
        // emitted once per file.
        tbl.initialized = true;
    }

    /**
     * Writes a Start of Frame (SOFn) marker with its header block. Data is written
     * as big endian (that is, high-byte first).
     *
     * @param levelData encoder state holding the image description and the output stream
     * @param sofType SOF marker byte
     */
    private static void writeFrameHeader(LevelData levelData, byte sofType)
    {
        // Write start of frame marker
        writeMarker(levelData, sofType);

        // Write block header length
        final int headerLength = 2 + (1 + 2 + 2 + 1) + 3 * levelData.rows;
        // Each component adds 3 bytes, so 3 components give 8 + 9 = 17.
        writeShort(levelData, headerLength);

        // Specify bit precision
        writeByte(levelData, levelData.tileSize);

        // Write image height
        writeShort(levelData, levelData.height);

        // Write image width
        writeShort(levelData, levelData.width);

        // Write the number of image components
        writeByte(levelData, levelData.rows);

        // Write information for each image component (total of 3 bytes per component)
        for (int i = 0; i < levelData.rows; i++) {
            // Write component identifier
            writeByte(levelData, levelData.sprites[i].id);
            // Sampling factors for current component
            writeByte(levelData, (levelData.sprites[i].hSamplingFactor << 4) + levelData.sprites[i].vSamplingFactor);

            // Write the quantization table number (Tq) used for current component
            writeByte(levelData, levelData.sprites[i].quantTableIndex);
        }
    }

    /**
     * Writes the SOS header for one scan covering frameCount components, the entries being taken
     * from actors rather than sprites.
     */
    private static void writeScanHeader(LevelData levelData) {
        writeMarker(levelData, (byte) 0xDA);

        // Write scan header block length
        final int marker_size = 2 + (1 + 2 * levelData.frameCount + 3);
        // With 3 components the length is 2 + 1 + 6 + 3 = 12.
        writeShort(levelData, marker_size);

        // Write number of components in this scan
        writeByte(levelData, levelData.frameCount);

        // For each component in this scan, write its DC and AC Huffman table numbers
        for (int i = 0; i < levelData.frameCount; i++) {
            writeByte(levelData, levelData.actors[i].id);
            // DC table number goes in the high nibble and AC in the low, so both must be 0..15.
            writeByte(levelData, (levelData.actors[i].dcTableIndex << 4) + levelData.actors[i].acTableIndex);
        }

        // Spectral selection start/end and successive approximation
        writeByte(levelData, 0);

        // Coefficients 0 to 63 form the full spectral range. The next byte, 0, sets no successive
        // approximation, which together give a baseline sequential scan.
        writeByte(levelData, 63);

        writeByte(levelData, 0);
    }

    /**
     * Writes the JPEG header: start of image, the used quantization tables and the baseline frame header.
     *
     * @param levelData encoder state holding the image description and the output stream
     */
    public static void writeHeader(LevelData levelData) {
        // Four slots, one per possible quantization table number, so every quantTableIndex must be
        // 0..3 or the marking step throws.
        short[] dqt_tabl_used = new short[4];

        // Write start of image header
        writeMarker(levelData, (byte) 0xD8);

        // Mark the quantization tables being used (up to four)
        for (int i = 0; i < 4; i++) dqt_tabl_used[i] = 0;
        for (int i = 0; i < levelData.rows; i++) dqt_tabl_used[levelData.sprites[i].quantTableIndex] = 1;
        // Tables are written before the frame header and in ascending index order, each only once
        // even when components share it.
        for (int i = 0; i < 4; i++) if (dqt_tabl_used[i] != 0)
            writeQuantTable(levelData, i);

        // 0xC0 is the baseline DCT frame marker, matching the 8-bit tables written above.
        writeFrameHeader(levelData, (byte) 0xC0);
    }

    /**
     * Writes all Huffman tables used by the scan, followed by the scan header.
     *
     * @param levelData encoder state holding the tables and the output stream
     */
    public static void writeHuffmanTables(LevelData levelData) {
        // All DHT segments must precede the SOS header, and tables already written are skipped
        // inside writeHuffmanTable.
        for (int i = 0; i < levelData.frameCount; i++) {
            writeHuffmanTable(levelData, levelData.actors[i].dcTableIndex, false);
            writeHuffmanTable(levelData, levelData.actors[i].acTableIndex, true);
        }

        writeScanHeader(levelData);
    }

    /**
     * Writes the JPEG end marker after the compressed image data and flushes the output.
     *
     * @param levelData encoder state holding the output stream
     */
    public static void finish(LevelData levelData) {
        // Signal JPEG tail marker (End of image)
        writeMarker(levelData, (byte) 0xD9);

        // Flush errors are ignored just as write errors are.
        try {
            levelData.output.flush();
        } catch (IOException e) {
        }
    }
}
