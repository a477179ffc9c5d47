/*
 * Saves each player's best tower floor in the overworld's data storage under one name, as a map
 * from UUID to name and floor. record raises or renames an entry and marks the data dirty, top
 * returns the highest floors, and save and load convert the map to NBT with one compound per UUID
 * string.
 */
package com.qualador.eminence.raid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/** Quadro de recordes da Torre: um melhor por jogador, ordenado por andar. Server-only. */
public final class TowerBoard extends SavedData {
    private static final String NAME = "eminence_tower";

    public record Entry(UUID id, String name, int floor) {}

    private final Map<UUID, Entry> best = new HashMap<>();

    private static TowerBoard get(MinecraftServer server) {
        // Loads the saved board, or creates an empty one the first time.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(TowerBoard::new, TowerBoard::load, null), NAME);
    }

    /** Regista o andar alcançado (só sobe; atualiza o nome do jogador). */
    public static void record(MinecraftServer server, ServerPlayer p, int floor) {
        TowerBoard b = get(server);
        Entry cur = b.best.get(p.getUUID());
        // A lower floor still updates a changed name, and Math.max keeps the floor: a best of 12
        // with a new name recorded at floor 9 stays at 12.
        if (cur == null || floor > cur.floor || !cur.name.equals(p.getGameProfile().getName())) {
            b.best.put(p.getUUID(), new Entry(p.getUUID(), p.getGameProfile().getName(),
                    Math.max(floor, cur == null ? 0 : cur.floor)));
            b.setDirty();
        }
    }

    /** Top N por andar, do melhor para o pior. */
    public static List<Entry> top(MinecraftServer server, int n) {
        List<Entry> all = new ArrayList<>(get(server).best.values());
        // Sorted highest floor first; ties keep the HashMap's unspecified order.
        all.sort((a, b) -> b.floor - a.floor);
        return all.subList(0, Math.min(n, all.size()));
    }

    private static TowerBoard load(CompoundTag tag, HolderLookup.Provider lookup) {
        TowerBoard b = new TowerBoard();
        for (String key : tag.getAllKeys()) {
            CompoundTag t = tag.getCompound(key);
            // Each key must be a UUID string, which is the form save writes.
            UUID id = UUID.fromString(key);
            b.best.put(id, new Entry(id, t.getString("name"), t.getInt("floor")));
        }
        return b;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        best.forEach((id, e) -> {
            CompoundTag t = new CompoundTag();
            t.putString("name", e.name);
            t.putInt("floor", e.floor);
            tag.put(id.toString(), t);
        });
        return tag;
    }
}
