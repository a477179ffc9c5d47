/*
 * Checks that a mod mob summoned near a levelled player is scaled to that player's level, that one
 * summoned far away is not, and that killing the scaled mob pays more XP. Two wolves are summoned,
 * one 3 blocks from a level-11 player and one 300 blocks away, and each is found again by its
 * position through wolfAt. Both are discarded in finally, so they do not stay in the world that
 * later tests share.
 */
package com.qualador.eminence.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualador.eminence.Game;
import com.qualador.eminence.entity.mob.CorruptedWolf;
import com.qualador.eminence.network.Payloads;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** MobScaling: the mod's mobs joining the world take the level of the nearest player within 96 blocks. */
class MobScalingTest {
    @Test
    void aWolfSummonedNearALevel11PlayerHasMoreHealthAndAttackAndPaysMoreXp() {
        ServerPlayer p = Game.join("T1Scaler");
        p.setPermissionLevel(2);
        Game.sendAs("T1Scaler", new Payloads.ChooseFaction("garden"));
        Game.run("tick", "as T1Scaler /eminence level 11", "as T1Scaler summon eminence:corrupted_wolf ~3 ~ ~",
                "as T1Scaler summon eminence:corrupted_wolf ~ ~ ~300");
        CorruptedWolf near = wolfAt(p.getX() + 3, p.getZ()), far = wolfAt(p.getX(), p.getZ() + 300);
        try {
            // +4% health and +2% attack a level past the first; it walks in at full health.
            AttributeInstance hp = near.getAttribute(Attributes.MAX_HEALTH), atk = near.getAttribute(Attributes.ATTACK_DAMAGE);
            // Level 11 is 10 levels past the first: 1 + 10 x 0.04 = 1.4 on health, and 1 + 10 x
            // 0.02 = 1.2 on attack.
            assertEquals(hp.getBaseValue() * 1.4, hp.getValue(), 1e-6);
            assertEquals(atk.getBaseValue() * 1.2, atk.getValue(), 1e-6);
            assertEquals(near.getMaxHealth(), near.getHealth());
            // Nobody within 96 blocks: level 1, unchanged.
            assertEquals(far.getAttribute(Attributes.MAX_HEALTH).getBaseValue(), far.getMaxHealth(), 1e-6);
            // Its kill pays 3% more XP a level: 60 x 1.3.
            CharacterProgress prog = ShadowService.data(p).current();
            int xp = prog.xp();
            // One 1000-point player hit kills the wolf outright, so the player holds all of the
            // damage dealt to it.
            near.hurt(p.damageSources().playerAttack(p), 1000);
            // 78 = 60 x (1 + 10 x 0.03).
            assertEquals(xp + 78, prog.xp());
        } finally {
            near.discard();
            far.discard();
        }
    }

    private static CorruptedWolf wolfAt(double x, double z) {
        // The box spans 1 block each way around x and z and y 60 to 70; any count of matches other
        // than one fails the test here.
        List<CorruptedWolf> found = Game.server().overworld().getEntitiesOfClass(CorruptedWolf.class, new AABB(x - 1, 60, z - 1, x + 1, 70, z + 1));
        assertEquals(1, found.size());
        return found.get(0);
    }
}
