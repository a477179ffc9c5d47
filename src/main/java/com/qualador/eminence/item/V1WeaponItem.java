/*
 * Weapon items for the V1 character, rendered through GeckoLib. toggle either grants the revolver,
 * shotgun and railcannon, stamped with the SlimeGear owner tag and character "v1", or removes
 * every tagged stack if any exists. use starts a cast for the item's ability slot and keeps the
 * item in use until releaseUsing passes the same slot to ShadowService.release. While the stack
 * sits in an inventory, the server asks SlimeGear.shouldMelt whether to empty it.
 */
package com.qualador.eminence.item;

import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.client.render.gear.GearItemRenderer;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * V1's summoned weapons. Using one casts the ability in its slot; the items are marked like slime gear
 * and melt away when they leave their owner.
 */
public class V1WeaponItem extends Item implements GeoItem {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    public final String kind; // model name suffix and tooltip key part
    /**
     * The same value goes to tryCast on use and to release on release, so both calls name one
     * ability slot.
     */
    public final int slot;    // ability slot cast on use

    public V1WeaponItem(Properties props, String kind, int slot) { super(props); this.kind = kind; this.slot = slot; }

    /** Casts the slot's ability and keeps the item in use until released. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            // Without an active V1 kit the use fails before any cast or item use begins. The
            // client skips this check.
            if (!V1Kit.active(sp)) return InteractionResultHolder.fail(stack);
            ShadowService.tryCast(sp, slot);
        }
        // Putting the item in use is what lets releaseUsing fire once the button is let go.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        if (user instanceof ServerPlayer sp) ShadowService.release(sp, slot);
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; } // held until released
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    /** Disappears when held by anyone but its owner, or after the owner switched character. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        // Here slot is the inventory index parameter, which hides the ability field. A count of 0
        // leaves an empty stack in place, and only the server runs the check.
        if (!level.isClientSide && SlimeGear.shouldMelt(stack, holder)) stack.setCount(0);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flags) {
        tip.add(Component.translatable("item.eminence.v1_" + kind + ".tip").withStyle(ChatFormatting.GRAY));
    }

    @Override public boolean isEnchantable(ItemStack stack) { return false; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar r) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // The renderer is built on first request and then reused. Its model lookup always returns
        // "v1_" plus kind.
        final String model = "v1_" + kind;
        consumer.accept(new GeoRenderProvider() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) renderer = new GearItemRenderer<>(s -> model);
                return renderer;
            }
        });
    }

    /** Grants V1's three weapons into free hotbar slots, or dissolves every summoned piece if any exists. */
    public static void toggle(ServerPlayer sp) {
        // This removes every slime-tagged stack, slime armour included, so a second press clears
        // the kit rather than adding more.
        if (SlimeGear.dissolveAll(sp) > 0) {
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 0.8f, 1.4f);
            return;
        }
        Inventory inv = sp.getInventory();
        var items = List.<Item>of(ModItems.V1_REVOLVER.get(), ModItems.V1_SHOTGUN.get(), ModItems.V1_RAILCANNON.get());
        for (var it : items) {
            ItemStack g = new ItemStack(it);
            SlimeGear.mark(g, sp, "v1");
            // The selected slot is used only while empty, so later weapons go to the lowest empty
            // hotbar slots. Example: with slot 4 selected and empty, slot 0 full and slots 1 and 2
            // empty, the revolver goes to 4, the shotgun to 1 and the railcannon to 2.
            int at = inv.getItem(inv.selected).isEmpty() ? inv.selected : -1;
            for (int i = 0; i < 9 && at < 0; i++) if (inv.getItem(i).isEmpty()) at = i;
            // On a full hotbar the loop stops, weapons already placed stay, and the sounds below
            // still play.
            if (at < 0) { sp.displayClientMessage(Component.translatable("item.eminence.v1.no_room").withStyle(ChatFormatting.GRAY), true); break; }
            inv.setItem(at, g);
        }
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1f, 0.8f);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.CROSSBOW_LOADING_END.value(), SoundSource.PLAYERS, 1f, 1.2f);
    }
}
