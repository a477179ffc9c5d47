package com.qualador.eminence.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/**
 * Custom boss bar for this mod's bosses: a wide, notched HP bar with a damage trail that holds
 * briefly and then drains after each hit, the boss name above it and an optional
 * {@code <key>.subtitle} line below it.
 */
@EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
public final class BossBarHud {

    /**
     * The bar is 260 px wide, so the ten notches at W * i / 10 land on whole pixels, every 26 px.
     */
    private static final int W = 260;
    private static final int H = 7;

    /** Per-boss: [trail fraction, last observed fraction, hold ticks left, last game tick seen]. */
    private static final Map<UUID, float[]> TRAIL = new HashMap<>();

    private BossBarHud() {
    }

    /**
     * A name that is not translatable yields an empty key, which fails both prefix checks, so that
     * bar is left to the default renderer.
     */
    private static String key(Component name) {
        return name.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    private static int colour(BossEvent.BossBarColor c) {
        return switch (c) {
            case PINK -> 0xFFE85AA8;
            case BLUE -> 0xFF4A8CE8;
            case GREEN -> 0xFF5AD06A;
            case YELLOW -> 0xFFF0C040;
            case PURPLE -> 0xFF9A5AF0;
            case WHITE -> 0xFFE8E8F0;
            default -> 0xFFD8263A;
        };
    }

    /**
     * Scales each RGB channel by k and clamps it at 255. The input alpha is dropped, so the result
     * is always fully opaque.
     */
    private static int shade(int argb, float k) {
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * k));
        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * k));
        int b = Math.min(255, Math.round((argb & 0xFF) * k));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    @SubscribeEvent
    public static void render(CustomizeGuiOverlayEvent.BossEventProgress e) {
        BossEvent ev = e.getBossEvent();
        String k = key(ev.getName());
        if (!k.startsWith("entity.eminence.") && !k.startsWith("boss.eminence.")) return;
        BossMusic.seen(k);   // any of our boss bars = a boss fight is active (drives the boss theme)

        // Only this bar's default drawing is suppressed. Bars that failed the prefix check
        // returned before this point and still render normally.
        e.setCanceled(true);
        GuiGraphics g = e.getGuiGraphics();
        Font font = Minecraft.getInstance().font;
        int cx = g.guiWidth() / 2;
        // The 12 px offset leaves room for the 1.25x name drawn 13 px above the bar.
        int y = e.getY() + 12;
        int x0 = cx - W / 2;

        float p = Mth.clamp(ev.getProgress(), 0f, 1f);
        long t = Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();

        // The tick is stored modulo 1,000,000 because a float holds integers exactly only up to
        // 2^24, which keeps the per-tick comparison below exact.
        float[] tr = TRAIL.computeIfAbsent(ev.getId(), u -> new float[]{p, p, 0f, t % 1_000_000});
        // A drop (the boss was hit): hold the trail for a moment, then let it drain.
        if (p < tr[1] - 1e-4f) tr[2] = 14f;
        else if (p > tr[0]) tr[0] = p; // re-anchor when healed/regenerating upward
        tr[1] = p;
        // This runs once per game tick even though render fires every frame. A hit holds the trail
        // for 14 ticks, then it drains 0.012 per tick and never falls below the current fill. A
        // full-bar drop takes about 84 ticks to catch up.
        if (t % 1_000_000 != (long) tr[3]) {
            tr[3] = t % 1_000_000;
            if (tr[2] > 0f) tr[2] -= 1f;
            else tr[0] = Math.max(p, tr[0] - 0.012f);
        }

        int col = colour(ev.getColor());

        // ── Name above the bar ──
        Component name = ev.getName();
        g.pose().pushPose();
        g.pose().translate(cx, y - 13, 0);
        g.pose().scale(1.25f, 1.25f, 1f);
        int nw = font.width(name);
        g.fill(-nw / 2 - 8, -2, nw / 2 + 8, 10, 0x70000000); // soft plate so it reads on busy backgrounds
        g.drawString(font, name, -nw / 2, 0, 0xFF000000 | shade(col, 1.25f), true);
        g.pose().popPose();

        // ── Subtitle below the bar, only if the lang key exists ──
        String sub = k + ".subtitle";
        Component title = Component.translatable(sub);
        // Translation falls back to the key itself when no lang entry exists, so equality means
        // there is no subtitle.
        if (!title.getString().equals(sub)) {
            g.pose().pushPose();
            g.pose().translate(cx, y + H + 3, 0);
            g.pose().scale(0.6f, 0.6f, 1f);
            g.drawString(font, title, -font.width(title) / 2, 0, 0xFFB8B0C0, true);
            g.pose().popPose();
        }

        // ── Bar frame ──
        g.fill(x0 - 3, y - 3, x0 + W + 3, y + H + 3, 0xE0100810);
        g.fill(x0 - 2, y - 2, x0 + W + 2, y - 1, 0xFF5A4A50);     // top lip
        g.fill(x0 - 2, y + H + 1, x0 + W + 2, y + H + 2, 0xFF2A2026); // bottom lip
        for (int s : new int[]{-1, 1}) { // side end-caps
            int bx = s < 0 ? x0 - 6 : x0 + W + 3;
            g.fill(bx, y - 4, bx + 3, y + H + 4, 0xFF8A7060);
            g.fill(bx + (s < 0 ? 0 : 1), y - 1, bx + (s < 0 ? 2 : 3), y + H + 1, shade(col, 0.9f));
        }

        // ── Track ──
        g.fill(x0, y, x0 + W, y + H, 0xFF1A1014);

        int tw = Math.round(W * tr[0]);
        int fw = Math.round(W * p);

        // ── Damage trail (only while elevated above current HP) ──
        if (tw > fw) g.fill(x0 + fw, y, x0 + tw, y + H, 0xFFF0E0C8);

        // ── Health fill with gradient + gloss; pulsing when low ──
        boolean low = p < 0.25f;
        // Brightness swings between 0.6 and 1.1. It steps once per game tick because t carries no
        // partial tick.
        float pulse = low ? 0.85f + 0.25f * Mth.sin(t * 0.4f) : 1f;
        // This guard keeps the one-pixel leading edge from drawing left of the bar at zero HP.
        if (fw > 0) {
            g.fillGradient(x0, y, x0 + fw, y + H, shade(col, 1.15f * pulse), shade(col, 0.55f * pulse));
            g.fill(x0, y, x0 + fw, y + 1, shade(col, 1.6f)); // gloss
            g.fill(x0 + fw - 1, y, x0 + fw, y + H, 0xFFFFFFFF); // leading-edge light
        }

        // ── Notches splitting the bar into ten segments ──
        for (int i = 1; i < 10; i++) {
            int nx = x0 + (W * i / 10);
            g.fill(nx, y, nx + 1, y + H, 0x90000000);
        }

        // Claims 41 px of vertical space, so the next boss bar starts below this one's subtitle.
        e.setIncrement(H + 34);
    }
}
