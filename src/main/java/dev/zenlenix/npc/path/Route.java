/*
 * Turns a list of blocks from the search into points and moves a body along them a distance at a
 * time. The constructor builds every point once. move advances a position and heading toward the
 * point at next, calling passed as each point is reached; when given a grid, passed may mark the
 * route blocked. cut pulls the end in to the current spot, done reports when next reaches end or
 * the route is blocked, and footing tells whether the body is where a height-changing leg may
 * start.
 */
package dev.zenlenix.npc.path;

import java.util.ArrayList;
import java.util.List;

/**
 * One path laid out as points, walked a distance at a time.
 *
 * Each spot becomes a point at its centre. Where the ground height changes between two spots, two
 * more points are added near the block edge, so the body rises or sinks in place there.
 */
public final class Route {

    /** The most the body rises or sinks in place per call to {@link #move}. */
    private static final double RISE = 0.34;
    /** How far from a spot's centre, as a share of the step, the height change is placed. */
    private static final double EDGE = 0.2;

    /**
     * Tolerance for comparing heights.
     */
    private static final double EPS = 0.001;

    /**
     * leg is the index of the spot a point belongs to; the two height-change points carry the leg
     * of the spot being entered.
     */
    public record Point(double x, double y, double z, int leg) {}

    private final List<int[]> spots;
    private final List<Point> points = new ArrayList<>();
    /** The index of the point at the centre of each spot. */
    private final int[] middle;
    private final double[] height; // ground height at the middle point, per spot
    private int next;              // the point being walked to
    private int end;               // exclusive; shorter once cut
    private boolean cut, blocked;

    public Route(final Grid grid, final List<int[]> spots, final double endX, final double endZ) {
        this.spots = spots;
        middle = new int[spots.size()];
        height = new double[spots.size()];
        double fx = 0, fy = 0, fz = 0;

        for (int i = 0; i < spots.size(); i++) {
            final int[] s = spots.get(i);
            final double x = s[0] + 0.5, z = s[2] + 0.5;
            double y = Walk.feet(grid, s[0], s[1], s[2]);
            if (Double.isNaN(y)) y = s[1] + 1; // no footing now; assume a full block

            // Going up, both points sit EDGE of the way from the previous centre, so the body
            // climbs near the lower spot: (0.5, 64, 0.5) to (1.5, 65, 0.5) adds (0.7, 64, 0.5) and
            // (0.7, 65, 0.5) before the centre.
            if (i > 0 && y > fy + EPS) {
                final double ex = fx + (x - fx) * EDGE, ez = fz + (z - fz) * EDGE;
                points.add(new Point(ex, fy, ez, i));
                points.add(new Point(ex, y, ez, i));
            } else if (i > 0 && y < fy - EPS) {
                // Going down, the points sit EDGE short of the new centre, so the body crosses at
                // the old height and then sinks: from x 0.5 to 1.5, they fall at x 1.3.
                final double ex = x - (x - fx) * EDGE, ez = z - (z - fz) * EDGE;
                points.add(new Point(ex, fy, ez, i));
                points.add(new Point(ex, y, ez, i));
            }

            // Taken before the centre point is added, so it is that point's index.
            middle[i] = points.size();
            height[i] = y;
            points.add(new Point(x, y, z, i));
            fx = x; fy = y; fz = z;
        }

        // A final point toward the requested end, kept within EDGE of the last spot's centre.
        if (!spots.isEmpty()) {
            final int[] last = spots.get(spots.size() - 1);
            // Clamped per axis, so on a diagonal the point may be up to EDGE * sqrt 2 from the
            // centre; a NaN end coordinate gives no offset on that axis.
            final double x = last[0] + 0.5 + clamp(endX - last[0] - 0.5);
            final double z = last[2] + 0.5 + clamp(endZ - last[2] - 0.5);
            // The point keeps the last spot's height and is skipped when it lies within 0.02 of
            // that spot's centre.
            if (Math.hypot(x - fx, z - fz) > 0.02) points.add(new Point(x, fy, z, spots.size() - 1));
        }
        end = points.size();
    }

    private static double clamp(final double d) { return Double.isNaN(d) ? 0 : Math.max(-EDGE, Math.min(EDGE, d)); }

    public List<Point> points() { return points; }
    public boolean done() { return blocked || next >= end; }
    public boolean blocked() { return blocked; }

    /**
     * Shortens the route to end at the centre of the current leg's spot.
     * @return the spot the route now ends at, or null when there is nothing to cut
     */
    public int[] cut() {
        // An empty route or a blocked one gives nothing to cut.
        if (next < points.size() && !blocked) {
            cut = true;
            // The leg of the point being walked to, or of the last kept point once the walk is
            // already done.
            final int leg = points.get(Math.min(next, end - 1)).leg;
            // The route now ends just after the current spot's centre point, or after the point
            // being walked to if that lies past the centre, such as the final offset point; min
            // never moves end further, so a route already walked is not lengthened.
            end = Math.min(Math.max(next, middle[leg]) + 1, end);
            return spots.get(leg);
        }
        return null;
    }

    public boolean isCut() { return cut; }

    /**
     * Whether the body stands where it may go on: on a leg that changes height, it must be exactly
     * at the centre of the previous spot.
     */
    public boolean footing(final double[] at) {
        if (done()) return true;
        final int leg = points.get(next).leg;
        // The first leg and level legs never require the body to be at a particular place.
        if (leg == 0 || Math.abs(height[leg] - height[leg - 1]) <= EPS) return true;
        final Point from = points.get(middle[leg - 1]);
        // The comparison is exact; move copies a point's coordinates into at on arrival, so this
        // holds after reaching that centre by move.
        return at[0] == from.x && at[1] == from.y && at[2] == from.z;
    }

    /**
     * Walk up to the given distance along the route.
     * @param at position, mutated
     * @param blocks how far the body may go
     * @param dir heading, mutated — kept when moving only vertically
     * @return true when at least one point was passed
     */
    public boolean move(final double[] at, double blocks, final double[] dir) {
        return move(at, blocks, dir, null);
    }

    /**
     * @param grid used to re-check each step as a new leg is entered, or null to skip the check
     */
    public boolean move(final double[] at, double blocks, final double[] dir, final Grid grid) {
        final int before = next;
        while (blocks > 1e-6 && !done()) {
            final Point p = points.get(next);
            final double dx = p.x - at[0], dy = p.y - at[1], dz = p.z - at[2];
            final double flat = Math.sqrt(dx * dx + dz * dz);

            // The body is directly above or below the next point.
            if (flat < 1e-6 && Math.abs(dy) > 1e-6) {
                // Rising or sinking in place, at most RISE per call.
                at[1] = Math.abs(dy) <= RISE ? p.y : at[1] + Math.copySign(RISE, dy);
                // Only reaching the point's height passes it; otherwise the next call continues
                // the rise or fall.
                if (at[1] == p.y) passed(grid);
                // Any remaining distance is left unused, so a rise of 1 at RISE 0.34 takes three
                // calls: 0.34, 0.68, then the last 0.32.
                break;
            }

            final double far = Math.sqrt(flat * flat + dy * dy);
            // The heading is the unnormalised horizontal vector (x, z) to the point, and is left
            // unchanged for purely vertical moves.
            if (flat > 1e-6) { dir[0] = dx; dir[1] = dz; }

            if (far <= blocks) {
                // Copies the point exactly, which footing relies on.
                at[0] = p.x; at[1] = p.y; at[2] = p.z;
                blocks -= far;
                passed(grid);
            } else {
                // Moves along the straight line in three dimensions, so height covered also uses
                // up the distance.
                at[0] += dx / far * blocks;
                at[1] += dy / far * blocks;
                at[2] += dz / far * blocks;
                blocks = 0;
            }
        }
        return next != before;
    }

    /** Advances to the next point; on entering a new leg, re-checks that step when a grid is given. */
    private void passed(final Grid grid) {
        final int leg = points.get(next).leg;
        next++;
        // Every spot has a centre point, so the leg rises by one at a time and the new leg is leg
        // + 1.
        if (grid != null && next < end && points.get(next).leg != leg) {
            final int[] a = spots.get(leg), b = spots.get(leg + 1);
            // Rechecks the step using the blocks' coordinates as they stand now; a failed step
            // marks the route blocked, which makes done true.
            blocked = !Walk.step(grid, a[0], a[1], a[2], b[0], b[1], b[2]);
        }
    }
}
