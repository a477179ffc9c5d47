// Host stand-in: GeckoLib's GeoArmorRenderer (a humanoid armour model drawn from a GeckoLib item model).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    @Nullable protected HumanoidModel<?> baseModel;
    @Nullable protected Entity currentEntity;
    protected ItemStack currentStack = ItemStack.EMPTY;
    @Nullable protected EquipmentSlot currentSlot;

    public GeoArmorRenderer(GeoModel<T> model) {
        // The humanoid parts built here are empty cubes, while GeckoLib's own armour renderer
        // starts from the vanilla armour model layer.
        super(emptyHumanoidRoot());
        this.model = model;
    }

    private static ModelPart emptyHumanoidRoot() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String n : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.ZERO);
        }
        return root.bake(64, 32);
    }

    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    /** Sets what the next frame draws: the wearer, the stack, its slot and the wearer's base model. */
    @SuppressWarnings("unchecked")
    public void prepForRender(@Nullable Entity entity, ItemStack stack, @Nullable EquipmentSlot slot, @Nullable HumanoidModel<?> baseModel) {
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;
        this.animatable = (T) stack.getItem();
    }

    @Nullable public Entity getCurrentEntity() { return currentEntity; }

    public ItemStack getCurrentStack() { return currentStack; }

    @Nullable public EquipmentSlot getCurrentSlot() { return currentSlot; }

    @Override public GeoModel<T> getGeoModel() { return model; }

    @Override public T getAnimatable() { return animatable; }

    @Override public List<GeoRenderLayer<T>> getRenderLayers() { return renderLayers; }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
        if (animatable == null) return;
        MultiBufferSource source = type -> buffer;
        // The partial tick is fixed at 0 here, whereas GeckoLib passes the current frame's partial
        // tick.
        defaultRender(poseStack, animatable, source, 0, packedLight, packedOverlay, colour);
    }
}
