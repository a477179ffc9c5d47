package com.qualador.eminence.ability;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Short-lived marks placed on entities, each remembering who placed it and a
 * damage bonus. Marks expire on a timer and are rendered with the vanilla
 * glowing outline.
 */
public final class Marks {
    private Marks() {}

    /**
     * until is an absolute game time. A mark still counts on that exact tick and expires only once
     * the time is past it.
     */
    private record Mark(UUID by, long until, float bonus) {}

    // Weak keys: a despawned entity's mark must not pin it in memory.
    private static final Map<LivingEntity, Mark> MARKS = new WeakHashMap<>();

    public static void mark(LivingEntity target, UUID by, int ticks, float bonus) {
        // Marking again replaces the old mark, including its caster and bonus.
        MARKS.put(target, new Mark(by, target.level().getGameTime() + ticks, bonus));
        // The glow lasts as long as the mark, with no particles and no icon.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0, false, false, false));
    }

    public static boolean isMarked(LivingEntity e) {
        Mark m = MARKS.get(e);
        if (m == null) return false;
        // Expired marks are dropped lazily, only when looked up.
        if (e.level().getGameTime() > m.until) {
            MARKS.remove(e);
            return false;
        }
        return true;
    }

    public static float bonus(LivingEntity e) {
        // An unmarked or expired entity gets a bonus of 0.
        return isMarked(e) ? MARKS.get(e).bonus : 0f;
    }

    /** Marked entities for one caster, nearest first. */
    public static List<LivingEntity> markedBy(UUID by, LivingEntity near, double range) {
        List<LivingEntity> out = new ArrayList<>();
        long now = near.level().getGameTime();
        Iterator<Map.Entry<LivingEntity, Mark>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            LivingEntity e = entry.getKey();
            // A weak key can already have been collected.
            if (e == null) continue;
            if (now > entry.getValue().until) {
                it.remove();
                continue;
            }
            if (!e.isAlive() || !entry.getValue().by.equals(by)) continue;
            // Range is exclusive, and entities in another level never match.
            if (e.level() != near.level() || e.distanceToSqr(near) >= range * range) continue;
            out.add(e);
        }
        out.sort((a, b) -> Double.compare(a.distanceToSqr(near), b.distanceToSqr(near)));
        return out;
    }

    public static void clear(LivingEntity e) {
        MARKS.remove(e);
        // This removes any glowing effect, including one not placed by a mark.
        e.removeEffect(MobEffects.GLOWING);
    }
}
