/*
 * Marks a boss as cursed and drives its curse affixes, keeping all state in the boss's persistent
 * data: a flag, a bitmask of affixes and a count of shields already raised. roll picks a mask,
 * apply writes the flag and mask and adds the ENRAGED attributes, and tick then fires the
 * per-affix effects on a shared tick counter. has reads the stored mask, so apply must run on a
 * boss before tick or onBossHit do anything for it. Delayed effects (the explosion and the end of
 * the shield) are queued through Scheduler and capture the boss and arena.
 */
package com.qualador.eminence.raid;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.util.Push;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.Vec3;

/** Afixos de Maldição dos bosses. Todo o estado vive na persistentData do boss. */
public final class Nightmare {
    private Nightmare() {}

    /**
     * Persistent-data keys: TAG is the boolean curse flag, AFFIX the bitmask, and SHIELD_STEP how
     * many shield thresholds have already fired.
     */
    public static final String TAG = "EminenceNightmare";
    public static final String AFFIX = "EminenceAffixes";
    public static final String SHIELD_STEP = "EminenceShieldStep";

    public static final float HP = 2.5F;
    public static final float DMG = 1.5F;
    public static final float PCT = 0.03F;

    // afixos (bitmask). VAMPIRIC cura o boss em 2% da vida máxima a cada golpe.
    public static final int ENRAGED = 1, SUMMONER = 2, VAMPIRIC = 4, VOLATILE = 8, SHIELDED = 16;
    /**
     * ALL and KEYS are parallel arrays: KEYS[i] is the translation suffix for bit ALL[i], and
     * names depends on both keeping the same order.
     */
    public static final int[] ALL = {ENRAGED, SUMMONER, VAMPIRIC, VOLATILE, SHIELDED};
    public static final String[] KEYS = {"enraged", "summoner", "vampiric", "volatile", "shielded"};

    /**
     * Fixed id of the speed modifier, so apply can tell whether the boost is already on the
     * attribute.
     */
    private static final ResourceLocation RAGE = EminenceMod.id("nightmare_rage");

    /**
     * A missing key reads as false, so an unmarked entity or null is never cursed.
     */
    public static boolean is(Entity e) {
        return e != null && e.getPersistentData().getBoolean(TAG);
    }

    public static boolean has(Entity e, int affix) {
        // A mask on an entity without the curse flag is ignored.
        return is(e) && (e.getPersistentData().getInt(AFFIX) & affix) != 0;
    }

    /** Sorteia a carga: 2 afixos distintos ao acaso. */
    public static int roll(RandomSource random) {
        // A pending forced mask is returned once and cleared, so only the next roll uses it.
        if (forced != 0) {
            int f = forced;
            forced = 0; // one-shot admin
            return f;
        }
        // Rerolls b until it differs from a, so the result always has exactly two bits set; for
        // example ENRAGED and VOLATILE give 1 | 8 = 9.
        int a = ALL[random.nextInt(ALL.length)];
        int b;
        do { b = ALL[random.nextInt(ALL.length)]; } while (b == a);
        return a | b;
    }

    /** Override one-shot do sorteio: setado antes do start. */
    public static int forced = 0;

    public static List<Component> names(int mask) {
        List<Component> out = new ArrayList<>();
        // Adds one dark red translated name per set bit, in ALL order; mask 9 gives enraged then
        // volatile, and bits above 16 are ignored.
        for (int i = 0; i < ALL.length; i++) {
            if ((mask & ALL[i]) != 0) {
                out.add(Component.translatable("raid.eminence.affix." + KEYS[i]).withStyle(net.minecraft.ChatFormatting.DARK_RED));
            }
        }
        return out;
    }

    /** Marca o boss e aplica os atributos permanentes. */
    public static void apply(Mob boss, int mask) {
        // The flag and mask are written first, so has and tick treat the boss as cursed from here
        // on.
        boss.getPersistentData().putBoolean(TAG, true);
        boss.getPersistentData().putInt(AFFIX, mask);
        if ((mask & ENRAGED) != 0) {
            AttributeInstance speed = boss.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
            // The hasModifier check keeps a second apply on the same boss from adding the boost
            // again.
            if (speed != null && !speed.hasModifier(RAGE)) {
                // ADD_MULTIPLIED_BASE adds 30% of the base speed, so a base of 0.25 becomes 0.325.
                speed.addPermanentModifier(new AttributeModifier(RAGE, 0.30,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            AttributeInstance kb = boss.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE);
            if (kb != null) {
                // A knockback resistance of 1.0 is the maximum, so the boss takes no knockback.
                kb.setBaseValue(1.0);
            }
        }
    }

    /** Tick: cada afixo no seu ritmo de telégrafo. */
    public static void tick(ServerLevel arena, Mob boss, List<ServerPlayer> players, int time) {
        if (!boss.isAlive() || players.isEmpty()) return;
        // time is the caller's tick counter: rage particles every 10 ticks, summons at 200, 600,
        // 1000…, volatile marks at 80, 240, 400…, while the shield is checked on every tick
        // because health triggers it.
        if (has(boss, ENRAGED) && time % 10 == 0) {
            arena.sendParticles(net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER,
                    boss.getX(), boss.getY(1.1), boss.getZ(), 1, 0.4, 0.3, 0.4, 0);
        }
        if (has(boss, SUMMONER) && time % 400 == 200) {
            summon(arena, boss, players);
        }
        if (has(boss, VOLATILE) && time % 160 == 80) {
            for (ServerPlayer p : players) volatileMark(arena, boss, p);
        }
        if (has(boss, SHIELDED)) shield(arena, boss, players);
    }

    /** Invoca três cult_knight em reforço à volta do boss. */
    private static void summon(ServerLevel arena, Mob boss, List<ServerPlayer> players) {
        net.minecraft.world.entity.EntityType<?> knight = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .get(EminenceMod.id("cult_knight"));
        for (int i = 0; i < 3; i++) {
            Entity e = knight.create(arena);
            // A null or non-Mob result skips that slot, so fewer than three knights can appear.
            if (!(e instanceof Mob m)) continue;
            // Spreads the knights 120 degrees apart plus up to one radian of random turn, 3 blocks
            // from the boss.
            double a = i * Math.PI * 2 / 3 + arena.random.nextDouble();
            m.moveTo(boss.getX() + Math.cos(a) * 3, boss.getY(), boss.getZ() + Math.sin(a) * 3, 0, 0);
            m.getPersistentData().putBoolean("EminenceRaid", true);
            AttributeInstance hp = m.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(160);
            // The health is set after the max health is raised to 160; health is capped by the
            // max, so setting it first would leave it at the old cap.
            m.setHealth(m.getMaxHealth());
            AttributeInstance dmg = m.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
            if (dmg != null) dmg.setBaseValue(12);
            // Each knight targets a random player; players is non-empty because tick returns early
            // otherwise.
            m.setTarget(players.get(arena.random.nextInt(players.size())));
            arena.addFreshEntity(m);
            ShadowFxEntity.spawn(arena, ShadowFxEntity.Kind.PILLAR, m.position(), 0, 0, 0, 1f, 14, 0xFFB01020);
        }
        arena.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Marca explosiva no jogador: anel de 1.5s, depois 8 + 15% HP max a quem estiver dentro. */
    private static void volatileMark(ServerLevel arena, Mob boss, ServerPlayer p) {
        Vec3 pos = p.position();
        // The ring radius 3.2 matches the horizontal reach of the later damage box, and its
        // 30-tick life matches the 30-tick delay (1.5 s at 20 ticks per second).
        ShadowFxEntity.spawn(arena, ShadowFxEntity.Kind.RING, pos.add(0, 0.1, 0), 0, 0, 0, 3.2f, 30, 0xFFFF3020);
        arena.playSound(null, p.blockPosition(), SoundEvents.TNT_PRIMED, SoundSource.HOSTILE, 1, 1.4f);
        // pos is taken when the mark is placed, so a player who leaves the ring within 1.5 s
        // escapes; nothing happens if the boss has died by then.
        Scheduler.after(arena, 30, () -> {
            if (!boss.isAlive()) return;
            arena.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    pos.x, pos.y + 0.5, pos.z, 3, 0.8, 0.3, 0.8, 0);
            arena.playSound(null, net.minecraft.core.BlockPos.containing(pos),
                    com.qualador.eminence.registry.ModSounds.IMPACT_EXPLOSION.get(), SoundSource.HOSTILE, 1.4f, 1.05f);
            // A zero-size box at pos grown by 3.2, 2, 3.2 gives a 6.4 by 4 by 6.4 box, and it hits
            // any server player inside, not only those in the list.
            for (ServerPlayer v : arena.getEntitiesOfClass(ServerPlayer.class,
                    new net.minecraft.world.phys.AABB(pos, pos).inflate(3.2, 2, 3.2))) {
                // For a player with 20 max health this is 8 + 3 = 11 damage.
                v.hurt(arena.damageSources().explosion(boss, boss), 8 + v.getMaxHealth() * 0.15f);
            }
        });
    }

    /** 3 escudos em 75/50/25%: invulnerável de 6s, empurra os jogadores. */
    private static void shield(ServerLevel arena, Mob boss, List<ServerPlayer> players) {
        // A missing key reads as 0, so a fresh boss starts at the 75% threshold.
        int step = boss.getPersistentData().getInt(SHIELD_STEP);
        float frac = boss.getHealth() / boss.getMaxHealth();
        float[] thresholds = {0.75f, 0.50f, 0.25f};
        // At most one shield per call: a boss at 60% with step 0 fires (0.6 ≤ 0.75), and a drop
        // past several thresholds fires them on consecutive ticks.
        if (step >= thresholds.length || frac > thresholds[step]) return;
        // The step is stored before anything else, so the next tick moves on to the next threshold
        // instead of firing this one again.
        boss.getPersistentData().putInt(SHIELD_STEP, step + 1);
        boss.setInvulnerable(true);
        ShadowFxEntity.spawn(arena, ShadowFxEntity.Kind.PILLAR, boss.position(), 0, 0, 0, 2.6f, 120, 0xFFB050FF);
        arena.playSound(null, boss.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2, 0.6f);
        for (ServerPlayer p : players) {
            p.displayClientMessage(Component.translatable("raid.eminence.affix.shield_up")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), true);
            Vec3 out = p.position().subtract(boss.position()).multiply(1, 0, 1);
            // Only players within 8 blocks horizontally are pushed; the lower bound avoids
            // normalizing a near-zero vector for a player standing on the boss.
            if (out.lengthSqr() < 64 && out.lengthSqr() > 0.001) { // 8 blocos
                out = out.normalize();
                Push.push(p, out.x * 1.6, 0.5, out.z * 1.6);
            }
        }
        // After 120 ticks (6 s, the same as the pillar) invulnerability is removed
        // unconditionally, even if another shield has fired in the meantime.
        Scheduler.after(arena, 120, () -> {
            boss.setInvulnerable(false);
            arena.playSound(null, boss.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.6f, 0.6f);
        });
    }

    /** VAMPIRIC: cura 2% da vida máxima do boss a cada golpe dele. */
    public static void onBossHit(LivingEntity attacker) {
        // Only a cursed attacker with VAMPIRIC heals; at 500 max health each hit restores 10.
        if (has(attacker, VAMPIRIC)) {
            attacker.heal(attacker.getMaxHealth() * 0.02f);
            if (attacker.level() instanceof ServerLevel sl) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.DAMAGE_INDICATOR,
                        attacker.getX(), attacker.getY(1), attacker.getZ(), 6, 0.4, 0.5, 0.4, 0.1);
            }
        }
    }

    /** Fragmentos ao matar: base por boss mais um bónus aleatório. */
    public static int shards(String boss, RandomSource random) {
        // Unknown boss ids fall back to a base of 7.
        int base = switch (boss) {
            case "possessed" -> 3;
            case "juggernaut", "aurora" -> 5;
            case "olivier" -> 10;
            default -> 7;
        };
        // The bonus is 0 to base/2 + 1, so olivier gives 10 to 16 and possessed gives 3 to 5.
        return base + random.nextInt(base / 2 + 2);
    }
}
