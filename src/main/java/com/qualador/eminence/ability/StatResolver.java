/*
 * Computes an ability's effective stats, or one passive stat's value, from a character's progress.
 * For each stat the ability scales, the base is interpolated from the ability's unlock level to
 * the max level, then multiplied by the mastery factor, then adjusted by modifiers from learned
 * skill-tree nodes, then by the rebirth factor if reborn, and finally clamped at zero. Passive
 * stats take the same node-modifier path, starting from level 1, with no mastery step.
 */
package com.qualador.eminence.ability;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.Leveling;
import com.qualador.eminence.progression.Mastery;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.skill.Modifier;
import com.qualador.eminence.skill.PassiveMod;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;

import java.util.EnumMap;
import java.util.Map;

/**
 * Resolves the effective value of a stat from every place it can come from:
 * the ability's own scaling, skill-tree modifiers, mastery, and rebirth.
 */
public final class StatResolver {
    private StatResolver() {}

    public static AbilityStats resolve(ShadowCharacter character, Ability ability, CharacterProgress progress) {
        return resolve(character, ability, progress, progress.level());
    }

    /** Resolves the stats as they would be at the given level. */
    public static AbilityStats resolve(ShadowCharacter character, Ability ability, CharacterProgress progress, int level) {
        int mastery = progress.masteryLevel(ability.id);
        EnumMap<Stat, Float> out = new EnumMap<>(Stat.class);
        for (Map.Entry<Stat, Scaling> entry : ability.scalings().entrySet()) {
            Stat stat = entry.getKey();
            // A level below the unlock level clamps to the scaling's starting value.
            float v = entry.getValue().at(level, ability.unlockLevel, Leveling.MAX_LEVEL);
            v *= Mastery.factor(stat, mastery);
            // Additive and multiplicative modifiers are each summed, then
            // applied once; the multiplier never drops below 0.1.
            float add = 0f, mult = 0f;
            for (String node : progress.skills()) {
                SkillNode n = character.tree.get(node);
                // Learned node ids that are missing from this character's tree are skipped.
                if (n == null) continue;
                for (Modifier m : n.modifiers) {
                    if (m.stat() != stat || !m.appliesTo(ability.id)) continue;
                    add += m.add();
                    mult += m.mult();
                }
            }
            // Example: v=10, add=2, mult=-0.95 gives 12 times 0.1 = 1.2, because the multiplier
            // floors at 0.1.
            v = (v + add) * Math.max(0.1f, 1f + mult);
            if (progress.reborn()) v *= Rebirth.abilityFactor(stat);
            // Only stats present in the ability's scalings get an entry in the result.
            out.put(stat, Math.max(0f, v));
        }
        return new AbilityStats(out);
    }

    public static float passive(ShadowCharacter character, CharacterProgress progress, PassiveStat stat) {
        var s = character.passives().get(stat);
        // A passive the character doesn't define starts at 0, so only node additions can raise it.
        float v = s == null ? 0f : s.at(progress.level(), 1, Leveling.MAX_LEVEL);
        float add = 0f, mult = 0f;
        for (String node : progress.skills()) {
            SkillNode n = character.tree.get(node);
            if (n == null) continue;
            for (PassiveMod m : n.passives) {
                if (m.stat() != stat) continue;
                add += m.add();
                mult += m.mult();
            }
        }
        // Here the multiplier has no floor: a mult of -1 zeroes the value.
        v = (v + add) * (1f + mult);
        if (progress.reborn()) v = Rebirth.passive(stat, v);
        return v;
    }
}
