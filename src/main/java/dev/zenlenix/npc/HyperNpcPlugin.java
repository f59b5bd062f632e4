/*
 * Starts and stops the NPC feature. On enable it clears anything registered earlier under
 * "HyperNPC", checks by reflection that the mannequin classes exist, and then does one of two
 * things: it registers only lines that explain the lack, or it hands everything to Running and
 * keeps the returned handle. On disable it unregisters again and closes that handle once.
 */
package dev.zenlenix.npc;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.npc.script.NpcSyntax;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * HyperNPC makes player-looking NPCs out of the game's mannequins. On a server without them it adds nothing.
 * Its script lines use the word "npc", or "hypernpc" when HyperCitizens is enabled.
 */
public final class HyperNpcPlugin extends JavaPlugin {
    private static final String NEEDS = "HyperNPC needs Paper 1.21.9 or newer";

    /**
     * Null when the mannequin check failed, and again after onDisable has closed it.
     */
    private AutoCloseable running;

    @Override
    public void onEnable() {
        // Drop whatever this plugin registered before, so it starts from nothing.
        ZenleNixAPI.unregister("HyperNPC");
        // Whether HyperCitizens is enabled, which decides the word scripts use for this plugin's NPCs.
        boolean citizens = Bukkit.getPluginManager().isPluginEnabled("HyperCitizens");
        // Without the classes nothing else is set up, so running stays null and onDisable only
        // unregisters.
        if (!hasMannequins()) {
            getLogger().warning("HyperNPC needs Paper 1.21.9 or newer (this is " + Bukkit.getBukkitVersion()
                + "), which has the mannequins its NPCs are made of. It adds nothing here.");
            // Lines that only say why NPCs cannot be used here.
            NpcSyntax.registerMissing(citizens, NEEDS + ", so NPC lines cannot be used on this server");
            return;
        }
        // Writes the bundled config.yml only if none exists yet, before Running reads settings
        // from it.
        saveDefaultConfig();
        running = Running.start(this, citizens);
        getLogger().info(citizens
            ? "HyperCitizens is installed, so 'npc' lines are its. HyperNPC's own NPCs are reached with the word hypernpc: create hypernpc \"Guide\" at ..."
            : "Scripts can now use 'create npc', 'on npc click' and the rest for player-looking NPCs.");
    }

    @Override
    public void onDisable() {
        ZenleNixAPI.unregister("HyperNPC");
        if (running != null) {
            try {
                running.close();
            } catch (Exception e) {
                getLogger().warning("Stopping failed: " + e);
            }
            // Cleared even when close threw, so a later disable never closes the same handle
            // twice.
            running = null;
        }
    }

    /** Answers the command when the plugin did not start, saying what it needs. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Answers only while the plugin is still the command's executor, which Running replaces
        // once it starts.
        sender.sendMessage(NEEDS + '.');
        return true;
    }

    /**
     * Whether this server has the mannequin entity and the resolvable profiles the NPCs are built on.
     */
    static boolean hasMannequins() {
        try {
            Class.forName("org.bukkit.entity.Mannequin");
            Class.forName("io.papermc.paper.datacomponent.item.ResolvableProfile");
            return true;
        } catch (ClassNotFoundException | LinkageError gone) {
            return false;
        }
    }
}
