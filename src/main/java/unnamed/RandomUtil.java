/*
 * One shared Random, seeded at class load, picks indices.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {
    private static final Random random;

    static {
        random = new Random();
    }

    public static final int nextIndex(final int v) {
        // Clearing the sign bit keeps the result from 0 to v-1 for positive v.
        return (RandomUtil.random.nextInt() & 0x7FFFFFFF) % v;
    }
}
