package com.qualador.eminence.combat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Keeps mobs that are combo-locked or juggled from acting: no target, no pathing, no item use,
 * no projectiles and no explosions of their own.
 */
@EventBusSubscriber(modid = "eminence")
public final class Helpless {

    /**
     * Persistent flag on the mob. Whenever it is found, it is removed and AI restored, so a mob
     * that carries it is not left with AI off.
     */
    private static final String TAG = "eminence_helpless";

    private Helpless() {}

    /** Whether the entity is currently combo-locked or juggled. */
    public static boolean is(Entity e) {
        return e instanceof LivingEntity le && (Combo.locked(le) || AirCombo.juggled(le));
    }

    @SubscribeEvent
    public static void onTick(EntityTickEvent.Pre e) {
        // Server side only; non-mob entities such as players are skipped.
        if (!(e.getEntity() instanceof Mob m) || m.level().isClientSide) return;
        // Clear a persisted helpless flag and give the mob its AI back.
        if (m.getPersistentData().getBoolean(TAG)) {
            m.setNoAi(false);
            m.getPersistentData().remove(TAG);
        }
        // Helplessness is checked every tick, so the mob acts again as soon as the lock or juggle
        // ends.
        if (!is(m)) return;
        // The resets below repeat every tick while helpless rather than holding any state of their
        // own.
        m.setTarget(null);
        m.getNavigation().stop();
        if (m.isUsingItem()) {
            m.stopUsingItem();
        }
        m.setAggressive(false);
        if (m instanceof Creeper c) {
            // A negative swell direction makes the creeper's fuse count back down instead of up.
            c.setSwellDir(-1);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide()) return;
        if (e.getEntity() instanceof Mob m && m.getPersistentData().getBoolean(TAG)) {
            m.setNoAi(false);
            m.getPersistentData().remove(TAG);
        }
        // A projectile whose owner is helpless is cancelled before it enters the level.
        if (e.getEntity() instanceof Projectile p && p.getOwner() != null && is(p.getOwner())) e.setCanceled(true);
    }

    /** Cancels explosions whose direct source is helpless. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplode(ExplosionEvent.Start e) {
        Entity src = e.getExplosion().getDirectSourceEntity();
        // Explosions with no direct source entity are left alone.
        if (src != null && is(src)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent e) {
        // Only a new non-null target is blocked; dropping a target to null is still allowed.
        if (is(e.getEntity()) && e.getNewAboutToBeSetTarget() != null) {
            e.setCanceled(true); // the helpless never aim
        }
    }
}
