/*
 * Collects input bytes in a ByteArrayOutputStream through update. finish then pads them and runs
 * the MD5 compression over each 64-byte block, keeping the 16-byte result for digest. Call update
 * as often as needed, then finish, then digest; digest returns null before finish has run.
 */
import java.io.ByteArrayOutputStream;

/**
 * MD5 message digest (RFC 1321) of the chars given to update, one byte (the low 8 bits) per char.
 */
public final class Hasher
{
    /**
     * Rotation amounts, four per round; a step uses the entry at its round times four plus i & 3.
     */
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

    // integer part of 2^32 * abs(sin(i + 1))
    private static final int[] SINES = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

    private ByteArrayOutputStream input = new ByteArrayOutputStream();
    private byte[] digest;

    public final void update(char[] chars, int length)
    {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of each char.
        for (int i = 0; i < length; i++)
            input.write(chars[i]);
    }

    /**
     * Pads the message and computes the digest.
     */
    public final void finish()
    {
        // The length is taken before padding. It is then appended as 8 little-endian bytes.
        long bits = input.size() * 8L;
        input.write(0x80);
        // Pads to 56 mod 64 so the 8 length bytes end the block. Example: a 3-byte message gets
        // 0x80 at offset 3, zeros through 55 and the length 24 in bytes 56..63, which makes one
        // block.
        while (input.size() % 64 != 56)
            input.write(0);
        for (int i = 0; i < 8; i++)
            input.write((int) (bits >>> (8 * i)));
        byte[] m = input.toByteArray();
        int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
        int[] x = new int[16];
        for (int off = 0; off < m.length; off += 64)
        {
            for (int j = 0; j < 16; j++)
            {
                int p = off + 4 * j;
                // Each word is read little-endian. The top byte needs no mask because << 24 shifts
                // out its sign-extension bits.
                x[j] = (m[p] & 0xFF) | (m[p + 1] & 0xFF) << 8 | (m[p + 2] & 0xFF) << 16 | m[p + 3] << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++)
            {
                int f, g;
                // The round (i >> 4) selects both the mixing function and the order in which
                // message words g are read.
                switch (i >> 4)
                {
                case 0:
                    f = (b & c) | (~b & d);
                    g = i;
                    break;
                case 1:
                    f = (b & d) | (c & ~d);
                    g = (5 * i + 1) & 15;
                    break;
                case 2:
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                    break;
                default:
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                // Example: for i = 17, round 1, the shift is SHIFTS[4 + 1] = 9.
                int s = SHIFTS[(i >> 4) * 4 + (i & 3)];
                int v = a + f + SINES[i] + x[g];
                a = d;
                d = c;
                c = b;
                // The registers rotate a <- d <- c <- b, and b gets the old b plus the rotated
                // sum.
                b += v << s | v >>> (32 - s);
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        digest = new byte[16];
        for (int i = 0; i < 16; i++)
            digest[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
    }

    public final byte[] digest()
    {
        return digest;
    }
}
