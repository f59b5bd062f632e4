/* Stand-in of the Paper server: a player's inventory; only what the player holds and wears is kept. */
package org.bukkit.inventory;

public class PlayerInventory extends EntityEquipment {
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }
}
