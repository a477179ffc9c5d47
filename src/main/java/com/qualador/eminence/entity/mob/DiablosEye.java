package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * An eye Diablos opens in the ground while he is merged. It does not move; every two seconds it
 * strikes the nearest player in sight (boss-scaled through the "diablos_eye" BossTuning profile).
 * Killing it costs Diablos health; it closes by itself once he is gone or has risen. Not an Enemy,
 * so Diablos's own attacks pass over it.
 */
public class DiablosEye extends Mob implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.diablos_eye.idle");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.diablos_eye.death");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /** The Diablos that opened this eye. */
    @Nullable private UUID owner;
    private int gazeCooldown = 40;

    public DiablosEye(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Opens an eye of {@code owner} at the given spot. */
    public static DiablosEye open(ServerLevel sl, Vec3 at, Diablos owner) {
        DiablosEye e = ModEntities.DIABLOS_EYE.get().create(sl);
        if (e == null) return null;
        e.owner = owner.getUUID();
        e.moveTo(at.x, at.y, at.z, sl.random.nextFloat() * 360, 0);
        sl.addFreshEntity(e);
        sl.sendParticles(ParticleTypes.CRIMSON_SPORE, at.x, at.y + 0.3, at.z, 20, 0.5, 0.2, 0.5, 0.02);
        return e;
    }

    @Nullable
    public UUID ownerId() {
        return owner;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel sl = (ServerLevel) level();
        // Closes once the owner is unloaded, dead, or no longer merged (risen, downed).
        if (!(owner != null && sl.getEntity(owner) instanceof Diablos d && d.isAlive() && d.merged())) {
            discard();
            return;
        }
        if (--gazeCooldown > 0) return;
        gazeCooldown = 40;
        Player p = sl.getNearestPlayer(getX(), getY(), getZ(), 16, true);
        if (p == null || p.isCreative() || p.isSpectator() || !hasLineOfSight(p)) return;
        Vec3 from = position().add(0, 0.3, 0);
        Vec3 to = p.getBoundingBox().getCenter().subtract(from);
        // Yaw 0 faces +Z, and a positive pitch points down.
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.STREAK, from,
                (float) Math.toDegrees(Math.atan2(-to.x, to.z)),
                (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))), 0,
                (float) to.length(), 5, Diablos.RED);
        p.hurt(damageSources().mobAttack(this), 5.0F);
    }

    @Override
    public void die(DamageSource source) {
        // Only a kill counts against the boss; Diablos discards his eyes himself, which skips this.
        if (level() instanceof ServerLevel sl && owner != null && sl.getEntity(owner) instanceof Diablos d) {
            d.eyeDestroyed(sl, position());
        }
        super.die(source);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // An eye loaded without an owner closes on its first tick.
        if (tag.hasUUID("Owner")) owner = tag.getUUID("Owner");
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 4,
                s -> s.setAndContinue(isDeadOrDying() ? DEATH : IDLE)));
    }
}
