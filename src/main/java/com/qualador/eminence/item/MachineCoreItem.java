/*
 * Gives a player who has chosen a faction the "v1" unlock. use() checks for a faction and for an
 * existing "v1", then delegates to wake. wake adds the key to ShadowData.unlocked(), calls
 * ShadowService.sync, and plays beacon and sonic-boom sounds, electric sparks, three bold red
 * lines and a grey hint. Refusals show a grey action-bar message and keep the item.
 */
package com.qualador.eminence.item;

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
 * Using it, once a faction is chosen, adds the "v1" unlock and plays the awakening.
 */
public class MachineCoreItem extends Item {
    public MachineCoreItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the ServerPlayer check is needed, because wake takes its level from
        // sp.serverLevel().
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.success(stack);
        ShadowData d = ShadowService.data(sp);
        // The faction check comes first, so a player without a faction gets the early message
        // whatever their unlocks hold.
        if (!d.hasFaction()) {
            sp.displayClientMessage(Component.translatable("item.eminence.machine_core.early").withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // This guard keeps the awakening one-time for item use, since wake itself adds without
        // checking.
        if (d.unlocked().contains("v1")) {
            sp.displayClientMessage(Component.translatable("item.eminence.machine_core.awake").withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        wake(sp);
        // The stack shrinks only after wake has finished; creative players keep it.
        if (!sp.isCreative()) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    /** the awakening: unlocks "v1", syncs, and plays the sounds, particles and messages. */
    public static void wake(ServerPlayer sp) {
        // wake fetches the data itself and repeats none of use()'s checks, so it runs the whole
        // awakening for any player it is given.
        ShadowData d = ShadowService.data(sp);
        d.unlocked().add("v1");
        // sync follows the add, so it runs against the updated unlock set.
        ShadowService.sync(sp);
        ServerLevel l = sp.serverLevel();
        l.playSound(null, sp.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.2F, 0.6F);
        l.playSound(null, sp.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.6F, 0.5F);
        l.sendParticles(ParticleTypes.ELECTRIC_SPARK, sp.getX(), sp.getY(1.0), sp.getZ(), 60, 0.5, 0.8, 0.5, 0.4);
        // The three wake lines go out in order, each bold red, and the grey italic hint comes
        // after them.
        for (String k : new String[]{"v1.eminence.wake.1", "v1.eminence.wake.2", "v1.eminence.wake.3"})
            sp.sendSystemMessage(Component.translatable(k).withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        sp.sendSystemMessage(Component.translatable("v1.eminence.wake.hint").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.eminence.machine_core.tip").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
