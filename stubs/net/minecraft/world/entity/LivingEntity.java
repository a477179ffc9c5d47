// Host stand-in: Minecraft's LivingEntity (attributes, health, effects, the NeoForge hurt/heal/death pipeline, equipment, simple gravity).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps health and absorption in plain fields rather than the game's synced entity data, so
 * defineSynchedData registers nothing. Both values are clamped to their attribute maxima when set,
 * and again at the next tick after either attribute changes. Damage, healing, knockback, falls,
 * totems, death, drops and item use post NeoForge events along the way. Several game steps, noted
 * at their methods, are left out here.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private float health;
    private float absorptionAmount;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    public int hurtTime, hurtDuration, deathTime;
    public float lastHurt;
    protected boolean dead;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float attackAnim, oAttackAnim;
    private float speed;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.attributes.setOnDirty(this::onAttributeUpdated);
        this.health = getMaxHealth();
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }

    /** A changed max health or absorption clamps the current value at the entity's next tick, as in the game. */
    private boolean clampPending;

    protected void onAttributeUpdated(AttributeInstance inst) {
        if (inst.getAttribute().value() == Attributes.MAX_HEALTH.value() || inst.getAttribute().value() == Attributes.MAX_ABSORPTION.value())
            clampPending = true;
    }

    private void clampToMax() {
        if (!clampPending) return;
        clampPending = false;
        if (health > getMaxHealth()) health = getMaxHealth();
        if (absorptionAmount > getMaxAbsorption()) absorptionAmount = getMaxAbsorption();
    }

    // ---- health ----
    public float getHealth() { return health; }
    public void setHealth(float h) { this.health = Math.max(0F, Math.min(getMaxHealth(), h)); }
    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public final float getMaxAbsorption() {
        AttributeInstance i = getAttribute(Attributes.MAX_ABSORPTION);
        return i == null ? 0F : (float) i.getValue();
    }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float a) { this.absorptionAmount = Math.max(0F, Math.min(getMaxAbsorption(), a)); }
    public boolean isDeadOrDying() { return getHealth() <= 0F; }
    /** Kills through the hurt pipeline (generic_kill bypasses invulnerability), so the death events fire. */
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0F; }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() {
        AttributeInstance i = getAttribute(Attributes.SCALE);
        return i == null ? 1F : (float) i.getValue();
    }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { this.speed = s; }
    public void setJumping(boolean j) { this.jumping = j; }
    public void setZza(float v) { this.zza = v; }
    public void setXxa(float v) { this.xxa = v; }
    public void setYya(float v) { this.yya = v; }

    /** Posts LivingHealEvent; a cancelled or non-positive amount heals nothing. */
    public void heal(float amount) {
        LivingHealEvent e = new LivingHealEvent(this, amount);
        if (NeoForge.EVENT_BUS.post(e).isCanceled()) return;
        amount = e.getAmount();
        if (amount <= 0F) return;
        float h = getHealth();
        if (h > 0F) setHealth(h + amount);
    }

    // ---- rotation ----
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { this.yHeadRot = r; }
    @Override public void setYBodyRot(float r) { this.yBodyRot = r; }
    public float getVisualRotationYInDegrees() { return yBodyRot; }

    // ---- ticking ----
    /** Entity.tick (baseTick: effects, death, equipment) then aiStep (swing, movement with gravity). Mob adds its AI after this. */
    @Override
    public void tick() {
        super.tick();
        aiStep();
        clampToMax();
        if (!isDeadOrDying()) {
            yBodyRot = getYRot();
            if (!(this instanceof Mob)) yHeadRot = getYRot();
        }
    }

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        // Unlike the game's baseTick, this handles no air supply, drowning, suffocation inside
        // blocks or world border damage.
        if (hurtTime > 0) hurtTime--;
        if (!level().isClientSide) detectEquipmentUpdates();
        if (isDeadOrDying()) tickDeath();
        if (lastHurtByPlayerTime > 0) lastHurtByPlayerTime--;
        else lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
        tickEffects();
    }

    /** Every ~20 ticks after death the body is removed (subclasses stretch this). */
    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    /** Swing progress and the movement step (input, delta movement, gravity, friction). */
    public void aiStep() {
        updateSwingTime();
        if (isUsingItem()) updateUsingItem();
        if (level().isClientSide) return;
        if (isDeadOrDying()) { xxa = zza = 0F; jumping = false; }
        if (jumping && onGround()) jumpFromGround();
        travel(new Vec3(xxa, yya, zza));
    }

    protected void updateSwingTime() {
        if (swinging) {
            // The swing always lasts 6 ticks here; the game shortens it with Haste and lengthens
            // it with Mining Fatigue.
            if (++swingTime >= 6) { swingTime = 0; swinging = false; }
        } else {
            swingTime = 0;
        }
        attackAnim = swingTime / 6F;
    }

    protected void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // Only the jump strength attribute counts here; the game also adds Jump Boost, the block's
        // jump factor and a forward push when sprinting.
        setDeltaMovement(v.x, Math.max(getJumpPower(), v.y), v.z);
        hasImpulse = true;
    }
    protected float getJumpPower() {
        AttributeInstance i = getAttribute(Attributes.JUMP_STRENGTH);
        return i == null ? 0.42F : (float) i.getValue();
    }

    /** Movement: input along the facing, move by delta movement (landing on the block map), then levitation or gravity and friction. */
    public void travel(Vec3 input) {
        if (isNoGravity() && getDeltaMovement().lengthSqr() == 0 && input.lengthSqr() == 0) return;
        // On the ground the raw speed is used here; the game scales it by the friction of the
        // block below.
        if (input.lengthSqr() > 1.0E-7) moveRelative(onGround() ? getSpeed() : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double y = v.y;
        MobEffectInstance lev = getEffect(MobEffects.LEVITATION);
        if (lev != null) {
            y += (0.05 * (lev.getAmplifier() + 1) - y) * 0.2;
            resetFallDistance();
        } else if (!onGround() || y > 0) {
            y -= getEffectiveGravity();
        }
        // Friction is fixed here. The game multiplies 0.91 by the slipperiness of the block below
        // (0.6 for most blocks, giving 0.546) and moves differently in water, in lava and in
        // elytra flight.
        double friction = onGround() ? 0.546 : 0.91;
        setDeltaMovement(v.x * friction, y * 0.98, v.z * friction);
        if (onGround() && Math.abs(getDeltaMovement().y) < 0.003) setDeltaMovement(getDeltaMovement().x, 0, getDeltaMovement().z);
    }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.normalize() : input).scale(amount);
        double sin = Math.sin(Math.toRadians(getYRot())), cos = Math.cos(Math.toRadians(getYRot()));
        setDeltaMovement(getDeltaMovement().add(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin));
    }

    protected double getEffectiveGravity() {
        if (isNoGravity()) return 0.0;
        double g = getAttribute(Attributes.GRAVITY) == null ? 0.08 : getAttributeValue(Attributes.GRAVITY);
        return getDeltaMovement().y <= 0.0 && hasEffect(MobEffects.SLOW_FALLING) ? Math.min(g, 0.01) : g;
    }
    @Override protected double getDefaultGravity() { return getAttribute(Attributes.GRAVITY) == null ? 0.08 : getAttributeValue(Attributes.GRAVITY); }

    // ---- effects ----
    protected void tickEffects() {
        if (activeEffects.isEmpty()) return;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(inst.getEffect().value()) != inst) continue;
            if (!inst.tick(this, () -> onEffectUpdated(inst, true, null))) {
                if (!level().isClientSide && activeEffects.remove(inst.getEffect().value()) == inst) onEffectRemoved(inst);
            }
        }
    }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> m = new LinkedHashMap<>();
        for (MobEffectInstance i : activeEffects.values()) m.put(i.getEffect(), i);
        return m;
    }
    public boolean hasEffect(Holder<MobEffect> e) { return activeEffects.containsKey(e.value()); }
    @Nullable public MobEffectInstance getEffect(Holder<MobEffect> e) { return activeEffects.get(e.value()); }
    /**
     * Always true here; the game posts MobEffectEvent.Applicable and lets entity type tags exclude
     * some effects.
     */
    public boolean canBeAffected(MobEffectInstance inst) { return true; }

    public final boolean addEffect(MobEffectInstance inst) { return addEffect(inst, null); }
    /**
     * No MobEffectEvent.Added is posted here, and the removal paths post no MobEffectEvent.Remove
     * or Expired, unlike the game.
     */
    public boolean addEffect(MobEffectInstance inst, @Nullable Entity source) {
        if (!canBeAffected(inst)) return false;
        MobEffectInstance old = activeEffects.get(inst.getEffect().value());
        if (old == null) {
            activeEffects.put(inst.getEffect().value(), inst);
            onEffectAdded(inst, source);
            return true;
        }
        if (old.update(inst)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }
    public void forceAddEffect(MobEffectInstance inst, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.put(inst.getEffect().value(), inst);
        if (old == null) onEffectAdded(inst, source);
        else onEffectUpdated(inst, true, source);
    }
    public boolean removeEffect(Holder<MobEffect> e) {
        MobEffectInstance old = activeEffects.remove(e.value());
        if (old == null) return false;
        onEffectRemoved(old);
        return true;
    }
    public boolean removeAllEffects() {
        if (level().isClientSide || activeEffects.isEmpty()) return false;
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            activeEffects.remove(i.getEffect().value());
            onEffectRemoved(i);
        }
        return true;
    }

    protected void onEffectAdded(MobEffectInstance inst, @Nullable Entity source) {
        if (level().isClientSide) return;
        inst.getEffect().value().addAttributeModifiers(attributes, inst.getAmplifier());
        inst.onEffectStarted(this);
        updateEffectFlags();
    }
    protected void onEffectUpdated(MobEffectInstance inst, boolean reapply, @Nullable Entity source) {
        if (reapply && !level().isClientSide) {
            MobEffect e = inst.getEffect().value();
            e.removeAttributeModifiers(attributes);
            e.addAttributeModifiers(attributes, inst.getAmplifier());
            inst.onEffectStarted(this);
        }
        updateEffectFlags();
    }
    protected void onEffectRemoved(MobEffectInstance inst) {
        if (level().isClientSide) return;
        inst.getEffect().value().removeAttributeModifiers(attributes);
        updateEffectFlags();
    }
    private void updateEffectFlags() { setInvisible(hasEffect(MobEffects.INVISIBILITY)); }
    @Override public boolean isCurrentlyGlowing() { return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING); }
    /**
     * Fixed false here; the game answers from the entity type's tag for inverted healing and harm.
     */
    public boolean isInvertedHealAndHarm() { return false; }

    // ---- damage ----
    /**
     * The hurt pipeline: invulnerability (flag, cooldown), LivingIncomingDamageEvent (cancel, amount), armour, resistance and
     * absorption (through the DamageContainer), LivingDamageEvent.Pre (new damage), health lowered, LivingDamageEvent.Post,
     * then at zero health the totem check and die() (LivingDeathEvent, LivingDropsEvent).
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, shields never block, helmets give no cut against falling blocks and
        // armour loses no durability anywhere in this pipeline.
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        boolean cooling = invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN);
        if (cooling && amount <= lastHurt) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = Math.max(0F, container.getNewDamage());
        if (cooling) {
            if (amount <= lastHurt) return false;
            float extra = amount - lastHurt;
            lastHurt = amount;
            container.setNewDamage(extra);
            actuallyHurt(source, container);
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            container.setNewDamage(amount);
            actuallyHurt(source, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity l && l != this) setLastHurtByMob(l);
        if (attacker instanceof Player p) { lastHurtByPlayer = p; lastHurtByPlayerTime = 100; }
        if (!cooling) {
            Vec3 from = source.getSourcePosition();
            if (from != null && source.getDirectEntity() != null) {
                double dx = from.x - getX(), dz = from.z - getZ();
                while (dx * dx + dz * dz < 1.0E-5) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
                knockback(0.4, dx, dz);
            }
            hurtMarked = true;
        }
        if (isDeadOrDying()) {
            if (!checkTotemDeathProtection(source)) {
                SoundEvent s = getDeathSound();
                if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
                die(source);
            }
        } else {
            SoundEvent s = getHurtSound(source);
            if (s != null) playSound(s, getSoundVolume(), getVoicePitch());
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        if (isInvulnerableTo(source)) return;
        float amount = container.getNewDamage();
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue(), tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float f = 2.0F + tough / 4.0F;
            float eff = Math.max(armor * 0.2F, Math.min(20.0F, armor - amount / f));
            float cut = container.setReduction(DamageContainer.Reduction.ARMOR, amount * (eff / 25.0F));
            amount = Math.max(0F, amount - cut);
        }
        // No enchantment protection is applied here; the game reduces damage by it after
        // Resistance and before absorption.
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null && !source.is(DamageTypeTags.BYPASSES_EFFECTS) && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            float frac = Math.min(1F, (res.getAmplifier() + 1) * 5 / 25.0F);
            float cut = container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, amount * frac);
            amount = Math.max(0F, amount - cut);
        }
        float absorbed = container.setReduction(DamageContainer.Reduction.ABSORPTION, Math.min(amount, getAbsorptionAmount()));
        absorbed = Math.min(absorbed, amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        container.setNewDamage(amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dealt = container.getNewDamage();
        if (dealt > 0F) setHealth(getHealth() - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    private boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = getItemInHand(hand);
            if (!s.is(Items.TOTEM_OF_UNDYING)) continue;
            if (NeoForge.EVENT_BUS.post(new LivingUseTotemEvent(this, source, s, hand)).isCanceled()) return false;
            s.shrink(1);
            setHealth(1.0F);
            removeAllEffects();
            addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
            addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
            level().broadcastEntityEvent(this, (byte) 35);
            return true;
        }
        return false;
    }

    /** LivingDeathEvent (cancel keeps it alive), then dead flag, kill credit, drops (LivingDropsEvent); tickDeath removes the body. */
    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        // Unlike the game, the killer is awarded no kill score here and no wither rose is placed.
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity l && l != this) l.setLastHurtMob(this);
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
        level().broadcastEntityEvent(this, (byte) 3);
        setPose(Pose.DYING);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Only loot-table and custom drops are captured here; the game also drops equipment and
        // experience.
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        List<ItemEntity> drops = new ArrayList<>();
        capturedDrops = drops;
        try {
            dropFromLootTable(level, source);
            dropCustomDeathLoot(level, source, recentlyHit);
        } finally {
            capturedDrops = null;
        }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            for (ItemEntity e : drops) level.addFreshEntity(e);
        }
    }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() { return getType().getDefaultLootTable(); }

    /** Rolls the entity's own loot table (data/<ns>/loot_table/entities/<id>.json, none: nothing). */
    protected void dropFromLootTable(ServerLevel level, DamageSource source) {
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        for (ItemStack stack : level.getServer().reloadableRegistries().getLootTable(getLootTable()).getRandomItems(params))
            spawnAtLocation(stack);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}

    /** Posts LivingKnockBackEvent; the strength is reduced by knockback resistance. */
    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent e = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (NeoForge.EVENT_BUS.post(e).isCanceled()) return;
        strength = e.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        x = e.getRatioX();
        z = e.getRatioZ();
        if (strength <= 0) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-8) return;
        double dx = x / len * strength, dz = z / len * strength;
        setDeltaMovement(v.x / 2 - dx, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - dz);
    }

    /** Posts LivingFallEvent; then hurts by ceil((distance - safe fall) * multiplier * fall damage multiplier). */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent e = new LivingFallEvent(this, distance, multiplier);
        if (NeoForge.EVENT_BUS.post(e).isCanceled()) return false;
        int dmg = calculateFallDamage(e.getDistance(), e.getDamageMultiplier());
        if (dmg > 0) {
            hurt(source, dmg);
            return true;
        }
        return false;
    }
    protected int calculateFallDamage(float distance, float multiplier) {
        double safe = getAttribute(Attributes.SAFE_FALL_DISTANCE) == null ? 3.0 : getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        double mul = getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER) == null ? 1.0 : getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER);
        return (int) Math.ceil((distance - safe) * multiplier * mul);
    }

    /**
     * Both sounds are null here, so nothing plays; the game's defaults are the generic hurt and
     * death sounds.
     */
    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Nullable protected SoundEvent getDeathSound() { return null; }
    protected float getSoundVolume() { return 1.0F; }
    public float getVoicePitch() { return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F; }

    // ---- combat memory ----
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(@Nullable Player p) { lastHurtByPlayer = p; lastHurtByPlayerTime = 100; }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) {
        lastHurtMob = e instanceof LivingEntity l ? l : null;
        lastHurtMobTimestamp = tickCount;
    }
    @Nullable public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }

    /** True when a ray from this entity's eyes to the other's eyes meets no block in the level's block map. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- equipment (plain storage; Mob and Player keep their own) ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> l = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) l.add(getItemBySlot(s));
        return l;
    }
    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> l = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) l.add(getItemBySlot(s));
        return l;
    }

    /** Applies the attribute modifiers of equipment that changed since the last tick (removing the old stack's). */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            // Unlike the game, no LivingEquipmentChangeEvent is posted and no equipment packet is
            // sent here.
            if (ItemStack.matches(now, before)) continue;
            if (!before.isEmpty()) before.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance i = attributes.getInstance(attr);
                if (i != null) i.removeModifier(mod.id());
            });
            if (!now.isEmpty()) now.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance i = attributes.getInstance(attr);
                if (i != null) { i.removeModifier(mod.id()); i.addTransientModifier(mod); }
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    // ---- hands: swing and use ----
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) {
        // Restarts once past tick 3 of a fixed 6, and updateSelf is ignored. The game uses half of
        // its effect-dependent swing duration and, on a server, broadcasts the swing to watchers.
        if (!swinging || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    /**
     * These three are fixed false here; the game reports a raised shield, elytra flight and a set
     * sleeping position.
     */
    public boolean isBlocking() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return false; }
    /** No ladders or vines in the stand-in's block map. */
    public boolean onClimbable() { return false; }

    /** Posts LivingEntityUseItemEvent.Start; cancelling (or a zero duration) leaves the item unused. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack s = getItemInHand(hand);
        if (s.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start e = new LivingEntityUseItemEvent.Start(this, s, s.getUseDuration(this));
        if (NeoForge.EVENT_BUS.post(e).isCanceled() || e.getDuration() <= 0) return;
        useItem = s;
        useItemRemaining = e.getDuration();
        usedHand = hand;
    }
    protected void updateUsingItem() {
        if (useItem != getItemInHand(getUsedItemHand())) { stopUsingItem(); return; }
        // No LivingEntityUseItemEvent.Tick or Finish is posted here, unlike the game, where they
        // can change the remaining time and the result stack.
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0 && !level().isClientSide) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(getUsedItemHand(), result);
            stopUsingItem();
        }
    }
    public void releaseUsingItem() {
        // No LivingEntityUseItemEvent.Stop is posted here, so the release cannot be cancelled as
        // it can in the game.
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }

    // ---- save / load ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance i : activeEffects.values()) list.add(i.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects")) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int n = 0; n < list.size(); n++) {
                MobEffectInstance i = MobEffectInstance.load(list.getCompound(n));
                if (i != null) activeEffects.put(i.getEffect().value(), i);
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
    }
}
