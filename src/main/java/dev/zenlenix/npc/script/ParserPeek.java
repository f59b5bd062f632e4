/*
 * Checks the kind of an upcoming token by reading private fields of the script parser through
 * reflection. The four Field handles are looked up once, when the class loads, and each is null if
 * its class or field is absent. nameAt uses them only when all four exist. Otherwise, or if
 * reading them fails, it falls back to a word check on the Reader.
 */
package dev.zenlenix.npc.script;

import dev.zenlenix.api.Reader;

import java.lang.reflect.Field;
import java.util.List;

final class ParserPeek {
    private static final Field PARSER = field("dev.zenlenix.lang.LineReader", "parser");
    private static final Field TOKENS = field("dev.zenlenix.lang.ExpressionParser", "tokens");
    private static final Field POS = field("dev.zenlenix.lang.ExpressionParser", "pos");
    private static final Field TYPE = field("dev.zenlenix.lang.Token", "type");

    private ParserPeek() {
    }

    static boolean available() {
        return PARSER != null && TOKENS != null && POS != null && TYPE != null;
    }

    /**
     * Returns true when the token that lies offset places past the parser's current position is a
     * STRING, VARIABLE or LOCAL token; a position past the end of the list gives false.
     */
    static boolean nameAt(Reader r, int offset, String word) {
        if (available()) {
            try {
                Object parser = PARSER.get(r);
                List<?> tokens = (List<?>) TOKENS.get(parser);
                int at = POS.getInt(parser) + offset;
                if (at >= tokens.size()) {
                    return false;
                }
                String type = String.valueOf(TYPE.get(tokens.get(at)));
                return type.equals("STRING") || type.equals("VARIABLE") || type.equals("LOCAL");
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // fall back to the word check below
            }
        }
        // In the fallback, the input counts as a name only when the Reader finds no word after the
        // given one.
        return r.wordAfterLast(word) == null;
    }

    private static Field field(String owner, String name) {
        try {
            Field f = Class.forName(owner).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
