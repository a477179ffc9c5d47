package com.qualador.eminence.progression;

import com.qualador.eminence.network.Payloads;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side helpers for the {@link com.qualador.eminence.network.Payloads.Cinematic} payload.
 * Every player within range gets it, and is granted i-frames for its duration plus a little.
 */
public final class Cinematics {

    private Cinematics() {
    }

    /**
     * Plays a cinematic centred on {@code subject} for everyone within {@code radius} blocks.
     */
    public static void play(ServerLevel sl, Entity subject, int kind, int ticks, String title, String subtitle, double radius) {
        for (ServerPlayer p : sl.players()) {
            // Only players in the same level as the subject are considered. Distance is measured
            // in 3D from the subject.
            if (p.distanceTo(subject) > radius) continue;
            PacketDistributor.sendToPlayer(p, new Payloads.Cinematic(subject.getId(), kind, ticks, title, subtitle, 0, 0, 0),
                    new CustomPacketPayload[0]);
            // The i-frames outlast the cinematic by 10 ticks, so players are still protected as
            // control returns.
            ShadowService.grantIframes(p, ticks + 10);
        }
    }

    /**
     * A boss's opening reveal.
     */
    public static void intro(ServerLevel sl, Entity boss, String title, String subtitle) {
        // Kind 1 runs 100 ticks (5 s) for players within 40 blocks, who get 110 ticks of i-frames.
        play(sl, boss, 1, 100, title, subtitle, 40);
    }

    /**
     * A phase break.
     */
    public static void phase(ServerLevel sl, Entity boss, String title) {
        // Kind 2 runs 46 ticks with no subtitle, giving 56 ticks of i-frames.
        play(sl, boss, 2, 46, title, "", 40);
    }
}
