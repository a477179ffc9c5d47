package com.qualador.eminence.skill;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A single node on a skill tree: connects to parents (any-of unlocks), applies ability-scoped
 * {@link Modifier}s and/or player-wide {@link PassiveMod}s, can be {@code keystone}, or
 * {@code exclusive}-grouped (only one in the group can be owned).
 */
public final class SkillNode {
    public final String id;
    public final int x, y;          // grid cell
    public final int cost;          // skill points to unlock
    public final int requiredLevel; // player level gate
    public final List<String> parents;   // unlock if ANY parent owned (empty = no requirement)
    public final List<Modifier> modifiers;
    public final List<PassiveMod> passives;
    public final boolean keystone;
    @Nullable public final String exclusiveGroup;  // only ONE node per group can be owned (e.g. "sid_a")
    @Nullable public final String iconAbility;     // ability whose icon this node shows
    /** Reincarnation-only: can only be unlocked once the player has been reborn. */
    public final boolean reborn;

    /**
     * List.copyOf snapshots the builder lists, so later builder calls never change a built node. A
     * null modifier or passive added to the builder fails here.
     */
    private SkillNode(Builder b) {
        this.id = b.id; this.x = b.x; this.y = b.y; this.cost = b.cost; this.requiredLevel = b.requiredLevel;
        this.parents = List.copyOf(b.parents); this.modifiers = List.copyOf(b.modifiers);
        this.passives = List.copyOf(b.passives); this.keystone = b.keystone;
        this.exclusiveGroup = b.exclusiveGroup; this.iconAbility = b.iconAbility;
        this.reborn = b.reborn;
    }

    /**
     * Coordinates are not range-checked; trees use negative y as well.
     */
    public static Builder builder(String id, int x, int y) { return new Builder(id, x, y); }

    public static final class Builder {
        private final String id;
        private final int x, y;
        /**
         * By default a node costs one point and needs level 1, so a node without level() is open
         * from the start.
         */
        private int cost = 1, requiredLevel = 1;
        private final List<String> parents = new ArrayList<>();
        private final List<Modifier> modifiers = new ArrayList<>();
        private final List<PassiveMod> passives = new ArrayList<>();
        private boolean keystone;
        @Nullable private String exclusiveGroup;
        @Nullable private String iconAbility;
        private boolean reborn;

        private Builder(String id, int x, int y) { this.id = id; this.x = x; this.y = y; }
        public Builder cost(int c) { this.cost = c; return this; }
        public Builder level(int l) { this.requiredLevel = l; return this; }
        /**
         * Calls accumulate and keep duplicates, and List.of rejects a null id at once. Ids are
         * only checked against the tree in SkillTree.
         */
        public Builder after(String... ids) { parents.addAll(List.of(ids)); return this; }
        public Builder mod(Modifier m) { modifiers.add(m); return this; }
        public Builder passive(PassiveMod p) { passives.add(p); return this; }
        public Builder keystone() { this.keystone = true; return this; }
        /**
         * The last call wins. The group is a plain string compared with equals across the whole
         * tree.
         */
        public Builder exclusive(String group) { this.exclusiveGroup = group; return this; }
        public Builder icon(String abilityId) { this.iconAbility = abilityId; return this; }
        public Builder reborn() { this.reborn = true; return this; }
        public SkillNode build() { return new SkillNode(this); }
    }
}
