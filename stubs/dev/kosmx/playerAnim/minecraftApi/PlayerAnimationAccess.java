// Host stand-in: PlayerAnimator's PlayerAnimationAccess (each client player's animation stack and keyed layers).
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.impl.event.Event;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class PlayerAnimationAccess {
    private PlayerAnimationAccess() {}

    @FunctionalInterface
    public interface AnimationRegister { void registerAnimation(AbstractClientPlayer player, AnimationStack animationStack); }

    /** Fired once for every client player, when it is created. */
    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT = new Event<>(listeners -> (player, stack) -> {
        for (AnimationRegister l : listeners) l.registerAnimation(player, stack);
    });

    private record Animated(AnimationStack stack, PlayerAssociatedAnimationData data) {}

    /**
     * Players are found by equals and hashCode and dropped once unreachable, where the library
     * keeps the stack on the player object itself.
     */
    private static final Map<AbstractClientPlayer, Animated> PLAYERS = new WeakHashMap<>();

    /** Stand-in: called by AbstractClientPlayer's constructor; creates the stack and fires the register event. */
    public static void init(AbstractClientPlayer player) {
        Animated a = new Animated(new AnimationStack(), new PlayerAssociatedAnimationData());
        PLAYERS.put(player, a);
        REGISTER_ANIMATION_EVENT.invoker().registerAnimation(player, a.stack());
    }

    private static Animated of(AbstractClientPlayer player) {
        Animated a = PLAYERS.get(player);
        if (a == null) throw new IllegalArgumentException("Not an animated client player: " + player);
        return a;
    }

    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) { return of(player).stack(); }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) { return of(player).data(); }

    public static final class PlayerAssociatedAnimationData {
        private final Map<ResourceLocation, IAnimation> layers = new LinkedHashMap<>();

        @Nullable public IAnimation get(ResourceLocation id) { return layers.get(id); }

        @Nullable public IAnimation set(ResourceLocation id, @Nullable IAnimation animation) {
            return animation == null ? layers.remove(id) : layers.put(id, animation);
        }
    }
}
