package com.qualador.eminence.progression;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Madness: the price of rebirths.
 * <p>
 * Past a safe number of rebirths, each roll may take away an ability: one of
 * the three non-signature abilities used most with this character. A lost
 * ability can be bought back with rebirths.
 * <p>
 * The True Shadow is excluded.
 */
public final class Madness {

    /* ---------------------------------------------------------------------- */

    private Madness() { }

    /**
     * Rebirths spent to restore a lost ability.
     */
    public static final int RESTORE_COST = 2;

    /**
     * Rebirths that carry no risk.
     */
    private static final int SAFE = 2;

    /**
     * Per roll, past the safe window, capped at 90%.
     */
    public static float chance(int rebirths) {
        // Worked numbers: 3 rebirths give 20%, 4 give 40%, 6 give 80%, and 7 or more cap at 90%.
        return rebirths <= SAFE ? 0 : Math.min(0.9f, 0.2f * (rebirths - SAFE));
    }

    /**
     * Roll for losing an ability.
     */
    public static void roll(ServerPlayer sp, ShadowCharacter ch, CharacterProgress p) {
        // A null character or the True Shadow returns before any random draw is made.
        if (ch == null || TrueShadowCheck.is(ch.id)) return; // expected to be immune
        if (sp.getRandom().nextFloat() >= chance(p.rebirths())) return;

        // what they have reached for most, among what has survived
        List<Ability> pool = new ArrayList<>();
        for (Ability a : ch.abilities()) {
            // Abilities already lost and signature abilities are never candidates.
            if (!p.lost().contains(a.id) && !a.signature) pool.add(a);
        }
        if (pool.isEmpty()) return;
        // Sorts by descending usage, with missing usage counting as 0. List.sort is stable, so
        // ties keep the character's ability order.
        pool.sort(Comparator.comparingInt(a -> -p.usage().getOrDefault(a.id, 0)));

        // Picks uniformly among the top three, or among fewer if fewer remain.
        Ability taken = pool.subList(0, Math.min(3, pool.size()))
                .get(sp.getRandom().nextInt(Math.min(3, pool.size())));
        p.lost().add(taken.id);

        sp.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 0));
        sp.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
        sp.serverLevel().sendParticles(ParticleTypes.SCULK_SOUL, sp.getX(), sp.getY(1.0), sp.getZ(), 30, 0.4, 0.8, 0.4, 0.05);

        sp.level().playSound(null, sp.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2f, 0.5f);
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 1f, 0.5f);
        sp.sendSystemMessage(Component.translatable("madness.eminence.struck", Component.translatable(taken.translationKey()))
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        sp.sendSystemMessage(Component.translatable("madness.eminence.how_back", RESTORE_COST)
                .withStyle(ChatFormatting.GRAY));
        ShadowService.sync(sp);
    }

    /* ---------------------------------------------------------------------- */

    /**
     * Give an ability back to yourself, for a price.
     */
    public static void restore(ServerPlayer sp, String abilityId) {
        ShadowData d = ShadowService.data(sp);
        CharacterProgress p = d.current();
        // No current progress, or an ability that was never lost, returns without spending
        // anything.
        if (p == null || !p.lost().contains(abilityId)) return;
        // Short of rebirths, the player gets a message only, and nothing is spent.
        if (p.rebirths() < RESTORE_COST) {
            sp.sendSystemMessage(Component.translatable("madness.eminence.not_enough", RESTORE_COST)
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        p.spendRebirths(RESTORE_COST);
        p.lost().remove(abilityId);
        // Reapplied because the set of lost abilities changed.
        ShadowService.applyAttributes(sp);

        sp.level().playSound(null, sp.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1.2f);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        // Falls back to the raw id when the active character or the ability can't be found.
        Ability a = ch == null ? null : ch.ability(abilityId);
        sp.sendSystemMessage(Component.translatable("madness.eminence.restored",
                        a == null ? Component.literal(abilityId) : Component.translatable(a.translationKey()), RESTORE_COST)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        ShadowService.sync(sp);
    }

    /**
     * The True Shadow alone is immune to madness.
     */
    static final class TrueShadowCheck {
        static boolean is(String id) { return "true_shadow".equals(id); }
    }
}
