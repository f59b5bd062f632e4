/*
 * Keeps one NPC's live entities, a Mannequin body, a text display for holograms and long names, a
 * speech bubble and a seat for sitting, in step with its saved NpcData. The manager drives it
 * through tick, which spreads periodic work over the ticks by a per-object slot: heal spawns or
 * respawns the body, the walker moves it, and then looking, the bubble, drift, the seat, lost
 * texts and the near check follow. Setters write to data, call manager.changed and then an apply
 * method that only touches a live body; applyAll replays every one of them on each new spawn.
 * Facing is held in bodyYaw, headYaw and pitch and pushed to the body only when it changes.
 */
package dev.zenlenix.npc.world;

import com.destroystokyo.paper.SkinParts;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.zenlenix.lang.Colors;
import dev.zenlenix.npc.data.NpcData;
import dev.zenlenix.npc.data.Place;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.profile.PlayerTextures;

/**
 * One NPC. Its {@link Mannequin} and text displays are spawned through {@link NpcManager#put put}
 * and are not persistent; the NPC itself is kept in its {@link NpcData}.
 */
public final class Npc {

    /** How far the head, body and pitch turn towards their target, in degrees per tick. */
    private static final float TURN = 18f;
    /** How far the head turns from the body (degrees). */
    private static final float NECK = 75f;
    /** The height of one line of hologram, in blocks. */
    private static final double LINE = 0.27;

    /**
     * Supplies the tick count, the tag key, entity spawning, events and settings; the walker is
     * built with the same manager.
     */
    private final NpcManager manager;
    /**
     * Replaced whole by setData; every apply method reads whatever this holds at the time it runs.
     */
    private NpcData data;

    /**
     * May still hold an entity that is no longer valid; entity() hides that, while heal reads the
     * stale reference for its health before it is cleared.
     */
    private Mannequin body;
    /**
     * Holds the holograms and any name of several lines; null whenever applyName finds nothing to
     * show.
     */
    private TextDisplay lines;
    /**
     * Made by say and removed by tickBubble once its time is up or it has become invalid.
     */
    private TextDisplay bubble;
    /** The text display the body rides while sitting. */
    private Entity seat;
    /**
     * Texture value and signature; rebuilt from data on spawn and replaced by loadSkin or
     * skinTexture. Null means the profile carries no texture property.
     */
    private Skins.Skin skin;

    /** Which way the body and the head face, and the pitch. */
    private float bodyYaw;
    /**
     * The head may point away from the body while only the head turns; pitch is shared by both.
     */
    private float headYaw;
    private float pitch;


    /** A yaw and pitch to turn to once, or null. */
    private float[] turn;


    /** The players we have said {@code npc near} to, until they leave. */
    private final Set<UUID> near = new HashSet<>();
    /** What moves us where. */
    final Walker walker;

    /**
     * The coloured text of the current bubble; null when there is none, and tickBubble does
     * nothing then.
     */
    private String said;
    /** How many letters there are in {@link #said}, and how many of them we have shown. */
    private int saidLetters, saidShown;

    /**
     * A tick count from manager.ticks(); for typed text it includes one extra tick per letter.
     */
    private long bubbleUntil;


    /** The tick before which a refused spawn is not tried again. */
    private long retryAt;

    /** Health kept while the body is gone, set again on the next spawn. */
    private double health;
    /** Whether {@link #data data}'s {@link NpcData#skinPlayer skinPlayer} has been fetched yet. */
    private boolean skinKnown;
    /** The player we look at; picked again every five ticks. */
    private Player watched;
    /** How many lines we showed, the last time we stood them up. */
    private int linesHigh;

    /**
     * The walker exists from the start, before any body spawns, and facing starts from the saved
     * place.
     */
    Npc(NpcManager manager, NpcData data) {
        this.manager = manager;
        this.data = data;
        this.walker = new Walker(manager, this);
        this.bodyYaw = this.headYaw = data.place.yaw();
        this.pitch = data.place.pitch();
    }

    public NpcData data() {
        return data;
    }

    public String key() {
        return data.key;
    }

    /** The name without its colours and line breaks - how it turns up in a list. */
    public String plainName() {
        // Both a literal backslash-n and a real line break become a space, so the name Bob\nGuard,
        // written with a literal backslash-n, lists as "Bob Guard".
        return Colors.strip(data.name).replace("\\n", " ").replace('\n', ' ').trim();
    }

    public Mannequin entity() {
        // A removed or unloaded body reads as null here, so callers need no isValid check of their
        // own.
        return body != null && body.isValid() ? body : null;
    }

    /** Where we stand, facing the way the head faces; null when the world is not loaded. */
    public Location location() {
        Place p = data.place;
        World w = Bukkit.getWorld(p.world());
        // The location faces headYaw and the current pitch, not the yaw saved in the place.
        return w == null ? null : new Location(w, p.x(), p.y(), p.z(), headYaw, pitch);
    }

    /**
     * A live body is tagged again so that its persistent data tag matches the new data's key.
     */
    void setData(NpcData d) {
        data = d;
        if (entity() != null) {
            body.getPersistentDataContainer().set(manager.tag(), PersistentDataType.STRING, d.key);
        }
    }

    // ---- bringing it back ------------------------------------------------------------------

    /** Respawn when due, or put the body back when it has gone. */
    void heal() {
        // A despawned NPC is never brought back by heal.
        if (!data.spawned) {
            return;
        }
        // Dead and waiting: respawn once the time is up and the server has run a few ticks.
        if (data.respawnAt > 0) {
            // respawnAt is a wall-clock time in milliseconds, not ticks; the second check also
            // needs at least five ticks counted by the manager.
            if (System.currentTimeMillis() >= data.respawnAt && manager.ticks() >= 5) {
                spawnIfLoaded();
                // respawnAt is cleared and the event fired only when a body really came up;
                // otherwise it stays set and the next heal tries again.
                if (entity() != null) {
                    data.respawnAt = 0;
                    manager.changed();
                    manager.events().fire("npc respawn", key(), plainName(), null);
                }
            }
            return;
        }
        // A live body needs nothing.
        if (entity() != null) {
            return;
        }
        // The body is gone; keep its health for the next spawn.
        if (body != null) {
            // Health is copied only from a body that is alive or still has health, so a killed
            // body carries no zero forward; applyCombat restores it only when above zero.
            if (!body.isDead() || body.getHealth() > 0) {
                health = body.getHealth();
            }
            removeEntities();
            walker.interrupted("unloaded");
        }
        // With no body left this may spawn a new one now, or wait until the chunk loads.
        spawnIfLoaded();
    }

    /**
     * Spawn the body if its chunk and the chunk's entities are loaded.
     */
    private void spawnIfLoaded() {
        // An NPC the manager no longer holds, a despawned one or one already standing is never
        // spawned again.
        if (!manager.has(this) || !data.spawned || entity() != null) {
            return;
        }
        if (manager.ticks() < retryAt) {
            return;                            // a spawn was refused; wait before trying again
        }
        World w = Bukkit.getWorld(data.place.world());
        if (w == null) {
            return;
        }
        // Flooring before the shift puts negative positions in the right chunk: x = -0.5 floors to
        // block -1 and shifts to chunk -1, where a plain cast would give 0.
        int cx = (int) Math.floor(data.place.x()) >> 4;
        int cz = (int) Math.floor(data.place.z()) >> 4;
        // Both the chunk and its entities must be loaded, or the body would be put into a chunk
        // that is not ready for it.
        if (!w.isChunkLoaded(cx, cz) || !w.getChunkAt(cx, cz).isEntitiesLoaded()) {
            return;
        }
        Place p = data.place;
        // Facing starts again from the place, dropping any head turn that was held before.
        this.bodyYaw = this.headYaw = p.yaw();
        this.pitch = p.pitch();
        Location at = new Location(w, p.x(), p.y(), p.z(), p.yaw(), p.pitch());
        // The callback sets the new body up: not saved with the chunk, not despawned by distance,
        // tagged with our key, fixed in place without gravity, unpushable, silent and with full
        // knockback resistance.
        this.body = manager.put(at, Mannequin.class, m -> {
            m.setPersistent(false);
            m.setRemoveWhenFarAway(false);
            m.getPersistentDataContainer().set(manager.tag(), PersistentDataType.STRING, data.key);
            m.setImmovable(true);
            m.setGravity(false);
            m.setCollidable(false);
            m.setSilent(true);
            m.setCanPickupItems(false);
            AttributeInstance kb = m.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
            if (kb != null) {
                kb.setBaseValue(1);
            }
            // Hidden by default when onlyFor or a view permission limits it; per-player showing is
            // done by applyVisibility in applyAll.
            m.setVisibleByDefault(shownByDefault());
        });
        // Another plugin cancelled the spawn; it is tried again in 200 ticks.
        if (!body.isValid()) {
            body = null;
            // 200 ticks are the ten seconds named in the warning, at 20 ticks a second.
            retryAt = manager.ticks() + 200;
            manager.warnOnce("spawn " + key(), "NPC '" + key() + "' could not be put in the world: another plugin "
                    + "does not let it spawn at " + data.place + ". It is tried again every ten seconds.");
            return;
        }
        // A spawn that went through clears the wait, so a later refusal starts a new one.
        retryAt = 0;
        manager.entityMade(this, body);
        if (skin == null && data.skinValue != null) {
            skin = new Skins.Skin(data.skinValue, data.skinSignature);
        }
        // The stored skin is applied first, so the body is dressed while any fetch below is still
        // under way.
        applyAll();
        // The skin player is fetched once per Npc unless skinOf marks it unknown again.
        if (data.skinPlayer != null && !skinKnown) {
            loadSkin();
        }
        // The walker learns of the body only after every setting is on it.
        walker.spawned();
    }

    /** Apply every setting to a new body. */
    private void applyAll() {
        // applyName comes after scale, description and pose because textPlace reads all three;
        // applyVisibility at the end reaches every entity made by then.
        applyCombat();
        applyProfile();
        applySkinParts();
        applyDescription();
        applyHand();
        applyScale();
        applyEquipment();
        applyGlow();
        applyPose();
        applyName();
        applyVisibility();
    }

    /** Remove the entities without despawning the NPC. */
    void removeEntities() {
        // The seat and texts go before the body, and entityGone tells the manager before the body
        // itself is removed.
        remove(seat);
        remove(lines);
        remove(bubble);
        if (body != null) {
            manager.entityGone(body);
            remove(body);
        }
        seat = null;
        lines = null;
        bubble = null;
        body = null;
        // Clearing said stops tickBubble, and clearing near means players already close fire npc
        // near again after the next spawn.
        said = null;
        near.clear();
    }

    private static void remove(Entity e) {
        if (e != null) {
            e.remove();
        }
    }

    // ---- moving ----------------------------------------------------------------------------

    /** Put us somewhere and stop us in our tracks. */
    public void teleport(Location to) {
        // The walker is told first, and put then drops any pending turn.
        walker.moved();
        put(to);
    }

    /**
     * Set our place, and move the body there or spawn it again.
     */
    private void put(Location to) {
        // The body is only moved in place when it is live, in the target world and the target
        // chunk is loaded; otherwise it is removed and heal spawns it at the new place, or waits
        // until that chunk loads.
        boolean same = entity() != null && body.getWorld().equals(to.getWorld())
                && to.getWorld().isChunkLoaded(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        // The yaw is wrapped before it is saved, and the place is marked changed at once.
        this.data.place = new Place(to.getWorld().getName(), to.getX(), to.getY(), to.getZ(),
                LookMath.wrap(to.getYaw()), to.getPitch());
        manager.changed();
        turn = null;
        this.bodyYaw = this.headYaw = data.place.yaw();
        this.pitch = data.place.pitch();
        if (same) {
            unseat();          // we cannot carry a vehicle along with us
            move();
            applyPose();
        } else {
            removeEntities();
            // heal spawns straight away only when the NPC is spawned, not waiting to respawn, and
            // its chunk is loaded.
            heal();
        }
    }

    /** Move the body to where we are, and the texts with it. */
    private void move() {
        // The body gets bodyYaw and pitch; the head's own yaw follows through applyHead.
        Location at = new Location(body.getWorld(),
                data.place.x(), data.place.y(), data.place.z(), bodyYaw, pitch);
        body.teleport(at);
        applyHead();
        placeTexts();
    }

    /** Take one walking step without saving it. */
    void step(double x, double y, double z) {
        // Only data.place changes, with bodyYaw and pitch carried into it; move then teleports the
        // body and its texts.
        this.data.place = data.place.at(x, y, z, bodyYaw, pitch);
        move();
    }

    /**
     * Compare where the entity is with where we say we are: a small drift is moved back, a far
     * one or one into another world becomes our place.
     */
    void undrift() {
        Mannequin m = entity();
        // A seated body is skipped, since riding the seat moves it away from the place.
        if (m == null || m.isInsideVehicle()) {
            return;
        }
        Location l = m.getLocation();
        boolean elsewhere = !l.getWorld().getName().equals(data.place.world());
        double dx = l.getX() - data.place.x();
        double dy = l.getY() - data.place.y();
        double dz = l.getZ() - data.place.z();
        // 64 is eight blocks squared: a body more than eight blocks away, or in another world,
        // makes that spot our new saved place.
        if (elsewhere || dx * dx + dy * dy + dz * dz > 64) {
            walker.moved();
            data.place = new Place(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
            manager.changed();
            placeTexts();
        } else if (dx * dx + dy * dy + dz * dz > 0.0025) {
            move();
        }
    }

    // ---- appearance ------------------------------------------------------------------------

    /** Fetch the skin of the player we dress like. */
    private void loadSkin() {
        // The name is kept so that a reply which arrives after skinPlayer has changed is dropped.
        String who = data.skinPlayer;
        manager.skins().get(who, s -> {
            if (!who.equals(data.skinPlayer)) {
                return;                  // the skin player was changed again meanwhile
            }
            skinKnown = true;
            // Only a different skin is stored and applied, so fetching the same player again
            // writes nothing.
            if (!s.equals(skin)) {
                skin = s;
                data.skinValue = s.value();
                data.skinSignature = s.signature();
                manager.changed();
                applyProfile();
            }
        });
    }

    /**
     * Marking the skin unknown makes spawnIfLoaded fetch it again if no body stands yet; loadSkin
     * also runs now.
     */
    public void skinOf(String player) {
        data.skinPlayer = player;
        skinKnown = false;
        manager.changed();
        loadSkin();
    }

    /**
     * Clearing skinPlayer makes loadSkin drop any fetch still pending for the old player; a null
     * value removes the texture.
     */
    public void skinTexture(String value, String signature) {
        data.skinPlayer = null;
        data.skinValue = value;
        data.skinSignature = signature;
        skin = value == null ? null : new Skins.Skin(value, signature);
        manager.changed();
        applyProfile();
    }

    public void applyProfile() {
        Mannequin m = entity();
        if (m == null) {
            return;
        }
        // With neither a texture nor a model set, the Mannequin's default profile is used instead
        // of an empty built one.
        if (skin == null && data.skinModel.equals("default")) {
            // No skin and the default model: use the default profile.
            m.setProfile(Mannequin.defaultProfile());
            return;
        }
        ResolvableProfile.Builder b = ResolvableProfile.resolvableProfile();
        if (skin != null) {
            b.addProperty(new ProfileProperty("textures", skin.value(), skin.signature()));
        }
        // "slim" gives the slim model, and any other value that is not "default" gives the classic
        // one.
        if (!data.skinModel.equals("default")) {
            b.skinPatch(p -> p.model(data.skinModel.equals("slim")
                    ? PlayerTextures.SkinModel.SLIM : PlayerTextures.SkinModel.CLASSIC));
        }
        m.setProfile(b.build());
    }

    public void applySkinParts() {
        Mannequin m = entity();
        if (m == null) {
            return;
        }
        // Each part named in hiddenParts is turned off and every other part on; names not checked
        // here have no effect.
        SkinParts.Mutable s = m.getSkinParts();
        Set<String> h = data.hiddenParts;
        s.setCapeEnabled(!h.contains("cape"));
        s.setJacketEnabled(!h.contains("jacket"));
        s.setLeftSleeveEnabled(!h.contains("left sleeve"));
        s.setRightSleeveEnabled(!h.contains("right sleeve"));
        s.setLeftPantsEnabled(!h.contains("left pants"));
        s.setRightPantsEnabled(!h.contains("right pants"));
        s.setHatsEnabled(!h.contains("hat"));
        m.setSkinParts(s);
    }

    /** Whether our description is shown: it must be set and not hidden. */
    private boolean describes() {
        return data.description != null && !data.description.isEmpty() && !data.descriptionHidden;
    }

    public void applyDescription() {
        Mannequin m = entity();
        if (m != null) {
            // A null description removes it from the body.
            m.setDescription(describes() ? Texts.component(data.description) : null);
            // The texts move as well, because textPlace leaves extra room when a description is
            // shown.
            placeTexts();
        }
    }

    public void applyHand() {
        Mannequin m = entity();
        if (m != null) {
            m.setMainHand(data.leftHanded ? MainHand.LEFT : MainHand.RIGHT);
        }
    }

    public void applyScale() {
        Mannequin m = entity();
        // Nothing happens when there is no body or it has no scale attribute.
        AttributeInstance a = m == null ? null : m.getAttribute(Attribute.SCALE);
        if (a != null) {
            a.setBaseValue(data.scale);
            // The texts stand above the scaled height.
            placeTexts();
        }
    }

    public void applyGlow() {
        Mannequin m = entity();
        if (m != null) {
            // Glowing follows whether a glow is set, and the value itself goes to the manager's
            // glow handler.
            m.setGlowing(data.glow != null);
            manager.glow().set(m, data.glow);
        }
    }

    public void applyEquipment() {
        Mannequin m = entity();
        if (m == null) {
            return;
        }
        EntityEquipment eq = m.getEquipment();
        // Every slot in SLOTS is set on each call, so a slot with no saved item is emptied.
        for (String slot : NpcData.SLOTS) {
            String item = data.equipment.get(slot);
            ItemStack stack = null;
            if (item != null) {
                // A broken item is warned about once and the slot is left empty.
                try {
                    // The Base64 decoder's IllegalArgumentException is a RuntimeException too, so
                    // bad Base64 and bad item bytes both end in the catch.
                    stack = ItemStack.deserializeBytes(Base64.getDecoder().decode(item));
                } catch (RuntimeException e) {
                    // The warning key joins our key and the slot, so each broken slot is warned
                    // about once.
                    manager.warnOnce(key() + slot, "NPC '" + key() + "': the " + slot
                            + " in npcs.yml is not an item (" + e.getMessage() + ").");
                }
            }
            // Air clears the slot; the last argument asks for the change to be made silently.
            eq.setItem(slotOf(slot), stack == null ? new ItemStack(Material.AIR) : stack, true);
        }
    }

    /**
     * Any name not listed, including "hand" or a misspelling, maps to the main hand.
     */
    public static EquipmentSlot slotOf(String slot) {
        return switch (slot) {
            case "offhand" -> EquipmentSlot.OFF_HAND;
            case "helmet" -> EquipmentSlot.HEAD;
            case "chestplate" -> EquipmentSlot.CHEST;
            case "leggings" -> EquipmentSlot.LEGS;
            case "boots" -> EquipmentSlot.FEET;
            default -> EquipmentSlot.HAND;
        };
    }

    public void equip(String slot, ItemStack item) {
        // Null or air removes the slot's entry, which applyEquipment then shows as empty.
        if (item == null || item.getType().isAir()) {
            data.equipment.remove(slot);
        } else {
            // Stored as Base64 of the serialized bytes, the form applyEquipment decodes.
            data.equipment.put(slot, Base64.getEncoder().encodeToString(item.serializeAsBytes()));
        }
        manager.changed();
        applyEquipment();
    }

    public void pose(String pose) {
        data.pose = pose;
        manager.changed();
        // Only standing and sneaking may walk; any other pose ends the walk.
        if (!pose.equals("standing") && !pose.equals("sneaking")) {
            // The walker lands before it stops.
            walker.land();
            walker.stop();
        }
        applyPose();
        // Text height depends on the pose, so the texts move as well.
        placeTexts();
    }

    // ---- poses -----------------------------------------------------------------------------

    private void unseat() {
        if (seat != null) {
            seat.remove();
            seat = null;
        }
    }

    void applyPose() {
        Mannequin m = entity();
        if (m == null) {
            return;
        }
        // The seat is kept only while sitting and still valid; otherwise it goes, so a new one is
        // made below.
        boolean sits = data.pose.equals("sitting");
        if (!sits || seat == null || !seat.isValid()) {
            unseat();
        }
        // Sitting has no Pose of its own; it maps to STANDING and is shown by riding the seat.
        Pose pose = switch (data.pose) {
            case "sneaking" -> Pose.SNEAKING;
            case "sleeping" -> Pose.SLEEPING;
            case "swimming" -> Pose.SWIMMING;
            case "gliding" -> Pose.FALL_FLYING;
            default -> Pose.STANDING;
        };
        m.setPose(pose, true);
        if (sits && seat == null) {
            Location at = new Location(m.getWorld(),
                    data.place.x(), data.place.y(), data.place.z(), bodyYaw, 0);
            // The seat stands on our place, facing bodyYaw with no pitch, and is tagged with our
            // key plus #seat.
            this.seat = manager.put(at, TextDisplay.class, t -> {
                t.setPersistent(false);
                t.getPersistentDataContainer().set(manager.tag(), PersistentDataType.STRING, data.key + "#seat");
            });
            // The body rides the seat, which is why undrift and tickLook leave a riding body
            // alone.
            seat.addPassenger(m);
        } else if (!sits && m.getLocation().distanceSquared(
                new Location(m.getWorld(), data.place.x(), data.place.y(), data.place.z())) > 0.0025) {
            // Not where we stand, e.g. after sitting: move the body back.
            move();
        }
    }

    // ---- names and words -------------------------------------------------------------------

    /** The lines of the name, split at line breaks. */
    private List<String> nameLines() {
        List<String> out = new ArrayList<>();
        // A literal backslash-n is turned into a line break first. split drops trailing empty
        // parts, so "Bob" followed by a break gives one line, and an empty name also gives one
        // empty line and so a name tag.
        for (String l : data.name.replace("\\n", "\n").split("\n")) {
            out.add(l);
        }
        return out;
    }

    /**
     * A one-line name is the name tag; a name of several lines goes with the holograms into a
     * text display above the head.
     */
    public void applyName() {
        Mannequin m = entity();
        if (m == null) {
            return;
        }
        // A hidden name gives no lines and therefore no name tag.
        List<String> names = data.nameHidden ? List.of() : nameLines();
        boolean tag = names.size() == 1;
        m.customName(tag ? Texts.component(names.get(0)) : null);
        m.setCustomNameVisible(tag);

        // Holograms come first and name lines under them: holograms ["Shop"] with the name
        // Bob\nGuard give "Shop\n&rBob\n&rGuard" and linesHigh 3.
        List<String> shown = new ArrayList<>(data.hologram);
        if (!tag) {
            shown.addAll(names);
        }
        // With nothing to show the display is removed, and linesHigh becomes 0 below.
        if (shown.isEmpty()) {
            remove(lines);
            lines = null;
        } else {
            // An invalid display is replaced, not reused.
            if (lines == null || !lines.isValid()) {
                lines = text();
            }
            lines.text(Texts.component(String.join("\n&r", shown)));
            show(lines);
        }
        // linesHigh decides how high the bubble stands over these lines.
        linesHigh = shown.size();
        placeTexts();
    }

    /** A text display that follows us above the head. */
    private TextDisplay text() {
        // Used for both the lines and the bubble; both are tagged with our key plus #text.
        return manager.put(textPlace(0), TextDisplay.class, t -> {
            t.setPersistent(false);
            t.getPersistentDataContainer().set(manager.tag(), PersistentDataType.STRING, data.key + "#text");
            t.setBillboard(Display.Billboard.CENTER);
            // A teleport duration of two ticks makes each move of the text glide rather than jump.
            t.setTeleportDuration(2);
            t.setLineWidth(300);
            t.setVisibleByDefault(shownByDefault());
        });
    }

    /**
     * Where the texts stand: over the head in the current pose and scale, plus {@code up}.
     */
    private Location textPlace(double up) {
        // Head height in blocks for each pose, before scaling.
        double high = switch (data.pose) {
            case "sneaking" -> 1.5;
            case "sleeping" -> 0.4;
            case "swimming", "gliding" -> 0.6;
            case "sitting" -> 1.2;
            default -> 1.8;
        };
        boolean tag = !data.nameHidden && nameLines().size() == 1;
        // Leave room for the name tag, and for the description under it.
        double y = data.place.y() + high * data.scale + 0.2
                + (tag ? (describes() ? 0.6 : 0.35) : 0) + up;
        // Reads the body's world, so callers must have a body.
        return new Location(body.getWorld(), data.place.x(), y, data.place.z());
    }

    /** Keep the name and the holograms standing on our head. */
    private void placeTexts() {
        // Needed because textPlace reads the body's world.
        if (body == null) {
            return;
        }
        if (lines != null && lines.isValid()) {
            lines.teleport(textPlace(0));
        }
        if (bubble != null && bubble.isValid()) {
            // The bubble sits above the lines: three lines put it 3 × 0.27 + 0.1 = 0.91 above the
            // text place.
            bubble.teleport(textPlace(linesHigh * LINE + 0.1));
        }
    }

    public void say(String text, double seconds, boolean typed) {
        // Without a live body nothing is said; saying again replaces the text and timer of a
        // bubble already shown.
        if (entity() == null) {
            return;
        }
        if (bubble == null || !bubble.isValid()) {
            bubble = text();
            bubble.teleport(textPlace(linesHigh * LINE + 0.1));
            show(bubble);
        }
        said = Colors.apply(text);
        saidLetters = Texts.letters(said);
        saidShown = typed ? 0 : saidLetters;
        // Example: 3 seconds of typed text with 10 letters lasts 60 + 10 = 70 ticks; a time of 0
        // still lasts at least one tick.
        bubbleUntil = manager.ticks()
                + Math.max(1L, Math.round(seconds * 20)) + (typed ? saidLetters : 0);
        // Typed text starts empty and grows one letter per tick in tickBubble.
        bubble.text(Texts.component(typed ? "" : said));
    }

    /** One frame of the bubble: type a letter, or remove it when its time is up. */
    private void tickBubble() {
        if (said == null) {
            return;
        }
        // The bubble is dropped when it has expired or was lost, and said is cleared so no further
        // typing is tried.
        if (bubble == null || !bubble.isValid() || manager.ticks() >= bubbleUntil) {
            remove(bubble);
            bubble = null;
            said = null;
            return;
        }
        if (saidShown < saidLetters) {
            // One more letter is shown each tick until all saidLetters are shown.
            bubble.text(Texts.component(Texts.first(said, ++saidShown)));
        }
    }

    // ---- who sees us -----------------------------------------------------------------------

    /** Whether our entities are visible by default: only when no player list or permission limits them. */
    private boolean shownByDefault() {
        return data.onlyFor == null && data.viewPermission == null;
    }

    /** Whether this player may see us. */
    public boolean seenBy(Player p) {
        String id = p.getUniqueId().toString();
        // hiddenFrom always wins; onlyFor and viewPermission must each pass when set. Players are
        // matched by their UUID as a string.
        return !data.hiddenFrom.contains(id)
                && (data.onlyFor == null || data.onlyFor.contains(id))
                && (data.viewPermission == null || p.hasPermission(data.viewPermission));
    }

    /**
     * Show or hide our entities from every player online.
     */
    public void applyVisibility() {
        // The seat is not included; only the body and the two text displays are shown or hidden.
        for (Entity e : new Entity[] { body, lines, bubble }) {
            if (e != null && e.isValid()) {
                show(e);
            }
        }
    }

    /** Show or hide one of our entities from every player online. */
    private void show(Entity e) {
        // The default visibility is set first, then each online player is given their own result.
        e.setVisibleByDefault(shownByDefault());
        for (Player p : Bukkit.getOnlinePlayers()) {
            show(e, p);
        }
    }

    /**
     * Show or hide one of our entities from one player, only when that changes anything.
     */
    private void show(Entity e, Player p) {
        boolean may = seenBy(p);
        // showEntity or hideEntity is only called when the result differs from what the player
        // sees now.
        if (may != p.canSee(e)) {
            if (may) {
                p.showEntity(manager.plugin(), e);
            } else {
                p.hideEntity(manager.plugin(), e);
            }
        }
    }

    /** Show or hide our entities from one player. */
    void applyVisibility(Player p) {
        for (Entity e : new Entity[] { body, lines, bubble }) {
            if (e != null && e.isValid()) {
                show(e, p);
            }
        }
    }

    // ---- combat ----------------------------------------------------------------------------

    /** Whether we can be hit, and how much it takes to bring us down. */
    public void applyCombat() {
        Mannequin m = entity();
        if (m == null) {
            return;
        }
        // Invulnerability is the reverse of vulnerable.
        m.setInvulnerable(!data.vulnerable);
        AttributeInstance max = m.getAttribute(Attribute.MAX_HEALTH);
        // Maximum health is only written when it differs. A body at full health, as a new one is,
        // stays full; otherwise current health is clamped to the new maximum.
        if (max != null && max.getBaseValue() != data.maxHealth) {
            boolean full = m.getHealth() >= max.getValue();
            max.setBaseValue(data.maxHealth);
            m.setHealth(full ? max.getValue() : Math.min(m.getHealth(), max.getValue()));
        }
        // Health kept from a lost body is restored once, no higher than maxHealth, then cleared so
        // later calls do not restore it again.
        if (health > 0) {
            m.setHealth(Math.min(health, data.maxHealth));
            health = 0;
        }
    }

    /**
     * The body was killed. Our entities go; with a respawn time set, {@link NpcData#respawnAt}
     * is set and {@link #heal()} brings us back, otherwise we are despawned.
     */
    void died() {
        // The walker hears of the death before the entities go.
        walker.interrupted("died");
        health = 0;
        watched = null;
        if (body != null) {
            // body is cleared before removeEntities, so entityGone is called only here and the
            // dead body is not removed a second time.
            manager.entityGone(body);
        }
        body = null;
        removeEntities();
        if (data.respawnSeconds > 0) {
            // Fractional seconds are kept to the millisecond: 2.5 seconds respawn 2500 ms from
            // now.
            data.respawnAt = System.currentTimeMillis() + Math.round(data.respawnSeconds * 1000);
        } else {
            data.spawned = false;
        }
        manager.changed();
    }

    // ---- looking ---------------------------------------------------------------------------

    /** Turn to face something; with no body, the new way is taken at once. */
    public void lookAt(Location to) {
        Location from = location();
        // A target in another world, or no loaded world, is ignored.
        if (from == null || !to.getWorld().equals(from.getWorld())) {
            return;
        }
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Straight above or below has no yaw; keep the body's.
        turn = new float[] {
                Math.hypot(dx, dz) < 0.001 ? bodyYaw : LookMath.yaw(dx, dz),
                LookMath.pitch(dx, to.getY() - (from.getY() + eye()), dz),
        };
        // With no body the way is taken and saved at once, since tickLook only runs while a body
        // stands.
        if (entity() == null) {
            this.data.place = data.place.at(data.place.x(), data.place.y(), data.place.z(), turn[0], turn[1]);
            this.bodyYaw = this.headYaw = turn[0];
            this.pitch = turn[1];
            this.turn = null;
            manager.changed();
        }
    }

    /** Turn to face a way. */
    public void face(float yaw, float newPitch) {
        // Only a pending turn is set; it waits for tickLook, which takes it even when looking is
        // off or the walker is moving.
        this.turn = new float[] { LookMath.wrap(yaw), newPitch };
    }

    /** Eye height above the feet at our scale. */
    private double eye() {
        // Example: at scale 2 the eye is 3.24 blocks above the feet.
        return 1.62 * data.scale;
    }

    /** Turn the body towards a way, with the head along, and level the pitch. */
    void turnTo(float yaw) {
        // The body goes towards the way with a step of 30 degrees, the head straight along, and
        // the pitch towards level with a step of 10.
        this.bodyYaw = LookMath.towards(bodyYaw, yaw, 30f);
        this.headYaw = bodyYaw;
        this.pitch = LookMath.towards(pitch, 0, 10f);
    }

    /** Move the head relative to the body - only the head. */
    private void applyHead() {
        // Called after every teleport and turn; nothing needs doing when head and body already
        // agree.
        if (headYaw != bodyYaw && !HeadTurn.set(body, headYaw)) {
            // No handle on the yaw of the head? The head turns with the body, then, and we
            // shall have to turn the body to do it.
            bodyYaw = headYaw;
            body.setRotation(bodyYaw, pitch);
        }
    }

    /** Turn the body and the head together. */
    private void applyTurn() {
        // The body is set first, then the head, and applyHead covers the case where the head
        // cannot be set on its own.
        body.setRotation(bodyYaw, pitch);
        HeadTurn.set(body, headYaw);
        applyHead();
    }

    /** Turn towards a requested way or the nearest player, or back to the way we were put down facing. */
    private void tickLook() {
        // A body riding something other than our seat keeps its facing.
        if (body.isInsideVehicle() && seat == null) {
            return;
        }
        // Sitting turns only the head, as does the HEAD look setting.
        boolean headOnly = data.look == NpcData.Look.HEAD || data.pose.equals("sitting");
        boolean once = turn != null;

        float wantYaw, wantPitch;
        if (once) {
            wantYaw = turn[0];
            wantPitch = turn[1];
            // A requested turn moves the body too, whatever the look setting.
            headOnly = false;
        } else if (data.look == NpcData.Look.NONE || walker.moving()) {
            return;
        } else {
            // The slot spreads the search for the nearest player over the ticks.
            if ((manager.ticks() + slot()) % 5 == 0) {
                // Our own lookRange is used when it is above zero, otherwise the settings' watch
                // range.
                watched = manager.nearest(this, data.lookRange > 0 ? data.lookRange : manager.settings().watchRange());
            }
            Player p = watched;
            if (p != null && p.isOnline() && p.getWorld().equals(body.getWorld())) {
                Location to = p.getEyeLocation();
                double dx = to.getX() - data.place.x();
                double dz = to.getZ() - data.place.z();
                wantYaw = LookMath.yaw(dx, dz);
                // Pitch is reckoned from our eye height over the saved place.
                wantPitch = LookMath.pitch(dx, to.getY() - data.place.y() - eye(), dz);
            } else {
                // With nobody to watch we turn back to the place's facing.
                wantYaw = data.place.yaw();
                wantPitch = data.place.pitch();
            }
        }

        float newBody = bodyYaw;
        // When only the head turns, its target is kept within NECK degrees of the body.
        float newHead = LookMath.towards(headYaw, headOnly ? LookMath.near(wantYaw, bodyYaw, NECK) : wantYaw, TURN);
        float newPitch = LookMath.towards(pitch, wantPitch, TURN);
        if (!headOnly) {
            newBody = LookMath.towards(bodyYaw, wantYaw, TURN);
        }

        // Nothing to turn: send nothing.
        boolean still = newHead == headYaw && newBody == bodyYaw && newPitch == pitch;
        if (!still) {
            this.headYaw = newHead;
            this.bodyYaw = newBody;
            this.pitch = newPitch;
            applyTurn();
        }
        // A pending turn counts as done in the first tick that finds nothing to turn; its facing
        // is then written into the place and saved.
        if (once && still) {
            turn = null;
            // The requested turn is done; keep it as our place's facing.
            this.data.place = data.place.at(data.place.x(), data.place.y(), data.place.z(), bodyYaw, pitch);
            manager.changed();
        }
    }

    /**
     * Keep the way we face in our place, saved for good or only marked as walked, and drop any
     * pending {@link #turn}.
     */
    void settle(boolean forGood) {
        // walked is used instead of changed when forGood is false.
        data.place = data.place.at(data.place.x(), data.place.y(), data.place.z(), bodyYaw, pitch);
        if (forGood) {
            manager.changed();
        } else {
            manager.walked();
        }
        turn = null;
    }

    /** Our offset in the tick cycle, so that not all NPCs do their periodic work in one tick. */
    private int slot() {
        // floorMod keeps negative hash codes in 0 to 19: a hash of -3 gives slot 17.
        return Math.floorMod(System.identityHashCode(this), 20);
    }

    void tick() {
        long t = manager.ticks();
        int slot = slot();
        // Every ten ticks, shifted by our slot, heal may spawn or respawn the body.
        if ((t + slot) % 10 == 0) {
            heal();
        }
        if (entity() == null) {
            // The walker ticks away only when no body is held at all, not when a held one has
            // merely become invalid.
            if (body == null) {
                walker.tickAway();
            }
            return;
        }
        walker.tick();
        // The walk may have removed the body.
        if (entity() == null) {
            return;
        }
        tickLook();
        tickBubble();

        // Once a second: fix drift, the seat and lost text displays.
        if ((t + slot) % 20 == 0) {
            // Drift is not corrected while the walker is moving.
            if (!walker.moving()) {
                undrift();
            }
            // A sitting NPC whose seat was lost, or which is no longer riding, gets a new seat.
            if (data.pose.equals("sitting") && (seat == null || !seat.isValid() || !body.isInsideVehicle())) {
                unseat();
                applyPose();
            }
            // The lines are rebuilt only when there are holograms or a name of several lines to
            // show.
            if ((lines == null || !lines.isValid())
                    && (!data.hologram.isEmpty() || (!data.nameHidden && nameLines().size() > 1))) {
                applyName();
            }
        }
        // The near check runs every five ticks.
        if ((t + slot) % 5 == 0) {
            tickNear();
        }
        // Permissions may change at any time, so they are checked again every 60 ticks.
        if (data.viewPermission != null && (t + slot) % 60 == 0) {
            applyVisibility();
        }
    }

    /**
     * Fire {@code npc near} for players who came within range, and forget those who went out of
     * it or left the world.
     */
    private void tickNear() {
        // Our own near range is used when above zero, otherwise the settings' value.
        double r = data.near > 0 ? data.near : manager.settings().near();
        Place at = this.data.place;
        if (!near.isEmpty()) {
            near.removeIf(id -> {
                Player p = Bukkit.getPlayer(id);
                if (p == null || !p.getWorld().equals(body.getWorld())) {
                    return true;
                }
                Location l = p.getLocation();
                double dx = l.getX() - at.x();
                double dy = l.getY() - at.y();
                double dz = l.getZ() - at.z();
                // Players leave only beyond r + 1: with r = 5 they enter within 5 and leave past
                // 6, so standing at the edge does not fire the event again and again.
                return dx * dx + dy * dy + dz * dz > (r + 1) * (r + 1);
            });
        }
        // Newcomers are collected and fired after the search, not during it.
        List<Player> came = new ArrayList<>(0);
        manager.players(body.getWorld()).within(at.x(), at.y(), at.z(), r, (p, d) -> {
            // Only players who may see us count, and add returns false for those already near, so
            // each fires once until they leave.
            if (seenBy(p) && near.add(p.getUniqueId())) {
                came.add(p);
            }
        });
        for (Player p : came) {
            manager.events().fire("npc near", key(), plainName(), p.getUniqueId());
        }
    }

    /** Forget somebody who has quit. */
    void left(Player p) {
        // The player is dropped from the near set, so npc near fires again if they come back.
        near.remove(p.getUniqueId());
        if (watched == p) {
            watched = null;
        }
    }
}
