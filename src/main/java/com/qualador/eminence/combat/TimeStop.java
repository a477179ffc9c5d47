package com.qualador.eminence.combat;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.shadow.TrueShadowKit;
import com.qualador.eminence.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Time stop, in two forms:
 * <ul>
 *   <li>a <em>global</em> stasis freezes the server tick rate and holds every non-immune player;</li>
 *   <li>a <em>local</em> zone freezes the non-player entities inside its radius (never a Sealed Boss or
 *       the zone's caster) and holds the non-immune players standing in it.</li>
 * </ul>
 * Zones last until they elapse; a caster-following zone lasts until it is toggled off or its caster leaves.
 */
public final class TimeStop {

    private TimeStop() {}

    private static final ResourceLocation HOLD = EminenceMod.id("time_stop_hold");

    /** Radius of a timed local stop around its caster. */
    public static final double RADIUS = 32.0;

    /** The end-tick of the global stasis, or {@code -1} when no global stop is active. */
    private static long endsAt = -1L;
    /** Whether WE froze the server's tick rate, so we only un-freeze what we froze. */
    private static boolean weFroze;
    /** Players currently held (hold modifiers applied), so they are released later. */
    private static final java.util.Set<java.util.UUID> held = new java.util.HashSet<>();
    /** The caster whose toggled global stasis this is; null for a timed global stop. */
    @Nullable private static UUID globalOwner;

    /** One local time-stop bubble. */
    private static final class Zone {
        final ResourceKey<Level> dim;
        Vec3 center;                  // mutable so a caster-following zone re-centres as they move
        final double radius;
        final long endsAt;
        @Nullable final UUID caster;  // exempt from their own bubble; null = caster-less
        final boolean follow;         // true → the bubble tracks the caster (voluntary toggle)
        Zone(ResourceKey<Level> dim, Vec3 center, double radius, long endsAt, @Nullable UUID caster, boolean follow) {
            this.dim = dim; this.center = center; this.radius = radius; this.endsAt = endsAt; this.caster = caster; this.follow = follow;
        }
        /**
         * Compares squared distances, so no square root is taken; a point exactly on the radius
         * counts as inside.
         */
        boolean contains(Entity e) {
            return e.level().dimension() == dim
                    && e.position().distanceToSqr(center) <= radius * radius;
        }
    }

    /** What a frozen entity was before we seized it. */
    private record Frozen(boolean noAi, boolean noGravity, Vec3 motion) {}

    private static final List<Zone> ZONES = new ArrayList<>();
    private static final Map<Entity, Frozen> FROZEN = new HashMap<>();

    /** True while any time-stop zone (global or local) remains. */
    public static boolean active() {
        return endsAt >= 0L || !ZONES.isEmpty();
    }

    /** True if the stop never touches this player: a reborn Shadow, or one with an active
     * {@link TrueShadowKit}. */
    public static boolean immune(ServerPlayer sp) {
        return com.qualador.eminence.progression.Rebirth.rebornShadow(sp)
                || com.qualador.eminence.character.shadow.TrueShadowKit.active(sp);
    }

    /** Whether this player is held by a global stop or by a zone they stand in; immune players never are. */
    public static boolean heldFor(ServerPlayer sp) {
        if (immune(sp)) return false;
        if (endsAt >= 0L) return true;            // a global stop holds everyone (except those above)
        return zoneOf(sp) != null;
    }

    /** The zone {@code e} stands in, or null. A zone whose {@link Zone#caster} is {@code e} is not counted. */
    @Nullable private static Zone zoneOf(Entity e) {
        for (Zone z : ZONES) {
            // A zone never counts for its own caster, so they are neither held by it nor kept
            // frozen by it.
            if (e.getUUID().equals(z.caster)) continue;
            if (z.contains(e)) return z;
        }
        return null;
    }

    /** True when the world is NOT a private single-player world: a dedicated server, a LAN publish, or
     * any server with more than one player. In such a world a globally-freezing stop would affect other
     * players, so callers fall back to a local stop. */
    public static boolean localMode(MinecraftServer server) {
        // Any one of these conditions forces local mode. A single-player world with one player,
        // not opened to LAN, is the only case that allows a global stop.
        return server.isDedicatedServer() || server.isPublished() || server.getPlayerCount() > 1;
    }

    /** Start a timed time stop: global in a private solo world with no Sealed Boss within 96 blocks,
     * otherwise a local zone of {@link #RADIUS} around the caster. */
    public static void start(ServerPlayer caster, int ticks) {
        // The search box is the caster's box grown by 96 blocks on every side.
        boolean bossNear = !caster.serverLevel()
                .getEntitiesOfClass(com.qualador.eminence.entity.mob.SealedBoss.class,
                        caster.getBoundingBox().inflate(96.0)).isEmpty();
        if (localMode(caster.server) || bossNear) {
            // Local zone around the caster; Sealed Bosses are never frozen.
            startLocal(caster.serverLevel(), caster.position(), RADIUS, ticks, caster.getUUID());
        } else {
            startGlobal(caster, ticks);
        }
    }

    /** Start (or extend) the global stasis for {@code ticks}. */
    private static void startGlobal(ServerPlayer caster, int ticks) {
        MinecraftServer server = caster.server;
        long now = server.getTickCount();
        boolean fresh = endsAt < 0L;
        if (fresh) {
            // Freezes only when the tick rate is not already frozen. A freeze set elsewhere is
            // then not lifted by stopGlobal, because weFroze stays false.
            if (!server.tickRateManager().isFrozen()) {   // freeze the whole world
                server.tickRateManager().setFrozen(true);
                weFroze = true;
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.serverLevel().playSound(null, p.blockPosition(), ModSounds.TIME_STOP.get(),
                        SoundSource.PLAYERS, 1.6F, 1.0F);
            }
            server.getPlayerList().broadcastSystemMessage(
                    Component.translatable("ability.eminence.world_stop.shout")
                            .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        // Extends but never shortens the stop, and a fresh stop's -1 always loses. With a stop
        // ending at tick 1200, a 50-tick call at tick 1100 keeps 1200 and a 300-tick call makes it
        // 1400.
        endsAt = Math.max(endsAt, now + ticks);
    }

    /** A local stasis zone around {@code center} held for a known number of ticks. */
    public static void startLocal(ServerLevel level, Vec3 center, double radius, int ticks, @Nullable UUID caster) {
        MinecraftServer server = level.getServer();
        ZONES.add(new Zone(level.dimension(), center, radius, server.getTickCount() + ticks, caster, false));
        level.playSound(null, center.x, center.y, center.z, ModSounds.TIME_STOP.get(), SoundSource.PLAYERS, 2.4F, 1.0F);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceToSqr(center) <= radius * radius) {
                p.displayClientMessage(Component.translatable("ability.eminence.world_stop.shout")
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
        }
        syncZones(server);
    }

    /** Toggle the caster's indefinite time stop; a second call ends it. In a private solo world with no
     * Sealed Boss nearby it freezes the whole world, otherwise it is a bubble that follows the caster.
     * Returns the new on/off state. */
    public static boolean toggle(ServerPlayer caster, double radius) {
        MinecraftServer server = caster.server;
        // The endsAt check keeps a stale globalOwner from counting once the stasis has lapsed.
        if (globalOwner != null && globalOwner.equals(caster.getUUID()) && endsAt >= 0L) {
            stopGlobal(server);                       // world stop (this caster's) — stop it
            return false;
        }
        if (ZONES.removeIf(z -> z.follow && caster.getUUID().equals(z.caster))) {
            // this caster's follow zone — stop it
            caster.serverLevel().playSound(null, caster.blockPosition(),
                    ModSounds.TIME_RESUME.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
            // Running tick right away releases the entities the removed zone had frozen, without
            // waiting for the next server tick.
            tick(server); syncZones(server);
            return false;
        }
        boolean bossNear = !caster.serverLevel()
                .getEntitiesOfClass(com.qualador.eminence.entity.mob.SealedBoss.class,
                        caster.getBoundingBox().inflate(96.0)).isEmpty();
        if (localMode(server) || bossNear) {
            // A bubble that follows the caster until toggled off.
            ZONES.add(new Zone(caster.level().dimension(), caster.position(), radius, Long.MAX_VALUE, caster.getUUID(), true));
            caster.serverLevel().playSound(null, caster.blockPosition(),
                    ModSounds.TIME_STOP.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
            syncZones(server);
        } else {
            // The sum is done in long arithmetic on the tick count, so this large int cannot
            // overflow endsAt.
            startGlobal(caster, 1073741823);   // hold indefinitely
            globalOwner = caster.getUUID();
        }
        return true;
    }

    /** True while this caster's INFINITE stop is running — the global toggle or their follow-zone. */
    public static boolean toggled(ServerPlayer caster) {
        if (globalOwner != null && globalOwner.equals(caster.getUUID()) && endsAt >= 0L) return true;
        for (Zone z : ZONES) {
            if (z.follow && caster.getUUID().equals(z.caster)) return true;
        }
        return false;
    }

    /** Called every server tick: runs the global stasis, drops elapsed or orphaned zones, re-centres
     * follow zones on their casters, freezes entities caught in zones, restores those that left, and
     * holds the players standing in a zone. */
    public static void tick(MinecraftServer server) {
        // Global stasis
        if (endsAt >= 0L) {
            // globalOwner is set only by toggle, so a timed global stop never ends here; it ends
            // only at endsAt.
            if (globalOwner != null && server.getPlayerList().getPlayer(globalOwner) == null) {
                stopGlobal(server);                   // this caster logged out — do not strand the world
            } else {
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    // Creative and spectator players are released rather than held, even during a
                    // global stop.
                    holdPlayer(p, !immune(p) && !p.isCreative() && !p.isSpectator());
                }
                if (server.getTickCount() >= endsAt) stopGlobal(server);
            }
        }
        // The global stasis above has already run, so the zone work can be skipped when nothing is
        // zoned, frozen or held.
        if (ZONES.isEmpty() && FROZEN.isEmpty() && held.isEmpty()) return;
        long now = server.getTickCount();
        // A follow zone with no caster, or whose caster is offline, is dropped as orphaned. A
        // change here triggers the resync and the resume sound below.
        boolean changed = ZONES.removeIf(z -> now >= z.endsAt
                || (z.follow && (z.caster == null || server.getPlayerList().getPlayer(z.caster) == null)));
        // Re-centre each follow bubble on its caster; resend at most every 5 ticks while moving.
        boolean moved = false;
        for (Zone z : ZONES) {
            if (!z.follow || z.caster == null) continue;
            ServerPlayer c = server.getPlayerList().getPlayer(z.caster);
            // 0.25 is 0.5 blocks squared, so smaller moves leave the centre where it is. A caster
            // in another dimension leaves the bubble where it was.
            if (c != null && c.level().dimension() == z.dim && c.position().distanceToSqr(z.center) > 0.25) {
                z.center = c.position();
                moved = true;
            }
        }
        // Resends only on ticks divisible by 5, so a client may trail a moving bubble by up to
        // four ticks.
        if (moved && (now % 5) == 0L) syncZones(server);
        // Catch entities now standing INSIDE a live zone; release the ones that have left every zone.
        for (Zone z : ZONES) {
            ServerLevel level = server.getLevel(z.dim);
            if (level == null) continue;
            // Players, Sealed Bosses and the zone's own caster are never frozen.
            for (Entity e : level.getEntities((Entity) null, new AABB(z.center, z.center).inflate(z.radius),
                    en -> !(en instanceof Player) && !(en instanceof com.qualador.eminence.entity.mob.SealedBoss) && z.contains(en) && !en.getUUID().equals(z.caster))) {
                // The original state is captured only on first catch. Re-capturing later would
                // record the frozen state (no AI, no gravity, zero motion) and restore that
                // instead.
                if (!FROZEN.containsKey(e)) {
                    FROZEN.put(e, new Frozen(e instanceof Mob m && m.isNoAi(), e.isNoGravity(), e.getDeltaMovement()));
                    if (e instanceof Mob m) m.setNoAi(true);
                    e.setNoGravity(true);
                }
                // Motion is zeroed every tick, not once, so forces applied while frozen do not
                // build up.
                e.setDeltaMovement(Vec3.ZERO);
            }
        }
        FROZEN.entrySet().removeIf(en -> {
            Entity e = en.getKey();
            // Dead entities are dropped without restoring them. Living ones still inside any zone
            // stay frozen. Everything else falls through to be restored and removed.
            if (!e.isAlive() || zoneOf(e) != null) return !e.isAlive();   // drop dead; keep frozen while still entombed
            Frozen f = en.getValue();
            if (e instanceof Mob m) m.setNoAi(f.noAi);
            e.setNoGravity(f.noGravity);
            e.setDeltaMovement(f.motion);
            // Flags the entity so the restored motion reaches clients.
            e.hurtMarked = true;                                    // sync the restored motion to clients
            return true;
        });
        // Hold only players standing inside a zone (immune players and a zone's own caster exempt).
        // A global stop holds players in its own loop above.
        if (endsAt < 0L) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                holdPlayer(p, !immune(p) && !p.isCreative() && !p.isSpectator() && zoneOf(p) != null);
            }
        }
        if (changed) {
            syncZones(server);
            // The resume sound plays only once the last zone is gone, not when one of several
            // ends.
            if (ZONES.isEmpty()) for (ServerLevel l : server.getAllLevels()) for (ServerPlayer p : l.players())
                p.serverLevel().playSound(null, p.blockPosition(), ModSounds.TIME_RESUME.get(),
                        SoundSource.PLAYERS, 1.2F, 1.0F);
        }
    }

    /** Hold or release one player (frozen attributes + a damped-to-zero velocity while held). */
    private static void holdPlayer(ServerPlayer p, boolean hold) {
        // Set.add and Set.remove report a change only once, so the modifiers are applied or
        // removed once per transition rather than every tick.
        if (hold && held.add(p.getUUID())) {
            setHold(p, true);
        } else if (!hold && held.remove(p.getUUID())) {
            setHold(p, false);
        }
        // Velocity is zeroed on every held tick; hurtMarked pushes that to the client.
        if (hold) { p.setDeltaMovement(0, 0, 0); p.hurtMarked = true; }
    }

    /** Lift the global stasis — release held players; un-freeze what we froze. */
    private static void stopGlobal(MinecraftServer server) {
        endsAt = -1L;
        globalOwner = null;
        if (weFroze) server.tickRateManager().setFrozen(false);
        weFroze = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (held.remove(p.getUUID())) { setHold(p, false); }
            p.serverLevel().playSound(null, p.blockPosition(), ModSounds.TIME_RESUME.get(),
                    SoundSource.PLAYERS, 1.4F, 1.0F);
        }
        // Also drops UUIDs of held players who are not in the player list, so the set starts empty
        // for the next stop.
        held.clear();
    }

    /** Restore one frozen entity early. */
    public static void release(Entity e) {
        // Does nothing for an entity that is not frozen. The entity leaves FROZEN, so tick will
        // not restore it a second time.
        Frozen f = FROZEN.remove(e);
        if (f == null) return;
        if (e instanceof Mob m) m.setNoAi(f.noAi);
        e.setNoGravity(f.noGravity);
        e.setDeltaMovement(f.motion);
    }

    /** Stop every time stop — lifts the global stasis and clears every zone, releasing what it froze. */
    public static void stop(MinecraftServer server) {
        if (endsAt >= 0L) stopGlobal(server);
        // After clearing, zoneOf finds no zone for any entity, so this tick restores everything in
        // FROZEN.
        if (!ZONES.isEmpty()) { ZONES.clear(); tick(server); syncZones(server); }
    }

    /** Send each player the zones in their dimension (centre x, y, z and radius per zone). */
    private static void syncZones(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            java.util.List<Float> flat = new java.util.ArrayList<>();
            for (Zone z : ZONES) {
                if (z.dim != p.level().dimension()) continue;
                // Four floats per zone in the player's dimension, e.g. two zones give eight
                // values. An empty list is still sent, so clients drop bubbles that have ended.
                flat.add((float) z.center.x); flat.add((float) z.center.y);
                flat.add((float) z.center.z); flat.add((float) z.radius);
            }
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                    new com.qualador.eminence.network.Payloads.TimeZones(flat));
        }
    }

    /** Add/remove the "frozen" attribute modifiers that kill movement + actions for a player. */
    private static void setHold(ServerPlayer p, boolean on) {
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr : new net.minecraft.core.Holder[] {
                Attributes.MOVEMENT_SPEED, Attributes.JUMP_STRENGTH,
                Attributes.ATTACK_SPEED, Attributes.BLOCK_BREAK_SPEED }) {
            AttributeInstance inst = p.getAttribute(attr);
            if (inst == null) continue;
            // Removing by HOLD first keeps a player from ever carrying two hold modifiers on one
            // attribute.
            inst.removeModifier(HOLD);
            if (on) {
                // ADD_MULTIPLIED_TOTAL by -1 brings the attribute to 0 regardless of its base.
                inst.addTransientModifier(new AttributeModifier(HOLD, -1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }
}
