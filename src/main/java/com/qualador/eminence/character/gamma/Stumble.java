/*
 * Launches the caster along his facing, turned by up to 15 degrees either way, and protects him
 * with 8 ticks of invulnerability. For the next 8 ticks it hits and knocks back living targets
 * around his current position, sends particles and breaks blocks just ahead of him. Each scheduled
 * step reads where he is when it runs, but all of them use the direction chosen at cast time.
 */
package com.qualador.eminence.character.gamma;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Shadow Stumble</b> - Gamma lurches forward in a slightly random direction, hitting and
 * knocking back everything near him and breaking blocks in front of him as he goes.
 */
public final class Stumble extends Ability {
    public static final String ID = "stumble";

    public Stumble() {
        super("stumble", 5, false);
        anim("wobble", "trip_dash");
        scale(Stat.RANGE, Scaling.of(5, 12));
        scale(Stat.DAMAGE, Scaling.of(5, 18, 1.10f));
        scale(Stat.MANA_COST, Scaling.of(14, 10));
        scale(Stat.COOLDOWN, Scaling.of(140, 70));
    }

    public int channelTicks(AbilityStats stats) { return 4; }

    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // nextFloat lies in [0, 1), so the offset lies in [-15, 15) degrees of yaw.
        float jitter = (p.getRandom().nextFloat() - 0.5f) * 30f;
        // A pitch of 0 makes this a horizontal unit vector, so its y part is 0.
        Vec3 dir = Vec3.directionFromRotation(0, p.getYRot() + jitter);
        double length = ctx.stat(Stat.RANGE);
        // Horizontal speed is range times 0.28. A range of 5 gives 1.4 blocks per tick and a range
        // of 12 gives 3.36, with a fixed 0.25 of upward lift.
        p.setDeltaMovement(dir.x * length * 0.28, 0.25, dir.z * length * 0.28);
        // Setting hurtMarked makes the server send the new velocity to the client so the lurch
        // shows up at once.
        p.hurtMarked = true;
        ShadowService.grantIframes(p, 8);

        // For the next 8 ticks: hit everything around him, leave particles and break blocks along the path
        for (int t = 1; t <= 8; t++) {
            // The task scheduled t ticks later uses the player's bounding box at that moment, so
            // the 1.2-block hit zone follows him along his path.
            Scheduler.after(ctx.level, t, () -> {
                for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(1.2))) {
                    // Knockback is applied only when hit reports success, so targets the hit
                    // rejects keep their momentum.
                    if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                        Push.push(e, dir.x * 1.2, 0.6, dir.z * 1.2);
                        e.hurtMarked = true;
                    }
                }
                ctx.level.sendParticles(ModParticles.SHADOW_MOTE.get(), p.getX(), p.getY(0.5), p.getZ(),
                        3, 0.3, 0.3, 0.3, 0.02);
                // breaks a small sphere just ahead of him at chest height
                Vec3 at = p.position().add(dir.scale(0.8)).add(0, 0.9, 0);
                // The sphere is centred 0.8 blocks ahead along the cast direction and 0.9 up, and
                // its radius is 1.1.
                BlockBreaker.sphere(p, ctx.level, at, 1.1F, BlockBreaker.power(ctx));
            });
        }

        ctx.level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_SMALL_FALL, SoundSource.PLAYERS, 1f, 0.8f);
        p.displayClientMessage(Component.translatable("ability.eminence.stumble.shout").withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }
}
