import java.io.IOException;

/**
 * An OBEX operation (PUT) started with its headers: write sends the body in packets that fit the
 * peer's buffer size, close sends the final packet and checks the peer accepted the object.
 */
public final class Request
{
    private Transport transport;
    private SparseObjectMap headers;
    private int opcode;

    public Request(Transport transport, SparseObjectMap headers, int opcode)
    {
        this.transport = transport;
        this.headers = headers;
        this.opcode = opcode;
    }

    public final void write(byte[] data) throws IOException
    {
        int pos = 0;
        while (pos < data.length)
        {
            // packet header 3, connection id 5, body header 3, and the headers not sent yet
            int size = Math.min(data.length - pos, transport.getBufferSize() - 11 - PacketConnection.encode(headers).length);
            // The first packet also carries the headers set before write. With a buffer of 255 and
            // 20 header bytes, size is 255 - 11 - 20 = 224. Later packets carry no such headers
            // and get 244.
            byte[] body = new byte[size];
            System.arraycopy(data, pos, body, 0, size);
            headers.setEntry(0x48, body);
            // 0x48 is a Body header. The peer must answer 0x90 (Continue) to each one.
            exchange(opcode, 0x90);
            pos += size;
        }
    }

    public final void close() throws IOException
    {
        headers.setEntry(0x49, new byte[0]);
        // The final bit marks the last packet, an empty End-of-Body. The peer must answer 0xA0
        // (Success). Empty data sends only this packet.
        exchange(opcode | 0x80, 0xA0);
    }

    private void exchange(int type, int expected) throws IOException
    {
        transport.sendPacket(type, PacketConnection.encode(headers));
        // Each header goes out once; the next packet starts from an empty map.
        headers = new SparseObjectMap();
        int response = transport.readPacket()[0] & 0xFF;
        if (response != expected)
            throw new IOException("OBEX response " + Integer.toHexString(response));
    }
}
