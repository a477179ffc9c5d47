/*
 * Per-character healing: a fixed table maps character ids to a heal kind and a low/high range, and
 * amount() scales that range by level and rebirth. Passive kinds are checked in tick() every tenth
 * tick, and event kinds react to hurt(), onHit(), onManaSpent() and onKill(). Most heals go
 * through give(), which may divert them into hunger and plays effects. Per-player scratch state
 * lives in a UUID-keyed map that state() fills on demand and only forget() empties.
 */
package com.qualador.eminence.progression;

/**
 * Each hero heals in their own way. Straightforward-sounding hooks, but the
 * rate rides the character's level and rebirth — the same mechanical hook
 * grows with you.
 */
public final class Regen {

    private Regen() {}

    public enum Kind { MEND, LEECH, DISTANT, SPEND, PREY, POISE, STEALTH, NAP, RHYTHM, SANCTUARY, BLOOD }

    /** {@code amount} is HP per second for passive kinds; a flat amount or a fraction for event kinds. */
    public record Spec(Kind kind, float lo, float hi) {}

    /**
     * Immutable table keyed by character id; what lo and hi mean depends on the kind, and an id
     * missing here gets no regen at all.
     */
    private static final java.util.Map<String, Spec> SPECS = java.util.Map.ofEntries(
            java.util.Map.entry("shadow", new Spec(Kind.MEND, 0.6f, 3.0f)),
            java.util.Map.entry("alpha", new Spec(Kind.LEECH, 0.05f, 0.12f)),
            java.util.Map.entry("beta", new Spec(Kind.DISTANT, 0.8f, 3.0f)),
            java.util.Map.entry("gamma", new Spec(Kind.SPEND, 0.05f, 0.15f)),
            java.util.Map.entry("delta", new Spec(Kind.PREY, 0.12f, 0.25f)),
            java.util.Map.entry("epsilon", new Spec(Kind.POISE, 0.4f, 2.0f)),
            java.util.Map.entry("zeta", new Spec(Kind.STEALTH, 0.8f, 3.5f)),
            java.util.Map.entry("eta", new Spec(Kind.NAP, 1.0f, 4.5f)),
            java.util.Map.entry("zenon", new Spec(Kind.RHYTHM, 2.0f, 8.0f)),
            java.util.Map.entry("lutheran", new Spec(Kind.LEECH, 0.08f, 0.18f)),
            java.util.Map.entry("nelson", new Spec(Kind.SANCTUARY, 0.6f, 2.6f)),
            java.util.Map.entry("v1", new Spec(Kind.BLOOD, 0.3f, 0.5f)));

    /**
     * Returns null for an id with no entry.
     */
    public static Spec spec(String characterId) {
        return SPECS.get(characterId);
    }

    public static float amount(Spec s, CharacterProgress p) {
        // Level 1 maps to t=0 and level 50 to t=1, with higher levels clamped. Example: "shadow"
        // at level 25 gives t=24/49≈0.49, so v≈0.6+0.49×2.4≈1.78, or about 2.67 once reborn.
        float t = net.minecraft.util.Mth.clamp((p.level() - 1) / 49f, 0f, 1f);
        float v = net.minecraft.util.Mth.lerp(t, s.lo, s.hi);
        return p.reborn() ? v * 1.5f : v;
    }

    /** Per-player transient state — cheap software accumulators, never saved. */
    private static final class State {
        /**
         * Starts far in the past so MEND is active at once for a player who has not yet been hurt.
         */
        long lastHurt = -10_000;
        long lastMove;
        net.minecraft.world.phys.Vec3 lastPos = net.minecraft.world.phys.Vec3.ZERO;
        /**
         * Ring of the last three hit times; a zero marks an unused slot.
         */
        long[] hits = new long[3];
        int hitIndex;
        float food;
        /**
         * Ticks left before the next small heart particle; counted down in tick().
         */
        int fxCooldown;
    }

    /**
     * Entries are created by state() and removed only by forget(), so a player who leaves without
     * forget() keeps an entry.
     */
    private static final java.util.Map<java.util.UUID, State> STATES = new java.util.HashMap<>();

    private static State state(net.minecraft.server.level.ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.getUUID(), k -> new State());
    }

    public static void forget(net.minecraft.server.level.ServerPlayer sp) {
        STATES.remove(sp.getUUID());
    }

    /**
     * Hands the player data back through out[0], so callers fetch it only once. Returns null when
     * there is no active character or its id has no entry.
     */
    private static Spec current(net.minecraft.server.level.ServerPlayer sp, ShadowData[] out) {
        ShadowData d = ShadowService.data(sp);
        out[0] = d;
        return d.hasCharacter() ? SPECS.get(d.active()) : null;
    }

    /** Called every server tick per player; regen acts only on every tenth tick. */
    public static void tick(net.minecraft.server.level.ServerPlayer sp) {
        if (!sp.isAlive() || sp.isSpectator()) return;
        State st = state(sp);
        long now = sp.level().getGameTime();
        // The squared threshold 0.0025 means moving more than 0.05 blocks counts as movement and
        // restarts the NAP idle timer.
        if (sp.position().distanceToSqr(st.lastPos) > 0.0025) {
            st.lastPos = sp.position();
            st.lastMove = now;
        }
        // Counted down on every tick, before the tenth-tick gate, so a cooldown of 30 lasts 1.5
        // seconds at 20 ticks per second.
        if (st.fxCooldown > 0) st.fxCooldown--;
        // Regen runs twice a second, which is why each pulse gives half of the per-second rate.
        if ((now % 10) != 0) return;
        ShadowData[] d = new ShadowData[1];
        Spec s = current(sp, d);
        if (s == null) return;
        CharacterProgress p = d[0].current();
        float perSecond = amount(s, p);
        boolean on = switch (s.kind) {
            case MEND -> now - st.lastHurt > 60; // ~3s out of combat
            case POISE -> {
                var ch = com.qualador.eminence.character.ShadowCharacters.get(d[0].active());
                // Active while mana is at least half of the character's maximum.
                yield ch != null && d[0].mana() >= ShadowService.maxMana(ch, p) * 0.5f;
            }
            case STEALTH -> sp.isCrouching() || sp.isInvisible();
            // Needs 40 ticks (2 seconds) without movement while standing on the ground.
            case NAP -> now - st.lastMove > 40 && sp.onGround();
            // Active while any live EchoKnight owned by this player is within 12 blocks.
            case SANCTUARY -> !sp.serverLevel()
                    .getEntitiesOfClass(com.qualador.eminence.entity.mob.EchoKnight.class,
                            sp.getBoundingBox().inflate(12),
                            k -> k.isAlive() && k.ownedBy(sp.getUUID()))
                    .isEmpty();
            // Event kinds never heal here.
            default -> false;
        };
        if (on) give(sp, perSecond * 0.5f, false);
    }

    public static void hurt(net.minecraft.server.level.ServerPlayer sp) {
        state(sp).lastHurt = sp.level().getGameTime();
    }

    public static void onHit(net.minecraft.server.level.ServerPlayer sp,
                             net.minecraft.world.entity.LivingEntity target, float damage, boolean ability) {
        // Self-hits and zero or negative damage never heal.
        if (target == sp || damage <= 0) return;
        ShadowData[] d = new ShadowData[1];
        Spec s = current(sp, d);
        if (s == null) return;
        float v = amount(s, d[0].current());
        switch (s.kind) {
            // Heals a fraction of the damage, capped at 15% of max health. Example: 20 damage at
            // v=0.1 heals 2.
            case LEECH -> {
                // Abilities always leech; Lutheran's basic attacks leech too.
                if (ability || "lutheran".equals(d[0].active()))
                    give(sp, Math.min(damage * v, sp.getMaxHealth() * 0.15f), false);
            }
            case DISTANT -> {
                // Gives a flat v per hit landed from at least 8 blocks away.
                if (target.distanceTo(sp) >= 8f) give(sp, v, false);
            }
            case RHYTHM -> {
                State st = state(sp);
                long now = sp.level().getGameTime();
                // Overwrites the oldest slot and then moves the index on, modulo 3.
                st.hits[st.hitIndex] = now;
                st.hitIndex = (st.hitIndex + 1) % st.hits.length;
                // Three hits inside three seconds.
                long oldest = Long.MAX_VALUE;
                for (long h : st.hits) oldest = Math.min(oldest, h);
                // oldest > 0 requires all three slots to be filled. Hits at ticks 100, 130 and 150
                // give 150−100=50 ≤ 60, so the burst fires. Clearing the slots means the next
                // burst needs three fresh hits.
                if (oldest > 0 && now - oldest <= 60) {
                    java.util.Arrays.fill(st.hits, 0L);
                    give(sp, v, true);
                }
            }
            case BLOOD -> {
                // Heals directly rather than through give(), so food mode never applies. It needs
                // missing health and a target within 6 blocks, and is capped at 20% of max health.
                if (target.distanceTo(sp) <= 6f && sp.getHealth() < sp.getMaxHealth()) {
                    sp.heal(Math.min(damage * v, sp.getMaxHealth() * 0.2f));
                    // Two bursts: the hit, and the return pulse into the caster.
                    sp.serverLevel().sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                                    new org.joml.Vector3f(0.75f, 0.02f, 0.05f), 1.4f),
                            target.getX(), target.getY(0.6), target.getZ(), 10,
                            0.3, 0.4, 0.3, 0.05);
                    sp.serverLevel().sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                                    new org.joml.Vector3f(0.75f, 0.02f, 0.05f), 0.8f),
                            sp.getX(), sp.getY(1.0), sp.getZ(), 6,
                            0.3, 0.5, 0.3, 0.02);
                }
            }
            default -> {}
        }
    }

    public static void onManaSpent(net.minecraft.server.level.ServerPlayer sp, float mana) {
        ShadowData[] d = new ShadowData[1];
        Spec s = current(sp, d);
        if (s == null || s.kind != Kind.SPEND || mana <= 0) return;
        // Heal is mana × v; spends of 20 mana or more count as a burst.
        give(sp, mana * amount(s, d[0].current()), mana >= 20f);
    }

    public static void onKill(net.minecraft.server.level.ServerPlayer sp,
                              net.minecraft.world.entity.LivingEntity victim) {
        ShadowData[] d = new ShadowData[1];
        Spec s = current(sp, d);
        if (s == null || s.kind != Kind.PREY) return;
        // share is a fraction of max health, tripled for a GeoBoss and capped at 1 (a full heal).
        // Example: v=0.12 gives 0.36 of max health on a boss kill.
        float share = amount(s, d[0].current()) * (victim instanceof com.qualador.eminence.entity.mob.GeoBoss ? 3f : 1f);
        give(sp, sp.getMaxHealth() * Math.min(1f, share), true);
    }

    /** With food regen enabled, regen fills hunger instead; only a full hunger bar lets it heal. */
    public static void give(net.minecraft.server.level.ServerPlayer sp, float hp, boolean burst) {
        // In food mode, fractional heal builds up in st.food, and only whole points are fed into
        // the hunger bar, limited by the room left below 20. Example: three calls of 0.4 give
        // nothing, nothing, then 1 point, leaving 0.2 stored.
        if (hp <= 0) return;
        State st = state(sp);
        float left = hp;
        if (ShadowService.data(sp).regenFood()) {
            net.minecraft.world.food.FoodData food = sp.getFoodData();
            st.food += hp;
            int whole = (int) st.food;
            int room = 20 - food.getFoodLevel();
            int give = Math.min(whole, room);
            if (give > 0) {
                food.eat(give, 0.25f);
                st.food -= give;
            }
            // While there is any room, all of the heal is held back, even if no whole point was
            // fed yet. With a full bar the store is cleared and the heal goes to health.
            if (room > 0) left = 0f;
            else st.food = 0f;
        }
        boolean healed = false;
        if (left > 0 && sp.getHealth() < sp.getMaxHealth()) {
            sp.heal(left);
            healed = true;
        }
        // left == 0 only happens when hunger took the heal, and that case picks the villager
        // particles instead of hearts.
        if (burst && (healed || left == 0f)) {
            sp.serverLevel().sendParticles(left == 0f
                            ? net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER
                            : net.minecraft.core.particles.ParticleTypes.HEART,
                    sp.getX(), sp.getY() + 1.2, sp.getZ(), 4, 0.35, 0.4, 0.35, 0.02);
            sp.level().playSound(null, sp.blockPosition(),
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.6f);
        } else if (healed && st.fxCooldown == 0) {
            st.fxCooldown = 30;
            sp.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    sp.getX(), sp.getY() + 2.1, sp.getZ(), 1, 0.2, 0.1, 0.2, 0);
        }
    }

    /** Formats the current regen value for display. */
    public static String describeValue(Spec s, CharacterProgress p) {
        float v = amount(s, p);
        return switch (s.kind) {
            // Fraction kinds are shown as percentages; SPEND is shown as health per 20 mana spent.
            case LEECH, PREY, BLOOD -> Math.round(v * 100) + "%";
            case SPEND -> String.format(java.util.Locale.ROOT, "%.1f", v * 20f);
            default -> String.format(java.util.Locale.ROOT, "%.1f", v);
        };
    }
}
