/*
 * Turns Bukkit and Paper events about NPC entities into script events and keeps those entities out
 * of ordinary world behaviour. Every handler first maps the entity's UUID to an NPC through the
 * manager and ignores any entity that is not one. The priorities form a chain: the LOWEST damage
 * handler cancels hits on an invulnerable NPC, so the MONITOR handler, which skips cancelled
 * events, only reports hits that landed. The LOW death handler empties drops before the MONITOR
 * one reports the death. The HIGHEST spawn handler reopens spawns that the manager itself started.
 * Chunk loads, joins and quits go straight to the manager.
 */
package dev.zenlenix.npc.world;

import dev.zenlenix.runtime.EntityValue;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

/** Watches the world for whatever an NPC hears about. */
public final class NpcListener implements Listener {

  /**
   * The manager holds the entity-to-NPC map and the event firing; this listener keeps no state of
   * its own.
   */
  private final NpcManager manager;

  public NpcListener(NpcManager manager) {
    this.manager = manager;
  }

  // ---- the player at an NPC ----

  /** A right click on an NPC is cancelled and fires its {@code npc click}. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onInteract(PlayerInteractEntityEvent event) {
    Npc npc = manager.byEntity(event.getRightClicked().getUniqueId());
    if (npc == null) return;
    // The click is cancelled for either hand, so the off-hand cannot reach the entity either, even
    // though only the main hand fires a script event.
    event.setCancelled(true);
    // Only the plain interact event with the main hand counts as the click.
    if (!(event instanceof PlayerInteractAtEntityEvent)
        && event.getHand() == EquipmentSlot.HAND) {
      clicked(npc, event.getPlayer(), true);
    }
  }

  /** Cancels the at-entity half of a click on an NPC. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onInteractAt(PlayerInteractAtEntityEvent event) {
    // This event is only cancelled here and fires nothing, so one right click still gives one
    // script click, from onInteract.
    if (manager.byEntity(event.getRightClicked().getUniqueId()) != null) {
      event.setCancelled(true);
    }
  }

  /** A left click on an NPC: cancelled when it is not vulnerable, broadcast either way. */
  @EventHandler(priority = EventPriority.HIGH)
  public void onAttack(PrePlayerAttackEntityEvent event) {
    Npc npc = manager.byEntity(event.getAttacked().getUniqueId());
    if (npc == null) return;
    // A vulnerable NPC's hit goes ahead, but the left click is fired in both cases.
    if (!npc.data().vulnerable) event.setCancelled(true);
    clicked(npc, event.getPlayer(), false);
  }

  /** Refuse damage to an invulnerable NPC before other listeners see it. */
  @EventHandler(priority = EventPriority.LOWEST)
  public void onDamageFirst(EntityDamageEvent event) {
    // Running at LOWEST covers every damage cause, not only player hits, and later listeners see
    // the event already cancelled.
    Npc npc = manager.byEntity(event.getEntity().getUniqueId());
    if (npc != null && !npc.data().vulnerable) event.setCancelled(true);
  }

  /**
   * A hit the NPC did take. Fires only when nothing cancelled it. {@code attacker} is the entity
   * behind the blow when there was one.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDamage(EntityDamageEvent event) {
    Npc npc = manager.byEntity(event.getEntity().getUniqueId());
    if (npc == null) return;
    // A projectile's hit is credited to its shooter; damage with no entity behind it, such as a
    // fall, leaves this null.
    Entity by =
        event instanceof EntityDamageByEntityEvent e ? attacker(e.getDamager()) : null;
    // The player argument is only set when the attacker is a player. The cause is made readable,
    // so ENTITY_ATTACK is sent as "entity attack". getFinalDamage is the amount after reductions.
    manager
        .events()
        .fire(
            "npc damage",
            npc.key(),
            npc.plainName(),
            player(by),
            "damage",
            event.getFinalDamage(),
            "cause",
            event.getCause().name().toLowerCase(Locale.ROOT).replace('_', ' '),
            "attacker",
            value(by));
  }

  /**
   * At LOW this runs before the MONITOR onDeath, so an NPC never drops items or experience, even
   * if a later listener cancels the death.
   */
  @EventHandler(priority = EventPriority.LOW)
  public void onDeathFirst(EntityDeathEvent event) {
    if (manager.byEntity(event.getEntity().getUniqueId()) != null) {
      event.getDrops().clear();
      event.setDroppedExp(0);
    }
  }

  /**
   * The NPC died. The killer is the killing player, or else the entity behind the last hit when
   * there is one.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onDeath(EntityDeathEvent event) {
    Npc npc = manager.byEntity(event.getEntity().getUniqueId());
    if (npc == null) return;
    // getKiller only gives a player; for any other killer the last damage cause is checked for an
    // entity.
    Entity by = event.getEntity().getKiller();
    if (by == null && event.getEntity().getLastDamageCause() instanceof EntityDamageByEntityEvent e)
      by = attacker(e.getDamager());
    // The NPC is told of its death before scripts hear of it.
    npc.died();
    manager.events().fire("npc death", npc.key(), npc.plainName(), player(by), "killer", value(by));
  }

  /** An entity {@link NpcManager#put} spawns is let through even when something cancelled it. */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onSpawn(EntitySpawnEvent event) {
    // All three must hold: something cancelled the spawn, the manager is inside put, and the
    // entity already carries the manager's tag as a string. HIGHEST lets this undo cancellations
    // from lower priorities.
    if (event.isCancelled()
        && manager.spawning()
        && event
            .getEntity()
            .getPersistentDataContainer()
            .has(manager.tag(), PersistentDataType.STRING))
      event.setCancelled(false);
  }

  /** An arrow leads to whoever fired it. */
  private static Entity attacker(Entity damager) {
    // When the shooter is not an entity, the projectile itself stays the attacker.
    if (damager instanceof Projectile p
        && p.getShooter() instanceof Entity shooter) return shooter;
    return damager;
  }

  /** NPCs never go through portals. */
  @EventHandler(ignoreCancelled = true)
  public void onPortal(EntityPortalEvent event) {
    // Default NORMAL priority; already-cancelled portal events are skipped.
    if (manager.byEntity(event.getEntity().getUniqueId()) != null) event.setCancelled(true);
  }

  // ---- entities coming and going ----

  @EventHandler
  public void onEntities(EntitiesLoadEvent event) {
    // Creatures are checked too, so stale marked creatures go as their chunks load.
    manager.sweep(event.getEntities(), true);
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    manager.joined(event.getPlayer());
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    manager.left(event.getPlayer());
  }

  // ---- answer one ----

  private void clicked(Npc npc, Player player, boolean rightClick) {
    // A null permission lets anyone click. A player without the permission fires nothing, but the
    // click stays cancelled by the caller.
    String permission = npc.data().clickPermission;
    if (permission != null && !player.hasPermission(permission)) return;
    String key = npc.key();
    String name = npc.plainName();
    String how = rightClick ? "right" : "left";
    // The specific event fires first, then "npc any click", both carrying "right" or "left" as
    // click.
    manager
        .events()
        .fire(
            rightClick ? "npc click" : "npc left click",
            key,
            name,
            player.getUniqueId(),
            "click",
            how);
    manager.events().fire("npc any click", key, name, player.getUniqueId(), "click", how);
  }

  /**
   * Null for a non-player and for null, since instanceof is false on null.
   */
  private static UUID player(Entity e) {
    return e instanceof Player p ? p.getUniqueId() : null;
  }

  /**
   * The type is lowercased, so ZOMBIE becomes "zombie"; the name is only set for players.
   */
  private static EntityValue value(Entity e) {
    return e == null
        ? null
        : new EntityValue(
            e.getUniqueId(),
            e.getType().name().toLowerCase(Locale.ROOT),
            e instanceof Player p ? p.getName() : null);
  }
}
