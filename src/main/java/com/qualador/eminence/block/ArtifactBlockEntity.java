package com.qualador.eminence.block;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModBlockEntities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The settings of an Eye or Fragment of Greed, edited by its owner through ArtifactScreen
 * (ArtifactAction packets) and sent back to clients through the block-entity update tag.
 */
public class ArtifactBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Share of a victim's max mana taken each second. 5% is a little above what the kits regenerate
     * (about 3-4% of max per second), so a victim slowly loses ground instead of regen erasing the
     * drain, while a full pool still lasts well over 20 s.
     */
    private static final float DRAIN = 0.05f;
    /** An eye's store is full at this much mana (the screen's bar). */
    private static final float EYE_STORE = 6000;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    @Nullable private UUID owner;
    private boolean active;
    private boolean spareOwner = true;
    /** Reach in blocks; the screen steps it by 2. */
    private int radius = 8;
    /** A fragment's drain cap in percent; the screen steps it by 5. */
    private int cap = 25;
    /** An eye's store of mana; the screen shows it out of 6000. */
    private float stored;
    /** Spared players, uuid to name, in the order they were added. */
    private final Map<UUID, String> exempt = new LinkedHashMap<>();

    public ArtifactBlockEntity(BlockPos pos, BlockState state) {
        // One class serves both types; the block says which one this is.
        super(state.getBlock() instanceof ArtifactBlock b && b.eye()
                ? ModBlockEntities.EYE_OF_GREED.get() : ModBlockEntities.FRAGMENT_OF_GREED.get(), pos, state);
    }

    public @Nullable UUID owner() { return owner; }
    public boolean active() { return active; }
    public boolean spareOwner() { return spareOwner; }
    public boolean eye() { return getType() == ModBlockEntities.EYE_OF_GREED.get(); }
    public int radius() { return radius; }
    public int cap() { return cap; }
    public float stored() { return stored; }
    public Map<UUID, String> exempt() { return exempt; }

    void setOwner(UUID id) {
        owner = id;
        changed();
    }

    /**
     * One screen action: 0 toggles active, 1 adds arg to the radius, 2 adds arg to the cap
     * (fragment), 3 toggles the spared player given as "uuid|name", 4 absorbs the store into the
     * player's mana (eye), 5 toggles sparing the owner. Only the owner may act, or anyone while the
     * artifact has no owner.
     */
    public void act(ServerPlayer sp, int action, String arg) {
        if (owner != null && !owner.equals(sp.getUUID())) return;
        try {
            switch (action) {
                case 0 -> active = !active;
                case 1 -> radius = Mth.clamp(radius + Integer.parseInt(arg), 2, 32);
                case 2 -> cap = Mth.clamp(cap + Integer.parseInt(arg), 0, 100);
                case 3 -> {
                    String[] p = arg.split("\\|", 2);
                    UUID id = UUID.fromString(p[0]);
                    if (exempt.remove(id) == null) exempt.put(id, p[1]);
                }
                case 4 -> {
                    ShadowCharacter ch = ShadowService.character(sp);
                    if (!eye() || ch == null) return;
                    ShadowData d = ShadowService.data(sp);
                    // Fills the mana pool up to its maximum; what does not fit stays stored.
                    float take = Math.max(0, Math.min(stored, ShadowService.maxMana(ch, d.current()) - d.mana()));
                    d.setMana(d.mana() + take);
                    stored -= take;
                    ShadowService.sync(sp);
                }
                case 5 -> spareOwner = !spareOwner;
                default -> { return; }
            }
        } catch (RuntimeException e) {
            // A malformed number, uuid or entry from the client changes nothing.
            return;
        }
        changed();
    }

    /**
     * Once a second while active, takes DRAIN of each nearby player's max mana (players with a character
     * within the radius, not spared, the owner only when not spareOwner). An eye keeps it in its store, up
     * to 6000; a fragment never takes a player below (100 - cap)% of their max and gives it to its owner
     * (up to their max) when they are in this level with a character, else it is lost.
     */
    void serverTick() {
        if (!active || !(level instanceof ServerLevel sl) || sl.getGameTime() % 20 != 0) return;
        ServerPlayer to = owner != null && sl.getPlayerByUUID(owner) instanceof ServerPlayer o && ShadowService.character(o) != null ? o : null;
        boolean moved = false;
        for (ServerPlayer sp : sl.players()) {
            ShadowCharacter ch = ShadowService.character(sp);
            if (ch == null || exempt.containsKey(sp.getUUID()) || spareOwner && sp.getUUID().equals(owner)
                    || sp.distanceToSqr(worldPosition.getCenter()) > radius * radius) continue;
            ShadowData d = ShadowService.data(sp);
            float max = ShadowService.maxMana(ch, d.current());
            float room = eye() ? EYE_STORE - stored : d.mana() - max * (100 - cap) / 100f;
            float take = Math.min(Math.min(max * DRAIN, d.mana()), room);
            if (take <= 0) continue;
            d.setMana(d.mana() - take);
            ShadowService.sync(sp);
            moved = true;
            if (eye()) stored += take;
            else if (to != null) {
                ShadowData od = ShadowService.data(to);
                od.setMana(Math.min(ShadowService.maxMana(ShadowService.character(to), od.current()), od.mana() + take));
            }
        }
        if (!moved) return;
        if (to != null && !eye()) ShadowService.sync(to);
        if (eye()) changed();
    }

    /** Marks the block entity for saving and sends its update tag to the clients that see it. */
    private void changed() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("Active", active);
        tag.putBoolean("SpareOwner", spareOwner);
        tag.putInt("Radius", radius);
        tag.putInt("Cap", cap);
        tag.putFloat("Stored", stored);
        CompoundTag ex = new CompoundTag();
        exempt.forEach((id, name) -> ex.putString(id.toString(), name));
        tag.put("Exempt", ex);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Also runs on the client for every update, so every field is overwritten.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        active = tag.getBoolean("Active");
        spareOwner = tag.getBoolean("SpareOwner");
        radius = tag.getInt("Radius");
        cap = tag.getInt("Cap");
        stored = tag.getFloat("Stored");
        exempt.clear();
        CompoundTag ex = tag.getCompound("Exempt");
        for (String k : ex.getAllKeys()) exempt.put(UUID.fromString(k), ex.getString(k));
    }

    /** The whole state goes to the client, both when its chunk is sent and on every change. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** No animation controllers: the model is drawn still. */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
