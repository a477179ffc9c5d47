package com.qualador.eminence.combat;

import com.qualador.eminence.ability.Pvp;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.quest.KillCredit;
import com.qualador.eminence.raid.Nightmare;
import com.qualador.eminence.raid.Tower;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.Nullable;

/**
 * Per-boss combat tuning, looked up by entity type: max-HP override plus damage archetype, and the
 * per-hit cap on player blows against the boss. Numbers live here in one place rather than in each boss class.
 */
public final class BossTuning {

    /** hp = authored max HP (0 = use the caller's fallback) · cap / sigCap = per-hit cap on a player's blow as a fraction
     *  of the boss's effective HP (sigCap applies to signature abilities). */
    public record Profile(float hp, float dmg, float pierce, float pct, float cap, float sigCap, float drCap) {}

    /**
     * Keys are full registry ids such as "eminence:zenon". The map is filled once by the static
     * block and only read after that.
     */
    private static final Map<String, Profile> TABLE = new HashMap<>();
    static {
        put("possessed", new Profile(1500f, 1.15f, 0.35f, 0.040f, 0.10f, 0.20f, 0.30f));
        put("juggernaut", new Profile(3900f, 1.30f, 0.45f, 0.060f, 0.08f, 0.16f, 0.25f));
        put("aurora", new Profile(3500f, 1.30f, 0.45f, 0.060f, 0.08f, 0.16f, 0.25f));
        put("zenon", new Profile(6000f, 1.40f, 0.50f, 0.070f, 0.07f, 0.14f, 0.25f));
        put("lutheran", new Profile(7000f, 1.85f, 0.55f, 0.080f, 0.07f, 0.14f, 0.25f));
        put("iris", new Profile(7600f, 1.45f, 0.50f, 0.070f, 0.07f, 0.14f, 0.25f));
        put("alexia", new Profile(6600f, 1.40f, 0.50f, 0.070f, 0.07f, 0.14f, 0.25f));
        put("claire", new Profile(6600f, 1.40f, 0.50f, 0.070f, 0.07f, 0.14f, 0.25f));
        put("olivier", new Profile(15000f, 1.60f, 0.55f, 0.090f, 0.06f, 0.12f, 0.20f));
        put("sid_kagenou", new Profile(20000f, 1.60f, 0.60f, 0.100f, 0.04f, 0.08f, 0.15f));
        put("diablos", new Profile(22000f, 1.70f, 0.60f, 0.110f, 0.04f, 0.08f, 0.15f));
        // An hp of 0 makes hp() use the caller's fallback. A cap of 1.00 allows a blow as large as
        // the whole effective HP, so these entities are in effect uncapped.
        put("echo_knight", new Profile(0f, 1.30f, 0.40f, 0.030f, 1.00f, 1.00f, 0.30f));
        put("sid_double", new Profile(0f, 1.40f, 0.50f, 0.040f, 1.00f, 1.00f, 0.25f));
        put("diablos_eye", new Profile(0f, 1.20f, 0.50f, 0.030f, 1.00f, 1.00f, 0.25f));
    }

    private static void put(String id, Profile p) { TABLE.put("eminence:" + id, p); }
    private BossTuning() {}

    /** The boss's profile, or null. Nightmare bosses get 2.5× HP, 1.5× damage, a harder pierce,
     *  a higher pct and tighter per-hit caps. */
    @Nullable
    public static Profile of(Entity e) {
        if (e == null) return null;
        // Registry-keyed, not instanceof: a new boss registers here once.
        Profile p = TABLE.get(BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType()).toString());
        // Builds a new Profile, so TABLE is never changed. For zenon: HP 6000 → 15000, pierce 0.50
        // → 0.60 (never above 0.80), pct 0.070 → 0.100, cap 0.07 → 0.056. A zero hp stays zero.
        if (p != null && Nightmare.is(e))
            p = new Profile(p.hp * Nightmare.HP, p.dmg * Nightmare.DMG, Math.min(0.80f, p.pierce + 0.10f),
                    p.pct + Nightmare.PCT, p.cap * 0.8f, p.sigCap * 0.8f, p.drCap);  // drCap untouched (regular profile value)
        return p;
    }

    /** Boss max-HP: the authored profile HP (or the fallback for bosses without one) × the tower's boss scale. */
    public static float hp(Entity boss, float fallback) {
        Profile p = of(boss);
        // A missing profile or an hp of 0 uses the fallback. The fallback gets no Nightmare 2.5×,
        // only the tower scale.
        float base = p != null && p.hp > 0 ? p.hp : fallback;
        return base * Tower.bossScale(boss);
    }

    /** The boss behind a hit: the attacker itself, its projectile's owner, or the owner of a summon. */
    @Nullable
    public static Profile attacker(DamageSource src) {
        Entity e = src.getEntity();
        // The attacker's own profile wins. If there is none, a projectile's owner is checked next,
        // then a summon's owner.
        Profile p = of(e);
        if (p != null) return p;
        Entity d = src.getDirectEntity();
        // A projectile hit returns here only when its owner has a profile; otherwise the summon
        // branch runs.
        if (d instanceof Projectile pr && (p = of(pr.getOwner())) != null) return p;
        if (e instanceof OwnableEntity own && own.getOwner() != null)
            return of(own.getOwner());   // a summon counts as the boss it belongs to
        return null;
    }

    /** Caps a player's single blow against the boss to {@code cap} (or {@code sigCap} for signature abilities) of
     *  {@code effHp}. Unbound true forms are uncapped; an exposed boss takes 1.75× the blow, up to 1.75× the cap. */
    public static float capBlow(LivingEntity boss, DamageSource src, float amount, float effHp) {
        Profile p = of(boss);
        // Only player blows on a tuned boss are capped. Everything else passes through unchanged.
        if (p == null || !(src.getEntity() instanceof Player)) return amount;
        if (src.getEntity() instanceof ServerPlayer sp && TrueForms.unbound(sp)) return amount;
        String ability = KillCredit.abilityFor(boss);
        // For zenon with effHp 6000: a normal cap of 0.07 gives 420, and a signature cap of 0.14
        // gives 840.
        float cap = (Pvp.signature(ability) ? p.sigCap : p.cap) * effHp;
        // Both values are scaled. A 300 blow becomes 525, which stays under the raised 735 cap.
        if (BossPressure.exposed(boss)) return Math.min(amount * BossPressure.EXPOSED_MULT, cap * BossPressure.EXPOSED_MULT);
        return Math.min(amount, cap);
    }

}
