/* Stand-in of the Paper server: the kinds of entity, with the health and eye height of the living ones. */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class, 20, 1.62), MANNEQUIN(Mannequin.class, 20, 1.62), TEXT_DISPLAY(TextDisplay.class, 0, 0),
    ZOMBIE(LivingEntity.class, 20, 1.74), SKELETON(LivingEntity.class, 20, 1.74), VILLAGER(LivingEntity.class, 20, 1.62),
    COW(LivingEntity.class, 10, 1.3), PIG(LivingEntity.class, 10, 0.7);

    private final Class<? extends Entity> type;
    final double health, eye;

    EntityType(Class<? extends Entity> type, double health, double eye) {
        this.type = type;
        this.health = health;
        this.eye = eye;
    }

    public Class<? extends Entity> getEntityClass() {
        return type;
    }
}
