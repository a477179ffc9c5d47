/*
 * Builds the quest table once, in the static initializer, and serves it through lookups by id and
 * by character. Every quest goes through add, which indexes it by id, rejects a repeated id and
 * appends it to its character's list, so each list keeps the order of the add calls. cult stamps
 * out the same seven-quest line for several characters by prefixing ids with the character name.
 * QuestService reads the per-character lists through of and visits them in that order on each cast
 * or kill.
 */
package com.qualador.eminence.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quest content for every character, indexed by quest id and grouped by
 * character in declaration order.
 */
public final class Quests
{
	/**
	 * Keyed by quest id in insertion order; add uses it for the duplicate check and get reads it.
	 * Both maps must stay declared above the static block, because static initializers run top to
	 * bottom and a map declared after it would still be null when add first runs.
	 */
	private static final Map<String, Quest> BY_ID = new LinkedHashMap<>();
	/**
	 * One list per character name; order within a list is the order add was called, which is the
	 * order advance visits quests.
	 */
	private static final Map<String, List<Quest>> BY_CHARACTER = new LinkedHashMap<>();

	/**
	 * Entity type ids used as KILL targets; QuestService compares them with the victim type's
	 * registry key string, so each must equal a registered id exactly, namespace included.
	 */
	private static final String WOLF = "eminence:corrupted_wolf";
	private static final String POSSESSED = "eminence:possessed";
	private static final String KNIGHT = "eminence:cult_knight";
	private static final String CHILD = "eminence:child_of_the_first";
	private static final String ZENON = "eminence:zenon";
	private static final String JUGGERNAUT = "eminence:juggernaut";
	private static final String AURORA = "eminence:aurora";
	private static final String OLIVIER = "eminence:olivier";
	private static final String IMPOSTOR = "eminence:impostor";
	private static final String LUTHERAN = "eminence:lutheran";

	/**
	 * Each row reads id, character, type, target, count, xp, level, requires. A KILL target of "*"
	 * counts any Enemy victim instead of one entity type. A quest opens only when the character's
	 * level reaches its level and every id in requires is completed; each row lists at most one
	 * prerequisite, so every character's quests form a tree rooted at a quest with empty requires.
	 */
	static
	{
		// ── Shadow ──
		add(new Quest("shadow_first_cut", "shadow", Quest.Type.CAST, "shadow_slash", 30, 400, 1, List.of()));
		// Example: shadow_night_hunt stays LOCKED until shadow_first_cut is done and the level is
		// at least 3, then needs 10 WOLF kills for 1500 XP.
		add(new Quest("shadow_night_hunt", "shadow", Quest.Type.KILL, WOLF, 10, 1500, 3,
				List.of("shadow_first_cut")));
		add(new Quest("shadow_unseen", "shadow", Quest.Type.KILL_WITH, "shadow_step", 15, 2200, 6,
				List.of("shadow_night_hunt")));
		// shadow_unseen and shadow_blade_test both require shadow_night_hunt, so the line splits
		// here and each opens once its own level is reached.
		add(new Quest("shadow_blade_test", "shadow", Quest.Type.KILL_WITH, "shadow_slash", 60, 4000, 10,
				List.of("shadow_night_hunt")));
		add(new Quest("shadow_abyss", "shadow", Quest.Type.KILL_WITH, "abyssal_rain", 40, 7000, 22,
				List.of("shadow_blade_test")));
		add(new Quest("shadow_possessed", "shadow", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("shadow_blade_test")));
		add(new Quest("shadow_children", "shadow", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("shadow_possessed")));
		// Boss quests use count 1, so one matching kill takes them straight from ACTIVE to DONE in
		// advance without a counter ever being stored.
		add(new Quest("shadow_rounds", "shadow", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("shadow_children")));
		add(new Quest("shadow_juggernaut", "shadow", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("shadow_rounds")));
		add(new Quest("shadow_aurora", "shadow", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("shadow_rounds")));
		// shadow_impostors lists level 18 but requires shadow_possessed, whose own level is 20, so
		// it cannot open before level 20.
		add(new Quest("shadow_impostors", "shadow", Quest.Type.KILL, IMPOSTOR, 15, 12000, 18,
				List.of("shadow_possessed")));
		add(new Quest("shadow_lutheran", "shadow", Quest.Type.KILL, LUTHERAN, 1, 32000, 34, List.of("shadow_impostors")));
		add(new Quest("shadow_olivier", "shadow", Quest.Type.KILL, OLIVIER, 1, 45000, 44, List.of("shadow_aurora")));
		// KILL_WITH rows count only kills whose credited ability id, as handed to
		// QuestService.onKill, equals the target.
		add(new Quest("shadow_atomic", "shadow", Quest.Type.KILL_WITH, "i_am_atomic", 30, 30000, 40,
				List.of("shadow_possessed")));
		// ── Cults ──
		cult("zenon", "rounds_cut");
		// cult adds its seven quests per name, so these calls create the zenon, lutheran and
		// nelson characters; the shadow_festival row after them still lands at the end of shadow's
		// list, since add appends by character rather than by position in this block.
		cult("lutheran", "barnett_fencing");
		cult("nelson", "holy_lance");
		// ── Shadow ──
		add(new Quest("shadow_festival", "shadow", Quest.Type.KILL, "eminence:iris", 1, 30000, 30,
				List.of("shadow_rounds")));

		// ── Alpha ──
		add(new Quest("alpha_first_oath", "alpha", Quest.Type.CAST, "elegant_thrust", 30, 400, 1, List.of()));
		add(new Quest("alpha_night_hunt", "alpha", Quest.Type.KILL, WOLF, 10, 1500, 3,
				List.of("alpha_first_oath")));
		// alpha_precision reuses elegant_thrust from alpha_first_oath but as KILL_WITH, with its
		// own counter keyed by its own id, so earlier casts give it no head start.
		add(new Quest("alpha_precision", "alpha", Quest.Type.KILL_WITH, "elegant_thrust", 50, 3500, 8,
				List.of("alpha_night_hunt")));
		add(new Quest("alpha_commander", "alpha", Quest.Type.KILL_WITH, "garden_command", 25, 6000, 14,
				List.of("alpha_precision")));
		add(new Quest("alpha_gold", "alpha", Quest.Type.KILL_WITH, "golden_sever", 30, 8000, 24,
				List.of("alpha_commander")));
		add(new Quest("alpha_possessed", "alpha", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("alpha_commander")));
		add(new Quest("alpha_children", "alpha", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("alpha_possessed")));
		add(new Quest("alpha_rounds", "alpha", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("alpha_children")));
		add(new Quest("alpha_juggernaut", "alpha", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("alpha_rounds")));
		add(new Quest("alpha_aurora", "alpha", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("alpha_rounds")));
		add(new Quest("alpha_dawn", "alpha", Quest.Type.KILL_WITH, "dawn_blade", 30, 30000, 40,
				List.of("alpha_possessed")));

		// ── Delta ──
		add(new Quest("delta_first_blood", "delta", Quest.Type.KILL, "*", 15, 600, 1, List.of()));
		// delta_first_blood above uses "*", so its 15 kills can be any Enemy; delta_night_hunt
		// then narrows to WOLF and asks for 15 where most lines ask for 10.
		add(new Quest("delta_night_hunt", "delta", Quest.Type.KILL, WOLF, 15, 1800, 3,
				List.of("delta_first_blood")));
		add(new Quest("delta_pounce", "delta", Quest.Type.KILL_WITH, "predator_pounce", 20, 3000, 8,
				List.of("delta_night_hunt")));
		add(new Quest("delta_cleave", "delta", Quest.Type.KILL_WITH, "feral_cleave", 80, 5000, 12,
				List.of("delta_night_hunt")));
		add(new Quest("delta_rend", "delta", Quest.Type.KILL_WITH, "rending_frenzy", 40, 8000, 23,
				List.of("delta_cleave")));
		add(new Quest("delta_possessed", "delta", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("delta_cleave")));
		add(new Quest("delta_children", "delta", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("delta_possessed")));
		add(new Quest("delta_rounds", "delta", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("delta_children")));
		add(new Quest("delta_juggernaut", "delta", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("delta_rounds")));
		add(new Quest("delta_aurora", "delta", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("delta_rounds")));
		add(new Quest("delta_primal", "delta", Quest.Type.KILL_WITH, "primal_hunt", 40, 30000, 40,
				List.of("delta_possessed")));

		// ── Beta ──
		add(new Quest("beta_first_page", "beta", Quest.Type.CAST, "steadfast_cut", 30, 400, 1, List.of()));
		add(new Quest("beta_night_hunt", "beta", Quest.Type.KILL, WOLF, 10, 1500, 3,
				List.of("beta_first_page")));
		add(new Quest("beta_archer", "beta", Quest.Type.KILL_WITH, "slime_arrow", 30, 3500, 8,
				List.of("beta_night_hunt")));
		add(new Quest("beta_chronicle", "beta", Quest.Type.KILL_WITH, "chronicle_volley", 30, 6000, 14,
				List.of("beta_archer")));
		add(new Quest("beta_cult", "beta", Quest.Type.KILL, KNIGHT, 15, 8000, 18,
				List.of("beta_chronicle")));
		add(new Quest("beta_possessed", "beta", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("beta_chronicle")));
		add(new Quest("beta_children", "beta", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("beta_possessed")));
		add(new Quest("beta_rounds", "beta", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("beta_children")));
		add(new Quest("beta_juggernaut", "beta", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("beta_rounds")));
		add(new Quest("beta_aurora", "beta", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("beta_rounds")));
		add(new Quest("beta_final", "beta", Quest.Type.KILL_WITH, "final_chapter", 30, 30000, 40,
				List.of("beta_possessed")));

		// ── Gamma ──
		add(new Quest("gamma_fwoosh", "gamma", Quest.Type.CAST, "fwoosh", 30, 400, 1, List.of()));
		add(new Quest("gamma_night_hunt", "gamma", Quest.Type.KILL, WOLF, 10, 1500, 3,
				List.of("gamma_fwoosh")));
		// gamma_force counts kills credited to fwoosh, the ability whose casts gamma_fwoosh
		// counted; it stays LOCKED until gamma_night_hunt is done, so the two never count the same
		// fwoosh together.
		add(new Quest("gamma_force", "gamma", Quest.Type.KILL_WITH, "fwoosh", 50, 3500, 8,
				List.of("gamma_night_hunt")));
		add(new Quest("gamma_investment", "gamma", Quest.Type.KILL_WITH, "mitsugoshi_coins", 30, 6000, 14,
				List.of("gamma_force")));
		add(new Quest("gamma_cult", "gamma", Quest.Type.KILL, KNIGHT, 15, 8000, 18,
				List.of("gamma_investment")));
		add(new Quest("gamma_possessed", "gamma", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("gamma_investment")));
		add(new Quest("gamma_children", "gamma", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("gamma_possessed")));
		add(new Quest("gamma_rounds", "gamma", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("gamma_children")));
		add(new Quest("gamma_juggernaut", "gamma", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("gamma_rounds")));
		add(new Quest("gamma_aurora", "gamma", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("gamma_rounds")));
		add(new Quest("gamma_crash", "gamma", Quest.Type.KILL_WITH, "market_crash", 30, 30000, 40,
				List.of("gamma_possessed")));

		// ── Epsilon ──
		add(new Quest("epsilon_scales", "epsilon", Quest.Type.CAST, "precise_needle", 40, 400, 1, List.of()));
		add(new Quest("epsilon_night_hunt", "epsilon", Quest.Type.KILL, WOLF, 10, 1500, 3,
				List.of("epsilon_scales")));
		add(new Quest("epsilon_precision", "epsilon", Quest.Type.KILL_WITH, "precise_needle", 50, 3500, 8,
				List.of("epsilon_night_hunt")));
		add(new Quest("epsilon_concert", "epsilon", Quest.Type.KILL_WITH, "concerto", 30, 6000, 14,
				List.of("epsilon_precision")));
		add(new Quest("epsilon_cult", "epsilon", Quest.Type.KILL, KNIGHT, 15, 8000, 18,
				List.of("epsilon_concert")));
		add(new Quest("epsilon_possessed", "epsilon", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("epsilon_concert")));
		add(new Quest("epsilon_children", "epsilon", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("epsilon_possessed")));
		add(new Quest("epsilon_rounds", "epsilon", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("epsilon_children")));
		add(new Quest("epsilon_juggernaut", "epsilon", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32,
				List.of("epsilon_rounds")));
		add(new Quest("epsilon_aurora", "epsilon", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("epsilon_rounds")));
		add(new Quest("epsilon_finale", "epsilon", Quest.Type.KILL_WITH, "grand_finale", 30, 30000, 40,
				List.of("epsilon_possessed")));

		// ── Zeta ──
		add(new Quest("zeta_first_hunt", "zeta", Quest.Type.KILL, "*", 15, 600, 1, List.of()));
		add(new Quest("zeta_night_hunt", "zeta", Quest.Type.KILL, WOLF, 12, 1600, 3,
				List.of("zeta_first_hunt")));
		// zeta_unseen opens right after zeta_night_hunt but only at level 23, so zeta_blades at
		// level 14 can become ACTIVE well before it.
		add(new Quest("zeta_unseen", "zeta", Quest.Type.KILL_WITH, "ambush", 15, 4000, 23,
				List.of("zeta_night_hunt")));
		add(new Quest("zeta_blades", "zeta", Quest.Type.KILL_WITH, "coagulated_blades", 40, 6000, 14,
				List.of("zeta_night_hunt")));
		add(new Quest("zeta_cult", "zeta", Quest.Type.KILL, KNIGHT, 20, 8000, 18,
				List.of("zeta_blades")));
		add(new Quest("zeta_possessed", "zeta", Quest.Type.KILL, POSSESSED, 1, 15000, 20,
				List.of("zeta_blades")));
		add(new Quest("zeta_children", "zeta", Quest.Type.KILL, CHILD, 10, 9000, 24,
				List.of("zeta_possessed")));
		add(new Quest("zeta_rounds", "zeta", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("zeta_children")));
		add(new Quest("zeta_juggernaut", "zeta", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("zeta_rounds")));
		add(new Quest("zeta_aurora", "zeta", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("zeta_rounds")));
		add(new Quest("zeta_requiem", "zeta", Quest.Type.KILL_WITH, "mist_requiem", 30, 30000, 40,
				List.of("zeta_possessed")));

		// ── Eta ──
		add(new Quest("eta_wake_up", "eta", Quest.Type.CAST, "slime_spears", 30, 400, 1, List.of()));
		add(new Quest("eta_night_hunt", "eta", Quest.Type.KILL, WOLF, 10, 1500, 3, List.of("eta_wake_up")));
		add(new Quest("eta_samples", "eta", Quest.Type.KILL_WITH, "experiment_flask", 25, 4000, 13,
				List.of("eta_night_hunt")));
		add(new Quest("eta_storm", "eta", Quest.Type.KILL_WITH, "weapon_storm", 30, 6500, 23,
				List.of("eta_samples")));
		add(new Quest("eta_cult", "eta", Quest.Type.KILL, KNIGHT, 15, 8000, 18, List.of("eta_samples")));
		add(new Quest("eta_possessed", "eta", Quest.Type.KILL, POSSESSED, 1, 15000, 20, List.of("eta_samples")));
		add(new Quest("eta_children", "eta", Quest.Type.KILL, CHILD, 10, 9000, 24, List.of("eta_possessed")));
		add(new Quest("eta_rounds", "eta", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("eta_children")));
		add(new Quest("eta_juggernaut", "eta", Quest.Type.KILL, JUGGERNAUT, 1, 30000, 32, List.of("eta_rounds")));
		add(new Quest("eta_aurora", "eta", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("eta_rounds")));
		add(new Quest("eta_rain", "eta", Quest.Type.KILL_WITH, "sword_rain", 30, 30000, 40, List.of("eta_possessed")));

		// ── V1 ──
		add(new Quest("v1_fuel", "v1", Quest.Type.KILL, "*", 20, 600, 1, List.of()));
		add(new Quest("v1_marksman", "v1", Quest.Type.KILL_WITH, "v1_revolver", 40, 3500, 6, List.of("v1_fuel")));
		add(new Quest("v1_point_blank", "v1", Quest.Type.KILL_WITH, "v1_shotgun", 30, 6000, 10,
				List.of("v1_marksman")));
		// v1_hook returns to CAST in the middle of the chain, so only onCast advances it, not
		// kills.
		add(new Quest("v1_hook", "v1", Quest.Type.CAST, "v1_whiplash", 40, 5000, 14,
				List.of("v1_point_blank")));
		add(new Quest("v1_possessed", "v1", Quest.Type.KILL, POSSESSED, 1, 15000, 20, List.of("v1_point_blank")));
		// v1_rounds requires v1_possessed directly; this line has no children or juggernaut step.
		add(new Quest("v1_rounds", "v1", Quest.Type.KILL, ZENON, 1, 25000, 30, List.of("v1_possessed")));
		add(new Quest("v1_aurora", "v1", Quest.Type.KILL, AURORA, 1, 35000, 36, List.of("v1_rounds")));
		add(new Quest("v1_railcannon", "v1", Quest.Type.KILL_WITH, "v1_railcannon", 20, 30000, 40,
				List.of("v1_possessed")));
	}

	/**
	 * Private constructor; the class only holds static tables.
	 */
	private Quests()
	{
	}

	/**
	 * Adds the quest line shared by the cult characters, opened by casting
	 * {@code first}.
	 */
	private static void cult(final String who, final String first)
	{
		// Ids are who plus a fixed suffix, so cult("zenon", ...) yields zenon_first_steel through
		// zenon_olivier; calling cult twice with the same who repeats ids and makes add throw.
		add(new Quest(who + "_first_steel", who, Quest.Type.CAST, first, 30, 400, 1, List.of()));
		add(new Quest(who + "_night_hunt", who, Quest.Type.KILL, WOLF, 10, 1500, 3,
				List.of(who + "_first_steel")));
		add(new Quest(who + "_numbers", who, Quest.Type.KILL,
				"eminence:garden_agent", 12, 9000, 12, List.of(who + "_night_hunt")));
		add(new Quest(who + "_alexia", who, Quest.Type.KILL,
				"eminence:alexia", 1, 30000, 24, List.of(who + "_numbers")));
		// _iris and _claire both require _alexia, and _olivier hangs off _iris, so _claire is a
		// side branch that no later quest requires.
		add(new Quest(who + "_iris", who, Quest.Type.KILL,
				"eminence:iris", 1, 35000, 30, List.of(who + "_alexia")));
		add(new Quest(who + "_claire", who, Quest.Type.KILL,
				"eminence:claire", 1, 35000, 32, List.of(who + "_alexia")));
		add(new Quest(who + "_olivier", who, Quest.Type.KILL,
				"eminence:olivier", 1, 45000, 44, List.of(who + "_iris")));
	}

	private static void add(final Quest q)
	{
		// put stores the new quest and returns any earlier one, so a repeated id is caught only
		// after it has replaced the first. An exception here during static initialization makes
		// loading Quests fail with ExceptionInInitializerError, so one duplicate leaves the whole
		// table unusable.
		if (BY_ID.put(q.id(), q) != null)
			throw new IllegalStateException("Duplicate quest " + q.id());
		// A character's list is created the first time its name appears.
		BY_CHARACTER.computeIfAbsent(q.character(), k -> new ArrayList<>()).add(q);
	}

	public static List<Quest> of(final String character)
	{
		// Returns a read-only view of the stored list, or an empty list for a character with no
		// quests; callers cannot add quests through it.
		return Collections.unmodifiableList(BY_CHARACTER.getOrDefault(character, List.of()));
	}

	public static Quest get(final String id)
	{
		// Returns null for an id that was never added.
		return BY_ID.get(id);
	}
}
