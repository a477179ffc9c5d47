/*
 * Casts the roar on the server. The fire method plays the sounds and schedules three delayed
 * visual waves. In the same call it damages, pushes and slows each target inside the cone, then
 * turns the number of hits into resource. Only the hit loop changes gameplay.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Delta's roar: three FX waves roll forward while everything in a 40° cone out to RANGE is damaged,
 *  shoved away and slowed. Each target hit grants one resource, up to three. */
public final class BeastRoar extends Ability {
    public static final String ID = "beast_roar";

    public BeastRoar() { super("beast_roar", 40, false);
        anim("delta_roar_wind", "delta_roar");
        scale(Stat.DAMAGE, Scaling.of(50, 130, 1.10F));
        scale(Stat.RANGE, Scaling.of(12, 18));
        scale(Stat.MANA_COST, Scaling.of(15, 10));
        scale(Stat.COOLDOWN, Scaling.of(120, 80)); }


    /**
     * This is the cosine of the half-angle, about 0.766. A target passes when its unit direction
     * dotted with the look vector is at least this, so it lies within 40° of the aim line, an 80°
     * cone in total.
     */
    private static final double CONE_COS = Math.cos(Math.toRadians(40));

    @Override public int channelTicks(AbilityStats s) { return 12; }  // 0.6s channel before the roar

    @Override public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        float range = ctx.stat(Stat.RANGE);
        var level = ctx.level;
        level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_ROAR.get(), SoundSource.PLAYERS, 3.0F, 0.7F);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5F, 1.4F);
        // Three FX waves, each reaching one more third of the range; the middle wave uses the lighter colour.
        for (int w = 0; w < 3; w++) {
            // The loop index is copied because a lambda can only capture an effectively final
            // variable.
            final int k = w;
            // Waves start 1, 4 and 7 ticks after the cast, so they play after the damage below has
            // already landed.
            com.qualador.eminence.progression.Scheduler.after(level, 1 + w * 3, () -> {
                // With RANGE 12 the waves reach 4, 8 and 12 blocks, and the next line centres them
                // at 3, 6 and 9 blocks along the look vector.
                float reach = range * (k + 1) / 3.0F;
                Vec3 at = eye.add(look.scale(reach * 0.75));
                ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.ARC, at, p.getYRot(), p.getXRot(),
                        0, 1.2F + reach * 0.35F, 8, k == 1 ? DeltaKit.COLOR : DeltaKit.FRENZY);
                var ember = net.minecraft.core.particles.ColorParticleOption.create(
                        com.qualador.eminence.registry.ModParticles.CHARGE_MOTE.get(), k == 1 ? DeltaKit.COLOR : DeltaKit.FRENZY);
                for (int i = 0; i < 18; i++) {
                    Vec3 j = at.add((level.random.nextDouble() - 0.5) * reach * 0.6,
                            (level.random.nextDouble() - 0.5) * 1.2,
                            (level.random.nextDouble() - 0.5) * reach * 0.6);
                    // A count of 0 uses the offsets as a direction with speed 0.6, so the motes
                    // drift forward with a slight upward bias.
                    level.sendParticles(ember, j.x, j.y, j.z, 0, look.x, look.y * 0.3 + 0.05, look.z, 0.6);
                }
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, at.x, p.getY() + 0.2, at.z,
                        6, reach * 0.25, 0.05, reach * 0.25, 0.04);
            }); }
        int hit = 0;
        // The query box is a cube, so the next check trims it to the sphere and cone measured from
        // the eye to each target's centre.
        for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(range))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            if (to.length() > range || to.normalize().dot(look) < CONE_COS) continue;
            if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                Vec3 out = to.normalize();
                // Knockback is horizontal along the direction to the target, with a fixed 0.6
                // lift.
                com.qualador.eminence.util.Push.push(e, out.x * 2.4, 0.6, out.z * 2.4);
                e.hurtMarked = true;
                // Applies Slowness IV (amplifier 3) for 60 ticks, without particles.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3, false, false));
                hit++; } }
        // Only hits that ctx.hit accepts count, so zero hits add 0 and five hits still add 3.
        ShadowService.addResource(p, Math.min(3, hit));   // the roar feeds on what it finds
    }}
