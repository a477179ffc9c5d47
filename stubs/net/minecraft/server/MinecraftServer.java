// Host stand-in: Minecraft's MinecraftServer (levels from data, player list, tick loop, clock, commands, advancements, loot tables).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private static final int SEA_LEVEL = 63;

    private final Path serverDirectory;
    private final RegistryAccess.Simple registryAccess = new RegistryAccess.Simple();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private long gameTime;
    private long dayTime;
    /**
     * Difficulty stays NORMAL in this stub and has no setter, while the game reads it from the
     * world data and lets it be changed.
     */
    private final Difficulty difficulty = Difficulty.NORMAL;
    private boolean running = true;

    /**
     * Builds the server from the data on the classpath: damage types (the mod's files, then the vanilla ones),
     * the overworld and one level per data/<ns>/dimension file, advancements and loot tables.
     */
    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        ResourceManager data = new ClasspathResourceManager("data");
        loadDamageTypes(data);
        loadLevels(data);
        this.advancements = new ServerAdvancementManager(loadAdvancements(data));
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(loadLootTables(data));
        this.playerList = new PlayerList(this);
    }

    // ---- data loading ----

    private static JsonObject json(Resource r) {
        try (Reader in = r.openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** data/<ns>/<dir>/<name>.json keyed by ns:name. */
    private static Map<ResourceLocation, JsonObject> jsonFiles(ResourceManager data, String dir) {
        Map<ResourceLocation, JsonObject> out = new LinkedHashMap<>();
        data.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((id, r) -> {
            String p = id.getPath();
            out.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), p.substring(dir.length() + 1, p.length() - 5)), json(r));
        });
        return out;
    }

    private void loadDamageTypes(ResourceManager data) {
        Registry<DamageType> reg = registryAccess.getOrCreate(Registries.DAMAGE_TYPE);
        jsonFiles(data, "damage_type").forEach((id, j) ->
                Registry.register(reg, ResourceKey.create(Registries.DAMAGE_TYPE, id), DamageType.fromJson(j)));
        DamageTypes.bootstrap(reg);
    }

    private void loadLevels(ResourceManager data) {
        Map<ResourceLocation, JsonObject> types = jsonFiles(data, "dimension_type");
        Map<ResourceLocation, JsonObject> dims = jsonFiles(data, "dimension");
        ResourceLocation ow = Level.OVERWORLD.location();
        if (!dims.containsKey(ow)) addLevel(Level.OVERWORLD, DimensionType.OVERWORLD, null);
        dims.forEach((id, j) -> {
            DimensionType type = DimensionType.OVERWORLD;
            if (j.has("type")) {
                JsonObject t = types.get(ResourceLocation.parse(j.get("type").getAsString()));
                if (t != null) type = DimensionType.fromJson(t);
            }
            addLevel(ResourceKey.create(Registries.DIMENSION, id), type, j.getAsJsonObject("generator"));
        });
    }

    /** A flat generator: the "minecraft:flat" layers if given, else bedrock at the bottom and stone up to y 63. */
    private void addLevel(ResourceKey<Level> key, DimensionType type, @Nullable JsonObject generator) {
        List<BlockState> layers = new ArrayList<>();
        JsonObject settings = generator != null && generator.has("settings") && generator.get("settings").isJsonObject()
                ? generator.getAsJsonObject("settings") : null;
        if (settings != null && settings.has("layers")) {
            for (var e : settings.getAsJsonArray("layers")) {
                JsonObject l = e.getAsJsonObject();
                BlockState s = blockById(l.get("block").getAsString());
                int h = l.has("height") ? l.get("height").getAsInt() : 1;
                for (int i = 0; i < h; i++) layers.add(s);
            }
        } else {
            layers.add(Blocks.BEDROCK.defaultBlockState());
            for (int y = type.minY() + 1; y <= SEA_LEVEL; y++) layers.add(Blocks.STONE.defaultBlockState());
        }
        levels.put(key, new ServerLevel(this, key, type, new ChunkGenerator(type.minY(), layers, SEA_LEVEL)));
    }

    private static BlockState blockById(String id) {
        Block stone = Blocks.STONE; // makes sure the vanilla blocks are registered
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        // An unknown block id falls back to stone in this stub, while the game's codec rejects a
        // flat layer whose block id is not registered.
        if (b == null || (b == Blocks.AIR && !id.endsWith("air"))) b = stone;
        return b.defaultBlockState();
    }

    private static List<AdvancementHolder> loadAdvancements(ResourceManager data) {
        List<AdvancementHolder> out = new ArrayList<>();
        jsonFiles(data, "advancement").forEach((id, j) -> out.add(new AdvancementHolder(id, Advancement.fromJson(j))));
        return out;
    }

    private static Map<ResourceLocation, LootTable> loadLootTables(ResourceManager data) {
        Map<ResourceLocation, LootTable> out = new LinkedHashMap<>();
        jsonFiles(data, "loot_table").forEach((id, j) -> out.put(id, LootTable.fromJson(j)));
        return out;
    }

    // ---- accessors ----

    public RegistryAccess registryAccess() { return registryAccess; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public GameRules getGameRules() { return gameRules; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public Path getServerDirectory() { return serverDirectory; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    /**
     * These four answers are fixed in this stub, while the game derives them from how the server
     * was started and from its settings.
     */
    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public boolean isPublished() { return false; }
    public boolean isPvpAllowed() { return true; }

    /** The world's game time and day time (shared by all levels). */
    public long gameTime() { return gameTime; }
    public long dayTime() { return dayTime; }

    public Difficulty getWorldDifficulty() { return difficulty; }

    /** Queues a task to run on the server thread at the start of the next tick. */
    public void execute(Runnable task) { pendingTasks.add(task); }

    // ---- ticking ----

    public void tickServer() { tickServer(() -> true); }

    /**
     * One server tick: queued tasks, ServerTickEvent.Pre, the clock (unless frozen), every level's entities,
     * then its ticking block entities, every player (EntityTickEvent.Pre, Player.tick with PlayerTickEvent.Pre/Post),
     * removal of dead and discarded entities, tracking, then ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (Runnable r; (r = pendingTasks.poll()) != null; ) r.run();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        if (tickRateManager.runsNormally()) {
            gameTime++;
            // Day time advances on every unfrozen tick in this stub, ignoring the doDaylightCycle
            // game rule, while the game checks that rule before advancing it.
            dayTime++;
        }
        Collection<ServerLevel> all = List.copyOf(levels.values());
        for (ServerLevel l : all) l.tickEntities();
        for (ServerLevel l : all) l.tickBlockEntities();
        for (ServerLevel l : all) l.tickPlayers();
        for (ServerLevel l : all) {
            l.removeDeadAndDiscarded();
            l.updateTracking();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** Stops the server: ServerStoppingEvent, everyone logs out, ServerStoppedEvent. */
    public void stopServer() {
        // Nothing is saved when the server stops in this stub, while the game also saves players
        // and levels.
        if (!running) return;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
