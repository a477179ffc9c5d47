package com.qualador.eminence.character;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/**
 * Casting through the Cast and Release payloads the ability keys send, one test per
 * kind of ability (instant, charged, channelled, form), V1's Railcannon burst, then the refusals.
 */
class CastTest {
    @Test
    void anInstantAbilityFiresOnTheCast() {
        ServerPlayer p = player("T2Eta", "eta", 5);
        float mana = ShadowService.data(p).mana();
        cast("T2Eta", 1); // slime_shield
        assertTrue(p.hasEffect(MobEffects.ABSORPTION));
        assertTrue(ShadowService.data(p).mana() < mana);
        assertTrue(ShadowService.data(p).cooldown("slime_shield") > 0);
    }

    @Test
    void aChargedAbilityFiresOnReleaseAndReachesFurtherTheLongerItIsHeld() {
        ServerPlayer p = player("T2Slash", "shadow", 1);
        // A tap: released at once, it fires when the minimum charge (3 ticks) is reached.
        double z = p.getZ();
        cast("T2Slash", 0);
        Game.sendAs("T2Slash", new Payloads.Release(0));
        Game.run("tick 3");
        double tap = p.getZ() - z;
        assertTrue(tap > 0);

        Game.run("tick 40");
        z = p.getZ();
        cast("T2Slash", 0);
        Game.run("tick 30");
        assertEquals(z, p.getZ(), 1e-6, "held: not fired yet");
        assertTrue(ShadowService.isChanneling(p));
        Game.sendAs("T2Slash", new Payloads.Release(0));
        Game.run("tick");
        assertTrue(p.getZ() - z > tap + 2, (p.getZ() - z) + " vs " + tap);
    }

    @Test
    void aChannelledAbilityFiresWhenItsChannelEndsAndIgnoresRelease() {
        ServerPlayer p = player("T2Alpha", "alpha", 14);
        cast("T2Alpha", 2); // garden_command: a 20-tick channel, then soldiers
        Game.sendAs("T2Alpha", new Payloads.Release(2));
        Game.run("tick 18");
        assertTrue(soldiers(p).isEmpty());
        Game.run("tick");
        List<ShadowSoldier> s = soldiers(p);
        assertEquals(2, s.size());
        s.forEach(ShadowSoldier::discard);
    }

    @Test
    void v1sMaliciousRailcannonBurstsAtTheFirstWallOnItsBeam() {
        ServerPlayer p = player("T2Vee", "v1", 50);
        ShadowService.data(p).current().skills().add(V1Kit.KEY_SIG);
        Game.run("as T2Vee look 0 30"); // at the ground 3 blocks ahead, a wall the beam carves
        Mob husk = Game.summon("T2Vee", "minecraft:husk ~3 ~ ~3"); // off the beam, near where it meets the ground
        cast("T2Vee", 4); // v1_railcannon: a 20-tick channel, the burst 2 ticks after it fires
        Game.run("tick 22");
        assertTrue(husk.getHealth() < husk.getMaxHealth());
    }

    @Test
    void deltasPrimalHuntGrantsAFormThatSwapsHerSlots() {
        ServerPlayer p = player("T2Delta", "delta", 40);
        ShadowData d = ShadowService.data(p);
        cast("T2Delta", 4); // primal_hunt, a 36-tick channel
        Game.run("tick 36");
        assertTrue(ShadowService.inForm(p) && p.hasEffect(MobEffects.DAMAGE_BOOST));
        cast("T2Delta", 0);
        assertTrue(d.cooldown("colossal_slab") > 0, "in form slot 1 is the form's move");
        assertEquals(0, d.cooldown("feral_cleave"));
        Game.run("tick 200"); // the form lasts 200 ticks at level 40
        assertTrue(!ShadowService.inForm(p));
        cast("T2Delta", 0);
        assertTrue(d.cooldown("feral_cleave") > 0);
    }

    @Test
    void castsAreRefusedWhileLockedOnCooldownOrShortOfMana() {
        ServerPlayer dev = Game.resetDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        ShadowData d = ShadowService.data(dev);
        assertTrue(castSeen(1).contains("Unlocks at level 5"), "shadow_step opens at level 5");
        assertEquals(0, d.cooldown("shadow_step"));

        d.setMana(15);
        tap(0);
        assertTrue(d.cooldown("shadow_slash") > 0);
        float left = d.mana();
        int cd = d.cooldown("shadow_slash");
        tap(0); // on cooldown: nothing happens, nothing is paid, the cooldown is not restarted
        assertTrue(d.mana() >= left && d.cooldown("shadow_slash") < cd);

        Game.run("tick 40");
        d.setMana(2);
        assertTrue(castSeen(0).contains("Needs 10 mana"));
        assertEquals(0, d.cooldown("shadow_slash"));
    }

    /** A Garden player (not Dev) who plays the character at the level. */
    private static ServerPlayer player(String name, String character, int level) {
        ServerPlayer p = Game.join(name);
        Game.sendAs(name, new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        Factions.unlock(p, character);
        ShadowService.selectCharacter(p, character, true);
        ShadowService.setLevel(p, level);
        ShadowData d = ShadowService.data(p);
        d.setMana(ShadowService.maxMana(ShadowService.character(p), d.current()));
        return p;
    }

    private static void cast(String name, int slot) {
        Game.sendAs(name, new Payloads.Cast(slot));
        Game.run("tick");
    }

    /** Dev presses and releases an ability key in the same tick. */
    private static void tap(int slot) {
        Game.sendAs("Dev", new Payloads.Cast(slot));
        Game.sendAs("Dev", new Payloads.Release(slot));
        Game.run("tick 4");
    }

    private static String castSeen(int slot) {
        Game.sendAs("Dev", new Payloads.Cast(slot));
        return Game.run("tick", "screen hud");
    }

    private static List<ShadowSoldier> soldiers(ServerPlayer p) {
        return p.serverLevel().getEntitiesOfClass(ShadowSoldier.class, p.getBoundingBox().inflate(8));
    }
}
