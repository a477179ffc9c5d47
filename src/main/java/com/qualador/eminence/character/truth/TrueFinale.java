package com.qualador.eminence.character.truth;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A Signature of the Truth tier. The player is rooted for a channel of {@link #CHANNEL_TICKS}
 * ticks; then the ground shakes, the look of the finale spreads across the area, and every enemy
 * in the radius is struck several times with true damage, nearest first.
 */
public final class TrueFinale extends Ability {
    /** Ticks the player is rooted before the burst fires. */
    private static final int CHANNEL_TICKS = 120;

    /** Icon texture named after {@link #iconOf}. */
    @Override
    public ResourceLocation icon() {
        // The path is built from iconOf as given, so it must name a texture under
        // textures/gui/ability/.
        return EminenceMod.id("textures/gui/ability/" + iconOf + ".png");
    }

    /** Name of the icon texture under {@code textures/gui/ability/}. */
    private final String iconOf;

    private final int color;

    /** The style returned by {@link #cinemaStyle()}. */
    private final int style;

    /** The look of each true hit. */
    public enum Look {
        /** A pillar at every point. */
        PILLARS,
        /** Blades dropping from above, with a small pillar. */
        ARROWS,
        /** Falling coins with a small impact. */
        COINS,
        /** A claw mark at every point. */
        CLAWS,
        /** A ring at every point. */
        SOUND,
        /** A circle at every point. */
        MIST,
        /** A greatsword slam at every point. */
        SWORDS,
        /** Arc slashes at every point. */
        SLASHES
    }

    private final Look look;

    /** True hits per target. */
    private final int hits;

    public TrueFinale(String id, String iconOf, int color, int style, Look look, float dmg, int hits) {
        super(id, 1, true);
        this.iconOf = iconOf;
        this.color = color;
        this.style = style;
        this.look = look;
        this.hits = hits;
        anim("raise_both", "atomic_release");
        scale(Stat.DAMAGE, Scaling.of(dmg, dmg));
        scale(Stat.MANA_COST, Scaling.of(100, 100));
        scale(Stat.COOLDOWN, Scaling.of(200, 200));
    }

    /** Replaces the windup and strike animations. */
    public TrueFinale moves(String ready, String fire) {
        anim(ready, fire);
        return this;
    }

    @Override
    public int channelTicks(AbilityStats stats) {
        return CHANNEL_TICKS;
    }

    @Override
    public boolean roots() {
        return true;
    }

    @Override
    public int cinemaStyle() {
        return style;
    }

    /** Half the finale's radius, capped at 32. */
    @Override
    public float cinemaRadius(CastContext ctx) {
        // With the default 40-block radius this gives 20; the cap of 32 applies from a radius of
        // 64 up.
        return Math.min(32f, radius(ctx.player) * 0.5f);
    }

    private float radius(ServerPlayer sp) {
        return ShadowService.data(sp).lever(id + ".radius");
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer sp = ctx.player;
        float radius = radius(sp);
        Vec3 centre = sp.position();
        // Damage is fixed here; later changes to the multiplier don't reach hits already
        // scheduled.
        float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(sp);
        RandomSource r = sp.getRandom();

        // Half the channel, so 60 ticks of invulnerability frames from the moment the burst fires.
        ShadowService.grantIframes(sp, CHANNEL_TICKS / 2);

        // Opening blast under the player: sound, impact, shake and broken blocks.
        ctx.level.playSound(null, sp.blockPosition(), ModSounds.IMPACT_EXPLOSION.get(), SoundSource.PLAYERS, 4f, 0.5f);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.IMPACT, centre.add(0, 1, 0), 0, 0, 0,
                Math.min(24f, radius * 0.3f), 16, color);
        // The shake reaches two and a half times the hit radius.
        TrueMove.shake(ctx.level, centre, radius * 2.5, 1.0f, 30);
        // Radius 40 breaks an 8-block sphere; the cap of 10 applies from radius 50.
        BlockBreaker.sphere(sp, ctx.level, centre, Math.min(10, radius * 0.2f), 60f);

        List<LivingEntity> prey = new ArrayList<>(ctx.targetsInSphere(centre, radius));
        // Sorted by distance before the cap, so the nearest 200 are kept.
        prey.sort(Comparator.comparingDouble(sp::distanceToSqr));
        if (prey.size() > 200) {
            prey = prey.subList(0, 200);
        }

        // 30 ticks of growing rings and scattered looks across the area.
        int windup = 30;
        // Fifteen steps, at ticks 0, 2, ... 28.
        for (int i = 0; i < windup; i += 2) {
            int phase = i;
            Scheduler.after(ctx.level, i, () -> {
                // Grows to the full radius on the last step: at radius 40, phase 0 gives about 2.7
                // and phase 28 gives 40.
                float ringR = radius * (phase + 2) / windup;
                // Phases 0, 6, 12, 18 and 24, so five rings and five slam sounds.
                if (phase % 6 == 0) {
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, centre.add(0, 0.3, 0), 0, 0, 0,
                            ringR, 14, color);
                }
                // The finale's look at random ground points inside the radius.
                for (int p = 0; p < 4; p++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    // The square root spreads points evenly over the disc's area instead of
                    // bunching them at the centre.
                    double d = Math.sqrt(r.nextDouble()) * radius;
                    Vec3 g = TrueMove.ground(ctx.level, centre.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                    show(ctx, g, r, phase);
                }
                ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                        centre.x, centre.y + 2, centre.z, 40, ringR * 0.5, 2, ringR * 0.5, 0.1);
                if (phase % 6 == 0) {
                    ctx.level.playSound(null, BlockPos.containing(centre), ModSounds.IMPACT_SLAM.get(),
                            SoundSource.PLAYERS, 3f, 0.6f + phase * 0.01f);
                }
            });
        }

        // The burst: nearest first, each victim struck `hits` times.
        for (int n = 0; n < prey.size(); n++) {
            LivingEntity foe = prey.get(n);
            // Delay grows with distance, up to 26 ticks.
            int delay = (int) Math.min(26, Math.sqrt(foe.distanceToSqr(sp)) / Math.max(1f, radius) * 26);
            for (int h = 0; h < hits; h++) {
                int volley = h;
                // Each victim's hits land 2 ticks apart, so the last one comes at delay + (hits -
                // 1) * 2.
                Scheduler.after(ctx.level, delay + h * 2, () -> {
                    // Either side may have died before this tick; a dead caster or victim ends
                    // that hit.
                    if (!sp.isAlive() || !foe.isAlive()) {
                        return;
                    }
                    // Show on the first hit only.
                    if (volley == 0) {
                        show(ctx, foe.position(), r, 0);
                    }
                    ctx.hitTrue(foe, dmg);
                });
            }
        }
    }

    /** Spawns this finale's look at a point. */
    private void show(CastContext ctx, Vec3 at, RandomSource r, int phase) {
        ServerLevel level = ctx.level;
        ServerPlayer sp = ctx.player;
        // This switch has no default, so a Look with no case here spawns nothing.
        switch (look) {
            case PILLARS -> ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 2.2f, 12, color);
            case ARROWS -> {
                ShadowBladeEntity.launch(sp, at.add(r.nextGaussian(), 18, r.nextGaussian()),
                        new Vec3(0, -3, 0), 0, 24f, 1.4f, 0, color, true, id).style(1);
                ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 1.2f, 8, color);
            }
            case COINS -> {
                ShadowBladeEntity.launch(sp, at.add(r.nextGaussian(), 16, r.nextGaussian()),
                        new Vec3(0, -2.6, 0), 0, 22f, 2.0f, r.nextFloat() * 360, color, true, id)
                        .style(3);
                ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.IMPACT, at.add(0, 0.5, 0), 0, 0, 0, 1.6f, 8, color);
            }
            case CLAWS -> ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.CLAW, at.add(0, 1, 0),
                    r.nextFloat() * 360, 0, r.nextFloat() * 90 - 45, 3.5f, 9, color);
            case SOUND -> ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.RING, at.add(0, 0.2, 0), 0, 0, 0,
                    2.5f + r.nextFloat() * 2f, 10, color);
            // The windup phase turns the circle a little more each step; burst hits
            // always pass 0.
            case MIST -> ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.CIRCLE, at.add(0, 1, 0), phase * 12f, 0, 0,
                    2.6f, 12, color);
            case SWORDS -> ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.GREATSWORD_SLAM,
                    at, r.nextFloat() * 360, 0, 0, 2.4f, 12, color);
            case SLASHES -> ShadowFxEntity.spawn(level, ShadowFxEntity.Kind.ARC, at.add(0, 1.2, 0),
                    r.nextFloat() * 360, r.nextFloat() * 40 - 20, r.nextFloat() * 180, 4f, 8, color);
        }
    }
}
