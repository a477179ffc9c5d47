package com.qualador.eminence.client;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.registry.ModAttachments;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Client-side transient HUD state. */
public final class ClientState {
    private ClientState() {}

    /** Smoothed mana fraction for the HUD bar. */
    public static float manaShown = 0f;
    public static float manaTarget = 0f;
    /** id of the ability currently being channelled, or "" */
    public static String channelAbility = "";
    public static int channelTick = 0;
    public static int channelTotal = 0;

    /** Form animation ticks. */
    public static int formTicks = 0;
    public static int formTotal = 1;
    /** Tick counter advanced every client tick, used as the form's running age. */
    public static int formStartAge = 0;

    /** Time-freeze zones as flat (cx,cy,cz,r) groups. */
    public static List<Float> timeZones = List.of();

    /** Screen shake + flash; the tick counters decay each client tick. */
    public static float shakeStrength = 0f;
    public static int shakeTicks = 0;
    public static int shakeTotal = 0;
    public static float flashStrength = 0f;
    public static int flashTicks = 0;
    public static int flashTotal = 0;
    public static int flashColor = 0xE8F4FF;

    /** Remaining ticks of the atomic effect. */
    public static int atomicTicks = 0;

    /** Banner queue: titles shown one at a time. */
    public record Banner(Component title, Component subtitle, int color, int duration) {}
    public static final Deque<Banner> BANNERS = new ArrayDeque<>();
    public static Banner banner = null;
    public static int bannerAge = 0;

    /** Hint queue; the current hint shows for HINT_TICKS ticks. */
    public static final Deque<String> HINTS = new ArrayDeque<>();
    public static String hint = null;
    public static int hintAge = 0;
    public static final int HINT_TICKS = 220;

    /** Denied message and its age in ticks. */
    public static Component denied = null;
    public static int deniedAge = 999;

    @Nullable
    public static ShadowData data() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? null : p.getData(ModAttachments.SHADOW_DATA);
    }

    @Nullable
    public static ShadowCharacter character() {
        var d = data();
        return d == null ? null : ShadowCharacters.get(d.active());
    }

    /** True when the entity stands inside any active time-freeze zone. */
    public static boolean inTimeZone(Entity e) {
        List<Float> z = timeZones;
        // Reads groups of four, one zone per group. A trailing group with fewer than four values
        // is ignored.
        for (int i = 0; i + 3 < z.size(); i += 4) {
            double dx = e.getX() - z.get(i), dy = e.getY() - z.get(i + 1), dz = e.getZ() - z.get(i + 2);
            double r = z.get(i + 3);
            // Compares squared distances, so no square root is needed. A point exactly on the
            // sphere's surface counts as inside.
            if (dx * dx + dy * dy + dz * dz <= r * r) return true;
        }
        return false;
    }

    /** True while the form animation is still running (formTicks counts down to 0). */
    public static boolean inForm() { return formTicks > 0; }

    public static void tick() {
        var d = data();
        if (d != null) d.tickCooldowns();
        // The shown value closes 35% of the remaining gap each tick. For example, going from 0
        // toward 1 gives 0.35, then 0.5775, then about 0.725, so it approaches the target but
        // never lands on it exactly.
        manaShown += (manaTarget - manaShown) * 0.35f;
        if (shakeTicks > 0) shakeTicks--;
        if (formTicks > 0) formTicks--;
        formStartAge++;
        if (flashTicks > 0) flashTicks--;
        if (atomicTicks > 0) atomicTicks--;
        deniedAge++;
        // The age is incremented before the comparison, so a hint stays for 221 ticks. It expires
        // before the queue is polled, so the next hint appears on the same tick.
        if (hint != null && ++hintAge > HINT_TICKS) hint = null;
        if (hint == null && !HINTS.isEmpty()) { hint = HINTS.poll(); hintAge = 0; }
        // The comparison uses the age before the increment, so a banner lasts duration + 1 ticks.
        // With no banner, the queue is polled every tick, and an empty queue just leaves it null.
        if (banner == null || bannerAge++ >= banner.duration()) {
            banner = BANNERS.poll();
            bannerAge = 0;
        }
    }

    /**
     * Leaves time zones, the atomic effect, the denied message, channel ticks and form age
     * untouched.
     */
    public static void reset() {
        manaTarget = manaShown = 0f;
        channelAbility = "";
        flashTicks = 0; shakeTicks = 0;
        formTicks = 0;
        BANNERS.clear();
        HINTS.clear();
        hint = null;
        banner = null;
    }
}
