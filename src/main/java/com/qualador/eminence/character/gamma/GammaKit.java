/*
 * Assembles the gamma character: five abilities, a skill tree built from their IDs plus three
 * upgrade IDs, passive stat scalings and a "capital" resource. The upgrade constants are the keys
 * that Fwoosh, MitsugoshiCoins and MarketCrash test with ctx.has. Renaming one here changes which
 * tree node unlocks that effect.
 */
package com.qualador.eminence.character.gamma;

import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;

import java.util.List;
import java.util.Map;

/** γ 💰 Nino Judofa — capitalism as power: trip, money bombs, market crash. */
public final class GammaKit {
    public static final String ID = "gamma";
    /**
     * ARGB value with full alpha, used by the gamma abilities' effects.
     */
    public static final int COLOR = 0xFF7A6CFF;

    public static final String FWOOSH = "gamma_fwoosh";
    public static final String DIVIDENDS = "gamma_dividends";
    public static final String BAILOUT = "gamma_bailout";

    private GammaKit() {
    }

    /**
     * Each call builds fresh ability instances. The tree lists the ability IDs in the same order
     * as the ability list.
     */
    public static ShadowCharacter create() {
        return new ShadowCharacter(ID, COLOR,
                List.of(new Fwoosh(), new Stumble(), new MitsugoshiCoins(), new Directive(), new MarketCrash()),
                TreeTemplate.build(ID,
                        "fwoosh", "stumble", "mitsugoshi_coins", "directive", "market_crash",
                        FWOOSH, DIVIDENDS, BAILOUT),
                Map.of(
                        PassiveStat.MAX_MANA, Scaling.of(90, 600, 1.1f),
                        PassiveStat.MANA_REGEN, Scaling.of(3, 15),
                        PassiveStat.MAX_HEALTH, Scaling.of(0, 18),
                        PassiveStat.MOVE_SPEED, Scaling.of(-0.05f, 0.10f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(0, 5),
                        PassiveStat.ARMOR, Scaling.of(0, 8),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0, 0.12f),
                        PassiveStat.RESOURCE_MAX, Scaling.of(10, 25)))
                .withResource("capital", 0xFFE8B030);
    }
}
