/*
 * Beta's ultimate. onChannelStart plays a loading cue and, with the Epilogue node, marks targets
 * near the caster. fire then collects every entity Beta has marked within RANGE, adds the aimed
 * ground point, and schedules one strike per point. Each strike deals true damage in a sphere,
 * doubled on marked targets, launches them upward, breaks blocks and plays effects. Strike
 * positions are fixed at fire time.
 */
package com.qualador.eminence.character.beta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Aim;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Marks;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * ★ ULTIMATE.
 *
 * After a long channel, a strike falls on every shadow Beta has marked within
 * range, one after another three ticks apart, followed by one on the aimed
 * ground point. Marked targets caught in a strike take double true damage.
 *
 * With The Epilogue, starting the channel marks every target nearby.
 */
public final class FinalChapter extends Ability {
    public static final String ID = "final_chapter";

    public FinalChapter() {
        super(ID, 40, true);
        anim("bow_sky_draw", "bow_sky_release");
        scale(Stat.DAMAGE, Scaling.of(300, 900, 1.10f));
        scale(Stat.RADIUS, Scaling.of(4f, 7f));
        scale(Stat.RANGE, Scaling.of(32f, 48f));   // search range for marked targets and ground aim
        scale(Stat.CHANNEL, Scaling.of(60, 40));
        scale(Stat.MANA_COST, Scaling.of(200, 160));
        scale(Stat.COOLDOWN, Scaling.of(2600, 1600));
    }

    /**
     * Channel length comes from the CHANNEL stat but is never shorter than 10 ticks.
     */
    @Override public int channelTicks(AbilityStats stats) { return Math.max(10, stats.getInt(Stat.CHANNEL)); }

    @Override
    public void onChannelStart(CastContext ctx, int totalTicks) {
        super.onChannelStart(ctx, totalTicks);
        // The Epilogue: mark everything within 16 blocks when the channel begins.
        if (ctx.has(BetaKit.EPILOGUE)) {
            // Epilogue marks use fixed values of 200 ticks and 0.3 strength, independent of the
            // ability's stats, within a 16-block sphere around the caster.
            for (LivingEntity e : ctx.targetsInSphere(ctx.player.position(), 16)) {
                Marks.mark(e, ctx.player.getUUID(), 200, 0.3f);
            }
        }
        ctx.level.playSound(null, ctx.player.getX(), ctx.player.getY(), ctx.player.getZ(),
                SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.PLAYERS, 2.0f, 0.6f);
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 3.0f, 0.5f);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, p.position(),
                0, 0, 0, 1.2f, 30, BetaKit.COLOR);

        // Strike points: every marked shadow in range, then the aimed ground point.
        List<Vec3> spots = new ArrayList<>();
        // Positions are copied now, so each strike lands where its target stood at release even if
        // the target moves during the delay.
        List<LivingEntity> marked = Marks.markedBy(p.getUUID(), p, ctx.stat(Stat.RANGE));
        for (LivingEntity e : marked) spots.add(e.position());
        // The ground point goes in last. It therefore strikes after every marked target, and a
        // cast with no marks still produces this one strike.
        spots.add(Aim.ground(p, ctx.stat(Stat.RANGE)));

        float r = ctx.stat(Stat.RADIUS);
        for (int i = 0; i < spots.size(); i++) {
            Vec3 at = spots.get(i);
            // Strikes begin 14 ticks after release and follow 3 ticks apart. With two marked
            // targets the delays are 14, 17 and 20, and the last of these is the ground point.
            Scheduler.after(ctx.level, 14 + i * 3, () -> {
                if (!p.isAlive()) return;
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, at,
                        0, 0, 0, r * 0.5f, 26, BetaKit.COLOR);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, at.add(0, 0.1, 0),
                        0, 0, 0, r * 1.6f, 18, 0xFFFFFFFF);
                // The sphere is centred one block above the strike point so it covers targets
                // standing on that spot.
                for (LivingEntity target : ctx.targetsInSphere(at.add(0, 1, 0), r)) {
                    // Marked status is checked per target when the strike lands, and isMarked
                    // takes no owner, unlike markedBy. For example, a base damage of 300 becomes
                    // 600 on a marked target.
                    float dmg = ctx.stat(Stat.DAMAGE) * (Marks.isMarked(target) ? 2f : 1f); // marked targets take double
                    CastContext.dealTrueDamage(p, target, dmg, null, id);
                    Push.push(target, 0, 0.8, 0);
                    // Setting hurtMarked makes the server send the upward push to clients on the
                    // next update.
                    target.hurtMarked = true;
                }
                // Block breaking uses half the damage radius and the signature break power.
                BlockBreaker.sphere(p, ctx.level, at, r * 0.5f, BlockBreaker.signaturePower(ctx));
                ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(),
                        at.x, at.y + 1, at.z, 40, r * 0.4, 1.5, r * 0.4, 0.3);
                ctx.level.playSound(null, at.x, at.y, at.z, ModSounds.IMPACT_EXPLOSION.get(),
                        SoundSource.PLAYERS, 2.5f, 1.15f);
                ctx.level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(),
                        SoundSource.PLAYERS, 1.5f, 1.4f);
            });
        }
    }
}
