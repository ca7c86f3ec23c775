/*
 * Speaks a packet protocol over a stream connection. Each packet is a type byte and a two-byte
 * big-endian total length, followed by headers, each a key byte plus a value. connect sends the
 * opening request, optionally answers an authentication challenge, and stores the negotiated
 * buffer size and a connection id; once that id is set, sendPacket prefixes every later packet
 * with it. encode and decode convert between SparseObjectMap entries and header bytes, and
 * readPacket reassembles one whole packet from the stream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.StreamConnection;

public final class PacketConnection implements Transport
{
    private StreamConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * -1 means no id yet. connect sets it from header 203 (0xCB), after which sendPacket adds a
     * five-byte 0xCB header carrying it.
     */
    private long connectionId = -1;
    /**
     * 8192 until connect reads the value from the peer's response.
     */
    public int bufferSize = 8192;
    private Loadable credentials = null;
    /**
     * Kept across authenticate calls, so a later call that brings no fresh nonce reuses the last
     * one.
     */
    private byte[] challenge = null;

    public PacketConnection(StreamConnection connection) throws IOException
    {
        this.connection = connection;
        this.outputStream = connection.openOutputStream();
        this.inputStream = connection.openInputStream();
    }

    public final void close() throws IOException
    {
        this.inputStream.close();
        this.outputStream.close();
        this.connection.close();
    }

    public final SparseObjectMap newMessage()
    {
        return new SparseObjectMap();
    }

    /**
     * The request body is four fixed bytes followed by the encoded headers, sent as type 0x80. The
     * response carries the buffer size in bytes 5 and 6, and its headers start at byte 7.
     */
    public final SparseObjectMap connect(SparseObjectMap args) throws IOException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(0x10);
        request.write(0);
        request.write(new byte[] { 0x20, 0 });
        request.write(encode(args));
        sendPacket(0x80, request.toByteArray());
        byte[] response = readPacket();
        // Big-endian 16-bit value, so bytes 0x04 0x00 give 1024.
        bufferSize = (response[5] & 0xFF) << 8 | ((response[6] & 0xFF));
        SparseObjectMap decoded = decode(response, 7);
        byte[] authInfo = (byte[]) decoded.getEntry(0x4E);
        // Both authentication steps run only when credentials is non-null.
        if (authInfo != null && credentials != null)
        {
            authenticate(authInfo);
        }
        byte[] authChallenge = (byte[]) decoded.getEntry(0x4D);
        if (authChallenge != null && credentials != null)
        {
            byte[] authResponse = SparseObjectMap.createAuthResponse(authChallenge, credentials);
            ByteArrayOutputStream authRequest = new ByteArrayOutputStream();
            authRequest.write(0x10);
            authRequest.write(0);
            authRequest.write(new byte[] { 0x20, 0 });
            // Puts the response into the caller's map, so args comes back holding header 0x4E.
            args.setEntry(0x4E, authResponse);
            authRequest.write(encode(args));
            sendPacket(0x80, authRequest.toByteArray());
            response = readPacket();
            // A reply of seven bytes or fewer keeps the buffer size and headers from the first
            // reply.
            if (response.length > 7)
            {
                bufferSize = (response[5] & 0xFF) << 8 | ((response[6] & 0xFF));
                decoded = decode(response, 7);
            }
        }
        // -96 is 0xA0 as a signed byte. Any other code, checked after the optional second round,
        // rejects the connection.
        if (response[0] != -96)
            throw new IOException("Connection not accepted " + Integer.toHexString(response[0] & 0xFF));
        if (decoded.getEntry(203) != null)
            connectionId = ((Long) decoded.getEntry(203)).longValue();
        return decoded;
    }

    /**
     * authInfo holds a 16-byte hash at bytes 2 to 17. An optional tag 1 follows with a length byte
     * and that many bytes, then an optional tag 2 whose 16-byte nonce starts two bytes later. The
     * hash of "nonce:password", both read as ISO-8859-1, must equal the received hash byte for
     * byte, or an IOException is thrown.
     */
    public final void authenticate(byte[] authInfo) throws IOException
    {
        if (authInfo.length < 18)
            throw new IOException("Authentication failure");
        byte[] md5hash = new byte[16];
        System.arraycopy(authInfo, 2, md5hash, 0, 16);
        byte[] realm = null;
        int offset = 18;
        // For example, tag 1 with length 4 puts the realm at bytes 20 to 23 and moves offset to
        // 24.
        if (authInfo.length > offset + 1 && authInfo[offset] == 1)
        {
            int realmLength = authInfo[offset + 1] & 0xFF;
            if (authInfo.length < offset + 2 + realmLength)
                throw new IOException("Authentication failure");
            realm = new byte[realmLength];
            System.arraycopy(authInfo, offset + 2, realm, 0, realm.length);
            offset += 2 + realm.length;
        }
        byte[] pass = credentials.getData();
        if (authInfo.length > offset && authInfo[offset] == 2)
        {
            if (authInfo.length < offset + 2 + 16)
                throw new IOException("Authentication failure");
            challenge = new byte[16];
            System.arraycopy(authInfo, offset + 2, challenge, 0, 16);
        }
        // Fails when neither this call nor an earlier one supplied a nonce, or when the
        // credentials give no data.
        if (challenge == null || pass == null)
            throw new IOException("Authentication failure");
        byte[] authBytes = null;
        try
        {
            String nonce = new String(challenge, 0, 16, "iso-8859-1");
            String password = new String(pass, 0, pass.length, "iso-8859-1");
            String auth = nonce + ":" + password;
            Hasher hasher = new Hasher();
            hasher.update(auth.toCharArray(), auth.length());
            hasher.finish();
            authBytes = hasher.digest();
            String foundHash = new String(md5hash, "iso-8859-1");
            String computedHash = new String(authBytes, "iso-8859-1");
            if (!computedHash.equals(foundHash))
                throw new IOException("Authentication failure");

        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the encoded headers as type 0x81 and expects code 0xA0. The reply has no
     * buffer-size field, so its headers start at byte 3.
     */
    public final SparseObjectMap disconnect(SparseObjectMap args) throws IOException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(encode(args));
        sendPacket(0x81, request.toByteArray());
        byte[] response = readPacket();
        if (response[0] != -96)
            throw new IOException("Disconnection error");
        return decode(response, 3);
    }

    public final Request createRequest(SparseObjectMap message) throws IOException
    {
        return new Request(this, message, 2);
    }

    /**
     * The length counts the whole packet: 10 content bytes make 13, or 18 once a connection id is
     * set.
     */
    public final void sendPacket(int type, byte[] content) throws IOException
    {

        int length = 3 + content.length;
        if (connectionId != -1)
            length += 5;
        byte[] packet = new byte[length];
        packet[0] = (byte) type;
        packet[1] = (byte) ((length >> 8) & 0xff);
        packet[2] = (byte) ((length) & 0xff);
        if (connectionId != -1)
        {
            packet[3] = (byte) (0xCB);
            packet[4] = (byte) (0xff & (connectionId >> 24));
            packet[5] = (byte) (0xff & (connectionId >> 16));
            packet[6] = (byte) (0xff & (connectionId >> 8));
            packet[7] = (byte) (0xff & (connectionId >> 0));
        }
        System.arraycopy(content, 0, packet, packet.length - (content.length), content.length);

        // for type 0x85 the first two content bytes go right after the packet header
        if (type == 0x85)
        {
            byte cmd0 = content[0];
            byte cmd1 = content[1];
            // Shifts the id block, if any, two bytes right over the first two content bytes
            // (already saved), then writes those bytes at positions 3 and 4, giving type, length,
            // c0, c1, 0xCB, id, then the rest. Without an id the copy length is 0 and nothing
            // moves.
            System.arraycopy(packet, 3, packet, 5, (packet.length - content.length) - 3);
            packet[3] = cmd0;
            packet[4] = cmd1;
        }
        outputStream.write(packet);
        outputStream.flush();
    }

    /**
     * Reads the three-byte header first, because the total length in bytes 1 and 2 includes it.
     * Both loops repeat because read may return fewer bytes than asked, and end of stream raises
     * IOException.
     */
    public final byte[] readPacket() throws IOException
    {
        int read = 0;
        int count;
        byte[] header = new byte[3];
        while (read < header.length)
        {
            if ((count = inputStream.read(header, read, header.length - read)) < 0)
                throw new IOException("Connection closed");
            read += count;
        }
        int length = 0xFFFF & ((header[1] & 0xFF) << 8 | (header[2] & 0xFF));
        byte[] packet = new byte[length];
        System.arraycopy(header, 0, packet, 0, header.length);
        while (read < packet.length)
        {
            if ((count = inputStream.read(packet, read, packet.length - read)) < 0)
                throw new IOException("Connection closed");
            read += count;
        }
        return packet;
    }

    /**
     * Writes the low 32 bits big-endian; higher bits are dropped, and write errors are only
     * printed.
     */
    private static void writeInt(OutputStream out, long value)
    {
        byte[] b = new byte[4];
        b[0] = (byte) ((value >> 24) & 0xFF);
        b[1] = (byte) ((value >> 16) & 0xFF);
        b[2] = (byte) ((value >> 8) & 0xFF);
        b[3] = (byte) ((value) & 0xFF);
        try
        {
            out.write(b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Builds an unsigned big-endian value, so FF FF FF FF reads as 4294967295 rather than -1.
     */
    private static long readInt(byte[] src, int offset)
    {
        long r = 0;
        for (int i = 0; i < 4; i++)
        {
            r = (r << 8) | (src[offset++] & 0xFF);
        }
        return r;
    }

    /**
     * A null map gives an empty array. Each header is its key byte followed, except for keys 0xC0
     * and 0xC3, by a two-byte length that counts the key and length bytes too.
     */
    public static byte[] encode(SparseObjectMap map)
    {
        if (map == null)
            return new byte[0];

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int[] keys = map.getKeys();
        int lastKey = -1;
        // The bound is re-evaluated on every pass, so once a held-back key is recorded, one extra
        // pass at i == keys.length writes it. That pass resets i to lastKey, and the check after
        // the write then ends the loop.
        for (int i = 0; i < keys.length + (lastKey == -1 ? 0 : 1); i++)
        {
            Object entry = null;
            if (i == keys.length)
            {
                entry = map.getEntry(keys[lastKey]);
                i = lastKey;
            }
            else
            {
                // a 0x48 or 0x49 key is held back and written after all others
                if ((keys[i] == 0x48) || (keys[i] == 0x49))
                {
                    lastKey = i;
                    continue;
                }

                entry = map.getEntry(keys[i]);
            }

            try
            {
                output.write(keys[i]);

                switch (keys[i])
                {
                case 1:
                case 5:
                    String string = (String) entry;
                    char[] chars = string.toCharArray();
                    // Keys 1 and 5 are written as UTF-16 big-endian with a two-byte zero
                    // terminator, so "ab" becomes 00 61 00 62 00 00 with length 9.
                    byte[] convert = new byte[chars.length * 2 + 2];
                    for (int z = 0; z < convert.length; z++)
                        convert[z] = 0;
                    for (int b = 0; b < chars.length; b++)
                    {
                        convert[b * 2] = (byte) (chars[b] >> 8);
                        convert[b * 2 + 1] = (byte) chars[b];
                    }

                    writeShort(output, 3 + convert.length);
                    output.write(convert);
                    break;
                case 0xC0:
                case 0xC3:
                    // A four-byte value with no length field; decode reads these keys at a fixed
                    // length of 5.
                    writeInt(output, ((Long) entry).longValue());
                    break;
                case 0x42:
                    String str = (String) entry;
                    // ISO-8859-1 uses one byte per char, so str.length() equals the byte count
                    // written before the trailing zero.
                    writeShort(output, 3 + str.length() + 1);
                    output.write(str.getBytes("iso-8859-1"));
                    output.write(new byte[] { 0 });
                    break;
                default:
                    byte[] field = (byte[]) entry;
                    writeShort(output, 3 + field.length);
                    output.write(field);
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (i == lastKey)
            {
                break;
            }
        }

        return output.toByteArray();
    }

    /**
     * Walks the headers from offset, stepping by each header's length. Errors while parsing one
     * value are printed, and the walk goes on with the next header.
     */
    public static SparseObjectMap decode(byte[] packet, int offset)
    {
        SparseObjectMap headers = new SparseObjectMap();
        int index = offset;
        int len = 0;
        while (index < packet.length)
        {
            int key = packet[index] & 0xFF;
            len = ((packet[index + 1] & 0xff) << 8 | (packet[index + 2] & 0xff)) & 0xFFFF;

            switch (key)
            {
            case 0xC0:
            case 0xC3:
            case 0xCB:
                // 0xCB is also read as a fixed four-byte value here, matching the id header that
                // sendPacket writes.
                headers.setEntry(key, new Long(readInt(packet, index + 1)));
                len = 5;
                break;
            case 1:
            case 5:
                try
                {
                    String str = "";
                    // The length minus 3 header bytes and 2 terminator bytes, halved: length 9
                    // gives 2 chars.
                    char[] str2 = new char[Math.max(0, (len - 2 - 3) / 2)];
                    for (int t = 0; t < str2.length; t++)
                    {
                        str2[t] = (char) ((packet[index + 3 + t * 2] & 0xFF) << 8 | (packet[index + 3 + 1 + t * 2] & 0xFF));
                    }
                    str = new String(str2);

                    headers.setEntry(key, str);
                }
                catch (Exception e1)
                {

                    System.err.println(len + " " + index + " " + packet.length);
                    e1.printStackTrace();
                }

                break;
            case 0x42:
                try
                {
                    String value;
                    // Drops a trailing zero only when one is present, so a value sent without a
                    // terminator keeps its last byte.
                    if (packet[index + len - 1] != 0)
                    {
                        value = new String(packet, index + 3, len - 3, "iso-8859-1");
                    }
                    else
                    {
                        value = new String(packet, index + 3, len - 1 - 3, "iso-8859-1");
                    }
                    headers.setEntry(key, value);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            default:
                // Headers with no payload (length 3 or less) are not stored.
                if (len > 3)
                {
                    try
                    {
                        byte[] data = new byte[len - 3];
                        System.arraycopy(packet, index + 3, data, 0, len - 3);
                        headers.setEntry(key, data);
                    }
                    catch (Exception e)
                    {
                        System.err.println("Error in parsing " + Integer.toHexString(key));
                        for (int index2 = index; index2 < packet.length; index2++)
                        {
                            System.err.print(Integer.toHexString(packet[index2] & 0xFF) + " ");
                        }
                        System.err.println();
                    }
                }
            }
            index += len;
        }

        return headers;
    }

    private static void writeShort(ByteArrayOutputStream output, int i)
    {
        byte[] b = new byte[2];
        b[0] = (byte) ((i >> 8) & 0xff);
        b[1] = (byte) ((i) & 0xff);
        try
        {
            output.write(b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	public final int getBufferSize()
	{
		return bufferSize;
	}

	public final Loadable getCredentials()
	{
		return credentials;
	}

}
