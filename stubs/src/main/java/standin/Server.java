/* Stand-in of the Paper server: the host that loads the plugins, runs the ticks and reads the console. */
package standin;

import dev.zenlenix.api.ZenleNixAPI;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * One server at a time: {@link #start} makes it, with the flat world "world", and enables the plugins; {@link #line}
 * handles a console line and returns what it printed; {@link #stop} disables the plugins. Ticks run only on the
 * console's tick and wait lines.
 */
public final class Server {
    private static final String LINES = "/<command>, as <player> </command|run ...|tab ...>, run <script line>,"
        + " tab <command line>, join <player> [x y z], quit <player>, move <player> x y z [yaw pitch],"
        + " perm <player> <permission>, hold <player> <material>, click <player> <entity>,"
        + " attack <player> <entity> [damage], fill x1 y1 z1 x2 y2 z2 <material>, tick [n], wait <seconds>, entities,"
        + " teams, stop";
    private static volatile Server current;

    /** Everything printed, by the plugins' threads too; it also goes to the standard output the server started with. */
    public final PrintStream out;
    public final Logger log;
    public final Map<String, World> worlds = new LinkedHashMap<>();
    public final Map<UUID, Entity> entities = new LinkedHashMap<>();
    public final Map<UUID, Player> online = new LinkedHashMap<>();
    /** Everyone who ever joined, by lowercased name. */
    public final Map<String, OfflinePlayer> known = new ConcurrentHashMap<>();
    /** What perm granted, by lowercased player name. */
    public final Map<String, Set<String>> granted = new HashMap<>();
    /** plugin.yml's default of each permission: op, true, false or not op. */
    public final Map<String, String> permissionDefaults = new HashMap<>();
    public final Map<String, PluginCommand> commands = new TreeMap<>();
    public final PluginManager plugins = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ScoreboardManager scoreboards = new ScoreboardManager();
    /** The main thread: the one that handles console lines and runs the ticks. */
    public volatile Thread main = Thread.currentThread();
    private final PrintStream before = System.out;
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    /**
     * Seeded with 1, so entity ids repeat from run to run; on Paper they differ on each run.
     */
    private final Random ids = new Random(1);
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            // Section signs print as &, unlike Paper's console, which shows the colours
            // themselves.
            out.println(message.replace('§', '&'));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private record Known(UUID getUniqueId, String getName) implements OfflinePlayer {}

    private Server() {
        out = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (seen) {
                    before.write(b, off, len);
                    seen.write(b, off, len);
                }
            }

            @Override
            public void flush() {
                before.flush();
            }
        }, true, StandardCharsets.UTF_8);
        log = logger("Server");
    }

    public static Server current() {
        return current;
    }

    /**
     * Starts a server whose plugins' data folders are under {@code folder}/plugins, one plugin from each loader (its
     * plugin.yml read with getResource, its classes with loadClass). Standard output goes through {@link #out} until
     * {@link #stop}.
     */
    public static Server start(Path folder, ClassLoader... loaders) {
        if (current != null) {
            throw new IllegalStateException("A server is running; stop it first");
        }
        Server s = new Server();
        current = s;
        System.setOut(s.out);
        s.worlds.put("world", new World("world"));
        for (ClassLoader l : loaders) {
            try {
                s.plugins.loadPlugin(l, folder);
            } catch (ReflectiveOperationException | IOException | RuntimeException e) {
                s.log.log(Level.SEVERE, "Could not load a plugin", e);
            }
        }
        List<String> names = new ArrayList<>();
        for (Plugin p : s.plugins.getPlugins()) {
            s.plugins.enablePlugin(p);
            names.add(p.getName());
        }
        s.out.println("Ready, with " + (names.isEmpty() ? "no plugins" : String.join(", ", names)) + ".");
        return s;
    }

    /** Disables the plugins, last first, and ends the server, so that another may start. */
    public void stop() {
        if (current != this) {
            return;
        }
        Plugin[] all = plugins.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            plugins.disablePlugin(all[i]);
        }
        out.println("Stopped.");
        // The script engine's global variables go with the server.
        ZenleNixAPI.variables().clear();
        System.setOut(before);
        current = null;
    }

    /** Handles one console line; returns everything printed since the last line (or the start), which is also printed. */
    public String line(String line) {
        main = Thread.currentThread();
        try {
            handle(line.stripLeading());
        } catch (RuntimeException e) {
            out.println("Not understood: " + line + " (" + e + ")");
        }
        out.flush();
        synchronized (seen) {
            String all = seen.toString(StandardCharsets.UTF_8);
            seen.reset();
            return all;
        }
    }

    /** The console: each argument is a plugin jar; lines are read from standard input until stop or its end. */
    public static void main(String[] args) throws IOException {
        List<URLClassLoader> jars = new ArrayList<>();
        for (String a : args) {
            jars.add(new URLClassLoader(new URL[] {Path.of(a).toUri().toURL()}, Server.class.getClassLoader()));
        }
        Server s = start(Path.of(""), jars.toArray(new ClassLoader[0]));
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; current == s && (l = in.readLine()) != null; ) {
            if (echo) {
                s.out.println("> " + l);
            }
            s.line(l.replace("\r", ""));
        }
        s.stop();
        for (URLClassLoader j : jars) {
            j.close();
        }
    }

    /** A logger whose records print as "[name] text", "[name] WARN text" and "[name] ERROR text". */
    public Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                Level v = r.getLevel();
                out.println("[" + name + "] " + (v == Level.WARNING ? "WARN " : v == Level.SEVERE ? "ERROR " : "")
                    + new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** Ids in the same order on every run. */
    public UUID newId() {
        return new UUID(ids.nextLong(), ids.nextLong());
    }

    /** A text's plain letters, or with its colours as & codes. */
    public static String text(Component c, boolean codes) {
        String s = LegacyComponentSerializer.legacySection().serialize(c);
        return codes ? s.replace('§', '&') : s.replaceAll("§.", "");
    }

    private void handle(String line) {
        CommandSender by = console;
        if (line.startsWith("as ")) {
            String[] a = line.split(" +", 3);
            Player p = player(a[1]);
            if (p == null) {
                return;
            }
            by = p;
            line = a.length > 2 ? a[2] : "";
        }
        if (line.startsWith("/")) {
            command(by, line.substring(1));
            return;
        }
        String[] a = line.trim().split(" +");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (a[0]) {
            case "" -> {
            }
            case "run" -> ZenleNixAPI.run(rest, by instanceof Player p ? p.getUniqueId() : null);
            case "tab" -> tab(by, rest.startsWith("/") ? rest.substring(1) : rest);
            case "join" -> join(a);
            case "quit" -> quit(a[1]);
            case "move" -> {
                Player p = player(a[1]);
                if (p != null) {
                    Location l = p.getLocation();
                    p.teleport(new Location(l.getWorld(), number(a[2]), number(a[3]), number(a[4]),
                        a.length > 6 ? (float) number(a[5]) : l.getYaw(), a.length > 6 ? (float) number(a[6]) : l.getPitch()));
                }
            }
            case "perm" -> granted.computeIfAbsent(a[1].toLowerCase(Locale.ROOT), k -> new HashSet<>()).add(a[2]);
            case "hold" -> {
                Player p = player(a[1]);
                Material m = Material.matchMaterial(a[2]);
                if (m == null) {
                    out.println("There is no material '" + a[2] + "'.");
                } else if (p != null) {
                    p.getInventory().setItem(EquipmentSlot.HAND, new ItemStack(m));
                }
            }
            case "click", "attack" -> hit(a);
            case "fill" -> fill(a);
            case "tick" -> ticks(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "wait" -> {
                double seconds = number(a[1]);
                try {
                    Thread.sleep(Math.round(seconds * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ticks(Math.max(1, Math.round(seconds * 20)));
            }
            case "entities" -> {
                List<Entity> all = List.copyOf(entities.values());
                all.forEach(out::println);
                if (all.isEmpty()) {
                    out.println("No entities.");
                }
            }
            case "teams" -> {
                var teams = scoreboards.getMainScoreboard().getTeams();
                teams.forEach(out::println);
                if (teams.isEmpty()) {
                    out.println("No teams.");
                }
            }
            case "stop" -> stop();
            default -> out.println("Unknown line. Lines: " + LINES);
        }
    }

    private static double number(String text) {
        double d = Double.parseDouble(text);
        if (!Double.isFinite(d)) {
            throw new NumberFormatException("not a finite number: " + text);
        }
        return d;
    }

    private void ticks(long n) {
        for (long i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    private Player player(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) {
            out.println("No player called " + name + " is online.");
        }
        return p;
    }

    /** Bukkit splits a command on single spaces. */
    private void command(CommandSender by, String line) {
        String[] a = line.split(" ");
        PluginCommand c = commands.get(a[0].toLowerCase(Locale.ROOT));
        if (c == null) {
            by.sendMessage("Unknown command /" + a[0] + ".");
        } else {
            c.execute(by, a[0], Arrays.copyOfRange(a, 1, a.length));
        }
    }

    /** The completions for the last word; a line ending in a space completes an empty word. */
    private void tab(CommandSender by, String line) {
        String[] a = line.split(" ", -1);
        String first = a[0].toLowerCase(Locale.ROOT);
        PluginCommand c = commands.get(first);
        out.println(a.length == 1 ? commands.keySet().stream().filter(k -> k.startsWith(first)).toList()
            : c == null ? List.of() : c.tabComplete(by, a[0], Arrays.copyOfRange(a, 1, a.length)));
    }

    private void join(String[] a) {
        if (Bukkit.getPlayerExact(a[1]) != null) {
            out.println(a[1] + " is online already.");
            return;
        }
        Player p = new Player(a[1]);
        World w = worlds.get("world");
        // With no coordinates a player starts at 0.5 64 0.5, not at the world's spawn point as on
        // Paper.
        p.teleport(a.length > 4 ? new Location(w, number(a[2]), number(a[3]), number(a[4])) : new Location(w, 0.5, 64, 0.5));
        known.put(p.getName().toLowerCase(Locale.ROOT), new Known(p.getUniqueId(), p.getName()));
        entities.put(p.getUniqueId(), p);
        online.put(p.getUniqueId(), p);
        plugins.callEvent(new PlayerJoinEvent(p));
        // The line is fixed here, whereas Paper shows the join message that PlayerJoinEvent ends
        // with, which listeners may change or remove.
        out.println(p.getName() + " joined the game");
    }

    private void quit(String name) {
        Player p = player(name);
        if (p != null) {
            plugins.callEvent(new PlayerQuitEvent(p));
            online.remove(p.getUniqueId());
            p.remove();
            // The line is fixed here, whereas Paper shows the quit message that PlayerQuitEvent
            // ends with, which listeners may change or remove.
            out.println(p.getName() + " left the game");
        }
    }

    /**
     * click: PlayerInteractEntityEvent, then PlayerInteractAtEntityEvent. attack: PrePlayerAttackEntityEvent and,
     * unless it is cancelled, the damage (1 unless given).
     */
    private void hit(String[] a) {
        Player p = player(a[1]);
        boolean attack = a[0].equals("attack");
        boolean damage = attack && a.length > 3 && a[a.length - 1].matches("[0-9.]+");
        Entity e = p == null ? null : entity(String.join(" ", Arrays.asList(a).subList(2, a.length - (damage ? 1 : 0))));
        if (e == null) {
            return;
        }
        if (!p.canSee(e)) {
            out.println(p.getName() + " cannot see that.");
        } else if (!attack) {
            plugins.callEvent(new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND));
            plugins.callEvent(new PlayerInteractAtEntityEvent(p, e, EquipmentSlot.HAND));
        } else {
            PrePlayerAttackEntityEvent pre = new PrePlayerAttackEntityEvent(p, e);
            plugins.callEvent(pre);
            if (!pre.isCancelled() && e instanceof LivingEntity l) {
                // The damage is 1 or the given number, not worked out from the held item and
                // attributes as on Paper.
                l.damage(damage ? number(a[a.length - 1]) : 1, p);
            }
        }
    }

    /** By its name (a player's, or the plain custom name), else by the start of its id. */
    private Entity entity(String name) {
        for (Entity e : entities.values()) {
            Component c = e.customName();
            if (name.equalsIgnoreCase(e instanceof Player p ? p.getName() : c == null ? null : text(c, false))) {
                return e;
            }
        }
        for (Entity e : entities.values()) {
            if (!name.isEmpty() && e.getUniqueId().toString().startsWith(name.toLowerCase(Locale.ROOT))) {
                return e;
            }
        }
        out.println("There is no entity '" + name + "'.");
        return null;
    }

    private void fill(String[] a) {
        int[] v = new int[6];
        for (int i = 0; i < 6; i++) {
            v[i] = Integer.parseInt(a[i + 1]);
        }
        Material m = Material.matchMaterial(a[7]);
        long count = (long) (Math.abs(v[3] - v[0]) + 1) * (Math.abs(v[4] - v[1]) + 1) * (Math.abs(v[5] - v[2]) + 1);
        if (m == null || !m.isBlock()) {
            out.println("'" + a[7] + "' is not a block.");
        } else if (count > 100_000) {
            out.println("That is " + count + " blocks; fill at most 100000 at once.");
        } else {
            World w = worlds.get("world");
            for (int x = Math.min(v[0], v[3]); x <= Math.max(v[0], v[3]); x++) {
                for (int y = Math.min(v[1], v[4]); y <= Math.max(v[1], v[4]); y++) {
                    for (int z = Math.min(v[2], v[5]); z <= Math.max(v[2], v[5]); z++) {
                        w.getBlockAt(x, y, z).setType(m);
                    }
                }
            }
            out.println("Filled " + count + " blocks with " + m + ".");
        }
    }
}
