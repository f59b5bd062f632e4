/* Stand-in of the ZenleNix script engine: how values read as numbers, text and lists. */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.LocationValue;

import java.util.ArrayList;
import java.util.List;

public final class Values {
    private Values() {
    }

    public static Double numberOrNull(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return v instanceof String s ? Double.valueOf(s.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The value as a script shows it. */
    public static String str(Object v) {
        if (v == null) {
            return "none";
        }
        if (v instanceof Number n) {
            return formatNumber(n.doubleValue());
        }
        if (v instanceof List<?> list) {
            List<String> all = new ArrayList<>();
            list.forEach(e -> all.add(str(e)));
            return String.join(", ", all);
        }
        if (v instanceof LocationValue l) {
            return formatNumber(l.x) + ", " + formatNumber(l.y) + ", " + formatNumber(l.z) + " in " + l.world;
        }
        return v.toString();
    }

    /** The value as text, such as a name; nothing gives the empty text. */
    public static String text(Object v) {
        return v == null ? "" : v instanceof EntityValue e && e.name != null ? e.name : str(v);
    }

    public static String formatNumber(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
    }

    public static List<Object> toList(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof List<?> list) {
            out.addAll(list);
        } else if (v != null) {
            out.add(v);
        }
        return out;
    }
}
