package dev.zenlenix.npc.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** npcs.yml on disk: a broken file copied aside, a file changed outside not written over. */
class NpcStoreTest {
    private static final String ONE = "npcs:\n  bob:\n    name: Bob\n    place: world 1 64 1 0 0\n";

    @TempDir
    Path folder;
    private final List<String> warned = new ArrayList<>();

    private Path file() {
        return folder.resolve("npcs.yml");
    }

    private NpcStore store() {
        return new NpcStore(file(), warned::add);
    }

    private List<String> copies() throws IOException {
        try (Stream<Path> all = Files.list(folder)) {
            return all.map(p -> p.getFileName().toString()).filter(n -> n.startsWith("npcs-broken-")).toList();
        }
    }

    @Test
    void anUnreadableFileIsCopiedAsideAndThenReplaced() throws IOException {
        Files.writeString(file(), "npcs: [");
        NpcStore store = store();
        assertTrue(store.start().npcs().isEmpty());
        assertEquals(1, copies().size());
        assertEquals("npcs: [", Files.readString(folder.resolve(copies().get(0))));
        assertEquals(List.of("npcs.yml could not be read (while parsing a flow node). It was copied to " + copies().get(0)
            + " and there are no NPCs for now. Put it right there, rename it to npcs.yml and run /hypernpc reload."),
            warned);
        assertTrue(store.write(ONE));
        assertEquals(ONE, Files.readString(file()));
    }

    @Test
    void aFileWithSkippedNpcsIsCopiedAsideOnce() throws IOException, NpcStore.Unreadable {
        String text = ONE + "  nameless:\n    place: world 0 64 0 0 0\n";
        Files.writeString(file(), text);
        NpcStore store = store();
        NpcFile.Read read = store.start();
        store.read();
        assertEquals(1, read.npcs().size());
        assertEquals(1, copies().size());
        assertEquals(text, Files.readString(folder.resolve(copies().get(0))));
        assertEquals("npcs.yml as it was is kept in " + copies().get(0) + ".", warned.get(1));
        assertTrue(store.write(NpcFile.write(read.npcs(), read.kept(), read.oldCreatures())));
        assertTrue(Files.readString(file()).endsWith(text.substring("npcs:\n".length())));
    }

    @Test
    void aFileChangedOutsideIsNotWrittenOver() throws IOException {
        NpcStore store = store();
        store.start();
        assertTrue(store.write(ONE));
        Files.writeString(file(), ONE.replace("Bob", "Rob"));
        assertFalse(store.write(ONE.replace("Bob", "Tom")));
        assertFalse(store.write(ONE.replace("Bob", "Tim")));
        assertEquals(List.of("npcs.yml was changed while the server runs, so it is not written over."
            + " Run /hypernpc reload to use it."), warned);
        assertEquals(ONE.replace("Bob", "Rob"), Files.readString(file()));
    }

    @Test
    void writeLastWritesTheFileWhenItMay() throws IOException {
        NpcStore store = store();
        store.start();
        store.writeLast(ONE);
        assertEquals(ONE, Files.readString(file()));
        assertFalse(Files.exists(folder.resolve("npcs-unsaved.yml")));
        assertEquals(List.of(), warned);
    }
}
