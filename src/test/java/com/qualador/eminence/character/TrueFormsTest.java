/*
 * Tests True Shadow and the Truth forms by driving Dev through payloads, key presses and ticks.
 * Each test first calls play, which resets Dev, joins the Garden, unlocks a form by command and
 * selects it, so it must run before anything else in the test. Canon moves are cast through
 * canon(), which holds the canon modifier around the first ability key, or by sending a Cast
 * payload for a canon slot. Levers are set with TrueShadowLever payloads through lever(). The
 * checks read cooldowns, lever values, target health, the ShadowSoldier and SignatureStageEntity
 * entities near Dev, and the client camera.
 */
package com.qualador.eminence.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.character.shadow.CanonSkills;
import com.qualador.eminence.character.shadow.TrueShadowKit;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.client.ClientCamera;
import com.qualador.eminence.client.screen.LeversScreen;
import com.qualador.eminence.entity.SignatureStageEntity;
import com.qualador.eminence.entity.mob.Possessed;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * True Shadow and the Truth forms — unlocked by command, selected, their canon moves (canon key +
 * ability key = slot 40+i) and their levers: the forms are registered, the signature's cinema runs in
 * the channel pipeline, a form's power and evasion levers act, and the menu opens its levers.
 */
class TrueFormsTest {
    @Test
    void trueShadowCastsTheCanonSetAndTakesItsLevers() {
        // Dev stands at z -3000 facing +z with the unlocked True Shadow selected.
        ShadowData d = play("true_shadow", -3000);
        canon();
        assertTrue(d.cooldown("ts_recursion") > 0, "canon slot 40");
        // A lever value of 2.5 reads back as a power of 10, so the lever is not the power itself.
        lever("power", 2.5f);
        assertEquals(10f, TrueShadowKit.power(Game.player("Dev")), 1e-4);
        // 5000 is stored as 1000, the top of the lever's range.
        lever("power", 5000f);
        assertEquals(1000f, d.lever("power"), "clamped");

        // Levers are refused to a player who has no unbound form.
        ServerPlayer other = Game.join("T2Bound");
        // T2Bound has only joined, with no form unlocked, so its request is refused and its lever
        // still reads 1f.
        Game.sendAs("T2Bound", new Payloads.TrueShadowLever("power", 2.5f));
        Game.run("tick");
        assertEquals(1f, ShadowService.data(other).lever("power"));
    }

    @Test
    void assembleCallsTheSevenInFrontOfTrueShadow() {
        play("true_shadow", -3400);
        ServerPlayer dev = Game.player("Dev");
        // The canon slot is sent directly as a Cast payload, without the modifier key.
        Game.sendAs("Dev", new Payloads.Cast(CanonSkills.CTRL_SLOT + 2)); // ts_assemble
        Game.run("tick");
        List<ShadowSoldier> seven = dev.serverLevel().getEntitiesOfClass(ShadowSoldier.class, dev.getBoundingBox().inflate(5));
        // The soldiers are discarded before the asserts, so they are gone even when an assert
        // fails.
        seven.forEach(ShadowSoldier::discard);
        assertEquals(7, seven.size());
        // play teleports Dev with yaw 0, which faces +z, so the soldiers are expected at a greater
        // z.
        assertTrue(seven.stream().allMatch(s -> s.getZ() > dev.getZ()), "Dev faces +z"); // yaw 0
    }

    @Test
    void aTruthFormCastsItsOwnCanonMovesAndTakesItsOwnLevers() {
        ShadowData d = play("true_alpha", -3200);
        canon();
        assertTrue(d.cooldown("ta_golden_wire") > 0, "true_alpha's first canon move");
        // A Truth form's lever key is prefixed with the form id.
        lever("true_alpha.power", 2.5f);
        assertEquals(2.5f, d.lever("true_alpha.power"));
        assertEquals(10f, TrueForms.power(Game.player("Dev")), 1e-4);
    }

    @Test
    void aTruthFormsPowerLeverScalesItsCanonMove() {
        play("true_alpha", -3600);
        // The target is summoned 5 blocks ahead of Dev at z -3600, and its AI is turned off so it
        // stays in line.
        Possessed target = Game.summon("Dev", "eminence:possessed ~ ~ ~5");
        target.setNoAi(true);
        try {
            float[] dealt = new float[2];
            for (int i = 0; i < 2; i++) {
                lever("true_alpha.power", 0.1f * (i + 1)); // 0.4x, then 0.8x
                // z -3595 is the summon point, 5 blocks in front of Dev.
                target.teleportTo(0.5, 64, -3595); // back in Dev's sights after the knockback
                float before = target.getHealth();
                canon();
                Game.run("tick 40"); // ta_golden_wire's three strikes, and its cooldown
                dealt[i] = before - target.getHealth();
            }
            // The second lever (0.2) doubles the first (0.1), so doubled damage, within 0.1, shows
            // the damage scales with the lever.
            assertEquals(2f, dealt[1] / dealt[0], 0.1f, "damage " + dealt[0] + " then " + dealt[1]);
        } finally {
            // The discard runs in finally so a failed assert leaves no mob behind.
            target.discard();
        }
    }

    @Test
    void aTruthFormSlipsAHitAtEvasionOne() {
        play("true_alpha", -3800);
        lever("true_alpha.evasion", 1f);
        ServerPlayer foe = Game.join("T12Foe");
        // The sword makes sure a hit that lands would take health.
        Game.run("as T12Foe give minecraft:netherite_sword");
        ServerPlayer dev = Game.player("Dev");
        dev.setHealth(dev.getMaxHealth());
        // The foe stands 2 blocks in front of Dev, and yaw 180 faces it toward Dev.
        foe.teleportTo(dev.serverLevel(), dev.getX(), dev.getY(), dev.getZ() + 2, 180, 0);
        Game.run("as T12Foe attack " + dev.getId());
        assertEquals(dev.getMaxHealth(), dev.getHealth());
    }

    @Test
    void theMenuOpensAFormsLevers() {
        play("true_alpha", -4000);
        Game.run("key menu");
        Game.clickMiddle("Levers");
        assertTrue(Minecraft.getInstance().screen instanceof LeversScreen);
        // The first close goes back to the menu and the second closes the menu.
        Game.run("close", "close"); // the levers go back to the menu
    }

    @Test
    void aTruthSignatureStagesItsCinemaForTheCaster() {
        play("true_alpha", -3400);
        ServerPlayer dev = Game.player("Dev");
        try {
            Game.run("key signature", "tick 5"); // ta_eternal_dawn: rooted for 120 ticks
            assertEquals(1, stages(dev).size(), "the stage while it charges");
            assertTrue(ClientCamera.active(), "the cinematic sent to the caster");
            assertTrue(ShadowService.hasIframes(dev));
            // 5 + 125 = 130 ticks, past the 120 rooted ticks, so the channel has ended.
            Game.run("tick 125");
            assertFalse(ShadowService.isChanneling(dev));
            assertEquals(1, stages(dev).size(), "ignited, the stage lingers");
            assertTrue(ShadowService.hasIframes(dev), "the after-fire invulnerability");

            // A cast cut short (by switching character) takes the stage and the camera away.
            Game.run("tick 480", "key signature", "tick 5");
            // The 480 ticks let the signature be cast a second time, which this assert confirms.
            assertTrue(ShadowService.isChanneling(dev) && ClientCamera.active());
            Game.sendAs("Dev", new Payloads.SelectCharacter("shadow"));
            Game.run("tick");
            assertTrue(stages(dev).isEmpty());
            assertFalse(ClientCamera.active());
        } finally {
            // Stopping the camera in finally keeps a failed assert from leaving the cinematic
            // running for later tests.
            ClientCamera.stop();
        }
    }

    /** Dev, sworn to the Garden far from the others, plays the unlocked form. */
    private static ShadowData play(String id, int z) {
        ServerPlayer dev = Game.resetDev();
        dev.teleportTo(dev.serverLevel(), 0.5, 64, z, 0, 0);
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        // All three commands' output is collected, so the unlock message can be checked even
        // though 600 ticks follow it.
        String out = Game.run("tick", "/eminence unlock " + id, "tick 600");
        assertTrue(out.contains("Unlocked " + id), out);
        Game.sendAs("Dev", new Payloads.SelectCharacter(id));
        Game.run("tick");
        ShadowData d = ShadowService.data(dev);
        assertEquals(id, d.active());
        return d;
    }

    /** Canon modifier held while the first ability key is pressed. */
    private static void canon() {
        // The modifier is released before the tick runs, so the server sees the ability key
        // pressed while the modifier is down.
        Game.run("key canon_modifier down", "key ability_1", "key canon_modifier up", "tick");
    }

    /** What a lever slider sends. */
    private static void lever(String key, float value) {
        Game.sendAs("Dev", new Payloads.TrueShadowLever(key, value));
        Game.run("tick");
    }

    private static List<SignatureStageEntity> stages(ServerPlayer p) {
        // The box is inflated by 16 blocks, so only stages near the caster count.
        return p.serverLevel().getEntitiesOfClass(SignatureStageEntity.class, p.getBoundingBox().inflate(16));
    }
}
