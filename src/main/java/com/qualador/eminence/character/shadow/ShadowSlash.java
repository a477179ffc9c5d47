/*
 * Performs a charged dash-slash. fire() measures a cut line from the player's horizontal facing
 * and charge, breaks blocks along it, and advances the dash until the hitbox would collide. It
 * then collects targets near the cleared segment, teleports the player and lands the full-damage
 * hit. Follow-up damage is deferred through Scheduler: quarter-damage trailing cuts at staggered
 * delays and, with the severance keystone at full charge, one more full-damage cut after them. The
 * target list is fixed before the teleport and reused by every delayed callback, which skip dead
 * targets and stop if the player has died.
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
import com.qualador.eminence.util.BlockBreaker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A charged iaido draw: the player dashes along their facing and cuts everything on the line. */
public final class ShadowSlash extends Ability {
    /**
     * Also the ability id that ShadowKit's blade modifiers target.
     */
    public static final String ID = "shadow_slash";

    public ShadowSlash() {
        super(ID, 1, false);
        anim("iaido_stance", "iaido_draw");
        scale(Stat.DAMAGE, Scaling.of(3f, 14f, 1.10f));
        scale(Stat.RADIUS, Scaling.of(1.6f, 3f));        // cut half-width
        scale(Stat.RANGE, Scaling.of(4f, 10f));          // base reach
        scale(Stat.COUNT, Scaling.of(1f, 5f, 0.95f));    // trailing slashes
        scale(Stat.MANA_COST, Scaling.of(10f, 8f));
        scale(Stat.COOLDOWN, Scaling.of(30f, 16f));
    }

    @Override public int chargeMin(AbilityStats s) { return 3; }
    @Override public int chargeMax(AbilityStats s) { return 22; }
    @Override public float chargeBonus() { return 1.0f; }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Built from yaw with pitch 0, so dir is a horizontal unit vector and the dot products
        // below measure blocks along the ground.
        Vec3 dir = Vec3.directionFromRotation(0, p.getYRot());
        float dmg = ctx.stat(Stat.DAMAGE);
        float width = ctx.stat(Stat.RADIUS);
        // Charge blends the reach between 30% and 100% of RANGE, added to 1.5. With RANGE 10,
        // charge 0 gives 4.5 and charge 1 gives 11.5.
        double want = 1.5 + ctx.stat(Stat.RANGE) * (0.3 + 0.7 * ctx.charge);

        // Break blocks along the full cut line first.
        Vec3 origin = p.position();
        BlockBreaker.line(p, ctx.level, origin.add(0, 1, 0), origin.add(dir.scale(want)).add(0, 1, 0),
                0.9f, BlockBreaker.power(ctx));

        // Dash length: advance in half-block steps while the player's hitbox stays collision-free.
        double len = 0;
        // len ends as the last clear multiple of 0.5, or 0 if the first half-block already
        // collides. For example, want 4.5 with a wall at 3.0 stops with len 2.5. The breaker has
        // already run, so only blocks it left standing shorten the dash.
        for (double d = 0.5; d <= want; d += 0.5) {
            if (ctx.level.noCollision(p, p.getBoundingBox().move(dir.scale(d)))) len = d; else break;
        }
        Vec3 end = origin.add(dir.scale(len));
        List<LivingEntity> cut = new ArrayList<>();
        for (LivingEntity e : ctx.targetsIn(new AABB(origin, end).inflate(width + 1f, 1.5D, width + 1f))) {
            Vec3 c = e.position();
            // Clamping to len + width lets a target slightly past the dash end still be cut. With
            // width 1.6 and a 0.6-wide mob, the sideways limit below is 1.9.
            double along = Mth.clamp(c.subtract(origin).dot(dir), 0, len + width);
            Vec3 near = origin.add(dir.scale(along));
            if (c.multiply(1, 0, 1).distanceTo(near.multiply(1, 0, 1)) <= width + e.getBbWidth() * 0.5) cut.add(e);
        }

        // Brief invulnerability, then the dash to the end of the line.
        ShadowService.grantIframes(p, 8);
        ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), p.getX(), p.getY(0.5), p.getZ(), 16, 0.3, 0.5, 0.3, 0.02);
        // len is 0 or a multiple of 0.5, so the player moves only when at least one step was
        // clear.
        if (len > 0.4) p.teleportTo(end.x, end.y, end.z);
        p.setDeltaMovement(dir.scale(0.25D));
        // Flags the new velocity so it is sent to the client.
        p.hurtMarked = true;

        // ---- The iaido draw -------------------------------------------------------
        // the streak along the dash path
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, origin.add(0, 1, 0), p.getYRot(), 0, 0,
                (float) Math.max(1, len), 7, ctx.character.color);
        // …and the slash arc just past the line's end
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, end.add(dir.scale(0.6)).add(0, 1.2, 0),
                p.getYRot(), 0, -12, 1.4f + width * 0.25f, 8, ctx.character.color);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.STEP.get(), SoundSource.PLAYERS, 0.8f, 1.3f);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.SLASH.get(), SoundSource.PLAYERS,
                1.0f, 0.8f + p.getRandom().nextFloat() * 0.2f);
        for (LivingEntity e : cut) ctx.hit(e, dmg);
        p.swing(InteractionHand.MAIN_HAND, true);

        // the trailing cuts — delayed quarter-damage hits on every target struck
        int cuts = ctx.stats.floor(Stat.COUNT) + Math.round(ctx.charge * 2);
        RandomSource rnd = p.getRandom();
        for (int k = 0; k < cuts; k++) {
            // A final copy lets the lambda capture the cut index, which raises the hit sound's
            // pitch by 0.08 per cut.
            final int i = k;
            Scheduler.after(ctx.level, 7 + k * 2, () -> {
                if (!p.isAlive()) return;
                for (LivingEntity e : cut) {
                    if (!e.isAlive()) continue;
                    Vec3 at = e.getBoundingBox().getCenter();
                    // two crossing arcs forming an X
                    float roll = 30f + rnd.nextFloat() * 40f;
                    float yaw = p.getYRot() + 180f + rnd.nextFloat() * 40f - 20f;
                    float size = 1.3f + e.getBbHeight() * 0.45f;
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, at, yaw,
                            rnd.nextFloat() * 20f - 10f, roll, size, 9, ctx.character.color);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, at, yaw,
                            rnd.nextFloat() * 20f - 10f, -roll, size * 0.9f, 9, ctx.character.color);
                    ctx.level.sendParticles(ModParticles.SHADOW_SPARK.get(), at.x, at.y, at.z,
                            5, 0.2, 0.3, 0.2, 0.25);
                    ctx.hit(e, dmg * 0.25f);
                }
                if (!cut.isEmpty()) ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.BLADE_HIT.get(),
                        SoundSource.PLAYERS, 0.7f, 1.0f + i * 0.08f);
            });
        }

        // BLADE: SEVERANCE — at full charge, a final full-damage cut along the same line
        // arrives after the trailing cuts
        if (ctx.has("blade_severance") && ctx.charge >= 0.99f && len > 0.4) {
            // len is reassigned in the dash loop, so the lambda needs this effectively final copy.
            double l = len;
            // The last trailing cut fires at 5 + cuts * 2, so this one lands 4 later; with 3 cuts,
            // that is 11 and then 15.
            Scheduler.after(ctx.level, 9 + cuts * 2, () -> {
                if (!p.isAlive()) return;
                Vec3 mid = origin.add(dir.scale(l / 2)).add(0, 1, 0);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, origin.add(0, 1, 0), p.getYRot(),
                        0, 0, (float) l, 10, 0xFFFFFFFF);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, mid, p.getYRot() + 90, 0, 0,
                        (float) l * 0.55f, 9, ctx.character.color);
                for (LivingEntity e : cut) if (e.isAlive()) ctx.hit(e, dmg);
                ctx.level.playSound(null, mid.x, mid.y, mid.z, ModSounds.SWEEP.get(), SoundSource.PLAYERS, 1.2f, 0.7f);
            });
        }
    }
}
