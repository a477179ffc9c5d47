/*
 * Drains every stack of shadow resource, then hits targets around the caster with a true-damage
 * blast that grows 5% per drained stack and hurls them outward. After the blast it applies four
 * potion effects, a form and a damage buff, all lasting DURATION ticks, with the damage buff also
 * rising per stack. Every player within 32 blocks, the caster included, receives a screen-shake
 * payload and a red action-bar message. aura then reschedules itself every 4 steps to draw
 * particles, stopping when its countdown runs out, the caster dies or the damage buff is gone.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.Push;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Delta ultimate: drains all shadow resource for a roaring knockback blast that
 * grows with the drained stacks, then grants a timed form with speed, strength,
 * resistance, jump and a damage buff, with an aura flickering while the buff lasts.
 */
public final class PrimalHunt extends Ability {
    public static final String ID = "primal_hunt";

    public PrimalHunt() {
        super(ID, 40, true);
        anim("delta_howl_wind", "delta_transform");
        scale(Stat.DAMAGE, Scaling.of(150f, 450f, 1.1f));
        scale(Stat.RADIUS, Scaling.of(6f, 10f));
        scale(Stat.DURATION, Scaling.of(200f, 400f));
        scale(Stat.MANA_COST, Scaling.of(150f, 110f));
        scale(Stat.COOLDOWN, Scaling.of(2400f, 1400f));
    }

    @Override public int channelTicks(AbilityStats s) {
        return 36;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The drained amount is used twice, once for the blast damage and once for the damage
        // buff.
        float stacks = ShadowService.drainResource(p);
        int dur = Math.round(ctx.stat(Stat.DURATION));
        float r = ctx.stat(Stat.RADIUS);

        // Roar: knockback AOE scaled by consumed stacks
        float roarDmg = ctx.stat(Stat.DAMAGE) * (1f + stacks * 0.05f);
        // With 10 drained stacks the blast deals DAMAGE × 1.5, and with none it deals plain
        // DAMAGE; the sphere is centred 1 block above the feet.
        for (LivingEntity e : ctx.targetsInSphere(p.position().add(0, 1, 0), r)) {
            if (ctx.hitTrue(e, roarDmg)) {
                // Horizontal outward direction; it is zero for a target straight above, leaving
                // only the 0.8 lift.
                Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                Push.push(e, out.x * 1.8, 0.8, out.z * 1.8);
                e.hurtMarked = true;
            }
        }

        // Form buffs
        boolean feral = ctx.has("primal_apex");
        // Amplifier 2 is Speed III, raised to Speed IV when primal_apex is present; effects are
        // not ambient, hide particles and show their icon.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, feral ? 3 : 2, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, dur, 1, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 0, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.JUMP, dur, 1, false, false, true));
        // enter the form for the duration
        ShadowService.startForm(p, dur);
        // Buff is 0.3 + 0.04 per stack, plus 0.25 with primal_apex; e.g. 10 stacks with
        // primal_apex gives 0.95.
        ShadowService.grantDamageBuff(p, 0.3f + stacks * 0.04f + (feral ? 0.25f : 0f), dur);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0),
                0f, 0f, 0f, r * 1.3f, 20, DeltaKit.FRENZY);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_ROAR.get(),
                SoundSource.PLAYERS, 3f, 1.1f);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.WOLF_HOWL,
                SoundSource.PLAYERS, 3f, 0.6f);
        // nearby players get a screen effect and the shout message
        for (ServerPlayer near : ctx.level.players()) {
            // level.players() includes the caster, at distance 0, so they also get the shake and
            // message.
            if (near.distanceTo(p) < 32) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(near,
                        new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, 1f, 25));
                // Passing true shows the text on the action bar instead of in chat.
                near.displayClientMessage(Component.translatable("ability.eminence.primal_hunt.shout")
                        .withStyle(ChatFormatting.RED), true);
            }
        }
        // The duration serves as the aura's countdown, so DURATION 200 allows at most 50 particle
        // bursts.
        aura(ctx, dur);
    }

    /** Particles around the player while the damage buff lasts. */
    private void aura(CastContext ctx, int left) {
        if (left <= 0) return;
        Scheduler.after(ctx.level, 4, () -> {
            ServerPlayer p = ctx.player;
            // Checking the buff ends the aura early if the buff is removed before the countdown
            // reaches zero.
            if (!p.isAlive() || !ShadowService.hasDamageBuff(p)) return;
            // One random angle places the shadow mote and the flame on opposite sides of a
            // 0.9-block circle.
            double a = p.getRandom().nextDouble() * Math.PI * 2;
            ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), p.getX() + Math.cos(a) * 0.9,
                    p.getY() + 0.1, p.getZ() + Math.sin(a) * 0.9, 1, 0.05, 0.05, 0.05, 0.01);
            ctx.level.sendParticles(ParticleTypes.SMALL_FLAME, p.getX() - Math.cos(a) * 0.9,
                    p.getY() + 0.15, p.getZ() - Math.sin(a) * 0.9, 1, 0.05, 0.05, 0.05, 0.005);
            aura(ctx, left - 4);
        });
    }
}
