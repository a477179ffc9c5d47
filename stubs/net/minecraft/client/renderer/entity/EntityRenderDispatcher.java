// Host stand-in: Minecraft's EntityRenderDispatcher (holds every entity renderer and the camera they face).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    @Nullable public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    /**
     * Builds each registered renderer (from EntityRenderersEvent.RegisterRenderers) and the two
     * player renderers, all from one context over these model layers; returns that context.
     */
    public EntityRendererProvider.Context createRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers, EntityModelSet models) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, models);
        renderers.clear();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        playerRenderers.clear();
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        return context;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    /** A player's renderer follows its skin's model; other entities their type's (null if none). */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> r = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Called each frame before entities are drawn: the camera they face. */
    public void prepare(Level level, Camera camera, @Nullable Entity crosshairPickEntity) {
        this.camera = camera;
        this.cameraOrientation = camera.rotation();
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
}
