package com.qualador.eminence.character.epsilon;

import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.TreeTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Epsilon's kit: abilities, skill tree, passive scaling and the Viscous Shell reflection state.
 */
public final class EpsilonKit {

    public static final String ID = "epsilon";
    public static final int COLOR = 0xFF4FC8E8;
    /**
     * Id of the skill that lets Precise Needle lock on and home.
     */
    public static final String PRECISION = "epsilon_precision";   // lock-on
    public static final String CRESCENDO = "epsilon_crescendo";   // Concerto builds
    public static final String ENCORE = "epsilon_encore";         // Grand Finale echo

    private EpsilonKit() {
    }

    /**
     * Active reflection windows for Viscous Shell, keyed by player: the game time the window ends and
     * the number of reflections left.
     */
    private static final Map<UUID, Reflect> REFLECT = new HashMap<>();

    /**
     * The count is held in a one-element array so onHurt can spend charges in place without
     * replacing the map entry.
     */
    private record Reflect(long until, int[] left) {
    }

    /**
     * Replaces any open window, so recasting resets both the end time and the charges.
     */
    static void startReflect(ServerPlayer p, int ticks, int hits) {
        REFLECT.put(p.getUUID(), new Reflect(p.level().getGameTime() + ticks, new int[]{hits}));
    }

    /**
     * While a reflection window is open and has charges left, spends one charge to deal part of the
     * received damage back to an attacker within 6 blocks, with a shadow-spark burst on the attacker.
     */
    public static void onHurt(ServerPlayer p, LivingEntity attacker, float amount) {
        Reflect r = REFLECT.get(p.getUUID());
        // The window is inclusive: a hit on the tick equal to until still reflects. Expired
        // entries stay in the map and are ignored here.
        if (r == null || p.level().getGameTime() > r.until || r.left[0] <= 0) return;
        if (attacker == null || attacker == p) return;
        // 36 is 6 squared, so this compares squared distance and skips the square root.
        if (attacker.distanceToSqr(p) > 36) return;
        // The charge is spent before the damage is dealt.
        r.left[0]--;
        // Reflects 40% plus 2; for example, 10 received sends 6 back.
        CastContext.dealDamage(p, attacker, amount * 0.4f + 2f, null, ViscousShell.ID);
        p.serverLevel().sendParticles(ModParticles.SHADOW_SPARK.get(),
                attacker.getX(), attacker.getY(0.6), attacker.getZ(), 10, 0.3, 0.3, 0.3, 0.2);
    }

    public static ShadowCharacter create() {
        // The ability list and the tree's ability ids follow the same order.
        return new ShadowCharacter(ID, COLOR,
                List.of(new PreciseNeedle(), new MagicBurst(), new Concerto(),
                        new ViscousShell(), new GrandFinale()),
                TreeTemplate.build(ID, "precise_needle", "magic_burst", "concerto",
                        "viscous_shell", "grand_finale", PRECISION, CRESCENDO, ENCORE),
                Map.of(PassiveStat.MAX_MANA, Scaling.of(80, 560, 1.1f),
                        PassiveStat.MANA_REGEN, Scaling.of(3, 16),
                        PassiveStat.MAX_HEALTH, Scaling.of(0, 12),
                        PassiveStat.MOVE_SPEED, Scaling.of(0, 0.18f),
                        PassiveStat.ATTACK_DAMAGE, Scaling.of(0, 4),
                        PassiveStat.ARMOR, Scaling.of(0, 5),
                        PassiveStat.DAMAGE_REDUCTION, Scaling.of(0, 0.1f),
                        PassiveStat.RESOURCE_MAX, Scaling.of(6, 12))).withResource("precision", COLOR);
    }
}
