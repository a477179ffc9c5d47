package com.qualador.eminence.client.screen;

import com.qualador.eminence.EminenceMod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/** Shared GUI drawing: framed windows, buttons, tabs, dividers, bars. */
public final class Ui {

    public static final ResourceLocation FRAME = EminenceMod.id("textures/gui/frame.png");
    public static final ResourceLocation FRAME_SMALL = EminenceMod.id("textures/gui/frame_small.png");

    /**
     * Texture sizes and border widths in texels: a 48-texel frame with 12-texel borders, and a
     * 24-texel small frame with 5.
     */
    private static final int FRAME_TEX = 48;
    private static final int FRAME_B = 12;
    private static final int SMALL_TEX = 24;
    private static final int SMALL_B = 5;

    private Ui() {

    }

    /**
     * Blit a nine-slice: corners keep their pixel size, edges stretch along their axis.
     */
    public static void nine(GuiGraphics g, ResourceLocation tex, int x, int y, int w, int h, int b, int texSize) {
        // For the main frame this is 48 - 24 = 24 texels.
        int c = texSize - 2 * b; // centre / edge span in texels
        // Zero or less when the box is no larger than its two borders. Then only the corners are
        // drawn, and they may overlap.
        int iw = w - 2 * b;
        int ih = h - 2 * b;
        // Corners — exact.
        g.blit(tex, x, y, 0, 0, b, b, texSize, texSize);
        g.blit(tex, x + w - b, y, texSize - b, 0, b, b, texSize, texSize);
        g.blit(tex, x, y + h - b, 0, texSize - b, b, b, texSize, texSize);
        g.blit(tex, x + w - b, y + h - b, texSize - b, texSize - b, b, b, texSize, texSize);
        // Edges — stretched along their axis.
        if (iw > 0){
            // This blit form stretches the c-texel strip to iw pixels.
            g.blit(tex, x + b, y, iw, b, b, 0, c, b, texSize, texSize);
            g.blit(tex, x + b, y + h - b, iw, b, b, texSize - b, c, b, texSize, texSize);
        }
        if (ih > 0){
            g.blit(tex, x, y + b, b, ih, 0, b, b, c, texSize, texSize);
            g.blit(tex, x + w - b, y + b, b, ih, texSize - b, b, b, c, texSize, texSize);
        }
        // Centre.
        if (iw > 0 && ih > 0){
            g.blit(tex, x + b, y + b, iw, ih, b, b, c, c, texSize, texSize);
        }
    }

    private static int rgb(int argb) {
        return argb & 0x00FFFFFF;
    }

    public static int alpha(int rgb, int a) {
        // Replaces any alpha in rgb; a runs 0–255, and 0 is fully transparent.
        return (a << 24) | rgb(rgb);
    }

    public static int darken(int argb, float f) {
        // Scales only the colour channels and keeps alpha, e.g. f 0.70 turns a red of 200 into
        // 140.
        return FastColor.ARGB32.color(
                FastColor.ARGB32.alpha(argb),
                (int) (FastColor.ARGB32.red(argb) * f),
                (int) (FastColor.ARGB32.green(argb) * f),
                (int) (FastColor.ARGB32.blue(argb) * f));
    }

    // ---- Window ------------------------------------------------------------

    /** A window: one gradient field, then the ring. */
    public static void window(GuiGraphics g, int x, int y, int w, int h, int accent) {
        // Dark field, an accent wash at the head and a faint one at the foot.
        g.fillGradient(x + 4, y + 4, x + w - 4, y + h - 4, 0xF4120D1C, 0xF4070510);
        g.fillGradient(x + 4, y + 4, x + w - 4, y + 40, alpha(accent, 0x38), alpha(accent, 0));
        // A 26 px wash rising from the bottom edge.
        g.fillGradient(x + 4, y + h - 4 - 26, x + w - 4, y + h - 4, 0x00000000, alpha(accent, 0x18));
        // The ring goes after the fills so it covers their edges.
        nine(g, FRAME, x, y, w, h, FRAME_B, FRAME_TEX);
        // An accent hairline just under the head.
        g.fill(x + FRAME_B, y + 3, x + w - FRAME_B, y + 4, alpha(accent, 0xC0));
    }

    /**
     * A recessed field for text you read, not hit.
     */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0x90000000);
        g.fill(x, y, x + w, y + 1, 0xC0000000);
        g.fill(x, y, x + 1, y + h, 0xC0000000);
        g.fill(x, y + h - 1, x + w, y + h, 0x30FFFFFF);
        g.fill(x + w - 1, y, x + w, y + h, 0x30FFFFFF);
    }

    /**
     * A node card — a small framed field that takes {@code accent} when highlighted.
     */
    public static void card(GuiGraphics g, int x, int y, int w, int h, int accent, boolean highlight) {
        g.fillGradient(x + 2, y + 2, x + w - 2, y + h - 2,
                highlight ? 0xF0221A30 : 0xE0160F20, 0xF00A0710);
        if (highlight){
            g.fillGradient(x + 2, y + 2, x + w - 2, y + h / 2, alpha(accent, 0x50), alpha(accent, 0));
        }
        nine(g, FRAME_SMALL, x, y, w, h, SMALL_B, SMALL_TEX);
        if (highlight){
            // Outline in accent inside the frame.
            g.renderOutline(x + 1, y + 1, w - 2, h - 2, alpha(accent, 0xFF));
        }
    }

    /**
     * A gradient button; greyed out when disabled.
     */
    public static void button(GuiGraphics g, int x, int y, int w, int h, int accent, boolean hover, boolean enabled) {
        // Hover shows the accent at full strength; otherwise it is dimmed to 70%.
        int top = enabled ? (hover ? alpha(accent, 0xF0) : darken(alpha(accent, 0xE0), 0.70f)) : 0xC0303030;
        // The bottom stop is 55% of the top stop, giving the vertical shading.
        int bot = enabled ? darken(top, 0.55f) : 0xC0202020;
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, top, bot);
        g.renderOutline(x, y, w, h, 0xFF050308);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x50FFFFFF);
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x50000000);
    }

    /**
     * A tab; the active one fills with the accent.
     */
    public static void tab(GuiGraphics g, int x, int y, int w, int h, int accent, boolean active, boolean hover, boolean enabled) {
        if (active){
            g.fillGradient(x, y, x + w, y + h, alpha(accent, 0xE0), darken(alpha(accent, 0xE0), 0.45f));
            g.fill(x, y + h - 1, x + w, y + h, alpha(accent, 0xFF));
            g.fill(x, y, x + w, y + 1, 0x60FFFFFF);
        } else {
            g.fillGradient(x, y, x + w, y + h, hover && enabled ? 0x40FFFFFF : 0x18FFFFFF, 0x30000000);
            g.fill(x, y + h - 1, x + w, y + h, 0x60000000);
        }
        g.renderOutline(x - 1, y - 1, w + 2, h + 1, 0xFF050308);
    }

    /**
     * A rule with a gem cut into it, fading in towards the gem.
     */
    public static void divider(GuiGraphics g, int x, int y, int w, int accent) {
        int mid = x + w / 2;
        int span = 5; // gem half-width
        int steps = 12;
        for (int i = 0; i < steps; i++){
            // Alpha rises per segment from 0xC0/12 (16) to 0xC0 (192).
            int a = (int) (0xC0 * (i + 1) / (float) steps);
            // Integer division splits each side into 12 segments without gaps.
            int sx0 = x + (mid - span - x) * i / steps;
            int sx1 = x + (mid - span - x) * (i + 1) / steps;
            g.fill(sx0, y, sx1, y + 1, alpha(accent, a));
            // The right side counts in reverse, so i = 0 is its outer end and both sides brighten
            // toward the gem.
            int ex0 = mid + span + (x + w - (mid + span)) * (steps - 1 - i) / steps;
            int ex1 = mid + span + (x + w - (mid + span)) * (steps - i) / steps;
            g.fill(ex0, y, ex1, y + 1, alpha(accent, a));
        }
        // The gem.
        for (int i = 0; i < 3; i++){
            // Rows 1, 3 and 5 px wide above the line, then 5, 3 and 1 below, forming a 6-row
            // diamond.
            g.fill(mid - i, y - 2 + i, mid + i + 1, y - 1 + i, alpha(accent, 0xFF));
        }
        for (int i = 0; i < 3; i++){
            g.fill(mid - (2 - i), y + 1 + i, mid + (2 - i) + 1, y + 2 + i, alpha(accent, 0xFF));
        }
    }

    /**
     * A progress bar. Drawn, not textured.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float frac, int colTop, int colBottom) {
        // A 1 px dark border sits outside the w x h track.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF050308);
        g.fill(x, y, x + w, y + h, 0xFF15101C);
        // frac is clamped to [0, 1]; w 100 with frac 0.333 fills 33 px.
        int fw = Math.round(w * Math.max(0, Math.min(1, frac)));
        if (fw > 0){
            g.fillGradient(x, y, x + fw, y + h, colTop, colBottom);
            g.fill(x, y, x + fw, y + 1, 0x60FFFFFF);
        }
    }

    /**
     * An icon socket: dark rim, accent fill when lit. Draw the icon on top.
     */
    public static void socket(GuiGraphics g, int x, int y, int size, int accent, boolean lit) {
        // The lit fill covers the icon area as well, which is why the icon has to be drawn after.
        g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0xFF050308);
        g.fill(x - 1, y - 1, x + size + 1, y + size + 1, lit ? alpha(accent, 0xFF) : 0xFF3A3448);
    }
}
