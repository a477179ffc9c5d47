/*
 * Trades a stack of shards for one point of a player's shadow infusion, kept in ShadowData fetched
 * from ShadowService. The server path first refuses when infusion is already at the cap, then
 * refuses outside creative mode when the held stack has fewer than ten shards. Otherwise it raises
 * infusion, reapplies attributes, marks the data dirty and removes ten shards, with sound,
 * particles and an action-bar message.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Nightmare Shard — consumed PER_INFUSION at a time to raise the player's shadow
 * infusion by one, up to MAX_INFUSION.
 */
public class NightmareShardItem extends Item {
    /**
     * Shards removed per point, and also the minimum held stack size outside creative, so reaching
     * three points costs thirty shards.
     */
    public static final int PER_INFUSION = 10;
    /**
     * Compared with >=, so any value at or above the cap is refused.
     */
    public static final int MAX_INFUSION = 30;

    public NightmareShardItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Client-side calls only return success; every check and change runs for the server
        // player.
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.success(stack);

        ShadowData d = ShadowService.data(sp);
        if (d.infusion() >= MAX_INFUSION) {
            sp.displayClientMessage(Component.translatable("item.eminence.nightmare_shard.max")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // Only the stack in the using hand counts, so nine shards in hand fail even with more
        // elsewhere; creative players skip this check.
        if (stack.getCount() < PER_INFUSION && !sp.isCreative()) {
            sp.displayClientMessage(Component.translatable("item.eminence.nightmare_shard.need", PER_INFUSION)
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }

        // Attributes are reapplied after the increment so they reflect the new infusion value.
        d.setInfusion(d.infusion() + 1);
        ShadowService.applyAttributes(sp);
        ShadowService.markDirty(sp);
        // In creative mode infusion rises without consuming shards.
        if (!sp.isCreative()) stack.shrink(PER_INFUSION);

        sp.level().playSound(null, sp.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1f, 0.6f);
        sp.serverLevel().sendParticles(ParticleTypes.REVERSE_PORTAL, sp.getX(), sp.getY(1), sp.getZ(),
                40, 0.4, 0.7, 0.4, 0.05);
        // Reads infusion after the increment, so the second successful use reports 2 of 30.
        sp.displayClientMessage(Component.translatable("item.eminence.nightmare_shard.used", d.infusion(), MAX_INFUSION)
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.eminence.nightmare_shard.tip", PER_INFUSION)
                .withStyle(ChatFormatting.GRAY));
    }
}
