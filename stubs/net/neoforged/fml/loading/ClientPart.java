// Host stand-in's launcher, client part: client registration and setup, the local client of the console player, client ticks and input verbs.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.LocalNetwork;

/**
 * The client side of the one process (HOST.md, "Client"): the launcher calls it at the client phases of loading,
 * when the console player logs in, after each server tick, and for the client verbs (key, screen, click, scroll, close)
 * and the client half of use/attack/release/look. Only the console's main player has a client.
 */
final class ClientPart {
    private Minecraft mc;

    /** Loading: the client registration events on each mod bus, then FMLClientSetupEvent and its enqueued work. */
    void register(Collection<ModContainer> mods) {
        Minecraft client = Minecraft.getInstance();
        for (ModContainer m : mods) client.registerClient(m.getEventBus());
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        for (ModContainer m : mods) m.getEventBus().post(setup);
        setup.runEnqueuedWork();
    }

    /**
     * The console player's client connects around its log-in: what the server sends it while logging in waits in
     * the connection, and the client handles it once connected (as the game's connection queue does).
     */
    void logIn(ServerPlayer player, Runnable placeNewPlayer) {
        UUID id = player.getUUID();
        List<CustomPacketPayload> waiting = new ArrayList<>();
        LocalNetwork.clientDelivery = (target, copy) -> { if (target.getUUID().equals(id)) waiting.add(copy); };
        try {
            placeNewPlayer.run();
        } finally {
            LocalNetwork.clientDelivery = null;
        }
        mc = Minecraft.start(player);
        for (CustomPacketPayload copy : waiting) LocalNetwork.clientDelivery.deliver(player, copy);
    }

    boolean connected() { return mc != null && mc.player != null; }

    /** Single player stops the server's ticks while a pause screen is open. */
    boolean paused() { return mc != null && mc.isPaused(); }

    /** After each server tick: one client tick, then one frame (so the render events and HUD run). */
    void tick() {
        if (!connected()) return;
        mc.clientTick();
        mc.renderFrame();
    }

    void disconnect() {
        if (mc != null) mc.disconnect();
    }

    // ---- the client half of the player's actions ----

    /** The use/attack key's action on the client: false when a listener cancelled it. */
    boolean interaction(boolean attack) {
        return !connected() || mc.interactionKey(attack, InteractionHand.MAIN_HAND);
    }

    /** The client's own use of the held item, before the server's (as the game predicts it); with the inventory just synced. */
    void useItem() {
        if (!connected()) return;
        ServerPlayer sp = mc.serverPlayer();
        if (sp != null) mc.player.syncFrom(sp);
        mc.runAsClient(() -> {
            ItemStack held = mc.player.getItemInHand(InteractionHand.MAIN_HAND);
            if (!held.isEmpty()) held.use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        });
    }

    /** The client's own release of the item in use, before the server's. */
    void releaseUsingItem() {
        if (connected()) mc.runAsClient(mc.player::releaseUsingItem);
    }

    /** The client copy turns at once (the server player was turned by the console). */
    void look(float yaw, float pitch) {
        if (!connected()) return;
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
    }

    // ---- verbs ----

    List<String> keyList() {
        List<String> out = new ArrayList<>();
        for (KeyMapping k : KeyMapping.all()) out.add(k.toString());
        return out;
    }

    /** A mapping by its full name ("key.eminence.menu") or by its last part ("menu") when that is unique. */
    KeyMapping key(String name) {
        KeyMapping exact = KeyMapping.byName(name);
        if (exact != null) return exact;
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping k : KeyMapping.all()) if (k.getName().endsWith("." + name)) found.add(k);
        if (found.size() == 1) return found.get(0);
        throw new IllegalArgumentException(found.isEmpty() ? "no key mapping " + name + " (type `key` for the list)"
                : "`" + name + "` names several mappings: " + found.stream().map(KeyMapping::getName).toList());
    }

    /** Presses and/or releases the mapping's key, then runs one client tick (and frame). */
    void press(KeyMapping k, boolean down, boolean up) {
        if (down) mc.keyDown(k);
        if (down && up) tick(); // the key is down during this tick, as a real press lasts at least one
        if (up) mc.keyUp(k);
        if (!(down && up)) tick();
    }

    /** The open screen's text (drawn by a fresh frame), or the HUD's when no screen is open (or when asked). */
    List<String> screen(boolean hud) {
        mc.renderFrame();
        List<String> out = new ArrayList<>();
        if (mc.screen != null && !hud) {
            out.add("screen " + mc.screen.getClass().getSimpleName() + " (" + mc.getWindow().getGuiScaledWidth() + "x"
                    + mc.getWindow().getGuiScaledHeight() + "), text at x,y:");
            out.addAll(GuiGraphics.describe(mc.screenText()));
        } else {
            out.add((mc.screen == null ? "no screen open; " : "") + "HUD text at x,y:");
            out.addAll(GuiGraphics.describe(mc.hudText()));
        }
        return out;
    }

    String click(double x, double y) {
        if (mc.screen == null) return "no screen open";
        String before = mc.screen.getClass().getSimpleName();
        boolean taken = mc.click(x, y);
        String now = mc.screen == null ? "closed" : mc.screen.getClass().getSimpleName();
        return String.format(java.util.Locale.ROOT, "click at %.0f,%.0f on %s: %s%s", x, y, before,
                taken ? "taken" : "nothing there", now.equals(before) ? "" : "; now " + now);
    }

    String scroll(double x, double y, double amount) {
        if (mc.screen == null) return "no screen open";
        String before = mc.screen.getClass().getSimpleName();
        boolean taken = mc.scroll(x, y, amount);
        return String.format(java.util.Locale.ROOT, "scroll %+.1f at %.0f,%.0f on %s: %s", amount, x, y, before, taken ? "taken" : "nothing there");
    }

    String close() {
        if (mc.screen == null) return "no screen open";
        String before = mc.screen.getClass().getSimpleName();
        mc.closeScreen();
        return before + (mc.screen == null ? " closed" : " stays open (now " + mc.screen.getClass().getSimpleName() + ")");
    }

    String screenName() { return mc == null || mc.screen == null ? null : mc.screen.getClass().getSimpleName(); }
}
