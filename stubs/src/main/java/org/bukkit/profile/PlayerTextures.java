/* Stand-in of the Paper server: the skin of a profile; only its model is used. */
package org.bukkit.profile;

public interface PlayerTextures {
    enum SkinModel {
        CLASSIC, SLIM
    }
}
