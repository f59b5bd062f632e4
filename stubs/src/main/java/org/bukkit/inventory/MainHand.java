/* Stand-in of the Paper server: which hand is the main one. */
package org.bukkit.inventory;

public enum MainHand {
    LEFT, RIGHT
}
