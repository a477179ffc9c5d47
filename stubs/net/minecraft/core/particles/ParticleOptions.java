// Host stand-in: Minecraft's ParticleOptions (a particle type plus its parameters).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
