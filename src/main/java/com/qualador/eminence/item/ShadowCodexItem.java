package com.qualador.eminence.item;

import com.qualador.eminence.client.ClientHooks;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The Shadow Garden's book: using it opens the Shadow menu, as the menu key does. */
public class ShadowCodexItem extends Item {
    public ShadowCodexItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen lives on the client, so only the client copy opens it. ClientHooks is
        // resolved only when this branch runs, so a dedicated server never loads it.
        if (level.isClientSide) ClientHooks.openMenu();
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
