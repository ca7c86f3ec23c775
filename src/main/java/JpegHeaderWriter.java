/**
 * Sets up the frame description the header writer and the block coder read: the components, their
 * sampling and the single scan.
 */
public final class JpegHeaderWriter {
    private static ComponentInfo component(int id, int sampling, int table) {
        ComponentInfo c = new ComponentInfo();
        c.id = id;
        c.hSamplingFactor = c.vSamplingFactor = sampling;
        // One table number serves quantization, DC and AC.
        c.quantTableIndex = c.tableIndex = c.dcTableIndex = c.acTableIndex = table;
        return c;
    }

    /**
     * YCbCr 4:2:0: Y sampled 2x2 with the luminance tables (0), Cb and Cr 1x1 with the chrominance
     * tables (1).
     */
    public static void setDefaults(LevelData info) {
        info.componentCount = 3;
        info.components = new ComponentInfo[] { component(1, 2, 0), component(2, 1, 1), component(3, 1, 1) };
    }

    /** Luminance only, one sample per pixel. */
    public static void setGray(LevelData info) {
        info.componentCount = 1;
        // Reuses components[0] from setDefaults (id 1, tables 0), so setDefaults must run first.
        info.components[0].hSamplingFactor = info.components[0].vSamplingFactor = 1;
    }

    /**
     * maxHSampling/maxVSampling are the largest sampling factors, so one MCU covers maxHSampling * 8
     * by maxVSampling * 8 pixels and mcusPerRow MCUs cover a row of them; each component then has
     * sampling factor * 8 columns per MCU.
     */
    public static void computeSampling(LevelData info) {
        info.maxHSampling = info.maxVSampling = 1;
        for (int i = 0; i < info.componentCount; i++) {
            ComponentInfo c = info.components[i];
            if (c.hSamplingFactor > info.maxHSampling) info.maxHSampling = (short) c.hSamplingFactor;
            if (c.vSamplingFactor > info.maxVSampling) info.maxVSampling = (short) c.vSamplingFactor;
        }
        // For 4:2:0 one MCU is 16 pixels wide; with 7 MCUs Y gets 112 sampled columns and Cb and
        // Cr get 56.
        info.mcusPerRow = EncodingUtil.roundUp(info.width, info.maxHSampling * 8) / (info.maxHSampling * 8);
        for (int i = 0; i < info.componentCount; i++) {
            ComponentInfo c = info.components[i];
            c.sampledWidth = info.mcusPerRow * c.hSamplingFactor * 8;
            c.blockCols = c.hSamplingFactor;
            c.blockRows = c.vSamplingFactor;
        }
    }

    /**
     * Lists, for the scanComponentCount components of the scan in scanComponents, which component
     * each block of an MCU belongs to (mcuBlockComponents, mcuBlockCount blocks in all).
     */
    public static void computeMcuBlocks(LevelData info) {
        info.mcuBlockCount = 0;
        for (int i = 0; i < info.scanComponentCount; i++)
            for (int n = info.scanComponents[i].blockRows * info.scanComponents[i].blockCols; n > 0; n--)
                info.mcuBlockComponents[info.mcuBlockCount++] = (short) i;
    }

    /** One interleaved scan of all components. */
    public static void setDefaultScan(LevelData info) {
        // Run after computeSampling, which sets blockRows and blockCols.
        info.scanComponentCount = info.componentCount;
        for (int i = 0; i < info.componentCount; i++) info.scanComponents[i] = info.components[i];
        computeMcuBlocks(info);
    }
}
