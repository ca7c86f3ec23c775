/**
 * Holds two byte arrays in public fields, with no behaviour of its own.
 */
public final class ByteArrayPair {
    public byte[] first;
    public byte[] second;
}
