import java.io.IOException;

/**
 * The packet exchange a Request runs over: PacketConnection.
 */
public interface Transport
{
    public void sendPacket(int type, byte[] content) throws IOException;

    /**
     * Request reads the response code from byte 0 of the returned array.
     */
    public byte[] readPacket() throws IOException;

    /**
     * The largest packet the peer accepts. Request sizes each body chunk from it.
     */
    public int getBufferSize();
}
