/*
 * Sets up the mod when it loads. The constructor receives the mod event bus and container from the
 * loader. It attaches each deferred register to the bus, registers the server and client config
 * specs, and then bootstraps the character catalogue. MODID and id() supply the namespace for
 * every resource location the mod builds, and DEBUG is read once from a JVM system property.
 */
package com.qualador.eminence;

import com.mojang.logging.LogUtils;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.client.ClientConfig;
import com.qualador.eminence.progression.EminenceConfig;
import com.qualador.eminence.registry.ModArmorMaterials;
import com.qualador.eminence.registry.ModAttachments;
import com.qualador.eminence.registry.ModBlockEntities;
import com.qualador.eminence.registry.ModBlocks;
import com.qualador.eminence.registry.ModCreativeTab;
import com.qualador.eminence.registry.ModEffects;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.registry.ModStructures;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Point d'entree du mod : registres, configs et catalogue des personnages.
 */
@Mod(EminenceMod.MODID)
public class EminenceMod {

    public static final String MODID = "eminence";
    public static final Logger LOGGER = LogUtils.getLogger();
    /** Mode debug, active via la propriete systeme {@code eminence.debug}. */
    public static final boolean DEBUG = Boolean.getBoolean("eminence.debug");

    public EminenceMod(IEventBus modBus, ModContainer container) {
        // --- Registres ---
        ModAttachments.REGISTER.register(modBus);
        // Each REGISTER only queues entries; they are created when the bus fires its registration
        // events, after this constructor returns.
        ModSounds.REGISTER.register(modBus);
        ModParticles.REGISTER.register(modBus);
        ModEntities.REGISTER.register(modBus);
        ModEffects.REGISTER.register(modBus);
        ModStructures.REGISTER.register(modBus);
        ModArmorMaterials.REGISTER.register(modBus);
        ModBlocks.REGISTER.register(modBus);
        ModBlockEntities.REGISTER.register(modBus);
        ModItems.REGISTER.register(modBus);
        ModCreativeTab.REGISTER.register(modBus);

        // Config specifique a Eminence (serveur + client).
        container.registerConfig(ModConfig.Type.SERVER, EminenceConfig.SPEC);
        // The type decides which side loads each spec: SERVER for the world's server, CLIENT for
        // the local game.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        // Amorce le catalogue des personnages.
        ShadowCharacters.bootstrap();
    }

    public static ResourceLocation id(String path) {
        // For example, id("shadow") yields the location eminence:shadow.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
