package dev.zenlenix.npc.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.npc.OnServer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** How the NPC lines read times, numbers, places, people and creatures. */
class ParseTest extends OnServer {
    private static final String A = "run create npc \"A\" at 1, 64, 1 in \"world\"";

    @Test
    void timesAreSecondsWhateverTheUnit() throws Exception {
        String[] times = { "40 ticks", "2 minutes", "1 hour", "5" };
        for (int i = 0; i < times.length; i++) {
            type("run create npc \"N" + i + "\" at 1, 64, 1 in \"world\"",
                    "run set respawn time of npc \"N" + i + "\" to " + times[i]);
        }
        type("stop");
        String file = Files.readString(data().resolve("npcs.yml")).replaceAll("(?s)\n    (name|place): [^\n]*", "");
        assertTrue(file.contains("n0:\n    respawn-seconds: 2.0\n  n1:\n    respawn-seconds: 120.0\n"
                + "  n2:\n    respawn-seconds: 3600.0\n  n3:\n    respawn-seconds: 5.0\n"), file);
    }

    @Test
    void numbersWithinTheirBounds() {
        type(A, "run set scale of npc \"A\" to 16");
        assertTrue(type("entities").contains("scale=16.0"));
        assertTrue(type("run set scale of npc \"A\" to \"big\"").contains("A scale must be a number, not 'big'"));
        assertTrue(type("run make npc \"A\" say \"Hi\" for 0 ticks")
                .contains("A time is a number from 0.05 to 86400, not 0"));
    }

    @Test
    void placesAndPeople() {
        type("join Steve 3 64 3", A);
        assertTrue(type("run teleport npc \"A\" to 1, 64 in \"world\"").contains("Expected ', <z>'"));
        assertTrue(type("run teleport npc \"A\" to 2, 64, 2").contains("Which world? Add: in \"<world name>\""));
        assertEquals("2, 64, 2 in world",
                type("as Steve run teleport npc \"A\" to 2, 64, 2", "run print location of npc \"A\"").strip());
        assertTrue(type("run teleport npc \"A\" to player").contains("There is no player here"));
        assertTrue(type("run hide npc \"A\" from player").contains("Who? There is no player here"));
        assertTrue(type("run make npc \"A\" follow \"Zed\"").contains("No player named 'Zed' is online"));
        assertEquals("3, 64, 3 in world", type("as Steve run teleport npc \"A\" to player",
                "run print location of npc \"A\"").strip());
    }

    @Test
    void creatureKinds() {
        assertTrue(type("run create npc \"Z\" as zombie horse at 1, 64, 1 in \"world\"")
                .contains("There is no creature 'zombie horse'"));
        type("run create npc \"Z\" as \"Zombie\" at 1, 64, 1 in \"world\"",
                "run create npc \"P\" as Player at 2, 64, 2 in \"world\"");
        String all = type("entities");
        assertTrue(all.contains("zombie name=Z at=1.0") && all.contains("mannequin name=P at=2.0"), all);
    }
}
