/*
 * Turns script input into checked values and into deferred expressions. number and between check
 * values that have already been evaluated and throw ScriptException with a message naming the
 * field. position, who, time, oneOf, orNothing and creature read words from a Reader while the
 * script is parsed. They return lambdas that do the real work later, when they are given an
 * ExecutionContext. who feeds position and turns an unset player reference into Script.SELF, which
 * Script later resolves to the context's player.
 */
package dev.zenlenix.npc.script;

import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.LocationValue;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class Parse {
    private Parse() {
    }

    /**
     * Accepts anything that Values.numberOrNull converts, but NaN and infinities are refused like
     * unconvertible input, so callers always get a finite double.
     */
    static double number(Object value, String what) {
        Double n = Values.numberOrNull(value);
        if (n == null || n.isNaN() || n.isInfinite()) {
            throw new ScriptException(what + " must be a number, not "
                    + (value == null ? "nothing: the value is not set" : "'" + Values.str(value) + "'"));
        }
        return n;
    }

    /**
     * Both bounds are inclusive: with min 0 and max 1, the value 1 passes and 1.5 throws "… is a
     * number from 0 to 1, not 1.5".
     */
    static double between(Object value, String what, double min, double max) {
        double d = number(value, what);
        if (d < min || d > max) {
            throw new ScriptException(what + " is a number from " + Values.formatNumber(min) + " to "
                    + Values.formatNumber(max) + ", not " + Values.formatNumber(d));
        }
        return d;
    }

    /**
     * A single value with no comma after it is returned unchanged, so an entity or player can
     * stand for a place; otherwise x, y and z are all required and "in <world>" is optional.
     */
    static Node.Expression position(Reader r) {
        Node.Expression x = who(r);
        if (!r.matchSymbol(",")) {
            return x;
        }
        Node.Expression y = r.value();
        if (!r.matchSymbol(",")) {
            throw r.error("Expected ', <z>' after the x and y of a place");
        }
        Node.Expression z = r.value();
        Node.Expression world = r.matchWord("in") ? r.value() : null;
        // Without an explicit world, the world is taken from the context player when the
        // expression is evaluated, so a bare "x, y, z" fails when that player is not set or not
        // online.
        return ctx -> {
            String name;
            if (world != null) {
                name = Values.text(world.eval(ctx));
            } else {
                Player p = ctx.playerId == null ? null : Bukkit.getPlayer(ctx.playerId);
                if (p == null) {
                    throw new ScriptException("Which world? Add: in \"<world name>\"");
                }
                name = p.getWorld().getName();
            }
            return new LocationValue(name, number(x.eval(ctx), "x"), number(y.eval(ctx), "y"),
                    number(z.eval(ctx), "z"));
        };
    }

    static Node.Expression who(Reader r) {
        Node.Expression value = r.value();
        if (!(value instanceof Node.PlayerRef)) {
            return value;
        }
        return ctx -> {
            Object v = value.eval(ctx);
            return v == null ? Script.SELF : v;
        };
    }

    /**
     * The unit word is optional and defaults to seconds, and the amount is scaled to seconds: 40
     * ticks gives 40 × 0.05 = 2, and 3 minutes gives 180.
     */
    static Node.Expression time(Reader r) {
        Node.Expression amount = r.value();
        double unit;
        if (r.matchWord("ticks") || r.matchWord("tick")) {
            unit = 0.05;
        } else if (r.matchWord("minutes") || r.matchWord("minute")) {
            unit = 60;
        } else if (r.matchWord("hours") || r.matchWord("hour")) {
            unit = 3600;
        } else {
            if (!r.matchWord("seconds")) {
                r.matchWord("second");
            }
            unit = 1;
        }
        return ctx -> {
            Object v = amount.eval(ctx);
            // A DurationValue already carries seconds, so any unit word is ignored for it.
            return v instanceof DurationValue d ? d.seconds() : number(v, "A time") * unit;
        };
    }

    /**
     * The words are tried in the given order and the first match becomes a constant string; if
     * none matches, an ordinary expression is parsed.
     */
    static Node.Expression oneOf(Reader r, String... words) {
        for (String w : words) {
            if (r.matchWord(w)) {
                return ctx -> w;
            }
        }
        return r.value();
    }

    static Node.Expression orNothing(Reader r) {
        return r.matchWord("nothing") ? ctx -> null : r.value();
    }

    /**
     * The bare words after "as" are joined with single spaces into a constant name, so "as Old Bob
     * at ..." gives "Old Bob". If no word follows, or the next word is "at", an expression is
     * parsed instead.
     */
    static Node.Expression creature(Reader r) {
        String word = r.wordAfterLast("as");
        r.expectWord("as");
        if (word == null || word.equals("at")) {
            return r.value();
        }
        // Bare words up to "at" or the end of the line form the creature's name
        StringBuilder name = new StringBuilder();
        while (word != null && !word.equals("at")) {
            String next = r.wordAfterLast(word);
            r.expectWord(word);
            name.append(name.length() == 0 ? "" : " ").append(word);
            // The loop stops when "at" comes next or the line runs out, so "at" never becomes part
            // of the name.
            word = r.peekWord("at") || r.atEnd() ? null : next;
        }
        String text = name.toString();
        return ctx -> text;
    }
}
