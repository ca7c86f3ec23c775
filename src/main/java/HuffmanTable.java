public final class HuffmanTable
{
    public short[] bitLengthCounts;
    public short[] symbolTable;
    public short[] codeValues;
    public short[] codeLengths;
    public boolean initialized;

    /**
     * Only bits.length and vals.length entries are copied and the rest stay zero. Inputs
     * longer than 17 or 256 entries throw ArrayIndexOutOfBoundsException.
     */
    public HuffmanTable(short[] bits, short[] vals)
    {
        this.bitLengthCounts = new short[17];
        this.symbolTable = new short[256];
        this.codeValues = new short[256];
        this.codeLengths = new short[256];
        
        for (int j = 0; j < bits.length; j++)
        {
            this.bitLengthCounts[j] = bits[j];
        }

        for (int j = 0; j < vals.length; j++)
        {
            this.symbolTable[j] = vals[j];
        }
        // The table starts with initialized set to false.
        initialized = false;
    }
}
