// Host stand-in: NeoForge's IPayloadContext (the receiving side of a payload: its player and its work queue).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Server side: the sending ServerPlayer. Client side: the local player. */
    Player player();

    /** Queues the task to run on this side before its next tick. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Sends a payload back to the other side. */
    void reply(CustomPacketPayload payload);
}
