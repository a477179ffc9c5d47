/*
 * Maps ability ids to the combo roles they fill and an integer stun weight, through one table
 * filled in the static initializer and read through of. Each put call packs its role arguments
 * into an EnumSet and stores it with the weight under the id. A null or unlisted id gets the
 * shared empty NONE entry instead of null, so callers can call has without a check. PLAIN is never
 * stored in the table and is never returned by of.
 */
package com.qualador.eminence.combat;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lookup table of what each ability contributes to a combo: its composition roles plus a
 * stagger weight.
 */
public final class ComboRoles {

    /** A move's named contribution to an ongoing combo. */
    public enum Role {
        LAUNCH, SPIKE, BLOW, PULL, STUN, DOWN, JUGGLE, OTG, PIERCE, MARK, DETONATE, FINISHER
    }

    /** Per-move combo data: composition roles plus a stagger weight. */
    public record Entry(Set<Role> roles, int stun) {
        /**
         * Plain set membership, so every role tests false on NONE.
         */
        public boolean has(Role r) { return roles.contains(r); }
    }

    /**
     * Written only by put, and put runs only from the static block, so the set of ids is fixed
     * once the class is initialized.
     */
    private static final Map<String, Entry> TABLE = new HashMap<>();
    /**
     * Has no roles and a stun weight of 0, the same for every id that misses.
     */
    private static final Entry NONE = new Entry(EnumSet.noneOf(Role.class), 0);
    /** Default entry for a plain move: juggles and stuns with a weight of 3. */
    public static final Entry PLAIN = new Entry(EnumSet.of(Role.JUGGLE, Role.STUN), 3);

    /**
     * Role order in the arguments does not matter and repeated roles collapse into one set member.
     * A second put with the same id replaces the earlier entry.
     */
    private static void put(String id, int stun, Role... roles) {
        EnumSet<Role> s = EnumSet.noneOf(Role.class);
        for (Role r : roles) s.add(r);
        TABLE.put(id, new Entry(s, stun));
    }

    static {
        // Short aliases keep the table compact.
        final Role L = Role.LAUNCH, SP = Role.SPIKE, B = Role.BLOW, PU = Role.PULL, S = Role.STUN, D = Role.DOWN,
                J = Role.JUGGLE, O = Role.OTG, PI = Role.PIERCE, M = Role.MARK, DT = Role.DETONATE, F = Role.FINISHER;

        // The second argument is the stun weight and the rest are roles, so of("combat_jab") has
        // stun 4 and has(STUN) is true.
        put("combat_jab", 4, J, S);
        put("combat_knockback_punch", 0, B);
        put("combat_barrage", 3, J, S);
        put("combat_uppercut", 0, PI);
        put("combat_air_slam", 0, D);
        put("combat_sword_strike", 5, J, S);
        put("combat_cleave", 0, D);
        put("combat_quick_slashes", 4, J, S);
        put("combat_pirouette", 0, J, O);
        put("combat_heavy_strike", 10, S, PI);

        put("combat_v1_feedbacker", 4, J, S);
        put("combat_v1_knuckleblaster", 0, B);
        put("combat_v1_slam", 0, D, O);
        put("combat_v1_launcher", 0, PI);
        put("combat_v1_quickdraw", 4, S, J);
        // Ids must match exactly, so "v1_revolver" is found only without the "combat_" prefix that
        // the ids above carry.
        put("v1_revolver", 6, S, PI, DT);
        put("v1_coin", 0, M);
        put("v1_shotgun", 8, S, J);
        put("v1_whiplash", 12, S);
        put("v1_railcannon", 0, F);
        put("combat_heavy_slam", 0, D, O);
        put("combat_heavy_spin", 6, S);
        put("combat_heavy_rise", 0, PI);

        put("shadow_slash", 10, M, S);
        put("shadow_step", 8, S, J);
        put("full_moon_sweep", 0, B, DT);

        put("abyssal_rain", 0, J, O);
        put("i_am_atomic", 0, F, DT);
        put("reborn_mach", 8, S, J);
        put("reborn_recursion", 0, F, DT);

        put("elegant_thrust", 8, PI, S, M);
        put("blade_dance", 5, J, S);
        put("golden_sever", 0, B, DT);
        put("dawn_blade", 0, SP, F);

        put("steadfast_cut", 6, S);

        put("slime_arrow", 0, PI, J, M);
        put("chronicle_volley", 0, M, O);
        put("retreating_volley", 0, B);
        put("final_chapter", 0, F, DT, SP);

        put("fwoosh", 6, B, S);
        put("stumble", 0, D);
        put("mitsugoshi_coins", 0, O, M);
        put("market_crash", 0, SP, F, DT);

        put("feral_cleave", 0, SP);
        put("predator_pounce", 0, D, O);
        put("hunters_howl", 14, S);
        put("rending_frenzy", 4, J, S);
        put("primal_hunt", 0, B, F);
        put("colossal_slab", 0, SP, D);
        put("meteor_pounce", 0, D, O);

        put("beast_roar", 12, B, S);
        put("thousand_fangs", 3, J, F);

        put("precise_needle", 0, PI, M);
        put("magic_burst", 0, B);

        put("concerto", 8, S);
        put("grand_finale", 0, L, F, DT);

        put("mist_claw", 6, S, M);
        put("mist_form", 4, S);
        put("coagulated_blades", 0, J);
        put("ambush", 0, PI, DT, D);
        put("mist_requiem", 0, L, F);

        put("slime_spears", 0, PI, J);
        put("experiment_flask", 0, M);

        put("weapon_storm", 10, PU, S);
        put("sword_rain", 0, O, F, DT);

        put("rounds_cut", 6, S, L);
        put("instructor_step", 8, PI, S);
        put("crimson_barrage", 0, J, M);

        put("zenon_verdict_strike", 0, SP, F, DT);
        put("barnett_fencing", 5, S, PI);
        put("barnett_riposte", 20, S);
        put("greed_eye", 10, PU, M);

        put("diablos_cleave", 0, SP, D);
        put("holy_lance", 0, PI, B);
        put("holy_ground", 0, O);
        put("nelson_judgement", 0, SP, DT);
        // At 24, this is the largest stun weight in the table.
        put("faith_chains", 24, PU, S);

        put("ts_eclipse", 10, PI, S);
        put("ts_omnipresence", 8, S, J);
        put("ts_seven", 0, J);
        put("ts_atomic", 0, F);
        put("ts_mach", 10, S);
        put("ts_long_blade", 0, B);
        put("ts_blade_rain", 0, O, J);
        put("ts_atomic_ray", 0, PI, F);
        put("ts_recursion", 0, DT);
        put("ts_slime_wire", 8, S);
        put("ts_scythe", 6, S);
        put("ts_sense", 0, M);
        put("ts_moon_cleaver", 0, SP, F);
    }

    /** The move's role data, or {@link #NONE} if the id is null or has no entry. */
    public static Entry of(String abilityId) {
        // A null id returns NONE before the map is read.
        if (abilityId == null) return NONE;
        // An unlisted id, including one that differs only in letter case, returns NONE with weight
        // 0, not PLAIN.
        return TABLE.getOrDefault(abilityId, NONE);
    }

    /**
     * Holds only static data, so it is never instantiated.
     */
    private ComboRoles() {}
}
