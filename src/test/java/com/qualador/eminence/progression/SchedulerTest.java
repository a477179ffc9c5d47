package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualador.eminence.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.junit.jupiter.api.Test;

/** Scheduler as the server tick runs it: ServerEvents.onServerTick calls Scheduler.tick at the end of every tick. */
class SchedulerTest {
    @Test
    void tasksRunServerTicksLaterInTheOrderAddedAndTheTasksTheyAddWaitForALaterTick() {
        Game.resetDev();
        MinecraftServer s = Game.server();
        ServerLevel level = s.overworld();
        List<String> ran = new ArrayList<>();
        int[] start = {-1};
        // Work done during a tick (here at its start) schedules tasks, as the mod's entities and abilities do.
        Consumer<ServerTickEvent.Pre> schedule = e -> {
            if (start[0] >= 0) return;
            start[0] = s.getTickCount();
            Scheduler.after(level, 2, () -> ran.add("a+" + (s.getTickCount() - start[0])));
            Scheduler.after(level, 0, () -> ran.add("b+" + (s.getTickCount() - start[0])));
            Scheduler.after(level, 2, () -> ran.add("c+" + (s.getTickCount() - start[0])));
            Scheduler.after(level, 1, () -> {
                ran.add("d+" + (s.getTickCount() - start[0]));
                Scheduler.after(level, 0, () -> ran.add("e+" + (s.getTickCount() - start[0])));
            });
        };
        NeoForge.EVENT_BUS.addListener(schedule);
        // A frozen game clock (a time stop) does not stop the count: it is in server ticks.
        s.tickRateManager().setFrozen(true);
        try {
            Game.run("tick 4");
        } finally {
            s.tickRateManager().setFrozen(false);
            NeoForge.EVENT_BUS.unregister(schedule);
        }
        assertEquals(List.of("b+0", "d+1", "a+2", "c+2", "e+2"), ran);
    }
}
