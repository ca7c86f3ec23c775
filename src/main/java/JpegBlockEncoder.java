/**
 * Prepares a band of samples for the 8x8 blocks: fills its padding and reduces it to each
 * component's sampling.
 */
public final class JpegBlockEncoder {
    /**
     * Repeats the last column past width and the last row below passRows in every component, so
     * the padding of partial blocks holds edge samples.
     */
    public static void padEdges(LevelData info, int width, int passRows, int rowStride, int rowsPerPass,
            short[][][] data) {
        for (int c = 0; c < info.componentCount; c++) {
            for (int y = 0; y < passRows; y++) {
                short[] row = data[c][y];
                // Needs width >= 1, because row[width - 1] is the sample repeated.
                for (int x = width; x < rowStride; x++) row[x] = row[width - 1];
            }
            for (int y = passRows; y < rowsPerPass; y++)
                System.arraycopy(data[c][passRows - 1], 0, data[c][y], 0, rowStride);
        }
    }

    /**
     * Averages the band of component c into width x rows samples: each output sample covers
     * maxHSampling / hSamplingFactor by maxVSampling / vSamplingFactor input samples (1 x 1 is a copy).
     */
    public static void downsample(LevelData info, int c, int width, int rows, short[][] in, short[][] out) {
        int h = info.maxHSampling / info.components[c].hSamplingFactor;
        int v = info.maxVSampling / info.components[c].vSamplingFactor;
        int n = h * v;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                // Starting at n / 2 rounds the average: 1, 2, 2, 2 in a 2x2 gives (2 + 7) / 4 = 2.
                int sum = n >> 1;
                for (int i = 0; i < v; i++)
                    for (int j = 0; j < h; j++) sum += in[y * v + i][x * h + j];
                out[y][x] = (short) (sum / n);
            }
        }
    }
}
