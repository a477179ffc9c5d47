/*
 * Drives a client-side cinematic camera from server shot payloads. start() prepares an invisible
 * armor stand as the camera entity, remembers the player's camera type and the subject's position
 * and yaw, snaps the rig into place and switches the view to it. tick() runs once per client tick:
 * it refreshes the subject, moves the rig through place() (which hands atomic and signature shots
 * to their own scripted placers, both ending in aim()), advances age and calls stop() when the
 * shot's end condition is met. render() draws letterbox bars and a per-kind overlay each frame,
 * adding the partial tick to age for smooth timing. All state is held in static fields, and stop()
 * returns the view to the player and restores the saved camera type.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.SignatureStageEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

/**
 * Cinematic camera. An invisible armor stand acts as the client's camera
 * entity and is animated between cinematic positions composed from the
 * server's shot parameters, relative to the subject's position and yaw.
 */
public final class ClientCamera {
    /**
     * No instances; every member is static, so all callers share one running shot.
     */
    private ClientCamera() {
    }

    /**
     * The running shot, or null when idle; active(), tick() and render() treat null as nothing to
     * do, and the placement and overlay methods assume it is set.
     */
    private static Payloads.Cinematic shot;
    /**
     * Ticks since the current shot started, advanced after each placement in tick(); render() adds
     * the partial tick to it so overlays animate between ticks.
     */
    private static int age;
    /**
     * Camera entity reused across shots and rebuilt only when the client's level changes; it is
     * created here without being added to the level and is moved only by place() and aim().
     */
    private static ArmorStand rig;
    /**
     * Camera type in effect before the first shot of a chain; it is captured only when no shot was
     * running, so a replacing shot does not save the first-person mode that start() itself set.
     */
    private static CameraType savedType;
    /**
     * Last known subject position; kept when the subject entity is missing, so the camera keeps
     * framing the last spot instead of jumping.
     */
    private static Vec3 lastSubject = Vec3.ZERO;
    /**
     * Base yaw in degrees from which every camera direction is built (see start() and tick() for
     * when it is set or followed).
     */
    private static float lastYaw;

    /**
     * True from start() until stop() clears the shot.
     */
    public static boolean active() {
        return shot != null;
    }

    /**
     * Whether the viewer's own model should be hidden for this shot: true while a
     * shot is running whose subject is not the viewer, except for atomic (4) and
     * signature (6) shots.
     */
    public static boolean hidesSelf() {
        Minecraft mc = Minecraft.getInstance();
        return shot != null && mc.player != null
                && shot.entity() != mc.player.getId()
                && shot.kind() != 4 && shot.kind() != 6;
    }

    /**
     * Starts or replaces a shot; the payload is ignored without a level or player, or when the
     * subject id is not loaded on this client, and a replacing shot restarts age at zero.
     */
    public static void start(Payloads.Cinematic p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        // This kind ends any running shot instead of framing one.
        if (p.kind() == 5) {
            stop();
            return;
        }
        Entity subject = mc.level.getEntity(p.entity());
        if (subject == null) {
            return;
        }
        // The rig is bound to the level it was created with, so a level change forces a new one;
        // invisibility, no gravity and no physics keep it exactly where the placers put it.
        if (rig == null || rig.level() != mc.level) {
            rig = new ArmorStand(EntityType.ARMOR_STAND, mc.level);
            rig.setInvisible(true);
            rig.setNoGravity(true);
            rig.noPhysics = true;
        }
        if (shot == null) {
            savedType = mc.options.getCameraType();
        }
        shot = p;
        age = 0;
        // Living subjects use body yaw rather than head yaw, so framing follows the torso.
        lastSubject = subject.position();
        lastYaw = subject instanceof LivingEntity le ? le.yBodyRot : subject.getYRot();
        // Atomic and signature shots take their base yaw directly from the payload, and their
        // per-shot flags are cleared here so the voice line can play again.
        if (p.kind() == 4 || p.kind() == 6) {
            lastYaw = p.yawOff();
            cardShown = false;
            voicePlayed = false;
        }
        if (p.kind() == Payloads.Cinematic.INTRO || p.kind() == Payloads.Cinematic.PHASE) {
            // Frame relative to the direction from the subject toward the viewer,
            // set before the first placement.
            Vec3 to = mc.player.position().subtract(subject.position());
            // Below 0.1 blocks of horizontal separation the direction is undefined, so the
            // subject's yaw is kept; otherwise atan2(-x, z) gives Minecraft yaw, e.g. a viewer due
            // east (+X) yields -90.
            if (to.horizontalDistanceSqr() > 0.01) {
                lastYaw = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
            }
        }
        // The first placement snaps so the rig does not interpolate from wherever the previous
        // shot left it; first person is needed so the view is taken from the rig's eye.
        place(subject, true);
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        mc.setCameraEntity(rig);
    }

    /**
     * Does nothing when idle; the rig, hero point and move index are left as they are, and the
     * next start() resets them through its snapped placement.
     */
    public static void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (shot == null) {
            return;
        }
        shot = null;
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
        }
        if (savedType != null) {
            mc.options.setCameraType(savedType);
        }
    }

    /**
     * Ends the shot when the level or player is gone, since placement and overlays read both.
     */
    public static void tick() {
        if (shot == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            stop();
            return;
        }
        // A missing subject leaves lastSubject and lastYaw unchanged and passes null to place(),
        // where the generic path falls back to a 2-tall, 1-wide size.
        Entity subject = mc.level.getEntity(shot.entity());
        if (subject != null) {
            lastSubject = subject.position();
            // Kinds 1, 2, 4 and 6 keep the yaw captured at start; the others
            // follow the subject's live body yaw.
            if (shot.kind() != Payloads.Cinematic.INTRO && shot.kind() != Payloads.Cinematic.PHASE && shot.kind() != 4 && shot.kind() != 6) {
                lastYaw = subject instanceof LivingEntity le ? le.yBodyRot : subject.getYRot();
            }
        }
        // Placement happens before age++, so the first tick re-places at age 0 without a snap, and
        // the rig then moves smoothly from its snapped start.
        place(subject, false);
        age++;
        if (shot.kind() == 6) {
            // Signature move: ends 96 ticks after the stage's charge completes,
            // after 40 ticks without a stage, or at the shot's duration.
            boolean over = subject instanceof SignatureStageEntity st
                    ? (st.tickCount - st.charge()) >= 96
                    : age > 40;
            // The duration is an upper bound for both triggers; e.g. with a stage charge of 60 the
            // shot ends when the stage's tickCount reaches 156.
            if (over) {
                stop();
            } else if (age >= shot.duration()) {
                stop();
            }
            return;
        }
        if (shot.kind() == 4) {
            // Atomic: synced to the blast entity's tick count — the voice plays
            // 74 ticks before the charge completes, and the shot ends 132 ticks
            // after it (or after 40 ticks without a blast).
            if (subject instanceof AtomicBlastEntity vb) {
                // voicePlayed limits the line to once per shot, and forUI plays it without a
                // position; with charge 100 it plays at blast tick 26, and with a charge under 74
                // the threshold is negative so it plays on the first tick the blast is seen.
                if (!voicePlayed && vb.tickCount >= vb.charge() - 74) {
                    voicePlayed = true;
                    if (EminenceMod.DEBUG) {
                        EminenceMod.LOGGER.info("[atomic] client voice at blast tick {} charge {}", vb.tickCount, vb.charge());
                    }
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.ATOMIC_VOICE.get(), 1.0F, 1.0F));
                }
            }
            // With charge 100 the shot ends once the blast's tickCount reaches 232; the 74-tick
            // lead matches the subtitle timing in atomicOverlay().
            boolean over = subject instanceof AtomicBlastEntity b
                    ? (b.tickCount - b.charge()) >= 132
                    : age > 40;
            if (over) {
                stop();
            } else if (age >= shot.duration()) {
                stop();
            }
            return;
        }
        // Other kinds end on duration alone; with duration 60 the shot stops on the tick age
        // becomes 60.
        if (age >= shot.duration()) {
            stop();
        }
    }

    /**
     * Smoothstep with clamped input, so callers may pass raw ratios outside 0..1: negative input
     * holds 0 (a value waits for its start time) and input above 1 holds 1; e.g. ease(0.25) =
     * 0.15625 and ease(0.5) = 0.5.
     */
    private static float ease(float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Index of the current scripted camera move; a change snaps the rig instead of smoothing. */
    private static int moveIdx = -1;
    /** Whether the atomic voice line has already played for the current shot. */
    private static boolean voicePlayed;
    /**
     * Smoothed point near the viewer's head, shared by the atomic and signature placers; a snap or
     * a null value replaces it with the raw target instead of gliding.
     */
    private static Vec3 hero = null;

    /**
     * Horizontal unit vector at the base yaw plus deg; 0 points along the base yaw and 180 points
     * opposite it.
     */
    private static Vec3 dir(float deg) {
        return Vec3.directionFromRotation(0.0F, lastYaw + deg);
    }

    private static boolean cardShown;

    /**
     * Uses the payload's height and dist (at least 20 and 8) as charge length and radius until a
     * blast with positive charge exists, then runs on the blast's own tickCount, charge and
     * radius. f = a / C picks one of six charge moves, then d = a - C picks one of five blast
     * moves, and each move eases k from 0 to 1 across its window.
     */
    private static void placeAtomic(Entity subject, boolean snap) {
        Minecraft mc = Minecraft.getInstance();
        float C = Math.max(20.0F, shot.height());
        float R = Math.max(8.0F, shot.dist());
        float a = age;
        if (subject instanceof AtomicBlastEntity b && b.charge() > 0) {
            C = b.charge();
            a = b.tickCount;
            // follow the blast's current radius
            R = b.radius();
        }
        // The hero point glides toward the viewer's position above the feet.
        Vec3 O = lastSubject;
        // Hero target is 1.2 above the viewer's feet, or 4 above the subject when there is no
        // player.
        Vec3 h = mc.player != null
                ? mc.player.position().add(0.0, 1.2, 0.0)
                : O.add(0.0, 4.0, 0.0);
        // Each tick closes 18% of the remaining gap, e.g. a 2-block gap shrinks to 1.64 after one
        // tick.
        hero = hero == null || snap ? h : hero.lerp(h, 0.18);
        Vec3 H = hero;
        float shake = 0.0F;

        int idx;
        Vec3 cam, look;
        // Example: C = 100, a = 40 gives f = 0.4, move 2 with k = ease(0.09 / 0.19) ≈ 0.46, so the
        // camera sits about 37° round the base yaw, above the blast and looking down at it.
        if (a < C) {
            // charge phase
            float f = a / C;
            // Negative input clamps to zero, so there is no shake in the first half of the charge;
            // it then rises to 0.06 by the end.
            shake = 0.06F * ease((f - 0.5F) / 0.5F);
            if (f < 0.13F) {
                idx = 0;
                float k = ease(f / 0.13F);
                cam = O.add(dir(160.0F - 12.0F * k).scale(Mth.lerp(k, 0.55F * R, 0.38F * R)))
                        .add(0.0, Mth.lerp(k, 1.5F, 4.5F), 0.0);
                look = H.add(0.0, -1.5, 0.0);
            } else if (f < 0.31F) {
                idx = 1;
                float k = ease((f - 0.13F) / 0.18F);
                cam = O.add(dir(Mth.lerp(k, 205.0F, 265.0F)).scale(Mth.lerp(k, 7.0F, 10.0F)))
                        .add(0.0, 0.5, 0.0);
                look = O.lerp(H, 0.45);
            } else if (f < 0.5F) {
                idx = 2;
                float k = ease((f - 0.31F) / 0.19F);
                cam = O.add(dir(Mth.lerp(k, 0.0F, 80.0F)).scale(0.14F * R))
                        .add(0.0, Mth.lerp(k, 0.5F * R, 0.72F * R), 0.0);
                look = O;
            } else if (f < 0.74F) {
                idx = 3;
                float k = ease((f - 0.5F) / 0.24F);
                cam = O.add(dir(Mth.lerp(k, 40.0F, 115.0F)).scale(0.5F * R))
                        .add(0.0, 1.0, 0.0);
                look = O.add(0.0, Mth.lerp(k, 0.35F * R, 0.85F * R), 0.0);
            } else if (f < 0.88F) {
                idx = 4;
                float k = ease((f - 0.74F) / 0.14F);
                cam = H.add(dir(180.0F + Mth.lerp(k, -25.0F, 25.0F))
                                .scale(Mth.lerp(k, 7.0F, 4.5F)))
                        .add(0.0, -3.2, 0.0);
                look = H;
            } else {
                idx = 5;
                float k = ease((f - 0.88F) / 0.12F);
                cam = H.add(dir(180.0F).scale(Mth.lerp(k, 3.2F, 1.9F)))
                        .add(0.0, -0.4, 0.0);
                look = H.add(0.0, 0.1, 0.0);
            }
        } else {
            // blast phase
            float d = a - C;
            // Shake is 0.55 at the moment of the blast, falls linearly to 0 at d = 45, and then
            // holds at 0.04.
            shake = d < 45.0F ? 0.55F * (1.0F - d / 45.0F) : 0.04F;
            if (d < 10.0F) {
                idx = 6;
                // Move 6 holds 4 blocks behind the base yaw and looks steeply up at a point 70
                // blocks above.
                cam = O.add(dir(180.0F).scale(4.0)).add(0.0, 0.3, 0.0);
                look = O.add(dir(180.0F).scale(3.2)).add(0.0, 70.0, 0.0);
            } else if (d < 55.0F) {
                idx = 7;
                float k = ease((d - 10.0F) / 45.0F);
                cam = O.add(dir(Mth.lerp(k, 150.0F, 115.0F)).scale(Mth.lerp(k, 1.4F * R, 2.6F * R)))
                        .add(0.0, Mth.lerp(k, 2.0F, 12.0F), 0.0);
                look = O.add(0.0, Mth.lerp(k, 0.8F * R, 1.5F * R), 0.0);
            } else if (d < 92.0F) {
                idx = 8;
                float k = ease((d - 55.0F) / 37.0F);
                cam = O.add(dir(Mth.lerp(k, 115.0F, 95.0F)).scale(1.2F * R)).add(0.0, 1.0, 0.0);
                look = O.add(0.0, Mth.lerp(k, 1.4F * R, 2.4F * R), 0.0);
            } else if (d < 118.0F) {
                idx = 9;
                float k = ease((d - 92.0F) / 26.0F);
                cam = O.add(dir(Mth.lerp(k, 95.0F, 150.0F)).scale(0.2F * R))
                        .add(0.0, Mth.lerp(k, 0.75F * R, 0.95F * R), 0.0);
                look = O;
            } else {
                idx = 10;
                float k = ease((d - 118.0F) / 14.0F);
                cam = H.add(dir(160.0F).scale(Mth.lerp(k, 7.0F, 5.5F)))
                        .add(0.0, Mth.lerp(k, 1.5F, 0.8F), 0.0);
                look = H;
            }
        }
        // handheld shake
        if (shake > 0.0F) {
            // Offsets are sums of sines at unrelated rates, driven by a so they repeat the same
            // way for the same tick; horizontal swing reaches at most 1.5 times shake and vertical
            // at most 0.98 times.
            double t = a * 0.35;
            cam = cam.add(
                    shake * (Math.sin(t * 1.7) + 0.5 * Math.sin(t * 3.1)),
                    shake * 0.7 * (Math.sin(t * 2.3 + 1.0) + 0.4 * Math.sin(t * 4.3)),
                    shake * (Math.sin(t * 1.3 + 2.0) + 0.5 * Math.sin(t * 2.9)));
        }
        // every change of move is a hard cut
        boolean cut = idx != moveIdx;
        // moveIdx is shared with placeSignature(); place() sets it to -1 on a snap, so the first
        // frame of a shot always counts as a cut.
        moveIdx = idx;
        aim(cam, look, snap || cut);
    }

    /** Position the rig at a camera point aimed at a look target. */
    private static void aim(Vec3 cam, Vec3 at, boolean snap) {
        Vec3 look = at.subtract(cam);
        float yaw = look.horizontalDistance() < 0.05
                ? rig.getYRot()
                : (float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        double eye = rig.getEyeHeight();
        // A snap writes the same values into the previous-position and rotation fields, so
        // rendering does not interpolate across the jump.
        if (snap) {
            rig.setPos(cam.x, cam.y - eye, cam.z);
            rig.xo = rig.getX();
            rig.yo = rig.getY();
            rig.zo = rig.getZ();
            rig.setYRot(yaw);
            rig.setXRot(pitch);
            rig.yRotO = yaw;
            rig.xRotO = pitch;
        } else {
            // Smooth moves copy the current state into the previous fields first, so rendering
            // interpolates from the last placement to the new one over the partial tick.
            rig.xo = rig.getX();
            rig.yo = rig.getY();
            rig.zo = rig.getZ();
            rig.yRotO = rig.getYRot();
            rig.xRotO = rig.getXRot();
            rig.setPos(cam.x, cam.y - eye, cam.z);
            // wrapDegrees picks the shortest turn: from 170 to -170 the result is 190, a 20° turn
            // instead of -340, and the value may drift outside -180..180.
            rig.setYRot(rig.yRotO + Mth.wrapDegrees(yaw - rig.yRotO));
            rig.setXRot(pitch);
        }
        // Head rotation mirrors body rotation so the view has no offset.
        rig.yHeadRot = rig.getYRot();
        rig.yHeadRotO = rig.yRotO;
    }

    /**
     * Signature move camera: scripted moves around the stage and the viewer,
     * synced to the stage entity's charge; sky styles (1, 2, 6) look upward
     * in the third move.
     */
    private static void placeSignature(Entity subject, boolean snap) {
        // Radius follows the stage whenever one exists, but time only switches to the stage's
        // tickCount when its charge is positive; fallback charge and radius are at least 20 and 6.
        Minecraft mc = Minecraft.getInstance();
        float C = Math.max(20.0F, shot.height());
        float R = Math.max(6.0F, shot.dist());
        float a = age;
        int style = 0;
        if (subject instanceof SignatureStageEntity st) {
            if (st.charge() > 0) {
                C = st.charge();
                a = st.tickCount;
            }
            R = st.radius();
            style = st.style();
        }
        // Sky styles use the upward-looking variant of move 2.
        boolean sky = style == 1 || style == 6 || style == 2;

        Vec3 O = lastSubject;
        Vec3 h = mc.player != null
                ? mc.player.position().add(0.0, 1.3, 0.0)
                : O.add(0.0, 1.0, 0.0);
        // The hero point closes 20% of the remaining gap per tick.
        hero = hero == null || snap ? h : hero.lerp(h, 0.2);
        Vec3 H = hero;
        float shake = 0.0F;
        int idx;
        Vec3 cam, look;
        if (a < C) {
            float f = a / C;
            // Shake starts at 60% of the charge and rises to 0.05.
            shake = 0.05F * ease((f - 0.6F) / 0.4F);
            if (f < 0.15F) {
                idx = 0;
                float k = ease(f / 0.15F);
                cam = H.add(dir(150.0F - 15.0F * k).scale(Mth.lerp(k, 11.0F, 8.0F)))
                        .add(0.0, Mth.lerp(k, 4.0F, 2.5F), 0.0);
                look = H;
            } else if (f < 0.35F) {
                idx = 1;
                float k = ease((f - 0.15F) / 0.20F);
                cam = O.add(dir(Mth.lerp(k, 205.0F, 255.0F)).scale(Mth.lerp(k, 0.7F * R, 0.95F * R)))
                        .add(0.0, 0.5, 0.0);
                look = O.add(0.0, 2.0, 0.0);
            } else if (f < 0.55F) {
                idx = 2;
                float k = ease((f - 0.35F) / 0.20F);
                if (sky) {
                    cam = O.add(dir(Mth.lerp(k, 30.0F, 90.0F)).scale(0.55F * R)).add(0.0, 1.0, 0.0);
                    // The sky look target rises with radius, e.g. R = 10 looks 18 blocks above the
                    // stage.
                    look = O.add(0.0, 12.0F + R * 0.6F, 0.0);
                } else {
                    cam = O.add(dir(Mth.lerp(k, 0.0F, 70.0F)).scale(0.18F * R))
                            .add(0.0, Mth.lerp(k, 0.75F * R, 0.95F * R) + 4.0F, 0.0);
                    look = O;
                }
            } else if (f < 0.75F) {
                idx = 3;
                float k = ease((f - 0.55F) / 0.20F);
                cam = O.add(dir(Mth.lerp(k, 60.0F, 140.0F)).scale(1.15F * R + 3.0F))
                        .add(0.0, Mth.lerp(k, 3.0F, 7.0F), 0.0);
                look = O.add(0.0, 2.0, 0.0);
            } else if (f < 0.9F) {
                idx = 4;
                float k = ease((f - 0.75F) / 0.15F);
                cam = H.add(dir(180.0F + Mth.lerp(k, -22.0F, 22.0F))
                                .scale(Mth.lerp(k, 6.0F, 4.5F)))
                        .add(0.0, -2.3, 0.0);
                look = H;
            } else {
                idx = 5;
                float k = ease((f - 0.9F) / 0.1F);
                cam = H.add(dir(180.0F).scale(Mth.lerp(k, 3.0F, 2.0F))).add(0.0, -0.3, 0.0);
                look = H.add(0.0, 0.1, 0.0);
            }
        } else {
            float d = a - C;
            // Shake starts at 0.4 and falls linearly to 0 at d = 30, then holds at 0.03.
            shake = d < 30.0F ? 0.4F * (1.0F - d / 30.0F) : 0.03F;
            if (d < 14.0F) {
                idx = 6;
                cam = H.add(dir(200.0F).scale(5.0)).add(0.0, 2.5, 0.0);
                look = O.add(0.0, 2.0, 0.0);
            } else if (d < 46.0F) {
                idx = 7;
                float k = ease((d - 14.0F) / 32.0F);
                cam = O.add(dir(Mth.lerp(k, 140.0F, 105.0F)).scale(Mth.lerp(k, 0.9F * R, 1.5F * R) + 2.0F))
                        .add(0.0, Mth.lerp(k, 1.0F, 4.0F), 0.0);
                look = O.add(0.0, 3.0, 0.0);
            } else if (d < 74.0F) {
                idx = 8;
                float k = ease((d - 46.0F) / 28.0F);
                cam = O.add(dir(Mth.lerp(k, 60.0F, 120.0F)).scale(0.2F * R))
                        .add(0.0, Mth.lerp(k, 0.8F * R, 1.0F * R) + 5.0F, 0.0);
                look = O;
            } else {
                // The last window spans d 74 to 96, which ends exactly when tick() stops the shot
                // at 96 ticks past the charge.
                idx = 9;
                float k = ease((d - 74.0F) / 22.0F);
                cam = H.add(dir(160.0F).scale(Mth.lerp(k, 7.0F, 5.0F)))
                        .add(0.0, Mth.lerp(k, 1.5F, 0.8F), 0.0);
                look = H;
            }
        }
        if (shake > 0.0F) {
            double t = a * 0.35;
            cam = cam.add(
                    shake * (Math.sin(t * 1.7) + 0.5 * Math.sin(t * 3.1)),
                    shake * 0.7 * (Math.sin(t * 2.3 + 1.0) + 0.4 * Math.sin(t * 4.3)),
                    shake * (Math.sin(t * 1.3 + 2.0) + 0.5 * Math.sin(t * 2.9)));
        }
        boolean cut = idx != moveIdx;
        moveIdx = idx;
        aim(cam, look, snap || cut);
    }

    /**
     * The generic path uses t = age / duration, with the divisor held at 1 or more so a zero
     * duration cannot divide by zero.
     */
    private static void place(Entity subject, boolean snap) {
        if (shot.kind() == 6) {
            if (snap) {
                moveIdx = -1;
            }
            placeSignature(subject, snap);
            return;
        }
        if (shot.kind() == 4) {
            if (snap) {
                moveIdx = -1;
            }
            placeAtomic(subject, snap);
            return;
        }
        // Missing subjects fall back to a 2-block height and a 1-block width.
        float h = subject != null ? subject.getBbHeight() : 2.0F;
        float w = subject != null ? subject.getBbWidth() : 1.0F;
        float t = (float) age / Math.max(1, shot.duration());
        float yawOff, dist, height, ahead = 0.0F, lookH;
        switch (shot.kind()) {
            case Payloads.Cinematic.INTRO -> { // push in, then orbit
                // Example: h = 1.8, w = 0.6 gives 3.03, clamped to 4.5; the first 45% pushes in
                // from 8.5 to 4.5 blocks, and the rest orbits yawOff from 12 to -38.
                float base = Math.max(4.5F, h * 1.35F + w);
                if (t < 0.45F) {
                    float k = ease(t / 0.45F);
                    yawOff = Mth.lerp(k, 28.0F, 12.0F);
                    dist = Mth.lerp(k, base + 4.0F, base);
                    height = Mth.lerp(k, 0.35F, h * 0.45F);
                } else {
                    float k = ease((t - 0.45F) / 0.55F);
                    yawOff = Mth.lerp(k, 12.0F, -38.0F);
                    dist = Mth.lerp(k, base, base * 0.9F);
                    height = Mth.lerp(k, h * 0.45F, h * 0.7F);
                }
                lookH = h * 0.72F;
            }
            case Payloads.Cinematic.PHASE -> { // slow push in
                float k = ease(t);
                // Same push-in idea with a floor of 3.5 and only 1.5 blocks of travel.
                float base = Math.max(3.5F, h * 1.4F + w);
                yawOff = Mth.lerp(k, 30.0F, 14.0F);
                dist = Mth.lerp(k, base + 1.5F, base);
                height = h * 0.60F;
                lookH = h * 0.78F;
            }
            case Payloads.Cinematic.REBIRTH -> { // rebirth
                // Rebirth timing uses absolute ages rather than the duration; the second window's
                // k reaches 1 at age 78 and holds until 86.
                if (age < 52) {
                    float k = ease(age / 52.0F);
                    yawOff = Mth.lerp(k, 212.0F, 200.0F);
                    dist = Mth.lerp(k, 4.2F, 3.4F);
                    height = 1.9F;
                    lookH = 1.3F;
                    // The look target moves 14 blocks along the subject's facing in the first
                    // window only; other windows keep ahead at 0.
                    ahead = 14.0F; // look ahead of the subject's facing
                } else if (age < 86) {
                    float k = ease((age - 52) / 26.0F);
                    yawOff = Mth.lerp(k, 10.0F, 2.0F);
                    dist = Mth.lerp(k, 3.2F, 2.2F);
                    height = 1.55F;
                    lookH = 1.55F;
                } else {
                    // orbit while descending
                    float k = ease((age - 200) / 80.0F);
                    yawOff = (age - 86) * 0.8F;
                    dist = Mth.lerp(k, 2.5F, 4.5F);
                    height = Mth.lerp(k, 14.0F, 2.2F);
                    lookH = 0.9F;
                }
            }
            default -> { // explicit offsets from the payload
                yawOff = shot.yawOff();
                dist = shot.dist();
                height = shot.height();
                // The look point is never more than 0.4 above the camera, e.g. h = 1.8 and height
                // 0.5 give min(1.08, 0.9) = 0.9.
                lookH = Math.min(h * 0.6F, height + 0.4F);
            }
        }
        // The camera sits dist blocks along base yaw plus yawOff, so yawOff 0 puts it along the
        // subject's facing, looking back.
        Vec3 fwd = Vec3.directionFromRotation(0.0F, lastYaw + yawOff);
        Vec3 cam = lastSubject.add(fwd.scale(dist)).add(0.0, height, 0.0);
        Vec3 look = lastSubject.add(Vec3.directionFromRotation(0.0F, lastYaw).scale(ahead))
                .add(0.0, lookH, 0.0).subtract(cam);
        float yaw = (float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG);
        double eye = rig.getEyeHeight();
        if (EminenceMod.DEBUG && age % 10 == 0) {
            EminenceMod.LOGGER.info("[cam] age={} subj={} cam={} yaw={} pitch={} h={}",
                    age, lastSubject, cam, yaw, pitch, h);
        }
        // Same snap and smooth update as aim(), applied to the generic framing.
        if (snap) {
            rig.setPos(cam.x, cam.y - eye, cam.z);
            rig.xo = rig.getX();
            rig.yo = rig.getY();
            rig.zo = rig.getZ();
            rig.setYRot(yaw);
            rig.setXRot(pitch);
            rig.yRotO = yaw;
            rig.xRotO = pitch;
        } else {
            rig.xo = rig.getX();
            rig.yo = rig.getY();
            rig.zo = rig.getZ();
            rig.yRotO = rig.getYRot();
            rig.xRotO = rig.getXRot();
            rig.setPos(cam.x, cam.y - eye, cam.z);
            rig.setYRot(rig.yRotO + net.minecraft.util.Mth.wrapDegrees(yaw - rig.yRotO));
            rig.setXRot(pitch);
        }
        rig.yHeadRot = rig.getYRot();
        rig.yHeadRotO = rig.yRotO;
    }

    /**
     * Rebirth overlay: a dark wash that glares into the character's colour, a
     * white flash, four text lines over black, then a title card.
     */
    private static void rebirthOverlay(GuiGraphics g, Minecraft mc, int w, int h, float time) {
        // An empty title means the default "shadow" character, which has its own colours and
        // translation keys.
        String who = shot.title().isEmpty() ? "shadow" : shot.title();
        boolean truck = who.equals("shadow");
        ShadowCharacter ch = ShadowCharacters.get(who);
        // Character colour is masked to RGB so an alpha byte can be OR'd in; an unknown character
        // gets a fixed colour.
        int glow = truck ? 0xFFF8E8 : (ch == null ? 0xC9A8FF : ch.color & 0xffffff);
        if (time < 80) {
            g.fill(0, 0, w, h, 0x9902040E);
            g.fillGradient(0, 0, w, h / 3, 0x80000000, 0x00000000);
            // Glare holds at 0 until time 40 and peaks at 78; alpha squares it for a slow start,
            // e.g. time 59 gives glare 0.5 and alpha 59.
            float glare = ease((time - 40.0F) / 38.0F);
            if (glare > 0.0F) {
                int a = Math.round(glare * glare * 235.0F);
                g.fillGradient(0, 0, w, h, (a << 24) | glow,
                        (Math.round(a * 0.7F) << 24) | (truck ? 0xFFF0C8 : glow));
            }
            // The first phase draws nothing else, so text and title card cannot show before time
            // 80.
            return;
        }
        if (time < 88) { // white flash fading over black
            // Example: at time 84, k = 0.5 and the white layer's alpha is 128.
            float k = (time - 80) / 8.0F;
            int a = Math.round((1.0F - k) * 255.0F);
            g.fill(0, 0, w, h, 0xFF000000);
            g.fill(0, 0, w, h, (a << 24) | 0xFFFFFF);
        } else if (time < 230) {
            // The black layer stays opaque until time 200, then fades out over the last 30 ticks
            // before 230.
            float out = ease((230 - time) / 30.0F);
            g.fill(0, 0, w, h, (Math.round(out * 255) << 24));
            String base = truck ? "rebirth.eminence." : "rebirth.eminence." + who + ".";
            String[] lines = {base + "line1", base + "line2", base + "line3", base + "line4"};
            float[] at = {96.0F, 122.0F, 150.0F, 176.0F};
            for (int i = 0; i < lines.length; i++) {
                // Each line fades in over 10 ticks from its start in at and is capped by the
                // fade-out, so all lines leave together.
                float a = Math.min(ease((time - at[i]) / 10.0F), out);
                if (a <= 0.02F) {
                    continue;
                }
                Component c = Component.translatable(lines[i]);
                int col = (Math.round(a * 255) << 24) | (i == 3 ? (truck ? 0xC9A8FF : glow) : 0xD8D0E0);
                float sc = i == 3 ? 2.6F : 2.0F;
                g.pose().pushPose();
                g.pose().translate(w / 2f - mc.font.width(c) * sc / 2f, h * 0.30F + i * 30, 0f);
                g.pose().scale(sc, sc, 1f);
                g.drawString(mc.font, c, 0, 0, col, false);
                g.pose().popPose();
            }
        }
        // title card
        if (time > 214) {
            float a = Math.min(ease((time - 214) / 12.0F), ease((shot.duration() - time) / 12.0F));
            if (a > 0.02F) {
                Component t = Component.translatable(truck ? "rebirth.eminence.title"
                        : (Rebirth.cult(who)
                        ? "rebirth.eminence.title_cult" : "rebirth.eminence.title_garden"));
                float sc = 4.0F;
                g.pose().pushPose();
                g.pose().translate(w / 2f - mc.font.width(t) * sc / 2f, h * 0.70F, 0f);
                g.pose().scale(sc, sc, 1f);
                g.drawString(mc.font, t, 0, 0, (Math.round(a * 255) << 24) | (truck ? 0xB48CFF : glow), true);
                g.pose().popPose();
            }
        }
    }

    /**
     * Atomic overlay (kind 4): a violet vignette during the charge, a darkening
     * at its end, the subtitle line starting 74 ticks before the blast, and a
     * fading violet tint after it.
     */
    private static void atomicOverlay(GuiGraphics g, Minecraft mc, int w, int h, float time, int bh) {
        // sync to the blast's own clock while it exists
        float C = Math.max(20.0F, shot.height());
        // While the blast exists its tickCount plus the fractional part of time replaces time,
        // keeping the overlay in step with tick() and smooth between ticks.
        var sub = mc.level == null ? null : mc.level.getEntity(shot.entity());
        if (sub instanceof AtomicBlastEntity b && b.charge() > 0) {
            C = b.charge();
            time = b.tickCount + (time - (int) time);
        }
        float f = time / C;
        if (time < C) {
            int vig = Math.round(150 * ease(f));
            // Vignettes fill the quarter-height bands just inside the letterbox bars, their edge
            // alpha easing from 0 to 150 across the charge.
            g.fillGradient(0, bh, w, bh + h / 4, (vig << 24) | 0x1A0630, 0x1A0630);
            g.fillGradient(0, h - bh - h / 4, w, h - bh, 0x1A0630, (vig << 24) | 0x1A0630);
            // darken over the last tenth of the charge
            float dark = ease((f - 0.90F) / 0.10F);
            if (dark > 0.0F) {
                g.fill(0, 0, w, h, Math.round(dark * 215) << 24);
            }
            float lead = 74.0F; // ticks before the blast when the line appears
            // Example with C = 100: the subtitle fades in from 26 to 32 and out from 94 to 99,
            // matching the 74-tick voice lead in tick().
            float line = Math.min(ease((time - (C - lead)) / 6F),
                    1.0F - ease((time - (C - 6F)) / 5F));
            if (line > 0.02F) {
                Component c = Component.translatable("ability.eminence.i_am_atomic.subtitle");
                float sc = 2.6F;
                g.pose().pushPose();
                g.pose().translate(w / 2f - mc.font.width(c) * sc / 2f, h - bh * 0.5F - 4 * sc, 0f);
                g.pose().scale(sc, sc, 1f);
                g.drawString(mc.font, c, 0, 0, (Math.round(line * 255) << 24) | 0xE8D8FF, true);
                g.pose().popPose();
            }
        } else {
            float d = time - C;
            // After the blast a tint with alpha up to 50 holds for 10 ticks and fades out by d =
            // 70.
            float tint = 1.0F - ease((d - 10.0F) / 60.0F);
            if (tint > 0.01F) {
                g.fill(0, 0, w, h, (Math.round(tint * 50) << 24) | 0x7A2CFF);
            }
        }
    }

    /**
     * Signature move overlay (kind 6): a vignette in a darkened stage colour and
     * a line near the end of the charge; once the charge completes, the move's
     * name strobes center-screen in alternating inverted colours, followed by a
     * fading tint.
     */
    private static void signatureOverlay(GuiGraphics g, Minecraft mc, int w, int h, float time, int bh) {
        float C = Math.max(20.0F, shot.height());
        int col = 0xC8A8FF;
        var sub = mc.level == null ? null : mc.level.getEntity(shot.entity());
        if (sub instanceof SignatureStageEntity st) {
            if (st.charge() > 0) {
                C = st.charge();
                time = st.tickCount + (time - (int) time);
            }
            // The stage's colour replaces the default and is masked to RGB.
            col = st.color() & 0xffffff;
        }
        // Each channel of col is divided by 5 and OR'd onto a fixed dim base, so deep is always a
        // darkened version of the stage colour.
        int deep = 0x0A0610 | (((col >> 16) & 0xff) / 5 << 16) | (((col >> 8) & 0xff) / 5 << 8) | ((col & 0xff) / 5);
        float f = time / C;
        if (time < C) {
            int vig = Math.round(140 * ease(f));
            g.fillGradient(0, bh, w, bh + h / 4, (vig << 24) | deep, deep & 0xffffff);
            g.fillGradient(0, h - bh - h / 4, w, h - bh, deep & 0xffffff, (vig << 24) | deep);
            // darken near the very end of the charge
            float dark = ease((f - 0.92F) / 0.08F);
            if (dark > 0.0F) {
                g.fill(0, 0, w, h, Math.round(dark * 190) << 24);
            }
            // The line fades in from 76% to 80% of the charge and out from 97% to the end.
            float line = Math.min(ease((f - 0.76F) / 0.04F),
                    1.0F - ease((f - 0.97F) / 0.03F));
            if (line > 0.02F) {
                Component c = Component.translatable("cinematic.eminence." + shot.title() + ".line");
                float sc = 2.4F;
                g.pose().pushPose();
                g.pose().translate(w / 2f - mc.font.width(c) * sc / 2f, h - bh * 0.5F - 4 * sc, 0f);
                g.pose().scale(sc, sc, 1f);
                g.drawString(mc.font, c, 0, 0, (Math.round(line * 255) << 24) | mixWhite(col), true);
                g.pose().popPose();
            }
        } else {
            float d = time - C;
            if (d < 9.0F) { // inverted strobe with the move's name
                // Two of every three ticks use a light fill with dark text and the third reverses
                // them, giving three cycles over the 9 ticks.
                boolean neg = ((int) d) % 3 != 2;
                g.fill(0, 0, w, h, neg ? (0xF0000000 | mixWhite(col)) : (0xF0000000 | deep));
                Component name = Component.translatable("ability.eminence." + shot.title());
                // Scale is the smaller of h / 24 and the size that fits 86% of the width; the
                // max(1, ...) guards against empty text.
                float sc = Math.min(h / 24.0F, w * 0.86F / Math.max(1, mc.font.width(name)));
                g.pose().pushPose();
                g.pose().translate(w / 2f, h / 2f, 0f);
                g.pose().scale(sc, sc, 1f);
                g.drawString(mc.font, name, -mc.font.width(name) / 2, -4, neg ? (0xFF000000 | deep) : (0xFF000000 | mixWhite(col)), false);
                g.pose().popPose();
            } else { // fading tint
                // The tint peaks at alpha 45 at d = 9 and fades out by d = 49.
                float tint = 1.0F - ease((d - 9.0F) / 40.0F);
                if (tint > 0.01F) {
                    g.fill(0, 0, w, h, (Math.round(tint * 45) << 24) | col);
                }
            }
        }
    }

    /**
     * Averages each channel with two parts white, (c + 510) / 3, e.g. 0 becomes 170 and 255 stays
     * 255.
     */
    private static int mixWhite(int rgb) {
        int r = (((rgb >> 16) & 0xff) + 510) / 3;
        int gg = (((rgb >> 8) & 0xff) + 510) / 3;
        int b = ((rgb & 0xff) + 510) / 3;
        return (r << 16) | (gg << 8) | b;
    }

    /**
     * Called each frame; nothing is drawn when idle.
     */
    public static void render(GuiGraphics g, DeltaTracker dt) {
        if (shot == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth();
        int h = g.guiHeight();
        float time = age + dt.getGameTimeDeltaPartialTick(false);
        float total = shot.duration();
        // letterbox bars easing in and out; taller for atomic and signature shots
        float in = ease(time / 10.0F);
        float out = ease((total - time) / 10.0F);
        float bars = Math.min(in, out);
        // bars = min(in, out) grows over the first 10 ticks and shrinks over the last 10; at full
        // size on a 480-high screen the bars are 53 pixels, or 62 for atomic and signature shots.
        int bh = Math.round(h * (shot.kind() != 4 && shot.kind() != 6 ? 0.11F : 0.13F) * bars);
        g.fill(0, 0, w, bh, 0xFF000000);
        g.fill(0, h - bh, w, h, 0xFF000000);
        // Rebirth, atomic and signature shots draw only their own overlay and skip the title
        // block.
        if (shot.kind() == Payloads.Cinematic.REBIRTH) {
            rebirthOverlay(g, mc, w, h, time);
            return;
        }
        if (shot.kind() == 4) {
            atomicOverlay(g, mc, w, h, time, bh);
            return;
        }
        if (shot.kind() == 6) {
            signatureOverlay(g, mc, w, h, time, bh);
            return;
        }
        if (shot.title().isEmpty()) {
            return;
        }
        // kind 1 shows its title at 42% of the shot, the rest after two ticks
        float ts = shot.kind() == Payloads.Cinematic.INTRO ? total * 0.42F : 2.0F;
        float a = Math.min(ease((time - ts) / 8.0F), out);
        if (a <= 0.02F) {
            return;
        }
        int alpha = (Math.round(a * 255) << 24);
        Component title = Component.translatable(shot.title());
        float scale = 3.0F;
        int tw = mc.font.width(title);
        // The title starts 20 pixels to the right and eases into place over 12 ticks.
        float slide = (1.0F - ease((time - ts) / 12.0F)) * 20.0F;
        g.pose().pushPose();
        g.pose().translate(w / 2f - tw * scale / 2f + slide, h * 0.68F, 0f);
        g.pose().scale(scale, scale, 1f);
        g.drawString(mc.font, title, 0, 0, 0xF0E8E0 | alpha, true);
        g.pose().popPose();
        // underline sweeping out under the title
        int lineW = Math.round(tw * scale * 0.9F * ease((time - ts - 2.0F) / 10.0F));
        int midY = Math.round(h * 0.68F + 9 * scale + 3);
        g.fill(w / 2 - lineW / 2, midY, w / 2 + lineW / 2, Math.round(h * 0.68F + 9 * scale + 4), 0xC01828 | alpha);
        if (!shot.subtitle().isEmpty()) {
            Component sub = Component.translatable(shot.subtitle());
            // The subtitle starts 6 ticks after the title and shares its fade-out.
            float a2 = Math.min(ease((time - ts - 6.0F) / 8.0F), out);
            if (a2 > 0.02F) {
                int al2 = (Math.round(a2 * 255) << 24);
                g.pose().pushPose();
                g.pose().translate(w / 2f - mc.font.width(sub) * 1.3F / 2f, h * 0.68F + 9 * scale + 9, 0f);
                g.pose().scale(1.3F, 1.3F, 1f);
                g.drawString(mc.font, sub, 0, 0, 0xB0A8B8 | al2, true);
                g.pose().popPose();
            }
        }
    }
}
