/*
 * Checks Settings.read against YAML text. The bundled config.yml and an empty text must both give
 * the defaults with no warning. Values at the ends of each range must be kept silently. A value
 * that is outside its range, of the wrong kind or not a number must give one warning and fall back
 * to its default. Each test goes through read, which collects warnings into warned; JUnit makes a
 * new instance for each test method, so each test starts with an empty warned.
 */
package dev.zenlenix.npc.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** config.yml: each value within its range, or a warning and the default. */
class SettingsTest {
    /**
     * The arguments follow the order walking speed, range, max nodes, nodes per tick, watching
     * range, near distance, say range, chat, bubble, seconds and skin refresh days. Each default
     * reappears as the "using" value in the warnings below.
     */
    private static final Settings DEFAULTS = new Settings(4.3, 64, 8000, 800, 8, 5, 16, true, true, 4, 7);
    private final List<String> warned = new ArrayList<>();

    /**
     * Throws for text that is not valid YAML. Otherwise each warning from Settings.read is
     * appended to warned in the order it is given.
     */
    private Settings read(String text) throws InvalidConfigurationException {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(text);
        return Settings.read(c, warned::add);
    }

    @Test
    void theJarsConfigIsTheDefaults() throws IOException, InvalidConfigurationException {
        // The leading slash finds config.yml at the root of the classpath, the same file the jar
        // ships.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            assertEquals(DEFAULTS, read(new String(in.readAllBytes())));
        }
        // Every key is missing here, and the later check that warned is empty shows that a missing
        // key takes its default without a warning.
        assertEquals(DEFAULTS, read(""));
        assertEquals(List.of(), warned);
    }

    @Test
    void theEndsOfEachRangeAreKept() throws InvalidConfigurationException {
        // The expected values are the low end of each range, or the high end for walking.range,
        // nodes-per-tick, watching.range and seconds. The words no and off are YAML booleans, so
        // they are read as false and accepted.
        assertEquals(new Settings(0.1, 256, 100, 20_000, 64, 0.5, 1, false, false, 3600, 0),
            read("walking: {speed: 0.1, range: 256, max-nodes: 100, nodes-per-tick: 20000}\nwatching: {range: 64}\n"
                + "near: {distance: 0.5}\nsay: {range: 1, chat: no, bubble: off, seconds: 3600}\nskins: {refresh-days: 0}"));
        assertEquals(List.of(), warned);
    }

    @Test
    void valuesOutOfRangeWarnAndTakeTheirDefaults() throws InvalidConfigurationException {
        // The quoted '800' is rejected although 800 is in range, because it is text and not a
        // number. The value .nan is read as NaN, and 0.4 falls just below the 0.5 minimum.
        assertEquals(DEFAULTS, read("walking: {speed: 20.5, range: 3, max-nodes: 100001, nodes-per-tick: '800'}\n"
            + "watching: {range: .nan}\nnear: {distance: 0.4}\nsay: {range: 257, chat: 1, bubble: maybe, seconds: 0}\n"
            + "skins: {refresh-days: -1}"));
        // Each key gives exactly one warning, in the order the keys are checked. A warning quotes
        // the rejected value as text, for example 'NaN', and formats the default as 4.3, 64 or
        // true.
        assertEquals(List.of("config.yml: walking.speed is a number from 0.1 to 20, not '20.5'; using 4.3.",
            "config.yml: walking.range is a number from 4 to 256, not '3'; using 64.",
            "config.yml: walking.max-nodes is a number from 100 to 100000, not '100001'; using 8000.",
            "config.yml: walking.nodes-per-tick is a number from 20 to 20000, not '800'; using 800.",
            "config.yml: watching.range is a number from 1 to 64, not 'NaN'; using 8.",
            "config.yml: near.distance is a number from 0.5 to 64, not '0.4'; using 5.",
            "config.yml: say.range is a number from 1 to 256, not '257'; using 16.",
            "config.yml: say.chat is true or false, not '1'; using true.",
            "config.yml: say.bubble is true or false, not 'maybe'; using true.",
            "config.yml: say.seconds is a number from 0.1 to 3600, not '0'; using 4.",
            "config.yml: skins.refresh-days is a number from 0 to 3650, not '-1'; using 7."), warned);
    }
}
