/* Stand-in of the ZenleNix script engine: a place in a world. */
package dev.zenlenix.runtime;

public final class LocationValue {
    public final String world;
    public final double x, y, z, yaw, pitch;

    public LocationValue(String world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public LocationValue(String world, double x, double y, double z, double yaw, double pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
