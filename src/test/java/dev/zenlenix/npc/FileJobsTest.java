/*
 * Tests how the plugin reads and writes its files: reloading config.yml and npcs.yml, writing
 * changes to disk a hundred ticks after they happen, keeping and setting aside entries it cannot
 * read, and refusing to overwrite a file edited on disk. Each test edits files in data() and
 * drives the console, and some restart the server so the files are read at start. await, imported
 * from another test, is used here as waiting for a fragment to appear in a file and giving back
 * the file's text.
 */
package dev.zenlenix.npc;

import static dev.zenlenix.npc.StartStopTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import standin.Server;

/** Jobs 11 and 29 through the console: /hypernpc reload, and npcs.yml and config.yml on disk. */
class FileJobsTest extends OnServer {
    private Path npcs() {
        return data().resolve("npcs.yml");
    }

    @Test
    void reloadReadsBothFilesAgain() throws IOException {
        type("/hypernpc create Guide world 0.5 64 3.5");
        // The walking speed becomes 20, and a say.range of 0 falls outside 1 to 256, so a warning
        // is logged and 16 is used.
        Files.writeString(data().resolve("config.yml"), "walking:\n  speed: 20\nsay:\n  range: 0\n");
        // Replaces npcs.yml with one that holds only bob, so after the reload Guide is gone and
        // the count is 1.
        Files.writeString(npcs(), "npcs:\n  bob:\n    name: Bob\n    place: world 1.5 64 1.5 0 0\n");
        // bob starts at x 1.5 and is at 2.5 after the one tick.
        String out = type("/hypernpc reload", "/hypernpc list",
            "run make npc \"Bob\" walk to 9.5, 64, 1.5 in \"world\"", "tick", "run print location of npc \"bob\"");
        assertTrue(out.contains("WARN config.yml: say.range is a number from 1 to 256, not '0'; using 16."), out);
        assertTrue(out.contains("&aRead config.yml and npcs.yml again: 1 NPC.\n&7HyperNPC has 1 NPC:\n&fbob&7: "), out);
        // 20 blocks a second is a block a tick.
        assertTrue(out.endsWith("\n2.5, 64, 1.5 in world\n"), out);

        // Broken YAML makes the reload refuse the file, and bob stays as he was.
        Files.writeString(npcs(), "npcs: [");
        out = type("/hypernpc reload", "/hypernpc list");
        assertTrue(out.contains("&cnpcs.yml could not be read (while parsing a flow node), so the NPCs stay as"
            + " they were. Put it right and reload again.\n&7HyperNPC has 1 NPC:\n&fbob&7: "), out);
    }

    @Test
    void reloadFirstWritesAChangeNotYetSaved() throws IOException {
        // Guide was made just before the reload and never saved, yet it survives, and the file
        // then names Guide.
        String out = type("/hypernpc create Guide world 0.5 64 3.5", "/hypernpc reload", "/hypernpc list");
        assertTrue(out.contains("HyperNPC has 1 NPC:\n&fguide&7: "), out);
        assertTrue(Files.readString(npcs()).contains("name: Guide"));
    }

    @Test
    void savesEveryHundredTicksAfterAChange() throws IOException, InterruptedException {
        // After 99 ticks nothing is on disk yet. The sleep gives any write time to show before the
        // check that the file is absent. The hundredth tick writes the file.
        type("/hypernpc create Guide world 0.5 64 3.5", "tick 99");
        Thread.sleep(100);
        assertFalse(Files.exists(npcs()));
        type("tick");
        await(npcs(), "name: Guide");
        Files.delete(npcs());
        // With the file deleted and nothing changed, a further 100 ticks write nothing. A later
        // rename brings the write back.
        type("tick 100");
        Thread.sleep(100);
        assertFalse(Files.exists(npcs()), "written again with nothing changed");
        type("run set name of npc \"guide\" to \"Guido\"", "tick 100");
        await(npcs(), "name: Guido");
    }

    @Test
    void keepsWhatItCannotReadAndCopiesTheFileAside() throws IOException {
        // The entry 'broken' has a place that cannot be read. 'guide' is readable, but its scale
        // of 50 is out of range.
        String broken = "  broken:\n    name: Broken\n    place: nowhere\n    glow: red\n";
        String text = "npcs:\n  guide:\n    name: Guide\n    place: world 0.5 64 3.5 0 0\n    scale: 50\n" + broken;
        Files.writeString(npcs(), text);
        // Restarts the server so that the prepared file is read at start.
        server.stop();
        server = Server.start(folder, getClass().getClassLoader());
        // Creating Other and waiting 100 ticks forces a save after the bad file was read.
        String out = type("/hypernpc list", "/hypernpc create Other world 3 64 3", "tick 100");
        // guide is kept without its bad scale, broken is skipped, and the file as it was is copied
        // aside.
        for (String warning : List.of("npcs.yml: NPC 'guide': scale is a number from 0.0625 to 16.0, not '50'.",
                "npcs.yml: NPC 'broken' was skipped: a place is <world> <x> <y> <z> <yaw> <pitch>, not 'nowhere'.",
                "npcs.yml as it was is kept in npcs-broken-")) {
            assertTrue(out.contains("[HyperNPC] WARN " + warning), warning + " in " + out);
        }
        assertTrue(out.contains("HyperNPC has 1 NPC:\n&fguide&7: "), out);
        // Exactly one copy whose name starts with npcs-broken- is made, and it is byte for byte
        // the original text.
        try (Stream<Path> all = Files.list(data())) {
            List<Path> copies = all.filter(p -> p.getFileName().toString().startsWith("npcs-broken-")).toList();
            assertEquals(1, copies.size());
            assertEquals(text, Files.readString(copies.get(0)));
        }
        String saved = await(npcs(), "other:");
        // The save keeps the skipped entry word for word and drops guide's bad scale.
        assertTrue(saved.contains(broken) && !saved.contains("scale"), saved);
    }

    @Test
    void doesNotWriteOverAFileChangedOutside() throws IOException {
        // Saves Guide, then edits the saved file as if from outside the server.
        type("/hypernpc create Guide world 0.5 64 3.5", "tick 100");
        String outside = await(npcs(), "name: Guide").replace("name: Guide", "name: Guido");
        Files.writeString(npcs(), outside);
        // After the edit, a new NPC and a save tick trigger the warning instead of a write. The
        // reload then takes the edited file, so Other is gone and the name reads Guido.
        String out = type("/hypernpc create Other world 3 64 3", "tick 100", "/hypernpc reload", "/hypernpc list",
            "run print name of npc \"guide\"");
        assertTrue(out.contains("WARN npcs.yml was changed while the server runs, so it is not written over."
            + " Run /hypernpc reload to use it."), out);
        // The outside text is left exactly as written.
        assertEquals(outside, Files.readString(npcs()));
        assertTrue(out.endsWith("HyperNPC has 1 NPC:\n&fguide&7: world 1, 64, 4 (&athere&7)\nGuido\n"), out);
    }
}
