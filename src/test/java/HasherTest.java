/*
 * Checks Hasher against five pairs of input and expected digest. Each input is given as chars in a
 * single update, then finished, and the digest bytes are turned into lowercase hex for comparison.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HasherTest
{
    @Test
    public void digestsTheRfc1321TestSuite()
    {
        String[] suite = { "", "d41d8cd98f00b204e9800998ecf8427e",
            "abc", "900150983cd24fb0d6963f7d28e17f72",
            "message digest", "f96b697d7cb7938d525a2f31aaf161d0",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f",
            "12345678901234567890123456789012345678901234567890123456789012345678901234567890",
            "57edf4a22be3c955ac49da2e2107b67a" };
        // The suite holds pairs of input then digest, hence the step of 2.
        for (int i = 0; i < suite.length; i += 2)
        {
            // A fresh Hasher for each input keeps the state of one case out of the next.
            Hasher hasher = new Hasher();
            // the call form PacketConnection.authenticate and SparseObjectMap.createAuthResponse use
            hasher.update(suite[i].toCharArray(), suite[i].length());
            hasher.finish();
            StringBuilder hex = new StringBuilder();
            for (byte b : hasher.digest())
                hex.append(String.format("%02x", b & 0xFF));
            // The input string serves as the failure message, so a failing case names itself.
            assertEquals(suite[i], suite[i + 1], hex.toString());
        }
    }
}
