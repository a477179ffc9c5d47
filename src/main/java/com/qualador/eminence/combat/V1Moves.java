/*
 * Five close-combat and firearm abilities. Each constructor registers an id, a pair of animation
 * names and per-stat scalings through the Ability base, and each fire method runs on the server
 * with a CastContext. That method reads scaled stats from the context, finds targets through Moves
 * or context queries and applies damage with ctx.hit. Follow-up effects fire only for targets
 * where ctx.hit returns true. Slam is the one move that spreads over later ticks: Scheduler
 * callbacks poll for landing during a dive or sweep the area during a slide, and these callbacks
 * capture the context and player.
 */
package com.qualador.eminence.combat;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.item.V1WeaponItem;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.Push;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The five V1 moves.
 */
final class V1Moves {
    private V1Moves() {
    }

    /** V1 feedbacker — quick 2-hit jab combo; can parry nearby projectiles. */
    static final class Feedbacker extends Ability {
        Feedbacker() {
            super("combat_v1_feedbacker", 1, false);
            anim("guard_fists", "jab_r");
            scale(Stat.DAMAGE, Scaling.of(2.0F, 7.5F, 1.1F));
            scale(Stat.RANGE, Scaling.of(3.0F, 3.6F));
            scale(Stat.COOLDOWN, Scaling.of(6.0F, 5.0F));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // The combo step n comes from per-player CombatState keyed on game time. Step 0 plays
            // the right jab and any other step plays the left. It also raises the closing sound's
            // pitch by 0.15 per step, so n = 1 gives 1.55.
            int n = CombatState.of(p).nextCombo(ctx.level.getGameTime(), 2);
            ShadowService.playAnim(p, n == 0 ? "jab_r" : "jab_l");
            float dmg = Moves.riposte(ctx, ctx.stat(Stat.DAMAGE));
            // Only targets that ctx.hit reports as hit get the forward shove and impact effect.
            for (LivingEntity e : Moves.cone(ctx, ctx.stat(Stat.RANGE), 45.0))
                if (ctx.hit(e, dmg)) {
                    Moves.push(e, Moves.fwd(p), 0.3, 0.08);
                    Moves.impact(ctx, e, 0.8F, false);
                }
            // Parry — redirect moving projectiles in front of the player along the look direction.
            int parried = 0;
            Vec3 look = p.getLookAngle();
            // Candidates lie within 3.5 blocks of the player's box, belong to someone else and are
            // still moving. A squared speed above 0.01 means faster than 0.1 blocks per tick.
            for (Projectile proj : ctx.level.getEntitiesOfClass(Projectile.class,
                    p.getBoundingBox().inflate(3.5),
                    pr -> pr.getOwner() != p && pr.getDeltaMovement().lengthSqr() > 0.01)) {
                Vec3 to = proj.position().subtract(p.getEyePosition());
                // Both vectors are unit length, so a dot below 0.3 means the projectile is more
                // than about 72.5 degrees off the look direction, which includes anything beside
                // or behind.
                if (to.normalize().dot(look) < 0.3) // only projectiles in front of the player
                    continue;
                // The new speed is the larger of 1.5 and double the old speed. An arrow at 2.0
                // leaves at 4.0, and one at 0.5 leaves at 1.5.
                proj.setDeltaMovement(look.scale(Math.max(1.5, proj.getDeltaMovement().length() * 2.0)));
                // Taking ownership makes the player's own-projectile filter skip this projectile
                // on any later parry.
                proj.setOwner(p);
                // Flags the entity so its changed velocity is sent to clients.
                proj.hurtMarked = true;
                parried++;
            }
            // The heal, flash, sparks and feedback happen once per cast however many projectiles
            // were redirected. The heal is a quarter of max health, so 5 at 20 max health.
            if (parried > 0) {
                p.heal(p.getMaxHealth() * 0.25F);
                ctx.level.sendParticles(ParticleTypes.FLASH, p.getX(), p.getEyeY(), p.getZ(), 1, 0, 0, 0, 0);
                ctx.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX() + look.x, p.getEyeY(),
                        p.getZ() + look.z, 16, 0.3, 0.3, 0.3, 0.3);
                Moves.sound(ctx, SoundEvents.ANVIL_LAND, 0.6F, 2.0F);
                PacketDistributor.sendToPlayer(p,
                        new Payloads.ScreenFx(1, 0.4F, 4));
            }
            Moves.sound(ctx, SoundEvents.PLAYER_ATTACK_WEAK, 0.9F, 1.4F + n * 0.15F);
        }
    }

    /**
     * V1 knuckleblaster — a chargeable close-range blast that knocks targets outward, breaks
     * blocks at the impact point and pushes the player back.
     */
    static final class Knuckleblaster extends Ability {
        Knuckleblaster() {
            super("combat_v1_knuckleblaster", 1, false);
            anim("heavy_punch_charge", "heavy_punch");
            scale(Stat.DAMAGE, Scaling.of(6.0F, 22.0F, 1.1F));
            scale(Stat.RADIUS, Scaling.of(3.0F, 4.5F));
            scale(Stat.MANA_COST, Scaling.of(6.0F, 4.0F));
            scale(Stat.COOLDOWN, Scaling.of(50.0F, 36.0F));
        }

        @Override
        public int chargeMin(AbilityStats s) {
            // The charge window ignores the stats and is fixed at these bounds.
            return 4;
        }

        @Override
        public int chargeMax(AbilityStats s) {
            return 18;
        }

        @Override
        public float chargeBonus() {
            return 0.8F;
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 f = Moves.fwd(p);
            // The blast centre sits 1.6 along the forward vector and 1 block up. With forward
            // (1,0,0) and the player at (0,64,0) it is (1.6,65,0).
            Vec3 at = p.position().add(f.scale(1.6)).add(0, 1.0, 0);
            float r = ctx.stat(Stat.RADIUS);
            for (LivingEntity e : ctx.targetsInSphere(at, r)) {
                if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                    // The knockback direction is the horizontal line from player to target. A
                    // target directly above the player yields a zero vector after normalize, so it
                    // gets only the vertical part of the push.
                    Vec3 out = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
                    Moves.push(e, out, 1.6, 0.45);
                }
            }
            ctx.level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 0.4, 0.3, 0.4, 0);
            // Blast ring plus a block-breaking crater at the impact point.
            ShadowFxEntity.spawn(ctx.level,
                    ShadowFxEntity.Kind.RING, at, p.getYRot(), 90F, 0F, r,
                    9, 0xFFFF8A3A);
            BlockBreaker.sphere(p, ctx.level, at, 1.6F, 4.0F);
            // The player recoils opposite the forward x and z at 0.4 strength with a slight lift.
            Push.push(p, -f.x * 0.4, 0.05, -f.z * 0.4); // backlash
            Moves.sound(ctx, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 1.4F);
        }
    }

    /**
     * V1 slam — fast-fall into an impact whose damage and radius scale with the height dropped.
     * On the ground it slides instead.
     */
    static final class Slam extends Ability {
        Slam() {
            super("combat_v1_slam", 1, false);
            anim("guard_fists", "heavy_punch");
            scale(Stat.DAMAGE, Scaling.of(4.0F, 14.0F, 1.1F));
            scale(Stat.RADIUS, Scaling.of(3.5F, 5.0F));
            scale(Stat.COOLDOWN, Scaling.of(20.0F, 14.0F));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Grounded casts become a slide and never start the dive watcher.
            if (p.onGround()) { // ground slam = momentum slide
                slide(ctx);
                return;
            }
            // Keeps a fifth of horizontal speed and forces a steep downward velocity of -3.2.
            Push.set(p, p.getDeltaMovement().x * 0.2, -3.2, p.getDeltaMovement().z * 0.2);
            // The starting height is recorded before falling so the landing can measure the drop.
            double startY = p.getY();
            watch(ctx, startY, 0);
            Moves.sound(ctx, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7F, 0.6F);
        }

        /** Polls each tick until the player lands (or 60 ticks pass), then resolves the impact. */
        private void watch(CastContext ctx, double startY, int t) {
            final ServerPlayer p = ctx.player;
            // Each poll reschedules itself one step later with t + 1. The chain ends on landing,
            // after the poll with t = 60, or silently if the player dies.
            Scheduler.after(ctx.level, 1, () -> {
                if (!p.isAlive())
                    return; // died mid-dive
                if (p.onGround() || t >= 60) {
                    // Clamped at zero, so a player who ends higher than they started, for example
                    // at timeout, gets k = 1.
                    double fell = Math.max(0, startY - p.getY());
                    // k is 1 plus a twelfth of the drop, capped at 2.2. A 6-block fall gives 1.5,
                    // and any drop of 14.4 or more gives 2.2.
                    float k = (float) Math.min(2.2, 1.0 + fell / 12.0); // height scales the burst
                    // The radius grows more gently than damage. At k = 1 it is the base radius, at
                    // k = 1.5 it is 1.1 times, and at the cap it is 1.24 times. Damage is
                    // multiplied by k directly.
                    float r = ctx.stat(Stat.RADIUS) * (0.8F + 0.2F * k);
                    for (LivingEntity e : ctx.targetsInSphere(p.position(), r)) {
                        if (ctx.hit(e, ctx.stat(Stat.DAMAGE) * k))
                            Push.push(e, 0, 0.6, 0); // knock up
                    }
                    // Clearing fall distance here and on every airborne poll keeps the forced dive
                    // from counting as a fall for the player.
                    p.resetFallDistance();
                    ShadowFxEntity.spawn(ctx.level,
                            ShadowFxEntity.Kind.RING,
                            p.position().add(0, 0.1, 0), 0, 0, 0, r, 12, 0xFF4A8CE8);
                    ctx.level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY() + 0.2, p.getZ(),
                            2, 0.5, 0, 0.5, 0);
                    ctx.level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.2, p.getZ(),
                            20, r * 0.4, 0.05, r * 0.4, 0.08);
                    Moves.sound(ctx, SoundEvents.GENERIC_EXPLODE.value(), 0.9F, 0.8F);
                } else {
                    p.resetFallDistance();
                    // The downward push is reapplied only when vertical speed has slowed above
                    // -2.0, so a faster natural fall is left alone.
                    if (p.getDeltaMovement().y > -2.0)
                        Push.set(p, p.getDeltaMovement().x, -3.2, p.getDeltaMovement().z);
                    watch(ctx, startY, t + 1);
                }
            });
        }

        private void slide(CastContext ctx) {
            ServerPlayer p = ctx.player;
            Vec3 f = Moves.fwd(p);
            // The forward vector is captured once, so every kick pushes along the starting
            // direction even if the player turns.
            Push.set(p, f.x * 1.9, 0.05, f.z * 1.9);
            ShadowService.grantIframes(p, 4); // brief invulnerability at the start of the slide
            Set<LivingEntity> kicked = new HashSet<>(); // each target is hit once per slide
            // Eight callbacks run at delays 1 through 8 and share one kicked set. Each sweeps a
            // box widened 0.9 sideways and 0.2 vertically around the player.
            for (int i = 1; i <= 8; i++)
                Scheduler.after(ctx.level, i, () -> {
                    if (!p.isAlive())
                        return;
                    ctx.level.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 0.1, p.getZ(),
                            2, 0.2, 0, 0.2, 0.05);
                    for (LivingEntity e : ctx.targetsIn(p.getBoundingBox().inflate(0.9, 0.2, 0.9))) {
                        // The add runs before the hit. A target seen once is never retried, even
                        // if ctx.hit returned false, and a hit deals 60 percent of damage.
                        if (kicked.add(e) && ctx.hit(e, ctx.stat(Stat.DAMAGE) * 0.6F))
                            Push.push(e, f.x * 0.5, 0.35, f.z * 0.5); // low kick out the front
                    }
                });
            Moves.sound(ctx, SoundEvents.GRINDSTONE_USE, 0.6F, 1.6F);
        }
    }

    /**
     * V1 quickdraw — fires whichever firearm you're holding, by subtype (revolver / shotgun / railcannon).
     */
    static final class QuickDraw extends Ability {
        QuickDraw() {
            super("combat_v1_quickdraw", 1, false);
            anim("needle_aim", "needle_flick");
            scale(Stat.DAMAGE, Scaling.of(2.0F, 8.0F, 1.1F));
            scale(Stat.RANGE, Scaling.of(24.0F, 32.0F));
            scale(Stat.COOLDOWN, Scaling.of(8.0F, 6.0F));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            // Anything other than a V1WeaponItem counts as a revolver. An unrecognised kind string
            // also lands in the default branch.
            String gun = p.getMainHandItem().getItem() instanceof V1WeaponItem w ? w.kind : "revolver";
            ShadowService.playAnim(p, "needle_flick");
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            float dmg = Moves.riposte(ctx, ctx.stat(Stat.DAMAGE));
            switch (gun) {
                case "shotgun" -> { // 5-pellet close cone
                    RandomSource rnd = p.getRandom();
                    for (int i = 0; i < 5; i++) {
                        // Each pellet jitters the look vector by up to 0.1 sideways and 0.07
                        // vertically before normalizing. The fourth trace argument is a fixed 12
                        // where the revolver passes the RANGE stat.
                        Vec3 d = look.add((rnd.nextDouble() - .5) * .2, (rnd.nextDouble() - .5) * .14,
                                (rnd.nextDouble() - .5) * .2).normalize();
                        V1Kit.Shot s = V1Kit.trace(ctx, eye, d, 12, false, .25);
                        V1Kit.tracer(ctx.level, V1Kit.muzzle(p), s.to(), V1Kit.YELLOW, 1.2);
                        for (LivingEntity e : s.hit())
                            ctx.hit(e, dmg * .45F);
                    }
                    Moves.sound(ctx, SoundEvents.GENERIC_EXPLODE.value(), 0.4F, 1.9F);
                }
                case "railcannon" -> { // piercing shot
                    // Uses a fixed 14 instead of RANGE and a true flag where the other shots pass
                    // false. Every entity returned in the hit list takes 1.3 times damage and
                    // sparks.
                    V1Kit.Shot s = V1Kit.trace(ctx, eye, look, 14, true, .5);
                    V1Kit.tracer(ctx.level, V1Kit.muzzle(p), s.to(), V1Kit.BLUE, .4);
                    for (LivingEntity e : s.hit()) {
                        ctx.hit(e, dmg * 1.3F);
                        ctx.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY(.6), e.getZ(), 10,
                                .3, .4, .3, .3);
                    }
                    Moves.sound(ctx, SoundEvents.BEACON_DEACTIVATE, 0.7F, 2.0F);
                }
                default -> { // revolver — single long shot
                    V1Kit.Shot s = V1Kit.trace(ctx, eye, look, ctx.stat(Stat.RANGE), false, .35);
                    V1Kit.tracer(ctx.level, V1Kit.muzzle(p), s.to(), V1Kit.YELLOW, .7);
                    for (LivingEntity e : s.hit())
                        ctx.hit(e, dmg);
                    Moves.sound(ctx, SoundEvents.CROSSBOW_SHOOT, 1.0F, 1.8F);
                }
            }
        }
    }

    /** V1 launcher — a melee uppercut that launches targets; on a miss it pops the player up. */
    static final class Launcher extends Ability {
        Launcher() {
            super("combat_v1_launcher", 1, false);
            anim("guard_fists", "uppercut");
            scale(Stat.DAMAGE, Scaling.of(3.0F, 11.0F, 1.1F));
            scale(Stat.RANGE, Scaling.of(3.0F, 3.6F));
            scale(Stat.MANA_COST, Scaling.of(4.0F, 3.0F));
            scale(Stat.COOLDOWN, Scaling.of(36.0F, 26.0F));
        }

        @Override
        public void fire(CastContext ctx) {
            ServerPlayer p = ctx.player;
            boolean any = false;
            for (LivingEntity e : Moves.cone(ctx, ctx.stat(Stat.RANGE), 55.0))
                if (ctx.hit(e, ctx.stat(Stat.DAMAGE))) {
                    if (AirCombo.launchable(e))
                        AirCombo.launch(e, p, true);
                    Moves.impact(ctx, e, 1.0F, true);
                    any = true;
                }
            // The self-launch happens only when no target in the cone was damaged.
            if (!any)
                Push.push(p, 0, 0.7, 0);
            Moves.sound(ctx, SoundEvents.PLAYER_ATTACK_STRONG, 1.0F, 1.3F);
        }
    }
}
