/*
 * A player-shaped model that layers scripted attack and spell poses over the vanilla walk
 * animation, driven by the entity's pose() id and poseAge(). prepareMobModel must run before
 * setupAnim in the same frame, because it stores the partial tick that setupAnim passes to
 * poseAge. Each pose blends limb rotations toward targets with eased weights, and the overlay
 * parts are synced again at the end.
 */
package com.qualador.eminence.client.render.mob;

import com.qualador.eminence.entity.mob.Posed;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class PosedHumanoidModel<T extends LivingEntity & Posed> extends PlayerModel<T> {
    /**
     * Set by prepareMobModel each frame; it is 0 until the first call.
     */
    private float partialTick;

    public PosedHumanoidModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        this.partialTick = partialTick;
    }

    /** Smoothstep on [0, 1], so poses ease in and out. */
    private static float ease(float x) {
        x = Mth.clamp(x, 0, 1);
        // For example, x=0.25 gives 0.0625*2.5=0.156 and x=0.5 gives 0.5; inputs outside [0, 1]
        // clamp to 0 or 1.
        return x * x * (3 - 2 * x);
    }

    private static void set(ModelPart p, float x, float y, float z, float k) {
        // k=0 keeps the vanilla rotation, k=1 replaces it with the target, and values in between
        // mix the two.
        p.xRot = Mth.lerp(k, p.xRot, x);
        p.yRot = Mth.lerp(k, p.yRot, y);
        p.zRot = Mth.lerp(k, p.zRot, z);
    }

    @Override
    public void setupAnim(T e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(e, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float age = e.poseAge(partialTick);
        // For example, age 2 gives ease(0.5)=0.5, which is halfway into the pose.
        float in = ease(age / 4f); // blend into the pose over 4 ticks
        // Pose-specific overrides on top of the vanilla animation.
        switch (e.pose()) {
            // Assigned directly with no blend, so READY snaps in rather than easing.
            case Posed.READY -> { rightArm.xRot = rightArm.xRot * 0.4f - 0.55f; rightArm.yRot = -0.12f; }
            // repeating swing, alternating direction each cycle
            case Posed.COMBO -> {
                float cycle = 9f;
                // n counts finished 9-tick cycles, and its parity flips the swing direction each
                // cycle.
                int n = (int) (age / cycle);
                float ph = (age % cycle) / cycle;
                float dir = n % 2 == 0 ? 1f : -1f;
                // The swing eases up over the first 45% of the cycle and back down over the next
                // 20%, then stays at 0 because the clamp holds. For example, age 2.025 gives ph
                // 0.225 and swing 0.5.
                float swing = ph < 0.45f ? ease(ph / 0.45f) : 1f - ease((ph - 0.45f) / 0.2f);
                set(rightArm, -1f - 1.2f * swing, dir * (0.9f * swing - 0.6f * (1 - swing)), 0.15f, in);
                set(leftArm, -0.5f, 0.3f, -0.1f, in);
                body.yRot = Mth.lerp(in, body.yRot, dir * (0.35f * swing - 0.3f * (1 - swing)));
            }
            case Posed.DRAW -> {
                // DRAW uses its own 6-tick ease instead of the shared 4-tick blend.
                float k = ease(age / 6f);
                set(rightArm, 0.55f, 0.45f, 0.25f, k);
                set(leftArm, -1.45f, 0.35f, 0f, k);
                body.yRot = Mth.lerp(k, body.yRot, 0.45f);
                head.yRot -= 0.45f * k;
            }
            case Posed.LUNGE -> {
                set(rightArm, -0.28f, -0.05f, 0.05f, ease(age / 1.5f));
                set(leftArm, 0.75f, 0f, -0.35f, ease(age / 2f));
                // Set without a blend, so the body yaw snaps to -0.3 at once.
                body.yRot = -0.3f;
            }
            case Posed.OVERHEAD -> { // arms rise, then drop back down after 13 ticks
                float up = ease(age / 9f);
                // down stays 0 until tick 13 and reaches 1 at tick 16, so arm x holds -2.9 from
                // tick 9 to 13 and then drops to -0.45. The head tilt weight up*(1-down) is full
                // only in between.
                float down = ease((age - 13f) / 3f);
                float x = Mth.lerp(down, -2.9f * up, -0.45f);
                set(rightArm, x, -0.15f, 0f, 1f);
                set(leftArm, x + 0.15f, 0.45f, 0f, 1f);
                head.xRot = Mth.lerp(up * (1 - down), head.xRot, -0.35f);
            }
            case Posed.GUARD -> { set(rightArm, -1.35f, -0.55f, 0f, in); set(leftArm, -1.1f, 0.6f, 0f, in); }
            case Posed.SWEEP -> { // right arm sweeps across, body turning with it
                // k is 0 before tick 3 and 1 after tick 7, sweeping the arm yaw from 1.25 to -1.1
                // and the body yaw from 0.5 to -0.5.
                float k = ease((age - 3) / 4f);
                set(rightArm, -1.5f, Mth.lerp(k, 1.25f, -1.1f), 0f, 1f);
                set(leftArm, -0.4f, 0.2f, -0.3f, in);
                body.yRot = Mth.lerp(k, 0.5f, -0.5f);
            }
            case Posed.AWAKEN -> { // hunched, then arms fling out after 22 ticks
                // Before tick 22, wide is 0: hunched, with arms tilted 0.15 and the head at 0.6.
                // By tick 26 it reaches 1, with arms out at 1.35.
                float wide = ease((age - 22f) / 4f);
                float hunch = 1f - wide;
                set(rightArm, -0.35f * hunch, 0f, 1.35f * wide + 0.15f * hunch, 1f);
                set(leftArm, -0.35f * hunch, 0f, -1.35f * wide - 0.15f * hunch, 1f);
                head.xRot = Mth.lerp(wide, 0.6f, -0.5f);
                float shiver = hunch * Mth.sin(age * 2.7f) * 0.05f; // fades as the arms spread
                rightArm.zRot += shiver;
                leftArm.zRot -= shiver;
            }
            case Posed.INVOKE -> { set(leftArm, -3f, 0.1f, -0.15f, in); set(rightArm, -0.3f, 0f, 0.25f, in); head.xRot = Mth.lerp(in, head.xRot, -0.5f); }
            case Posed.THROW -> { // wind up the right arm, then release forward
                float cock = ease(age / 8f);
                // An 8-tick wind-up raises the arm to -2.6. The release runs from tick 9 to 11.5
                // and ends at -1.2 with the arm yaw back at 0.
                float release = ease((age - 9f) / 2.5f);
                set(rightArm, Mth.lerp(release, -2.6f * cock, -1.2f), 0.3f * (1 - release), 0f, 1f);
                set(leftArm, -1f * cock * (1 - release), 0.4f, 0f, 1f);
            }
            // Any other pose id leaves the vanilla animation untouched.
            default -> { }
        }
        // PlayerModel's setupAnim copied these overlay parts before the overrides above, so they
        // are copied again; the legs are not changed here, so the pants already match.
        hat.copyFrom(head);
        jacket.copyFrom(body);
        rightSleeve.copyFrom(rightArm);
        leftSleeve.copyFrom(leftArm);
    }
}
