package com.qualador.eminence.entity.mob;

import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.UniqueBosses;
import com.qualador.eminence.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Bosses that can be sealed. Outside the final stage, falling below the seal threshold
 * restores the boss to full health and starts its final stage; in the final stage it is
 * "downed" instead and stands still while players holding the seal nearby fill a seal
 * bar. A completed seal kills the boss; if the window runs out, it recovers.
 */
public abstract class SealedBoss extends GeoBoss {

    /**
     * Synced so that downed() reads the same on the client as on the server.
     */
    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(SealedBoss.class, EntityDataSerializers.BOOLEAN);
    /** Time (ticks) to complete the seal before the boss raises again. */
    private static final int WINDOW = 600;
    /** Percent of max health the boss recovers with when the seal window runs out. */
    private static final int RECOVER_TO_PERCENT = 30;
    /** Seal progress per active sealer per server tick. */
    private static final float RATE = 0.012F;
    /** Fraction of max health at which the boss is downed. */
    public static final float SEAL_AT = 0.05F;

    private int window;
    private float progress;
    private final Map<UUID, Integer> sealers = new HashMap<>();

    /** While set, hurt() and setHealth() let damage through (the seal itself killing). */
    private boolean releasing;

    protected SealedBoss(EntityType<? extends Monster> type, Level level, BossEvent.BossBarColor color) {
        super(type, level, color);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DOWNED, false);
    }

    /** True while the boss is downed and can be sealed. */
    public boolean downed() {
        return entityData.get(DOWNED);
    }

    protected abstract String powerKey();

    protected abstract boolean finalStage();

    protected abstract void enterFinalStage(ServerLevel sl);

    /** A strike that ignores the target's invulnerability frames, with a 25% bonus. */
    protected boolean hitHard(LivingEntity e, float base) {
        // Zeroing the invulnerability timer lets a strike land even right after another hit. A
        // base of 10 deals 12.5.
        e.invulnerableTime = 0;
        return e.hurt(damageSources().mobAttack(this), base * 1.25F);
    }

    public static boolean holdsSeal(Player p) {
        Item seal = ModItems.HEROES_SEAL.get();
        return p.getMainHandItem().is(seal) || p.getOffhandItem().is(seal);
    }

    /** Fired (SERVER side) when the boss downs. */
    protected void onDowned(ServerLevel sl) {}

    /** Fired (SERVER side) when the boss recovers from being downed. */
    protected void onRecovered(ServerLevel sl) {}

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (downed() && !releasing && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false; // downed: only the seal can finish it
        }
        // Damage that bypasses invulnerability (/kill, the void) lets the kill through.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // With releasing set, setHealth no longer holds the boss at the threshold, so this
            // damage can bring health to zero.
            releasing = true;
        }
        return super.hurt(source, amount);
    }

    /** Below the seal threshold the boss either starts its final stage at full health or,
     *  already in the final stage, is held at the threshold and downed. */
    @Override
    public void setHealth(float health) {
        // Checked only on the server, and only while max health is positive. With max health 400,
        // the threshold is 20, so a call with 15 is raised back to 20.
        if (!level().isClientSide && !releasing && health < getMaxHealth() * SEAL_AT && getMaxHealth() > 0) {
            if (!finalStage() && level() instanceof ServerLevel sl) {
                // Full health is set before enterFinalStage runs. Players within 96 blocks get the
                // message.
                super.setHealth(getMaxHealth()); // second life
                var msg = Component.translatable("boss.eminence.second_life",
                        getType().getDescription().copy().withStyle(ChatFormatting.DARK_RED))
                        .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
                for (ServerPlayer p : sl.players()) {
                    if (p.distanceTo(this) < 96) p.sendSystemMessage(msg);
                }
                enterFinalStage(sl);
                return;
            }
            // In the final stage the boss is held at exactly the threshold. goDown runs only on
            // the first crossing, so later hits do not restart the window.
            super.setHealth(getMaxHealth() * SEAL_AT);
            if (!downed() && level() instanceof ServerLevel sl) goDown(sl);
            return;
        }
        super.setHealth(health);
    }

    private void goDown(ServerLevel sl) {
        entityData.set(DOWNED, true);
        // Each downing starts a fresh window, zero progress and no sealers.
        window = WINDOW;
        progress = 0;
        sealers.clear();
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        playSound(SoundEvents.WITHER_HURT, 2.5F, 0.5F);
        var msg = Component.translatable("boss.eminence.downed",
                getType().getDescription().copy().withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.GOLD);
        for (ServerPlayer p : sl.players()) {
            if (p.distanceTo(this) < 64) p.sendSystemMessage(msg);
        }
        // boss bar now reports seal progress, not hp
        bossBar.setName(Component.translatable("boss.eminence.seal_bar", getType().getDescription(), 0));
        bossBar.setColor(BossEvent.BossBarColor.YELLOW);
        onDowned(sl);
    }

    @Override
    public net.minecraft.world.InteractionResult mobInteract(Player player,
                                                             net.minecraft.world.InteractionHand hand) {
        // Main-hand use within 6 blocks counts. The refusal message appears when the player is not
        // yet a sealer, or on every 10th tick.
        if (downed() && hand == net.minecraft.world.InteractionHand.MAIN_HAND
                && !level().isClientSide && player.distanceTo(this) < 6) {
            if (holdsSeal(player)) {
                // Refresh the visit stamp; the seal itself progresses server-side per tick
                // while the seal sits within reach (see customServerAiStep).
                sealers.put(player.getUUID(), tickCount);
            } else if (tickCount % 10 == 0 || !sealers.containsKey(player.getUUID())) {
                player.displayClientMessage(Component.translatable("boss.eminence.need_seal")
                        .withStyle(ChatFormatting.RED), true);
            }
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // Any other interaction with a downed boss is consumed here, so the base behaviour never
        // runs.
        return downed() ? net.minecraft.world.InteractionResult.SUCCESS
                : super.mobInteract(player, hand);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The claim is released only for removal reasons that destroy the entity. Unloading or
        // changing dimension keeps it.
        if (reason.shouldDestroy() && level() instanceof ServerLevel sl) {
            UniqueBosses.release(sl.getServer(), powerKey(), getUUID());
        }
        super.remove(reason);
    }

    @Override
    protected void customServerAiStep() {
        if (dormant() && level() instanceof ServerLevel sl
                && !UniqueBosses.claim(sl.getServer(), powerKey(), getUUID())) {
            // If another boss already holds the claim on this power, this one removes itself.
            discard();
            return;
        }
        super.customServerAiStep();
        if (!downed() || !(level() instanceof ServerLevel sl)) return; // sealing only while downed

        getNavigation().stop();
        setDeltaMovement(0, getDeltaMovement().y, 0);

        // Sneaking within reach of the boss while holding the seal counts as sealing.
        for (Player p : sl.players()) {
            // Stamping needs the player within 5 blocks. Counting a sealer as active allows up to
            // 6, which gives a little slack.
            if (p.isShiftKeyDown() && !p.isSpectator() && p.distanceTo(this) <= 5 && holdsSeal(p)) {
                sealers.put(p.getUUID(), tickCount);
            }
        }
        // Entries are dropped when their player is not in this level or no longer holds the seal
        // in either hand.
        sealers.entrySet().removeIf(e -> {
            Player p = sl.getPlayerByUUID(e.getKey());
            return p == null || !holdsSeal(p);
        });
        int active = 0;
        for (var e : sealers.entrySet()) {
            // A stamp older than 6 ticks no longer counts, so sealers must keep sneaking or using
            // the boss.
            if (tickCount - e.getValue() > 6) continue; // lost recent contact
            Player p = sl.getPlayerByUUID(e.getKey());
            if (p == null || p.distanceTo(this) > 6) continue;
            active++;
            if (tickCount % 2 == 0) { // beam of light from the sealer to the boss
                Vec3 from = p.getEyePosition().add(p.getLookAngle().scale(0.6)).add(0, -0.4, 0);
                Vec3 to = getBoundingBox().getCenter();
                // Points at i/8 for i = 1..7 lie strictly between the sealer and the boss.
                for (int i = 1; i < 8; i++) {
                    Vec3 m = from.lerp(to, i / 8.0);
                    sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                            m.x, m.y, m.z, 1, 0.02, 0.02, 0.02, 0);
                }
            }
        }
        progress += RATE * active;
        if (tickCount % 20 == 0) {
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, position().add(0, 0.1, 0),
                    0, 0, 0, 3.5F + progress * 3F, 18, 0xFFFFD27A);
            if (active == 0) playSound(SoundEvents.BEACON_AMBIENT, 1.2F, 0.6F);
        }
        if (active > 0 && tickCount % 5 == 0) {
            playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.4F, 0.6F + progress);
        }
        bossBar.setName(Component.translatable("boss.eminence.seal_bar", getType().getDescription(),
                Math.min(100, Math.round(progress * 100))));
        bossBar.setProgress(Math.min(1F, progress));

        // Completion is checked before the window counts down, so a seal finished on the last tick
        // still wins.
        if (progress >= 1F) {
            seal(sl);
            return;
        }
        // The window counts only downed ticks. Starting from 600, recovery happens on the 600th.
        if (--window <= 0) recover(sl);
    }

    private void recover(ServerLevel sl) {
        entityData.set(DOWNED, false);
        sealers.clear();
        // Uses super.setHealth to skip the threshold override. With max health 400, the boss
        // recovers at 120.
        super.setHealth(getMaxHealth() * RECOVER_TO_PERCENT / 100f);
        bossBar.setName(getType().getDescription());
        bossBar.setColor(BossEvent.BossBarColor.RED);
        playSound(com.qualador.eminence.registry.ModSounds.BOSS_PHASE.get(), 2.5F, 1F);
        shake(sl, 1.2F, 30, 40);
        var msg = Component.translatable("boss.eminence.recovered",
                getType().getDescription().copy().withStyle(ChatFormatting.RED))
                .withStyle(ChatFormatting.DARK_RED);
        for (ServerPlayer p : sl.players()) {
            if (p.distanceTo(this) < 64) p.sendSystemMessage(msg);
        }
        onRecovered(sl);
    }

    private void seal(ServerLevel sl) {
        Vec3 c = position();
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, c, 0, 0, 0, 4, 50, 0xFFFFE8A0);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, c.add(0, 0.1, 0), 0, 0, 0, 12, 30, 0xFFFFD27A);
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, c.add(0, 1.5, 0), 0, 0, 0, 7, 24, 0xFFFFFFFF);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, c.x, c.y + 1.5, c.z,
                120, 1.2, 1.6, 1.2, 0.25);
        playSound(SoundEvents.END_PORTAL_SPAWN, 3F, 0.8F);
        shake(sl, 1.5F, 40, 48);

        var msg = Component.translatable("boss.eminence.sealed",
                getType().getDescription().copy().withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.YELLOW);
        for (ServerPlayer p : sl.players()) {
            if (p.distanceTo(this) < 96) p.sendSystemMessage(msg);
        }

        // The boss's power goes to everyone with at least 10% of the damage, and always
        // to the first entry of the damage shares.
        var shares = com.qualador.eminence.progression.DamageShares.peek(this, sl.getServer());
        for (var s : shares) {
            // If shares is empty, the loop body never runs, so get(0) is only reached when a first
            // entry exists.
            if (s.getValue() >= 0.10f || s.getKey() == shares.get(0).getKey()) {
                com.qualador.eminence.progression.Powers.grant(s.getKey(), powerKey());
            }
        }
        // The sealer with the newest stamp is picked. Among equal stamps, any one may be chosen.
        java.util.UUID last = sealers.entrySet().stream()
                .max(java.util.Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey).orElse(null);
        if (last != null && sl.getPlayerByUUID(last) instanceof ServerPlayer sp) {
            setLastHurtByPlayer(sp); // the most recent sealer gets the kill credit
            Item seal = ModItems.HEROES_SEAL.get();
            // Creative players keep their seal. Otherwise one seal is taken, from the main hand
            // before the off hand.
            if (!sp.isCreative()) {
                if (sp.getMainHandItem().is(seal)) sp.getMainHandItem().shrink(1);
                else if (sp.getOffhandItem().is(seal)) sp.getOffhandItem().shrink(1);
            }
        }
        setInvisible(true);
        // releasing must be set before the hurt call, or the downed check and the threshold hold
        // would block the kill.
        releasing = true;
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Downed", downed());
        // Progress and sealers are not stored. A boss loaded while downed keeps its window and
        // starts again from zero progress.
        tag.putInt("SealWindow", window);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DOWNED, tag.getBoolean("Downed"));
        window = tag.getInt("SealWindow");
    }
}
