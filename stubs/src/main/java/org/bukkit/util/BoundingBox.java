/* Stand-in of the Paper server: a box from one corner to the other; only its top is asked for. */
package org.bukkit.util;

public class BoundingBox {
    private final double maxY;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        maxY = Math.max(y1, y2);
    }

    public double getMaxY() {
        return maxY;
    }
}
