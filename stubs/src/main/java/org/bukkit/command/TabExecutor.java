/* Stand-in of the Paper server: runs a command and completes it. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
