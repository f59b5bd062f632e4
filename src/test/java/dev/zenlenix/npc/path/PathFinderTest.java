package dev.zenlenix.npc.path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PathFinderTest {
    /** Stone up to y 63, air above but for the full blocks filled in. */
    static final class Blocks implements Grid {
        private final Set<List<Integer>> solid = new HashSet<>();

        Blocks fill(int x1, int y1, int z1, int x2, int y2, int z2) {
            for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) solid.add(List.of(x, y, z));
            return this;
        }

        @Override
        public double top(int x, int y, int z) {
            return y <= 63 || solid.contains(List.of(x, y, z)) ? 1 : 0;
        }

        @Override
        public boolean danger(int x, int y, int z) {
            return false;
        }
    }

    private static List<int[]> found(Grid g, int[] goal) {
        PathFinder f = new PathFinder(g, new int[] {0, 63, 0}, goal, 16, 2000);
        f.run(100_000);
        assertEquals(PathFinder.State.FOUND, f.state());
        List<int[]> path = f.path();
        assertArrayEquals(new int[] {0, 63, 0}, path.get(0));
        assertArrayEquals(goal, path.get(path.size() - 1));
        for (int i = 1; i < path.size(); i++) {
            int[] a = path.get(i - 1), b = path.get(i);
            assertTrue(Math.abs(a[0] - b[0]) <= 1 && Math.abs(a[2] - b[2]) <= 1 && b[1] - a[1] <= 1, "a step of one block");
        }
        return path;
    }

    /** The blocks walked along a path, a diagonal step counting the square root of two. */
    private static double walked(List<int[]> path) {
        double walked = 0;
        for (int i = 1; i < path.size(); i++) {
            walked += Math.hypot(path.get(i)[0] - path.get(i - 1)[0], path.get(i)[2] - path.get(i - 1)[2]);
        }
        return walked;
    }

    @Test
    void goesRoundAWallTheShortestWay() {
        Grid g = new Blocks().fill(3, 64, -3, 3, 65, 3);
        List<int[]> path = found(g, new int[] {6, 63, 0});
        for (int[] s : path) assertTrue(s[0] != 3 || Math.abs(s[2]) > 3, "not through the wall");
        // Past the wall's end at z 4 in ten steps, four of them diagonal; none cuts the wall's corner.
        assertEquals(6 + 4 * Math.sqrt(2), walked(path), 1e-9);
        // Round two walls along z -1: eight straight blocks, where a zigzag of as many steps walks further.
        assertEquals(8, walked(found(new Blocks().fill(1, 64, 0, 1, 65, 1).fill(5, 64, 0, 5, 65, 5), new int[] {6, 63, 0})));
    }

    @Test
    void climbsOneBlockAtATime() {
        Grid g = new Blocks().fill(3, 64, -1, 4, 64, 1).fill(4, 65, -1, 4, 65, 1);
        List<int[]> path = found(g, new int[] {4, 65, 0});
        assertArrayEquals(new int[] {3, 64, 0}, path.get(path.size() - 2));
    }

    @Test
    void noWayToAWalledInSpotOrPastTheRange() {
        Grid g = new Blocks().fill(9, 64, -1, 11, 65, -1).fill(9, 64, 1, 11, 65, 1)
            .fill(9, 64, 0, 9, 65, 0).fill(11, 64, 0, 11, 65, 0);
        PathFinder walled = new PathFinder(g, new int[] {0, 63, 0}, new int[] {10, 63, 0}, 16, 100_000);
        walled.run(100_000);
        assertEquals(PathFinder.State.NO_WAY, walled.state());
        assertTrue(walled.path().isEmpty());
        // The way round this wall's end, at z 6, lies outside a range of 4.
        Grid wall = new Blocks().fill(2, 64, -5, 2, 65, 5);
        PathFinder far = new PathFinder(wall, new int[] {0, 63, 0}, new int[] {4, 63, 0}, 4, 100_000);
        far.run(100_000);
        assertEquals(PathFinder.State.NO_WAY, far.state());
    }

    @Test
    void runsABudgetAtATimeAndGivesUpAtMaxNodes() {
        Grid g = new Blocks();
        PathFinder f = new PathFinder(g, new int[] {0, 63, 0}, new int[] {10, 63, 0}, 16, 2000);
        assertEquals(3, f.run(3));
        assertEquals(PathFinder.State.SEARCHING, f.state());
        f.run(1000);
        assertEquals(PathFinder.State.FOUND, f.state());
        assertEquals(11, f.path().size());

        PathFinder small = new PathFinder(g, new int[] {0, 63, 0}, new int[] {10, 63, 0}, 16, 5);
        small.run(1000);
        assertEquals(PathFinder.State.NO_WAY, small.state());
        assertEquals(5, small.looked());
    }
}
