/*
 * Reads the NPC settings from config.yml into a record. Each number has a default and an allowed
 * range. A missing value silently takes its default, and a value of the wrong type or out of range
 * logs a warning and takes the default too. Both booleans default to true.
 */
package dev.zenlenix.npc.world;

import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/** What config.yml said, checked against each setting's range. */
public record Settings(
    double speed, int range, int maxNodes, int nodesPerTick,
    double watchRange, double near, double sayRange, boolean sayChat, boolean sayBubble,
    double saySeconds, int refreshDays) {

  public static Settings read(ConfigurationSection c, Consumer<String> warn) {
    // Arguments are in the record's component order; integer settings are read as doubles and then
    // truncated.
    return new Settings(
        number(c, "walking.speed", 4.3, 0.1, 20.0, warn),
        (int) number(c, "walking.range", 64, 4, 256, warn),
        (int) number(c, "walking.max-nodes", 8000, 100, 100_000, warn),
        (int) number(c, "walking.nodes-per-tick", 800, 20, 20_000, warn),
        number(c, "watching.range", 8.0, 1, 64, warn),
        number(c, "near.distance", 5.0, 0.5, 64, warn),
        number(c, "say.range", 16.0, 1, 256, warn),
        bool(c, "say.chat", warn), bool(c, "say.bubble", warn),
        number(c, "say.seconds", 4.0, 0.1, 3600, warn),
        (int) number(c, "skins.refresh-days", 7, 0, 3650, warn));
  }

  private static boolean bool(ConfigurationSection c, String path, Consumer<String> warn) {
    // A missing value gives true silently; any non-boolean gives a warning and true.
    Object raw = c.get(path);
    if (raw != null && !(raw instanceof Boolean)) {
      warn.accept("config.yml: " + path + " is true or false, not '" + raw + "'; using true.");
      return true;
    }
    return raw == null || (Boolean) raw;
  }

  private static double number(
      ConfigurationSection c, String path, double or, double min, double max,
      Consumer<String> warn) {
    Object raw = c.get(path);
    if (raw == null) return or;
    // Any Number in range passes, so walking.range: 64.9 becomes 64 after the cast. A quoted "5"
    // is a String, not a Number, and gets the default.
    if (raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max)
      return n.doubleValue();
    // For walking.speed: 50 this warns "a number from 0.1 to 20, not '50'; using 4.3."
    warn.accept("config.yml: " + path + " is a number from " + shown(min) + " to " + shown(max)
        + ", not '" + raw + "'; using " + shown(or) + ".");
    return or;
  }

  private static String shown(double d) {
    // Whole values print without a decimal part, so 7.0 shows as "7" and 0.5 as "0.5".
    return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
  }
}
