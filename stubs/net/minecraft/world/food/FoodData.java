// Host stand-in: Minecraft's FoodData (hunger, saturation, exhaustion; natural regeneration).
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5F;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float s) { saturationLevel = s; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float e) { exhaustionLevel = e; }
    public boolean needsFood() { return foodLevel < 20; }

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2F, foodLevel);
    }

    public void addExhaustion(float e) { exhaustionLevel = Math.min(exhaustionLevel + e, 40F); }

    /** One server tick: exhaustion eats saturation then food; full food heals, empty food starves. */
    public void tick(Player player) {
        if (exhaustionLevel > 4F) {
            exhaustionLevel -= 4F;
            if (saturationLevel > 0F) saturationLevel = Math.max(saturationLevel - 1F, 0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // No fast saturation healing and no naturalRegeneration rule here, unlike Minecraft.
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) { player.heal(1F); addExhaustion(6F); tickTimer = 0; }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // Only above 10 health; Minecraft starves to 1 on Normal and to death on Hard.
                if (player.getHealth() > 10F) player.hurt(player.damageSources().starve(), 1F);
                tickTimer = 0;
            }
        } else tickTimer = 0;
    }
}
