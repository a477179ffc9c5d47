// Host stand-in: Minecraft's MobEffect (category, colour, attribute modifiers; per-tick behaviour in overrides).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Keeps only category, colour and attribute modifier templates; the game's particle options have
 * no counterpart here.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Template> attributeModifiers = new LinkedHashMap<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Runs when shouldApplyEffectTickThisTick says so; false removes the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}
    public void onEffectAdded(LivingEntity entity, int amplifier) {}
    public boolean isInstantenous() { return false; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation op) {
        attributeModifiers.put(attribute, new Template(id, amount, op));
        return this;
    }

    public void addAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map, int amplifier) {
        for (Map.Entry<Holder<Attribute>, Template> e : attributeModifiers.entrySet()) {
            AttributeInstance i = map.getInstance(e.getKey());
            if (i == null) continue;
            i.removeModifier(e.getValue().id());
            i.addPermanentModifier(e.getValue().create(amplifier));
        }
    }

    public void removeAttributeModifiers(net.minecraft.world.entity.ai.attributes.AttributeMap map) {
        for (Map.Entry<Holder<Attribute>, Template> e : attributeModifiers.entrySet()) {
            AttributeInstance i = map.getInstance(e.getKey());
            if (i != null) i.removeModifier(e.getValue().id());
        }
    }

    public MobEffectCategory getCategory() { return category; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public int getColor() { return color; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            // An unregistered effect gives "effect.unregistered" here, where the game's
            // description id helper gives "effect.unregistered_sadface".
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }

    record Template(ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), op); }
    }
}
