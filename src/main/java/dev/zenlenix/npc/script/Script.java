/*
 * Connects evaluated script values with the Bukkit server. location, entity and players turn
 * LocationValue, EntityValue, player names and the SELF marker into worlds, entities and player
 * ids. When nothing fits, they throw ScriptException with a readable message. sync and run make
 * server work happen on the main thread. They call the work directly when already on that thread;
 * otherwise they schedule it and block the caller until it finishes.
 */
package dev.zenlenix.npc.script;

import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.LocationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class Script {
    /**
     * A marker compared by identity; it stands for the context's player and is resolved in entity.
     */
    static final Object SELF = new Object();

    private Script() {
    }

    static LocationValue value(Location l) {
        return new LocationValue(l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    /**
     * The yaw and pitch of a LocationValue are narrowed to float for Location. SELF, entities and
     * name strings resolve through entity, so a player name gives that online player's position.
     */
    static Location location(ExecutionContext ctx, Object value) {
        if (value instanceof LocationValue l) {
            World w = Bukkit.getWorld(l.world);
            if (w == null) {
                throw new ScriptException("There is no world '" + l.world + "'");
            }
            return new Location(w, l.x, l.y, l.z, (float) l.yaw, (float) l.pitch);
        }
        if (value == null) {
            throw new ScriptException("There is no place: the value is not set");
        }
        if (value == SELF || value instanceof EntityValue || value instanceof String) {
            return entity(ctx, value).getLocation();
        }
        throw new ScriptException("Expected a place (such as player's location or x, y, z in \"world\") but got '"
                + Values.str(value) + "'");
    }

    /**
     * Entities are looked up by id on every call, so one that has died or unloaded since the value
     * was made causes a throw instead of a stale entity. Any other non-null value is turned to
     * text and matched exactly against the names of online players.
     */
    static Entity entity(ExecutionContext ctx, Object value) {
        if (value instanceof EntityValue e) {
            Entity found = Bukkit.getEntity(e.id);
            if (found == null || !found.isValid()) {
                throw new ScriptException("'" + e + "' is not in the world any more");
            }
            return found;
        }
        if (value == null) {
            throw new ScriptException("Nobody is meant: the value is not set");
        }
        if (value == SELF) {
            Player p = ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId);
            if (p == null) {
                throw new ScriptException("There is no player here");
            }
            return p;
        }
        Player p = Bukkit.getPlayerExact(Values.text(value));
        if (p == null) {
            throw new ScriptException("No player named '" + Values.text(value) + "' is online");
        }
        return p;
    }

    /**
     * A null audience means the context's player and "*" means everyone online at this moment. Any
     * other text is split on commas, so "alpha, beta" gives two trimmed names. Each name is tried
     * among online players first, then among cached offline players. Names found in neither place
     * are skipped silently, so the list may be empty.
     */
    static List<UUID> players(ExecutionContext ctx, Object audience) {
        List<UUID> out = new ArrayList<>();
        if (audience == null) {
            if (ctx.playerId == null) {
                throw new ScriptException("Who? There is no player here");
            }
            out.add(ctx.playerId);
            return out;
        }
        String text = Values.str(audience);
        if (text.equals("*")) {
            Bukkit.getOnlinePlayers().forEach(p -> out.add(p.getUniqueId()));
            return out;
        }
        for (String name : text.split(",")) {
            if (name.isBlank()) {
                continue;
            }
            Player p = Bukkit.getPlayerExact(name.trim());
            OfflinePlayer o = p != null ? p : Bukkit.getOfflinePlayerIfCached(name.trim());
            if (o != null) {
                out.add(o.getUniqueId());
            }
        }
        return out;
    }

    /**
     * On the main thread the work runs inline: checked exceptions become a ScriptException
     * carrying their message, while runtime exceptions pass through unchanged.
     */
    static <T> T sync(Callable<T> work) {
        if (Bukkit.isPrimaryThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ScriptException(String.valueOf(e.getMessage()));
            }
        }
        // Off the main thread, work can only be scheduled while the HyperNPC plugin is enabled.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("HyperNPC");
        if (plugin == null || !plugin.isEnabled()) {
            throw new ScriptException("HyperNPC is not running, so NPCs cannot be used now");
        }
        Future<T> result = Bukkit.getScheduler().callSyncMethod(plugin, work);
        try {
            // The caller blocks for up to 30 seconds. A RuntimeException thrown by the work is
            // rethrown as is, and any other cause is wrapped with its text.
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) {
                throw re;
            }
            throw new ScriptException(String.valueOf(e.getCause()));
        } catch (TimeoutException e) {
            // cancel(false) only stops a task that has not started yet; a task that is already
            // running is not interrupted.
            result.cancel(false);
            throw new ScriptException("The server did not get to this NPC line within 30 seconds");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the calling thread can still see
            // it.
            Thread.currentThread().interrupt();
            throw new ScriptException("Interrupted while waiting for the server");
        }
    }

    /**
     * Wraps the Runnable as a Callable that returns null, so it gets the same threading and error
     * handling as sync.
     */
    static void run(Runnable work) {
        sync(() -> {
            work.run();
            return null;
        });
    }
}
