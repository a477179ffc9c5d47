/*
 * Plays ability clips and the beast-form prowl on a dedicated animation layer for each player.
 * register hooks the library's per-player registration event, which creates a ModifierLayer at
 * priority 1000 and stores it in the player's associated data under LAYER. play and tickBeasts
 * both fetch that layer back and swap animations with eased fades, and both skip a player that has
 * no stored layer. The shared PROWL map records which prowl clip each player has, so tickBeasts
 * fades only when the wanted clip changes. play clears that entry when an ability clip takes over,
 * and restores it if the clip can't be found.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.delta.DeltaBeast;
import com.qualador.eminence.client.render.BeastLayer;

import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IActualAnimation;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Client player-animation layer (priority 1000) that plays ability clips and
 *  the beast-form prowl. */
public final class PlayerAnims {
    /**
     * Key for the stored layer; register, tickBeasts and play must all use it so the layer set at
     * registration is the one later animated.
     */
    private static final ResourceLocation LAYER = EminenceMod.id("abilities");
    private static boolean registered;

    private PlayerAnims() {
    }

    /** Adds the ability layer to every player's animation stack (once). */
    public static void register() {
        // Guards against a second listener, which would add a second layer per player and
        // overwrite the stored reference with it.
        if (registered) return;
        registered = true;
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register((player, stack) -> {
            ModifierLayer<IAnimation> layer = new ModifierLayer<>();
            stack.addAnimLayer(1000, layer);
            PlayerAnimationAccess.getPlayerAssociatedData(player).set(LAYER, layer);
        });
    }

    /** player id → current prowl clip (null = none). */
    private static final Map<Integer, String> PROWL = new HashMap<>();

    /** Eased idle/run prowl fades derived from the mirrored BeastLayer state
     *  (fade only on entry/exit/gait change). */
    public static void tickBeasts() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Drops ids whose entity is no longer in the level, so the map only tracks present
        // players.
        PROWL.keySet().removeIf(id -> level.getEntity(id) == null);
        for (AbstractClientPlayer p : level.players()) {
            if (!(PlayerAnimationAccess.getPlayerAssociatedData(p).get(LAYER) instanceof ModifierLayer<?> m)) continue;
            @SuppressWarnings("unchecked") ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) m;
            Integer st = BeastLayer.STATES.get(p.getId());
            // Both the ACTIVE and FORM bits of the mirrored state must be set; riding, swimming,
            // elytra flight and spectator mode suppress the prowl.
            boolean formActive = st != null && (st & DeltaBeast.ACTIVE) != 0 && (st & DeltaBeast.FORM) != 0 && !p.isPassenger()
                && !p.isSwimming() && !p.isFallFlying() && !p.isSpectator();
            String cur = PROWL.get(p.getId());
            if (!formActive) {
                // Only a prowl this class started is faded out, so an ability clip on the same
                // layer is left running.
                if (cur != null) {
                    PROWL.remove(p.getId());
                    layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(6, Ease.INOUTSINE), null);
                }
                continue;
            }
            // hands off while a non-prowl clip is actively playing
            if (cur == null && layer.getAnimation() != null && layer.getAnimation().isActive()) continue;
            // Horizontal distance moved since the previous tick, from the previous-position
            // fields, in blocks per tick.
            double dx = p.getX() - p.xo, dz = p.getZ() - p.zo;
            double speed = Math.sqrt(dx * dx + dz * dz);
            // hysteresis so the walk↔run boundary can't flicker (each flip = a fade)
            boolean running = "delta_prowl_run".equals(cur) ? speed > 0.05 : speed > 0.09;
            String want = running ? "delta_prowl_run" : "delta_prowl_idle";
            if (want.equals(cur)) continue;
            IPlayable playable = PlayerAnimationRegistry.getAnimation(EminenceMod.id(want));
            // An unregistered clip leaves PROWL unchanged, so the same switch is tried again next
            // tick.
            if (playable == null) continue;
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(5, Ease.INOUTSINE), playable.playAnimation());
            PROWL.put(p.getId(), want);
        }
    }

    /** Plays the named clip on a player's ability layer, or fades it out when the name is empty. */
    public static void play(int entityId, String name) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity e = level.getEntity(entityId);
        if (!(e instanceof AbstractClientPlayer player)) return;
        Object raw = PlayerAnimationAccess.getPlayerAssociatedData(player).get(LAYER);
        if (!(raw instanceof ModifierLayer<?> modifier)) return;
        @SuppressWarnings("unchecked")
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) modifier;
        // With no entry, tickBeasts treats the layer as owned by an ability clip and leaves it
        // alone while that clip is active, then restarts the prowl once it ends.
        String prevProwl = PROWL.remove(entityId); // an ability animation cuts the prowl
        // An empty name means stop: fade the layer out over length 4 with no replacement.
        if (name.isEmpty()) {
            if (player == Minecraft.getInstance().player) FirstPersonSwing.stop();
            layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(4, Ease.INOUTSINE), null);
            return;
        }
        // first-person arm swing, local player only
        if (player == Minecraft.getInstance().player) FirstPersonSwing.start(name);
        IPlayable playable = PlayerAnimationRegistry.getAnimation(EminenceMod.id(name));
        if (playable == null) {
            EminenceMod.LOGGER.warn("[eminence] missing player animation {}", name);
            // The layer was not touched and still holds the prowl, so the entry is put back for
            // tickBeasts to keep managing it.
            if (prevProwl != null) PROWL.put(entityId, prevProwl);
            return;
        }
        IActualAnimation<?> anim = playable.playAnimation();
        if (anim instanceof KeyframeAnimationPlayer kp) {
            // Keyframe clips get vanilla first-person handling; other animation types are played
            // as returned.
            kp.setFirstPersonMode(FirstPersonMode.VANILLA);
        }
        // A fade length of 3 with OUTQUAD, shorter than the prowl fades of 5 and 6.
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(3, Ease.OUTQUAD), anim);
    }
}
