// Host stand-in: Minecraft's GoalSelector (runs goals by priority; a flag belongs to one goal at a time).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        // Keep insertion order among equal priorities (a stable sort on priority).
        int i = goals.size();
        while (i > 0 && goals.get(i - 1).priority > priority) i--;
        goals.add(i, new Entry(priority, goal));
    }

    /** One AI tick: stop goals that may not go on, start usable ones that win their flags, tick the running ones. */
    public void tick() {
        for (Entry e : List.copyOf(goals)) {
            if (e.running && !e.goal.canContinueToUse()) e.stop();
        }
        locks.values().removeIf(e -> !e.running);
        for (Entry e : List.copyOf(goals)) {
            if (e.running || !canTakeFlags(e) || !e.goal.canUse()) continue;
            for (Goal.Flag f : e.goal.getFlags()) {
                Entry old = locks.get(f);
                if (old != null && old.running) old.stop();
                locks.put(f, e);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : List.copyOf(goals)) if (e.running) e.goal.tick();
    }

    private boolean canTakeFlags(Entry e) {
        for (Goal.Flag f : e.goal.getFlags()) {
            Entry holder = locks.get(f);
            if (holder != null && holder.running && holder != e
                    && (holder.priority <= e.priority || !holder.goal.isInterruptable())) return false;
        }
        return true;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }

        void stop() { running = false; goal.stop(); }
    }
}
