/*
 * Releases a channelled chord blast around the caster, then a delayed rain of falling blades.
 * During the channel, onChannelTick climbs SCALE on the harp so the run ends near the top as the
 * channel runs out. fire then calls chord once at full power and, with the encore skill, once more
 * at half power 30 ticks later. chord reads radius, damage and count from the cast's stats, breaks
 * blocks, deals true damage with outward knockback, and schedules rings and blades through the
 * Scheduler.
 */
package com.qualador.eminence.character.epsilon;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Epsilon · Grand Finale. Channelled: the channel climbs a major scale on the harp. On release a
 * chord blast deals true damage and knockback to everything in the radius, breaks blocks, and is
 * followed by a rain of blades over the area. {@code epsilon_encore} repeats the chord at half power
 * 30 ticks later.
 */
public final class GrandFinale extends Ability {

    public static final String ID = "grand_finale";
    /**
     * Two octaves of a major scale in semitones, 15 entries, played one per step of the channel.
     */
    private static final int[] SCALE = {0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21, 23, 24};

    /**
     * Semitone 12 gives pitch 1.0, so 0 gives 0.5 and 24 gives 2.0; each 12 semitones doubles the
     * pitch.
     */
    static float note(int semitone) {
        return (float) Math.pow(2D, (semitone - 12) / 12D);
    }

    public GrandFinale() {
        super(ID, 40, true);
        anim("conduct", "conduct_flourish");
        scale(Stat.DAMAGE, Scaling.of(260, 800, 1.1f));
        scale(Stat.RADIUS, Scaling.of(12, 20));
        scale(Stat.COUNT, Scaling.of(30, 60));
        scale(Stat.CHANNEL, Scaling.of(70, 45));
        scale(Stat.MANA_COST, Scaling.of(210, 160));
        scale(Stat.COOLDOWN, Scaling.of(2600, 1600));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        // The channel never drops below 10 ticks, whatever the CHANNEL stat gives.
        return Math.max(10, s.getInt(Stat.CHANNEL));
    }

    @Override
    public void onChannelTick(CastContext ctx, int tick, int total) {
        super.onChannelTick(ctx, tick, total);
        // With a 70-tick channel, 70 / 15 = 4, so a note plays every 4 ticks at index tick / 4.
        // The floor of 2 keeps short channels from playing every tick; at 10 ticks, 10 / 15 = 0
        // becomes 2.
        int step = Math.max(2, total / SCALE.length);
        if (tick % step == 0) {
            // The clamp holds the top note once tick / step passes 14, e.g. tick 60 with step 4.
            int i = Math.min(SCALE.length - 1, tick / step);
            ServerPlayer p = ctx.player;
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.PLAYERS, 1.5f, note(SCALE[i]));
            ctx.level.sendParticles(ParticleTypes.NOTE,
                    p.getX(), p.getY() + 2.4, p.getZ(), 2, 0.6, 0.3, 0.6, 1);
        }
    }

    @Override
    public void fire(CastContext ctx) {
        chord(ctx, 1f);
        if (ctx.has(EpsilonKit.ENCORE))
            Scheduler.after(ctx.level, 30, () -> {
                if (ctx.player.isAlive()) chord(ctx, 0.5f);
            });
    }

    private void chord(CastContext ctx, float power) {
        ServerPlayer p = ctx.player;
        // Full power uses the whole radius; half power uses 0.6 + 0.2 = 0.8 of it.
        float r = ctx.stat(Stat.RADIUS) * (0.6f + 0.4f * power);
        Vec3 c = p.position().add(0, 1, 0);
        // downbeat: a major chord played all at once, an octave up
        for (int j : new int[]{0, 4, 7, 12})
            ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.NOTE_BLOCK_HARP.value(),
                    SoundSource.PLAYERS, 3f, note(j + 12));
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 2f, 1.3f);
        for (int w = 0; w < 3; w++) {
            final int k = w;
            // Three rings at ticks 0, 4 and 8, sized 0.4, 0.7 and 1.0 of r (times 1.2), rising one
            // block each; the middle one is white.
            Scheduler.after(ctx.level, w * 4, () -> {
                float rr = r * (0.4f + 0.3f * k);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING,
                        p.position().add(0, 0.3 + k, 0), 0, 0, 0, rr * 1.2f, 18,
                        k == 1 ? 0xFFFFFFFF : EpsilonKit.COLOR);
            });
        }
        // Blocks break in a smaller sphere, 0.45 of the damage radius.
        BlockBreaker.sphere(p, ctx.level, p.position().add(0, 1, 0), r * 0.45f, BlockBreaker.signaturePower(ctx));
        for (LivingEntity e : ctx.targetsInSphere(c, r)) {
            CastContext.dealTrueDamage(p, e, ctx.stat(Stat.DAMAGE) * power, null, id);
            // Only the horizontal offset is kept, so the push is sideways plus a fixed 0.6 lift.
            Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
            Push.push(e, out.x * 1.5, 0.6, out.z * 1.5);
            // Marks the entity so its new velocity is sent to clients.
            e.hurtMarked = true;
        }
        // the rain: blades drop from above onto scattered points around the caster
        // The blade count scales with power; for example, 30 at full power and 15 on the encore.
        int n = Math.round(ctx.stats.floor(Stat.COUNT) * power);
        for (int i = 0; i < n; i++)
            Scheduler.after(ctx.level, 10 + i * 30 / Math.max(1, n), () -> {
                if (!p.isAlive()) return;
                Vec3 at = Aim.scatter(ctx, p.position(), r, 0.35).add(0, 14, 0);
                // Each blade starts 14 blocks up, falls straight down and deals 6% of the chord's
                // base damage.
                ShadowBladeEntity.launch(p, at, new Vec3(0, -2.4, 0),
                        ctx.stat(Stat.DAMAGE) * 0.06f, 18f, 1.1f, 0f, EpsilonKit.COLOR, false, ID)
                        .style(1);
            });
    }
}
