package com.qualador.eminence.item;

import com.qualador.eminence.progression.ShadowService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Consumed to forget the active character's skill tree, refunding every point spent in it. */
public class ShardOfOblivionItem extends Item {
    public ShardOfOblivionItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; the reset and the consumption happen on the server.
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.success(stack);
        // With no character there is nothing to forget, so the shard is refused and kept.
        if (!ShadowService.data(sp).hasCharacter()) {
            sp.displayClientMessage(Component.translatable("item.eminence.shard_of_oblivion.no_character"), true);
            return InteractionResultHolder.fail(stack);
        }
        // Clears the skills, reapplies the attributes and syncs the client.
        ShadowService.resetSkills(sp);
        // Creative players keep the shard.
        if (!sp.isCreative()) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
}
