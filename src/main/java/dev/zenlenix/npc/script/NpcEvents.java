/*
 * Makes NPC events known to ZenleNixAPI and fires them there. register declares each name in
 * NAMES with a "hyper" prefix, and also the bare name when shared is set. fire builds one map of
 * locals and sends it under that same set of names. shared is fixed in the constructor, so both
 * methods always agree.
 */
package dev.zenlenix.npc.script;

import dev.zenlenix.api.ZenleNixAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Registers and fires the NPC lifecycle + interaction events so .hps can react.
 *  Each is always registered under its `hyper…` name; the bare NAMES are only
 *  registered and fired as well when the events are shared. */
public final class NpcEvents {
    public static final List<String> NAMES = List.of(
            "npc click", "npc left click", "npc any click", "npc arrive",
            "npc path fail", "npc near", "npc damage", "npc death", "npc respawn");
    private final boolean shared;
    public NpcEvents(boolean shared) { this.shared = shared; }

    /** Register every event under its `hyper…` name, plus the bare name when shared. */
    public void register(String addon) {
        for (String n : NAMES) {
            if (shared) ZenleNixAPI.registerEvent(addon, new String[] {n});
            ZenleNixAPI.registerEvent(addon, new String[] {"hyper" + n});
        }
    }

    /** Fire an event: builds its locals (npc, name and the extra key/value pairs,
     *  skipping null values), then fires the `hyper…` form (plus the bare form when shared). */
    public void fire(String event, String key, String name, UUID player, Object... more) {
        Map<String, Object> locals = new HashMap<>();
        locals.put("npc", key); locals.put("name", name);
        // Reads more as key, value pairs, so {"damage", 4.0, "cause", null} adds only damage=4.0;
        // an odd last element is ignored.
        for (int i = 0; i + 1 < more.length; i += 2) if (more[i + 1] != null) locals.put((String) more[i], more[i + 1]);
        // When shared, the bare name fires before the hyper form, and both get the same locals
        // map.
        for (String e : shared ? new String[] {event, "hyper" + event} : new String[] {"hyper" + event}) {
            ZenleNixAPI.fire(e, key, locals, player);
        }
    }
}
