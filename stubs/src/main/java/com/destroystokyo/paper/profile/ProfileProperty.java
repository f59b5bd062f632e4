/* Stand-in of the Paper server: one property of a profile, such as its signed "textures". */
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name, value, signature;

    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }
}
