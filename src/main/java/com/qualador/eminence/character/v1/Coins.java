package com.qualador.eminence.character.v1;

import com.qualador.eminence.ability.CastContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tossed coins: short-lived points that arc under gravity and drag, and vanish when they hit a
 *  block, run out of life or lose their owner. Shooting one ricochets the shot through the owner's
 *  other visible coins, growing in damage, before it lands on the nearest visible foe. */
public final class Coins {
    private Coins() {}

    /** One tossed coin: owner, level, position, velocity and an age counter in ticks. */
    static final class Coin {
        final UUID owner;
        final ServerLevel level;
        Vec3 pos;
        Vec3 vel;
        int age;

        Coin(final UUID owner, final ServerLevel level, final Vec3 pos, final Vec3 vel) {
            this.owner = owner;
            this.level = level;
            this.pos = pos;
            this.vel = vel;
        }
    }

    private static final List<Coin> COINS = new ArrayList<>();
    static final int LIFE = 70;                  // ticks before a coin expires

    /** Per-tick downward pull and velocity damping of a coin in flight. */
    static final double GRAVITY = 0.035;
    static final double DRAG = 0.985;
    static final int MAX_PER_PLAYER = 4;

    /**
     * Keeps at most MAX_PER_PLAYER coins per owner. COINS is in toss order, so the owner's first
     * match is their oldest coin and it is the one dropped. Removing one before adding keeps the
     * count at the cap.
     */
    static void toss(final ServerPlayer p, final Vec3 at, final Vec3 vel) {
        List<Coin> mine = COINS.stream().filter(c -> c.owner.equals(p.getUUID())).toList();
        if (mine.size() >= MAX_PER_PLAYER) COINS.remove(mine.get(0));
        COINS.add(new Coin(p.getUUID(), p.serverLevel(), at, vel));
    }

    public static void tick(final net.minecraft.server.MinecraftServer server) {
        java.util.Iterator<Coin> it = COINS.iterator();
        while (it.hasNext()) {
            Coin c = it.next();
            c.age++;
            // Gravity is applied before drag, so drag also damps the new pull. From rest, vy
            // becomes (0 - 0.035) * 0.985 = -0.034475 after one tick.
            c.vel = c.vel.add(0, -GRAVITY, 0).scale(DRAG);
            Vec3 next = c.pos.add(c.vel);
            // A coin whose next step would enter a block is removed.
            boolean hitBlock = c.level.clip(new net.minecraft.world.level.ClipContext(c.pos, next,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE,
                    net.minecraft.world.phys.shapes.CollisionContext.empty()))
                    .getType() != net.minecraft.world.phys.HitResult.Type.MISS;
            // Age is bumped before this check, so a coin makes LIFE moves and is removed on tick
            // LIFE + 1.
            boolean settled = hitBlock || c.age > LIFE;
            // Only an owner on the server's player list keeps a coin alive. A coin is dropped on
            // the first tick after its owner leaves.
            if (settled || server.getPlayerList().getPlayer(c.owner) == null) {
                // Expired, blocked or owner gone: the coin drops out with a chime.
                c.level.playSound(null, c.pos.x, c.pos.y, c.pos.z, SoundEvents.CHAIN_PLACE,
                        SoundSource.PLAYERS, 0.4f, 1.6f);
                it.remove();
                continue;
            }
            // Position only advances after the block and expiry checks pass, so a removed coin's
            // sound plays at its last clear spot.
            c.pos = next;
            c.level.sendParticles(V1Kit.YELLOW, c.pos.x, c.pos.y, c.pos.z, 2, 0.04, 0.04, 0.04, 0);
            // Brighter mote near the apex, where the vertical velocity crosses zero.
            if (c.vel.y < 0.05 && c.vel.y > -0.05)
                c.level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        c.pos.x, c.pos.y, c.pos.z, 1, 0, 0, 0, 0);
        }
    }

    /** The player's own coin nearest along the look ray, with a clear line of sight to it. */
    static Coin inLine(final ServerPlayer p, final Vec3 from, final Vec3 dir, final double range) {
        Coin best = null;
        // Starting at range drops coins beyond reach. Lowering it to each hit's distance keeps the
        // nearest coin along the ray.
        double bestT = range;
        Vec3 end = from.add(dir.scale(range));
        for (Coin c : COINS) {
            if (!c.owner.equals(p.getUUID()) || c.level != p.level()) continue;
            // Projection onto the look direction; negative means behind the player. It reads as
            // blocks only if dir has unit length.
            double t = c.pos.subtract(from).dot(dir);
            if (t < 0 || t > bestT) continue;
            // The aim tolerance widens with distance: 0.9 blocks at the muzzle, 1.3 at t = 20.
            if (V1Kit.distToSegment(c.pos, from, end) > 0.9 + t * 0.02) continue;
            // This clip passes the player as collision context, unlike visible(), which uses an
            // empty one.
            if (c.level.clip(new net.minecraft.world.level.ClipContext(from, c.pos,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, p)).getType()
                    != net.minecraft.world.phys.HitResult.Type.MISS) continue;
            best = c;
            bestT = t;
        }
        return best;
    }

    /** Spend a coin: bounce the shot to the nearest visible coin of the same owner, growing the
     *  damage, or else hit the nearest visible foe and split the shot onto foes near it.
     *  Marksman hits harder and splits to more foes over a longer reach. */
    static void ricochet(final CastContext ctx, final Coin coin, final float dmg, final int depth) {
        // Removed first so the search below cannot pick this same coin again. That also stops the
        // recursion from looping between two coins.
        COINS.remove(coin);
        ServerPlayer p = ctx.player;
        ServerLevel l = ctx.level;
        l.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH, coin.pos.x, coin.pos.y,
                coin.pos.z, 1, 0, 0, 0, 0);
        l.playSound(null, coin.pos.x, coin.pos.y, coin.pos.z,
                SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1f, 1.4f + depth * 0.15f);
        // The next coin is searched from where this one was spent, not from the player, and must
        // be in line of sight.
        Coin next = COINS.stream()
                .filter(c -> c.owner.equals(p.getUUID()) && c.level == l
                        && c.pos.distanceTo(coin.pos) < 28
                        && visible(l, coin.pos, c.pos))
                .min(java.util.Comparator.comparingDouble(c -> c.pos.distanceTo(coin.pos)))
                .orElse(null);
        // Depth starts at 0, so at most six bounces follow, each multiplying damage by 1.5. A base
        // of 4 reaches 4 * 1.5^6 = 45.5625 on the sixth.
        if (next != null && depth < 6) {                // bounce on, up to six hops
            V1Kit.tracer(l, coin.pos, next.pos, V1Kit.YELLOW, 0.4);
            ricochet(ctx, next, dmg * 1.5f, depth + 1);
            return;
        }
        // No coin left to bounce to: hit the nearest foe the coin can see.
        List<LivingEntity> foes = new ArrayList<>(ctx.targetsIn(new AABB(coin.pos, coin.pos).inflate(32)));
        foes.removeIf(e -> !visible(l, coin.pos, e.getEyePosition()));
        foes.sort(java.util.Comparator.comparingDouble(e -> e.distanceToSqr(coin.pos)));
        if (foes.isEmpty()) return;
        LivingEntity first = foes.get(0);
        V1Kit.tracer(l, coin.pos, first.getEyePosition(), V1Kit.YELLOW, 0.35);
        boolean mark = ctx.has("v1_marksman");
        ctx.hit(first, dmg * (mark ? 2.5f : 2.0f));
        l.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, first.getX(), first.getEyeY(),
                first.getZ(), 14, 0.2, 0.2, 0.2, 0.4);
        l.playSound(null, first.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.5f, 2f);
        int splits = 0;
        for (LivingEntity e : foes) {
            // Split hits take the grown dmg without the final multiplier. The cap is 3 extra foes,
            // or 5 with marksman. Foes are sorted nearest-first, so the closest qualifying ones
            // are hit.
            if (e == first || splits >= (mark ? 5 : 3)) continue;
            if (e.distanceTo(first) > (mark ? 14 : 10)) continue;     // only foes near the first hit
            V1Kit.tracer(l, first.getEyePosition(), e.getEyePosition(), V1Kit.YELLOW, 0.5);
            ctx.hit(e, dmg);
            splits++;
        }
    }

    /** Whether the straight line from a to b is free of colliding blocks. */
    static boolean visible(final ServerLevel l, final Vec3 a, final Vec3 b) {
        return l.clip(new net.minecraft.world.level.ClipContext(a, b,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty())).getType()
                == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /**
     * The list is static, so coins would otherwise outlive the server that made them.
     */
    public static void clear() { COINS.clear(); }
}
