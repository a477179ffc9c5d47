package com.qualador.eminence.combat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** In-memory combo + block bookkeeping per player. */
public final class CombatState {
    private CombatState() {}

    /** Consecutive strikes inside this window extend the combo chain. */
    public static final int COMBO_WINDOW = 16;
    /** How many ticks after a guard press a hit still counts as timed. */
    public static final int PARRY_WINDOW = 6;
    /** How long the counter window stays open after a successful parry. */
    public static final int RIPOSTE_WINDOW = 40;

    private static final Map<UUID, CombatState> ALL = new HashMap<>();

    int combo = -1;
    /**
     * This is far enough back that the first strike always starts at 0.
     */
    long lastStrike = -100;
    long guardSince = -1;     // >=0 while guarding
    long riposteUntil = -1;   // the free-counter window after a parry
    /** Whether the guard is raised with a weapon rather than bare hands. */
    boolean guardArmed;

    public static CombatState of(ServerPlayer p) {
        return ALL.computeIfAbsent(p.getUUID(), u -> new CombatState());
    }

    public static void forget(ServerPlayer p) { ALL.remove(p.getUUID()); }

    /** Advances the chain and returns the swing index. */
    public int nextCombo(long now, int length) {
        // A strike within 16 ticks advances and wraps the chain. With length 3, strikes at ticks
        // 0, 10, 20 and 30 give 0, 1, 2, 0. length must be positive.
        combo = (now - lastStrike <= COMBO_WINDOW) ? (combo + 1) % length : 0;
        lastStrike = now;
        return combo;
    }

    public boolean guarding() { return guardSince >= 0; }

    /** True (once) while the riposte window is open. */
    public boolean takeRiposte(long now) {
        // The end tick is inclusive. Clearing it makes a second call return false.
        if (now <= riposteUntil) { riposteUntil = -1; return true; }
        return false;
    }
}
