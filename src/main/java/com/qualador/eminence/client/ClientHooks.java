/*
 * Static entry points that swap the client's current screen for one of the mod's screens, and pass
 * data-change notices on to the shadow menu when it is showing.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.client.screen.ArtifactScreen;
import com.qualador.eminence.client.screen.FactionScreen;
import com.qualador.eminence.client.screen.ShadowMenuScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Opens the mod's client screens. */
public final class ClientHooks {
    private ClientHooks() {}

    public static void openFaction() {
        Minecraft.getInstance().setScreen(new FactionScreen());
    }

    public static void openMenu() {
        Minecraft mc = Minecraft.getInstance();
        // Returning early keeps an already open menu instance rather than replacing it with a
        // fresh one.
        if (mc.screen instanceof ShadowMenuScreen) return;
        mc.setScreen(new ShadowMenuScreen());
    }

    public static void openArtifact(BlockPos pos) {
        Minecraft.getInstance().setScreen(new ArtifactScreen(pos));
    }

    public static void onDataChanged() {
        // When any other screen, or none, is showing, the notice is dropped.
        if (Minecraft.getInstance().screen instanceof ShadowMenuScreen s) s.onDataChanged();
    }
}
