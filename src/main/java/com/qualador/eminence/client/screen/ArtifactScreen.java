/*
 * Client screen for the artifact block entity at a fixed position. It reads that block entity
 * fresh whenever it needs it and sends every change to the server as an action packet, never
 * editing state locally. rebuild lays out the buttons from current state. tick hashes that state
 * together with the nearby player list and rebuilds when the hash changes. render draws the text
 * readouts at positions that mirror rebuild's rows. The on/off button sends action 0, radius 1,
 * cap 2, player rows 3, absorb 4 and spare-me 5; if the block entity disappears, the screen closes
 * itself.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.block.ArtifactBlockEntity;
import com.qualador.eminence.network.Payloads;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client UI for the Eyes of Greed (fragment + eye). Changes are sent to the server as
 * {@link Payloads.ArtifactAction} packets. The screen is <b>not</b> a pause screen.
 */
public class ArtifactScreen extends Screen {
    /**
     * Panel size in GUI pixels; every offset in rebuild and render is relative to px and py.
     */
    private static final int W = 300;
    private static final int H = 230;
    private final BlockPos pos;
    /**
     * Top-left corner of the centred panel, set in rebuild. render and renderBackground read it,
     * so they depend on init having called rebuild first.
     */
    private int px;
    private int py;
    /** Page of the nearby-players list, 4 names per page. */
    private int page;
    /**
     * Starts at 0, so the first tick rebuilds unless the state hash happens to be 0.
     */
    private int lastHash;

    public ArtifactScreen(BlockPos pos) {
        super(Component.translatable("block.eminence.eye_of_greed"));
        this.pos = pos;
    }

    /**
     * Looks up the block entity on each call. It returns null when no level is loaded or the block
     * at pos is no longer an ArtifactBlockEntity.
     */
    private ArtifactBlockEntity be() {
        ClientLevel lvl = Minecraft.getInstance().level;
        return lvl != null && lvl.getBlockEntity(pos) instanceof ArtifactBlockEntity b ? b : null;
    }

    /**
     * The payload's meaning depends on action: a signed step for radius and cap, "uuid|name" for a
     * player toggle, and empty otherwise.
     */
    private void send(int action, String payload) {
        PacketDistributor.sendToServer(new Payloads.ArtifactAction(pos, action, payload));
    }

    @Override
    protected void init() {
        rebuild();
    }

    /** Exempt entries plus nearby players (uuid -> name), de-duplicated, owner excluded. */
    private List<Map.Entry<UUID, String>> candidates(ArtifactBlockEntity b) {
        // Seeding the LinkedHashMap with the exempt entries keeps them ahead of nearby players in
        // a stable order, and putIfAbsent keeps the exempt map's stored name for a player who is
        // in both.
        Map<UUID, String> m = new LinkedHashMap<>(b.exempt());
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            for (Player p : mc.level.players())
                if (p.distanceToSqr(pos.getCenter()) < 96 * 96)
                    m.putIfAbsent(p.getUUID(), p.getGameProfile().getName());
        }
        // The owner is removed after merging, so they never appear even if they are in the exempt
        // map.
        if (b.owner() != null) m.remove(b.owner());
        return new ArrayList<>(m.entrySet());
    }

    private void rebuild() {
        clearWidgets();
        ArtifactBlockEntity b = be();
        // With no block entity, nothing is laid out and the screen closes.
        if (b == null) {
            onClose();
            return;
        }

        // For example, on a 480-wide screen px = (480 - 300) / 2 = 90.
        px = (width - W) / 2;
        py = (height - H) / 2;
        int y = py + 30;
        // Primary: collection master toggle + spare-self.
        addRenderableWidget(Button.builder(Component.translatable(b.active() ? "screen.eminence.artifact.on" : "screen.eminence.artifact.off"), x -> send(0, "")).bounds(px + 12, y, 130, 18).build());
        addRenderableWidget(Button.builder(Component.translatable(b.spareOwner() ? "screen.eminence.artifact.spare_me" : "screen.eminence.artifact.take_me"), x -> send(5, "")).bounds(px + 158, y, 130, 18).build());
        y += 24;
        // Radius row.
        addRenderableWidget(Button.builder(Component.literal("-"), x -> send(1, "-2")).bounds(px + 160, y, 20, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+"), x -> send(1, "2")).bounds(px + 268, y, 20, 18).build());
        y += 22;
        // Either drain-cap row (fragment) or absorb button (eye).
        if (!b.eye()) {
            addRenderableWidget(Button.builder(Component.literal("-"), x -> send(2, "-5")).bounds(px + 160, y, 20, 18).build());
            addRenderableWidget(Button.builder(Component.literal("+"), x -> send(2, "5")).bounds(px + 268, y, 20, 18).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("screen.eminence.artifact.absorb"), x -> send(4, "")).bounds(px + 188, y, 100, 18).build());
        }
        // After this the list starts at py + 110, 10 pixels below the list header that render
        // draws at py + 100.
        y += 34;

        // Paged player list — toggle include/exempt for each.
        List<Map.Entry<UUID, String>> list = candidates(b);
        int perPage = 4;
        // Ceiling division: 9 entries give (9 + 3) / 4 = 3 pages, and an empty list still gives 1
        // page.
        int pages = Math.max(1, (list.size() + perPage - 1) / perPage);
        // Clamps the page when the list shrinks. For example, page 2 with 5 entries (2 pages)
        // becomes page 1.
        page = Math.min(page, pages - 1);
        // Page 1 of 9 entries shows indices 4 to 7; the last page may hold fewer than four.
        for (int i = page * perPage; i < Math.min(list.size(), (page + 1) * perPage); i++) {
            var e = list.get(i);
            boolean spared = b.exempt().containsKey(e.getKey());
            Component label = Component.literal(e.getValue() + ": ").append(Component.translatable(spared ? "screen.eminence.artifact.spared" : "screen.eminence.artifact.affected"));
            // The name is sent along with the UUID, so the server receives both for the exempt
            // entry.
            addRenderableWidget(Button.builder(label, x -> send(3, e.getKey() + "|" + e.getValue())).bounds(px + 12, y, W - 24, 18).build());
            y += 20;
        }
        if (pages > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), x -> {
                // Adding pages - 1 before the modulo wraps backwards without going negative. With
                // 3 pages, (0 + 2) % 3 = 2.
                page = (page + pages - 1) % pages;
                rebuild();
            }).bounds(px + 12, py + H - 26, 20, 18).build());
            addRenderableWidget(Button.builder(Component.literal(">"), x -> {
                page = (page + 1) % pages;
                rebuild();
            }).bounds(px + 268, py + H - 26, 20, 18).build());
        }
    }

    @Override
    public void tick() {
        ArtifactBlockEntity b = be();
        if (b == null) {
            onClose();
            return;
        }
        // Rebuild when state changes so the toggle buttons reflect reality.
        int h = (b.active() ? 1 : 0) + b.radius() * 3 + b.cap() * 7 + b.exempt().hashCode() * 31 + (b.spareOwner() ? 5 : 0) + candidates(b).hashCode() * 17;
        if (h != lastHash) {
            lastHash = h;
            rebuild();
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        ArtifactBlockEntity b = be();
        if (b == null) return;
        // Title.
        Component title = Component.translatable(b.eye() ? "block.eminence.eye_of_greed" : "block.eminence.fragment_of_greed");
        g.drawString(font, title, px + (W - font.width(title)) / 2, py + 12, 0xFFFF6070, true);

        // Mirrors rebuild's rows: the first row is at py + 30, and the radius row is 24 below it.
        int y = py + 30 + 24;
        // Radius readout (center of the +/- row from rebuild()).
        g.drawString(font, Component.translatable("screen.eminence.artifact.radius"), px + 14, y + 5, 0xFFE0D8E8, false);
        String r = String.valueOf(b.radius());
        g.drawString(font, r, px + 224 - font.width(r) / 2, y + 5, 0xFFFFFFFF, true);
        y += 22;
        if (!b.eye()) {
            g.drawString(font, Component.translatable("screen.eminence.artifact.cap"), px + 14, y + 5, 0xFFE0D8E8, false);
            String c = b.cap() + "%";
            g.drawString(font, c, px + 224 - font.width(c) / 2, y + 5, 0xFFFFFFFF, true);
        } else {
            // Stored-souls bar for the eye.
            g.drawString(font, Component.translatable("screen.eminence.artifact.stored"), px + 14, y + 5, 0xFFE0D8E8, false);
            // Fill fraction against 6000; for example, 1500 stored gives 0.25.
            float frac = b.stored() / 6000f;
            Ui.bar(g, px + 90, y + 6, 90, 6, frac, 0xFFFF6A7A, 0xFFA01020);
            // The rounded count is centred over the bar at px + 135, which is 90 + 90 / 2, and
            // drawn above it.
            String s = "" + Math.round(b.stored());
            g.drawString(font, s, px + 135 - font.width(s) / 2, y - 3, 0xFFFFC0C8, true);
        }
        // List header.
        y += 24;
        g.drawString(font, Component.translatable("screen.eminence.artifact.list"), px + 14, y, 0xFFB0A8C0, false);
        // Hint at the bottom.
        Component hint = Component.translatable(b.eye() ? "screen.eminence.artifact.hint_eye" : "screen.eminence.artifact.hint_fragment");
        // The hint wraps to W - 70 = 230 pixels, starts 34 above the panel bottom and advances 9
        // pixels per line, between the page buttons.
        int hy = py + H - 34;
        for (FormattedCharSequence line : font.split(hint, W - 70)) {
            g.drawString(font, line, px + 40, hy, 0xFF807890, false);
            hy += 9;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Transparent background so the world stays visible.
        renderTransparentBackground(g);
        // Opaque ARGB colour handed to Ui.window for the panel's accent.
        int accent = 0xFFC01828;
        Ui.window(g, px, py, W, H, accent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
