package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.entity.mob.CorruptedWolf;
import com.qualador.eminence.entity.mob.EchoKnight;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.registry.ModDamage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** The damage pipeline's rules in ServerEvents (LivingIncomingDamageEvent and LivingDamageEvent.Post), on the host's hurt. */
class DamageTest {
    @Test
    void playersOfOneSideCannotHurtEachOtherOthersCan() {
        ServerPlayer a = Game.join("T1GardenA"), b = Game.join("T1GardenB"), c = Game.join("T1Cultist");
        ServerPlayer x = Game.join("T1LoneA"), y = Game.join("T1LoneB");
        Game.sendAs("T1GardenA", new Payloads.ChooseFaction("garden"));
        Game.sendAs("T1GardenB", new Payloads.ChooseFaction("garden"));
        Game.sendAs("T1Cultist", new Payloads.ChooseFaction("cult"));
        Game.run("tick");
        String out = Game.run("as T1GardenA attack " + b.getId(), "as T1GardenA attack " + c.getId(), "as T1LoneA attack " + y.getId());
        assertEquals(b.getMaxHealth(), b.getHealth(), out);
        assertTrue(c.getHealth() < c.getMaxHealth(), out);
        // Two players without a side are not on the same one.
        assertTrue(y.getHealth() < y.getMaxHealth(), out);
    }

    @Test
    void aPlayersIncomingHitsTakeBossScalingReductionAndAbilityIframes() {
        ServerPlayer p = Game.join("T1Heart");
        // The heart of Diablos: +20 max health and 10% damage reduction.
        Powers.grant(p, Powers.DIABLOS);
        Game.run("as T1Heart summon eminence:echo_knight ~3 ~ ~", "as T1Heart summon eminence:corrupted_wolf ~-3 ~ ~");
        EchoKnight boss = near(p, EchoKnight.class);
        CorruptedWolf wolf = near(p, CorruptedWolf.class);
        try {
            // A plain mob: 10 less 10%.
            assertEquals(9F, taken(p, p.damageSources().mobAttack(wolf), 10), 1e-4);
            // A boss (echo_knight: x1.3 plus 3% of max health), then the reduction: (13 + 1.2) x 0.9.
            assertEquals(12.78F, taken(p, p.damageSources().mobAttack(boss), 10), 1e-4);
            // Boss hits of 1.5 or less are not scaled.
            assertEquals(1.35F, taken(p, p.damageSources().mobAttack(boss), 1.5F), 1e-4);
            // Ability i-frames cancel hits, except those that bypass invulnerability.
            ShadowService.grantIframes(p, 20);
            assertEquals(0F, taken(p, p.damageSources().mobAttack(boss), 10), 1e-4);
            assertEquals(1.8F, taken(p, p.damageSources().fellOutOfWorld(), 2), 1e-4);
        } finally {
            boss.discard();
            wolf.discard();
        }
    }

    @Test
    void shadowHitsHealTheAttackerUnderADamageBuffPlainHitsDoNot() {
        ServerPlayer p = Game.join("T1Leech");
        Game.run("as T1Leech summon eminence:corrupted_wolf ~3 ~ ~");
        CorruptedWolf wolf = near(p, CorruptedWolf.class);
        try {
            ShadowService.grantDamageBuff(p, 0.25F, 100);
            p.setHealth(10);
            // The buff's lifesteal is 8% of the damage dealt (after the wolf's armour).
            wolf.hurt(ModDamage.shadow(p.level(), p, p), 10);
            float dealt = wolf.getMaxHealth() - wolf.getHealth();
            assertTrue(dealt > 9, "dealt " + dealt);
            assertEquals(10 + 0.08F * dealt, p.getHealth(), 1e-4);
            wolf.invulnerableTime = 0;
            wolf.hurt(p.damageSources().playerAttack(p), 10);
            assertTrue(wolf.getMaxHealth() - wolf.getHealth() > 2 * dealt - 1e-3);
            assertEquals(10 + 0.08F * dealt, p.getHealth(), 1e-4);
        } finally {
            wolf.discard();
        }
    }

    /** Health the player loses to one hit, from full and with no invulnerability left from the last. */
    private static float taken(ServerPlayer p, DamageSource src, float amount) {
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        p.hurt(src, amount);
        return p.getMaxHealth() - p.getHealth();
    }

    private static <T extends LivingEntity> T near(ServerPlayer p, Class<T> type) {
        return p.serverLevel().getEntitiesOfClass(type, p.getBoundingBox().inflate(8), Entity::isAlive).get(0);
    }
}
