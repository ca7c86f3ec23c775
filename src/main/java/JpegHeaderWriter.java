/**
 * Sets up the frame description the header writer and the block coder read: the components, their
 * sampling and the single scan.
 */
public final class JpegHeaderWriter {
    private static ComponentInfo component(int id, int sampling, int table) {
        ComponentInfo c = new ComponentInfo();
        c.id = id;
        c.hSamplingFactor = c.vSamplingFactor = sampling;
        c.quantTableIndex = c.tableIndex = c.dcTableIndex = c.acTableIndex = table;
        return c;
    }

    /**
     * YCbCr 4:2:0: Y sampled 2x2 with the luminance tables (0), Cb and Cr 1x1 with the chrominance
     * tables (1).
     */
    public static void setDefaults(LevelData info) {
        info.rows = 3;
        info.sprites = new ComponentInfo[] { component(1, 2, 0), component(2, 1, 1), component(3, 1, 1) };
    }

    /** Luminance only, one sample per pixel. */
    public static void setGray(LevelData info) {
        info.rows = 1;
        info.sprites[0].hSamplingFactor = info.sprites[0].vSamplingFactor = 1;
    }

    /**
     * offsetX/offsetY are the largest sampling factors, so one MCU covers offsetX * 8 by offsetY * 8
     * pixels and time MCUs cover a row of them; each component then has sampling factor * 8 columns
     * per MCU.
     */
    public static void computeSampling(LevelData info) {
        info.offsetX = info.offsetY = 1;
        for (int i = 0; i < info.rows; i++) {
            ComponentInfo c = info.sprites[i];
            if (c.hSamplingFactor > info.offsetX) info.offsetX = (short) c.hSamplingFactor;
            if (c.vSamplingFactor > info.offsetY) info.offsetY = (short) c.vSamplingFactor;
        }
        info.time = EncodingUtil.roundUp(info.width, info.offsetX * 8) / (info.offsetX * 8);
        for (int i = 0; i < info.rows; i++) {
            ComponentInfo c = info.sprites[i];
            c.sampledWidth = info.time * c.hSamplingFactor * 8;
            c.blockCols = c.hSamplingFactor;
            c.blockRows = c.vSamplingFactor;
        }
    }

    /**
     * Lists, for the frameCount components of the scan in actors, which component each block of an
     * MCU belongs to (tileIndices, lastIndex blocks in all).
     */
    public static void applyLoadedTables(LevelData info) {
        info.lastIndex = 0;
        for (int i = 0; i < info.frameCount; i++)
            for (int n = info.actors[i].blockRows * info.actors[i].blockCols; n > 0; n--)
                info.tileIndices[info.lastIndex++] = (short) i;
    }

    /** One interleaved scan of all components. */
    public static void applyDefaultTables(LevelData info) {
        info.frameCount = info.rows;
        for (int i = 0; i < info.rows; i++) info.actors[i] = info.sprites[i];
        applyLoadedTables(info);
    }
}
