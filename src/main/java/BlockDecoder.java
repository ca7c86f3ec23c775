/**
 * Turns 8x8 blocks of sample data into quantized frequency coefficients and passes them, one
 * column step at a time, to context.store.encodeBlocks. encodeBand walks the blocks of every scan
 * component, and quantizeBlock shifts each block by 128, runs Fdct.forwardDct8x8, and divides by
 * the component's quantization table in zigzag order. The shared block array is scratch for one
 * block, and the mcuBlocks rows are refilled at every column step. Their contents therefore hold
 * only until the next step begins.
 */
public final class BlockDecoder {
	/**
	 * zigzag[k] is the raster index (row*8+col) of the k-th coefficient in scan order; for example
	 * zigzag[2] is 8, which is row 1, column 0.
	 */
	public static final short[] zigzag = { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24,
			32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13,
			6, 7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23,
			30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47,
			55, 62, 63 };

	public int[] block;

	public int[][] mcuBlocks;

	public AppContext context;

	public BlockDecoder(AppContext parent) {
		block = new int[64];
		mcuBlocks = new int[10][64];
		this.context = parent;
	}

	/**
	 * Copies the 8x8 area at (blockRow, blockCol), transforms it in place in block, and writes
	 * resultQuant in zigzag order, indexing srcQuant by the same zigzag position.
	 */
	private void quantizeBlock(short[][] data, int blockRow, int blockCol,
			int[] resultQuant, short[] srcQuant) {
		int[] pixels = block;
		int size = 8;
		int dataIndex, z = 0;
		while (--size >= 0) {
			dataIndex = blockCol;
			short curRow[] = data[blockRow++];
			// A sample of 128 becomes 0 and a sample of 0 becomes -128.
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex++] - 128;
			pixels[z++] = curRow[dataIndex] - 128;
		}
		Fdct.forwardDct8x8(pixels);
		size = 64;
		int index, value;
		while (--size >= 0) {
			index = zigzag[size];
			value = pixels[index];
			// Rounds the magnitude to the nearest step, with halves going away from zero: 37 with
			// a step of 10 gives (37+5)/10 = 4, and -37 gives -4.
			if (value < 0) {
				index = -value;
				index += srcQuant[size] >> 1;
				index /= srcQuant[size];
				resultQuant[size] = -index;
			} else {
				value += srcQuant[size] >> 1;
				value /= srcQuant[size];
				resultQuant[size] = value;
			}
		}
	}

	/**
	 * Each of the mcuRows passes covers one band of block rows. Per column step it packs every
	 * component's blocks into mcuBlocks in order and hands the set to the store; mcuBlocks has
	 * 10 slots, so a step may hold at most 10 blocks.
	 */
	public final void encodeBand(LevelData info, short[][][] data, int mcuRows) {
		int mcuRow = 0;
		int mcuCol;
		short compIndex, row, col;
		int blockIndex;
		int[][] blocks = mcuBlocks;
		int[] resultQuant;
		short[] srcQuant;
		ComponentInfo blockInfo;
		short[][] component;
		while (mcuRow < mcuRows) {
			for (mcuCol = 0; mcuCol < info.mcusPerRow; mcuCol++) {
				blockIndex = 0;
				for (compIndex = 0; compIndex < info.scanComponentCount; compIndex++) {
					component = data[compIndex];
					blockInfo = info.scanComponents[compIndex];
					srcQuant = info.quantTables[blockInfo.tableIndex];
					for (row = 0; row < blockInfo.blockRows; row++) {
						for (col = 0; col < blockInfo.blockCols; col++) {
							resultQuant = blocks[blockIndex];
							// Pixel origin of the block; with blockRows 2, mcuRow 1 and row 1 the
							// top row is (1*2+1)*8 = 24.
							quantizeBlock(
									component,
									(mcuRow * blockInfo.blockRows + row) * 8,
									(mcuCol * blockInfo.blockCols + col) * 8,
									resultQuant, srcQuant);
							blockIndex++;
						}
					}
				}
				context.store.encodeBlocks(info, blocks);
			}
			mcuRow++;
		}
	}
}
