/*
 * Assembles Beta's character: create combines the five ability instances, a skill tree built from
 * their ids plus the three node ids, the passive stat scalings and a named resource into one
 * ShadowCharacter. The abilities compare these node constants against ctx.has, so a renamed node
 * string must stay in step on both sides.
 */
package com.qualador.eminence.character.beta;

import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;

import java.util.List;
import java.util.Map;

/**
 * Beta's kit: five abilities, the skill tree with its three ascension nodes,
 * passive stat scaling and the "chronicle" resource.
 */
public final class BetaKit {
    private BetaKit() {}

    public static final String ID = "beta";
    public static final int COLOR = 0xFF9FC4FF;

    // Ascension nodes
    public static final String STEADFAST = "beta_steadfast";
    public static final String FOOTNOTE = "beta_footnote";
    public static final String EPILOGUE = "beta_epilogue";

    /**
     * Builds a fresh ShadowCharacter on every call. The id list given to TreeTemplate.build names
     * the same five abilities in the same order as the instance list. Map.of throws on duplicate
     * keys, so each PassiveStat may appear only once.
     */
    public static ShadowCharacter create() {
        return new ShadowCharacter(ID, COLOR,
                List.of(new SteadfastCut(), new SlimeArrow(), new ChronicleVolley(),
                        new RetreatingVolley(), new FinalChapter()),
                TreeTemplate.build(ID, "steadfast_cut", "slime_arrow", "chronicle_volley",
                        "retreating_volley", "final_chapter", STEADFAST, FOOTNOTE, EPILOGUE),
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(65f, 470f, 1.10f),
                        PassiveStat.MANA_REGEN, Scaling.of(2.5f, 13f),
                        PassiveStat.MAX_HEALTH, Scaling.of(0f, 16f),
                        PassiveStat.MOVE_SPEED, Scaling.of(0f, 0.20f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(0f, 6f),
                        PassiveStat.ARMOR, Scaling.of(0f, 6f),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0f, 0.10f),
                        PassiveStat.RESOURCE_MAX, Scaling.of(6f, 12f)
                )).withResource("chronicle", COLOR);
    }
}
