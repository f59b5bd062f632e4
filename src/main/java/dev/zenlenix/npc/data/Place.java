/*
 * A world name plus coordinates and facing, with a text form that parse and toString turn into
 * each other; NpcFile stores every place and patrol point in that form.
 */
package dev.zenlenix.npc.data;

import java.util.Arrays;

/**
 * A world and a position, written as "world x y z yaw pitch".
 */
public record Place(String world, double x, double y, double z, float yaw, float pitch) {

    /**
     * Keeps the world and replaces all five numbers.
     */
    public Place at(double nx, double ny, double nz, float nyaw, float npitch) {
        return new Place(world, nx, ny, nz, nyaw, npitch);
    }

    /**
     * The numbers are rounded to thousandths.
     */
    @Override
    public String toString() {
        return world + " " + n(x) + " " + n(y) + " " + n(z) + " " + n(yaw) + " " + n(pitch);
    }

    /** Whole numbers are written without ".0". */
    private static String n(double d) {
        // Rounds to thousandths. For example, 12.34567 gives 12.346, and a yaw of 90.1f, widened
        // to 90.0999984…, gives 90.1. A whole result such as 64.0 is written as 64, while values
        // of 1e15 or more keep Double.toString's form.
        double r = Math.round(d * 1000) / 1000D;
        return r == Math.rint(r) && Math.abs(r) < 1e15 ? Long.toString((long) r) : Double.toString(r);
    }

    /** The numbers are taken from the end, so the world name can have spaces. Anything else throws IllegalArgumentException. */
    public static Place parse(String text) {
        // Splits on single spaces; null or blank text gives fewer than six parts and throws.
        String[] parts = text == null ? new String[0] : text.trim().split(" ");
        int n = parts.length;
        try {
            if (n < 6) throw new NumberFormatException();
            double[] v = new double[5];
            for (int i = 0; i < 5; i++) {
                v[i] = Double.parseDouble(parts[n - 5 + i]);
                // NaN and infinities are no place
                if (!Double.isFinite(v[i])) throw new NumberFormatException();
            }
            // All but the last five parts form the world, so 'my world 1 64 -2 90 0' gives the
            // world 'my world'.
            return new Place(String.join(" ", Arrays.copyOf(parts, n - 5)), v[0], v[1], v[2], (float) v[3], (float) v[4]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("a place is <world> <x> <y> <z> <yaw> <pitch>, not '" + text + "'");
        }
    }
}
