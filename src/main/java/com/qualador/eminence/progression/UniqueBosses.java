package com.qualador.eminence.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One-at-a-time gate for unique bosses, persisted in the overworld's saved
 * data. Maps an encounter key to the UUID currently holding it; the first
 * claimant wins until the key is released.
 */
public final class UniqueBosses extends SavedData {
    private static final String NAME = "eminence_unique_bosses";
    private final Map<String, UUID> holders = new HashMap<>();

    private static UniqueBosses get(MinecraftServer server) {
        // Created empty on first use.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(UniqueBosses::new, UniqueBosses::load, null), NAME);
    }

    /** True if {@code id} may take {@code key} (unclaimed or already theirs). */
    public static boolean claim(MinecraftServer server, String key, UUID id) {
        UniqueBosses d = get(server);
        UUID cur = d.holders.get(key);
        // The first claimant takes the key, and the change is marked for saving.
        if (cur == null) {
            d.holders.put(key, id);
            d.setDirty();
            return true;
        }
        // A repeat claim by the current holder succeeds and changes nothing.
        return cur.equals(id);
    }

    /** Frees {@code key} if {@code id} holds it. */
    public static void release(MinecraftServer server, String key, UUID id) {
        UniqueBosses d = get(server);
        // Only the holder can release; calls from anyone else do nothing.
        if (id.equals(d.holders.get(key))) {
            d.holders.remove(key);
            d.setDirty();
        }
    }

    private static UniqueBosses load(CompoundTag t, HolderLookup.Provider lookup) {
        UniqueBosses d = new UniqueBosses();
        // Only entries stored as UUIDs are loaded; other tags are skipped.
        for (String k : t.getAllKeys()) if (t.hasUUID(k)) d.holders.put(k, t.getUUID(k));
        return d;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider lookup) {
        // Encounter keys are written directly as top-level tag names.
        holders.forEach(t::putUUID);
        return t;
    }
}
