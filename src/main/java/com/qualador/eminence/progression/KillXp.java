package com.qualador.eminence.progression;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;

/**
 * How many character XP a kill is worth.
 * <p>
 * Entities that expose {@link Source} set their own price, scaled by their
 * level; vanilla bosses and players have fixed prices. Everything else is
 * judged on max health and armor.
 */
public final class KillXp {

    /* ---------------------------------------------------------------------- */

    private KillXp() { }

    public static int of(LivingEntity e) {
        // Source takes priority over the fixed prices. A 100 XP mob stamped at level 11 pays 130.
        if (e instanceof Source s) return Math.round(s.shadowXp() * MobScaling.xpFactor(e));
        if (e instanceof EnderDragon) return 6000;
        if (e instanceof WitherBoss) return 4000;
        if (e instanceof Warden) return 3000;
        if (e instanceof ElderGuardian) return 900;
        if (e instanceof Player) return 60;
        // priced from health and armor
        double hp = e.getMaxHealth();
        double armor = e.getAttributeValue(Attributes.ARMOR);
        // Worked example: 20 health and 2 armor give 12 + 3 = 15. A non-hostile mob with 10 health
        // and 0 armor gives 6 × 0.2, which rounds to 1.
        double base = hp * 0.6 + armor * 1.5;
        // non-hostile mobs are worth a fifth
        if (!(e instanceof Enemy)) {
            base *= 0.2;
        }
        // Every kill is worth at least 1.
        return (int) Math.max(1, Math.round(base));
    }

    /**
     * Implemented by mobs and bosses.
     */
    public interface Source {
        int shadowXp();
    }
}
