package com.qualador.eminence.client;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.network.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Plays a server-synced {@link Payloads.VoiceLine} in the client's language
 *  (ru/en), using the other language only as a fallback if that clip is missing. */
public final class VoicePlayer {
    private VoicePlayer() {
    }

    public static void play(Payloads.VoiceLine p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // key shape: entity.eminence.{boss}.line.{name}
        String k = p.key();
        String pre = "entity.eminence.";
        // For "entity.eminence.foo.line.bar", boss is "foo" and line is "bar".
        int at = k.indexOf(".line.");
        // Keys of any other shape play nothing.
        if (!k.startsWith(pre) || at < 0) return;
        String boss = k.substring(pre.length(), at);
        // 6 is the length of ".line.".
        String line = k.substring(at + 6);

        // Any locale starting with "ru" uses Russian; all others use English.
        String lang = mc.getLanguageManager().getSelected().startsWith("ru") ? "ru" : "en";
        String other = lang.equals("ru") ? "en" : "ru";
        // a registered sound event means the clip exists
        ResourceLocation id = null;
        for (String code : new String[]{lang, other}) {
            var candidate = EminenceMod.id("voice." + code + "." + boss + "." + line);
            if (mc.getSoundManager().getSoundEvent(candidate) != null) {
                id = candidate;
                break;
            }
        }
        if (id == null) return; // neither clip registered → stay silent
        var e = mc.level.getEntity(p.entity());
        // A variable-range event's range grows with volume above 1, so 1.6 reaches about 25.6
        // blocks instead of 16.
        var ev = net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id);
        // If the speaker isn't loaded on this client, the line plays as a non-positional UI sound.
        if (e != null) {
            mc.getSoundManager().play(new net.minecraft.client.resources.sounds
                    .EntityBoundSoundInstance(ev, net.minecraft.sounds.SoundSource.HOSTILE,
                    1.6f, 1.0f, e, mc.level.random.nextLong()));
        } else mc.getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(ev, 1.0f));
    }
}
