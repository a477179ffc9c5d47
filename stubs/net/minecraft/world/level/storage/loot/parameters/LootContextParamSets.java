// Host stand-in: Minecraft's LootContextParamSets (the sets the mod names).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    /**
     * Omits Minecraft's optional direct_attacking_entity key.
     */
    public static final LootContextParamSet ENTITY = new LootContextParamSet(
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE),
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE,
                    LootContextParams.ATTACKING_ENTITY, LootContextParams.LAST_DAMAGE_PLAYER));
}
