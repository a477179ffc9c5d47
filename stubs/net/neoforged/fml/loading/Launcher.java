// Host stand-in's launcher: plays the mod loader (construct, subscribe, lifecycle events), starts the server, logs the player in, runs the console.
package net.neoforged.fml.loading;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.LocalNetwork;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Entry point: {@code java -cp <classes, resources, libraries> net.neoforged.fml.loading.Launcher [player name]}.
 * Standard input feeds the console (see {@link Console}); end of input stops the server.
 */
public final class Launcher {
    /**
     * The registry phase's order: each registry after those its entries may refer to (items name blocks, entity
     * types and armour materials; block entity types name blocks; tabs name items). Registries not listed follow
     * in their creation order.
     */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES, Registries.SOUND_EVENT, Registries.PARTICLE_TYPE,
            Registries.MOB_EFFECT, Registries.ATTRIBUTE, Registries.ARMOR_MATERIAL, Registries.BLOCK,
            Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.STRUCTURE_TYPE, Registries.ITEM,
            Registries.CREATIVE_MODE_TAB);

    final Map<String, ModContainer> mods = new LinkedHashMap<>();
    final ClientPart client = new ClientPart();
    MinecraftServer server;

    private Launcher() {}

    public static void main(String[] args) {
        start(args.length > 0 ? args[0] : "Dev").run(System.in);
    }

    /** Loads the mods, starts the server and logs the player in; the console then acts as that player. */
    public static Console start(String player) {
        // The event bus logs through log4j-api; without an implementation on the classpath, use its simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Launcher l = new Launcher();
        l.loadMods();
        l.startServer();
        l.logIn(player);
        return new Console(l, player);
    }

    // ---- loading ----

    private void loadMods() {
        bootstrapVanilla();
        ModDiscovery.Found found = ModDiscovery.scan();
        for (String name : found.modClasses()) {
            Class<?> c = ModDiscovery.load(name);
            String id = c == null ? null : ModDiscovery.modId(c);
            if (id != null) construct(c, id);
        }
        if (mods.isEmpty()) throw new IllegalStateException("No @Mod class found on the classpath " + System.getProperty("java.class.path"));
        int classes = 0, listeners = 0;
        for (String name : found.subscriberClasses()) {
            Class<?> c = ModDiscovery.load(name);
            if (c == null) continue;
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s == null) continue;
            ModContainer owner = s.modid().isEmpty() ? mods.values().iterator().next() : mods.get(s.modid());
            if (owner == null) continue;
            int n = ModDiscovery.registerSubscriber(c, owner.getEventBus(), NeoForge.EVENT_BUS);
            if (n >= 0) { classes++; listeners += n; }
        }
        log("registered " + listeners + " listeners of " + classes + " @EventBusSubscriber classes");

        registryPhase();
        for (ModContainer m : mods.values()) m.loadConfigs();
        postModBus(new EntityAttributeCreationEvent(DefaultAttributes.table()));
        postModBus(new RegisterSpawnPlacementsEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        client.register(mods.values());
    }

    /** As the game's bootstrap does before any mod loads: the vanilla constants register their entries. */
    private static void bootstrapVanilla() {
        for (Class<?> c : List.of(SoundEvents.class, ParticleTypes.class, MobEffects.class, Attributes.class,
                Blocks.class, EntityType.class, Items.class)) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Builds the mod's bus and container and calls its constructor with what it asks for (bus, container, dist). */
    private void construct(Class<?> modClass, String id) {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(id, modBus);
        mods.put(id, container);
        Constructor<?>[] ctors = modClass.getConstructors();
        if (ctors.length != 1) throw new IllegalStateException(modClass.getName() + " must have exactly one public constructor");
        Class<?>[] types = ctors[0].getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = modBus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException(modClass.getName() + ": unsupported constructor parameter " + types[i].getName());
        }
        try {
            ctors[0].newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + id + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + id, e);
        }
        log("constructed mod " + id + " (" + modClass.getName() + ")");
    }

    /** One RegisterEvent per registry, dependencies first; each DeferredRegister creates its entries in its own event. */
    private void registryPhase() {
        List<Registry<?>> order = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> k : REGISTRY_ORDER) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(k.location());
            if (r != null) order.add(r);
        }
        for (Registry<?> r : BuiltInRegistries.REGISTRY.stream().toList()) if (!order.contains(r)) order.add(r);
        for (Registry<?> r : order) postModBus(new RegisterEvent(r.key(), r));
    }

    private <E extends Event & IModBusEvent> void postModBus(E event) {
        for (ModContainer m : mods.values()) m.getEventBus().post(event);
    }

    // ---- server and players ----

    private void startServer() {
        server = new MinecraftServer(Path.of("").toAbsolutePath());
        LocalNetwork.attach(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** A player logs in at the overworld spawn; the first one is the operator the console plays, with the local client. */
    ServerPlayer logIn(String name) {
        ServerPlayer p = ServerPlayer.named(server, server.overworld(), name);
        if (server.getPlayerList().getPlayerCount() == 0) {
            p.setPermissionLevel(4);
            client.logIn(p, () -> server.getPlayerList().placeNewPlayer(p));
        } else {
            server.getPlayerList().placeNewPlayer(p);
        }
        return p;
    }

    /**
     * One game tick: the server tick (skipped while a pause screen is open, as in single player), dead players
     * respawn (as if they clicked "Respawn" at once), then the client tick and a frame. False when the server paused.
     */
    boolean tick() {
        boolean paused = client.paused();
        if (!paused) server.tickServer();
        respawnDead();
        client.tick();
        return !paused;
    }

    void respawnDead() {
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            if (!p.isDeadOrDying()) continue;
            ServerPlayer fresh = server.getPlayerList().respawn(p, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
            System.out.println(Console.fmt("%s respawned at %s", fresh.getGameProfile().getName(), Console.pos(fresh.position())));
        }
    }

    void stop() {
        client.disconnect();
        server.stopServer();
    }

    static void log(String line) { System.err.println("[loader] " + line); }
}
