/*
 * Handles /hypernpc for senders with hypernpc.admin. The raw arguments are regrouped by words so a
 * quoted name with spaces is one word, and the first word picks the subcommand. Subcommands that
 * act on one NPC look it up by name in the NpcManager before one dispatches them. Most changes go
 * through the manager or the Npc, but look edits NpcData fields directly and then calls
 * manager.touch. Reload delegates to the supplier given at construction. Tab completion reuses
 * words and matching, so completing and running split a line the same way.
 */
package dev.zenlenix.npc;

import dev.zenlenix.lang.Colors;
import dev.zenlenix.npc.data.NpcData;
import dev.zenlenix.npc.world.Npc;
import dev.zenlenix.npc.world.NpcManager;
import dev.zenlenix.npc.world.Skins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The /hypernpc command, for making, moving and setting up NPCs by hand. Creating a name that exists moves
 * that NPC.
 */
final class NpcCommand implements TabExecutor {
    /**
     * Offered for the first word while tab completing, in this order.
     */
    private static final List<String> SUBS = List.of("create", "remove", "list", "tp",
        "movehere", "skin", "equip", "look", "reload");

    private final NpcManager manager;
    /**
     * Returns null when the reload worked, or otherwise a reason that is shown to the sender.
     */
    private final Supplier<String> reload;

    NpcCommand(NpcManager manager, Supplier<String> reload) {
        this.manager = manager;
        this.reload = reload;
    }

    /**
     * The typed line read back into its words: words between quotes are one word with spaces in it, and
     * everything else is one word each.
     */
    static List<String> words(String[] args) {
        List<String> out = new ArrayList<>();
        StringBuilder quoted = null;
        for (String a : args) {
            if (quoted == null) {
                // An opening quote on a word that does not also end with one starts a group, and a
                // lone quote starts an empty group. For example, ["\"Old", "Guide\"", "x"] gives
                // ["Old Guide", "x"].
                if (a.startsWith("\"") && (a.length() <= 1 || !a.endsWith("\""))) {
                    quoted = new StringBuilder(a.substring(1));
                } else if (a.startsWith("\"")) {
                    // A word quoted at both ends is at least two characters here, so "\"Bob\""
                    // becomes Bob and "\"\"" becomes an empty word.
                    out.add(a.substring(1, a.length() - 1));
                } else {
                    out.add(a);
                }
            } else if (a.endsWith("\"")) {
                // Only the closing quote is dropped; the group's words are joined with single
                // spaces.
                out.add(quoted.append(' ').append(a, 0, a.length() - 1).toString());
                quoted = null;
            } else {
                quoted.append(' ').append(a);
            }
        }
        // An unclosed quote still yields its words as one, so a half-typed name survives.
        if (quoted != null) {
            out.add(quoted.toString());
        }
        return out;
    }

    /**
     * The options starting with what was typed, ignoring case, in the order given; options with spaces are
     * shown in quotes.
     */
    static List<String> matching(Collection<String> options, String typed) {
        String t = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            String shown = o.indexOf(' ') >= 0 ? "\"" + o + "\"" : o;
            // Either form may match, so typing "Old (with the quote) or Old without it both
            // suggest "Old Guide" in quotes.
            if (shown.toLowerCase(Locale.ROOT).startsWith(t) || o.toLowerCase(Locale.ROOT).startsWith(t)) {
                out.add(shown);
            }
        }
        return out;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] raw) {
        // Checked before anything else, so a sender without the permission learns nothing about
        // the NPCs.
        if (!sender.hasPermission("hypernpc.admin")) {
            say(sender, "&cYou may not do that.");
            return true;
        }
        List<String> a = words(raw);
        // With no words at all, the default branch prints the full usage.
        String sub = a.isEmpty() ? "" : a.get(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> create(sender, a);
            case "list" -> list(sender);
            case "reload" -> {
                String wrong = reload.get();
                if (wrong == null) {
                    // The count is taken after the reload, so it reports the NPCs now loaded.
                    say(sender, "&aRead config.yml and npcs.yml again: " + count() + ".");
                } else {
                    say(sender, "&cnpcs.yml could not be read (" + wrong
                        + "), so the NPCs stay as they were. Put it right and reload again.");
                }
            }
            case "remove", "tp", "movehere", "skin", "equip", "look" -> {
                if (a.size() < 2) {
                    usage(sender, sub);
                    return true;
                }
                // Only the second word is the name; a name with spaces must be quoted so words
                // keeps it whole.
                Npc n = manager.byName(a.get(1));
                if (n == null) {
                    say(sender, "&cThere is no NPC called '" + a.get(1) + "'.");
                    return true;
                }
                one(sender, sub, n, a);
            }
            default -> usage(sender, null);
        }
        return true;
    }

    private String count() {
        int n = manager.all().size();
        // 1 gives "1 NPC", while 0 and 2 give "0 NPCs" and "2 NPCs".
        return n + (n == 1 ? " NPC" : " NPCs");
    }

    private static void usage(CommandSender to, String sub) {
        // A null sub lists every subcommand, and remove, tp and movehere fall to the plain "<npc>"
        // pattern.
        String what = sub == null ? "<create|remove|list|tp|movehere|skin|equip|look|reload>" : switch (sub) {
            case "create" -> "create <name> [world x y z]";
            case "skin" -> "skin <npc> <player name|none>";
            case "equip" -> "equip <npc> <tool|offhand|helmet|chestplate|leggings|boots>"
                + " (what you hold; an empty hand empties it)";
            case "look" -> "look <npc> <body|head|off> [blocks], or look <npc> me";
            default -> sub + " <npc>";
        };
        say(to, "&7/hypernpc " + what);
    }

    private static void say(CommandSender to, String text) {
        to.sendMessage(Colors.apply(text));
    }

    /**
     * The two ways to create: where the player stands, or at a typed place (which lets the console make one
     * too).
     */
    private void create(CommandSender sender, List<String> a) {
        // Exactly six words means a name, a world and three coordinates. With any other count, or
        // when place returns null, every word after create becomes the name. For example, "create
        // Old Guide" names the NPC "Old Guide" where the player stands, and a six-word line with
        // an unknown world uses all five words as the name.
        Location at = a.size() == 6 ? place(a.subList(2, 6)) : null;
        // Math.min keeps subList valid even if the list held nothing, in which case the name is
        // empty.
        String name = at != null ? a.get(1) : String.join(" ",
            a.subList(Math.min(1, a.size()), a.size()));
        if (at == null) {
            // A bare "create" has no name, and a console sender has no place of its own, so both
            // get only the usage.
            if (a.size() >= 2 && sender instanceof Player p) {
                at = p.getLocation();
            } else {
                usage(sender, "create");
                return;
            }
        }
        // A creature that is not one of these NPCs may already have this name.
        if (manager.byName(name) == null && manager.creatureId(NpcManager.key(name)) != null) {
            say(sender, "&cThere is a creature of that name already; remove it"
                + " with 'delete npc' in a script first.");
            return;
        }
        // Read before create, since afterwards the NPC exists either way and made could not be
        // told from moved.
        boolean there = manager.byName(name) != null;
        try {
            Npc n = manager.create(name, at);
            say(sender, "&a" + (there ? "Moved" : "Made") + " the NPC '" + n.key() + "'.");
        } catch (IllegalArgumentException e) {
            say(sender, "&cThat does not work: " + e.getMessage() + ".");
        }
    }

    /**
     * Where a typed place is: a world, then the three numbers. Null when the world is unknown or a number is
     * wrong.
     */
    static Location place(List<String> a) {
        // Expects exactly four words, and the world is looked up by its name as typed.
        World w = Bukkit.getWorld(a.get(0));
        double[] v = numbers(a.subList(1, 4));
        return w == null || v == null ? null : new Location(w, v[0], v[1], v[2]);
    }

    /**
     * Three numbers or none: either all of them parse and lie within the world's bounds, or the result is
     * null.
     */
    static double[] numbers(List<String> a) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                out[i] = Double.parseDouble(a.get(i));
            } catch (NumberFormatException e) {
                return null;
            }
            // The negated comparison also rejects NaN and infinity, which fail it. y is limited to
            // 4096 and x and z to 30,000,000, so a y of 5000 returns null.
            if (!(Math.abs(out[i]) <= (i == 1 ? 4096 : 30_000_000))) {
                return null;
            }
        }
        return out;
    }

    private void list(CommandSender sender) {
        say(sender, "&7HyperNPC has " + count() + (manager.all().isEmpty() ? "." : ":"));
        for (Npc n : manager.all()) {
            NpcData d = n.data();
            // Order decides the label: a live entity wins, then a despawn, then a positive
            // respawnAt shown as dead, and anything else is reported as not loaded.
            String state = n.entity() != null ? "&athere"
                : !d.spawned ? "&7despawned"
                : d.respawnAt > 0 ? "&7dead"
                : "&7not loaded";
            // Coordinates are rounded to whole numbers for display only.
            say(sender, "&f" + n.key() + "&7: " + d.place.world() + " " + Math.round(d.place.x())
                + ", " + Math.round(d.place.y()) + ", " + Math.round(d.place.z())
                + " (" + state + "&7)");
        }
    }

    private void one(CommandSender sender, String sub, Npc n, List<String> a) {
        NpcData d = n.data();
        switch (sub) {
            case "remove" -> {
                manager.delete(n);
                // The key is still read from n after delete, for the message.
                say(sender, "&aRemoved the NPC '" + n.key() + "'.");
            }
            case "tp" -> {
                Player p = player(sender);
                Location l = n.location();
                // The sender is checked first, so the console gets the only-a-player answer rather
                // than a world message.
                if (p == null) {
                    return;
                }
                if (l == null) {
                    say(sender, "&cIts world is not loaded.");
                } else {
                    p.teleport(l);
                }
            }
            case "movehere" -> {
                Player p = player(sender);
                if (p != null) {
                    n.teleport(p.getLocation());
                    say(sender, "&aMoved '" + n.key() + "' here.");
                }
            }
            case "skin" -> {
                if (a.size() < 3) {
                    usage(sender, sub);
                    return;
                }
                if (a.get(2).equalsIgnoreCase("none")) {
                    // Passing null for both clears the texture back to the usual skin.
                    n.skinTexture(null, null);
                    say(sender, "&a'" + n.key() + "' has the usual skin again.");
                } else if (!Skins.validName(a.get(2))) {
                    say(sender, "&c'" + a.get(2) + "' is not a player's name.");
                } else {
                    n.skinOf(a.get(2));
                    say(sender, "&a'" + n.key() + "' gets the skin of " + a.get(2)
                        + ", in a moment if it has to be fetched.");
                }
            }
            case "equip" -> {
                Player p = player(sender);
                if (p == null) {
                    return;
                }
                // Slot names are lower-cased before the lookup, so HELMET works like helmet.
                if (a.size() < 3 || !NpcData.SLOTS.contains(a.get(2).toLowerCase(Locale.ROOT))) {
                    usage(sender, sub);
                    return;
                }
                ItemStack held = p.getInventory().getItemInMainHand();
                n.equip(a.get(2).toLowerCase(Locale.ROOT),
                    held.getType().isAir() ? null : held.clone());
                say(sender, held.getType().isAir() ? "&aEmptied that slot." : "&aGave it what you hold.");
            }
            case "look" -> look(sender, n, d, a);
            default -> usage(sender, sub);
        }
    }

    private void look(CommandSender sender, Npc n, NpcData d, List<String> a) {
        String how = a.size() < 3 ? "" : a.get(2).toLowerCase(Locale.ROOT);
        switch (how) {
            case "me" -> {
                Player p = player(sender);
                if (p == null) {
                    return;
                }
                // Turns the NPC toward the player's eyes without changing d.look.
                n.lookAt(p.getEyeLocation());
            }
            case "body", "head" -> {
                double range = 0;
                try {
                    // The range is optional and defaults to 0. A bad number becomes -1 so the one
                    // range check below rejects it, as it does NaN and anything over 64.
                    range = a.size() > 3 ? Double.parseDouble(a.get(3)) : 0;
                } catch (NumberFormatException nope) {
                    range = -1;
                }
                if (!(range >= 0 && range <= 64)) {
                    usage(sender, "look");
                    return;
                }
                d.look = how.equals("head") ? NpcData.Look.HEAD : NpcData.Look.BODY;
                d.lookRange = range;
                // Only this branch and off change NpcData directly here, and both call
                // manager.touch after the edit.
                manager.touch();
            }
            case "off" -> {
                d.look = NpcData.Look.NONE;
                manager.touch();
            }
            default -> {
                usage(sender, "look");
                // Returns so bad input does not also get the Done message.
                return;
            }
        }
        say(sender, "&aDone.");
    }

    private static Player player(CommandSender sender) {
        if (sender instanceof Player p) {
            return p;
        }
        say(sender, "&cOnly a player can do that.");
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] raw) {
        if (!sender.hasPermission("hypernpc.admin") || raw.length == 0) {
            return List.of();
        }
        if (raw.length == 1) {
            return matching(SUBS, raw[0]);
        }
        // Complete from the words typed so far, so a quoted name with spaces counts as one word.
        List<String> before = words(Arrays.copyOf(raw, raw.length - 1));
        String typed = raw[raw.length - 1];
        String sub = before.get(0).toLowerCase(Locale.ROOT);
        // create, list and reload get nothing after their first word.
        if (!SUBS.contains(sub) || sub.equals("create") || sub.equals("list") || sub.equals("reload")) {
            return List.of();
        }
        if (before.size() == 1) {
            List<String> names = new ArrayList<>();
            // The second word completes against the keys of all NPCs.
            manager.all().forEach(n -> names.add(n.key()));
            return matching(names, typed);
        }
        if (before.size() == 2) {
            return switch (sub) {
                case "equip" -> matching(NpcData.SLOTS, typed);
                case "look" -> matching(List.of("body", "head", "off", "me"), typed);
                case "skin" -> {
                    List<String> names = new ArrayList<>();
                    Bukkit.getOnlinePlayers().forEach(p -> names.add(p.getName()));
                    // Suggestions are online players plus none, though other names can still be
                    // typed.
                    names.add("none");
                    yield matching(names, typed);
                }
                default -> List.of();
            };
        }
        return List.of();
    }
}
