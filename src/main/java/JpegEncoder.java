/*
 * Encodes an Image into JPEG bytes held in memory. encode stores the stream, image and quality,
 * then encodeImage sets up frameInfo and per-component band buffers, writes the header and Huffman
 * tables, and feeds the picture in bands of maxVSampling*8 rows: each band is read, edge-padded,
 * downsampled per component and passed to the block coder. release drops the buffers and the image
 * afterwards, and any Exception makes encode return null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class JpegEncoder {
    public Image source;
    public OutputStream output;
    /**
     * Only a default; encode always overwrites it.
     */
    public int quality = 75;

    public AppContext context;
    public LevelData frameInfo;
    /**
     * Row width after padding to whole sampled blocks.
     */
    public int rowStride;
    /**
     * Image rows per band.
     */
    public int rowsPerPass;
    /**
     * Real image rows in the current band; fewer than rowsPerPass only in the last band.
     */
    public int passRows;
    /**
     * Top image row of the current band.
     */
    public int rowPos;
    public int componentIndex;
    /**
     * Indexed by component, band row, then column.
     */
    public short[][][] samples;
    public short[][][] downsampled = null;

    public JpegEncoder() {
        context = new AppContext();
    }

    /**
     * colorSpace is forced to -1, so the branch always runs and sets three-component colour
     * (colorSpace = 2, inputComponents = 3).
     */
    private static void initFrame(LevelData frame) {
        frame.colorSpace = -1;
        if (frame.colorSpace == -1) {
            frame.inputComponents = 3;
            frame.colorSpace = 2;
        }
        // Dimensions are read from the image for each frame.
        frame.width = frame.image.getWidth();
        frame.height = frame.image.getHeight();
    }

    public final byte[] encode(Image image, int quality) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            setSource(
                    byteArrayOutputStream,
                    image,
                    quality
            );

            encodeImage();

            release();

            // The stream keeps its bytes after release, which clears only encoder fields.
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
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
        if (frameInfo.colorSpace == 1) {
            JpegHeaderWriter.setGray(frameInfo);
        }
        JpegHeaderWriter.computeSampling(frameInfo);
        if (frameInfo.scanDefined) {
            JpegHeaderWriter.computeMcuBlocks(frameInfo);
        } else {
            JpegHeaderWriter.setDefaultScan(frameInfo);
        }
        // Rounds the width up to a whole number of sampled blocks (maxHSampling * 8), so the padding
        // columns have room in each row.
        rowStride = EncodingUtil.roundUp(frameInfo.width, frameInfo.maxHSampling * 8);
        // Bands are this many rows tall, so a 100-row image with maxVSampling 2 is read in bands
        // of 16.
        rowsPerPass = frameInfo.maxVSampling * 8;
        // Each buffer holds one band per component: componentCount components × one pass of
        // lines × padded width.
        samples = new short[frameInfo.componentCount][rowsPerPass][rowStride];
        downsampled = new short[frameInfo.componentCount][rowsPerPass][rowStride];
        context.input.init(frameInfo);
        context.store.start(frameInfo);
    }

    private boolean encodeImage() throws Exception {
        prepare();
        JpegWriter.writeHeader(frameInfo);
        JpegWriter.writeHuffmanTables(frameInfo);
        rowPos = 0;
        while (rowPos < frameInfo.height) {
            // For height 100 and 16-row bands, the bands start at 0, 16 and so on up to 96, and
            // the last one has 4 real rows.
            passRows = Math.min(rowsPerPass, frameInfo.height - rowPos);
            if (frameInfo.componentCount == 1) {
                context.input.readGray(frameInfo, passRows, samples);
            } else if (frameInfo.componentCount == 3) {
                context.input.readRgb(frameInfo, passRows, samples);
            }
            // Fills columns past width and rows past passRows so that every block in the band is
            // complete.
            JpegBlockEncoder.padEdges(frameInfo, frameInfo.width, passRows, rowStride, rowsPerPass, samples);
            componentIndex = 0;
            while (componentIndex < frameInfo.componentCount) {
                // Each component is downsampled over its own sampledWidth and blockRows*8 lines,
                // from its own band buffer.
                JpegBlockEncoder.downsample(frameInfo, componentIndex, frameInfo.components[componentIndex].sampledWidth, frameInfo.components[componentIndex].blockRows * 8, samples[componentIndex], downsampled[componentIndex]);
                componentIndex++;
            }
            // The block coder receives all components of one band together.
            context.blockCoder.encodeBand(frameInfo, downsampled, 1);
            rowPos += rowsPerPass;
        }
        // Both trailers are written only after the last band.
        context.store.finish(frameInfo);
        JpegWriter.finish(frameInfo);
        return false;
    }

    private void release() throws Exception {
        samples = null;
        downsampled = null;
        frameInfo.image = null;
        frameInfo = null;
    }
}
