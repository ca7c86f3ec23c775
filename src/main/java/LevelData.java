import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Frame state of one encoding; the constructor builds quantization and Huffman tables for the given
 * quality.
 */
public final class LevelData 
{

  public Image image;

  public int width, height;

  public short inputComponents;
  public short precision = 8;

  public ComponentInfo[] components;
  public ComponentInfo[] scanComponents = new ComponentInfo[4];
  public int mcusPerRow;
  public short maxHSampling;
  public short maxVSampling;
  public short colorSpace;
  public short componentCount;

  public short scanComponentCount;

  public short mcuBlockCount;

  public short[] mcuBlockComponents = new short[10];
  public int[] lastDc = new int[4];

  public short[][] quantTables;

  public HuffmanTable[] dcTables;
  public HuffmanTable[] acTables;

  public boolean scanDefined;
  public DataOutputStream output;

  public LevelData(int quality)
  {
    PaletteConstants palette = new PaletteConstants(quality);

    // Four slots of 64 entries; only slots 0 and 1 are filled and 2 and 3 stay null.
    quantTables = new short [4][64];

    // only the first two tables are filled
    palette.luminanceQuant(quantTables[0]);
    palette.chromaQuant(quantTables[1]);
    quantTables[2] = null;
    quantTables[3] = null;

    // dcTables holds the DC tables and acTables the AC tables (as JpegWriter reads them), luma in
    // slot 0 and chroma in slot 1.
    dcTables = new HuffmanTable[4];
    dcTables[0] = new HuffmanTable(PaletteConstants.DC_LUMA_BITS, PaletteConstants.DC_LUMA_VALS);
    dcTables[1] = new HuffmanTable(PaletteConstants.DC_CHROMA_BITS, PaletteConstants.DC_CHROMA_VALS);
    dcTables[2] = null;
    dcTables[3] = null;

    acTables = new HuffmanTable[4];
    acTables[0] = new HuffmanTable(PaletteConstants.AC_LUMA_BITS, PaletteConstants.AC_LUMA_VALS);
    acTables[1] = new HuffmanTable(PaletteConstants.AC_CHROMA_BITS, PaletteConstants.AC_CHROMA_VALS);
    acTables[2] = null;
    acTables[3] = null;

  }
}
