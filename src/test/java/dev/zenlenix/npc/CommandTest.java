/*
 * Drives /hypernpc through the console and, after a join and a permission, as the player Steve. It
 * then checks the replies together with the "entities" and "list" printouts, so each test shows
 * both what the sender is told and what changed in the world. The has helper checks each expected
 * fragment separately, so fragments may appear in any order, and a failure prints the whole
 * output. The tests cover create, remove, list, tp, movehere, skin, equip, look, tab completion,
 * refusals and bad input.
 */
package dev.zenlenix.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /hypernpc typed at the console, by the console and by a player. */
class CommandTest extends OnServer {
    /**
     * Checks plain substrings one at a time. The failure message is built lazily by the supplier,
     * so the often long output is only joined into a message when a check fails.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "no '" + p + "' in:\n" + out);
        }
    }

    @Test
    void createsAtATypedPlaceOrWhereThePlayerStandsAndMovesAnExistingName() {
        // The quoted name becomes a single word. The NPC is then known by the lower-case key 'old
        // guide', while the entity keeps the typed name "Old Guide".
        has(type("/hypernpc create \"Old Guide\" world 3 64 3", "entities"),
            "Made the NPC 'old guide'.", "name=\"Old Guide\" at=3.0,64.0,3.0");
        // Without a world and coordinates, the player's own spot 7 64 9 is used. Because the name
        // already exists, the NPC is moved rather than a second one made, even though the name is
        // unquoted here.
        String out = type("join Steve 7 64 9", "perm Steve hypernpc.admin", "as Steve /hypernpc create Old Guide",
            "entities");
        has(out, "Moved the NPC 'old guide'.", "name=\"Old Guide\" at=7.0,64.0,9.0");
        // The old spot being gone from the listing proves that the NPC moved and that no copy
        // stayed at 3 64 3.
        assertFalse(out.contains("at=3.0,64.0,3.0"), out);
    }

    @Test
    void removes() {
        type("/hypernpc create Guide world 1 64 1");
        // After removal no entity is left, and the count reads "0 NPCs".
        has(type("/hypernpc remove guide", "entities", "/hypernpc list"),
            "Removed the NPC 'guide'.", "No entities.", "HyperNPC has 0 NPCs.");
    }

    @Test
    void listsEachPlaceAndState() throws Exception {
        Files.createDirectories(data());
        // The NPC 'far' stands in a world named nether, which the server does not have loaded, so
        // the list must report it as not loaded instead of failing.
        Files.writeString(data().resolve("npcs.yml"), "npcs:\n  far:\n    name: Far\n    place: nether 1 64 1 0 0\n");
        // Sets up one NPC in each state: A stays, B is despawned, and C is made vulnerable with a
        // 60 second respawn and then hit for 100, so it stays dead. B is created at x 2.6, which
        // the list shows rounded to 3.
        type("/hypernpc reload", "join Steve", "/hypernpc create A world 1 64 1", "/hypernpc create B world 2.6 64 1",
            "/hypernpc create C world 5 64 1", "run despawn npc \"B\"", "run make npc \"C\" vulnerable",
            "run set respawn time of npc \"C\" to 60", "attack Steve C 100", "tick");
        // The list prints raw & colour codes and rounds each coordinate to a whole block.
        has(type("/hypernpc list"), "HyperNPC has 4 NPCs:", "&ffar&7: nether 1, 64, 1 (&7not loaded&7)",
            "&fa&7: world 1, 64, 1 (&athere&7)", "&fb&7: world 3, 64, 1 (&7despawned&7)",
            "&fc&7: world 5, 64, 1 (&7dead&7)");
    }

    @Test
    void takesThePlayerToAnNpcAndTheNpcToThePlayer() {
        // tp puts the player on the NPC's coordinates. movehere then takes the player's full spot,
        // including y 65.
        type("/hypernpc create Guide world 4 64 6", "join Steve", "perm Steve hypernpc.admin");
        has(type("as Steve /hypernpc tp guide", "entities"), "player name=Steve at=4.0,64.0,6.0");
        has(type("move Steve 9 65 2", "as Steve /hypernpc movehere Guide", "entities"),
            "Moved 'guide' here.", "name=Guide at=9.0,65.0,2.0");
    }

    @Test
    void setsAndClearsTheSkin() {
        // The listing is taken after a tick.
        type("/hypernpc create Guide world 4 64 6", "join Alex");
        has(type("/hypernpc skin guide Alex", "tick", "entities"), "gets the skin of Alex", "skin=Alex");
        // The word none restores the usual skin, so the skin field leaves the listing.
        String out = type("/hypernpc skin guide none", "entities");
        has(out, "'guide' has the usual skin again.");
        assertFalse(out.contains("skin=Alex"), out);
    }

    @Test
    void equipsWhatThePlayerHoldsAndEmptiesWithAnEmptyHand() {
        // Slot names are accepted in any case. Both HELMET and helmet fill the HEAD slot with the
        // held item, and holding air empties the slot.
        type("/hypernpc create Guide world 4 64 6", "join Steve", "perm Steve hypernpc.admin",
            "hold Steve diamond_sword");
        has(type("as Steve /hypernpc equip Guide HELMET", "entities"), "Gave it what you hold.",
            "equipment=HEAD:DIAMOND_SWORD");
        String out = type("hold Steve air", "as Steve /hypernpc equip Guide helmet", "entities");
        has(out, "Emptied that slot.");
        assertFalse(out.contains("HEAD:"), out);
    }

    @Test
    void looksAtTheSenderOrWatchesPlayersUntilOff() {
        // Steve stands 4.5 blocks along +x from the NPC, so "look me" turns it to yaw -90. In
        // "body 10", moving Steve to +z turns it to yaw 0. After off, moving Steve back leaves the
        // yaw at 0.
        type("/hypernpc create Guide world 0.5 64 3.5", "join Steve 5 64 3.5", "perm Steve hypernpc.admin");
        has(type("as Steve /hypernpc look Guide me", "tick 5", "entities"), "Done.", "name=Guide at=0.5,64.0,3.5 yaw=-90.0");
        has(type("/hypernpc look Guide body 10", "move Steve 0.5 64 9", "tick 10", "entities"),
            "name=Guide at=0.5,64.0,3.5 yaw=0.0");
        has(type("/hypernpc look Guide off", "move Steve 5 64 3.5", "tick 10", "entities"),
            "name=Guide at=0.5,64.0,3.5 yaw=0.0");
    }

    @Test
    void completesSubcommandsNamesSlotsModesAndSkins() {
        type("/hypernpc create \"Old Guide\" world 1 64 1", "join Steve");
        // Completions follow the word being typed. "m" leaves only movehere. A name with a space
        // comes back quoted. "h" gives helmet. The look modes also offer me, and the skin
        // completions list online players and then none.
        has(type("tab hypernpc m", "tab hypernpc tp O", "tab hypernpc equip \"old guide\" h",
            "tab hypernpc look \"old guide\" ", "tab hypernpc skin x "),
            "[movehere]", "[\"old guide\"]", "[helmet]", "[body, head, off, me]", "[Steve, none]");
    }

    @Test
    void refusesWhoMayNot() {
        // Without hypernpc.admin, Steve is refused, his tab list is empty, and the NPC survives.
        type("/hypernpc create Guide world 1 64 1", "join Steve");
        has(type("as Steve /hypernpc remove Guide", "as Steve tab hypernpc tp ", "entities"),
            "[Steve] &cYou may not do that.", "[]", "name=Guide");
    }

    @Test
    void mistakesAreAnsweredAndChangeNothing() {
        type("/hypernpc create Guide world 1 64 1", "join Steve", "perm Steve hypernpc.admin");
        // Each bad line is wrong in one way: an unknown NPC, a name made only of a colour code, an
        // unknown slot, an unknown world, a y of 5000, a refused look line, a malformed player
        // name, and tp from the console. The list at the end proves nothing was made or removed.
        String out = type("/hypernpc remove Nobody", "as Steve /hypernpc create &a",
            "as Steve /hypernpc equip Guide hat", "/hypernpc create X nowhere 1 64 1",
            "/hypernpc create X world 1 5000 1", "/hypernpc look Guide head 65", "/hypernpc skin Guide a-b",
            "/hypernpc tp Guide", "/hypernpc list");
        has(out, "There is no NPC called 'Nobody'.", "a name with letters in it",
            "/hypernpc equip <npc> <tool|",
            "/hypernpc look <npc> <body|head|off>", "'a-b' is not a player's name.",
            "Only a player can do that.", "HyperNPC has 1 NPC:");
        assertFalse(out.contains("Done."), out);
        // Splitting with limit -1 keeps a trailing empty piece, so n matches give n+1 pieces.
        // Three pieces means the create usage was printed exactly twice.
        assertEquals(3, out.split("/hypernpc create <name> \\[world x y z]", -1).length, out);
    }
}
