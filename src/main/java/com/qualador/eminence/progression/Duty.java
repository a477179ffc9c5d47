package com.qualador.eminence.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Duty of the Garden in open worlds. A Garden agent with a cult player within
 * {@link #RANGE} who goes past the grace period without a strike lives under a
 * growing <b>duty timer</b>: first Weakness, then Slowness, then Mining
 * Fatigue and draining mana. A strike clears the clock.
 *
 * Check runs once a second. State is transient.
 */
public final class Duty {

    /* ---------------------------------------------------------------------- */

    private Duty() { }

    /**
     * How close a cult player must be to count.
     */
    public static final double RANGE = 40;
    /**
     * Grace period after a strike.
     */
    private static final int GRACE = 20 * 60; // 1 min
    /**
     * One level every 20 seconds after that.
     */
    private static final int STEP = 20 * 20;

    /**
     * Game time of each agent's last strike, by player UUID. Held in memory only, so it is empty
     * again after a restart.
     */
    private static final Map<UUID, Long> LAST_STRIKE = new HashMap<>();
    private static final Map<UUID, Integer> LEVEL = new HashMap<>();

    /* ---------------------------------------------------------------------- */

    public static int level(ServerPlayer sp) {
        return LEVEL.getOrDefault(sp.getUUID(), 0);
    }

    /**
     * A strike lifts the restriction on the spot.
     */
    public static void struck(ServerPlayer sp) {
        LAST_STRIKE.put(sp.getUUID(), sp.level().getGameTime());
        if (LEVEL.remove(sp.getUUID()) != null) {
            sp.removeEffect(MobEffects.WEAKNESS);
            sp.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            sp.removeEffect(MobEffects.DIG_SLOWDOWN);
            sp.displayClientMessage(Component.translatable("duty.eminence.done").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * Once a second, per player.
     */
    public static void tick(ServerPlayer sp) {
        // Runs on every 20th tick of the player, so at most once a second.
        if (sp.tickCount % 20 != 0) return;
        ShadowData d = ShadowService.data(sp);

        // only for unbound Garden agents in a multiplayer world
        if (!Factions.GARDEN.equals(d.faction()) || !d.openAll()
                || sp.isCreative() || sp.isSpectator()) {
            // Dropping out of the duty clears only the level. The last strike time is kept, and
            // effects already given lapse within their 3 seconds.
            LEVEL.remove(sp.getUUID());
            return;
        }

        boolean villainNear = false;
        for (ServerPlayer o : sp.serverLevel().players()) {
            // Only other players strictly closer than RANGE who are in the Cult count. Spectators
            // among them are skipped.
            if (o == sp || o.distanceTo(sp) >= RANGE || !Factions.CULT.equals(ShadowService.data(o).faction())) continue;
            if (!o.isSpectator()) {
                villainNear = true;
                break;
            }
        }
        long now = sp.level().getGameTime();
        if (!villainNear) {
            // with no cult player around, the clock keeps at least half the grace period in hand
            LAST_STRIKE.put(sp.getUUID(), Math.max(LAST_STRIKE.getOrDefault(sp.getUUID(), now), now - 600));
            // Leaving range while under duty calls struck, which stamps now, so the full grace
            // period starts over.
            if (LEVEL.containsKey(sp.getUUID())) struck(sp);
            return;
        }

        // The first sighting with no stamp starts the clock at now, so since is 0.
        long since = now - LAST_STRIKE.computeIfAbsent(sp.getUUID(), k -> now);
        // With since counted in ticks: 0-1199 gives 0, 1200-1599 gives 1, 1600-1999 gives 2, and
        // 2000 or more caps at 3.
        int lvl = since < GRACE ? 0 : 1 + (int) Math.min(2, (since - GRACE) / STEP);
        int was = level(sp);

        // Level 0 stores nothing, so level() keeps reporting 0 during grace.
        if (lvl == 0) return;
        LEVEL.put(sp.getUUID(), lvl);

        // Warns only when the level rises, using keys warn.1 to warn.3, so a held level stays
        // quiet.
        if (lvl > was) {
            sp.sendSystemMessage(Component.translatable("duty.eminence.warn." + lvl).withStyle(ChatFormatting.DARK_RED));
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1f, 0.6f);
        }

        // Effects are 3-second refreshes so they lapse within seconds of the
        // player either slaying something, leaving the zone, or logging off.
        sp.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, lvl - 1, false, false, true));
        // Slowness amplifier is 0 at level 2 and 1 at level 3. Weakness amplifier runs 0 to 2.
        if (lvl >= 2) sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, lvl - 2, false, false, true));
        if (lvl >= 3) {
            sp.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 1, false, false, true));
            // At level 3 this drains 6 mana per second, floored at 0.
            d.setMana(Math.max(0, d.mana() - 6));
        }
    }

    /**
     * Drops both entries, so the next tick treats the player as never struck.
     */
    public static void forget(ServerPlayer sp) {
        LAST_STRIKE.remove(sp.getUUID());
        LEVEL.remove(sp.getUUID());
    }
}
