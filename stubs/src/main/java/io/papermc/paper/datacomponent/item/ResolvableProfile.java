/* Stand-in of the Paper server: the profile a mannequin wears: its properties and the skin model patched over them. */
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.profile.PlayerTextures;

/**
 * Holds only the given properties and the skin model. Paper's ResolvableProfile also carries a
 * name and a player id, which this stub leaves out.
 */
public final class ResolvableProfile {
    private static final Pattern NAME = Pattern.compile("\"profileName\" *: *\"([^\"]*)\"");
    private final List<ProfileProperty> properties;
    private final PlayerTextures.SkinModel model;

    private ResolvableProfile(List<ProfileProperty> properties, PlayerTextures.SkinModel model) {
        this.properties = properties;
        this.model = model;
    }

    public static Builder resolvableProfile() {
        return new Builder();
    }

    /** For the console: " skin=<the skin's player, or the texture's first letters> model=<model>", empty by default. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (ProfileProperty p : properties) {
            if (p.getName().equals("textures")) {
                s.append(" skin=").append(skin(p.getValue()));
            }
        }
        return model == null ? s.toString() : s + " model=" + model;
    }

    private static String skin(String value) {
        try {
            Matcher m = NAME.matcher(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalArgumentException notBase64) {
            // shown by its first letters
        }
        return value.length() > 12 ? value.substring(0, 12) + "..." : value;
    }

    public static final class Builder {
        private final List<ProfileProperty> properties = new ArrayList<>();
        private final SkinPatchBuilder patch = new SkinPatchBuilder();

        public Builder addProperty(ProfileProperty property) {
            properties.add(property);
            return this;
        }

        public Builder skinPatch(Consumer<SkinPatchBuilder> edit) {
            edit.accept(patch);
            return this;
        }

        public ResolvableProfile build() {
            return new ResolvableProfile(List.copyOf(properties), patch.model);
        }
    }

    public static final class SkinPatchBuilder {
        private PlayerTextures.SkinModel model;

        public SkinPatchBuilder model(PlayerTextures.SkinModel model) {
            this.model = model;
            return this;
        }
    }
}
