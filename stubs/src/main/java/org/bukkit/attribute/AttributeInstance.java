/* Stand-in of the Paper server: one attribute of a living entity; no modifiers, so its value is its base. */
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double base) {
        this.base = base;
    }

    public double getValue() {
        return base;
    }
}
