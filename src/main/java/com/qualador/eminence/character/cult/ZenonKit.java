/*
 * Builds the Zenon character and defines its five abilities. create() puts a ShadowCharacter
 * together from the ability instances, a skill tree keyed by their ids plus three upgrade keys,
 * passive stat scalings, an "honor" resource and the "cult" faction. Each ability is a nested
 * Ability subclass. Its constructor registers animations and stat scalings, and fire(CastContext)
 * does the work, reading scaled values through ctx.stat and upgrades through ctx.has. Several
 * abilities push steps into Scheduler.after and check in the deferred code that the caster is
 * still alive, because the player may die between cast and execution.
 */
package com.qualador.eminence.character.cult;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;
import com.qualador.eminence.util.SafeBlink;

import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Zenon — sword combo, dash, blade fan, self-buff, greatsword finisher */
public final class ZenonKit {

    public static final String ID = "zenon";
    /**
     * COLOR tints every effect, blade and slam this class spawns. GOLD is used only to tint the
     * third cut of Rounds Cut.
     */
    public static final int COLOR = 0xFFE0102A;
    public static final int GOLD = 0xFFD8B04A;

    /**
     * Red dust of size 1.2, shared by the Diablos' Drop burst and every Verdict particle trail.
     */
    static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.8f, 0.05f, 0.1f), 1.2f);

    /**
     * Upgrade keys that are queried with ctx.has. KEY_A makes Rounds Cut heal on each landed hit,
     * KEY_B is passed as a flag to every Crimson Barrage blade, and KEY_SIG enables Verdict's
     * lingering damage pulses. They are also registered in the tree after the ability ids.
     */
    public static final String KEY_A = "zenon_riposte";
    public static final String KEY_B = "zenon_piercing";
    public static final String KEY_SIG = "zenon_bleeding_verdict";

    private ZenonKit() {}

    public static ShadowCharacter create() {
        return new ShadowCharacter(ID, COLOR, List.of(
                new RoundsCut(), new InstructorStep(), new CrimsonBarrage(), new DiablosDrop(), new Verdict()
        ), TreeTemplate.build(ID,
                RoundsCut.ID, InstructorStep.ID, CrimsonBarrage.ID, DiablosDrop.ID,
                Verdict.ID, KEY_A, KEY_B, KEY_SIG
        ), Map.of(
                PassiveStat.MAX_MANA, Scaling.of(55, 420, 1.1f),
                PassiveStat.MANA_REGEN, Scaling.of(2, 12),
                PassiveStat.MAX_HEALTH, Scaling.of(4, 26),
                PassiveStat.MOVE_SPEED, Scaling.of(0f, 0.18f),
                PassiveStat.ATTACK_DAMAGE, Scaling.of(1, 8),
                PassiveStat.ARMOR, Scaling.of(2, 8),
                PassiveStat.DAMAGE_REDUCTION, Scaling.of(0f, 0.12f),
                PassiveStat.RESOURCE_MAX, Scaling.of(6, 12)
        )).withResource("honor", 0xFFFF3A4A).inFaction("cult");
    }

    /** Target within a forward cone from player */
    static boolean front(ServerPlayer p, LivingEntity e, double range, double halfAngleDeg) {
        // Distance is measured from the eye to the centre of the target's bounding box, not to its
        // feet.
        Vec3 to = e.getBoundingBox().getCenter().subtract(p.getEyePosition());
        double d = to.length();
        // Half the target's width is added to the range so that wide mobs whose edge is in reach
        // still count. For example, range 4.2 and width 1.4 accept up to 4.9.
        if (d > range + e.getBbWidth() * 0.5) return false;
        // Very close targets pass without an angle test, because at that distance the direction
        // vector swings wildly and would reject mobs overlapping the player.
        if (d < 1.3) return true;
        // Compares cosines instead of angles. A 25° half-angle needs a dot product of at least
        // about 0.906, and 65° needs about 0.423.
        return to.normalize().dot(p.getLookAngle()) >= Math.cos(Math.toRadians(halfAngleDeg));
    }

    /** [1] Rounds Cut — thrust -> sweep -> rising slash. Charge: longer chain, 3rd hit big */
    public static final class RoundsCut extends Ability {
        public static final String ID = "rounds_cut";
        public RoundsCut() {
            super(ID, 1, false);
            anim("charge_thrust", "sword_a");
            scale(Stat.DAMAGE, Scaling.of(4, 14, 1.1f));
            scale(Stat.RADIUS, Scaling.of(3.2f, 5f));
            scale(Stat.MANA_COST, Scaling.of(7, 5));
            scale(Stat.COOLDOWN, Scaling.of(22, 12));
        }
        @Override public int chargeMin(AbilityStats s) { return 3; }
        @Override public int chargeMax(AbilityStats s) { return 20; }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // A charge of 0.99 or more counts as full and adds the third cut. The threshold sits
            // just under 1 so that float rounding still reaches it.
            int cuts = ctx.charge >= 0.99f ? 3 : 2;
            for (int i = 0; i < cuts; i++) {
                final int k = i;
                // Cuts are queued at delays 1, 5 and 9, and each lambda captures its own index k.
                Scheduler.after(ctx.level, 1 + i * 4, () -> {
                    if (!p.isAlive()) return;
                    float r = ctx.stat(Stat.RADIUS);
                    // The first cut is a thrust, with one extra block of reach and a narrow 25°
                    // cone. The later cuts are wide 65° sweeps at radius r.
                    boolean thrust = k == 0;
                    // The query box uses the same reach as the cone test, so front() only has to
                    // filter candidates that are already near.
                    for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(thrust ? r + 1.0f : r))) {
                        if (!front(p, e, thrust ? r + 1.0f : r, thrust ? 25 : 65)) continue;
                        // Only the third cut, which needs full charge, multiplies damage by 1.5.
                        // Knockback and the KEY_A heal apply only when hit reports success.
                        if (ctx.hit(e, ctx.stat(Stat.DAMAGE) * (k == 2 ? 1.5f : 1f))) {
                            Push.knockback(e, 0.3, -p.getLookAngle().x, -p.getLookAngle().z);
                            if (ctx.has(KEY_A)) p.heal(1.0f);
                        }
                    }
                    Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
                    if (thrust) {
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK,
                                eye.add(0, -0.3, 0), p.getYRot(), p.getXRot(), 0f,
                                r + 1.0f, 6, COLOR);
                    } else {
                        // The sweep arc is tilted 40° and the rising slash -70°. Its size grows
                        // with radius, for example 1.1 + 3.2 × 0.14 ≈ 1.55.
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC,
                                eye.add(look.scale(1.5)).add(0, -0.2, 0), p.getYRot(), p.getXRot(),
                                k == 1 ? 40f : -70f, 1.1f + r * 0.14f, 7, k == 2 ? GOLD : COLOR);
                    }
                    // The pitch rises by 0.1 per cut, giving 1.2, 1.3 and 1.4.
                    ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                            ModSounds.SLASH.get(), SoundSource.PLAYERS, 0.9f, 1.2f + k * 0.1f);
                    p.swing(InteractionHand.MAIN_HAND, true);
                });
            }
        }
    }

    /** [2] Instructor's Step — short dash that hits everything along the path, grants brief iframes */
    public static final class InstructorStep extends Ability {
        public static final String ID = "instructor_step";
        public InstructorStep() {
            super(ID, 5, false);
            anim("crouch", "dash");
            scale(Stat.DAMAGE, Scaling.of(5, 16, 1.1f));
            scale(Stat.RANGE, Scaling.of(6, 11));
            scale(Stat.MANA_COST, Scaling.of(12, 9));
            scale(Stat.COOLDOWN, Scaling.of(90, 50));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 start = p.position();
            // Uses yaw only with pitch 0, so the dash stays horizontal even when the player looks
            // up or down.
            Vec3 dir = Vec3.directionFromRotation(0, p.getYRot());
            Vec3 end = start;
            // Probes forward in 0.25 steps and stops at the first spot SafeBlink rejects. end
            // keeps the last spot that fit, or start if the first probe fails. Range 6 allows up
            // to 24 probes.
            for (double d = 0.25; d <= ctx.stat(Stat.RANGE); d += 0.25) {
                Vec3 c = start.add(dir.scale(d));
                if (!SafeBlink.fits(ctx.level, p, c)) break;
                end = c;
            }
            // The hit box spans the player's box from start to end, inflated by 1.2. Damage lands
            // before the teleport, so targets along the path are struck.
            for (LivingEntity e : ctx.targetsIn(p.getBoundingBox()
                    .minmax(p.getBoundingBox().move(end.subtract(start)))
                    .inflate(1.2))) {
                ctx.hit(e, ctx.stat(Stat.DAMAGE));
            }
            // The streak length is the distance actually travelled, which is shorter than RANGE
            // when a wall stopped the probe.
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK,
                    start.add(0, 1.0, 0), p.getYRot(), 0, 0, (float) start.distanceTo(end), 8, COLOR);
            p.teleportTo(end.x, end.y, end.z);
            // Resets fall distance after the teleport, so a dash off a ledge does not carry
            // earlier fall damage.
            p.resetFallDistance();
            ShadowService.grantIframes(p, 6);
            ctx.level.playSound(null, end.x, end.y, end.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1, 1.4f);
        }
    }

    /** [3] Crimson Barrage — fires a fan of shadow blades */
    public static final class CrimsonBarrage extends Ability {
        public static final String ID = "crimson_barrage";
        public CrimsonBarrage() {
            super(ID, 12, false);
            anim("charge_overhead", "slash_big");
            scale(Stat.DAMAGE, Scaling.of(6, 18, 1.1f));
            scale(Stat.COUNT, Scaling.of(3, 7));
            scale(Stat.RANGE, Scaling.of(18, 30));
            scale(Stat.MANA_COST, Scaling.of(22, 16));
            scale(Stat.COOLDOWN, Scaling.of(140, 80));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Floors the scaled COUNT to a whole number of blades.
            int n = ctx.stats.floor(Stat.COUNT);
            for (int i = 0; i < n; i++) {
                final int k = i;
                // Blade i launches after a delay of 2i, so the first blade fires at delay 0.
                Scheduler.after(ctx.level, i * 2, () -> {
                    if (!p.isAlive()) return;
                    // Angles are centred on the look direction, 9° apart. With n = 3 the offsets
                    // are -9, 0 and 9, and with n = 4 they are -13.5, -4.5, 4.5 and 13.5.
                    float spread = (k - (n - 1) / 2f) * 9f;
                    Vec3 dir = Vec3.directionFromRotation(p.getXRot(), p.getYRot() + spread);
                    // Spawns one unit ahead of the eye along dir, at 1.3 times that direction.
                    // Even and odd blades get opposite 30° values so the fan alternates.
                    ShadowBladeEntity.launch(p, p.getEyePosition().add(dir), dir.scale(1.3),
                            ctx.stat(Stat.DAMAGE), ctx.stat(Stat.RANGE), 1.1f,
                            k % 2 == 0 ? 30f : -30f, COLOR, ctx.has(KEY_B), "crimson_barrage");
                    ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(),
                            ModSounds.SLASH.get(), SoundSource.PLAYERS, 0.7f, 1.4f);
                });
            }
        }
    }

    /** [4] Diablos' Drop — self-buff (strength, speed, regen), followed by weakness when it ends */
    public static final class DiablosDrop extends Ability {
        public static final String ID = "zenon_drop";
        public DiablosDrop() {
            super(ID, 22, false);
            anim("raise_hand", "point");
            scale(Stat.DURATION, Scaling.of(160, 300));
            scale(Stat.MANA_COST, Scaling.of(40, 30));
            scale(Stat.COOLDOWN, Scaling.of(900, 600));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Rounds the scaled duration to whole ticks, the unit MobEffectInstance expects.
            int t = Math.round(ctx.stat(Stat.DURATION));
            p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, t, 1, false, false, true));   // str 2
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, t, 1, false, false, true)); // speed 2
            // Regeneration is capped at 100 ticks while the other buffs run the full duration. For
            // example, t = 160 gives regeneration for 100 ticks.
            p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, Math.min(t, 100), 1, false, false, true));
            ctx.level.sendParticles(BLOOD, p.getX(), p.getY(1), p.getZ(), 60, 0.4, 0.8, 0.4, 0.05);
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, p.position(), 0, 0, 0, 0.8f, 20, COLOR);
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1, 0.6f);
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.8f, 1.4f);
            // Weakness is queued for the moment the buffs expire and lasts 120 ticks at amplifier
            // 0. It is skipped if the player has died by then.
            Scheduler.after(ctx.level, t, () -> {
                if (p.isAlive()) p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0, false, false, true));
            });
        }
    }

    /** [5] Verdict Strike — delayed greatsword slam along a line in front of the player */
    public static final class Verdict extends Ability {
        public static final String ID = "zenon_verdict_strike";
        public Verdict() {
            super(ID, 40, true);
            anim("raise_both", "slam");
            scale(Stat.DAMAGE, Scaling.of(60, 160, 1.1f));
            scale(Stat.RANGE, Scaling.of(12, 20));
            scale(Stat.RADIUS, Scaling.of(3, 5));
            scale(Stat.MANA_COST, Scaling.of(140, 110));
            scale(Stat.COOLDOWN, Scaling.of(1600, 1000));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            float len = ctx.stat(Stat.RANGE);
            float half = ctx.stat(Stat.RADIUS);
            // The slam direction is horizontal and fixed at cast time.
            Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_RISE, p.position(),
                    p.getYRot(), 0, 0, len, 18, COLOR);
            ctx.level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 1.5f, 1.2f);
            // The 24 iframes outlast the 14-step wind-up before the slam lands.
            ShadowService.grantIframes(p, 24);
            Scheduler.after(ctx.level, 14, () -> {
                if (!p.isAlive()) return;
                // The origin is read when the slam lands, so moving during the wind-up shifts the
                // line, while the direction stays as cast.
                Vec3 origin = p.position();
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_SLAM, origin.add(fwd.scale(1.5)),
                        p.getYRot(), 0, 0, len, 20, COLOR);
                // side is fwd rotated 90° in the horizontal plane and is used to measure lateral
                // distance.
                Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
                // The box runs from the origin to the tip and is inflated by half horizontally and
                // 3 vertically. It is a coarse query that the projection tests below narrow down.
                for (LivingEntity e : ctx.targetsIn(new AABB(origin, origin.add(fwd.scale(len)))
                        .inflate(half, 3, half))) {
                    Vec3 rel = e.position().subtract(origin);
                    // Keeps targets whose position projected on fwd lies between -1 and len + 1
                    // along the line.
                    if (rel.dot(fwd) < -1 || rel.dot(fwd) > len + 1) continue;
                    // Lateral distance may exceed half by half the target's width, which matches
                    // the leniency of the cone test.
                    if (Math.abs(rel.dot(side)) > half + e.getBbWidth() * 0.5) continue;
                    // Setting hurtMarked makes the game send the new upward velocity to clients.
                    if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) { Push.push(e, 0, 0.6, 0); e.hurtMarked = true; }
                }
                // blood particles along the slam line
                for (float d = 2.0f; d <= len; d += 2.5f) {
                    Vec3 at = origin.add(fwd.scale(d));
                    ctx.level.sendParticles(BLOOD, at.x, at.y + 0.3, at.z, 20, half * 0.5, 0.2, half * 0.5, 0.08);
                }
                // Breaks blocks along the same segment the slam effect covers, with a radius of
                // 0.7 times half.
                BlockBreaker.line(ctx.player, ctx.level,
                        origin.add(fwd.scale(1.5)), origin.add(fwd.scale(len)), half * 0.7f,
                        BlockBreaker.power(ctx));
                ctx.level.playSound(null, origin.x, origin.y, origin.z, ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 2.2f, 0.9f);

                // bleeding verdict synergy — DoT ticks in the slam area for 3 seconds
                if (ctx.has(KEY_SIG)) {
                    // Six pulses at delays 10 through 60 after the slam, all using the origin
                    // captured at the slam.
                    for (int k = 1; k <= 6; k++) {
                        Scheduler.after(ctx.level, k * 10, () -> {
                            for (float d = 2.0f; d <= len; d += 2.0f) {
                                Vec3 at = origin.add(fwd.scale(d));
                                ctx.level.sendParticles(BLOOD, at.x, at.y + 0.2, at.z, 4, half * 0.4, 0.1, half * 0.4, 0.02);
                            }
                            for (LivingEntity e : ctx.targetsIn(new AABB(origin, origin.add(fwd.scale(len))).inflate(half, 1, half))) {
                                // Clears the hurt cooldown so each pulse registers, even on
                                // targets struck less than half a second earlier.
                                e.invulnerableTime = 0;
                                // Each pulse deals 8% of DAMAGE. At damage 60 that is 4.8 per
                                // pulse and 28.8 over all six.
                                ctx.hit(e, ctx.stat(Stat.DAMAGE) * 0.08f);
                            }
                        });
                    }
                }
            });
        }
    }
}
