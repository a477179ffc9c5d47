package com.qualador.eminence.ability;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Visual and audio feedback for the charge-up: an aura when it starts,
 * converging motes while it builds, and a burst when it is full. Delta growls
 * as it powers up and throws embers and ground debris while charging.
 */
public final class ChargeFx {
    private ChargeFx() {}

    /**
     * The aura is attached to the player and lasts total + 6 ticks, so it outlives the charge by
     * six ticks. The third value is 1 only for Delta.
     */
    public static void start(CastContext ctx, int total) {
        ServerPlayer p = ctx.player;
        boolean big = ctx.ability.signature;
        boolean delta = feral(ctx);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CHARGE_AURA,
                p.position(), 0f, 0f, delta ? 1f : 0f, big ? 3.0f : 1.6f, total + 6, ctx.character.color)
                .attachTo(p);
        if (delta) {
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_GROWL.get(),
                    SoundSource.PLAYERS, 0.7f, 0.8f + p.getRandom().nextFloat() * 0.1f);
        }
        // The ternary binds last, so signature casts always use pitch 0.7. Only other casts get
        // the random 1.0 to 1.15 pitch.
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.CHARGE_START.get(),
                SoundSource.PLAYERS, big ? 1.2f : 0.7f, big ? 0.7f : 1.0f + p.getRandom().nextFloat() * 0.15f);
    }

    public static void tick(CastContext ctx, int tick, float fraction) {
        ServerPlayer p = ctx.player;
        RandomSource r = p.getRandom();
        boolean big = ctx.ability.signature;
        // Motes converge on a core just in front of the player's chest.
        Vec3 core = p.position().add(0, 1, 0).add(p.getLookAngle().multiply(1, 0, 1).scale(0.35));
        // Mote count grows with fraction. A signature cast at fraction 0.5 gives 3 + 3 = 6 motes,
        // and a normal cast at fraction 1 gives 1 + 3 = 4.
        int count = (big ? 3 : 1) + (int) (fraction * (big ? 6 : 3));
        // The spawn shell shrinks from 1.1x to 0.7x of its base as the charge fills. For a
        // signature cast that is 4.95 down to 3.15 blocks.
        double shell = (big ? 4.5 : 2.4) * (1.1 - 0.4 * fraction);
        var motes = ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), ctx.character.color);
        for (int i = 0; i < count; i++) {
            // The vertical spread is scaled by 0.6 before normalizing, which flattens the field
            // into a wide oval.
            Vec3 dir = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.6, r.nextGaussian()).normalize();
            // Speed is shell / 9, so motes from a wider shell move faster.
            Vec3 at = core.add(dir.scale(shell));
            // A mote with speed starts at the point and flies to the core; its
            // velocity points inward, which makes the whole field converge.
            ctx.level.sendParticles(motes, at.x, at.y, at.z, 0,
                    -dir.x, -dir.y, -dir.z, shell / 9.0);
        }
        if (feral(ctx)) {
            // Delta: embers rising around the feet, and ground debris every third tick.
            var hot = ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), 0xFF5A28);
            for (int i = 0; i < 1 + (int) (fraction * 3); i++) {
                double a = r.nextDouble() * Math.PI * 2, d = 0.4 + r.nextDouble() * (big ? 2.2 : 1.2);
                // A count of 0 makes (0, 1, 0) a direction, so each ember rises straight up at
                // 0.12 to 0.32.
                ctx.level.sendParticles(hot, p.getX() + Math.cos(a) * d, p.getY() + 0.1,
                        p.getZ() + Math.sin(a) * d, 0, 0, 1, 0, 0.12 + fraction * 0.2);
            }
            if (tick % 3 == 0) {
                BlockPos below = p.blockPosition().below();
                BlockState ground = ctx.level.getBlockState(below);
                // Air has no block texture to break into debris, so it is skipped.
                if (!ground.isAir()) {
                    ctx.level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            p.getX(), p.getY() + 0.05, p.getZ(), 2 + (int) (fraction * 4),
                            0.5, 0.02, 0.5, 0.05);
                }
            }
        }
        // The hum sounds every 5th tick for signature casts and every 4th otherwise. Its pitch
        // climbs from 0.6 to 1.8.
        if (tick % (big ? 5 : 4) == 0) {
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.PLAYERS, big ? 0.3f : 0.12f, 0.6f + fraction * 1.2f);
        }
    }

    /**
     * This is an exact, case-sensitive match on the character id.
     */
    private static boolean feral(CastContext ctx) {
        return "delta".equals(ctx.character.id);
    }

    /** Charge complete: a sound, a ring, an impact flash and sparks. */
    public static void full(CastContext ctx) {
        ServerPlayer p = ctx.player;
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.CHARGE_FULL.get(),
                SoundSource.PLAYERS, 1f, 1f);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING,
                p.position().add(0, 0.15, 0), 0f, 0f, 0f, 3.4f, 12, ctx.character.color);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.IMPACT,
                p.position().add(0, 1.1, 0), 0f, 0f, 0f, 1.5f, 7, ctx.character.color);
        ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), p.getX(), p.getY(1.0), p.getZ(),
                14, 0.4, 0.6, 0.4, 0.2);
    }
}
