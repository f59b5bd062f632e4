/*
 * Checks the script events printed at the console when players click, hit, kill, approach or
 * command an NPC. Each test makes the NPC Guide with guide() or its own create line, acts through
 * console lines, and matches the printed event lines. EV and OF hold the shared start and end of
 * those lines, and count tallies exact repeats where the number of events matters.
 */
package dev.zenlenix.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The events scripts hear: clicks, damage, death and respawn, arriving and failing, coming near. */
class EventsTest extends OnServer {
    /**
     * The prefix of every printed event line, ending just before the event's name.
     */
    private static final String EV = "[ZenleNix] event 'npc ";
    /**
     * The fields that close each event a player causes. The npc field is the lower-case key, while
     * name keeps the case.
     */
    private static final String OF = "name=Guide npc=guide player=Steve";

    private void guide() {
        // Five ticks pass after Steve joins before any test acts.
        type("/hypernpc create Guide world 0.5 64 3.5", "join Steve", "tick 5");
    }

    /**
     * Splits on the quoted literal with limit -1, so trailing empty pieces count. For example, "a
     * X b X" split on "X" gives 3 pieces, and 3 - 1 = 2 matches.
     */
    private static int count(String out, String what) {
        return out.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    void clicks() {
        guide();
        String right = type("click Steve Guide");
        // A right click raises both the specific "click" event and "any click".
        assertTrue(right.contains(EV + "click' click=right " + OF), right);
        assertTrue(right.contains(EV + "any click' click=right " + OF), right);
        String left = type("attack Steve Guide");
        // An attack counts as a left click and also raises "any click".
        assertTrue(left.contains(EV + "left click' click=left " + OF), left);
        assertTrue(left.contains(EV + "any click' click=left " + OF), left);
    }

    @Test
    void clickPermissionRefusesOthers() {
        guide();
        type("run set click permission of npc \"Guide\" to \"guide.talk\"");
        // Without the permission, neither a click nor an attack prints any line containing
        // "click".
        assertFalse(type("click Steve Guide", "attack Steve Guide").contains("click"));
        type("perm Steve guide.talk");
        assertTrue(type("click Steve Guide").contains(EV + "click' click=right " + OF));
    }

    @Test
    void damageDeathRespawn() {
        guide();
        // With a max health of 4, a hit of 1 raises only damage, with its cause and amount. The
        // next hit of 5 is more than the 3 left, so it kills.
        type("run make npc \"Guide\" vulnerable", "run set max health of npc \"Guide\" to 4",
            "run set respawn time of npc \"Guide\" to 0.3");
        assertTrue(type("attack Steve Guide 1").contains(EV + "damage' attacker=Steve cause=entity attack damage=1 " + OF));
        // Ten ticks pass after the death without a respawn. The respawn only shows after "wait
        // 0.5", which is longer than the 0.3 seconds set.
        String killed = type("attack Steve Guide 5", "tick 10");
        assertTrue(killed.contains(EV + "death' killer=Steve " + OF), killed);
        assertFalse(killed.contains("respawn"), killed);
        assertTrue(type("wait 0.5").contains(EV + "respawn' name=Guide npc=guide"));
        assertTrue(type("entities").contains("mannequin name=Guide"));
    }

    @Test
    void invulnerableHitIsRefusedAndDeathWithoutRespawnTimeDespawns() {
        guide();
        // While invulnerable, a hit of 30 is still a left click, but it raises no damage or death,
        // and the body stays.
        String hit = type("attack Steve Guide 30", "entities");
        assertTrue(hit.contains(EV + "left click'"), hit);
        assertFalse(hit.contains("damage") || hit.contains("death"), hit);
        assertTrue(hit.contains("mannequin name=Guide"), hit);
        // Once vulnerable and with no respawn time set, the killed NPC ends despawned.
        type("run make npc \"Guide\" vulnerable", "attack Steve Guide 30", "tick 20");
        assertTrue(type("run print npc spawned \"Guide\"").contains("false"));
    }

    @Test
    void arriveAndPathFail() {
        guide();
        // Players A and B stand where the patrol should go, because the patrol names players and
        // its points are their spots.
        type("join A 4.5 64 3.5", "join B 0.5 64 7.5");
        String walked = type("run make npc \"Guide\" walk to 2.5, 64, 3.5 in \"world\"", "tick 40");
        assertTrue(walked.contains(EV + "arrive' location=2.5, 64, 3.5 in world name=Guide npc=guide"), walked);
        String patrol = type("run make npc \"Guide\" patrol \"A\", \"B\"", "tick 80");
        // The patrol numbers its points from 1 in the order given.
        assertTrue(patrol.contains("location=4.5, 64, 3.5 in world name=Guide npc=guide point=1"), patrol);
        assertTrue(patrol.contains("location=0.5, 64, 7.5 in world name=Guide npc=guide point=2"), patrol);
        // A target 500 blocks away fails within two ticks with the reason "too far".
        String far = type("run make npc \"Guide\" walk to 500, 64, 3 in \"world\"", "tick 2");
        assertTrue(far.contains(EV + "path fail' location=500, 64, 3 in world name=Guide npc=guide reason=too far"), far);
    }

    @Test
    void walkCutByDeathFailsWithItsReason() {
        guide();
        // A death in the middle of a walk ends the walk with a path fail whose reason is died.
        type("run make npc \"Guide\" vulnerable", "run make npc \"Guide\" walk to 9.5, 64, 3.5 in \"world\"", "tick 3");
        assertTrue(type("attack Steve Guide 30").contains("path fail' location=9.5, 64, 3.5 in world name=Guide npc=guide reason=died"));
    }

    @Test
    void nearOncePerComing() {
        // Steve starts 10 blocks off, outside the near distance of 3. Moving him to 2.5 blocks
        // raises near once, even over 15 ticks of staying there. Leaving and coming back raises it
        // once more.
        type("/hypernpc create Guide world 0.5 64 0.5", "run set near distance of npc \"Guide\" to 3", "join Steve 0.5 64 10.5");
        assertFalse(type("tick 5").contains("near"));
        assertEquals(1, count(type("move Steve 0.5 64 3", "tick 5", "tick 5", "tick 5"), EV + "near' " + OF));
        assertEquals(1, count(type("move Steve 0.5 64 10", "tick 5", "move Steve 0.5 64 2", "tick 5"), EV + "near' " + OF));
    }

    @Test
    void nearLeavesOnlyPastDistancePlusOneAndCountsOnlyWhoSeesIt() {
        // At z 4.4 Steve is 3.9 blocks away, which is past 3 but not past 4, so he has not left,
        // and coming back raises nothing new. Alex, who cannot see the NPC, raises nothing even at
        // 1.5 blocks.
        type("/hypernpc create Guide world 0.5 64 0.5", "run set near distance of npc \"Guide\" to 3", "join Steve 0.5 64 2");
        assertTrue(type("tick 5").contains(EV + "near' " + OF));
        assertFalse(type("move Steve 0.5 64 4.4", "tick 5", "move Steve 0.5 64 2", "tick 5").contains("near"));
        type("join Alex 0.5 64 10", "run hide npc \"Guide\" from \"Alex\"");
        assertFalse(type("move Alex 0.5 64 2", "tick 5").contains("Alex"));
    }
}
