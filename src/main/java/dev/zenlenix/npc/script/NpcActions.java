/*
 * Turns the NPC statements and expressions of the script language into calls on an NpcManager, or
 * on the script host for characters that look like creatures. Each statement resolves its value to
 * an NPC, by entity id or by name. If none matches, it asks the host for a creature entity of that
 * name, then acts on whichever it found or warns. Statements run through Script.run, and
 * expressions return their answers through Script.sync. Property changes follow one order: change
 * the NpcData, mark it with touch, then reapply it to the world. The nullable manager and the last
 * created creature's key are the only state the methods share.
 */
package dev.zenlenix.npc.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Colors;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.npc.data.NpcData;
import dev.zenlenix.npc.data.Place;
import dev.zenlenix.npc.world.Npc;
import dev.zenlenix.npc.world.NpcManager;
import dev.zenlenix.npc.world.Skins;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.ItemValue;
import dev.zenlenix.runtime.LocationValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The statements and expressions behind the NPC syntax. They work on NPCs that
 * look like players, and where they can, on characters that look like creatures,
 * which the script host knows by name.
 */
final class NpcActions {

    /**
     * Null when no manager was handed over; every use goes through manager(), so a missing manager
     * only shows up as a script error when an NPC is actually needed.
     */
    private final NpcManager manager;

    private NpcActions(NpcManager manager) {
        this.manager = manager;
    }

    /** Wraps the manager the script engine hands over; it is null when HyperNPC is not running. */
    static NpcActions of(Object manager) {
        // The engine's object is cast, so it must be an NpcManager or null; any other type fails
        // here with a ClassCastException.
        return new NpcActions((NpcManager) manager);
    }

    /**
     * Guards every manager access, including those inside the callbacks passed to with and change.
     */
    private NpcManager manager() {
        if (manager == null)
            throw new ScriptException("HyperNPC is not running, so NPCs cannot be used now");
        return manager;
    }

    /**
     * An entity value is matched only by its id, never by its name. Any other non-null value is
     * read as text and looked up by name, and null gives null without touching the manager.
     */
    private Npc find(Object value) {
        if (value instanceof EntityValue e) return manager().byEntity(e.id);
        return value == null ? null : manager().byName(Values.text(value));
    }

    /**
     * A character that looks like a creature, asked from the host by name.
     * {@code null} when the host gives no entity for it.
     */
    private static EntityValue creature(ExecutionContext ctx, Object value) {
        // Entity values and null never reach the host, so an entity that is not an NPC is never
        // treated as a creature; only a name, as text, is asked about.
        Object e = value instanceof EntityValue || value == null ? null
                : ctx.host.query(ctx, "npc entity", new Object[]{Values.text(value)});
        // Whatever the host answers that is not an EntityValue, null included, counts as no
        // creature.
        return e instanceof EntityValue v ? v : null;
    }

    /** Whether the name belongs to a character that looks like a creature. */
    private static boolean isCreature(ExecutionContext ctx, String key) {
        // The host's whole list of creature names is fetched on every call, and the key must match
        // an entry exactly; the callers here pass a key made by NpcManager.key.
        return Values.toList(ctx.host.query(ctx, "npc names", new Object[0])).contains(key);
    }

    private static void warn(ExecutionContext ctx, String text) {
        // The script name and line go in front, so the warning points at the statement that caused
        // it.
        ctx.host.warn(ctx.script + ":" + ctx.line + " " + text);
    }

    /** How a value reads in a warning: quoted, or a note that it is not set. */
    private static String shown(Object value) {
        return value == null ? "(the value is not set)" : "'" + Values.str(value) + "'";
    }

    /** Runs {@code then} for the NPC the value names, and warns when it names none. */
    private void with(ExecutionContext ctx, Object value, Consumer<Npc> then) {
        with(ctx, value, then, null);
    }

    /**
     * Runs {@code then} for the NPC the value names. When it names no NPC, a
     * character that looks like a creature is handed to {@code creature}
     * instead; without that, or without any character, a warning is given.
     */
    private void with(ExecutionContext ctx, Object value, Consumer<Npc> then,
                      Consumer<EntityValue> creature) {
        // The lookup and the action run together inside Script.run, so the NPC is found at the
        // moment the work is done.
        Script.run(() -> {
            Npc n = find(value);
            if (n != null) {
                then.accept(n);
                return;
            }
            // The host is only asked after no NPC matched, so an NPC wins over a creature with the
            // same name.
            EntityValue c = creature(ctx, value);
            if (c == null)
                warn(ctx, "there is no NPC " + shown(value));
            else if (creature == null)
                warn(ctx, "the character " + shown(value)
                        + " is a creature; only NPCs that look like players can do this");
            else
                creature.accept(c);
        });
    }

    /** The Bukkit entity behind a creature, when it is there. */
    private static void creatureEntity(EntityValue c, Consumer<Entity> then) {
        // The creature may have left the world since the host named it; then nothing is done and
        // no warning is given.
        Entity e = Bukkit.getEntity(c.id);
        if (e != null) then.accept(e);
    }

    /** Changes a part of an NPC, keeps it, and makes the world match it again. */
    private void change(ExecutionContext ctx, Object npc, Consumer<NpcData> change,
                        Consumer<Npc> show) {
        // The data is changed first, the manager is marked with touch, and only then does show
        // run, so show always reapplies from the new data.
        with(ctx, npc, n -> {
            change.accept(n.data());
            manager().touch();
            show.accept(n);
        });
    }

    // =====================================================================
    // Creating, changing and removing
    // =====================================================================

    /**
     * Creates the named character. A kind other than player or mannequin makes a
     * creature through the host, replacing an NPC of that name; otherwise an NPC
     * is made, taking the place of a creature of that name.
     */
    void create(ExecutionContext ctx, Object name, Object kind, Object where) {
        String text = Values.str(name);
        // The kind is trimmed and lower-cased, so " Player " counts as a person; a null or blank
        // kind also makes a person.
        String as = kind == null ? "" : Values.text(kind).trim().toLowerCase(Locale.ROOT);
        boolean person = as.isEmpty() || as.equals("player") || as.equals("mannequin");
        Script.run(() -> {
            // A null name gives an empty key, and so the same warning as a name that
            // NpcManager.key reduces to nothing.
            String key = name == null ? "" : NpcManager.key(text);
            if (key.isEmpty()) {
                warn(ctx, "an NPC needs a name");
                return;
            }
            Location at;
            // A place that cannot be read becomes a warning naming the character, and nothing is
            // created or deleted.
            try { at = Script.location(ctx, where); }
            catch (ScriptException e) { warn(ctx, "the NPC " + shown(text) + " was not made: " + e.getMessage()); return; }
            if (!person) {
                // An NPC of the same name goes.
                Npc mine = manager().byName(text);
                // Here the NPC of that name is deleted through the manager before the host is
                // asked to make the creature.
                if (mine != null) manager().delete(mine);
                ctx.host.act(ctx, "npc create", new Object[]{text, as, Script.value(at)});
                // From now on last() returns this key, until an NPC is created.
                lastCreature = key;
                return;
            }
            // A creature of the same name is replaced by the new NPC.
            if (isCreature(ctx, key)) {
                // The manager is told through tookOver before the host deletes the creature, and
                // the new NPC is made after both.
                manager().tookOver(key);
                ctx.host.act(ctx, "npc delete", new Object[]{text});
            }
            Npc n = manager().create(text, at);
            // Clearing the creature key makes last() fall back to the manager; lastSummoned is
            // null when the new NPC has no entity in the world.
            lastCreature = null;
            ctx.lastSummoned = entityValue(n);
        });
    }

    /** The key of the creature last made, which "the last NPC" names while it is set. */
    private volatile String lastCreature;

    /** Deletes the character a name or an entity means. */
    void delete(ExecutionContext ctx, Object npc) {
        // An NPC is deleted through the manager. Otherwise only a name goes to the host, so an
        // entity value that is not an NPC is ignored without a warning.
        Script.run(() -> {
            Npc n = find(npc);
            if (n != null) manager().delete(n);
            else if (npc != null && !(npc instanceof EntityValue))
                ctx.host.act(ctx, "npc delete", new Object[]{Values.text(npc)});
        });
    }

    /**
     * Renames an NPC through the manager; a creature only gets the new name
     * shown over it.
     */
    void rename(ExecutionContext ctx, Object npc, Object name) {
        String text = Values.str(name);
        // The manager's rename answers false when the new name is taken, which turns into a
        // warning here. A creature only gets its shown name changed, with colour codes applied.
        with(ctx, npc, n -> {
            if (name == null || NpcManager.key(text).isEmpty()) warn(ctx, "an NPC needs a name");
            else if (!manager().rename(n, text)) warn(ctx, "there is another NPC called " + shown(text));
        }, c -> creatureEntity(c, e -> e.setCustomName(Colors.apply(text))));
    }

    /** Sets the name shown over the character. */
    void showName(ExecutionContext ctx, Object npc, Object name) {
        // The name is read before the lookup, so a null name still reaches the empty-name check
        // inside the callback.
        String text = Values.str(name);
        with(ctx, npc, n -> {
            // Only the shown name in the data changes here, and the manager's rename is not used,
            // so the NPC still answers to its old key.
            if (name == null || NpcManager.key(text).isEmpty())
                warn(ctx, "an NPC needs a name; 'hide name of npc' hides it");
            else { n.data().name = text; manager().touch(); n.applyName(); }
        }, c -> creatureEntity(c, e -> e.setCustomName(Colors.apply(text))));
    }

    /** Takes the character's entity out of the world: an NPC is despawned, a creature removed. */
    void removeEntity(ExecutionContext ctx, Object npc) {
        Script.run(() -> {
            // An NPC is despawned and keeps its record. Otherwise whatever creature gives, null
            // included, is handed to the host without a warning.
            Npc n = find(npc);
            if (n != null) manager().despawn(n);
            else ctx.host.act(ctx, "remove entity", new Object[]{creature(ctx, npc)});
        });
    }

    // =====================================================================
    // Where things stand
    // =====================================================================

    void teleport(ExecutionContext ctx, Object npc, Object where) {
        // The place is read inside the callback for either kind of character, so a place that
        // cannot be read fails inside the run rather than before it.
        with(ctx, npc, n -> n.teleport(Script.location(ctx, where)),
                c -> creatureEntity(c, e -> e.teleport(Script.location(ctx, where))));
    }

    /**
     * Brings an NPC into the world. {@code placed} says whether a place was
     * given; without one the manager is handed none.
     */
    void spawn(ExecutionContext ctx, Object npc, Object where, boolean placed) {
        // With placed false the manager gets null even when a place was written, and decides where
        // the NPC appears.
        with(ctx, npc, n -> manager().spawn(n, placed ? Script.location(ctx, where) : null));
    }

    /** Takes an NPC out of the world without deleting the record of it. */
    void despawn(ExecutionContext ctx, Object npc) {
        with(ctx, npc, n -> manager().despawn(n));
    }

    // =====================================================================
    // How it looks
    // =====================================================================

    void skin(ExecutionContext ctx, Object npc, Object who) {
        // A player value gives its own name; anything else is read as a name.
        String name = who instanceof EntityValue e && e.isPlayer() ? e.name
                : who == null ? "" : Values.text(who).trim();
        // A player entity gives its own name, and anything else gives its trimmed text;
        // Skins.validName decides what counts as a name, and the warning shows the value as it was
        // given.
        with(ctx, npc, n -> {
            if (name == null || !Skins.validName(name)) warn(ctx,
                    "a skin is the name of a player, not " + shown(who));
            else n.skinOf(name);
        });
    }

    void texture(ExecutionContext ctx, Object npc, Object value, Object signature) {
        // The value and the signature are trimmed before use. A null value skips the base64 check
        // below and goes on to skinTexture as null.
        String v = value == null ? null : Values.text(value).trim();
        String s = signature == null ? null : Values.text(signature).trim();
        // Only the letters, digits, plus, slash and equals sign of base64 are let through; a blank
        // or missing signature is passed on as null.
        with(ctx, npc, n -> {
            // The texture value is base64, so anything else is refused.
            if (v != null && !v.matches("[A-Za-z0-9+/=]+"))
                warn(ctx, "a skin's texture is the long value a skin site gives, not " + shown(v));
            else n.skinTexture(v, s == null || s.isEmpty() ? null : s);
        });
    }

    void skinModel(ExecutionContext ctx, Object npc, Object model) {
        // The model is checked before any NPC is looked up, so a bad model warns and changes
        // nothing, even for a name that names no NPC.
        String m = Values.text(model).trim().toLowerCase(Locale.ROOT);
        if (!NpcData.MODELS.contains(m)) {
            warn(ctx, "a skin model is slim, wide or default, not " + shown(model)); return;
        }
        change(ctx, npc, d -> d.skinModel = m, Npc::applyProfile);
    }

    void mainHand(ExecutionContext ctx, Object npc, Object hand) {
        // The hand must read exactly left or right after trimming and lower-casing; leftHanded is
        // true only for "left".
        String h = Values.text(hand).trim().toLowerCase(Locale.ROOT);
        if (!h.equals("left") && !h.equals("right")) {
            warn(ctx, "a main hand is left or right, not " + shown(hand)); return;
        }
        change(ctx, npc, d -> d.leftHanded = h.equals("left"), Npc::applyHand);
    }

    void description(ExecutionContext ctx, Object npc, Object text) {
        // A null text clears the description. Setting one always makes it visible again, undoing
        // an earlier hide.
        change(ctx, npc, d -> { d.description = text == null ? null : Values.str(text);
            d.descriptionHidden = false; }, Npc::applyDescription);
    }

    void scale(ExecutionContext ctx, Object npc, Object scale) {
        // Accepted scales run from 0.0625, a sixteenth, up to 16 times the normal size.
        double s = Parse.between(scale, "A scale", 0.0625, 16.0);
        change(ctx, npc, d -> d.scale = s, Npc::applyScale);
    }

    /**
     * Shows or hides one part of the character: the name, the description or a
     * skin part. On a creature only the name can be shown or hidden.
     */
    void part(ExecutionContext ctx, Object npc, String what, boolean show) {
        with(ctx, npc, n -> {
            // Unlike change, touch runs before the data changes here. The change and the redraw
            // both stay inside the same callback.
            manager().touch();
            switch (what) {
                case "name" -> { n.data().nameHidden = !show; n.applyName(); }
                case "description" -> { n.data().descriptionHidden = !show;
                    n.applyDescription(); }
                // Any part other than name or description is taken to be a skin part name and kept
                // in hiddenParts. Showing a part that was never hidden leaves the set as it was.
                default -> { if (show) n.data().hiddenParts.remove(what); else n.data().hiddenParts.add(what);
                    n.applySkinParts(); }
            }
        }, what.equals("name") ? (c -> creatureEntity(c, e -> e.setCustomNameVisible(show))) : null);
    }

    // =====================================================================
    // What it carries and wears
    // =====================================================================

    void equip(ExecutionContext ctx, Object npc, String slot, Object item) {
        // For an NPC, stack may give null, which equip receives as it is. For a creature, null
        // becomes air so the slot is emptied, and entities that are not living or have no
        // equipment are left alone.
        with(ctx, npc, n -> n.equip(slot, stack(item)), c -> creatureEntity(c, e -> {
            if (e instanceof LivingEntity l && l.getEquipment() != null) {
                ItemStack s = stack(item);
                l.getEquipment().setItem(Npc.slotOf(slot),
                        s == null ? new ItemStack(Material.AIR) : s);
            }
        }));
    }

    /** The item a value stands for: an item stack as it is, or one built from an item value. */
    private static ItemStack stack(Object item) {
        // Null passes through as no item, and an ItemStack is returned as given; any other value
        // is converted, and one that converts to nothing throws a ScriptException.
        if (item == null || item instanceof ItemStack) return (ItemStack) item;
        ItemValue v = ItemValue.of(item);
        ItemStack s = v == null ? null : ZenleNixAPI.stack(v);
        if (s == null) throw new ScriptException("Expected an item but got " + shown(item));
        return s;
    }

    // =====================================================================
    // The hologram
    // =====================================================================

    void addLine(ExecutionContext ctx, Object npc, Object text) {
        // The hologram lines are redrawn through applyName, the same call that redraws the name.
        change(ctx, npc, d -> d.hologram.add(Values.str(text)), Npc::applyName);
    }

    void clearLines(ExecutionContext ctx, Object npc) {
        change(ctx, npc, d -> d.hologram.clear(), Npc::applyName);
    }

    /**
     * Puts new words on one line of the hologram, adds a line one past the last,
     * or removes a line. Any other line number gets a warning.
     */
    void setLine(ExecutionContext ctx, Object npc, Object line, Object text, boolean remove) {
        int i = (int) Parse.number(line, "A line's number");
        with(ctx, npc, n -> {
            List<String> all = n.data().hologram;
            // Lines count from 1. With three lines, setting accepts 1 to 4, where 4 appends a
            // line, while removing accepts only 1 to 3.
            if (i < 1 || i > all.size() + (remove ? 0 : 1))
                warn(ctx, "NPC '" + n.key() + "' has " + all.size() + " hologram lines, so there is no line " + i);
            else {
                // Line numbers count from 1 while the list counts from 0, so line i is index i -
                // 1.
                if (remove) all.remove(i - 1); else if (i > all.size()) all.add(Values.str(text));
                else all.set(i - 1, Values.str(text));
                // The data is only marked and redrawn when a line actually changed; a warning
                // leaves both alone.
                manager().touch(); n.applyName();
            }
        });
    }

    // =====================================================================
    // Seen and struck
    // =====================================================================

    void glow(ExecutionContext ctx, Object npc, Object colour) {
        // The colour is lower-cased, spaces become underscores and grey becomes gray, so "Dark
        // Grey" turns into "dark_gray" before NpcManager checks it.
        String c = colour == null ? null
                : Values.text(colour).trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace("grey", "gray");
        // A null or empty colour skips the check and is stored as it is.
        if (c != null && !c.isEmpty() && !NpcManager.isGlowColour(c)) {
            warn(ctx, "an NPC glows in one of the game's sixteen colours, such as \"red\" or "
                    + "\"dark aqua\", not " + shown(colour)); return;
        }
        change(ctx, npc, d -> d.glow = c, Npc::applyGlow);
    }

    /** Puts an NPC into the posture the verb names; anything else makes it stand. */
    void pose(ExecutionContext ctx, Object npc, String verb) {
        // The five known verbs map to their postures; any other verb, including a misspelt one,
        // makes the NPC stand.
        String pose = switch (verb) {
            case "sneak" -> "sneaking";
            case "sit" -> "sitting";
            case "sleep" -> "sleeping";
            case "swim" -> "swimming";
            case "glide" -> "gliding";
            default -> "standing";
        };
        with(ctx, npc, n -> n.pose(pose));
    }

    void health(ExecutionContext ctx, Object npc, Object health) {
        // Health from 0 to 1024 is accepted, then capped at the character's max health. An NPC
        // with no entity in the world is left as it is, with no warning.
        double h = Parse.between(health, "Health", 0.0, 1024.0);
        with(ctx, npc, n -> { if (n.entity() != null)
            n.entity().setHealth(Math.min(h, n.data().maxHealth)); }, c -> creatureEntity(c, e -> {
            if (e instanceof LivingEntity l)
                l.setHealth(Math.min(h, l.getMaxHealth()));
        }));
    }

    void maxHealth(ExecutionContext ctx, Object npc, Object health) {
        // Only the stored max health and applyCombat change here; current health is not touched by
        // this method.
        double h = Parse.between(health, "A max health", 1.0, 1024.0);
        with(ctx, npc, n -> {
            n.data().maxHealth = h;
            manager().touch();
            n.applyCombat();
        }, c -> creatureEntity(c, e -> {
            if (e instanceof LivingEntity l)
                l.setMaxHealth(h);
        }));
    }

    void vulnerable(ExecutionContext ctx, Object npc, boolean on) {
        // The flag is stored and the NPC's combat settings are reapplied from the data.
        change(ctx, npc, d -> d.vulnerable = on, Npc::applyCombat);
    }

    void respawnTime(ExecutionContext ctx, Object npc, Object seconds) {
        double s = Parse.between(seconds, "A respawn time", 0, 1e9);
        // The time is only stored: the show step does nothing, so nothing in the world changes
        // now.
        change(ctx, npc, d -> d.respawnSeconds = s, n -> {});
    }

    void nearDistance(ExecutionContext ctx, Object npc, Object blocks) {
        double b = Parse.between(blocks, "A near distance", 0.5, 64);
        // Like the respawn time, the distance from 0.5 to 64 blocks is only stored, with nothing
        // reapplied.
        change(ctx, npc, d -> d.near = b, n -> {});
    }

    void permission(ExecutionContext ctx, Object npc, String which, Object permission) {
        // A null or blank permission becomes null, which the data stores in place of a permission.
        String p = permission == null || Values.text(permission).isBlank() ? null : Values.text(permission).trim();
        // Only "click" sets the click permission; any other word sets the view permission.
        change(ctx, npc, d -> { if (which.equals("click")) d.clickPermission = p;
            else d.viewPermission = p; }, Npc::applyVisibility);
    }

    // =====================================================================
    // Who sees it
    // =====================================================================

    void hide(ExecutionContext ctx, Object npc, Object who) {
        // Players are resolved and checked before the NPC is looked up, so an unknown player warns
        // without touching the NPC.
        List<UUID> players = Script.players(ctx, who);
        if (nobody(ctx, players, who)) return;
        // Hiding also takes the player off the only-for set when one exists, so a player who is
        // hidden is never also a listed viewer.
        change(ctx, npc, d -> { for (UUID id : players) {
            d.hiddenFrom.add(id.toString());
            if (d.onlyFor != null) d.onlyFor.remove(id.toString()); } },
                Npc::applyVisibility);
    }

    /** Shows to the named players again; {@code only} makes the character theirs alone. */
    void show(ExecutionContext ctx, Object npc, Object who, boolean only) {
        List<UUID> players = Script.players(ctx, who);
        if (nobody(ctx, players, who)) return;
        change(ctx, npc, d -> {
            // With only, the old set is replaced by a fresh one holding just these players.
            // Without it, players join an existing set, and a null set stays null.
            if (only) d.onlyFor = new LinkedHashSet<>();
            for (UUID id : players) { d.hiddenFrom.remove(id.toString());
                if (d.onlyFor != null) d.onlyFor.add(id.toString()); }
        }, Npc::applyVisibility);
    }

    /** Warns and says so when the value names no player; {@code "*"} never warns. */
    private static boolean nobody(ExecutionContext ctx, List<UUID> players, Object who) {
        // When the value is "*" and the list is empty, no warning is given and the change still
        // runs, touching and reapplying the NPC with no player altered.
        if (players.isEmpty() && !"*".equals(who)) {
            warn(ctx, "the server knows no player " + shown(who));
            return true;
        }
        return false;
    }

    void showEveryone(ExecutionContext ctx, Object npc) {
        // Dropping the only-for set and every hide at once leaves the character visible to all.
        change(ctx, npc, d -> { d.onlyFor = null; d.hiddenFrom.clear(); },
                Npc::applyVisibility);
    }

    // =====================================================================
    // Movement
    // =====================================================================

    /** The speed the script gave, in blocks a second, or 0 when it gave none. */
    private static double speed(Object value) {
        // Null gives 0, standing for no speed given; any written speed must lie between 0.1 and 20
        // blocks a second.
        return value == null ? 0.0 : Parse.between(value, "A speed (blocks a second)", 0.1, 20.0);
    }

    /** A character that looks like a creature is made to walk by the host. */
    void walk(ExecutionContext ctx, Object npc, Object where, Object speed) {
        double s = speed(speed);
        // A creature's walk goes to the host with the place as a script value; the place is read
        // inside the callback either way.
        with(ctx, npc, n -> manager().walk(n, Script.location(ctx, where), s),
                c -> ctx.host.act(ctx, "mob walk", new Object[]{c, Script.value(Script.location(ctx, where))}));
    }

    void patrol(ExecutionContext ctx, Object npc, List<Object> places, boolean back,
                Object wait, Object speed) {
        double s = speed(speed);
        // A missing wait means 0 seconds; a written one may run from 0 to a million seconds.
        double w = wait == null ? 0.0 : Parse.between(wait, "A wait", 0.0, 1e6);
        with(ctx, npc, n -> {
            List<Location> all = new ArrayList<>();
            // A place that is itself a list is opened one level, so [a, [b, c]] gives the three
            // places a, b and c.
            for (Object p : places) for (Object each : p instanceof List<?> list
                    ? list : Collections.singletonList(p)) all.add(Script.location(ctx, each));
            // The count is taken after the lists are opened, so a single list of two places is
            // enough.
            if (all.size() < 2) warn(ctx, "a patrol needs two or more places");
            else manager().patrol(n, all, back, w, s);
        });
    }

    void follow(ExecutionContext ctx, Object npc, Object who, Object speed) {
        double s = speed(speed);
        with(ctx, npc, n -> {
            // The entity is read inside the callback. An NPC with no entity in the world can never
            // equal the target, so it is never refused as following itself.
            Entity e = Script.entity(ctx, who);
            if (e.equals(n.entity())) warn(ctx, "an NPC cannot follow itself");
            else manager().follow(n, e, s);
        }, c -> {
            Entity e = Script.entity(ctx, who);
            // A player is passed to the host by name; any other entity is passed as a new entity
            // value with its lower-case type and no name.
            ctx.host.act(ctx, "mob follow", new Object[]{c,
                    e instanceof Player p ? p.getName()
                            : new EntityValue(e.getUniqueId(), e.getType().name().toLowerCase(Locale.ROOT), null)});
        });
    }

    void stop(ExecutionContext ctx, Object npc, String what) {
        // A creature can only stop following, which the host receives as following the empty name;
        // stopping anything else gives the creatures-cannot warning.
        with(ctx, npc, n -> manager().stop(n, what), what.equals("following")
                ? (c -> ctx.host.act(ctx, "mob follow", new Object[]{c, ""})) : null);
    }

    void watch(ExecutionContext ctx, Object npc, boolean on, boolean head, Object range) {
        // A missing range is stored as 0; a written one must lie between 1 and 64 blocks.
        double r = range == null ? 0 : Parse.between(range, "A range", 1.0, 64.0);
        // Off gives NONE, head gives HEAD and anything else gives BODY. The range is stored even
        // when watching is turned off.
        change(ctx, npc, d -> { d.look = !on ? NpcData.Look.NONE
                : head ? NpcData.Look.HEAD : NpcData.Look.BODY; d.lookRange = r; }, n -> {
            // When watching stops, the NPC faces the way its place does again.
            if (!on) n.face(n.data().place.yaw(), n.data().place.pitch());
        });
    }

    void lookAt(ExecutionContext ctx, Object npc, Object where) {
        with(ctx, npc, n -> {
            Location to;
            // A location value is used as it is. Anything else is read as an entity, looked at by
            // its eyes when it is living and by its feet when it is not.
            if (where instanceof LocationValue) to = Script.location(ctx, where);
            else { Entity e = Script.entity(ctx, where);
                to = e instanceof LivingEntity l ? l.getEyeLocation() : e.getLocation(); }
            n.lookAt(to);
        }, c -> ctx.host.act(ctx, "look at", new Object[]{c,
                where instanceof EntityValue ? where : Script.value(Script.location(ctx, where))}));
    }

    // =====================================================================
    // Speaking
    // =====================================================================

    /**
     * Makes the character speak: in chat to those who hear it, in a bubble, or
     * both, as {@code bubbleOnly} or the settings say. A character that looks
     * like a creature speaks in chat to the players within the say range.
     */
    void say(ExecutionContext ctx, Object npc, Object text, Boolean bubbleOnly, Object seconds, boolean typed) {
        String t = Values.str(text);
        with(ctx, npc, n -> {
            // With bubbleOnly true only the bubble is used, and with false only chat. When it is
            // null the settings decide, and a typed line or a given time also forces the bubble
            // on. For example, sayChat true, sayBubble false and seconds 3 give both chat and a
            // bubble.
            boolean chat = bubbleOnly == null ? manager().settings().sayChat() : !bubbleOnly;
            boolean bubble = bubbleOnly == null
                    ? (manager().settings().sayBubble() || typed || seconds != null) : bubbleOnly;
            if (chat) {
                // "&r" keeps the name's colours from running into the message.
                String line = Colors.apply(
                        n.data().name.replace("\\n", " ").replace('\n', ' ') + "&r: " + t);
                // Only the players the manager lists as hearers get the chat line.
                for (Player p : manager().hearers(n)) p.sendMessage(line);
            }
            // A given time must lie between 0.05 and 86400 seconds; without one the settings' time
            // is used.
            if (bubble) n.say(t, seconds == null ? manager().settings().saySeconds()
                    : Parse.between(seconds, "A time", 0.05, 86400.0), typed);
        }, c -> creatureEntity(c, e -> {
            // Squared distances are compared, so there is no square root. Only players in the
            // creature's own world are checked, and a range of 10 reaches those within 100 squared
            // blocks.
            double r = manager().settings().sayRange();
            for (Player p : e.getWorld().getPlayers())
                if (p.getLocation().distanceSquared(e.getLocation()) <= r * r)
                    p.sendMessage(Colors.apply(c + "&r: " + t));
        }));
    }

    /**
     * Plays an animation on an NPC at once; anything not named stops the use of
     * an item. A character that looks like a creature can only swing.
     */
    void act(ExecutionContext ctx, Object npc, String what) {
        with(ctx, npc, n -> {
            var m = n.entity();
            // An NPC with no entity in the world plays nothing and gives no warning.
            if (m == null) return;
            switch (what) {
                case "swing" -> m.swingMainHand();
                case "swing off" -> m.swingOffHand();
                case "hurt" -> m.playHurtAnimation(0);
                case "use" -> m.startUsingItem(EquipmentSlot.HAND);
                default -> m.clearActiveItem();
            }
        }, what.equals("swing") ? (c -> ctx.host.act(ctx, "swing", new Object[]{c})) : null);
    }

    // =====================================================================
    // Inputs
    // =====================================================================

    /** The character last made, the one "the last NPC" names. */
    Object last() {
        // A creature's key wins while it is set; creating an NPC clears it, and then the manager's
        // last NPC is named.
        if (lastCreature != null) return lastCreature;
        Npc n = manager().last();
        return n == null ? null : n.key();
    }

    Object all(ExecutionContext ctx, boolean creatures) {
        // The NPC keys come first, and the host's creature names follow them only when creatures
        // is true.
        return Script.sync(() -> {
            List<Object> out = new ArrayList<>();
            for (Npc n : manager().all()) out.add(n.key());
            if (creatures) out.addAll(Values.toList(ctx.host.query(ctx, "npc names", new Object[0])));
            return out;
        });
    }

    /** The name a name answers to, whichever sort of character stands behind it. */
    Object named(ExecutionContext ctx, Object name) {
        // An NPC's own key wins. Otherwise the text is reduced with NpcManager.key and returned
        // only when the host lists it, and null means no character has that name.
        return Script.sync(() -> {
            Npc n = find(name);
            if (n != null) return n.key();
            String key = name == null ? "" : NpcManager.key(Values.text(name));
            return isCreature(ctx, key) ? key : null;
        });
    }

    Object spawned(ExecutionContext ctx, Object npc) {
        return Script.sync(() -> { Npc n = find(npc);
            // For an NPC, spawned means its entity is in the world; for anything else, it means
            // the host gives a creature entity for the name.
            return n != null ? n.entity() != null
                    : creature(ctx, npc) != null; });
    }

    Object walking(ExecutionContext ctx, Object npc) {
        // Only NPCs can be walking; a creature or an unknown name always gives false.
        return Script.sync(() -> { Npc n = find(npc); return n != null && manager().walking(n); });
    }

    /** The NPC's entity as a script value, or {@code null} when it is not in the world. */
    private static EntityValue entityValue(Npc n) {
        var m = n.entity();
        // NPC entities are always reported as mannequins, carrying the NPC's plain name.
        return m == null ? null : new EntityValue(m.getUniqueId(), "mannequin", n.plainName());
    }

    /** The character as an entity value. */
    Object npcEntity(ExecutionContext ctx, Object npc) {
        return Script.sync(() -> { Npc n = find(npc);
            // A creature is returned as the host's entity value, and null when neither an NPC nor
            // a creature matches.
            return n != null ? entityValue(n) : creature(ctx, npc); });
    }

    Object read(ExecutionContext ctx, Object npc, String what) {
        return Script.sync(() -> { Npc n = find(npc);
            // A character that looks like a creature has a name and a place too.
            if (n == null) { EntityValue c = creature(ctx, npc);
                Entity e = c == null ? null : Bukkit.getEntity(c.id);
                return c == null ? null : what.equals("name") ? c.name
                        : what.equals("location") && e != null ? Script.value(e.getLocation()) : null; }
            // An NPC's location comes from its stored place, not from where its entity stands now.
            Place p = n.data().place;
            return switch (what) {
                case "name" -> n.plainName();
                case "skin" -> n.data().skinPlayer;
                // Every request other than name and skin, location included, gets the stored place
                // as a location value.
                default -> new LocationValue(p.world(), p.x(), p.y(), p.z(), p.yaw(), p.pitch());
            }; });
    }

    Object nearest(ExecutionContext ctx, Object where) {
        return Script.sync(() -> { List<Npc> near =
                manager().near(Script.location(ctx, where), Double.MAX_VALUE);
            return near.isEmpty() ? null : near.get(0).key(); });
    }

    Object within(ExecutionContext ctx, Object blocks, Object where) {
        // The distance is parsed before the sync call, with no bounds, and goes straight to the
        // manager's near.
        double r = Parse.number(blocks, "A distance");
        return Script.sync(() -> { List<Object> out = new ArrayList<>();
            for (Npc n : manager().near(Script.location(ctx, where), r)) out.add(n.key());
            return out; });
    }
}
