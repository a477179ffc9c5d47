package com.qualador.eminence.character.truth;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.shadow.TrueShadowKit;
import com.qualador.eminence.character.shadow.TrueShadowLevers;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Truth forms of the characters from {@link TrueKits}, each with its own levers.
 *
 * <ul>
 *   <li>{@code <id>.power}    — power multiplier, 0.1x to 1000x, scaled by {@link #BASE}</li>
 *   <li>{@code <id>.evasion}  — chance to slip a hit</li>
 *   <li>{@code <id>.haste}    — cadence multiplier</li>
 *   <li>{@code <aid>.dmg}     — each ability's own damage</li>
 *   <li>{@code <aid>.size}    — each move's own area</li>
 *   <li>{@code <aid>.radius}  — the finale's reach, 8 to 128 blocks</li>
 * </ul>
 */
public final class TrueForms {
    /** Id prefix of every Truth form. */
    public static final String PREFIX = "true_";

    /** Multiplier applied on top of the power lever. */
    public static final float BASE = 4f;

    /** Lever key suffixes. */
    public static final String POWER = ".power";
    public static final String EVASION = ".evasion";
    public static final String HASTE = ".haste";
    public static final String RADIUS = ".radius";

    /** One Truth form with its levers. */
    public record Form(String base, String id, ShadowCharacter character, List<TrueShadowLevers.Lever> levers) {
    }

    /**
     * Insertion-ordered, so characters() and all() follow the order of TrueKits.all().
     */
    private static final Map<String, Form> BY_ID = new LinkedHashMap<>();
    /**
     * Keyed by the full lever key across every form; a repeated key replaces the earlier lever.
     */
    private static final Map<String, TrueShadowLevers.Lever> LEVERS = new HashMap<>();

    static {
        for (ShadowCharacter c : TrueKits.all()) {
            List<TrueShadowLevers.Lever> levers = new ArrayList<>();
            // Scaled by BASE, so the default of 1 gives 4x and the range runs from 0.4x to 4000x.
            levers.add(new TrueShadowLevers.Lever(c.id + POWER, "", "power", 0.1f, 1000f, 1.0f, true, "x"));
            // The default of 0.9 slips nine hits in ten.
            levers.add(new TrueShadowLevers.Lever(c.id + EVASION, "", "evasion", 0.0f, 1.0f, 0.9f, false, "percent"));
            levers.add(new TrueShadowLevers.Lever(c.id + HASTE, "", "haste", 0.05f, 1.0f, 1.0f, true, "x"));
            List<Ability> all = new ArrayList<>(c.abilities());
            all.addAll(c.extras());
            for (Ability a : all) {
                levers.add(new TrueShadowLevers.Lever(a.id + ".dmg", a.id, "dmg", 0.1f, 100f, 1.0f, true, "x"));
                // A finale gets a radius lever and never a size lever.
                if (a instanceof TrueFinale) {
                    levers.add(new TrueShadowLevers.Lever(a.id + RADIUS, a.id, "sig_radius", 8f, 128f, 40f, false, "blocks"));
                } else if (a instanceof TrueMove move) {
                    levers.add(new TrueShadowLevers.Lever(a.id + ".size", a.id, move.sizeLabel(), 0.25f, 4f, 1f, true, "x"));
                }
            }
            for (TrueShadowLevers.Lever l : levers) {
                LEVERS.put(l.key(), l);
            }
            // Every id from TrueKits must start with "true_". The first five characters are
            // dropped without checking them, and a shorter id throws.
            String base = c.id.substring(PREFIX.length());
            // The copy can't be changed, so callers of levers() can't alter a form's list.
            BY_ID.put(c.id, new Form(base, c.id, c, List.copyOf(levers)));
        }
    }

    private TrueForms() {
    }

    public static List<ShadowCharacter> characters() {
        return BY_ID.values().stream().map(Form::character).toList();
    }

    public static Collection<Form> all() {
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    /** Entry {@code index} of the form's extras, or null if there is none. */
    public static @Nullable Ability canon(@Nullable String trueId, int index) {
        Form f = form(trueId);
        return f != null && index >= 0 && index < f.character().extras().size()
                ? f.character().extras().get(index)
                : null;
    }

    public static boolean isTrue(@Nullable String id) {
        return id != null && BY_ID.containsKey(id);
    }

    public static @Nullable Form form(@Nullable String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /** The id without the {@code true_} prefix, or the id itself if it is not a Truth form. */
    public static String base(String characterId) {
        Form f = BY_ID.get(characterId);
        return f == null ? characterId : f.base();
    }

    /** True for the true-shadow character and every Truth form. */
    public static boolean unbound(@Nullable String characterId) {
        // "true_shadow" is matched by name and uses its own kit and levers.
        return "true_shadow".equals(characterId) || isTrue(characterId);
    }

    public static boolean unbound(ServerPlayer sp) {
        return unbound(ShadowService.data(sp).active());
    }

    // ---- levers --------------------------------------------------------------------------------

    public static @Nullable TrueShadowLevers.Lever lever(String key) {
        return LEVERS.get(key);
    }

    /** A character's own levers, or the true-shadow ones. */
    public static List<TrueShadowLevers.Lever> levers(String characterId) {
        if ("true_shadow".equals(characterId)) {
            return TrueShadowLevers.ALL;
        }
        Form f = BY_ID.get(characterId);
        return f == null ? List.of() : f.levers();
    }

    // ---- service decisions ---------------------------------------------------------------------

    /** The power multiplier of the active character; 1 outside the Truth forms. */
    public static float power(ServerPlayer sp) {
        String id = ShadowService.data(sp).active();
        if ("true_shadow".equals(id)) {
            return TrueShadowKit.power(sp);
        }
        // A power lever of 2.5 gives 10x.
        return isTrue(id) ? BASE * ShadowService.data(sp).lever(id + POWER) : 1f;
    }

    /** The haste lever of the active Truth form; 1 otherwise. */
    public static float haste(ServerPlayer sp) {
        String id = ShadowService.data(sp).active();
        return isTrue(id) ? ShadowService.data(sp).lever(id + HASTE) : 1f;
    }

    /**
     * Does this wielder slip the hit? When it does it sidesteps the source's line. The true-shadow
     * character decides through its kit instead.
     */
    public static boolean evade(ServerPlayer sp, DamageSource src) {
        String id = ShadowService.data(sp).active();
        if ("true_shadow".equals(id)) {
            return TrueShadowKit.evade(sp, src);
        }
        Form f = BY_ID.get(id);
        // This also covers a null or unknown active id.
        if (f == null) return false;
        // Damage that bypasses invulnerability can't be evaded.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // nextFloat lies in [0, 1), so 0 never evades and 1 always does.
        if (sp.getRandom().nextFloat() >= ShadowService.data(sp).lever(id + EVASION)) return false;
        ServerLevel level = sp.serverLevel();
        level.sendParticles(ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), f.character().color),
                sp.getX(), sp.getY(1.0), sp.getZ(), 14, 0.25, 0.6, 0.25, 0.02);
        // Sidestep perpendicular to the incoming line, if there is room.
        Vec3 from = src.getSourcePosition() != null ? src.getSourcePosition() : sp.position().add(sp.getLookAngle());
        // Only the horizontal line counts; height is dropped.
        Vec3 away = sp.position().subtract(from).multiply(1, 0, 1);
        // A source straight above or below leaves no horizontal line, so the x axis serves
        // instead.
        if (away.lengthSqr() < 0.001) away = new Vec3(1, 0, 0);
        // Sidestep 1.4 blocks to a random side.
        Vec3 side = new Vec3(-away.z, 0, away.x).normalize().scale(sp.getRandom().nextBoolean() ? 1.4 : -1.4);
        // The hit still counts as evaded when there is no room to move.
        if (level.noCollision(sp, sp.getBoundingBox().move(side))) {
            sp.connection.teleport(sp.getX() + side.x, sp.getY(), sp.getZ() + side.z, sp.getYRot(), sp.getXRot());
        }
        // Plays on only one tick in three.
        if ((sp.tickCount % 3) == 0) {
            level.playSound(null, sp.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.5f, 1.6f);
        }
        return true;
    }
}
