/*
 * Draws a duel HUD from the last DuelHud payload held in ClientDuel. It shows a 170-pixel ribbon
 * centred at the top with round, score, a clock and the opponent's name and health. During a fight
 * it adds red gradients at the top and bottom screen edges as the player nears the arena radius.
 * The clock counts down locally from the payload's tick count using wall-clock time since hudAt,
 * so it keeps moving between payloads.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.client.screen.Ui;
import com.qualador.eminence.network.Payloads;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/** Compact duel readout: a top ribbon with round, score, clock and opponent health, plus red
 * screen edges when nearing the arena boundary. */
public final class DuelOverlay {

    private DuelOverlay() {
    }

    public static void render(GuiGraphics g, DeltaTracker dt) {
        Payloads.DuelHud hud = ClientDuel.hud;
        Minecraft mc = Minecraft.getInstance();
        // phase: 0 none, 1 countdown, 2 fight, otherwise paused
        if (hud.phase() == 0 || mc.player == null || mc.options.hideGui) {
            return;
        }
        Font font = mc.font;
        int w = g.guiWidth(), h = g.guiHeight();

        int pw = 170, x = (w - pw) / 2, y = 4;
        // Converts elapsed milliseconds to 50 ms ticks. For example, 600 ticks received 1500 ms
        // ago gives 570, and the result never drops below 0.
        int ticks = Math.max(0, hud.ticks() - (int) ((System.currentTimeMillis() - ClientDuel.hudAt) / 50L));
        g.fill(x, y, x + pw, y + 34, 0xC0080510);
        g.fill(x, y, x + pw, y + 1, 0xFFB48CFF);
        g.fill(x, y + 33, x + pw, y + 34, 0xFF5A3A8A);

        // round and score
        Component round = Component.translatable("duel.eminence.round", hud.round(), hud.rounds());
        g.drawString(font, round, x + 5, y + 4, 0xFFB48CFF, false);
        String score = hud.mine() + " : " + hud.theirs();
        g.drawString(font, score, x + (pw - font.width(score)) / 2, y + 4, 0xFFFFD27A, true);

        int clockColor = 0xFFE0E0E8;
        String clock;
        if (hud.phase() == 2) {
            // Rounds up to whole seconds: 1 to 20 ticks show 0:01 and 21 ticks show 0:02, so 0:00
            // appears only at zero.
            int s = (ticks + 19) / 20;
            clock = (s / 60) + ":" + String.format("%02d", s % 60);
            if (s <= 10) {
                // In the last ten seconds the colour alternates between two reds every 300 ms.
                clockColor = (System.currentTimeMillis() / 300 % 2 == 0) ? 0xFFFF5050 : 0xFFFFB0B0;
            }
        } else {
            clock = hud.phase() == 1
                    ? Component.translatable("duel.eminence.hud.ready").getString()
                    : Component.translatable("duel.eminence.hud.pause").getString();
            clockColor = 0xFF9A8AB8;
        }
        g.drawString(font, clock, x + pw - font.width(clock) - 5, y + 4, clockColor, false);

        // opponent
        if (mc.level.getEntity(hud.opponent()) instanceof Player op) {
            String name = font.plainSubstrByWidth(op.getGameProfile().getName(), 70);
            g.drawString(font, name, x + 5, y + 18, 0xFFFFFFFF, false);
            float frac = Mth.clamp(op.getHealth() / op.getMaxHealth(), 0, 1);
            Ui.bar(g, x + 78, y + 19, pw - 84, 6, frac, 0xFFFF6A6A, 0xFFA0202A);
            String hp = Math.round(op.getHealth()) + "/" + Math.round(op.getMaxHealth());
            g.pose().pushPose();
            // The health text is drawn at half scale, so shifting by half its width puts its right
            // edge at x + pw - 6.
            g.pose().translate(x + pw - 6 - font.width(hp) * 0.5F, y + 27, 0);
            g.pose().scale(0.5F, 0.5F, 1.0F);
            g.drawString(font, hp, 0, 0, 0xFFE0C0C0, true);
            g.pose().popPose();
        } else {
            g.drawString(font, Component.translatable("duel.eminence.hud.unseen").withStyle(ChatFormatting.ITALIC),
                    x + 5, y + 18, 0xFF808090, false);
        }

        // arena boundary: red edges fade in within 4 blocks of the edge
        if (hud.phase() == 2 && hud.radius() > 0) {
            double dx = mc.player.getX() - hud.cx(), dz = mc.player.getZ() - hud.cz();
            // Horizontal distance left before the arena circle, which turns negative outside it.
            double left = hud.radius() - Math.sqrt(dx * dx + dz * dz);
            if (left < 4) {
                // Alpha rises linearly over the last 4 blocks. For example, left = 1 gives 0.75 ×
                // 0x90 = 108, and anything at or beyond the edge gives 0x90.
                int a = (int) (Mth.clamp(1 - left / 4, 0, 1) * 0x90);
                int c = (a << 24) | 0xC01020;
                // Both edges start opaque at the screen border and fade to transparent toward the
                // centre.
                g.fillGradient(0, 0, w, 24, c, 0);
                g.fillGradient(0, h - 24, w, h, 0, c);
            }
        }
    }
}
