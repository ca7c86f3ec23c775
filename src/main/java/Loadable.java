/**
 * Source of raw bytes and a level's byte-array pair.
 */
public interface Loadable
{
  public byte[] getData();
  
  public ByteArrayPair getLevel();
}
