package dev.zenlenix.npc.path;

/**
 * The terrain these routines read, answered from outside the library.
 */
public interface Grid {

    /** Marker value for a cell that has not been read. */
    double UNLOADED = 99;

    /**
     * The height of the ground within block (x, y, z); standing feet are at y + that. Zero: nothing
     * standable in the block. Above one: something too tall to stand on, such as a fence or a wall.
     */
    double top(int x, int y, int z);

    /** A block not to be walked into. */
    boolean danger(int x, int y, int z);
}
