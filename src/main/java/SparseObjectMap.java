import java.util.Enumeration;
import java.util.Hashtable;

public final class SparseObjectMap
{
    private Hashtable entries = new Hashtable();

    public final void setEntry(int key, Object value)
    {
        // A null value deletes the key, so the map never holds null values.
        if (value == null)
        {
            entries.remove(new Integer(key));
            return;
        }
        entries.put(new Integer(key), value);
    }

    public final Object getEntry(int key)
    {
        return entries.get(new Integer(key));
    }

    public final int[] getKeys()
    {
        int[] resultKeys = new int[entries.size()];
        Enumeration keyEnum = entries.keys();
        
        // Key 72 is checked in advance because the loop skips it and it is then written into the
        // last free slot.
        boolean found = (entries.containsKey(new Integer(72)));
        
        // key 72 is always placed last
        int idx = 0;
        // The loop runs size() times, so every key is read exactly once. When 72 is skipped, idx
        // ends one short, which leaves that slot for it.
        for(int k = 0; k < resultKeys.length; k++)
        {
            int key;
            
            if ((key = ((Integer)keyEnum.nextElement()).intValue()) == 72)
                continue;
            
            resultKeys[idx++] = key;
        }

        if (found)
            resultKeys[idx] = 72;

        return resultKeys;
    }

    public static byte[] createAuthResponse(byte[] challenge, Loadable credentials)
    {
        String nonce;
        try
        {
            // Bytes 2 to 17 form the nonce. A buffer shorter than 18 bytes throws, and nonce
            // becomes empty.
            nonce = new String(challenge, 2, 16, "iso-8859-1");
        }
        catch (Exception e2)
        {
            nonce = "";
        }

        // Bit 0 of byte 20 decides whether the user id bytes are added to the output.
        boolean userIdRequested = challenge.length > 20 && (challenge[20] & 1) == 1;

        if (challenge.length > 23)
        {
            if (challenge[21] == 2)
            {
                int realmLength = challenge[22] & 255;
                String charset = null;
                switch (challenge[23])
                {
                    case 0:
                        charset = "ascii";
                        break;
                    case -1:
                        charset = "UTF-8";
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        charset = "iso-8859-" + challenge[23];
                        break;
                    default:
                        charset = "iso-8859-1";
                        break;
                }
                try
                {
                    new String(challenge, 24, realmLength - 1, charset);
                }
                catch (Exception e)
                {
                }
            }
        }

        ByteArrayPair login = credentials.getLogin();

        // The output is two fixed 18-byte fields plus an optional 2-byte header and the user id
        // bytes. For example, 5 user id bytes give 18 + 7 + 18 = 43.
        byte[] s = new byte[18 + (userIdRequested ? 2 + login.first.length : 0) + 18];

        Hasher hasher = new Hasher();

        // The digest covers the nonce and the password, joined with a colon.
        String hashcombine = nonce + ":" + new String(login.second);
        
        hasher.update(hashcombine.toCharArray(), hashcombine.length());

        hasher.finish();

        int pos = 0;
        // Each field is written as a tag byte, then a length byte, then the data: tag 0 holds the
        // 16-byte digest.
        s[pos++] = 0;
        s[pos++] = 16;
        System.arraycopy(hasher.digest(), 0, s, pos, 16);
        pos += 16;

        if (userIdRequested)
        {
            s[pos++] = 1;
            // The length is stored in a single byte, and the copy below reads it back unsigned, so
            // up to 255 user id bytes fit.
            s[pos++] = (byte) login.first.length;
            System.arraycopy(login.first, 0, s, pos, s[pos - 1] & 255);
            pos += s[pos - 1] & 255;
        }

        // Tag 2 holds the 16 raw nonce bytes. If the copy throws, those bytes stay zero and the
        // array keeps its full size.
        s[pos++] = 2;
        s[pos++] = 16;
        try
        {
            System.arraycopy(nonce.getBytes("iso-8859-1"), 0, s, pos, 16);
            pos += 16;
        }
        catch (Exception e)
        {
        }
        return s;
    }
}
