/*
 * Encodes a synthetic picture with JpegEncoder from a MIDP image and checks the result with the
 * JDK's ImageIO decoder. The checks are an SOI marker first, a baseline frame marker, the same
 * size, and a mean channel error under 4, both overall and on the last 8 rows and columns. A
 * further test compares file sizes at two qualities.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class JpegEncoderTest {
    @BeforeClass
    public static void device() throws Exception {
        // The MIDP device must be set up before Image.createRGBImage can be used.
        MidpTestSupport.initDevice();
    }

    /** Smooth colour gradient with a band of hard-edged stripes (all AC sizes, long runs). */
    private static int[] picture(int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                argb[y * w + x] = y > h / 3 && y < h / 2 && (x / 3) % 2 == 0 ? 0xFFFFFFFF
                        : 0xFF000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | (x + y) * 255 / (w + h);
        return argb;
    }

    private static byte[] encode(int[] argb, int w, int h, int quality) {
        return new JpegEncoder().encode(Image.createRGBImage(argb, w, h, false), quality);
    }

    /** The first frame marker after SOI, walking the segments (0xC0 = baseline). */
    private static int frameMarker(byte[] jpeg) {
        int pos = 2;
        // Segments are skipped until an SOF marker appears. 0xC4 shares the high nibble of the SOF
        // markers and is passed over. Each step adds 2 for the marker to the big-endian length,
        // which counts its own two bytes.
        while ((jpeg[pos + 1] & 0xF0) != 0xC0 || jpeg[pos + 1] == (byte) 0xC4)
            pos += 2 + ((jpeg[pos + 2] & 0xFF) << 8 | jpeg[pos + 3] & 0xFF);
        return jpeg[pos + 1] & 0xFF;
    }

    /** Mean absolute difference of the three channels over x >= x0 or y >= y0, the stripes left out. */
    private static double[] meanDiff(int[] argb, int w, int h, BufferedImage decoded, int x0, int y0) {
        double[] sum = new double[3];
        int n = 0;
        for (int y = 0; y < h; y++) {
            // The stripes and 8 rows either side are skipped, leaving out the error around hard
            // edges.
            if (y > h / 3 - 8 && y < h / 2 + 8) continue;
            // Rows before y0 start at x0, and later rows cover every column. For 333x257 with
            // x0=325 and y0=249, rows 0 to 248 give columns 325 to 332, and rows 249 to 256 are
            // whole.
            for (int x = y >= y0 ? 0 : x0; x < w; x++, n++) {
                int a = argb[y * w + x], b = decoded.getRGB(x, y);
                // The shifts 0, 8 and 16 take blue, green and red.
                for (int c = 0; c < 3; c++) sum[c] += Math.abs((a >> 8 * c & 0xFF) - (b >> 8 * c & 0xFF));
            }
        }
        for (int c = 0; c < 3; c++) sum[c] /= n;
        return sum;
    }

    private static void checkRoundTrip(int w, int h) throws Exception {
        int[] argb = picture(w, h);
        byte[] jpeg = encode(argb, w, h, 65);
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals(0xC0, frameMarker(jpeg));
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(w, decoded.getWidth());
        assertEquals(h, decoded.getHeight());
        // The whole picture, then the last 8 columns and rows (the padded blocks of an odd size).
        double[] diff = meanDiff(argb, w, h, decoded, 0, 0);
        double[] edge = meanDiff(argb, w, h, decoded, w - 8, h - 8);
        for (int c = 0; c < 3; c++) assertTrue("channel " + c + " differs by " + diff[c] + ", " + edge[c], diff[c] < 4 && edge[c] < 4);
    }

    @Test
    public void encodesBaselineJpegThatDecodesCloseToSource() throws Exception {
        checkRoundTrip(320, 240);
    }

    @Test
    public void encodesOddSizeWithPartialBlocks() throws Exception {
        // Neither side is a multiple of 8 (333 = 41*8+5, 257 = 32*8+1), so the last blocks in each
        // direction are partly padding.
        checkRoundTrip(333, 257);
    }

    @Test
    public void higherQualityGivesLargerFile() {
        int[] argb = picture(320, 240);
        // The same picture at qualities 90 and 50 must give a larger file at 90.
        assertTrue(encode(argb, 320, 240, 90).length > encode(argb, 320, 240, 50).length);
    }
}
