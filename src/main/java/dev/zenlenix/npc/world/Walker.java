/*
 * Drives one NPC's movement per tick as a small state machine over goal. A walk goes once to a
 * target, a patrol cycles through points kept in the NPC data, and a follow chases an entity's
 * current location. tick turns the goal into a PathFinder search, lets the manager spend budget on
 * it across ticks, builds a Route from a found path, and calls go to move the body along it.
 * Patrol and follow are written into NpcData and restored by startKept on spawn, while a walk
 * lives only in fields. ground records the last solid footing so halt, rest and land can settle or
 * drop a body left mid-air.
 */
package dev.zenlenix.npc.world;

import dev.zenlenix.npc.data.NpcData;
import dev.zenlenix.npc.data.Place;
import dev.zenlenix.npc.path.PathFinder;
import dev.zenlenix.npc.path.Route;
import dev.zenlenix.npc.path.Walk;
import dev.zenlenix.runtime.LocationValue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * One {@code walks to} / {@code patrols} / {@code follows}: deciding what the NPC is after, finding the way with the
 * path finder as the budget allows, and letting the {@link Route} walk it. Which of the three it is is answered by
 * {@link #goal}, and everything here either turns on that field or is one part of the {@link #tick()} that does.
 */
final class Walker {
    /** Within this distance a follower stands still. */
    private static final double BESIDE = 2.5;
    /** Re-finds tried when the route is blocked before a walk or patrol leg is given up on. */
    private static final int RETRIES = 4;
    /** Ticks a follower waits before searching again after its first, second and later failed searches. */
    private static final int[] REST = {100, 200, 600};

    enum Goal { NONE, WALK, PATROL, FOLLOW }

    private final NpcManager manager;
    private final Npc npc;

    /**
     * NONE with a route still set means a cut route is being finished, such as a fall after stop.
     */
    private Goal goal = Goal.NONE;
    /** Where the current search is heading, and at what speed (0 or less = the configured speed). */
    private Place target;
    private double speed;
    /**
     * Non-null while a search is out; tick clears it once its state has left SEARCHING and no
     * route is still being walked.
     */
    private PathFinder finder;
    /**
     * The exact location the pending search aims at, whose X and Z become the end of the Route
     * built from it.
     */
    private Location finderTo;
    private Route route;
    /**
     * Counted in go each time a walk or patrol route is blocked; reset by walk, patrol and
     * advance.
     */
    private int retries;
    /** While a PATROL waits its rest: the tick the next leg may start. */
    private long waitUntil;
    /** The next patrol point, and the direction a ping-pong patrol is going. */
    private int point;
    private int way = 1;
    /** While a FOLLOW runs: the followed entity's id, and the spot the route was measured to. */
    private UUID following;
    private Location followedTo;
    /** The tick of the last follow search; the next comes ten ticks later at the soonest. */
    private long followedAt;
    /** Follow searches in a row that came back with nothing: each miss waits longer before the next search. */
    private int lost;
    /** The last place the route found solid footing at. */
    private Place ground;

    Walker(NpcManager manager, Npc npc) {
        this.manager = manager;
        this.npc = npc;
    }

    /**
     * A cut route still counts as moving until it reports done.
     */
    boolean moving() {
        return route != null && !route.done();
    }

    /** Whether a walk is running, a search is out, or a route is still being walked. */
    boolean busy() {
        return goal == Goal.WALK || finder != null || moving();
    }

    // ---- starting and stopping ----

    /** {@code walks to} - one route, not kept in the NPC's data. Replaces whatever runs. */
    void walk(Place to, double blocksASecond) {
        // Clearing first also drops any kept patrol or follow, so only one goal is ever active.
        stop();
        goal = Goal.WALK;
        target = to;
        speed = blocksASecond;
        retries = 0;
    }

    /**
     * {@code patrols} - kept in the NPC's data, so it starts again when the NPC spawns again. Replaces whatever runs.
     */
    void patrol(List<Place> places, boolean back, double wait, double blocksASecond) {
        stop();
        NpcData d = npc.data();
        // stop has already emptied the list, so it now holds exactly the given places.
        d.patrol.addAll(places);
        d.patrolBack = back;
        d.patrolWait = wait;
        d.patrolSpeed = blocksASecond;
        point = 0;
        way = 1;
        retries = 0;
        manager.changed();
        startKept();
    }

    /** {@code follows} - a followed player is kept in the NPC's data like a patrol. */
    void follow(Entity who, double blocksASecond) {
        stop();
        goal = Goal.FOLLOW;
        following = who.getUniqueId();
        speed = blocksASecond;
        // A non-player is followed only through the fields and is forgotten when the NPC respawns.
        if (who instanceof Player) {
            // Only a player is kept, by UUID, so the follow starts again after a respawn.
            npc.data().follow = who.getUniqueId().toString();
            npc.data().followSpeed = blocksASecond;
            manager.changed();
        }
    }

    /** Ends whatever is running - walking, patrolling, following - behind the NPC, forgetting what kept it. */
    void stop() {
        NpcData d = npc.data();
        // The manager is told of a change only when something kept was actually removed.
        if (!d.patrol.isEmpty() || d.follow != null) {
            d.patrol.clear();
            d.follow = null;
            manager.changed();
        }
        // goal is NONE before halt runs, so halt settles the body as if nothing were running.
        goal = Goal.NONE;
        following = null;
        halt();
    }

    /** Stops everything, but only if the given goal is running or kept. */
    void stop(Goal which) {
        // && binds tighter than ||: stop(WALK) during a patrol does nothing, while stop(PATROL)
        // also clears a patrol that is kept but not yet running.
        if (goal == which || which == Goal.PATROL && !npc.data().patrol.isEmpty()
                || which == Goal.FOLLOW && npc.data().follow != null) stop();
    }

    /** Releases the feet. On its footing the NPC settles; mid-fall the route is only cut, so it keeps falling. */
    private void halt() {
        finder = null;
        waitUntil = 0;
        followedTo = null;
        lost = 0;
        if (moving() && npc.entity() != null) {
            if (onGround()) {
                route = null;
                // settle receives true for NONE or WALK and false for patrol and follow.
                npc.settle(goal == Goal.NONE || goal == Goal.WALK);
            } else {
                // A cut route keeps its fall; go later finds it done and cut and settles then.
                route.cut();
            }
        } else {
            route = null;
        }
    }

    /** Whether the body is at the last footing the route found. */
    private boolean onGround() {
        Place p = npc.data().place;
        // Compares the three coordinates exactly, so any movement off the recorded footing counts
        // as off the ground.
        return ground != null && p.x() == ground.x() && p.y() == ground.y() && p.z() == ground.z();
    }

    private void clear() {
        finder = null;
        route = null;
        waitUntil = 0;
        followedTo = null;
        lost = 0;
    }

    /** The NPC was put somewhere else: a walk ends without an event, and the route and footing are forgotten. */
    void moved() {
        if (goal == Goal.WALK) goal = Goal.NONE;
        clear();
        ground = null;
    }

    /**
     * The walking was interrupted: the body is put back on its footing and the route forgotten. A walk ends and
     * reports why; a patrol or follow searches again on a later tick.
     */
    void interrupted(String why) {
        boolean walked = goal == Goal.WALK;
        // rest must come before clear, since it relies on moving() and clear drops the route.
        rest();
        clear();
        if (walked) {
            goal = Goal.NONE;
            fail(why);
        }
    }

    /** Puts a body that is off its footing along a route back on the last footing the route found. */
    void rest() {
        if (moving() && ground != null && !onGround()) {
            npc.data().place = ground;
        }
    }

    /** Drops a body that is off its footing along a route onto the ground under it, and forgets the route. */
    void land() {
        if (moving() && !onGround() && npc.entity() != null) {
            Place p = npc.data().place;
            BlockGrid g = BlockGrid.live(npc.entity().getWorld());
            // With no spot under the body nothing is stepped, but the route is still dropped.
            int[] s = Walk.spotUnder(g, p.x(), p.y(), p.z());
            if (s != null) npc.step(p.x(), Walk.feet(g, s[0], s[1], s[2]), p.z());
        }
        route = null;
    }

    /** The entity has spawned: a kept patrol or follow starts again, unless a walk is running. */
    void spawned() {
        ground = null;
        if (goal != Goal.WALK) startKept();
    }

    /** Takes up again whatever is kept in the data - a patrol's point, a follower's leash. */
    private void startKept() {
        NpcData d = npc.data();
        if (!d.patrol.isEmpty()) {
            goal = Goal.PATROL;
            speed = d.patrolSpeed;
            // Only reached with a non-empty list, so the bound is at least 0: point 5 on a
            // three-point patrol becomes 2.
            point = Math.min(point, d.patrol.size() - 1);  // the patrol may be shorter than it was
            waitUntil = 0;
        } else if (d.follow != null) {
            try {
                // A stored text that is not a UUID is wiped from the data instead of failing on
                // every spawn.
                following = UUID.fromString(d.follow);
                goal = Goal.FOLLOW;
                speed = d.followSpeed;
            } catch (IllegalArgumentException ignored) {
                // not a UUID: the follow is forgotten
                d.follow = null;
            }
        }
    }

    /** The entity is gone, as by unloading: a walk fails; a patrol or follow is kept. */
    void tickAway() {
        if (goal == Goal.WALK) {
            goal = Goal.NONE;
            clear();
            fail("unloaded");
        }
    }

    // ---- ticking ----

    /** One tick: starts searches, spends the search budget, turns a found path into a route, and walks it. */
    void tick() {
        if (goal == Goal.NONE && route == null) return;  // nothing to do for an NPC that walks nowhere

        // A cut route may still be falling, yet a new search may start from the spot where it was
        // cut.
        boolean free = finder == null && (route == null || route.isCut());
        if (goal == Goal.FOLLOW) {
            tickFollow();
        } else if (goal == Goal.WALK && free) {
            search();
        } else if (goal == Goal.PATROL && free && manager.ticks() >= waitUntil) {
            List<Place> places = npc.data().patrol;
            if (places.isEmpty()) {
                goal = Goal.NONE;
                return;
            }
            // floorMod keeps point in range if the list shrank since the last leg.
            point = Math.floorMod(point, places.size());  // the patrol may have shrunk
            target = places.get(point);
            search();
        }
        if (finder != null) {
            // manager.spend decides how much of the search happens this tick; an unfinished search
            // carries over to later ticks.
            if (finder.state() == PathFinder.State.SEARCHING) manager.spend(finder);
            // A finished search waits while a route is still moving, so a new path is never
            // swapped in mid-fall.
            if (finder.state() != PathFinder.State.SEARCHING && !moving()) {
                // the search has ended: found or not
                PathFinder f = finder;
                Location to = finderTo;
                finder = null;
                if (f.state() != PathFinder.State.FOUND) {
                    route = null;
                    failed("no way");
                    return;
                }
                lost = 0;  // a way exists again: the rests start from the shortest once more
                // The route ends at the searched location's X and Z rather than at the block
                // centre of the goal spot.
                route = new Route(BlockGrid.live(to.getWorld()), f.path(), to.getX(), to.getZ());
                standUp();
            }
        }
        if (route != null && npc.entity() != null) go();
    }

    /** Any pose but standing or sneaking is changed to standing before the NPC walks. */
    private void standUp() {
        String pose = npc.data().pose;
        if (!pose.equals("standing") && !pose.equals("sneaking")) {
            npc.data().pose = "standing";
            manager.changed();
            npc.applyPose();
        }
    }

    /** One tick of walking, and whatever the feet do with having arrived */
    private void go() {
        // At 4.3 blocks a second this is 0.215 blocks a tick; a speed of 0 or less falls back to
        // the configured speed.
        double perTick = (speed > 0 ? speed : manager.settings().speed()) / 20.0;
        Place p = npc.data().place;
        double[] at = {p.x(), p.y(), p.z()};
        double[] dir = new double[2];
        // move writes the new position into at and the heading into dir in place.
        route.move(at, perTick, dir, BlockGrid.live(npc.entity().getWorld()));
        if (dir[0] != 0 || dir[1] != 0) npc.turnTo(LookMath.yaw(dir[0], dir[1]));
        npc.step(at[0], at[1], at[2]);
        if (route.footing(at)) ground = npc.data().place;  // solid footing this tick
        if (route.blocked()) {
            // A follow searches again; a walk or patrol retries a few times before it fails.
            route = null;
            if (goal == Goal.FOLLOW) {
                followedTo = null;  // search again on the next round
            } else if (goal == Goal.NONE) {
                npc.settle(true);
            } else if (finder == null && ++retries > RETRIES) failed("blocked");
        } else if (route.done()) {
            // A cut route is done without having arrived.
            boolean cut = route.isCut();
            route = null;
            if (!cut) {
                arrived();
            } else if (finder == null) {
                // cut short with no new search coming: settle where it stands
                npc.settle(goal == Goal.NONE);
            }
        }
    }

    /** The end of the route was reached: a walk ends, a patrol moves on to its next point after its wait, and a
     * follow only settles. */
    private void arrived() {
        // Only a finished walk settles with true.
        npc.settle(goal == Goal.WALK);
        if (goal == Goal.FOLLOW) return;
        LocationValue where = value(npc.data().place);
        if (goal == Goal.WALK) {
            goal = Goal.NONE;
            manager.events().fire("npc arrive", npc.key(), npc.plainName(), null, "location", where);
        } else if (goal == Goal.PATROL) {
            // Taken before advance moves point on.
            int reached = point + 1;  // the point as the script counts them, from one
            // and the next point, one rest from now
            advance();
            // A patrolWait of 2.5 seconds holds the next leg for 50 ticks.
            waitUntil = manager.ticks() + Math.round(npc.data().patrolWait * 20);
            manager.events().fire("npc arrive", npc.key(), npc.plainName(), null, "location", where, "point", (double) reached);
        }
    }

    private void advance() {
        retries = 0;
        NpcData d = npc.data();
        int n = d.patrol.size();
        if (n == 0) return;  // the patrol was emptied: nowhere left to be
        if (d.patrolBack && n > 1) {
            // Ping-pong on three points visits 0, 1, 2, 1, 0, 1 by flipping way at either end
            // before stepping.
            if (point + way < 0 || point + way >= n) way = -way;
            point += way;
        } else {
            point = (point + 1) % n;
        }
    }

    /** Closes the gap to the followed entity: searches again at most every ten ticks, and meanwhile walks the
     * last route. */
    private void tickFollow() {
        Entity who = following == null ? null : Bukkit.getEntity(following);
        World w = npc.entity().getWorld();
        if (who == null || !who.isValid() || !who.getWorld().equals(w)) {
            halt();  // the followed entity is gone or in another world: stand still
            return;
        }
        Location to = who.getLocation();
        Place p = npc.data().place;
        double dx = to.getX() - p.x(), dy = to.getY() - p.y(), dz = to.getZ() - p.z();
        // Close enough: stop walking.
        if (dx * dx + dy * dy + dz * dz <= BESIDE * BESIDE) {
            // Halts only a live search or an uncut route, so a body already falling on a cut route
            // keeps falling.
            if (finder != null || moving() && !route.isCut()) halt();
            return;
        }
        // Search again when the target has moved more than a block and a half from where the route was measured to.
        boolean moved = followedTo == null || !followedTo.getWorld().equals(w) || followedTo.distanceSquared(to) > 1.5 * 1.5;
        // Once the target has moved more than six blocks from the last measured spot, a follower
        // in back-off searches on this tick.
        if (lost > 0 && followedTo != null && followedTo.getWorld().equals(w) && followedTo.distanceSquared(to) > 6 * 6) {
            lost = 0;  // walked far enough that there may be a way now: the rests start from the shortest again
            // Ten ticks back makes the ten-tick gap below pass at once.
            followedAt = manager.ticks() - 10;
        }
        // A search needs no search out, ten ticks since the last, and a reason: the target moved,
        // or there is no usable route.
        if (finder == null && manager.ticks() >= followedAt + 10 && (moved || route == null || route.isCut())) {
            followedAt = manager.ticks();
            followedTo = to;
            // Yaw and pitch are irrelevant to the search, so they are 0.
            target = new Place(w.getName(), to.getX(), to.getY(), to.getZ(), 0, 0);
            search();
        }
    }

    // ---- the search ----

    /**
     * A new search for {@link #target}, from the spot under the feet, or from where the route is cut while moving.
     * A start or goal with nowhere to stand is a failure.
     */
    private void search() {
        finder = null;
        World w = npc.entity().getWorld();
        if (!w.getName().equals(target.world())) { failed("other world"); return; }
        Place p = npc.data().place;
        int range = manager.settings().range();
        // A box, not a radius.
        if (Math.max(Math.abs(target.x() - p.x()), Math.abs(target.z() - p.z())) > range) {
            failed("too far");
            return;
        }
        BlockGrid grid = BlockGrid.search(w);
        // While moving, route.cut() both ends the route and gives the spot the new search starts
        // from.
        int[] from = moving() ? route.cut() : Walk.spotUnder(grid, p.x(), p.y(), p.z());
        if (from == null) { failed("not on the ground"); return; }
        int[] to = Walk.spotUnder(grid, target.x(), target.y(), target.z());
        if (to == null) { failed("nowhere to stand"); return; }
        finderTo = new Location(w, target.x(), target.y(), target.z());
        finder = new PathFinder(grid, from, to,
                range, manager.settings().maxNodes());
    }

    private void failed(String why) {
        finder = null;
        switch (goal) {
            case WALK -> { halt(); goal = Goal.NONE; fail(why); }
            // A patrol skips the point it could not reach and rests 100 ticks before the next leg,
            // staying a patrol.
            case PATROL -> { halt(); advance(); waitUntil = manager.ticks() + 100; fail(why); }
            default -> {
                // FOLLOW: the route is cut, and the next search waits longer after each failure.
                if (moving()) route.cut();
                // After the first miss the next search is 100 ticks away (followedAt + 10), then
                // 200, then 600 for every later miss.
                followedAt = manager.ticks() + REST[Math.min(lost, REST.length - 1)] - 10;
                lost++;
            }
        }
    }

    /** Fires the path fail event with the reason and the target. */
    private void fail(String why) {
        // With no target yet, the location is sent as null.
        manager.events().fire("npc path fail", npc.key(), npc.plainName(), null,
                "reason", why, "location", target == null ? null : value(target));
    }

    static LocationValue value(Place p) {
        return new LocationValue(p.world(), p.x(), p.y(), p.z(), p.yaw(), p.pitch());
    }
}
