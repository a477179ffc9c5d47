package com.qualador.eminence.client.render.mob;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.qualador.eminence.EminenceMod;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** Renders an outfit loaded from a Bedrock geometry JSON ("outfits/<name>.json") on top of the
 *  humanoid body. Anchor bones follow the matching body parts; bones named "sway_*" swing with
 *  the legs. An optional "_glow" texture is drawn full-bright, for the outfit and the parent skin.
 */
public class OutfitLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /** Vanilla humanoid body parts a piece may map onto. */
    private static final String[] ANCHORS = {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    /** A part that does the secondary animation; {@code sign} is +1 for back pieces, -1 otherwise. */
    private record Sway(ModelPart part, float sign) {}

    /**
     * One loaded outfit. Only anchor bones are roots, and each root renders its whole subtree.
     */
    private static final class Built {
        final Map<String, ModelPart> roots = new HashMap<>(); // anchor name -> baked part
        final List<Sway> sway = new ArrayList<>();
        ResourceLocation texture; // outfit texture
        ResourceLocation glow;       // optional full-bright texture
    }

    private final Function<T, String> name;
    /**
     * Keyed by outfit name. A missing or failed load is stored as empty, so it is never retried by
     * this layer instance.
     */
    private final Map<String, Optional<Built>> cache = new HashMap<>();
    /**
     * Keyed by skin texture. A missing glow is cached as empty, so the resource check runs once
     * per skin.
     */
    private final Map<ResourceLocation, Optional<ResourceLocation>> skinGlow = new HashMap<>();

    public OutfitLayer(RenderLayerParent<T, M> parent, String name) {
        this(parent, e -> name);
    }

    public OutfitLayer(RenderLayerParent<T, M> parent, Function<T, String> name) {
        super(parent);
        this.name = name;
    }

    private Optional<Built> load(String n) {
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        var res = rm.getResource(EminenceMod.id("outfits/" + n + ".json"));
        if (res.isEmpty()) return Optional.empty();
        try (InputStreamReader in = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            // Only the first geometry entry is read.
            JsonObject geo = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject desc = geo.getAsJsonObject("description");
            int tw = desc.get("texture_width").getAsInt(), th = desc.get("texture_height").getAsInt();

            Map<String, JsonObject> bones = new HashMap<>();
            // When two bones share a name, the later bone replaces the earlier one.
            for (JsonElement b : geo.getAsJsonArray("bones")) bones.put(b.getAsJsonObject().get("name").getAsString(), b.getAsJsonObject());

            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            Map<String, PartDefinition> defs = new HashMap<>();
            // Anchor bones hang directly off the root; every other bone goes under the bone
            // it names as parent.
            for (String a : ANCHORS) if (bones.containsKey(a)) defs.put(a, addBone(root, bones.get(a), null));
            // Each non-anchor bone needs a "parent". Any exception from a missing key or parent
            // ends in the catch below, and then the whole outfit is empty.
            // Bones are placed in passes, so a child may come before its parent in map order.
            for (int added = 1; added > 0; ) {
                added = 0;
                for (var e : bones.entrySet()) {
                    if (defs.containsKey(e.getKey())) continue;
                    String parent = e.getValue().get("parent").getAsString();
                    if (!defs.containsKey(parent)) continue;
                    defs.put(e.getKey(), addBone(defs.get(parent), e.getValue(), bones.get(parent)));
                    added++;
                }
            }
            for (var e : bones.entrySet()) {
                if (defs.containsKey(e.getKey())) continue;
                String parent = e.getValue().get("parent").getAsString();
                defs.put(e.getKey(), addBone(defs.get(parent), e.getValue(), bones.get(parent)));
            }

            // Baked with the JSON texture size so box UVs map to the right pixels.
            ModelPart baked = LayerDefinition.create(mesh, tw, th).bakeRoot();
            Built b = new Built();
            // Only anchors become roots. Other bones render through their anchor.
            for (String a : ANCHORS) if (baked.hasChild(a)) b.roots.put(a, baked.getChild(a));
            for (var e : bones.entrySet()) {
                if (!e.getKey().startsWith("sway_")) continue;
                String parent = e.getValue().get("parent").getAsString();
                ModelPart part = baked.getChild(parent).getChild(e.getKey()); // sway lives directly under its anchor bone
                // A bone whose name contains "back" swings with sign +1; all others use -1.
                b.sway.add(new Sway(part, e.getKey().contains("back") ? 1f : -1f));
            }
            b.texture = EminenceMod.id("textures/entity/outfit/" + n + ".png");
            ResourceLocation glow = EminenceMod.id("textures/entity/outfit/" + n + "_glow.png");
            // The glow texture is used only if it exists at load time.
            if (rm.getResource(glow).isPresent()) b.glow = glow;
            return Optional.of(b);
        } catch (Exception ex) {
            EminenceMod.LOGGER.error("Outfit {} failed to load", n, ex);
            return Optional.empty();
        }
    }

    /**
     * Turns one geometry bone into a part definition. Anchor offsets are measured from the model
     * origin 24 units above the feet. Child offsets are measured from the parent bone's pivot.
     */
    private static PartDefinition addBone(PartDefinition into, JsonObject bone, JsonObject parent) {
        float[] p = vec(bone, "pivot");
        float[] pp = parent == null ? new float[]{0, 24, 0} : vec(parent, "pivot");
        CubeListBuilder cubes = CubeListBuilder.create();
        JsonArray arr = bone.getAsJsonArray("cubes");
        // A bone without cubes still adds a pivot for its children.
        if (arr != null) for (JsonElement ce : arr) {
            JsonObject c = ce.getAsJsonObject();
            float[] o = vec(c, "origin"), s = vec(c, "size");
            // Only box UV as [u, v] is read. Any other uv shape throws.
            JsonArray uv = c.getAsJsonArray("uv");
            float inf = c.has("inflate") ? c.get("inflate").getAsFloat() : 0f;
            // geometry is Y-up, model parts are Y-down: flip the box vertically around the pivot
            cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                .addBox(o[0] - p[0], p[1] - o[1] - s[1], o[2] - p[2], s[0], s[1], s[2], new CubeDeformation(inf));
        }
        // Bedrock rotations in degrees; x and y flip sign for model parts
        float[] r = bone.has("rotation") ? vec(bone, "rotation") : new float[3];
        // Example: a right arm anchor with pivot (-5, 22, 0) gets offset (-5, 2, 0), which matches
        // the vanilla right arm.
        PartPose pose = parent == null
            ? PartPose.offsetAndRotation(p[0], 24 - p[1], p[2], -r[0] * Mth.DEG_TO_RAD, -r[1] * Mth.DEG_TO_RAD, r[2] * Mth.DEG_TO_RAD)
            : PartPose.offsetAndRotation(p[0] - pp[0], pp[1] - p[1], p[2] - pp[2], -r[0] * Mth.DEG_TO_RAD, -r[1] * Mth.DEG_TO_RAD, r[2] * Mth.DEG_TO_RAD);
        // A repeated name under the same parent replaces the earlier child.
        return into.addOrReplaceChild(bone.get("name").getAsString(), cubes, pose);
    }

    /**
     * The key must hold an array of at least three numbers, or this throws.
     */
    private static float[] vec(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T e,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // An invisible entity gets neither the skin glow nor the outfit.
        if (e.isInvisible()) return;

        // The parent skin's optional _glow texture, detected by resource presence and drawn full-bright.
        ResourceLocation skin = getTextureLocation(e);
        // Example: textures/entity/x.png becomes textures/entity/x_glow.png. Every ".png" in the
        // path is replaced.
        Optional<ResourceLocation> sg = skinGlow.computeIfAbsent(skin, t -> {
            ResourceLocation g = ResourceLocation.fromNamespaceAndPath(t.getNamespace(), t.getPath().replace(".png", "_glow.png"));
            return Minecraft.getInstance().getResourceManager().getResource(g).isPresent() ? Optional.of(g) : Optional.empty();
        });
        if (sg.isPresent()) {
            // Redraws the parent model at full brightness, using the parts as the parent already
            // posed them this frame.
            this.getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.eyes(sg.get())), LightTexture.FULL_BRIGHT,
                LivingEntityRenderer.getOverlayCoords(e, 0));
        }

        // The name is evaluated on every frame, so an entity can change outfit. Each name loads
        // once.
        Optional<Built> ob = cache.computeIfAbsent(name.apply(e), this::load);
        if (ob.isEmpty()) return;
        Built b = ob.get();

        M m = this.getParentModel();
        // This order must match ANCHORS index for index.
        ModelPart[] src = {m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg};
        for (int i = 0; i < ANCHORS.length; i++) {
            ModelPart part = b.roots.get(ANCHORS[i]);
            // Repeated every frame because the parent pose changes every frame.
            if (part != null) part.copyFrom(src[i]); // follow the body part's pose
        }
        // Sway pieces swing with the legs, plus a slow breathing motion.
        float swing = Math.abs(Mth.sin(limbSwing * 0.6662f)) * Math.min(1f, limbSwingAmount) * 0.9f;
        float breathe = Mth.sin(ageInTicks * 0.06f) * 0.03f;
        // xRot is set absolutely, which overrides any x rotation the geometry gives a sway bone.
        // There is a 0.05 rest tilt and ±0.03 breathing.
        for (Sway s : b.sway) s.part().xRot = s.sign() * (swing + 0.05f) + breathe;

        int overlay = LivingEntityRenderer.getOverlayCoords(e, 0);
        // No culling, so the back faces of thin outfit pieces stay visible.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(b.texture));
        for (ModelPart root : b.roots.values()) root.render(pose, vc, light, overlay);
        if (b.glow != null) {
            VertexConsumer gv = buffers.getBuffer(RenderType.eyes(b.glow));
            // Reuses the poses set above, so it must come after them.
            for (ModelPart root : b.roots.values()) root.render(pose, gv, LightTexture.FULL_BRIGHT, overlay);
        }
    }
}
