// Host stand-in: Minecraft's BlockItem (the item form of a block, placing it).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /**
     * Places the block in the cell against the clicked face when that cell can be replaced and no EntityPlaceEvent
     * listener cancels; then setPlacedBy with the player, and one item is used (none in creative).
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();
        BlockState state = block.defaultBlockState();
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, level.getBlockState(context.getClickedPos()), player)).isCanceled())
            return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE);
        block.setPlacedBy(level, pos, state, player, stack);
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }
}
