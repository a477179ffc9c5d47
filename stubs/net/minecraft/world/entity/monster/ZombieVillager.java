// Host stand-in: Minecraft's ZombieVillager (keeps its villager data for a cure).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Monster {
    /**
     * Starts with no profession; Minecraft picks a random one.
     */
    private VillagerData villagerData = VillagerData.DEFAULT;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) { super(type, level); }

    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) { villagerData = data; }
}
