/*
 * Holds every setting of one NPC as plain mutable fields whose defaults equal the values NpcFile
 * leaves out when writing, so a freshly built NpcData is written with only its name and place.
 * NpcFile.Section fills it from one YAML section, and NpcFile.write turns it back into one. The
 * list constants give the values that reading accepts for slots, skin parts, poses and models, and
 * renamed copies the whole object under a new key.
 */
package dev.zenlenix.npc.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One NPC's settings, as they are kept in npcs.yml.
 */
public final class NpcData {

    /** The equipment slots. */
    public static final List<String> SLOTS = List.of("tool", "offhand", "helmet", "chestplate", "leggings", "boots");

    /** The skin parts that can be hidden. */
    public static final List<String> PARTS = List.of("cape", "jacket", "left sleeve", "right sleeve", "left pants", "right pants", "hat");

    /**
     * The values a pose may take; reading matches against this list after lower-casing and falls
     * back to standing.
     */
    public static final List<String> POSES = List.of("standing", "sneaking", "sitting", "sleeping", "swimming", "gliding");

    /** The skin models. */
    public static final List<String> MODELS = List.of("default", "slim", "wide");

    /** How the NPC turns to look at players. */
    public enum Look {
        /** Not at all. */
        NONE,
        /** The body turns. */
        BODY,
        /** Only the head turns. */
        HEAD
    }

    /** Trimmed and in lower case. */
    public final String key;

    public String name;
    public boolean nameHidden;

    public Place place;
    public boolean spawned = true;

    /** Name of the player whose skin is copied. */
    public String skinPlayer;
    /**
     * Read from the texture and signature keys under skin; a null value leaves the key out of the
     * file.
     */
    public String skinValue;
    public String skinSignature;

    public String skinModel = "default";
    /**
     * A TreeSet, so hidden parts are written in sorted order whatever order the file listed them
     * in, and a repeated part is kept once.
     */
    public final Set<String> hiddenParts = new TreeSet<>();

    public String description;
    public boolean descriptionHidden;

    /** The main hand is the left one. */
    public boolean leftHanded;
    /**
     * One of POSES when read from the file; an unknown pose is warned about and gives standing.
     */
    public String pose = "standing";
    /** How many times bigger than normal. */
    public double scale = 1;
    public String glow;
    /** Slot to item. */
    public final Map<String, String> equipment = new LinkedHashMap<>();

    public final List<String> hologram = new ArrayList<>();

    public Look look = Look.NONE;
    /**
     * 0 to 64 when read; it is written only while look is not NONE.
     */
    public double lookRange;

    /**
     * 0 to 64 when read, 0 by default.
     */
    public double near;

    public String clickPermission;
    public String viewPermission;

    /**
     * Insertion-ordered, so names are written back in the order they were read, each only once.
     */
    public final Set<String> hiddenFrom = new LinkedHashSet<>();
    /** Null when npcs.yml has no only-for list. */
    public Set<String> onlyFor;

    /** Can be hurt. */
    public boolean vulnerable;
    /**
     * 1 to 1024 when read.
     */
    public double maxHealth = 20;
    public double respawnSeconds;
    /** 0 is not written to npcs.yml. */
    public long respawnAt;

    /** The patrol's points. Empty means no patrol. */
    public final List<Place> patrol = new ArrayList<>();
    /** If the patrol goes back and forth instead of from the first point again. */
    public boolean patrolBack;
    /**
     * Wait is 0 to 1,000,000 and speed 0 to 20 when read; both are written only while patrol has
     * points.
     */
    public double patrolWait;
    public double patrolSpeed;

    /** Name of the player to follow. */
    public String follow;
    /**
     * 0 to 20 when read; it is written only while follow is set.
     */
    public double followSpeed;

    /**
     * The key is stored as given; NpcFile trims and lower-cases it when reading, so a key built by
     * hand must be in that form to match keys read from the file.
     */
    public NpcData(String key, String name, Place place) {
        this.key = key;
        this.name = name;
        this.place = place;
    }

    /**
     * A copy under a new key and name.
     */
    public NpcData renamed(String newKey, String newName) {
        // The copy gets fresh collections holding the same elements, so adding to or removing from
        // the copy's lists, sets and map leaves this NPC's unchanged; Place values are records and
        // are shared.
        NpcData d = new NpcData(newKey, newName, place);
        d.nameHidden = nameHidden;
        d.spawned = spawned;
        d.skinPlayer = skinPlayer;
        d.skinValue = skinValue;
        d.skinSignature = skinSignature;
        d.skinModel = skinModel;
        d.hiddenParts.addAll(hiddenParts);
        d.description = description;
        d.descriptionHidden = descriptionHidden;
        d.leftHanded = leftHanded;
        d.pose = pose;
        d.scale = scale;
        d.glow = glow;
        d.equipment.putAll(equipment);
        d.hologram.addAll(hologram);
        d.look = look;
        d.lookRange = lookRange;
        d.near = near;
        d.clickPermission = clickPermission;
        d.viewPermission = viewPermission;
        d.hiddenFrom.addAll(hiddenFrom);
        // Null stays null, so an NPC with no only-for list does not gain an empty one, which would
        // be written as an empty only-for list.
        d.onlyFor = onlyFor == null ? null : new LinkedHashSet<>(onlyFor);
        d.vulnerable = vulnerable;
        d.maxHealth = maxHealth;
        d.respawnSeconds = respawnSeconds;
        d.respawnAt = respawnAt;
        d.patrol.addAll(patrol);
        d.patrolBack = patrolBack;
        d.patrolWait = patrolWait;
        d.patrolSpeed = patrolSpeed;
        d.follow = follow;
        d.followSpeed = followSpeed;
        return d;
    }
}
