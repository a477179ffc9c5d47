/*
 * Assembles the zeta character and holds the state its abilities share. create bundles five
 * ability instances, a skill tree naming them and three upgrade ids, and passive stat scaling. The
 * hidden map, written by Mist Form and read by Ambush, lives here as package-private static state.
 * So does the bleed helper used by Mist Claw.
 */
package com.qualador.eminence.character.zeta;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * ZETA — stealth, claws, floating blades and a channelled ultimate.
 */
public final class ZetaKit {
    public static final String ID = "zeta";
    public static final int COLOR = 0xFFF0A030;
    /**
     * The abilities test these upgrades through literal strings, not these constants, so a renamed
     * id must change in both places.
     */
    public static final String BLEED = "zeta_bleed";
    public static final String SWARM = "zeta_swarm";
    public static final String REQUIEM = "zeta_requiem";

    // Who's hidden, and until which game tick.
    private static final Map<UUID, Long> HIDDEN = new HashMap<>();

    private ZetaKit() {
    }

    /**
     * Stores an absolute game time; at time 1000 with 30 ticks the entry reads 1030, and a later
     * cast overwrites it.
     */
    static void hideUntil(ServerPlayer p, int ticks) {
        HIDDEN.put(p.getUUID(), p.level().getGameTime() + ticks);
    }

    static boolean hidden(ServerPlayer p) {
        Long t = HIDDEN.get(p.getUUID());
        // Strict less-than, so at 1030 the player is no longer hidden; a player with no entry is
        // never hidden.
        return t != null && p.level().getGameTime() < t;
    }

    /** BLEED — damage every 10 ticks, {@code hits} times, while the target lives. */
    static void bleed(ServerPlayer p, LivingEntity e, float perHit, int hits) {
        // The first hit lands after 10 ticks and the last after hits×10, e.g. 4 gives hits at 10,
        // 20, 30 and 40.
        for (int i = 1; i <= hits; i++) {
            Scheduler.after(p.serverLevel(), i * 10, () -> {
                // A dead target skips its remaining hits; the damage is tagged as mist_claw.
                if (e.isAlive()) CastContext.dealDamage(p, e, perHit, null, "mist_claw");
            });
        }
    }

    /**
     * Each call builds fresh ability instances.
     */
    public static ShadowCharacter create() {
        return new ShadowCharacter(ID, COLOR,
            List.of(new MistClaw(), new MistForm(), new CoagulatedBlades(), new Ambush(), new MistRequiem()),
            TreeTemplate.build(ID, MistClaw.ID, MistForm.ID, CoagulatedBlades.ID, Ambush.ID, MistRequiem.ID,
                BLEED, SWARM, REQUIEM),
            Map.of(
                PassiveStat.MAX_MANA, Scaling.of(60, 430, 1.1f),
                PassiveStat.MANA_REGEN, Scaling.of(2.5f, 12),
                PassiveStat.MAX_HEALTH, Scaling.of(0, 14),
                PassiveStat.MOVE_SPEED, Scaling.of(0.06f, 0.32f),
                PassiveStat.ATTACK_DAMAGE, Scaling.of(0, 7),
                PassiveStat.ARMOR, Scaling.of(0, 4),
                PassiveStat.DAMAGE_REDUCTION, Scaling.of(0, 0.08f),
                PassiveStat.RESOURCE_MAX, Scaling.of(6, 12)
            )).withResource("instinct", COLOR);
    }
}
