/*
 * Schedules COUNT claw strikes three steps apart, all sharing one per-cast map of how often each
 * enemy has been struck. Each strike looks at the six nearest targets in line of sight within
 * RADIUS + 5 and picks the least-struck, with ties going to the nearest, so strikes spread across
 * a crowd. It may teleport the caster to a flanking spot beside the target and then damages it.
 * Every third strike that connects adds one shadow resource. The final strike deals 2.2× damage,
 * knocks the target back and adds a larger claw, a ring and a roar.
 */
package com.qualador.eminence.character.delta;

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
import com.qualador.eminence.util.Push;
import com.qualador.eminence.util.SafeBlink;

import java.util.List;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Delta: a flurry of claw strikes spread across nearby visible enemies, blinking
 * around the target between strikes. The last strike hits harder and knocks back.
 */
public final class RendingFrenzy extends Ability {
    public static final String ID = "rending_frenzy";

    public RendingFrenzy() {
        super(ID, 23, false);
        anim("delta_crouch", "delta_frenzy");
        scale(Stat.COUNT, Scaling.of(6f, 16.4f));
        scale(Stat.RADIUS, Scaling.of(3f, 5f));
        scale(Stat.DAMAGE, Scaling.of(3f, 12f, 1.1f));
        scale(Stat.MANA_COST, Scaling.of(35f, 25f));
        scale(Stat.COOLDOWN, Scaling.of(320f, 180f));
    }

    @Override public int channelTicks(AbilityStats s) {
        return 8;
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The stat is floored, so 16.4 gives 16 strikes.
        int n = ctx.stats.floor(Stat.COUNT);
        float r = ctx.stat(Stat.RADIUS);
        float dmg = ctx.stat(Stat.DAMAGE);
        // The last strike is scheduled at 3n − 2, so this always passes 10 more; e.g. n = 6 gives
        // 26 against a last strike at 16.
        ShadowService.grantIframes(p, 3 * n + 8); // invulnerable for the whole flurry

        // hit counts per target so the strikes spread across the crowd
        java.util.Map<LivingEntity, Integer> struck = new java.util.HashMap<>();
        // Strike i runs at 1 + 3i, i.e. 1, 4, 7 and so on, and each delay is fixed when fire runs.
        for (int i = 0; i < n; i++) {
            int k = i;
            boolean last = (i == n - 1);
            Scheduler.after(ctx.level, 1 + i * 3, () -> {
                // A dead caster skips only this strike; later strikes still run and check again.
                if (!p.isAlive()) return;
                // target selection: least-struck visible enemies first
                List<LivingEntity> near = ctx.targetsInSphere(p.position().add(0, 1, 0), r + 5f);
                // Targets whose bounding-box centre can't be seen from the caster's eyes are
                // dropped, so the caster never blinks to an unseen enemy.
                near.removeIf(e -> !SafeBlink.sight(ctx.level, p, p.getEyePosition(), e.getBoundingBox().getCenter()));
                // With nothing visible the strike does nothing at all, and no count is recorded.
                if (near.isEmpty()) return;
                near.sort(java.util.Comparator.comparingDouble(p::distanceToSqr));
                if (near.size() > 6) near = near.subList(0, 6); // only the six closest
                // Fewest recorded strikes wins, then smallest squared distance; near is non-empty
                // here, so the orElse fallback is never used.
                LivingEntity t = near.stream()
                        .min(java.util.Comparator.comparingInt(
                                (LivingEntity e) -> struck.getOrDefault(e, 0))
                                .thenComparingDouble(p::distanceToSqr))
                        .orElse(near.get(0));
                struck.merge(t, 1, Integer::sum);
                Vec3 at = t.getBoundingBox().getCenter();

                // blink beside the target when out of reach, and on every odd strike
                if (p.distanceTo(t) > 2.4 || k % 2 == 1) {
                    Vec3 from = t.position().subtract(p.position()).multiply(1, 0, 1);
                    // When the caster is almost on top of the target, the facing direction stands
                    // in for the missing horizontal offset.
                    if (from.lengthSqr() < 1e-3) from = Vec3.directionFromRotation(0, p.getYRot());
                    // The angle points from the target back toward the caster, turned +55° on even
                    // strikes and −55° on odd ones, so blinks alternate sides.
                    double ang = Math.atan2(-from.z, -from.x) + (k % 2 == 0 ? 1 : -1) * Math.toRadians(55);
                    Vec3 want = t.position().add(Math.cos(ang) * 1.7, 0, Math.sin(ang) * 1.7);
                    // spotNear may return null; the caster then stays put, but the strike still
                    // lands at any distance.
                    Vec3 spot = SafeBlink.spotNear(ctx.level, p, t, want);
                    if (spot != null) {
                        Vec3 d = spot.subtract(p.position());
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.DASH,
                                p.position().add(0, 0.9, 0),
                                (float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0, 0, (float) d.length(),
                                9, DeltaKit.FRENZY);
                        for (int j = 1; j <= 3; j++) { // smoky step trail
                            // Trail points sit at one, two and three quarters of the path from the
                            // old position.
                            Vec3 m = p.position().add(d.scale(j / 4.0)).add(0, 0.7, 0);
                            ctx.level.sendParticles(ParticleTypes.SMOKE, m.x, m.y, m.z, 2, 0.12, 0.3, 0.12, 0.01);
                            ctx.level.sendParticles(ColorParticleOption.create(
                                            ModParticles.CHARGE_MOTE.get(), DeltaKit.FRENZY),
                                    m.x, m.y + 0.3, m.z, 1, 0.1, 0.2, 0.1, 0.02);
                        }
                        // Yaw and pitch aim from the new eye position at the target centre, so the
                        // caster faces it after the teleport.
                        Vec3 look = at.subtract(spot.add(0, p.getEyeHeight(), 0));
                        float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
                        float pitch = (float) -Math.toDegrees(Math.atan2(look.y,
                                Math.hypot(look.x, look.z)));
                        p.connection.teleport(spot.x, spot.y, spot.z, yaw, pitch);
                        p.resetFallDistance();
                    }
                }
                // E.g. dmg 12 makes the final strike 26.4.
                float hit = last ? dmg * 2.2f : dmg; // heavy number ends the flurry
                // The hit is always applied first; resource is added only on strikes 0, 3, 6 and
                // so on, and only if the hit connected.
                if (ctx.hit(t, hit) && (k % 3 == 0)) {
                    // only every third strike adds shadow resource
                    ShadowService.addResource(p, 1f);
                }
                // Yaw is read after any teleport, so the claw follows the new facing.
                float yaw = p.getYRot();
                if (last) {
                    // final strike: knockback, a large claw and a ring
                    Vec3 push = t.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                    Push.push(t, push.x * 1.3, 0.45, push.z * 1.3);
                    t.hurtMarked = true;
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW,
                            at.add(0, 0.2, 0), yaw, 0, 90, 2.6f, 10, DeltaKit.FRENZY);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING,
                            t.position().add(0, 0.1, 0), 0f, 0f, 0f, 3f, 10, DeltaKit.COLOR);
                    ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_ROAR.get(),
                            SoundSource.PLAYERS, 0.8f, 1.3f);
                } else {
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW,
                            at.add(0, 0.2, 0), yaw, 0, (k % 2 == 0 ? 1 : -1) * (40 + k * 23 % 50),
                            1.7f, 8, k % 3 == 0 ? DeltaKit.FRENZY : DeltaKit.COLOR);
                }
                ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), at.x, at.y, at.z,
                        3, 0.2, 0.2, 0.2, 0.15);
                ctx.level.sendParticles(new DustParticleOptions(new Vector3f(0.8f, 0.05f, 0.08f), 1.2f),
                        at.x, at.y, at.z, 6, 0.25, 0.3, 0.25, 0.05);
                ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_CLAW.get(),
                        SoundSource.PLAYERS, 0.6f, 1.2f + (k % 4) * 0.1f);
                p.swing(k % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
            });
        }
    }
}
