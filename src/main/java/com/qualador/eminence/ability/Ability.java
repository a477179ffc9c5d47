package com.qualador.eminence.ability;

import com.qualador.eminence.EminenceMod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Base of every ability.
 *
 * Subclass this, declare what it scales on ({@link #scale}), how it
 * unlocks ({@link #unlockLevel}) and what happens when it fires
 * ({@link #fire}).
 */
public abstract class Ability {

    /**
     * The id also builds the translation key and the icon path, so renaming it moves both.
     */
    public final String id;
    public final int unlockLevel;
    public final boolean signature;

    /** Declared scaling on stats. */
    private final EnumMap<Stat, Scaling> scaling = new EnumMap<>(Stat.class);
    /** Stats in the order they were declared, for display. */
    private final List<Stat> displayed = new ArrayList<>();

    protected Ability(String id, int unlockLevel, boolean signature) {
        this.id = id;
        this.unlockLevel = unlockLevel;
        this.signature = signature;
    }

    /** Wire a stat into the ability. Order here is display order. */
    protected final void scale(Stat stat, Scaling s) {
        // A stat passed twice keeps only the last Scaling but is listed twice in displayedStats.
        scaling.put(stat, s);
        displayed.add(stat);
    }

    public final Map<Stat, Scaling> scalings() {
        // Read-only view over the live map, so stats added later still show through.
        return Collections.unmodifiableMap(scaling);
    }

    public final List<Stat> displayedStats() {
        // Read-only view in declaration order; callers cannot reorder or add stats.
        return Collections.unmodifiableList(displayed);
    }

    // ---- content hooks (override freely) ----

    /** Lang key base. */
    public String translationKey() {
        // Sub-keys are appended to this base.
        return "ability.eminence." + id;
    }

    /** Icon texture. */
    public ResourceLocation icon() {
        // The texture file name must match the id exactly.
        return EminenceMod.id("textures/gui/ability/" + id + ".png");
    }

    /** Whether this stat shows for this ability at all. */
    public boolean shows(Stat stat, AbilityStats stats) {
        return true;
    }

    // ---- animation wiring: kept as strings ----

    private String animWindup = "charge_overhead";
    private String animStrike = "slash";

    /** Set the windup/strike animations this ability plays. */
    protected final void anim(String windup, String strike) {
        this.animWindup = windup;
        this.animStrike = strike;
    }

    public String animWindup() {
        return animWindup;
    }

    public String animStrike() {
        return animStrike;
    }

    // ---- charge: hold to amplify, release to unleash ----

    /** Ticks held before release counts as a charged cast. */
    public int chargeMin(AbilityStats s) {
        return 4;
    }

    /** Ticks at which charge stops growing. */
    public int chargeMax(AbilityStats s) {
        return 0;
    }

    /** Damage bonus at full charge. */
    public float chargeBonus() {
        return 0.8f;
    }

    /** Roots the caster while casting. Defaults to the signature flag. */
    public boolean roots() {
        // Signature abilities root unless overridden.
        return signature;
    }

    // ---- channel: sustained ability ----

    /** Total ticks a channeled ability sustains. 0 = not channeled. */
    public int channelTicks(AbilityStats s) {
        return 0;
    }

    /** Server-side, fired during a channel. Default: drive the progress
     *  display via {@link ChargeFx}. */
    public void onChannelTick(CastContext ctx, int tick, int total) {
        // Math.max(1, total) avoids dividing by zero when total is 0, and min caps it at 1 once
        // the tick passes the total. For example, tick 15 of 30 gives 0.5.
        float progress = Math.min(1f, (float) tick / Math.max(1, total));
        ChargeFx.tick(ctx, tick, progress);
    }

    /** Server-side, fired once when the channel starts. */
    public void onChannelStart(CastContext ctx, int total) {
        // Overrides that skip super lose the charge display.
        ChargeFx.start(ctx, total);
    }

    /** Server-side, fired when the channel is cancelled. Does nothing by default. */
    public void onChannelCancel(CastContext ctx) {
    }

    // ---- cinema: the signature staging ----

    /** Stage look: {@link SignatureCinema} ALPHA..ETA, or -1 for no cinema. */
    public int cinemaStyle() {
        // Any negative value makes SignatureCinema.begin and tick return at once.
        return -1;
    }

    /** Where the event happens. Default: the caster's position. */
    public Vec3 cinemaFocus(CastContext ctx) {
        return ctx.player.position();
    }

    /** Stage+camera radius. */
    public float cinemaRadius(CastContext ctx) {
        return 12f;
    }

    // ---- the ONE method you implement ----

    /** Apply the effect. Deal damage through {@link CastContext#hit}. */
    public abstract void fire(CastContext ctx);
}
