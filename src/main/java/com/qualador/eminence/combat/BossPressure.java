package com.qualador.eminence.combat;

import com.qualador.eminence.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Pressure mechanics for bosses. Two beats, both telegraphed:
 *
 *  • PUNISH — the boss marks its current target. A red ring shows the impact area and after the
 *    wind-up it lands; stand in it and take the hit, step out and the boss is EXPOSED for a short
 *    window (slowed, and {@link BossTuning#capBlow} lets bigger hits through).
 *  • REPEL — if players hit it too often in a short window, it charges and sends out a
 *    shockwave that damages and knocks back everyone close to it.
 */
@EventBusSubscriber(modid = "eminence")
public final class BossPressure {

    /**
     * Both the hit and the per-hit cap are multiplied by this in BossTuning.capBlow. For example,
     * a 420 cap becomes 735, and a 100 hit becomes 175.
     */
    public static final float EXPOSED_MULT = 1.75f;
    /**
     * 60 ticks is 3 s at 20 ticks per second. The boss's slowness lasts the same number of ticks.
     */
    static final int EXPOSED_TICKS = 60;
    static final int RING_RADIUS = 3;
    static final int REPEL_RADIUS = 5;
    static final int MASH_HITS = 14;     // within the 3s window, before the boss answers
    /**
     * Counted in game ticks. Hit times older than this are dropped from State.hits.
     */
    static final int MASH_WINDOW = 60;
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(1f, 0.15f, 0.1f), 1.6f);

    /** Per-boss pressure state, weak-keyed so it never pins an entity. */
    private static final class State {
        int nextPunish = 140;                 // first mark ~7s in
        int windup = -1;                      // >=0 while a punish is charging
        net.minecraft.world.phys.Vec3 mark;
        ServerPlayer marked;
        long exposedUntil = 0;
        /**
         * Game times of player hits, appended in order, so the oldest is always at the front.
         */
        final java.util.ArrayDeque<Long> hits = new java.util.ArrayDeque<>();
        int repelWindup = -1;
        int repelCooldown = 0;
    }
    private static final Map<LivingEntity, State> BOSSES = new WeakHashMap<>();

    private BossPressure() {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof Mob m)) return;
        BossTuning.Profile p = BossTuning.of(m);
        // Profiles with hp 0 never get pressure state. A Nightmare multiplier keeps 0 as 0.
        if (p != null && p.hp() > 0) BOSSES.put(m, new State());
    }

    /** Whether this boss is currently exposed (its marked target dodged the punish) — other systems read it. */
    public static boolean exposed(LivingEntity boss) {
        State s = BOSSES.get(boss);
        // exposedUntil starts at 0, so a boss is never exposed before its first dodge.
        return s != null && boss.level().getGameTime() < s.exposedUntil;
    }

    /** Track recent player hits so the boss can repel a mash. */
    @SubscribeEvent
    public static void onHit(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        State s = BOSSES.get(e.getEntity());
        if (s == null || !(e.getSource().getEntity() instanceof ServerPlayer)) return;
        long now = e.getEntity().level().getGameTime();
        // Pruning happens here, on a new hit, and again in tick() before the size is read, so only
        // hits within the window are counted.
        s.hits.addLast(now);
        while (!s.hits.isEmpty() && now - s.hits.peekFirst() > MASH_WINDOW) s.hits.pollFirst();
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        if (BOSSES.isEmpty()) return;
        // Iterate a copy so removing dead bosses does not disturb the map during the loop.
        for (Map.Entry<LivingEntity, State> en : new ArrayList<>(BOSSES.entrySet())) {
            LivingEntity boss = en.getKey();
            // A weak key can be cleared after the copy was taken, so the key may be null here.
            if (boss == null || !boss.isAlive() || boss.isRemoved()) { BOSSES.remove(boss); continue; }
            if (!(boss.level() instanceof ServerLevel sl) || !(boss instanceof Mob m)) continue;
            tick(sl, m, en.getValue());
        }
    }

    /** Engaged = not dormant, and targeting a live survival player within 28 blocks. */
    private static boolean engaged(Mob boss) {
        // Dormant geo bosses are never pressured.
        if (boss instanceof com.qualador.eminence.entity.mob.GeoBoss g && g.dormant()) return false;
        return boss.getTarget() instanceof ServerPlayer p && p.isAlive()
                && !p.isCreative() && !p.isSpectator() && p.distanceTo(boss) < 28;
    }

    /**
     * Order matters: an active charge resolves before the engagement check. This means a mark or
     * repel always finishes even if the target leaves.
     */
    private static void tick(ServerLevel sl, Mob boss, State s) {
        long now = sl.getGameTime();
        boolean isExposed = now < s.exposedUntil;
        // Sparks every 5th tick while exposed.
        if (isExposed && now % 5 == 0) {    // exposed: show the opening with hit sparks
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.ENCHANTED_HIT,
                    boss.getX(), boss.getY(0.6), boss.getZ(), 6,
                    boss.getBbWidth() * 0.6, boss.getBbHeight() * 0.4, boss.getBbWidth() * 0.6, 0.1);
        }
        // Cooldown ticks down every tick, including during charges and while disengaged.
        if (s.repelCooldown > 0) s.repelCooldown--;

        // Charging a punish: draw the ring, then resolve.
        if (s.windup >= 0) {
            ringFx(sl, s.mark, s.windup);
            // Post-decrement, so a windup of 22 draws for 23 ticks. It lands when the value is 0
            // and then sits at -1, which ends the charge.
            if (s.windup-- == 0) land(sl, boss, s);
            return;
        }
        // Charging a repel.
        if (s.repelWindup >= 0) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    boss.getX(), boss.getY(0.5), boss.getZ(), 4,
                    boss.getBbWidth(), boss.getBbHeight() * 0.4, boss.getBbWidth(), 0.08);
            // Same countdown as the punish: 14 gives 15 ticks of charging before the shockwave.
            if (s.repelWindup-- == 0) repel(sl, boss, s);
            return;
        }
        // Only pressure an engaged boss.
        if (!engaged(boss)) return;

        // Answer the mash: too many recent hits and the boss repels instead of punishing.
        // An exposed boss can't answer.
        while (!s.hits.isEmpty() && now - s.hits.peekFirst() > MASH_WINDOW) s.hits.pollFirst();
        if (!isExposed && s.repelCooldown == 0 && s.hits.size() >= MASH_HITS) {
            // Cleared so the same hits cannot trigger a second repel.
            s.hits.clear();
            s.repelWindup = 14;
            if (com.qualador.eminence.EminenceMod.DEBUG)
                com.qualador.eminence.EminenceMod.LOGGER.info("[pressure] repel");
            // 240 ticks is 12 s, counted from the trigger, so the 15-tick charge uses part of it.
            s.repelCooldown = 240;
            boss.playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.6f, 1.4f);
            for (ServerPlayer p : near(sl, boss, 12))
                p.displayClientMessage(net.minecraft.network.chat.Component
                        .translatable("boss.eminence.repel").withStyle(ChatFormatting.GOLD), true);
            return;
        }

        if (isExposed) return;          // no new punish while exposed
        // Counts down only while engaged, not exposed and not charging, so the interval starts
        // after a land.
        if (--s.nextPunish > 0) return;
        // Mark the boss's own target, not just the nearest player.
        ServerPlayer target = (ServerPlayer) boss.getTarget();
        boolean late = boss.getHealth() < boss.getMaxHealth() * 0.4f;
        s.marked = target;
        // A snapshot: the ring stays where the target stood when marked.
        s.mark = target.position();
        s.windup = late ? 16 : 22;                 // shorter wind-up below 40% health
        // nextInt(80) adds 0 to 79, giving 160 to 239 ticks below 40% health, otherwise 220 to
        // 299.
        s.nextPunish = (late ? 160 : 220) + boss.getRandom().nextInt(80);
        com.qualador.eminence.entity.ShadowFxEntity.spawn(sl,
                com.qualador.eminence.entity.ShadowFxEntity.Kind.RING,
                s.mark.add(0, 0.05, 0), 0, 0, 0, RING_RADIUS, s.windup + 2, 0xFFFF2A1A);
        sl.playSound(null, target.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, 1.4f, 0.6f);
        if (com.qualador.eminence.EminenceMod.DEBUG)
            com.qualador.eminence.EminenceMod.LOGGER.info("[pressure] mark {} windup={}",
                    target.getGameProfile().getName(), s.windup);
        target.displayClientMessage(net.minecraft.network.chat.Component
                .translatable("boss.eminence.punish").withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
    }

    /** The telegraph ring — drawn every couple of ticks during the wind-up. */
    private static void ringFx(ServerLevel sl, net.minecraft.world.phys.Vec3 c, int left) {
        // Drawn on even remaining ticks only, as 24 points 15 degrees apart.
        if (left % 2 != 0) return;
        for (int i = 0; i < 24; i++) {
            double a = i / 24.0 * Math.PI * 2;
            sl.sendParticles(RED, c.x + Math.cos(a) * RING_RADIUS, c.y + 0.15,
                    c.z + Math.sin(a) * RING_RADIUS, 1, 0, 0, 0, 0);
        }
    }

    private static void land(ServerLevel sl, Mob boss, State s) {
        net.minecraft.world.phys.Vec3 c = s.mark;
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, c.x, c.y + 0.3, c.z, 4, 1.2, 0.2, 1.2, 0);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LAVA, c.x, c.y + 0.2, c.z, 14, 1.2, 0.1, 1.2, 0);
        sl.playSound(null, c.x, c.y, c.z, ModSounds.BOSS_PUNISH.get(), SoundSource.HOSTILE, 2.2f, 1f);
        boolean dodged = false;
        boolean markedInside = false;
        for (ServerPlayer p : sl.getEntitiesOfClass(ServerPlayer.class,
                new net.minecraft.world.phys.AABB(c, c).inflate(RING_RADIUS, 3, RING_RADIUS))) {
            if (p.isCreative() || p.isSpectator()) continue;
            if (horizontal(p.position(), c) > RING_RADIUS) continue;
            if (p == s.marked) markedInside = true;
            // For example, a 20 HP player takes 20 × 0.30 + 4 = 10.
            float dmg = p.getMaxHealth() * 0.30f + 4;
            // Cleared so recent damage immunity does not absorb the landing.
            p.invulnerableTime = 0;
            boolean hurt = p.hurt(sl.damageSources().mobAttack(boss), dmg);
            // If hurt() returns false for the marked player, that also counts as a dodge.
            if (!hurt && p == s.marked) dodged = true;
        }
        // A marked player outside the circle counts as dodging only if still alive.
        if (s.marked != null && s.marked.isAlive() && !markedInside) dodged = true;   // stepped OUT = dodged
        if (com.qualador.eminence.EminenceMod.DEBUG)
            com.qualador.eminence.EminenceMod.LOGGER.info("[pressure] land dodged={}", dodged);
        if (dodged) expose(sl, boss, s);
        // Cleared so the state does not keep a reference to the player.
        s.marked = null;
    }

    private static void expose(ServerLevel sl, Mob boss, State s) {
        s.exposedUntil = sl.getGameTime() + EXPOSED_TICKS;
        // Amplifier 3, with ambient and visible particles both off.
        boss.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, EXPOSED_TICKS, 3, false, false));
        boss.playSound(ModSounds.COMBAT_PARRY.get(), 1.6f, 0.8f);
        com.qualador.eminence.entity.ShadowFxEntity.spawn(sl,
                com.qualador.eminence.entity.ShadowFxEntity.Kind.RING,
                boss.position().add(0, boss.getBbHeight() * 0.5, 0), 0, 0, 0,
                2.2f, 12, 0xFFFFD24A);
        for (ServerPlayer p : near(sl, boss, 24))
            p.displayClientMessage(net.minecraft.network.chat.Component
                    .translatable("boss.eminence.exposed").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
    }

    private static void repel(ServerLevel sl, Mob boss, State s) {
        net.minecraft.world.phys.Vec3 c = boss.position();
        com.qualador.eminence.entity.ShadowFxEntity.spawn(sl,
                com.qualador.eminence.entity.ShadowFxEntity.Kind.RING,
                c.add(0, 0.1, 0), 0, 0, 0, REPEL_RADIUS, 12, 0xFFFFB040);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 1, 0, 0, 0, 0);
        boss.playSound(ModSounds.IMPACT_SLAM.get(), 2.0f, 1f);
        // near() measures from entity positions, so the radius is counted from the boss's
        // position.
        for (ServerPlayer p : near(sl, boss, REPEL_RADIUS)) {
            if (p.isCreative() || p.isSpectator()) continue;
            float dmg = p.getMaxHealth() * 0.20f + 3;
            if (p.hurt(sl.damageSources().mobAttack(boss), dmg)) {
                net.minecraft.world.phys.Vec3 out = p.position().subtract(c).multiply(1, 0, 1);
                // A player standing at the boss's centre would give a zero vector, so they are
                // pushed along +x instead.
                out = out.lengthSqr() < 1e-3 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : out.normalize();
                com.qualador.eminence.util.Push.push(p, out.x * 1.4, 0.5, out.z * 1.4);
            }
        }
    }

    /**
     * Height is ignored, so the ring check is a pure circle.
     */
    private static double horizontal(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static List<ServerPlayer> near(ServerLevel sl, LivingEntity boss, double r) {
        // The box is a coarse prefilter; the predicate applies the exact distance.
        return sl.getEntitiesOfClass(ServerPlayer.class, boss.getBoundingBox().inflate(r),
                p -> p.distanceTo(boss) <= r);
    }
}
