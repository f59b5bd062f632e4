/* Stand-in of the Paper server: an entity, valid while the server holds it; nothing here moves by itself. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

import standin.Server;

public class Entity {
    private final UUID id;
    private final EntityType type;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location at;
    float headYaw;
    private Component name;
    private Entity vehicle;
    private Pose pose = Pose.STANDING;
    private boolean nameVisible, glowing, invulnerable, persistent = true, visibleByDefault = true;
    private boolean dead;

    Entity(EntityType type, UUID id) {
        this.type = type;
        this.id = id != null ? id : Server.current().newId();
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return at.getWorld();
    }

    public Location getLocation() {
        return at;
    }

    public boolean isValid() {
        Server s = Server.current();
        return s != null && s.entities.get(id) == this;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        leaveVehicle();
        passengers.forEach(p -> p.vehicle = null);
        passengers.clear();
        Server.current().entities.remove(id, this);
    }

    /** Moves the entity, off anything it rides; its head turns with it. */
    public boolean teleport(Location to) {
        // Paper refuses, returning false, to teleport an entity that carries passengers; here the
        // move always happens, and the passengers keep their old places.
        leaveVehicle();
        at = to;
        headYaw = to.getYaw();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        // Paper first wraps yaw into -180 to 180 and clamps pitch to -90 to 90; here the values
        // are kept as given.
        at = new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), yaw, pitch);
        headYaw = yaw;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Component customName() {
        return name;
    }

    public void customName(Component name) {
        this.name = name;
    }

    /** The name in legacy text, its colours as § codes. */
    public String getCustomName() {
        return name == null ? null : LegacyComponentSerializer.legacySection().serialize(name);
    }

    public void setCustomName(String name) {
        this.name = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public void setCustomNameVisible(boolean visible) {
        nameVisible = visible;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Nothing here makes a sound. */
    public void setSilent(boolean silent) {
    }

    /** Nothing here falls. */
    public void setGravity(boolean gravity) {
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    public void setPose(Pose pose, boolean fixed) {
        // The fixed flag is ignored here, since nothing in this stub changes the pose afterwards.
        this.pose = pose;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    /** The passenger sits where this entity stands. */
    public boolean addPassenger(Entity passenger) {
        // Paper throws when an entity is made to ride itself; nothing stops that here.
        passenger.leaveVehicle();
        passenger.vehicle = this;
        passengers.add(passenger);
        passenger.at = new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), passenger.at.getYaw(), passenger.at.getPitch());
        return true;
    }

    private void leaveVehicle() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** The console's line for this entity: id, type, name, place, then whatever differs from the default. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(id.toString().substring(0, 8)).append(' ').append(type.name().toLowerCase(Locale.ROOT));
        String label = label();
        if (label != null) {
            s.append(" name=").append(quote(label));
        }
        // + 0.0 turns -0.0 into 0.0
        s.append(String.format(Locale.ROOT, " at=%.1f,%.1f,%.1f yaw=%.1f pitch=%.1f", at.getX() + 0.0, at.getY() + 0.0,
            at.getZ() + 0.0, at.getYaw() + 0.0, at.getPitch() + 0.0));
        fields(s);
        return s.toString();
    }

    String label() {
        return name == null ? null : Server.text(name, false);
    }

    void fields(StringBuilder s) {
        if (pose != Pose.STANDING) {
            s.append(" pose=").append(pose);
        }
        if (nameVisible) {
            s.append(" nameVisible=true");
        }
        if (glowing) {
            s.append(" glowing=true");
        }
        if (invulnerable) {
            s.append(" invulnerable=true");
        }
        if (!visibleByDefault) {
            s.append(" visible=false");
        }
        List<String> odd = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.canSee(this) != visibleByDefault) {
                odd.add(p.getName());
            }
        }
        if (!odd.isEmpty()) {
            s.append(visibleByDefault ? " hiddenFrom=" : " shownTo=").append(String.join(",", odd));
        }
        if (vehicle != null) {
            s.append(" vehicle=").append(vehicle.id.toString(), 0, 8);
        }
    }

    static String quote(String text) {
        return text.matches("[^\\s\"]+") ? text : '"' + text.replace("\n", "\\n") + '"';
    }
}
