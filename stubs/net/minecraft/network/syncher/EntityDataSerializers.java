// Host stand-in: Minecraft's EntityDataSerializers (the value kinds the mod syncs).
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    /**
     * These serializers only copy values; the game's also carry a stream codec that writes the
     * value to the network, which none of these have.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<Pose> POSE = EntityDataSerializer.forValueType();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() {
        @Override public ItemStack copy(ItemStack v) { return v.copy(); }
    };
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = new EntityDataSerializer<>() {
        @Override public CompoundTag copy(CompoundTag v) { return v.copy(); }
    };
}
