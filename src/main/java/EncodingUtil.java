/**
 * Static class with utility functions used by the encoder.
 */
public final class EncodingUtil {
    /**
     * Throws an exception with information about the failure.
     *
     * @param reason The reason for the failure
     */
    public static void fail(String reason) {
        // Unchecked, so callers need not declare it and encoding stops at the first failure.
        throw new RuntimeException("Error during encoding: " + reason);
    }

    /**
     * Rounds up to the nearest multiple of the given number.
     * 
     * @param num The number to round
     * @param nearest The multiple to round to
     * @return The rounded number
     */
    public static int roundUp(int num, int nearest) {
        // For positive nearest and non-negative num, num = 10 with nearest = 8 gives 17 - 1 = 16,
        // and an exact multiple stays unchanged. nearest must not be 0.
        int sum = num + (nearest - 1);
        return sum - sum % nearest;
    }
}
