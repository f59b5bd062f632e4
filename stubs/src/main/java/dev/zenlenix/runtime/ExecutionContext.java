/* Stand-in of the ZenleNix script engine: what a running line knows. */
package dev.zenlenix.runtime;

import java.util.UUID;

public final class ExecutionContext {
    public final UUID playerId;
    public final String script;
    public final int line;
    public final Host host;
    public EntityValue lastSummoned;

    public ExecutionContext(UUID playerId, String script, int line, Host host) {
        this.playerId = playerId;
        this.script = script;
        this.line = line;
        this.host = host;
    }
}
