package com.qualador.eminence.progression;

import com.qualador.eminence.EminenceMod;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Scales the mod's own mobs to the character level of the nearest player when
 * they join the world.
 * <p>
 * The level is stamped into the mob's persistent data so it is applied only
 * once: +4% health and +2% attack per level past the first, and kills pay 3%
 * more XP per level.
 * <p>
 * Only our own menagerie is scaled.
 */
public final class MobScaling {

    /**
     * Paths within the eminence namespace. A type is scaled only if both the namespace and the
     * path match.
     */
    private static final Set<String> SCALED = Set.of(
            "corrupted_wolf", "cult_knight", "impostor", "garden_agent",
            "child_of_the_first", "echo_knight");
    private static final String TAG = "eminence_level";
    private static final ResourceLocation HP = EminenceMod.id("level_health");
    private static final ResourceLocation ATK = EminenceMod.id("level_attack");

    /* ---------------------------------------------------------------------- */

    private MobScaling() { }

    public static boolean applies(LivingEntity e) {
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return key.getNamespace().equals("eminence") && SCALED.contains(key.getPath());
    }

    /**
     * Entity enters the world.
     */
    public static void onJoin(LivingEntity e) {
        // The presence of TAG means the mob was already scaled, so reloaded mobs are not scaled
        // twice.
        if (!(e.level() instanceof ServerLevel sl) || !applies(e) || e.getPersistentData().contains(TAG))
            return;

        // match the nearest player's character level
        Player near = sl.getNearestPlayer(e, 96);
        int lvl = 1;
        if (near instanceof ServerPlayer sp) {
            ShadowData d = ShadowService.data(sp);
            if (d.hasCharacter()) lvl = d.current().level();
        }
        // Stamped even at level 1 so the mob is never rescaled on a later join.
        e.getPersistentData().putInt(TAG, lvl);
        if (lvl <= 1) return;

        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        // hasModifier keeps a second modifier with the same id from being added.
        if (hp != null && !hp.hasModifier(HP))
            hp.addPermanentModifier(new AttributeModifier(HP, 0.04 * (lvl - 1), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        AttributeInstance atk = e.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null && !atk.hasModifier(ATK))
            atk.addPermanentModifier(new AttributeModifier(ATK, 0.02 * (lvl - 1), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // Needed after raising max health, or the mob would keep its old, lower health.
        e.setHealth(e.getMaxHealth()); // walks in at full strength
    }

    /**
     * XP multiplier for killing a scaled mob.
     */
    public static float xpFactor(LivingEntity e) {
        // getInt returns 0 for an unstamped mob, so the factor is 1. A mob stamped at level 11
        // gives 1.3.
        int lvl = e.getPersistentData().getInt(TAG);
        return lvl <= 1 ? 1f : 1f + 0.03f * (lvl - 1);
    }
}
