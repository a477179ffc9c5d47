// Host stand-in: NeoForge's RegisterGuiLayersEvent (orders the HUD layers: vanilla ones plus the mods' above/below them).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Keeps one list of named layers, bottom first, seeded with the vanilla ones; each register call
 * inserts at an index, rejecting a repeated id, and an unknown anchor throws.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {}

    private final List<NamedLayer> layers;

    /** Starts from the vanilla layers, in drawing order. */
    public RegisterGuiLayersEvent(List<NamedLayer> vanilla) { this.layers = new ArrayList<>(vanilla); }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) { add(0, id, layer); }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) { add(layers.size(), id, layer); }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { add(indexOf(other), id, layer); }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { add(indexOf(other) + 1, id, layer); }

    /** Stand-in: the final order, bottom first. */
    public List<NamedLayer> layers() { return List.copyOf(layers); }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id + " is registered");
    }

    private void add(int at, ResourceLocation id, LayeredDraw.Layer layer) {
        for (NamedLayer l : layers) if (l.name().equals(id)) throw new IllegalArgumentException("GUI layer " + id + " is registered twice");
        layers.add(at, new NamedLayer(id, layer));
    }
}
