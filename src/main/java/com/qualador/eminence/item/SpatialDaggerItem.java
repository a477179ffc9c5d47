/*
 * Lets a player who has not yet joined a faction tear open a rift and then pick one. On the
 * server, use refuses with a status message once ShadowData reports a faction; otherwise it
 * swings, calls tear and puts the item on a 40-tick cooldown. tear spawns the arc and portal
 * effects at one point ahead of the player and queues particle bursts through Scheduler. A final
 * callback checks the faction again before sending the payload that opens the faction screen.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class SpatialDaggerItem extends Item {
    public SpatialDaggerItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The faction check runs only on the server; the client side always returns success.
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            ShadowData d = ShadowService.data(sp);
            if (d.hasFaction()) {
                sp.displayClientMessage(Component.translatable("item.eminence.spatial_dagger.used"), true);
                return InteractionResultHolder.fail(stack);
            }
            sp.swing(hand, true);
            tear(sl, sp);
            // The cooldown is keyed on the item, so every spatial dagger the player carries is
            // blocked for 40 ticks.
            sp.getCooldowns().addCooldown(this, 40);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    /** Slashes a rift open in front of the player, then opens the faction screen if no faction was chosen meanwhile. */
    public static void tear(ServerLevel sl, ServerPlayer sp) {
        // The rift point sits 2.4 blocks out along the look direction from the eyes. Every effect
        // and burst below reuses this fixed point, even if the player moves.
        Vec3 at = sp.getEyePosition().add(sp.getLookAngle().scale(2.4));
        sl.playSound(null, sp.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2f, 0.6f);
        sl.playSound(null, sp.blockPosition(), SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.PLAYERS, 1.4f, 0.5f);
        // The slash arc, the portal where it hangs, and reverse-portal particles while it stays open.
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, at, sp.getYRot(), sp.getXRot(), 70f, 1.8f, 10, 0xFFB48CFF);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PORTAL, at, sp.getYRot(), 0f, 0f, 1.6f, 40, 0xFF8A4CFF);
        // Ten bursts run at delays 0, 3, ..., 27. k copies the loop counter for the lambda, and
        // the portal sound plays once, with the burst at delay 15.
        for (int t = 0; t < 30; t += 3) {
            int k = t;
            Scheduler.after(sl, t, () -> {
                sl.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 16, 0.5, 0.9, 0.5, 0.05);
                if (k == 15) sl.playSound(null, sp.blockPosition(), SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.5f, 1.4f);
            });
        }
        // Delay 32 lands after the last burst. The faction is read again here, so a player who
        // chose one in the meantime, or died, gets no screen.
        Scheduler.after(sl, 32, () -> {
            if (sp.isAlive() && !ShadowService.data(sp).hasFaction())
                PacketDistributor.sendToPlayer(sp, new Payloads.OpenFaction(true));
        });
    }

    @Override
    public boolean isFoil(ItemStack stack) { return true; }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.eminence.spatial_dagger.tip").withStyle(ChatFormatting.DARK_PURPLE));
        tip.add(Component.translatable("item.eminence.spatial_dagger.tip2").withStyle(ChatFormatting.GRAY));
    }
}
