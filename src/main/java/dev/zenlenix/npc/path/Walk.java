/*
 * Decides where a body 1.8 tall can stand on a Grid and which moves between neighbouring blocks it
 * may make. feet finds the standing height within a block, clear checks room for the body in a
 * column, and step combines the two to judge a move. The search uses these to expand nodes and the
 * route uses them to lay out and recheck points. spotUnder finds the block a free position is
 * standing on.
 */
package dev.zenlenix.npc.path;

/**
 * Where a body may stand on a {@link Grid} and which steps between blocks it may take.
 */
public final class Walk {

    private Walk() {}

    /** Standing height of the body. */
    public static final double HEIGHT = 1.8;
    /** The most a step may climb. */
    static final double STEP_UP = 1.01;
    /** The most a step may drop. */
    static final double DROP = 3.01;

    private static final double EPS = 0.001;

    /** Standing feet in block (x, y, z) as the number, {@link Double#NaN} when nothing stands there. */
    public static double feet(final Grid grid, final int x, final int y, final int z) {
        final double top = grid.top(x, y, z);
        // !(top > 0) also rejects NaN, and any top above 1, including UNLOADED, is not standable;
        // a top of 0.5 at y 64 gives feet 64.5.
        if (!(top > 0) || top > 1 || grid.danger(x, y, z)) return Double.NaN;
        final double feet = y + top;
        return clear(grid, x, feet, z) ? feet : Double.NaN;
    }

    /** Whether a body of {@link #HEIGHT} fits with its feet at the given height in column (x, z). */
    static boolean clear(final Grid grid, final int x, final double feet, final int z) {
        // Feet at 64.5 check blocks 63 to 66; feet at 65.0 check 64 to 66.
        final int from = (int) Math.floor(feet + EPS);
        final int to = (int) Math.floor(feet + HEIGHT - EPS);
        // Starting one block below the feet catches a tall block underneath, such as a fence
        // rising past its own cell; danger is checked only from the feet block up.
        for (int y = from - 1; y <= to; y++) {
            final double top = grid.top(x, y, z);
            if (top > 0 && y + top > feet + EPS) return false;
            if (y >= from && grid.danger(x, y, z)) return false;
        }
        return true;
    }

    /**
     * From standing at one block to standing at another.
     */
    static boolean step(final Grid grid, final int x1, final int y1, final int z1,
                        final int x2, final int y2, final int z2) {
        return step(grid, x1, z1, feet(grid, x1, y1, z1), x2, z2, feet(grid, x2, y2, z2));
    }

    /**
     * One step between known feet heights; a NaN height means no footing.
     * @param a feet where {@code (x1, z1)} stands
     * @param b feet where {@code (x2, z2)} stands
     */
    static boolean step(final Grid grid, final int x1, final int z1, final double a,
                        final int x2, final int z2, final double b) {
        // Climbs of more than 1.01 or drops of more than 3.01 are refused.
        if (Double.isNaN(a) || Double.isNaN(b) || b - a > STEP_UP || a - b > DROP) return false;
        final boolean diagonal = x1 != x2 && z1 != z2;
        if (diagonal) {
            // A diagonal must be level and clear through both corner columns.
            return Math.abs(a - b) < EPS && clear(grid, x1, a, z2) && clear(grid, x2, a, z1);
        }
        if (b > a + EPS) return clear(grid, x1, b, z1); // up: headroom at the new height where we start
        // A drop from 65 to 63 checks the destination column at 65 and 64, since the body crosses
        // at the old height and then sinks, which is how the route lays it out.
        for (double h = a; h > b + EPS; h -= 1) if (!clear(grid, x2, h, z2)) return false; // down: room at each height passed
        return true;
    }

    /**
     * The standable block under a point, looking from the point down up to four blocks. Null when
     * none is found, or when a block taller than a full one is met first.
     */
    public static int[] spotUnder(final Grid grid, final double x, final double y, final double z) {
        final int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Checks the point's own block and the four below it, five in all.
        for (int by = (int) Math.floor(y + EPS), d = 0; d <= 4; d++) {
            if (!Double.isNaN(feet(grid, bx, by - d, bz))) return new int[] {bx, by - d, bz};
            // A block taller than a full one, UNLOADED included, ends the search with null.
            if (grid.top(bx, by - d, bz) > 1) return null;
        }
        return null;
    }
}
