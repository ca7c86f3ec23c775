import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Per-level state; the constructor builds quantization and Huffman tables for the given
 * difficulty.
 */
public final class LevelData 
{

  public Image image;

  public int width, height;

  public short startX;
  public short tileSize = 8;

  public ComponentInfo[] sprites;
  public ComponentInfo[] actors = new ComponentInfo[4];
  public int time;
  public short offsetX;
  public short offsetY;
  public short columns;
  public short rows;

  public short frameCount;

  public short lastIndex;

  public short[] tileIndices = new short[10];
  public int[] counters = new int[4];

  public short[][] tileMap;

  public HuffmanTable[] paletteA;
  public HuffmanTable[] paletteB;

  public boolean loaded;
  public DataOutputStream output;

  public LevelData(int difficulty)
  {
    PaletteConstants palette = new PaletteConstants(difficulty);

    // Four slots of 64 entries; only slots 0 and 1 are filled and 2 and 3 stay null.
    tileMap = new short [4][64];

    // only the first two tables are filled
    palette.luminanceQuant(tileMap[0]);
    palette.chromaQuant(tileMap[1]);
    tileMap[2] = null;
    tileMap[3] = null;

    // paletteA holds the DC tables and paletteB the AC tables (as JpegWriter reads them), luma in
    // slot 0 and chroma in slot 1.
    paletteA = new HuffmanTable[4];
    paletteA[0] = new HuffmanTable(PaletteConstants.DC_LUMA_BITS, PaletteConstants.DC_LUMA_VALS);
    paletteA[1] = new HuffmanTable(PaletteConstants.DC_CHROMA_BITS, PaletteConstants.DC_CHROMA_VALS);
    paletteA[2] = null;
    paletteA[3] = null;

    paletteB = new HuffmanTable[4];
    paletteB[0] = new HuffmanTable(PaletteConstants.AC_LUMA_BITS, PaletteConstants.AC_LUMA_VALS);
    paletteB[1] = new HuffmanTable(PaletteConstants.AC_CHROMA_BITS, PaletteConstants.AC_CHROMA_VALS);
    paletteB[2] = null;
    paletteB[3] = null;

  }
}
