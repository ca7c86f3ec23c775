/*
 * Tests PacketConnection's header encoding and decoding, its handling of a refused PUT, and a peer
 * that closes mid-packet. Then ObexSender.send pushes data to a peer thread over piped streams.
 * StreamConnection and ConnectorDelegate are dynamic proxies, and btspp is registered with
 * ImplFactory during the push so that opening the URL yields the pipes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.io.StreamConnection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class ObexTest
{
    /**
     * openInputStream and openOutputStream return the given streams, and every other method, close
     * included, returns null.
     */
    private static StreamConnection stream(InputStream in, OutputStream out)
    {
        return (StreamConnection) Proxy.newProxyInstance(ObexTest.class.getClassLoader(),
            new Class[] { StreamConnection.class }, (proxy, method, args) ->
                method.getName().equals("openInputStream") ? in : method.getName().equals("openOutputStream") ? out : null);
    }

    /**
     * Lets values above 0x7F be written without casts, so 0xE4 becomes the byte -28.
     */
    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void encodesEachHeaderKindAndPutsTheBodyLast()
    {
        SparseObjectMap map = new SparseObjectMap();
        map.setEntry(0x01, "ab");
        // A name header is the id, a two-byte total length, UTF-16 characters and a two-byte
        // terminator: 1 + 2 + 4 + 2 = 9 for "ab".
        assertArrayEquals(bytes(0x01, 0, 9, 0, 'a', 0, 'b', 0, 0), PacketConnection.encode(map));
        // Names go as UTF-16, one 16-bit unit a character.
        map.setEntry(0x01, "\u00e4\u20ac");
        assertArrayEquals(bytes(0x01, 0, 9, 0, 0xE4, 0x20, 0xAC, 0, 0), PacketConnection.encode(map));
        assertEquals("\u00e4\u20ac", PacketConnection.decode(PacketConnection.encode(map), 0).getEntry(0x01));
        map = new SparseObjectMap();
        // 0xC3 holds a four-byte big-endian value with no length field, 5 bytes in all.
        map.setEntry(0xC3, new Long(0x01020304));
        assertArrayEquals(bytes(0xC3, 1, 2, 3, 4), PacketConnection.encode(map));
        map = new SparseObjectMap();
        map.setEntry(0x42, "image/jpeg");
        // The type is one byte per character plus a 0 terminator, so 3 + 10 + 1 = 14.
        assertArrayEquals(bytes(0x42, 0, 14, 'i', 'm', 'a', 'g', 'e', '/', 'j', 'p', 'e', 'g', 0), PacketConnection.encode(map));

        for (int body = 0x48; body <= 0x49; body++)
        {
            map.setEntry(0x01, "ab");
            map.setEntry(0xC3, new Long(5));
            map.setEntry(body, new byte[] { 9 });
            byte[] encoded = PacketConnection.encode(map);
            // 9 for the name, 5 for the length, 14 for the type left in map from above, and 4 for
            // a one-byte body (3 + 1).
            assertEquals(9 + 5 + 14 + 4, encoded.length);
            // The body header must come last, whichever of the two body ids is used.
            assertArrayEquals(bytes(body, 0, 4, 9), java.util.Arrays.copyOfRange(encoded, encoded.length - 4, encoded.length));
            SparseObjectMap decoded = PacketConnection.decode(encoded, 0);
            assertEquals("ab", decoded.getEntry(0x01));
            assertEquals(new Long(5), decoded.getEntry(0xC3));
            assertEquals("image/jpeg", decoded.getEntry(0x42));
            assertArrayEquals(new byte[] { 9 }, (byte[]) decoded.getEntry(body));
            // The null must keep the entry out of the encoding, or the next round's length check
            // would count two bodies.
            map.setEntry(body, null);
        }
    }

    @Test
    public void decodesConnectionIdAndTypeWithoutTerminator()
    {
        // Offset 3 skips the response code and packet length. 0xCB is a four-byte value, 0x102
        // here. The type's length of 6 covers 3 + 3 characters with no terminator, which decode
        // must accept.
        SparseObjectMap decoded = PacketConnection.decode(bytes(0xA0, 0, 14, 0xCB, 0, 0, 1, 2, 0x42, 0, 6, 't', 'x', 't'), 3);
        assertEquals(new Long(0x102), decoded.getEntry(0xCB));
        assertEquals("txt", decoded.getEntry(0x42));
    }

    @Test
    public void aRefusedPutFails() throws IOException
    {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The reply is neither success (0xA0) nor continue (0x90), so the write must throw after
        // the PUT has gone out.
        PacketConnection connection = new PacketConnection(stream(new ByteArrayInputStream(bytes(0xC3, 0, 3)), sent));
        try
        {
            connection.createRequest(connection.newMessage()).write(new byte[10]);
            fail();
        }
        catch (IOException expected)
        {
        }
        // PUT 0x02 with length 16 = 3 for the packet header + 3 for the body header + 10 data
        // bytes.
        assertArrayEquals(bytes(0x02, 0, 16, 0x48, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), sent.toByteArray());
    }

    @Test(timeout = 10000)
    public void aPeerThatClosesMidPacketEndsTheRead() throws IOException
    {
        // The packet claims 7 bytes, but the stream ends after 4. readPacket must throw rather
        // than wait, and the timeout catches a hang.
        PacketConnection connection = new PacketConnection(stream(new ByteArrayInputStream(bytes(0xA0, 0, 7, 0x10)), new ByteArrayOutputStream()));
        try
        {
            connection.readPacket();
            fail();
        }
        catch (IOException expected)
        {
        }
    }

    @Test(timeout = 10000)
    public void pushesThePictureToAnObexPeer() throws Exception
    {
        // peerOut feeds clientIn and clientOut feeds peerIn. The 64 KiB buffer on peerIn lets the
        // client write whole packets without blocking.
        PipedInputStream clientIn = new PipedInputStream(), peerIn = new PipedInputStream(1 << 16);
        PipedOutputStream peerOut = new PipedOutputStream(clientIn), clientOut = new PipedOutputStream(peerIn);
        List<byte[]> packets = new ArrayList<byte[]>();
        Thread peer = new Thread(() -> {
            try
            {
                DataInputStream in = new DataInputStream(peerIn);
                int op;
                do
                {
                    op = in.readUnsignedByte();
                    byte[] packet = new byte[in.readUnsignedShort()];
                    // Reading from index 3 mirrors the wire layout so decode can start at offset
                    // 3; bytes 1 and 2 stay zero.
                    in.readFully(packet, 3, packet.length - 3);
                    packet[0] = (byte) op;
                    packets.add(packet);
                    // CONNECT: version 1.0, no flags, max packet 255, connection id 7
                    peerOut.write(op == 0x80 ? bytes(0xA0, 0, 12, 0x10, 0, 0, 255, 0xCB, 0, 0, 0, 7)
                        : bytes(op == 0x02 ? 0x90 : 0xA0, 0, 3));
                }
                while (op != 0x81);
            }
            catch (IOException e)
            {
            }
        });
        // A daemon thread, so a stuck peer cannot keep the JVM running.
        peer.setDaemon(true);
        peer.start();
        String[] opened = new String[1];
        ConnectorDelegate connector = (ConnectorDelegate) Proxy.newProxyInstance(ObexTest.class.getClassLoader(),
            new Class[] { ConnectorDelegate.class }, (proxy, method, args) -> {
                opened[0] = (String) args[0];
                return stream(clientIn, clientOut);
            });
        ImplFactory.registerGCF("btspp", connector);
        byte[] data = new byte[1000];
        new Random(1).nextBytes(data);
        try
        {
            // The btgoep URL must reach the connector as btspp with the same address and
            // parameters, as asserted below.
            ObexSender.send(data, "photo_1.jpg", "btgoep://0123456789AB:9;authenticate=false;encrypt=false;master=false");
        }
        finally
        {
            ImplFactory.unregistedGCF("btspp", connector);
        }
        assertEquals(0, ObexSender.resultCode);
        peer.join();
        assertEquals("btspp://0123456789AB:9;authenticate=false;encrypt=false;master=false", opened[0]);
        // The first packet is CONNECT and the last DISCONNECT, with the final PUT 0x82 just before
        // it.
        assertEquals(0x80, packets.get(0)[0] & 0xFF);
        assertEquals(0x81, packets.get(packets.size() - 1)[0] & 0xFF);
        assertEquals(0x82, packets.get(packets.size() - 2)[0] & 0xFF);
        // The first PUT carries the name, a length of 1000 and the type.
        SparseObjectMap first = PacketConnection.decode(packets.get(1), 3);
        assertEquals("photo_1.jpg", first.getEntry(0x01));
        assertEquals(new Long(1000), first.getEntry(0xC3));
        assertEquals("image/jpeg", first.getEntry(0x42));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 1; i < packets.size(); i++)
        {
            byte[] packet = packets.get(i);
            // Every packet after CONNECT must stay within the 255-byte maximum the peer announced
            // and must carry connection id 7.
            assertTrue(packet.length <= 255);
            if (i < packets.size() - 2)
                assertEquals(0x02, packet[0]);
            SparseObjectMap headers = PacketConnection.decode(packet, 3);
            assertEquals(new Long(7), headers.getEntry(0xCB));
            // Only 0x48 chunks are joined, so all 1000 bytes must arrive in them, in order.
            if (headers.getEntry(0x48) != null)
                body.write((byte[]) headers.getEntry(0x48));
        }
        // More than six packets shows that the 255-byte limit split the data.
        assertTrue(packets.size() > 6);
        assertArrayEquals(data, body.toByteArray());
    }
}
