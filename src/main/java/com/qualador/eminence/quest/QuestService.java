/*
 * Tracks per-character quest progress. onCast and onKill turn an event into a quest type and key,
 * and advance walks the active character's quests in list order, raising the stored counter of
 * each ACTIVE quest that matches. state works out LOCKED, ACTIVE or DONE from the character's
 * level and completed set on every call instead of storing it. A finished quest moves from the
 * counter map to the completed set, and the character is marked dirty once if any counter moved.
 */
package com.qualador.eminence.quest;

import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Quest checklist evaluation. Progress ticks on ability casts and attributed
 * kills; completion grants the quest's XP and sends a notice to the player. One
 * kill can advance a mob quest and an ability quest simultaneously.
 */
public final class QuestService
{
	private QuestService()
	{
	}

	public enum State
	{LOCKED, ACTIVE, DONE}

	/**
	 * DONE is checked first, so a finished quest stays DONE whatever the level; an empty requires
	 * list leaves only the level gate.
	 */
	public static State state(final Quest q, final CharacterProgress p)
	{
		if (p.completedQuests().contains(q.id()))
			return State.DONE;
		if (p.level() < q.level())
			return State.LOCKED;
		for (final String r : q.requires())
			if (!p.completedQuests().contains(r))
				return State.LOCKED;
		return State.ACTIVE;
	}

	public static void onCast(final ServerPlayer sp, final String abilityId)
	{
		advance(sp, Quest.Type.CAST, abilityId, null);
	}

	/** @param abilityId non-null → "killed with that ability" credit */
	public static void onKill(final ServerPlayer sp, final LivingEntity victim, @Nullable final String abilityId)
	{
		// Namespaced registry key string, compared exactly against KILL targets such as
		// "eminence:corrupted_wolf".
		final String type = BuiltInRegistries.ENTITY_TYPE
				.getKey(victim.getType()).toString();
		advance(sp, Quest.Type.KILL, type, victim);
		if (abilityId != null)
			advance(sp, Quest.Type.KILL_WITH, abilityId, victim);
	}

	private static void advance(final ServerPlayer sp, final Quest.Type type, final String key,
	                            @Nullable final LivingEntity victim)
	{
		final ShadowData d = ShadowService.data(sp);
		if (!d.hasCharacter())
			return;
		final CharacterProgress p = d.current();
		boolean changed = false;
		for (final Quest q : Quests.of(d.active()))
		{
			// state is recomputed for each quest, so a completion earlier in this loop can open a
			// later quest, which may then count this same event.
			if (q.type() != type || state(q, p) != State.ACTIVE)
				continue;
			boolean match = q.target().equals(key);
			// "*" matches only victims that implement Enemy; casts pass a null victim, so a "*"
			// target never matches a cast.
			if (!match && q.target().equals("*") && victim instanceof Enemy)
			{
				match = true;
			}
			if (!match)
				continue;
			// A missing entry counts as 0. Example: stored 9 with count 10 gives now 10, which
			// completes the quest.
			final int now = p.quests().getOrDefault(q.id(), 0) + 1;
			changed = true;
			if (now >= q.count())
			{
				// The counter entry is dropped so completed quests keep nothing in the progress
				// map.
				p.quests().remove(q.id());
				p.completedQuests().add(q.id());
				PacketDistributor.sendToPlayer(sp,
						new Payloads.Notice(Payloads.Notice.QUEST_DONE, q.translationKey(), q.xp()));
				sp.level().playSound(null, sp.blockPosition(),
						ModSounds.LEVEL_UP.get(),
						SoundSource.PLAYERS, 0.8f, 1.3f);
				// Announce, then award the XP.
				ShadowService.awardXp(sp, q.xp());
			}
			else
			{
				p.quests().put(q.id(), now);
			}
		}
		// One markDirty per event, not one per matching quest.
		if (changed)
			ShadowService.markDirty(sp);
	}
}
