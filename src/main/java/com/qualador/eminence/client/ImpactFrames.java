/*
 * Drives short full-screen impact effects and a slow-mo colour grade, all timed in GUI ticks.
 * trigger picks a step sequence and resets the shared timing fields; render then walks those steps
 * each GUI frame and feeds uniforms to the impact post chain, which ready builds lazily. camera
 * and fov read the same seq and start fields to add a decaying roll and FOV kick. slowMo opens a
 * window that slowAmount turns into a 0..1 ramp, which fov and gradeLevel both use. A failure
 * building either chain sets broken, which stops both render paths until reset closes the chains
 * and clears it.
 */
package com.qualador.eminence.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.qualador.eminence.EminenceMod;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * One-shot screen effects for combat impact. Each sequence is a list of steps that drive
 * uniforms on a single full-screen pass (impact.json), together with a camera roll and FOV kick.
 * A separate slow-mo window applies a world colour grade (slowmo.json) and narrows the FOV.
 */
public final class ImpactFrames {
    private ImpactFrames() {}

    /**
     * Kinds accepted by trigger; PULSE takes its own path and never touches lastHeavy or roll.
     */
    public static final int LIGHT = 0, HEAVY = 1, FINISHER = 2, PULSE = 3;

    /**
     * mode is sent as the Mode uniform, amount is the step's peak strength, and ticks is its
     * length in GUI ticks, which may be fractional; modes 3 and up fade linearly across the step.
     */
    private record Step(int mode, float amount, float ticks) {
    }

    /**
     * Total lengths are pulse 2.5, light 3, heavy 6 and finisher 10 ticks, and these totals decide
     * how long a sequence blocks lighter triggers.
     */
    private static final Step[] SEQ_PULSE = {new Step(4, 1.0f, 1), new Step(4, 0.5f, 1.5f)};
    private static final Step[] SEQ_LIGHT = {new Step(3, 0.8f, 1.5f), new Step(3, 0.35f, 1.5f)};
    private static final Step[] SEQ_HEAVY = {
            new Step(1, 1.0f, 1.5f), new Step(2, 1.0f, 1), new Step(1, 1.0f, 1),
            new Step(3, 0.6f, 2.5f)};
    private static final Step[] SEQ_FINISHER = {
            new Step(1, 1.0f, 2), new Step(2, 1.0f, 1.5f), new Step(1, 1.0f, 1.5f),
            new Step(2, 1.0f, 1), new Step(3, 0.7f, 4)};

    private static PostChain chain;
    private static PostChain grade;
    private static int gw, gh;
    private static RenderTarget gradeTarget;

    private static RenderTarget chainTarget;
    private static boolean broken;
    private static int width, height;
    private static Step[] seq;
    /**
     * Starting far in the past means the first trigger sees every older sequence as finished and
     * is not downgraded as a repeat heavy.
     */
    private static float start = -1000;
    private static float lastHeavy = -1000;
    private static int tint = 0xFF3050;
    private static float roll;

    // Priority: a heavy/finisher within 10 ticks of the last one is downgraded to light;
    // a light slice or pulse does not interrupt another sequence still in flight.
    public static void trigger(int kind, int rgb) {
        if (!ClientConfig.impactFrames()) return;
        float t = now(0);
        if (kind == PULSE) {
            // A pulse yields to any other sequence still running, but it does restart a running
            // pulse.
            if (seq != null && seq != SEQ_PULSE && t - start < total(seq)) return;
            seq = SEQ_PULSE;
            start = t;
            // -1 tells render to restart stepping from step 0 on its next frame.
            stepIdx = -1;
            tint = rgb & 0xFFFFFF;
            return;
        }
        // Example: a heavy at t=100 followed by another at t=105 becomes light, while one at t=110
        // stays heavy; downgraded hits do not move lastHeavy.
        if (kind != LIGHT && t - lastHeavy < 10) kind = LIGHT;
        // The downgraded hit in the example above is dropped entirely, because the heavy's 6 ticks
        // have not elapsed by t=105.
        if (kind == LIGHT && seq != null && seq != SEQ_LIGHT && t - start < total(seq)) return;
        seq = kind == FINISHER ? SEQ_FINISHER : kind == HEAVY ? SEQ_HEAVY : SEQ_LIGHT;
        start = t;
        stepIdx = -1;
        tint = rgb & 0xFFFFFF;
        if (kind != LIGHT) {
            lastHeavy = t;
            boolean dir = Minecraft.getInstance().level.random.nextBoolean();
            // Roll peaks at ±4.5 degrees for a heavy and ±7 for a finisher, with a random sign.
            roll = (dir ? 1 : -1) * (kind == FINISHER ? 7f : 4.5f);
        }
    }

    private static float now(float pt) {
        // trigger and slowMo pass 0, so start times land on whole GUI ticks, while frame hooks add
        // the partial tick.
        return Minecraft.getInstance().gui.getGuiTicks() + pt;
    }

    private static float total(Step[] s) {
        float t = 0;
        for (Step x : s) t += x.ticks;
        return t;
    }

    // Decaying camera roll. Skipped for light slices and pulses.
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (seq == null || seq == SEQ_LIGHT || seq == SEQ_PULSE) return;
        float age = now((float) event.getPartialTick()) - start;
        // k falls from 1 to 0 over 8 ticks and is squared, so at age 4 the added roll is a quarter
        // of its peak.
        float k = 1f - Mth.clamp(age / 8f, 0f, 1f);
        if (k > 0) event.setRoll(event.getRoll() + roll * k * k);
    }

    // Narrows the FOV during slow-mo, plus a brief decaying FOV kick per sequence.
    public static void fov(ViewportEvent.ComputeFov event) {
        float sa = slowAmount((float) event.getPartialTick());
        // Full slow-mo narrows the FOV by 6%.
        if (sa > 0) event.setFOV(event.getFOV() * (1f - 0.06f * sa));
        if (seq == null) return;
        float age = now((float) event.getPartialTick()) - start;
        float k = 1f - Mth.clamp(age / 6f, 0f, 1f);
        // At age 0 a finisher narrows the FOV by 14%; at age 3, k is 0.5, so it narrows by 3.5%.
        float punch = seq == SEQ_PULSE ? 0.025f : seq == SEQ_LIGHT ? 0.035f : seq == SEQ_FINISHER ? 0.14f : 0.09f;
        if (k > 0) event.setFOV(event.getFOV() * (1f - punch * k * k));
    }

    // slow-mo window -------------------------------------------------------------------------
    private static float slowStart = -1000, slowEnd = -1000;

    public static void slowMo(int ticks) {
        slowStart = now(0);
        slowEnd = slowStart + ticks;
    }

    // global (tick-based) slowdown amount 0..1
    public static float slowAmount(float pt) {
        float t = now(pt);
        // Before slowStart, inT clamps to 0, so outside the window the result is 0.
        if (t > slowEnd) return 0;
        float inT = Mth.clamp((t - slowStart) / 4f, 0f, 1f);
        float outT = Mth.clamp((slowEnd - t) / 8f, 0f, 1f);
        // Ramps in over 4 ticks and out over 8. For slowMo(20) at t=100, t=102 gives 0.5 and t=116
        // gives 0.5. A 10-tick window never reaches 1, since at t=104 outT is already 0.75.
        return Math.min(inT, outT);
    }

    /**
     * stepIdx -1 means not started, and shown ensures that each step is drawn for at least one
     * frame even when a frame takes longer than the step.
     */
    private static int stepIdx = -1;
    private static float stepStart;
    private static boolean shown;

    // (Re)build the chain whenever the main render target changes, and resize it with the window.
    private static boolean ready(Minecraft mc) {
        Window w = mc.getWindow();
        try {
            if (chain != null && chainTarget != mc.getMainRenderTarget()) {
                if (EminenceMod.DEBUG) EminenceMod.LOGGER.info("[impact] main target changed, rebuilding");
                chain.close();
                chain = null;
            }
            if (chain == null) {
                chainTarget = mc.getMainRenderTarget();
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                        mc.getMainRenderTarget(), EminenceMod.id("shaders/post/impact.json"));
                // -1 forces the resize check below to size the new chain.
                height = -1;
                width = -1;
            }
            if (w.getWidth() != width || w.getHeight() != height) {
                width = w.getWidth();
                height = w.getHeight();
                chain.resize(width, height);
            }
            return true;
        } catch (Exception e) {
            broken = true;
            EminenceMod.LOGGER.warn("Impact frames unavailable: {}", e.toString());
            return false;
        }
    }

    // Applies the slow-mo colour grade (shaders/post/slowmo.json) to the world while slow-mo is active.
    public static void gradeLevel(RenderLevelStageEvent event) {
        // Running at AFTER_LEVEL grades only the world, since the GUI is drawn afterwards.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || broken) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float sa = slowAmount(pt);
        if (sa <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            if (grade != null && gradeTarget != mc.getMainRenderTarget()) {
                grade.close();
                grade = null;
            }
            if (grade == null) {
                gradeTarget = mc.getMainRenderTarget();
                grade = new PostChain(mc.getTextureManager(), mc.getResourceManager(),
                        mc.getMainRenderTarget(), EminenceMod.id("shaders/post/slowmo.json"));
                gh = -1;
                gw = -1;
            }
            if (mc.getWindow().getWidth() != gw || mc.getWindow().getHeight() != gh) {
                gw = mc.getWindow().getWidth();
                gh = mc.getWindow().getHeight();
                grade.resize(gw, gh);
            }
        } catch (Exception e) {
            broken = true;
            return;
        }
        grade.setUniform("Amount", sa);
        grade.process(pt);
        // Rebinds the main target after the chain has processed, so later rendering writes to the
        // screen again.
        mc.getMainRenderTarget().bindWrite(false);
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (broken) return;
        float pt = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (seq == null) return;

        float t = now(pt);
        if (stepIdx < 0) {
            stepIdx = 0;
            stepStart = t;
            shown = false;
        }
        // advance only past steps that were drawn at least once
        while (stepIdx < seq.length && shown && (t - stepStart) >= seq[stepIdx].ticks) {
            stepStart += seq[stepIdx].ticks;
            stepIdx++;
            shown = false;
        }
        if (stepIdx >= seq.length) {
            // Clearing seq here also ends the camera roll and FOV kick.
            seq = null;
            return;
        }

        Step step = seq[stepIdx];
        float age = t - start;
        float into = Mth.clamp((t - stepStart) / step.ticks, 0f, 1f);
        shown = true;

        Minecraft mc = Minecraft.getInstance();
        if (!ready(mc)) return;

        // Modes 3 and above fade out, so the light slice's first step at halfway sends 0.8 × 0.5 =
        // 0.4; the other modes hold full strength.
        float amount = step.amount * (step.mode >= 3 ? (1f - into) : 1f);

        chain.setUniform("Mode", step.mode);
        chain.setUniform("Amount", amount);
        chain.setUniform("TintR", ((tint >> 16) & 0xFF) / 255f);
        chain.setUniform("TintG", ((tint >> 8) & 0xFF) / 255f);
        chain.setUniform("TintB", (tint & 0xFF) / 255f);
        // The seed changes every half tick of sequence age.
        chain.setUniform("Seed", (float) Math.floor(age * 2));
        chain.process(pt);
        mc.getMainRenderTarget().bindWrite(false);
    }

    /**
     * Clearing broken lets the next render or gradeLevel try to rebuild the chains.
     */
    public static void reset() {
        if (chain != null) chain.close();
        if (grade != null) grade.close();
        grade = null;
        chain = null;
        broken = false;
    }
}
