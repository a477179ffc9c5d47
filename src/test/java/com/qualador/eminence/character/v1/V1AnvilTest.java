/*
 * Checks the V1 anvil recipe by posting an AnvilUpdateEvent straight to the NeoForge event bus and
 * reading the output, cost and material cost the handlers set on it. A nether star alone in the
 * left slot, named " v1 " with spaces and in lowercase, still makes a machine core. A second item,
 * another name or another left item each leave the output empty.
 */
package com.qualador.eminence.character.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import org.junit.jupiter.api.Test;

/** The anvil recipe (V1Events.onAnvil): the host posts AnvilUpdateEvent when a player puts items in an anvil. */
class V1AnvilTest {
    @Test
    void aNetherStarNamedV1AloneMakesAMachineCoreFor30Levels() {
        ServerPlayer p = Game.join("T1Smith");
        // The padded lowercase name is accepted, so the name check goes past an exact match.
        AnvilUpdateEvent e = anvil(p, new ItemStack(Items.NETHER_STAR), ItemStack.EMPTY, " v1 ");
        assertTrue(e.getOutput().is(ModItems.MACHINE_CORE.get()));
        assertEquals(30, e.getCost());
        assertEquals(1, e.getMaterialCost());
        // Anything in the right slot, another name or another item: no recipe.
        assertTrue(anvil(p, new ItemStack(Items.NETHER_STAR), new ItemStack(Items.DIAMOND), "V1").getOutput().isEmpty());
        assertTrue(anvil(p, new ItemStack(Items.NETHER_STAR), ItemStack.EMPTY, "V2").getOutput().isEmpty());
        assertTrue(anvil(p, new ItemStack(Items.DIAMOND), ItemStack.EMPTY, "V1").getOutput().isEmpty());
    }

    private static AnvilUpdateEvent anvil(ServerPlayer p, ItemStack left, ItemStack right, String name) {
        // The cost starts at 0, so the 30 read back is set by the event's handler.
        return NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, name, 0, p));
    }
}
