/**
 * Source of raw bytes and a login: the user id and password byte arrays.
 */
public interface Loadable
{
  public byte[] getData();
  
  public ByteArrayPair getLogin();
}
