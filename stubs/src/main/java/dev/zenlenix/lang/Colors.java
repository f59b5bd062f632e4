/* Stand-in of the ZenleNix script engine: & colour codes. */
package dev.zenlenix.lang;

public final class Colors {
    private Colors() {
    }

    /** Turns &a, &l and the like into section-sign codes. */
    public static String apply(String text) {
        return text.replaceAll("&([0-9a-fA-Fk-oK-OrR])", "\u00a7$1");
    }

    /** Drops colour and format codes, written with & or the section sign. */
    public static String strip(String text) {
        return text.replaceAll("[&\u00a7][0-9a-fA-Fk-oK-OrR]", "");
    }
}
