/*
 * Applies server payloads to client-side state. sync replaces the whole ShadowData from NBT.
 * status and cooldown patch single fields of that data. notice, form and screenFx feed the HUD
 * through banners, hints, sounds and effect timers kept as static fields on ClientState. Every
 * handler writes into the shared ClientState, so a later payload overwrites whatever an earlier
 * one set, except where a handler compares before writing.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Client-side intake for network payloads. */
public final class ClientPayloads {

    private ClientPayloads() {
    }

    /**
     * Returns early without a local player because deserializing needs its registry access. The
     * old active id is read first because deserializeNBT overwrites d in place, and only that
     * saved copy shows whether the character changed. manaTarget always moves. manaShown jumps
     * only on a switch and otherwise keeps its previous value.
     */
    public static void sync(Payloads.SyncData p) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        ShadowData d = ClientState.data();
        String before = d.active();
        d.deserializeNBT(player.registryAccess(), p.data());
        if (!before.equals(d.active())) {
            ClientState.manaShown = d.mana(); // snap when switching characters
        }
        ClientState.manaTarget = d.mana();
        ClientHooks.onDataChanged();
    }

    /**
     * Needs no player, only existing data. Mana goes both into the data and into manaTarget, so
     * the HUD target matches the stored value.
     */
    public static void status(Payloads.Status p) {
        ShadowData d = ClientState.data();
        if (d == null) {
            return;
        }
        d.setMana(p.mana());
        d.setResource(p.resource());
        ClientState.manaTarget = p.mana();
        ClientState.channelAbility = p.channel();
        ClientState.channelTick = p.channelTick();
        ClientState.channelTotal = p.channelTotal();
    }

    /**
     * Dropped silently when no data has arrived yet.
     */
    public static void cooldown(Payloads.Cooldown p) {
        ShadowData d = ClientState.data();
        if (d != null) {
            d.setCooldown(p.ability(), p.ticks());
        }
    }

    /**
     * The character's colour is used where one is set, with a fixed ARGB purple as the fallback.
     * Mastery and quest banners always use their own fixed colours. p.key() is a translation key
     * for every kind except DENIED, which appends it to a prefix.
     */
    public static void notice(Payloads.Notice p) {
        ShadowCharacter ch = ClientState.character();
        int color = ch == null ? 0xFFB48CFF : ch.color;
        // Any other kind is ignored.
        switch (p.kind()) {
            case Payloads.Notice.LEVEL_UP -> ClientState.BANNERS.add(new ClientState.Banner(
                    Component.translatable("hud.eminence.level_up", p.value()), Component.translatable(p.key()), color, 70));
            case Payloads.Notice.MASTERY_UP -> ClientState.BANNERS.add(new ClientState.Banner(
                    Component.translatable("hud.eminence.mastery_up", p.value()), Component.translatable(p.key()), 0xFFFFD27A, 50));
            case Payloads.Notice.ABILITY_UNLOCKED -> ClientState.BANNERS.add(new ClientState.Banner(
                    Component.translatable("hud.eminence.ability_unlocked"), Component.translatable(p.key()), color, 80));
            // Resetting deniedAge makes a repeated denial restart rather than continue the
            // previous message.
            case Payloads.Notice.DENIED -> {
                ClientState.denied = Component.translatable("hud.eminence.denied." + p.key(), p.value());
                ClientState.deniedAge = 0;
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(ModSounds.DENIED.get(), 1.0F, 0.6F));
            }
            case Payloads.Notice.QUEST_DONE -> ClientState.BANNERS.add(new ClientState.Banner(
                    Component.translatable("hud.eminence.quest_done"),
                    Component.translatable(p.key()).append(
                            Component.literal("  +" + p.value() + " XP")),
                    0xFF7CFFB0, 80));
            // Stores the raw key, not a translated component.
            case Payloads.Notice.HINT -> {
                ClientState.HINTS.add(p.key());
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F, 0.8F));
            }
            default -> {
            }
        }
    }

    /**
     * formStartAge resets only when a form starts from none. For example, ticks going 0 then 40
     * resets it, while 40 then 30 only updates the count. formTotal is clamped to at least 1, so
     * it is never zero or negative.
     */
    public static void form(Payloads.Form p) {
        if (p.ticks() > 0 && ClientState.formTicks <= 0) {
            ClientState.formStartAge = 0; // transformation begins — restart the timeline
        }
        ClientState.formTicks = p.ticks();
        ClientState.formTotal = Math.max(1, p.total());
    }

    public static void screenFx(Payloads.ScreenFx p) {
        // The current shake is weighted by its remaining fraction. For example, strength 2.0 with
        // 10 of 20 ticks left counts as 1.0, so a 1.2 shake replaces it and a 0.8 shake is
        // ignored. Math.max keeps the divisor nonzero before any shake has run.
        if (p.kind() == Payloads.ScreenFx.SHAKE) { // shake — a stronger impact wins, not the latest
            if (p.strength() >= ClientState.shakeStrength
                    * ((float) ClientState.shakeTicks / Math.max(1, ClientState.shakeTotal))) {
                ClientState.shakeStrength = p.strength();
                ClientState.shakeTicks = ClientState.shakeTotal = p.duration();
            }
        } else if (p.kind() == Payloads.ScreenFx.FLASH || p.kind() == 3) { // flash; 3 is a charged atomic blast's
            // Caps the flash at full strength. The duration sets both the remaining and the total
            // ticks, so the fade restarts.
            ClientState.flashStrength = Math.min(1.0F, p.strength());
            ClientState.flashTicks = ClientState.flashTotal = p.duration();
        } else if (p.kind() == 2) { // atomic blinding near the blast
            ClientState.atomicTicks = p.duration();
        } else if (p.kind() == 4) { // impact frame: strength is its kind, duration its colour
            ClientState.flashColor = p.duration();
            ImpactFrames.trigger((int) p.strength(), p.duration());
        } else if (p.kind() == 5) { // slow-mo window
            ImpactFrames.slowMo(p.duration());
        }
    }

    /**
     * Passes the lookup straight to ShadowCharacters.get without any checks.
     */
    public static ShadowCharacter characterOrNull(String id) {
        return ShadowCharacters.get(id);
    }
}
