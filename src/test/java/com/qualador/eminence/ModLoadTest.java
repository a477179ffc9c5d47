package com.qualador.eminence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModBlocks;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.registry.ModSounds;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.registries.DeferredHolder;
import org.junit.jupiter.api.Test;

/** The start: the launcher constructs EminenceMod, runs the registry phase and starts the server. */
class ModLoadTest {
    @Test
    void startRegistersEveryEntryAndFillsTheCatalogue() throws Exception {
        Game.console();
        assertAllRegistered(ModItems.class, BuiltInRegistries.ITEM);
        assertAllRegistered(ModEntities.class, BuiltInRegistries.ENTITY_TYPE);
        assertAllRegistered(ModBlocks.class, BuiltInRegistries.BLOCK);
        assertAllRegistered(ModSounds.class, BuiltInRegistries.SOUND_EVENT);
        List<String> ids = ShadowCharacters.all().stream().map(c -> c.id).toList();
        assertTrue(ids.containsAll(List.of("shadow", "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta",
                "true_shadow", "v1", "true_alpha")), ids.toString());
    }

    @Test
    void aCommandOfTheModChangesThePlayersData() {
        // The console's player is the operator; a player who joins later may not run it.
        Game.join("Loader");
        assertTrue(Game.run("as Loader /eminence unlock true_shadow").contains("Incorrect argument"));
        ServerPlayer dev = Game.player("Dev");
        String out = Game.run("/eminence unlock true_shadow");
        assertTrue(ShadowService.data(dev).unlocked().contains("true_shadow"));
        assertTrue(out.contains("[Dev chat] faction.eminence.joined"), out);
        assertTrue(Game.run("/eminence unlock true_shadow").contains("already unlocked"));
    }

    private static void assertAllRegistered(Class<?> holders, Registry<?> registry) throws IllegalAccessException {
        int n = 0;
        for (Field f : holders.getFields()) {
            if (!DeferredHolder.class.isAssignableFrom(f.getType())) continue;
            DeferredHolder<?, ?> h = (DeferredHolder<?, ?>) f.get(null);
            assertEquals(h.get(), registry.get(h.getId()), f.getName());
            n++;
        }
        assertTrue(n > 0, holders.getSimpleName());
    }
}
