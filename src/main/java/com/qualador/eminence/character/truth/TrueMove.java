/*
 * Builds one configurable combat ability that runs one of sixteen move patterns. Each pattern
 * takes its numbers from the Stat scalings set in stats and its flavour from the builder flags. A
 * move is made by the constructor, then by chained setters such as stats, hits, knock and ward;
 * these change fields and return the same instance, and every later fire reads those fields. fire
 * plays the cast sound and hands off to one private body per pattern. Most bodies queue delayed
 * work through Scheduler.after, so the effect unfolds over time. The shared helpers strike, push,
 * lookPoint, ground, shake, distToSegment and yawTo hold the hit riders and geometry the bodies
 * reuse.
 */
package com.qualador.eminence.character.truth;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;
import com.qualador.eminence.util.SafeBlink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A configurable move: one {@link Pattern} per instance, dressed in the move's own colour,
 * icon, animation and sound. Damage, size, mana and cooldown are set through {@link #stats}.
 */
public final class TrueMove extends Ability {
    /** The move families. */
    public enum Pattern {
        /**
         * fire switches on this value, and stats and sizeLabel read it to choose the Stat that the
         * size dial feeds. A constant with no case falls to the empty default in fire and does
         * nothing, to RADIUS in stats, and to "area" in sizeLabel.
         */
        THRUST, VISIT, VOLLEY, RAIN, NOVA, VORTEX, SLAM, SWEEP, WARD,
        MARK, EXECUTE, PULL, BUFF, HEAL, DOUBLES, BEAM
    }

    /** What {@link Pattern#WARD} raises around the caster. */
    public enum Ward {SHELL, MIST, RIPOSTE}

    /**
     * Fixed at construction, so one instance always runs the same body.
     */
    private final Pattern pattern;
    /**
     * Base file name of the icon; icon() builds textures/gui/ability/<iconOf>.png under the mod's
     * namespace.
     */
    private final String iconOf;
    /**
     * Passed to every ShadowFxEntity, blade and tinted particle the move spawns.
     */
    private final int color;

    /**
     * hits also sets the number of SWEEP swings, the number of PULL and EXECUTE strikes, and how
     * many times the VORTEX detonation strikes. hits(int) overwrites pulses as well.
     */
    private int hits = 1;      // strikes per target
    /**
     * With zero, nova schedules no rings, and only its up-front heal applies.
     */
    private int pulses = 3;    // NOVA rings
    /**
     * Read only by volley, which hands it to each blade's style().
     */
    private int bladeStyle = 0;
    private float knock;       // knockback strength
    /**
     * In strike the caster heals dmg × times × heal × 0.05: with 10 damage, 3 strikes and a share
     * of 1, that is 1.5 health. NOVA instead heals maxHealth × heal once at cast: 20 × 0.25 = 5.
     */
    private float heal;        // heal share: of damage dealt per strike, or of max health for NOVA
    private boolean stay;      // VISIT: no return to the starting point
    /**
     * strike applies the lift after all hits land by setting vertical speed to 1.1. slam still
     * overrides it with its own 1.2.
     */
    private boolean knockUp;   // every strike lifts what it touches
    private boolean ring;      // VOLLEY: the blades fan out around the caster
    private boolean retreat;   // VOLLEY: back off first
    private boolean atLook;    // RAIN, NOVA and VORTEX: centre on the look point
    private boolean fear;      // hits slow and weaken
    private boolean full;      // SWEEP covers the whole circle
    /**
     * The value "seven" makes doubles cycle through SEVEN. "zenon", "lutheran" and "nelson" get
     * only a sword, and any other value gets SlimeGear display pieces.
     */
    private String doubles = ""; // DOUBLES: which member the summons are dressed as
    /**
     * Only ward(CastContext) reads this. MIST adds speed and invisibility, and RIPOSTE doubles the
     * strikes.
     */
    private Ward ward = Ward.SHELL;
    /**
     * fire plays this at every cast. SWEEP plays it again on each swing, and VISIT on each blink
     * strike.
     */
    private Supplier<SoundEvent> sound = ModSounds.SWEEP;

    /**
     * Only pattern, icon and colour are fixed here. Numbers come from stats, and every flag keeps
     * its default until a setter changes it.
     */
    public TrueMove(String id, String iconOf, int color, Pattern pattern) {
        super(id, 1, false);
        this.pattern = pattern;
        this.iconOf = iconOf;
        this.color = color;
    }

    /** Point the card at the move's own windup and strike animations. */
    public TrueMove moves(String windup, String strike) {
        // Hands off to Ability.anim and returns this so the call chains with the other setters.
        anim(windup, strike);
        return this;
    }

    /**
     * The shared dial of a move. {@code size} is read per family: a radius, a reach, a volley
     * count, a duration, or, for the summons, how many shadows you get.
     */
    public TrueMove stats(float damage, float size, float mana, float cooldown) {
        // Every stat gets the same value as both arguments of Scaling.of. Damage, mana and
        // cooldown are set for every pattern, and the switch decides what size means.
        scale(Stat.DAMAGE, Scaling.of(damage, damage));
        switch (pattern) {
            case THRUST, EXECUTE -> scale(Stat.RANGE, Scaling.of(size, size));
            case VISIT -> {
                scale(Stat.RADIUS, Scaling.of(size, size));
                // The blink count is half the size but never below 4: size 10 gives radius 10 and
                // count 5, and size 6 gives count 4.
                scale(Stat.COUNT, Scaling.of(Math.max(4, size / 2), Math.max(4, size / 2)));
            }
            case VOLLEY -> {
                scale(Stat.COUNT, Scaling.of(size, size));
                // VOLLEY's reach is fixed at 48 whatever the size; size only sets the number of
                // blades.
                scale(Stat.RANGE, Scaling.of(48, 48));
            }
            case RAIN, VORTEX -> {
                scale(Stat.RADIUS, Scaling.of(size, size));
                // Size 3 gives a duration of 15. rain then schedules waves at 0, 2, …, 14, which
                // is eight waves.
                scale(Stat.DURATION, Scaling.of(size * 5, size * 5));
            }
            case SLAM -> {
                // SLAM's reach to the look point is fixed at 32; size is the impact radius.
                scale(Stat.RANGE, Scaling.of(32, 32));
                scale(Stat.RADIUS, Scaling.of(size, size));
            }
            case WARD -> {
                scale(Stat.DURATION, Scaling.of(size, size));
                // For WARD the size is the duration itself. The radius of the ward's repeated
                // strikes is fixed at 5.
                scale(Stat.RADIUS, Scaling.of(5, 5));
            }
            case PULL -> scale(Stat.RANGE, Scaling.of(size, size));
            case BUFF -> scale(Stat.DURATION, Scaling.of(size, size));
            case DOUBLES -> {
                scale(Stat.COUNT, Scaling.of(size, size));
                // Summons always get 600 as their duration argument; size only sets how many there
                // are.
                scale(Stat.DURATION, Scaling.of(600, 600));
            }
            case BEAM -> {
                scale(Stat.RANGE, Scaling.of(size, size));
                scale(Stat.DURATION, Scaling.of(40, 40)); // ticks of channel
            }
            // NOVA, SWEEP, MARK and HEAL land here, so for them the size is a radius.
            default -> scale(Stat.RADIUS, Scaling.of(size, size));
        }
        scale(Stat.MANA_COST, Scaling.of(mana, mana));
        scale(Stat.COOLDOWN, Scaling.of(cooldown, cooldown));
        return this;
    }

    /**
     * One value drives both the strike count and NOVA's ring count.
     */
    public TrueMove hits(int n) {
        hits = n;
        pulses = n;
        return this;
    }

    public TrueMove knock(float k) {
        knock = k;
        return this;
    }

    public TrueMove knockUp() {
        knockUp = true;
        return this;
    }

    public TrueMove stay() {
        stay = true;
        return this;
    }

    public TrueMove ring() {
        ring = true;
        return this;
    }

    public TrueMove retreat() {
        retreat = true;
        return this;
    }

    public TrueMove atLook() {
        atLook = true;
        return this;
    }

    public TrueMove fear() {
        fear = true;
        return this;
    }

    public TrueMove full() {
        full = true;
        return this;
    }

    public TrueMove doubles(String member) {
        doubles = member;
        return this;
    }

    public TrueMove heal(float share) {
        heal = share;
        return this;
    }

    public TrueMove blade(int style) {
        bladeStyle = style;
        return this;
    }

    public TrueMove ward(Ward w) {
        ward = w;
        return this;
    }

    public TrueMove sound(Supplier<SoundEvent> s) {
        sound = s;
        return this;
    }

    @Override
    public ResourceLocation icon() {
        // EminenceMod.id supplies the namespace; the path is built from iconOf alone.
        return EminenceMod.id("textures/gui/ability/" + iconOf + ".png");
    }

    /** The readout word for {@link #stats}'s size dial, per family. */
    public String sizeLabel() {
        // The cases match the stats switch. NOVA, SLAM, SWEEP, MARK and HEAL share "area", because
        // their size lands on RADIUS.
        return switch (pattern) {
            case THRUST, EXECUTE, PULL, BEAM -> "range";
            case VISIT -> "reach_count";
            case VOLLEY -> "volley";
            case RAIN, VORTEX -> "area_time";
            case WARD -> "duration";
            case BUFF -> "duration";
            case DOUBLES -> "count_time";
            default -> "area";
        };
    }

    @Override
    public void fire(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The cast sound always plays before the body runs, with pitch drawn from 0.7 to 0.9.
        ctx.level.playSound(null, p.blockPosition(), sound.get(), SoundSource.PLAYERS, 1.4F,
                0.7f + p.getRandom().nextFloat() * 0.2f);
        // Each case calls the body of the same name. The default branch is reachable only by a
        // constant without a case.
        switch (pattern) {
            case THRUST -> thrust(ctx);
            case VISIT -> visit(ctx);
            case VOLLEY -> volley(ctx);
            case RAIN -> rain(ctx);
            case NOVA -> nova(ctx);
            case VORTEX -> vortex(ctx);
            case SLAM -> slam(ctx);
            case SWEEP -> sweep(ctx);
            case WARD -> ward(ctx);
            case MARK -> mark(ctx);
            case EXECUTE -> execute(ctx);
            case PULL -> pull(ctx);
            case BUFF -> buff(ctx);
            case HEAL -> heal(ctx);
            case DOUBLES -> doubles(ctx);
            case BEAM -> beam(ctx);
            default -> {}
        }
    }

    // -------------------------------------------------------------- shared bodies

    /** Strike a body {@code times} over and apply the move's riders. */
    private void strike(CastContext ctx, LivingEntity e, int times) {
        // Damage is read once, and the loop stops as soon as the target dies. The heal uses the
        // requested times, not the hits that landed. The fear effects last 80 ticks, at amplifier
        // 3 for slowness and 2 for weakness. The lift is applied last, so it replaces whatever
        // vertical speed the hits left.
        float dmg = ctx.stat(Stat.DAMAGE);
        for (int k = 0; k < times && e.isAlive(); k++) {
            ctx.hit(e, dmg);
        }
        if (heal > 0) {
            // Example: dmg 8, times 2, heal 0.5 gives 8 × 2 × 0.5 × 0.05 = 0.4 health back.
            ctx.player.heal(dmg * times * heal * 0.05f);
        }
        if (fear) {
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 3));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 2));
        }
        if (knockUp) {
            // hurtMarked flags the changed velocity so it is sent to the client. Without it, the
            // lift would not show for players.
            e.setDeltaMovement(e.getDeltaMovement().x, 1.1, e.getDeltaMovement().z);
            e.hurtMarked = true;
        }
    }

    /** Shove a body along the horizontal away from a point, visibly. */
    private void push(LivingEntity e, Vec3 from, float strength) {
        // knock starts at 0, so THRUST, NOVA and SWEEP push nothing unless knock(...) was set.
        if (strength <= 0) {
            return;
        }
        // Only the horizontal offset counts. A target above or below is still pushed sideways, not
        // along the vertical.
        Vec3 d = e.position().subtract(from).multiply(1, 0, 1);
        // A target standing on the origin has no direction, so it is shoved toward +Z rather than
        // normalizing a zero vector.
        if (d.lengthSqr() < 1.0e-4) {
            d = new Vec3(0, 0, 1);
        }
        d = d.normalize().scale(strength);
        // Upward speed is at least 0.4 + 0.15 × strength: a strength of 2 gives 0.7. Any larger
        // upward speed the target already has is kept.
        e.setDeltaMovement(d.x, Math.max(e.getDeltaMovement().y, 0.4 + strength * 0.15), d.z);
        e.hurtMarked = true;
    }

    /** Where the player's sight line meets a block, or its end at {@code range}. */
    static Vec3 lookPoint(ServerPlayer p, double range) {
        // The ray stops at the first collision shape and ignores fluids. On a miss, the hit
        // location is the ray's end, so the result is never farther than range from the eye.
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        BlockHitResult hit = p.level()
                .clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getLocation();
    }

    /** The standing surface below a point, searching from a few blocks above it. */
    static Vec3 ground(ServerLevel level, Vec3 at) {
        // The search starts three blocks above the point and steps down while the block has no
        // collision shape, at most 12 times. With a floor at y = 63 and the point at y = 64.2, it
        // starts at 67, stops at 63 and returns y = 64. Over a void it gives up at floor(y) − 9
        // and returns one above that.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.floor(at.x), Mth.floor(at.y) + 3, Mth.floor(at.z));
        for (int i = 0; i < 12 && level.getBlockState(m).getCollisionShape(level, m).isEmpty(); i++) {
            m.move(0, -1, 0);
        }
        return new Vec3(at.x, m.getY() + 1, at.z);
    }

    /** Screen shake for every player within {@code range} of a point. */
    static void shake(ServerLevel level, Vec3 at, double range, float strength, int ticks) {
        // Only players in this level are checked, so players in other dimensions never shake. The
        // test is a strict distance below range.
        for (ServerPlayer pl : level.players()) {
            if (pl.position().distanceTo(at) < range) {
                PacketDistributor.sendToPlayer(pl, new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, strength, ticks));
            }
        }
    }

    /**
     * k projects p onto the segment and clamps it to [0, 1], so the nearest point never lies
     * beyond either end. A segment of near-zero length measures to a. Example: a = (0,0,0), b =
     * (10,0,0), p = (12,3,0) clamps k to 1, giving √13 ≈ 3.6.
     */
    static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double k = ab.lengthSqr() < 1e-6 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dot(ab) / ab.lengthSqr()));
        return p.distanceTo(a.add(ab.scale(k)));
    }

    /**
     * Follows Minecraft's yaw, where 0 faces +Z: d = (−1, 0, 0) gives atan2(1, 0) = 90°. Pitch is
     * ignored.
     */
    static float yawTo(Vec3 d) {
        return (float) Math.toDegrees(Math.atan2(-d.x, d.z));
    }

    // ------------------------------------------------------------------ the families
    /** Dash down the sight line, striking everything along the way. */
    private void thrust(CastContext ctx) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 stop = lookPoint(p, ctx.stat(Stat.RANGE));
        // everything along the route is struck, not only what it was aimed at
        for (LivingEntity e : ctx.targetsIn(new AABB(eye, stop).inflate(3))) {
            if (distToSegment(e.getBoundingBox().getCenter(), eye, stop) > 3) {
                continue;
            }
            strike(ctx, e, hits);
            push(e, eye, knock);
            ctx.level.sendParticles(ParticleTypes.SWEEP_ATTACK, e.getX(), e.getY(0.6), e.getZ(), 2, 0.3, 0.3, 0.3, 0);
        }
        // Block breaking starts 1.5 ahead of the eye along the look and runs to the stop point.
        BlockBreaker.line(p, ctx.level, eye.add(look.scale(1.5)), stop, 1.6f, 60);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.3, 0), p.getYRot(), p.getXRot(), 0, (float) stop.distanceTo(eye), 8, color);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(2)), p.getYRot(), p.getXRot(), 0, 4, 8, color);
        // land short of where it was aimed
        Vec3 land = stop.subtract(look.scale(1.2)).subtract(0, 1.6, 0);
        // All strikes have already landed, so a landing spot that SafeBlink.fits rejects leaves
        // the caster in place after dealing the damage. The landing spot is 1.2 back along the
        // look and 1.6 below the stop point.
        if (SafeBlink.fits(ctx.level, p, land)) {
            p.connection.teleport(land.x, land.y, land.z, p.getYRot(), p.getXRot());
        }
        shake(ctx.level, eye, 24, 0.4f, 8);
        // Granted after the dash, so the iframes begin from the landing.
        ShadowService.grantIframes(p, 8);
    }

    /** Blink behind each nearby target in turn and strike, then return unless {@link #stay}. */
    private void visit(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Position and view are captured at cast, so the return blink restores where the caster
        // stood and faced before the first blink.
        Vec3 home = p.position();
        float yaw = p.getYRot();
        float pitch = p.getXRot();
        List<LivingEntity> prey = new ArrayList<>(ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS)));
        // Nearest first, so the cap below keeps the closest bodies. With COUNT 5 and three in
        // range, n is 3.
        prey.sort(Comparator.comparingDouble(p::distanceToSqr));
        int n = Math.min(prey.size(), Math.max(1, Math.round(ctx.stat(Stat.COUNT))));
        // Sized from n like the schedule: with n = 3 it is 18, while the strikes fall at delays 1,
        // 3 and 5, and the return at 9.
        ShadowService.grantIframes(p, 2 * n + 12);
        for (int i = 0; i < n; i++) {
            LivingEntity t = prey.get(i);
            // Each target gets its own delay of 1 + 2i. A target that died, or a dead caster,
            // skips only that step; later steps still run.
            Scheduler.after(ctx.level, 1 + i * 2, () -> {
                if (!p.isAlive() || !t.isAlive()) {
                    return;
                }
                // a step behind them, looking at them
                Vec3 back = t.position().subtract(Vec3.directionFromRotation(0, t.getYRot()).scale(1.6));
                // When no spot is found, the caster does not move but the strike still lands from
                // wherever they are.
                Vec3 spot = SafeBlink.spotNear(ctx.level, p, t, back);
                if (spot != null) {
                    Vec3 d = spot.subtract(p.position());
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.DASH, p.position().add(0, 0.9, 0),
                            yawTo(d), 0, 0, (float) d.length(), 8, color);
                    Vec3 look = t.getBoundingBox().getCenter().subtract(spot.add(0, p.getEyeHeight(), 0));
                    // Pitch is reset to 0 and yaw turned toward the target's centre from eye
                    // height.
                    p.connection.teleport(spot.x, spot.y, spot.z, yawTo(look), 0);
                }
                strike(ctx, t, hits);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, t.getBoundingBox().getCenter(),
                        p.getYRot(), 0, 45, 2.2f, 7, color);
                BlockBreaker.sphere(p, ctx.level, t.getBoundingBox().getCenter(), 1.4f, 60);
                ctx.level.playSound(null, t.blockPosition(), sound.get(), SoundSource.PLAYERS, 0.8f, 1.4f);
            });
        }
        // The return comes four delay units after the last strike: the last strike is at 2n − 1
        // and the return at 2n + 3.
        if (!stay) {
            Scheduler.after(ctx.level, 3 + n * 2, () -> {
                if (p.isAlive()) {
                    p.connection.teleport(home.x, home.y, home.z, yaw, pitch);
                }
            });
        }
    }

    /**
     * A storm of blades — one at each prey, a ring around the caster, or a fan down the sight
     * line when nothing is in range.
     */
    private void volley(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The push runs opposite the flattened look. Looking straight up or down leaves a
        // near-zero flat vector, which normalize turns into zero, so the caster only rises.
        if (retreat) {
            Vec3 back = p.getLookAngle().multiply(-1, 0, -1).normalize().scale(2.2);
            p.setDeltaMovement(back.x, 0.7, back.z);
            p.hurtMarked = true;
            // brief invulnerability while backing off
            ShadowService.grantIframes(p, 20);
        }
        // Rounded and at least 1, so a count of 0.4 still fires one blade.
        int n = Math.max(1, Math.round(ctx.stat(Stat.COUNT)));
        float range = ctx.stat(Stat.RANGE);
        // The blades carry their own damage, so it is computed once here with
        // ShadowService.damageMultiplier instead of going through strike.
        float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
        // A ring ignores targets entirely. The list is copied so the sort does not touch the one
        // ctx returns.
        List<LivingEntity> prey = new ArrayList<>(ring ? List.<LivingEntity>of()
                : ctx.targetsInSphere(p.getEyePosition(), range));
        prey.sort(Comparator.comparingDouble(p::distanceToSqr));
        for (int i = 0; i < n; i++) {
            int k = i;
            // The integer division releases blades three per delay step, after 4 more when
            // retreating: ten blades fall at 0, 0, 0, 1, 1, 1, 2, 2, 2, 3.
            Scheduler.after(ctx.level, (retreat ? 4 : 0) + i / 3, () -> {
                if (!p.isAlive()) {
                    return;
                }
                Vec3 from = p.getEyePosition().add(0, -0.2, 0);
                Vec3 dir;
                if (ring) {
                    // Blades are spaced 2π/n apart around the caster, with a slight upward tilt of
                    // 0.02.
                    double a = k * Math.PI * 2 / n;
                    dir = new Vec3(Math.cos(a), 0.02, Math.sin(a));
                } else if (!prey.isEmpty()) {
                    // Blades cycle through the prey, so with five blades and two targets the
                    // nearest gets three. A target that has died gets a blade along the current
                    // look.
                    LivingEntity t = prey.get(k % prey.size());
                    dir = t.isAlive() ? t.getBoundingBox().getCenter().subtract(from).normalize() : p.getLookAngle();
                } else {
                    // The fan step is min(4, 50/n) degrees, centred on the look. Five blades use
                    // 4° steps at −8, −4, 0, 4 and 8. Twenty-five use 2° steps spanning 48°.
                    float spread = (k - (n - 1) / 2f) * Math.min(4, 50f / n);
                    dir = Vec3.directionFromRotation(p.getXRot(), p.getYRot() + spread);
                }
                // A Gaussian jitter of scale 0.03 keeps blades from stacking on one line.
                Vec3 jitter = new Vec3(p.getRandom().nextGaussian(), p.getRandom().nextGaussian(),
                        p.getRandom().nextGaussian()).scale(0.03);
                // Blades spawn 0.8 ahead of the caster's chest and fly at speed 2.4 along the
                // jittered direction.
                ShadowBladeEntity.launch(p, from.add(dir.scale(0.8)), dir.add(jitter).normalize().scale(2.4),
                        dmg, range, 1.3f, p.getRandom().nextFloat() * 360, color, true, id)
                        .style(bladeStyle);
                // Only every fourth blade plays the flight sound, so large volleys do not stack
                // dozens of sounds.
                if (k % 4 == 0) {
                    ctx.level.playSound(null, p.blockPosition(), ModSounds.BLADE_FLY.get(), SoundSource.PLAYERS,
                            0.7f, 1.2f + p.getRandom().nextFloat() * 0.4f);
                }
            });
        }
    }

    /** Pillars of shadow falling across an area, one of each volley aimed at a target inside. */
    private void rain(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // The centre is fixed at cast; turning afterwards does not move the storm.
        Vec3 center = atLook ? lookPoint(p, 48) : p.position();
        RandomSource rnd = p.getRandom();
        // One wave every 2 ticks until the duration; the first wave runs with no delay.
        for (int t = 0; t < dur; t += 2) {
            int tt = t;
            Scheduler.after(ctx.level, t, () -> {
                if (!p.isAlive()) {
                    return;
                }
                // Targets are found again for each wave, so bodies that walk in later are still
                // covered.
                List<LivingEntity> in = ctx.targetsInSphere(center, r);
                for (int k = 0; k < 3; k++) {
                    Vec3 at;
                    // Only the first pillar of a wave can track a target; the other two fall at
                    // random. The square root on the distance spreads points evenly over the
                    // disc's area instead of crowding the middle.
                    if (k == 0 && !in.isEmpty()) {
                        at = in.get(rnd.nextInt(in.size())).position();
                    } else {
                        double a = rnd.nextDouble() * Math.PI * 2;
                        double d = Math.sqrt(rnd.nextDouble()) * r;
                        at = ground(ctx.level, center.add(Math.cos(a) * d, 0, Math.sin(a) * d));
                    }
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 1.4f, 8, color);
                    // A pillar hits everything within 2.8 of a point one block above its base, so
                    // adjacent bodies are struck too.
                    for (LivingEntity e : ctx.targetsInSphere(at.add(0, 1, 0), 2.8)) {
                        strike(ctx, e, 1);
                    }
                    // Only the second pillar of each wave breaks blocks, which limits terrain
                    // damage to one crater per wave.
                    if (k == 1) {
                        BlockBreaker.sphere(p, ctx.level, at, 1.3f, 60);
                    }
                }
                if (tt % 8 == 0) {
                    ctx.level.playSound(null, BlockPos.containing(center), ModSounds.RAIN.get(), SoundSource.PLAYERS, 1, 1);
                }
            });
        }
    }

    /** Expanding rings that strike and push outward. */
    private void nova(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        // The centre is snapped to the ground only when aimed at the look point; otherwise the
        // caster's feet are used.
        Vec3 center = atLook ? ground(ctx.level, lookPoint(p, 40)) : p.position();
        // The heal is applied once, before any ring, and does not depend on hitting anything.
        if (heal > 0) {
            p.heal(p.getMaxHealth() * heal);
        }
        for (int i = 0; i < pulses; i++) {
            int k = i;
            // Rings follow 5 ticks apart.
            Scheduler.after(ctx.level, i * 5, () -> {
                if (!p.isAlive()) {
                    return;
                }
                // The radius grows linearly to r: with r = 12 and three pulses, 4, 8, 12. Each
                // ring hits everything inside it, so a body 3 from the centre is struck by all
                // three rings.
                float ri = r * (k + 1) / pulses;
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, center.add(0, 0.2, 0), 0, 0, 0, ri, 12, color);
                for (LivingEntity e : ctx.targetsInSphere(center, ri)) {
                    strike(ctx, e, 1);
                    push(e, center, knock);
                }
                ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                        center.x, center.y + 0.5, center.z, 30, ri * 0.4, 0.3, ri * 0.4, 0.05);
                // Only the last ring breaks blocks, in a radius of r/4 capped at 5.
                if (k == pulses - 1) {
                    BlockBreaker.sphere(p, ctx.level, center, Math.min(5, r * 0.25f), 60);
                }
                ctx.level.playSound(null, BlockPos.containing(center), ModSounds.IMPACT_SLAM.get(),
                        SoundSource.PLAYERS, 1.2F, 0.8f + k * 0.1f);
                // Every ring shakes players within twice the radius, so a three-ring nova shakes
                // three times.
                shake(ctx.level, center, r * 2, 0.3f, 6);
            });
        }
    }

    /**
     * A sphere that pulls: everything caught is drawn in and struck, and the heart of it
     * detonates at the end.
     */
    private void vortex(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // Without atLook, the centre sits 6 blocks ahead on the flattened look and 1 block up. It
        // is not recomputed if the caster moves.
        Vec3 center = atLook ? lookPoint(p, 32)
                : p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(6)).add(0, 1, 0);
        // The loop includes t == dur and steps by 2; the last pass detonates, at tt == dur for an
        // even duration and at dur - 1 for an odd one such as size 3 (15 ticks).
        for (int t = 0; t <= dur; t += 2) {
            int tt = t;
            Scheduler.after(ctx.level, t, () -> {
                if (!p.isAlive()) {
                    return;
                }
                // The pull speed is min(0.9, 0.25 + 4/max(1, len)), divided by len to normalize
                // the offset. At len 10 that gives 0.65; at len 4 it gives 1.25, capped at 0.9.
                // Bodies within 0.8 of the centre are not moved, which keeps them from oscillating
                // through it.
                for (LivingEntity e : ctx.targetsInSphere(center, r)) {
                    Vec3 d = center.subtract(e.getBoundingBox().getCenter());
                    double len = d.length();
                    if (len > 0.8) {
                        // the pull speed is capped
                        Vec3 v = d.scale(Math.min(0.9, 0.25 + 4.0 / Math.max(1, len)) / len);
                        // The vertical pull is damped to 0.6, plus a small 0.04 lift so grounded
                        // bodies do not drag.
                        e.setDeltaMovement(v.x, v.y * 0.6 + 0.04, v.z);
                        e.hurtMarked = true;
                    }
                    // Passes come every 2 ticks and strikes only on multiples of 6: 0, 6, 12 and
                    // so on.
                    if (tt % 6 == 0) {
                        strike(ctx, e, 1);
                    }
                }
                // Every 10 ticks a circle spawns, turned by 9° per tick and shrinking toward the
                // end, but never below a size of 2.
                if (tt % 10 == 0) {
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CIRCLE, center, tt * 9, 0, 0,
                            Math.max(2, r * (1 - (float) tt / Math.max(1, dur)) * 0.6f), 12, color);
                }
                ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                        center.x, center.y, center.z, 8, r * 0.3, 0.6, r * 0.3, 0.2);
                if (tt + 2 > dur) {
                    // The blast reaches max(4, 0.4r), strikes hits times and always pushes with
                    // strength 2, whatever knock is set to.
                    for (LivingEntity e : ctx.targetsInSphere(center, Math.max(4, r * 0.4))) {
                        strike(ctx, e, hits);
                        push(e, center, 2);
                    }
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.IMPACT, center, 0, 0, 0, 4, 10, color);
                    BlockBreaker.sphere(p, ctx.level, center, 3, 60);
                    ctx.level.playSound(null, BlockPos.containing(center), ModSounds.IMPACT_EXPLOSION.get(),
                            SoundSource.PLAYERS, 1.6F, 0.9f);
                    shake(ctx.level, center, r * 2, 0.6f, 10);
                } else if (tt % 12 == 0) {
                    ctx.level.playSound(null, BlockPos.containing(center), ModSounds.MAGIC_CAST.get(),
                            SoundSource.PLAYERS, 0.8F, 1.5f);
                }
            });
        }
    }

    /** Leap up, then drop onto the look point and slam the area around it. */
    private void slam(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The impact point is fixed before the leap; aiming elsewhere during the rise has no
        // effect.
        Vec3 target = ground(ctx.level, lookPoint(p, ctx.stat(Stat.RANGE)));
        float r = ctx.stat(Stat.RADIUS);
        ShadowService.grantIframes(p, 24);
        // the rise
        p.setDeltaMovement(p.getDeltaMovement().x, 1.3, p.getDeltaMovement().z);
        p.hurtMarked = true;
        Scheduler.after(ctx.level, 7, () -> {
            if (!p.isAlive()) {
                return;
            }
            Vec3 d = target.subtract(p.position());
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.DASH, p.position().add(0, 0.9, 0),
                    yawTo(d), (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())), 0, (float) d.length(), 8, color);
            Vec3 spot = target;
            // The strike, blast and block breaking all happen at spot even when the teleport is
            // refused and the caster stays in the air.
            if (SafeBlink.fits(ctx.level, p, spot)) {
                p.connection.teleport(spot.x, spot.y, spot.z, p.getYRot(), p.getXRot());
            }
            p.setDeltaMovement(0, 0, 0);
            p.hurtMarked = true;
            // Velocity and fallDistance are cleared so the height gained by the rise does not turn
            // into fall damage.
            p.fallDistance = 0;
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.GREATSWORD_SLAM, spot, p.getYRot(), 0, 0, Math.max(3, r * 0.5f), 14, color);
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, spot.add(0, 0.2, 0), 0, 0, 0, r, 12, color);
            for (LivingEntity e : ctx.targetsInSphere(spot, r)) {
                strike(ctx, e, hits);
                push(e, spot, 1.2f);
                // Runs after push, so every body launches at 1.2 upward no matter what push set.
                e.setDeltaMovement(e.getDeltaMovement().x, 1.2, e.getDeltaMovement().z);
            }
            BlockBreaker.sphere(p, ctx.level, spot, Math.min(6, r * 0.4f), 60);
            ctx.level.playSound(null, BlockPos.containing(spot), ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 2, 0.6f);
            shake(ctx.level, spot, r * 3, 0.8f, 12);
        });
    }

    /** Cleave in front of the caster, or all around with {@link #full}. */
    private void sweep(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        // Blocks are cleared once at cast, capped at radius 10, before any swing; a full sweep
        // uses a circle and a normal sweep a 70° cone.
        if (full) {
            BlockBreaker.sweep(ctx, p.position().add(0, 1, 0), Math.min(r, 10), 2f);
        } else {
            BlockBreaker.cone(ctx, p.getEyePosition(), p.getLookAngle(), Math.min(r, 10), 70);
        }
        // Swings come 3 ticks apart. Eye and look are read again on each swing, so turning between
        // swings steers the next arc.
        for (int i = 0; i < hits; i++) {
            int k = i;
            Scheduler.after(ctx.level, i * 3, () -> {
                if (!p.isAlive()) {
                    return;
                }
                Vec3 eye = p.getEyePosition();
                Vec3 look = p.getLookAngle();
                Vec3 flat = look.multiply(1, 0, 1).normalize();
                if (full) {
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 1, 0), 0, 0, 0, r, 8, color);
                } else {
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, eye.add(look.scale(2)), p.getYRot(), p.getXRot(),
                            k % 2 == 0 ? 25 : -25, Math.max(3, r * 0.7f), 8, color);
                }
                for (LivingEntity e : ctx.targetsInSphere(eye, r)) {
                    Vec3 to = e.getBoundingBox().getCenter().subtract(eye).multiply(1, 0, 1);
                    // Bodies within 2 blocks horizontally are always hit. Beyond that, a
                    // normalized dot of at least 0.25 is needed, about 75° either side of the flat
                    // look.
                    if (!full && to.lengthSqr() > 4 && to.normalize().dot(flat) < 0.25) {
                        continue;
                    }
                    strike(ctx, e, 1);
                    push(e, eye, knock);
                }
                ctx.level.playSound(null, p.blockPosition(), sound.get(), SoundSource.PLAYERS, 1.2F, 0.8f + k * 0.08f);
            });
        }
        // The shake runs once at cast, not per swing.
        shake(ctx.level, p.position(), 16, 0.35f, 6);
    }

    /** A guard raised around the caster for a duration, striking whatever stays close. */
    private void ward(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Durations are in ticks. Absorption at amplifier 9 is level X; only the speed amplifier
        // changes with the ward type.
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // the shared base; the mist adds more speed and invisibility
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, dur, 9, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 3, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, dur, 3, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, ward == Ward.MIST ? 4 : 2, false, false, true));
        if (ward == Ward.MIST) {
            p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, dur, 0, false, false, true));
        }
        // clears poison and wither
        p.removeEffect(MobEffects.POISON);
        p.removeEffect(MobEffects.WITHER);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CIRCLE, p.position().add(0, 1, 0), 0, 0, 0, 2.5f, 14, color);
        float r = ctx.stat(Stat.RADIUS);
        // every ward strikes nearby targets; the riposte strikes twice and shows its cuts
        for (int t = 10; t < dur; t += 10) {
            int tt = t;
            Scheduler.after(ctx.level, t, () -> {
                if (!p.isAlive()) {
                    return;
                }
                ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                        p.getX(), p.getY(1), p.getZ(), 6, 0.6, 0.8, 0.6, 0.02);
                // The sphere follows the caster's current position on each pulse, using the fixed
                // radius of 5 from stats.
                for (LivingEntity e : ctx.targetsInSphere(p.getBoundingBox().getCenter(), r)) {
                    strike(ctx, e, ward == Ward.RIPOSTE ? 2 : 1);
                    if (ward == Ward.RIPOSTE) {
                        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.ARC, e.getBoundingBox().getCenter(),
                                yawTo(e.position().subtract(p.position())), 0, tt % 20 == 0 ? 30 : -30, 2.4f, 6, color);
                    }
                }
            });
        }
    }

    /** Mark up to 64 nearby targets and strike them all after a short delay. */
    private void mark(CastContext ctx) {
        ServerPlayer p = ctx.player;
        List<LivingEntity> prey = new ArrayList<>(ctx.targetsInSphere(p.position(), ctx.stat(Stat.RADIUS)));
        prey.sort(Comparator.comparingDouble(p::distanceToSqr));
        // Sorted first, so only the 64 nearest are kept.
        if (prey.size() > 64) {
            prey = prey.subList(0, 64);
        }
        for (LivingEntity e : prey) {
            // The glow lasts 30 ticks, so it outlasts the strike at 18.
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 30, 0)); // the callout, at a range
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CIRCLE, e.position().add(0, 0.1, 0), 0, 0, 0, 1.6f, 20, color);
        }
        List<LivingEntity> marked = prey;
        // Targets that died in the meantime are skipped. A dead caster cancels the whole strike.
        Scheduler.after(ctx.level, 18, () -> {
            if (!p.isAlive()) {
                return;
            }
            for (LivingEntity e : marked) {
                if (!e.isAlive()) {
                    continue;
                }
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, e.position(), 0, 0, 0, 1.8f, 10, color);
                strike(ctx, e, hits);
            }
            ctx.level.playSound(null, p.blockPosition(), ModSounds.IMPACT_EXPLOSION.get(), SoundSource.PLAYERS, 1.4F, 1.3f);
            shake(ctx.level, p.position(), 32, 0.35f, 8);
        });
    }

    /** Blink behind the target in the sights and strike it repeatedly with true damage. */
    private void execute(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // the body the sights are on, not merely the nearest
        Vec3 eye = p.getEyePosition();
        Vec3 stop = lookPoint(p, ctx.stat(Stat.RANGE));
        LivingEntity t = null;
        double best = 1e9;
        // Each candidate scores its distance from the sight line plus 5% of its distance from the
        // caster. One 1 block off the line at 20 blocks scores 2.0 and beats one 2 blocks off at 4
        // blocks, which scores 2.2. Bodies 4 or more off the line never qualify.
        for (LivingEntity e : ctx.targetsIn(new AABB(eye, stop).inflate(4))) {
            double d = distToSegment(e.getBoundingBox().getCenter(), eye, stop);
            if (d < 4 && d + e.distanceTo(p) * 0.05 < best) {
                best = d + e.distanceTo(p) * 0.05;
                t = e;
            }
        }
        if (t == null) {
            // With no target, the move ends here without a blink or damage.
            ctx.player.displayClientMessage(Component.translatable("ability.eminence.ambush.no_target"), true);
            return;
        }
        LivingEntity target = t;
        // The same behind-the-back spot as VISIT: 1.6 opposite the target's facing.
        Vec3 back = target.position().subtract(Vec3.directionFromRotation(0, target.getYRot()).scale(1.6));
        Vec3 spot = SafeBlink.spotNear(ctx.level, p, target, back);
        if (spot != null) {
            Vec3 d = spot.subtract(p.position());
            ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.DASH, p.position().add(0, 0.9, 0), yawTo(d), 0, 0, (float) d.length(), 8, color);
            Vec3 look = target.getBoundingBox().getCenter().subtract(spot.add(0, p.getEyeHeight(), 0));
            p.connection.teleport(spot.x, spot.y, spot.z, yawTo(look), 0);
        }
        // Covers the strike schedule: with 5 hits it is 20, while the strikes fall at 2, 4, …, 10.
        ShadowService.grantIframes(p, hits * 2 + 10);
        // Damage uses hitTrue instead of strike, so none of the riders (heal, fear, knockUp) apply
        // here.
        float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
        for (int i = 0; i < hits; i++) {
            int k = i;
            Scheduler.after(ctx.level, 2 + i * 2, () -> {
                if (!p.isAlive() || !target.isAlive()) {
                    return;
                }
                ctx.hitTrue(target, dmg);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, target.getBoundingBox().getCenter(),
                        p.getYRot(), 0, k * 47.0f, 2.4f, 7, color);
                ctx.level.playSound(null, target.blockPosition(), ModSounds.SID_SLASH.get(),
                        SoundSource.PLAYERS, 0.9F, 1.1f + k * 0.05f);
            });
        }
    }

    /** The body the sights are on, or null — the same choice {@code execute} makes. */
    private LivingEntity sighted(CastContext ctx, double range) {
        ServerPlayer p = ctx.player;
        Vec3 eye = p.getEyePosition();
        Vec3 stop = lookPoint(p, range);
        LivingEntity t = null;
        double best = 1e9;
        for (LivingEntity e : ctx.targetsIn(new AABB(eye, stop).inflate(4))) {
            double d = distToSegment(e.getBoundingBox().getCenter(), eye, stop);
            if (d < 4 && d + e.distanceTo(p) * 0.05 < best) {
                best = d + e.distanceTo(p) * 0.05;
                t = e;
            }
        }
        return t;
    }

    /**
     * Drag the sighted target in and strike it. With nothing sighted, the caster is pulled
     * toward the look point instead.
     */
    private void pull(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float range = ctx.stat(Stat.RANGE);
        LivingEntity t = sighted(ctx, range);
        Vec3 eye = p.getEyePosition();
        if (t == null) {
            // nothing sighted: grapple toward a block in reach
            Vec3 at = lookPoint(p, range);
            // The grapple fires only when the ray struck a block at least half a block short of
            // full range.
            if (at.distanceTo(eye) < range - 0.5) {
                // Speed is a quarter of the distance, capped at 3.2: 8 blocks gives 2.0, and 20
                // blocks is capped. fallDistance is cleared so the landing does not hurt.
                Vec3 v = at.subtract(eye).normalize().scale(Math.min(3.2, at.distanceTo(eye) * 0.25));
                p.setDeltaMovement(v.x, v.y + 0.3, v.z);
                p.hurtMarked = true;
                p.fallDistance = 0;
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.3, 0), p.getYRot(), p.getXRot(), 0, (float) at.distanceTo(eye), 8, color);
            }
            return;
        }
        Vec3 to = t.getBoundingBox().getCenter().subtract(eye);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.3, 0), yawTo(to),
                (float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance())), 0, (float) to.length(), 8, color);
        // The target gets 0.32 of the offset from its feet to the caster's eye, with upward speed
        // lifted by 0.45 and capped at 1.2. A target 10 blocks away on level ground gets 3.2
        // horizontally.
        Vec3 pullV = eye.subtract(t.position()).scale(0.32);
        t.setDeltaMovement(pullV.x, Math.min(1.2, pullV.y + 0.45), pullV.z);
        t.hurtMarked = true;
        for (int i = 0; i < hits; i++) {
            int k = i;
            // The strikes start at 5 ticks, letting the pull close in first, then follow every 2
            // ticks.
            Scheduler.after(ctx.level, 5 + i * 2, () -> {
                if (!p.isAlive() || !t.isAlive()) {
                    return;
                }
                strike(ctx, t, 1);
                ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CLAW, t.getBoundingBox().getCenter(),
                        p.getYRot(), 0, k * 53.0f, 2f, 7, color);
            });
        }
    }

    /** Empower the caster: damage, speed, jump and resistance for the duration. */
    private void buff(CastContext ctx) {
        ServerPlayer p = ctx.player;
        int dur = Math.round(ctx.stat(Stat.DURATION));
        // The damage buff comes from ShadowService, not a vanilla effect. The effects below last
        // the same dur.
        ShadowService.grantDamageBuff(p, 1.0f, dur);
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, dur, 2, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.JUMP, dur, 1, false, false, true));
        p.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, dur, 1, false, false, true));
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, p.position(), 0, 0, 0, 2, 30, color);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, 9, 16, color);
        // The aura's lifetime is capped at 200 even when the buff runs longer.
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.CHARGE_AURA, p.position(), 0, 0, 0, 1.2f, Math.min(dur, 200), color)
                .attachTo(p);
        shake(ctx.level, p.position(), 16, 0.35f, 10);
        ctx.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_FULL.get(), SoundSource.PLAYERS, 1.5F, 0.8f);
        // Particles only mark the buff every 10 ticks; they change nothing.
        for (int t = 10; t < dur; t += 10) {
            Scheduler.after(ctx.level, t, () -> {
                if (p.isAlive()) {
                    ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                            p.getX(), p.getY(1), p.getZ(), 4, 0.3, 0.6, 0.3, 0.05);
                }
            });
        }
    }

    /**
     * Fully heal every ally in the radius: the caster, same-side or allied players, owned
     * pets, villagers and iron golems.
     */
    private void heal(CastContext ctx) {
        ServerPlayer p = ctx.player;
        float r = ctx.stat(Stat.RADIUS);
        // The search is a box around the caster inflated by r, so allies in its corners, beyond r
        // in a straight line, are included.
        for (LivingEntity o : ctx.level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r), LivingEntity::isAlive)) {
            // The caster always counts. Players count by faction or team, other entities by owner
            // UUID, and all villagers and iron golems count regardless of owner.
            boolean ally = o == p
                    || o instanceof Player op && (Factions.sameSide(p, op) || op.isAlliedTo(p))
                    || o instanceof OwnableEntity own && p.getUUID().equals(own.getOwnerUUID())
                    || o instanceof AbstractVillager || o instanceof IronGolem;
            if (!ally) {
                continue;
            }
            o.setHealth(o.getMaxHealth());
            // strip every harmful effect
            o.getActiveEffects().stream().filter(e -> !e.getEffect().value().isBeneficial())
                    .map(MobEffectInstance::getEffect).toList().forEach(o::removeEffect);
            o.clearFire();
            // Regeneration at amplifier 1 for 200 ticks is added after the harmful effects are
            // stripped, so it is not removed.
            o.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
            ctx.level.sendParticles(ParticleTypes.HEART, o.getX(), o.getY(1.2), o.getZ(), 6, 0.4, 0.4, 0.4, 0.02);
            ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                    o.getX(), o.getY(1), o.getZ(), 16, 0.4, 0.6, 0.4, 0.1);
        }
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.RING, p.position().add(0, 0.1, 0), 0, 0, 0, r, 20, color);
        ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.PILLAR, p.position(), 0, 0, 0, 2.5f, 20, color);
        ctx.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2F, 1.4f);
    }

    /**
     * Summon shadow soldiers in a circle around the caster, each dressed and named as a member;
     * "seven" cycles through {@link #SEVEN}.
     */
    private void doubles(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // Rounded and at least 1.
        int n = Math.max(1, Math.round(ctx.stat(Stat.COUNT)));
        float dmg = ctx.stat(Stat.DAMAGE) * ShadowService.damageMultiplier(p);
        for (int i = 0; i < n; i++) {
            // Summons are spaced evenly on a circle of radius 2.5 around the caster's feet.
            double a = Math.PI * 2 * i / n;
            Vec3 at = p.position().add(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5);
            // When summon returns null, that slot gets no summon, gear or particles, and the loop
            // moves on.
            ShadowSoldier s = ShadowSoldier.summon(p, at, dmg, 300, Math.round(ctx.stat(Stat.DURATION)));
            if (s != null) {
                // the summon takes on a member's gear and name; cult members only get a sword
                String who = doubles.equals("seven") ? SEVEN[(i + 1) % SEVEN.length] : doubles;
                // These three names get only a main-hand sword, golden for "nelson" and iron for
                // the other two.
                boolean cult = who.equals("zenon") || who.equals("lutheran") || who.equals("nelson");
                for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND}) {
                    if (cult && slot != EquipmentSlot.MAINHAND) {
                        continue;
                    }
                    s.setItemSlot(slot, cult ? new ItemStack(who.equals("nelson")
                            ? Items.GOLDEN_SWORD : Items.IRON_SWORD)
                            : SlimeGear.display(slot, who));
                    // Drop chance is zero for every slot filled, so killing a summon yields none
                    // of its gear.
                    s.setDropChance(slot, 0.0f); // never dropped
                }
                // The name is a translation key built from the member name, shown above the
                // summon's head.
                s.setCustomName(Component.translatable("character.eminence." + who));
                s.setCustomNameVisible(true);
                ctx.level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), color),
                        at.x, at.y + 1, at.z, 24, 0.3, 0.8, 0.3, 0.03);
            }
        }
        ctx.level.playSound(null, p.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.5F, 0.9F);
    }

    /**
     * doubles reads this in order when the member is "seven".
     */
    private static final String[] SEVEN = {"alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta"};

    /** A channelled beam down the sight line, striking along it and breaking blocks at its end. */
    private void beam(CastContext ctx) {
        ServerPlayer p = ctx.player;
        // The default 40 ticks give 20 pulses at 0, 2, …, 38. The iframes are 6 longer than the
        // channel.
        int dur = Math.round(ctx.stat(Stat.DURATION));
        ShadowService.grantIframes(p, dur + 6);
        for (int t = 0; t < dur; t += 2) {
            int tt = t;
            Scheduler.after(ctx.level, t, () -> {
                if (!p.isAlive()) {
                    return;
                }
                // Range and aim are read again on every pulse, so the beam follows the caster's
                // view while channelling.
                float range = ctx.stat(Stat.RANGE);
                Vec3 eye = p.getEyePosition();
                Vec3 end = lookPoint(p, range);
                for (LivingEntity e : ctx.targetsIn(new AABB(eye, end).inflate(2))) {
                    // The box is inflated by 2 and then trimmed to bodies whose centre lies within
                    // 2 of the beam's line.
                    if (distToSegment(e.getBoundingBox().getCenter(), eye, end) <= 2) {
                        strike(ctx, e, 1);
                    }
                }
                // Visuals and block breaking at the end point run only every 4 ticks, half the
                // rate of the strikes.
                if (tt % 4 == 0) {
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.STREAK, eye.add(0, -0.25, 0), p.getYRot(),
                            p.getXRot(), 0, (float) end.distanceTo(eye), 5, color);
                    ShadowFxEntity.spawn(ctx.level, ShadowFxEntity.Kind.IMPACT, end, 0, 0, 0, 1.6f, 5, color);
                    BlockBreaker.sphere(p, ctx.level, end, 1.6f, 60);
                }
                if (tt % 8 == 0) {
                    ctx.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.5F, 1.8f);
                }
            });
        }
        // Plays once at cast, while the pulses above are still queued.
        ctx.level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.2F, 1.3f);
    }
}
