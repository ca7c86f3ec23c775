/**
 * Computes an in-place integer forward DCT of one 8x8 block, stored row-major in an int array of
 * at least 64 entries. A row pass transforms each run of eight values, then a column pass
 * transforms each column of those results, so the two loops must stay in that order; rounding
 * shifts bring the fixed-point products back to integers.
 */
public final class Fdct {
    /**
     * Rounds to nearest by adding half of 2^shift before the arithmetic shift, so roundShift(5, 1)
     * is 3 and roundShift(-5, 1) is -2; shift must be at least 1.
     */
    private static int roundShift(int value, int shift) {
        return (value + (1 << (shift - 1))) >> shift;
    }

    // Integer forward DCT on an 8x8 block: rows first, then columns.
    public static void forwardDct8x8(int[] data) {
        int s07, d07, s16, d16, s25, d25, s34, d34;
        int s0, s1, s2, s3;
        int t0, t1, t2, t3, t4, t5, t6, t7;
        int ra, rb;

        int d = 0;
        int i = 8;
        // Row pass: d starts each row at a multiple of 8, and the results overwrite that same row.
        while (--i >= 0) {
            s07 = data[d + 0] + data[d + 7];
            d07 = data[d + 0] - data[d + 7];
            s16 = data[d + 1] + data[d + 6];
            d16 = data[d + 1] - data[d + 6];
            s25 = data[d + 2] + data[d + 5];
            d25 = data[d + 2] - data[d + 5];
            s34 = data[d + 3] + data[d + 4];
            d34 = data[d + 3] - data[d + 4];

            s0 = s07 + s34;
            s1 = s07 - s34;
            s2 = s16 + s25;
            s3 = s16 - s25;
            // Outputs 0 and 4 are only scaled by 4 here, while the multiplied outputs are rounded
            // down by 11 bits; for a flat block of value 10, each row gets 320 at index 0 and
            // zeros elsewhere.
            data[d + 0] = (s0 + s2) << 2;
            data[d + 4] = (s0 - s2) << 2;
            ra = (s3 + s1) * 4433;
            data[d + 2] = roundShift(ra + (s1 * 6270), 11);
            data[d + 6] = roundShift(ra + (s3 * -1 * 15137), 11);

            t0 = d34 + d07;
            t1 = d25 + d16;
            t2 = d34 + d16;
            t3 = d25 + d07;
            rb = (t2 + t3) * 9633;
            t4 = d34 * 2446;
            t5 = d25 * 16819;
            t6 = d16 * 25172;
            t7 = d07 * 12299;
            t0 = t0 * -1 * 7373;
            t1 = t1 * -1 * 20995;
            t2 = t2 * -1 * 16069;
            t3 = t3 * -1 * 3196;
            t2 += rb;
            t3 += rb;
            data[d + 7] = roundShift(t4 + t0 + t2, 11);
            data[d + 5] = roundShift(t5 + t1 + t3, 11);
            data[d + 3] = roundShift(t6 + t1 + t2, 11);
            data[d + 1] = roundShift(t7 + t0 + t3, 11);
            d += 8;
        }

        int c = 0;
        int j = 8;
        // Column pass: c picks the column, and offsets 8 apart (0 through 56) reach its eight
        // rows, which hold the row-pass results.
        while (--j >= 0) {
            s07 = data[c + 0] + data[c + 56];
            d07 = data[c + 0] - data[c + 56];
            s16 = data[c + 8] + data[c + 48];
            d16 = data[c + 8] - data[c + 48];
            s25 = data[c + 16] + data[c + 40];
            d25 = data[c + 16] - data[c + 40];
            s34 = data[c + 24] + data[c + 32];
            d34 = data[c + 24] - data[c + 32];

            s0 = s07 + s34;
            s1 = s07 - s34;
            s2 = s16 + s25;
            s3 = s16 - s25;
            // With the row pass's factor of 4 and this shift by 5, the DC value is the block sum
            // divided by 8: the flat block of 10 gives 2560 here, and (2560 + 16) >> 5 is 80, with
            // every other coefficient 0.
            data[c + 0] = roundShift(s0 + s2, 5);
            data[c + 32] = roundShift(s0 - s2, 5);
            ra = (s3 + s1) * 4433;
            data[c + 16] = roundShift(ra + (s1 * 6270), 18);
            data[c + 48] = roundShift(ra + (s3 * -1 * 15137), 18);

            t0 = d34 + d07;
            t1 = d25 + d16;
            t2 = d34 + d16;
            t3 = d25 + d07;
            rb = (t2 + t3) * 9633;
            t4 = d34 * 2446;
            t5 = d25 * 16819;
            t6 = d16 * 25172;
            t7 = d07 * 12299;
            t0 = t0 * -1 * 7373;
            t1 = t1 * -1 * 20995;
            t2 = t2 * -1 * 16069;
            t3 = t3 * -1 * 3196;
            t2 += rb;
            t3 += rb;
            data[c + 56] = roundShift(t4 + t0 + t2, 18);
            data[c + 40] = roundShift(t5 + t1 + t3, 18);
            data[c + 24] = roundShift(t6 + t1 + t2, 18);
            data[c + 8] = roundShift(t7 + t0 + t3, 18);
            c += 1;
        }
    }
}
