/*
 * Summons a single Zenon ten blocks ahead of the player on the surface, refusing while another
 * Zenon is near. The boss goes through finalizeSpawn as an event spawn, faces and targets the
 * player, and is added to the world. A pillar, a wider ring, smoke and bell and armour sounds mark
 * the point. The invitation is used up outside creative mode, and on the client the use just
 * reports success.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.Zenon;
import com.qualador.eminence.registry.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class InvitationOfTheRoundsItem extends Item {
    public InvitationOfTheRoundsItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl) {
            // already a Zenon nearby — the summon doesn't stack a second one.
            if (!sl.getEntitiesOfClass(Zenon.class, player.getBoundingBox().inflate(64)).isEmpty()) {
                player.displayClientMessage(Component.translatable("item.eminence.invitation_of_the_rounds.busy"), true);
                return InteractionResultHolder.fail(stack);
            }
            // Pitch 0 keeps the direction horizontal, so the spawn point is ten blocks ahead at
            // the player's height until the heightmap sets y.
            Vec3 dir = Vec3.directionFromRotation(0, player.getYRot());
            Vec3 at = player.position().add(dir.scale(10));
            // Uses the non-leaf heightmap, so treetops do not lift the boss.
            BlockPos top = sl.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, BlockPos.containing(at));
            Zenon boss = ModEntities.ZENON.get().create(sl);
            // If create returns null, the use fails and the stack is kept.
            if (boss == null) return InteractionResultHolder.fail(stack);
            boss.moveTo(at.x, top.getY(), at.z, player.getYRot() + 180F, 0);
            // finalizeSpawn runs after moveTo, so the difficulty is read at the spawn column, and
            // before addFreshEntity, so the boss is set up before entering the world. The null
            // argument passes no spawn group data.
            boss.finalizeSpawn(sl, sl.getCurrentDifficultyAt(top), MobSpawnType.EVENT, null);
            boss.setTarget(player);
            sl.addFreshEntity(boss);
            // shadow pillar + ring mark the summon point; bell + armour sounds accompany it.
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, new Vec3(at.x, top.getY(), at.z), 0, 0, 0, 1.4F, 30, 0xFFF2EEE8);
            // The ring sits 0.1 above the surface, at size argument 5.0 against the pillar's 1.4.
            // Both effects use the computed point, not the boss's position.
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, new Vec3(at.x, top.getY() + 0.1, at.z), 0, 0, 0, 5.0F, 30, 0xFFE0202A);
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, top.getY() + 1, at.z, 40, 0.5, 1.0, 0.5, 0.03);
            sl.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 1.5F, 0.6F);
            // ARMOR_EQUIP_NETHERITE is a holder, so value() unwraps the sound event for playSound.
            sl.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.eminence.invitation_of_the_rounds.tip").withStyle(ChatFormatting.DARK_RED));
    }
}
