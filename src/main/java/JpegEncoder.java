import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * Encodes an Image to baseline JPEG bytes in bands of rows. An instance holds per-call buffers,
 * which release clears.
 */
public final class JpegEncoder {
    public Image source;
    public OutputStream output;
    public int quality = 75;

    public AppContext tables;
    public LevelData frameInfo;
    public int rowStride;
    public int rowsPerPass;
    public int passRows;
    public int rowPos;
    public int componentIndex;
    public short[][][] coefficients;
    public short[][][] workBuffer = (short[][][]) null;

    public JpegEncoder() {
        tables = new AppContext();
    }

    /**
     * Columns is forced to -1, so the branch always runs and sets three-component colour (columns
     * = 2, startX = 3).
     */
    private static void initFrame(LevelData frame) {
        frame.columns = -1;
        if (frame.columns == -1) {
            frame.startX = 3;
            frame.columns = 2;
        }
        frame.width = frame.image.getWidth();
        frame.height = frame.image.getHeight();
    }

    /**
     * Returns null on any Exception. An Error such as OutOfMemoryError is not caught here and
     * reaches the caller.
     */
    public final byte[] encode(Image image, int quality) {
        Object result = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            setSource(
                    byteArrayOutputStream,
                    image,
                    quality
            );

            encodeBlocks();

            release();

            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Exception exception = e;
            e.printStackTrace();
            return null;
        }
    }

    private void setSource(OutputStream os, Image src, int q) {
        output = os;
        source = src;
        quality = q;
    }

    private void prepare() throws Exception {
        frameInfo = new LevelData(quality);
        frameInfo.output = new DataOutputStream(output);
        frameInfo.image = source;
        initFrame(frameInfo);
        JpegHeaderWriter.setDefaults(frameInfo);
        // Never true after initFrame as written, so the gray tables are never applied.
        if (frameInfo.columns == 1) {
            JpegHeaderWriter.setGray(frameInfo);
        }
        JpegHeaderWriter.computeSampling(frameInfo);
        if (frameInfo.loaded) {
            JpegHeaderWriter.applyLoadedTables(frameInfo);
        } else {
            JpegHeaderWriter.applyDefaultTables(frameInfo);
        }
        // Rounds the width up to a whole number of sampled blocks (offsetX * 8), so the padding
        // columns have room in each row.
        rowStride = EncodingUtil.roundUp(frameInfo.width, frameInfo.offsetX * 8);
        rowsPerPass = frameInfo.offsetY * 8;
        // Each buffer holds one band per component: rows components × one pass of lines × padded
        // width.
        coefficients = new short[frameInfo.rows][rowsPerPass][rowStride];
        workBuffer = new short[frameInfo.rows][rowsPerPass][rowStride];
        tables.inputController.init(frameInfo);
        tables.store.start(frameInfo);
    }

    private boolean encodeBlocks() throws Exception {
        prepare();
        JpegWriter.writeHeader(frameInfo);
        JpegWriter.writeHuffmanTables(frameInfo);
        rowPos = 0;
        while (rowPos < frameInfo.height) {
            // The last band may be shorter; for example a height of 270 with 16-line passes leaves
            // 270 - 256 = 14 rows.
            passRows = Math.min(rowsPerPass, frameInfo.height - rowPos);
            // Only 1 or 3 components are read. Any other count leaves the band unread while the
            // loop still runs.
            if (frameInfo.rows == 1) {
                tables.inputController.readGray(frameInfo, passRows, coefficients);
            } else if (frameInfo.rows == 3) {
                tables.inputController.readRgb(frameInfo, passRows, coefficients);
            }
            // Fills the space past the image width and below the short last band, so every 8x8
            // block is complete.
            JpegBlockEncoder.padEdges(frameInfo, frameInfo.width, passRows, rowStride, rowsPerPass, coefficients);
            componentIndex = 0;
            while (componentIndex < frameInfo.rows) {
                JpegBlockEncoder.downsample(frameInfo, componentIndex, frameInfo.sprites[componentIndex].sampledWidth, frameInfo.sprites[componentIndex].blockRows * 8, coefficients[componentIndex], workBuffer[componentIndex]);
                componentIndex++;
            }
            tables.navigator.decodeImage(frameInfo, workBuffer, 1);
            rowPos += rowsPerPass;
        }
        tables.store.finish(frameInfo);
        JpegWriter.finish(frameInfo);
        return false;
    }

    private void release() throws Exception {
        coefficients = (short[][][]) null;
        workBuffer = (short[][][]) null;
        frameInfo.image = null;
        frameInfo = null;
    }
}
