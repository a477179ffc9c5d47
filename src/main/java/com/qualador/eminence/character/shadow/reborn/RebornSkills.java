package com.qualador.eminence.character.shadow.reborn;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.SafeBlink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/**
 * The reborn shadow's passive <b>skills</b>. Each is active only while the player
 * is the reborn shadow and owns the skill in the shadow character's progress
 * (see {@link #has}).
 *
 * <p>Passives: VOID STEP (an air jump), AFTERIMAGE (a teleporting dodge),
 * SUPERSONIC (sprint haste and a damage bonus), MANA FLOW (kills refill mana and
 * cut cooldowns), SLIME MANTLE (a low-health barrier) and GAZE (a debuff aura).</p>
 */
public final class RebornSkills {

    public static final String AWAKENING = "reborn_awakening";
    public static final String VOID_STEP = "reborn_void_step";
    public static final String AFTERIMAGE = "reborn_afterimage";
    public static final String SUPERSONIC = "reborn_supersonic";
    public static final String MANA_FLOW = "reborn_mana_flow";
    public static final String SLIME_MANTLE = "reborn_slime_mantle";
    /** The reborn shadow's passive aura — slow + weaken foes that stray near. */
    public static final String GAZE = "reborn_gaze";

    /**
     * All cooldowns and thresholds below are in game ticks.
     */
    private static final int AFTERIMAGE_COOLDOWN = 60;
    private static final int MANTLE_COOLDOWN = 1200;
    private static final int SONIC_AFTER = 40;
    /**
     * The chance of a dodge on each eligible hit while it is off cooldown.
     */
    private static final float AFTERIMAGE_CHANCE = 0.22f;

    /**
     * Per-player state keyed by UUID. forget clears every entry for a player.
     */
    private static final Set<UUID> AIR_JUMPED = new HashSet<>();
    private static final Map<UUID, Long> DODGE_READY = new HashMap<>();
    private static final Map<UUID, Long> MANTLE_READY = new HashMap<>();
    private static final Map<UUID, Integer> SPRINT = new HashMap<>();

    private RebornSkills() {
    }

    /** True when {@code sp} is the reborn shadow and owns {@code skill}. */
    public static boolean has(ServerPlayer sp, String skill) {
        // The rebirth check comes first, so skills owned in progress do nothing outside the reborn
        // form.
        if (!Rebirth.rebornShadow(sp)) {
            return false;
        }
        CharacterProgress cp = ShadowService.data(sp).progress("shadow");
        return cp.skills().contains(skill);
    }

    /**
     * VOID STEP — jump again in the air, once per airtime.
     */
    public static void voidStep(ServerPlayer sp) {
        if (!has(sp, VOID_STEP) || sp.onGround() || sp.isInWater() || sp.getAbilities().flying || sp.isPassenger()) {
            return;
        }
        // add returns false if the player already jumped this airtime. tick clears the entry on
        // ground or in water.
        if (!AIR_JUMPED.add(sp.getUUID())) {
            return;
        }
        Vec3 look = Vec3.directionFromRotation(0, sp.getYRot());
        Vec3 v = sp.getDeltaMovement();
        // Keeps half the horizontal speed, adds a 0.45 push along the facing, and replaces
        // vertical speed with a fixed 0.72, which cancels a fall.
        sp.setDeltaMovement(v.x * 0.5 + look.x * 0.45, 0.72, v.z * 0.5 + look.z * 0.45);
        // Marks the velocity change to be sent to the client.
        sp.hurtMarked = true;
        sp.resetFallDistance();
        ServerLevel sl = sp.serverLevel();
        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, sp.position(), 0, 0, 0, 1.6f, 10, RebornKit.VIOLET);
        sl.sendParticles(ModParticles.SHADOW_MOTE.get(), sp.getX(), sp.getY(), sp.getZ(), 18, 0.4, 0.1, 0.4, 0.04);
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), ModSounds.STEP.get(), SoundSource.PLAYERS, 0.8f, 1.6f);
    }

    /**
     * Gate an incoming attack for the reborn shadow: AFTERIMAGE may dodge a hit
     * that has an attacker (blink to the flank); SLIME MANTLE may grant a barrier
     * and resistance when the hit would drop health below 30%. Returns true when
     * the hit is dodged outright.
     */
    public static boolean onIncoming(ServerPlayer sp, DamageSource src, float amount) {
        long now = sp.level().getGameTime();
        // Only hits with an attacking entity qualify. The cooldown is checked before the roll and
        // set only when the dodge succeeds.
        if (src.getEntity() != null && has(sp, AFTERIMAGE)
                && now >= DODGE_READY.getOrDefault(sp.getUUID(), 0L)
                && sp.getRandom().nextFloat() < AFTERIMAGE_CHANCE) {
            DODGE_READY.put(sp.getUUID(), now + AFTERIMAGE_COOLDOWN);
            log("afterimage", sp);
            afterimage(sp, src);
            // A dodged hit skips the mantle check.
            return true;
        }
        // Uses projected health without absorption. With 20 max health it triggers when the hit
        // would leave less than 6.
        if (has(sp, SLIME_MANTLE) && now >= MANTLE_READY.getOrDefault(sp.getUUID(), 0L)
                && sp.getHealth() - amount < sp.getMaxHealth() * 0.3f) {
            MANTLE_READY.put(sp.getUUID(), now + MANTLE_COOLDOWN);
            log("slime_mantle", sp);
            // Raises absorption to at least 40% of max health and never lowers an existing larger
            // barrier.
            sp.setAbsorptionAmount(Math.max(sp.getAbsorptionAmount(), sp.getMaxHealth() * 0.4f));
            // Resistance at amplifier 1 for 60 ticks.
            sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, false, false, true));
            ServerLevel sl = sp.serverLevel();
            sl.sendParticles(ModParticles.SHADOW_MOTE.get(), sp.getX(), sp.getY(1.0), sp.getZ(), 60, 0.5, 0.9, 0.5, 0.06);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, sp.position(), 0, 0, 0, 0.7f, 14, RebornKit.VIOLET);
            sl.playSound(null, sp.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.4f, 0.5f);
            sl.playSound(null, sp.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.2f, 0.8f);
            // The hit is not cancelled. It lands against the new barrier.
            return false;
        }
        return false;
    }

    private static void afterimage(ServerPlayer sp, DamageSource src) {
        ServerLevel sl = sp.serverLevel();
        Vec3 from = sp.position();
        Vec3 sourcePos = src.getSourcePosition();
        // Horizontal direction away from the source. With no source position, or when standing on
        // it, use the direction behind the player's facing.
        Vec3 away = sourcePos != null ? from.subtract(sourcePos).multiply(1, 0, 1) : Vec3.ZERO;
        if (away.lengthSqr() < 1.0e-3) {
            away = Vec3.directionFromRotation(0, sp.getYRot() + 180);
        }
        away = away.normalize();
        // The perpendicular side is picked at random for each dodge.
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(sp.getRandom().nextBoolean() ? 1.0 : -1.0);
        Vec3 to = from;
        // Try a forward-diagonal on one side, then on the other side, then straight back, each 2.2
        // blocks out. The first spot that fits wins.
        for (Vec3 dir : new Vec3[]{side.add(away.scale(0.5)), side.scale(-1.0).add(away.scale(0.5)), away}) {
            Vec3 c = from.add(dir.normalize().scale(2.2));
            if (SafeBlink.fits(sl, sp, c)) {
                to = c;
                break;
            }
        }
        sl.sendParticles(ModParticles.SHADOW_MOTE.get(), from.x, from.y + 1, from.z, 40, 0.25, 0.8, 0.25, 0.01);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, from.x, from.y + 1, from.z, 10, 0.2, 0.6, 0.2, 0.01);
        // This is a reference check. When no spot fits, to is still from and the player stays put
        // but keeps the dodge and the invulnerability.
        if (to != from) {
            sp.teleportTo(to.x, to.y, to.z);
            sp.resetFallDistance();
        }
        sp.invulnerableTime = 10;
        sl.playSound(null, from.x, from.y, from.z, ModSounds.STEP.get(), SoundSource.PLAYERS, 1.0f, 1.8f);
        sp.displayClientMessage(Component.translatable("skill.eminence.reborn_afterimage.proc")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** SUPERSONIC — bonus damage on direct hits once you've held a sprint long enough. */
    public static float outgoingMultiplier(ServerPlayer sp, DamageSource src) {
        // Only hits whose direct entity is the player count, so projectiles and other indirect
        // damage get no bonus.
        if (src.getDirectEntity() != sp || !has(sp, SUPERSONIC)) {
            return 1.0f;
        }
        // A 1.5x bonus once the sprint counter reaches 40 ticks, which is two seconds at 20 ticks
        // per second.
        return SPRINT.getOrDefault(sp.getUUID(), 0) >= SONIC_AFTER ? 1.5f : 1.0f;
    }

    /**
     * MANA FLOW — every kill refills a slice of mana and knocks the reborn
     * abilities' cooldowns down a notch.
     */
    public static void onKill(ServerPlayer sp, LivingEntity dead) {
        if (!has(sp, MANA_FLOW)) {
            return;
        }
        ShadowData d = ShadowService.data(sp);
        ShadowCharacter c = ShadowCharacters.get("shadow");
        float max = ShadowService.maxMana(c, d.progress("shadow"));
        // Refills 8% of max mana, capped at max. With 200 max this adds 16.
        d.setMana(Math.min(max, d.mana() + max * 0.08f));
        for (Ability ab : RebornKit.ALL) {
            // Applies to all four reborn abilities, not only the one that scored the kill.
            d.reduceCooldown(ab.id, 20);
        }
        // Sync after both the mana and cooldown changes.
        ShadowService.sync(sp);
        sp.serverLevel().sendParticles(ModParticles.SHADOW_SPARK.get(),
                dead.getX(), dead.getY(0.6), dead.getZ(), 10, 0.3, 0.4, 0.3, 0.1);
    }

    /** Per-tick upkeep: air-jump bookkeeping, sprint tracking, and the GAZE aura. */
    public static void tick(ServerPlayer sp) {
        // This runs before the rebirth check, so the air jump resets even outside the reborn form.
        if (sp.onGround() || sp.isInWater()) {
            AIR_JUMPED.remove(sp.getUUID());
        }
        if (!Rebirth.rebornShadow(sp)) {
            SPRINT.remove(sp.getUUID());
            return;
        }
        ServerLevel sl = sp.serverLevel();
        if (has(sp, SUPERSONIC)) {
            // Sprint haste builds once you've held the sprint for SONIC_AFTER ticks.
            int t = sp.isSprinting() ? SPRINT.getOrDefault(sp.getUUID(), 0) + 1 : 0;
            SPRINT.put(sp.getUUID(), t);
            if (t >= SONIC_AFTER) {
                // The 14-tick speed effect is refreshed every 10 ticks, so it stays unbroken while
                // sprinting.
                if (t % 10 == 0) {
                    sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 14, 1, false, false, true));
                }
                if (t % 2 == 0) {
                    sl.sendParticles(ModParticles.SHADOW_MOTE.get(), sp.getX(), sp.getY(0.5), sp.getZ(),
                            3, 0.2, 0.4, 0.2, 0.01);
                }
                // Plays once, on the exact tick the threshold is reached.
                if (t == SONIC_AFTER) {
                    sl.playSound(null, sp.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.4f, 1.6f);
                }
            }
        }
        // GAZE — a steady slow + weakness on nearby enemies, refreshed every second.
        // Bosses are exempt.
        if (sp.tickCount % 20 == 0 && has(sp, GAZE)) {
            // Searches the player's box grown by 8 blocks on every side.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    sp.getBoundingBox().inflate(8), e -> e instanceof Enemy
                            && !(e instanceof GeoBoss) && e.isAlive())) {
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, false));
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, false, false));
            }
        }
    }

    private static void log(String what, ServerPlayer sp) {
        // Logs only in debug builds.
        if (EminenceMod.DEBUG) {
            EminenceMod.LOGGER.info("[eminence] reborn skill {} hp={}", what,
                    String.format(Locale.ROOT, "%.1f", sp.getHealth()));
        }
    }

    public static void forget(ServerPlayer sp) {
        AIR_JUMPED.remove(sp.getUUID());
        DODGE_READY.remove(sp.getUUID());
        MANTLE_READY.remove(sp.getUUID());
        SPRINT.remove(sp.getUUID());
    }
}
