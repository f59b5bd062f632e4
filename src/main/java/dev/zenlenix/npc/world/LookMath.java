/*
 * Angle helpers in degrees; every result is wrapped into the range from -180 up to, but not
 * including, 180.
 */
package dev.zenlenix.npc.world;

public final class LookMath {
    private LookMath() {
    }

    /**
     * Facing +z gives 0 and facing +x gives -90, because atan2(-1, 0) is -90 degrees.
     */
    public static float yaw(double dx, double dz) {
        return wrap((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    /**
     * Looking up gives a negative pitch: dy 1 over a horizontal distance of 1 gives -45.
     */
    public static float pitch(double dx, double dy, double dz) {
        return (float) Math.max(-90, Math.min(90, Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))));
    }

    public static float wrap(float degrees) {
        float d = degrees % 360;
        return d >= 180 ? d - 360 : d < -180 ? d + 360 : d;
    }

    /**
     * Turns at most most degrees, the short way round: going from 170 to -170 with most 5 gives
     * 175.
     */
    public static float towards(float from, float to, float most) {
        float d = wrap(to - from);
        return wrap(from + Math.max(-most, Math.min(most, d)));
    }

    /**
     * Pulls head back to within most degrees of body, measured the short way round.
     */
    public static float near(float head, float body, float most) {
        float d = wrap(head - body);
        return wrap(body + Math.max(-most, Math.min(most, d)));
    }
}
