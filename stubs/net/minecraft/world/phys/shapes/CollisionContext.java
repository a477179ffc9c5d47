// Host stand-in: Minecraft's CollisionContext (who is asking for a shape; carries the entity if any).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public interface CollisionContext {
    @Nullable Entity getEntity();

    static CollisionContext empty() { return () -> null; }
    static CollisionContext of(Entity entity) { return () -> entity; }
}
