// Host stand-in: NeoForge's RegisterRenderBuffersEvent (render types that get a fixed buffer of their own).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderBuffersEvent extends Event implements IModBusEvent {
    private final List<RenderType> renderTypes = new ArrayList<>();

    public void registerRenderBuffer(RenderType renderType) {
        if (renderTypes.contains(renderType)) throw new IllegalStateException("Duplicate render buffer: " + renderType);
        renderTypes.add(renderType);
    }

    /** Stand-in: the registered types, in order. */
    public List<RenderType> renderTypes() { return List.copyOf(renderTypes); }
}
