/* Stand-in of the Paper server: a player-looking living entity that wears a profile. */
package org.bukkit.entity;

import com.destroystokyo.paper.SkinParts;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.MainHand;

import standin.Server;

/**
 * A mannequin here only keeps its profile, skin parts, description, main hand and immovable flag
 * so that fields() can print them; nothing is drawn or sent to clients. A skin part counts as
 * hidden when its bit is clear in the raw mask, and those parts are printed in the order of PARTS.
 */
public class Mannequin extends LivingEntity {
    private static final String[] PARTS = {"cape", "jacket", "left sleeve", "right sleeve", "left pants", "right pants", "hat"};
    private ResolvableProfile profile = defaultProfile();
    private SkinParts parts = new SkinParts.Mutable();
    private Component description;
    private MainHand hand = MainHand.RIGHT;
    private boolean immovable;

    public Mannequin() {
        super(EntityType.MANNEQUIN);
    }

    public static ResolvableProfile defaultProfile() {
        return ResolvableProfile.resolvableProfile().build();
    }

    public void setProfile(ResolvableProfile profile) {
        this.profile = profile;
    }

    /** A copy: changes show once given back to setSkinParts. */
    public SkinParts.Mutable getSkinParts() {
        return new SkinParts.Mutable(parts);
    }

    public void setSkinParts(SkinParts parts) {
        this.parts = new SkinParts.Mutable(parts);
    }

    public void setDescription(Component description) {
        this.description = description;
    }

    public void setMainHand(MainHand hand) {
        this.hand = hand;
    }

    public void setImmovable(boolean immovable) {
        this.immovable = immovable;
    }

    @Override
    void fields(StringBuilder s) {
        super.fields(s);
        s.append(profile);
        List<String> hidden = new ArrayList<>();
        for (int i = 0; i < PARTS.length; i++) {
            if ((parts.getRaw() >> i & 1) == 0) {
                hidden.add(PARTS[i]);
            }
        }
        if (!hidden.isEmpty()) {
            s.append(" hiddenParts=").append(quote(String.join(",", hidden)));
        }
        if (description != null) {
            s.append(" description=").append(quote(Server.text(description, true)));
        }
        if (hand != MainHand.RIGHT) {
            s.append(" hand=").append(hand);
        }
        if (immovable) {
            s.append(" immovable=true");
        }
    }
}
