// Host stand-in: Minecraft's MeleeAttackGoal (chases the target and hits it through doHurtTarget when in reach, every 20 ticks).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation, ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speed;
        this.followingTargetEvenIfNotSeen = followEvenIfNotSeen;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getTarget();
        // Any live target that is not a creative or spectator player is enough here; vanilla also
        // needs a path or reach and rechecks at most every 20 ticks.
        return t != null && t.isAlive() && !ignored(t);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive() || ignored(t)) return false;
        // Line of sight alone keeps the goal running here; vanilla keeps it only while the path is
        // unfinished or, when following unseen targets, while the target is inside the mob's
        // restriction.
        return followingTargetEvenIfNotSeen || !mob.getNavigation().isDone() || mob.hasLineOfSight(t);
    }

    private static boolean ignored(LivingEntity t) { return t instanceof Player p && (p.isSpectator() || p.isCreative()); }

    @Override
    public void start() {
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        mob.setAggressive(true);
        ticksUntilNextPathRecalculation = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void stop() {
        LivingEntity t = mob.getTarget();
        if (t != null && ignored(t)) mob.setTarget(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30F, 30F);
        if (--ticksUntilNextPathRecalculation <= 0 && (followingTargetEvenIfNotSeen || mob.hasLineOfSight(t))) {
            ticksUntilNextPathRecalculation = 4 + mob.getRandom().nextInt(7);
            mob.getNavigation().moveTo(t, speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(t);
    }

    protected void checkAndPerformAttack(LivingEntity target) {
        if (ticksUntilNextAttack <= 0 && isInReach(target) && mob.hasLineOfSight(target)) {
            ticksUntilNextAttack = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(target);
        }
    }

    /** Reach: the mob's box grown by 0.83 sideways (vanilla's diagonal reach) touches the target's. */
    protected boolean isInReach(LivingEntity target) {
        return mob.getBoundingBox().inflate(0.83, 0.0, 0.83).intersects(target.getBoundingBox());
    }
}
