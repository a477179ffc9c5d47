/*
 * Boots the game through Game.console() and checks what start-up produced. It checks that every
 * DeferredHolder field in the mod's holder classes resolves to its registry entry and that the
 * character catalogue holds the expected ids. It also checks that both configs are loaded with
 * their default values, that each payload type has a handler, and that /eminence has exactly the
 * expected subcommands. One test runs /eminence unlock as a non-operator and as the operator
 * "Dev".
 */
package com.qualador.eminence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.client.ClientConfig;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.EminenceConfig;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModBlocks;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModSounds;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.LocalNetwork;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

/** The start: the launcher constructs EminenceMod, runs the registry phase and starts the server. */
class ModLoadTest {
    @Test
    void startRegistersEveryEntryAndFillsTheCatalogue() throws Exception {
        // console() starts the launcher on first use, so the registries are filled before any
        // lookups below.
        Game.console();
        assertAllRegistered(ModItems.class, BuiltInRegistries.ITEM);
        assertAllRegistered(ModEntities.class, BuiltInRegistries.ENTITY_TYPE);
        assertAllRegistered(ModBlocks.class, BuiltInRegistries.BLOCK);
        assertAllRegistered(ModSounds.class, BuiltInRegistries.SOUND_EVENT);
        List<String> ids = ShadowCharacters.all().stream().map(c -> c.id).toList();
        // containsAll passes when the catalogue has extra characters, so only these ids are
        // required.
        assertTrue(ids.containsAll(List.of("shadow", "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta",
                "true_shadow", "v1", "true_alpha")), ids.toString());
    }

    @Test
    void aCommandOfTheModChangesThePlayersData() {
        // The console's player is the operator; a player who joins later may not run it.
        Game.join("Loader");
        // A non-operator's attempt fails with a parse error and leaves its data alone.
        assertTrue(Game.run("as Loader /eminence unlock true_shadow").contains("Incorrect argument"));
        ServerPlayer dev = Game.player("Dev");
        String out = Game.run("/eminence unlock true_shadow");
        assertTrue(ShadowService.data(dev).unlocked().contains("true_shadow"));
        // The unlock also messages Dev. The console prints it under "[Dev chat]" with the
        // untranslated key.
        assertTrue(out.contains("[Dev chat] faction.eminence.joined"), out);
        // Repeating the unlock reports the duplicate instead of adding it again.
        assertTrue(Game.run("/eminence unlock true_shadow").contains("already unlocked"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void startLoadsTheConfigsAndRegistersEveryPayloadAndTheCommands() throws Exception {
        Game.console();
        assertTrue(EminenceConfig.SPEC.isLoaded() && ClientConfig.SPEC.isLoaded());
        // With default config values the multiplier is exactly 1 and griefing is on.
        assertEquals(1F, EminenceConfig.xpMultiplier());
        assertTrue(EminenceConfig.griefing());
        // Every payload the mod declares has a handler on its side (the launcher's network keeps them by id).
        Set<ResourceLocation> handled = new HashSet<>();
        for (String side : List.of("TO_SERVER", "TO_CLIENT")) {
            // The two per-direction handler maps are private static fields, so they are read
            // through reflection and their keys pooled.
            Field f = LocalNetwork.class.getDeclaredField(side);
            f.setAccessible(true);
            handled.addAll(((Map<ResourceLocation, ?>) f.get(null)).keySet());
        }
        // getClasses lists only public member classes; each payload's static TYPE field supplies
        // the id that must have a handler.
        for (Class<?> c : Payloads.class.getClasses())
            if (CustomPacketPayload.class.isAssignableFrom(c))
                assertTrue(handled.contains(((CustomPacketPayload.Type<?>) c.getField("TYPE").get(null)).id()), c.getSimpleName());
        // /eminence: EminenceCommand's subcommands and V1Events' machine share one root.
        Set<String> sub = new HashSet<>();
        Game.server().getCommands().getDispatcher().getRoot().getChild("eminence").getChildren().forEach(n -> sub.add(n.getName()));
        // Set equality fails on a missing subcommand and also on an unexpected extra one.
        assertEquals(Set.of("dps", "level", "mastery", "rebirth", "unlock", "trailer", "juggle", "pose", "machine"), sub);
    }

    private static void assertAllRegistered(Class<?> holders, Registry<?> registry) throws IllegalAccessException {
        int n = 0;
        for (Field f : holders.getFields()) {
            // Only public fields holding a DeferredHolder are checked, and any other constants are
            // skipped.
            if (!DeferredHolder.class.isAssignableFrom(f.getType())) continue;
            DeferredHolder<?, ?> h = (DeferredHolder<?, ?>) f.get(null);
            // The holder's value must be the same entry the registry returns for its id. The field
            // name labels the failure.
            assertEquals(h.get(), registry.get(h.getId()), f.getName());
            n++;
        }
        // Guards against a holder class with no holder fields passing with nothing checked.
        assertTrue(n > 0, holders.getSimpleName());
    }
}
