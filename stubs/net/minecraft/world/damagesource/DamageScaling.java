// Host stand-in: Minecraft's DamageScaling (whether damage scales with difficulty).
package net.minecraft.world.damagesource;

public enum DamageScaling {
    NEVER("never"), WHEN_CAUSED_BY_LIVING_NON_PLAYER("when_caused_by_living_non_player"), ALWAYS("always");

    private final String name;
    DamageScaling(String name) { this.name = name; }
    public String getSerializedName() { return name; }

    public static DamageScaling byName(String name) {
        for (DamageScaling s : values()) if (s.name.equals(name)) return s;
        return WHEN_CAUSED_BY_LIVING_NON_PLAYER;
    }
}
