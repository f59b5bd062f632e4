/*
 * Registers English-like statement and expression rules with ZenleNix that parse NPC sentences
 * into nodes, and evaluating those nodes forwards the parsed values to an NpcActions object. Each
 * rule pairs a lookahead test with a parse step. The test runs against a Nouns instance that
 * decides whether a bare "npc" counts as the noun. The parse step consumes the words and returns a
 * lambda that is evaluated later against a context. The public entry points build one instance and
 * call all(), which files every rule through a Registrar. In refusal mode the same rules are filed
 * with no actions object, and every parse throws the stored message, so matching still claims the
 * sentence.
 */
package dev.zenlenix.npc.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * The ZenleNix front end for HyperNPCs. Once a manager is handed in, the scripts
 * can create, reshape and give orders to NPCs.
 **/
public final class NpcSyntax {

    /** The addon every rule is filed under. */
    public static final String ADDON = "HyperNPC";

    /**
     * Pose words accepted after "make <npc>". Each becomes its own rule, and the word is passed
     * unchanged to act.pose.
     */
    private static final List<String> POSES = List.of("sneak", "sit", "sleep", "swim", "glide", "stand");
    /**
     * Number of word positions nounAfter and verb scan, starting at their first offset. A sentence
     * whose marker word sits farther out is not matched at all.
     */
    private static final int REACH = 10;

    /** Where a rule is filed. */
    interface Registrar {

        /** The registrar that files rules with the shared {@link ZenleNixAPI}. */
        Registrar ZENLENIX = new Registrar() {

            // Both methods delegate to the static ZenleNixAPI registry under ADDON. Another
            // Registrar can be passed in through the package-private register overloads instead.
            @Override
            public void statement(ZenleNixAPI.StatementRule rule) {
                ZenleNixAPI.registerStatement(ADDON, rule);
            }

            @Override
            public void expression(ZenleNixAPI.ExpressionRule rule) {
                ZenleNixAPI.registerExpression(ADDON, rule);
            }
        };

        /** Files a statement rule. */
        void statement(ZenleNixAPI.StatementRule rule);

        /** Files an expression rule. */
        void expression(ZenleNixAPI.ExpressionRule rule);
    }

    /**
     * Every rule built by this instance is filed through this registrar.
     */
    private final Registrar to;
    /**
     * Null in refusal mode. The parse wrappers throw before any lambda that would use it is built.
     */
    private final NpcActions act;

    /** Nouns that also accept a bare "npc" unless Citizens is present or the plugin is missing. */
    private final Nouns shared;

    /** Nouns that also accept a bare "npc" unless Citizens is present. */
    private final Nouns own;

    /**
     * Null when the working language is registered. Otherwise it holds the refusal text that every
     * parse throws.
     */
    private final String missing;

    private NpcSyntax(Registrar to, NpcActions act, boolean citizens, String missing) {
        this.to = to;
        this.act = act;
        this.missing = missing;

        // Shared rules honour a bare "npc" only when the citizens flag is false and this is not
        // refusal mode. In refusal mode those rules therefore claim only "hypernpc" sentences.
        // Example: citizens false with missing "x" gives shared false and own true.
        this.shared = new Nouns(!citizens && missing == null);
        this.own = new Nouns(!citizens);
    }

    /**
     * Registers the whole language.
     *
     * @param manager the HyperNPC manager
     * @param citizens {@code true} to restrict the bare "npc" noun
     */
    public static void register(Object manager, boolean citizens) {
        register(manager, citizens, Registrar.ZENLENIX);
    }

    /** Files the language with the given registrar. */
    static void register(Object manager, boolean citizens, Registrar to) {
        // Passing null as missing selects the working mode. NpcActions.of wraps the manager that
        // every built statement calls into.
        new NpcSyntax(to, NpcActions.of(manager), citizens, null).all();
    }

    /**
     * Claims the whole language and answers every sentence with {@code message} instead,
     * so a host without HyperNPCs sees that line rather than a raw parse error.
     *
     * @param citizens {@code true} to restrict the bare "npc" noun
     * @param message what the refusal says
     */
    public static void registerMissing(boolean citizens, String message) {
        registerMissing(citizens, message, Registrar.ZENLENIX);
    }

    /** Files the refusals with the given registrar. */
    static void registerMissing(boolean citizens, String message,
            Registrar to) {
        // act is null here. Because missing is non-null, statement and expression throw the
        // message before parse.apply runs, so no lambda touching act is ever created.
        new NpcSyntax(to, null, citizens, message).all();
    }

    /** Recognises "hypernpc", and "npc" too when allowed. */
    static final class Nouns {
        /**
         * Whether the lowercase "npc"/"npcs" form counts. "hypernpc"/"hypernpcs" is always
         * accepted.
         */
        private final boolean npc;

        Nouns(boolean npc) {
            this.npc = npc;
        }

        boolean at(Reader r, int offset) {
            // Checks the word at a token offset without consuming anything, so rules can test
            // where the noun sits, e.g. offset 1 in "delete npc ...".
            return r.peekWordAt(offset, "hypernpc") || npc && r.peekWordAt(offset, "npc");
        }

        boolean manyAt(Reader r, int offset) {
            return r.peekWordAt(offset, "hypernpcs") || npc && r.peekWordAt(offset, "npcs");
        }
    }

    /**
     * Wraps one statement rule. matches uses the given Nouns, so the bare-noun policy is fixed per
     * rule, and parse checks the refusal message before handing the reader to the real parser.
     */
    private void statement(Nouns nouns, BiPredicate<Reader, Nouns> matches, Function<Reader, Node.Statement> parse) {
        to.statement(new ZenleNixAPI.StatementRule() {
            @Override
            public boolean matches(Reader r) {
                return matches.test(r, nouns);
            }

            @Override
            public Node.Statement parse(Reader r) {
                if (missing != null) {
                    // This is reached only after matches succeeded, so a recognised sentence
                    // reports the stored message instead of being parsed.
                    throw r.error(missing);
                }
                return parse.apply(r);
            }
        });
    }

    /**
     * Same wrapping as statement, for expression rules.
     */
    private void expression(Nouns nouns, BiPredicate<Reader, Nouns> matches, Function<Reader, Node.Expression> parse) {
        to.expression(new ZenleNixAPI.ExpressionRule() {
            @Override
            public boolean matches(Reader r) {
                return matches.test(r, nouns);
            }

            @Override
            public Node.Expression parse(Reader r) {
                if (missing != null) {
                    throw r.error(missing);
                }
                return parse.apply(r);
            }
        });
    }

    /**
     * Consumes "hypernpc" if present, otherwise requires "npc". It does not consult Nouns, so the
     * matches test is what keeps a bare "npc" out when it is disallowed.
     */
    private static void noun(Reader r) {
        if (!r.matchWord("hypernpc")) {
            r.expectWord("npc");
        }
    }

    /** Expects each space-separated word in turn. */
    private static void words(Reader r, String words) {
        // Splitting on single spaces means each phrase must have exactly one space between words,
        // matching the token positions that wordsAt and count assume.
        for (String w : words.split(" ")) {
            r.expectWord(w);
        }
    }

    /**
     * Lookahead counterpart of words: it checks each word at consecutive offsets without
     * consuming. For example, wordsAt(r, 0, "set name of") checks positions 0, 1 and 2.
     */
    private static boolean wordsAt(Reader r, int offset, String words) {
        String[] all = words.split(" ");
        for (int i = 0; i < all.length; i++) {
            if (!r.peekWordAt(offset + i, all[i])) {
                return false;
            }
        }
        return true;
    }

    /** How many tokens a run of words takes. */
    private static int count(String words) {
        // Used to locate the noun after a multi-word phrase. "left sleeve" gives 2, so in "show
        // left sleeve of npc" the noun sits at 2 + 2 = 4.
        return words.split(" ").length;
    }

    private void all() {
        // Each group only files rules through the wrappers; nothing is parsed here, since parsing
        // happens when a script is read.
        making();
        looks();
        behaviour();
        orders();
        asking();
    }

    /* =========================================================================================
       Making, moving and taking down NPCs.
       ========================================================================================= */

    private void making() {
        // Matches "create" followed by the noun. After the name, an optional "as <creature>" and a
        // required "at <position>" follow, and a missing kind reaches act.create as null.
        statement(shared, (r, n) -> r.peekWord("create") && n.at(r, 1), r -> {
            r.expectWord("create");
            noun(r);
            Node.Expression name = r.value();
            Node.Expression kind = r.peekWord("as") ? Parse.creature(r) : null;
            r.expectWord("at");
            Node.Expression where = Parse.position(r);
            // Nothing is evaluated at parse time. The name, kind and position expressions are
            // evaluated each time the statement runs.
            return ctx -> act.create(ctx, name.eval(ctx),
                    kind == null ? null : kind.eval(ctx), where.eval(ctx));
        });

        statement(shared, (r, n) -> r.peekWord("delete") && n.at(r, 1), r -> {
            r.expectWord("delete");
            noun(r);
            Node.Expression npc = r.value();
            return ctx -> act.delete(ctx, npc.eval(ctx));
        });

        // Besides requiring the noun at position 2, this asks ParserPeek.nameAt about position 3,
        // passing whichever noun word actually appears at position 2.
        statement(shared, (r, n) -> wordsAt(r, 0, "remove entity") && n.at(r, 2)
                && ParserPeek.nameAt(r, 3, r.peekWordAt(2, "npc") ? "npc" : "hypernpc"), r -> {
            words(r, "remove entity");
            noun(r);
            Node.Expression npc = r.value();
            return ctx -> act.removeEntity(ctx, npc.eval(ctx));
        });

        // Handles "rename <npc> to <name>". target consumes the noun, the NPC value and "to",
        // leaving the new name for r.value.
        statement(own, (r, n) -> r.peekWord("rename") && n.at(r, 1), r -> {
            r.expectWord("rename");
            Node.Expression npc = target(r);
            Node.Expression name = r.value();
            return ctx -> act.rename(ctx, npc.eval(ctx), name.eval(ctx));
        });

        // Unlike rename, this goes to act.showName. The noun sits at position 3, after "set name
        // of".
        statement(shared, (r, n) -> wordsAt(r, 0, "set name of") && n.at(r, 3), r -> {
            words(r, "set name of");
            Node.Expression npc = target(r);
            Node.Expression name = r.value();
            return ctx -> act.showName(ctx, npc.eval(ctx), name.eval(ctx));
        });

        statement(shared, (r, n) -> r.peekWord("teleport") && n.at(r, 1), r -> {
            r.expectWord("teleport");
            noun(r);
            Node.Expression npc = r.value();
            r.expectWord("to");
            Node.Expression where = Parse.position(r);
            return ctx -> act.teleport(ctx, npc.eval(ctx), where.eval(ctx));
        });

        /* "spawn <npc>" with an optional "at <position>". */
        statement(own, (r, n) -> r.peekWord("spawn") && n.at(r, 1), r -> {
            r.expectWord("spawn");
            noun(r);
            Node.Expression npc = r.value();
            // Without "at", the position is null and the last argument is false, so act.spawn
            // receives which form was written.
            Node.Expression where = r.matchWord("at") ? Parse.position(r) : null;
            return ctx -> act.spawn(ctx, npc.eval(ctx), where == null ? null : where.eval(ctx), where != null);
        });

        statement(own, (r, n) -> r.peekWord("despawn") && n.at(r, 1), r -> {
            r.expectWord("despawn");
            noun(r);
            Node.Expression npc = r.value();
            return ctx -> act.despawn(ctx, npc.eval(ctx));
        });
    }

    /* =========================================================================================
       The look of an NPC.
       ========================================================================================= */

    private void looks() {
        set("skin", r -> {
            // "set skin of <npc> to texture <v> signature <s>" takes raw texture data. Otherwise
            // the single value after "to" is handed to act.skin.
            Node.Expression npc = target(r);
            if (r.matchWord("texture")) {
                Node.Expression value = r.value();
                r.expectWord("signature");
                Node.Expression signature = r.value();
                return ctx -> act.texture(ctx, npc.eval(ctx), value.eval(ctx), signature.eval(ctx));
            }
            Node.Expression who = r.value();
            return ctx -> act.skin(ctx, npc.eval(ctx), who.eval(ctx));
        });

        statement(own, (r, n) -> wordsAt(r, 0, "reset skin of") && n.at(r, 3), r -> {
            words(r, "reset skin of");
            noun(r);
            Node.Expression npc = r.value();
            // Resetting reuses act.texture with both the value and the signature null.
            return ctx -> act.texture(ctx, npc.eval(ctx), null, null);
        });

        set("skin model", r -> {
            Node.Expression npc = target(r);
            // Parse.oneOf limits the model to the three listed words.
            Node.Expression model = Parse.oneOf(r, "default", "slim", "wide");
            return ctx -> act.skinModel(ctx, npc.eval(ctx), model.eval(ctx));
        });

        set("main hand", r -> {
            Node.Expression npc = target(r);
            Node.Expression hand = Parse.oneOf(r, "left", "right");
            return ctx -> act.mainHand(ctx, npc.eval(ctx), hand.eval(ctx));
        });

        set("description", r -> {
            Node.Expression npc = target(r);
            // Parse.orNothing also accepts nothing here. The same helper serves the equipment
            // slots and permissions.
            Node.Expression text = Parse.orNothing(r);
            return ctx -> act.description(ctx, npc.eval(ctx), text.eval(ctx));
        });

        set("scale", r -> {
            Node.Expression npc = target(r);
            Node.Expression n = r.value();
            return ctx -> act.scale(ctx, npc.eval(ctx), n.eval(ctx));
        });

        /* "show/hide <part> of <npc>". */
        for (String what : List.of("name", "description", "cape", "jacket", "left sleeve",
                "right sleeve", "left pants", "right pants", "hat")) {
            for (boolean show : new boolean[] { true, false }) {
                String verb = show ? "show" : "hide";
                // Files one rule per part and verb, 18 in all, with the verb and part captured in
                // the lambdas. For "hide right pants of npc X" the noun check lands at
                // count("right pants") + 2 = 4.
                statement(own, (r, n) -> wordsAt(r, 0, verb + " " + what + " of") && n.at(r, count(what) + 2), r -> {
                    words(r, verb + " " + what + " of");
                    noun(r);
                    Node.Expression npc = r.value();
                    // The part name is passed as written, spaces included.
                    return ctx -> act.part(ctx, npc.eval(ctx), what, show);
                });
            }
        }

        /* "set <slot> of <npc> to <item>", where the item may be nothing. */
        for (String slot : List.of("tool", "offhand", "helmet", "chestplate", "leggings", "boots")) {
            set(slot, shared, r -> {
                // Slot rules use shared nouns, so they accept a bare "npc" under the same
                // conditions as create. The slot word is passed through to act.equip.
                Node.Expression npc = target(r);
                Node.Expression item = Parse.orNothing(r);
                return ctx -> act.equip(ctx, npc.eval(ctx), slot, item.eval(ctx));
            });
        }

        // The text sits between "line" and "to", so its length varies. nounAfter searches from
        // position 4 for "to" followed by the noun, and the > 0 test turns its -1 into a failed
        // match. Example: with a one-token text, "add hologram line "hi" to npc X" finds "to" at
        // 4.
        statement(own, (r, n) -> wordsAt(r, 0, "add hologram line") && nounAfter(r, n, 4, "to") > 0, r -> {
            words(r, "add hologram line");
            Node.Expression text = r.value();
            r.expectWord("to");
            noun(r);
            Node.Expression npc = r.value();
            return ctx -> act.addLine(ctx, npc.eval(ctx), text.eval(ctx));
        });

        statement(own, (r, n) -> wordsAt(r, 0, "clear hologram of") && n.at(r, 3), r -> {
            words(r, "clear hologram of");
            noun(r);
            Node.Expression npc = r.value();
            return ctx -> act.clearLines(ctx, npc.eval(ctx));
        });

        // Here the line number sits between "line" and "of". target then reads the NPC and "to"
        // before the new text, and setLine receives false as its last argument.
        statement(own, (r, n) -> wordsAt(r, 0, "set hologram line") && nounAfter(r, n, 4, "of") > 0, r -> {
            words(r, "set hologram line");
            Node.Expression line = r.value();
            r.expectWord("of");
            Node.Expression npc = target(r);
            Node.Expression text = r.value();
            return ctx -> act.setLine(ctx, npc.eval(ctx), line.eval(ctx), text.eval(ctx), false);
        });

        statement(own, (r, n) -> wordsAt(r, 0, "remove hologram line") && nounAfter(r, n, 4, "of") > 0, r -> {
            words(r, "remove hologram line");
            Node.Expression line = r.value();
            r.expectWord("of");
            noun(r);
            Node.Expression npc = r.value();
            // Removal shares act.setLine, passing null text and true as the last flag.
            return ctx -> act.setLine(ctx, npc.eval(ctx), line.eval(ctx), null, true);
        });
    }

    /** Position of {@code word} followed by a noun, searched within a short run of words, or -1. */
    private static int nounAfter(Reader r, Nouns n, int from, String word) {
        // Checks positions from through from + REACH - 1, so from 4 covers 4 to 13. The first
        // position where the word is followed by a noun wins.
        for (int i = from; i < from + REACH; i++) {
            if (r.peekWordAt(i, word) && n.at(r, i + 1)) {
                return i;
            }
        }
        return -1;
    }

    /* =========================================================================================
       "set X of <npc>".
       ========================================================================================= */

    private void set(String what, Function<Reader, Node.Statement> rest) {
        set(what, own, rest);
    }

    /**
     * Files "set <what> of <noun> ..." rules. The one-argument overload uses own nouns, and rest
     * parses from the noun onward once the fixed words are consumed. Example: "set max health of"
     * puts the noun at count("max health") + 2 = 4.
     */
    private void set(String what, Nouns nouns, Function<Reader, Node.Statement> rest) {
        statement(nouns, (r, n) -> wordsAt(r, 0, "set " + what + " of") && n.at(r, count(what) + 2), r -> {
            words(r, "set " + what + " of");
            return rest.apply(r);
        });
    }

    /**
     * Shared by every "set ... of <npc> to" rule and by rename. It consumes the noun, the NPC
     * value and "to", and returns only the NPC expression so the caller parses what follows.
     */
    private static Node.Expression target(Reader r) {
        noun(r);
        Node.Expression npc = r.value();
        r.expectWord("to");
        return npc;
    }

    private void behaviour() {
        set("health", shared, r -> {
            // Health and max health use shared nouns, like the equipment slots.
            Node.Expression npc = target(r);
            Node.Expression n = r.value();
            return ctx -> act.health(ctx, npc.eval(ctx), n.eval(ctx));
        });

        set("max health", shared, r -> {
            Node.Expression npc = target(r);
            Node.Expression n = r.value();
            return ctx -> act.maxHealth(ctx, npc.eval(ctx), n.eval(ctx));
        });

        set("respawn time", r -> {
            Node.Expression npc = target(r);
            // "nothing" becomes a constant 0D, so clearing the respawn time reaches
            // act.respawnTime as zero rather than null.
            Node.Expression time = r.matchWord("nothing") ? (ctx -> 0D) : Parse.time(r);
            return ctx -> act.respawnTime(ctx, npc.eval(ctx), time.eval(ctx));
        });

        set("near distance", r -> {
            Node.Expression npc = target(r);
            Node.Expression n = r.value();
            return ctx -> act.nearDistance(ctx, npc.eval(ctx), n.eval(ctx));
        });

        for (String which : List.of("click", "view")) {
            set(which + " permission", r -> {
                Node.Expression npc = target(r);
                Node.Expression perm = Parse.orNothing(r);
                return ctx -> act.permission(ctx, npc.eval(ctx), which, perm.eval(ctx));
            });
        }

        // Handles "hide <npc> from <audience>". The hide-part rules also start with "hide" but
        // need a part word at position 1 rather than the noun, so the two never match the same
        // sentence.
        statement(own, (r, n) -> r.peekWord("hide") && n.at(r, 1), r -> {
            r.expectWord("hide");
            noun(r);
            Node.Expression npc = r.value();
            r.expectWord("from");
            Node.Expression who = r.audience();
            return ctx -> act.hide(ctx, npc.eval(ctx), who.eval(ctx));
        });

        statement(own, (r, n) -> r.peekWord("show") && n.at(r, 1), r -> {
            r.expectWord("show");
            noun(r);
            Node.Expression npc = r.value();
            // "only" must come before "to". With "only" present, the word after "to" always goes
            // to r.audience, even if it is "everyone".
            boolean only = r.matchWord("only");
            r.expectWord("to");
            if (!only && r.matchWord("everyone")) {
                return ctx -> act.showEveryone(ctx, npc.eval(ctx));
            }
            Node.Expression who = r.audience();
            return ctx -> act.show(ctx, npc.eval(ctx), who.eval(ctx), only);
        });
    }

    /* =========================================================================================
       The orders: "make <npc> ...".
       ========================================================================================= */

    /**
     * Whether the sentence is "make &lt;npc&gt; ..." with one of the phrases starting
     * within a few words after the noun.
     */
    private static boolean verb(Reader r, Nouns n, String... phrases) {
        // The noun must be at position 1. Position 2 is where the NPC value is taken to begin.
        if (!r.peekWord("make") || !n.at(r, 1)) {
            return false;
        }
        // Scans positions 3 to 12 for any of the phrases, so the NPC value may span several
        // tokens; for example, "make npc "Bob" walk to ..." has "walk" at 3. A phrase starting
        // after position 12 is not matched.
        for (int i = 3; i < 3 + REACH; i++) {
            for (String p : phrases) {
                if (wordsAt(r, i, p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Consumes "make", the noun and the NPC value, leaving the reader at the phrase that verb
     * found.
     */
    private Node.Expression subject(Reader r) {
        r.expectWord("make");
        noun(r);
        return r.value();
    }

    /**
     * Handles an optional "at speed <n>". It returns null when the next word is not "at", but once
     * "at" is taken, "speed" is required.
     */
    private static Node.Expression speed(Reader r) {
        if (r.matchWord("at")) {
            r.expectWord("speed");
            return r.value();
        }
        return null;
    }

    private void orders() {
        /* "make <npc> walk to <place> at speed <n>". */
        statement(shared, (r, n) -> verb(r, n, "walk to"), r -> {
            Node.Expression npc = subject(r);
            words(r, "walk to");
            Node.Expression where = Parse.position(r);
            Node.Expression speed = speed(r);
            return ctx -> act.walk(ctx, npc.eval(ctx), where.eval(ctx),
                    speed == null ? null : speed.eval(ctx));
        });

        /* "make <npc> patrol <p1>, <p2>, ..." then any mix, in any order, of:
           - "back and forth" : retrace instead of repeating;
           - "waiting <x>"    : pause at each point;
           - "at speed <n>"   : its travelling speed. */
        statement(own, (r, n) -> verb(r, n, "patrol"), r -> {
            Node.Expression npc = subject(r);
            r.expectWord("patrol");

            // At least one place is parsed, and each comma adds another, so "patrol a, b, c"
            // yields three.
            List<Node.Expression> places = new ArrayList<>();
            do {
                places.add(Parse.who(r));
            } while (r.matchSymbol(","));

            boolean back = false;
            Node.Expression wait = null;
            Node.Expression speed = null;

            // Each option is accepted once. A repeated or unknown word ends the loop and leaves
            // the reader at that word.
            while (!r.atEnd()) {
                if (!back && r.matchWord("back")) {
                    words(r, "and forth");
                    back = true;
                } else if (wait == null && r.matchWord("waiting")) {
                    wait = Parse.time(r);
                } else if (speed == null && r.peekWord("at")) {
                    speed = speed(r);
                } else {
                    break;
                }
            }

            // These final copies are needed because back, wait and speed are reassigned above, and
            // a lambda may capture only effectively final locals.
            boolean forth = back;
            Node.Expression pause = wait;
            Node.Expression fast = speed;
            return ctx -> {
                // Places are evaluated on every run, in the order written.
                List<Object> all = new ArrayList<>();
                for (Node.Expression p : places) {
                    all.add(p.eval(ctx));
                }
                act.patrol(ctx, npc.eval(ctx), all, forth,
                        pause == null ? null : pause.eval(ctx),
                        fast == null ? null : fast.eval(ctx));
            };
        });

        /* "make <npc> follow <who> at speed <n>". */
        statement(shared, (r, n) -> verb(r, n, "follow"), r -> {
            Node.Expression npc = subject(r);
            r.expectWord("follow");
            Node.Expression who = Parse.who(r);
            Node.Expression speed = speed(r);
            return ctx -> act.follow(ctx, npc.eval(ctx), who.eval(ctx),
                    speed == null ? null : speed.eval(ctx));
        });

        // verb looks for the exact word "follow", so "stop following" does not trigger the follow
        // rule.
        statement(shared, (r, n) -> verb(r, n, "stop following"), r -> {
            Node.Expression npc = subject(r);
            words(r, "stop following");
            return ctx -> act.stop(ctx, npc.eval(ctx), "following");
        });

        // One rule covers both phrases. The word read after "stop" decides which string act.stop
        // receives.
        statement(own, (r, n) -> verb(r, n, "stop walking", "stop patrolling"), r -> {
            Node.Expression npc = subject(r);
            r.expectWord("stop");
            boolean walking = r.matchWord("walking");
            if (!walking) {
                r.expectWord("patrolling");
            }
            return ctx -> act.stop(ctx, npc.eval(ctx), walking ? "walking" : "patrolling");
        });

        /* "make <npc> watch players within <n> blocks with the head only". */
        statement(own, (r, n) -> verb(r, n, "watch players"), r -> {
            Node.Expression npc = subject(r);
            words(r, "watch players");

            // range stays null without "within". After the value, either "blocks" or "block" is
            // required.
            Node.Expression range = null;
            if (r.matchWord("within")) {
                range = r.value();
                if (!r.matchWord("blocks")) {
                    r.expectWord("block");
                }
            }

            // Consuming "with" commits to "head only", with an optional "the" in between.
            boolean head = r.matchWord("with");
            if (head) {
                r.matchWord("the");
                words(r, "head only");
            }

            Node.Expression far = range;
            // Passing true starts watching. The stop rule below passes false, false and null.
            return ctx -> act.watch(ctx, npc.eval(ctx), true, head,
                    far == null ? null : far.eval(ctx));
        });

        statement(own, (r, n) -> verb(r, n, "stop watching"), r -> {
            Node.Expression npc = subject(r);
            words(r, "stop watching");
            return ctx -> act.watch(ctx, npc.eval(ctx), false, false, null);
        });

        /* "make <npc> look at <where>". */
        statement(shared, (r, n) -> verb(r, n, "look at"), r -> {
            Node.Expression npc = subject(r);
            words(r, "look at");
            Node.Expression where = Parse.position(r);
            return ctx -> act.lookAt(ctx, npc.eval(ctx), where.eval(ctx));
        });

        /* "in chat" or "in a bubble", "for <time>" and "letter by letter" may follow
           in any order. */
        statement(shared, (r, n) -> verb(r, n, "say"), r -> {
            Node.Expression npc = subject(r);
            r.expectWord("say");
            Node.Expression text = r.value();

            boolean chat = false;
            boolean bubble = false;
            boolean typed = false;
            Node.Expression time = null;

            while (!r.atEnd()) {
                // "in" is taken once. "in chat" sets chat; anything else needs an optional "a" and
                // then "bubble".
                if (!chat && !bubble && r.matchWord("in")) {
                    chat = r.matchWord("chat");
                    if (!chat) {
                        r.matchWord("a");
                        r.expectWord("bubble");
                        bubble = true;
                    }
                } else if (time == null && r.matchWord("for")) {
                    time = Parse.time(r);
                } else if (!typed && r.matchWord("letter")) {
                    words(r, "by letter");
                    typed = true;
                } else {
                    break;
                }
            }

            /* FALSE for chat, TRUE for a bubble, null if neither was named. */
            Boolean where = chat ? Boolean.FALSE : (bubble ? Boolean.TRUE : null);
            // Copied for lambda capture, as in patrol.
            boolean slow = typed;
            Node.Expression lasts = time;
            return ctx -> act.say(ctx, npc.eval(ctx), text.eval(ctx), where,
                    lasts == null ? null : lasts.eval(ctx), slow);
        });

        statement(shared, (r, n) -> verb(r, n, "swing arm"), r -> {
            Node.Expression npc = subject(r);
            words(r, "swing arm");
            // "swing arm" is kept apart from the table below and maps to the act name "swing".
            return ctx -> act.act(ctx, npc.eval(ctx), "swing");
        });

        /* Further acts: the phrase and the act it names. */
        for (Map.Entry<String, String> a : Map.of(
                "swing offhand", "swing off",
                "play hurt", "hurt",
                "use item", "use",
                "stop using item", "stop using").entrySet()) {
            // Each phrase maps to the act string passed to act.act. Map.of has no fixed iteration
            // order, so these rules are filed in no set order among themselves.
            statement(own, (r, n) -> verb(r, n, a.getKey()), r -> {
                Node.Expression npc = subject(r);
                words(r, a.getKey());
                return ctx -> act.act(ctx, npc.eval(ctx), a.getValue());
            });
        }

        /* "make <npc> sneak" / "sit" / "sleep" / "swim" / "glide" / "stand". */
        for (String pose : POSES) {
            // One rule per pose. The pose word must appear within verb's window and is then
            // expected right after the NPC value.
            statement(own, (r, n) -> verb(r, n, pose), r -> {
                Node.Expression npc = subject(r);
                r.expectWord(pose);
                return ctx -> act.pose(ctx, npc.eval(ctx), pose);
            });
        }

        /* "make <npc> glow" with an optional "in <colour>"; sentences with "glow for"
           are not taken here. */
        statement(own, (r, n) -> verb(r, n, "glow") && !verb(r, n, "glow for"), r -> {
            // Sentences with "glow for" inside verb's window are refused by this match. With no
            // colour, an empty string is passed, which differs from the null sent by stop glowing.
            Node.Expression npc = subject(r);
            r.expectWord("glow");
            Node.Expression colour = r.matchWord("in") ? r.value() : null;
            return ctx -> act.glow(ctx, npc.eval(ctx), colour == null ? "" : colour.eval(ctx));
        });
        // Uses the same exclusion pattern. The null colour here is what separates stopping from
        // glowing without a colour.
        statement(own, (r, n) -> verb(r, n, "stop glowing") && !verb(r, n, "stop glowing for"), r -> {
            Node.Expression npc = subject(r);
            words(r, "stop glowing");
            return ctx -> act.glow(ctx, npc.eval(ctx), null);
        });

        for (boolean hurt : new boolean[] { true, false }) {
            // true maps to "vulnerable" and false to "invulnerable". verb compares whole words, so
            // "invulnerable" does not match the "vulnerable" rule.
            String word = hurt ? "vulnerable" : "invulnerable";
            statement(shared, (r, n) -> verb(r, n, word), r -> {
                Node.Expression npc = subject(r);
                r.expectWord(word);
                return ctx -> act.vulnerable(ctx, npc.eval(ctx), hurt);
            });
        }
    }

    /* =========================================================================================
       Questions and entities.
       ========================================================================================= */

    private void asking() {
        /* "last created hypernpc". */
        expression(own, (r, n) -> r.peekWord("last") && r.peekWordAt(1, "created") && n.at(r, 2), r -> {
            // The noun sits at position 2, and act.last is called without the context.
            words(r, "last created");
            noun(r);
            return ctx -> act.last();
        });

        // Matched with manyAt, but the form actually parsed sets the flag: "hypernpcs" passes
        // false and "npcs" passes true.
        expression(shared, (r, n) -> r.peekWord("all") && n.manyAt(r, 1), r -> {
            r.expectWord("all");
            if (r.matchWord("hypernpcs")) {
                return ctx -> act.all(ctx, false);
            }
            r.expectWord("npcs");
            return ctx -> act.all(ctx, true);
        });

        // Dispatches on the word after the noun: either "named <name>", or "walking"/"spawned"
        // followed by an NPC value.
        expression(own, (r, n) -> n.at(r, 0)
                && (r.peekWordAt(1, "named") || r.peekWordAt(1, "spawned") || r.peekWordAt(1, "walking")), r -> {
            noun(r);
            if (r.matchWord("named")) {
                Node.Expression name = r.value();
                return ctx -> act.named(ctx, name.eval(ctx));
            }
            boolean walking = r.matchWord("walking");
            if (!walking) {
                r.expectWord("spawned");
            }
            Node.Expression npc = r.value();
            // walking is fixed at parse time, so the lambda only chooses which action to call.
            return ctx -> walking ? act.walking(ctx, npc.eval(ctx)) : act.spawned(ctx, npc.eval(ctx));
        });

        /* The entity behind an NPC's name. */
        expression(shared, (r, n) -> n.at(r, 0) && ParserPeek.nameAt(r, 1, r.peekWord("npc") ? "npc" : "hypernpc"), r -> {
            // The match passes the noun word found at position 0 to ParserPeek.nameAt for position
            // 1.
            noun(r);
            Node.Expression name = r.value();
            return ctx -> act.npcEntity(ctx, name.eval(ctx));
        });

        for (String what : List.of("name", "location", "skin")) {
            // "skin of" uses own nouns, while "name of" and "location of" use shared. The word
            // itself is passed to act.read.
            expression(what.equals("skin") ? own : shared, (r, n) -> r.peekWord(what)
                    && r.peekWordAt(1, "of") && n.at(r, 2), r -> {
                words(r, what + " of");
                noun(r);
                Node.Expression npc = r.value();
                return ctx -> act.read(ctx, npc.eval(ctx), what);
            });
        }

        // "to" must sit right after the noun, so this claims only "nearest <noun> to <position>".
        expression(own, (r, n) -> r.peekWord("nearest") && n.at(r, 1) && r.peekWordAt(2, "to"), r -> {
            r.expectWord("nearest");
            noun(r);
            r.expectWord("to");
            Node.Expression where = Parse.position(r);
            return ctx -> act.nearest(ctx, where.eval(ctx));
        });

        // Parses "npcs within <n> block(s) of <position>". The parse accepts either plural, but
        // "npcs" gets past the match only when the Nouns allows it.
        expression(own, (r, n) -> n.manyAt(r, 0) && r.peekWordAt(1, "within"), r -> {
            if (!r.matchWord("hypernpcs")) {
                r.expectWord("npcs");
            }
            r.expectWord("within");
            Node.Expression far = r.value();
            if (!r.matchWord("blocks")) {
                r.expectWord("block");
            }
            r.expectWord("of");
            Node.Expression where = Parse.position(r);
            return ctx -> act.within(ctx, far.eval(ctx), where.eval(ctx));
        });
    }
}
