/*
 * Names two damage types by resource key and builds damage sources for them from the level's
 * damage type registry. The types are not created here; each helper looks its key up at the moment
 * it is called.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.EminenceMod;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Custom damage types and helpers that build their damage sources. */
public final class ModDamage {
    private ModDamage() {}

    public static final ResourceKey<DamageType> SHADOW = ResourceKey.create(Registries.DAMAGE_TYPE, EminenceMod.id("shadow"));
    public static final ResourceKey<DamageType> SHADOW_TRUE = ResourceKey.create(Registries.DAMAGE_TYPE, EminenceMod.id("shadow_true"));

    /**
     * getHolderOrThrow throws if the level's registry holds no shadow_true type. direct is the
     * entity that dealt the hit, such as a projectile, and owner is the entity credited with it.
     */
    public static DamageSource shadowTrue(Level level, Entity direct, Entity owner) {
        Registry<DamageType> r = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        return new DamageSource(r.getHolderOrThrow(SHADOW_TRUE), direct, owner);
    }

    public static DamageSource shadow(Level level, Entity direct, Entity owner) {
        Registry<DamageType> r = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE);
        return new DamageSource(r.getHolderOrThrow(SHADOW), direct, owner);
    }
}
