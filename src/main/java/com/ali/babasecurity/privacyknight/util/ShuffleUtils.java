/*
 * Returns the numbers 0 to count-1 in random order, drawing candidates and rejecting any already
 * placed. The -1 fill keeps empty slots from matching a real index, and a count of 0 gives an
 * empty array.
 */
package com.ali.babasecurity.privacyknight.util;

import java.util.Random;

public final class ShuffleUtils {

    public static int[] shuffledIndices(int count) {
        Random r = new Random();
        int[] result = new int[count];
        boolean hasDup;
        for (int i = 0; i < count; i++) {
            result[i] = -1;
        }

        for (int index = 0; index < count; ) {
            int candidate = r.nextInt(count);
            hasDup = false;
            for (int i = 0; i < count; i++) {
                if (result[i] == candidate) {
                    hasDup = true;
                    break;
                }
            }

            if (!hasDup) {
                result[index++] = candidate;
            }
        }

        return result;
    }
}
