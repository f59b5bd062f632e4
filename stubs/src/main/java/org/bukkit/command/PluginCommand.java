/* Stand-in of the Paper server: a command a plugin.yml declares, run by the plugin until it sets an executor. */
package org.bukkit.command;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin plugin;
    private final String permission, refusal, usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin plugin, String permission, String refusal, String usage) {
        this.plugin = plugin;
        this.permission = permission;
        this.refusal = refusal;
        this.usage = usage;
        this.executor = (CommandExecutor) plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? (CommandExecutor) plugin : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    private boolean allowed(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** Checks the permission plugin.yml names, runs the executor, and shows the usage when it answers false. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin gets a message and a true result here, whereas Paper throws a
        // CommandException.
        if (!plugin.isEnabled()) {
            sender.sendMessage("/" + label + " cannot be used: " + plugin.getName() + " is disabled.");
            return true;
        }
        if (!allowed(sender)) {
            sender.sendMessage(refusal != null ? refusal : "You do not have permission to use /" + label + ".");
            return true;
        }
        boolean done;
        try {
            done = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "/" + label + " failed", e);
            sender.sendMessage("An internal error occurred while running /" + label + ".");
            return true;
        }
        if (!done && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }

    /** The completer's offers, or the online players' names when it has none. */
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (!allowed(sender)) {
            return List.of();
        }
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> offers = c == null ? null : c.onTabComplete(sender, this, label, args);
        if (offers != null) {
            return offers;
        }
        // Paper gives an empty list when args is empty and offers only the players the sender can
        // see; neither is done here.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream().map(Player::getName)
            .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
