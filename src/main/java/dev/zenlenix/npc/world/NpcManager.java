/*
 * Keeps the NPCs keyed by their normalised name, an index from entity UUID to NPC, and the
 * per-tick driving of both. Callers mark changes with a flag. Every 100 ticks saveSoon builds the
 * file text on the main thread and hands it to a single writer thread, which raises the flag again
 * if the write fails. Entities the manager creates go through put, so the listener can reopen
 * their spawns. sweep removes persistent tagged leftovers and stale marked creatures. Path
 * searches share a node budget and a wall-clock deadline through spend. load must run before
 * ticking. stop rests the walkers, snapshots, drains the writer and writes one last time.
 */
package dev.zenlenix.npc.world;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Colors;
import dev.zenlenix.npc.data.NpcData;
import dev.zenlenix.npc.data.NpcFile;
import dev.zenlenix.npc.data.NpcStore;
import dev.zenlenix.npc.data.Place;
import dev.zenlenix.npc.path.PathFinder;
import dev.zenlenix.npc.script.NpcEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Everything about NPCs in one place: the set, which entity is which, and the tick-to-tick
 * business of keeping that true as the world turns under them.
 *
 * <p>Searches run a slice a tick from {@link #tick}, and saves go to a single writer thread that
 * keeps them in order.
 */
public final class NpcManager {

  /**
   * 2,000,000 ns is 2 ms of wall time for all searches in one tick, measured from the first spend
   * call.
   */
  private static final long SEARCH_NANOS = 2_000_000;
  /**
   * Nodes asked of one PathFinder.run call; the budget and deadline are checked between slices.
   */
  private static final int SLICE = 20;
  /** The marker naming the NPC a creature stands for. */
  private static final NamespacedKey CORE_MARK =
      NamespacedKey.fromString("zenlenix:npc");

  private final Plugin plugin;
  /**
   * Marks entities this manager spawns; a persistent entity still carrying it is treated as a
   * leftover by sweep.
   */
  private final NamespacedKey tag;
  private final NpcEvents events;
  private final NpcStore store;
  private final Skins skins;
  private final Glow glow = new Glow();

  /**
   * Insertion order fixes the order of ticking, saving and all(). A rename removes and re-puts, so
   * it moves the NPC to the end.
   */
  private final Map<String, Npc> npcs = new LinkedHashMap<>();
  /**
   * Filled by entityMade, emptied by entityGone, and cleared wholesale by use and stop.
   */
  private final Map<UUID, Npc> byEntity = new HashMap<>();
  /**
   * What has already been warned about, by key, so a broken NPC says it once rather than once
   * every tick it stays broken. Cleared on {@link #reload}.
   */
  private final Set<String> warned = new HashSet<>();

  /** What npcs.yml kept besides the NPCs; written back as it was read. */
  private Map<String, Object> kept = new LinkedHashMap<>();

  private Settings settings;
  /**
   * Counts tick calls. Tick 1 sweeps every world, and sweep leaves creatures alone while this is
   * still 0.
   */
  private long ticks;

  /**
   * Nodes left for searching this tick, reset from nodesPerTick each tick and drawn down by spend.
   */
  private int budget;

  /** Set by anything off the main thread; checked and cleared there. */
  private volatile boolean changed;

  /** Set when an NPC has walked off somewhere; only a slow tick looks at it. */
  private boolean walked;

  /** Where the current tick's searching stops, so no tick spends more than the budget. */
  private long deadline;

  /** More than zero while the manager is spawning an entity of its own. */
  private int spawning;

  /** Who is in each world, gathered once per tick. */
  private final Map<World, Nearby<Player>> players = new HashMap<>();

  /** Ids of old creatures to remove when they load, as kept in npcs.yml. */
  private final Set<String> oldCreatures = new HashSet<>();

  /** The NPC made most recently. */
  private Npc last;

  /** One thread, so writes reach the disk in the order they were made. */
  private final ExecutorService writer =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "HyperNPC writer");
            // A daemon thread does not keep the JVM alive; stop still waits up to 10 s for queued
            // writes.
            t.setDaemon(true);
            return t;
          });

  public NpcManager(Plugin plugin, NpcEvents events, Settings settings) {
    this.plugin = plugin;
    this.events = events;
    this.settings = settings;
    this.tag = new NamespacedKey(plugin, "npc");
    this.store =
        new NpcStore(plugin.getDataFolder().toPath().resolve("npcs.yml"), plugin.getLogger()::warning);
    // Read through the field, so the settings a reload puts in place are the ones used.
    this.skins =
        new Skins(
            plugin, plugin.getDataFolder().toPath().resolve("skins"), () -> this.settings.refreshDays());
  }

  Plugin plugin() {
    return plugin;
  }

  NamespacedKey tag() {
    return tag;
  }

  public NpcEvents events() {
    return events;
  }

  Skins skins() {
    return skins;
  }

  Glow glow() {
    return glow;
  }

  public Settings settings() {
    return settings;
  }

  long ticks() {
    return ticks;
  }

  // ---- async-safe change stamps ----

  /** Something about an NPC changed; save on the next save. */
  void changed() {
    changed = true;
  }

  /** Someone walked somewhere; save, but not yet. */
  void walked() {
    walked = true;
  }

  /** While this answers true, entity spawns are not ours to refuse. */
  boolean spawning() {
    // A counter rather than a flag, so a put inside another put's callback keeps it raised until
    // the outermost one returns.
    return spawning > 0;
  }

  /** The one way this program puts an entity in the world; its spawn is let through. */
  <T extends Entity> T put(
      Location at, Class<T> type, Consumer<T> with) {
    spawning++;
    try {
      // The spawn event fires inside this call, while the count is raised, so the listener's
      // onSpawn sees spawning() as true; finally lowers it even when spawn throws.
      return at.getWorld().spawn(at, type, with::accept);
    } finally {
      spawning--;
    }
  }

  /** A field of an NPC was changed; the disk will be told on the next save. */
  public void touch() {
    changed = true;
  }

  /** Say a thing once, then be quiet about it. */
  void warnOnce(String what, String line) {
    // add returns false for a key already present, so each distinct key logs once until reload
    // clears the set.
    if (warned.add(what)) plugin.getLogger().warning(line);
  }

  // ---- lookups ----

  /** The comparable form of a name: colours gone, line breaks made spaces, trimmed, lowercased. */
  public static String key(String name) {
    // The literal two characters backslash-n go first, then real newlines. For example "  Old\nTom
    // " becomes "old tom".
    return Colors.strip(Colors.apply(name))
        .replace("\\n", " ")
        .replace('\n', ' ')
        .trim()
        .toLowerCase(Locale.ROOT);
  }

  public Npc byName(String name) {
    // The argument is normalised too, so "BOB" finds the NPC stored under "bob".
    return npcs.get(key(name));
  }

  public Npc byEntity(UUID entity) {
    return byEntity.get(entity);
  }

  /** Whether this one is still in the set. */
  boolean has(Npc npc) {
    // Compares identity: a deleted NPC, or a stale object whose key now belongs to a different
    // Npc, counts as gone.
    return npcs.get(npc.key()) == npc;
  }

  public Collection<Npc> all() {
    return npcs.values();
  }

  /** The one most recently made, while it still exists. */
  public Npc last() {
    return last != null && has(last) ? last : null;
  }

  /** Everyone within the range, nearest first. */
  public List<Npc> near(Location at, double range) {
    List<Npc> out = new ArrayList<>();
    // Distances are kept per NPC so the sort does not recompute them. The range is inclusive, and
    // NPCs with no entity or in another world are skipped.
    Map<Npc, Double> far = new HashMap<>();
    for (Npc n : npcs.values()) {
      Location l = n.entity() == null ? null : n.location();
      if (l == null || !l.getWorld().equals(at.getWorld())) continue;
      double d = l.distance(at);
      if (d <= range) {
        out.add(n);
        far.put(n, d);
      }
    }
    out.sort((a, b) -> Double.compare(far.get(a), far.get(b)));
    return out;
  }

  Nearby<Player> players(World w) {
    // Built on the first request for a world in each tick and dropped at the next tick. Spectators
    // are left out, and positions are as of that first request.
    Nearby<Player> here = players.get(w);
    if (here == null) {
      here = new Nearby<>();
      for (Player p : w.getPlayers()) {
        if (p.getGameMode() == GameMode.SPECTATOR) continue;
        Location l = p.getLocation();
        here.add(p, l.getX(), l.getY(), l.getZ());
      }
      players.put(w, here);
    }
    return here;
  }

  /** The person there who can see it and is nearest, or none. */
  Player nearest(Npc n, double range) {
    // Distance is measured from the stored place, not the live entity. n.entity() must not be null
    // here.
    Place at = n.data().place;
    // One-element arrays let the lambda update them. The strict < keeps the first player found
    // when two are equally near.
    Player[] best = {null};
    double[] least = {Double.MAX_VALUE};
    players(n.entity().getWorld())
        .within(
            at.x(),
            at.y(),
            at.z(),
            range,
            (p, d) -> {
              if (d < least[0] && n.seenBy(p)) {
                least[0] = d;
                best[0] = p;
              }
            });
    return best[0];
  }

  // ---- making and learning ----

  /** Make an NPC there, spawned, or move, respawn and rename the one that has the name. */
  public Npc create(String name, Location at) {
    String key = key(name);
    // For a non-empty key whose chunk entities are not loaded yet, getEntities is called and its
    // result dropped, before anything else happens. An empty key throws next without touching the
    // chunk.
    if (!key.isEmpty() && !at.getChunk().isEntitiesLoaded()) at.getChunk().getEntities();
    if (key.isEmpty()) throw new IllegalArgumentException("an NPC needs a name with letters in it");
    Npc npc = npcs.get(key);
    if (npc != null) {
      // An existing NPC keeps its key but takes the new spelling, is marked spawned, loses any
      // pending respawn, and is moved, healed and renamed in place.
      npc.data().name = name;
      npc.data().spawned = true;
      npc.data().respawnAt = 0;
      npc.teleport(at);
      npc.heal();
      npc.applyName();
    } else {
      // The new NPC's place keeps the yaw wrapped by LookMath.wrap.
      npc =
          new Npc(
              this,
              new NpcData(
                  key,
                  name,
                  new Place(
                      at.getWorld().getName(),
                      at.getX(),
                      at.getY(),
                      at.getZ(),
                      LookMath.wrap(at.getYaw()),
                      at.getPitch())));
      npcs.put(key, npc);
      npc.heal();
    }
    last = npc;
    changed = true;
    return npc;
  }

  // ---- changing them ----

  public void delete(Npc npc) {
    // The walker is told first, then the entities go. After remove, has() answers false for this
    // object.
    npc.walker.moved();
    npc.removeEntities();
    npcs.remove(npc.key());
    changed = true;
  }

  /**
   * Give an NPC a new name. Refused (false) when the new name is already another NPC's.
   */
  public boolean rename(Npc npc, String name) {
    String to = key(name);
    if (to.isEmpty()) throw new IllegalArgumentException("an NPC needs a name with letters in it");
    // Same key means only the display spelling changes, for example "bob" to "Bob".
    if (to.equals(npc.key())) {
      npc.data().name = name;
    } else {
      // A key held by another NPC refuses the rename and leaves everything as it was. Otherwise
      // the data is replaced by a renamed copy under the new key.
      if (npcs.containsKey(to)) return false;
      npcs.remove(npc.key());
      npc.setData(npc.data().renamed(to, name));
      npcs.put(to, npc);
    }
    npc.applyName();
    changed = true;
    return true;
  }

  public void spawn(Npc npc, Location at) {
    npc.data().spawned = true;
    // Clearing respawnAt cancels any pending respawn. A null location keeps the stored place.
    npc.data().respawnAt = 0;
    if (at != null) npc.teleport(at);
    npc.heal();
    changed = true;
  }

  public void despawn(Npc npc) {
    npc.data().spawned = false;
    npc.data().respawnAt = 0;
    npc.walker.moved();
    npc.removeEntities();
    changed = true;
  }

  public void walk(Npc npc, Location to, double speed) {
    // The target keeps only the position; yaw and pitch are 0.
    npc.walker.walk(
        new Place(
            to.getWorld().getName(), to.getX(), to.getY(), to.getZ(), 0f, 0f),
        speed);
  }

  public void patrol(
      Npc npc,
      List<Location> places,
      boolean back,
      double wait,
      double speed) {
    List<Place> out = new ArrayList<>();
    for (Location l : places)
      out.add(
          new Place(
              l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), 0f, 0f));
    npc.walker.patrol(out, back, wait, speed);
  }

  /** The id of the creature held for this NPC's key, if there is a valid one. */
  public UUID creatureId(String key) {
    // Read from the global variable "hs.npc." plus the key. A value that is not a string or is a
    // malformed UUID gives null instead of throwing.
    Object id = ZenleNixAPI.getVariable(null, "hs.npc." + key);
    try {
      return id instanceof String s ? UUID.fromString(s) : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * A creature was taken over. When its entity is not loaded now, remember it, so it is removed
   * when it loads.
   */
  public void tookOver(String key) {
    UUID id = creatureId(key);
    // Only remembered when the id is valid and no entity with it is loaded now. changed is set so
    // the list reaches npcs.yml.
    if (id != null && Bukkit.getEntity(id) == null) {
      oldCreatures.add(id.toString());
      changed = true;
    }
  }

  public void follow(Npc npc, Entity who, double speed) {
    npc.walker.follow(who, speed);
  }

  /** @param what "following", "patrolling", or anything else for whatever it is doing. */
  public void stop(Npc npc, String what) {
    // A null what throws NullPointerException, because a switch on a String does.
    switch (what) {
      case "following" -> npc.walker.stop(Walker.Goal.FOLLOW);
      case "patrolling" -> npc.walker.stop(Walker.Goal.PATROL);
      default -> npc.walker.stop();
    }
  }

  public boolean walking(Npc npc) {
    // False when there is no entity, even if the walker is busy.
    return npc.entity() != null && npc.walker.busy();
  }

  public List<Player> hearers(Npc npc) {
    List<Player> out = new ArrayList<>();
    Location at = npc.location();
    if (at == null || npc.entity() == null) return out;
    for (Player p : at.getWorld().getPlayers()) {
      // Compares squared distances, so sayRange 16 tests against 256. The player must also be able
      // to see the NPC.
      if (p.getLocation().distanceSquared(at) <= settings.sayRange() * settings.sayRange()
          && npc.seenBy(p)) out.add(p);
    }
    return out;
  }

  public static boolean isGlowColour(String name) {
    return Glow.knows(name);
  }

  // ---- the turn ----

  public void tick() {
    // Counting first makes the first call tick 1, and tick 1 sweeps every world with creature
    // checks, which sweep allows once ticks is above 0.
    ticks++;
    players.clear();
    if (ticks == 1) for (World w : Bukkit.getWorlds()) sweep(w.getEntities(), true);
    // deadline 0 lets the first spend of this tick start the 2 ms clock.
    budget = settings.nodesPerTick();
    deadline = 0;
    // A copy, so an NPC tick that creates, deletes or renames NPCs does not break the loop; has
    // skips ones removed earlier in the same tick.
    for (Npc n : new ArrayList<>(npcs.values())) {
      try {
        if (has(n)) n.tick();
      } catch (RuntimeException e) {
        // The exception class is part of the warning key, so each kind of failure per NPC logs
        // once.
        warnOnce("tick " + n.key() + e.getClass(), "NPC '" + n.key() + "' had a problem: " + e);
      }
    }
    // 5*60*20 = 6000 ticks, five minutes at 20 ticks a second. It is a multiple of 100, so the
    // walk turns into a save on this same tick.
    if (ticks % (5 * 60 * 20L) == 0 && walked) changed = true;
    if (ticks % 100 == 0) {
      saveSoon();
      glow.refresh();
    }
  }

  /** Run a search a slice at a time until it is done, full, or the budget is gone. */
  void spend(PathFinder f) {
    long now = System.nanoTime();
    if (deadline == 0) deadline = now + SEARCH_NANOS;
    // A search gets a share of the whole rather than all of what is left, or the first one
    // would eat them all.
    for (int share = Math.max(50, settings.nodesPerTick() / 4);
        share > 0 && budget > 0 && f.state() == PathFinder.State.SEARCHING && System.nanoTime() < deadline;
        share -= SLICE) {
      // Each run asks at most what is left, and costs at least 1, so a run reporting 0 still wears
      // the budget down.
      budget -= Math.max(1, f.run(Math.min(budget, SLICE)));
    }
  }

  /** Connect a new entity and the NPC it became. */
  void entityMade(Npc npc, Entity e) {
    byEntity.put(e.getUniqueId(), npc);
  }

  void entityGone(Entity e) {
    byEntity.remove(e.getUniqueId());
    // Both the index and the glow drop the entity.
    glow.forget(e);
  }

  void joined(Player p) {
    // A joining player gets every NPC's visibility applied, then the glow is refreshed.
    for (Npc n : npcs.values()) n.applyVisibility(p);
    glow.refresh();
  }

  void left(Player p) {
    for (Npc n : npcs.values()) n.left(p);
  }

  /**
   * Remove leftover NPC entities and, with {@code creatures} set, stale creatures marked for an
   * NPC. Called on the entities that load and when it loads.
   */
  void sweep(Iterable<Entity> entities, boolean creatures) {
    for (Entity e : entities) {
      // A persistent entity carrying our tag is a leftover.
      if (e.getPersistentDataContainer().has(tag, PersistentDataType.STRING) && e.isPersistent()) {
        e.remove();
        continue;
      }
      if (!creatures || ticks <= 0) continue;
      // A marked creature goes when it is remembered as old, or when it is not the one held for
      // that NPC now.
      String mark = e.getPersistentDataContainer().get(CORE_MARK, PersistentDataType.STRING);
      if (mark == null) continue;
      // A creature is removed when it is listed as old, or when its mark names a current NPC whose
      // held creature id differs. A mark naming no NPC is left alone.
      if (oldCreatures.contains(e.getUniqueId().toString())
          || (npcs.containsKey(mark) && !e.getUniqueId().equals(creatureId(mark)))) {
        e.remove();
        // Shrinking the old-creature list sets changed, so the shorter list is saved.
        if (oldCreatures.remove(e.getUniqueId().toString())) changed = true;
      }
    }
  }

  // ---- the file ----

  /** Read the file and live by it. */
  public void load() {
    // Glow left behind by an earlier run goes first.
    glow.clear();
    use(store.start());
  }

  /** Replace every NPC with those in {@code read}. */
  private void use(NpcFile.Read read) {
    // Old entities are removed before the maps are cleared, while the NPCs can still be reached.
    for (Npc n : npcs.values()) {
      n.walker.moved();
      n.removeEntities();
    }
    npcs.clear();
    byEntity.clear();
    kept = read.kept();
    oldCreatures.clear();
    oldCreatures.addAll(read.oldCreatures());
    for (NpcData d : read.npcs())
      npcs.put(d.key, new Npc(this, d));
    // The flags are cleared because the state now matches what was read.
    changed = false;
    walked = false;
    // Clear leftovers from every loaded world.
    for (World w : Bukkit.getWorlds()) sweep(w.getEntities(), false);
    for (Npc npc : new ArrayList<>(npcs.values())) {
      if (Bukkit.getWorld(npc.data().place.world()) == null)
        warnOnce(
            "world " + npc.data().place.world(),
            "The world '"
                + npc.data().place.world()
                + "' is not loaded; its NPCs come when it is.");
      // Every NPC is healed, including those whose world is not loaded.
      npc.heal();
    }
  }

  /** Write the file off the tick, and only if something changed. One at a time, in order. */
  private void saveSoon() {
    if (!changed) return;
    // The flags are cleared before the snapshot, so a change made after it raises changed again
    // for the next save.
    changed = false;
    walked = false;
    String text = text();
    writer.execute(
        () -> {
          // A failed write raises the volatile flag from the writer thread, so the next save tries
          // again.
          if (!store.write(text)) changed = true;
        });
  }

  private String text() {
    List<NpcData> all = new ArrayList<>();
    for (Npc n : npcs.values()) all.add(n.data());
    return NpcFile.write(all, kept, oldCreatures);
  }

  /** Wait for writes already in flight, but briefly, because this runs on the main thread. */
  private void settleWriter() {
    try {
      // The single thread runs tasks in order, so this empty task finishes only after every
      // earlier write.
      writer.submit(() -> {}).get(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException | TimeoutException e) {
      plugin.getLogger().warning("npcs.yml is still being written.");
    }
  }

  /**
   * Reload. A save still owed is written first unless the file was changed outside; then the
   * file is read and used.
   */
  public String reload(Settings s) {
    // Settings are replaced first, so everything after reads the new ones.
    settings = s;
    // Every warning may be given again after a reload.
    warned.clear();
    settleWriter();
    // This write runs synchronously on the calling thread, and only when nothing edited the file
    // outside; otherwise the outside edit wins.
    if ((changed || walked) && !store.changedOutside()) store.write(text());
    NpcFile.Read read;
    try {
      read = store.read();
    } catch (NpcStore.Unreadable e) {
      // An unreadable file returns its message and leaves the current NPCs untouched. Success
      // returns null.
      return e.getMessage();
    }
    use(read);
    return null;
  }

  public void stop() {
    // Settle the walkers first so the file has where the NPCs stand now.
    for (Npc n : npcs.values()) {
      // A step along a route is not saved by itself, so one caught on its way makes the file due.
      walked |= n.walker.moving();
      n.walker.rest();
    }
    // The snapshot is taken after resting the walkers and before the entities are removed.
    String text = text();
    for (Npc n : npcs.values()) n.removeEntities();
    glow.clear();
    // Already-queued writes still run; this waits up to 10 s for them before the final write.
    writer.shutdown();
    try {
      writer.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (changed || walked) store.writeLast(text);
    skins.stop();
    npcs.clear();
    byEntity.clear();
  }
}
