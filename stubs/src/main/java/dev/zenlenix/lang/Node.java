/* Stand-in of the ZenleNix script engine: the parsed parts of a line. */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public interface Node {
    interface Expression extends Node {
        Object eval(ExecutionContext ctx);
    }

    interface Statement extends Node {
        void run(ExecutionContext ctx);
    }

    /** The word "player": the player running the line, or nothing at the console. */
    final class PlayerRef implements Expression {
        @Override
        public Object eval(ExecutionContext ctx) {
            Player p = ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId);
            return p == null ? null : new EntityValue(p.getUniqueId(), "player", p.getName());
        }
    }
}
