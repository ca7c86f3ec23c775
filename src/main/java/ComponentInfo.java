/**
 * One colour component of the JPEG frame: its sampling, its table numbers and its block geometry
 * within a band.
 */
public final class ComponentInfo {
    public int id;
    public int hSamplingFactor;
    public int vSamplingFactor;
    public int quantTableIndex;
    public int dcTableIndex;
    public int acTableIndex;
    /**
     * JpegHeaderWriter gives this the same number as the quantization, DC and AC tables.
     */
    public int tableIndex;
    /**
     * mcusPerRow * hSamplingFactor * 8 columns.
     */
    public int sampledWidth;
    public int blockRows;
    public int blockCols;
}
