// Host stand-in: Minecraft's block-entity data packet (a block entity's position, type and update tag).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag)
        implements Packet<ClientGamePacketListener> {

    /** Takes the block entity's update tag now (empty when it has no level to give registry access). */
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        CompoundTag tag = be.getLevel() != null ? be.getUpdateTag(be.getLevel().registryAccess()) : new CompoundTag();
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), tag);
    }
}
