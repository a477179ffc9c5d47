// Host stand-in: Minecraft's ServerLevel (a server-side level: entity and player ticking, tracking, particles, saved data).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Distance within which a player tracks (sees) an entity. */
    private static final double TRACKING_RANGE = 128.0;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Map<UUID, Set<Entity>> tracked = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator) {
        super(dimension, type, generator, server.registryAccess(), false);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public ServerTickRateManager tickRateManager() { return server.tickRateManager(); }
    @Override public long getGameTime() { return server.gameTime(); }
    @Override public long getDayTime() { return dimensionType().fixedTime().orElse(server.dayTime()); }
    @Override public Difficulty getDifficulty() { return server.getWorldDifficulty(); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() { return new ArrayList<>(players); }

    @Nullable
    public Entity getEntity(UUID id) { return entityByUuid(id); }

    // ---- adding and removing players ----

    /** A player joins this level (log-in or respawn); posts EntityJoinLevelEvent like any entity. */
    public void addNewPlayer(ServerPlayer player) { addEntity(player); }

    public void addRespawnedPlayer(ServerPlayer player) { addEntity(player); }

    /** An entity arriving from another level. */
    public void addDuringTeleport(Entity entity) { addEntity(entity); }

    /** Takes a player out of this level now (log-out or respawn), marking it removed with the reason. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        if (!player.isRemoved()) player.remove(reason);
        removeEntity(player);
    }

    /** An entity leaving for another level. */
    public void removeEntityForTransfer(Entity entity) { removeEntity(entity); }

    @Override
    protected void entityAdded(Entity entity) {
        if (entity instanceof ServerPlayer sp && !players.contains(sp)) players.add(sp);
    }

    @Override
    protected void entityRemoved(Entity entity) {
        // Whoever saw the entity stops seeing it (as the game's entity tracker does on removal).
        if (entity instanceof ServerPlayer sp) {
            players.remove(sp);
            Set<Entity> seen = tracked.remove(sp.getUUID());
            if (seen != null) for (Entity e : seen) e.stopSeenByPlayer(sp);
        }
        for (ServerPlayer p : List.copyOf(players)) {
            Set<Entity> s = tracked.get(p.getUUID());
            if (s != null && s.remove(entity)) entity.stopSeenByPlayer(p);
        }
    }

    // ---- ticking (driven by MinecraftServer.tickServer) ----

    /** Ticks every non-player entity (not while the tick rate is frozen). */
    public void tickEntities() {
        boolean normal = tickRateManager().runsNormally();
        for (Entity e : entitySnapshot()) {
            if (e.isRemoved() || e instanceof ServerPlayer) continue;
            if (!normal) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
    }

    /** Ticks each block entity whose block gives a ticker (not while the tick rate is frozen). */
    @SuppressWarnings("unchecked")
    public void tickBlockEntities() {
        if (!tickRateManager().runsNormally()) return;
        for (BlockEntity be : blockEntitySnapshot()) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker<BlockEntity> t = eb.getTicker(this, be.getBlockState(), (BlockEntityType<BlockEntity>) be.getType());
            if (t != null) t.tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }

    /** Ticks the players of this level: EntityTickEvent.Pre (may cancel), then Player.tick (which posts PlayerTickEvent.Pre/Post). */
    public void tickPlayers() {
        for (ServerPlayer p : players()) {
            if (p.isRemoved() || p.level() != this) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(p)).isCanceled()) continue;
            p.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(p));
        }
    }

    /**
     * Drops removed entities that are still listed (posting EntityLeaveLevelEvent). Entity.setRemoved normally takes
     * them out at once; dead mobs remove themselves 20 ticks after death (LivingEntity.tickDeath).
     */
    public void removeDeadAndDiscarded() {
        for (Entity e : entitySnapshot()) if (e.isRemoved()) removeEntity(e);
    }

    /** Updates which entities each player sees: startSeenByPlayer and PlayerEvent.StartTracking for new ones, stopSeenByPlayer for those gone. */
    public void updateTracking() {
        List<Entity> all = entitySnapshot();
        for (ServerPlayer p : players()) {
            Set<Entity> seen = tracked.computeIfAbsent(p.getUUID(), k -> new HashSet<>());
            Set<Entity> now = new HashSet<>();
            for (Entity e : all) {
                if (e == p || e.isRemoved() || e.distanceToSqr(p) > TRACKING_RANGE * TRACKING_RANGE) continue;
                now.add(e);
                if (!seen.contains(e)) {
                    e.startSeenByPlayer(p);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, e));
                }
            }
            for (Entity e : seen) if (!now.contains(e)) e.stopSeenByPlayer(p);
            seen.clear();
            seen.addAll(now);
        }
    }

    /** The players that see the entity (those in this level within tracking range), the entity itself excluded. */
    public List<ServerPlayer> getPlayersTracking(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players)
            if (p != entity && !p.isRemoved() && p.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) out.add(p);
        return out;
    }

    // ---- particles (nothing is drawn; the return value counts the players in range) ----

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players) if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) n++;
        return n;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        return player.level() == this && player.distanceToSqr(x, y, z) < (force ? 512.0 * 512.0 : 32.0 * 32.0);
    }
}
