// Host stand-in: NeoForge's LivingKnockBackEvent (an entity is knocked back: strength and direction may change, or it is cancelled).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    private final float originalStrength;
    private float strength;
    private double ratioX, ratioZ;

    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        super(entity);
        this.originalStrength = strength;
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public float getOriginalStrength() { return originalStrength; }
    public float getStrength() { return strength; }
    public void setStrength(float strength) { this.strength = strength; }
    public double getRatioX() { return ratioX; }
    public void setRatioX(double ratioX) { this.ratioX = ratioX; }
    public double getRatioZ() { return ratioZ; }
    public void setRatioZ(double ratioZ) { this.ratioZ = ratioZ; }
}
