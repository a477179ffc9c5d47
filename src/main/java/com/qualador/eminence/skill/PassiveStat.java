package com.qualador.eminence.skill;

/** Player-wide passive attribute targets of {@link PassiveMod}s on {@link SkillNode}s. */
public enum PassiveStat {
    /**
     * Targets only; the amounts and their units come from each PassiveMod.
     */
    MAX_MANA, MANA_REGEN, MAX_HEALTH, MOVE_SPEED, ATTACK_DAMAGE, ARMOR,
    DAMAGE_REDUCTION, LIFESTEAL, RESOURCE_MAX
}
