/*
 * Channeling shows a ring at the aimed ground spot. Firing aims again and drops a large coin from
 * 18 blocks above that spot, then polls once per tick until the coin lands, dies or 60 ticks pass,
 * and runs crash once. The crash deals true damage in a sphere, pushes targets outward, breaks
 * blocks, plays effects and shakes nearby players' screens. With the BAILOUT upgrade it also drops
 * 30 small coins over time. The impact happens at the aimed ground point, not wherever the coin
 * ends up.
 */
package com.qualador.eminence.character.gamma;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * γ Ultimate — a colossal Mitsugoshi coin crashes from the sky: kill zone,
 * crater, shockwave. With the bailout upgrade it also rains coins on impact.
 */
public final class MarketCrash extends Ability {
    public static final String ID = "market_crash";

    public MarketCrash() {
        super(ID, 40, true);
        anim("order_ready", "order_point");
        scale(Stat.DAMAGE, Scaling.of(500, 1300, 1.1f));
        scale(Stat.RADIUS, Scaling.of(7, 12));
        scale(Stat.CHANNEL, Scaling.of(60, 40));
        scale(Stat.MANA_COST, Scaling.of(220, 170));
        scale(Stat.COOLDOWN, Scaling.of(2800, 1700));
    }

    @Override
    public int channelTicks(AbilityStats stats) {
        // The scaled CHANNEL stat can shorten the channel, but never below 10 ticks.
        return Math.max(10, stats.getInt(Stat.CHANNEL));
    }

    @Override
    public void onChannelStart(CastContext ctx, int total) {
        super.onChannelStart(ctx, total);
        // The ring lasts 20 ticks past the channel. It marks where the player aimed at channel
        // start, but fire aims again, so turning during the channel moves the impact away from the
        // ring.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, aim(ctx.player, 40).add(0, 0.1, 0), 0, 0, 0,
                ctx.stat(Stat.RADIUS), total + 20, 0xFFFFD24A);
    }

    static Vec3 aim(ServerPlayer p, double range) {
        return Aim.ground(p, range);
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 ground = aim(p, 40);
        float r = ctx.stat(Stat.RADIUS);
        // Spawn high above, drop fast.
        ShadowBladeEntity coin = ShadowBladeEntity.launch(p, ground.add(0, 18, 0), new Vec3(0, -0.3, 0), 0, 40,
                r * 0.9f, 0, 0xFFFFD24A, true, ID).style(3);
        coin.gravity = 0.09f;
        // A one-element array lets the scheduled lambdas share a mutable flag, which stops crash
        // from running more than once.
        boolean[] done = { false };
        // This is replaced with a no-op; only the scheduled checks below trigger the crash.
        coin.onEnd = pos -> {
        };
        // There are sixty checks, one per tick. The first check that finds the coin within 0.5
        // blocks above the ground, dead, or at tick 60 triggers the crash, so the coin never falls
        // longer than 60 ticks.
        for (int t = 1; t <= 60; t++) {
            boolean last = t == 60;
            Scheduler.after(ctx.level, t, () -> {
                if (done[0]) return;
                if (coin.getY() <= ground.y + 0.5 || !coin.isAlive() || last) {
                    done[0] = true;
                    coin.discard();
                    crash(ctx, ground, r);
                }
            });
        }
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.2f,
                0.5f);
    }

    private void crash(CastContext ctx, Vec3 at, float r) {
        ServerPlayer p = ctx.player;
        for (LivingEntity e : ctx.targetsInSphere(at.add(0, 1, 0), r)) {
            CastContext.dealTrueDamage(p, e, ctx.stat(Stat.DAMAGE), null, ID);
            // This is the horizontal direction away from the impact point. A target straight above
            // the centre gets a zero vector from normalize, so it is only lifted.
            Vec3 out = e.position().subtract(at).multiply(1, 0, 1).normalize();
            Push.push(e, out.x * 1.8, 0.9, out.z * 1.8);
            e.hurtMarked = true;
        }
        // The crater radius is a little over half the kill radius.
        BlockBreaker.sphere(p, ctx.level, at, r * 0.55f, BlockBreaker.signaturePower(ctx));
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.2, 0), 0, 0, 0, r * 1.8f, 24,
                0xFFFFD24A);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, r * 0.4f, 20, 0xFFFFE9A0);
        ctx.level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.6, at.z, 14,
                r * 0.45, 0.3, r * 0.45, 0);
        ctx.level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.x, at.y + 0.5, at.z,
                30, r * 0.4, 0.2, r * 0.4, 0.03);
        ctx.level.playSound(null, at.x, at.y, at.z, ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 4,
                0.8f);
        ctx.level.playSound(null, at.x, at.y, at.z, ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 3,
                0.7f);
        for (ServerPlayer near : ctx.level.players()) {
            // Distance is measured from the caster, not from the impact point. Shake intensity
            // falls linearly from 1.4 at 0 blocks to 0.9 at 30 and about 0.4 near 60.
            double d = near.distanceTo(p);
            if (d < 60)
                PacketDistributor.sendToPlayer(near,
                        new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, (float) (1.4 - d / 60), 24));
        }
        // Bailout: rain coins.
        if (ctx.has(GammaKit.BAILOUT)) {
            RandomSource rnd = p.getRandom();
            // Coins fall every 2 ticks from tick 4 to tick 62, each dealing 3% of DAMAGE.
            for (int i = 0; i < 30; i++)
                Scheduler.after(ctx.level, 4 + i * 2, () -> {
                    // Taking the square root of the uniform value spreads drop points evenly over
                    // a disc of radius 1.3 r instead of crowding them at the centre.
                    double a = rnd.nextDouble() * Math.PI * 2, d = Math.sqrt(rnd.nextDouble()) * r * 1.3;
                    ShadowBladeEntity c = ShadowBladeEntity.launch(p,
                            at.add(Math.cos(a) * d, 12, Math.sin(a) * d), new Vec3(0, -0.6, 0),
                            ctx.stat(Stat.DAMAGE) * 0.03f, 14, 1, 0, 0xFFFFD24A, false, ID).style(3);
                    c.gravity = 0.12f;
                });
        }
    }
}
