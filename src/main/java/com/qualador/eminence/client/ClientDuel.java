package com.qualador.eminence.client;

import com.qualador.eminence.client.screen.DuelScreen;
import com.qualador.eminence.network.Payloads;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the duel flow: holds the pending invite with its deadline
 * and the latest duel hud state.
 */
public final class ClientDuel {
    private ClientDuel() {}

    /** The invite currently on offer, if any (consent prompt state). */
    @Nullable public static Payloads.DuelInvite invite;
    private static long inviteUntil;

    public static Payloads.DuelHud hud = Payloads.DuelHud.NONE;
    /** System time of the last hud update. */
    public static long hudAt;

    @Nullable
    public static Payloads.DuelInvite pendingInvite() {
        // An expired invite is cleared when it is read rather than on a timer.
        if (invite != null && System.currentTimeMillis() > inviteUntil) invite = null;
        return invite;
    }

    /** Whole seconds left on the invite. */
    public static int inviteSecondsLeft() {
        // Truncates to whole seconds and reads 0 once the deadline has passed.
        return (int) Math.max(0, (inviteUntil - System.currentTimeMillis()) / 1000);
    }

    /**
     * Phase 0 means no duel is running.
     */
    public static boolean inDuel() {return hud.phase() != 0;}

    public static void invite(Payloads.DuelInvite p) {
        Minecraft mc = Minecraft.getInstance();
        if (p.name().isEmpty()) {
            // An empty name withdraws the invite: clear it and close the dialog.
            invite = null;
            // Only an invite dialog is closed; an open challenge dialog stays.
            if (mc.screen instanceof DuelScreen ds && ds.isInvite())
                mc.setScreen(null);
            return;
        }
        invite = p;
        // The long multiply avoids int overflow for large second counts.
        inviteUntil = System.currentTimeMillis() + p.seconds() * 1000L;
        if (p.open()) {
            // The dialog IS the ask.
            mc.setScreen(DuelScreen.answering(p));
        } else {
            // Otherwise just a toast pointing at the menu key.
            SystemToast.addOrUpdate(mc.getToasts(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("duel.eminence.toast.title", p.name()),
                    Component.translatable("duel.eminence.toast.body",
                            ModKeys.MENU.getTranslatedKeyMessage()));
        }
    }

    /** Open the challenge dialog (nil uuid = no preset target). */
    public static void openChallenge(UUID target) {
        Minecraft.getInstance().setScreen(
                DuelScreen.challenging(
                        target.getMostSignificantBits() == 0L && target.getLeastSignificantBits() == 0L
                                ? null : target));
    }

    public static void hud(Payloads.DuelHud p) {
        hud = p;
        hudAt = System.currentTimeMillis();
        if (p.phase() != 0) invite = null; // a running duel supersedes the invite
    }
}
