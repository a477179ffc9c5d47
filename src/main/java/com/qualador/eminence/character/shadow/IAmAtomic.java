package com.qualador.eminence.character.shadow;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Achievements;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>I Am Atomic</b> — ultimate. The caster hovers while a charge builds around him, the voice
 * line plays near the end of the channel, and on release the charge ignites into a huge blast.
 */
public final class IAmAtomic extends Ability {

    public static final String ID = "i_am_atomic";
    /** Tint of the charge ring. */
    public static final int COLOR = 0xFF9FD8FF;
    /**
     * Ticks before the channel ends at which the voice line and subtitle fire.
     */
    public static final int VOICE_LEAD = 74;

    public IAmAtomic() {
        super(ID, 40, true);
        anim("atomic", "atomic_release");
        scale(Stat.RADIUS, Scaling.of(18, 44));
        scale(Stat.DAMAGE, Scaling.of(2000, 5000, 1.10f));
        scale(Stat.CHANNEL, Scaling.of(300, 240));
        scale(Stat.MANA_COST, Scaling.of(260, 200));
        scale(Stat.COOLDOWN, Scaling.of(3600, 1800));
    }

    /**
     * One pending charge per caster. Entries are removed by both fire() and onChannelCancel().
     */
    private static final Map<UUID, AtomicBlastEntity> CHARGES = new HashMap<>();
    /** Hover height above where the rite began, so he drifts up to it and settles there for the duration. */
    private static final Map<UUID, Double> HOVER = new HashMap<>();

    /**
     * The channel never lasts less than 10 ticks.
     */
    @Override public int channelTicks(AbilityStats s) { return Math.max(10, s.getInt(Stat.CHANNEL)); }

    @Override
    public void onChannelTick(CastContext c, int tick, int total) {
        ServerPlayer p = c.player;
        // The hover target is fixed once, 4 blocks above his Y on the first channel tick.
        if (tick == 1) HOVER.put(p.getUUID(), p.getY() + 4);
        double target = HOVER.getOrDefault(p.getUUID(), p.getY());
        // Rise to the hover height, then hold there with slow falling.
        p.removeEffect(MobEffects.LEVITATION);
        // Both effects last 3 ticks and are renewed each tick, so they lapse soon after the
        // channel stops. Levitation is cleared first so he switches to slow falling as soon as he
        // reaches the target.
        if (p.getY() < target) p.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 3, 0, false, false, false));
        else p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 3, 0, false, false, false));
        // The last tick gives 140 ticks of slow falling, matching the 140-tick invulnerability
        // granted in fire().
        if (tick >= total - 1) p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 140, 0, false, false, false));
        // This keeps the hover from building up fall damage.
        p.resetFallDistance();
        ShadowService.grantIframes(p, 5);
        // The charge is only stored later on tick 1, so this is null on that tick. The cinematic
        // waits for tick 3.
        AtomicBlastEntity myCharge = CHARGES.get(p.getUUID());
        // Start the charge cinematic on the caster's client.
        if (tick == 3 && myCharge != null) {
            PacketDistributor.sendToPlayer(p,
                    new Payloads.Cinematic(myCharge.getId(), 4, total + 400, "", "", p.getYRot(), total - 1, myCharge.radius()));
        }

        Vec3 core = p.position().add(0, 0.9, 0);
        RandomSource rnd = p.getRandom();
        // f runs from 1/total up to 1. At f = 0.5 there are 11 motes from a 9.5-block shell; at f
        // = 1 there are 18 from 7 blocks.
        float f = tick / (float) total;
        // Motes fall inward to the core; more of them, from a tighter shell, as the charge builds.
        int motes = 4 + (int) (f * 14);
        double shell = 7f + (1f - f) * 5f;
        for (int i = 0; i < motes; i++) {
            Vec3 d = new Vec3(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize();
            Vec3 at = core.add(d.scale(shell));
            // A count of 0 makes (-d) the direction, so each mote flies toward the core at 0.45.
            c.level.sendParticles(ModParticles.ATOMIC_MOTE.get(), at.x, at.y, at.z, 0, -d.x, -d.y, -d.z, 0.45);
        }
        // Shadow motes rising in a ring around his feet.
        if (tick % 2 == 0) {
            for (int i = 0; i < 4; i++) {
                double a = rnd.nextDouble() * Math.PI * 2, r = 1.6 + rnd.nextDouble() * 1.4;
                c.level.sendParticles(ModParticles.SHADOW_MOTE.get(), p.getX() + Math.cos(a) * r, p.getY() + 0.1, p.getZ() + Math.sin(a) * r,
                        0, 0, 1, 0, 0.06);
            }
        }
        if (tick == 1) {
            // This uses the same radius rule as fire(), so the charge matches the eventual blast.
            float radius = c.stat(Stat.RADIUS) * (c.has("atomic_all_range") ? 1.5f : 1f);
            CHARGES.put(p.getUUID(), AtomicBlastEntity.charge(p, p.position().add(0, 1, 0), radius, total - 1));
            c.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.ATOMIC_CHARGE.get(), SoundSource.PLAYERS, 3f, 1f);
            ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, 6, total, COLOR);
        }
        // The voice line plays VOICE_LEAD ticks before the channel ends.
        int voiceAt = Math.max(2, total - VOICE_LEAD);
        if (tick == voiceAt) {
            if (EminenceMod.DEBUG)
                EminenceMod.LOGGER.info("[atomic] voice at channel tick {} of {}, game {}",
                        tick, total, p.level().getGameTime());
            // Passing the caster excludes him from this broadcast.
            c.level.playSound(p, p.getX(), p.getY(), p.getZ(), ModSounds.ATOMIC_VOICE.get(), SoundSource.PLAYERS, 3f, 1f);
            title(c, p, Component.translatable("ability.eminence.i_am_atomic.subtitle"), 4, 30, 2);
        }
    }

    private static void title(CastContext c, ServerPlayer caster, Component text, int in, int stay, int out) {
        for (ServerPlayer pl : c.level.players()) {
            // Only players within 96 blocks of the caster see the title.
            if (pl.distanceToSqr(caster) > 96 * 96) continue;
            pl.connection.send(new ClientboundSetTitlesAnimationPacket(in, stay, out));
            // The subtitle is blanked so no earlier subtitle shows under the new title.
            pl.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
            pl.connection.send(new ClientboundSetTitleTextPacket(text));
        }
    }

    @Override
    public void onChannelCancel(CastContext c) {
        AtomicBlastEntity e = CHARGES.remove(c.player.getUUID());
        HOVER.remove(c.player.getUUID());
        // The entity is discarded only if one exists and has not already been removed.
        if (e != null && !e.isRemoved()) e.discard();
        // End the cinematic on the caster's client too.
        PacketDistributor.sendToPlayer(c.player,
                new Payloads.Cinematic(c.player.getId(), 5, 0, "", "", 0, 0, 0));
    }

    @Override
    public void fire(CastContext c) {
        Achievements.grant(c.player, "i_am_atomic");
        ServerPlayer p = c.player;
        title(c, p, Component.translatable("ability.eminence.i_am_atomic.shout"), 0, 30, 15);
        Vec3 center = p.position().add(0, 1, 0);
        // Same radius rule as the charge, so an ignited charge and a direct detonation match.
        float radius = c.stat(Stat.RADIUS);
        boolean allRange = c.has("atomic_all_range");
        if (allRange) radius *= 1.5f;

        // Ignite the held charge if there is one, otherwise detonate directly.
        AtomicBlastEntity held = CHARGES.remove(p.getUUID());
        if (held != null && !held.isRemoved()) held.ignite(radius, c.stat(Stat.DAMAGE), allRange, id);
        else AtomicBlastEntity.detonate(p, center, radius, c.stat(Stat.DAMAGE), allRange, id);
        c.level.playSound(null, center.x, center.y, center.z, ModSounds.ATOMIC_BLAST.get(), SoundSource.PLAYERS, 8f, 1f);
        c.level.playSound(null, center.x, center.y, center.z, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 6f, 0.7f);

        // Stop hovering and keep him protected while he drifts down.
        HOVER.remove(p.getUUID());
        ShadowService.grantIframes(p, 140);
    }
}
