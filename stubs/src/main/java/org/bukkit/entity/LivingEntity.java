/* Stand-in of the Paper server: an entity with health, attributes and equipment; creatures are plain living entities. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment;
    private double health;
    private Player killer;
    private EntityDamageEvent lastDamage;
    private String animation;
    private EquipmentSlot using;

    public LivingEntity(EntityType type) {
        this(type, null, new EntityEquipment());
    }

    LivingEntity(EntityType type, UUID id, EntityEquipment equipment) {
        super(type, id);
        this.equipment = equipment;
        health = type.health;
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(type.health));
        attributes.put(Attribute.SCALE, new AttributeInstance(1));
        attributes.put(Attribute.KNOCKBACK_RESISTANCE, new AttributeInstance(0));
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    /** Never above the maximum, even right after the maximum was lowered. */
    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    /** At 0 the entity dies. */
    public void setHealth(double health) {
        if (!(health >= 0 && health <= getMaxHealth())) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", not " + health);
        }
        this.health = health;
        if (health == 0) {
            die();
        }
    }

    public double getMaxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    public void setMaxHealth(double health) {
        attributes.get(Attribute.MAX_HEALTH).setBaseValue(health);
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public Location getEyeLocation() {
        Location l = getLocation();
        double eye = getType().eye * attributes.get(Attribute.SCALE).getValue();
        return new Location(l.getWorld(), l.getX(), l.getY() + eye, l.getZ(), l.getYaw(), l.getPitch());
    }

    public Player getKiller() {
        return killer;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    /**
     * A hit by {@code source}: EntityDamageByEntityEvent, then the damage comes off the health unless the event was
     * cancelled or the entity is invulnerable; at 0 health it dies.
     */
    public void damage(double amount, Entity source) {
        EntityDamageEvent event = new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || isInvulnerable() || !isValid()) {
            return;
        }
        lastDamage = event;
        health = Math.max(0, getHealth() - event.getFinalDamage());
        if (health == 0) {
            killer = source instanceof Player p ? p : null;
            die();
        }
    }

    /** EntityDeathEvent, then the entity is dead and gone; a player stays (nobody respawns here). */
    private void die() {
        if (this instanceof Player || !isValid()) {
            return;
        }
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>(), 0));
        remove();
    }

    /** Nothing here despawns by distance. */
    public void setRemoveWhenFarAway(boolean remove) {
    }

    /** Nothing here pushes. */
    public void setCollidable(boolean collidable) {
    }

    /** Nothing here lies on the ground to be picked up. */
    public void setCanPickupItems(boolean pickUp) {
    }

    public void swingMainHand() {
        animation = "swing";
    }

    public void swingOffHand() {
        animation = "swing off";
    }

    public void playHurtAnimation(float yaw) {
        animation = "hurt";
    }

    public void startUsingItem(EquipmentSlot hand) {
        using = hand;
    }

    public void clearActiveItem() {
        using = null;
    }

    /** What HeadTurn reaches by reflection: the server's own entity, here this one. */
    public LivingEntity getHandle() {
        return this;
    }

    /** Turns the head alone, apart from the body. */
    public void setYHeadRot(float yaw) {
        headYaw = yaw;
    }

    @Override
    void fields(StringBuilder s) {
        s.append(String.format(Locale.ROOT, " head=%.1f", headYaw + 0.0));
        super.fields(s);
        if (getHealth() != getMaxHealth() || getMaxHealth() != getType().health) {
            s.append(String.format(Locale.ROOT, " health=%.1f/%.1f", getHealth(), getMaxHealth()));
        }
        double scale = attributes.get(Attribute.SCALE).getValue();
        if (scale != 1) {
            s.append(" scale=").append(scale);
        }
        if (!equipment.toString().isEmpty()) {
            s.append(" equipment=").append(equipment);
        }
        if (animation != null) {
            s.append(" animation=").append(quote(animation));
        }
        if (using != null) {
            s.append(" using=").append(using);
        }
    }
}
