package com.qualador.eminence.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.Game;
import com.qualador.eminence.character.delta.DeltaBeast;
import com.qualador.eminence.client.render.BeastLayer;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;

import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;

/**
 * What the client does with the server's effect payloads, each sent by the mod code that sends it
 * in play, including screen effect kinds 2 to 5.
 */
class ClientPayloadsTest {
    private final Minecraft mc = Minecraft.getInstance();

    /** Ticks one at a time until the condition holds (at most n ticks); false if it never did. */
    private static boolean tickUntil(int n, BooleanSupplier done) {
        for (int i = 0; i < n && !done.getAsBoolean(); i++) Game.run("tick");
        return done.getAsBoolean();
    }

    @Test
    void parryFlashesTintsAndSlowsTheScreen() {
        ServerPlayer dev = MenuAndHudTest.gardenDev();
        ServerPlayer foe = Game.join("T6Parry");
        var away = foe.position();
        foe.teleportTo(dev.serverLevel(), dev.getX(), dev.getY(), dev.getZ() + 1.5, 180, 0);
        ClientState.flashColor = 0;
        ClientState.flashTicks = 0;
        // A hit from the front within 6 ticks of raising the guard is a parry.
        Game.run("key guard down", "tick", "as T6Parry attack " + dev.getId(), "tick 2");
        try {
            assertTrue(ClientState.flashTicks > 0); // kind 1
            assertEquals(0xF0F4FF, ClientState.flashColor); // kind 4: the impact frame's colour
            assertTrue(ImpactFrames.slowAmount(0) > 0); // kind 5: shadow's parry opens a slow-motion window
            assertTrue(mc.lastFov() < mc.options.fov, "impact and slow motion narrow the view: " + mc.lastFov());
        } finally {
            Game.run("key guard up", "tick 60");
            foe.teleportTo(dev.serverLevel(), away.x, away.y, away.z, 0, 0);
        }
    }

    @Test
    void iAmAtomicFilmsTheChargeThenBlindsAndFlashes() {
        ServerPlayer dev = MenuAndHudTest.gardenDev();
        Game.run("/eminence level 50");
        ShadowData d = ShadowService.data(dev);
        d.setBreaking(false);
        d.setMana(ShadowService.maxMana(ShadowService.character(dev), d.current()));
        ClientState.atomicTicks = 0;
        ClientState.flashTicks = 0;
        Game.run("key signature", "tick 5");
        try {
            // The charge's cinematic: the camera rides the rig and only the cinematic layers draw.
            assertTrue(ClientCamera.active());
            assertInstanceOf(ArmorStand.class, mc.getCameraEntity());
            assertFalse(Game.run("screen hud").contains("Shadow Lv."));
            // At ignition: blinding (kind 2) and the charged blast's flash (kind 3).
            assertTrue(tickUntil(400, () -> ClientState.atomicTicks > 0), "no atomic blinding");
            assertTrue(ClientState.flashTicks > 0 && ClientState.flashStrength > 0.9f, "flash " + ClientState.flashStrength);
            // The shot ends on its own after the blast and gives the camera back.
            assertTrue(tickUntil(200, () -> !ClientCamera.active()));
            assertSame(mc.player, mc.getCameraEntity());
        } finally {
            ClientCamera.stop();
            Game.run("tick 40"); // the blast fades out
        }
    }

    @Test
    void trailerShotSwingsTheDetachedCameraToItsEndKeyframeAndStopRestoresTheView() {
        MenuAndHudTest.freshDev();
        Game.run("/eminence trailer 0 90 10 30 4 8 20 2", "tick 21");
        try {
            assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
            assertTrue(mc.options.hideGui);
            var camera = mc.getEntityRenderDispatcher().camera;
            assertEquals(90f, camera.getYRot(), 0.01f);
            assertEquals(30f, camera.getXRot(), 0.01f);
            assertEquals(8.0, camera.getPosition().distanceTo(mc.player.getEyePosition()), 0.01);
        } finally {
            Game.run("/eminence trailer 0 0 0 0 0 0 0 8", "tick");
        }
        assertFalse(TrailerCamera.active());
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
        assertFalse(mc.options.hideGui);
    }

    @Test
    void hitsFeedTheComboCounterAndTheHitBursts() throws Exception {
        ServerPlayer dev = MenuAndHudTest.gardenDev();
        Game.run("summon eminence:corrupted_wolf 0.5 64 2.5");
        var wolf = dev.level().getEntitiesOfClass(com.qualador.eminence.entity.mob.CorruptedWolf.class,
                dev.getBoundingBox().inflate(4)).get(0);
        wolf.setNoAi(true); // a bite on Dev would halve the combo
        var hits = HitFx.class.getDeclaredField("HITS");
        hits.setAccessible(true);
        List<?> bursts = (List<?>) hits.get(null);
        try {
            Game.run("attack " + wolf.getId(), "tick 11", "attack " + wolf.getId(), "tick");
            assertTrue(Game.run("screen hud").contains("combo.eminence.hits(2)"));
            bursts.clear();
            Game.run("key ability_1");
            assertTrue(tickUntil(20, () -> !bursts.isEmpty()), "the slash's hit sends no HitFx");
        } finally {
            wolf.discard();
        }
    }

    @Test
    void rollPlaysItsClipOnTheLocalPlayersAbilityLayer() {
        MenuAndHudTest.gardenDev();
        // The mod ships no animation files: this one stands for assets/eminence/player_animation/roll_back.json.
        var id = EminenceMod.id("roll_back");
        PlayerAnimationRegistry.all().put(id, new KeyframeAnimation("roll_back", 10, false));
        try {
            Game.run("key roll", "tick");
            Object layer = PlayerAnimationAccess.getPlayerAssociatedData(mc.player).get(EminenceMod.id("abilities"));
            var anim = assertInstanceOf(ModifierLayer.class, layer).getAnimation();
            assertTrue(anim != null && anim.toString().startsWith("roll_back"), String.valueOf(anim));
        } finally {
            PlayerAnimationRegistry.all().remove(id);
        }
    }

    @Test
    void deltaSendsItsBeastStateAndShadowClearsIt() {
        ServerPlayer dev = MenuAndHudTest.gardenDev();
        Game.run("/eminence unlock delta");
        ShadowService.selectCharacter(dev, "delta", true);
        Game.run("tick 2");
        assertTrue((BeastLayer.STATES.get(dev.getId()) & DeltaBeast.ACTIVE) != 0);
        ShadowService.selectCharacter(dev, "shadow", true);
        Game.run("tick 2");
        assertEquals(0, BeastLayer.STATES.get(dev.getId()) & DeltaBeast.ACTIVE);
    }

    @Test
    void slimeWireLatchesTheRopeUntilDevStandsOnTheGround() {
        ServerPlayer dev = MenuAndHudTest.gardenDev();
        Game.run("/eminence unlock true_shadow");
        ShadowService.selectCharacter(dev, "true_shadow", true);
        dev.setXRot(50); // looking at the ground a few blocks ahead
        Game.run("tick", "key canon_modifier down", "key ability_2", "key canon_modifier up", "tick");
        assertTrue(tickUntil(10, ClientWire::active), "no anchor");
        // Standing on the ground lets go of a rope older than 10 ticks after 7 grounded ticks.
        Game.run("tick 9");
        assertTrue(ClientWire.active());
        assertTrue(tickUntil(5, () -> !ClientWire.active()));
        dev.setXRot(0);
    }
}
