/*
 * Types script lines that begin with "run" at the console and checks both what they print and the
 * entity listing. The tests cover making and removing NPCs, their looks, stats saved to npcs.yml,
 * orders such as walk, look, say and sit, patrols and following, queries, and NPCs made as
 * creatures. The helpers a and x read A's listing line and its x coordinate, and many checks build
 * on them.
 */
package dev.zenlenix.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The script lines of jobs 13 to 18, typed at the console. */
class ScriptLinesTest extends OnServer {
    /**
     * Creates the NPC A at 0.5, 64, 3.5; most tests start from it.
     */
    private static final String A = "run create npc \"A\" at 0.5, 64, 3.5 in \"world\"";

    /** The NPC A's line in the entity list. */
    private String a() {
        // Gives "" when A has no body, so endsWith and contains checks fail with a readable
        // message.
        return type("entities").lines().filter(l -> l.contains("mannequin name=A")).findFirst().orElse("");
    }

    /** Where A stands along x. */
    private double x() {
        // The printed location reads "x, y, z in world", so the first comma-separated field is x.
        return Double.parseDouble(type("run print location of npc \"A\"").split(",")[0]);
    }

    @Test
    void making() {
        // The rename changes the key to b. Setting the name changes only the shown name, Bee.
        type(A, "run rename npc \"A\" to \"B\"", "run set name of npc \"B\" to \"Bee\"",
                "run teleport npc \"B\" to 5, 64, 5 in \"world\"", "run despawn npc \"B\"");
        // Lookups ignore case, so "b" finds B.
        assertEquals("false", type("run print npc spawned \"b\"").strip());
        assertTrue(type("run spawn npc \"B\"", "entities").contains("mannequin name=Bee at=5.0,64.0,5.0"));
        // Spawning with a place overrides the stored one, which was 5, 64, 5.
        assertTrue(type("run despawn npc \"B\"", "run spawn npc \"B\" at 7, 64, 7 in \"world\"", "entities")
                .contains("mannequin name=Bee at=7.0,64.0,7.0"));
        // Removing only the entity keeps the NPC record, unspawned, with its last place 7, 64, 7.
        type("run remove entity npc \"B\"");
        assertEquals("false 7, 64, 7 in world", type("run print npc spawned \"B\"", "run print location of npc \"B\"")
                .strip().replace('\n', ' '));
        assertEquals("b", type("run print all npcs").strip());
        // delete drops the record, and later lines about B then report that there is no such NPC.
        assertEquals("", type("run delete npc \"B\"", "run print all npcs").strip());
        assertTrue(type("run teleport npc \"B\" to 1, 64, 1 in \"world\"").contains("there is no NPC 'B'"));
        // An unknown world stops creation with a reason.
        assertTrue(type("run create npc \"C\" at 1, 64, 1 in \"mars\"")
                .contains("was not made: There is no world 'mars'"));
    }

    @Test
    void looks() {
        type("join Steve", A, "run set skin of npc \"A\" to \"Steve\"", "run set skin model of npc \"A\" to slim",
                "run set main hand of npc \"A\" to left", "run set description of npc \"A\" to \"Guide\"",
                "run set scale of npc \"A\" to 2", "run hide left sleeve of npc \"A\"",
                "run set helmet of npc \"A\" to \"iron helmet\"", "run add hologram line \"Hi\" to npc \"A\"",
                "run add hologram line \"Ho\" to npc \"A\"", "run set hologram line 1 of npc \"A\" to \"Hey\"",
                "run remove hologram line 2 of npc \"A\"", "tick 2");
        String all = type("entities");
        assertTrue(all.contains("scale=2.0 equipment=HEAD:IRON_HELMET skin=Steve model=SLIM"
                + " hiddenParts=\"left sleeve\" description=Guide hand=LEFT"), all);
        assertTrue(all.contains("text=Hey billboard"), all);
        // A texture skin is listed by its texture value, and the slim model stays.
        type("run set skin of npc \"A\" to texture \"abc=\" signature \"s\"", "run hide name of npc \"A\"");
        assertTrue(type("entities").contains("scale=2.0 equipment=HEAD:IRON_HELMET skin=abc= model=SLIM"));
        type("run reset skin of npc \"A\"", "run show name of npc \"A\"", "run set skin model of npc \"A\" to default",
                "run show left sleeve of npc \"A\"", "run hide description of npc \"A\"",
                "run set helmet of npc \"A\" to nothing", "run clear hologram of npc \"A\"");
        // After every reset only invulnerable, scale, hand and immovable remain at the end of A's
        // line.
        assertTrue(a().endsWith("invulnerable=true scale=2.0 hand=LEFT immovable=true"), a());
        // 17 is above the largest scale, 16, and is refused with the range.
        assertTrue(type("run set scale of npc \"A\" to 17").contains("A scale is a number from 0.0625 to 16, not 17"));
    }

    @Test
    void behaviour() throws Exception {
        // A new max health keeps the health the NPC has.
        type(A, "run set health of npc \"A\" to 15", "run set max health of npc \"A\" to 40",
                "run make npc \"A\" vulnerable");
        // The health of 15 stays after the max health is raised to 40.
        assertTrue(a().endsWith("health=15.0/40.0 immovable=true"), a());
        // Stopping the server writes npcs.yml, and the four values set here appear in it, stored
        // as decimals.
        type("run set respawn time of npc \"A\" to 2 seconds", "run set near distance of npc \"A\" to 3",
                "run set click permission of npc \"A\" to \"use\"", "stop");
        String file = Files.readString(data().resolve("npcs.yml"));
        assertTrue(file.contains("near: 3.0\n    click-permission: use\n"), file);
        assertTrue(file.contains("max-health: 40.0\n    respawn-seconds: 2.0\n"), file);
    }

    @Test
    void orders() {
        // Alex joins 26.5 blocks off. At speed 4 the walk is still going right after the order.
        type("join Steve", "join Alex 0.5 64 30", A, "run make npc \"A\" walk to 5, 64, 3.5 in \"world\" at speed 4");
        assertEquals("true", type("run print npc walking \"A\"").strip());
        // The arrive event gives where A ended up, 5.3, and not the 5 that was asked for.
        assertTrue(type("tick 40").contains("event 'npc arrive' location=5.3, 64, 3.5 in world name=A"));
        // A speed of 30 is refused, and the reply names the bad value.
        assertTrue(type("run make npc \"A\" walk to 1, 64, 1 in \"world\" at speed 30").contains("not 30"));
        type("run make npc \"A\" look at 10, 64, 3.5 in \"world\"", "tick 5");
        // Facing a point along +x gives yaw -90, and the pitch comes out as 19.
        assertTrue(a().contains("yaw=-90.0 pitch=19.0 head=-90.0"), a());
        type("run make npc \"A\" watch players within 9 blocks with the head only", "tick 10");
        // Watching with the head only turns the head to -165 while the body yaw stays -90.
        assertTrue(a().contains("yaw=-90.0 pitch=-0.0 head=-165.0"), a());
        type("run make npc \"A\" stop watching");
        // Alex stands further off than say.range.
        String said = type("run make npc \"A\" say \"Hi\" in chat");
        // Steve hears the chat line with A's name and a reset code before it. Alex, out of range,
        // gets nothing.
        assertTrue(said.contains("[Steve] A&r: Hi") && !said.contains("Alex"), said);
        assertTrue(type("run make npc \"A\" swing arm", "entities").contains(" animation=swing "));
        assertTrue(type("run make npc \"A\" play hurt", "entities").contains(" animation=hurt "));
        // Sitting puts A on a vehicle, and standing takes it off.
        assertTrue(type("run make npc \"A\" sit", "entities").contains(" vehicle="));
        assertFalse(type("run make npc \"A\" stand", "entities").contains(" vehicle="));
        type("run make npc \"A\" say \"Yo\" in a bubble", "run make npc \"A\" swing offhand",
                "run make npc \"A\" use item", "run make npc \"A\" sleep", "run make npc \"A\" glow in \"red\"");
        String all = type("entities", "teams");
        // The sleeping pose and the glow show in A's own line, and the coloured glow also shows as
        // the hypernpc_red team.
        assertTrue(all.contains("pose=SLEEPING nameVisible=true glowing=true"), all);
        assertTrue(all.contains("animation=\"swing off\" using=HAND"), all);
        assertTrue(all.contains("text=Yo") && all.contains("hypernpc_red color=red entries="), all);
        type("run make npc \"A\" stand", "run make npc \"A\" stop glowing", "run make npc \"A\" stop using item");
        // stand, stop glowing and stop using item clear all three states.
        assertFalse(a().contains("SLEEPING") || a().contains("glowing") || a().contains("using"), a());
    }

    @Test
    void patrolsFollowsAndStops() {
        // P, Q and R stand 2, 4 and 6 blocks along +x from A. Back and forth runs the points 1, 2,
        // 3 and then back.
        type("join P 2.5 64 3.5", "join Q 4.5 64 3.5", "join R 6.5 64 3.5", A,
                "run make npc \"A\" patrol \"P\", \"Q\", \"R\" back and forth waiting 2 seconds");
        // P is two blocks off, so the first arrival, point=1, comes within 12 ticks.
        assertTrue(type("tick 12").contains("point=1"));
        // The next leg waits the two seconds out.
        type("tick 25");
        assertTrue(a().contains(" at=2.5,64.0,3.5 "), a());
        String points = type("tick 300").lines().filter(l -> l.startsWith("[ZenleNix] event 'npc arrive'"))
                .map(l -> l.substring(l.indexOf("point=") + 6)).collect(java.util.stream.Collectors.joining(","));
        // At the end the route reverses instead of jumping back to 1, so the order goes 2, 3, 2,
        // 1.
        assertTrue(points.startsWith("2,3,2,1,"), points);
        // After stop patrolling, 100 ticks give no arrival.
        assertFalse(type("run make npc \"A\" stop patrolling", "tick 100").contains("arrive"));
        // It follows to within 2.5 blocks of R, and no closer.
        type("move R 14.5 64 3.5", "run make npc \"A\" follow \"R\"", "tick 60");
        // The gap 14.5 - x must be 2.25 give or take 0.25, that is between 2 and 2.5 blocks.
        assertEquals(2.25, 14.5 - x(), 0.25);
        type("move R 20.5 64 3.5", "tick 40");
        assertEquals(2.25, 20.5 - x(), 0.25);
        double there = x();
        // Once following stops, moving R leaves A where it was.
        type("run make npc \"A\" stop following", "move R 26.5 64 3.5", "tick 40");
        assertEquals(there, x());
        // A starts near 18.25 behind R and walks toward x 0.5 for five ticks. A position below 18
        // shows it moved, and it stays put after stop walking.
        type("run make npc \"A\" walk to 0.5, 64, 3.5 in \"world\"", "tick 5", "run make npc \"A\" stop walking");
        there = x();
        assertTrue(there < 18, "walked off");
        type("tick 20");
        assertEquals(there, x());
    }

    @Test
    void questions() {
        type(A, "run create npc \"B\" at 10.5, 64, 10.5 in \"world\"");
        // The answers in order: the last made NPC, all keys, the key for a name, spawned, walking,
        // the name for a key, B's place, B's skin, the nearest NPC to 9, 64, 9, those within 15
        // blocks, and the name for key a.
        assertEquals("b|a, b|a|true|false|A|10.5, 64, 10.5 in world|none|b|a, b|A", String.join("|",
                type("run print last created npc", "run print all npcs", "run print npc named \"A\"",
                        "run print npc spawned \"A\"", "run print npc walking \"A\"", "run print npc \"A\"",
                        "run print location of npc \"B\"", "run print skin of npc \"B\"",
                        "run print nearest npc to 9, 64, 9 in \"world\"",
                        "run print hypernpcs within 15 blocks of 0, 64, 0 in \"world\"",
                        "run print name of hypernpc \"a\"").strip().split("\n")));
        // Unknown names answer none instead of an error.
        assertTrue(type("run print npc named \"C\"", "run print npc \"C\"").strip().equals("none\nnone"));
    }

    @Test
    void creatures() {
        // Creating A again as a cow replaces the mannequin A with a cow.
        type(A, "run create npc \"A\" as cow at 2, 64, 2 in \"world\"");
        String all = type("entities");
        assertTrue(all.contains("cow name=A at=2.0") && !all.contains("mannequin"), all);
        // A creature is listed among all npcs but not among all hypernpcs, and it still counts as
        // the last created.
        assertEquals("a||a|2, 64, 2 in world", String.join("|", type("run print all npcs",
                "run print all hypernpcs", "run print last created npc", "run print location of npc \"A\"")
                .split("\n")));
        assertTrue(type("run make npc \"A\" walk to 5, 64, 5 in \"world\"")
                .contains("creature mob walk: A | 5, 64, 5 in world"));
        // Sitting is refused for a creature, because only player-shaped NPCs can sit.
        assertTrue(type("run make npc \"A\" sit").contains("is a creature; only NPCs that look like players"));
        // /hypernpc create refuses a name that a creature already holds.
        assertTrue(type("/hypernpc create A world 1 64 1").contains("There is a creature of that name already"));
        all = type(A, "entities", "run print all npcs");
        // The script line, unlike the command, replaces the cow with a mannequin, and the key a
        // remains the only one listed.
        assertTrue(all.contains("mannequin name=A") && !all.contains("cow"), all);
        assertTrue(all.endsWith("\na\n"), all);
    }
}
