package com.qualador.eminence.duel;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** The handful of knobs a duel is composed with. Every value is wrapped into range on
 * construction, so anything that crosses the wire decodes to a valid rule set. */
public record DuelRules(int rounds, int minutes, int arena, int powers, int items) {

    /** Option values — index into these wherever a rule needs the number. */
    public static final int[] ROUNDS = {1, 3, 5};
    public static final int[] MINUTES = {1, 3, 5};
    public static final int[] RADIUS = {12, 18, 26};

    public static final int POWERS_ALL = 0;
    public static final int POWERS_NO_SIGNATURES = 1;
    public static final int POWERS_NONE = 2;
    public static final int POWER_CHOICES = 3;

    public DuelRules {
        // Fields hold indices into the option arrays, not the values. floorMod wraps negatives
        // too: -1 becomes 2 and 3 becomes 0.
        rounds = Math.floorMod(rounds, ROUNDS.length);
        minutes = Math.floorMod(minutes, MINUTES.length);
        arena = Math.floorMod(arena, RADIUS.length);
        powers = Math.floorMod(powers, POWER_CHOICES);
        items = items & DuelItems.ALL;
    }

    /**
     * Index 1 everywhere gives 3 rounds, 3 minutes and radius 18.
     */
    public static final DuelRules DEFAULT = new DuelRules(1, 1, 1, POWERS_ALL, DuelItems.ALL);

    public int roundCount() { return ROUNDS[rounds]; }
    /**
     * Majority of the rounds: 1 needs 1 win, 3 needs 2 and 5 needs 3.
     */
    public int winsNeeded() { return ROUNDS[rounds] / 2 + 1; }
    /**
     * At 20 ticks per second, 3 minutes is 3600 ticks.
     */
    public int roundTicks() { return MINUTES[minutes] * 60 * 20; }
    public int radius() { return RADIUS[arena]; }
    /**
     * Both POWERS_NO_SIGNATURES and POWERS_NONE disable ultimates.
     */
    public boolean ultimates() { return powers == POWERS_ALL; }

    /**
     * Decoding calls the canonical constructor, so negative or out-of-range varints are wrapped
     * like any other input.
     */
    public static final StreamCodec<ByteBuf, DuelRules> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DuelRules::rounds,
            ByteBufCodecs.VAR_INT, DuelRules::minutes,
            ByteBufCodecs.VAR_INT, DuelRules::arena,
            ByteBufCodecs.VAR_INT, DuelRules::powers,
            ByteBufCodecs.VAR_INT, DuelRules::items,
            DuelRules::new);
}
