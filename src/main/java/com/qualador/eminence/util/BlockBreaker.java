package com.qualador.eminence.util;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.duel.Duels;
import com.qualador.eminence.progression.EminenceConfig;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.raid.Raids;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Bulk block destruction for casts. Silent writes via Level.setBlock flag 2.
 * Disabled in duels, in the raid dimension and where the player may not build.
 */
public final class BlockBreaker {
    /**
     * 4.2 approximates 4/3·pi. Radius 2 gives 33.6, so fancy; radius 2.3 gives about 51, so
     * silent. The switch comes near radius 2.25.
     */
    private static final int FANCY_LIMIT = 48;   // estimated sphere volume below which destroyBlock() is used
    /**
     * sphere checks this only between x slices and line only between steps, so a count can pass
     * 6000 by up to one slice or one step's cube.
     */
    private static final int HARD_LIMIT = 6000;  // per-cast ceiling

    // hardness a caster of the given level can break
    public static float power(final int level) {
        // Below level 10 nothing breaks; for example level 25 gives hardness 2.0.
        if (level < 10) return 0.0F;
        if (level < 20) return 0.6F;
        if (level < 30) return 2.0F;
        if (level < 40) return 3.5F;
        return 5.0F;
    }

    public static float power(final CastContext ctx) {
        return power(ctx.progress.level());
    }

    /** From level 40 signature casts break up to hardness 60; below that the normal power applies. */
    public static float signaturePower(final CastContext ctx) {
        return ctx.progress.level() >= 40 ? 60.0F : power(ctx);
    }

    /** Allowed iff griefing is enabled, the player may build, is no spectator, not in a duel, not in the raid dimension and has breaking turned on. */
    public static boolean allowed(final ServerPlayer player) {
        return EminenceConfig.griefing() && player.mayBuild() && !player.isSpectator()
                && !Duels.inDuel(player) && player.level().dimension() != Raids.DIMENSION
                && ShadowService.data(player).breaking();
    }

    // ===== journal: original states of broken blocks per dimension.
    // server-session scope (not persisted), size-capped.
    private static final int JOURNAL_CAP = 400_000;
    /**
     * Positions are keyed by BlockPos.asLong within each dimension. Entries live only as long as
     * this static map.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<Long, BlockState>> JOURNAL = new HashMap<>();

    private static void remember(final ServerLevel level, final BlockPos pos, final BlockState state) {
        LinkedHashMap<Long, BlockState> m = JOURNAL.computeIfAbsent(level.dimension(),
                k -> new LinkedHashMap<Long, BlockState>(4096, 0.75f, false) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, BlockState> e) {
                        // Once an insert pushes the size past 400,000, that oldest break is
                        // dropped.
                        return size() > JOURNAL_CAP;
                    }
                });
        // A position broken again keeps its first journaled state, not whatever stood there later.
        m.putIfAbsent(pos.asLong(), state); // first-break state only
    }

    /** Removes journaled blocks within `radius` of `center` and returns those whose position is
     *  still air or replaceable; the rest are forgotten either way. Nearest-first. */
    public static List<Map.Entry<BlockPos, BlockState>> takeBroken(final ServerLevel level,
                                                                   final Vec3 center,
                                                                   final double radius) {
        LinkedHashMap<Long, BlockState> m = JOURNAL.get(level.dimension());
        ArrayList<Map.Entry<BlockPos, BlockState>> out = new ArrayList<>();
        // An untouched dimension yields an empty, still mutable list.
        if (m == null) return out;
        double r2 = radius * radius;
        Iterator<Map.Entry<Long, BlockState>> it = m.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BlockState> e = it.next();
            BlockPos pos = BlockPos.of(e.getKey());
            if (pos.distToCenterSqr(center) > r2) continue;
            it.remove(); // removed from the journal whether or not it is returned
            BlockState now = level.getBlockState(pos);
            // Entries whose position has since been filled are dropped without being returned.
            if (now.isAir() || now.canBeReplaced()) out.add(Map.entry(pos, e.getValue()));
        }
        out.sort(Comparator.comparingDouble(e -> e.getKey().distToCenterSqr(center)));
        return out;
    }

    /** Clears the journal of every dimension. */
    public static void forgetAll() {
        JOURNAL.clear();
    }

    /** Break one block; false if unbreakable/disallowed. `fancy` = destroyBlock() with effects, no drops. */
    public static boolean breakAt(final ServerPlayer player, final ServerLevel level,
                                  final BlockPos pos, final float maxHardness, final boolean fancy) {
        final BlockState state = level.getBlockState(pos);
        // && binds tighter than ||, so only air and pure fluid blocks stop here. A waterlogged
        // block still goes on to the checks below.
        if (state.isAir() || !state.getFluidState().isEmpty()
                && state.getBlock() == state.getFluidState().createLegacyBlock().getBlock()) return false;
        final float hardness = state.getDestroySpeed(level, pos);
        // Negative hardness marks unbreakable blocks.
        if (hardness < 0.0F || hardness > maxHardness) return false; // unbreakable / too tough
        // Blocks with block entities are never broken and so never journaled.
        if (state.hasBlockEntity()) return false; // never break block entities
        if (!level.mayInteract(player, pos)) return false; // spawn protection
        if (Duels.protectedAt(level, pos)) return false; // duel arenas
        // magnet holders collect the block; otherwise it is journaled
        if (Magnet.has(player)) {
            Magnet.collect(player, level, pos, state);
        } else {
            remember(level, pos, state);
        }
        if (fancy) {
            // Plays the vanilla break particles and sound, but drop is false.
            level.destroyBlock(pos, false, player); // no item drops
        } else {
            // Flag 2 updates clients without neighbour updates, so adjacent blocks do not react to
            // the hole.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // no particles; break sound for about 30% of blocks
            if (level.random.nextFloat() < 0.3F) {
                SoundType sound = state.getSoundType(level, pos, player);
                // Volume is averaged with 1 and pitch lowered to 0.8 of the block's own.
                level.playSound(null, pos, sound.getBreakSound(), SoundSource.BLOCKS,
                        (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            }
        }
        return true;
    }

    /** Fill a sphere — the general cast footprint. Returns blocks broken. */
    public static int sphere(final ServerPlayer player, final ServerLevel level, final Vec3 center,
                             final float radius, final float maxHardness) {
        if (!allowed(player) || maxHardness <= 0.0F || radius <= 0.0F) return 0;
        // Scans a cube of side 2r+1; radius 2.5 gives r 3 and 343 cells tested.
        final int r = (int) Math.ceil(radius);
        final BlockPos c = BlockPos.containing(center);
        final float r2 = radius * radius;
        // fancy only when the estimated sphere volume is small, otherwise silent writes (perf)
        final boolean fancy = radius * radius * radius * 4.2F < FANCY_LIMIT;
        int n = 0;
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r && n < HARD_LIMIT; x++)
            for (int y = -r; y <= r; y++)
                for (int z = -r; z <= r; z++) {
                    if (x * x + y * y + z * z > r2) continue;
                    m.set(c.getX() + x, c.getY() + y, c.getZ() + z);
                    if (breakAt(player, level, m, maxHardness, fancy)) n++;
                }
        return n;
    }

    /** Clears a ring around `center`, from one block below it up through `height` layers. */
    public static int sweep(final CastContext ctx, final Vec3 center, final float radius, final float height) {
        final float power = power(ctx);
        if (!allowed(ctx.player) || power <= 0.0F) return 0;
        final int r = (int) Math.ceil(radius);
        final BlockPos c = BlockPos.containing(center);
        int n = 0;
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                double d = Math.sqrt(x * x + z * z);
                // Skips columns closer than 1.2, so the centre and its four direct neighbours at
                // distance 1 stay; diagonals at 1.41 break.
                if (d > radius || d < 1.2) continue; // keep the centre
                // Height is rounded, with at least one layer. Layers run from one below center up
                // to height-2 above it.
                for (int y = 0; y < Math.max(1, Math.round(height)); y++) {
                    m.set(c.getX() + x, c.getY() + y - 1, c.getZ() + z); // from one block below center
                    if (breakAt(ctx.player, ctx.level, m, power, false)) n++;
                }
            }
        return n;
    }

    /** A flat forward cone along the horizontal look direction. */
    public static int cone(final CastContext ctx, final Vec3 eye, final Vec3 look,
                           final float radius, final double halfAngleDeg) {
        final float power = power(ctx);
        if (!allowed(ctx.player) || power <= 0.0F) return 0;
        // Half-angle 30 gives 0.866; cells whose horizontal direction has a smaller dot product
        // with look fall outside.
        final double cos = Math.cos(Math.toRadians(halfAngleDeg));
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // A look straight up or down has no horizontal direction, so nothing breaks.
        if (flat.lengthSqr() < 1.0E-4) return 0;
        flat = flat.normalize();
        final int r = (int) Math.ceil(radius);
        final BlockPos c = BlockPos.containing(eye);
        int n = 0;
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                for (int y = -1; y <= 0; y++) { // eye layer and the one below
                    m.set(c.getX() + x, c.getY() + y, c.getZ() + z);
                    Vec3 to = Vec3.atCenterOf(m).subtract(eye);
                    Vec3 h = new Vec3(to.x, 0, to.z);
                    double d = h.length();
                    // Cells whose centre lies under 0.9 horizontally from the eye are skipped,
                    // keeping the caster's column.
                    if (d < 0.9 || d > radius) continue;
                    if (h.normalize().dot(flat) < cos) continue;
                    if (breakAt(ctx.player, ctx.level, m, power, false)) n++;
                }
            }
        return n;
    }

    /** Breaks a tunnel of `radius` from `from` to `to`, `maxHardness`-or-softer; capped at HARD_LIMIT. */
    public static int line(
            final ServerPlayer player, final ServerLevel level,
            final Vec3 from, final Vec3 to, final float radius, final float maxHardness) {
        if (!allowed(player) || maxHardness <= 0.0F) return 0;
        final Vec3 d = to.subtract(from);
        final double len = d.length();
        if (len < 0.001) return 0;
        // Unit step; t then counts blocks along the path.
        final Vec3 step = d.scale(1.0 / len);
        int n = 0;
        final int r = (int) Math.ceil(radius);
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        final HashSet<Long> seen = new HashSet<>(); // overlapping steps revisit the same cells
        // A 0.7-block stride keeps successive spheres overlapping. Length 10 samples t = 0 to 9.8,
        // 15 positions.
        for (double t = 0.0; t <= len && n < HARD_LIMIT; t += 0.7) {
            final Vec3 at = from.add(step.scale(t));
            final BlockPos c = BlockPos.containing(at);
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        if (x * x + y * y + z * z > radius * radius) continue; // roundish tunnel
                        m.set(c.getX() + x, c.getY() + y, c.getZ() + z);
                        // A cell is marked seen even when breakAt refuses it, so it is never
                        // retried within this call.
                        if (!seen.add(m.asLong())) continue;
                        if (breakAt(player, level, m, maxHardness, false)) n++;
                    }
        }
        return n;
    }
}
