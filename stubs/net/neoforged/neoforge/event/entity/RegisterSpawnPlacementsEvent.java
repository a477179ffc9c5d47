// Host stand-in: NeoForge's RegisterSpawnPlacementsEvent (mod bus; natural spawn rules per entity type, written to SpawnPlacements).
package net.neoforged.neoforge.event.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public enum Operation { OR, AND, REPLACE }

    /** One type's rule: where it may spawn, the heightmap used, and the predicate. */
    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {}

    private final Map<EntityType<?>, Placement<?>> placements = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placementType, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Placement<T> old = (Placement<T>) placements.get(type);
        if (old == null || operation == Operation.REPLACE) {
            put(type, new Placement<>(placementType, heightmap, predicate));
            return;
        }
        SpawnPlacements.SpawnPredicate<T> a = old.predicate();
        SpawnPlacements.SpawnPredicate<T> combined = operation == Operation.AND
                ? (t, level, reason, pos, random) -> a.test(t, level, reason, pos, random) && predicate.test(t, level, reason, pos, random)
                : (t, level, reason, pos, random) -> a.test(t, level, reason, pos, random) || predicate.test(t, level, reason, pos, random);
        put(type, new Placement<>(old.placementType(), old.heightmap(), combined));
    }

    /** Keeps the rule here (for later AND/OR) and hands it to SpawnPlacements, which the spawn code reads. */
    private <T extends Entity> void put(EntityType<T> type, Placement<T> p) {
        placements.put(type, p);
        SpawnPlacements.register(type, p.placementType(), p.heightmap(), p.predicate());
    }
}
