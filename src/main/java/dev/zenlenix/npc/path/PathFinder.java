/*
 * Finds a route of standable blocks from start to goal with an A* search that can be paused and
 * resumed. The constructor seeds the heap with the start, and each run(budget) call closes up to
 * budget nodes, asking Walk which neighbouring blocks can be stepped to. path() follows the from
 * links back once state is FOUND. Nodes, cached heights and the heap persist between calls, so a
 * caller keeps calling run while state() is SEARCHING. Moves stay within range blocks of the start
 * on x and z, and the search gives up once maxNodes nodes have been closed.
 */
package dev.zenlenix.npc.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * The A* search, run a budget of nodes at a time rather than to its end in one call.
 *
 * Best-first over the steps {@link Walk} allows. The open heap and the visited nodes are kept on
 * the instance, so {@link #run(int)} can be called again to continue.
 */
public final class PathFinder {

    public enum State { SEARCHING, FOUND, NO_WAY }

    /**
     * The four straight moves come first, then the four diagonals, each as (dx, dz).
     */
    private static final int[][] SIDES = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
    };

    private static final class Node {
        final int x, y, z; final double feet;
        Node from; double cost; boolean closed;
        Node(final int x, final int y, final int z, final double feet) {
            this.x = x; this.y = y; this.z = z; this.feet = feet;
        }
    }

    /**
     * An entry fixes the cost at the time it is pushed; when a node is later reached more cheaply,
     * a new entry is pushed, and run skips the older one as stale.
     */
    private record Entry(Node node, double cost, double total) {}

    private final Grid grid;
    private final int[] start, goal;
    private final int range, maxNodes;
    private final Map<Long, Node> nodes = new HashMap<>();
    /** Feet heights, looked up once per block however often the search reaches it. */
    private final Map<Long, Double> heights = new HashMap<>();
    /**
     * Lowest total (cost plus guess) is polled first.
     */
    private final PriorityQueue<Entry> open = new PriorityQueue<>((a, b) -> Double.compare(a.total, b.total));
    private State state = State.SEARCHING;
    private int looked;
    private Node end;

    public PathFinder(final Grid grid, final int[] start, final int[] goal, final int range, final int maxNodes) {
        this.grid = grid; this.start = start; this.goal = goal; this.range = range; this.maxNodes = maxNodes;
        final Node first = new Node(start[0], start[1], start[2],
                Walk.feet(grid, start[0], start[1], start[2]));
        nodes.put(key(first.x, first.y, first.z), first);
        open.add(new Entry(first, 0, guess(first.x, first.z)));
    }

    private static long key(final int x, final int y, final int z) {
        // Packs x and z into 26 bits each and y into 12 bits, so coordinates that differ only by a
        // multiple of 2^26 on x or z, or 4096 on y, share a key.
        return ((long) (x & 0x3ffffff) << 38) | ((long) (z & 0x3ffffff) << 12) | (y & 0xfff);
    }

    private double feet(final int x, final int y, final int z) {
        final long k = key(x, y, z);
        Double known = heights.get(k);
        // NaN results are cached too, since a boxed NaN is non-null, so unstandable blocks are
        // also read from the grid only once.
        if (known == null) heights.put(k, known = Walk.feet(grid, x, y, z));
        return known;
    }

    /** Octile distance to the goal in the horizontal plane. */
    private double guess(final int x, final int z) {
        final double dx = Math.abs(x - goal[0]);
        final double dz = Math.abs(z - goal[2]);
        // 0.4142 approximates sqrt 2 minus 1, matching the diagonal cost: dx 3 and dz 1 give
        // 3.4142. Height is ignored, and no step costs less than the drop in this estimate, so it
        // never exceeds the true cost.
        return Math.max(dx, dz) + 0.4142 * Math.min(dx, dz);
    }

    public State state() { return state; }
    public int looked() { return looked; }

    /**
     * Search until the budget is spent, the goal is reached, or there is nowhere left
     * (or {@code maxNodes} have been opened).
     * @return nodes opened this time
     */
    public int run(final int budget) {
        int did = 0;
        while (state == State.SEARCHING && did < budget) {
            final Entry e = open.poll();
            // Reaching maxNodes ends the search as NO_WAY even while open nodes remain; the entry
            // polled here is dropped.
            if (e == null || looked >= maxNodes) { state = State.NO_WAY; break; }
            final Node n = e.node;
            // Stale entries, for nodes already closed or since pushed more cheaply, are skipped
            // without counting against the budget.
            if (n.closed || e.cost > n.cost) continue;
            n.closed = true;
            did++; looked++;

            // The goal is tested when a node is closed rather than when it is first reached, so
            // its cost is final; y must match exactly.
            if (n.x == goal[0] && n.y == goal[1] && n.z == goal[2]) {
                end = n; state = State.FOUND; break;
            }

            for (final int[] s : SIDES) {
                final boolean diagonal = s[0] != 0 && s[1] != 0;
                final int x = n.x + s[0], z = n.z + s[1];
                // Keeps the search inside a square of side 2 * range + 1 around the start; y is
                // not bounded.
                if (Math.abs(x - start[0]) > range || Math.abs(z - start[2]) > range) continue;
                /*
                 * Straight steps try one block up, then level, then down to three; diagonals only
                 * level. The first height that can be stood on and stepped to is taken.
                 */
                for (int dy = diagonal ? 0 : 1; dy >= (diagonal ? 0 : -3); dy--) {
                    final int y = n.y + dy;
                    final double feet = feet(x, y, z);
                    if (Double.isNaN(feet) || !Walk.step(grid, n.x, n.z, n.feet, x, z, feet)) continue;
                    // A level straight step costs 1 and a diagonal 1.4142; one block up adds 0.6
                    // and each block dropped adds 0.3, so a straight drop of two costs 1.6, the
                    // same as one block up.
                    final double cost = n.cost + (diagonal ? 1.4142 : 1) + (dy > 0 ? 0.6 : 0.3 * -dy);
                    final long k = key(x, y, z);
                    Node to = nodes.get(k);
                    if (to == null) {
                        nodes.put(k, to = new Node(x, y, z, feet));
                    } else if (to.closed || to.cost <= cost) break; // reached at least as cheaply
                    to.cost = cost; to.from = n;
                    open.add(new Entry(to, cost, cost + guess(x, z)));
                    break;
                }
            }
        }
        return did;
    }

    /** The path found, start to end; empty unless the goal was reached. */
    public List<int[]> path() {
        final List<int[]> out = new ArrayList<>();
        // Follows from links back to the start, whose from is null; end stays null unless FOUND,
        // which gives an empty list.
        for (Node n = end; n != null; n = n.from) out.add(new int[] {n.x, n.y, n.z});
        Collections.reverse(out);
        return out;
    }
}
