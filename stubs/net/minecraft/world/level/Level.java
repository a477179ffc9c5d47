// Host stand-in: Minecraft's Level (sparse block map over flat ground, block entities, entity store and queries, ray clip, time; no chunks, light or physics).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final ChunkGenerator generator;
    private final RegistryAccess registryAccess;
    private DamageSources damageSources;

    /** Blocks that differ from the generated ground, by packed position. */
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    /** Highest y ever set in each (x, z) column. */
    private final Long2IntOpenHashMap columnTop = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<BlockEntity> blockEntities = new Long2ObjectOpenHashMap<>();
    /** Entities by id (ordered) and by UUID. */
    private final TreeMap<Integer, Entity> entities = new TreeMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();

    protected long gameTime;
    protected long dayTime;
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected GameRules gameRules = new GameRules();

    protected Level(ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator,
                    RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.generator = generator;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.columnTop.defaultReturnValue(Integer.MIN_VALUE);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    // ---- identity, registries, time ----

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override @Nullable public MinecraftServer getServer() { return null; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess);
        return damageSources;
    }

    @Override public long getGameTime() { return gameTime; }
    @Override public long getDayTime() { return dimensionType.fixedTime().orElse(dayTime); }

    /** Daylight: the sun is up (dimensions with a fixed time have no day cycle). */
    public boolean isDay() {
        // Decided from the time of day alone here; Minecraft's isDay instead tests that the sky
        // darkening is below 4, which rain and thunder also raise.
        if (dimensionType.hasFixedTime()) return false;
        long t = Math.floorMod(getDayTime(), 24000L);
        return t < 12500 || t >= 23500;
    }

    @Override public Difficulty getDifficulty() { return difficulty; }

    public GameRules getGameRules() { return gameRules; }

    /** Whether the player may change blocks here (no spawn protection in the stand-in's single-player world). */
    public boolean mayInteract(Player player, BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }

    /** How much the sky light is dimmed by the time of day: 0 at noon, 11 at night. */
    public int getSkyDarken() {
        // Weather is ignored here; Minecraft also darkens the sky for rain and thunder.
        if (!dimensionType.hasSkylight()) return 15;
        long t = Math.floorMod(getDayTime(), 24000L);
        double sun = Math.cos((t - 6000) / 24000.0 * 2 * Math.PI); // 1 at noon, -1 at midnight
        return (int) Math.round(11 * Math.max(0, Math.min(1, 0.5 - sun * 2)));
    }

    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Block light is never counted and any block overhead gives 0; Minecraft takes the greater
        // of block light and the sky light that reaches the position.
        if (pos.getY() < getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ())) return 0;
        return Math.max(0, 15 - getSkyDarken());
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Chunk inhabited time is fixed at 0 and moon brightness at 1 here, where Minecraft reads
        // both from the world.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0f);
    }

    public abstract TickRateManager tickRateManager();

    public BlockPos getSharedSpawnPos() {
        // Always the surface of column (0, 0) here; Minecraft reads the spawn point stored in the
        // world data.
        return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

    // ---- height ----

    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, so every type gives one above the highest non-air block;
        // Minecraft's types differ in which blocks count, MOTION_BLOCKING for example skipping
        // blocks that don't block motion.
        int top = Math.max(generator.groundTop(), columnTop.get(column(x, z)));
        top = Math.min(top, getMaxBuildHeight() - 1);
        for (int y = top; y >= getMinBuildHeight(); y--)
            if (!stateAt(x, y, z).isAir()) return y + 1;
        return getMinBuildHeight();
    }

    @Override
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- blocks ----

    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    private BlockState stateAt(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pack(x, y, z));
        return s != null ? s : generator.groundAt(y);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return stateAt(pos.getX(), pos.getY(), pos.getZ()); }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, and no neighbour updates, client updates or place and remove
        // hooks of the blocks run, unlike Minecraft.
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (isOutsideBuildHeight(y)) return false;
        BlockState old = stateAt(x, y, z);
        if (old == state) return false;
        long k = pack(x, y, z);
        if (state == generator.groundAt(y)) blocks.remove(k);
        else blocks.put(k, state);
        long col = column(x, z);
        if (y > columnTop.get(col)) columnTop.put(col, y);
        BlockEntity be = blockEntities.get(k);
        if (be != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(k);
            be.setRemoved();
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity made = eb.newBlockEntity(pos.immutable(), state);
            if (made != null) setBlockEntity(made);
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }

    /** Breaks the block (to air). Item drops are not produced by the stand-in. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        if (getBlockState(pos).isAir()) return false;
        return removeBlock(pos, false);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pack(pos.getX(), pos.getY(), pos.getZ()));
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos p = be.getBlockPos();
        be.setLevel(this);
        BlockEntity old = blockEntities.put(pack(p.getX(), p.getY(), p.getZ()), be);
        if (old != null && old != be) old.setRemoved();
    }

    /** Whether a block state stops bodies: every non-air, non-fluid block is a full cube here. */
    private static boolean solid(BlockState s) { return !s.isAir() && s.getFluidState().isEmpty(); }

    private static boolean stopsRay(BlockState s, ClipContext ctx) {
        // The ray's block mode is ignored, and any fluid mode but NONE stops at every block
        // holding fluid; in Minecraft, SOURCE_ONLY and WATER stop at fewer fluids and the block
        // modes pick different shapes.
        return !s.isAir() && (s.getFluidState().isEmpty() || ctx.fluid() != ClipContext.Fluid.NONE);
    }

    public boolean noCollision(AABB box) { return noCollision(null, box); }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // The entity is ignored and only block cells are tested; Minecraft also checks entity
        // collisions and the world border.
        int x0 = floor(box.minX), x1 = ceil(box.maxX) - 1;
        int y0 = floor(box.minY), y1 = ceil(box.maxY) - 1;
        int z0 = floor(box.minZ), z1 = ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (solid(stateAt(x, y, z))) return false;
        return true;
    }

    /** Marches the segment through the block grid; the first solid block hit wins. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        if (dx * dx + dy * dy + dz * dz < 1.0E-7) return miss(from, to);
        if (stopsRay(stateAt(x, y, z), ctx))
            return new BlockHitResult(from, nearest(-dx, -dy, -dz), new BlockPos(x, y, z), true);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx; x += sx; tx += tdx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; y += sy; ty += tdy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; z += sz; tz += tdz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) return miss(from, to);
            if (stopsRay(stateAt(x, y, z), ctx))
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face, new BlockPos(x, y, z), false);
        }
    }

    private static BlockHitResult miss(Vec3 from, Vec3 to) {
        return BlockHitResult.miss(to, nearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double v) { return (int) Math.floor(v); }
    private static int ceil(double v) { return (int) Math.ceil(v); }

    // ---- entities ----

    public abstract List<? extends Player> players();

    public boolean addFreshEntity(Entity entity) { return addEntity(entity); }

    /** Adds an entity unless already present; posts EntityJoinLevelEvent, whose cancelling keeps it out. */
    protected boolean addEntity(Entity entity) {
        // Duplicates are found by numeric id here; Minecraft refuses an entity whose UUID is
        // already in the level.
        if (entities.containsKey(entity.getId())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        byUuid.put(entity.getUUID(), entity);
        entityAdded(entity);
        return true;
    }

    /** Takes an entity out of this level at once and posts EntityLeaveLevelEvent (nothing if it is not here). */
    protected void removeEntity(Entity entity) {
        if (entities.get(entity.getId()) != entity) return;
        entities.remove(entity.getId());
        byUuid.remove(entity.getUUID(), entity);
        entityRemoved(entity);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** Called by Entity.setRemoved: the entity leaves the level now. */
    public void onEntityRemoved(Entity entity) { removeEntity(entity); }

    protected void entityAdded(Entity entity) {}
    protected void entityRemoved(Entity entity) {}

    /** Snapshot of every entity in the level, in id order. */
    protected List<Entity> entitySnapshot() { return new ArrayList<>(entities.values()); }

    /** Snapshot of every block entity in the level. */
    protected List<BlockEntity> blockEntitySnapshot() { return new ArrayList<>(blockEntities.values()); }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Nullable
    protected Entity entityByUuid(UUID id) {
        Entity e = byUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (e.isRemoved() || !cls.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            T t = cls.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) {
        return getEntitiesOfClass(cls, box, e -> !e.isSpectator());
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) {
            if (e == except || e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            if (filter.test(e)) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    /** {@code excludeCreative} also skips creative players; spectators are always skipped. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean excludeCreative) {
        return getNearestPlayer(x, y, z, maxDistance,
                e -> !e.isSpectator() && !(excludeCreative && e instanceof Player p && p.isCreative()));
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (p.isRemoved() || (filter != null && !filter.test(p))) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    // ---- effects that nothing reads back ----

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    /**
     * These sound, particle and entity-event methods do nothing here; Minecraft plays them or
     * sends them to clients.
     */
    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {}
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
    /** Sends a block (and its block entity's update tag) to clients; nothing to send to in the stand-in. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Every interaction but NONE destroys blocks here; Minecraft chooses between keeping,
        // destroying and destroying with decay by game rules such as mobGriefing, and TRIGGER only
        // triggers blocks.
        Explosion ex = new Explosion(this, source, x, y, z, radius,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (isClientSide || NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, ex)).isCanceled()) return ex;
        List<Entity> affected = ex.collect();
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, ex, affected, ex.getToBlow()));
        ex.finish(affected);
        return ex;
    }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
