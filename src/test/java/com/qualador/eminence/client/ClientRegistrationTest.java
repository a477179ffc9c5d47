/*
 * Checks what the mod's client and common registration left in the running game. It checks that
 * every eminence entity type and both artifact blocks get a renderer, and that each player skin
 * renderer carries the beast and V1 layers. It also checks that each mod key is bound once, that
 * the particles build GlowParticle, that the GUI layers come in an exact order and that every FX
 * texture has fixed buffers. Last, it checks the dry jigsaw structure type and the spawn
 * placements. Each test reaches the client through Minecraft.getInstance() and the server level
 * through Game.
 */
package com.qualador.eminence.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.Game;
import com.qualador.eminence.block.ArtifactBlockEntity;
import com.qualador.eminence.client.particle.GlowParticle;
import com.qualador.eminence.client.render.BeastLayer;
import com.qualador.eminence.client.render.FxDraw;
import com.qualador.eminence.client.render.ModRenderTypes;
import com.qualador.eminence.client.render.V1Layer;
import com.qualador.eminence.registry.ModBlocks;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModStructures;
import com.qualador.eminence.worldgen.DryJigsawStructure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

/** What the client registration handlers, the structure type and the spawn rules gave the host. */
class ClientRegistrationTest {
    /**
     * Every entity type held in ModEntities gets an entity renderer, the two artifact blocks get
     * block entity renderers, and each player skin renderer has both form layers.
     */
    @Test
    void everyEntityAndArtifactHasARendererAndPlayersGetTheFormLayers() throws Exception {
        Game.console();
        Minecraft mc = Minecraft.getInstance();
        ServerLevel level = Game.server().overworld();
        int types = 0;
        for (Field f : ModEntities.class.getFields()) {
            // Fields that are not a DeferredHolder of an EntityType are skipped, so other
            // constants in ModEntities do not count.
            if (!(f.get(null) instanceof DeferredHolder<?, ?> h && h.get() instanceof EntityType<?> type)) continue;
            // The dispatcher looks renderers up by entity, so a live instance is created in the
            // overworld; the failure message is the registry id.
            assertNotNull(mc.getEntityRenderDispatcher().getRenderer(type.create(level)), h.getId().toString());
            types++;
        }
        // If an eminence type is registered but not held in a public ModEntities field, the loop
        // count falls short of the registry count and this fails.
        assertEquals(BuiltInRegistries.ENTITY_TYPE.keySet().stream().filter(id -> id.getNamespace().equals("eminence")).count(), types);
        for (var block : List.of(ModBlocks.EYE_OF_GREED, ModBlocks.FRAGMENT_OF_GREED))
            assertNotNull(mc.getBlockEntityRenderDispatcher().getRenderer(
                    new ArtifactBlockEntity(BlockPos.ZERO, block.get().defaultBlockState())), block.getId().toString());
        // The layer list is not public, so it is read by reflection; a missing field name makes
        // getDeclaredField throw and fails the test.
        Field layers = LivingEntityRenderer.class.getDeclaredField("layers");
        layers.setAccessible(true);
        for (var skin : mc.getEntityRenderDispatcher().getSkinMap().values()) {
            // Layers are compared by class, so subclasses of BeastLayer or V1Layer would not
            // match.
            List<Class<?>> kinds = ((List<?>) layers.get(skin)).stream().<Class<?>>map(Object::getClass).toList();
            assertTrue(kinds.contains(BeastLayer.class) && kinds.contains(V1Layer.class), kinds.toString());
        }
    }

    @Test
    void keysParticlesGuiLayersAndFxBuffersAreRegistered() {
        Game.console();
        Minecraft mc = Minecraft.getInstance();
        List<KeyMapping> mine = new ArrayList<>(Arrays.asList(ModKeys.ABILITIES));
        mine.addAll(Arrays.asList(ModKeys.COMBAT_KEYS));
        mine.addAll(List.of(ModKeys.REBORN, ModKeys.CANON, ModKeys.MENU, ModKeys.GEAR));
        List<KeyMapping> options = Arrays.asList(mc.options.keyMappings);
        // Matches by identity, so a key that is missing or added twice gives a count other than 1.
        for (KeyMapping k : mine) assertEquals(1, options.stream().filter(o -> o == k).count(), k.getName());

        // A zero-velocity particle at y 65; getting a GlowParticle proves the mod's provider, not
        // some other one, built it.
        for (var type : List.of(ModParticles.SHADOW_MOTE, ModParticles.SHADOW_SPARK, ModParticles.ATOMIC_MOTE))
            assertInstanceOf(GlowParticle.class, mc.particleEngine.createParticle(type.get(), 0, 65, 0, 0, 0, 0), type.getId().toString());
        // CHARGE_MOTE takes a colour option, so it is built through ColorParticleOption with a
        // packed ARGB int rather than used bare.
        assertInstanceOf(GlowParticle.class, mc.particleEngine.createParticle(
                ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), 0xFF80C0FF), 0, 65, 0, 0, 0, 0));

        // Impact under everything; the vignette over the camera overlays, the HUD over the hotbar, the duel
        // ribbon over the boss bars; flash and cinematic on top, the cinematic last.
        List<String> order = mc.gui.layers().stream().map(RegisterGuiLayersEvent.NamedLayer::name).map(ResourceLocation::toString).toList();
        // Any added, dropped or reordered layer fails this exact match; the list runs in draw
        // order, first drawn first.
        assertEquals(List.of("eminence:impact", "minecraft:camera_overlays", "eminence:vignette", "minecraft:hotbar", "eminence:hud",
                "minecraft:boss_overlay", "eminence:duel", "eminence:flash", "eminence:cinematic"), order);

        var fixed = mc.renderBuffers().fixedBuffers().keySet();
        // Set membership uses equals, so glow and shade must return render types equal to the ones
        // given fixed buffers.
        for (ResourceLocation tex : FxDraw.TEXTURES)
            assertTrue(fixed.contains(ModRenderTypes.glow(tex)) && fixed.contains(ModRenderTypes.shade(tex)), tex.toString());
    }

    @Test
    void structureTypeAndSpawnRules() {
        Game.console();
        // A lookup by id must give the very object the deferred holder holds, and its codec must
        // be DryJigsawStructure's.
        var type = BuiltInRegistries.STRUCTURE_TYPE.get(EminenceMod.id("dry_jigsaw"));
        assertSame(ModStructures.DRY_JIGSAW.get(), type);
        assertSame(DryJigsawStructure.CODEC, type.codec());

        // The five natural spawners stand on the ground and follow the monster rule (dark, not peaceful);
        // mobs without a rule (the bosses) are unrestricted.
        ServerLevel level = Game.server().overworld();
        BlockPos pos = new BlockPos(1000, 64, 1000); // on the flat stone ground
        for (var holder : List.of(ModEntities.CORRUPTED_WOLF, ModEntities.CHILD_OF_THE_FIRST, ModEntities.CULT_KNIGHT,
                ModEntities.IMPOSTOR, ModEntities.GARDEN_AGENT)) {
            EntityType<?> t = holder.get();
            assertEquals(SpawnPlacementTypes.ON_GROUND, SpawnPlacements.getPlacementType(t), holder.getId().toString());
            assertEquals(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnPlacements.getHeightmapType(t));
            // A natural spawn check passes only at night, so the expected result follows the
            // level's current daylight.
            assertEquals(!level.isDay(), SpawnPlacements.checkSpawnRules(t, level, MobSpawnType.NATURAL, pos, level.random));
        }
        assertEquals(SpawnPlacementTypes.NO_RESTRICTIONS, SpawnPlacements.getPlacementType(ModEntities.JUGGERNAUT.get()));
        // With no placement rule the boss passes the check at any time of day.
        assertTrue(SpawnPlacements.checkSpawnRules(ModEntities.JUGGERNAUT.get(), level, MobSpawnType.NATURAL, pos, level.random));
    }
}
