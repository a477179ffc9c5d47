/*
 * Implements a dash ability. It first tries to blink behind the nearest visible enemy along the
 * player's look ray. If there is no target or no free landing spot, it dashes forward instead, to
 * the farthest collision-free point. Both paths damage targets near the travelled path, teleport
 * the player, clear fall distance and grant invulnerability ticks from the DURATION stat. Only the
 * forward dash can schedule a delayed blast at the vacated position, and only when the caster has
 * the phantom_afterimage upgrade.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.SafeBlink;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 影遁. With <em>Phantom Afterimage</em>, the vacated
 * position erupts after a beat.
 */
public final class ShadowStep extends Ability {
    public static final String ID = "shadow_step";

    public ShadowStep() {
        super(ID, 5, false);
        anim("crouch", "dash");
        scale(Stat.RANGE, Scaling.of(8, 20));
        scale(Stat.DAMAGE, Scaling.of(8, 34, 1.1f));
        scale(Stat.DURATION, Scaling.of(4, 14));            // i-frames (ticks)
        scale(Stat.MANA_COST, Scaling.of(15, 10));
        scale(Stat.COOLDOWN, Scaling.of(100, 40));
    }

    @Override
    public int channelTicks(AbilityStats s) {
        // The channel time ignores the stats, so it is 2 ticks at every level.
        return 2;
    }

    /*
     * 若视线方向范围内有可见的敌人 E，瞬移到 E 背后约 1.4 格处并朝向 E，
     * 对 E 造成 2× 伤害，对路径上其它目标造成 0.5× 伤害。
     * 无目标或无有效落点时返回 false，回落普通影遁。
     */
    private boolean behind(CastContext ctx) {
        ServerPlayer p = ctx.player;
        double range = ctx.stat(Stat.RANGE);
        Vec3 eye = p.getEyePosition();
        var look = p.getLookAngle();
        // 找视线方向上最近的可见敌人
        // 目标中心必须在视线内（隔墙不选）
        LivingEntity target = null;
        // Starting at range means only hits inside the ray's length count. Each closer entry point
        // replaces the current pick, so the enemy whose padded box the ray enters first wins.
        double best = range;
        for (var e : ctx.targetsIn(p.getBoundingBox().inflate(range))) {
            // Padding each box by 0.6 lets slight aim misses still register. clip yields the point
            // where the eye-to-range segment first enters the box.
            var hitAABB = e.getBoundingBox().inflate(0.6).clip(eye, eye.add(look.scale(range)));
            if (hitAABB.isEmpty()) continue;
            double d = hitAABB.get().distanceTo(eye);
            if (d < best && SafeBlink.sight(ctx.level, p, eye, e.getBoundingBox().getCenter())) {
                best = d;
                target = e;
            }
        }
        if (target == null) return false;

        Vec3 away = target.position().subtract(p.position()).multiply(1, 0, 1); // 从自己指向敌人
        // If the player stands almost exactly above or below the target, the horizontal offset
        // vanishes, so the flattened look direction is used instead.
        if (away.lengthSqr() < 0.001) away = look.multiply(1, 0, 1);
        // The desired spot lies past the target on the far side from the player. For a target 0.6
        // wide it is 1.4 + 0.3 = 1.7 blocks beyond the target's feet.
        Vec3 want = target.position().add(away.normalize().scale(1.4 + target.getBbWidth() * 0.5));

        // 落点须为可通行空位，找不到则放弃 —— 绝不卡进方块。
        Vec3 spot = SafeBlink.spotNear(ctx.level, p, target, want);
        // Returning here happens before any damage, effect or movement, so fire can fall back to
        // the plain dash with nothing applied twice.
        if (spot == null) return false;             // 无可用落点 → 回落普通影遁

        Vec3 start = p.position();
        float dmg = ctx.stat(Stat.DAMAGE);

        // 路径上的其它目标受 0.5× 伤害
        var path = p.getBoundingBox().minmax(p.getBoundingBox().move(spot.subtract(start))).inflate(1.0);
        // The box spans the player's box at both ends, padded by one block. Unlike the plain dash,
        // no distance-to-line check trims its corners, and these hits land before the teleport.
        for (var e : ctx.targetsIn(path)) if (e != target) ctx.hit(e, dmg * 0.5f);

        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, start.add(0, 1, 0),
                (float) Math.toDegrees(Math.atan2(-(spot.x - start.x), spot.z - start.z)), 0, 0,
                (float) start.distanceTo(spot), 8, ctx.character.color);

        // 瞬移：传送到找到的可通行落点，并朝向目标
        Vec3 face = target.getBoundingBox().getCenter().subtract(spot.add(0, p.getEyeHeight(), 0));
        // The facing vector runs from the eye height at the landing spot to the target's centre.
        // Yaw uses atan2(-x, z) and pitch is negated, matching the game's angle conventions.
        p.connection.teleport(spot.x, spot.y, spot.z,
                (float) Math.toDegrees(Math.atan2(-face.x, face.z)),
                (float) -Math.toDegrees(Math.atan2(face.y, Math.hypot(face.x, face.z))));
        p.resetFallDistance();
        ShadowService.grantIframes(p, Math.round(ctx.stat(Stat.DURATION)));

        // 命中目标后施加缓慢
        if (ctx.hit(target, dmg * 2.0f)) {
            // Slowness is only applied when the strike reports a hit: amplifier 2 for 40 ticks.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
        }
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, target.getBoundingBox().getCenter(),
                p.getYRot(), 0, 70, 1.8f, 7, ctx.character.color);
        ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), target.getX(), target.getY(0.6), target.getZ(), 16, 0.3, 0.4, 0.3, 0.3);
        ctx.level.playSound(null, start.x, start.y, start.z, ModSounds.STEP.get(), SoundSource.PLAYERS, 1f, 1.2f);
        ctx.level.playSound(null, spot.x, spot.y, spot.z, ModSounds.SLASH.get(), SoundSource.PLAYERS, 1f, 0.9f);
        p.swing(InteractionHand.MAIN_HAND, true);
        return true;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // 若视线方向有可背刺的敌人，优先瞬移到其背后；否则普通步法。
        if (behind(ctx)) return;
        Vec3 start = p.position();
        Vec3 dir = p.getLookAngle();
        // 在地面上时不向下位移
        if (p.onGround() && dir.y < 0) dir = new Vec3(dir.x, 0, dir.z).normalize();
        double range = ctx.stat(Stat.RANGE);

        // 沿方向找可落脚的最远点
        Vec3 end = start;
        var box = p.getBoundingBox();
        // Candidates advance in 0.25-block steps, and the loop stops at the first one whose moved
        // box collides. With range 8 that is at most 32 checks; if the first step collides, end
        // stays at start and the length is 0.
        for (double d = 0.25; d <= range; d += 0.25) {
            Vec3 cand = start.add(dir.scale(d));
            if (!ctx.level.noCollision(p, box.move(cand.subtract(start)))) break;
            end = cand;
        }

        Vec3 seg = end.subtract(start);
        double len = seg.length();
        // 路径扫荷伤害
        var path = box.minmax(box.move(seg)).inflate(1.0);
        float dmg = ctx.stat(Stat.DAMAGE);
        for (var e : ctx.targetsIn(path)) {
            Vec3 c = e.getBoundingBox().getCenter();
            // The segment is raised one block to body height. A target 0.6 wide is hit if its
            // centre lies within 1.6 + 0.3 = 1.9 blocks of it.
            if (distToSegment(c, start.add(0, 1, 0), end.add(0, 1, 0)) <= 1.6 + e.getBbWidth() * 0.5) {
                ctx.hit(e, dmg);
            }
        }

        // 轨迹粒子
        for (double d = 0; d <= len; d += 0.5) {
            Vec3 at = start.add(dir.scale(d));
            ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), at.x, at.y + 1, at.z, 3, 0.25, 0.5, 0.25, 0.01);
        }
        ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), end.x, end.y + 1, end.z, 12, 0.3, 0.5, 0.3, 0.1);

        p.teleportTo(end.x, end.y, end.z);
        p.resetFallDistance();
        ShadowService.grantIframes(p, Math.round(ctx.stat(Stat.DURATION)));

        // 位移足够远时在终点前方生成剑气特效
        if (len > 1.0) {
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, end.add(0, 1, 0).add(dir.scale(1.2)),
                    p.getYRot(), 0, 90, 1.6f, 6, ctx.character.color);
        }
        ctx.level.playSound(null, start.x, start.y, start.z, ModSounds.STEP.get(), SoundSource.PLAYERS, 1f, 1.0f);

        // Phantom Afterimage: vacated spot erupts in 1s
        if (ctx.has("phantom_afterimage")) {
            Vec3 origin = start.add(0, 1, 0);
            // The origin and the 1.5× damage are fixed now, so the blast ignores later movement.
            // It fires 20 ticks (one second) later and is skipped if the caster has died.
            float boom = dmg * 1.5f;
            Scheduler.after(ctx.level, 20, () -> {
                if (!p.isAlive()) return;
                for (var e : ctx.targetsInSphere(origin, 3.5)) {
                    CastContext.dealDamage(p, e, boom, null, ID);
                }
                ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), origin.x, origin.y, origin.z, 40, 1.2, 1.2, 1.2, 0.25);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, origin.add(0, -0.9, 0), 0, 0, 0, 4f, 10, ctx.character.color);
                ctx.level.playSound(null, origin.x, origin.y, origin.z, ModSounds.BLADE_HIT.get(), SoundSource.PLAYERS, 1.2f, 0.6f);
            });
        }
    }

    /**
     * Projects p onto the segment, clamps the fraction t to [0, 1] and measures to that point. For
     * a=(0,0,0), b=(4,0,0), p=(6,3,0): t=1.5 is clamped to 1, giving √13 ≈ 3.6. A near-zero-length
     * segment uses the distance to a.
     */
    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double l2 = ab.lengthSqr();
        if (l2 < 1e-6) return p.distanceTo(a);
        double t = Math.max(0, Math.min(1, p.subtract(a).dot(ab) / l2));
        return p.distanceTo(a.add(ab.scale(t)));
    }
}
