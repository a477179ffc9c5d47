/*
 * Tracks a resource meter for whichever persona the player has active and turns it into damage,
 * defence, cost and upkeep effects. Event hooks (onHit, onKill, onHurt, onParry, onDodge,
 * onManaSpent) fill or drain the meter through add and take, and add calls onFull when the meter
 * crosses into full. damageMultiplier, outgoing, incoming, knockback and manaCost read the meter
 * to scale combat numbers. tick draws delta's particles on any call and runs the per-persona
 * upkeep only when game time is a multiple of 20. Throttle and cooldown timestamps live in an
 * in-memory State per player UUID, which forget clears, while the meter itself is read and written
 * through ShadowService.
 */
package com.qualador.eminence.progression;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.mob.EchoKnight;
import com.qualador.eminence.entity.mob.GardenMember;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.quest.KillCredit;
import com.qualador.eminence.registry.ModDamage;
import com.qualador.eminence.registry.ModSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Per-persona behaviour: each active persona fills a resource meter in its own way and gets
 * damage, defence and upkeep effects from it.
 */
public final class Personas {

    private Personas() {
    }

    /**
     * Transient per-player timers and flags; all times are in game ticks.
     */
    private static final class State {
        long lastHitGain;
        long lutheranBurn;
        long zenonStand = -100_000;
        long stumble;
        /**
         * Entity type key mapped to the game time at which eta last got the large fill from that
         * kind.
         */
        final Map<String, Long> seenKinds = new HashMap<>();
        /**
         * Set by onFull so the full message plays once. take clears it, and so does tick whenever
         * the meter is below full.
         */
        boolean announcedFull;
    }

    /**
     * Not persisted; a player with no entry gets a fresh State on first use through st.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static State st(ServerPlayer sp) {
        return STATES.computeIfAbsent(sp.getUUID(), k -> new State());
    }

    /**
     * Drops the player's State, which resets the hit throttle, eta's kind memory, the cooldown
     * timers and the full announcement.
     */
    public static void forget(ServerPlayer sp) {
        STATES.remove(sp.getUUID());
    }

    // -- ids and the wire --

    public static final int SHADOW = 1, ALPHA = 2, BETA = 3, GAMMA = 4, EPSILON = 5, ZETA = 6, ETA = 7,
            ZENON = 8, LUTHERAN = 9, NELSON = 10;

    /**
     * Maps a persona id to the small integer packed into look. Any id not listed, delta among
     * them, gives 0, and look treats 0 as no persona.
     */
    public static int code(String id) {
        return switch (id) {
            case "shadow" -> SHADOW;
            case "alpha" -> ALPHA;
            case "beta" -> BETA;
            case "gamma" -> GAMMA;
            case "epsilon" -> EPSILON;
            case "zeta" -> ZETA;
            case "eta" -> ETA;
            case "zenon" -> ZENON;
            case "lutheran" -> LUTHERAN;
            case "nelson" -> NELSON;
            default -> 0;
        };
    }

    private static String id(ServerPlayer sp) {
        return ShadowService.data(sp).active();
    }

    private static float res(ServerPlayer sp) {
        return ShadowService.resource(sp);
    }

    /**
     * Floors the max at 1, so the percentage in look never divides by zero.
     */
    private static float max(ServerPlayer sp) {
        return Math.max(1, ShadowService.resourceMax(sp));
    }

    /**
     * Allows 0.01 of slack, so float rounding in fractional gains such as eta's 0.5 or gamma's
     * mana/10 still reaches full.
     */
    private static boolean full(ServerPlayer sp) {
        return res(sp) >= max(sp) - 0.01f;
    }

    /**
     * Compares full before and after the gain, so onFull fires only on the step into full and not
     * on every gain while already full.
     */
    private static void add(ServerPlayer sp, float n) {
        boolean was = full(sp);
        ShadowService.addResource(sp, n);
        if (!was && full(sp)) onFull(sp);
    }

    /**
     * Writes the resource directly, clamped at 0, and re-arms the full announcement so the next
     * fill is announced again.
     */
    private static void take(ServerPlayer sp, float n) {
        ShadowData d = ShadowService.data(sp);
        d.setResource(Math.max(0, d.resource() - n));
        st(sp).announcedFull = false;
    }

    // -- always-on character flavor (every meter) --

    /** Some characters hit harder the fuller the meter. */
    public static float damageMultiplier(ServerPlayer sp, ShadowCharacter ch) {
        // Scales linearly with the raw meter value, not its fraction: a delta with 10 in the meter
        // hits at 1 + 0.03 * 10 = 1.3. It is keyed on the passed character's id, not on the active
        // persona.
        float r = res(sp);
        return switch (ch.id) {
            case "delta" -> 1f + 0.03f * r;
            case "shadow", "alpha", "lutheran" -> 1f + 0.02f * r;
            case "gamma", "eta" -> 1f + 0.015f * r;
            case "nelson" -> 1f + 0.01f * r;
            default -> 1f;
        };
    }

    /** Outgoing damage multiple for persona-specific tricks. Only applies to hits on others. */
    public static float outgoing(ServerPlayer sp, LivingEntity target, DamageSource src) {
        // Self-hits stay at 1. ability is true only for the mod's two shadow damage types, and
        // move is the attack tag KillCredit holds for the target.
        if (target == sp) return 1f;
        String id = id(sp);
        float r = res(sp);
        boolean ability = src.is(ModDamage.SHADOW) || src.is(ModDamage.SHADOW_TRUE);
        String move = KillCredit.peek(target);
        return switch (id) {
            case "beta" -> {
                // Beta's bonus needs range, so under 8 blocks the hit is plain. At range a full
                // meter is half spent for a further 1.5x: with a meter of 10, m is 1.3 and the
                // result is 1.95.
                if (target.distanceTo(sp) < 8f) yield 1f;
                float m = 1f + 0.03f * r;
                if (full(sp)) {
                    take(sp, max(sp) / 2f);
                    burst(sp, target, ParticleTypes.ENCHANT, SoundEvents.BOOK_PAGE_TURN);
                    yield m * 1.5f;
                }
                yield m;
            }
            case "gamma" -> {
                // Gamma spends only on ability damage with a full meter, emptying it for a flat
                // 1.6x.
                if (!ability || !full(sp)) yield 1f;
                take(sp, max(sp));
                burst(sp, target, ParticleTypes.WAX_ON, SoundEvents.EXPERIENCE_ORB_PICKUP);
                sp.displayClientMessage(Component.translatable("persona.eminence.gamma.crash").withStyle(ChatFormatting.GOLD), true);
                yield 1.6f;
            }
            case "epsilon" -> {
                // The chance rises 4% per meter point; since nextFloat stays below 1, 25 or more
                // points makes the bonus certain.
                if (sp.getRandom().nextFloat() < 0.04f * r) {
                    burst(sp, target, ParticleTypes.NOTE, SoundEvents.NOTE_BLOCK_CHIME.value());
                    yield 1.5f;
                }
                yield 1f;
            }
            // The bonus applies only when the attacker is in the target's rear arc, as decided by
            // behind, and it grows with the meter.
            case "zeta" -> behind(sp, target) ? 1.3f + 0.03f * r : 1f;
            case "zenon" -> {
                // only combat moves count
                if (move == null || !move.startsWith("combat_")) yield 1f;
                float m = 1f + 0.025f * r;
                if (full(sp)) {
                    take(sp, max(sp)); // spends the whole meter
                    burst(sp, target, ParticleTypes.SWEEP_ATTACK, SoundEvents.PLAYER_ATTACK_SWEEP);
                    yield m * 1.6f;
                }
                yield m;
            }
            // The bonus applies only against targets whose healing and harming are inverted.
            case "nelson" -> target.isInvertedHealAndHarm() ? 1.25f + 0.025f * r : 1f;
            // Finishes targets below 15% of max health at 1.5x, but a GeoBoss gets 1.
            case "delta" -> target.getHealth() < target.getMaxHealth() * 0.15f && !(target instanceof GeoBoss) ? 1.5f : 1f;
            default -> 1f;
        };
    }

    /** Incoming damage multiple. */
    public static float incoming(ServerPlayer sp, DamageSource src) {
        // Eta takes 40% from magic, indirect magic and wither; every case not matched returns 1.
        String id = id(sp);
        if ("eta".equals(id) && (src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC) || src.is(DamageTypes.WITHER))) {
            return 0.4f;
        }
        // zeta takes no fall damage
        if ("zeta".equals(id) && src.is(DamageTypeTags.IS_FALL)) return 0f;
        return 1f;
    }

    /** Epsilon takes half knockback. */
    public static float knockback(ServerPlayer sp) {
        return "epsilon".equals(id(sp)) ? 0.5f : 1f;
    }

    /** Shadow's abilities cost less out of a full meter. */
    public static float manaCost(ServerPlayer sp) {
        return "shadow".equals(id(sp)) && full(sp) ? 0.7f : 1f;
    }

    // -- meter sources --

    public static void onHit(ServerPlayer sp, LivingEntity target, float damage) {
        // Meter gains are throttled to one per 8 ticks per player, so a rapid burst of hits earns
        // a single gain.
        if (target == sp || damage <= 0) return;
        State s = st(sp);
        long now = sp.level().getGameTime();
        boolean throttle = now - s.lastHitGain < 8;
        switch (id(sp)) {
            case "shadow", "alpha", "lutheran", "epsilon" -> {
                if (!throttle) add(sp, 1f);
            }
            case "beta" -> {
                // only hits from 8 blocks or more count
                if (!throttle && target.distanceTo(sp) >= 8f) add(sp, 1f);
            }
            case "zeta" -> {
                // hits from behind, crouched or invisible fill twice as fast
                if (throttle) break;
                // Any one of behind, crouching or invisible doubles the gain to 2.
                add(sp, !behind(sp, target) && !sp.isCrouching() && !sp.isInvisible() ? 1f : 2.0f);
            }
            case "eta" -> {
                // a kind not hit in the last two minutes fills much more
                String kind = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
                Long seen = s.seenKinds.get(kind);
                if (seen == null || now - seen > 20 * 120L) {
                    s.seenKinds.put(kind, now);
                    add(sp, 3f);
                } else if (!throttle) {
                    add(sp, 0.5f);
                }
            }
            case "zenon" -> {
                // only combat moves fill it
                String move = KillCredit.peek(target);
                if (!throttle && move != null && move.startsWith("combat_")) add(sp, 1f);
            }
            case "nelson" -> {
                // Counts targets with inverted healing and harming, or cult creatures.
                if (!throttle && (target.isInvertedHealAndHarm() || Factions.isCultCreature(target))) add(sp, 1f);
            }
            default -> {
                // Personas with no hit source leave here, so their throttle timestamp is never
                // touched.
                return;
            }
        }
        // Also set when the persona's condition failed, as with beta at close range, so that hit
        // still starts a new 8-tick window.
        if (!throttle) s.lastHitGain = now;
    }

    /**
     * Kill gains are not throttled. Beta again needs the victim 8 blocks or more away.
     */
    public static void onKill(ServerPlayer sp, LivingEntity victim) {
        switch (id(sp)) {
            case "alpha", "lutheran" -> add(sp, 2f);
            case "beta" -> {
                if (victim.distanceTo(sp) >= 8f) add(sp, 2f);
            }
            // sometimes drops a few gold nuggets where the victim fell
            case "gamma" -> {
                add(sp, 1f);
                // A 35% chance to drop 1 to 3 nuggets (nextInt(3) gives 0 to 2), half a block
                // above the victim.
                if (sp.getRandom().nextFloat() < 0.35f && victim.level() instanceof ServerLevel sl) {
                    ItemEntity it = new ItemEntity(sl, victim.getX(), victim.getY() + 0.5, victim.getZ(),
                            new ItemStack(Items.GOLD_NUGGET, 1 + sp.getRandom().nextInt(3)));
                    sl.addFreshEntity(it);
                }
            }
            default -> {
            }
        }
    }

    public static void onHurt(ServerPlayer sp, float amount) {
        // Hits under 8% of max health don't drain the meter; with 20 max health that means
        // anything below 1.6.
        if (amount < sp.getMaxHealth() * 0.08f) return;
        switch (id(sp)) {
            case "shadow" -> take(sp, 4f);
            case "zenon", "epsilon" -> take(sp, 3f);
            case "beta" -> take(sp, 2f);
            default -> {
            }
        }
    }

    public static void onParry(ServerPlayer sp) {
        switch (id(sp)) {
            case "shadow" -> add(sp, 3f);
            case "zenon" -> add(sp, 2f);
            default -> {
            }
        }
    }

    public static void onDodge(ServerPlayer sp) {
        if ("shadow".equals(id(sp))) add(sp, 3f);
    }

    /**
     * Gamma gains a tenth of the mana spent, e.g. 25 mana gives 2.5.
     */
    public static void onManaSpent(ServerPlayer sp, float mana) {
        if ("gamma".equals(id(sp))) add(sp, mana / 10f);
    }

    /**
     * Guarded by announcedFull, so calls made before the meter drops repeat neither the message
     * nor the sound. The message key is built from the active id.
     */
    private static void onFull(ServerPlayer sp) {
        State s = st(sp);
        if (s.announcedFull) return;
        s.announcedFull = true;
        String id = id(sp);
        ServerLevel sl = sp.serverLevel();
        sp.displayClientMessage(Component.translatable("persona.eminence." + id + ".full")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        switch (id) {
            case "shadow" -> sl.playSound(null, sp.blockPosition(), SoundEvents.ENDERMAN_AMBIENT, SoundSource.PLAYERS, 0.5f, 0.5f);
            case "delta" -> sl.playSound(null, sp.blockPosition(), ModSounds.DELTA_GROWL.get(), SoundSource.PLAYERS, 0.9f, 0.9f);
            case "eta" -> {
                // a full meter cuts all running cooldowns by 30%
                ShadowData d = ShadowService.data(sp);
                var ch = ShadowService.character(sp);
                if (ch != null) {
                    for (var a : ch.abilities()) {
                        // Each running cooldown is cut to 70% and truncated, so 45 becomes 31. The
                        // same value is sent to the client so its display matches. take then
                        // clears announcedFull, so eta's next fill triggers this again.
                        int cd = d.cooldown(a.id);
                        if (cd > 0) {
                            d.setCooldown(a.id, (int) (cd * 0.7f));
                            PacketDistributor.sendToPlayer(sp,
                                    new Payloads.Cooldown(a.id, (int) (cd * 0.7f)));
                        }
                    }
                }
                take(sp, max(sp)); // the meter is spent on it
                sl.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 1.4f);
            }
            default -> sl.playSound(null, sp.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
        }
    }

    // -- once-a-second upkeep --

    public static void tick(ServerPlayer sp) {
        // Dead and spectating players are skipped entirely. Re-arming announcedFull here covers
        // any meter drop that did not go through take.
        if (!sp.isAlive() || sp.isSpectator()) return;
        String id = id(sp);
        ServerLevel sl = sp.serverLevel();
        long now = sl.getGameTime();
        State s = st(sp);
        if (!full(sp)) s.announcedFull = false;
        // Off-second calls only draw delta's dust, every 4 ticks while its meter is full.
        // Everything below runs once per 20 ticks.
        if (now % 20 != 0) {
            // red dust around delta while the meter is full
            if ("delta".equals(id) && full(sp) && now % 4 == 0) {
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.05f), 0.9f),
                        sp.getX(), sp.getY(0.5), sp.getZ(), 1, 0.3, 0.4, 0.3, 0);
            }
            return;
        }
        switch (id) {
            case "shadow" -> {
                // crouching in the dark, mobs farther than 6 blocks lose track (bosses excepted)
                if (sp.isCrouching() && sl.getMaxLocalRawBrightness(sp.blockPosition()) <= 7) {
                    for (Mob m : sl.getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(24), m ->
                            m.getTarget() == sp && m.distanceTo(sp) > 6f && !(m instanceof GeoBoss))) {
                        m.setTarget(null);
                    }
                }
            }
            case "alpha" -> {
                // Effects last 60 ticks and are renewed every 20, so they stay up as long as the
                // condition holds.
                if (!sl.getEntitiesOfClass(Villager.class, sp.getBoundingBox().inflate(16)).isEmpty()) {
                    sp.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 60, 0, true, false, true));
                }
                // nearby allies get strength, and regeneration while the meter is full
                if (res(sp) >= 5f) {
                    for (ServerPlayer o : sl.getEntitiesOfClass(ServerPlayer.class, sp.getBoundingBox().inflate(12),
                            o -> o != sp && Factions.sameSide(o, sp))) {
                        o.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 60, 0, true, false, true));
                        if (full(sp)) o.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false, true));
                    }
                }
                // fighting with company nearby slowly fills the meter
                boolean company = !sl.getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(12),
                        e -> e != sp && (e instanceof ServerPlayer o && Factions.sameSide(o, sp)
                                || e instanceof ShadowSoldier || e instanceof GardenMember)).isEmpty();
                // Counts only if a mob hurt the player within the last 200 ticks, so the gain is
                // 0.5 a second while fighting beside allies, soldiers or garden members.
                if (company && sp.getLastHurtByMobTimestamp() > sp.tickCount - 200) add(sp, 0.5f);
            }
            case "gamma" -> {
                // a rare stumble while sprinting, at most once a minute
                if (sp.isSprinting() && sp.onGround() && now - s.stumble > 20 * 60 && sp.getRandom().nextFloat() < 0.04f) {
                    s.stumble = now;
                    sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 14, 4, false, false, false));
                    sl.playSound(null, sp.blockPosition(), SoundEvents.PLAYER_SMALL_FALL, SoundSource.PLAYERS, 1f, 1.3f);
                    sp.displayClientMessage(Component.translatable("persona.eminence.gamma.trip")
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
                }
            }
            case "zeta" -> {
                // The 30-tick jump boost outlasts the 20-tick upkeep period, so it holds without
                // gaps while sprinting.
                if (sp.isSprinting()) sp.addEffect(new MobEffectInstance(MobEffects.JUMP, 30, 0, true, false, false));
            }
            case "zenon" -> {
                // low health grants resistance, at most once a minute
                if (sp.getHealth() < sp.getMaxHealth() * 0.3f && now - s.zenonStand > 20 * 60) {
                    s.zenonStand = now;
                    sp.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 1, false, true, true));
                    sl.playSound(null, sp.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.8f, 0.6f);
                    sp.displayClientMessage(Component.translatable("persona.eminence.zenon.stand").withStyle(ChatFormatting.RED), true);
                }
            }
            case "lutheran" -> {
                // At 8 or more in the meter this deals 1 magic damage every 40 ticks, while a full
                // meter heals 0.5 each second.
                if (res(sp) >= 8f && now - s.lutheranBurn >= 40) {
                    s.lutheranBurn = now;
                    sp.hurt(sl.damageSources().magic(), 1f);
                }
                // a full meter heals
                if (full(sp) && sp.getHealth() < sp.getMaxHealth()) sp.heal(0.5f);
            }
            case "nelson" -> {
                // A living echo knight within 12 blocks owned by this player adds 1 a second. A
                // full meter regenerates nelson and same-side players within 8 blocks.
                boolean knight = !sl.getEntitiesOfClass(EchoKnight.class, sp.getBoundingBox().inflate(12),
                        k -> k.isAlive() && k.ownedBy(sp.getUUID())).isEmpty();
                if (knight) add(sp, 1f); // an owned echo knight nearby fills the meter
                if (full(sp)) {
                    for (ServerPlayer o : sl.getEntitiesOfClass(ServerPlayer.class, sp.getBoundingBox().inflate(8),
                            o -> Factions.sameSide(o, sp) || o == sp)) {
                        o.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false, true));
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Uses the target's yaw as a flat facing vector and the horizontal offset to the attacker. A
     * normalized dot below -0.3 puts the attacker more than about 107 degrees off the facing. An
     * attacker at the same horizontal spot is never behind, so a zero vector is never normalized.
     */
    public static boolean behind(LivingEntity attacker, LivingEntity target) {
        Vec3 facing = Vec3.directionFromRotation(0, target.getYRot());
        Vec3 to = attacker.position().subtract(target.position()).multiply(1, 0, 1);
        return to.lengthSqr() > 0.0001 && to.normalize().dot(facing) < -0.3;
    }

    /**
     * Sends 14 particles at 70% of the target's height and plays the sound at the target's block.
     */
    private static void burst(ServerPlayer sp, LivingEntity at, ParticleOptions p, SoundEvent sound) {
        sp.serverLevel().sendParticles(p, at.getX(), at.getY(0.7), at.getZ(), 14, 0.4, 0.5, 0.4, 0.2);
        sp.serverLevel().playSound(null, at.blockPosition(), sound, SoundSource.PLAYERS, 1f, 1.2f);
    }

    /** Onlooker-facing state: the character code, and the meter filled to a tenth. */
    public static int look(ServerPlayer sp) {
        // Packs the code into bit 24 and above, and the percent into bits 8 to 15, rounded down to
        // a multiple of ten and capped at 100. Example: shadow with 6.6 of 10 gives pct 66, then
        // 60, so (1 << 24) | (60 << 8). Ids with code 0 return 0.
        int c = code(id(sp));
        if (c == 0) return 0;
        int pct = Math.round(100f * res(sp) / max(sp));
        return (c << 24) | (Math.min(100, pct / 10 * 10) << 8);
    }
}
