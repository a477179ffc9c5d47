// Host stand-in: Minecraft's HurtByTargetGoal (targets whoever last hurt the mob; may alert others of its class nearby).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class HurtByTargetGoal extends TargetGoal {
    private static final TargetingConditions HURT_BY = TargetingConditions.forCombat().ignoreLineOfSight();

    private final Class<?>[] toIgnoreDamage;
    private int timestamp;
    private boolean alertSameType;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    /** Also makes nearby mobs of the mob's own class target the attacker (the mod leaves none out). */
    public HurtByTargetGoal setAlertOthers() {
        this.alertSameType = true;
        return this;
    }

    @Override
    public boolean canUse() {
        LivingEntity by = mob.getLastHurtByMob();
        if (mob.getLastHurtByMobTimestamp() == timestamp || by == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isInstance(by)) return false;
        return canAttack(by, HURT_BY);
    }

    @Override
    public void start() {
        LivingEntity by = mob.getLastHurtByMob();
        mob.setTarget(by);
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType && by != null) alertOthers(by);
        super.start();
    }

    protected void alertOthers(LivingEntity by) {
        double r = getFollowDistance();
        // Subclasses of the mob's class are alerted too and tamed mobs are not matched by owner;
        // vanilla alerts only the exact same class and, for tamables, the same owner.
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(r, 10.0, r))) {
            if (other == mob || other.getTarget() != null || other.isAlliedTo(by)) continue;
            other.setTarget(by);
        }
    }
}
