/*
 * Shows a centered, scrolling panel of lever sliders for one character, grouped under section
 * headings. The constructor flattens the character's levers into one list of headings and rows,
 * and render, leverAt and contentH all walk that list with the same line heights, so drawn rows
 * and hit tests line up. Dragging or left-clicking a slider writes the value straight into the
 * client's ShadowData. The value reaches the server only on mouse release or on a right-click
 * reset. Closing returns to ShadowMenuScreen.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.shadow.TrueShadowLevers;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.client.ClientState;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lever sliders grouped by ability, in a contained, scrolling panel.
 */
public class LeversScreen extends Screen {

    /**
     * Pixel heights of a heading and a lever row; contentH, render and leverAt must all use these
     * same values or rows drift from their hit areas.
     */
    private static final int HEAD_H = 18;
    private static final int ROW_H = 26;

    private final ShadowCharacter ch;
    /** Pre-built flat list of section headers + lever rows, in render order. */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Taken from the character's color and reused for the window frame, headings, divider, bar
     * fill and scrollbar thumb.
     */
    private final int ACCENT;
    /**
     * Panel bounds, set in init and read by every layout helper below.
     */
    private int px, py, pw, ph;
    /** Which lever row is mid-drag, or -1. */
    private int dragging = -1;
    /**
     * Scroll offset in pixels; mouseScrolled may push it out of range, and render clamps it to [0,
     * contentH - listH] each frame before use.
     */
    private float scroll;

    public LeversScreen(ShadowCharacter ch) {
        super(Component.translatable("ts.eminence.levers"));
        this.ch = ch;
        ACCENT = ch.color;
        // A heading is added whenever a lever's section differs from the previous one, so levers
        // must arrive grouped: sections a, a, b give heading a, row, row, heading b, row. Since
        // last starts null, the first lever always gets a heading.
        String last = null;
        for (TrueShadowLevers.Lever l : TrueForms.levers(ch.id)) {
            if (!l.section().equals(last)) { lines.add(new Line(l.section(), null)); last = l.section(); }
            lines.add(new Line(l.section(), l));
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    protected void init() {
        // An 8px margin on each side, capped at 340x300; a 300x200 window gives a 284x184 panel at
        // (8, 8).
        pw = Math.min(width - 16, 340);
        ph = Math.min(height - 16, 300);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fillGradient(0, 0, width, height, 0xC8030106, 0xE00C0616);
    }

    private int listTop() {
        // The list starts below the title (at +12) and the divider (at +25).
        return py + 32;
    }

    private int listH() {
        // Leaves the 32px header above and a 10px margin below the list.
        return ph - 42;
    }

    private int contentH() {
        int h = 0;
        // Total unscrolled list height; one heading and three rows give 18 + 3*26 = 96.
        for (Line l : lines) h += l.lever == null ? HEAD_H : ROW_H;
        return h;
    }

    private int trackX() {
        return px + 22;
    }

    private int trackW() {
        return pw - 50;
    }

    private float value(TrueShadowLevers.Lever l) {
        ShadowData d = ClientState.data();
        // Before client data exists the slider shows the lever's default.
        return d == null ? l.def() : d.lever(l.key());
    }

    private String format(TrueShadowLevers.Lever l, float v) {
        return switch (l.unit()) {
            // 0.35 shows as "35%", blocks round to whole numbers with a translated unit, and other
            // units print as a multiplier such as "x1.25"; Locale.ROOT keeps the decimal point a
            // dot in every locale.
            case "percent" -> Math.round(v * 100) + "%";
            case "blocks" -> Math.round(v) + " " + Component.translatable("ts.eminence.blocks").getString();
            default -> String.format(Locale.ROOT, "x%.2f", v);
        };
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        Ui.window(g, px, py, pw, ph, ACCENT);

        Component title = Component.translatable("ts.eminence.levers");
        g.drawString(font, title, px + (pw - font.width(title)) / 2, py + 12, 0xFFFFFFFF, true);
        Ui.divider(g, px + 14, py + 25, pw - 28, ACCENT);

        int top = listTop(), h = listH();
        // Clamped here, so an empty or short list pins the offset to 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH() - h));
        g.enableScissor(px + 6, top, px + pw - 6, top + h);
        // y is the on-screen top of the current line; it advances for every line, drawn or not, so
        // off-screen lines keep their positions.
        int y = top - Math.round(scroll);
        Component tip = null;

        for (int i = 0; i < lines.size(); i++) {
            Line ln = lines.get(i);
            if (ln.lever == null) {
                if (y + HEAD_H > top && y < top + h) {
                    // An empty section names the character itself and gets no icon.
                    Component name = ln.section.isEmpty()
                            ? Component.translatable(ch.translationKey()) : Component.translatable("ability.eminence." + ln.section);
                    int nx = px + 16;
                    Ability ab = ch.ability(ln.section);
                    if (!ln.section.isEmpty()) {
                        // Falls back to a texture path built from the section name when the
                        // character has no ability by that name; the 32x32 image is drawn at
                        // 12x12.
                        g.blit(ab != null ? ab.icon() : EminenceMod.id("textures/gui/ability/" + ln.section + ".png"), nx, y + 3, 12, 12, 0, 0, 32, 32, 32, 32);
                        nx += 16;
                    }
                    g.drawString(font, name, nx, y + 5, ACCENT, true);
                    g.fill(px + 14, y + HEAD_H - 2, px + pw - 14, y + HEAD_H - 1, 0x40000000 | (ACCENT & 0xFFFFFF));
                }
                y += HEAD_H;
                continue;
            }
            if (y + ROW_H > top && y < top + h) {
                TrueShadowLevers.Lever l = ln.lever;
                float v = value(l);
                g.drawString(font, Component.translatable("ts.eminence.lever." + l.label()), trackX(), y + 2, 0xFFC8B8E8, false);
                String vs = format(l, v);
                g.drawString(font, vs, trackX() + trackW() - font.width(vs), y + 2, 0xFFFFD27A, false);

                int ty = y + 14;
                float pos = l.toPos(v);
                // Masking then halving each channel and adding 0x7F7F7F gives a light tint of the
                // accent: 0x204060 becomes 0x102030 + 0x7F7F7F = 0x8F9FAF.
                Ui.bar(g, trackX(), ty, trackW(), 5, pos, 0xFF000000 | ((ACCENT & 0xFEFEFE) >> 1) + 0x7F7F7F, 0xFF000000 | ACCENT);
                // A faint tick marks the default value, separate from the white knob at the
                // current value.
                int dx = trackX() + Math.round(l.toPos(l.def()) * trackW());
                g.fill(dx, ty - 1, dx + 1, ty + 6, 0x80FFFFFF);
                int kx = trackX() + Math.round(pos * trackW());
                g.fill(kx - 2, ty - 3, kx + 3, ty + 8, 0xFFFFFFFF);

                // The tooltip needs the pointer inside both the row and the visible list, so
                // clipped parts of a row give no tip.
                if (my >= Math.max(top, y) && my < Math.min(top + h, y + ROW_H) && mx >= px + 10 && mx < px + pw - 10)
                    tip = Component.translatable("ts.eminence.lever." + l.label() + ".tip");
            }
            y += ROW_H;
        }
        g.disableScissor();

        // Thin scrollbar when the list overflows.
        int content = contentH();
        if (content > h) {
            // The thumb is proportional with a 16px minimum; h 200 and content 400 give th 100,
            // and at scroll 100 of 200 it sits 50px down.
            int th = Math.max(16, h * h / content);
            int tyy = top + Math.round((h - th) * scroll / (content - h));
            g.fill(px + pw - 12, top, px + pw - 9, top + h, 0x30FFFFFF);
            g.fill(px + pw - 12, tyy, px + pw - 9, tyy + th, 0xFF000000 | ACCENT);
        }
        // Drawn after the scissor is disabled so the tooltip is not clipped to the list.
        if (tip != null)
            g.renderComponentTooltip(font, List.of(tip.copy().withStyle(ChatFormatting.GRAY), Component.translatable("ts.eminence.reset_hint").withStyle(ChatFormatting.DARK_GRAY)), mx, my);
    }

    /** Index of the lever row under {@code (mx,my)}, or -1. Section headers are not interactive. */
    private int leverAt(double mx, double my) {
        int top = listTop(), h = listH();
        // Pointers outside the list viewport hit nothing, so rows scrolled out of view cannot be
        // grabbed.
        if (my < top || my >= top + h || mx < px + 10 || mx > px + pw - 10) return -1;
        int y = top - Math.round(scroll);
        for (int i = 0; i < lines.size(); i++) {
            int lh = lines.get(i).lever == null ? HEAD_H : ROW_H;
            // Uses the same stacking as render, so the returned index matches the row drawn under
            // the pointer.
            if (lines.get(i).lever != null && my >= y && my < y + lh) return i;
            y += lh;
        }
        return -1;
    }

    private void set(int line, double mx) {
        TrueShadowLevers.Lever l = lines.get(line).lever;
        // Maps pointer x to a fraction of the track and passes it to fromPos unclamped here; past
        // the track ends it falls below 0 or above 1.
        float p = (float) ((mx - trackX()) / trackW());
        apply(l, l.fromPos(p));
    }

    private void apply(TrueShadowLevers.Lever l, float v) {
        ShadowData d = ClientState.data();
        // Without client data the change is dropped.
        if (d != null) d.setLever(l.key(), v);
    }

    private void send(TrueShadowLevers.Lever l) {
        // Sends what ClientState now holds for the lever, read back through value rather than the
        // raw slider position.
        PacketDistributor.sendToServer(new Payloads.TrueShadowLever(l.key(), value(l)));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int i = leverAt(mx, my);
        if (i >= 0 && button == 0) {
            // A left click starts a drag and jumps the knob to the pointer; nothing is sent until
            // release.
            dragging = i;
            set(i, mx);
            return true;
        }
        if (i >= 0 && button == 1) {
            TrueShadowLevers.Lever l = lines.get(i).lever;
            // A right click resets to the default and sends at once.
            apply(l, l.def());
            send(l);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging >= 0) {
            set(dragging, mx);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // One packet per drag, sent on release instead of on every drag step.
        if (dragging >= 0) send(lines.get(dragging).lever);
        dragging = -1;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel notch moves one row height (26px); range limits are applied in render.
        scroll -= (float) sy * ROW_H;
        return true;
    }

    @Override
    public void onClose() {
        // Closing returns to the shadow menu instead of the game.
        Minecraft.getInstance().setScreen(new ShadowMenuScreen());
    }

    /** A section heading (lever {@code null}) or a lever row, in the order they render. */
    private record Line(String section, TrueShadowLevers.Lever lever) {
    }
}
