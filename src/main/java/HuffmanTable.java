public final class HuffmanTable
{
    public short[] bitLengthCounts;
    public short[] symbolTable;
    public short[] codeValues;
    public short[] codeLengths;
    public boolean initialized;

    /**
     * Only passc.length and passval.length entries are copied and the rest stay zero. Inputs
     * longer than 17 or 256 entries throw ArrayIndexOutOfBoundsException.
     */
    public HuffmanTable(short[] passc, short[] passval)
    {
        this.bitLengthCounts = new short[17];
        this.symbolTable = new short[256];
        this.codeValues = new short[256];
        this.codeLengths = new short[256];
        
        int i = passc.length;
        int loop = passval.length;

        for (int j = 0; j < i; j++)
        {
            this.bitLengthCounts[j] = passc[j];
        }

        for (int j = 0; j < loop; j++)
        {
            this.symbolTable[j] = passval[j];
        }
        // The table starts with initialized set to false.
        initialized = false;
    }
}
