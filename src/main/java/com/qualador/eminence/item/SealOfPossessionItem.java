/*
 * Summons the Possessed entity eight blocks ahead of the user on the surface, facing back toward
 * them and targeting them, with a visual-only lightning bolt and a roar. Outside creative mode use
 * is refused during the day and a successful use removes one seal; creative mode skips both. The
 * client side only returns success.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.entity.mob.Possessed;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Seal of Possession — summons the Possessed boss in front of the user, targeting them.
 * Outside creative mode it only works at night and is consumed on use.
 */
public class SealOfPossessionItem extends Item {
    public SealOfPossessionItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel sl)) return InteractionResultHolder.success(stack);

        // The day check comes before anything is created, so a refused use spawns nothing and
        // keeps the seal.
        if (!player.isCreative() && sl.isDay()) {
            player.displayClientMessage(Component.translatable("item.eminence.seal_of_possession.day"), true);
            return InteractionResultHolder.fail(stack);
        }

        // spawn in front of the caster on the surface
        var dir = Vec3.directionFromRotation(0, player.getYRot());
        // The direction uses yaw with pitch zero, so looking up or down never moves the spot off
        // the horizontal eight-block offset.
        Vec3 at = player.position().add(dir.scale(8));
        // Only the Y of this position is used: the top of that column's motion-blocking blocks,
        // leaves ignored, so the boss stands on the ground rather than on tree canopy.
        BlockPos top = sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(at));

        Possessed boss = ModEntities.POSSESSED.get().create(sl);
        // A failed create ends the use before anything is spawned or consumed.
        if (boss == null) return InteractionResultHolder.fail(stack);
        // Yaw plus 180 turns the boss to face the player; x and z keep the exact fractional spot
        // while the height comes from the heightmap.
        boss.moveTo(at.x, top.getY(), at.z, player.getYRot() + 180f, 0f);
        boss.setTarget(player);
        sl.addFreshEntity(boss);

        // possession flare
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(sl);
        if (bolt != null) {
            bolt.moveTo(at.x, top.getY(), at.z);
            // A visual-only bolt deals no damage and starts no fire.
            bolt.setVisualOnly(true);
            sl.addFreshEntity(bolt);
        }
        sl.playSound(null, player.blockPosition(), ModSounds.BOSS_ROAR.get(), SoundSource.HOSTILE, 2f, 0.9f);

        // One seal is removed only after the boss has been added to the level.
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.eminence.seal_of_possession.tip").withStyle(ChatFormatting.DARK_RED));
    }
}
