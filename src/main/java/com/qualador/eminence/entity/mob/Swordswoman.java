/*
 * Runs the shared fight loop for a family of sword-wielding bosses whose colours, signature moves
 * and animation names come from subclasses. The server tick drives a small state machine. The boss
 * stalks the target and picks a move when her cooldown runs out. She plays that move over a fixed
 * number of ticks counted in t, then returns to stalking through finish(). Below half health she
 * goes once, uninterruptibly, into a turned phase that is synced to clients and saved with the
 * entity, and that strengthens every move. On death she may drop a bead for each cult member who
 * damaged her, with a pity counter behind the roll.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.DamageShares;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.SafeBlink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public abstract class Swordswoman extends GeoBoss
{
    /**
     * Synced so clients also see the turned phase; it is set only at tick 32 of TURN and restored
     * from save data.
     */
    protected static final EntityDataAccessor<Boolean> TURNED =
            SynchedEntityData.defineId(Swordswoman.class, EntityDataSerializers.BOOLEAN);

    protected enum State
    {
        STALK, INTRO, COMBO, LUNGE, OWN, OWN2, TURN
    }

    /**
     * The current move; t counts ticks since begin() last switched state, and cooldown counts
     * STALK ticks left before the next move is chosen.
     */
    protected State state = State.STALK;
    protected int t;
    protected int cooldown = 30;
    /**
     * Ticks until another sidestep is allowed, and the damage taken since the last one; both gate
     * the dodge in stalk().
     */
    private int stepCooldown = 60;
    private float damageSinceStep;
    /**
     * The horizontal unit direction of the lunge, fixed from tick 9 of that move onward.
     */
    private Vec3 lungeDir = Vec3.ZERO;

    private final String name;

    protected Swordswoman(EntityType<? extends Monster> type, Level level, BossEvent.BossBarColor bar, String name)
    {
        super(type, level, bar);
        this.name = name;
        xpReward = 300;
    }

    public static AttributeSupplier.Builder attributes()
    {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.33D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9D)
                .add(Attributes.STEP_HEIGHT, 1.1D)
                .add(Attributes.FOLLOW_RANGE, 40.0D);
    }

    // ------------------------------------------------------------------
    // per-blade configuration
    // ------------------------------------------------------------------

    protected abstract int color();

    /**
     * Both colours are ARGB values passed to mote() and to the effect spawns; color2 marks the
     * intro ring, the turn and alternate combo arcs.
     */
    protected abstract int color2();

    /**
     * the blade's own signature move
     */
    protected abstract void own(ServerLevel sl, LivingEntity target);

    /**
     * the second own move, only chosen once she has turned
     */
    protected abstract void own2(ServerLevel sl, LivingEntity target);

    /**
     * These names are passed to triggerAnim in begin(), so they only play if registerControllers
     * added a triggerable animation under the same key. own() and own2() get no tick advance from
     * the AI step, so they must raise t themselves and call finish() to leave their state.
     */
    protected abstract String ownAnim();

    protected abstract String own2Anim();

    /**
     * base damage of one blade hit: the regular hits of the storm, or the closer
     */
    protected float comboDamage(int hit, boolean last)
    {
        // The hit index is unused here. For example, an unturned storm landing all five hits on
        // one foe deals 5 × 4 + 12 = 32 before armour.
        return last ? (turned() ? 15.0F : 12.0F) : (turned() ? 6.0F : 5.0F);
    }

    // ------------------------------------------------------------------
    // shared plumbing
    // ------------------------------------------------------------------

    protected ParticleOptions mote(int argb)
    {
        // The colour travels with the particle option, so a single particle type serves every
        // blade.
        return ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), argb);
    }

    public boolean turned()
    {
        return entityData.get(TURNED);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        // Every boss starts unturned; the flag is only ever set to true during TURN.
        builder.define(TURNED, false);
    }

    @Override
    protected void registerGoals()
    {
        // No melee goal is registered: movement and attacks all come from customServerAiStep, and
        // the goals only float, look and choose a target.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void awaken(ServerLevel sl, Player who)
    {
        if (who != null)
        {
            faceNow(who.position());
        }

        Cinematics.intro(sl, this, "entity.eminence." + name,
                "entity.eminence." + name + ".subtitle");

        triggerAnim("action", "intro");
        // The intro is played through the same state machine; because INTRO is excluded from the
        // turn check, the cinematic cannot be cut short.
        begin(State.INTRO);
        playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.5F, 1.2F);
    }

    protected void begin(State s)
    {
        state = s;
        // Resetting t here lets every move count its own timeline from zero; STALK has no
        // animation, because the move controller covers walking and idling.
        t = 0;
        switch (s)
        {
            case COMBO -> triggerAnim("action", "combo");
            case LUNGE -> triggerAnim("action", "lunge");
            case OWN -> triggerAnim("action", ownAnim());
            case OWN2 -> triggerAnim("action", own2Anim());
            case TURN -> triggerAnim("action", "turn");
            default ->
            {
            }
        }
    }

    protected void finish()
    {
        begin(State.STALK);
        // Turned, the pause between moves is 10–21 ticks; otherwise it is 20–35.
        cooldown = turned() ? 10 + random.nextInt(12) : 20 + random.nextInt(16);
    }

    // ------------------------------------------------------------------
    // the turn
    // ------------------------------------------------------------------

    /**
     * hook for each blade's extra effect when she turns
     */
    protected void onTurn(ServerLevel sl)
    {
    }

    @Override
    protected void customServerAiStep()
    {
        super.customServerAiStep();
        if (dormant)
        {
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        LivingEntity target = getTarget();
        // A dead target is treated like no target, so moves still run their timelines but skip
        // facing and aiming.
        if (target != null && !target.isAlive())
        {
            target = null;
        }

        if (stepCooldown > 0)
        {
            stepCooldown--;
        }

        // the turn
        if (!turned() && state != State.INTRO && state != State.TURN
                && getHealth() < getMaxHealth() * 0.5F)
        {
            // This check runs before the switch and ignores the current state, so dropping below
            // 50% health cuts off any combo, lunge or own move at once. The TURN case then runs on
            // this same tick with t = 0.
            getNavigation().stop();
            say(sl, "entity.eminence." + name + ".line.phase2");
            Cinematics.phase(sl, this, "entity.eminence." + name + ".phase");
            begin(State.TURN);
        }

        if (state != State.STALK)
        {
            // Outside STALK she stays put unless a move moves her itself.
            getNavigation().stop();
        }

        switch (state)
        {
            case STALK -> stalk(sl, target);
            case INTRO ->
            {
                if (target != null)
                {
                    faceNow(target.position());
                }
                // The intro runs for 64 ticks: the ground strike at tick 38, then the spoken line
                // at 56.
                if (t == 56)
                {
                    say(sl, "entity.eminence." + name + ".line.wake");
                }
                if (t == 38)
                {
                    // The point 1.3 blocks ahead at ground level, taken from the flattened look
                    // direction; the block under it supplies the debris particles.
                    Vec3 tip = position().add(getLookAngle().multiply(1, 0, 1).normalize().scale(1.3));
                    BlockState ground = sl.getBlockState(BlockPos.containing(tip).below());
                    if (!ground.isAir())
                    {
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                tip.x, tip.y + 0.1, tip.z, 40, 0.4, 0.1, 0.4, 0.25);
                    }
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING,
                            tip.add(0, 0.1, 0), 0, 0, 0, 3.5F, 12, color2());
                    sl.playSound(null, blockPosition(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                            SoundSource.HOSTILE, 1.0F, 1.6F);
                    shake(sl, 0.35F, 8, 20.0);
                }
                // t only increases inside each state's handler, so the order of these checks
                // within a tick decides which tick they fire on.
                if (++t >= 64)
                {
                    finish();
                }
            }
            case COMBO -> combo(sl, target);
            case LUNGE -> lunge(sl, target);
            case OWN ->
            {
                if (target != null && t < 10)
                {
                    faceNow(target.position());
                }
                own(sl, target);
            }
            case OWN2 ->
            {
                if (target != null && t < 10)
                {
                    faceNow(target.position());
                }
                own2(sl, target);
            }
            case TURN ->
            {
                // motes are drawn in toward her while she gathers herself
                if (t < 30 && t % 2 == 0)
                {
                    for (int i = 0; i < 6; i++)
                    {
                        // With a count of 0, sendParticles uses the offset as a velocity, so each
                        // mote starts 6 blocks out on a random direction (flattened vertically by
                        // half) and flies back along -d toward her.
                        Vec3 d = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian())
                                .normalize().scale(6.0);
                        Vec3 at = position().add(0, 1.2, 0).add(d);
                        sl.sendParticles(mote(color2()), at.x, at.y, at.z, 0, -d.x, -d.y, -d.z, 0.12);
                    }
                }
                if (t == 32)
                {
                    // Tick 32 is also where hurt() stops refusing damage, so the invulnerable
                    // window closes as the form changes.
                    entityData.set(TURNED, true);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.2, 0),
                            0, 0, 0, 10.0F, 20, color2());
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, position(), 0, 0, 0, 1.6F, 24, color2());
                    for (LivingEntity e : foesNear(position(), 7.0))
                    {
                        // Foes within 7 blocks are thrown horizontally outward; hurtMarked makes
                        // the server send the new velocity to players.
                        Vec3 out = e.position().subtract(position()).multiply(1, 0, 1).normalize();
                        e.push(out.x * 1.3, 0.45, out.z * 1.3);
                        e.hurtMarked = true;
                    }
                    shake(sl, 0.7F, 16, 24.0);
                    heal(getMaxHealth() * 0.06F);   // the new form is greedy
                    onTurn(sl);
                }
                if (++t >= 60)
                {
                    finish();
                    // This overrides the random cooldown from finish(), so the first turned move
                    // comes after only 6 stalk ticks.
                    cooldown = 6;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // footwork
    // ------------------------------------------------------------------

    private void stalk(ServerLevel sl, LivingEntity target)
    {
        // Without a target she neither moves nor counts down, so the cooldown holds until one
        // appears.
        if (target == null)
        {
            return;
        }
        double d = distanceTo(target);
        if (d > 3.0)
        {
            getNavigation().moveTo(target, turned() ? 1.3 : 1.1);
        }
        else
        {
            getNavigation().stop();
        }

        // a dodge: taken a real blow, or caught in the melee
        if ((damageSinceStep > 70.0F || d < 1.5) && stepCooldown <= 0)
        {
            // Taking more than 70 damage since the last step, or a foe within 1.5 blocks, triggers
            // a dodge, but only once stepCooldown has expired; the early return skips this tick's
            // cooldown count.
            sidestep(sl, target);
            return;
        }

        if (--cooldown > 0)
        {
            return;
        }
        // Turned, rolls 0–29 always go to OWN2, so the close-range split becomes COMBO on 30–59,
        // OWN on 60–79 and LUNGE on 80–99. Unturned at distance 3, a roll of 45 starts COMBO.
        // Between 4.5 and 13 blocks, rolls under 55 lunge; beyond 13 blocks only OWN is chosen.
        int roll = random.nextInt(100);
        if (turned() && roll < 30)
        {
            begin(State.OWN2);
        }
        else if (d < 4.5)
        {
            begin(roll < 60 ? State.COMBO : roll < 80 ? State.OWN : State.LUNGE);
        }
        else if (d < 13.0)
        {
            begin(roll < 55 ? State.LUNGE : State.OWN);
        }
        else
        {
            begin(State.OWN);
        }
    }

    private void sidestep(ServerLevel sl, LivingEntity target)
    {
        // a clean sidestep — never into a wall — then back to the guard
        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1);
        // When she stands almost on the target, the away direction is undefined, so it falls back
        // to +X.
        if (away.lengthSqr() < 1.0E-3)
        {
            away = new Vec3(1, 0, 0);
        }
        away = away.normalize();
        // (-z, 0, x) is the away vector turned 90° in the horizontal plane; the random sign picks
        // left or right. The destination lies 4 blocks sideways and 2.5 blocks back, about 4.7
        // blocks away.
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(random.nextBoolean() ? 1.0 : -1.0);
        Vec3 best = position();
        Vec3 to = position().add(side.scale(4.0)).add(away.scale(2.5));
        // She walks the straight line in 12 steps and keeps the last point that passed; if the
        // first step fails, best stays at her own position and the blink goes nowhere.
        for (int i = 1; i <= 12; i++)
        {
            Vec3 c = position().lerp(to, i / 12.0);
            if (!SafeBlink.fits(sl, this, c))
            {
                break;
            }
            best = c;
        }
        sl.sendParticles(mote(color()), getX(), getY(1.0), getZ(), 20, 0.3, 0.9, 0.3, 0.02);
        teleportTo(best.x, best.y, best.z);
        faceNow(target.position());
        playSound(ModSounds.SLASH.get(), 1.3F, 1.2F);
        damageSinceStep = 0;
        stepCooldown = turned() ? 50 : 90;
        // Capping the cooldown makes her counter soon after a dodge, without ever lengthening a
        // shorter wait.
        cooldown = Math.min(cooldown, 6);
    }

    // ------------------------------------------------------------------
    // the storm of edges
    // ------------------------------------------------------------------

    private static final int[] HITS = {10, 13, 16, 19, 25};
    /**
     * HITS gives the tick of each edge, and ROLL gives the roll angle of each arc effect at the
     * same index; both arrays must keep the same length. The last entry is the closer.
     */
    private static final float[] ROLL = {-40F, 35F, -35F, 40F, 90F};

    /**
     * The storm lasts 32 ticks: tracking until tick 21, a charge from tick 8 to 19, edges at ticks
     * 10, 13, 16 and 19, and the closer at 25.
     */
    private void combo(ServerLevel sl, LivingEntity target)
    {
        if (target != null && t < 22)
        {
            faceNow(target.position());
        }

        // the ready glyph over the wrist, then the storm
        if (t == 1)
        {
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 1.8F);
            Vec3 tip = position()
                    .add(Vec3.directionFromRotation(0, getYRot() + 70.0F).scale(1.2))
                    .add(0, 1.6, 0);
            sl.sendParticles(mote(color()), tip.x, tip.y, tip.z, 14, 0.15, 0.4, 0.15, 0.02);
        }

        // she drives in under the storm
        if (t >= 8 && t < 20 && target != null && distanceTo(target) > 2.2)
        {
            // This sets horizontal velocity directly each tick and keeps the vertical part; it
            // stops once she is within 2.2 blocks.
            Vec3 fwd = Vec3.directionFromRotation(0, getYRot()).scale(turned() ? 0.42 : 0.32);
            setDeltaMovement(fwd.x, getDeltaMovement().y, fwd.z);
        }

        // At most one entry matches any tick, so each edge fires exactly once when t reaches its
        // listed tick.
        for (int i = 0; i < HITS.length; i++)
        {
            if (t != HITS[i])
            {
                continue;
            }
            boolean last = i == HITS.length - 1;
            Vec3 c = position().add(Vec3.directionFromRotation(0, getYRot()).scale(1.6)).add(0, 1.1, 0);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, c, getYRot(), 0, ROLL[i],
                    last ? 3.2F : 2.6F, 7, i % 2 == 0 ? color() : color2());
            // The quick edges rise in pitch, from 1.05 on the first to 1.23 on the fourth; the
            // closer drops to 0.85.
            playSound(ModSounds.SLASH.get(), 1.4F, last ? 0.85F : 1.05F + i * 0.06F);
            for (LivingEntity e : cone(3.6, 70))
            {
                // the quick edges clear the hurt cooldown so each one lands; the closer does not
                if (!last)
                {
                    e.invulnerableTime = 0;
                }
                // Knockback applies only when hurt() reports that the damage landed. The closer
                // pushes 1.1 outward with 0.35 lift, and the quick edges barely nudge.
                if (e.hurt(damageSources().mobAttack(this), comboDamage(i, last)))
                {
                    Vec3 push = e.position().subtract(position()).multiply(1, 0, 1).normalize()
                            .scale(last ? 1.1 : 0.2);
                    e.push(push.x, last ? 0.35 : 0.02, push.z);
                    e.hurtMarked = true;
                }
            }
            if (last)
            {
                shake(sl, 0.4F, 8, 14.0);
            }
        }
        if (++t >= 32)
        {
            finish();
        }
    }

    // ------------------------------------------------------------------
    // the closing gap
    // ------------------------------------------------------------------

    private void lunge(ServerLevel sl, LivingEntity target)
    {
        // The aim keeps tracking the target through tick 8; from tick 9 to the stab at 11 the
        // direction is frozen, which gives the target a brief window to step aside.
        if (t < 9 && target != null)
        {
            faceNow(target.position());
            lungeDir = target.position().subtract(position()).multiply(1, 0, 1);
            if (lungeDir.lengthSqr() < 1.0E-3)
            {
                lungeDir = Vec3.directionFromRotation(0, getYRot());
            }
            lungeDir = lungeDir.normalize();
        }
        if (t == 2)
        {
            playSound(SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.6F, 1.2F);
        }
        if (t == 11)
        {
            // the stab goes down the line, stopping where she would no longer fit
            Vec3 from = position();
            // The reach overshoots the target by 3 blocks but is capped at 11 blocks, or 14 once
            // turned. For example, a target 5 blocks away unturned gives min(11, 8) = 8. With no
            // target the reach is 9 along the last stored direction.
            double reach = target != null ? Math.min(turned() ? 14.0F : 11.0F, distanceTo(target) + 3.0F) : 9.0;
            Vec3 to = from;
            for (int i = 1; i <= 24; i++)
            {
                Vec3 c = from.lerp(from.add(lungeDir.scale(reach)), i / 24.0);
                if (!SafeBlink.fits(sl, this, c))
                {
                    break;
                }
                to = c;
            }
            Vec3 d = to.subtract(from);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, from.add(0, 1.1, 0),
                    (float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0, 0, (float) d.length(), 10, color());
            // Twenty-one sample points along the path each gather foes within 1.6 blocks. The set
            // ensures a foe near several points is hurt only once.
            Set<LivingEntity> hit = new HashSet<>();
            for (int i = 0; i <= 20; i++)
            {
                for (LivingEntity e : foesNear(from.lerp(to, i / 20.0), 1.6))
                {
                    if (hit.add(e) && e.hurt(damageSources().mobAttack(this), turned() ? 20.0F : 16.0F))
                    {
                        e.push(lungeDir.x * 0.6, 0.25, lungeDir.z * 0.6);
                        e.hurtMarked = true;
                    }
                }
            }
            // She arrives at the end of the path only after the damage pass, so the hit checks run
            // from her starting position to the end point.
            teleportTo(to.x, to.y, to.z);
            playSound(ModSounds.COMBAT_HIT.get(), 1.6F, 0.95F);
        }
        if (++t >= 26)
        {
            finish();
        }
    }

    /**
     * foes in the forward cone
     */
    protected List<LivingEntity> cone(double range, double halfAngle)
    {
        // The candidate radius is range + 0.6, and the test ignores height. A foe passes if its
        // flat distance is under about 1.1 blocks, at any angle, or if its direction lies within
        // halfAngle of her facing. With 70°, the cutoff dot product is cos 70° ≈ 0.34, a 140°
        // wedge.
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        double cos = Math.cos(Math.toRadians(halfAngle));
        return foesNear(position(), range + 0.6).stream()
                .filter(e ->
                {
                    Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
                    return d.lengthSqr() < 1.2 || d.normalize().dot(fwd) >= cos;
                })
                .toList();
    }

    // ------------------------------------------------------------------
    // durability and death
    // ------------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount)
    {
        // invulnerable only while she turns
        if (state == State.TURN && t < 32 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
        {
            return false;
        }
        // The raw amount is counted before armour and regardless of whether the hit lands; it
        // feeds the dodge trigger in stalk().
        if (!dormant)
        {
            damageSinceStep += amount;
        }
        return super.hurt(source, amount);
    }

    @Override
    protected void tickDeath()
    {
        // Mote bursts fall on every third tick, so 16 of them over the 48-tick death.
        if (level() instanceof ServerLevel sl && deathTime % 3 == 0)
        {
            sl.sendParticles(mote(color()), getX(), getY(0.6), getZ(), 8, 0.5, 0.8, 0.5, 0.03);
        }
        if (++deathTime >= 48 && !level().isClientSide() && !isRemoved())
        {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void die(DamageSource cause)
    {
        if (level() instanceof ServerLevel sl)
        {
            // The line and the bead rolls happen on the server before super.die() runs the usual
            // death handling.
            say(sl, "entity.eminence." + name + ".line.death");
            dropBeads(sl, cause);
        }
        super.die(cause);
    }

    /**
     * Shares come from the recorded damage split. If none were recorded, a player killer gets the
     * full share of 1.0. A non-player kill with no shares drops nothing.
     */
    private void dropBeads(ServerLevel sl, DamageSource cause)
    {
        // cult members only: five percent scaled by damage share, guaranteed by the pity counter
        ArrayList<Map.Entry<ServerPlayer, Float>> shares =
                new ArrayList<>(DamageShares.peek(this, sl.getServer()));
        if (shares.isEmpty() && cause.getEntity() instanceof ServerPlayer sp)
        {
            shares.add(Map.entry(sp, 1.0F));
        }
        for (var e : shares)
        {
            ServerPlayer p = e.getKey();
            ShadowData d = ShadowService.data(p);
            if (!"cult".equals(d.faction()))
            {
                continue;
            }
            // Multiplying by the player count makes an even split give a factor of 1 to each
            // player. Two players at 0.75 and 0.25 get factors of 1.5 and 0.5, so the chance
            // scales with each player's share of the damage.
            float factor = e.getValue() * shares.size();
            // The pity counter rises on every qualifying kill and resets only on a drop; reaching
            // Rebirth.PITY forces the drop whatever the roll.
            int pity = d.grimoirePity() + 1;
            boolean drop = pity >= Rebirth.PITY || random.nextFloat() < Rebirth.GRIMOIRE_CHANCE * factor;
            d.setGrimoirePity(drop ? 0 : pity);
            if (!drop)
            {
                continue;
            }
            ItemEntity it = new ItemEntity(sl, getX(), getY(1.0), getZ(),
                    new ItemStack(ModItems.DIABLOS_BEAD.get()));
            it.setGlowingTag(true);
            it.setUnlimitedLifetime();
            // setTarget restricts pickup to the winning player, and unlimited lifetime keeps the
            // bead from despawning before they reach it.
            it.setTarget(p.getUUID());
            sl.addFreshEntity(it);
            // The second argument false sends the message to chat rather than the action bar, for
            // every player on the server.
            sl.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("item.eminence.diablos_bead.dropped", p.getDisplayName())
                            .withStyle(ChatFormatting.DARK_RED), false);
        }
    }

    @Override
    public boolean doHurtTarget(Entity target)
    {
        // Returning false means the vanilla melee path never deals damage here; all damage comes
        // from the moves above.
        return false;   // every hit is a named move
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag)
    {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Turned", turned());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag)
    {
        super.readAdditionalSaveData(tag);
        // Restoring the synced flag on load brings a saved boss back in her turned form; the state
        // machine itself is not saved and starts again from STALK.
        entityData.set(TURNED, tag.getBoolean("Turned"));
    }

    @Override
    public int shadowXp()
    {
        return 20000;
    }

    @Override
    protected SoundEvent getAmbientSound()
    {
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source)
    {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound()
    {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    public float getVoicePitch()
    {
        return 1.35F;
    }

    // ------------------------------------------------------------------
    // animation — shared bank names, prefixed per blade
    // ------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers)
    {
        // Every animation key is prefixed with the blade's name, so all subclasses can share the
        // same short names.
        String pre = "animation." + name + ".";
        controllers.add(new AnimationController<>(this, "move", 5, event ->
        {
            if (isDeadOrDying())
            {
                // While dying, the death animation plays once and holds on its last frame until
                // removal; otherwise the controller loops walk or idle, blending over 5 ticks.
                return event.setAndContinue(RawAnimation.begin().thenPlayAndHold(pre + "death"));
            }
            return event.setAndContinue(RawAnimation.begin()
                    .thenLoop(event.isMoving() ? pre + "walk" : pre + "idle"));
        }));
        AnimationController<Swordswoman> action =
                new AnimationController<>(this, "action", 2, event -> PlayState.STOP);
        for (String anim : new String[]{"combo", "lunge", "slam", "raise", "turn", "intro"})
        {
            action.triggerableAnim(anim, RawAnimation.begin().thenPlay(pre + anim));
        }
        controllers.add(action);
    }
}
