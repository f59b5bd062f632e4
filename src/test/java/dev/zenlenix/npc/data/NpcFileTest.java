package dev.zenlenix.npc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.junit.jupiter.api.Test;

/** npcs.yml's text: bad settings warned and defaulted, NPCs that can't be read kept as they were. */
class NpcFileTest {
    private final List<String> warned = new ArrayList<>();

    @Test
    void badSettingsAreWarnedAndDefaulted() throws InvalidConfigurationException {
        NpcFile.Read read = NpcFile.parse("npcs:\n  guide:\n    name: Guide\n    place: world 1 64 2 90 0\n"
            + "    main-hand: up\n    scale: 50\n    max-health: '5'\n    look:\n      at-players: no\n"
            + "    hidden-parts: [cape, tail]\n", warned::add);
        NpcData d = read.npcs().get(0);
        assertTrue(read.trouble());
        assertEquals(List.of(
            "npcs.yml: NPC 'guide': there is no skin part 'tail' (cape, jacket, left sleeve, right sleeve, left pants,"
                + " right pants, hat).",
            "npcs.yml: NPC 'guide': main-hand is one of right, left, not 'up'.",
            "npcs.yml: NPC 'guide': scale is a number from 0.0625 to 16.0, not '50'.",
            "npcs.yml: NPC 'guide': max-health is a number from 1.0 to 1024.0, not '5'."), warned);
        assertFalse(d.leftHanded);
        assertEquals(1, d.scale);
        assertEquals(20, d.maxHealth);
        assertEquals(NpcData.Look.NONE, d.look);
        assertEquals(List.of("cape"), List.copyOf(d.hiddenParts));
        assertEquals(new Place("world", 1, 64, 2, 90, 0), d.place);
    }

    @Test
    void skippedNpcsAreKeptAsTheyWereAndWrittenBack() throws InvalidConfigurationException {
        String raw = "  nameless:\n    place: world 0 64 0 0 0\n    skin:\n      model: slim\n    hologram:\n    - Hi\n"
            + "  Bob:\n    name: Second Bob\n    place: world 5 64 5 0 0\n";
        NpcFile.Read read = NpcFile.parse("npcs:\n  bob:\n    name: Bob\n    place: world 1 64 1 0 0\n"
            + "    look:\n      at-players: head\n      range: 6\n  mr.x:\n    name: Mr. X\n    place: my world 2 64 2 0 0\n"
            + raw + "old-creatures:\n- 0-0-0-0-1\n", warned::add);
        assertEquals(List.of("npcs.yml: NPC 'nameless' was skipped: it has no name.",
            "npcs.yml: NPC 'Bob' was skipped: there is another of that name (capitals don't count)."), warned);
        assertEquals(List.of("bob", "mr.x"), read.npcs().stream().map(d -> d.key).toList());
        assertEquals("my world", read.npcs().get(1).place.world());

        String text = NpcFile.write(read.npcs(), read.kept(), read.oldCreatures());
        assertEquals("# HyperNPC's NPCs. Change this file while the server is stopped,\n"
            + "# or run /hypernpc reload right after changing it.\nnpcs:\n  bob:\n    name: Bob\n"
            + "    place: world 1 64 1 0 0\n    look:\n      at-players: head\n      range: 6.0\n  mr.x:\n"
            + "    name: Mr. X\n    place: my world 2 64 2 0 0\n" + raw + "old-creatures:\n- 0-0-0-0-1\n", text);
        warned.clear();
        NpcFile.Read again = NpcFile.parse(text, warned::add);
        assertEquals(2, warned.size());
        assertEquals(NpcData.Look.HEAD, again.npcs().get(0).look);
        assertEquals(text, NpcFile.write(again.npcs(), again.kept(), again.oldCreatures()));
    }

    @Test
    void aFileThatIsNoListOfNpcsCannotBeRead() {
        for (String text : List.of("", "npcs: [", "other: 1")) {
            assertThrows(InvalidConfigurationException.class, () -> NpcFile.parse(text, warned::add), text);
        }
    }
}
