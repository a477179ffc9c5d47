// Host stand-in: FML's FMLClientSetupEvent (mod-bus client setup; enqueued work runs when the launcher calls runEnqueuedWork).
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return enqueueWork(() -> { task.run(); return null; });
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        work.add(() -> {
            try { f.complete(task.get()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f;
    }

    /** Stand-in: runs the enqueued tasks in order (the launcher calls this after posting). */
    public void runEnqueuedWork() {
        List<Runnable> tasks = new ArrayList<>(work);
        work.clear();
        tasks.forEach(Runnable::run);
    }
}
