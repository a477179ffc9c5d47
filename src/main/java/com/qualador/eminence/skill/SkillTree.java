package com.qualador.eminence.skill;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Node map keyed by id; validates unique ids and known parents on construction. */
public final class SkillTree {
    private final Map<String, SkillNode> nodes = new LinkedHashMap<>();

    /**
     * Ids are collected in a first pass, so a parent may be listed after its child. Only existence
     * is checked; cycles and self-parents are accepted.
     */
    public SkillTree(SkillNode... ns) {
        for (SkillNode n : ns) {
            if (nodes.put(n.id, n) != null) throw new IllegalStateException("Duplicate skill node " + n.id);
        }
        for (SkillNode n : ns) for (String p : n.parents)
            if (!nodes.containsKey(p)) throw new IllegalStateException("Node " + n.id + " has unknown parent " + p);
    }

    public @Nullable SkillNode get(String id) { return nodes.get(id); }
    /**
     * Iterates in constructor argument order.
     */
    public Collection<SkillNode> all() { return nodes.values(); }

    /** Total points if everything were bought. */
    public int totalCost() { return nodes.values().stream().mapToInt(n -> n.cost).sum(); }

    /** Result codes for {@link #check}. */
    public enum Unlockable { OK, OWNED, UNKNOWN, LEVEL, POINTS, PARENT, EXCLUSIVE, REBORN }

    /** Can a player buy {@code id} given their owned set, level and point bank? {@code reborn} is true
     *  iff the player has been reborn — reborn-only nodes require it. */
    public Unlockable check(String id, Set<String> owned, int level, int freePoints, boolean reborn) {
        // The order of the checks decides which code is returned when several apply. OWNED wins
        // over everything else, and POINTS is reported only after every other gate passes.
        SkillNode n = nodes.get(id);
        if (n == null) return Unlockable.UNKNOWN;
        if (owned.contains(id)) return Unlockable.OWNED;
        if (n.reborn && !reborn) return Unlockable.REBORN;
        if (level < n.requiredLevel) return Unlockable.LEVEL;
        if (!n.parents.isEmpty() && n.parents.stream().noneMatch(owned::contains)) return Unlockable.PARENT;
        // Owned ids unknown to this tree are ignored. The node cannot block itself, because an
        // owned node already returned OWNED.
        if (n.exclusiveGroup != null)
            for (String o : owned) { SkillNode on = nodes.get(o); if (on != null && n.exclusiveGroup.equals(on.exclusiveGroup)) return Unlockable.EXCLUSIVE; }
        if (freePoints < n.cost) return Unlockable.POINTS;
        return Unlockable.OK;
    }
}
