/*
 * Each client tick, every player with a BeastLayer.STATES entry whose packed state holds a nonzero
 * persona code may get one particle near them, with a chance that grows with the state's fill
 * value. Only the local player is skipped, and only when the camera is first person. The tick also
 * eases the shared zoom factor toward 0.62 while the Eagle Eye conditions hold, and back toward 1
 * when they don't. fov multiplies the computed field of view by that factor.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.client.render.BeastLayer;
import com.qualador.eminence.progression.Personas;
import com.qualador.eminence.progression.ShadowData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * Client-side aura particles around every player with an active persona state, plus the Eagle Eye
 * zoom for the local player.
 */
@EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
public final class PersonaFx {
    private PersonaFx() {
    }

    /**
     * Dust colours are RGB fractions in 0..1; the second argument is the particle scale.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.3f), 0.7f);
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.95f, 0.15f, 0.12f), 0.8f);
    private static final DustParticleOptions BLOOD = new DustParticleOptions(new Vector3f(0.5f, 0.02f, 0.05f), 1.0f);
    private static final DustParticleOptions SLIME = new DustParticleOptions(new Vector3f(0.45f, 1.0f, 0.6f), 0.7f);
    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.55f, 0.3f, 1.0f), 0.9f);

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        RandomSource r = mc.level.random;
        for (AbstractClientPlayer p : mc.level.players()) {
            Integer st = BeastLayer.STATES.get(p.getId());
            if (st == null || p.isInvisible()) continue;
            // The persona code sits in bits 24..30 and the fill in bits 8..15; e.g. st =
            // 0x03004B00 gives code 3 and fill 0x4B = 75, so 0.75.
            int code = (st >>> 24) & 0x7F;
            // Because && binds tighter than ||, a zero code skips any player, while the
            // first-person check applies only to the local player.
            if (code == 0 || p == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            // intensity by the state's fill percentage: more fill, more particles
            float fill = Mth.clamp(((st >> 8) & 0xFF) / 100f, 0f, 1f);
            // The spawn chance is 0.12 + fill * 0.55, so 12% at empty, 53% at fill 0.75 and at
            // most 67%, since fill is clamped to 1.
            if (r.nextFloat() > 0.12f + fill * 0.55f) continue;
            // The random point lies in a 0.8 by 0.8 box centred on the player, from the feet up to
            // 1.8 above them.
            double x = p.getX() + (r.nextDouble() - 0.5) * 0.8;
            double y = p.getY() + r.nextDouble() * 1.8;
            double z = p.getZ() + (r.nextDouble() - 0.5) * 0.8;
            // Codes with no matching case spawn nothing, because the switch has no default.
            switch (code) {
                case Personas.SHADOW -> { // violet mist, smoke at the feet when full
                    puff(mc, VIOLET, x, y, z, 0, -0.01, 0);
                    if (fill >= 1f && r.nextInt(3) == 0) puff(mc, ParticleTypes.SMOKE, p.getX(), p.getY() + 0.1, p.getZ(), 0, 0.01, 0);
                }
                case Personas.ALPHA -> puff(mc, GOLD, x, y, z, 0, 0.01, 0);          // rising gold
                case Personas.BETA -> puff(mc, ParticleTypes.ENCHANT, x, p.getY() + 1.9 + r.nextDouble() * 0.4, z, (r.nextDouble() - 0.5) * 0.3, -0.4, (r.nextDouble() - 0.5) * 0.3);
                case Personas.GAMMA -> puff(mc, GOLD, x, p.getY() + 1.6, z, 0, -0.06, 0); // falling sparks
                case Personas.EPSILON -> { // glow motes + the occasional note
                    // For note particles the first velocity argument sets the colour, here one of
                    // 24 steps from 0 to 23/24.
                    if (fill > 0.3f && r.nextInt(4) == 0) mc.level.addParticle(ParticleTypes.NOTE, x, p.getY() + 2.1, z, r.nextInt(24) / 24.0, 0, 0);
                    else puff(mc, ParticleTypes.GLOW, x, y, z, 0, 0, 0);
                }
                case Personas.ZETA -> { if (fill > 0.5f) puff(mc, GOLD, x, p.getY() + 0.1, z, 0, 0.005, 0); } // dust at the feet
                case Personas.ETA -> { // a cloud overhead when standing still, otherwise rising slime
                    // A horizontal speed below 0.01 blocks per tick counts as standing still.
                    if (p.getDeltaMovement().horizontalDistanceSqr() < 1.0E-4 && r.nextInt(6) == 0)
                        mc.level.addParticle(ParticleTypes.CLOUD, p.getX(), p.getY() + 2.1, p.getZ(), 0.01, 0.02, 0);
                    else puff(mc, SLIME, x, y, z, 0, 0.02, 0);
                }
                case Personas.ZENON -> { // red trail behind the body
                    // Forward is (-sin yaw, cos yaw), so adding (sin, -cos) * 0.4 puts the trail
                    // 0.4 blocks behind the body at chest height.
                    float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
                    puff(mc, RED, p.getX() + Mth.sin(yaw) * 0.4, p.getY() + 0.8, p.getZ() - Mth.cos(yaw) * 0.4, 0, 0.03, 0);
                }
                case Personas.LUTHERAN -> puff(mc, BLOOD, x, y, z, 0, -0.02, 0);        // drips
                case Personas.NELSON -> { // a halo
                    // The angle advances 0.25 rad per tick plus up to 1 rad of jitter and wraps at
                    // TAU, tracing a ring of radius 0.35 above the head.
                    double a = (p.tickCount * 0.25 + r.nextDouble()) % Math.TAU;
                    mc.level.addParticle(ParticleTypes.END_ROD, p.getX() + Math.cos(a) * 0.35, p.getY() + 2.25, p.getZ() + Math.sin(a) * 0.35, 0, 0, 0);
                }
            }
        }
        // EAGLE EYE — with the "beta" persona active, crouching still with no screen open zooms in
        // (smoothed, FOV-only).
        ShadowData d = ClientState.data();
        boolean eagle = d != null && "beta".equals(d.active()) && mc.player.isCrouching()
                && mc.player.getDeltaMovement().horizontalDistanceSqr() < 1.0E-3 && mc.screen == null;
        // Each tick closes 20% of the gap to the target; from 1.0 toward 0.62 the factor is 0.924
        // after one tick and about 0.661 after ten.
        zoom += ((eagle ? 0.62f : 1.0f) - zoom) * 0.2f;
    }

    private static void puff(Minecraft mc, ParticleOptions o, double x, double y, double z, double vx, double vy, double vz) {
        mc.level.addParticle(o, x, y, z, vx, vy, vz);
    }

    /**
     * Written only by tick and read by fov; starting at 1 means no zoom.
     */
    private static float zoom = 1f;

    /**
     * Returning toward 1 is asymptotic, so the 0.999 cutoff stops touching the FOV once the zoom
     * has nearly worn off.
     */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        // Eagle Eye multiplies into whatever the game computed (FOV effects, sprint, options).
        if (zoom < 0.999f) e.setFOV(e.getFOV() * zoom);
    }
}
