/**
 * Reads the image band by band into sample rows: Y, Cb, Cr (T.81 / JFIF conversion, 16-bit fixed
 * point) or Y alone.
 */
public final class Input {
    /**
     * Holds one band of ARGB pixels, packed row after row at info.width per row.
     */
    private int[] pixels;
    /**
     * The next source row; bands are read top to bottom, and init restarts at row 0.
     */
    private int nextRow;

    public Input(AppContext context) {
    }

    public void init(LevelData info) {
        // Sized for the tallest band. Example: width 176 with maxVSampling 2 gives 176 * 16 = 2816
        // ints; callers must not request more rows than that.
        pixels = new int[info.width * info.maxVSampling * 8];
        nextRow = 0;
    }

    private void read(LevelData info, int rows) {
        info.image.getRGB(pixels, 0, info.width, 0, nextRow, info.width, rows);
        nextRow += rows;
    }

    public void readRgb(LevelData info, int rows, short[][][] out) {
        read(info, rows);
        int p = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < info.width; x++) {
                int rgb = pixels[p++];
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                // The weights are 0.299, 0.587 and 0.114 times 65536, and +32767 rounds before >>
                // 16. White (255, 255, 255) gives Y = 255.
                out[0][y][x] = (short) ((19595 * r + 38470 * g + 7471 * b + 32767) >> 16);
                // The weights of each chroma row sum to 0, and adding 128 << 16 centres the
                // result. Grey input gives 128; white gives Cb = (8388608 + 32767) >> 16 = 128.
                out[1][y][x] = (short) ((-11059 * r - 21709 * g + 32768 * b + (128 << 16) + 32767) >> 16);
                out[2][y][x] = (short) ((32768 * r - 27439 * g - 5329 * b + (128 << 16) + 32767) >> 16);
            }
        }
    }

    public void readGray(LevelData info, int rows, short[][][] out) {
        read(info, rows);
        int p = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < info.width; x++) {
                int rgb = pixels[p++];
                int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                out[0][y][x] = (short) ((19595 * r + 38470 * g + 7471 * b + 32767) >> 16);
            }
        }
    }
}
