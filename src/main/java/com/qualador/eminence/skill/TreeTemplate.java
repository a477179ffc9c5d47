/*
 * Builds one skill-tree layout that can be reused by plugging in an id prefix, the abilities the
 * modifiers target and three keystone ids. The tree has four wings, A to D, whose entry nodes have
 * no parents and keep the default level gate of 1. A signature tier is reachable from either wing
 * keystone or from the C wing's mana-cost node. Every node is made with SkillNode's builder and
 * handed to one SkillTree constructor, which checks all ids and parents in a single pass.
 */
package com.qualador.eminence.skill;

import com.qualador.eminence.ability.Stat;

/** Shared tree layout: node ids are prefixed with {@code p}; {@code a1..a4} and {@code sig} are the
 *  abilities the modifiers target; {@code keyA}, {@code keyB} and {@code keySig} are the keystone ids. */
public final class TreeTemplate {
    private TreeTemplate() {}

    /**
     * Each call creates fresh nodes. The generated p-prefixed ids and the three keystone ids must
     * all differ, because SkillTree throws IllegalStateException on a duplicate id, for example
     * when keyA and keyB get the same string. Every parent names a node made in this same call, so
     * the unknown-parent check only fails if such a collision has already occurred. Buying every
     * node costs 63 points: wing A 15, B 13, C 11, D 7 and the signature tier 17.
     */
    public static SkillTree build(String p, String a1, String a2, String a3, String a4, String sig,
                                  String keyA, String keyB, String keySig) {
        // The node order matters only for the iteration order of all(), since the map is a
        // LinkedHashMap; parents may be listed before their own nodes because SkillTree checks
        // them after inserting every node. Parent lists are any-of: keyA needs only one of
        // _a_power or _a_count, and those two share the exclusive group p_a, so check refuses the
        // second with EXCLUSIVE. For _s_power at level 40 with keyB owned and 5 free points, check
        // returns OK; at level 39 it returns LEVEL before parents are looked at. The null-ability
        // modifiers in _b_swift and _c_thrift apply to every ability.
        return new SkillTree(
                // ═══ A ═══ a1 / a2 wing, power vs count pick, keystone A.
                SkillNode.builder(p + "_a_edge", 1, 5).mod(Modifier.mult(a1, Stat.DAMAGE, 0.15f)).build(),
                SkillNode.builder(p + "_a_reach", 1, 4).level(5).after(p + "_a_edge")
                        .mod(Modifier.mult(a1, Stat.RANGE, 0.2f))
                        .mod(Modifier.mult(a1, Stat.RADIUS, 0.15f)).build(),
                SkillNode.builder(p + "_a_move", 0, 3).cost(2).level(8).after(p + "_a_reach")
                        .mod(Modifier.mult(a2, Stat.COOLDOWN, -0.2f))
                        .mod(Modifier.mult(a2, Stat.RANGE, 0.25f)).build(),
                SkillNode.builder(p + "_a_tempo", 2, 3).cost(2).level(10).after(p + "_a_reach")
                        .mod(Modifier.mult(a1, Stat.COOLDOWN, -0.2f)).build(),
                SkillNode.builder(p + "_a_power", 0, 2).cost(3).level(24).after(p + "_a_move", p + "_a_tempo")
                        .exclusive(p + "_a")
                        .mod(Modifier.mult(a1, Stat.DAMAGE, 0.4f))
                        .mod(Modifier.mult(a2, Stat.DAMAGE, 0.25f)).build(),
                SkillNode.builder(p + "_a_count", 2, 2).cost(3).level(24).after(p + "_a_move", p + "_a_tempo")
                        .exclusive(p + "_a")
                        .mod(Modifier.add(a1, Stat.COUNT, 2.0f))
                        .mod(Modifier.mult(a1, Stat.DAMAGE, -0.1f)).build(),
                SkillNode.builder(keyA, 1, 1).cost(3).level(32).after(p + "_a_power", p + "_a_count")
                        .keystone().icon(a1).build(),

                // ═══ B ═══ a3 wing, keystone B, then a global cooldown node.
                SkillNode.builder(p + "_b_focus", 4, 5).passive(PassiveMod.add(PassiveStat.MOVE_SPEED, 0.04f)).build(),
                SkillNode.builder(p + "_b_deep", 4, 4).cost(2).level(14).after(p + "_b_focus")
                        .mod(Modifier.mult(a3, Stat.DAMAGE, 0.25f)).build(),
                SkillNode.builder(p + "_b_wide", 3, 3).cost(2).level(16).after(p + "_b_deep")
                        .mod(Modifier.mult(a3, Stat.RADIUS, 0.3f))
                        .mod(Modifier.mult(a3, Stat.RANGE, 0.2f)).build(),
                SkillNode.builder(p + "_b_long", 5, 3).cost(2).level(16).after(p + "_b_deep")
                        .mod(Modifier.mult(a3, Stat.DURATION, 0.4f))
                        .mod(Modifier.add(a3, Stat.COUNT, 1.0f)).build(),
                SkillNode.builder(keyB, 4, 2).cost(3).level(26).after(p + "_b_wide", p + "_b_long")
                        .keystone().icon(a3).build(),
                SkillNode.builder(p + "_b_swift", 4, 1).cost(3).level(34).after(keyB)
                        .mod(new Modifier(null, Stat.COOLDOWN, 0f, -0.1f)).build(),

                // ═══ C ═══ mana line plus a4.
                SkillNode.builder(p + "_c_reserve", 7, 5).passive(PassiveMod.mult(PassiveStat.MAX_MANA, 0.15f)).build(),
                SkillNode.builder(p + "_c_flow", 7, 4).level(6).after(p + "_c_reserve")
                        .passive(PassiveMod.mult(PassiveStat.MANA_REGEN, 0.2f)).build(),
                SkillNode.builder(p + "_c_sharp", 6, 3).cost(2).level(24).after(p + "_c_flow")
                        .mod(Modifier.mult(a4, Stat.DAMAGE, 0.3f)).build(),
                SkillNode.builder(p + "_c_more", 8, 3).cost(2).level(26).after(p + "_c_flow")
                        .mod(Modifier.add(a4, Stat.COUNT, 2.0f))
                        .mod(Modifier.mult(a4, Stat.RADIUS, 0.2f)).build(),
                SkillNode.builder(p + "_c_thrift", 7, 2).cost(2).level(30).after(p + "_c_sharp", p + "_c_more")
                        .mod(new Modifier(null, Stat.MANA_COST, 0f, -0.12f)).build(),
                SkillNode.builder(p + "_c_depth", 7, 1).cost(3).level(36).after(p + "_c_thrift")
                        .passive(PassiveMod.mult(PassiveStat.MAX_MANA, 0.2f)).build(),

                // ═══ D ═══ defensive passives.
                SkillNode.builder(p + "_d_vigor", 3, 6).passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 6.0f)).build(),
                SkillNode.builder(p + "_d_guard", 5, 6).level(16).after(p + "_d_vigor")
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 3.0f))
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.04f)).build(),
                SkillNode.builder(p + "_d_endure", 4, 7).cost(2).level(26).after(p + "_d_guard")
                        .passive(PassiveMod.add(PassiveStat.MAX_HEALTH, 8.0f)).build(),
                SkillNode.builder(p + "_d_iron", 6, 7).cost(3).level(38).after(p + "_d_endure")
                        .passive(PassiveMod.add(PassiveStat.ARMOR, 4.0f))
                        .passive(PassiveMod.add(PassiveStat.DAMAGE_REDUCTION, 0.06f)).build(),

                // ═══ SIGNATURE ═══ reachable from either keystone or the thrift node.
                SkillNode.builder(p + "_s_power", 4, -1).cost(5).level(40).after(keyA, keyB, p + "_c_thrift")
                        .mod(Modifier.mult(sig, Stat.DAMAGE, 0.25f)).build(),
                SkillNode.builder(p + "_s_speed", 3, -2).cost(5).level(44).after(p + "_s_power")
                        .mod(Modifier.mult(sig, Stat.CHANNEL, -0.3f))
                        .mod(Modifier.mult(sig, Stat.COOLDOWN, -0.15f)).build(),
                SkillNode.builder(keySig, 5, -2).cost(7).level(50).after(p + "_s_power")
                        .keystone().icon(sig).build());
    }
}
