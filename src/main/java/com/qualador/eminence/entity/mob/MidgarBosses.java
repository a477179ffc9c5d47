/*
 * Defines three boss mobs, each a subclass of Swordswoman that supplies hit points, a colour pair,
 * a boss-bar colour, an id string and two signature attacks, own and own2. Each attack method
 * advances the shared counter t by one per call, fires its effects when t reaches fixed values and
 * calls finish once t hits its end value. Alexia also overrides hurt, so that a hit taken while
 * her state is OWN is turned into a counter. The static groundBurst helper is shared by Iris's
 * slam line and Claire's landing ring.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The three Midgar bosses — Iris, Alexia and Claire. They share one engine:
 * {@link Swordswoman} drives the boss state machine; each subclass is only its
 * identity: HP, palette, boss-bar colour, id and its two signature attacks,
 * written here as plain phase logic.
 */
public final class MidgarBosses {
    /**
     * Holder class only; the bosses are nested static classes and groundBurst is a static helper.
     */
    private MidgarBosses() {
    }

    /** Kicks up particles of the block just below {@code at}, if it isn't air. */
    static void groundBurst(ServerLevel sl, Vec3 at) {
        // Samples half a block under the point, so a point at y 64.0 reads the block at y 63, the
        // one being stood on.
        BlockState ground = sl.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (!ground.isAir()) {
            // Ten block-textured particles are spread 0.35 sideways and raised 0.1 so they appear
            // on top of the surface.
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.1, at.z, 10, 0.35,
                    0.1, 0.35, 0.2);
        }
    }

    // ============================================================
    //  IRIS
    // ============================================================

    public static class Iris extends Swordswoman {
        public static final int CRIMSON = 0xFFE0303A;
        public static final int GOLD = 0xFFFFD27A;

        public Iris(EntityType<? extends Monster> type, Level level) {
            // Red boss bar and the id "iris" are handed to the shared Swordswoman constructor.
            super(type, level, BossEvent.BossBarColor.RED, "iris");
        }

        @Override protected float effectiveHp() { return 2800; }
        @Override protected int color() { return CRIMSON; }
        @Override protected int color2() { return GOLD; }

        // Combo hits and a heavier finisher, both stronger once she has turned.
        @Override protected float comboDamage(int combo, boolean last) {
            if (last) return turned() ? 18 : 14;
            return turned() ? 7 : 6;
        }

        // Ground slam: a crimson line runs twelve blocks forward and launches
        // everyone standing on it upward, each foe hit at most once.
        @Override protected String ownAnim() { return "slam"; }
        @Override protected void own(ServerLevel sl, LivingEntity target) {
            // Timeline: charge sound at t 2, the slam at t 12, and the attack ends at t 24.
            if (t == 2) playSound(SoundEvents.WARDEN_SONIC_CHARGE, 1.4f, 1.4f);
            if (t == 12) {
                Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.GREATSWORD_SLAM,
                        position(), getYRot(), 0, 0, 4, 12, CRIMSON);
                // Sample points are one block apart but each searches a 1.6 radius, so the areas
                // overlap; the set keeps a foe in two of them from being damaged twice.
                Set<LivingEntity> struck = new HashSet<>();
                for (int i = 1; i <= 12; i++) { // one step per block along the facing
                    Vec3 at = position().add(fwd.scale(i));
                    MidgarBosses.groundBurst(sl, at);
                    sl.sendParticles(mote(CRIMSON), at.x, at.y + 0.3, at.z, 4, 0.3, 0.2, 0.3, 0.1);
                    for (LivingEntity e : foesNear(at, 1.6)) {
                        // Set.add returns false for a foe already struck, which short-circuits
                        // before hurt is called.
                        if (struck.add(e) && e.hurt(damageSources().mobAttack(this), turned() ? 20 : 16)) {
                            // Only a hit that lands gets the 0.7 upward launch; horizontal
                            // velocity is kept, and hurtMarked makes the new velocity reach the
                            // client.
                            e.setDeltaMovement(e.getDeltaMovement().x, 0.7, e.getDeltaMovement().z);
                            e.hurtMarked = true;
                        }
                    }
                }
                playSound(ModSounds.IMPACT_SLAM.get(), 1.8f, 1.0f);
                shake(sl, 0.7f, 12, 20);
            }
            if (++t >= 24) finish();
        }

        @Override protected String own2Anim() { return "raise"; }
        @Override protected void own2(ServerLevel sl, LivingEntity target) {
            // Wind-up: a gold burst above her at t 0, 3, 6 and so on up to 18, seven bursts in
            // all.
            if (t < 20 && t % 3 == 0) {
                sl.sendParticles(mote(GOLD), getX(), getY(3.2), getZ(), 8, 0.2, 0.4, 0.2, 0.04);
            }
            // With no target at t 20 no blades are fired, but the attack still runs on until t 36.
            if (t == 20 && target != null) { // homing swordstorm: a fan of seven blades
                for (int i = 0; i < 7; i++) {
                    // Offsets (i − 3) × 20 give yaws from −60 to +60 degrees around her facing in
                    // 20-degree steps, all pitched 15 degrees upward.
                    Vec3 dir = Vec3.directionFromRotation(-15, getYRot() + (i - 3) * 20);
                    ShadowBladeEntity b = ShadowBladeEntity.launchHostile(this,
                            getEyePosition().add(dir), dir.scale(0.6), 10, 36, 1.4f, CRIMSON);
                    // Each blade steers toward the target at rate 0.06 and stops at the first
                    // thing it hits instead of passing through.
                    b.homing = target;
                    b.homingRate = 0.06f;
                    b.pierce = false;
                }
                playSound(SoundEvents.TRIDENT_THUNDER.value(), 1.4f, 1.4f);
            }
            if (++t >= 36) finish();
        }

        @Override public void tick() {
            super.tick();
            // Client-side aura once the boss has turned: every second tick one crimson mote within
            // half a block sideways and up to 2.2 blocks high, drifting upward.
            if (level().isClientSide && turned() && tickCount % 2 == 0)
                level().addParticle(mote(CRIMSON), getX() + (random.nextDouble() - 0.5),
                        getY() + random.nextDouble() * 2.2, getZ() + (random.nextDouble() - 0.5),
                        0, 0.04, 0);
        }
    }

    // ============================================================
    //  ALEXIA
    // ============================================================

    public static class Alexia extends Swordswoman {
        public static final int SILVER = 0xFFE8ECFF;
        public static final int SLIME = 0xFF8A4CFF;

        public Alexia(EntityType<? extends Monster> type, Level level) {
            // White boss bar and the id "alexia".
            super(type, level, BossEvent.BossBarColor.WHITE, "alexia");
        }

        @Override protected float effectiveHp() { return 2400; }
        @Override protected int color() { return SILVER; }
        @Override protected int color2() { return SLIME; }

        // Parry stance: she holds her blade up; the counter itself lives in hurt().
        @Override protected String ownAnim() { return "raise"; }
        @Override protected void own(ServerLevel sl, LivingEntity target) {
            // The stance does no damage itself; it only shows a thin silver trickle every fifth
            // tick and ends after 34.
            if (t % 5 == 0)
                sl.sendParticles(mote(SILVER), getX(), getY(2.2), getZ(), 2, 0.05, 0.3, 0.05, 0.01);
            if (++t >= 34) finish();
        }

        // Three arcs in front of her; the third is a vertical, heavier cut.
        @Override protected String own2Anim() { return "combo"; }
        @Override protected void own2(ServerLevel sl, LivingEntity target) {
            // Arc timings: cuts at t 10, 16 and 24; the index also picks roll 30, −30, then 90 for
            // the vertical third cut and damage 8, 8, then 14.
            int[] hits = {10, 16, 24};
            for (int i = 0; i < hits.length; i++) {
                if (t == hits[i]) {
                    // Each arc is centred three blocks ahead of her at chest height.
                    Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(3.0)).add(0, 1.1, 0);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, c, getYRot(), 0,
                            i == 2 ? 90 : (i == 0 ? 30 : -30), 5.5f, 8, SLIME);
                    playSound(SoundEvents.SLIME_SQUISH, 1.2f, 0.6f);
                    playSound(ModSounds.SLASH.get(), 1.3f, 0.9f);
                    for (LivingEntity e : cone(7.0, 60)) {
                        // Cleared before every hit so the previous arc's invulnerability window,
                        // only six or eight counter steps earlier, cannot swallow the next one.
                        e.invulnerableTime = 0;
                        e.hurt(damageSources().mobAttack(this), i == 2 ? 14 : 8);
                    }
                }
            }
            if (++t >= 32) finish();
        }

        @Override public boolean hurt(DamageSource source, float amount) {
            // During her stance, a hit from the front is parried and answered with a counter.
            if (state == Swordswoman.State.OWN && source.getEntity() instanceof LivingEntity attacker
                    && level() instanceof ServerLevel sl && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                // Horizontal offset from her to the attacker; height is ignored so an attacker
                // above or below can still be in front.
                Vec3 to = attacker.position().subtract(position()).multiply(1, 0, 1);
                // An attacker almost on top of her counts as in front; otherwise the dot product
                // above 0.2 accepts anyone within about 78 degrees either side of her facing.
                if (to.lengthSqr() < 0.001 || to.normalize().dot(Vec3.directionFromRotation(0, getYRot())) > 0.2) {
                    Vec3 c = position().add(to.normalize().scale(0.8)).add(0, 1.4, 0);
                    sl.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 20, 0.2, 0.2, 0.2, 0.4);
                    playSound(ModSounds.COMBAT_PARRY.get(), 1.6f, 1.05f);
                    // Cleared so the counter lands even if the attacker was hit recently.
                    attacker.invulnerableTime = 0; // the counter still lands
                    attacker.hurt(damageSources().mobAttack(this), turned() ? 16 : 12);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, attacker.getBoundingBox().getCenter(),
                            getYRot(), 0, 10, 2.4f, 7, SILVER);
                    // Ending the stance means only one parry per stance; later hits go through
                    // normally.
                    finish();
                    // Returning false cancels all damage from the parried hit.
                    return false;
                }
            }
            // Hits from behind, with no living source, outside the stance or of an
            // invulnerability-bypassing type fall through to normal handling.
            return super.hurt(source, amount);
        }

        @Override public void tick() {
            super.tick();
            // Client aura when turned: every third tick a shadow mote within 1.8 blocks of height,
            // drifting up slowly.
            if (level().isClientSide && turned() && tickCount % 3 == 0)
                level().addParticle(ModParticles.SHADOW_MOTE.get(), getX() + (random.nextDouble() - 0.5),
                        getY() + random.nextDouble() * 1.8, getZ() + (random.nextDouble() - 0.5),
                        0, 0.02, 0);
        }
    }

    // ============================================================
    //  CLAIRE
    // ============================================================

    public static class Claire extends Swordswoman {
        public static final int RED = 0xFFE02030;
        public static final int DARK = 0xFF8A1020;
        /**
         * Dark-red dust at size 1.4, shared by the spear rings, pillars and aura.
         */
        private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.85f, 0.02f, 0.1f), 1.4f);
        /**
         * Mark positions for the blood-spear attack; filled at t 6 of own2 and read until t 26,
         * then reused by the next cast.
         */
        private final List<Vec3> marks = new ArrayList<>();

        public Claire(EntityType<? extends Monster> type, Level level) {
            // Red boss bar and the id "claire".
            super(type, level, BossEvent.BossBarColor.RED, "claire");
        }

        @Override protected float effectiveHp() { return 2600; }
        @Override protected int color() { return RED; }
        @Override protected int color2() { return DARK; }

        // Leaping dash at the target that ends in a shockwave ring on landing.
        @Override protected String ownAnim() { return "slam"; }
        @Override protected void own(ServerLevel sl, LivingEntity target) {
            if (t == 4 && target != null) {
                Vec3 d = target.position().subtract(position());
                // Horizontal speed is 18% of the gap, so a target 10 blocks away gives 1.8 per
                // tick along with a 0.8 upward jump.
                setDeltaMovement(d.x * 0.18, 0.8, d.z * 0.18); // the blade dash — a gap-closer
                hurtMarked = true;
                playSound(ModSounds.SLASH.get(), 1.3f, 0.85f);
            }
            // The t > 6 check skips the launch moment when she is still grounded; a landing
            // between t 7 and 29 jumps t to 30 in the same call, and without a landing the ring
            // fires at t 30 anyway.
            if (t > 6 && t < 30 && onGround()) t = Math.max(t, 30); // landing triggers the ring at once
            if (t == 30) {
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0),
                        0, 0, 0, 5, 12, RED);
                for (int i = 0; i < 12; i++)
                    MidgarBosses.groundBurst(sl, position().add(Math.cos(i * 0.52) * 2.0, 0, Math.sin(i * 0.52) * 2.0));
                for (LivingEntity e : foesNear(position(), 4.5)) {
                    // Foes within 4.5 take 15, or 20 once turned, and only those actually hurt are
                    // pushed.
                    if (e.hurt(damageSources().mobAttack(this), turned() ? 20 : 15)) {
                        // Push is straight outward from her along the ground, 1.1 sideways and 0.5
                        // up.
                        Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                        e.push(out.x * 1.1, 0.5, out.z * 1.1);
                        e.hurtMarked = true;
                    }
                }
                playSound(ModSounds.IMPACT_SLAM.get(), 1.6f, 1.1f);
                shake(sl, 0.6f, 10, 16);
            }
            if (++t >= 40) finish();
        }

        // Blood spears: marks are placed where foes stand and at six random spots
        // around the target, circled by blood rings, then erupt as pillars.
        @Override protected String own2Anim() { return "raise"; }
        @Override protected void own2(ServerLevel sl, LivingEntity target) {
            if (t == 6) {
                // Marks from the previous cast are dropped first.
                marks.clear();
                // Every foe within 20 blocks gets a mark where it stands right now, so moving away
                // before t 26 dodges it.
                for (LivingEntity e : foesNear(position(), 20)) marks.add(e.position());
                // Falls back to her own position when there is no target.
                Vec3 c = target != null ? target.position() : position();
                for (int i = 0; i < 6; i++) { // plus random spots 2–7 blocks from the centre
                    double a = random.nextDouble() * Math.PI * 2, d = 2 + random.nextDouble() * 5;
                    double x = c.x + Math.cos(a) * d, z = c.z + Math.sin(a) * d;
                    int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(x), (int) Math.floor(z));
                    // The heightmap surface is used only when it is within 5 blocks of the
                    // centre's height; otherwise the centre's y is kept.
                    marks.add(new Vec3(x, Math.abs(y - c.y) < 5 ? y : c.y, z));
                }
                playSound(SoundEvents.EVOKER_PREPARE_ATTACK, 2.0f, 0.7f);
            }
            // On even t from 8 to 24 each mark gets a ten-dust ring of radius 1.4, rotated 0.2
            // radians further each step so it appears to spin.
            if (t > 6 && t < 26 && t % 2 == 0)
                for (Vec3 m : marks)
                    for (int i = 0; i < 10; i++) {
                        double a = Math.PI * 2 * i / 10.0 + t * 0.2;
                        sl.sendParticles(BLOOD, m.x + Math.cos(a) * 1.4, m.y + 0.15, m.z + Math.sin(a) * 1.4, 1, 0, 0, 0, 0);
                    }
            if (t == 26) {
                for (Vec3 m : marks) {
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, m, 0, 0, 0, 0.7f, 14, RED);
                    sl.sendParticles(BLOOD, m.x, m.y + 1.0, m.z, 24, 0.3, 1.2, 0.3, 0.1);
                    for (LivingEntity e : foesNear(m, 1.6)) {
                        // Reset per mark so a foe inside two overlapping marks is hurt by both.
                        e.invulnerableTime = 0;
                        // Magic damage of a flat 14 that does not change when turned; a foe that
                        // takes it is launched 0.9 upward.
                        if (e.hurt(damageSources().indirectMagic(this, this), 14)) {
                            e.setDeltaMovement(e.getDeltaMovement().x, 0.9, e.getDeltaMovement().z);
                            e.hurtMarked = true;
                        }
                    }
                }
                playSound(SoundEvents.POINTED_DRIPSTONE_LAND, 3.0f, 0.5f);
            }
            if (++t >= 36) finish();
        }

        @Override public void tick() {
            super.tick();
            // Client aura when turned: blood dust every second tick that sinks slowly rather than
            // rising.
            if (level().isClientSide && turned() && tickCount % 2 == 0)
                level().addParticle(BLOOD, getX() + (random.nextDouble() - 0.5), getY() + random.nextDouble() * 1.8,
                        getZ() + (random.nextDouble() - 0.5), 0, -0.02, 0);
        }
    }
}
