package com.qualador.eminence.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.qualador.eminence.EminenceMod;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * In-engine first-person swing playback for the viewmodel, driven by {@code fp_swings.json}: every key
 * is {@code [time, rx, ry, rz, x, y, z, ease]} (rotations in degrees). While a track is active the
 * vanilla hand rendering is cancelled so the track fully owns the arms.
 */
@EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
public final class FirstPersonSwing {
    private FirstPersonSwing() {
    }

    private record Key(float t, float rx, float ry, float rz, float x, float y, float z, String ease) {
    }

    /**
     * Null until the first load; every load replaces the whole map, so a failed parse leaves
     * whatever keys were read before the error, and has() does not retry.
     */
    private static Map<String, List<Key>> tracks;
    private static List<Key> active, activeLeft;
    /**
     * A freeze of -1 means off; any value of 0 or more pins playback at that time in seconds and
     * stops the swing from ending by itself.
     */
    private static float length, freeze = -1;
    /** Live {_arm} tuning {reachX, reachY, reachZ, yaw} from fp_swings.json (reloaded on start in debug). */
    private static float[] arm = {0, 0, 0, 0, 0, 0};
    /** First-person playback clock. It freezes for the time last set by hitStop and resumes from the
     *  SAME spot after the pause instead of skipping ahead. */
    private static long startNanos, holdUntil;
    /**
     * Seconds into the swing at the moment of the hit; playback holds here until holdUntil passes.
     */
    private static float holdAt;

    public static boolean has(String anim) {
        load(false);
        return tracks.containsKey(anim);
    }

    /**
     * An unknown or empty track is ignored and any running swing continues. In debug the file is
     * re-read on every start so edits show without restarting.
     */
    public static void start(String anim) {
        load(EminenceMod.DEBUG);
        List<Key> t = tracks.get(anim);
        if (t == null || t.isEmpty()) return;
        active = t;
        activeLeft = tracks.get(anim + ":left");
        // Keys must be in ascending time order; the last key of the right track, or of the left
        // track if it is later, sets when the swing ends.
        length = t.get(t.size() - 1).t();
        if (activeLeft != null) length = Math.max(length, activeLeft.get(activeLeft.size() - 1).t());
        startNanos = System.nanoTime();
        holdUntil = 0;
    }

    /** Freeze the swing for `seconds` (in-engine hit-stop). */
    public static void hitStop(float seconds) {
        if (active == null) return;
        long now = System.nanoTime();
        // A second hit during a freeze neither extends it nor moves the held point.
        if (now < holdUntil) return;              // already frozen on a hit
        holdAt = (now - startNanos) / 1e9f;       // capture the exact moment the blade struck
        // For example, 0.08 seconds becomes 80,000,000 ns.
        holdUntil = now + (long) (seconds * 1e9);
    }

    public static void stop() {
        active = null;
    }

    /**
     * In debug a fp_swings.json in the working directory takes priority over the resource copy. If
     * a load finds no file, the map ends up empty.
     */
    private static void load(boolean again) {
        if (tracks != null && !again) return;
        var out = new HashMap<String, List<Key>>();
        try {
            JsonObject f = null;
            Path local = Path.of("fp_swings.json");
            if (EminenceMod.DEBUG && Files.exists(local)) {
                try (Reader r = Files.newBufferedReader(local, StandardCharsets.UTF_8)) {
                    f = JsonParser.parseReader(r).getAsJsonObject();
                }
            } else {
                Optional<Resource> res = Minecraft.getInstance().getResourceManager()
                        .getResource(EminenceMod.id("fp_swings.json"));
                if (res.isPresent()) {
                    try (Reader r = new InputStreamReader(
                            res.get().open(), StandardCharsets.UTF_8)) {
                        f = JsonParser.parseReader(r).getAsJsonObject();
                    }
                }
            }
            if (f != null) {
                // Settings that are absent reset freeze to -1. Entries missing from _arm keep
                // their previous values.
                freeze = f.has("_freeze") ? f.get("_freeze").getAsFloat() : -1f;
                if (f.has("_arm")) {
                    JsonArray a = f.getAsJsonArray("_arm");
                    for (int i = 0; i < 6 && i < a.size(); i++) arm[i] = a.get(i).getAsFloat();
                }
                for (var en : f.entrySet()) {
                    // Keys starting with "_" are settings, not tracks.
                    if (en.getKey().startsWith("_") || !en.getValue().isJsonArray()) continue;
                    var keys = new ArrayList<Key>();
                    for (JsonElement k : en.getValue().getAsJsonArray()) {
                        JsonArray a = k.getAsJsonArray();
                        // Each key needs at least seven numbers; the easing name is optional and
                        // defaults to outQuad, which is also the fallback branch in ease().
                        keys.add(new Key(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                                a.get(3).getAsFloat(), a.get(4).getAsFloat(), a.get(5).getAsFloat(),
                                a.get(6).getAsFloat(), a.size() > 7 ? a.get(7).getAsString() : "outQuad"));
                    }
                    out.put(en.getKey(), keys);
                }
            }
        } catch (Exception ex) {
            EminenceMod.LOGGER.error("fp_swings.json failed to load", ex);
        }
        tracks = out;
    }

    /**
     * Input is clamped to 0..1, and unknown names fall back to outQuad, 1-(1-x)². outBack
     * overshoots past 1 before settling, e.g. x=0.8 gives about 1.047.
     */
    private static float ease(String e, float x) {
        x = Mth.clamp(x, 0f, 1f);
        return switch (e) {
            case "linear" -> x;
            case "inQuad" -> x * x;
            case "outCubic" -> 1 - (1 - x) * (1 - x) * (1 - x);
            case "inOutSine" -> -(Mth.cos(Mth.PI * x) - 1) / 2;
            case "outBack" -> {
                float c1 = 1.70158f, c3 = c1 + 1;
                yield 1 + c3 * (float) Math.pow(x - 1, 3) + c1 * (float) Math.pow(x - 1, 2);
            }
            default -> 1 - (1 - x) * (1 - x);
        };
    }

    // returns [rx, ry, rz, x, y, z]
    private static float[] sample(List<Key> keys, float t) {
        Key a = keys.get(0);
        if (t <= a.t()) return new float[]{a.rx(), a.ry(), a.rz(), a.x(), a.y(), a.z()};
        for (int i = 1; i < keys.size(); i++) {
            Key b = keys.get(i);
            if (t <= b.t()) {
                // The 1e-4 floor stops two keys with the same time from dividing by zero.
                float u = ease(b.ease(), (t - a.t()) / Math.max(1e-4f, b.t() - a.t()));
                return new float[]{Mth.lerp(u, a.rx(), b.rx()), Mth.lerp(u, a.ry(), b.ry()),
                        Mth.lerp(u, a.rz(), b.rz()), Mth.lerp(u, a.x(), b.x()),
                        Mth.lerp(u, a.y(), b.y()), Mth.lerp(u, a.z(), b.z())};
            }
            a = b;
        }
        return new float[]{a.rx(), a.ry(), a.rz(), a.x(), a.y(), a.z()};
    }

    @SubscribeEvent
    public static void render(RenderHandEvent e) {
        if (active == null) return;
        // Hit-stop: when the freeze elapses, re-anchor the clock so the swing RESUMES at the held
        // keyframe rather than jumping to where real time says it should be.
        long now = System.nanoTime();
        // A holdUntil of 0 means no hit-stop is pending. Re-anchoring with holdAt = 0.25 s sets
        // startNanos to now minus 250,000,000 ns, so the elapsed time reads 0.25 again.
        if (holdUntil != 0 && now >= holdUntil) {
            startNanos = now - (long) (holdAt * 1e9);
            holdUntil = 0;
        }
        // Freeze takes precedence (a fixed authoring pose for the whole swing).
        float t = freeze >= 0 ? freeze
                : now < holdUntil ? holdAt
                : (now - startNanos) / 1e9f;
        // The swing ends only when it is not frozen; a frozen track stays until stop().
        if (freeze < 0 && t > length) {
            active = null;
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        AbstractClientPlayer p = mc.player;
        // This returns before cancelling, so vanilla draws the hands this frame.
        if (p == null) return;
        // The track owns the viewmodel: vanilla rendering is cancelled for both hands and each hand
        // is drawn here instead.
        if (e.getHand() == InteractionHand.OFF_HAND) {
            e.setCanceled(true);
            // An off-hand that holds an item is cancelled and not drawn at all.
            if (!e.getItemStack().isEmpty()) return; // only an empty off-hand gets the mirrored arm
            float[] l;
            if (activeLeft != null) {
                l = sample(activeLeft, t);              // authored left-hand track
            } else {
                // Mirror the authored right-hand track into a left-hand motion.
                float[] r = sample(active, t);
                // The negated terms flip the motion to the other side of the body, and the factors
                // scale it down.
                l = new float[]{-r[0] * 0.30f, r[1] * 0.35f, r[2] * 0.15f,
                        -r[3] * 0.35f, r[4] * 0.30f, -r[5] * 0.40f};
            }
            // Fade the left arm in at the start and out as the swing ends so it relaxes down
            // instead of snapping back to rest.
            float in = Math.min(1f, t / 0.06f) * Math.min(1f, Math.max(0f, (length - t) / 0.10f));
            PoseStack pose = e.getPoseStack();
            pose.pushPose();
            pose.translate(-0.64f + (-0.12f + l[3]) * in, -0.60f + (0.12f + l[4]) * in - (1 - in) * 0.30f,
                    -0.72f + l[5] * in);
            pose.mulPose(Axis.YP.rotationDegrees(-45f - l[1] * in));
            pose.mulPose(Axis.XP.rotationDegrees((-10f + l[0]) * in));
            pose.mulPose(Axis.ZP.rotationDegrees(-l[2] * in));
            // This sequence is the right-hand anchor from the bare-hand branch with the X offsets
            // and the Z and Y angles negated. The order of the steps matters.
            pose.translate(1.0f, 3.6f, 3.5f);
            pose.mulPose(Axis.ZP.rotationDegrees(-120f));
            pose.mulPose(Axis.XP.rotationDegrees(200f));
            pose.mulPose(Axis.YP.rotationDegrees(135f));
            pose.translate(-5.6f, 0f, 0f);
            if (mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr)
                pr.renderLeftHand(pose, e.getMultiBufferSource(), e.getPackedLight(), p);
            pose.popPose();
            return;
        }
        // The main hand is cancelled even when nothing from the track is drawn for it.
        e.setCanceled(true);

        float[] v = sample(active, t);
        ItemStack stack = e.getItemStack();
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        if (stack.isEmpty()) {
            // Bare hand: offset the track RELATIVE to vanilla's own empty-hand place, then apply the
            // vanilla right-hand transform before drawing the hand.
            pose.translate(0.64f + v[3], -0.60f + v[4], -0.72f + v[5]);
            pose.mulPose(Axis.YP.rotationDegrees(45f + v[1]));
            pose.mulPose(Axis.XP.rotationDegrees(v[0]));
            pose.mulPose(Axis.ZP.rotationDegrees(v[2]));
            pose.translate(-1.0f, 3.6f, 3.5f);          // RIGHT hand anchor
            pose.mulPose(Axis.ZP.rotationDegrees(120f));
            pose.mulPose(Axis.XP.rotationDegrees(200f));
            pose.mulPose(Axis.YP.rotationDegrees(-135f));
            pose.translate(5.6f, 0f, 0f);
            if (mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr)
                pr.renderRightHand(pose, e.getMultiBufferSource(), e.getPackedLight(), p);
        } else {
            // Item swing
            pose.translate(0.56f + v[3], -0.52f + v[4], -0.72f + v[5]);
            pose.mulPose(Axis.YP.rotationDegrees(v[1]));
            pose.mulPose(Axis.XP.rotationDegrees(v[0]));
            pose.mulPose(Axis.ZP.rotationDegrees(v[2]));
            // Draw the item through the vanilla item-in-hand renderer.
            mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(p, stack,
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false, pose, e.getMultiBufferSource(), e.getPackedLight());
            // This is the same point as the item translation before the rotations, so the arm
            // meets the grip and does not turn with the item.
            gripArm = new float[]{0.56f + v[3], -0.52f + v[4], -0.72f + v[5]};
        }
        pose.popPose();
        // The arm is drawn OUTSIDE the held-item transform so it stays anchored at the shoulder and
        // reaches to the grip point recorded above.
        if (gripArm != null) {
            // The grip is cleared after use so a later bare-hand frame does not draw a stale arm.
            drawArmTo(e, p, gripArm);
            gripArm = null;
        }
    }

    /**
     * Only the item branch of render() sets this, and the same call consumes it.
     */
    private static float[] gripArm;

    /**
     * Draw the RIGHT arm stretched from a fixed shoulder point toward the grip. The {@code arm}
     * tunables add a reach offset to the grip (0..2) and spin the arm around its own axis (3).
     */
    private static void drawArmTo(RenderHandEvent e, AbstractClientPlayer p, float[] g) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.getEntityRenderDispatcher().getRenderer(p) instanceof PlayerRenderer pr)) return;
        Vector3f grip = new Vector3f(g[0] + arm[0], g[1] + arm[1], g[2] + arm[2]);
        // Constant shoulder anchor in the same space as the grip point.
        Vector3f shoulder = new Vector3f(0.75f, -1.05f, -0.25f);
        Vector3f dir = new Vector3f(grip).sub(shoulder).normalize();
        float len = 0.62f;
        // The arm has a fixed length of 0.62 and ends exactly at the grip. The shoulder only sets
        // the direction, so the start point slides with the grip.
        Vector3f from = new Vector3f(grip).sub(new Vector3f(dir).mul(len));
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.translate(from.x, from.y, from.z);
        // This maps the model's +Y axis onto the shoulder-to-grip direction.
        pose.mulPose(new Quaternionf().rotationTo(0, 1, 0, dir.x, dir.y, dir.z)); // point toward grip
        pose.mulPose(Axis.YP.rotationDegrees(arm[3]));      // spin around the arm axis
        PlayerModel<AbstractClientPlayer> model = pr.getModel();
        ResourceLocation tex = p.getSkin().texture();
        VertexConsumer vc = e.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(tex));
        // Parts are drawn with position and rotation reset (restored afterwards), so the transform
        // above alone places the arm.
        for (ModelPart part : new ModelPart[]{model.rightArm, model.rightSleeve}) {
            // These parts belong to the renderer's model, so their pose and visibility are saved
            // and restored to keep later player renders unaffected.
            float px = part.x, py = part.y, pz = part.z, rx = part.xRot, ry = part.yRot, rz = part.zRot;
            boolean vis = part.visible;
            part.setPos(0, 0, 0);
            part.setRotation(0, 0, 0);
            part.visible = true;
            pose.pushPose();
            pose.translate(0, 0.125f, 0);
            part.render(pose, vc, e.getPackedLight(), OverlayTexture.NO_OVERLAY);
            pose.popPose();
            part.setPos(px, py, pz);
            part.setRotation(rx, ry, rz);
            part.visible = vis;
        }
        pose.popPose();
    }
}
