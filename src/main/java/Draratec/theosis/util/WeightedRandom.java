/*
 * Picks one list element at random with probability proportional to its weight, treating negative
 * weights as zero. Returns null for a null or empty list, or when all weights are zero.
 */
package draratec.theosis.util;

import java.util.List;
import java.util.Random;
import java.util.function.ToIntFunction;

public final class WeightedRandom {
    private WeightedRandom() {}

    public static <T> T pick(List<T> list, ToIntFunction<T> weightFn, Random random) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Neu tong trong so = 0, khong roll random (tranh nextInt(0))
        int total = 0;
        for (T t : list) {
            int w = Math.max(0, weightFn.applyAsInt(t));
            total += w;
        }
        if (total <= 0) {
            return null;
        }

        // With weights 2, 0, 3 the total is 5: rolls 0 and 1 return the first element, rolls 2 to
        // 4 the third, and the zero-weight element is never chosen.
        int roll = random.nextInt(total);
        int acc = 0;
        for (T t : list) {
            acc += Math.max(0, weightFn.applyAsInt(t));
            if (roll < acc) {
                return t;
            }
        }
        // Fallback (khong dat toi, nhung an toan)
        return list.get(list.size() - 1);
    }
}
