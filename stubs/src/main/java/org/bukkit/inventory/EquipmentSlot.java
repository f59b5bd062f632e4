/* Stand-in of the Paper server: where a living entity holds or wears an item. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
