/*
 * On the server, this lets a player whose active character fails Rebirth.cult set the
 * grimoire-read flag in their ShadowData, once. The read plays enchant and soul particles,
 * enchanting-table and wither sounds, and a purple chat line. It follows the same steps as the
 * Diablos bead, with only the cult test inverted and different effects and message keys. Refusals
 * use action-bar messages and keep the item.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * Reading it marks the grimoire read for a non-cult character, once, and announces when all
 * rebirth requirements are met.
 */
public class ForbiddenGrimoireItem extends Item {
    public ForbiddenGrimoireItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Client calls and non-server players receive success without touching any data.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp))
            return InteractionResultHolder.success(stack);
        ShadowData d = ShadowService.data(sp);
        // Rejects both a player without a character and a cult character; hasCharacter guards the
        // active() read.
        if (!d.hasCharacter() || Rebirth.cult(d.active())) {
            sp.displayClientMessage(Component.translatable("item.eminence.forbidden_grimoire.not_cult"), true);
            return InteractionResultHolder.fail(stack);
        }
        // A second read keeps the stack and only shows a message.
        if (d.grimoireRead()) {
            sp.displayClientMessage(Component.translatable("item.eminence.forbidden_grimoire.already"), true);
            return InteractionResultHolder.fail(stack);
        }

        // Setting the flag and syncing before the Rebirth.missing check means the ready message
        // already counts this read.
        d.setGrimoireRead(true);
        ShadowService.sync(sp);
        sl.sendParticles(ParticleTypes.ENCHANT, sp.getX(), sp.getY(1.2), sp.getZ(), 80, 0.6, 0.8, 0.6, 1.2);
        sl.sendParticles(ParticleTypes.SOUL, sp.getX(), sp.getY(1.0), sp.getZ(), 30, 0.5, 0.6, 0.5, 0.04);
        sl.playSound(null, sp.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.5F, 0.5F);
        sl.playSound(null, sp.blockPosition(), SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.6F, 1.6F);
        sp.sendSystemMessage(Component.translatable("item.eminence.forbidden_grimoire.read").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        if (Rebirth.missing(d) == Rebirth.Missing.NONE)
            sp.sendSystemMessage(Component.translatable("item.eminence.forbidden_grimoire.ready").withStyle(ChatFormatting.LIGHT_PURPLE));
        // The item is consumed only after every check has passed; creative players keep it.
        if (!sp.isCreative()) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.eminence.forbidden_grimoire.tip").withStyle(ChatFormatting.DARK_PURPLE));
    }
}
