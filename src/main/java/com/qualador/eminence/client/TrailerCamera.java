/*
 * Runs a scripted third-person camera shot described by a TrailerCam payload. start stores the
 * shot and, only when no shot was already running, saves the camera type and HUD setting. It then
 * forces a back-facing detached view and, for one flag, aims the base yaw at the nearest living
 * entity. tick advances age once per client tick, and the angle and distance handlers pass age
 * plus the partial tick through t to ease from the shot's start values to its end values. stop
 * restores the saved settings and is reached through an OFF flag or when the player is gone.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.network.Payloads;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Server-keyframed cinematic camera. Interpolates yaw, pitch and orbit
 *  distance over the shot window. */
@EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
public final class TrailerCamera {
    /**
     * Current shot; null means the camera is inactive, and every handler checks it first.
     */
    private static Payloads.TrailerCam shot;
    private static int age;
    private static CameraType savedType;
    private static boolean savedHud;
    /** yaw offset facing the nearest living entity (flag 4) */
    private static float baseYaw;

    private TrailerCamera() {
    }

    public static boolean active() {
        return shot != null;
    }

    public static void start(Payloads.TrailerCam p) {
        Minecraft mc = Minecraft.getInstance();
        if ((p.flags() & Payloads.TrailerCam.OFF) != 0) {
            stop();
            return;
        }
        // Settings are captured only when starting from no shot, so chained shots still restore
        // the player's original view.
        if (shot == null) {
            savedType = mc.options.getCameraType();
            savedHud = mc.options.hideGui;
        }
        shot = p;
        age = 0;
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); // detached orbit
        // The HUD is hidden if the flag asks for it or it was already hidden; a HUD the player hid
        // is never shown.
        mc.options.hideGui = (p.flags() & Payloads.TrailerCam.HIDE_HUD) != 0 || savedHud;
        baseYaw = 0f;
        if ((p.flags() & Payloads.TrailerCam.AT_MOB) != 0 && mc.player != null && mc.level != null) {
            Player pl = mc.player;
            LivingEntity best = null;
            for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class,
                    pl.getBoundingBox().inflate(40), c -> c != pl && c.isAlive())) {
                // Keeps the closest candidate by squared distance within a box grown by 40 on
                // every side of the player.
                if (best == null || e.distanceToSqr(pl) < best.distanceToSqr(pl)) best = e;
            }
            if (best != null) {
                var d = best.position().subtract(pl.position());
                // Minecraft yaw from the offset, e.g. a target at +X (dx 1, dz 0) gives atan2(-1,
                // 0) = -90°.
                baseYaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            }
        }
    }

    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (shot == null) return;
        shot = null;
        if (savedType != null) mc.options.setCameraType(savedType);
        mc.options.hideGui = savedHud;
    }

    private static float t(float pt) {
        // Progress is (age + partial tick) / ticks, with ticks floored at 1 so a zero-length shot
        // doesn't divide by zero; the clamp holds the end pose once age passes ticks. Example:
        // ticks 40, age 10, partial 0.5 gives 0.2625, which eases to about 0.171.
        float t = Mth.clamp((age + pt) / Math.max(1, shot.ticks()), 0f, 1f);
        return t * t * (3f - 2f * t); // smoothstep ease
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        if (shot == null) return;
        // Shot is ended when there is no player, which also restores the saved settings.
        if (Minecraft.getInstance().player == null) {
            stop();
            return;
        }
        age++;
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles e) {
        if (shot == null || Minecraft.getInstance().player == null) return;
        float t = t((float) e.getPartialTick());
        float yaw = Mth.lerp(t, shot.yaw0(), shot.yaw1());
        // RELATIVE offsets the interpolated yaw from the player's own view yaw; otherwise the
        // offset is from baseYaw, which stays 0 unless an entity was found.
        if ((shot.flags() & Payloads.TrailerCam.RELATIVE) != 0) {
            yaw += Minecraft.getInstance().player.getViewYRot((float) e.getPartialTick());
        } else {
            yaw += baseYaw;
        }
        e.setYaw(yaw);
        e.setPitch(Mth.lerp(t, shot.pitch0(), shot.pitch1()));
    }

    @SubscribeEvent
    public static void distance(CalculateDetachedCameraDistanceEvent e) {
        if (shot == null) return;
        // The distance event carries no partial tick, so it is read from the timer to keep
        // distance in step with the angles.
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        e.setDistance(Mth.lerp(t(pt), shot.dist0(), shot.dist1()));
    }
}
