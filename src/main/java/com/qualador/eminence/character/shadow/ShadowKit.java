/*
 * Builds the Shadow character in one static factory. create() declares every skill node inline and
 * wraps them in a SkillTree. It then hands that tree, five ability instances, a per-stat base
 * scaling map and the RebornKit extras to the ShadowCharacter constructor. Nodes refer to each
 * other only by string id through after(...), so a prerequisite spelled differently from the node
 * id it names is not caught here. Skill modifiers also target abilities by id: the slash through
 * ShadowSlash.ID, the Reborn abilities through RebornKit ids, and the rest through string
 * literals.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.shadow.reborn.RebornKit;
import com.qualador.eminence.skill.Modifier;
import com.qualador.eminence.skill.PassiveMod;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;
import com.qualador.eminence.skill.SkillTree;

import java.util.List;
import java.util.Map;

/**
 * The Shadow character: its abilities, the passive skill tree (blade, phantom, abyss and body
 * branches, the atomic spur and the RE:BORN hall) and the per-level base stat scaling.
 */
public final class ShadowKit {
    /**
     * Only static members exist here, and the private constructor keeps the kit from being
     * instantiated.
     */
    private ShadowKit() {}

    /**
     * Passed as the character id to ShadowCharacter in create(); nothing else in this kit compares
     * against it.
     */
    public static final String ID = "shadow";
    /**
     * Passed as the colour argument of ShadowCharacter; the Eminence resource gets its own
     * separate colour value in create().
     */
    public static final int COLOR = 0xFF7B3CFF;

    /**
     * Node ids of the three keystones, reused in the tree below so the declaration and any lookups
     * share one string. ShadowSlash tests the literal "blade_severance", so this value and that
     * literal must stay equal.
     */
    public static final String SEVERANCE = "blade_severance";
    public static final String AFTERIMAGE = "phantom_afterimage";
    public static final String ALL_RANGE_ATOMIC = "atomic_all_range";

    /**
     * A single shared instance: each create() call puts this same object into the new character's
     * ability list, whereas the other four abilities are constructed fresh per call. Any state it
     * holds is therefore shared by every character built here.
     */
    public static final IAmAtomic ATOMIC_ABILITY = new IAmAtomic();

    /**
     * Returns a newly built character on each call. Negative mult amounts, such as blade_tempo's
     * -0.2f on COOLDOWN and blade_endless's -0.1f on DAMAGE, sit alongside positive ones.
     * phantom_dance and abyss_efficiency construct Modifier directly with a null ability id rather
     * than through Modifier.mult or Modifier.add.
     */
    public static ShadowCharacter create() {
        // Every prerequisite named in after(...) is declared above the node that names it. The
        // five roots (blade_honed, phantom_light, abyss_reserves, body_vitality, reborn_awakening)
        // have no after() call. blade_endless and blade_executioner carry the same exclusive key
        // "blade_path", and SEVERANCE lists both as prerequisites. atomic_mass is the one node
        // drawing on three branches: blade_moon, phantom_quick and abyss_efficiency. Modifier
        // targets other than the slash and the RebornKit abilities are string literals, so
        // renaming those abilities will not update them here.
        SkillTree tree = new SkillTree(
                // ---- Blade branch: the slash --------------------------------------
                SkillNode.builder("blade_honed", 1, 5)
                        .mod(Modifier.mult(ShadowSlash.ID, Stat.DAMAGE, 0.15f)).build(),
                SkillNode.builder("blade_wide", 1, 4).level(5).after("blade_honed")
                        .mod(Modifier.add(ShadowSlash.ID, Stat.RADIUS, 0.6f)).build(),
                SkillNode.builder("blade_extra", 0, 3).cost(2).level(12).after("blade_wide")
                        .mod(Modifier.add(ShadowSlash.ID, Stat.COUNT, 1f)).build(),
                SkillNode.builder("blade_moon", 2, 3).level(15).after("blade_wide")
                        .mod(Modifier.mult("full_moon_sweep", Stat.DAMAGE, 0.2f))
                        .mod(Modifier.add("full_moon_sweep", Stat.RADIUS, 1.5f)).build(),
                SkillNode.builder("blade_endless", 0, 2).cost(3).level(25).after("blade_extra")
                        .exclusive("blade_path")
                        .mod(Modifier.add(ShadowSlash.ID, Stat.COUNT, 2f))
                        .mod(Modifier.mult(ShadowSlash.ID, Stat.DAMAGE, -0.1f)).build(),
                SkillNode.builder("blade_executioner", 1, 2).cost(3).level(25).after("blade_extra", "blade_moon")
                        .exclusive("blade_path")
                        .mod(Modifier.mult(ShadowSlash.ID, Stat.DAMAGE, 0.4f))
                        .mod(Modifier.mult("full_moon_sweep", Stat.DAMAGE, 0.25f)).build(),
                SkillNode.builder(SEVERANCE, 1, 1).cost(3).level(32).after("blade_endless", "blade_executioner")
                        .keystone().icon(ShadowSlash.ID)
                        .mod(Modifier.mult(ShadowSlash.ID, Stat.RANGE, 0.3f)).build(),

                // ---- Blade: utility ------------------------------------------------
                SkillNode.builder("blade_tempo", 2, 4).cost(2).level(10).after("blade_wide")
                        .mod(Modifier.mult(ShadowSlash.ID, Stat.COOLDOWN, -0.2f)).build(),
                SkillNode.builder("blade_reach", 2, 2).cost(2).level(20).after("blade_moon")
                        .mod(Modifier.mult(ShadowSlash.ID, Stat.RANGE, 0.25f))
                        .mod(Modifier.add("full_moon_sweep", Stat.RADIUS, 1f)).build(),

                // ---- Phantom branch: the step -------------------------------------
                SkillNode.builder("phantom_light", 4, 5)
                        .passive(PassiveMod.add(PassiveStat.MOVE_SPEED, 0.05f)).build(),
                SkillNode.builder("phantom_long", 4, 4).level(8).after("phantom_light")
                        .mod(Modifier.add("shadow_step", Stat.RANGE, 3f)).build(),
                SkillNode.builder("phantom_quick", 3, 3).level(14).after("phantom_long")
                        .mod(Modifier.mult("shadow_step", Stat.COOLDOWN, -0.2f)).build(),
                SkillNode.builder(AFTERIMAGE, 5, 3).cost(2).level(20).after("phantom_long")
                        .keystone().icon("shadow_step").build(),
                SkillNode.builder("phantom_untouchable", 4, 2).cost(2).level(28)
                        .after("phantom_quick", AFTERIMAGE)
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.08f))
                        .mod(Modifier.add("shadow_step", Stat.DURATION, 6f)).build(),
                SkillNode.builder("phantom_dance", 4, 1).cost(3).level(36).after("phantom_untouchable")
                        .mod(new Modifier(null, Stat.COOLDOWN, 0f, -0.1f)).build(),

                // ---- Phantom: utility ---------------------------------------------
                SkillNode.builder("phantom_evasion", 3, 4).cost(2).level(12).after("phantom_long")
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.04f)).build(),
                SkillNode.builder("phantom_ghost", 5, 2).cost(2).level(22).after(AFTERIMAGE)
                        .mod(Modifier.mult("shadow_step", Stat.DAMAGE, 0.4f)).build(),

                // ---- Abyss branch: the mana engine --------------------------------
                SkillNode.builder("abyss_reserves", 7, 5)
                        .passive(PassiveMod.mult(PassiveStat.MAX_MANA, 0.15f)).build(),
                SkillNode.builder("abyss_flow", 7, 4).level(6).after("abyss_reserves")
                        .passive(PassiveMod.mult(PassiveStat.MANA_REGEN, 0.2f)).build(),
                SkillNode.builder("abyss_efficiency", 6, 3).cost(2).level(18).after("abyss_flow")
                        .mod(new Modifier(null, Stat.MANA_COST, 0f, -0.12f)).build(),
                SkillNode.builder("abyss_thousand", 8, 3).cost(2).level(24).after("abyss_flow")
                        .mod(Modifier.mult("abyssal_rain", Stat.COUNT, 0.3f)).build(),
                SkillNode.builder("abyss_eclipse", 8, 2).cost(2).level(30).after("abyss_thousand")
                        .mod(Modifier.add("abyssal_rain", Stat.RADIUS, 2f))
                        .mod(Modifier.add("abyssal_rain", Stat.DURATION, 20f)).build(),
                SkillNode.builder("abyss_lifeblood", 7, 1).cost(3).level(34).after("abyss_efficiency", "abyss_eclipse")
                        .passive(PassiveMod.add(PassiveStat.LIFESTEAL, 0.05f)).build(),
                SkillNode.builder("abyss_depth", 6, 2).cost(3).level(26).after("abyss_efficiency")
                        .passive(PassiveMod.mult(PassiveStat.MAX_MANA, 0.2f)).build(),
                SkillNode.builder("abyss_storm", 8, 1).cost(3).level(38).after("abyss_eclipse")
                        .mod(Modifier.mult("abyssal_rain", Stat.DAMAGE, 0.3f)).build(),

                // ---- Body branch: the player --------------------------------------
                SkillNode.builder("body_vitality", 3, 6)
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 6f)).build(),
                SkillNode.builder("body_iron", 5, 6).level(16).after("body_vitality")
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 4f))
                        .passive(PassiveMod.add(PassiveStat.ATTACK_DAMAGE, 2f)).build(),
                SkillNode.builder("body_endurance", 4, 7).cost(2).level(26).after("body_iron")
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 8f)).build(),
                SkillNode.builder("body_titan", 6, 7).cost(4).level(42).after("body_endurance")
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 10f))
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 4f)).build(),

                // ---- Atomic spur: the ultimate ------------------------------------
                SkillNode.builder("atomic_mass", 4, 0).cost(4).level(40)
                        .after("blade_moon", "phantom_quick", "abyss_efficiency")
                        .mod(Modifier.mult("i_am_atomic", Stat.DAMAGE, 0.2f)).build(),
                SkillNode.builder("atomic_fusion", 3, -1).cost(4).level(44).after("atomic_mass")
                        .mod(Modifier.mult("i_am_atomic", Stat.CHANNEL, -0.3f))
                        .mod(Modifier.mult("i_am_atomic", Stat.COOLDOWN, -0.15f)).build(),
                SkillNode.builder(ALL_RANGE_ATOMIC, 5, -1).cost(6).level(50).after("atomic_mass")
                        .keystone().icon("i_am_atomic").build(),

                // ---- RE:BORN hall -------------------------------------------------
                SkillNode.builder("reborn_awakening", 11, 6).reborn()
                        .passive(PassiveMod.add(PassiveStat.MANA_REGEN, 3f))
                        .passive(PassiveMod.add(PassiveStat.MAX_MANA, 60f)).build(),
                // ---- Mobility fork ------------------------------------------------
                SkillNode.builder("reborn_void_step", 10, 5).cost(2).level(3).reborn().after("reborn_awakening")
                        .keystone().build(),
                SkillNode.builder("reborn_afterimage", 12, 5).cost(2).level(6).reborn().after("reborn_awakening")
                        .keystone().build(),
                SkillNode.builder("reborn_mach_plus", 10, 4).cost(2).level(8).reborn().after("reborn_void_step")
                        .mod(Modifier.add(RebornKit.MACH.id, Stat.COUNT, 3f))
                        .mod(Modifier.mult(RebornKit.MACH.id, Stat.DAMAGE, 0.2f)).build(),
                SkillNode.builder("reborn_doubles_plus", 12, 4).cost(2).level(12).reborn()
                        .after("reborn_afterimage")
                        .mod(Modifier.add(RebornKit.DOUBLES.id, Stat.COUNT, 1f))
                        .mod(Modifier.add(RebornKit.DOUBLES.id, Stat.DURATION, 200f)).build(),
                SkillNode.builder("reborn_supersonic", 10, 3).cost(2).level(15).reborn().after("reborn_mach_plus")
                        .keystone().build(),
                SkillNode.builder("reborn_mana_flow", 12, 3).cost(2).level(18).reborn()
                        .after("reborn_doubles_plus").keystone().build(),
                // ---- Ultimates ----------------------------------------------------
                SkillNode.builder("reborn_world_plus", 11, 2).cost(2).level(24).reborn()
                        .after("reborn_supersonic", "reborn_mana_flow")
                        .mod(Modifier.add(RebornKit.WORLD_STOP.id, Stat.DURATION, 60f))
                        .mod(Modifier.mult(RebornKit.WORLD_STOP.id, Stat.COOLDOWN, -0.2f)).build(),
                SkillNode.builder("reborn_slime_mantle", 10, 1).cost(2).level(28).reborn()
                        .after("reborn_world_plus").keystone().build(),
                SkillNode.builder("reborn_gaze", 12, 1).cost(2).level(32).reborn()
                        .after("reborn_world_plus").keystone().build(),
                SkillNode.builder("reborn_recursion_plus", 11, 0).cost(3).level(40).reborn()
                        .after("reborn_slime_mantle", "reborn_gaze")
                        .mod(Modifier.add(RebornKit.RECURSION.id, Stat.RADIUS, 6f))
                        .mod(Modifier.add(RebornKit.RECURSION.id, Stat.COUNT, 2f)).build()
        );

        // The ability list holds the slash, step, sweep, rain and the shared atomic instance, in
        // that order, and List.of rejects null elements. Map.of throws IllegalArgumentException on
        // a repeated key, so each PassiveStat may appear only once, and the resulting map is
        // unmodifiable. Within the map, only MAX_MANA passes a third Scaling argument. The built
        // character is then given the "eminence" resource and every extra in RebornKit.ALL.
        return new ShadowCharacter(ID, COLOR,
                List.of(new ShadowSlash(), new ShadowStep(), new FullMoonSweep(), new AbyssalRain(), ATOMIC_ABILITY),
                tree,
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(60f, 520f, 1.1f),
                        PassiveStat.MANA_REGEN, Scaling.of(2f, 14f),
                        PassiveStat.MAX_HEALTH, Scaling.of(0f, 20f),
                        PassiveStat.MOVE_SPEED, Scaling.of(0f, 0.2f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(0f, 6f),
                        PassiveStat.ARMOR, Scaling.of(0f, 6f),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0f, 0.15f),
                        PassiveStat.RESOURCE_MAX, Scaling.of(6f, 12f)
                )
        ).withResource("eminence", 0xFF8A4CFF).withExtras(RebornKit.ALL);
    }
}
