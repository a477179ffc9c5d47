package com.qualador.eminence.character.delta;

import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/** Delta's passive kit: night vision while he is active, blood markers on low-health enemies and players
 *  (and 20% more damage against them), a speed boost on long sprints, a resource point per kill, and the
 *  state bits synced to every tracking client. */
public final class DeltaBeast {
    /** Health fraction below which a target counts as prey. */
    public static final float PREY = 0.35F;
    /** state bit 0 — Delta is the active character. */
    public static final int ACTIVE = 1;
    /** state bit 1 — Delta is in form.
     *  Bits 8 and up carry the resource %, rounded down to tens. */
    public static final int FORM = 2;
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.75F, 0.02F, 0.05F), 1);
    /**
     * Holds the last state sent per player, so a packet goes out only when the state changes.
     * Entries leave only through forget.
     */
    private static final java.util.Map<UUID, Integer> SENT = new java.util.HashMap<>();
    private static final Map<UUID, Integer> SPRINT = new HashMap<>();
    /**
     * 400 ticks is 20 s.
     */
    private static final int NIGHT_TICKS = 400;

    private DeltaBeast() {}

    public static boolean isDelta(ServerPlayer sp) {
        // Calling equals on the literal keeps a null active id from throwing.
        return "delta".equals(ShadowService.data(sp).active());
    }

    /** Packs the state sent to clients; for other characters it carries the V1 flag or the persona look. */
    public static int state(ServerPlayer sp) {
        if (!isDelta(sp)) {
            if (V1Kit.active(sp)) return V1Kit.LOOK;
            return com.qualador.eminence.progression.Personas.look(sp);
        }
        // Bits 8 and up: resource %, rounded down to tens.
        float max = ShadowService.resourceMax(sp);
        // The max <= 0 guard avoids dividing by zero. The percentage is rounded, then floored to
        // tens and capped at 100. Resource 67 of 100 gives 60, which is sent as 60 << 8.
        int pct = max <= 0 ? 0 : Math.round(100F * ShadowService.resource(sp) / max);
        return ACTIVE | (ShadowService.inForm(sp) ? FORM : 0)
                | (Math.min(100, pct / 10 * 10) << 8);
    }

    private static void nightVision(ServerPlayer sp, boolean delta) {
        MobEffectInstance cur = sp.getEffect(MobEffects.NIGHT_VISION);
        // Only the effect this class adds counts as "ours": ambient, particles hidden, no longer
        // than NIGHT_TICKS. A night vision from another source is never refreshed or removed here.
        boolean ours = cur != null && cur.isAmbient() && !cur.isVisible() && cur.getDuration() <= NIGHT_TICKS;
        if (delta) {
            // It is re-added once it falls below 380 ticks, so roughly once a second rather than
            // every tick.
            if (cur == null || (ours && cur.getDuration() < NIGHT_TICKS - 20))
                sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, NIGHT_TICKS, 0, true, false, false));
        } else if (ours) {
            sp.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    /** Per tick: syncs the state when it changes, keeps night vision, the sprint boost and the prey markers. */
    public static void tick(ServerPlayer sp) {
        int st = state(sp);
        Integer was = SENT.get(sp.getUUID());
        // The null check comes first because comparing a null Integer with an int would unbox and
        // throw.
        if (was == null || was != st) {
            SENT.put(sp.getUUID(), st);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp, new Payloads.BeastState(sp.getId(), st));
        }
        // Zeta keeps night vision too, though the rest of this kit is Delta's only.
        nightVision(sp, (st & ACTIVE) != 0 || "zeta".equals(ShadowService.data(sp).active()));
        // Leaving Delta clears the sprint counter, so a later switch starts at zero.
        if ((st & ACTIVE) == 0) { SPRINT.remove(sp.getUUID()); return; }

        ServerLevel sl = sp.serverLevel();
        // Sprint counter: grows on the ground, holds while airborne, resets when not sprinting.
        int run = sp.isSprinting() && sp.onGround()
                ? SPRINT.getOrDefault(sp.getUUID(), 0) + 1
                : sp.isSprinting() ? SPRINT.getOrDefault(sp.getUUID(), 0) : 0;
        SPRINT.put(sp.getUUID(), run);
        // After 30 sprint ticks, refresh speed every 10 ticks; stronger at 70% resource or more.
        if (run >= 30 && run % 10 == 0) {
            int amp = (st >> 8) >= 70 ? 1 : 0;
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 14, amp, false, false, false));
        }
        if (run >= 30 && run % 3 == 0) {   // footfalls wear the ground he's covering
            var below = sl.getBlockState(sp.blockPosition().below());
            if (!below.isAir())
                sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                        ParticleTypes.BLOCK, below), sp.getX(), sp.getY() + 0.1, sp.getZ(), 3, 0.2, 0.02, 0.2, 0.1);
        }
        if (sp.tickCount % 4 == 0) {
            // Each scan covers 28 blocks around Delta. Passing sp to sendParticles shows the
            // markers to Delta alone.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    sp.getBoundingBox().inflate(28), e -> e != sp && e.isAlive()
                    && (e instanceof net.minecraft.world.entity.monster.Enemy || e instanceof net.minecraft.world.entity.player.Player)
                    && e.getHealth() < e.getMaxHealth() * PREY)) {
                sl.sendParticles(sp, BLOOD, true, e.getX() + (sp.getRandom().nextDouble() - 0.5) * 0.4,
                        e.getY() + 0.1, e.getZ() + (sp.getRandom().nextDouble() - 0.5) * 0.4, 2, 0.1, 0.02, 0.1, 0);
                if (sp.tickCount % 16 == 0)
                    sl.sendParticles(sp, BLOOD, true, e.getX(), e.getY(0.9), e.getZ(), 3, 0.2, 0.3, 0.2, 0);
            }
        }
    }

    /** @return outgoing-damage multiplier for the hit Delta is landing — the prey rule + nothing else. */
    public static float outgoingMultiplier(ServerPlayer sp, LivingEntity target) {
        // Bosses never take the prey bonus.
        if (!isDelta(sp) || target instanceof GeoBoss) return 1.0F;
        // The health test is strictly below 35%, so at 20 max health the target must be under 7.
        return target.getHealth() < target.getMaxHealth() * PREY ? 1.2F : 1.0F;
    }

    /** A kill grants one resource and sometimes a growl. */
    public static void onKill(ServerPlayer sp, net.minecraft.world.entity.LivingEntity dead) {
        if (!isDelta(sp)) return;
        ShadowService.addResource(sp, 1);
        // One kill in three growls.
        if (sp.getRandom().nextInt(3) == 0)
            sp.serverLevel().playSound(null, sp.blockPosition(),
                    ModSounds.DELTA_GROWL.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
    }

    /** A watcher just came into range of someone — send them that player's current state. */
    public static void startTracking(ServerPlayer watcher, ServerPlayer target) {
        // This goes straight to the watcher and leaves SENT untouched, since SENT records what was
        // broadcast, not who has seen it.
        PacketDistributor.sendToPlayer(watcher, new Payloads.BeastState(target.getId(), state(target)));
    }

    /**
     * Clears both maps for this player; otherwise their entries stay for as long as the maps live.
     */
    public static void forget(ServerPlayer sp) {
        SENT.remove(sp.getUUID());
        SPRINT.remove(sp.getUUID());
    }
}
