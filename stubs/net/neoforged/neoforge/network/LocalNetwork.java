// Host stand-in helper (not in NeoForge): the in-process "connection" between the server and the client stand-in.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Contracts:
 * - Server-side enqueueWork goes to the sender's MinecraftServer.execute, which runs it at the start of the next
 *   server tick. Client-side enqueueWork is queued here: the client stand-in calls {@link #runClientWork()} at
 *   the start of every client tick.
 * - The launcher calls {@link #attach(MinecraftServer)} once the server exists (for sendToAllPlayers and the
 *   default sender of sendToServer).
 * - The client stand-in sets {@link #clientDelivery}: it gets each decoded client-bound copy with its target player and
 *   hands it to {@link #handleOnClient} with the local player. Until it is set, client-bound copies are dropped
 *   (after the encode/decode round trip, so codec errors still show).
 * - {@link #serverSender} names the ServerPlayer that sendToServer sends as (the console's current player);
 *   unset, it is the first player on the attached server.
 */
public final class LocalNetwork {
    private LocalNetwork() {}

    @FunctionalInterface
    public interface ClientDelivery { void deliver(ServerPlayer target, CustomPacketPayload copy); }

    public static volatile ClientDelivery clientDelivery;
    public static volatile Supplier<ServerPlayer> serverSender;

    private record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new LinkedHashMap<>();
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();
    private static volatile MinecraftServer server;

    public static void attach(MinecraftServer s) { server = s; }

    public static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Entry<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.containsKey(type.id()))
            throw new IllegalStateException("Payload " + type.id() + " registered twice for the " + (toServer ? "server" : "client"));
        table.put(type.id(), new Entry<>(type, codec, handler));
    }


    static List<ServerPlayer> onlinePlayers() {
        MinecraftServer s = server;
        return s == null ? List.of() : new ArrayList<>(s.getPlayerList().getPlayers());
    }

    // ---- sending ----

    /**
     * As on a real connection, a failure here (unregistered payload, codec error, handler error) never reaches the
     * sender's code: it is reported on stderr and the payload is dropped.
     */
    static void toServer(CustomPacketPayload payload) {
        try {
            Entry<?> e = entry(TO_SERVER, payload, "server");
            ServerPlayer sender = serverSender != null ? serverSender.get() : null;
            if (sender == null) {
                List<ServerPlayer> all = onlinePlayers();
                sender = all.isEmpty() ? null : all.get(0);
            }
            CustomPacketPayload copy = roundTrip(e, payload, sender == null ? null : sender.level().registryAccess());
            if (sender == null) return; // no connected player: nobody could have sent it
            handle(e, copy, new Context(sender, sender.getServer()::execute, false));
        } catch (RuntimeException ex) {
            report(payload, ex);
        }
    }

    static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        try {
            Entry<?> e = entry(TO_CLIENT, payload, "client");
            CustomPacketPayload copy = roundTrip(e, payload, target.level().registryAccess());
            ClientDelivery d = clientDelivery;
            if (d != null) d.deliver(target, copy);
        } catch (RuntimeException ex) {
            report(payload, ex);
        }
    }

    private static void report(CustomPacketPayload payload, RuntimeException ex) {
        System.err.println("[network] payload " + payload.type().id() + " dropped: " + ex);
        ex.printStackTrace();
    }

    /** Client side: runs the registered client handler on a delivered copy, with player() = the local player. */
    public static void handleOnClient(CustomPacketPayload copy, Player localPlayer) {
        try {
            handle(entry(TO_CLIENT, copy, "client"), copy, new Context(localPlayer, CLIENT_WORK::add, true));
        } catch (RuntimeException ex) {
            report(copy, ex);
        }
    }

    /** Runs the work queued by client-side handlers (call before each client tick). */
    public static void runClientWork() { drain(CLIENT_WORK); }

    // ---- internals ----

    private static Entry<?> entry(Map<ResourceLocation, Entry<?>> table, CustomPacketPayload payload, String side) {
        Entry<?> e = table.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the " + side);
        return e;
    }

    /** Encodes the payload with its codec into a fresh buffer and decodes a copy; every byte must be consumed. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> e, CustomPacketPayload payload, RegistryAccess access) {
        RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        e.codec().encode(out, (T) payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(out.copy(), access);
        T copy = e.codec().decode(in);
        if (in.isReadable())
            throw new IllegalStateException("Payload " + e.type().id() + " left " + in.readableBytes() + " unread bytes after decoding");
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Entry<T> e, CustomPacketPayload copy, IPayloadContext ctx) {
        e.handler().handle((T) copy, ctx);
    }

    private static void drain(ConcurrentLinkedQueue<Runnable> queue) {
        // Work queued while draining runs on the next tick.
        int n = queue.size();
        for (int i = 0; i < n; i++) {
            Runnable r = queue.poll();
            if (r == null) break;
            r.run();
        }
    }

    private record Context(Player player, Consumer<Runnable> queue, boolean clientSide) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> f = new CompletableFuture<>();
            queue.accept(() -> {
                try { task.run(); f.complete(null); }
                catch (RuntimeException ex) {
                    // As in the game, a failing task is reported and the others still run.
                    System.err.println("[network] queued payload work failed: " + ex);
                    ex.printStackTrace();
                    f.completeExceptionally(ex);
                }
            });
            return f;
        }

        @Override public void reply(CustomPacketPayload payload) {
            if (clientSide) toServer(payload);
            else toClient((ServerPlayer) player, payload);
        }
    }
}
