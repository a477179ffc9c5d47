package com.qualador.eminence.combat;

import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shared definition of a "heavy weapon", plus the attack speed, damage and recovery helpers the
 * combat systems read from the held item.
 */
public final class HeavyWeapons {

    /** {@code 4 + added-speed ≤ this} = heavy. */
    public static final double HEAVY_SPEED = 1.2;

    private HeavyWeapons() {}

    /** Sum of a stack's ADD_VALUE modifiers for a flat-baseline attribute in the hand slots. */
    private static double sum(ItemStack s, Holder<Attribute> attr) {
        // A stack with no modifier component yields EMPTY, so the sum is 0.
        ItemAttributeModifiers mods =
                s.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        double v = 0;
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            // Only flat ADD_VALUE modifiers on the main hand, either hand or any slot count.
            // Multiplied modifiers and other slots are ignored, so the result adds straight onto a
            // flat base.
            if (e.attribute().equals(attr)
                    && (e.slot() == EquipmentSlotGroup.MAINHAND
                            || e.slot() == EquipmentSlotGroup.HAND
                            || e.slot() == EquipmentSlotGroup.ANY)
                    && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                v += e.modifier().amount();
            }
        }
        return v;
    }

    /** Total attack speed: the flat 4 plus the stack's added speed modifiers. */
    public static double attackSpeed(ItemStack s) {
        // Vanilla weapons carry negative speed modifiers, e.g. a sword's -2.4 gives 4 - 2.4 = 1.6.
        return s.isEmpty() ? 4.0 : 4.0 + sum(s, Attributes.ATTACK_SPEED);
    }

    /** Added attack damage on the item, never below zero. */
    public static double itemDamage(ItemStack s) {
        // Clamped so a negative damage modifier never lowers the result below zero.
        return s.isEmpty() ? 0 : Math.max(0, sum(s, Attributes.ATTACK_DAMAGE));
    }

    public static boolean isHeavy(ItemStack s) {
        if (s.isEmpty()) return false;
        Item it = s.getItem();
        // Maces, tridents and axes are always heavy whatever their stats. The tag also catches
        // axes that are not AxeItem. Other items need at least 3 damage and speed at or below 1.2,
        // e.g. 4 - 2.9 = 1.1.
        if (it instanceof MaceItem || it instanceof TridentItem
                || it instanceof AxeItem || s.is(ItemTags.AXES)) return true;
        // Any other weapon counts as heavy when it hits hard and swings slowly.
        return itemDamage(s) >= 3 && attackSpeed(s) <= HEAVY_SPEED;
    }

    /** Extra damage from Sharpness: 0.5 per level plus 0.5, or nothing when unenchanted. */
    public static float sharpness(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return 0f;
        HolderLookup.RegistryLookup<Enchantment> reg =
                p.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // An absent Sharpness registry entry counts as level 0.
        int lvl = reg.get(Enchantments.SHARPNESS)
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, s)).orElse(0);
        // Level 1 gives 1.0 and level 5 gives 3.0.
        return lvl > 0 ? 0.5f * lvl + 0.5f : 0f;
    }

    /** Main-hand item damage plus its Sharpness bonus. */
    public static float weaponDamage(ServerPlayer p) {
        ItemStack s = p.getMainHandItem();
        return (float) itemDamage(s) + sharpness(p, s);
    }

    /** Recovery ticks for the given number of swings at the main hand's attack speed, at least {@code min}. */
    public static int recovery(ServerPlayer p, int min, float swings) {
        // The 0.3 floor keeps zero or negative speeds from dividing by zero or producing negative
        // ticks.
        double speed = Math.max(0.3, attackSpeed(p.getMainHandItem()));
        // One swing lasts 20 / speed ticks. At speed 1.6, one swing is 12.5, which rounds to 13.
        // At the 0.3 floor it is about 67.
        return Math.max(min, (int) Math.round(20.0 / speed * swings));
    }

    /** Raises the ability's cooldown to {@code ticks} (never shortens it) and syncs it to the client. */
    public static void cooldown(ServerPlayer p, String id, int ticks) {
        ShadowData d = ShadowService.data(p);
        // An equal or longer existing cooldown is kept and no packet is sent.
        if (d.cooldown(id) >= ticks) return;
        d.setCooldown(id, ticks);
        PacketDistributor.sendToPlayer(p, new Payloads.Cooldown(id, ticks));
    }
}
