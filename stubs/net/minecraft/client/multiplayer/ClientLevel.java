// Host stand-in: Minecraft's ClientLevel (the client's view of one server level).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import org.jetbrains.annotations.Nullable;

/**
 * Design: the stand-in runs client and server in one process, so the client level reads the server level it mirrors:
 * blocks, block entities, time, tick rate and every non-player entity are the server's own objects (always current).
 * Players are the exception: each is a client copy (LocalPlayer for the console player, RemotePlayer for others) with the
 * same id and UUID, refreshed from its server player at the start of every client tick (syncFromServer), so the client
 * keeps its own data attachments, filled by the mod's payloads as in the game.
 */
public class ClientLevel extends Level {
    private static final AABB EVERYWHERE = new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7);

    private final ServerLevel server;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<UUID, AbstractClientPlayer> copies = new LinkedHashMap<>();

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), server.dimensionType(), new ChunkGenerator(server.getMinBuildHeight(), List.of(), 63), server.registryAccess(), true);
        this.server = server;
    }

    /** Stand-in: the server level this one mirrors. */
    public ServerLevel mirrored() { return server; }

    // ---- players: client copies of the server players ----

    @Override public List<AbstractClientPlayer> players() { return players; }

    /**
     * Stand-in: brings the player copies up to date with the server level's players; {@code local} is used for its
     * player (it is put in this level if not yet here), new copies are RemotePlayers; copies of players who left go.
     */
    public void syncFromServer(@Nullable LocalPlayer local) {
        Map<UUID, AbstractClientPlayer> next = new LinkedHashMap<>();
        for (ServerPlayer sp : server.players()) {
            AbstractClientPlayer copy = local != null && local.getUUID().equals(sp.getUUID()) ? local : copies.get(sp.getUUID());
            if (copy == null) copy = new RemotePlayer(this, new GameProfile(sp.getUUID(), sp.getGameProfile().getName()));
            if (copy.level() != this) copy.setLevel(this);
            copy.syncFrom(sp);
            next.put(sp.getUUID(), copy);
        }
        copies.clear();
        copies.putAll(next);
        players.clear();
        players.addAll(next.values());
    }

    @Nullable
    private AbstractClientPlayer copyOf(int id) {
        for (AbstractClientPlayer p : players) if (p.getId() == id) return p;
        return null;
    }

    // ---- entities: the server's, with players replaced by their copies ----

    @Override
    protected List<Entity> entitySnapshot() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.getEntities((Entity) null, EVERYWHERE, e -> true)) {
            if (e instanceof ServerPlayer sp) {
                AbstractClientPlayer copy = copies.get(sp.getUUID());
                if (copy != null) out.add(copy);
            } else {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    @Nullable
    public Entity getEntity(int id) {
        AbstractClientPlayer p = copyOf(id);
        if (p != null) return p;
        Entity e = server.getEntity(id);
        return e instanceof ServerPlayer ? null : e;
    }

    // ---- blocks, time and rules: the server level's ----

    @Override public BlockState getBlockState(BlockPos pos) { return server.getBlockState(pos); }
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return server.getBlockEntity(pos); }
    @Override public boolean noCollision(@Nullable Entity entity, AABB box) { return server.noCollision(entity, box); }
    @Override public BlockHitResult clip(ClipContext ctx) { return server.clip(ctx); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return server.getHeight(type, x, z); }
    @Override public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return server.getHeightmapPos(type, pos); }
    @Override public BlockPos getSharedSpawnPos() { return server.getSharedSpawnPos(); }
    @Override public long getGameTime() { return server.getGameTime(); }
    @Override public long getDayTime() { return server.getDayTime(); }
    @Override public Difficulty getDifficulty() { return server.getDifficulty(); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    @Override public TickRateManager tickRateManager() { return server.tickRateManager(); }

    // ---- effects: particles go to the particle engine, local sounds to the sound manager ----

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z));
    }
}
