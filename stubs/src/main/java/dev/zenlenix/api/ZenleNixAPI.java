/*
 * Stand-in of the ZenleNix script engine: what addons file with it, the global variables, and the
 * running of one line typed at the console. Everything it says goes to standard output.
 */
package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.Host;
import dev.zenlenix.runtime.ItemValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ZenleNixAPI {
    public interface StatementRule {
        boolean matches(Reader r);

        Node.Statement parse(Reader r);
    }

    public interface ExpressionRule {
        boolean matches(Reader r);

        Node.Expression parse(Reader r);
    }

    private record Filed<T>(String addon, T rule) {
    }

    private static final List<Filed<StatementRule>> STATEMENTS = new ArrayList<>();
    private static final List<Filed<ExpressionRule>> EXPRESSIONS = new ArrayList<>();
    private static final Map<String, String> EVENTS = new ConcurrentHashMap<>();
    private static final Map<String, Object> VARIABLES = new ConcurrentHashMap<>();
    private static final Host HOST = new Host();
    private static int lines;

    private ZenleNixAPI() {
    }

    public static synchronized void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.add(new Filed<>(addon, rule));
    }

    public static synchronized void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.add(new Filed<>(addon, rule));
    }

    public static void registerEvent(String addon, String[] names) {
        for (String n : names) {
            EVENTS.put(n, addon);
        }
    }

    public static synchronized void unregister(String addon) {
        STATEMENTS.removeIf(f -> f.addon.equals(addon));
        EXPRESSIONS.removeIf(f -> f.addon.equals(addon));
        EVENTS.values().removeIf(addon::equals);
    }

    static synchronized List<ExpressionRule> expressions() {
        List<ExpressionRule> out = new ArrayList<>();
        EXPRESSIONS.forEach(f -> out.add(f.rule));
        return out;
    }

    /** Tells the scripts that listen for the event; here, one line on standard output. */
    public static void fire(String event, String key, Map<String, Object> locals, UUID player) {
        if (!EVENTS.containsKey(event)) {
            System.out.println("[ZenleNix] error: no addon registered the event '" + event + "'");
            return;
        }
        StringBuilder line = new StringBuilder("[ZenleNix] event '" + event + "'");
        new TreeMap<>(locals).forEach((k, v) -> line.append(' ').append(k).append('=').append(Values.str(v)));
        Player p = player == null ? null : Bukkit.getPlayer(player);
        System.out.println(line.append(p == null ? "" : " player=" + p.getName()));
    }

    public static Object getVariable(ExecutionContext ctx, String name) {
        return VARIABLES.get(name);
    }

    /** The global variables, which the host keeps its creatures in. */
    public static Map<String, Object> variables() {
        return VARIABLES;
    }

    public static ItemStack stack(ItemValue item) {
        return new ItemStack(item.material());
    }

    /** Runs one script line typed at the console, as the player with this id or as the console when null. */
    public static void run(String line, UUID player) {
        ExecutionContext ctx = new ExecutionContext(player, "console", ++lines, HOST);
        try {
            Reader r = new Reader(line, ctx.script + ":" + ctx.line);
            Node.Statement statement = null;
            if (r.matchWord("print")) {
                // The stand-in's own line, so the answers of questions can be seen.
                Node.Expression value = r.value();
                statement = c -> System.out.println(Values.str(value.eval(c)));
            } else {
                List<StatementRule> all = new ArrayList<>();
                synchronized (ZenleNixAPI.class) {
                    STATEMENTS.forEach(f -> all.add(f.rule));
                }
                for (StatementRule rule : all) {
                    if (rule.matches(r)) {
                        statement = rule.parse(r);
                        break;
                    }
                }
                if (statement == null) {
                    throw r.error("No line of the language starts like this");
                }
            }
            if (!r.atEnd()) {
                throw r.error("Words left over");
            }
            statement.run(ctx);
        } catch (ScriptException e) {
            System.out.println("[ZenleNix] error: " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[ZenleNix] error: " + ctx.script + ":" + ctx.line + ": " + e);
        }
    }
}
