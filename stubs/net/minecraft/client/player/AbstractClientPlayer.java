// Host stand-in: Minecraft's AbstractClientPlayer (the client's copy of a player, kept in step with the server player).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractClientPlayer extends Player {
    public ClientLevel clientLevel;
    private GameType gameMode = GameType.SURVIVAL;
    @Nullable private ServerPlayer source;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at the origin with yaw zero; the game places a new client player at the level's
        // shared spawn position and angle.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
        PlayerAnimationAccess.init(this);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (level instanceof ClientLevel cl) clientLevel = cl;
    }

    /**
     * Game mode comes from the field syncFrom sets, so it reads survival before the first sync;
     * the game reads it from the player's tab-list entry.
     */
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    /** Every player wears the default wide skin of the stand-in (no skins are downloaded). */
    public PlayerSkin getSkin() {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null, PlayerSkin.Model.WIDE, false);
    }

    // Riding is not copied (it would add the copy to the server vehicle's passengers): it is read from the server player.
    @Override @Nullable public Entity getVehicle() { return source != null ? source.getVehicle() : super.getVehicle(); }
    @Override public boolean isPassenger() { return source != null ? source.isPassenger() : super.isPassenger(); }

    /** Stand-in: copies the server player's state, as the game's packets would (data attachments are left alone: payloads sync them). */
    public void syncFrom(ServerPlayer sp) {
        this.source = sp;
        if (getId() != sp.getId()) setId(sp.getId());
        gameMode = sp.gameType();
        for (AttributeInstance si : sp.getAttributes().getSyncableAttributes()) {
            AttributeInstance ci = getAttributes().getInstance(si.getAttribute());
            if (ci != null) ci.replaceFrom(si);
        }
        setPos(sp.getX(), sp.getY(), sp.getZ());
        xo = sp.xo; yo = sp.yo; zo = sp.zo;
        xOld = sp.xOld; yOld = sp.yOld; zOld = sp.zOld;
        setYRot(sp.getYRot());
        setXRot(sp.getXRot());
        yRotO = sp.yRotO; xRotO = sp.xRotO;
        yBodyRot = sp.yBodyRot; yBodyRotO = sp.yBodyRotO;
        yHeadRot = sp.yHeadRot; yHeadRotO = sp.yHeadRotO;
        setDeltaMovement(sp.getDeltaMovement());
        setOnGround(sp.onGround());
        horizontalCollision = sp.horizontalCollision;
        verticalCollision = sp.verticalCollision;
        fallDistance = sp.fallDistance;
        tickCount = sp.tickCount;
        invulnerableTime = sp.invulnerableTime;
        hurtTime = sp.hurtTime;
        hurtDuration = sp.hurtDuration;
        deathTime = sp.deathTime;
        swinging = sp.swinging;
        swingTime = sp.swingTime;
        swingingArm = sp.swingingArm;
        attackAnim = sp.attackAnim;
        oAttackAnim = sp.oAttackAnim;
        setPose(sp.getPose());
        setShiftKeyDown(sp.isShiftKeyDown());
        setSprinting(sp.isSprinting());
        setNoGravity(sp.isNoGravity());
        setInvulnerable(sp.isInvulnerable());
        setGlowingTag(sp.hasGlowingTag());
        setSilent(sp.isSilent());
        setRemainingFireTicks(sp.getRemainingFireTicks());
        setTicksFrozen(sp.getTicksFrozen());
        setCustomName(sp.getCustomName());
        syncEffects(sp);
        setInvisible(sp.isInvisible());
        setHealth(sp.getHealth());
        setAbsorptionAmount(sp.getAbsorptionAmount());
        Abilities a = getAbilities(), b = sp.getAbilities();
        a.invulnerable = b.invulnerable;
        a.flying = b.flying;
        a.mayfly = b.mayfly;
        a.instabuild = b.instabuild;
        a.mayBuild = b.mayBuild;
        getFoodData().setFoodLevel(sp.getFoodData().getFoodLevel());
        getFoodData().setSaturation(sp.getFoodData().getSaturationLevel());
        Inventory mine = getInventory(), theirs = sp.getInventory();
        for (int i = 0; i < theirs.getContainerSize(); i++) mine.setItem(i, theirs.getItem(i).copy());
        mine.selected = theirs.selected;
    }

    private void syncEffects(ServerPlayer sp) {
        List<Holder<MobEffect>> gone = new ArrayList<>();
        // Effects the server player no longer has go first; each server effect is then added again
        // as a copy, replacing any of the same type.
        for (Holder<MobEffect> e : getActiveEffectsMap().keySet()) if (!sp.hasEffect(e)) gone.add(e);
        gone.forEach(this::removeEffect);
        for (MobEffectInstance i : sp.getActiveEffects()) forceAddEffect(new MobEffectInstance(i), null);
    }
}
