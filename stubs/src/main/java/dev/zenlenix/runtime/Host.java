/*
 * Stand-in of the ZenleNix script engine: the host behind a running line. Its characters that look
 * like creatures are plain entities of the server stand-in, marked with their key, their ids kept in
 * the global variables hs.npc.<key>; how creatures move, look and swing is not rebuilt, only printed.
 */
package dev.zenlenix.runtime;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Colors;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataType;

public final class Host {
    private static final String VAR = "hs.npc.";

    public void warn(String text) {
        System.out.println("[ZenleNix] warning: " + text);
    }

    public void act(ExecutionContext ctx, String what, Object[] args) {
        switch (what) {
            case "npc create" -> create(Values.text(args[0]), Values.text(args[1]), (LocationValue) args[2]);
            case "npc delete" -> {
                String key = key(Values.text(args[0]));
                Entity e = entity(key);
                if (e != null) {
                    e.remove();
                }
                ZenleNixAPI.variables().remove(VAR + key);
            }
            case "remove entity" -> {
                Entity e = args[0] instanceof EntityValue v ? Bukkit.getEntity(v.id) : null;
                if (e != null) {
                    e.remove();
                }
            }
            default -> {
                List<String> shown = new ArrayList<>();
                for (Object a : args) {
                    shown.add(Values.str(a));
                }
                System.out.println("[ZenleNix] creature " + what + ": " + String.join(" | ", shown));
            }
        }
    }

    public Object query(ExecutionContext ctx, String what, Object[] args) {
        if (what.equals("npc names")) {
            List<Object> out = new ArrayList<>();
            ZenleNixAPI.variables().keySet().forEach(k -> {
                if (k.startsWith(VAR)) {
                    out.add(k.substring(VAR.length()));
                }
            });
            return out;
        }
        Entity e = entity(key(Values.text(args[0])));
        return e == null ? null : new EntityValue(e.getUniqueId(), e.getType().name().toLowerCase(Locale.ROOT),
                Colors.strip(e.getCustomName() == null ? "" : e.getCustomName()));
    }

    private void create(String name, String kind, LocationValue at) {
        EntityType type;
        try {
            type = EntityType.valueOf(kind.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            throw new ScriptException("There is no creature '" + kind + "'");
        }
        World w = Bukkit.getWorld(at.world);
        if (w == null) {
            throw new ScriptException("There is no world '" + at.world + "'");
        }
        String key = key(name);
        Entity old = entity(key);
        if (old != null) {
            old.remove();
        }
        Entity e = w.spawnEntity(new Location(w, at.x, at.y, at.z, (float) at.yaw, (float) at.pitch), type);
        e.setCustomName(Colors.apply(name));
        e.setCustomNameVisible(true);
        e.getPersistentDataContainer().set(NamespacedKey.fromString("zenlenix:npc"), PersistentDataType.STRING, key);
        ZenleNixAPI.variables().put(VAR + key, e.getUniqueId().toString());
    }

    /** The creature kept under a key, while it is in the world. */
    private static Entity entity(String key) {
        Object id = ZenleNixAPI.variables().get(VAR + key);
        Entity e = id == null ? null : Bukkit.getEntity(UUID.fromString(id.toString()));
        return e != null && e.isValid() ? e : null;
    }

    /** A creature's key, made as NPC keys are: colours gone, line breaks made spaces, trimmed, lowercased. */
    private static String key(String name) {
        return Colors.strip(Colors.apply(name)).replace("\\n", " ").replace('\n', ' ').trim().toLowerCase(Locale.ROOT);
    }
}
