// Host stand-in: Minecraft's LootContextParamSet (required and allowed parameters of a loot context).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSet {
    private final Set<LootContextParam<?>> required;
    private final Set<LootContextParam<?>> allowed;

    /**
     * Required keys are not added to the allowed set here, unlike Minecraft's builder.
     */
    public LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> allowed) {
        this.required = Set.copyOf(required);
        this.allowed = Set.copyOf(allowed);
    }

    public Set<LootContextParam<?>> getRequired() { return required; }
    public Set<LootContextParam<?>> getAllowed() { return allowed; }
}
