/* Stand-in of the Paper server: an amount of one material; its bytes are a small text of its own. */
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;

import org.bukkit.Material;

public class ItemStack {
    private static final String MARK = "stand-in item";
    private final Material type;
    private final int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    public byte[] serializeAsBytes() {
        if (isEmpty()) {
            throw new IllegalArgumentException("An empty item cannot be serialized");
        }
        return (MARK + ":" + type + ":" + amount).getBytes(StandardCharsets.UTF_8);
    }

    /** The item serializeAsBytes made; anything else throws IllegalArgumentException. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        String[] p = new String(bytes, StandardCharsets.UTF_8).split(":");
        if (p.length != 3 || !p[0].equals(MARK)) {
            throw new IllegalArgumentException("The bytes are not an item");
        }
        return new ItemStack(Material.valueOf(p[1]), Integer.parseInt(p[2]));
    }

    @Override
    public String toString() {
        // Gives the material alone, or material, "x" and amount such as DIAMONDx3, unlike Bukkit's
        // ItemStack{DIAMOND x 3} form.
        return amount == 1 ? type.toString() : type + "x" + amount;
    }
}
