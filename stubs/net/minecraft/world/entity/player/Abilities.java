// Host stand-in: Minecraft's player Abilities (flying, may fly, instant build, invulnerable, may build).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;
}
