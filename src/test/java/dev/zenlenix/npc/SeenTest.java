/*
 * Checks what players see of an NPC. It follows a speech bubble frame by frame and how the bubble
 * sits over hologram lines, checks the glow teams that colour the outline, and checks who an NPC
 * is shown to or hidden from. Each test reads single entity lines through line and team lines
 * through the "teams" printout, and takes the first eight characters of an entity line as its id.
 */
package dev.zenlenix.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What players see of an NPC: its speech bubble, its glow, and who sees it at all. */
class SeenTest extends OnServer {
    /** The console's line for the first entity of that kind, or "". */
    private String line(String kind) {
        // The leading space makes the kind match only as a whole field after a space, not inside
        // another word. The first match wins.
        for (String l : type("entities").split("\n")) {
            if (l.contains(" " + kind)) {
                return l;
            }
        }
        // Gives "" when no such entity exists, which the last bubble check relies on.
        return "";
    }

    @Test
    void bubbleTypedLetterByLetter() {
        // The NPC stands at y 64. The bubble types "&aHi &cyo" letter by letter, with the & codes
        // kept in front of the letters they colour, as the frames below show.
        type("/hypernpc create Guide world 0.5 64 0.5", "tick",
            "run make npc \"Guide\" say \"&aHi &cyo\" in a bubble for 0.5 seconds letter by letter");
        for (String text : new String[] {"\"\"", "&aH ", "&aHi ", "\"&aHi \"", "\"&aHi &cy\""}) {
            String bubble = line("text_display");
            // Each tick shows one more letter at y 66.4, starting from the empty text.
            assertTrue(bubble.contains("at=0.5,66.4,0.5 ") && bubble.contains(" text=" + text), bubble);
            type("tick");
        }
        // The full line stays for ten ticks, 0.5 seconds at 20 ticks a second, and then the bubble
        // entity is gone.
        assertTrue(line("text_display").contains("text=\"&aHi &cyo\""));
        type("tick 9");
        assertTrue(line("text_display").contains("text=\"&aHi &cyo\""));
        type("tick");
        assertEquals("", line("text_display"));
    }

    @Test
    void bubbleStandsOverHologramLinesChangedWhileItShows() {
        type("/hypernpc create Guide world 0.5 64 0.5", "tick", "run make npc \"Guide\" say \"hello\" in a bubble",
            "run add hologram line \"Shop\" to npc \"Guide\"");
        String out = type("entities");
        // One hologram line under the bubble lifts it to y 66.7.
        assertTrue(out.contains("at=0.5,66.7,0.5 yaw=0.0 pitch=0.0 text=hello"), out);
        type("run clear hologram of npc \"Guide\"");
        // Clearing the hologram lowers the bubble 0.3 blocks, back to 66.4.
        assertTrue(line("text_display").contains("at=0.5,66.4,0.5 "));
    }

    @Test
    void glowInColour() {
        type("/hypernpc create Guide world 0.5 64 0.5", "tick", "run make npc \"Guide\" glow in \"red\"");
        String body = line("mannequin");
        // The first eight characters of an entity line serve as its id, which the team listing
        // uses to name members.
        String id = body.substring(0, 8);
        assertTrue(body.contains("glowing=true"), body);
        assertTrue(type("teams").contains("hypernpc_red color=red entries=" + id));
        String teams = type("run make npc \"Guide\" glow in \"Dark Grey\"", "teams");
        // "Dark Grey" becomes the team name hypernpc_dark_gray, and the body leaves the red team.
        assertTrue(teams.contains("hypernpc_dark_gray color=dark_gray entries=" + id), teams);
        assertFalse(teams.contains("red entries=" + id), teams);
        // Stopping the glow removes the id from every team and the glowing flag from the body.
        assertFalse(type("run make npc \"Guide\" stop glowing", "teams").contains(id));
        assertFalse(line("mannequin").contains("glowing"));
    }

    @Test
    void unknownColourKeepsTheGlowAndANewBodyTakesItsColour() {
        type("/hypernpc create Guide world 0.5 64 0.5", "tick", "run make npc \"Guide\" glow in \"red\"");
        String id = line("mannequin").substring(0, 8);
        String warned = type("run make npc \"Guide\" glow in \"pink\"", "teams");
        // The unknown colour pink is refused with a warning, and the red glow and its team entry
        // stay.
        assertTrue(warned.contains("not 'pink'") && warned.contains("hypernpc_red color=red entries=" + id), warned);
        type("run despawn npc \"Guide\"", "run spawn npc \"Guide\"");
        String now = line("mannequin").substring(0, 8);
        assertFalse(now.equals(id));
        // A respawned body has a new id, which joins the red team as that line's only entry.
        assertTrue(type("teams").contains("hypernpc_red color=red entries=" + now + "\n"));
    }

    @Test
    void whoSeesIt() {
        type("/hypernpc create Guide world 0.5 64 0.5", "join Steve", "join Alex", "tick",
            "run hide npc \"Guide\" from \"Steve\"");
        // Steve cannot see the NPC, so his click is answered with that instead of an event, and
        // the hiding survives his rejoining.
        assertTrue(line("mannequin").contains(" hiddenFrom=Steve "));
        assertTrue(type("click Steve Guide").contains("Steve cannot see that."));
        type("quit Steve", "join Steve");
        assertTrue(line("mannequin").contains(" hiddenFrom=Steve "));
        type("run show npc \"Guide\" only to \"Steve\"", "join Carl");
        // Shown only to Steve, the body is invisible to everyone else, including Carl, who joins
        // later.
        assertTrue(line("mannequin").contains(" visible=false shownTo=Steve "));
        type("run show npc \"Guide\" to everyone", "run set view permission of npc \"Guide\" to \"guide.see\"",
            "perm Alex guide.see");
        // Right after the view permission is set, the line names nobody as shown to.
        assertTrue(line("mannequin").contains(" visible=false immovable"));
        type("tick 60", "perm Dan guide.see", "join Dan");
        // After 60 ticks both players with the permission, Alex and Dan, who joined later, are in
        // shownTo.
        assertTrue(line("mannequin").contains(" visible=false shownTo=Alex,Dan "));
        // Hiding from a name the server does not know is refused with that reason.
        assertTrue(type("run hide npc \"Guide\" from \"Nobody\"").contains("the server knows no player 'Nobody'"));
    }
}
