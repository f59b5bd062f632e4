/*
 * A spatial index that files points into 16-block squares on x and z, so a range query only visits
 * the squares its box overlaps. Points are only ever added. y plays no part in choosing the
 * squares and is used only in the distance test.
 */
package dev.zenlenix.npc.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

final class Nearby<T> {
    private static final int SIZE = 16;
    private final Map<Long, List<Spot<T>>> squares = new HashMap<>();
    private final List<Spot<T>> all = new ArrayList<>();

    private static long key(int x, int z) {
        // z is masked to 32 bits so that a negative z does not overwrite the x half of the key.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private static int square(double d) {
        return (int) Math.floor(d / SIZE);
    }

    void add(T who, double x, double y, double z) {
        Spot<T> s = new Spot<>(who, x, y, z);
        all.add(s);
        squares.computeIfAbsent(key(square(x), square(z)), k -> new ArrayList<>(2)).add(s);
    }

    /**
     * each receives the squared distance, not the distance itself. A range of 20 around x 0 covers
     * squares -2 to 1, because floor(-20 / 16) is -2 and floor(20 / 16) is 1.
     */
    void within(double x, double y, double z, double range, BiConsumer<T, Double> each) {
        if (all.isEmpty()) {
            return;
        }
        int x1 = square(x - range);
        int x2 = square(x + range);
        int z1 = square(z - range);
        int z2 = square(z + range);
        // With more squares to visit than spots, checking every spot is cheaper
        if ((long) (x2 - x1 + 1) * (z2 - z1 + 1) >= all.size()) {
            look(all, x, y, z, range, each);
            return;
        }
        for (int i = x1; i <= x2; i++) {
            for (int j = z1; j <= z2; j++) {
                List<Spot<T>> here = squares.get(key(i, j));
                if (here != null) {
                    look(here, x, y, z, range, each);
                }
            }
        }
    }

    private static <T> void look(List<Spot<T>> spots, double x, double y, double z, double range,
                                 BiConsumer<T, Double> each) {
        for (Spot<T> s : spots) {
            double dx = s.x - x;
            double dy = s.y - y;
            double dz = s.z - z;
            double d = dx * dx + dy * dy + dz * dz;
            // Comparing against range squared gives the same result as comparing real distances,
            // without a square root.
            if (d <= range * range) {
                each.accept(s.who, d);
            }
        }
    }

    private record Spot<T>(T who, double x, double y, double z) {
    }
}
