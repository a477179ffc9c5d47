/*
 * On the server, this picks one boss type at random from the supplied list and places a fresh
 * instance eight blocks ahead of the player on the surface. The boss faces the player and targets
 * them. A shadow pillar in the item's colour marks the spot and two summoning sounds play. The
 * item is used up unless the player is in creative mode. On the client the use only reports
 * success, and the tooltip line comes from a translation key built from key.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.GeoBoss;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Summons a random boss from the {@link #bosses} list in front of the player; it spawns with the
 * shadow pillar and summoning sounds.
 */
public class BossSummonItem extends Item {
    /**
     * Must be non-empty, because use() calls nextInt(bosses.size()), which throws for a size of
     * zero. Each supplier is resolved on every use, not at construction.
     */
    private final List<Supplier<? extends EntityType<? extends GeoBoss>>> bosses;
    private final String key;
    /**
     * Passed straight to ShadowFxEntity.spawn as the pillar colour.
     */
    private final int color;

    public BossSummonItem(Properties props, String key, int color, List<Supplier<? extends EntityType<? extends GeoBoss>>> bosses) {
        super(props);
        this.key = key;
        this.color = color;
        this.bosses = bosses;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel sl)) return InteractionResultHolder.success(stack);
        // With pitch 0, directionFromRotation gives a horizontal unit vector along the player's
        // yaw. scale(8) therefore puts the point eight blocks ahead at the player's own height,
        // and only x and z are kept below.
        Vec3 at = player.position().add(Vec3.directionFromRotation(0, player.getYRot()).scale(8));
        // The non-leaf heightmap supplies the ground height for that column, so tree leaves do not
        // lift the boss.
        BlockPos top = sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(at));
        GeoBoss boss = bosses.get(sl.random.nextInt(bosses.size())).get().create(sl);
        // create can return null; in that case the stack is kept and the use fails.
        if (boss == null) return InteractionResultHolder.fail(stack);
        // Adding 180 to the player's yaw turns the boss to face the player, e.g. a player at yaw
        // 90 gets a boss at yaw 270.
        boss.moveTo(at.x, top.getY(), at.z, player.getYRot() + 180F, 0);
        boss.setTarget(player);
        sl.addFreshEntity(boss);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, boss.position(), 0, 0, 0, 1.4F, 30, color);
        sl.playSound(null, player.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.5F, 0.6F);
        sl.playSound(null, player.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.5F, 0.8F);
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.eminence." + key + ".tip").withStyle(ChatFormatting.GOLD));
    }
}
