package com.qualador.eminence.util;

import com.qualador.eminence.EminenceMod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The Sophisticated Backpacks magnet, used from outside the backpack's GUI.
 *
 * <p>Drops torn down by a destructive move are gathered and handed to the magnet's {@code pickup()},
 * which returns whatever did not fit; the rest goes to the inventory.
 *
 * <p>Everything here is reached reflectively and is a no-op when Sophisticated Backpacks is
 * absent or the reflection fails.
 */
public final class Magnet {
    private Magnet() {}

    // per-player "is a magnet equipped" cache, valid for the current tick only
    private static final Map<UUID, long[]> CACHE = new HashMap<>();          // uuid -> {tick, has?1:0}
    /**
     * Drops per player, filled by collect and emptied by flush. Both maps are plain HashMaps
     * without locking, so every caller must run on the same thread.
     */
    private static final Map<UUID, List<ItemStack>> PENDING = new HashMap<>();

    public static boolean has(ServerPlayer p) {
        // Keyed on the server tick, so one sweep that breaks thousands of blocks scans the
        // player's backpacks once, not once per block.
        long now = p.server.getTickCount();
        long[] c = CACHE.get(p.getUUID());
        if (c != null && c[0] == now) return c[1] == 1;
        boolean yes = !magnets(p).isEmpty();
        CACHE.put(p.getUUID(), new long[] {now, yes ? 1 : 0});
        return yes;
    }

    /** Every reachable magnet wrapper (one per magnet upgrade found on a backpack the player carries). */
    private static List<Object> magnets(ServerPlayer p) {
        List<Object> out = new ArrayList<>();
        // If reflection is unavailable, has is always false and collect is never reached from
        // BlockBreaker.
        if (!reflect()) return out;
        // candidate backpack stacks: main inventory, armor slots, and Curios slots
        List<ItemStack> packs = new ArrayList<>();
        for (ItemStack s : p.getInventory().items) if (isBackpack(s)) packs.add(s);
        for (ItemStack s : p.getInventory().armor) if (isBackpack(s)) packs.add(s);
        IItemHandler curios = curios(p);
        if (curios != null) {
            for (int i = 0; i < curios.getSlots(); i++)
                if (isBackpack(curios.getStackInSlot(i))) packs.add(curios.getStackInSlot(i));
        }
        for (ItemStack pack : packs) {
            try {
                // fromStack is static, hence the null receiver.
                Object wrapper = fromStack.invoke(null, pack);
                Object handler = getUpgradeHandler.invoke(wrapper);
                // keep only the magnet upgrade wrappers, matched by concrete wrapper type
                Map<?, ?> wrappers = (Map<?, ?>) getSlotWrappers.invoke(handler);
                for (Object w : wrappers.values()) {
                    if (w == null) continue;
                    // Matched by simple class name. The resolved pickup method belongs to this
                    // type, so flush needs these wrappers.
                    if (w.getClass().getSimpleName().equals("MagnetUpgradeWrapper")) out.add(w);
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // One bad backpack is skipped; the others are still searched.
                EminenceMod.LOGGER.debug("[eminence] backpack lookup failed", ex);
            }
        }
        return out;
    }

    private static boolean isBackpack(ItemStack s) {
        if (s.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.getItem());
        return id.getNamespace().equals("sophisticatedbackpacks") && id.getPath().endsWith("backpack");
    }

    @Nullable
    private static IItemHandler curios(ServerPlayer p) {
        if (getCuriosInventory == null) return null;
        try {
            Object opt = getCuriosInventory.invoke(null, p);
            // Curios hands back an Optional; an empty one means no curios slots.
            if (!(opt instanceof Optional<?> o) || !o.isPresent()) return null;
            return (IItemHandler) getEquippedCurios.invoke(o.get());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // ---- reflection, resolved once ----

    private static boolean reflected;
    private static boolean available;
    private static Method fromStack;          // BackpackWrapper.fromStack(ItemStack)
    private static Method getUpgradeHandler;  // IStorageWrapper.getUpgradeHandler()
    private static Method getSlotWrappers;    // UpgradeHandler.getSlotWrappers()
    private static Method pickup;             // MagnetUpgradeWrapper.pickup(Level, ItemStack, boolean)
    private static Method getCuriosInventory; // CuriosApi.getCuriosInventory(LivingEntity)
    private static Method getEquippedCurios;  // ICuriosItemHandler.getEquippedCurios()

    private static boolean reflect() {
        if (reflected) return available;
        // Set before trying, so a failed lookup is never retried and its warning logs once.
        reflected = true;
        // Curios is not resolved either in this case, which costs nothing because no backpack can
        // exist.
        if (!ModList.get().isLoaded("sophisticatedbackpacks")) return false;
        try {
            fromStack = Class.forName("net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper").getMethod("fromStack", ItemStack.class);
            getUpgradeHandler = Class.forName("net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper").getMethod("getUpgradeHandler");
            getSlotWrappers = Class.forName("net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler").getMethod("getSlotWrappers");
            pickup = Class.forName("net.p3pp3rf1y.sophisticatedcore.upgrades.magnet.MagnetUpgradeWrapper")
                    .getMethod("pickup", Level.class, ItemStack.class, boolean.class);
            // Reached only after all four backpack methods resolve.
            available = true;
        } catch (ReflectiveOperationException ex) {
            // SB was found but its API could not be reached. Say so instead of going quietly deaf.
            EminenceMod.LOGGER.warn("[eminence] Sophisticated Backpacks found but its magnet could not be reached: {}", ex.toString());
        }
        // curios is optional, and failing to reach it only loses the curios slot search
        if (ModList.get().isLoaded("curios")) {
            try {
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                getCuriosInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
                getEquippedCurios = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler")
                        .getMethod("getEquippedCurios");
            } catch (ReflectiveOperationException ignored) {}
        }
        return available;
    }

    // ---- collection ----

    /**
     * Record what a destructive move is about to tear down, so it can be gathered later.
     * Uses the held tool when it is correct for the block.
     */
    public static void collect(ServerPlayer p, ServerLevel level, BlockPos pos, BlockState state) {
        ItemStack tool = toolFor(p, state);
        // A null block entity suffices because breakAt refuses blocks that have one.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, p, tool);
        if (drops.isEmpty()) return;
        PENDING.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).addAll(drops);
    }

    /** The real hand tool when it would drop this, otherwise a bare right-class tool so the block still yields. */
    private static ItemStack toolFor(ServerPlayer p, BlockState state) {
        ItemStack hand = p.getMainHandItem();
        if (!hand.isEmpty() && hand.isCorrectToolForDrops(state)) return hand;
        // Checked in this order, so a block in several tags gets a pickaxe first.
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return new ItemStack(Items.DIAMOND_PICKAXE);
        if (state.is(BlockTags.MINEABLE_WITH_AXE)) return new ItemStack(Items.DIAMOND_AXE);
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) return new ItemStack(Items.DIAMOND_SHOVEL);
        if (state.is(BlockTags.MINEABLE_WITH_HOE)) return new ItemStack(Items.DIAMOND_HOE);
        // Blocks needing no tool still drop with an empty stack. Tool-only blocks outside these
        // tags drop nothing.
        return ItemStack.EMPTY;
    }

    /** Push every gathered stack into its player's magnets; the remainder lands in the inventory or is dropped. */
    public static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        for (Map.Entry<UUID, List<ItemStack>> en : PENDING.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null) continue; // they logged out with a move mid-flight; the blocks are still gone
            // Merged first so each magnet receives full stacks instead of many singles.
            List<ItemStack> merged = merge(en.getValue());
            // Scanned again because the player may have removed the backpack since collect. With
            // no magnets, everything goes to the inventory.
            List<Object> mags = magnets(p);
            for (ItemStack st : merged) {
                ItemStack left = st;
                for (Object m : mags) {
                    // Each magnet receives what the previous one refused.
                    if (left.isEmpty()) break;
                    try {
                        left = (ItemStack) pickup.invoke(m, p.level(), left, false);
                    } catch (ReflectiveOperationException | RuntimeException ex) {
                        // A failing magnet ends the attempt for this stack; the rest goes to the
                        // inventory.
                        break;
                    }
                }
                // add shrinks left by what it stored, so only the leftover is dropped.
                if (!left.isEmpty() && !p.getInventory().add(left)) p.drop(left, false);
            }
            p.inventoryMenu.broadcastChanges();
        }
        // Cleared after the loop because removing during iteration would throw. Drops of offline
        // players are discarded here.
        PENDING.clear();
    }

    /** Stack identical drops together. */
    private static List<ItemStack> merge(List<ItemStack> in) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : in) {
            // A copy keeps collect's drop stacks unchanged.
            ItemStack rest = s.copy();
            for (ItemStack o : out) {
                if (rest.isEmpty()) break;
                // Stacks never exceed their max size. Seventy single cobblestone merge into 64 +
                // 6.
                if (!ItemStack.isSameItemSameComponents(o, rest) || o.getCount() >= o.getMaxStackSize()) continue;
                int move = Math.min(rest.getCount(), o.getMaxStackSize() - o.getCount());
                o.grow(move);
                rest.shrink(move);
            }
            if (!rest.isEmpty()) out.add(rest);
        }
        return out;
    }

    /** Forget a player's cached magnet state and pending drops. */
    public static void forget(ServerPlayer p) {
        // Without this, a departed player's cache entry stays in CACHE indefinitely.
        CACHE.remove(p.getUUID());
        PENDING.remove(p.getUUID());
    }
}
