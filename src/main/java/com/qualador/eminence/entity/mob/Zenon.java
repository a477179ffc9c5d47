/*
 * Runs a sword-wielding boss as a server-side state machine that picks one move at a time and
 * plays it out tick by tick. Each tick customServerAiStep updates the boss bar, checks for the
 * intro and for awakening below half health, and then hands control to the method for the current
 * State. Each move counts its own ticks in t and returns to IDLE through finish(), which sets a
 * random cooldown before idle picks again. hurt() turns a hit during GUARD into a COUNTER and
 * scales all other damage into the real health pool. The current pose and the synced AWAKENED flag
 * drive the GeckoLib animations on the client.
 */
package com.qualador.eminence.entity.mob;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.combat.BossTuning;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Cinematics;
import com.qualador.eminence.progression.KillXp;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModSounds;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** 泽侬：手持轮回大剑的 Boss，半血以下觉醒（加速、召唤随从、招式强化）。 */
public class Zenon extends PosedMonster implements KillXp.Source, GeoEntity {

    /**
     * ARGB colours passed to the effect and blade spawns: RED for heavy, awakened and warning
     * effects, WHITE for lighter cuts and the parry ring.
     */
    public static final int RED = 0xFFE0202A;
    public static final int WHITE = 0xFFF2EEE8;

    /**
     * The real health pool. hurt() scales every blow by MAX_HP / effective HP, so the bar drains
     * as if the pool were the larger effective one.
     */
    private static final float MAX_HP = 1024.0F;
    /** 面板血量——输出上限的基准（BossTuning.capBlow）。 */
    public static final float EFFECTIVE_HP = 2400.0F;

    /**
     * Fixed id of the speed modifier, so addOrUpdateTransientModifier replaces an existing bonus
     * instead of stacking a second one.
     */
    private static final ResourceLocation AWAKEN_SPEED = EminenceMod.id("zenon_awaken_speed");
    /**
     * Synced entity data, so the client-side animation controller can read awakened() for COMBO4
     * and the 1.4x speed.
     */
    private static final EntityDataAccessor<Boolean> AWAKENED =
            SynchedEntityData.defineId(Zenon.class, EntityDataSerializers.BOOLEAN);

    /**
     * Only players tracking the entity see it, through startSeenByPlayer and stopSeenByPlayer.
     * Awakening turns it red and renames it.
     */
    private final ServerBossEvent bossBar = (ServerBossEvent) new ServerBossEvent(
            Component.translatable("entity.eminence.zenon"),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_12)
            .setPlayBossMusic(true);

    /**
     * Every state except IDLE is a single move run by its own method. begin() maps each state to a
     * pose and finish() returns to IDLE.
     */
    private enum State { IDLE, INTRO, COMBO, DRAW, LUNGE, WAVE, GUARD, COUNTER, AWAKEN, RAIN }
    private State state = State.IDLE;
    /**
     * Ticks since the current state began. Every move reads its timings from it, and begin()
     * resets it to 0.
     */
    private int t;
    /**
     * Ticks left before idle chooses a move. It only counts down inside idle while a live target
     * exists.
     */
    private int cooldown = 30;
    /**
     * GUARD can only be chosen at zero. It is set to 160 after an unbroken guard and to 200 after
     * a parry.
     */
    private int guardCooldown = 120;
    /**
     * startRain sets it to 220. Rain is only offered once awakened and at zero.
     */
    private int rainCooldown = 0;
    private boolean introduced;
    private Vec3 lungeDir = Vec3.ZERO;
    private Vec3 rainAt = Vec3.ZERO;
    /**
     * UUIDs already struck by the current lunge. It is cleared just before each lunge starts.
     */
    private final Set<UUID> lungeHit = new HashSet<>();
    /**
     * The attacker who broke the guard. hurt() sets it, counter() uses it and then clears it.
     */
    private LivingEntity counterTarget;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public Zenon(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, required persistence keeps the boss
        // from despawning.
        this.xpReward = 200;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        // Real health is 1024. Incoming damage is rescaled in hurt(), so this number alone does
        // not set how long the fight lasts.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HP)
                .add(Attributes.ARMOR, 12)
                .add(Attributes.ARMOR_TOUGHNESS, 6)
                .add(Attributes.ATTACK_DAMAGE, 10)
                .add(Attributes.MOVEMENT_SPEED, 0.31)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.85)
                .add(Attributes.FOLLOW_RANGE, 48)
                // 可直接跨上一格多高的台阶
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts false. Only awaken() or a save with Awakened set turn it on, and nothing turns it
        // off.
        builder.define(AWAKENED, false);
    }

    public boolean awakened() {
        return this.entityData.get(AWAKENED);
    }

    @Override
    protected void registerGoals() {
        // No melee or chase goal is registered: movement and every attack come from the state
        // machine. These goals only float, look around and choose a target.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 16));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Fights back against whoever hurt it first, and otherwise targets the nearest visible
        // player.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
        // A zero drop chance keeps the greatsword from dropping on death.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.ROUNDS_GREATSWORD.get()));
        this.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        // Called explicitly after the base method, so any spawn that runs finalizeSpawn gets the
        // sword.
        populateDefaultEquipmentSlots(level.getRandom(), difficulty);
        return out;
    }

    // ===== 状态机 =====

    private void begin(State s) {
        // Changing state always resets t and swaps the pose together, so the move and its
        // animation start on the same tick. IDLE falls to READY.
        this.state = s;
        this.t = 0;
        this.setPose(switch (s) {
            case COMBO -> Posed.COMBO;
            case DRAW -> Posed.DRAW;
            case LUNGE -> Posed.LUNGE;
            case WAVE -> Posed.OVERHEAD;
            case GUARD -> Posed.GUARD;
            case COUNTER -> Posed.SWEEP;
            case AWAKEN -> Posed.AWAKEN;
            case RAIN -> Posed.INVOKE;
            case INTRO -> Posed.INTRO;
            default -> Posed.READY;
        });
    }

    private void finish() {
        // Cooldown range: 12–21 ticks when awakened, 20–33 otherwise.
        begin(State.IDLE);
        // 招式间冷却，觉醒后更短
        this.cooldown = awakened() ? (12 + this.random.nextInt(10)) : (20 + this.random.nextInt(14));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel sl = (ServerLevel) this.level();
        // Uses real health over real max, so damage rescaled in hurt() still moves the bar
        // proportionally.
        this.bossBar.setProgress(this.getHealth() / this.getMaxHealth());

        LivingEntity target = this.getTarget();
        // A dead target counts as no target. idle then does nothing and moves run without
        // re-aiming.
        if (target != null && !target.isAlive()) { target = null; }

        // 登场：开场白 + 镜头
        if (!this.introduced && target != null) {
            // introduced is saved, so the intro plays only for the first live target, even across
            // reloads.
            this.introduced = true;
            say(sl, "intro");
            Cinematics.intro(sl, this, "entity.eminence.zenon", "entity.eminence.zenon.subtitle");
            begin(State.INTRO);
        }

        // 觉醒
        if (!awakened() && this.getHealth() < this.getMaxHealth() * 0.5F && this.state != State.AWAKEN) {
            // With max 1024 this fires below 512 health and can interrupt any move. The state
            // check stops it restarting every tick before awaken() sets the flag at t 24.
            begin(State.AWAKEN);
        }

        // Both cooldowns count down every tick, whatever the state, unlike cooldown itself.
        if (this.guardCooldown > 0) { this.guardCooldown--; }
        if (this.rainCooldown > 0) { this.rainCooldown--; }

        // 出招期间站定，停止寻路
        if (this.state != State.IDLE) {
            // Moves stand still, apart from the velocity they set themselves in combo, lunge and
            // counter.
            this.getNavigation().stop();
        }

        // Every branch except IDLE advances t itself and ends through finish().
        switch (this.state) {
            case IDLE -> idle(sl, target);
            case INTRO -> {
                // The intro lasts 100 ticks: the armour sound at tick 4, the red draw arc at 62,
                // then finish().
                if (target != null) { faceNow(target.position()); }
                if (this.t == 4) { playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 1.5F, 0.7F); }
                // 拔剑一闪
                if (this.t == 62) {
                    playSound(ModSounds.SWEEP.get(), 2.0F, 0.7F);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC,
                            this.position().add(Vec3.directionFromRotation(0.0F, this.getYRot()).scale(1.6)).add(0, 1.2, 0),
                            this.getYRot(), 0, 0, 3.5F, 10, RED);
                }
                this.t++;
                if (this.t >= 100) { finish(); }
            }
            case COMBO -> combo(sl, target);
            case DRAW -> draw(sl, target);
            case LUNGE -> lunge(sl);
            case WAVE -> wave(sl, target);
            case GUARD -> guard(sl, target);
            case COUNTER -> counter(sl);
            case AWAKEN -> awaken(sl);
            case RAIN -> rain(sl, target);
        }

        // 觉醒后周身红雾粒子
        if (awakened() && this.tickCount % 3 == 0) {
            // Runs every third tick while awakened, whatever state the boss is in.
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE, this.getX(), this.getY(1.0), this.getZ(),
                    3, 0.35, 0.6, 0.35, 0.01);
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.85F, 0.05F, 0.08F), 1.1F),
                    this.getX(), this.getY(0.2), this.getZ(), 2, 0.4, 0.1, 0.4, 0);
        }
    }

    private void idle(ServerLevel sl, LivingEntity target) {
        // With no target, idle neither moves nor spends cooldown.
        if (target == null) { return; }
        this.getLookControl().setLookAt(target, 30, 30);
        double d = this.distanceTo(target);
        // Closes to 2.6 blocks, and moves faster once awakened.
        if (d > 2.6) {
            this.getNavigation().moveTo(target, awakened() ? 1.25 : 1.05);
        } else {
            this.getNavigation().stop();
        }
        // Decrements first, so a cooldown of 1 picks a move on this tick.
        if (--this.cooldown > 0) { return; }

        int roll = this.random.nextInt(100);
        // A roll can only pick rain if this is true. Otherwise the low rolls fall through to the
        // next branch.
        boolean rain = awakened() && this.rainCooldown <= 0;

        // Close range rolls from 0 to 99. With rain ready, under 15 is rain. With guard ready,
        // under 40 is guard. Under 88 is combo and the rest is draw. For example, a roll of 30
        // with guard on cooldown gives COMBO.
        if (d < 4.5) {
            // 近距离
            if (rain && roll < 15) {
                startRain(target);
            } else if (this.guardCooldown <= 0 && roll < 40) {
                begin(State.GUARD);
            } else if (roll < 88) {
                begin(State.COMBO);
            } else {
                begin(State.DRAW);
            }
        } else if (d < 15.0) {
            // Mid range: rain under 25 when ready, draw under 55, wave under 90. A roll of 90–99
            // starts no move and waits 10 ticks.
            if (rain && roll < 25) {
                startRain(target);
            } else if (roll < 55) {
                begin(State.DRAW);
            } else if (roll < 90) {
                begin(State.WAVE);
            } else {
                this.cooldown = 10;  // 稍后再起
            }
        } else {
            if (rain && roll < 30) {
                startRain(target);
            } else if (roll < 70 || d > 20.0) {
                begin(State.WAVE);
            } else {
                begin(State.DRAW);  // 远距离位移斩接近
            }
        }
        // 起手前锁定朝向
        if (this.state != State.IDLE) {
            // Snaps the facing before the first tick of the new move. startRain also changes
            // state, so it gets this too.
            faceNow(target.position());
        }
    }

    /** 连招：打 3 下（觉醒加第 4 下），末段伤害与击退更高。 */
    private void combo(ServerLevel sl, LivingEntity target) {
        // Tick of each cut. The last cut ends the combo ten ticks later, at 36 ticks, or 38 when
        // awakened.
        int[] hits = awakened() ? new int[]{6, 13, 20, 28} : new int[]{8, 17, 26};
        // 最后一击前持续转向目标
        if (target != null && this.t < hits[hits.length - 1]) { faceNow(target.position()); }
        for (int i = 0; i < hits.length; i++) {
            if (this.t == hits[i] - 4) {
                // The swing sound leads each cut by 4 ticks and rises in pitch with each cut.
                playSound(ModSounds.SWEEP.get(), 1.3F, 0.9F + 0.08F * i);
            }
            if (this.t == hits[i]) {
                Vec3 fwd = Vec3.directionFromRotation(0.0F, this.getYRot());
                // 每段向前小步突进
                this.setDeltaMovement(fwd.x * 0.5, this.getDeltaMovement().y, fwd.z * 0.5);
                this.hasImpulse = true;
                boolean last = i == hits.length - 1;
                // 9 per cut, or 11 when awakened. The last cut is ×1.4: 12.6, or 15.4.
                float dmg = (awakened() ? 11.0F : 9.0F) * (last ? 1.4F : 1.0F);
                for (LivingEntity e : foesInCone(3.6, 60)) {
                    // Cuts 7 to 9 ticks apart fall inside the foe's hurt window; clear it for each later cut.
                    if (i > 0) e.invulnerableTime = 0;
                    strike(e, dmg, last ? 0.9 : 0.35);
                }
                // Arc tilt alternates +35 and −35 between cuts. The last arc is larger and red.
                ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC,
                        this.position().add(fwd.scale(1.6)).add(0, 1.1, 0),
                        this.getYRot(), 0, i % 2 == 0 ? 35 : -35, last ? 3.4F : 2.6F, 7,
                        last ? RED : WHITE);
                playSound(ModSounds.SLASH.get(), 1.4F, 0.75F + 0.08F * i);
            }
        }
        this.t++;
        if (this.t >= hits[hits.length - 1] + 10) { finish(); }
    }

    /** 拔剑：蓄力，锁定突进方向。 */
    private void draw(ServerLevel sl, LivingEntity target) {
        // Wind-up length. Awakened is 13 ticks against 19, matching the 1.4x animation speed.
        int wind = awakened() ? 13 : 19;
        // Aim and lungeDir follow the target until 5 ticks before the lunge, then stay locked so
        // the target can sidestep.
        if (target != null && this.t < wind - 5) {
            faceNow(target.position());
            this.lungeDir = target.position().subtract(this.position()).multiply(1, 0, 1).normalize();
        }
        if (this.t == 0) { playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.5F, 0.6F); }
        // 地面红线——突进路径预警
        if (this.t % 2 == 0) {
            DustParticleOptions dust = new DustParticleOptions(new Vector3f(1.0F, 0.08F, 0.1F), 1.6F);
            // The warning line runs along lungeDir out to just under 15 blocks, about the lunge's
            // reach of 1.9 × 7 = 13.3.
            for (double s = 1.0; s < 15.0; s += 0.7) {
                Vec3 p = this.position().add(this.lungeDir.scale(s));
                sl.sendParticles(dust, p.x, p.y + 0.15, p.z, 1, 0.05, 0, 0.05, 0);
            }
        }
        if (this.t == wind - 4) { playSound(SoundEvents.BLAZE_SHOOT, 1.2F, 0.5F); }
        this.t++;
        if (this.t >= wind) {
            // Clearing here lets each foe be hit once per lunge.
            this.lungeHit.clear();
            begin(State.LUNGE);
            playSound(ModSounds.ZENON_LUNGE.get(), 2.0F, 0.9F);
        }
    }

    /** 突进：沿蓄力方向直线冲刺，每个目标只命中一次。 */
    private void lunge(ServerLevel sl) {
        // Horizontal speed 1.9 blocks per tick along the locked direction, with a slight downward
        // push that keeps it grounded.
        this.setDeltaMovement(lungeDir.x * 1.9, -0.1, lungeDir.z * 1.9);
        this.hasImpulse = true;
        // 路径判定：身前一格处，半径 1.8
        for (LivingEntity e : foesNear(this.position().add(lungeDir), 1.8)) {
            // add() returns false for a UUID already hit, so repeat contacts deal nothing.
            if (this.lungeHit.add(e.getUUID())) {
                strike(e, awakened() ? 19.0F : 15.0F, 1.1);
            }
        }
        sl.sendParticles(ParticleTypes.SWEEP_ATTACK, this.getX(), this.getY(1.0), this.getZ(), 1, 0, 0, 0, 0);
        sl.sendParticles(new DustParticleOptions(new Vector3f(0.95F, 0.95F, 0.95F), 1.2F),
                this.getX(), this.getY(0.6), this.getZ(), 4, 0.3, 0.4, 0.3, 0);
        this.t++;
        // t is already incremented, so a wall only stops the lunge from its second tick onward.
        // Otherwise it ends after 7 ticks.
        if (this.t >= 7 || (this.t > 1 && this.horizontalCollision)) {
            this.setDeltaMovement(Vec3.ZERO);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING,
                    this.position().add(0, 0.1, 0), 0, 0, 0, 2.4F, 10, RED);
            finish();
        }
    }

    /** 剑气波：向前方发射飞刃（觉醒后扇形三发）。 */
    private void wave(ServerLevel sl, LivingEntity target) {
        // Wind-up of 12 ticks when awakened, 17 otherwise. Facing locks 2 ticks before release.
        int wind = awakened() ? 12 : 17;
        if (target != null && this.t < wind - 2) { faceNow(target.position()); }
        if (this.t == 2) { playSound(SoundEvents.EVOKER_PREPARE_ATTACK, 1.4F, 1.3F); }
        // 蓄力时头顶光点
        if (this.t < wind && this.t % 3 == 0) {
            Vec3 tip = this.position().add(0, 3.0, 0);
            sl.sendParticles(ParticleTypes.END_ROD, tip.x, tip.y, tip.z, 2, 0.15, 0.2, 0.15, 0.01);
        }
        if (this.t == wind) {
            int n = awakened() ? 3 : 1;
            for (int i = 0; i < n; i++) {
                // Spreads the blades evenly around the facing: n 3 gives offsets −16, 0 and +16
                // degrees, and n 1 gives 0.
                float yaw = this.getYRot() + (i - (n - 1) / 2.0F) * 16.0F;
                Vec3 dir = Vec3.directionFromRotation(0.0F, yaw);
                // Each blade starts 1 block up and 1.2 blocks ahead along its own direction.
                // Damage is 12, or 15 when awakened.
                ShadowBladeEntity.launchHostile(this, this.position().add(0, 1.0, 0).add(dir.scale(1.2)),
                        dir.scale(1.25), awakened() ? 15.0F : 12.0F, 34.0F, 2.6F, RED);
            }
            playSound(ModSounds.SWEEP.get(), 2.0F, 0.8F);
            playSound(ModSounds.BLADE_FLY.get(), 1.6F, 0.7F);
        }
        this.t++;
        // Recovery lasts 8 ticks after release.
        if (this.t >= wind + 8) { finish(); }
    }

    /** 格挡：窗口内被打→反刺。 */
    private void guard(ServerLevel sl, LivingEntity target) {
        if (target != null) { faceNow(target.position()); }
        // The guard window itself is the GUARD state: a hit in hurt() during these ticks turns
        // into COUNTER.
        if (this.t == 0) { playSound(SoundEvents.ANVIL_PLACE, 0.8F, 1.8F); }
        if (this.t % 3 == 0) {
            // 剑前白光——格挡窗口可视化
            Vec3 glint = this.position().add(Vec3.directionFromRotation(0.0F, this.getYRot()).scale(0.5))
                    .add(0, 1.6, 0);
            sl.sendParticles(ParticleTypes.END_ROD, glint.x, glint.y, glint.z, 3, 0.05, 0.45, 0.05, 0.005);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, glint.x, glint.y, glint.z, 2, 0.1, 0.4, 0.1, 0.05);
        }
        this.t++;
        // An unbroken guard ends after 36 ticks and blocks guarding again for 160 ticks.
        if (this.t >= 36) {
            this.guardCooldown = 160;
            finish();
        }
    }

    /** 反刺：瞬移至攻击者背后，高伤横斩。 */
    private void counter(ServerLevel sl) {
        LivingEntity v = this.counterTarget;
        // The teleport happens only on tick 0 with a known attacker. Otherwise the slash at tick 7
        // still fires where the boss stands.
        if (this.t == 0 && v != null) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY(0.5), this.getZ(),
                    20, 0.3, 0.6, 0.3, 0.02);
            // 2.2 blocks behind the way the attacker is facing, not behind their position relative
            // to the boss.
            Vec3 back = Vec3.directionFromRotation(0.0F, v.getYRot()).scale(-2.2);
            Vec3 to = v.position().add(back);
            // Teleports only if the boss's box fits at the destination. Otherwise it just turns to
            // face the attacker.
            if (this.level().noCollision(this, this.getBoundingBox().move(to.subtract(this.position())))) {
                this.teleportTo(to.x, to.y, to.z);
            }
            faceNow(v.position());
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY(0.5), this.getZ(),
                    20, 0.3, 0.6, 0.3, 0.02);
            playSound(SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.6F);
        }
        if (this.t == 7) {
            // Wide slash: 4.2 range, 85 cone, 18 damage or 22 when awakened, plus the heaviest
            // shake of any move.
            for (LivingEntity e : foesInCone(4.2, 85)) { strike(e, awakened() ? 22.0F : 18.0F, 1.2); }
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC,
                    this.position().add(Vec3.directionFromRotation(0.0F, this.getYRot()).scale(1.6)).add(0, 1.0, 0),
                    this.getYRot(), 0, 0, 4.2F, 9, RED);
            playSound(ModSounds.SLASH.get(), 2.0F, 0.6F);
            playSound(ModSounds.COMBAT_HIT.get(), 1.4F, 0.9F);
            shake(sl, 0.6F, 10);
        }
        this.t++;
        // The counter lasts 18 ticks and then drops the attacker reference.
        if (this.t >= 18) {
            this.counterTarget = null;
            finish();
        }
    }

    /** 觉醒：回血、加速、震开周围敌人并召唤两只随从。 */
    private void awaken(ServerLevel sl) {
        // The 44-tick awakening: voice line and phase cinematic at tick 0, build-up particles
        // until 24, the change itself at 24. hurt() takes only a quarter of damage throughout.
        if (this.t == 0) {
            say(sl, "awaken");
            Cinematics.phase(sl, this, "entity.eminence.zenon.phase");
            playSound(SoundEvents.GENERIC_DRINK, 1.5F, 0.6F);
        }
        if (this.t == 12) { playSound(SoundEvents.ZOMBIE_VILLAGER_CURE, 1.5F, 0.5F); }
        // 蓄力期间的红色粒子
        if (this.t < 24 && this.t % 2 == 0) {
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE, this.getX(), this.getY(0.6), this.getZ(),
                    12, 0.5, 0.8, 0.5, 0.03);
        }
        if (this.t == 24) {
            this.entityData.set(AWAKENED, true);
            // Heals 15% of max: 153.6 of 1024.
            this.heal(this.getMaxHealth() * 0.15F);  // 少量回血
            // Adds +22% of base speed: 0.31 becomes about 0.378.
            awakenSpeed();
            this.bossBar.setColor(BossEvent.BossBarColor.RED);
            this.bossBar.setName(Component.translatable("entity.eminence.zenon.awakened")
                    .withStyle(ChatFormatting.DARK_RED));
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, this.position(), 0, 0, 0, 1.6F, 30, RED);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING,
                    this.position().add(0, 0.1, 0), 0, 0, 0, 9.0F, 22, RED);
            playSound(ModSounds.BOSS_PHASE.get(), 2.5F, 1.0F);
            shake(sl, 1.0F, 30);
            // 冲击波掀开身边的敌人
            for (LivingEntity e : foesNear(this.position(), 5.0)) {
                // Flattened with multiply(1,0,1), so the push is horizontal apart from the fixed
                // 0.5 lift.
                Vec3 out = e.position().subtract(this.position()).multiply(1, 0, 1).normalize();
                e.push(out.x * 1.4, 0.5, out.z * 1.4);
                e.hurtMarked = true;
            }
            // Two summons, 4 blocks out at angles i·π plus 0–1 radians, which places them on
            // roughly opposite sides.
            for (int i = 0; i < 2; i++) {
                ChildOfTheFirst c = ModEntities.CHILD_OF_THE_FIRST.get().create(sl);
                if (c != null) {
                    double a = Math.PI * i + this.random.nextDouble();
                    c.moveTo(this.getX() + Math.cos(a) * 4.0, this.getY(), this.getZ() + Math.sin(a) * 4.0,
                            this.random.nextFloat() * 360.0F, 0);
                    // The child is set up as MOB_SUMMONED and given the boss's target before it is
                    // added to the level.
                    c.finalizeSpawn(sl, sl.getCurrentDifficultyAt(c.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
                    if (this.getTarget() != null) { c.setTarget(this.getTarget()); }
                    sl.addFreshEntity(c);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.getX(), c.getY(0.5), c.getZ(),
                            25, 0.3, 0.6, 0.3, 0.02);
                }
            }
        }
        this.t++;
        if (this.t >= 44) { finish(); }
    }

    /** 剑雨：以目标位置为中心，从高空降下飞刃。 */
    private void startRain(LivingEntity target) {
        // The first 10 ticks of rain() keep updating this point, so the start position is only a
        // first guess.
        this.rainAt = target.position();
        // The 220-tick lockout starts when the move begins, not when it ends.
        this.rainCooldown = 220;
        begin(State.RAIN);
    }

    /**
     * Lasts 46 ticks: the target is tracked until tick 10, then the red ring appears and blades
     * fall.
     */
    private void rain(ServerLevel sl, LivingEntity target) {
        // 前 10 tick 跟随目标位置
        if (target != null && this.t < 10) { this.rainAt = target.position(); }
        if (this.t == 0) { playSound(SoundEvents.EVOKER_PREPARE_SUMMON, 1.5F, 0.8F); }
        if (this.t == 10) {
            // 落点红环预警
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING,
                    this.rainAt.add(0, 0.1, 0), 0, 0, 0, 4.5F, 34, RED);
        }
        // Even ticks from 14 to 40 give 14 volleys of 2: 28 blades.
        if (this.t >= 14 && this.t <= 40 && this.t % 2 == 0) {
            for (int k = 0; k < 2; k++) {
                double a = this.random.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc's area instead of crowding
                // the centre.
                double d = Math.sqrt(this.random.nextDouble()) * 4.2;  // 半径 4.2 的圆内均匀取点
                // Each blade appears 13 blocks above the chosen point and falls at 1.7 blocks per
                // tick.
                Vec3 at = this.rainAt.add(Math.cos(a) * d, 13.0, Math.sin(a) * d);
                ShadowBladeEntity.launchHostile(this, at, new Vec3(0, -1.7, 0), 7.0F, 16.0F, 1.2F, RED)
                        .style(1);
            }
        }
        this.t++;
        if (this.t >= 46) { finish(); }
    }

    // ===== 工具与覆写 =====

    private void strike(LivingEntity e, float dmg, double knock) {
        // Knockback applies only when hurt() accepts the hit, so an invulnerable or blocking
        // target gets no push.
        if (e.hurt(this.damageSources().mobAttack(this), dmg)) {
            Vec3 out = e.position().subtract(this.position()).multiply(1, 0, 1).normalize();
            // Lift grows with knockback: 0.35 gives 0.32 and 1.2 gives 0.49.
            e.push(out.x * knock, 0.25 + knock * 0.2, out.z * knock);
            // hurtMarked makes the server send the new velocity to the client.
            e.hurtMarked = true;
        }
    }

    /**
     * Shake fades linearly to zero at 28 blocks: strength 1.0 at 7 blocks gives 0.75.
     */
    private void shake(ServerLevel sl, float strength, int ticks) {
        for (net.minecraft.server.level.ServerPlayer p : sl.players()) {
            double d = p.distanceTo(this);
            if (d < 28) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                        new Payloads.ScreenFx(0, (float) (strength * (1.0 - d / 28.0)), ticks));
            }
        }
    }

    /**
     * Players within 40 blocks get the chat line, built from the red short name and a grey italic
     * line key. They also get a VoiceLine packet with this entity's id.
     */
    private void say(ServerLevel sl, String line) {
        Component msg = Component.translatable("entity.eminence.zenon.say",
                Component.translatable("entity.eminence.zenon.short").withStyle(ChatFormatting.RED),
                Component.translatable("entity.eminence.zenon.line." + line)
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        for (net.minecraft.server.level.ServerPlayer p : sl.players()) {
            if (p.distanceTo(this) < 40) {
                p.sendSystemMessage(msg);
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                        new Payloads.VoiceLine(this.getId(), "entity.eminence.zenon.line." + line));
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability skips the parry, the cap and the scaling.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) { return super.hurt(source, amount); }

        Entity attacker = source.getEntity();
        // 格挡中被打：无伤弹开 + 反刺起手
        if (this.state == State.GUARD && attacker instanceof LivingEntity le && !this.level().isClientSide) {
            ServerLevel sl = (ServerLevel) this.level();
            sl.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY(0.7), this.getZ(),
                    20, 0.4, 0.5, 0.4, 0.3);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING,
                    this.position().add(0, 1.2, 0), 0, 90, 0, 1.8F, 8, WHITE);
            playSound(ModSounds.COMBAT_PARRY.get(), 1.8F, 0.95F);
            this.counterTarget = le;
            this.guardCooldown = 200;
            begin(State.COUNTER);
            // Returning false means the parried hit deals no damage.
            return false;
        }

        // For example, if eff is 2400, a 24-point blow, after any capping by capBlow, becomes 24 ×
        // 1024 / 2400 = 10.24 real damage.
        float eff = BossTuning.hp(this, EFFECTIVE_HP);
        amount = BossTuning.capBlow(this, source, amount, eff);
        float scaled = amount * (MAX_HP / eff);
        // 觉醒演出期间受到的伤害降为四分之一
        if (this.state == State.AWAKEN) { scaled *= 0.25F; }
        return super.hurt(source, scaled);
    }

    /**
     * strike() calls hurt() directly, so a plain melee touch deals nothing.
     */
    @Override
    public boolean doHurtTarget(Entity target) { return false; }  // 伤害全部来自招式

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource cause) {
        // Server only, so the death line is sent once.
        if (this.level() instanceof ServerLevel sl) {
            say(sl, "death"); // 临终台词
        }
        super.die(cause);
    }

    /** 死亡演出：持续冒粒子，50 tick 后移除。 */
    @Override
    protected void tickDeath() {
        // Death particles every third tick, red when awakened and white otherwise.
        if (this.level() instanceof ServerLevel sl && this.deathTime % 3 == 0) {
            sl.sendParticles(this.awakened() ? ParticleTypes.CRIMSON_SPORE : ParticleTypes.END_ROD,
                    this.getX(), this.getY(0.6), this.getZ(), 4, 0.4, 0.6, 0.4, 0.02);
        }
        // Removed on the server after 50 death ticks, only once because of the isRemoved check.
        if (++this.deathTime >= 50 && !this.level().isClientSide() && !this.isRemoved()) {
            this.level().broadcastEntityEvent(this, (byte) 60);
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    // ===== GeckoLib 动画（pose 驱动，招式间靠 pose 0 的循环过渡）=====

    private static RawAnimation play(String n) {
        // Plays once, while hold() keeps the last frame, as with draw, lunge and death.
        return RawAnimation.begin().thenPlay("animation.zenon." + n);
    }

    private static RawAnimation hold(String n) {
        return RawAnimation.begin().thenPlayAndHold("animation.zenon." + n);
    }

    private static final RawAnimation IDLE_A = RawAnimation.begin().thenLoop("animation.zenon.idle");
    private static final RawAnimation WALK_A = RawAnimation.begin().thenLoop("animation.zenon.walk");
    private static final RawAnimation COMBO4 = play("combo4");
    private static final RawAnimation DEATH_A = hold("death");
    // pose→动画缓存，避免每 tick 新建动画
    private static final RawAnimation[] POSE_ANIMS = new RawAnimation[11];
    static {
        POSE_ANIMS[Posed.COMBO] = play("combo3");
        POSE_ANIMS[Posed.DRAW] = hold("draw");
        POSE_ANIMS[Posed.LUNGE] = hold("lunge");
        POSE_ANIMS[Posed.OVERHEAD] = play("overhead");
        POSE_ANIMS[Posed.GUARD] = RawAnimation.begin().thenLoop("animation.zenon.guard");
        POSE_ANIMS[Posed.SWEEP] = play("sweep");
        POSE_ANIMS[Posed.AWAKEN] = play("awaken");
        POSE_ANIMS[Posed.INVOKE] = play("invoke");
        POSE_ANIMS[Posed.INTRO] = play("intro");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 3-tick blend between animations.
        controllers.add(new AnimationController<>(this, "main", 3, s -> {
            if (this.isDeadOrDying()) { return s.setAndContinue(DEATH_A); }

            int p = this.pose();
            s.getController().setAnimationSpeed(
                    this.awakened() && (p == Posed.DRAW || p == Posed.OVERHEAD) ? 1.4 : 1.0);  // 觉醒后拔剑与剑气波加速
            // Awakened combos use the four-cut animation to match the four hit ticks in combo().
            if (p == Posed.COMBO && this.awakened()) { return s.setAndContinue(COMBO4); }
            if (p > 0 && p < POSE_ANIMS.length && POSE_ANIMS[p] != null) {
                return s.setAndContinue(POSE_ANIMS[p]);
            }
            // Pose 0 and unmapped poses fall back to walking or idling.
            return s.setAndContinue(s.isMoving() ? WALK_A : IDLE_A);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.geoCache; }

    // ===== 通用 =====

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }

    @Override
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        // Adds tracking players to the boss bar, and stopSeenByPlayer removes them.
        super.startSeenByPlayer(player); this.bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
        super.stopSeenByPlayer(player); this.bossBar.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these two flags are saved. Moves, t and cooldowns start fresh on load.
        tag.putBoolean("Awakened", awakened());
        tag.putBoolean("Introduced", this.introduced);
    }

    /** The awakening's speed bonus, a transient modifier that a reload applies again. */
    private void awakenSpeed() {
        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // Transient, so it is not written to save data. readAdditionalSaveData applies it
            // again.
            speed.addOrUpdateTransientModifier(new AttributeModifier(AWAKEN_SPEED, 0.22,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restores introduced, so a reloaded boss does not replay its intro.
        this.introduced = tag.getBoolean("Introduced");
        // Only the flag, the bar's look and the speed bonus are restored. State, t, cooldowns and
        // targets are not saved, so a reloaded boss starts in IDLE.
        if (tag.getBoolean("Awakened")) {
            // Only the awakened look and speed return: there is no heal, summons or shockwave.
            this.entityData.set(AWAKENED, true);
            awakenSpeed();
            this.bossBar.setColor(BossEvent.BossBarColor.RED);
            this.bossBar.setName(Component.translatable("entity.eminence.zenon.awakened")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    /**
     * Reward for KillXp.Source, separate from the vanilla xpReward of 200.
     */
    @Override
    public int shadowXp() { return 14000; }

    /**
     * null turns off ambient sounds.
     */
    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return null; }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return SoundEvents.PLAYER_DEATH; }

    /**
     * Pitch for its hurt and death sounds, which reuse the player sounds at a lower pitch.
     */
    @Override
    public float getVoicePitch() { return 0.75F; }
}
