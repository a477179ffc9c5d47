package com.qualador.eminence.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** An ability key reaches the server's cast handler, a Cast when it goes down, a Release when it comes up. */
class KeyTest {
    @Test
    void anAbilityKeyChargesOnTheServerWhileHeldAndFiresOnRelease() {
        ServerPlayer dev = Game.resetDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick", "key ability_1 down", "tick 10");
        assertTrue(ShadowService.isChanneling(dev), "held: shadow_slash charges");
        double z = dev.getZ();
        Game.run("key ability_1 up", "tick");
        assertFalse(ShadowService.isChanneling(dev));
        assertTrue(ShadowService.data(dev).cooldown("shadow_slash") > 0 && dev.getZ() > z, "released: the slash dashes");
    }
}
