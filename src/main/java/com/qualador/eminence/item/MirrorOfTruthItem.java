/*
 * On a server-side use, finds every living entity other than the user within forty blocks of the
 * user's bounding box, strips its invisibility, makes it glow and marks it with particles. It then
 * spawns a ring effect, plays two sounds, reports how many were revealed in the action bar and
 * starts the item's cooldown. On the client the method only returns the sided success result.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.entity.ShadowFxEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Reveals invisible creatures around the user and makes them glow. */
public class MirrorOfTruthItem extends Item {
    /**
     * Added on each side of the player's bounding box, so the search covers the hitbox plus forty
     * blocks in every direction; half of it, 20, is also passed as the ring effect's size.
     */
    private static final int RADIUS = 40;
    /**
     * Length in ticks; at twenty ticks a second, 900 is a 45-second cooldown.
     */
    private static final int COOLDOWN = 900;

    public MirrorOfTruthItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // All revealing and feedback runs only on the server, so the client goes straight to the
        // return.
        if (level instanceof ServerLevel sl) {
            int revealed = 0;
            AABB box = player.getBoundingBox().inflate(RADIUS);
            // The filter excludes the user and dead entities, so the count covers only other
            // living entities inside the box.
            for (LivingEntity entity : sl.getEntitiesOfClass(LivingEntity.class, box, e -> e != player && e.isAlive())) {
                // strip the invisibility layers
                entity.removeEffect(MobEffects.INVISIBILITY);
                // Clearing the invisible flag as well as the effect also covers entities made
                // invisible without the potion effect.
                entity.setInvisible(false);
                // mark the entity as seen — a glow the caster can track
                entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 240, 0, false, false));
                // The glow above lasts 240 ticks at amplifier zero with ambient and particles off;
                // these six end-rod particles sit at sixty percent of the entity's height.
                sl.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY(0.6), entity.getZ(),
                        6, 0.2, 0.4, 0.2, 0.02);
                revealed++;
            }
            // ring pulse around the caster plus resonance and beacon chimes
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, player.position().add(0, 0.1, 0),
                    0f, 0f, 0f, RADIUS * 0.5f, 24, 0xFFE8F4FF);
            sl.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.PLAYERS, 1.5f, 0.6f);
            sl.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                    SoundSource.PLAYERS, 0.8f, 1.6f);
            // The count is the translation argument, and true sends it to the action bar, so a use
            // that finds nothing still reports zero.
            player.displayClientMessage(Component.translatable("item.eminence.mirror_of_truth.revealed", revealed)
                    .withStyle(ChatFormatting.AQUA), true);
            // The cooldown starts even when nothing was revealed.
            player.getCooldowns().addCooldown(this, COOLDOWN);
        }
        // sidedSuccess gives success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.eminence.mirror_of_truth.tip").withStyle(ChatFormatting.AQUA));
    }
}
