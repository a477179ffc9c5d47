// Host stand-in: Minecraft's FireworkRocketEntity (rises for a short random flight, then is gone; the stack's stars and flight are ignored).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FireworkRocketEntity extends Projectile {
    private int life, lifetime = 30;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        // Always the one-flight lifetime, 10 + 0..5 + 0..6 = 10 to 21 ticks; Minecraft multiplies
        // the 10 by the stack's flight duration plus one.
        lifetime = 10 + random.nextInt(6) + random.nextInt(7);
        setDeltaMovement((random.nextDouble() - 0.5) * 0.005, 0.05, (random.nextDouble() - 0.5) * 0.005);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * 1.15, v.y + 0.04, v.z * 1.15);
        move(MoverType.SELF, getDeltaMovement());
        if (!level().isClientSide && ++life > lifetime) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Life", life);
        tag.putInt("LifeTime", lifetime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getInt("Life");
        lifetime = tag.getInt("LifeTime");
    }
}
