/*
 * Registers one armor material in the mod namespace through a deferred register, so the material
 * is built when the registry fires rather than when the class loads. It gives zero defense to
 * every armor piece, including the body slot, and sets enchantability, toughness and knockback
 * resistance to zero.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.EminenceMod;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Armor materials. "slime" gives no protection and has a single texture layer. */
public final class ModArmorMaterials {
    private ModArmorMaterials() {}

    public static final DeferredRegister<ArmorMaterial> REGISTER =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "eminence");

    /**
     * Ingredient.EMPTY matches no item, so nothing can repair this armor in an anvil. The EnumMap
     * copies the Map.of entries, keyed by armor slot.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SLIME =
            REGISTER.register("slime", () -> new ArmorMaterial(
                    new EnumMap<>(Map.of(
                            ArmorItem.Type.HELMET, 0,
                            ArmorItem.Type.CHESTPLATE, 0,
                            ArmorItem.Type.LEGGINGS, 0,
                            ArmorItem.Type.BOOTS, 0,
                            ArmorItem.Type.BODY, 0)),
                    0, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(EminenceMod.id("slime"))), 0f, 0f));
}
