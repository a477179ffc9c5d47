// Host stand-in: Minecraft's BlockState (a block in the world; blocks here have one state each, no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(block).is(tag); }

    public boolean is(Holder<Block> holder) { return holder.value() == block; }

    private BlockBehaviour.Properties props() { return block.properties(); }

    public boolean isAir() { return props().isAir; }

    /**
     * Air counts as replaceable here even without replaceable(); Minecraft reads only that flag,
     * which its air blocks set.
     */
    public boolean canBeReplaced() { return props().replaceable || props().isAir; }

    public FluidState getFluidState() { return block.getFluidState(this); }

    /** Hardness; negative means unbreakable. */
    public float getDestroySpeed(LevelAccessor level, BlockPos pos) { return props().destroyTime; }

    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    public SoundType getSoundType() { return props().soundType; }

    public SoundType getSoundType(LevelAccessor level, BlockPos pos, Entity entity) { return props().soundType; }

    public RenderShape getRenderShape() { return block.getRenderShape(this); }

    public int getLightEmission() { return props().lightEmission.applyAsInt(this); }

    public MapColor getMapColor(LevelAccessor level, BlockPos pos) { return props().mapColor; }

    public boolean blocksMotion() { return props().hasCollision && !isAir(); }

    /**
     * Here the same as blocksMotion(); in Minecraft solidity is precomputed from the block's
     * collision shape, and blocksMotion() builds on it instead.
     */
    public boolean isSolid() { return blocksMotion(); }

    /** A full opaque cube: collides, occludes and is drawn as a model. */
    public boolean isSolidRender(LevelAccessor level, BlockPos pos) {
        return props().canOcclude && blocksMotion() && getRenderShape() == RenderShape.MODEL;
    }

    /** Every colliding block is a full cube in the stand-in. */
    public VoxelShape getCollisionShape(LevelAccessor level, BlockPos pos) {
        return blocksMotion() ? Shapes.block() : Shapes.empty();
    }

    /** Whether the given face can hold things up (any full colliding block here). */
    public boolean isFaceSturdy(LevelAccessor level, BlockPos pos, Direction face) { return blocksMotion(); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override public String toString() { return block.toString(); }
}
