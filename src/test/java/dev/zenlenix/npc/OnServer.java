package dev.zenlenix.npc;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** The stand-in server with the plugin loaded from the test classpath as from its jar, driven by console lines. */
public abstract class OnServer {
    @TempDir
    protected Path folder;
    protected Server server;

    @BeforeEach
    void start() {
        server = Server.start(folder, getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs the console lines in turn; what they printed, with what the start printed before the first. */
    protected String type(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String l : lines) {
            out.append(server.line(l));
        }
        return out.toString();
    }

    /** The plugin's data folder. */
    protected Path data() {
        return folder.resolve("plugins/HyperNPC");
    }
}
