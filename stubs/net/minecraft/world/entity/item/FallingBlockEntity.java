// Host stand-in: Minecraft's FallingBlockEntity (a block that flies with gravity and sets down where it lands).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;
    public boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /** Takes the block at pos out of the level and adds it as a falling entity there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        e.setOldPosAndRot();
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public void tick() {
        super.tick();
        time++;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide) return;
        if (onGround()) {
            BlockPos at = blockPosition();
            // Only air is replaced here; Minecraft also places into replaceable blocks such as
            // grass or water.
            if (level().getBlockState(at).isAir()) level().setBlock(at, blockState, 3);
            else if (dropItem) spawnAtLocation(new ItemStack(blockState.getBlock()));
            discard();
        } else if (time > 600 || getY() < level().getMinBuildHeight()) {
            if (dropItem) spawnAtLocation(new ItemStack(blockState.getBlock()));
            discard();
        }
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also saves the carried block; this stub does not, so a reloaded entity falls
        // as sand.
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        time = tag.getInt("Time");
        dropItem = tag.getBoolean("DropItem");
    }
}
