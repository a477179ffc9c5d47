/*
 * Builds the ten "true_" character kits as fixed data. Each base method passes four TrueMove
 * abilities and one TrueFinale through make into a ShadowCharacter. Each canon method returns a
 * separate list of five more TrueMoves, which all() pairs with its base kit through withExtras.
 * make turns the short name into the kit id, feeds the first five ability ids and three derived
 * key ids to TreeTemplate.build, and attaches one shared passive-stat table and a faction string.
 * Nothing is cached, so every call to all() builds new ability and character objects.
 */
package com.qualador.eminence.character.truth;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.SignatureCinema;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;

import java.util.List;
import java.util.Map;

/**
 * Holds static data only. Apart from all(), every member is private, and all() is package-private,
 * so only this package can read the kits.
 */
final class TrueKits {

    /**
     * The private constructor keeps the class from being instantiated, since its only entry point
     * is the static all().
     */
    private TrueKits() {}

    /**
     * Returns an unmodifiable list in a fixed order: seven "garden" kits (alpha to eta), then
     * three "cult" kits (zenon, lutheran, nelson). Adding or removing elements throws
     * UnsupportedOperationException, and callers that index into it depend on this order.
     */
    static List<ShadowCharacter> all() {
        // Each base kit is paired with the canon list of the same name. A mismatched pair would
        // silently give one character another's extras, because both sides have the same types.
        return List.of(
                alpha().withExtras(canonAlpha()),
                beta().withExtras(canonBeta()),
                gamma().withExtras(canonGamma()),
                delta().withExtras(canonDelta()),
                epsilon().withExtras(canonEpsilon()),
                zeta().withExtras(canonZeta()),
                eta().withExtras(canonEta()),
                zenon().withExtras(canonZenon()),
                lutheran().withExtras(canonLutheran()),
                nelson().withExtras(canonNelson()));
    }

    /* ─── kit builder ───────────────────────────────────────────────────── */

    // The first five abilities fill the skill tree's slots; the tree ids are derived from the kit id.
    private static ShadowCharacter make(String base, int color, String faction, Ability... a) {
        // The short name gets a fixed prefix, so "alpha" becomes "true_alpha". The three tree keys
        // below then read "true_alpha_key_a", "true_alpha_key_b" and "true_alpha_key_sig".
        String id = "true_" + base;
        // List.of turns the varargs into an unmodifiable list and throws on a null element. The
        // a[0] to a[4] reads throw ArrayIndexOutOfBoundsException if fewer than five abilities
        // arrive. Every base kit passes exactly five, so each base ability has a tree slot, and
        // the finale always takes the fifth. All ten kits get this same eight-entry passive table,
        // so editing one Scaling value here changes every kit at once. A repeated PassiveStat key
        // would make Map.of throw IllegalArgumentException when the kit is built.
        return new ShadowCharacter(id, color,
                List.of(a),
                TreeTemplate.build(id,
                        a[0].id, a[1].id, a[2].id, a[3].id, a[4].id,
                        id + "_key_a", id + "_key_b", id + "_key_sig"),
                Map.of(PassiveStat.MAX_MANA, Scaling.of(2000f, 9999f),
                        PassiveStat.MANA_REGEN, Scaling.of(100f, 400f),
                        PassiveStat.MAX_HEALTH, Scaling.of(60f, 120f),
                        PassiveStat.MOVE_SPEED, Scaling.of(0.35f, 0.5f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(25f, 50f),
                        PassiveStat.ARMOR, Scaling.of(30f, 30f),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0.55f, 0.55f),
                        PassiveStat.LIFESTEAL, Scaling.of(0.15f, 0.15f))).inFaction(faction);
    }

    /**
     * Keeps each ability table to one call per entry. The argument order is id, icon, color,
     * pattern, and every further setting is chained onto the returned TrueMove.
     */
    private static TrueMove move(String id, String icon, int color, TrueMove.Pattern p) {
        return new TrueMove(id, icon, color, p);
    }

    /* ─── base kits ─────────────────────────────────────────────────────── */

    private static ShadowCharacter alpha() {
        // This literal is repeated in canonAlpha as a separate local. Changing one copy does not
        // change the other, so the base kit and its extras can drift apart in color.
        int c = 0xFFFFC85A;
        // The four moves use four different patterns (THRUST, VISIT, MARK, SWEEP). The finale's
        // animation pair reuses "cleave" from ta_sever_the_sky, so renaming that animation id
        // affects both abilities.
        return make("alpha", c, "garden",
                move("ta_sovereign_thrust", "elegant_thrust", c, TrueMove.Pattern.THRUST)
                        .moves("en_garde", "fencing_lunge")
                        .stats(90, 40, 10, 12).hits(4),
                move("ta_golden_waltz", "blade_dance", c, TrueMove.Pattern.VISIT)
                        .moves("charge_low", "pirouette")
                        .stats(100, 32, 20, 40).hits(2),
                move("ta_garden_legion", "garden_command", c, TrueMove.Pattern.MARK)
                        .moves("command_ready", "command_sweep")
                        .stats(140, 40, 30, 80).hits(3).sound(ModSounds.MAGIC_SUMMON),
                move("ta_sever_the_sky", "golden_sever", c, TrueMove.Pattern.SWEEP)
                        .moves("cleave_charge", "cleave")
                        .stats(160, 18, 25, 50).hits(3).knock(1.5f),
                new TrueFinale("ta_eternal_dawn", "dawn_blade", c, SignatureCinema.ALPHA, TrueFinale.Look.PILLARS, 900, 5)
                        .moves("dawn_raise", "cleave"));
    }

    /**
     * Same color literal as in canonBeta; the two are kept in step only by hand.
     */
    private static ShadowCharacter beta() {
        int c = 0xFF9FC4FF;
        // Three of the four moves are VOLLEY or RAIN and set ModSounds.BLADE_FLY. tb_epilogue_step
        // adds retreat() on top of the same VOLLEY pattern as tb_thousand_page_arrow. The finale
        // reuses the "bow_sky_draw"/"bow_sky_release" pair from tb_chronicle_storm.
        return make("beta", c, "garden",
                move("tb_authors_cut", "steadfast_cut", c, TrueMove.Pattern.SWEEP)
                        .moves("charge_overhead", "slash")
                        .stats(110, 12, 10, 14).hits(3),
                move("tb_thousand_page_arrow", "slime_arrow", c, TrueMove.Pattern.VOLLEY)
                        .moves("bow_draw", "bow_release")
                        .stats(70, 24, 15, 24).blade(1).sound(ModSounds.BLADE_FLY),
                move("tb_chronicle_storm", "chronicle_volley", c, TrueMove.Pattern.RAIN)
                        .moves("bow_sky_draw", "bow_sky_release")
                        .stats(80, 18, 30, 80).atLook().sound(ModSounds.BLADE_FLY),
                move("tb_epilogue_step", "retreating_volley", c, TrueMove.Pattern.VOLLEY)
                        .moves("crouch", "bow_back_shot")
                        .stats(60, 16, 15, 30).retreat().blade(1).sound(ModSounds.BLADE_FLY),
                new TrueFinale("tb_last_page", "final_chapter", c, SignatureCinema.BETA, TrueFinale.Look.ARROWS, 850, 5)
                        .moves("bow_sky_draw", "bow_sky_release"));
    }

    /**
     * Same color literal as in canonGamma.
     */
    private static ShadowCharacter gamma() {
        int c = 0xFF7A6CFF;
        // tg_divine_stumble is the first ability here to chain knockUp(). tg_mitsugoshi_fortune is
        // a VOLLEY with blade(3), where most single-target volleys elsewhere use blade(1) or
        // blade(2). The finale shares "order_ready"/"order_point" with tg_absolute_directive.
        return make("gamma", c, "garden",
                move("tg_grand_fwoosh", "fwoosh", c, TrueMove.Pattern.NOVA)
                        .moves("raise_both", "slash_big")
                        .stats(120, 16, 15, 30).hits(3).knock(2.0f),
                move("tg_divine_stumble", "stumble", c, TrueMove.Pattern.THRUST)
                        .moves("wobble", "trip_dash")
                        .stats(100, 26, 10, 20).hits(3).knockUp(),
                move("tg_mitsugoshi_fortune", "mitsugoshi_coins", c, TrueMove.Pattern.VOLLEY)
                        .moves("coins_ready", "coins_fling")
                        .stats(55, 40, 20, 30).blade(3),
                move("tg_absolute_directive", "directive", c, TrueMove.Pattern.MARK)
                        .moves("order_ready", "order_point")
                        .stats(150, 44, 30, 80).hits(3).sound(ModSounds.MAGIC_CAST),
                new TrueFinale("tg_total_collapse", "market_crash", c, SignatureCinema.GAMMA, TrueFinale.Look.COINS, 900, 5)
                        .moves("order_ready", "order_point"));
    }

    /**
     * Same color literal as in canonDelta.
     */
    private static ShadowCharacter delta() {
        int c = 0xFFFF6A3D;
        // Every move sets one of the DELTA_ sounds. td_pack_howl chains both fear() and
        // knock(1.0f). The finale is built with 1000 and 6 where most finales here take 900 and 5;
        // only zenon and lutheran also differ, with 950 and 6.
        return make("delta", c, "garden",
                move("td_world_rend", "feral_cleave", c, TrueMove.Pattern.SWEEP)
                        .moves("delta_cleave_charge", "delta_cleave")
                        .stats(170, 14, 10, 14).hits(2).knock(2.0f).sound(ModSounds.DELTA_CLAW),
                move("td_apex_pounce", "predator_pounce", c, TrueMove.Pattern.SLAM)
                        .moves("delta_crouch", "delta_leap")
                        .stats(200, 10, 15, 30).hits(2).sound(ModSounds.DELTA_GROWL),
                move("td_pack_howl", "hunters_howl", c, TrueMove.Pattern.NOVA)
                        .moves("delta_howl_wind", "delta_howl")
                        .stats(90, 24, 20, 60).hits(4).fear().knock(1.0f).sound(ModSounds.DELTA_ROAR),
                move("td_endless_frenzy", "rending_frenzy", c, TrueMove.Pattern.VISIT)
                        .moves("delta_crouch", "delta_frenzy")
                        .stats(80, 24, 25, 50).hits(4).stay().sound(ModSounds.DELTA_CLAW),
                new TrueFinale("td_great_hunt", "primal_hunt", c, SignatureCinema.DELTA, TrueFinale.Look.CLAWS, 1000, 6)
                        .moves("delta_howl_wind", "delta_transform"));
    }

    /**
     * Same color literal as in canonEpsilon.
     */
    private static ShadowCharacter epsilon() {
        int c = 0xFF4FC8E8;
        // te_flawless_shell is a WARD with the same stats(40, 400, 30, 600), Ward.SHELL and
        // "arms_cross"/"shell_burst" pair as tt_absolute_barrier in eta(). Changing one does not
        // update the other.
        return make("epsilon", c, "garden",
                move("te_perfect_pitch", "precise_needle", c, TrueMove.Pattern.VOLLEY)
                        .moves("needle_aim", "needle_flick")
                        .stats(90, 16, 10, 16).blade(1).sound(ModSounds.BLADE_FLY),
                move("te_fortissimo", "magic_burst", c, TrueMove.Pattern.SWEEP)
                        .moves("palm_ready", "palm_push")
                        .stats(150, 16, 15, 30).hits(1).knock(3.5f).sound(ModSounds.IMPACT_EXPLOSION),
                move("te_symphony_of_ruin", "concerto", c, TrueMove.Pattern.VORTEX)
                        .moves("conduct", "conduct_flourish")
                        .stats(60, 20, 30, 80).hits(4).sound(ModSounds.MAGIC_CAST),
                move("te_flawless_shell", "viscous_shell", c, TrueMove.Pattern.WARD)
                        .moves("arms_cross", "shell_burst")
                        .stats(40, 400, 30, 600).ward(TrueMove.Ward.SHELL).sound(ModSounds.MAGIC_CAST),
                new TrueFinale("te_slime_requiem", "grand_finale", c, SignatureCinema.EPSILON, TrueFinale.Look.SOUND, 900, 5)
                        .moves("conduct", "conduct_flourish"));
    }

    /**
     * Same color literal as in canonZeta.
     */
    private static ShadowCharacter zeta() {
        int c = 0xFFF0A030;
        // Two abilities here use the WARD and EXECUTE patterns: tz_become_mist uses Ward.MIST, and
        // tz_unseen_execution chains hits(6), which ties lutheran's thrust for the highest value
        // in the base kits. tz_crimson_mist_blades chains ring() instead of hits() or blade().
        // Unlike alpha to delta, the finale is passed without a moves call.
        return make("zeta", c, "garden",
                move("tz_mist_fang", "mist_claw", c, TrueMove.Pattern.VISIT)
                        .moves("crouch", "claws")
                        .stats(110, 20, 10, 20).hits(3).stay().sound(ModSounds.DELTA_CLAW),
                move("tz_become_mist", "mist_form", c, TrueMove.Pattern.WARD)
                        .moves("crouch", "dash")
                        .stats(50, 300, 20, 400).ward(TrueMove.Ward.MIST).sound(ModSounds.MAGIC_DARK),
                move("tz_crimson_mist_blades", "coagulated_blades", c, TrueMove.Pattern.VOLLEY)
                        .moves("arms_cross", "mist_spread")
                        .stats(70, 36, 20, 30).ring(),
                move("tz_unseen_execution", "ambush", c, TrueMove.Pattern.EXECUTE)
                        .moves("crouch", "pounce_cut")
                        .stats(220, 32, 20, 40).hits(6).sound(ModSounds.SID_SLASH),
                new TrueFinale("tz_mist_requiem", "mist_requiem", c, SignatureCinema.ZETA, TrueFinale.Look.MIST, 900, 5)
        );
    }

    /**
     * Same color literal as in canonEta. Ability ids for this kit start with "tt_", not a prefix
     * taken from the kit name.
     */
    private static ShadowCharacter eta() {
        int c = 0xFFC060A0;
        // tt_catalyst_x and tt_arsenal_storm both chain atLook(), and tt_arsenal_storm does so on
        // a VORTEX. In the other kits atLook() appears only on RAIN moves.
        return make("eta", c, "garden",
                move("tt_spear_garden", "slime_spears", c, TrueMove.Pattern.VOLLEY)
                        .moves("spears_ready", "spears_cast")
                        .stats(85, 20, 10, 20).blade(2),
                move("tt_absolute_barrier", "slime_shield", c, TrueMove.Pattern.WARD)
                        .moves("arms_cross", "shell_burst")
                        .stats(40, 400, 30, 600).ward(TrueMove.Ward.SHELL).sound(ModSounds.MAGIC_CAST),
                move("tt_catalyst_x", "experiment_flask", c, TrueMove.Pattern.NOVA)
                        .moves("throw_ready", "throw")
                        .stats(140, 14, 20, 40).hits(3).atLook().knock(1.5f).sound(ModSounds.IMPACT_EXPLOSION),
                move("tt_arsenal_storm", "weapon_storm", c, TrueMove.Pattern.VORTEX)
                        .moves("raise_both", "both_converge")
                        .stats(70, 16, 30, 70).hits(5).atLook().sound(ModSounds.BLADE_FLY),
                new TrueFinale("tt_infinite_sword_rain", "sword_rain", c, SignatureCinema.ETA, TrueFinale.Look.SWORDS, 900, 5)
                        .moves("raise_both", "rain_down")
        );
    }

    /**
     * First of the three "cult" kits; same color literal as in canonZenon.
     */
    private static ShadowCharacter zenon() {
        int c = 0xFFE0102A;
        // Every move is passed faction "cult" through make. tn_crimson_tempest chains no hits,
        // blade or sound after stats, so it takes whatever TrueMove leaves unset. The finale takes
        // 950 and 6 and reuses the "raise_both"/"slam" pair from tn_fall_of_diablos.
        return make("zenon", c, "cult",
                move("tn_endless_rounds", "rounds_cut", c, TrueMove.Pattern.SWEEP)
                        .moves("charge_thrust", "sword_a")
                        .stats(90, 10, 10, 12).hits(5).sound(ModSounds.SID_SLASH),
                move("tn_masters_step", "instructor_step", c, TrueMove.Pattern.THRUST)
                        .moves("crouch", "dash")
                        .stats(120, 30, 10, 16).hits(3).sound(ModSounds.ZENON_LUNGE),
                move("tn_crimson_tempest", "crimson_barrage", c, TrueMove.Pattern.VOLLEY)
                        .moves("charge_overhead", "slash_big")
                        .stats(80, 18, 20, 30),
                move("tn_fall_of_diablos", "zenon_drop", c, TrueMove.Pattern.SLAM)
                        .moves("raise_both", "slam")
                        .stats(220, 12, 25, 50).hits(2).sound(ModSounds.IMPACT_SLAM),
                new TrueFinale("tn_final_verdict", "zenon_verdict_strike", c, SignatureCinema.DELTA, TrueFinale.Look.SLASHES, 950, 6)
                        .moves("raise_both", "slam")
        );
    }

    /**
     * Same color literal as in canonLutheran.
     */
    private static ShadowCharacter lutheran() {
        int c = 0xFF8AA0E0;
        // tl_infinite_riposte uses Ward.RIPOSTE, which appears only here. tl_eye_of_greed is a
        // MARK that also chains heal(1.0f), the same heal value tl_greeds_grasp uses in
        // canonLutheran. The finale is given 950 and 6 with no moves call.
        return make("lutheran", c, "cult",
                move("tl_barnett_perfection", "barnett_fencing", c, TrueMove.Pattern.THRUST)
                        .moves("en_garde", "fencing_lunge")
                        .stats(80, 28, 10, 12).hits(6),
                move("tl_infinite_riposte", "barnett_riposte", c, TrueMove.Pattern.WARD)
                        .moves("guard_sword", "parry_sword")
                        .stats(70, 300, 25, 400).ward(TrueMove.Ward.RIPOSTE).sound(ModSounds.COMBAT_PARRY),
                move("tl_eye_of_greed", "greed_eye", c, TrueMove.Pattern.MARK)
                        .moves("raise_hand", "point")
                        .stats(130, 36, 30, 70).hits(3).heal(1.0f).sound(ModSounds.MAGIC_DARK),
                move("tl_diablos_cleaver", "diablos_cleave", c, TrueMove.Pattern.SWEEP)
                        .moves("cleave_charge", "cleave")
                        .stats(240, 20, 25, 50).hits(1).knock(2.5f).sound(ModSounds.COMBAT_HEAVY),
                new TrueFinale("tl_true_awakening", "barnett_awakening", c, SignatureCinema.ALPHA, TrueFinale.Look.SLASHES, 950, 6)
        );
    }

    /**
     * Same color literal as in canonNelson. Ability ids start with "tc_".
     */
    private static ShadowCharacter nelson() {
        int c = 0xFFFFE6A0;
        // tc_holy_land is the only base move to combine NOVA with heal(0.5f). tc_chains_of_faith
        // borrows "arms_cross"/"shell_burst", the same pair epsilon and eta use for their SHELL
        // wards, although its pattern here is VORTEX.
        return make("nelson", c, "cult",
                move("tc_lance_of_heaven", "holy_lance", c, TrueMove.Pattern.VOLLEY)
                        .moves("spears_ready", "spears_cast")
                        .stats(110, 12, 10, 20).blade(2),
                move("tc_holy_land", "holy_ground", c, TrueMove.Pattern.NOVA)
                        .moves("raise_hand", "point")
                        .stats(90, 22, 20, 50).hits(5).heal(0.5f).sound(ModSounds.MAGIC_CAST),
                move("tc_last_judgement", "nelson_judgement", c, TrueMove.Pattern.RAIN)
                        .moves("raise_both", "rain_down")
                        .stats(90, 20, 30, 80).atLook().sound(ModSounds.MAGIC_CAST),
                move("tc_chains_of_faith", "faith_chains", c, TrueMove.Pattern.VORTEX)
                        .moves("arms_cross", "shell_burst")
                        .stats(60, 18, 25, 60).hits(4).sound(ModSounds.MAGIC_DARK),
                new TrueFinale("tc_eternal_sanctuary", "sanctuary_memory", c, SignatureCinema.BETA, TrueFinale.Look.PILLARS, 900, 5)
        );
    }

    /* ─── extra abilities appended to each kit ──────────────────────────── */

    private static List<Ability> canonAlpha() {
        // Same literal as alpha(). The extras are passed as a list to withExtras rather than
        // through make, so none of them reach TreeTemplate.build's five slots.
        int c = 0xFFFFC85A;
        // The five extras reuse icons from the base kit ("elegant_thrust", "garden_command" twice,
        // "dawn_blade", "golden_sever"). ta_overflowing_gold passes "dawn_raise" as both animation
        // ids. ta_call_of_seven is the only doubles() call here whose key is not the kit name.
        return List.of(
                move("ta_golden_wire", "elegant_thrust", c, TrueMove.Pattern.PULL)
                        .moves("en_garde", "fencing_lunge")
                        .stats(120, 32, 10, 20).hits(3),
                move("ta_call_of_seven", "garden_command", c, TrueMove.Pattern.DOUBLES)
                        .moves("command_ready", "command_sweep")
                        .stats(60, 6, 50, 900).doubles("seven").sound(ModSounds.MAGIC_SUMMON),
                move("ta_elven_healing", "garden_command", c, TrueMove.Pattern.HEAL)
                        .moves("raise_both", "atomic_release")
                        .stats(0, 20, 30, 200).sound(ModSounds.MAGIC_CAST),
                move("ta_overflowing_gold", "dawn_blade", c, TrueMove.Pattern.BUFF)
                        .moves("dawn_raise", "dawn_raise")
                        .stats(0, 600, 50, 900),
                move("ta_stretching_blade", "golden_sever", c, TrueMove.Pattern.SWEEP)
                        .moves("charge_low", "pirouette")
                        .stats(140, 14, 20, 40).hits(2).full()
        );
    }

    /**
     * Same literal as beta().
     */
    private static List<Ability> canonBeta() {
        int c = 0xFF9FC4FF;
        // tb_slime_bodysuit copies the SHELL ward setup of epsilon and eta but with 30 as its
        // first stat instead of 40. tb_ink_stream is a BEAM with no hits or sound chained.
        // tb_understudies calls doubles("beta").
        return List.of(
                move("tb_slime_bodysuit", "steadfast_cut", c, TrueMove.Pattern.WARD)
                        .moves("arms_cross", "shell_burst")
                        .stats(30, 400, 30, 600).ward(TrueMove.Ward.SHELL).sound(ModSounds.MAGIC_CAST),
                move("tb_recorded", "chronicle_volley", c, TrueMove.Pattern.MARK)
                        .moves("raise_hand", "point")
                        .stats(120, 40, 30, 70).hits(3).fear().sound(ModSounds.MAGIC_DARK),
                move("tb_sword_step", "steadfast_cut", c, TrueMove.Pattern.VISIT)
                        .moves("charge_low", "pirouette")
                        .stats(90, 24, 20, 40).hits(2).stay(),
                move("tb_ink_stream", "slime_arrow", c, TrueMove.Pattern.BEAM)
                        .moves("bow_draw", "bow_release")
                        .stats(40, 48, 30, 80),
                move("tb_understudies", "retreating_volley", c, TrueMove.Pattern.DOUBLES)
                        .moves("command_ready", "command_sweep")
                        .stats(50, 4, 40, 600).doubles("beta").sound(ModSounds.MAGIC_SUMMON)
        );
    }

    /**
     * Same literal as gamma().
     */
    private static List<Ability> canonGamma() {
        int c = 0xFF7A6CFF;
        // tg_bankroll uses the stats(0, 600, 50, 900) shape that every BUFF in these lists shares.
        // tg_genius_plan uses the stats(0, 20, 30, 200) shape shared by every HEAL except
        // tc_memory_of_sanctuary, whose second value is 24.
        return List.of(
                move("tg_bankroll", "mitsugoshi_coins", c, TrueMove.Pattern.BUFF)
                        .moves("coins_ready", "coins_fling")
                        .stats(0, 600, 50, 900),
                move("tg_mitsugoshi_guard", "directive", c, TrueMove.Pattern.DOUBLES)
                        .moves("order_ready", "order_point")
                        .stats(50, 6, 40, 600).doubles("gamma").sound(ModSounds.MAGIC_SUMMON),
                move("tg_catastrophic_clumsiness", "stumble", c, TrueMove.Pattern.RAIN)
                        .moves("wobble", "trip_dash")
                        .stats(90, 10, 20, 50).sound(ModSounds.IMPACT_SLAM),
                move("tg_genius_plan", "market_crash", c, TrueMove.Pattern.HEAL)
                        .moves("order_ready", "order_point")
                        .stats(0, 20, 30, 200).sound(ModSounds.MAGIC_CAST),
                move("tg_hostile_takeover", "mitsugoshi_coins", c, TrueMove.Pattern.PULL)
                        .moves("coins_ready", "coins_fling")
                        .stats(110, 32, 15, 24).hits(4)
        );
    }

    /**
     * Same literal as delta().
     */
    private static List<Ability> canonDelta() {
        int c = 0xFFFF6A3D;
        // td_earthshaker uses "delta_meteor" as its second animation id, which no base move in
        // this class uses. td_greatsword_throw is a THRUST that chains knockUp(), like
        // tg_divine_stumble.
        return List.of(
                move("td_greatsword_throw", "feral_cleave", c, TrueMove.Pattern.THRUST)
                        .moves("delta_cleave_charge", "delta_cleave")
                        .stats(180, 36, 15, 24).hits(2).knockUp().sound(ModSounds.IMPACT_SLAM),
                move("td_beast_instinct", "hunters_howl", c, TrueMove.Pattern.BUFF)
                        .moves("delta_howl_wind", "delta_howl")
                        .stats(0, 600, 50, 900).sound(ModSounds.DELTA_ROAR),
                move("td_pack_hunt", "primal_hunt", c, TrueMove.Pattern.DOUBLES)
                        .moves("delta_howl_wind", "delta_howl")
                        .stats(70, 4, 40, 600).doubles("delta").sound(ModSounds.DELTA_GROWL),
                move("td_drag_the_prey", "predator_pounce", c, TrueMove.Pattern.PULL)
                        .moves("delta_crouch", "delta_leap")
                        .stats(130, 28, 15, 20).hits(4).sound(ModSounds.DELTA_CLAW),
                move("td_earthshaker", "predator_pounce", c, TrueMove.Pattern.NOVA)
                        .moves("delta_crouch", "delta_meteor")
                        .stats(150, 16, 25, 50).hits(3).knockUp().sound(ModSounds.DELTA_IMPACT)
        );
    }

    /**
     * Same literal as epsilon().
     */
    private static List<Ability> canonEpsilon() {
        int c = 0xFF4FC8E8;
        // te_recital chains hits(6) and fear() on a NOVA. te_slime_strings takes the
        // "precise_needle" icon but the "palm_ready"/"palm_push" animations from te_fortissimo, so
        // the icon and animations come from different base moves.
        return List.of(
                move("te_slime_pads", "viscous_shell", c, TrueMove.Pattern.BUFF)
                        .moves("arms_cross", "shell_burst")
                        .stats(0, 600, 50, 900),
                move("te_perfect_control", "precise_needle", c, TrueMove.Pattern.BEAM)
                        .moves("needle_aim", "needle_flick")
                        .stats(50, 56, 30, 80),
                move("te_recital", "concerto", c, TrueMove.Pattern.NOVA)
                        .moves("conduct", "conduct_flourish")
                        .stats(80, 22, 25, 60).hits(6).fear().sound(ModSounds.MAGIC_CAST),
                move("te_slime_strings", "precise_needle", c, TrueMove.Pattern.PULL)
                        .moves("palm_ready", "palm_push")
                        .stats(100, 32, 15, 20).hits(3),
                move("te_encore", "grand_finale", c, TrueMove.Pattern.HEAL)
                        .moves("conduct", "conduct_flourish")
                        .stats(0, 20, 30, 200).sound(ModSounds.MAGIC_CAST)
        );
    }

    /**
     * Same literal as zeta().
     */
    private static List<Ability> canonZeta() {
        int c = 0xFFF0A030;
        // Three of the five extras (tz_hunting_wire, tz_claw_storm and the base tz_mist_fang)
        // share the "crouch"/"claws" animations and the DELTA_CLAW sound. tz_claw_storm adds
        // full() to a SWEEP, as the other SWEEP extras with full() do.
        return List.of(
                move("tz_spy_network", "ambush", c, TrueMove.Pattern.MARK)
                        .moves("raise_hand", "point")
                        .stats(130, 48, 30, 70).hits(3).sound(ModSounds.MAGIC_DARK),
                move("tz_cats_reflex", "mist_form", c, TrueMove.Pattern.BUFF)
                        .moves("crouch", "dash")
                        .stats(0, 600, 50, 900),
                move("tz_mist_doubles", "coagulated_blades", c, TrueMove.Pattern.DOUBLES)
                        .moves("arms_cross", "mist_spread")
                        .stats(60, 4, 40, 600).doubles("zeta").sound(ModSounds.MAGIC_DARK),
                move("tz_hunting_wire", "mist_claw", c, TrueMove.Pattern.PULL)
                        .moves("crouch", "claws")
                        .stats(110, 32, 15, 20).hits(3).sound(ModSounds.DELTA_CLAW),
                move("tz_claw_storm", "mist_claw", c, TrueMove.Pattern.SWEEP)
                        .moves("crouch", "claws")
                        .stats(80, 10, 20, 30).hits(4).full().sound(ModSounds.DELTA_CLAW)
        );
    }

    /**
     * Same literal as eta().
     */
    private static List<Ability> canonEta() {
        int c = 0xFFC060A0;
        // tt_homunculi passes 5 as its second stat, where the other DOUBLES entries use 4 or 6.
        // tt_elixir and tt_artifact_ray both reuse the "experiment_flask" icon and
        // "throw_ready"/"throw" animations from tt_catalyst_x.
        return List.of(
                move("tt_artifact_ray", "experiment_flask", c, TrueMove.Pattern.BEAM)
                        .moves("throw_ready", "throw")
                        .stats(50, 56, 30, 80),
                move("tt_homunculi", "weapon_storm", c, TrueMove.Pattern.DOUBLES)
                        .moves("raise_both", "both_converge")
                        .stats(60, 5, 40, 600).doubles("eta").sound(ModSounds.MAGIC_SUMMON),
                move("tt_elixir", "experiment_flask", c, TrueMove.Pattern.HEAL)
                        .moves("throw_ready", "throw")
                        .stats(0, 20, 30, 200).sound(ModSounds.MAGIC_CAST),
                move("tt_stimulant", "slime_shield", c, TrueMove.Pattern.BUFF)
                        .moves("arms_cross", "shell_burst")
                        .stats(0, 600, 50, 900),
                move("tt_slime_trap", "slime_spears", c, TrueMove.Pattern.VORTEX)
                        .moves("spears_ready", "spears_cast")
                        .stats(60, 12, 25, 50).hits(4).sound(ModSounds.MAGIC_CAST)
        );
    }

    /**
     * Same literal as zenon().
     */
    private static List<Ability> canonZenon() {
        int c = 0xFFE0102A;
        // tn_diablos_droplet and tl_diablos_droplet in canonLutheran are separate abilities: the
        // prefix and icon differ, but both are BUFFs with MAGIC_DARK. tn_instructors_lesson is the
        // second EXECUTE in the class, after tz_unseen_execution, with hits(5).
        return List.of(
                move("tn_diablos_droplet", "zenon_verdict_strike", c, TrueMove.Pattern.BUFF)
                        .moves("raise_both", "slam")
                        .stats(0, 600, 50, 900).sound(ModSounds.MAGIC_DARK),
                move("tn_knights_of_rounds", "crimson_barrage", c, TrueMove.Pattern.DOUBLES)
                        .moves("raise_hand", "point")
                        .stats(60, 4, 40, 600).doubles("zenon").sound(ModSounds.MAGIC_SUMMON),
                move("tn_instructors_lesson", "instructor_step", c, TrueMove.Pattern.EXECUTE)
                        .moves("crouch", "dash")
                        .stats(200, 30, 20, 40).hits(5).sound(ModSounds.ZENON_LUNGE),
                move("tn_crimson_ring", "rounds_cut", c, TrueMove.Pattern.SWEEP)
                        .moves("charge_thrust", "sword_a")
                        .stats(130, 12, 20, 30).hits(3).full().sound(ModSounds.SID_SLASH),
                move("tn_crimson_wave", "crimson_barrage", c, TrueMove.Pattern.BEAM)
                        .moves("charge_overhead", "slash_big")
                        .stats(60, 48, 30, 80)
        );
    }

    /**
     * Same literal as lutheran().
     */
    private static List<Ability> canonLutheran() {
        int c = 0xFF8AA0E0;
        // tl_monstrous_roar is the only ability in this class that plays
        // ModSounds.BOSS_ROAR_BEAST. tl_greeds_grasp combines PULL with heal(1.0f).
        // tl_sword_saint_circle adds full() and reuses the riposte ward's
        // "guard_sword"/"parry_sword" animations.
        return List.of(
                move("tl_diablos_droplet", "barnett_awakening", c, TrueMove.Pattern.BUFF)
                        .moves("raise_both", "atomic_release")
                        .stats(0, 600, 50, 900).sound(ModSounds.MAGIC_DARK),
                move("tl_monstrous_roar", "diablos_cleave", c, TrueMove.Pattern.NOVA)
                        .moves("raise_both", "atomic_release")
                        .stats(110, 20, 25, 50).hits(4).knockUp().sound(ModSounds.BOSS_ROAR_BEAST),
                move("tl_barnett_disciples", "barnett_fencing", c, TrueMove.Pattern.DOUBLES)
                        .moves("raise_hand", "point")
                        .stats(60, 4, 40, 600).doubles("lutheran").sound(ModSounds.MAGIC_SUMMON),
                move("tl_greeds_grasp", "greed_eye", c, TrueMove.Pattern.PULL)
                        .moves("raise_hand", "point")
                        .stats(120, 32, 15, 20).hits(4).heal(1.0f).sound(ModSounds.MAGIC_DARK),
                move("tl_sword_saint_circle", "barnett_riposte", c, TrueMove.Pattern.SWEEP)
                        .moves("guard_sword", "parry_sword")
                        .stats(130, 12, 20, 30).hits(3).full()
        );
    }

    /**
     * Same literal as nelson().
     */
    private static List<Ability> canonNelson() {
        int c = 0xFFFFE6A0;
        // tc_memory_of_sanctuary is the one HEAL with 24 as its second stat rather than 20.
        // tc_excommunication is a MARK with fear(), like tb_recorded. tc_divine_ray reuses
        // tc_lance_of_heaven's icon and "spears_ready"/"spears_cast" animations on a BEAM.
        return List.of(
                move("tc_memory_of_sanctuary", "sanctuary_memory", c, TrueMove.Pattern.HEAL)
                        .moves("raise_both", "atomic_release")
                        .stats(0, 24, 30, 200).sound(ModSounds.MAGIC_CAST),
                move("tc_holy_knights", "holy_ground", c, TrueMove.Pattern.DOUBLES)
                        .moves("raise_hand", "point")
                        .stats(60, 4, 40, 600).doubles("nelson").sound(ModSounds.MAGIC_SUMMON),
                move("tc_divine_ray", "holy_lance", c, TrueMove.Pattern.BEAM)
                        .moves("spears_ready", "spears_cast")
                        .stats(55, 56, 30, 80),
                move("tc_blessing", "holy_ground", c, TrueMove.Pattern.BUFF)
                        .moves("raise_hand", "point")
                        .stats(0, 600, 50, 900).sound(ModSounds.MAGIC_CAST),
                move("tc_excommunication", "nelson_judgement", c, TrueMove.Pattern.MARK)
                        .moves("raise_both", "rain_down")
                        .stats(140, 44, 30, 70).hits(3).fear().sound(ModSounds.MAGIC_DARK)
        );
    }
}
