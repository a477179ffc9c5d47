// Host stand-in: Minecraft's AdvancementProgress (which criteria a player has, and whether the requirements are met).
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final List<List<String>> requirements;
    /** Criterion name to the time it was obtained (ms), or null if not yet obtained. */
    private final Map<String, Long> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) {
        this.requirements = advancement.requirements();
        for (String c : advancement.criteria()) criteria.put(c, null);
    }

    public boolean isDone() {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            boolean any = false;
            for (String c : group) if (criteria.get(c) != null) { any = true; break; }
            if (!any) return false;
        }
        return true;
    }

    /** Marks a criterion obtained; false if unknown or already obtained. */
    public boolean grantProgress(String criterion) {
        if (!criteria.containsKey(criterion) || criteria.get(criterion) != null) return false;
        criteria.put(criterion, System.currentTimeMillis());
        return true;
    }
}
