// Host stand-in: Minecraft's TargetingConditions (may this entity pick that one as a target?).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();

    private final boolean combat;
    private double range = -1;
    private boolean checkLineOfSight = true;
    @Nullable private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) { this.combat = combat; }

    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }

    public TargetingConditions copy() {
        TargetingConditions c = new TargetingConditions(combat);
        c.range = range; c.checkLineOfSight = checkLineOfSight; c.selector = selector;
        return c;
    }

    public TargetingConditions range(double r) { range = r; return this; }
    public TargetingConditions ignoreLineOfSight() { checkLineOfSight = false; return this; }
    public TargetingConditions selector(@Nullable Predicate<LivingEntity> p) { selector = p; return this; }

    public boolean test(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        // Vanilla also fails a combat test with no attacker on Peaceful difficulty.
        if (attacker == null) return !combat || target.canBeSeenAsEnemy();
        if (combat && (!attacker.canAttack(target) || attacker.isAlliedTo(target))) return false;
        // Range is a plain distance here; vanilla scales it by the target's visibility and never
        // lets it fall below 2 blocks.
        if (range > 0 && attacker.distanceToSqr(target) > range * range) return false;
        return !checkLineOfSight || !(attacker instanceof Mob) || attacker.hasLineOfSight(target);
    }
}
