package com.qualador.eminence.entity.mob;

import com.qualador.eminence.combat.BossTuning;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.KillXp;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Backbone for the GeckoLib bosses: a boss bar, damage scaled against a nominal 1024 health pool
 * using the effective health from {@link BossTuning}, no fall or suffocation damage, clearing of
 * blocks around the spawn point, a dormant-then-waking encounter, screen shake and voice/chat lines.
 *
 * Subclasses define the effective health and a one-off awaken act.
 */
public abstract class GeoBoss extends Monster implements GeoEntity, KillXp.Source {
    /** Nominal health pool all bosses scale incoming damage against. */
    protected static final float MAX_HP = 1024F;

    /**
     * GeckoLib needs one animation cache per entity instance, so it is created once here and
     * returned on every call.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    protected final ServerBossEvent bossBar;
    protected boolean dormant, introduced;
    private boolean roomChecked;

    protected GeoBoss(EntityType<? extends Monster> type, Level level, BossEvent.BossBarColor color) {
        super(type, level);
        // With removeWhenFarAway returning false, the boss stays loaded and in the world however
        // far players go.
        setPersistenceRequired();
        // The cast is needed because setPlayBossMusic returns the BossEvent supertype.
        bossBar = (ServerBossEvent) new ServerBossEvent(type.getDescription(), color, BossEvent.BossBarOverlay.NOTCHED_10)
                .setPlayBossMusic(true);
    }

    /** The boss's effective health before tuning. */
    protected abstract float effectiveHp();

    /** One-off reveal on first engagement (and on the player's first hit out of dormancy). */
    protected abstract void awaken(ServerLevel sl, Player player);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public boolean hurt(DamageSource src, float amount) {
        // A player's hit wakes a dormant boss before the damage is applied, so that first hit
        // still counts.
        if (dormant) {
            if (src.getEntity() instanceof Player p && level() instanceof ServerLevel sl) {
                wake(sl, p);
            }
        }
        // Damage that bypasses invulnerability skips the cap and the scaling and lands raw on the
        // 1024 pool.
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(src, amount);
        float eff = trueHp();
        // The cap works in effective-health units, so it must run before scaling. With an
        // effective 256 HP, a capped 20 hits for 20 × 1024 / 256 = 80.
        amount = BossTuning.capBlow(this, src, amount, eff);
        // Scale the hit to the nominal 1024 pool in proportion to the effective health.
        return super.hurt(src, amount * (MAX_HP / eff));
    }

    public float trueHp() {
        return BossTuning.hp(this, effectiveHp());
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Health lives on the nominal pool, so this fraction is also the share of effective health
        // left.
        bossBar.setProgress(getHealth() / getMaxHealth());
        // This waits a few ticks after spawning. roomChecked is not saved, so a reloaded boss
        // clears space once more.
        if (!roomChecked && tickCount > 2 && level() instanceof ServerLevel rs) makeRoom(rs);
        if (dormant) {
            // A dormant boss stays put until a survival or adventure player comes within 14 blocks
            // or hits it.
            getNavigation().stop();
            Player p = level().getNearestPlayer(getX(), getY(), getZ(), 14, true);
            if (p != null && !p.isCreative() && !p.isSpectator() && level() instanceof ServerLevel sl) {
                wake(sl, p);
            }
        } else if (!introduced && getTarget() instanceof Player p && level() instanceof ServerLevel sl) {
            // An already awake boss introduces itself the first time it targets a player. The
            // saved flag stops a repeat after a reload.
            introduced = true;
            awaken(sl, p);
        }
    }

    private void wake(ServerLevel sl, Player p) {
        // The guard keeps awaken to one call, whether a hit or proximity wakes the boss. Setting
        // introduced stops the targeting branch from calling it again.
        if (!dormant) return;
        dormant = false;
        introduced = true;
        setTarget(p);
        awaken(sl, p);
    }

    /**
     * This does not reset introduced, so a boss made dormant again wakes without replaying its
     * reveal.
     */
    public void setDormant(boolean d) {
        dormant = d;
    }

    public boolean dormant() {
        return dormant;
    }

    /** Camera shake for nearby players, scaling with distance. */
    protected void shake(ServerLevel sl, float strength, int ticks, double range) {
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceTo(this);
            // Strength falls linearly to zero at the edge. At range 20, a player 5 blocks away
            // gets 75%.
            if (d < range)
                PacketDistributor.sendToPlayer(p, new Payloads.ScreenFx(0, (float) (strength * (1 - d / range)), ticks));
        }
    }

    /** Combat chatter: a chat line to nearby players plus the matching voice cue. */
    protected void say(ServerLevel sl, String key) {
        Component msg = Component.translatable("entity.eminence.boss.say",
                getType().getDescription().copy().withStyle(ChatFormatting.RED),
                Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // Chat reaches 48 blocks but the voice cue reaches 64, so players between the two hear the
        // line without reading it.
        for (ServerPlayer p : sl.players()) if (p.distanceTo(this) < 48) p.sendSystemMessage(msg);
        voice(sl, key);
    }

    /** Sends a voice-line cue to players within 64 blocks. */
    protected void voice(ServerLevel sl, String key) {
        for (ServerPlayer p : sl.players()) {
            if (p.distanceTo(this) < 64) PacketDistributor.sendToPlayer(p, new Payloads.VoiceLine(getId(), key));
        }
    }

    protected boolean isFoe(LivingEntity e) {
        // Foes exclude the boss itself, dead entities, other Enemy mobs, and creative or spectator
        // players.
        return e != this && e.isAlive() && !(e instanceof Enemy)
                && (!(e instanceof Player p) || (!p.isCreative() && !p.isSpectator()));
    }

    protected List<LivingEntity> foesNear(Vec3 c, double r) {
        // The box reaches only 3 blocks up or down, and the filter then trims it to a sphere of
        // radius r around c.
        return level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r, 3, r), e -> isFoe(e) && e.distanceToSqr(c) <= r * r);
    }

    /** Instant body-turn so wind-ups fire at the player's real position. */
    protected void faceNow(Vec3 at) {
        Vec3 d = at.subtract(position());
        // Yaw 0 faces +Z, so the atan2 angle from +X is shifted by 90. A target due +Z gives 90 −
        // 90 = 0.
        float yaw = (float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90F;
        setYRot(yaw);
        // Matching the previous-tick yaw stops the client from interpolating the turn, so it is
        // immediate.
        yRotO = yaw;
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    // ── Arena ────────────────────────────────────────────────────────────────
    // Bosses never suffocate, and shortly after spawning they clear solid blocks around themselves.
    public boolean isInWall() {
        return false;
    }

    private void makeRoom(ServerLevel sl) {
        roomChecked = true;
        // Starting half a block above the feet keeps the floor. Feet at y 64.0 become 64.3 after
        // the 0.2 inflate, so layer 64 is the lowest cleared.
        AABB box = getBoundingBox().inflate(0.6, 0.2, 0.6);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY + 0.5); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    m.set(x, y, z);
                    BlockState st = sl.getBlockState(m);
                    // Air, block entities, unbreakable blocks (negative destroy speed) and blocks
                    // without collision are kept.
                    if (st.isAir() || st.hasBlockEntity() || st.getDestroySpeed(sl, m) < 0
                            || st.getCollisionShape(sl, m).isEmpty()) continue; // bedrock, spawners, chests, air
                    sl.removeBlock(m, false);
                }
    }

    @Override
    public boolean causeFallDamage(float dist, float mul, DamageSource src) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    // ── Boss bar: visible to anyone who can see it, not just the targeter ────
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Dormant", dormant);
        tag.putBoolean("Introduced", introduced);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing tags read as false, so older saves load awake and unintroduced.
        dormant = tag.getBoolean("Dormant");
        introduced = tag.getBoolean("Introduced");
    }
}
