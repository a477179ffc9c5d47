/*
 * Assembles Delta's playable character from fixed data and hands it to ShadowCharacter. It builds
 * a skill tree whose nodes gate on level, cost and prerequisite ids, with Modifier entries aimed
 * at ability ids and PassiveMod entries aimed at character stats. It adds a per-stat passive base
 * map, the five ability instances, a "frenzy" resource and a four-ability form list. The colour
 * and keystone-id constants defined here are read by the ability classes, which test the keystone
 * ids through ctx.has.
 */
package com.qualador.eminence.character.delta;

import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.skill.Modifier;
import com.qualador.eminence.skill.PassiveMod;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;
import com.qualador.eminence.skill.SkillTree;

import java.util.List;
import java.util.Map;

/** Delta's kit: abilities, skill tree, passive scaling, frenzy resource and form abilities. */
public final class DeltaKit {

    /**
     * Character id passed to ShadowCharacter; COLOR and FRENZY below are the tints the Delta
     * abilities pass to ShadowFxEntity.spawn.
     */
    public static final String ID = "delta";
    /** Fang red. */
    public static final int COLOR = 0xFFFF6A3D;
    /** Frenzy deep red. */
    public static final int FRENZY = 0xFFFF2A2A;

    // Notable node ids referenced by abilities.
    public static final String BLOODLUST = "fang_bloodlust";
    /**
     * Keystone ids are shared between the tree and ability code: FeralCleave tests BLOODLUST and
     * HuntersHowl tests SECOND_WIND via ctx.has, so node and check stay matched only while both
     * use these constants.
     */
    public static final String SECOND_WIND = "hunt_second_wind";
    public static final String APEX = "primal_apex";

    /**
     * Holds only constants and a static factory, so it is never instantiated.
     */
    private DeltaKit() {}

    /**
     * Builds a new character on each call; nothing here is cached or shared between calls.
     */
    public static ShadowCharacter create() {
        // Ability ids targeted by the tree's modifiers.
        String cleave = "feral_cleave";
        // These literals must equal the target abilities' ids: cleave and howl match
        // FeralCleave.ID and HuntersHowl.ID, while pounce is "predator_pounce", not
        // MeteorPounce.ID, so the pounce and quake nodes do not affect the form's Meteor Pounce.
        String pounce = "predator_pounce";
        String howl = "hunters_howl";
        String rend = "rending_frenzy";
        // primal is targeted only by the PRIMAL nodes, whose entry node primal_rage needs level 40
        // and names fang_relentless, SECOND_WIND and rend_wide in after(), joining the three
        // branches.
        String primal = "primal_hunt";

        // Every id named in after() belongs to a node declared above it, and four nodes
        // (fang_sharp, hunt_instinct, rend_claws, dbody_thick) have neither after() nor level().
        // COOLDOWN and MANA_COST entries use negative mult factors, such as -0.25 on the cleave
        // cooldown, where DAMAGE uses positive ones. Keystone nodes carry no modifier, only an
        // icon ability. Passive entries stack across nodes, e.g. hunt_instinct and hunt_limitless
        // add 2 + 5 = 7 to RESOURCE_MAX, and the BODY nodes add 6 + 10 health.
        SkillTree tree = new SkillTree(
                // FANG
                SkillNode.builder("fang_sharp", 1, 5)
                        .mod(Modifier.mult(cleave, Stat.DAMAGE, 0.15f)).build(),
                SkillNode.builder("fang_lunge", 1, 4).level(5).after("fang_sharp")
                        .mod(Modifier.add(cleave, Stat.RANGE, 1.5f))
                        .mod(Modifier.add(cleave, Stat.RADIUS, 0.5f)).build(),
                SkillNode.builder("fang_pounce", 0, 3).cost(2).level(8).after("fang_lunge")
                        .mod(Modifier.add(pounce, Stat.RANGE, 4.0f)).build(),
                SkillNode.builder("fang_quake", 2, 3).level(10).after("fang_lunge")
                        .mod(Modifier.add(pounce, Stat.RADIUS, 1.5f))
                        .mod(Modifier.mult(pounce, Stat.DAMAGE, 0.20f)).build(),
                SkillNode.builder("fang_relentless", 1, 2).cost(2).level(18).after("fang_pounce", "fang_quake")
                        .mod(Modifier.mult(cleave, Stat.COOLDOWN, -0.25f))
                        .mod(Modifier.mult(pounce, Stat.COOLDOWN, -0.20f)).build(),
                SkillNode.builder(BLOODLUST, 2, 1).cost(3).level(30).after("fang_relentless")
                        .keystone().icon(cleave).build(),
                SkillNode.builder("fang_execution", 0, 1).cost(3).level(36).after("fang_relentless")
                        .mod(Modifier.mult(cleave, Stat.DAMAGE, 0.40f)).build(),
                // HUNT
                SkillNode.builder("hunt_instinct", 4, 5)
                        .passive(PassiveMod.add(PassiveStat.RESOURCE_MAX, 2.0f)).build(),
                SkillNode.builder("hunt_scent", 4, 4).cost(2).level(8).after("hunt_instinct")
                        .passive(PassiveMod.add(PassiveStat.MOVE_SPEED, 0.05f)).build(),
                SkillNode.builder("hunt_howl", 3, 3).cost(2).level(14).after("hunt_scent")
                        .mod(Modifier.add(howl, Stat.COUNT, 2.0f))
                        .mod(Modifier.add(howl, Stat.DURATION, 40.0f)).build(),
                SkillNode.builder("hunt_terror", 5, 3).level(16).after("hunt_scent")
                        .mod(Modifier.add(howl, Stat.RADIUS, 3.0f)).build(),
                SkillNode.builder(SECOND_WIND, 4, 2).cost(3).level(24).after("hunt_howl", "hunt_terror")
                        .keystone().icon(howl).build(),
                SkillNode.builder("hunt_limitless", 4, 1).cost(3).level(34).after(SECOND_WIND)
                        .passive(PassiveMod.add(PassiveStat.RESOURCE_MAX, 5.0f)).build(),
                // REND
                SkillNode.builder("rend_claws", 7, 5)
                        .passive(PassiveMod.add(PassiveStat.ATTACK_DAMAGE, 2.0f)).build(),
                SkillNode.builder("rend_flow", 7, 4).cost(2).level(6).after("rend_claws")
                        .passive(PassiveMod.mult(PassiveStat.MANA_REGEN, 0.20f)).build(),
                SkillNode.builder("rend_storm", 6, 3).cost(2).level(24).after("rend_flow")
                        .mod(Modifier.add(rend, Stat.COUNT, 4.0f)).build(),
                SkillNode.builder("rend_deep", 8, 3).cost(2).level(26).after("rend_flow")
                        .mod(Modifier.mult(rend, Stat.DAMAGE, 0.30f)).build(),
                SkillNode.builder("rend_wide", 7, 2).cost(2).level(30).after("rend_storm", "rend_deep")
                        .mod(Modifier.add(rend, Stat.RADIUS, 1.5f)).build(),
                SkillNode.builder("rend_hunger", 7, 1).cost(3).level(34).after("rend_wide")
                        .passive(PassiveMod.add(PassiveStat.LIFESTEAL, 0.06f)).build(),
                // BODY (durability)
                SkillNode.builder("dbody_thick", 3, 6)
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 6.0f)).build(),
                SkillNode.builder("dbody_scars", 5, 6).level(16).after("dbody_thick")
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 3.0f))
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.04f)).build(),
                SkillNode.builder("dbody_beast", 4, 7).cost(2).level(26).after("dbody_scars")
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 10.0f)).build(),
                SkillNode.builder("dbody_iron", 6, 7).cost(3).level(38).after("dbody_beast")
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.08f))
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 4.0f)).build(),
                // PRIMAL hub + capstone
                SkillNode.builder("primal_rage", 4, -1).cost(5).level(40)
                        .after("fang_relentless", SECOND_WIND, "rend_wide")
                        .mod(Modifier.mult(primal, Stat.DAMAGE, 0.25f))
                        .mod(Modifier.add(primal, Stat.DURATION, 60.0f)).build(),
                SkillNode.builder("primal_quick", 3, -2).cost(5).level(44).after("primal_rage")
                        .mod(Modifier.mult(primal, Stat.COOLDOWN, -0.20f))
                        .mod(Modifier.mult(primal, Stat.MANA_COST, -0.20f)).build(),
                SkillNode.builder(APEX, 5, -2).cost(7).level(50).after("primal_rage")
                        .keystone().icon(primal).build()
        );

        // Map.of rejects null and duplicate keys, so each of these eight PassiveStats appears
        // once, and the resulting map cannot be modified.
        Map<PassiveStat, Scaling> passiveBase = Map.of(
                PassiveStat.MAX_MANA, Scaling.of(50f, 320f, 1.1f),
                PassiveStat.MANA_REGEN, Scaling.of(2f, 10f),
                PassiveStat.MAX_HEALTH, Scaling.of(4f, 30f),
                PassiveStat.MOVE_SPEED, Scaling.of(0.05f, 0.30f),
                PassiveStat.ATTACK_DAMAGE, Scaling.of(1f, 10f),
                PassiveStat.ARMOR, Scaling.of(0f, 8f),
                PassiveStat.DAMAGE_REDUCTION, Scaling.of(0f, 0.15f),
                PassiveStat.RESOURCE_MAX, Scaling.of(5f, 15f));

        // Abilities and form abilities go in as separate lists; the "frenzy" resource registered
        // here is what FeralCleave, HuntersHowl and MeteorPounce add to through
        // ShadowService.addResource.
        return new ShadowCharacter(ID, COLOR,
                List.of(new FeralCleave(), new PredatorPounce(), new HuntersHowl(),
                        new RendingFrenzy(), new PrimalHunt()),
                tree, passiveBase)
                .withResource("frenzy", FRENZY)
                .withForm(List.of(new ColossalSlab(), new MeteorPounce(), new BeastRoar(),
                        new ThousandFangs()));
    }
}
