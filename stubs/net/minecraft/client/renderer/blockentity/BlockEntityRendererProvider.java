// Host stand-in: Minecraft's BlockEntityRendererProvider (makes a block-entity type's renderer from the shared context).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        private final EntityModelSet modelSet;

        /**
         * Ignores the dispatcher here, unlike Minecraft's Context, which keeps and exposes it.
         */
        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, EntityModelSet modelSet) { this.modelSet = modelSet; }

        public ModelPart bakeLayer(ModelLayerLocation layer) { return modelSet.bakeLayer(layer); }
    }
}
