package com.qualador.eminence.quest;

import java.util.List;

/**
 * A character's quest: reach {@code count} progress on {@code target}, at or
 * above {@code level} and after all {@code requires} are done, to earn {@code xp}.
 */
public record Quest(String id, String character, Type type, String target, int count, int xp, int level,
        List<String> requires)
{
	public enum Type
	{
		/** Cast an ability (target = ability id) N times total. */
		CAST,
		/** Kill N mobs of the target entity type ("*" = any hostile mob). */
		KILL,
		/** Kill N times using the target ability id. */
		KILL_WITH
	}

	/**
	 * Example: id "shadow_first_cut" gives "quest.eminence.shadow_first_cut". Ids are unique, so
	 * keys never collide.
	 */
	public String translationKey()
	{
		return "quest.eminence." + id;
	}
}
