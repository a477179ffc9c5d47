/*
 * Builds one playable character. create() bundles five Ability subclasses, a skill tree and
 * passive stat scalings, then tags the result with a "faith" resource and the "cult" faction. Each
 * ability sets its scaled stats in its constructor and does all its work in fire(CastContext),
 * reading stat values, charge and upgrade keys from the context. Delayed effects are queued with
 * Scheduler.after, so their lambdas capture values fixed at cast time. The upgrade keys declared
 * here are checked through c.has in HolyLance, HolyGround and SanctuaryMemory, and mote() supplies
 * the coloured particle most abilities share.
 */
package com.qualador.eminence.character.cult;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.EchoKnight;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;
import com.qualador.eminence.util.SafeBlink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Nelson's kit (cult faction, "faith" resource): holy lance, hallowed ground,
 * judgement, chains of faith and a sanctuary that summons echo knights.
 */
public final class NelsonKit {
    public static final String ID = "nelson";
    /**
     * Passed as an ARGB int both to the resource bar and to every gold particle, ring and pillar
     * below.
     */
    public static final int COLOR = 0xFFFFE6A0; // sacred gold

    // secondary pale-sky colour used by the chains and summons
    public static final int SKY = 0xFFBFE8FF;
    /**
     * KEY_A makes HolyLance throw two lances, KEY_B doubles HolyGround's healing per pulse, and
     * KEY_SIG adds two knights to SanctuaryMemory.
     */
    public static final String KEY_A = "nelson_twin_lance";        // ceremony upgrade
    public static final String KEY_B = "nelson_consecrated";       // ceremony upgrade
    public static final String KEY_SIG = "nelson_honour_guard";

    private NelsonKit() {
    }

    /**
     * The tree's id strings repeat each ability's ID constant by hand, so renaming one ID means
     * changing the matching literal here too.
     */
    public static ShadowCharacter create() {
        return new ShadowCharacter(ID, COLOR,
                List.of(new HolyLance(), new HolyGround(), new Judgement(),
                        new FaithChains(), new SanctuaryMemory()),
                TreeTemplate.build(ID, "holy_lance", "holy_ground", "nelson_judgement",
                        "faith_chains", "sanctuary_memory", KEY_A, KEY_B, KEY_SIG),
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(80f, 600f, 1.1f),
                        PassiveStat.MANA_REGEN, Scaling.of(3f, 16f),
                        PassiveStat.MAX_HEALTH, Scaling.of(0f, 16f),
                        PassiveStat.MOVE_SPEED, Scaling.of(-.03f, .10f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(0f, 4f),
                        PassiveStat.ARMOR, Scaling.of(0f, 6f),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0f, .10f),
                        PassiveStat.RESOURCE_MAX, Scaling.of(6f, 12f)))
                .withResource("faith", COLOR).inFaction("cult");
    }

    /**
     * Wraps the registered charge-mote particle type with a colour; a new option object is built
     * on each call.
     */
    static ColorParticleOption mote(int argb) {
        return ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), argb);
    }

    // ───────────────────────── 1. HOLY LANCE (t1) ─────────────────────────
    public static final class HolyLance extends Ability {
        public static final String ID = "holy_lance";

        public HolyLance() {
            super(ID, 1, false);
            anim("spears_ready", "spears_cast");
            scale(Stat.DAMAGE, Scaling.of(4f, 15f, 1.1f));
            scale(Stat.RANGE, Scaling.of(20f, 32f));
            scale(Stat.MANA_COST, Scaling.of(8f, 6f));
            scale(Stat.COOLDOWN, Scaling.of(24f, 14f));
        }

        /**
         * Both charge bounds are fixed and ignore the stats passed in.
         */
        @Override
        public int chargeMin(AbilityStats s) {
            return 3;
        }

        @Override
        public int chargeMax(AbilityStats s) {
            return 24;
        }

        /**
         * The damage multiplier is 1 + charge × 0.6, so 10 base damage becomes 13 at charge 0.5
         * and 16 at charge 1. The boolean flag passed to launch is true only once charge reaches
         * 0.99.
         */
        @Override
        public void fire(CastContext c) {
            ServerPlayer p = c.player;
            // With KEY_A the loop queues a second throw at delay 4; the first throw goes at delay
            // 0.
            int n = c.has(KEY_A) ? 2 : 1;
            for (int i = 0; i < n; i++) {
                final int k = i;
                Scheduler.after(c.level, i * 4, () -> {
                    // The look direction is read inside the lambda, so the delayed second lance
                    // follows where the player faces when it fires, not at cast time.
                    Vec3 dir = p.getLookAngle();
                    // The lance starts one block ahead of the eyes along the look vector and
                    // travels at 1.6 times that unit vector.
                    ShadowBladeEntity.launch(p, p.getEyePosition().add(dir), dir.scale(1.6),
                            c.stat(Stat.DAMAGE) * (1f + c.charge * 0.6f), c.stat(Stat.RANGE),
                            1.3f, 90f, COLOR, c.charge >= 0.99f, ID);
                    // The pitch rises by 0.1 for the second lance so the two throws sound
                    // distinct.
                    c.level.playSound(null, p.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                            SoundSource.PLAYERS, 1f, 1.4f + k * 0.1f);
                    c.level.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                            SoundSource.PLAYERS, 1f, 1.2f);
                });
            }
        }
    }

    // ───────────────────────── 2. HOLY GROUND (t5) ─────────────────────────
    public static final class HolyGround extends Ability {
        public static final String ID = "holy_ground";

        public HolyGround() {
            super(ID, 5, false);
            anim("raise_hand", "point");
            scale(Stat.RADIUS, Scaling.of(4f, 7f));
            scale(Stat.DAMAGE, Scaling.of(2f, 7f, 1.1f));
            scale(Stat.DURATION, Scaling.of(100f, 180f));
            scale(Stat.MANA_COST, Scaling.of(24f, 18f));
            scale(Stat.COOLDOWN, Scaling.of(300f, 200f));
        }

        @Override
        public void fire(CastContext c) {
            ServerPlayer p = c.player;
            // The centre is fixed at cast time, so the zone stays put while the caster moves.
            Vec3 ctr = p.position();
            float r = c.stat(Stat.RADIUS);
            int ticks = Math.round(c.stat(Stat.DURATION));
            c.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 1.2f, 1.4f);
            // One pulse every 10 delay units from 0 up to, but not including, the duration; a
            // duration of 100 gives ten pulses at 0, 10 … 90.
            for (int t = 0; t < ticks; t += 10) {
                Scheduler.after(c.level, t, () -> {
                    ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.RING, ctr.add(0, 0.1, 0),
                            0, 0, 0, r, 12, COLOR);
                    for (int i = 0; i < 10; i++) {
                        double a = c.level.random.nextDouble() * Math.PI * 2;
                        // Taking the square root of the random fraction spreads motes evenly over
                        // the disc instead of bunching them at the centre.
                        double d = Math.sqrt(c.level.random.nextDouble()) * r;
                        c.level.sendParticles(mote(COLOR),
                                ctr.x + Math.cos(a) * d, ctr.y + 0.2, ctr.z + Math.sin(a) * d,
                                0, 0, 1, 0, 0.08);
                    }
                    // allied pulse — heals the caster and cult allies inside the area
                    for (ServerPlayer ally : c.level.players()) {
                        // Healing uses straight distance to the centre and counts the caster or
                        // any player whose faction is "cult"; ten pulses heal 10, or 20 with
                        // KEY_B.
                        if (ally.position().distanceTo(ctr) <= r
                                && (ally == p || "cult".equals(Factions.of(ally)))) {
                            ally.heal(c.has(KEY_B) ? 2f : 1f);
                        }
                    }
                    for (LivingEntity e : c.targetsInSphere(ctr, r)) {
                        // Clearing the hurt cooldown lets every pulse land, even though pulses
                        // come closer together than the vanilla invulnerability window.
                        e.invulnerableTime = 0;
                        c.hit(e, c.stat(Stat.DAMAGE));
                    }
                });
            }
        }
    }

    // ───────────────────────── 3. JUDGEMENT (t12) ─────────────────────────
    public static final class Judgement extends Ability {
        public static final String ID = "nelson_judgement";

        public Judgement() {
            super(ID, 12, false);
            anim("raise_both", "rain_down");
            scale(Stat.DAMAGE, Scaling.of(10f, 32f, 1.1f));
            scale(Stat.RADIUS, Scaling.of(6f, 10f));
            scale(Stat.COUNT, Scaling.of(4f, 9f));
            scale(Stat.MANA_COST, Scaling.of(30f, 22f));
            scale(Stat.COOLDOWN, Scaling.of(220f, 140f));
        }

        @Override
        public void fire(CastContext c) {
            ServerPlayer p = c.player;
            // The strike area is centred on the ground point returned for a 30-block aim, not on
            // the caster.
            Vec3 centre = Aim.ground(p, 30);
            float r = c.stat(Stat.RADIUS);
            // bolt points land on live foes where possible, padded to the count
            // with random spots across the radius
            List<Vec3> spots = new ArrayList<>();
            // Every target in the radius gets a bolt even when there are more targets than the
            // count. With a count of 6 and 2 targets, 4 random spots are added; with 5 targets and
            // a count of 4, none are added.
            for (LivingEntity e : c.targetsInSphere(centre, r)) spots.add(e.position());
            int want = Math.max(0, c.stats.floor(Stat.COUNT) - spots.size());
            for (int i = 0; i < want; i++) {
                double a = c.level.random.nextDouble() * Math.PI * 2;
                // Here the distance is linear rather than square-rooted, so random spots cluster
                // toward the centre.
                double d = c.level.random.nextDouble() * r;
                double x = centre.x + Math.cos(a) * d;
                double z = centre.z + Math.sin(a) * d;
                int y = c.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(z));
                // The heightmap height is used only when it lies within 5 blocks of the centre's
                // height; otherwise the centre's height is kept, which stops bolts jumping onto
                // tall roofs or into pits.
                spots.add(new Vec3(x, Math.abs(y - centre.y) < 5 ? y : centre.y, z));
            }
            // unmistakable warning: rotating rings for a full second
            for (int t = 0; t < 20; t += 2) {
                final int k = t;
                Scheduler.after(c.level, t, () -> {
                    for (Vec3 m : spots) {
                        for (int i = 0; i < 10; i++) {
                            double a = (Math.PI * 2 * i / 10) - k * 0.15;
                            c.level.sendParticles(mote(COLOR),
                                    m.x + Math.cos(a) * 1.4, m.y + 0.12, m.z + Math.sin(a) * 1.4,
                                    1, 0, 0, 0, 0.0);
                        }
                    }
                });
            }
            c.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.PLAYERS, 1.5f, 1.3f);
            // The strike lands at delay 20, right after the last warning frame. Spots were
            // captured at cast, so foes that move away from their marked position escape.
            Scheduler.after(c.level, 20, () -> {
                for (Vec3 m : spots) {
                    ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.PILLAR, m,
                            0, 0, 0, 0.8f, 14, COLOR);
                    c.level.sendParticles(ParticleTypes.END_ROD,
                            m.x, m.y + 1.5, m.z, 12, 0.2, 1.2, 0.2, 0.05);
                    // Each bolt hits a sphere of radius 1.7, raised 0.8 above the spot so it
                    // covers a standing body.
                    for (LivingEntity e : c.targetsInSphere(m.add(0, 0.8, 0), 1.7)) {
                        e.invulnerableTime = 0;
                        c.hit(e, c.stat(Stat.DAMAGE));
                    }
                }
                c.level.playSound(null, centre.x, centre.y, centre.z,
                        SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.6f, 1.5f);
            });
        }
    }

    // ───────────────────────── 4. FAITH CHAINS (t22) ─────────────────────────
    public static final class FaithChains extends Ability {
        public static final String ID = "faith_chains";

        public FaithChains() {
            super(ID, 22, false);
            anim("arms_cross", "shell_burst");
            scale(Stat.RADIUS, Scaling.of(6f, 10f));
            scale(Stat.DAMAGE, Scaling.of(8f, 26f, 1.1f));
            scale(Stat.DURATION, Scaling.of(50f, 90f));
            scale(Stat.MANA_COST, Scaling.of(34f, 24f));
            scale(Stat.COOLDOWN, Scaling.of(400f, 260f));
        }

        @Override
        public void fire(CastContext c) {
            ServerPlayer p = c.player;
            // The same rounded duration sets both effect lengths and the lifetime of the ring
            // under each target.
            int t = Math.round(c.stat(Stat.DURATION));
            for (LivingEntity e : c.targetsInSphere(p.position(), c.stat(Stat.RADIUS))) {
                c.hit(e, c.stat(Stat.DAMAGE));
                // The amplifiers are zero-based, so these are Slowness VII and Weakness II, with
                // the ambient and particle flags off.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, t, 6, false, false));
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, t, 1, false, false));
                // the bindings: luminous chains from the caster to each bound target
                Vec3 from = p.position().add(0, 1.2, 0), to = e.getBoundingBox().getCenter();
                // About three particles per block of chain, plus one at each end.
                int steps = (int) (from.distanceTo(to) * 3);
                for (int i = 0; i <= steps; i++) {
                    Vec3 at = from.lerp(to, i / (double) steps);
                    c.level.sendParticles(mote(SKY), at.x, at.y, at.z, 1, 0, 0, 0, 0.0);
                }
                ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.RING, e.position().add(0, 0.1, 0),
                        0, 0, 0, 1.2f, t, SKY);
            }
            c.level.playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.6f, 0.6f);
            c.level.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.2f, 1.2f);
        }
    }

    // ───────────────────────── 5. SANCTUARY MEMORY (t40) ─────────────────────────
    public static final class SanctuaryMemory extends Ability {
        public static final String ID = "sanctuary_memory";

        public SanctuaryMemory() {
            super(ID, 40, true);
            anim("raise_both", "atomic_release");
            scale(Stat.COUNT, Scaling.of(3f, 5f));
            scale(Stat.DURATION, Scaling.of(500f, 900f));
            scale(Stat.MANA_COST, Scaling.of(160f, 120f));
            scale(Stat.COOLDOWN, Scaling.of(2400f, 1600f));
        }

        @Override
        public void fire(CastContext c) {
            ServerPlayer p = c.player;
            // KEY_SIG adds two knights to the floored count, so a count of 3 becomes 5.
            int n = c.stats.floor(Stat.COUNT) + (c.has(KEY_SIG) ? 2 : 0);
            ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0),
                    0, 0, 0, 6f, 24, COLOR);
            c.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 2f, 0.8f);
            // In Minecraft yaw, adding 90 degrees makes the cosine and sine below point along the
            // facing direction, so the first knight stands 2.5 blocks in front and the rest are
            // spread evenly around; four knights sit 90 degrees apart.
            double base = Math.toRadians(p.getYRot() + 90);
            for (int i = 0; i < n; i++) {
                double a = base + Math.PI * 2 * i / n;
                // place each knight on a ring around the caster; if that spot is
                // blocked, fall back to the caster's own position
                Vec3 want = p.position().add(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5);
                // A blocked ring spot falls back to the caster's own position, so several knights
                // may share that spot.
                Vec3 at = SafeBlink.fits(c.level, p, want)
                        ? want : p.position();
                EchoKnight k = EchoKnight.summonFor(p, at, Math.round(c.stat(Stat.DURATION)));
                // summonFor can return null, and the arrival pillar is only spawned for a knight
                // that was actually summoned.
                if (k != null) {
                    ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.PILLAR,
                            at, 0, 0, 0, 0.6f, 20, SKY);
                }
            }
        }
    }
}
