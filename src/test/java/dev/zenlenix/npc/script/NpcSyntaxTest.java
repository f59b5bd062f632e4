package dev.zenlenix.npc.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.npc.OnServer;

import org.junit.jupiter.api.Test;

/** Which sentences the script words claim, and which rule takes them. */
class NpcSyntaxTest extends OnServer {
    private static final String NONE = "No line of the language starts like this";
    private static final String OFF = "HyperNPC is not running";

    /** The part of the entity list about the NPC A. */
    private String a() {
        return type("entities").lines().filter(l -> l.contains("mannequin")).findFirst().orElse("");
    }

    private static int times(String out, String what) {
        return out.split(what, -1).length - 1;
    }

    @Test
    void bareNpcOnlyWithoutCitizens() {
        for (boolean citizens : new boolean[] { true, false }) {
            // Filed again with no manager behind them: a claimed line answers that HyperNPC is not running.
            ZenleNixAPI.unregister(NpcSyntax.ADDON);
            NpcSyntax.register(null, citizens, NpcSyntax.Registrar.ZENLENIX);
            String bare = type("run spawn npc \"A\"", "run create npc \"A\" at 1, 64, 1 in \"world\"",
                    "run print last created npc", "run make npc \"A\" glow");
            assertEquals(citizens ? 0 : 4, times(bare, OFF), bare);
            String own = type("run spawn hypernpc \"A\"", "run create hypernpc \"A\" at 1, 64, 1 in \"world\"",
                    "run print last created hypernpc", "run make hypernpc \"A\" glow");
            assertEquals(4, times(own, OFF), own);
        }
    }

    @Test
    void refusalAnswersWithTheMessage() {
        ZenleNixAPI.unregister(NpcSyntax.ADDON);
        NpcSyntax.registerMissing(false, "Needs a newer server", NpcSyntax.Registrar.ZENLENIX);
        String out = type("run spawn npc \"A\"", "run print npc named \"A\"", "run create hypernpc \"A\" at 1, 2, 3",
                "run hide left pants of npc \"A\"");
        assertEquals(4, times(out, "Needs a newer server"), out);
        // The bare word of the lines the engine has too stays the engine's.
        assertTrue(type("run create npc \"A\" at 1, 2, 3").contains(NONE));
    }

    @Test
    void wordsThatLookAlikeGoToTheirOwnRules() {
        type("join Steve", "run create npc \"A\" at 0.5, 64, 3.5 in \"world\"", "run hide cape of npc \"A\"",
                "run hide right pants of npc \"A\"", "run hide npc \"A\" from \"Steve\"",
                "run make npc \"A\" vulnerable");
        String a = a();
        assertTrue(a.contains("hiddenFrom=Steve hiddenParts=\"cape,right pants\"") && !a.contains("invulnerable"), a);
        type("run show cape of npc \"A\"", "run show npc \"A\" to \"Steve\"", "run make npc \"A\" invulnerable");
        a = a();
        assertTrue(a.contains("invulnerable=true hiddenParts=\"right pants\"") && !a.contains("hiddenFrom"), a);
        assertTrue(type("run make npc \"A\" glow for 5 seconds").contains(NONE));
        assertTrue(type("run make npc \"A\" stop glowing for 2 seconds").contains(NONE));
    }
}
