/*
 * Mirrors the server's combo state on the client and turns it into feedback. update copies each
 * ComboHud payload into shared static fields, resets age, and fires hitstop, a short screen shake
 * and a rank-up sound, while lock records the caught state from a ComboLock. tick advances age,
 * lockAge and eventAge, briefly holds the player's fall while an air bonus stands, and runs the
 * jump-triggered air-chase toward the juggled entity. render reads the same fields to draw the
 * caught banner, rank, hit count, window bar, air bonus and last callout, all faded by age
 * measured against window.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.combat.AirCombo;
import com.qualador.eminence.combat.Combo;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Client receiver for {@link Payloads.ComboHud} and {@link Payloads.ComboLock}.
 * Drives the combo HUD, the hitstop and shake on hits ({@link #update}) and
 * the air-chase assist ({@link #tick}).
 */
public final class ClientCombo {
    private ClientCombo() {}

    /** Colour per rank; index 0 is the unranked white. */
    private static final int[] RANK_COLOR = {0xFFFFFFFF, 0xFF9AA6C0, 0xFF7FE07F, 0xFF6FD8FF, 0xFFFFD27A, 0xFFFF9A3C, 0xFFFF4A4A, 0xFFD27BFF};

    /**
     * Length in ticks of the fade-out tail after the window closes: alpha is 255 at age == window
     * and reaches 0 at age == window + FADE.
     */
    private static final int FADE = 12;
    /**
     * How many ticks after the last update the juggled entity id still counts as an air-chase
     * target.
     */
    private static final int JUGGLE_TICKS = 50;

    /**
     * juggled -1 means no target and event -1 means no callout; window starts at 60 until a
     * payload replaces it.
     */
    private static int count, rank, air, window = 60, juggled = -1, event = -1, lockKind, lockTicks, lockAge;
    private static boolean burstReady;
    /**
     * age and eventAge start high so the window and the callout read as long expired before any
     * payload arrives; pop counts down the rank-up scale pulse.
     */
    private static int age = 999, eventAge = 999, pop;

    public static void update(Payloads.ComboHud p) {
        // Compared before rank is overwritten, so only a strictly higher rank counts as a rank-up.
        boolean rankUp = p.rank() > rank;
        // A launch resets the chase count, so each launch allows two fresh air-chases.
        if (p.event() == Payloads.ComboHud.LAUNCH) chases = 0;
        count = p.count();
        rank = p.rank();
        air = p.air();
        // Kept at least 1 because render divides by window for the bar fraction.
        window = Math.max(1, p.window());
        juggled = p.juggled();
        age = 0;
        // render scales by 1 + 0.06 * pop, so a rank-up starts at 1.6x and any other update at
        // 1.3x, shrinking back as tick counts pop down.
        pop = rankUp ? 10 : 5;
        if (p.event() != Payloads.ComboHud.HIT || rankUp) {
            // A plain rank-up shows the rank callout.
            event = rankUp && p.event() == Payloads.ComboHud.HIT ? 9 : p.event();
            eventAge = 0;
        }
        // A plain hit or a launch: the action freezes a beat.
        if (p.event() == Payloads.ComboHud.HIT || p.event() == Payloads.ComboHud.LAUNCH) {
            FirstPersonSwing.hitStop(0.055f);
            // A new shake starts only once the previous one has run out, so rapid hits don't keep
            // restarting it.
            if (ClientState.shakeTicks <= 0) {
                ClientState.shakeStrength = 0.14f;
                ClientState.shakeTotal = 3;
                ClientState.shakeTicks = 3;
            }
        }
        LocalPlayer pl = Minecraft.getInstance().player;
        // Pitch rises with rank: rank 5 plays at 1.3, rank 7 at 1.5.
        if (rankUp && pl != null && rank >= 5)
            pl.playSound(SoundEvents.PLAYER_LEVELUP, 0.35f, 0.8f + rank * 0.1f);
    }

    public static void lock(Payloads.ComboLock p) {
        lockKind = p.kind();
        lockTicks = p.ticks();
        lockAge = 0;
        burstReady = p.burst();
    }

    /**
     * tick increments lockAge, so a lock of 20 ticks stays caught for 20 tick calls after the
     * payload.
     */
    public static boolean caught() {return lockKind != Combo.LOCK_NONE && lockAge < lockTicks;}

    public static int lockKind() {return caught() ? lockKind : Combo.LOCK_NONE;}

    public static boolean burstReady() {
        ShadowData d = ClientState.data();
        // Also needs the local combat_burst cooldown to be over; without client data the payload
        // flag alone decides.
        return burstReady && (d == null || d.cooldown("combat_burst") <= 0);
    }

    // State for the air-chase in tick().
    private static boolean jumpWas;
    private static int chases;

    public static void tick(Minecraft mc) {
        age++;
        lockAge++;
        eventAge++;
        if (pop > 0) pop--;
        LocalPlayer p = mc.player;
        // Airborne-bonus window: hold the hang in the first moments.
        if (p != null && air > 0 && age < 12 && !p.onGround() && !p.getAbilities().flying && p.getDeltaMovement().y < -0.03) {
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x, -0.03, v.z);
        }
        // AIR-CHASE: jump in mid-air while a juggled mark is in reach
        // re-launches you toward it, at most twice per launch.
        boolean jump = mc.options.keyJump.isDown();
        // Edge detection: only the tick on which jump goes down counts, so holding jump never
        // chains chases.
        boolean pressed = jump && !jumpWas;
        jumpWas = jump;
        if (p != null && mc.screen == null && pressed && !p.onGround() && !ClientWire.active()) {
            if (juggled >= 0 && age <= JUGGLE_TICKS && chases < 2 && !p.isSpectator()) {
                Entity t = p.level().getEntity(juggled);
                // These returns leave tick entirely, which is harmless because the chase is its
                // last step.
                if (t == null || !t.isAlive()) return;
                // Aims from about chest height, 0.9 above the feet, to the centre of the target's
                // box.
                Vec3 to = t.getBoundingBox().getCenter().subtract(p.position().add(0, 0.9, 0));
                double d = to.length();
                if (d < 2.2 || d > 14) return; // too close already or out of reach
                chases++;
                // Speed grows with distance and is capped: d = 2.2 gives 1.11, d = 3 gives 1.35,
                // and from d = 3.5 on it stays at 1.5.
                double speed = Math.min(1.5, 0.3 * d + 0.45);
                Vec3 v = to.normalize().scale(speed).add(0, 0.12, 0);
                p.setDeltaMovement(v);
                // Resetting fall distance keeps the drop before the chase from adding to fall
                // damage.
                p.fallDistance = 0;
                for (int i = 0; i < 10; i++) {
                    // Ten cloud particles trail behind the player, stepping back along the new
                    // velocity by 0.3 of it each.
                    Vec3 m = p.position().add(0, 1, 0).add(v.scale(-i * 0.3));
                    p.level().addParticle(ParticleTypes.CLOUD, m.x, m.y, m.z, 0, 0, 0);
                }
                p.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.6f);
            }
        }
    }

    /** Fade: full while the window runs, a short tail after it closes. */
    private static int alpha() {
        // Example: window 60, age 66 gives left -6, so (−6 + 12) / 12 = 0.5 and alpha 127; at age
        // 72 or later it is 0.
        int left = window - age;
        if (count <= 0 || left < -FADE) return 0;
        return (int) (255 * Mth.clamp((left + FADE) / (float) FADE, 0, 1));
    }

    private static void renderCaught(GuiGraphics g, Font font, int w, int h) {
        if (!caught()) return;
        Component what = Component.translatable("combo.eminence.caught." + lockKind);
        int y = h - 78;
        int col = lockKind == Combo.LOCK_DOWN ? 0xFFFF6040 : lockKind == Combo.LOCK_AIR ? 0xFFFFD27A : 0xFFFFE080;
        g.pose().pushPose();
        g.pose().translate(w / 2f, y, 0);
        g.pose().scale(1.4f, 1.4f, 1);
        g.drawString(font, what, -font.width(what) / 2, 0, col, true);
        g.pose().popPose();
        Component hint = burstReady()
                ? Component.translatable("combo.eminence.burst_hint",
                ModKeys.COMBAT_KEYS[4].getTranslatedKeyMessage())
                : Component.translatable("combo.eminence.burst_wait");
        g.drawString(font, hint, (w - font.width(hint)) / 2, y + 15,
                burstReady() ? 0xFFE0E0F0 : 0xFF8A8A9A, true);
    }

    public static void render(GuiGraphics g, Font font, int w, int h, float pt) {
        renderCaught(g, font, w, h);
        int a = alpha();
        // Below alpha 6 the block is skipped as practically invisible.
        if (a < 6 || count < 2) return; // a lone hit isn't a combo
        int al = a << 24; // the fade alpha, ORed onto every colour
        int col = RANK_COLOR[Mth.clamp(rank, 0, RANK_COLOR.length - 1)];
        int x = w - 8;
        int y = Math.max(Math.round(h * 0.36f), ShadowHud.hintBottom + 8);

        // Rank-up pop: the whole block scales up and settles.
        float popS = 1f + 0.06f * (pop - pt * Math.signum(pop));
        if (rank > 0) {
            // Rank letter
            String letter = AirCombo.RANKS[rank];
            // The letter is 3.2x the pop scale; from rank 7 up it also pulses by up to 5% with a
            // sine of age, interpolated by pt.
            float s = 3.2f * popS * (rank >= 7 ? (1f + 0.05f * Mth.sin((age + pt) * 0.5f)) : 1f);
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(s, s, 1);
            g.drawString(font, letter, -font.width(letter), 0, (al | (col & 0xFFFFFF)), true);
            g.pose().popPose();
            // Rank word
            Component word = Component.translatable((V1Client.isMe()
                    ? "combo.eminence.v1rank." : "combo.eminence.rank.") + rank);
            g.pose().pushPose();
            // The word sits left of the scaled letter with its baseline lowered by 9 * s - 9 so it
            // lines up with the letter's bottom.
            g.pose().translate(x - font.width(letter) * s - 4, y + 9 * s - 9, 0);
            g.drawString(font, word, -font.width(word), 0, (al | (col & 0xFFFFFF)), true);
            g.pose().popPose();
            y += Math.round(9 * s) + 3;
        }
        // Hit count
        Component hits = Component.translatable("combo.eminence.hits", count);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(1.5f * popS, 1.5f * popS, 1);
        g.drawString(font, hits, -font.width(hits), 0, (al | 0xFFFFFF), true);
        g.pose().popPose();
        y += 15;
        // Window bar.
        int bw = 70;
        // Share of the window still open, smoothed between ticks by pt and clamped so the bar
        // never overflows.
        float left = Mth.clamp((window - age - pt) / window, 0, 1);
        // Dark track at about 38% of the current fade alpha, with the coloured remainder drawn
        // over it from the right edge.
        g.fill(x - bw, y, x, y + 2, (a * 96 / 255) << 24);
        g.fill(x - Math.round(bw * left), y, x, y + 2, (al | (col & 0xFFFFFF)));
        y += 5;
        // Airborne bonus, while it's standing.
        if (air > 0) {
            Component ac = Component.translatable("combo.eminence.air_bonus",
                    air, Math.round(Math.min(1, air * 0.1f) * 100));
            g.drawString(font, ac, x - font.width(ac), y, (al | 0xFFD27A), true);
            y += 10;
        }
        // Last callout.
        if (eventAge < 30 && event >= 1) {
            // Mixes codes from Payloads.ComboHud and Combo with the rank code 9 set in update;
            // unmatched codes draw nothing.
            String key = switch (event) {
                case Payloads.ComboHud.LAUNCH -> "combo.eminence.callout.launch";
                case Payloads.ComboHud.SLAM -> "combo.eminence.callout.slam";
                case Payloads.ComboHud.DROPPED -> "combo.eminence.callout.dropped";
                case Combo.WALL -> "combo.eminence.callout.wall";
                case Combo.BOUNCE -> "combo.eminence.callout.bounce";
                case Combo.DETONATE -> "combo.eminence.callout.detonate";
                case Combo.FINISH -> "combo.eminence.callout.finish";
                case 9 -> "combo.eminence.callout.rank";
                case Combo.COUNTER -> "combo.eminence.callout.counter";
                case Combo.PICKUP -> "combo.eminence.callout.pickup";
                case Combo.BROKE -> "combo.eminence.callout.broke";
                case Combo.LIMIT -> "combo.eminence.callout.limit";
                default -> null;
            };
            if (key != null) {
                // The callout holds full fade alpha for 20 ticks and fades over its last 10:
                // eventAge 25 gives half of a.
                int ea = (int) (a * Mth.clamp((30 - eventAge) / 10f, 0, 1));
                int ecol = event == Payloads.ComboHud.DROPPED || event == Combo.BROKE ? 0xFF5050
                        : event == Payloads.ComboHud.SLAM || event == Combo.FINISH ? 0xFFB040
                        : event == Combo.DETONATE ? 0xC060FF
                        : event == Combo.COUNTER ? 0x70E0FF
                        : event == 9 ? col & 0xFFFFFF
                        : 0xFFE080;
                // Scale eases from 1.7 at eventAge 0 down to 1.3 by eventAge 6.
                float es = 1.3f + 0.4f * Mth.clamp((6 - eventAge - pt) / 6f, 0, 1); // starts large and settles
                Component c = Component.translatable(key);
                // Drop callouts shake for a few ticks.
                int shake = event == Payloads.ComboHud.DROPPED && eventAge < 8 ? (eventAge % 2 == 0 ? 2 : -2) : 0;
                g.pose().pushPose();
                g.pose().translate(x + shake, y + 2, 0);
                g.pose().scale(es, es, 1);
                g.drawString(font, c, -font.width(c), 0, (ea << 24) | ecol, true);
                g.pose().popPose();
            }
        }
    }
}
