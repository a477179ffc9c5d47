/*
 * Shows a two-card faction picker and sends the chosen side to the server. The layout helpers work
 * out card size and position from the current screen size on each call, so render and mouseClicked
 * use the same card rectangles. Choosing takes two steps. The first click or number key arms a
 * card and records a deadline in armedUntil, and a second one on the same card sends
 * Payloads.ChooseFaction and closes the screen. tick advances the animation counter that render
 * uses, and it clears the armed card once its four-second deadline passes.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.network.Payloads;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Faction choice screen: two cards with painted emblems over a violet-to-red wash
 * (violet #8A4CFF = garden, crimson #E0102A = cult).
 * Picking needs a second click on the armed card ("confirm" state), which then
 * sends the faction choice to the server.
 */
public class FactionScreen extends Screen {
    /**
     * Index i selects the same faction in SIDES, COLORS and EMBLEMS, and card 0 is drawn on the
     * left, so these arrays must keep the same order.
     */
    private static final String[] SIDES = {"garden", "cult"};
    private static final int[] COLORS = {0xFF8A4CFF, 0xFFE0102A};
    private static final ResourceLocation[] EMBLEMS = {
            EminenceMod.id("textures/gui/emblem_garden.png"),
            EminenceMod.id("textures/gui/emblem_cult.png")
    };

    /** Card index armed for confirmation; -1 = none. */
    private int armed = -1;
    /**
     * Wall-clock deadline in milliseconds, meaningful only while armed is 0 or 1.
     */
    private long armedUntil;
    /**
     * Ticks since the screen opened; render adds the partial tick to it for smooth animation.
     */
    private int age;

    public FactionScreen() {
        super(Component.translatable("faction.eminence.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the world keeps running
    }

    @Override
    public void tick() {
        age++;
        if (armed >= 0 && System.currentTimeMillis() > armedUntil) {
            armed = -1;
        }
    }

    private int cardW() {
        // Two cards plus 60 px of margin share the width, capped at 190; a width of 400 gives (400
        // - 60) / 2 = 170.
        return Math.min(190, (width - 60) / 2);
    }

    private int cardH() {
        return Math.min(250, height - 70);
    }

    private int cardX(int i) {
        int gap = 20;
        // Cards sit 20 px apart around the centre: with width 400 and card width 170, card 0
        // starts at 200 - 10 - 170 = 20 and card 1 at 210.
        return width / 2 + (i == 0 ? -gap / 2 - cardW() : gap / 2);
    }

    private int cardY() {
        // Centred vertically, then moved 12 px down to make room for the title and subtitle; a
        // height of 300 gives card height 230 and y = 70 / 2 + 12 = 47.
        return (height - cardH()) / 2 + 12;
    }

    @Override
    public void render(GuiGraphics graphics, int mx, int my, float pt) {
        super.render(graphics, mx, my, pt);

        float t = age + pt;
        // pulsing faction wash over the world's own background:
        // violet at the top, red at the bottom
        int wash = (int) (60 + 30 * Mth.sin(t * 0.08F));
        // The sine swings the alpha byte between 30 and 90, and the shift puts it into the top
        // bits of both gradient colours.
        graphics.fillGradient(0, 0, width, height, (wash << 24) | 0x2A0A4A, (wash << 24) | 0x3A0610);

        // title banner
        Component title = Component.translatable("faction.eminence.title").withStyle(ChatFormatting.BOLD);
        graphics.pose().pushPose();
        graphics.pose().translate(width / 2f, cardY() - 30, 0);
        graphics.pose().scale(1.6f, 1.6f, 1);
        // Starting half the text width left of the translated origin centres the title after
        // scaling.
        graphics.drawString(font, title, -font.width(title) / 2, 0, 0xFFE8DCFF, true);
        graphics.pose().popPose();

        Component sub = Component.translatable("faction.eminence.subtitle");
        graphics.drawString(font, sub, (width - font.width(sub)) / 2, cardY() - 14, 0xFF9A8AB8, false);

        for (int i = 0; i < 2; i++) {
            int x = cardX(i), y = cardY(), w = cardW(), h = cardH();
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
            int col = COLORS[i];
            Ui.card(graphics, x, y, w, h, col, hover || armed == i);

            // floating emblem
            int es = Math.min(64, w - 40);
            // The i * 2 phase offset keeps the two emblems from bobbing in step.
            float bob = Mth.sin(t * 0.1f + i * 2) * 1.5f;
            graphics.pose().pushPose();
            graphics.pose().translate(0, bob, 0);
            // The whole 64 by 64 texture is stretched into an es-sized square, which is smaller
            // than 64 on narrow cards.
            graphics.blit(EMBLEMS[i], x + (w - es) / 2, y + 12, es, es, 0, 0, 64, 64, 64, 64);
            graphics.pose().popPose();

            int ty = y + 18 + es;
            Component name = Component.translatable("faction.eminence." + SIDES[i]);
            graphics.pose().pushPose();
            graphics.pose().translate(x + w / 2f, ty, 0);
            graphics.pose().scale(1.3f, 1.3f, 1);
            graphics.drawString(font, name, -font.width(name) / 2, 0, col, true);
            graphics.pose().popPose();
            ty += 16;

            Ui.divider(graphics, x + 10, ty, w - 20, col);
            ty += 6;

            List<FormattedCharSequence> lines = font.split(
                    Component.translatable("faction.eminence." + SIDES[i] + ".desc"), w - 20);
            for (var l : lines) {
                graphics.drawString(font, l, x + 10, ty, 0xFFD0D0DA, false);
                ty += 10;
            }
            ty += 4;
            Component start = Component.translatable("faction.eminence." + SIDES[i] + ".start");
            for (var l : font.split(start, w - 20)) {
                graphics.drawString(font, l, x + 10, ty, 0xFFB0A0C8, false);
                ty += 10;
            }

            // the choose button — armed state needs a second, deliberate click
            int bw = w - 20, bx = x + 10, by = y + h - 24;
            // An armed card turns its button gold and shows the confirm label instead of the
            // choose label.
            boolean on = armed == i;
            Ui.button(graphics, bx, by, bw, 16, on ? 0xFFFFD27A : col, hover, true);
            Component label = Component.translatable(on ? "faction.eminence.confirm" : "faction.eminence.choose");
            graphics.drawString(font, label, bx + (bw - font.width(label)) / 2, by + 4, 0xFFFFFFFF, true);
        }

        // footer note under the cards
        Component foot = Component.translatable("faction.eminence.final");
        graphics.drawString(font, foot, (width - font.width(foot)) / 2, cardY() + cardH() + 8, 0xFF807090, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        for (int i = 0; i < 2; i++) {
            int x = cardX(i), y = cardY();
            // The whole card is the hit area, not just the button, and the mouse button number is
            // not checked.
            if (mx >= x && mx < x + cardW() && my >= y && my < y + cardH()) {
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
                if (armed == i) {
                    PacketDistributor.sendToServer(new Payloads.ChooseFaction(SIDES[i]));
                    onClose();
                } else {
                    // Clicking the other card moves the arm to it and restarts the four-second
                    // window.
                    armed = i;
                    armedUntil = System.currentTimeMillis() + 4000;
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 1/2 = arm-or-choose the matching card (same double-click logic)
        if (key == GLFW.GLFW_KEY_1 || key == GLFW.GLFW_KEY_2) {
            // GLFW key codes for 1 and 2 are consecutive, so this gives card index 0 or 1.
            int i = key - GLFW.GLFW_KEY_1;
            if (armed == i) {
                PacketDistributor.sendToServer(new Payloads.ChooseFaction(SIDES[i]));
                onClose();
            } else {
                armed = i;
                armedUntil = System.currentTimeMillis() + 4000;
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
