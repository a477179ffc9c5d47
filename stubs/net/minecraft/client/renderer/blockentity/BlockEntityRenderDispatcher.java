// Host stand-in: Minecraft's BlockEntityRenderDispatcher (holds the block-entity renderers by type).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Builds each registered renderer (from EntityRenderersEvent.RegisterRenderers) with one context. */
    public BlockEntityRendererProvider.Context createRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers, EntityModelSet models) {
        // This context carries only this dispatcher and the model set; the game's also holds other
        // renderers and the font.
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(this, models);
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return context;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
