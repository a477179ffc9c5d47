package com.qualador.eminence.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Who gets a boss's loot: everyone, split by how much of its damage they dealt.
 *
 * <p>The table is rolled once per contributor with that contributor as the killer.
 */
public final class DamageShares {
    /**
     * Drop a victim's ledger after this long unhit.
     */
    private static final long FORGET = 20 * 60;
    /**
     * Below this share a contributor gets nothing.
     */
    public static final float MIN_SHARE = 0.05f;

    private static final class Ledger {
        /**
         * Insertion order is first-hit order. The sort in peek is stable, so equal shares keep
         * that order.
         */
        final Map<UUID, Float> dealt = new LinkedHashMap<>();
        long last;
    }

    private static final Map<UUID, Ledger> LEDGERS = new HashMap<>();

    private DamageShares() {
    }

    /**
     * Credits a hit to its dealer. Non-positive amounts and self-hits are ignored.
     */
    public static void record(ServerPlayer sp, LivingEntity victim, float amount) {
        // Hits a player deals to themselves never count toward a share.
        if (amount <= 0 || victim == sp) return;
        Ledger l = LEDGERS.computeIfAbsent(victim.getUUID(), k -> new Ledger());
        l.dealt.merge(sp.getUUID(), amount, Float::sum);
        l.last = sp.level().getGameTime();
    }

    /**
     * Shares of victims that have just been settled, kept until {@link #forgetSettled} or the
     * next periodic cleanup in {@link #tick}.
     */
    private static final Map<UUID, List<Map.Entry<ServerPlayer, Float>>> SETTLED = new HashMap<>();

    /**
     * Returns an empty list if the victim was never settled or its entry has been cleared.
     */
    public static List<Map.Entry<ServerPlayer, Float>> settled(LivingEntity victim) {
        return SETTLED.getOrDefault(victim.getUUID(), List.of());
    }

    public static void forgetSettled(LivingEntity victim) {
        SETTLED.remove(victim.getUUID());
    }

    /**
     * Takes the shares for a victim that just died and drops its ledger. The shares are kept
     * until cleared: see {@link #forgetSettled}.
     */
    public static List<Map.Entry<ServerPlayer, Float>> settle(LivingEntity victim, MinecraftServer server) {
        // Shares are read before the ledger is removed, because peek reads that ledger.
        List<Map.Entry<ServerPlayer, Float>> out = peek(victim, server);
        LEDGERS.remove(victim.getUUID());
        // Stored even when empty, so settled() then returns no contributors for this victim.
        SETTLED.put(victim.getUUID(), out);
        return out;
    }

    /**
     * Current shares of online contributors at or above {@link #MIN_SHARE}, largest first,
     * without touching the ledger.
     */
    public static List<Map.Entry<ServerPlayer, Float>> peek(LivingEntity victim, MinecraftServer server) {
        Ledger l = LEDGERS.get(victim.getUUID());
        List<Map.Entry<ServerPlayer, Float>> out = new ArrayList<>();
        if (l == null) return out;
        float total = 0;
        // The total includes offline contributors and those below MIN_SHARE. The returned shares
        // can therefore sum to less than 1. Damage of 90, 6 and 4 gives 0.9 and 0.06, and the 0.04
        // entry is dropped.
        for (float v : l.dealt.values()) total += v;
        if (total <= 0) return out;
        for (var e : l.dealt.entrySet()) {
            // A contributor who is offline is skipped, but their damage still counts in the total.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            float share = e.getValue() / total;
            if (p != null && share >= MIN_SHARE) out.add(Map.entry(p, share));
        }
        out.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        return out;
    }

    /**
     * Rolls the boss's table for each contributor, scaled by their share times the number of
     * contributors, and drops it at them as items only they can pick up.
     */
    public static void shareLoot(ServerLevel sl, LivingEntity boss, List<Map.Entry<ServerPlayer, Float>> shares) {
        int n = shares.size();
        for (var e : shares) {
            ServerPlayer p = e.getKey();
            // The factor is share × number of contributors, so an even split rolls each player a
            // normal table. Two players at 0.6 and 0.4 get factors 1.2 and 0.8.
            for (var stack : roll(sl, boss, p, e.getValue() * n)) {
                ItemEntity it = new ItemEntity(sl, p.getX(), p.getY(0.5), p.getZ(), stack);
                // Only this player can pick the items up, and they can do so at once.
                it.setTarget(p.getUUID());
                it.setNoPickUpDelay();
                sl.addFreshEntity(it);
            }
        }
    }

    public static List<ItemStack> roll(ServerLevel sl, LivingEntity boss, ServerPlayer p, float factor) {
        LootTable table = sl.getServer().reloadableRegistries().getLootTable(boss.getLootTable());
        LootParams params = new LootParams.Builder(sl)
                .withParameter(LootContextParams.THIS_ENTITY, boss)
                .withParameter(LootContextParams.ORIGIN, boss.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, sl.damageSources().playerAttack(p))
                .withParameter(LootContextParams.ATTACKING_ENTITY, p)
                .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, p)
                .create(LootContextParamSets.ENTITY);
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : table.getRandomItems(params)) {
            int count;
            if (stack.getCount() == 1) {
                // A single item cannot be scaled, so the factor is the chance instead, with a
                // second chance for the part above 1.
                count = (sl.random.nextFloat() < factor ? 1 : 0)
                        + (factor > 1 && sl.random.nextFloat() < factor - 1 ? 1 : 0);
            } else {
                // Multi-item stacks scale by rounding but never fall below 1. With 3 items, factor
                // 0.4 gives 1 and factor 1.5 gives 5.
                count = Math.max(1, Math.round(stack.getCount() * factor));
            }
            if (count <= 0) continue;
            // The rolled stack is changed in place, capped at its maximum stack size.
            stack.setCount(Math.min(count, stack.getMaxStackSize()));
            out.add(stack);
        }
        return out;
    }

    public static void tick(MinecraftServer server) {
        // Runs every 200 server ticks (10 s).
        if (server.getTickCount() % 200 != 0) return;
        long now = server.overworld().getGameTime();
        // Drops ledgers whose last hit was more than FORGET ticks ago.
        LEDGERS.values().removeIf(l -> now - l.last > FORGET);
        // Settled shares only need to live briefly after a death.
        SETTLED.clear();
    }
}
