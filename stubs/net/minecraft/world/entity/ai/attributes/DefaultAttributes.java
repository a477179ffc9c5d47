// Host stand-in: Minecraft's DefaultAttributes (attribute suppliers per entity type: vanilla ones here, the mod's from EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private DefaultAttributes() {}

    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static AttributeSupplier living;

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED).build());
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        AttributeSupplier zombie = LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.SPAWN_REINFORCEMENTS_CHANCE).build();
        SUPPLIERS.put(EntityType.HUSK, zombie);
        SUPPLIERS.put(EntityType.ZOMBIE_VILLAGER, zombie);
        SUPPLIERS.put(EntityType.VILLAGER, LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5).add(Attributes.ATTACK_KNOCKBACK).build());
    }

    /** The live table; the launcher hands it to EntityAttributeCreationEvent, whose put() adds the mod's types. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> table() { return SUPPLIERS; }

    /** The type's supplier; a type without one falls back to the plain living set (vanilla would fail). */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) return s;
        if (living == null) living = LivingEntity.createLivingAttributes().build();
        return living;
    }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
