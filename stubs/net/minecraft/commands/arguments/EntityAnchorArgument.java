// Host stand-in: Minecraft's EntityAnchorArgument (only its Anchor: an entity's feet or eyes).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET, EYES;

        /** The anchor point of the entity. */
        public Vec3 apply(Entity e) { return this == EYES ? e.getEyePosition() : e.position(); }
    }
}
