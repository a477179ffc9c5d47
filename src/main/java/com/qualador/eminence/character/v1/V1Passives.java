package com.qualador.eminence.character.v1;

import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.food.FoodData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * V1's passives: a stock of dashes that refills over time, and a hunger bar
 * held fixed at 17 with no saturation or exhaustion.
 */
public final class V1Passives {
    /** Max dashes stocked. */
    public static final int DASHES = 3;
    /** Ticks to refill one dash. */
    public static final int DASH_REFILL = 26;
    /** Cooldown set on each dash, in ticks. */
    public static final int DASH_GAP = 5;
    /** Invulnerability ticks granted on a dash. */
    public static final int DASH_IFRAMES = 6;

    /**
     * This is each player's dash stock. It is fractional so it can refill a little each tick. A
     * missing entry means a full stock of DASHES.
     */
    private static final Map<UUID, Float> STAMINA = new HashMap<>();

    private V1Passives() {
    }

    /**
     * Spend one dash. Does nothing with no charge left.
     */
    public static void dash(ServerPlayer sp, int dir) {
        // A player with no entry starts full, and a dash needs at least one whole charge.
        float st = STAMINA.getOrDefault(sp.getUUID(), (float) DASHES);
        if (st < 1f) return;
        STAMINA.put(sp.getUUID(), st - 1f);
        var d = ShadowService.data(sp);
        // The cooldown is set on the server and sent to the client under the same key and length.
        d.setCooldown("combat_roll", DASH_GAP);
        PacketDistributor.sendToPlayer(sp,
                new Payloads.Cooldown("combat_roll", DASH_GAP));
        ShadowService.grantIframes(sp, DASH_IFRAMES);
        sp.resetFallDistance();
        ServerLevel l = sp.serverLevel();
        l.sendParticles(V1Kit.BLUE, sp.getX(), sp.getY() + 0.9, sp.getZ(), 10, 0.3, 0.5, 0.3, 0);
        l.sendParticles(ParticleTypes.CLOUD, sp.getX(), sp.getY() + 0.3, sp.getZ(), 4, 0.2, 0.1, 0.2, 0.02);
        l.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.PLAYERS, 0.5f, 1.8f);
    }

    /** Coin ticking, stamina regen and the hunger lock; call every server tick. */
    public static void tick(MinecraftServer server) {
        // Coins tick once per server tick, independent of whether any player has this kit active.
        Coins.tick(server);
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!V1Kit.active(sp)) {
                // Leaving the kit drops the stock, so switching back starts with a full set.
                STAMINA.remove(sp.getUUID());
                continue;
            }
            // One dash's worth of stamina every DASH_REFILL ticks, up to the cap.
            float st = STAMINA.getOrDefault(sp.getUUID(), (float) DASHES);
            // Regen is 1/26 of a dash per tick, so an empty stock of 3 refills in 78 ticks.
            if (st < DASHES) STAMINA.put(sp.getUUID(), Math.min(DASHES, st + 1f / DASH_REFILL));
            // The hunger bar stays fixed at 17.
            FoodData food = sp.getFoodData();
            // Saturation and exhaustion are zeroed every tick, so the bar never drains. At 17,
            // vanilla food healing, which needs 18, doesn't run. Sprinting, which needs more than
            // 6, stays possible.
            if (food.getFoodLevel() != 17) food.setFoodLevel(17);
            food.setSaturation(0);
            food.setExhaustion(0);
        }
    }

    /** Forget a player's dash charges. */
    public static void forget(ServerPlayer sp) {
        STAMINA.remove(sp.getUUID());
    }
}
