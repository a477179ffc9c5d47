// Host stand-in: Minecraft's VillagerData (biome type, profession and level of a villager), by id.
package net.minecraft.world.entity.npc;

public record VillagerData(String type, String profession, int level) {
    public static final VillagerData DEFAULT = new VillagerData("minecraft:plains", "minecraft:none", 1);
}
