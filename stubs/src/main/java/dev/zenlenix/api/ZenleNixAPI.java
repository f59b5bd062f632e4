/* Stand-in of the ZenleNix script engine's API: a skeleton, being written. */
package dev.zenlenix.api;

public final class ZenleNixAPI {
    private ZenleNixAPI() {
    }

    /** Runs one script line typed at the console, as the player with this id or as the console when null. */
    public static void run(String line, java.util.UUID player) {
    }
}
