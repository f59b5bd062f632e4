/*
 * Turns lines written with & or section-sign colour and format codes into components for the name
 * tag, the description, the holograms and the speech bubble. The codes themselves are read by
 * Adventure's legacy serializer; letters and first only step over them to count what a reader sees.
 */
package dev.zenlenix.npc.world;

import dev.zenlenix.lang.Colors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

final class Texts {
    private Texts() {
    }

    /** The line as a component; & codes are made section-sign codes first, so both kinds work. */
    static Component component(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(Colors.apply(text));
    }

    /** How many letters a reader sees, the codes aside. */
    static int letters(String text) {
        int seen = 0;
        for (int i = 0; i < text.length(); i++) {
            if (code(text, i)) {
                i++;
            } else {
                seen++;
            }
        }
        return seen;
    }

    /** The text up to its n-th seen letter, with the codes before it kept, so the letters keep their colours. */
    static String first(String text, int n) {
        int seen = 0;
        for (int i = 0; i < text.length(); i++) {
            if (code(text, i)) {
                i++;
            } else if (seen++ == n) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** Whether a section sign with a character after it, which together are one code, stands at i. */
    private static boolean code(String text, int i) {
        return text.charAt(i) == LegacyComponentSerializer.SECTION_CHAR && i + 1 < text.length();
    }
}
