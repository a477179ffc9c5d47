package com.qualador.eminence.combat;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * SLOW-MO — a per-player zone in which other entities near the owner only
 * tick on some game ticks. While a zone is active the owner can flash-step
 * to a target in front of them, or once per zone chain-dash through the
 * nearest hostile targets with invulnerability frames.
 */
@EventBusSubscriber(modid = "eminence")
public final class SlowMo {

    private SlowMo() {}

    public static final double RADIUS = 28.0;

    /**
     * The chained flag is a one-element array because record fields are final; chain() flips it in
     * place to allow one chain per zone.
     */
    private record Zone(java.util.UUID owner, long until, Vec3 center, boolean[] chained) {}

    private static final Map<UUID, Zone> ZONES = new HashMap<>();

    private static boolean shadow(ServerPlayer sp) {
        String c = ShadowService.data(sp).active();
        return "shadow".equals(c) || "true_shadow".equals(c);
    }

    /** Parries start a short slow-mo for shadow characters. */
    public static void parried(ServerPlayer sp) {
        if (shadow(sp)) start(sp, 60);
    }

    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> ROLLED = new HashMap<>();

    /** Any dodge roll starts the clock; a dodge within 10 ticks of it starts slow-mo. */
    public static void rolled(ServerPlayer sp) {
        ROLLED.put(sp.getUUID(), sp.level().getGameTime());
    }

    public static void dodged(ServerPlayer sp) {
        Long r = ROLLED.get(sp.getUUID());
        // Rolls are never cleared, so every dodge within 10 ticks of one roll tries to start
        // slow-mo; the cooldown keeps this to one.
        if (r == null || sp.level().getGameTime() - r > 10) return;
        start(sp, shadow(sp) ? 80 : 50);
    }

    /** Manual slow-mo for shadow characters.
     *  Returns whether SlowMo is this character's technique at all. */
    public static boolean manual(ServerPlayer sp) {
        if (!shadow(sp)) return false;
        // Returns true even when the cooldown blocks a new zone.
        if (!active(sp)) start(sp, 70);
        return true;
    }

    public static void start(ServerPlayer sp, int ticks) { start(sp, ticks, false); }

    public static void start(ServerPlayer sp, int ticks, boolean force) {
        long now = sp.level().getGameTime();
        Long cd = COOLDOWN.get(sp.getUUID());
        // Force bypasses the cooldown.
        if (!force && cd != null && now < cd) return;
        // The cooldown counts from the start and includes the zone itself: a 60-tick shadow zone
        // blocks the next non-forced start for 160 ticks.
        COOLDOWN.put(sp.getUUID(), now + ticks + (shadow(sp) ? 100 : 160));
        // Replaces any zone this player already had, which also clears its chain flag.
        ZONES.put(sp.getUUID(), new Zone(sp.getUUID(), now + ticks, sp.position(), new boolean[1]));
        ServerLevel sl = sp.serverLevel();
        sl.playSound(null, sp.blockPosition(), ModSounds.TIME_STOP.get(), SoundSource.PLAYERS, 1.2f, 1.6f);
        sl.sendParticles(ParticleTypes.REVERSE_PORTAL, sp.getX(), sp.getY(1), sp.getZ(), 40, 0.6, 0.8, 0.6, 0.3);
        PacketDistributor.sendToPlayer(sp, new Payloads.ScreenFx(5, 1f, ticks));
        sp.displayClientMessage(Component.translatable("combat.eminence.slowmo")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
    }

    public static boolean active(ServerPlayer sp) {
        Zone z = ZONES.get(sp.getUUID());
        return z != null && sp.level().getGameTime() < z.until;
    }

    /** Entity tick divisor inside any active zone: 0 = normal, 4 = ticks only
     *  every fourth game tick, 2 = bosses, which tick every other game tick. */
    private static int divisor(Entity e) {
        // Players are never slowed, owners or not, and only server-side ticks are cancelled.
        if (ZONES.isEmpty() || e instanceof Player) return 0;
        if (e.level().isClientSide) return 0;
        long now = e.level().getGameTime();
        for (Zone z : ZONES.values()) {
            if (now >= z.until) continue;
            Player owner = e.level().getPlayerByUUID(z.owner);
            if (owner == null || owner.level() != e.level()) continue;
            // Range is measured from the owner's current position each tick, so the zone moves
            // with the owner; 28 blocks is compared squared (784).
            if (e == owner || e.distanceToSqr(owner) > RADIUS * RADIUS) continue;
            if (e instanceof Projectile p && p.getOwner() == owner) continue;
            // Our own effect entities and blades are not slowed.
            if (e instanceof com.qualador.eminence.entity.ShadowFxEntity
                    || e instanceof com.qualador.eminence.entity.ShadowBladeEntity) continue;
            // The first live zone that covers the entity decides; overlapping zones do not stack.
            return (e instanceof com.qualador.eminence.entity.mob.GeoBoss
                    || e instanceof com.qualador.eminence.entity.mob.Zenon) ? 2 : 4;
        }
        return 0;
    }

    /** Cancel the tick outright for slowed entities on off-ticks. */
    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre e) {
        int div = divisor(e.getEntity());
        // A divisor of 4 lets the tick run only when game time is a multiple of 4, so one tick in
        // four; 2 gives every other tick.
        if (div > 0 && e.getEntity().level().getGameTime() % div != 0) e.setCanceled(true);
    }

    /** Server tick: drop expired/offline zones. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (ZONES.isEmpty()) return;
        // Removing through the values view removes the entries from the map; a zone whose owner is
        // offline is dropped even before it expires.
        ZONES.values().removeIf(z -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(z.owner);
            return sp == null || sp.level().getGameTime() >= z.until;
        });
    }

    /**
     * FLASH STEP — inside a slow-mo window, snaps the player to the best
     * target roughly in front of them, stopping just short of it on the
     * horizontal line towards it. Does nothing if there is no target or the
     * landing spot is blocked.
     */
    public static void flashStep(ServerPlayer sp) {
        if (!active(sp)) return;
        Vec3 eye = sp.getEyePosition();
        Vec3 look = sp.getLookAngle();
        net.minecraft.world.entity.LivingEntity best = null;
        double bestScore = 0;
        for (net.minecraft.world.entity.LivingEntity e : sp.serverLevel().getEntitiesOfClass(
                net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(eye, eye).inflate(12),
                x -> x != sp && x.isAlive() && CastContext.canHit(sp, x))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            if (d < 3.2 || d > 12) continue;
            double dot = to.normalize().dot(look);
            // A dot of 0.86 or more keeps targets within about 31 degrees of the look direction.
            if (dot < 0.86) continue;             // must be roughly in front
            // Every candidate scores at least 0.72, so it beats the starting 0; a target dead
            // ahead at 12 blocks scores 1.0, one at dot 0.9 and 4 blocks scores about 1.47.
            double score = dot * 2 - d / 12;      // aim first, then proximity
            if (score > bestScore) { bestScore = score; best = e; }
        }
        if (best == null) return;
        // Stand just short of the target, only if the player's box fits there.
        Vec3 from = sp.position();
        Vec3 dir = best.position().subtract(from).multiply(1, 0, 1).normalize(); // horizontal
        // Lands at the target's feet height, half its width plus 1.1 blocks short of it.
        Vec3 to = best.position().subtract(dir.scale(best.getBbWidth() * 0.5 + 1.1));
        if (!sp.level().noCollision(sp, sp.getBoundingBox().move(to.subtract(from)))) return;
        ServerLevel sl = sp.serverLevel();
        // Yaw of 0 faces +Z, so atan2(-x, z) turns the player along the dash direction.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        com.qualador.eminence.entity.ShadowFxEntity.spawn(sl,
                com.qualador.eminence.entity.ShadowFxEntity.Kind.DASH,
                from.add(0, 0.9, 0), yaw, 0, 0, (float) from.distanceTo(to), 8, 0xFFE8F4FF);
        sl.sendParticles(ParticleTypes.CLOUD, from.x, from.y + 0.5, from.z, 8, 0.2, 0.3, 0.2, 0.05);
        sp.connection.teleport(to.x, to.y, to.z, yaw, sp.getXRot());
        sl.playSound(null, sp.blockPosition(), ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.2f, 1.5f);
    }

    /**
     * The chain path used by {@link #chain}: visible, hittable hostile targets
     * within 14 blocks, ordered greedily by distance to the previous stop.
     */
    public static java.util.List<net.minecraft.world.entity.LivingEntity> chainTargets(ServerPlayer sp, int max) {
        java.util.List<net.minecraft.world.entity.LivingEntity> pool = new java.util.ArrayList<>(
                sp.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                sp.getBoundingBox().inflate(14),
                x -> x != sp && x.isAlive() && x.distanceTo(sp) <= 14 && sp.hasLineOfSight(x)
                        && CastContext.canHit(sp, x)
                        && (x instanceof net.minecraft.world.entity.monster.Enemy
                                || (x instanceof net.minecraft.world.entity.Mob m && m.getTarget() == sp)
                                || x instanceof Player)));
        java.util.List<net.minecraft.world.entity.LivingEntity> path = new java.util.ArrayList<>();
        Vec3 at = sp.position();
        // Greedy nearest-next ordering, capped at max stops; each target appears at most once.
        while (!pool.isEmpty() && path.size() < max) {
            Vec3 from = at;
            net.minecraft.world.entity.LivingEntity next = java.util.Collections.min(pool,
                    java.util.Comparator.comparingDouble(e -> e.position().distanceToSqr(from)));
            pool.remove(next);
            path.add(next);
            at = next.position();
        }
        return path;
    }

    /**
     * THE DASH — once per slow-mo zone, teleports the player from target to
     * target along the chain path, hitting each one; the last hit deals
     * double damage. Returns false if no zone is active, the chain was
     * already used, or there is no target.
     */
    public static boolean chain(ServerPlayer sp) {
        Zone z = ZONES.get(sp.getUUID());
        if (z == null || sp.level().getGameTime() >= z.until || z.chained[0]) return false;
        java.util.List<net.minecraft.world.entity.LivingEntity> path = chainTargets(sp, shadow(sp) ? 8 : 5);
        if (path.isEmpty()) return false;      // empty swing — no freebies
        // Set before any hop runs, so the chain is spent even if every scheduled hop is skipped or
        // misses. A new zone from start() brings a fresh flag.
        z.chained[0] = true;
        ServerLevel sl = sp.serverLevel();
        CharacterProgress prog = ShadowService.data(sp).current();
        // At level 10 with a multiplier of 1, each hit deals 16 and the last deals 32.
        float dmg = (10f + prog.level() * 0.6f) * ShadowService.damageMultiplier(sp);
        int color = ShadowService.character(sp) != null ? ShadowService.character(sp).color : 0xFFFFFFFF;
        // Iframes cover the whole dash.
        ShadowService.grantIframes(sp, path.size() * 3 + 10);
        sl.playSound(null, sp.blockPosition(), ModSounds.TIME_STOP.get(), SoundSource.PLAYERS, 1f, 2f);
        // Held in an array so each scheduled hop can pass its landing spot to the next; trails
        // start from the last landing, not from where the player now stands.
        Vec3[] last = { sp.position() };
        for (int i = 0; i < path.size(); i++) {
            var t = path.get(i);
            boolean end = (i == path.size() - 1);
            final int k = i;
            com.qualador.eminence.progression.Scheduler.after(sl, 1 + i * 3, () -> {
                // A skipped hop leaves last[0] unchanged, so the next trail spans the gap.
                if (!sp.isAlive() || !t.isAlive() || t.level() != sp.level()) return;
                Vec3 dir = t.position().subtract(last[0]).multiply(1, 0, 1);
                // Falls back to +Z when the target is straight above or below the previous stop,
                // where the horizontal direction would have no length.
                if (dir.lengthSqr() < 1.0E-3) dir = new Vec3(0, 0, 1);
                dir = dir.normalize();
                Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(k % 2 == 0 ? 0.9 : -0.9);
                // Lands past the target, seen from the previous stop, offset 0.9 blocks to
                // alternating sides so the path zigzags.
                Vec3 to = t.position().add(dir.scale(t.getBbWidth() * 0.5 + 1.0)).add(side);
                // If the flanking spot behind the target is blocked, land in front of it instead.
                if (!sl.noCollision(sp, sp.getBoundingBox().move(to.subtract(sp.position())))) {
                    // The fallback spot in front of the target is not checked for collision.
                    to = t.position().subtract(dir.scale(t.getBbWidth() * 0.5 + 1.0));
                }
                // Face the target.
                float yaw = (float) Math.toDegrees(Math.atan2(-(t.getX() - to.x), t.getZ() - to.z));
                com.qualador.eminence.entity.ShadowFxEntity.spawn(sl,
                        com.qualador.eminence.entity.ShadowFxEntity.Kind.DASH,
                        last[0].add(0, 0.9, 0), (float) Math.toDegrees(Math.atan2(-(to.x - last[0].x), to.z - last[0].z)),
                        0, 0, (float) last[0].distanceTo(to), 10, color);
                sp.connection.teleport(to.x, to.y, to.z, yaw, sp.getXRot());
                last[0] = to;
                // Flash and knockback follow only a hit that lands; sound and screen effect play
                // either way.
                if (CastContext.dealDamage(sp, t, end ? dmg * 2 : dmg, null, "slowmo_chain")) {
                    CastContext.flash(sp, t, end ? dmg * 4 : dmg * 2, color);
                    com.qualador.eminence.util.Push.push(t, dir.x * 0.3, end ? 0.6 : 0.25, dir.z * 0.3);
                }
                sl.playSound(null, t.blockPosition(), ModSounds.SLASH.get(), SoundSource.PLAYERS, 1.3f, 1.1f + k * 0.06f);
                if (end) {
                    sl.playSound(null, t.blockPosition(), ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 1.6f, 0.9f);
                    // Masking drops the alpha byte and leaves the RGB colour.
                    PacketDistributor.sendToPlayer(sp, new Payloads.ScreenFx(4, 2f, color & 0xFFFFFF));
                } else {
                    PacketDistributor.sendToPlayer(sp, new Payloads.ScreenFx(4, 0f, color & 0xFFFFFF));
                }
            });
        }
        return true;
    }
}
