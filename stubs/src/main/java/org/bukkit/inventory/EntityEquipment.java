/* Stand-in of the Paper server: what a living entity holds and wears. */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack i = items.get(slot);
        return i == null ? new ItemStack(Material.AIR) : i.clone();
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot, item, false);
    }

    /** Null or air empties the slot. */
    public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) {
        if (item == null || item.isEmpty()) {
            items.remove(slot);
        } else {
            items.put(slot, item.clone());
        }
    }

    /** "HAND:DIAMOND_SWORD,HEAD:IRON_HELMET", or nothing when it is all empty. */
    @Override
    public String toString() {
        return items.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(","));
    }
}
