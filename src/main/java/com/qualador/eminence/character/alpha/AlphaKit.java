/*
 * Builds Alpha's character anew on each call to create(). The pieces are a skill tree of connected
 * nodes, five abilities in slot order, passive scaling curves and the "command" resource. Nodes
 * name their prerequisites by node id in after(). They name the abilities they modify by string,
 * so every such string must match an ability id and every after() id must match a node id defined
 * here.
 */
package com.qualador.eminence.character.alpha;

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

/**
 * Alpha's kit: her five abilities, skill tree and passive curves, with "command" as her resource.
 */
public final class AlphaKit {

    /**
     * Becomes the character id, so the translation key and portrait path derive from it.
     */
    public static final String ID = "alpha";
    /**
     * Used as both the character color and the resource color, and BladeDance tints its arcs with
     * it.
     */
    public static final int COLOR = 0xFFFFC85A;

    /**
     * These constants equal the ids of the four keystone nodes; only ETERNAL_DAWN is used in the
     * tree, and the other three keystones are written there as literals, so a rename must change
     * both places.
     */
    public static final String PERFECT_FORM = "fencer_perfect";
    public static final String LEADERS_AURA = "cmd_aura";
    public static final String TWIN_SEVER = "gold_twin";
    public static final String ETERNAL_DAWN = "dawn_eternal";

    private AlphaKit() {
    }

    public static ShadowCharacter create() {
        // The node groups are fencer, command, gold, body and dawn. Modifier targets such as
        // "blade_dance" equal BladeDance.ID. fencer_rapier and fencer_storm share the exclusive
        // group "fencer_path". dawn_radiance lists the hub nodes fencer_tempo, cmd_aura and
        // gold_twin as prerequisites. gold_economy is the only modifier built with a null target
        // instead of an ability id.
        SkillTree tree = new SkillTree(
                // FENCER: thrust and dance upgrades, an exclusive rapier/storm choice, then the keystone.
                SkillNode.builder("fencer_poise", 1, 5).mod(Modifier.mult("elegant_thrust", Stat.DAMAGE, 0.15F)).build(),
                SkillNode.builder("fencer_reach", 1, 4).level(5).after("fencer_poise")
                        .mod(Modifier.add("elegant_thrust", Stat.RANGE, 2F)).build(),
                SkillNode.builder("fencer_flurry", 0, 3).cost(2).level(12).after("fencer_reach")
                        .mod(Modifier.add("elegant_thrust", Stat.COUNT, 1F)).build(),
                SkillNode.builder("fencer_dance", 2, 3).level(10).after("fencer_reach")
                        .mod(Modifier.add("blade_dance", Stat.RADIUS, 1F)).mod(Modifier.add("blade_dance", Stat.COUNT, 1F)).build(),
                SkillNode.builder("fencer_tempo", 1, 2).cost(2).level(18).after("fencer_flurry", "fencer_dance")
                        .mod(Modifier.mult("elegant_thrust", Stat.COOLDOWN, -0.25F)).mod(Modifier.mult("blade_dance", Stat.COOLDOWN, -0.15F)).build(),
                SkillNode.builder("fencer_rapier", 0, 1).cost(3).level(28).after("fencer_tempo").exclusive("fencer_path")
                        .mod(Modifier.mult("elegant_thrust", Stat.DAMAGE, 0.45F)).mod(Modifier.add("elegant_thrust", Stat.COUNT, -1F)).build(),
                SkillNode.builder("fencer_storm", 2, 1).cost(3).level(28).after("fencer_tempo").exclusive("fencer_path")
                        .mod(Modifier.add("blade_dance", Stat.COUNT, 3F)).mod(Modifier.mult("blade_dance", Stat.DAMAGE, -0.10F)).build(),
                SkillNode.builder("fencer_perfect", 1, 0).cost(3).level(34).after("fencer_rapier", "fencer_storm").keystone()
                        .icon("elegant_thrust").build(),

                // COMMAND: summon count, damage and endurance, the aura keystone and its follow-ups.
                SkillNode.builder("cmd_presence", 4, 5).passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 4F)).build(),
                SkillNode.builder("cmd_numbers", 4, 4).cost(2).level(16).after("cmd_presence")
                        .mod(Modifier.add("garden_command", Stat.COUNT, 1F)).build(),
                SkillNode.builder("cmd_discipline", 3, 3).level(18).after("cmd_numbers")
                        .mod(Modifier.mult("garden_command", Stat.DAMAGE, 0.25F)).build(),
                SkillNode.builder("cmd_endurance", 5, 3).level(18).after("cmd_numbers")
                        .mod(Modifier.mult("garden_command", Stat.DURATION, 0.4F)).mod(Modifier.mult("garden_command", Stat.HEALTH, 0.3F)).build(),
                SkillNode.builder("cmd_aura", 4, 2).cost(3).level(26).after("cmd_discipline", "cmd_endurance").keystone()
                        .icon("garden_command").build(),
                SkillNode.builder("cmd_banner", 3, 1).cost(2).level(30).after("cmd_aura")
                        .mod(Modifier.mult("garden_command", Stat.HEALTH, 0.5F)).build(),
                SkillNode.builder("cmd_legion", 5, 1).cost(3).level(36).after("cmd_aura")
                        .mod(Modifier.add("garden_command", Stat.COUNT, 2F)).mod(Modifier.mult("garden_command", Stat.COOLDOWN, -0.20F)).build(),

                // GOLD: mana reserve, sever line, twin keystone.
                SkillNode.builder("gold_reserve", 7, 5).passive(PassiveMod.mult(PassiveStat.MAX_MANA, 0.15F)).build(),
                SkillNode.builder("gold_flow", 7, 4).level(6).after("gold_reserve").passive(PassiveMod.mult(PassiveStat.MANA_REGEN, 0.20F)).build(),
                SkillNode.builder("gold_edge", 6, 3).cost(2).level(24).after("gold_flow").mod(Modifier.mult("golden_sever", Stat.DAMAGE, 0.25F)).build(),
                SkillNode.builder("gold_long", 8, 3).cost(2).level(26).after("gold_flow").mod(Modifier.mult("golden_sever", Stat.RANGE, 0.30F)).build(),
                SkillNode.builder("gold_twin", 7, 2).cost(3).level(32).after("gold_edge", "gold_long").keystone()
                        .icon("golden_sever").build(),
                SkillNode.builder("gold_flash", 6, 1).cost(2).level(34).after("gold_twin").mod(Modifier.mult("golden_sever", Stat.COOLDOWN, -0.25F)).build(),
                SkillNode.builder("gold_economy", 8, 1).cost(2).level(30).after("gold_twin").mod(new Modifier(null, Stat.MANA_COST, 0F, -0.12F)).build(),

                // BODY: mobility and resilience passives.
                SkillNode.builder("abody_grace", 3, 6).passive(PassiveMod.add(PassiveStat.MOVE_SPEED, 0.05F)).build(),
                SkillNode.builder("abody_resolve", 5, 6).level(16).after("abody_grace")
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.05F)).passive(PassiveMod.add(PassiveStat.ARMOR, 2F)).build(),
                SkillNode.builder("abody_vigor", 4, 7).cost(2).level(26).after("abody_resolve")
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 8F)).build(),
                SkillNode.builder("abody_steel", 6, 7).cost(2).level(38).after("abody_vigor")
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 4F)).passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 6F)).build(),

                // DAWN: top tier, reachable from the fencer, command and gold hubs.
                SkillNode.builder("dawn_radiance", 4, -1).cost(5).level(40)
                        .after("fencer_tempo", "cmd_aura", "gold_twin").mod(Modifier.mult("dawn_blade", Stat.DAMAGE, 0.20F)).build(),
                SkillNode.builder("dawn_swift", 3, -2).cost(5).level(44).after("dawn_radiance")
                        .mod(Modifier.mult("dawn_blade", Stat.CHANNEL, -0.30F)).mod(Modifier.mult("dawn_blade", Stat.COOLDOWN, -0.15F)).build(),
                SkillNode.builder(ETERNAL_DAWN, 5, -2).cost(7).level(50).after("dawn_radiance").keystone()
                        .icon("dawn_blade").build()
        );

        // List order is slot order, so DawnBlade lands in slot 4, SIGNATURE_SLOT. The passive map
        // holds the MAX_MANA and MANA_REGEN curves that the constructor requires. Map.of would
        // throw on a repeated key. withResource runs after construction and sets the resource key
        // and its color.
        return new ShadowCharacter(ID, COLOR, List.of(new ElegantThrust(), new BladeDance(), new GardenCommand(), new GoldenSever(), new DawnBlade()), tree,
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(70, 450, 1.1F),
                        PassiveStat.MANA_REGEN, Scaling.of(2.5F, 12F),
                        PassiveStat.MAX_HEALTH, Scaling.of(0F, 16F),
                        PassiveStat.MOVE_SPEED, Scaling.of(0F, 0.25F),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(0, 8),
                        PassiveStat.ARMOR, Scaling.of(0, 5),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0, 0.10F),
                        PassiveStat.RESOURCE_MAX, Scaling.of(6, 12))
        ).withResource("command", COLOR);
    }

}
