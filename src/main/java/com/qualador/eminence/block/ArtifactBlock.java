package com.qualador.eminence.block;

import com.qualador.eminence.network.Payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Eye and the Fragment of Greed. The block only holds an ArtifactBlockEntity, which keeps the
 * settings and is drawn by GeckoLib; using the block opens its screen on the user's client.
 */
public class ArtifactBlock extends Block implements EntityBlock {
    /** True for the Eye of Greed, false for a Fragment. */
    private final boolean eye;

    public ArtifactBlock(boolean eye, Properties props) {
        super(props);
        this.eye = eye;
    }

    public boolean eye() {
        return eye;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArtifactBlockEntity(pos, state);
    }

    /** Server only: the block entity drains the players around it (see ArtifactBlockEntity.serverTick). */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (l, pos, st, be) -> { if (be instanceof ArtifactBlockEntity a) a.serverTick(); };
    }

    /** The GeckoLib renderer draws the whole model, so no baked block model is drawn. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** The player who places the artifact owns it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player p && level.getBlockEntity(pos) instanceof ArtifactBlockEntity be)
            be.setOwner(p.getUUID());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server asks the client to open the screen; the client only reports success.
        if (player instanceof ServerPlayer sp) PacketDistributor.sendToPlayer(sp, new Payloads.OpenArtifact(pos));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
