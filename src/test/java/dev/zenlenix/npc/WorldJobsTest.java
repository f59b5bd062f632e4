package dev.zenlenix.npc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

/** Walking, watching and skins, typed at the console. */
class WorldJobsTest extends OnServer {
    /** The console's line for the entity of that name. */
    private String entity(String name) {
        String all = type("entities");
        int at = all.indexOf(" name=" + name + " ");
        return all.substring(at, all.indexOf('\n', at));
    }

    @Test
    void walksRoundAWallAndUpAStep() {
        String out = type("fill 3 64 -2 3 65 2 stone", "fill 6 64 -1 7 64 1 stone", "fill 7 65 -1 7 65 1 stone",
            "/hypernpc create Bob world 0.5 64 0.5", "run make npc \"Bob\" walk to 7, 66, 0 in \"world\"", "tick 100");
        assertTrue(out.contains("event 'npc arrive' location=7.3, 66, 0.3 in world name=Bob"), out);
        assertTrue(entity("Bob").contains("at=7.3,66.0,0.3"));
    }

    @Test
    void aWalkToAWalledInSpotFailsWithNoWay() {
        type("fill 9 64 -1 11 65 1 stone", "fill 10 64 0 10 65 0 air", "/hypernpc create Bob world 0.5 64 0.5");
        String walled = type("run make npc \"Bob\" walk to 10, 64, 0 in \"world\"", "tick 400");
        assertTrue(walled.contains("reason=no way"), walled);
        assertTrue(entity("Bob").contains("at=0.5,64.0,0.5"));
    }

    @Test
    void watchesTheNearestPlayerWhoSeesItWithTheBodyOrTheHead() {
        type("/hypernpc create Bob world 0.5 64 0.5", "join Steve 3.5 64 0.5", "join Alex 0.5 64 6.5",
            "run hide npc \"Bob\" from \"Steve\"", "/hypernpc look Bob body", "tick 20");
        // Alex, further off, is the one it turns to: +z is yaw 0, Steve's +x would be -90.
        assertTrue(entity("Bob").contains("yaw=0.0 pitch=-0.0 head=0.0"), entity("Bob"));
        type("/hypernpc look Bob head", "move Alex -5.5 64 0.5", "tick 20");
        assertTrue(entity("Bob").contains("yaw=0.0 pitch=-0.0 head=75.0"), entity("Bob"));
    }

    @Test
    void skinsComeFromAnOnlinePlayerTheSkinsFolderOrTheServersProfiles() throws Exception {
        // A skin kept younger than skins.refresh-days is used as it is; an older one is asked for again.
        Files.createDirectories(data().resolve("skins"));
        Files.writeString(data().resolve("skins/carl.txt"), "kept-carl\nsig\n");
        Path old = Files.writeString(data().resolve("skins/alex.txt"), "kept-alex\nsig\n");
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 8 * 86_400_000L));
        type("join Steve", "join Alex", "join Carl", "quit Alex", "quit Carl", "/hypernpc create Bob world 0.5 64 0.5",
            "/hypernpc create Al world 2.5 64 0.5", "/hypernpc create Cy world 4.5 64 0.5",
            "/hypernpc skin Bob Steve", "run set skin of npc \"Al\" to \"Alex\"", "/hypernpc skin Cy Carl", "wait 0.3");
        assertTrue(entity("Bob").contains("skin=Steve"));
        assertTrue(entity("Al").contains("skin=Alex"));
        assertTrue(entity("Cy").contains("skin=kept-carl"));
        // A name nobody used here has no skin: a warning, and the NPC keeps the one it has.
        String out = type("/hypernpc skin Bob Nemo", "wait 0.3");
        assertTrue(out.contains("The skin of 'Nemo' could not be fetched"), out);
        assertTrue(entity("Bob").contains("skin=Steve"));
    }
}
