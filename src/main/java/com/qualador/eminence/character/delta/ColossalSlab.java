package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Delta's charged slab slam: after a short wind-up it hits a strip RANGE long and twice RADIUS wide in
 *  front of him, breaks blocks along that line, and shakes the screens of nearby players. */
public final class ColossalSlab extends Ability {
    public static final String ID = "colossal_slab";

    public ColossalSlab() { super("colossal_slab", 40, false);
        anim("delta_slab_raise", "delta_slab_slam");
        scale(Stat.DAMAGE, Scaling.of(70, 170, 1.10F));
        scale(Stat.RANGE, Scaling.of(11, 16));
        scale(Stat.RADIUS, Scaling.of(2.5F, 3.5F));
        scale(Stat.MANA_COST, Scaling.of(12, 8));
        scale(Stat.COOLDOWN, Scaling.of(50, 36)); }


    /**
     * The charge window is 6 to 28 ticks.
     */
    @Override public int chargeMin(com.qualador.eminence.ability.AbilityStats s) { return 6; }
    @Override public int chargeMax(com.qualador.eminence.ability.AbilityStats s) { return 28; }
    @Override public float chargeBonus() { return 1.0F; }

    @Override public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float len = ctx.stat(Stat.RANGE), half = ctx.stat(Stat.RADIUS);
        // Origin and facing are fixed at cast time, so moving during the 5-tick delay does not
        // move the strip.
        Vec3 origin = p.position();
        // Only yaw is used, so the strip stays horizontal whatever the pitch.
        Vec3 fwd = Vec3.directionFromRotation(0, p.getYRot());
        // This is fwd turned 90° in the horizontal plane. It stays unit length because fwd has no
        // vertical part.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        // Slam FX along the line the slab will hit.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.SLAB_SLAM, origin.add(fwd.scale(1.6)),
                p.getYRot(), 0, 0, len - 1.6F, 22, DeltaKit.FRENZY);
        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), ModSounds.DELTA_GROWL.get(), SoundSource.PLAYERS, 1.2F, 1.4F);
        p.swing(InteractionHand.MAIN_HAND, true);

        // A rising telegraph; damage lands when the blade comes down.
        com.qualador.eminence.progression.Scheduler.after(ctx.level, 5, () -> {
            // If Delta dies before the blade lands, there is no damage, resource, block breaking
            // or shake.
            if (!p.isAlive()) return;
            // The box is coarse, with 3 blocks of vertical slack. The along/across test below
            // trims it to the strip.
            AABB box = new AABB(origin, origin.add(fwd.scale(len))).inflate(half, 3, half);
            for (LivingEntity e : ctx.targetsIn(box)) {
                Vec3 rel = e.position().subtract(origin);
                double along = rel.dot(fwd), across = Math.abs(rel.dot(side));
                // Each end gets 1 block of slack. Half the target's width is added across, so a
                // box edge inside the strip counts. With half 2.5 and width 0.6, the limit is 2.8.
                if (along < -1 || along > len + 1 || across > half + e.getBbWidth() * 0.5) continue;
                if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                    com.qualador.eminence.util.Push.push(e, 0, 0.5, 0);  // brief hitstun lift
                    e.hurtMarked = true; }}
            // This is granted even when nothing was hit.
            ShadowService.addResource(p, 1.0F);   // one resource per slam
            // Break blocks along the slab's line, with strength taken from the cast.
            com.qualador.eminence.util.BlockBreaker.line(p, ctx.level,
                    origin.add(fwd.scale(1.5)), origin.add(fwd.scale(len)), half * 0.8F,
                    com.qualador.eminence.util.BlockBreaker.power(ctx));
            // Impact FX every 2.5 blocks along the line.
            for (float d = 2.0F; d <= len; d += 2.5F) {
                Vec3 at = origin.add(fwd.scale(d));
                DeltaFx.impact(ctx.level, at, half * 0.8F);
            }
            ctx.level.playSound(null, origin.x, origin.y, origin.z, ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 3.0F, 0.8F);
            ctx.level.playSound(null, origin.x, origin.y, origin.z, ModSounds.DELTA_IMPACT.get(), SoundSource.PLAYERS, 2.0F, 0.9F);
            // Shake fades linearly with distance: 1.0 on Delta himself, 0.75 at 10 blocks, and
            // nothing from 40 on. Only players in this level are checked.
            for (ServerPlayer near : ctx.level.players())
                if (near.distanceTo(p) < 40)
                    PacketDistributor.sendToPlayer(near, new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, (float) (1.0 - near.distanceTo(p) / 40.0), 14));
        });
    }}
