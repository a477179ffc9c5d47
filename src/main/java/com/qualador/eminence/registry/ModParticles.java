/*
 * Registers four particle types on a deferred register under the eminence namespace: three carry
 * no parameters, and one carries a colour. Each is constructed with true as ParticleType's
 * override-limiter flag.
 */
package com.qualador.eminence.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    private ModParticles() {}

    public static final DeferredRegister<ParticleType<?>> REGISTER =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "eminence");

    /**
     * SimpleParticleType carries no extra data, so spawning one needs only the holder's resolved
     * value.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHADOW_MOTE =
            REGISTER.register("shadow_mote", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHADOW_SPARK =
            REGISTER.register("shadow_spark", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ATOMIC_MOTE =
            REGISTER.register("atomic_mote", () -> new SimpleParticleType(true));

    /** Tinted motes; the colour travels in a {@link ColorParticleOption}. */
    public static final DeferredHolder<ParticleType<?>, ParticleType<ColorParticleOption>> CHARGE_MOTE =
            REGISTER.register("charge_mote", () -> new ParticleType<>(true) {
                // ParticleType is abstract, so this anonymous subclass has to supply both codecs.
                // Passing this ties every decoded ColorParticleOption back to CHARGE_MOTE's own
                // type.
                @Override public MapCodec<ColorParticleOption> codec() { return ColorParticleOption.codec(this); }
                // The stream codec serves network sync, while the map codec above serves
                // serialised forms such as commands.
                @Override public StreamCodec<? super RegistryFriendlyByteBuf, ColorParticleOption> streamCodec() {
                    return ColorParticleOption.streamCodec(this);
                }
            });
}
