/*
 * Supplies NPCs with a player's textures property by name. It looks in order at an online player,
 * the in-memory map, the per-key text files in the folder, and finally a profile completion over
 * the network. get does the cheap checks where it is called and hands the slow path to one daemon
 * worker, whose answer comes back through a scheduler task. Callers asking for the same lowercased
 * key share one fetch through the waiting map. The known and failed maps are concurrent because
 * both get and the worker write them, and each file's modification time is its age.
 */
package dev.zenlenix.npc.world;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The named skins an NPC can wear. A skin is the textures property of a player's profile: taken from the player
 * when they are online, otherwise from the disk or, once that is too old, from Mojang.
 *
 * <p>Fetching runs on a worker thread, and the result is handed out on the main thread on a later tick. A fetch
 * that fails warns and leaves the NPC with the skin it already has.
 *
 * <p>Kept: one textures property per file, treated as stale after the configured number of days; a name that
 * could not be fetched is not asked about again for ten minutes.
 */
public final class Skins {
    /**
     * The value and signature exactly as the textures property carried them; the signature may be
     * null, which write stores as an empty second line and read turns back into null.
     */
    public record Skin(String value, String signature) {}

    /** What is remembered: the skin and when it was taken, which is what the refresh setting ages. */
    private record Known(Skin skin, long at) {}

    /**
     * Used by validName with matches(), so the whole string must fit: 'Steve_1' passes, while
     * 'a-b' or a 17-character name fails.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Accepts the 32 hex digits with or without dashes and captures them in 8-4-4-4-12 groups so
     * parseId can rebuild the dashed form.
     */
    private static final Pattern ID = Pattern.compile(
            "\"id\" *: *\"([0-9a-f]{8})-?([0-9a-f]{4})-?([0-9a-f]{4})-?([0-9a-f]{4})-?([0-9a-f]{12})\"");
    /** How long a name whose skin could not be had is not asked about again, in milliseconds. */
    private static final long RETRY = 600_000L;

    private final Plugin plugin;
    private final Path folder;
    /**
     * Read at every freshness check rather than once, so a changed setting applies to the next
     * lookup.
     */
    private final IntSupplier refreshDays;
    /**
     * Keyed by the lowercased name; a stale entry is still kept and handed out as a fallback after
     * a recent failure.
     */
    private final Map<String, Known> known = new ConcurrentHashMap<>();
    /**
     * The time of the last failure per key, including names that failed validName, which is what
     * limits their warning to once.
     */
    private final Map<String, Long> failed = new ConcurrentHashMap<>();
    /** The waiters grouped under one fetch, so a name asked for again before the first answer is fetched once. */
    private final Map<String, List<Consumer<Skin>>> waiting = new HashMap<>();
    /** ONE worker, so named skins cannot hit the network in parallel, wherever ten NPCs ask at once. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "HyperNPC skins");
        // A daemon thread does not keep the JVM alive if a fetch is still blocked at shutdown.
        t.setDaemon(true);
        return t;
    });

    public Skins(Plugin plugin, Path folder, IntSupplier refreshDays) {
        this.plugin = plugin;
        this.folder = folder;
        this.refreshDays = refreshDays;
    }

    /** A plain player name: 1 to 16 letters, digits or underscores. */
    public static boolean validName(String name) {
        return NAME.matcher(name).matches();
    }

    /** The skin a player is wearing, or nothing if they have none (a new account): the ONLINE material. */
    static Skin worn(Player p) {
        for (var prop : p.getPlayerProfile().getProperties()) {
            if (prop.getName().equals("textures")) return new Skin(prop.getValue(), prop.getSignature());
        }
        return null;
    }

    /**
     * The skin a name is to be worn under. The caller is not held here: a skin that is not known yet is fetched
     * on the worker and handed to {@code then} on the main thread once it has come. If it cannot be had,
     * {@code then} is not called and the NPC keeps the skin it has.
     */
    void get(String name, Consumer<Skin> then) {
        // Lowercasing with Locale.ROOT makes 'Notch' and 'notch' share one memory entry, one
        // failure mark, one waiting list and one file.
        String key = name.toLowerCase(Locale.ROOT);
        if (!validName(name)) {
            // A name that cannot be an account is not asked for, and is warned about once.
            if (failed.put(key, System.currentTimeMillis()) == null)
                plugin.getLogger().warning("A skin is the name of a player, not '" + name + "'.");
            return;
        }
        Player online = Bukkit.getPlayerExact(name);
        Skin worn = online == null ? null : worn(online);
        if (worn != null) {
            // Remembered while they are on, so it is at hand once they have left.
            Known k = known.get(key);
            // Record equality compares value and signature, so a player who stays online causes a
            // file write only when their skin actually changes, not on every call.
            if (k == null || !k.skin.equals(worn)) {
                known.put(key, new Known(worn, System.currentTimeMillis()));
                worker.execute(() -> write(key, worn));
            }
            then.accept(worn);
            return;
        }
        Known k = known.get(key);
        // Order matters: a fresh memory wins, then a recent failure suppresses any new request,
        // and only then is the worker involved.
        if (k != null && fresh(k.at)) { then.accept(k.skin); return; }
        Long f = failed.get(key);
        if (f != null && System.currentTimeMillis() - f < RETRY) {
            // During the retry window an older memory is handed out even if stale; with no memory
            // at all the callback is simply never called.
            if (k != null) then.accept(k.skin); // a name that failed lately is not asked about again
            return;
        }
        // A request is already out for it: add the waiter instead of sending a second.
        List<Consumer<Skin>> queue = waiting.get(key);
        if (queue != null) { queue.add(then); return; }
        queue = new ArrayList<>();
        queue.add(then);
        waiting.put(key, queue);
        worker.execute(() -> {
            // find blocks this single worker thread, so requests for different names queue behind
            // each other in order.
            Skin s = find(key, name);
            // The plugin may be disabled by the time the worker is done, and no task can be scheduled then.
            if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The entry is removed even when s is null, so the next get after the failure
                    // window starts a fresh request instead of joining a dead list.
                    List<Consumer<Skin>> all = waiting.remove(key);
                    if (s != null && all != null) all.forEach(c -> c.accept(s));
                });
            }
            // s == null: the fetch failed (find() logged why) and the NPC keeps the skin it has.
        });
    }

    /** Whether a memory is young enough to spare the network, by when it was made. */
    private boolean fresh(long at) {
        // With refreshDays 7 the limit is 7 × 86,400,000 = 604,800,000 ms, computed in long; a
        // setting of 0 or less makes every memory stale.
        return System.currentTimeMillis() - at < (long) refreshDays.getAsInt() * 86_400_000L;
    }

    /** The skin of a name: off the disk (ageing), else the network; {@code null} when neither knows it. */
    private Skin find(String key, String name) {
        Known disk = read(key);
        // A fresh disk copy also refills memory, so the next get is answered without the worker.
        if (disk != null && fresh(disk.at)) { known.put(key, disk); return disk.skin; }
        String why = "there is no such player, or they have no skin";
        try {
            Skin s = fetch(name);
            if (s != null) {
                known.put(key, new Known(s, System.currentTimeMillis()));
                failed.remove(key);
                write(key, s);
                return s;
            }
        } catch (IOException | RuntimeException e) {
            // A null message becomes the text "null"; catching RuntimeException here keeps the
            // failure logged and marked instead of ending the task silently.
            why = String.valueOf(e.getMessage()); // must not escape the worker: a dead task is discarded with no word
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption, as from stop's shutdownNow, returns the disk copy, if any, without
            // logging or marking a failure, and restores the interrupt flag.
            return disk == null ? null : disk.skin;
        }
        // Starts the ten-minute window that get checks before asking again.
        failed.put(key, System.currentTimeMillis());
        plugin.getLogger().warning("The skin of '" + name + "' could not be fetched (" + why + "); "
                + (disk == null ? "the NPC keeps the skin it has." : "using the one kept from before."));
        // The stale copy goes back into memory with its old time, so it stays non-fresh and is
        // replaced once the retry window has passed.
        if (disk != null) { known.put(key, disk); return disk.skin; }
        return null;
    }

    /** The textures property of a name's profile. In online mode the server completes the profile by name; in
     *  offline mode the uuid is looked up at Mojang first and the profile is completed for that uuid. */
    private static Skin fetch(String name) throws IOException, InterruptedException {
        PlayerProfile profile;
        if (Bukkit.getOnlineMode()) {
            profile = Bukkit.createProfile(name);
        } else {
            UUID id = id(name);
            if (id == null) return null;
            profile = Bukkit.createProfileExact(id, name);
        }
        // Blocks the worker until the profile is filled in; a profile without a textures property
        // falls through to null.
        profile.complete(true, true);
        for (var p : profile.getProperties()) {
            if (p.getName().equals("textures")) return new Skin(p.getValue(), p.getSignature());
        }
        return null; // no skin under that name
    }

    /** The uuid a name answers to at Mojang, or {@code null} when nobody does. Sync, because it runs on the
     *  skin worker. */
    private static UUID id(String name) throws IOException, InterruptedException {
        // Timeouts of 10 s to connect and 15 s for the request keep a silent endpoint from holding
        // the worker without end.
        HttpResponse<String> answer = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .send(HttpRequest
                        .newBuilder(URI.create("https://api.minecraftservices.com/minecraft/profile/lookup/name/" + name))
                        .timeout(Duration.ofSeconds(15))
                        .build(), HttpResponse.BodyHandlers.ofString());
        // 404 and 204 mean no such account; the null travels up through fetch so find reports its
        // default reason.
        if (answer.statusCode() == 404 || answer.statusCode() == 204) return null; // no such account
        // Any other status becomes an IOException whose message, with the code, is what find logs
        // as the reason.
        if (answer.statusCode() != 200) throw new IOException("Mojang answered " + answer.statusCode());
        return parseId(answer.body());
    }

    static UUID parseId(String json) throws IOException {
        var m = ID.matcher(json);
        if (!m.find()) throw new IOException("Mojang's answer has no id");
        // For example, the undashed id 0123456789abcdef0123456789abcdef becomes
        // 01234567-89ab-cdef-0123-456789abcdef.
        return UUID.fromString(m.group(1) + "-" + m.group(2) + "-" + m.group(3) + "-" + m.group(4) + "-" + m.group(5));
    }

    /** What was kept for a name, or nothing if it never was. The file's age is the refresh clock. */
    private Known read(String key) {
        Path file = folder.resolve(key + ".txt");
        try {
            if (!Files.exists(file)) return null;
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // An empty file or blank first line counts as nothing kept, so the name is fetched
            // again.
            if (lines.isEmpty() || lines.get(0).isBlank()) return null; // a torn write
            String signature = lines.size() > 1 && !lines.get(1).isBlank() ? lines.get(1) : null;
            // The modification time set by write is what fresh() measures.
            return new Known(new Skin(lines.get(0), signature), Files.getLastModifiedTime(file).toMillis());
        } catch (IOException e) {
            return null; // unkept is asked for again
        }
    }

    private void write(String key, Skin s) {
        try {
            Files.createDirectories(folder);
            Path tmp = folder.resolve(key + ".tmp");
            // Writes the value line, then the signature line (empty when null), matching what read
            // expects.
            Files.writeString(tmp, s.value + "\n" + (s.signature == null ? "" : s.signature) + "\n", StandardCharsets.UTF_8);
            // The .txt is only replaced by a file already written in full, so read never sees a
            // half-written skin under that name.
            Files.move(tmp, folder.resolve(key + ".txt"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("The skin of '" + key + "' could not be kept (" + e.getMessage() + ").");
        }
    }

    /** For shutdown: a request out then is not waited for. */
    public void stop() { worker.shutdownNow(); }
}
