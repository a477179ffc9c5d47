package com.qualador.eminence.character.v1;

import com.qualador.eminence.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** V1 event hooks: the passive tick, fall immunity, cleanup, and the anvil recipe and command
 *  that hand out the Machine Core. */
@EventBusSubscriber(modid = "eminence")
public final class V1Events {
    private V1Events() {}

    /** V1 passive tick on the server post-tick. */
    @SubscribeEvent
    public static void onTick(final ServerTickEvent.Post e) {
        V1Passives.tick(e.getServer());
    }

    /** No fall damage while the kit is active. */
    @SubscribeEvent
    public static void onFall(final LivingFallEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp && V1Kit.active(sp)) {
            // Zeroing both distance and multiplier leaves no fall damage to apply.
            e.setDistance(0);
            e.setDamageMultiplier(0);
        }
    }

    /** Anvil: Nether Star renamed "V1" with an empty right slot -&gt; Machine Core. */
    @SubscribeEvent
    public static void onAnvil(final AnvilUpdateEvent e) {
        // Only a bare Nether Star qualifies; anything in the right slot cancels the recipe.
        if (!e.getLeft().is(Items.NETHER_STAR) || !e.getRight().isEmpty()) return;
        String name = e.getName();
        // The name is trimmed and compared case-insensitively, so " v1 " also matches.
        if (name == null || !name.trim().equalsIgnoreCase("V1")) return;
        e.setOutput(new ItemStack(ModItems.MACHINE_CORE.get()));
        // 30 levels.
        e.setCost(30);
        e.setMaterialCost(1);
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops per-player passive state so it does not outlive the session.
        if (e.getEntity() instanceof ServerPlayer sp) V1Passives.forget(sp);
    }

    @SubscribeEvent
    public static void onStop(final ServerStoppingEvent e) {
        Coins.clear();
    }

    /** /eminence machine — grants a Machine Core (permission level 2). */
    @SubscribeEvent
    public static void onCommands(final net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        e.getDispatcher().register(net.minecraft.commands.Commands.literal("eminence")
            .then(net.minecraft.commands.Commands.literal("machine")
            .requires(s -> s.hasPermission(net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
            .executes(c -> {
                // Non-player sources, such as the console, make this throw, and the command fails.
                ServerPlayer sp = c.getSource().getPlayerOrException();
                // If the inventory is full, the core is dropped at the player's feet instead.
                if (!sp.addItem(new ItemStack(ModItems.MACHINE_CORE.get())))
                    sp.drop(new ItemStack(ModItems.MACHINE_CORE.get()), false);
                return 1;
            })));
    }

    /** Roll a Machine Core with the given chance; empty stack otherwise. */
    public static ItemStack roll(final net.minecraft.util.RandomSource r, final float chance) {
        // nextFloat is in [0, 1), so a chance of 0 or less never yields a core and 1 or more
        // always does. A chance of 0.25 succeeds a quarter of the time.
        return r.nextFloat() < chance ? new ItemStack(ModItems.MACHINE_CORE.get()) : ItemStack.EMPTY;
    }
}
