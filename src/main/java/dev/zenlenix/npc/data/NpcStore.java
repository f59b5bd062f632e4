/*
 * Guards npcs.yml on disk around NpcFile. It remembers the last text read or written in last and
 * refuses to write when the file now differs. It also sets locked whenever a problem file could
 * not be copied aside, and no write replaces the file while that holds. start is the first read
 * and turns an unreadable file into an empty NPC list; read rereads the file and resets the flags;
 * write and writeLast save, writeLast falling back to npcs-unsaved.yml. All public methods are
 * synchronized and share these fields under one lock.
 */
package dev.zenlenix.npc.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Reads and writes npcs.yml. A file that could not be read fully is copied aside, and a file
 * changed outside is not written over.
 */
public final class NpcStore {

    private final Path file;
    /**
     * Receives every warning, including NpcFile's per-setting ones passed through parse.
     */
    private final Consumer<String> warn;
    /**
     * The file's text as last read or written; compared to tell changes made outside.
     */
    private String last;
    /** Nothing is saved while set. */
    private boolean locked;
    /** Whether the warning about outside changes was given. */
    private boolean saidChanged;
    /** Whether the warning about a failed write was given. */
    private boolean saidFailed;

    /** How many npcs-broken copies are kept. */
    static final int COPIES = 5;

    /**
     * npcs.yml could not be read or parsed as a whole.
     */
    public static final class Unreadable extends Exception {
        Unreadable(String why) {
            super(why);
        }
    }

    public NpcStore(Path file, Consumer<String> warn) {
        this.file = file;
        this.warn = warn;
    }

    /**
     * Reads npcs.yml; an unreadable file is copied aside and no NPCs are loaded.
     */
    public synchronized NpcFile.Read start() {
        try {
            return read();
        } catch (Unreadable e) {
            // putAside also sets last to the file's current text. When the copy succeeds, the next
            // write sees no outside change and replaces npcs.yml. When it fails, locked blocks
            // writes so the unreadable text is not lost under an empty NPC list.
            String aside = putAside();
            locked = aside == null;
            if (locked) warn.accept("npcs.yml could not be read (" + e.getMessage()
                    + ") nor copied. There are no NPCs for now, and nothing is saved until /hypernpc reload can read it.");
            else warn.accept("npcs.yml could not be read (" + e.getMessage()
                    + "). It was copied to " + aside + " and there are no NPCs for now. Put it right there, rename it to npcs.yml and run /hypernpc reload.");
            return new NpcFile.Read(new ArrayList<>(), new LinkedHashMap<>(), false, new LinkedHashSet<>());
        }
    }

    /**
     * Reads npcs.yml. A file with skipped NPCs or bad settings is copied aside.
     */
    public synchronized NpcFile.Read read() throws Unreadable {
        // A missing file gives no NPCs and resets the state; nothing is copied, and the next write
        // creates the file.
        if (!Files.exists(file)) {
            last = null;
            locked = false;
            saidChanged = false;
            return new NpcFile.Read(new ArrayList<>(), new LinkedHashMap<>(), false, new LinkedHashSet<>());
        }
        final String text;
        final NpcFile.Read read;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
            read = NpcFile.parse(text, warn);
        } catch (IOException | InvalidConfigurationException e) {
            // last keeps its earlier value when reading fails, since it is assigned only after a
            // full parse.
            throw new Unreadable(firstLine(e));
        }

        // A successful read clears the lock and lets the changed-outside warning be given again.
        last = text;
        locked = false;
        saidChanged = false;
        // A file with skipped NPCs or bad settings is copied before any save rewrites it, since
        // write leaves bad settings at their defaults and rewrites the rest in normalized form.
        if (read.trouble()) {
            String aside = putAside();
            locked = aside == null;
            warn.accept(aside == null
                    ? "npcs.yml could not be copied aside, so nothing is saved until it can be read without mistakes."
                    : "npcs.yml as it was is kept in " + aside + ".");
        }
        return read;
    }

    /** The first line of the exception's message, or its class name. */
    private static String firstLine(Exception e) {
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage().trim();
        int nl = m.indexOf('\n');
        // Multi-line messages are cut to their first line; for a message a, newline, b, the result
        // is a.
        return nl < 0 ? m : m.substring(0, nl).trim();
    }

    /**
     * Copies npcs.yml to an npcs-broken file. Returns the copy's name, or null if it failed.
     */
    private String putAside() {
        try {
            byte[] now = Files.readAllBytes(file);
            // Reads bytes rather than text, so the copy matches the file byte for byte even when
            // the file is not valid UTF-8.
            last = new String(now, StandardCharsets.UTF_8);

            // an identical copy is not made again
            try (var all = Files.newDirectoryStream(file.getParent(), "npcs-broken-*.yml")) {
                // Reloading the same broken file repeatedly reuses one copy instead of adding new
                // ones.
                for (Path p : all) if (Arrays.equals(now, Files.readAllBytes(p)))
                    return p.getFileName().toString();
            }

            // Named by the current time in milliseconds, which prune reads back to order the
            // copies.
            Path to = file.resolveSibling("npcs-broken-" + System.currentTimeMillis() + ".yml");
            Files.write(to, now);
            // Pruning happens only when a new copy is made, not when an identical one is reused.
            prune();
            return to.getFileName().toString();
        } catch (IOException e) {
            return null;
        }
    }

    /** Keeps only the newest COPIES copies. */
    private void prune() throws IOException {
        List<Path> all = new ArrayList<>();
        try (var copies = Files.newDirectoryStream(file.getParent(), "npcs-broken-*.yml")) {
            copies.forEach(all::add);
        }
        all.sort(Comparator.comparingLong(NpcStore::number));
        // Sorted oldest first, so with 7 copies the loop deletes indexes 0 and 1 and leaves the 5
        // newest; with 5 or fewer the bound is not positive and nothing is deleted. A name without
        // a number sorts as 0 and is deleted first.
        for (int i = 0; i < all.size() - COPIES; i++) Files.deleteIfExists(all.get(i));
    }

    /** The time stamp in a copy's name, or 0 when there is none. */
    private static long number(Path p) {
        String n = p.getFileName().toString();
        try {
            // Strips npcs-broken- and .yml, which the glob guarantees; a name such as
            // npcs-broken-x.yml gives 0.
            return Long.parseLong(n.substring("npcs-broken-".length(), n.length() - ".yml".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether npcs.yml differs from what was last read or written, or can't be read. */
    public synchronized boolean changedOutside() {
        try {
            // A missing file counts as unchanged, so a deleted npcs.yml is written again; a file
            // that can't be read counts as changed, so it is not replaced.
            return Files.exists(file) && !Files.readString(file, StandardCharsets.UTF_8).equals(last);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Writes npcs.yml unless locked or changed outside. Returns whether it was written.
     */
    public synchronized boolean write(String text) {
        // While locked, writes fail silently; the reason was warned about when the lock was set.
        if (locked) return false;
        if (changedOutside()) {
            // Warned once until the next successful read resets saidChanged; every later attempt
            // still returns false.
            if (!saidChanged) {
                saidChanged = true;
                warn.accept("npcs.yml was changed while the server runs, so it is not written over. Run /hypernpc reload to use it.");
            }
            return false;
        }
        try {
            NpcFile.save(file, text);
            // Updating last to the written text lets the next changedOutside see the file as
            // unchanged.
            last = text;
            saidFailed = false;
            return true;
        } catch (IOException e) {
            // A run of failures is warned about once; a later success resets saidFailed, so a new
            // failure is reported again.
            if (!saidFailed) {
                saidFailed = true;
                warn.accept("npcs.yml could not be written (" + firstLine(e) + "); it is tried again.");
            }
            return false;
        }
    }

    /** Writes npcs.yml, or npcs-unsaved.yml when npcs.yml can't be written. */
    public synchronized void writeLast(String text) {
        // Falls back whenever write returned false, which includes a locked store and outside
        // changes, not only I/O errors.
        if (write(text)) return;
        try {
            Path beside = file.resolveSibling("npcs-unsaved.yml");
            Files.createDirectories(file.getParent());
            // Written directly, replacing any earlier npcs-unsaved.yml, so only the latest
            // fallback is kept.
            Files.writeString(beside, text, StandardCharsets.UTF_8);
            warn.accept("The NPCs as they were now are in " + beside.getFileName()
                    + ", as npcs.yml could not be written over.");
        } catch (IOException e) {
            warn.accept("The NPCs could not be saved (" + firstLine(e) + ").");
        }
    }

    /** Moves atomically where the file system allows it. */
    static void move(Path from, Path to) throws IOException {
        try {
            // REPLACE_EXISTING is needed because otherwise the move fails whenever npcs.yml
            // already exists.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // The same replacement, without the atomic guarantee.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
