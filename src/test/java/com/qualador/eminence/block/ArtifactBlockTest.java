package com.qualador.eminence.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModBlocks;
import com.qualador.eminence.skill.PassiveStat;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The Eye and Fragment of Greed: placed by a player (the host sets the block and calls setPlacedBy), used
 * (useWithoutItem sends OpenArtifact, Dev's client opens ArtifactScreen), edited through the screen's
 * ArtifactAction payloads, and draining mana in the block entity's tick. Each test works far from the spawn.
 */
class ArtifactBlockTest {
    private static final ServerLevel LEVEL = Game.server().overworld();

    @Test
    void theOwnerPlacesAnEyeSetsItUpOnItsScreenAndItStoresWhatItDrains() {
        ServerPlayer dev = Game.resetDev();
        ServerPlayer vic = Game.join("T1Victim"), spared = Game.join("T1Spared");
        withCharacters("Dev", "T1Victim", "T1Spared");
        double x = -3000;
        dev.teleportTo(LEVEL, x + 0.5, 64, 0.5, 0, 0);
        vic.teleportTo(LEVEL, x + 6.5, 64, 0.5, 0, 0);
        spared.teleportTo(LEVEL, x + 0.5, 64, 4.5, 0, 0);
        BlockPos pos = BlockPos.containing(x + 3, 64, 0);
        ArtifactBlockEntity eye = place(dev, ModBlocks.EYE_OF_GREED.get(), pos);
        try {
            assertEquals(dev.getUUID(), eye.owner());
            use(dev, pos);
            String screen = Game.run("tick", "screen");
            assertTrue(screen.contains("ArtifactScreen") && screen.contains("Eye of Greed"), screen);
            press("Collecting: Off");
            press("+");
            press("T1Spared: Affected");
            Game.run("tick");
            assertTrue(eye.active());
            assertEquals(10, eye.radius());
            assertEquals(Map.of(spared.getUUID(), "T1Spared"), eye.exempt());
            assertTrue(Game.run("screen").contains("T1Spared: Spared"));

            // Once a second it takes 5% of the victim's max mana into its store; the spared player and the
            // owner (spared by default) keep theirs.
            toDrainTick();
            for (ServerPlayer p : new ServerPlayer[] {dev, vic, spared}) setMana(p, max(p));
            float stored = eye.stored();
            Game.run("tick");
            assertEquals(stored + max(vic) * 0.05F, eye.stored(), 1e-3);
            assertEquals(max(vic) * 0.95F + regen(vic), mana(vic), 1e-3);
            assertEquals(max(spared), mana(spared));
            assertEquals(max(dev), mana(dev));

            // Absorb moves the store into the owner's mana; "spare me" and the main switch toggle.
            setMana(dev, 0);
            stored = eye.stored();
            press("Absorb");
            press("Spares Me");
            press("Collecting: On");
            Game.run("tick");
            assertEquals(0, eye.stored());
            assertEquals(stored + regen(dev), mana(dev), 1e-3);
            assertFalse(eye.spareOwner());
            assertFalse(eye.active());
            assertTrue(Game.run("screen").contains("Takes From Me"));
        } finally {
            Game.run("close");
            LEVEL.removeBlock(pos, false);
        }
    }

    @Test
    void onlyTheOwnerWithinReachChangesAnArtifactAndItsSettingsStayInBounds() {
        ServerPlayer dev = Game.resetDev();
        ServerPlayer other = Game.join("T1Other");
        double x = -3400;
        dev.teleportTo(LEVEL, x + 0.5, 64, 0.5, 0, 0);
        other.teleportTo(LEVEL, x + 0.5, 64, 2.5, 0, 0);
        BlockPos pos = BlockPos.containing(x + 3, 64, 0), free = pos.offset(4, 0, 0);
        ArtifactBlockEntity frag = place(dev, ModBlocks.FRAGMENT_OF_GREED.get(), pos);
        LEVEL.setBlock(free, ModBlocks.EYE_OF_GREED.get().defaultBlockState(), 3);
        try {
            CompoundTag before = frag.saveWithoutMetadata(LEVEL.registryAccess());
            for (int a = 0; a <= 5; a++)
                Game.sendAs("T1Other", new Payloads.ArtifactAction(pos, a, a == 3 ? other.getUUID() + "|T1Other" : "4"));
            // An artifact nobody placed (no owner) is anyone's.
            Game.sendAs("T1Other", new Payloads.ArtifactAction(free, 0, ""));
            Game.run("tick");
            assertEquals(before, frag.saveWithoutMetadata(LEVEL.registryAccess()));
            assertTrue(((ArtifactBlockEntity) LEVEL.getBlockEntity(free)).active());

            // The owner's requests from more than 64 blocks away are dropped.
            dev.teleportTo(LEVEL, x + 70, 64, 0.5, 0, 0);
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 0, ""));
            Game.run("tick");
            assertFalse(frag.active());
            dev.teleportTo(LEVEL, x + 0.5, 64, 0.5, 0, 0);

            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 1, "100"));
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 2, "500"));
            Game.run("tick");
            assertEquals(32, frag.radius());
            assertEquals(100, frag.cap());
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 1, "-100"));
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 2, "-500"));
            // Malformed arguments change nothing.
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 1, "x"));
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 3, "not-a-uuid|T1Other"));
            Game.run("tick");
            assertEquals(2, frag.radius());
            assertEquals(0, frag.cap());
            assertTrue(frag.exempt().isEmpty());
        } finally {
            LEVEL.removeBlock(pos, false);
            LEVEL.removeBlock(free, false);
        }
    }

    @Test
    void aFragmentFeedsItsOwnerDownToItsCapAndAFullEyeTakesNoMore() {
        ServerPlayer dev = Game.resetDev();
        ServerPlayer vic = Game.join("T1Drained"), far = Game.join("T1Far");
        withCharacters("Dev", "T1Drained", "T1Far");
        double x = -3800;
        dev.teleportTo(LEVEL, x + 0.5, 64, 0.5, 0, 0);
        vic.teleportTo(LEVEL, x + 5.5, 64, 0.5, 0, 0);
        far.teleportTo(LEVEL, x + 12.5, 64, 0.5, 0, 0);
        BlockPos pos = BlockPos.containing(x + 3, 64, 0);
        ArtifactBlockEntity frag = place(dev, ModBlocks.FRAGMENT_OF_GREED.get(), pos);
        try {
            Game.sendAs("Dev", new Payloads.ArtifactAction(pos, 0, ""));
            Game.run("tick");
            // Cap 25: the victim never goes below 75% of its max; what is taken goes to the owner.
            toDrainTick();
            setMana(vic, max(vic) * 0.75F + 1);
            setMana(dev, 0);
            setMana(far, max(far));
            Game.run("tick");
            assertEquals(max(vic) * 0.75F + regen(vic), mana(vic), 1e-3);
            assertEquals(1 + regen(dev), mana(dev), 1e-3);
            assertEquals(max(far), mana(far));
            LEVEL.removeBlock(pos, false);

            // An eye loaded from the world with 5999 stored, not sparing its owner: it fills to 6000.
            ArtifactBlockEntity eye = place(dev, ModBlocks.EYE_OF_GREED.get(), pos);
            CompoundTag saved = eye.saveWithoutMetadata(LEVEL.registryAccess());
            saved.putFloat("Stored", 5999);
            saved.putBoolean("Active", true);
            saved.putBoolean("SpareOwner", false);
            eye.loadWithComponents(saved, LEVEL.registryAccess());
            vic.teleportTo(LEVEL, x + 40, 64, 0.5, 0, 0);
            toDrainTick();
            setMana(dev, max(dev));
            Game.run("tick");
            assertEquals(6000, eye.stored());
            assertEquals(max(dev) - 1 + regen(dev), mana(dev), 1e-3);
        } finally {
            LEVEL.removeBlock(pos, false);
        }
    }

    /** Each player takes the Garden's side (as the faction screen sends it), which gives them a character. */
    private static void withCharacters(String... names) {
        for (String n : names) Game.sendAs(n, new Payloads.ChooseFaction("garden"));
        Game.run("tick");
    }

    /** As the host places a block for a player: the block goes in, then the block's setPlacedBy. */
    private static ArtifactBlockEntity place(ServerPlayer p, Block block, BlockPos pos) {
        BlockState state = block.defaultBlockState();
        LEVEL.setBlock(pos, state, 3);
        block.setPlacedBy(LEVEL, pos, state, p, new ItemStack(block));
        return (ArtifactBlockEntity) LEVEL.getBlockEntity(pos);
    }

    /** As the host does when a player right-clicks the block with an empty hand. */
    private static void use(ServerPlayer p, BlockPos pos) {
        LEVEL.getBlockState(pos).useWithoutItem(LEVEL, p, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Clicks the middle of the screen text (a button's label is centred on it; the font is 6 pixels a
     * character). The label keys are wider than their buttons, so their first character lies outside.
     */
    private static void press(String text) {
        for (String line : Game.run("screen").split("\\R")) {
            String[] w = line.strip().split("\\s+", 2);
            if (w.length == 2 && w[1].equals(text) && w[0].matches("-?\\d+,-?\\d+")) {
                String[] xy = w[0].split(",");
                String out = Game.run("click " + (Integer.parseInt(xy[0]) + 3 * text.length()) + " " + (Integer.parseInt(xy[1]) + 4));
                assertTrue(out.contains("taken"), out);
                return;
            }
        }
        throw new AssertionError("no text " + text + " on the screen");
    }

    /** Runs ticks until the next one is a drain tick (game time a multiple of 20). */
    private static void toDrainTick() {
        while (LEVEL.getGameTime() % 20 != 19) Game.run("tick");
    }

    private static float mana(ServerPlayer p) { return ShadowService.data(p).mana(); }
    private static void setMana(ServerPlayer p, float v) { ShadowService.data(p).setMana(v); }
    private static float max(ServerPlayer p) { return ShadowService.maxMana(ShadowService.character(p), ShadowService.data(p).current()); }
    /** What the player's own regeneration adds in the tick after the drain. */
    private static float regen(ServerPlayer p) { return ShadowService.passive(p, PassiveStat.MANA_REGEN) / 20F; }
}
