package com.qualador.eminence.entity.mob;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A friendly, invulnerable figure showing one member (character id) of either side, drawn in that
 * member's skin. Used by the menu's previews and placeable with /summon; it wanders and looks at
 * players, and abilities never hit it (CastContext).
 */
public class GardenMember extends PathfinderMob {
    /**
     * Synced because the renderer picks the model and texture from it. Always a valid path segment,
     * since it names the texture file.
     */
    private static final EntityDataAccessor<String> MEMBER =
            SynchedEntityData.defineId(GardenMember.class, EntityDataSerializers.STRING);

    public GardenMember(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setInvulnerable(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MEMBER, "shadow");
    }

    public String member() {
        return entityData.get(MEMBER);
    }

    /** Anything that is not a plain lower-case id falls back to "shadow". */
    public void setMember(String id) {
        entityData.set(MEMBER, id != null && id.matches("[a-z0-9_.-]+") ? id : "shadow");
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Member", member());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads "", which setMember turns into "shadow".
        setMember(tag.getString("Member"));
    }
}
