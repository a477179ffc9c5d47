package com.qualador.eminence.client;

import com.qualador.eminence.entity.mob.Aurora;
import com.qualador.eminence.entity.mob.Diablos;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.entity.mob.Juggernaut;
import com.qualador.eminence.entity.mob.Olivier;
import com.qualador.eminence.entity.mob.SidKagenou;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.SelectMusicEvent;

/**
 * Boss music: remembers which of our boss bars was last rendered and when, and overrides the
 * music with that boss's {@link ModSounds} theme for a short grace window afterwards. Near a
 * lair boss without a recent bar, an ambient loop plays instead.
 */
@EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
public final class BossMusic {

    private static String key = "";
    /**
     * Starts far in the past so that no grace window is active before any bar has been seen.
     */
    private static long seenAt = -1000;

    private BossMusic() {
    }

    /**
     * Called every frame for each visible bar of ours. A repeat of the current key only refreshes
     * the timestamp.
     */
    static void seen(String barKey) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        if (now < seenAt) seenAt = -1000;
        // A different boss's bar only takes over once the current one has been absent for 5
        // ticks, so two overlapping bosses don't trade the track every frame.
        if (!barKey.equals(key) && now - seenAt < 5) return;
        key = barKey;
        seenAt = now;
    }

    /**
     * The first match wins, so the order of these checks decides any key that contains several
     * names. An unmatched key gets the heroines theme. mc.level must be non-null here, which
     * select ensures.
     */
    private static Holder<SoundEvent> theme(String k) {
        Minecraft mc = Minecraft.getInstance();
        if (k.contains("sid_kagenou")) {
            // Switch to the Atomic theme once any Sid within 64 blocks reaches stage 3.
            boolean atomic = mc.player != null && !mc.level.getEntitiesOfClass(SidKagenou.class,
                    mc.player.getBoundingBox().inflate(64), s -> s.stage() >= 3).isEmpty();
            return atomic ? ModSounds.MUSIC_SID_ATOMIC : ModSounds.MUSIC_SID;
        }
        if (k.contains("possessed")) return ModSounds.MUSIC_POSSESSED;
        if (k.contains("juggernaut")) return ModSounds.MUSIC_JUGGERNAUT;
        if (k.contains("aurora")) return ModSounds.MUSIC_AURORA;
        if (k.contains("zenon")) return ModSounds.MUSIC_ZENON;
        if (k.contains("lutheran")) return ModSounds.MUSIC_LUTHERAN;
        if (k.contains("iris")) return ModSounds.MUSIC_IRIS;
        // Alexia & Claire share the heroines theme.
        if (k.contains("alexia") || k.contains("claire")) return ModSounds.MUSIC_HEROINES;
        // Olivier and the echo knight share a theme.
        if (k.contains("olivier") || k.contains("echo_knight")) return ModSounds.MUSIC_OLIVIER;
        if (k.contains("diablos")) return ModSounds.MUSIC_DIABLOS;
        return ModSounds.MUSIC_HEROINES;
    }

    /** Ambient loop for a lair boss within 40 blocks of the player, else null. */
    private static Holder<SoundEvent> lair(Minecraft mc) {
        // Needs a non-null player and level, which select checks first. The first matching boss in
        // the list decides the loop, and other GeoBoss types are skipped.
        for (GeoBoss b : mc.level.getEntitiesOfClass(GeoBoss.class, mc.player.getBoundingBox().inflate(40))) {
            if (b instanceof Aurora) return ModSounds.MUSIC_SANCTUARY;
            if (b instanceof Juggernaut) return ModSounds.AMBIENT_CULT_LAB;
            if (b instanceof Diablos) return ModSounds.AMBIENT_HELL;
            if (b instanceof Olivier) return ModSounds.AMBIENT_TOMB;
        }
        return null;
    }

    @SubscribeEvent
    public static void select(SelectMusicEvent e) {
        // Lair ambience plays only after the boss theme's 40-tick window has lapsed, so a recent
        // bar always wins.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getGameTime() < seenAt) seenAt = -1000;
        // Outside the boss-bar grace window, a nearby lair plays its ambient loop.
        if (mc.level != null && mc.player != null && mc.level.getGameTime() - seenAt > 40) {
            Holder<SoundEvent> bed = lair(mc);
            if (bed != null) {
                // Zero minimum and maximum delay, with the current track replaced, make the switch
                // immediate.
                e.overrideMusic(new Music(bed, 0, 0, true));
                return;
            }
        }
        // Hold the boss theme for 40 ticks after the bar was last seen so it doesn't flicker.
        if (mc.level != null && mc.level.getGameTime() - seenAt <= 40) {
            e.overrideMusic(new Music(theme(key), 0, 0, true));
            return;
        }
        // Otherwise stop any of our music/ambient tracks that are still playing.
        SoundInstance playing = e.getPlayingMusic();
        // Only tracks in this mod's namespace under music. or ambient. are cleared; other music is
        // left playing.
        if (playing != null && playing.getLocation().getNamespace().equals("eminence")
                && (playing.getLocation().getPath().startsWith("music.")
                        || playing.getLocation().getPath().startsWith("ambient.")))
            e.setMusic(null);
    }
}
