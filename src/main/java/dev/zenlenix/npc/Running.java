/*
 * Builds and owns the working NPC feature. start wires NpcEvents, NpcManager, the listener, the
 * script syntax and the /hypernpc executor, then loads the NPCs and schedules manager.tick. close
 * cancels that timer and stops the manager.
 */
package dev.zenlenix.npc;

import dev.zenlenix.npc.script.NpcEvents;
import dev.zenlenix.npc.script.NpcSyntax;
import dev.zenlenix.npc.world.NpcListener;
import dev.zenlenix.npc.world.NpcManager;
import dev.zenlenix.npc.world.Settings;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * The pieces running on a server that has the mannequins: the NPC manager, its listener, script lines and
 * command, and the timer that ticks the manager.
 */
final class Running implements AutoCloseable {
    private final NpcManager manager;
    private final BukkitTask ticker;

    private Running(NpcManager manager, BukkitTask ticker) {
        this.manager = manager;
        this.ticker = ticker;
    }

    /**
     * Makes all of it, loads the NPCs and starts the timer.
     */
    static Running start(HyperNpcPlugin plugin, boolean citizens) {
        // The flag is true only when HyperCitizens is not enabled.
        NpcEvents events = new NpcEvents(!citizens);
        NpcManager manager = new NpcManager(plugin, events, settings(plugin));
        Bukkit.getPluginManager().registerEvents(new NpcListener(manager), plugin);
        // Script lines and events are registered before the NPCs are loaded.
        NpcSyntax.register(manager, citizens);
        events.register("HyperNPC");
        NpcCommand command = new NpcCommand(manager, () -> {
            // Reads config.yml again before reloading the NPCs.
            plugin.reloadConfig();
            return manager.reload(settings(plugin));
        });
        // Replacing the executor takes the plugin's own not-supported answer out of the command.
        plugin.getCommand("hypernpc").setExecutor(command);
        plugin.getCommand("hypernpc").setTabCompleter(command);
        manager.load();
        // Delay 1 and period 1: the first tick comes one server tick after loading, then one every
        // tick.
        return new Running(manager, Bukkit.getScheduler().runTaskTimer(plugin, manager::tick, 1, 1));
    }

    private static Settings settings(HyperNpcPlugin plugin) {
        return Settings.read(plugin.getConfig(), plugin.getLogger()::warning);
    }

    @Override
    public void close() {
        // Cancelled first so no later tick reaches the stopped manager.
        ticker.cancel();
        manager.stop();
    }
}
