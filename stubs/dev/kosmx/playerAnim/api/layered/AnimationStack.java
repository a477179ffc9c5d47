// Host stand-in: PlayerAnimator's AnimationStack (a player's layers by priority; ticked by the client stand-in).
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {}

    private final List<Layer> layers = new ArrayList<>();

    /** Adds a layer; higher priorities are applied later (on top). */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override public boolean isActive() { return layers.stream().anyMatch(l -> l.animation().isActive()); }

    @Override public void tick() { for (Layer l : List.copyOf(layers)) l.animation().tick(); }
}
