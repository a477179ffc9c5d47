// Host stand-in: NeoForge's EntityRenderersEvent (registering entity/block-entity renderers and model layers, and adding render layers).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.jetbrains.annotations.Nullable;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) { layers.put(layer, supplier); }

        /** Stand-in: the registered layers, built. */
        public Map<ModelLayerLocation, LayerDefinition> layers() {
            Map<ModelLayerLocation, LayerDefinition> out = new LinkedHashMap<>();
            layers.forEach((k, v) -> out.put(k, v.get()));
            return out;
        }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entities = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities = new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            // The provider is kept in this map for entityRenderers(); NeoForge passes it straight
            // to the vanilla EntityRenderers registry.
            entities.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            // The provider is likewise kept here; NeoForge registers it with the vanilla
            // BlockEntityRenderers.
            blockEntities.put(type, provider);
        }

        /** Stand-in: the providers by entity type, in registration order. */
        public Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() { return entities; }

        /** Stand-in: the providers by block-entity type, in registration order. */
        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers() { return blockEntities; }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap;
        private final EntityModelSet entityModels;

        /**
         * Only player skin renderers are held; NeoForge's AddLayers also finds renderers by entity
         * type and gives the renderer context.
         */
        public AddLayers(Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skinMap, EntityModelSet entityModels) {
            this.skinMap = skinMap;
            this.entityModels = entityModels;
        }

        public Set<PlayerSkin.Model> getSkins() { return skinMap.keySet(); }

        @Nullable
        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(PlayerSkin.Model model) { return (R) skinMap.get(model); }

        public EntityModelSet getEntityModels() { return entityModels; }
    }
}
