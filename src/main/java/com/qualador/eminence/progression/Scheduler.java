package com.qualador.eminence.progression;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/**
 * Runs tasks a number of server ticks later, on the server thread. Time is counted by tick()
 * calls (ServerEvents, at the end of every server tick), not by game time, so tasks keep running
 * while a time stop freezes the game clock.
 */
public final class Scheduler {
    private record Task(long due, Runnable run) {}

    /**
     * Kept in the order added, so tasks due on the same tick run in that order. Only the server
     * thread touches it.
     */
    private static final List<Task> TASKS = new ArrayList<>();
    /** Number of tick() calls so far. */
    private static long now;

    private Scheduler() {}

    /**
     * Runs task once, {@code ticks} server ticks from now. A delay of 0 runs it at the end of the
     * current tick. The level only marks this as server-side work; it is not used for timing.
     */
    public static void after(ServerLevel level, int ticks, Runnable task) {
        TASKS.add(new Task(now + ticks, task));
    }

    /** Runs every task that is due. */
    public static void tick() {
        // Due tasks are taken out before any runs, so a task may schedule new ones; those wait for
        // the next tick even with a delay of 0.
        List<Task> due = new ArrayList<>();
        TASKS.removeIf(t -> t.due <= now && due.add(t));
        for (Task t : due) t.run.run();
        now++;
    }

    /** Drops every pending task. */
    public static void clear() {
        TASKS.clear();
    }
}
