package com.qualador.eminence.item;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.mob.GardenMember;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModParticles;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Summoned slime armour and blade. Each piece is marked in its custom data with the owner's UUID and the
 * character it was summoned for; it melts away when held by anyone else or after a character switch.
 */
public final class SlimeGear {
    public static final int SUMMON_MANA = 20;
    public static final int ARMOR_LEVEL = 10;
    private static final ResourceLocation MODIFIER_ID = EminenceMod.id("slime_gear");
    public static final String TAG = "eminence_slime";
    private SlimeGear() {}

    /**
     * Any stack whose custom data holds the TAG key counts as summoned gear. Owner-less display
     * pieces also match, so dissolveAll removes them too.
     */
    public static boolean isSlime(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.contains(TAG);
    }

    /**
     * Returns null when the stack has no custom data or no stored owner UUID, as on display
     * pieces. shouldMelt treats null as a foreign holder.
     */
    public static UUID owner(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        if (d == null) return null;
        CompoundTag t = d.copyTag().getCompound(TAG);
        return t.hasUUID("owner") ? t.getUUID("owner") : null;
    }

    /**
     * Returns an empty string when the stack has no custom data. A missing compound or key also
     * reads as empty.
     */
    public static String character(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d == null ? "" : d.copyTag().getCompound(TAG).getString("character");
    }

    /**
     * This replaces the whole custom-data component, so any earlier custom data on the stack is
     * dropped. Unbreakable(false) stops wear and keeps the unbreakable line out of the tooltip.
     */
    static void mark(ItemStack s, ServerPlayer owner, String character) {
        CompoundTag t = new CompoundTag();
        t.putUUID("owner", owner.getUUID());
        t.putString("character", character);
        CompoundTag wrap = new CompoundTag();
        wrap.put(TAG, t);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(wrap));
        s.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
    }

    /** Display-only piece for the given slot, stamped with the character id but no owner. */
    public static ItemStack display(EquipmentSlot slot, String character) {
        ItemStack s = new ItemStack(switch (slot) {
            case HEAD -> ModItems.SLIME_HOOD.get();
            case CHEST -> ModItems.SLIME_SUIT.get();
            case LEGS -> ModItems.SLIME_LEGGINGS.get();
            case FEET -> ModItems.SLIME_BOOTS.get();
            default -> ModItems.SLIME_BLADE.get();
        });
        CompoundTag t = new CompoundTag();
        t.putString("character", character);
        CompoundTag wrap = new CompoundTag();
        wrap.put(TAG, t);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(wrap));
        return s;
    }

    /** Maps a character id to its model index; unknown ids give 0. */
    static int modelFor(String character) {
        return switch (character) {
            case "alpha" -> 1;
            case "delta" -> 2;
            case "beta" -> 3;
            case "gamma" -> 4;
            case "epsilon" -> 5;
            case "zeta" -> 6;
            case "eta" -> 7;
            default -> 0;
        };
    }

    /** Summon/dissolve the combat gear at mana cost (or free in creative). Blade lands in the selected hotbar slot or the first free one; armour fills empty slots; re-press dissolves. */
    public static void toggle(ServerPlayer sp) {
        ShadowData data = ShadowService.data(sp);
        ShadowCharacter ch = ShadowService.character(sp);
        if (ch == null) return;
        // V1 draws its own weapons instead of slime gear.
        if ("v1".equals(ch.id)) { V1WeaponItem.toggle(sp); return; }
        // Only garden characters can summon slime gear.
        if (!"garden".equals(ch.faction)) {
            PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.DENIED, "no_slime", 0));
            return;
        }
        // A re-press that strips any piece ends here. No mana is charged and nothing is summoned.
        int stripped = dissolveAll(sp);
        if (stripped > 0) {
            sp.level().playSound(null, sp.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 0.8f, 0.6f);
            return;
        }
        // Creative players skip both this check and the deduction further down.
        if (!sp.isCreative() && data.mana() < SUMMON_MANA) {
            PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.DENIED, "no_mana", SUMMON_MANA));
            return;
        }
        // Stats scale with the character's level, reaching full strength at level 50.
        int level = data.current().level();
        // Level 25 gives 0.5. Levels above 50 give more than 1 (level 60 gives 1.2), and every
        // stat keeps scaling with it.
        float factor = level / 50f; // 0 at level 0, 1 at level 50
        int model = modelFor(ch.id);
        ItemStack sword = new ItemStack(ModItems.SLIME_BLADE.get());
        mark(sword, sp, ch.id);
        // Level 25 gives 4 + 10 * 0.5 = 9.
        float dmg = 4f + 10f * factor; // 4 at level 0, 14 at level 50
        // The vanilla base IDs make the tooltip show these as the weapon's own stats. Attack speed
        // -2.2 on the base of 4 gives 1.8 swings per second. Model 2 gives 1.0, model 6 gives 2.4
        // and model 7 gives 1.2.
        sword.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, dmg, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, model == 2 ? -3.0 : model == 6 ? -1.6 : model == 7 ? -2.8 : -2.2, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build());
        Inventory inv = sp.getInventory();
        // The selected slot is used if empty, otherwise the first empty hotbar slot 0 to 8. With a
        // full hotbar no blade is placed; below level 10 nothing is then summoned or spent.
        int at = inv.getItem(inv.selected).isEmpty() ? inv.selected : -1;
        for (int i = 0; i < 9 && at < 0; i++) if (inv.getItem(i).isEmpty()) at = i;
        if (at >= 0) inv.setItem(at, sword);
        else if (level < ARMOR_LEVEL) return;
        // Armour from level 10 on, only into empty armour slots.
        if (level >= ARMOR_LEVEL) {
            // At level 10, factor is 0.2, so toughness is 0.4 and scale is 0.44. The chest then gets
            // round(3.52) = 4 armour.
            float tough = 2f * factor;
            float scale = 0.3f + 0.7f * factor; // armour value from 30% to full strength at level 50
            armor(sp, EquipmentSlot.HEAD, ModItems.SLIME_HOOD.get(), ch.id, 3f * scale, tough);
            armor(sp, EquipmentSlot.CHEST, ModItems.SLIME_SUIT.get(), ch.id, 8f * scale, tough);
            armor(sp, EquipmentSlot.LEGS, ModItems.SLIME_LEGGINGS.get(), ch.id, 6f * scale, tough);
            armor(sp, EquipmentSlot.FEET, ModItems.SLIME_BOOTS.get(), ch.id, 3f * scale, tough);
        }
        if (!sp.isCreative()) data.setMana(data.mana() - SUMMON_MANA);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.SLIME_BLOCK_PLACE, SoundSource.PLAYERS, 1f, 0.5f);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.6f, 1.6f);
        sp.serverLevel().sendParticles(ModParticles.SHADOW_MOTE.get(), sp.getX(), sp.getY(1.0), sp.getZ(), 40, 0.4, 0.8, 0.4, 0.03);
    }

    /** Level-scaled slime armour piece in a free slot (existing gear untouched). */
    private static void armor(ServerPlayer sp, EquipmentSlot slot, Item item, String character, float armor, float toughness) {
        // An occupied slot is left as it is, so the player's own armour stays on.
        if (!sp.getItemBySlot(slot).isEmpty()) return;
        ItemStack piece = new ItemStack(item);
        mark(piece, sp, character);
        // Each slot gets its own modifier ID, so worn pieces add up instead of replacing each
        // other's modifier.
        EquipmentSlotGroup grp = EquipmentSlotGroup.bySlot(slot);
        piece.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(MODIFIER_ID.withSuffix("_" + slot.getName()), Math.round(armor), AttributeModifier.Operation.ADD_VALUE), grp)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(MODIFIER_ID.withSuffix("_t_" + slot.getName()), toughness, AttributeModifier.Operation.ADD_VALUE), grp)
                .build());
        sp.setItemSlot(slot, piece);
    }

    /** Remove all summoned gear wherever it sits. Returns how many. */
    public static int dissolveAll(ServerPlayer sp) {
        int n = 0;
        Inventory inv = sp.getInventory();
        // Inventory's container covers the main, armour and offhand slots, so gear is removed
        // wherever it sits.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isSlime(inv.getItem(i))) { inv.setItem(i, ItemStack.EMPTY); n++; }
        }
        if (n > 0) sp.serverLevel().sendParticles(ModParticles.SHADOW_MOTE.get(), sp.getX(), sp.getY(1.0), sp.getZ(), 25, 0.4, 0.8, 0.4, 0.02);
        return n;
    }

    /** True if this stack should vanish: held by anyone but its owner (garden members excepted), or the owner switched character. */
    public static boolean shouldMelt(ItemStack stack, Entity holder) {
        // A GardenMember holder keeps the gear whatever its marks say.
        if (holder instanceof GardenMember) return false;
        // Any holder other than a GardenMember or a server player melts the stack.
        if (!(holder instanceof ServerPlayer sp)) return true;
        UUID owner = owner(stack);
        // Owner-less pieces, such as display ones, always melt in a player's hands.
        if (owner == null || !owner.equals(sp.getUUID())) return true;
        // The piece melts as soon as the marked character differs from the owner's active one.
        return !character(stack).equals(ShadowService.data(sp).active());
    }

    /**
     * Any slot other than HEAD, CHEST and LEGS maps to BOOTS, including both hands.
     */
    public static ArmorItem.Type typeOf(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> ArmorItem.Type.HELMET;
            case CHEST -> ArmorItem.Type.CHESTPLATE;
            case LEGS -> ArmorItem.Type.LEGGINGS;
            default -> ArmorItem.Type.BOOTS;
        };
    }
}
