/*
 * Grants 30 seconds of Strength II and Speed II plus 8 seconds of Regeneration II.
 * Scheduler.after, given the same HIGH delay, queues a crash of Weakness, Hunger, Wither and
 * Nausea with a red action-bar message. A 1500-tick cooldown is set on each server use and checked
 * on both sides before anything happens.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.progression.Scheduler;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * ~30s of instant power, then a crash of debuffs. A cooldown keeps repeated use from stacking.
 */
public class DiablosDropItem extends Item {
    /**
     * Serves both as the boost duration and as the delay handed to Scheduler.after, so changing it
     * moves the boost end and the crash together.
     */
    private static final int HIGH = 600; // 30s in ticks

    public DiablosDropItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checked before the side split, so during the cooldown both client and server refuse and
        // the stack is kept.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            // Amplifier 1 means level II; durations are in ticks, 20 per second.
            sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, HIGH, 1));
            sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, HIGH, 1));
            sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160, 1));
            sl.playSound(null, sp.blockPosition(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1F, 0.6F);
            sl.playSound(null, sp.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.PLAYERS, 0.6F, 1.6F);
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE, sp.getX(), sp.getY(1.0), sp.getZ(), 30, 0.4, 0.6, 0.4, 0.02);
            // The lambda captures this sp object, so the crash is applied to that same player
            // instance when it runs.
            Scheduler.after(sl, HIGH, () -> {
                // If the player is dead by then, the whole crash is skipped.
                if (!sp.isAlive()) return;
                // Weakness II lasts 900 ticks, so counting from the 600-tick mark it ends at 1500,
                // the same tick the cooldown set below runs out.
                sp.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 900, 1));
                sp.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 2));
                sp.addEffect(new MobEffectInstance(MobEffects.WITHER, 160, 0));
                sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
                sp.displayClientMessage(Component.translatable("item.eminence.diablos_drop.crash").withStyle(ChatFormatting.DARK_RED), true);
            });
            // 1500 ticks is 75 seconds, longer than the 600-tick boost, so a second drop cannot
            // start while the first is active or its crash is still pending.
            player.getCooldowns().addCooldown(this, 1500);
            if (!player.isCreative()) stack.shrink(1);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.eminence.diablos_drop.tip").withStyle(ChatFormatting.RED));
        lines.add(Component.translatable("item.eminence.diablos_drop.warn").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
