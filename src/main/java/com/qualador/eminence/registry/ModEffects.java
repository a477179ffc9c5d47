/*
 * Registers one harmful mob effect that adds no tick behaviour or attribute modifiers of its own.
 */
package com.qualador.eminence.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEffects {
    private ModEffects() {}

    public static final DeferredRegister<MobEffect> REGISTER =
            DeferredRegister.create(Registries.MOB_EFFECT, "eminence");

    public static final DeferredHolder<MobEffect, MobEffect> DIABLOS_CURSE =
            REGISTER.register("diablos_curse", () ->
                    new MobEffect(MobEffectCategory.HARMFUL, 0x8A0A14) {});
}
