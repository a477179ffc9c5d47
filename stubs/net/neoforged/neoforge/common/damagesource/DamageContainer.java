// Host stand-in: NeoForge's DamageContainer (one hurt call's damage, reductions and their modifiers).
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;

public class DamageContainer {
    public enum Reduction { ARMOR, ENCHANTMENTS, MOB_EFFECTS, ABSORPTION }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() { return source; }
    public float getOriginalDamage() { return originalDamage; }
    public float getNewDamage() { return newDamage; }
    public void setNewDamage(float damage) { this.newDamage = damage; }

    /** Adds a function applied (in order added) when the hurt code sets that reduction. */
    public void addModifier(Reduction type, IReductionFunction function) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(function);
    }

    /** Called by the hurt code with the vanilla amount; stores it after the modifiers ran, and returns that. */
    public float setReduction(Reduction type, float reduction) {
        for (IReductionFunction f : modifiers.getOrDefault(type, List.of())) reduction = f.modify(this, reduction);
        reduction = Math.max(0, reduction);
        reductions.put(type, reduction);
        return reduction;
    }

    public float getReduction(Reduction type) { return reductions.getOrDefault(type, 0f); }
}
