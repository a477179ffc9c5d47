package com.qualador.eminence.combat;

import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.util.Push;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Air combo. Launch enemies into a juggle; each hit in the air raises the combo rank.
 * End it with a heavy hit for a screen-shaking ground slam — big damage to everything around.
 */
public final class AirCombo {

    public static final String[] RANKS = {"", "D", "C", "B", "A", "S", "SS", "SSS"};
    /**
     * Thresholds are ascending hit counts; reaching RANK_AT[i] gives rank i + 1, so ranks run 0 to
     * 7 and index both RANKS and RANK_BONUS.
     */
    private static final int[] RANK_AT = {3, 6, 10, 16, 24, 36, 50};
    private static final float[] RANK_BONUS = {0f, 0f, 0.03f, 0.06f, 0.10f, 0.15f, 0.20f, 0.30f};
    private static final int WINDOW = 60;       // ground combo
    private static final int AIR_WINDOW = 80;   // juggles run longer
    private static final int JUGGLE_TICKS = 50;
    private static final int KEEP_TICKS = 24;

    /**
     * Maps each entity to the game time its juggle ends, not to a duration.
     */
    private static final Map<UUID, Long> JUGGLED = new HashMap<>();
    private static final Map<UUID, Chain> CHAINS = new HashMap<>();

    private static final class Chain {
        /**
         * last starts far enough in the past that a new chain is already expired; juggled holds an
         * entity id, and -1 means no target.
         */
        int hits, air; long last = -1000; int juggled = -1;
    }
    private AirCombo() {}

    private static Chain chain(ServerPlayer p) {
        return CHAINS.computeIfAbsent(p.getUUID(), k -> new Chain());
    }

    /**
     * Counts the thresholds reached, e.g. 10 hits pass 3, 6 and 10 for rank 3 ("B"), and 2 hits
     * give rank 0 (blank).
     */
    public static int rank(int hits) {
        int r = 0;
        while (r < RANK_AT.length && hits >= RANK_AT[r]) r++;
        return r;
    }

    private static boolean alive(Chain c, long now) {
        // The longer window applies only once an air hit has landed; launch resets air, so the
        // ground window applies until then.
        int w = c.air > 0 ? AIR_WINDOW : WINDOW;
        return now - c.last <= w;
    }

    private static void send(ServerPlayer p, Chain c, int event) {
        // The HUD gets the same window that alive() uses. Event codes used here are 0 for a hit, 1
        // for a launch, 2 for a slam and 3 for a hurt.
        PacketDistributor.sendToPlayer(p, new Payloads.ComboHud(c.hits, rank(c.hits), event,
                c.juggled, c.air > 0 ? AIR_WINDOW : WINDOW, c.air));
    }

    /** Launch the target into the air. */
    public static void launch(LivingEntity target, ServerPlayer by) {
        launch(target, by, !by.isShiftKeyDown()); // crouch cancels the follow-up leap
    }

    /**
     * Only entities of moderate size and health can be juggled; larger ones just have
     * their upward motion capped.
     */
    public static boolean launchable(LivingEntity e) {
        return e.getBbWidth() <= 1.6f && e.getBbHeight() <= 3.2f && e.getMaxHealth() <= 400f;
    }

    public static void launch(LivingEntity target, ServerPlayer by, boolean follow) {
        // Oversized targets get no juggle, chain update or HUD event; only their vertical speed is
        // capped.
        if (!launchable(target)) {
            Vec3 v = target.getDeltaMovement();
            Push.set(target, v.x, Math.min(v.y, 0.15), v.z); // cap upward motion instead of juggling
            return;
        }
        long now = by.level().getGameTime();
        JUGGLED.put(target.getUUID(), now + JUGGLE_TICKS);
        Combo.lockNotice(target); // notify the juggled target
        Chain c = chain(by);
        // A launch continues a live chain but starts a fresh count if the last hit has expired.
        if (!alive(c, now)) c.hits = 0;
        c.air = 0; c.last = now; c.juggled = target.getId();
        if (follow) {
            // pull the caster into the air too
            Vec3 v = by.getDeltaMovement();
            by.setDeltaMovement(v.x * 0.3, 0.92, v.z * 0.3);
            by.hurtMarked = true;
            by.resetFallDistance();
        }
        ServerLevel sl = by.serverLevel();
        sl.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY() + 0.1, target.getZ(), 12, 0.4, 0.05, 0.4, 0.08);
        sl.playSound(null, target.blockPosition(), com.qualador.eminence.registry.ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 1f, 1.15f);
        send(by, c, 1);
    }

    /** Debug: pin an enemy in the juggle loop. */
    public static void debugJuggle(LivingEntity t) {
        JUGGLED.put(t.getUUID(), t.level().getGameTime() + JUGGLE_TICKS);
        com.qualador.eminence.combat.Combo.lockNotice(t);
    }

    /** Ticks of juggle left. */
    static int juggleLeft(LivingEntity e) {
        Long until = JUGGLED.get(e.getUUID());
        // Clamped to 0 once the expiry has passed, so an expired entry reads like no entry.
        return until == null ? 0 : (int) Math.max(0, until - e.level().getGameTime());
    }

    public static boolean juggled(LivingEntity e) {
        Long until = JUGGLED.get(e.getUUID());
        return until != null && e.level().getGameTime() < until;
    }

    /** Keeps a juggled target airborne a bit longer. */
    public static void keep(LivingEntity t, ServerPlayer by) {
        long now = t.level().getGameTime();
        // Max keeps a longer juggle, such as the 50 ticks from a launch, from being cut down to
        // 24.
        JUGGLED.put(t.getUUID(), Math.max(JUGGLED.getOrDefault(t.getUUID(), 0L), now + KEEP_TICKS));
        Combo.lockNotice(t);
        // a grounded attacker props the target up so it stays airborne
        if (by.onGround()) {
            Vec3 v = t.getDeltaMovement();
            Push.set(t, v.x * 0.5, Math.max(v.y, 0.28), v.z * 0.5);
        }
    }

    /** Drops the target out of the juggle; players are notified. */
    public static void drop(LivingEntity t) {
        // Only a target that was actually juggled, and only a player, is notified.
        if (JUGGLED.remove(t.getUUID()) != null && t instanceof ServerPlayer) {
            com.qualador.eminence.combat.Combo.lockNotice(t);
        }
    }

    /** Sends a combo HUD event for the player's current chain. */
    public static void callout(ServerPlayer p, int event) {
        send(p, chain(p), event);
    }

    /** While the player is airborne, keeps the juggled target hovering in front of them. */
    public static void tick(ServerPlayer p) {
        Chain c = CHAINS.get(p.getUUID());
        // Hovering runs only while the caster is airborne and the target is alive, juggled and
        // within 9 blocks.
        if (c == null || c.juggled < 0 || p.onGround()) return;
        if (!(p.level().getEntity(c.juggled) instanceof LivingEntity t) || !t.isAlive()
                || !juggled(t) || t.distanceTo(p) > 9f) return;
        // hover a step ahead of the player, slightly above their feet
        Vec3 want = p.position().add(Vec3.directionFromRotation(0f, p.getYRot()).scale(1.5)).add(0, 0.35, 0);
        Vec3 d = want.subtract(t.position());
        // Moves 35% of the gap per tick, with a small upward bias and vertical speed kept between
        // -0.6 and 0.7.
        Push.set(t, d.x * 0.35, Math.max(-0.6, Math.min(0.7, d.y * 0.35 + 0.08)), d.z * 0.35);
        t.resetFallDistance();
    }

    /** Combo damage multiplier while they're on a roll + air-combo bonus. */
    public static float multiplier(ServerPlayer p, LivingEntity target) {
        Chain c = CHAINS.get(p.getUUID());
        if (c == null || !alive(c, p.level().getGameTime())) return 1f;
        float m = 1f + RANK_BONUS[rank(c.hits)];
        // Each air hit adds 0.10, capped at +1.0; e.g. 6 air hits at rank 2 give 1 + 0.03 + 0.6 =
        // 1.63.
        if (!p.onGround() && juggled(target)) m += Math.min(1f, 0.10f * c.air);
        return m;
    }

    /** A damaging ability hit — feed the combo, drive the air juggle. Counted once per tick per player. */
    public static void onHit(ServerPlayer p, LivingEntity target, String abilityId) {
        long now = p.level().getGameTime();
        Chain c = chain(p);
        if (!alive(c, now)) { c.hits = 0; c.air = 0; c.juggled = -1; }
        // Hits in the same game tick share one count, so an area ability hitting five enemies adds
        // 1 hit.
        boolean newBlow = c.last != now; // AoE abilities hit several at once — one blow
        boolean inAir = !p.onGround() && juggled(target) && target.isAlive();

        if (newBlow) c.hits++;
        // Grounded hits still refresh the timer, keeping the chain alive.
        c.last = now;

        if (!inAir) {               // grounded hit: only the HUD is updated
            if (newBlow) send(p, c, 0);
            return;
        }
        if (newBlow) c.air++;
        c.juggled = target.getId();
        ServerLevel sl = p.serverLevel();

        boolean heavy = abilityId != null && (abilityId.equals("combat_knockback_punch")
                || abilityId.equals("combat_cleave") || abilityId.equals("combat_heavy_strike")
                || abilityId.equals("combat_heavy_slam"));
        if (heavy) {
            // A heavy ability ends the juggle. The slam scales with air hits, then the juggle
            // entry and air count are cleared so the target falls freely.
            slam(sl, p, target, c.air);
            JUGGLED.remove(target.getUUID());
            c.air = 0;
            c.juggled = -1;
            send(p, c, 2);
            return;
        }

        JUGGLED.put(target.getUUID(), now + KEEP_TICKS);
        // pull the target in front of the caster and lift it toward the caster's height
        Vec3 front = p.position().add(Vec3.directionFromRotation(0f, p.getYRot()).scale(1.6));
        Vec3 pull = front.subtract(target.position()).multiply(0.30, 0, 0.30);
        // E.g. a caster 3 blocks above the target gives (3 + 0.4) * 0.15 = 0.51 extra lift, for
        // 0.81 upward.
        double lift = Math.max(0, p.getY() + 0.4 - target.getY()) * 0.15;
        Push.set(target, pull.x, 0.30 + lift, pull.z);
        p.setDeltaMovement(p.getDeltaMovement().x * 0.5, 0.30, p.getDeltaMovement().z * 0.5);
        p.hurtMarked = true;
        p.resetFallDistance(); // keep the caster floating without fall damage
        if (newBlow) {
            sl.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(), 6, 0.3, 0.3, 0.3, 0.3);
            // Pitch rises 0.03 per air hit and stops rising after about 14 hits.
            sl.playSound(null, target.blockPosition(), com.qualador.eminence.registry.ModSounds.COMBAT_HIT.get(), SoundSource.PLAYERS, 0.8f, 0.95f + Math.min(0.4f, c.air * 0.03f));
            send(p, c, 0);
        }
    }

    /** The player took a hit — their combo is halved. */
    public static void hurt(ServerPlayer p) {
        Chain c = CHAINS.get(p.getUUID());
        if (c == null || c.hits <= 0 || !alive(c, p.level().getGameTime())) return;
        // Integer halving, e.g. 17 hits become 8. Clearing air also drops the window back to the
        // ground value.
        c.hits /= 2; c.air = 0;
        send(p, c, 3);
    }

    /** The earned-air ground slam: AoE damage + shockwave + screen shake for nearby players. */
    private static void slam(ServerLevel sl, ServerPlayer p, LivingEntity target, int count) {
        Push.set(target, 0, -2.8, 0);
        p.setDeltaMovement(p.getDeltaMovement().x * 0.2, -1.6, p.getDeltaMovement().z * 0.2);
        p.hurtMarked = true;
        // Resets fall distance every 2 ticks for 30 ticks, covering the forced -1.6 dive.
        for (int t = 0; t <= 30; t += 2) {   // keep resetting fall distance while the caster lands
            com.qualador.eminence.progression.Scheduler.after(sl, t, p::resetFallDistance);
        }
        sl.playSound(null, target.blockPosition(), com.qualador.eminence.registry.ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 1.5f, 0.85f);
        // slash arc at the falling target
        com.qualador.eminence.entity.ShadowFxEntity.spawn(sl, com.qualador.eminence.entity.ShadowFxEntity.Kind.ARC,
                target.getBoundingBox().getCenter(), p.getYRot(), 80f, 90f, 2.2f, 8, 0xFFFFD27A);

        // E.g. 8 air hits give 20 bonus damage and a radius of 5.5; the radius stops growing at
        // 6.5 after 12 hits.
        float bonus = 4f + count * 2f;
        float radius = 3.5f + Math.min(3f, count * 0.25f);
        long start = sl.getGameTime();
        for (int t = 2; t <= 20; t += 2) {
            // land the slam on the first check where the target is on the ground, or at tick 20 at the latest
            final int tt = t;
            com.qualador.eminence.progression.Scheduler.after(sl, t, () -> {
                // Each check before tick 20 waits for the target to touch ground; the tick-20
                // check lands the slam even in midair.
                if (!target.isAlive() || (!target.onGround() && tt < 20)) return;
                // only the first landing counts for this slam
                if (target.getPersistentData().getLong("eminence_slammed") >= start) return;
                target.getPersistentData().putLong("eminence_slammed", sl.getGameTime());
                Vec3 at = target.position();
                // impact rings and explosion
                com.qualador.eminence.entity.ShadowFxEntity.spawn(sl, com.qualador.eminence.entity.ShadowFxEntity.Kind.RING,
                        at.add(0, 0.1, 0), 0, 0, 0, radius + 1f, 16, 0xFFFFD27A);
                com.qualador.eminence.entity.ShadowFxEntity.spawn(sl, com.qualador.eminence.entity.ShadowFxEntity.Kind.RING,
                        at.add(0, 0.15, 0), 0, 0, 0, radius * 0.6f, 10, 0xFFFFFFFF);
                sl.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 2, 0.5, 0.1, 0.5, 0);
                net.minecraft.world.level.block.state.BlockState ground =
                        sl.getBlockState(net.minecraft.core.BlockPos.containing(at.x, at.y - 0.5, at.z));
                if (!ground.isAir()) {
                    // debris from the ground below, scattered outward in a ring
                    for (int k = 0; k < 24; k++) {
                        double a = k * Math.PI * 2 / 24, r = radius * (0.4 + 0.6 * sl.random.nextDouble());
                        sl.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                                        ParticleTypes.BLOCK, ground),
                                at.x + Math.cos(a) * r, at.y + 0.2, at.z + Math.sin(a) * r,
                                4, 0.15, 0.1, 0.15, 0.3);
                    }
                }
                sl.playSound(null, target.blockPosition(), com.qualador.eminence.registry.ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 1.4f, 1.0f);
                for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(radius, 1.5, radius), e -> com.qualador.eminence.ability.CastContext.canHit(p, e))) {
                    com.qualador.eminence.ability.CastContext.dealDamage(p, e, bonus, p, "combat_air_slam");
                    // The main target takes damage but is not knocked outward.
                    if (e != target) {
                        Vec3 out = e.position().subtract(at).multiply(1, 0, 1).normalize();
                        Push.push(e, out.x * 0.8, 0.45, out.z * 0.8);
                    }
                }
                // The landing carves a small crater; the guard above keeps this to once per slam.
                com.qualador.eminence.util.BlockBreaker.sphere(p, sl, at.add(0, -0.5, 0),
                        Math.min(2.5f, 1f + count * 0.15f), 3f);
                // screen shake for players within 16 blocks, fading with distance
                for (net.minecraft.server.level.ServerPlayer pl : sl.players()) {
                    double d = pl.distanceTo(target);
                    // Strength fades linearly, e.g. a player 8 blocks away gets 0.9 * 0.5 = 0.45.
                    if (d < 16) PacketDistributor.sendToPlayer(pl,
                            new com.qualador.eminence.network.Payloads.ScreenFx(0, (float) (0.9 * (1 - d / 16)), 12));
                }
            });
        }
    }

    public static void forget(ServerPlayer p) { CHAINS.remove(p.getUUID()); }
}
