/*
 * Calls NpcCommand's static helpers directly, without typing commands: words joins quoted
 * arguments into single words, numbers parses coordinates within world bounds, and matching picks
 * tab completions.
 */
package dev.zenlenix.npc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How /hypernpc groups words, reads places and picks completions. */
class NpcCommandRulesTest extends OnServer {
    private static List<String> words(String... raw) {
        return NpcCommand.words(raw);
    }

    @Test
    void quotesMakeOneWord() {
        // A quoted run of arguments becomes one word, with the quotes stripped and the parts
        // joined by spaces.
        assertEquals(List.of("tp", "Old Big Guide", "x"), words("tp", "\"Old", "Big", "Guide\"", "x"));
        // A bare "" gives an empty word. A quote in the middle of a word stays literal.
        assertEquals(List.of("Bob", "", "a\"b"), words("\"Bob\"", "\"\"", "a\"b"));
        // An unclosed quote takes the rest of the line, which is how a half-typed name reaches
        // completion.
        assertEquals(List.of("look", "Old Gu"), words("look", "\"Old", "Gu"));
    }

    @Test
    void numbersAllParseAndLieWithinTheWorld() {
        // The bounds -30,000,000 and 4096 are accepted as they are. Each bad list has one word out
        // of range, not a number, or NaN, and the whole list then gives null.
        assertArrayEquals(new double[] {-30_000_000, 4096, 1.5}, NpcCommand.numbers(List.of("-30000000", "4096", "1.5")));
        for (List<String> bad : List.of(List.of("1", "4097", "1"), List.of("NaN", "1", "1"), List.of("1", "1", "x"))) {
            assertNull(NpcCommand.numbers(bad), bad::toString);
        }
    }

    @Test
    void matchingIgnoresCaseKeepsOrderAndQuotesNamesWithSpaces() {
        List<String> names = List.of("Guide", "Old Guide", "other");
        // Matching is by prefix, ignoring case. Names with spaces come back quoted.
        assertEquals(List.of("\"Old Guide\"", "other"), NpcCommand.matching(names, "O"));
        // A prefix that starts with a quote matches against the unquoted name.
        assertEquals(List.of("\"Old Guide\""), NpcCommand.matching(names, "\"old"));
        // An empty prefix gives every name in the order given.
        assertEquals(List.of("Guide", "\"Old Guide\"", "other"), NpcCommand.matching(names, ""));
    }
}
