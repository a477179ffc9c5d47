// Host stand-in: NeoForge's IReductionFunction (changes how much one reduction step removes).
package net.neoforged.neoforge.common.damagesource;

@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionIn);
}
