package dev.zenlenix.npc.path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RouteTest {
    private static List<int[]> row(int... ys) {
        List<int[]> out = new ArrayList<>();
        for (int x = 0; x < ys.length; x++) out.add(new int[] {x, ys[x], 0});
        return out;
    }

    private static String shown(Route r) {
        return r.points().stream().map(p -> String.format("%.1f %.1f %.1f %d", p.x(), p.y(), p.z(), p.leg()))
            .collect(Collectors.joining(", "));
    }

    @Test
    void heightChangesSitNearTheLowerSpotAndTheEndIsOffsetWithinTheLastBlock() {
        Grid g = new PathFinderTest.Blocks().fill(1, 64, 0, 1, 64, 0);
        assertEquals("0.5 64.0 0.5 0, 0.7 64.0 0.5 1, 0.7 65.0 0.5 1, 1.5 65.0 0.5 1, "
            + "2.3 65.0 0.5 2, 2.3 64.0 0.5 2, 2.5 64.0 0.5 2, 2.7 64.0 0.3 2",
            shown(new Route(g, row(63, 64, 63), 9, -9)));
        // No end given, or one at the last centre: no extra point.
        assertEquals("0.5 64.0 0.5 0, 1.5 64.0 0.5 1", shown(new Route(g, row(63, 63), Double.NaN, 0.5)));
    }

    @Test
    void risesInPlaceWithFootingOnlyAtTheLowerCentre() {
        Route r = new Route(new PathFinderTest.Blocks().fill(1, 64, 0, 1, 64, 0), row(63, 64), 1.5, 0.5);
        double[] at = {0.5, 64, 0.5}, dir = new double[2];
        assertTrue(r.footing(at));
        r.move(at, 0.1, dir);
        assertFalse(r.footing(at));
        assertArrayEquals(new double[] {0.2, 0}, dir, 1e-9);
        // At the edge point the rest of the distance goes into rising, at most 0.34 a call.
        r.move(at, 5, dir);
        assertArrayEquals(new double[] {0.7, 64.34, 0.5}, at, 1e-9);
        r.move(at, 5, dir);
        r.move(at, 5, dir);
        assertEquals(65, at[1]);
        assertFalse(r.done());
        r.move(at, 5, dir);
        assertTrue(r.done());
        assertArrayEquals(new double[] {1.5, 65, 0.5}, at);
    }

    @Test
    void cutEndsAtTheCentreOfTheSpotBeingEntered() {
        Route r = new Route(new PathFinderTest.Blocks(), row(63, 63, 63, 63, 63), 4.5, 0.5);
        double[] at = {0.5, 64, 0.5}, dir = new double[2];
        r.move(at, 1.2, dir);
        assertArrayEquals(new int[] {2, 63, 0}, r.cut());
        r.move(at, 5, dir);
        assertTrue(r.done() && r.isCut());
        assertArrayEquals(new double[] {2.5, 64, 0.5}, at);
    }

    @Test
    void aBlockPutInTheWayBlocksTheRouteAtTheLegBefore() {
        PathFinderTest.Blocks g = new PathFinderTest.Blocks();
        Route r = new Route(g, row(63, 63, 63), 2.5, 0.5);
        g.fill(2, 64, 0, 2, 65, 0);
        double[] at = {0.5, 64, 0.5}, dir = new double[2];
        r.move(at, 5, dir, g);
        assertTrue(r.blocked() && r.done());
        assertArrayEquals(new double[] {1.5, 64, 0.5}, at);
        assertNull(r.cut());
    }
}
