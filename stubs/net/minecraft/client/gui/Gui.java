// Host stand-in: Minecraft's Gui (the HUD: its tick counter and its layers, drawn bottom first around RenderGuiLayerEvent).
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private int tickCount;
    private List<RegisterGuiLayersEvent.NamedLayer> layers;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.layers = vanillaLayers();
    }

    /** The vanilla layers the stand-in has, in the game's order; only the boss overlay draws anything (the boss names). */
    public List<RegisterGuiLayersEvent.NamedLayer> vanillaLayers() {
        return List.of(new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.CAMERA_OVERLAYS, (g, dt) -> {}),
                new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.HOTBAR, (g, dt) -> {}),
                new RegisterGuiLayersEvent.NamedLayer(VanillaGuiLayers.BOSS_OVERLAY, this::renderBossOverlay));
    }

    /** Stand-in: the layer order after RegisterGuiLayersEvent. */
    public void setLayers(List<RegisterGuiLayersEvent.NamedLayer> layers) { this.layers = List.copyOf(layers); }

    public List<RegisterGuiLayersEvent.NamedLayer> layers() { return layers; }

    public int getGuiTicks() { return tickCount; }

    public void tick() { tickCount++; }

    public void render(GuiGraphics g, DeltaTracker dt) {
        for (RegisterGuiLayersEvent.NamedLayer l : layers) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(l.name())).isCanceled()) continue;
            l.layer().render(g, dt);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(l.name()));
        }
    }

    /** The boss bars the player sees, top centre: each may be taken over by CustomizeGuiOverlayEvent.BossEventProgress. */
    private void renderBossOverlay(GuiGraphics g, DeltaTracker dt) {
        ServerPlayer sp = minecraft.serverPlayer();
        if (sp == null || minecraft.options.hideGui) return;
        int w = g.guiWidth(), y = 12;
        for (ServerBossEvent bar : ServerBossEvent.shownTo(sp)) {
            int x = w / 2 - 91;
            var e = NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(g, bar, x, y, 10 + minecraft.font.lineHeight));
            if (!e.isCanceled()) g.drawCenteredString(minecraft.font, bar.getName(), w / 2, y - 9, 0xFFFFFFFF);
            y += e.getIncrement();
            if (y >= g.guiHeight() / 3) break;
        }
    }
}
