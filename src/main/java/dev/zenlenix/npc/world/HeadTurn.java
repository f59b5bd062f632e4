/*
 * Sets an entity's head yaw through the server's own entity object, reached by reflection. Both
 * methods are looked up from the entity passed in and reused while later entities and their
 * handles belong to the classes that declare them. After any failure, broken stays true and every
 * later call returns false without trying again.
 */
package dev.zenlenix.npc.world;

import java.lang.reflect.Method;

import org.bukkit.entity.Entity;

final class HeadTurn {
    private static Method handle;
    private static Method setHead;
    private static boolean broken;

    private HeadTurn() {
    }

    static boolean set(Entity e, float yaw) {
        if (broken) {
            return false;
        }
        try {
            if (handle == null || !handle.getDeclaringClass().isInstance(e)) {
                handle = e.getClass().getMethod("getHandle");
            }
            Object nms = handle.invoke(e);
            if (setHead == null || !setHead.getDeclaringClass().isInstance(nms)) {
                setHead = nms.getClass().getMethod("setYHeadRot", float.class);
            }
            setHead.invoke(nms, yaw);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError x) {
            broken = true;
            return false;
        }
    }
}
