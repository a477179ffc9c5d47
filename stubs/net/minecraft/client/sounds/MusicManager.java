// Host stand-in: Minecraft's MusicManager (each tick asks SelectMusicEvent what should play and keeps that track "playing").
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

public class MusicManager {
    private final SoundManager sounds;
    @Nullable private SoundInstance currentMusic;

    public MusicManager(SoundManager sounds) { this.sounds = sounds; }

    /** {@code situational} is the game's own choice (the stand-in has none: null). A null result stops the music. */
    public void tick(@Nullable Music situational) {
        Music music = NeoForge.EVENT_BUS.post(new SelectMusicEvent(situational, currentMusic)).getMusic();
        if (music == null) {
            if (currentMusic != null) stopPlaying();
            return;
        }
        if (currentMusic != null && !currentMusic.getLocation().equals(music.getEvent().value().getLocation()) && music.replaceCurrentMusic())
            stopPlaying();
        if (currentMusic == null) startPlaying(music);
    }

    public void startPlaying(Music music) {
        currentMusic = SimpleSoundInstance.forMusic(music.getEvent().value());
        sounds.play(currentMusic);
    }

    public void stopPlaying() {
        if (currentMusic != null) sounds.stop(currentMusic);
        currentMusic = null;
    }

    /** Stand-in: the track now playing, or null. */
    @Nullable public SoundInstance current() { return currentMusic; }
}
