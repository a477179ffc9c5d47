package com.qualador.eminence.quest;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Links "killed with ability X" to a victim at the moment an ability lands,
 * so the kill can later be credited to that ability within a short window.
 */
public final class KillCredit
{
	/**
	 * Game ticks, the unit of getGameTime(); at 20 ticks per second this is 3 seconds.
	 */
	private static final int WINDOW = 60;

	private record Mark(String ability, long tick)
	{
	}

	// Weak keys — marks must not pin dead mobs.
	private static final Map<LivingEntity, Mark> MARKS = new WeakHashMap<>();

	private KillCredit()
	{
	}

	/**
	 * A newer mark on the same target replaces the older one, so the last ability to land gets the
	 * credit.
	 */
	public static void mark(final LivingEntity target, final String abilityId)
	{
		MARKS.put(target, new Mark(abilityId, target.level().getGameTime()));
	}

	/** Ability currently credited against this victim — without consuming it. */
	@Nullable
	public static String peek(final LivingEntity victim)
	{
		final Mark m = MARKS.get(victim);
		return m == null ? null : m.ability;
	}

	/** Credit for a hit or a death, leaving the mark; null (no mark or expired) → plain kill credit. */
	@Nullable
	public static String abilityFor(final LivingEntity victim)
	{
		final Mark m = MARKS.get(victim);
		// An expired mark gives null, so a stale mark never credits a later death.
		if (m != null && victim.level().getGameTime() - m.tick <= WINDOW)
			return m.ability;
		return null;
	}
}
