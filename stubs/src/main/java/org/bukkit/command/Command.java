/* Stand-in of the Paper server: a command, as handed to its executor. */
package org.bukkit.command;

public abstract class Command {
}
