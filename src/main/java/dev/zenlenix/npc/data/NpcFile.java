/*
 * Turns the text of npcs.yml into NpcData objects and back. parse loads the YAML with SEP as its
 * path separator and reads each child of npcs through a Section record, which checks every setting
 * against its allowed values or range and reports problems through a shared warning callback. An
 * NPC that fails to read is stored raw in kept. write builds a fresh YAML tree from the NPCs,
 * leaves out settings at their defaults, puts the kept entries back and adds old-creatures, so a
 * parse followed by a write keeps skipped NPCs in the file. save puts the text in place through a
 * temporary file.
 */
package dev.zenlenix.npc.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads and writes the text of npcs.yml. An NPC that can't be read is skipped and kept as it was.
 */
public final class NpcFile {

    /** What is read from npcs.yml. */
    public record Read(List<NpcData> npcs, Map<String, Object> kept, boolean trouble, Set<String> oldCreatures) {}

    private NpcFile() {}

    /**
     * Paths are split at SEP instead of '.', so keys may hold dots.
     */
    private static YamlConfiguration yaml() {
        YamlConfiguration y = new YamlConfiguration();
        // Both parse and write use this, so a path such as skin+SEP+model means the key model
        // under skin, while an NPC key such as a.b stays one key instead of becoming b under a.
        y.options().pathSeparator(SEP);
        return y;
    }

    /** A file that can't be read as a whole is an error; skipped NPCs and bad settings are told to <b>say</b>. */
    public static Read parse(String text, Consumer<String> say) throws InvalidConfigurationException {
        // Blank text would also fail the missing-npcs check below; this test gives it a clearer
        // reason.
        if (text.isBlank()) throw new InvalidConfigurationException("the file is empty");
        YamlConfiguration y = yaml();
        // Throws InvalidConfigurationException for text that is not valid YAML; NpcStore treats
        // that as an unreadable file.
        y.loadFromString(text);

        List<NpcData> out = new ArrayList<>();
        Map<String, Object> kept = new LinkedHashMap<>();
        ConfigurationSection all = y.getConfigurationSection("npcs");
        if (all == null) {
            throw new InvalidConfigurationException("it has no 'npcs:' with NPCs under it");
        }

        // Any warning marks the file as troubled.
        boolean[] trouble = { false };
        // The flag is a one-element array because the lambda may only capture effectively final
        // locals.
        Consumer<String> warn = line -> { trouble[0] = true; say.accept(line); };
        // Normalized keys seen so far. A later NPC whose key differs only in case or surrounding
        // spaces, such as Bob after bob, is skipped.
        Set<String> keys = new HashSet<>();
        for (String key : all.getKeys(false)) {
            ConfigurationSection s = all.getConfigurationSection(key); // null when it isn't a section
            try {
                if (s == null) throw new IllegalArgumentException("it has no settings");
                // Section.read throws IllegalArgumentException only for a missing name, a missing
                // or unparsable place, or a bad patrol point; any other bad setting only warns and
                // keeps its default.
                NpcData d = new Section(key, s, warn).read();
                if (!keys.add(d.key)) throw new IllegalArgumentException("there is another of that name (capitals don't count)");
                out.add(d);
            } catch (IllegalArgumentException e) {
                // The warning names the raw key as it appears in the file, not the normalized one.
                warn.accept("npcs.yml: NPC '" + key + "' was skipped: " + e.getMessage() + ".");
                // the skipped NPC is kept as it was, so it is written back
                kept.put(key, all.get(key));
            }
        }
        // old-creatures is read as a list of strings: a missing or non-list entry gives an empty
        // set, and repeated entries are kept once, in first-seen order.
        return new Read(out, kept, trouble[0], new LinkedHashSet<>(y.getStringList("old-creatures")));
    }

    /**
     * One NPC's settings. A bad setting is warned about and left at its default.
     */
    private record Section(String key, ConfigurationSection s, Consumer<String> warn) {

        NpcData read() {
            String name = s.getString("name");
            // A name of only spaces counts as missing.
            if (name == null || name.isBlank()) throw new IllegalArgumentException("it has no name");
            // isString rejects a number or a list here, so Place.parse only sees text; a malformed
            // place still throws from parse and skips the NPC.
            if (!s.isString("place")) throw new IllegalArgumentException("it has no place");

            // The key is normalized here, so the duplicate check in parse compares trimmed,
            // lower-case keys.
            NpcData d = new NpcData(key.trim().toLowerCase(Locale.ROOT), name, Place.parse(s.getString("place")));
            d.nameHidden = s.getBoolean("hide-name");
            // A missing value means spawned.
            d.spawned = s.getBoolean("spawned", true);

            d.skinPlayer = s.getString("skin" + SEP + "player");
            d.skinValue = s.getString("skin" + SEP + "texture");
            d.skinSignature = s.getString("skin" + SEP + "signature");
            // The model is matched in lower case, so Slim becomes slim; an unknown model warns and
            // gives default.
            d.skinModel = oneOf("skin" + SEP + "model", NpcData.MODELS, "default");

            // Each listed part must match PARTS exactly, case included. Unknown parts are warned
            // about one by one, and the rest still apply.
            for (String p : s.getStringList("hidden-parts")) {
                if (NpcData.PARTS.contains(p)) d.hiddenParts.add(p);
                else say("there is no skin part '" + p + "' (" + String.join(", ", NpcData.PARTS) + ")");
            }

            d.description = s.getString("description");
            d.descriptionHidden = s.getBoolean("hide-description");

            // Anything but left, after lower-casing, gives a right-handed NPC; a value other than
            // right or left also warns.
            d.leftHanded = oneOf("main-hand", List.of("right", "left"), "right").equals("left");
            d.pose = oneOf("pose", NpcData.POSES, "standing");
            // The range 1/16 to 16 is inclusive. For example, 0.05 is below 0.0625, so it is
            // warned about and scale stays 1.
            d.scale = number("scale", 1, 1D / 16, 16);
            d.glow = s.getString("glow");

            ConfigurationSection eq = s.getConfigurationSection("equipment");
            if (eq != null) for (String slot : eq.getKeys(false)) {
                // A slot outside SLOTS, or one whose value is not a plain string (such as a nested
                // section), is skipped with a warning while the other slots are kept.
                if (!NpcData.SLOTS.contains(slot) || !eq.isString(slot)) { say("equipment '" + slot + "' was skipped"); continue; }
                d.equipment.put(slot, eq.getString(slot));
            }
            // Hologram lines keep their order; a missing list gives none.
            d.hologram.addAll(s.getStringList("hologram"));

            // A missing value and no both give NONE; the text is lower-cased first, so Head also
            // selects HEAD.
            d.look = switch (oneOf("look" + SEP + "at-players", List.of("no", "body", "head"), "no")) {
                case "head" -> NpcData.Look.HEAD;
                case "body" -> NpcData.Look.BODY;
                default -> NpcData.Look.NONE;
            };
            d.lookRange = number("look" + SEP + "range", 0, 0, 64);
            d.near = number("near", 0, 0, 64);

            d.clickPermission = s.getString("click-permission");
            d.viewPermission = s.getString("view-permission");
            d.hiddenFrom.addAll(s.getStringList("hidden-from"));
            // isList keeps an empty only-for list as an empty set, distinct from a missing key,
            // which leaves onlyFor null.
            if (s.isList("only-for")) d.onlyFor = new LinkedHashSet<>(s.getStringList("only-for"));

            d.vulnerable = s.getBoolean("vulnerable");
            d.maxHealth = number("max-health", 20, 1, 1024);
            d.respawnSeconds = number("respawn-seconds", 0, 0, 1_000_000_000D);
            // getLong gives 0 when the key is missing, which matches what write leaves out.
            d.respawnAt = s.getLong("respawn-at");
            // Every patrol place must parse. One bad point throws and skips the whole NPC, not
            // just its patrol.
            for (String p : s.getStringList("patrol" + SEP + "places")) d.patrol.add(Place.parse(p));
            d.patrolBack = s.getBoolean("patrol" + SEP + "back-and-forth");
            d.patrolWait = number("patrol" + SEP + "wait", 0, 0, 1_000_000);
            d.patrolSpeed = number("patrol" + SEP + "speed", 0, 0, 20);
            d.follow = s.getString("follow" + SEP + "player");
            d.followSpeed = number("follow" + SEP + "speed", 0, 0, 20);
            return d;
        }

        /** Warns with the NPC's key. */
        private void say(String what) {
            warn.accept("npcs.yml: NPC '" + key + "': " + what + ".");
        }

        /**
         * Returns the lower-cased value when it is in values, and otherwise or. A missing key
         * returns or without a warning, and the warning shows the path with SEP turned into a
         * space, as in look at-players.
         */
        private String oneOf(String path, List<String> values, String or) {
            Object raw = s.get(path);
            if (raw == null) return or;
            // YAML reads an unquoted no as false
            String v = raw.equals(Boolean.FALSE) ? "no" : String.valueOf(raw).toLowerCase(Locale.ROOT);
            if (!values.contains(v)) {
                say(path.replace(SEP, ' ') + " is one of " + String.join(", ", values) + ", not '" + raw + "'");
                return or;
            }
            return v;
        }

        /**
         * Accepts only values YAML read as numbers, so a quoted '2' is rejected; min and max are
         * inclusive, and a missing key returns or silently. For example, max-health 0 is below 1,
         * so it warns and gives 20.
         */
        private double number(String path, double or, double min, double max) {
            Object raw = s.get(path);
            if (raw == null) return or;
            if (!(raw instanceof Number n) || n.doubleValue() < min || n.doubleValue() > max) {
                say(path.replace(SEP, ' ') + " is a number from " + min + " to " + max + ", not '" + raw + "'");
                return or;
            }
            return n.doubleValue();
        }
    }

    /**
     * The path separator that yaml() sets.
     */
    private static final char SEP = '\u001F';

    /**
     * The text of npcs.yml: the NPCs, the skipped ones as they were kept, and old-creatures.
     */
    public static String write(Collection<NpcData> npcs, Map<String, Object> kept, Collection<String> oldCreatures) {
        // A fresh tree each time, so a setting removed from an NPC disappears from the file
        // instead of lingering.
        YamlConfiguration y = yaml();
        y.options().setHeader(List.of(
                "HyperNPC's NPCs. Change this file while the server is stopped,",
                "or run /hypernpc reload right after changing it."));
        ConfigurationSection all = y.createSection("npcs");
        for (NpcData d : npcs) {
            // Keyed by the normalized key, so an NPC read from Bob is written back under bob.
            ConfigurationSection s = all.createSection(d.key);
            s.set("name", d.name);
            s.set("place", d.place.toString());

            set(s, "hide-name", d.nameHidden, false);
            set(s, "spawned", d.spawned, true);

            // A null value leaves the key out, since Bukkit's set removes a path given null.
            s.set("skin" + SEP + "player", d.skinPlayer);
            s.set("skin" + SEP + "texture", d.skinValue);
            s.set("skin" + SEP + "signature", d.skinSignature);
            set(s, "skin" + SEP + "model", d.skinModel, "default");
            // Empty collections are left out through list.
            list(s, "hidden-parts", d.hiddenParts);

            s.set("description", d.description);
            set(s, "hide-description", d.descriptionHidden, false);

            set(s, "main-hand", d.leftHanded ? "left" : "right", "right");
            set(s, "pose", d.pose, "standing");
            set(s, "scale", d.scale, 1.0);
            s.set("glow", d.glow);

            // Written in the equipment map's insertion order.
            d.equipment.forEach((slot, item) -> s.set("equipment" + SEP + slot, item));
            list(s, "hologram", d.hologram);

            // The look range is written only together with a look mode, so a range set while look
            // is NONE is not kept in the file.
            if (d.look != NpcData.Look.NONE) {
                s.set("look" + SEP + "at-players", d.look.name().toLowerCase(Locale.ROOT));
                set(s, "look" + SEP + "range", d.lookRange, 0.0);
            }
            set(s, "near", d.near, 0.0);

            s.set("click-permission", d.clickPermission);
            s.set("view-permission", d.viewPermission);
            list(s, "hidden-from", d.hiddenFrom);
            // Unlike list, this also writes an empty set, so an empty only-for list survives a
            // round trip.
            if (d.onlyFor != null) s.set("only-for", new ArrayList<>(d.onlyFor));

            set(s, "vulnerable", d.vulnerable, false);
            set(s, "max-health", d.maxHealth, 20.0);
            set(s, "respawn-seconds", d.respawnSeconds, 0.0);
            set(s, "respawn-at", d.respawnAt, 0L);

            // The patrol settings are written only when the patrol has at least one point.
            if (!d.patrol.isEmpty()) {
                List<String> places = new ArrayList<>();
                d.patrol.forEach(p -> places.add(p.toString()));
                s.set("patrol" + SEP + "places", places);
                set(s, "patrol" + SEP + "back-and-forth", d.patrolBack, false);
                set(s, "patrol" + SEP + "wait", d.patrolWait, 0.0);
                set(s, "patrol" + SEP + "speed", d.patrolSpeed, 0.0);
            }
            // The follow speed is written only when a player to follow is set.
            if (d.follow != null) {
                s.set("follow" + SEP + "player", d.follow);
                set(s, "follow" + SEP + "speed", d.followSpeed, 0.0);
            }
        }
        // Skipped NPCs go back under their raw keys. A kept entry whose key equals a written NPC's
        // key is dropped, so the live NPC wins.
        kept.forEach((k, v) -> { if (!all.contains(k)) all.set(k, v); });
        list(y, "old-creatures", oldCreatures);
        return y.saveToString();
    }

    /** A setting at its default is not written. */
    private static void set(ConfigurationSection s, String path, Object value, Object usual) {
        // Compares boxed values with equals, so usual must have the same boxed type as value: 1.0
        // for a double and 0L for a long. An int 1 would never equal a Double, and the default
        // would always be written.
        if (!value.equals(usual)) s.set(path, value);
    }

    private static void list(ConfigurationSection s, String path, Collection<String> values) {
        // Copies into an ArrayList, so sets are stored as plain YAML lists.
        if (!values.isEmpty()) s.set(path, new ArrayList<>(values));
    }

    /** Writes a temporary file beside the file and moves it over it. */
    public static void save(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same directory, so the move stays within one file system
        // and can be atomic. A write that stops partway leaves only npcs.yml.tmp incomplete.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text, StandardCharsets.UTF_8);
        // NpcStore.move replaces the old file, atomically where the file system allows.
        NpcStore.move(tmp, file);
    }
}
