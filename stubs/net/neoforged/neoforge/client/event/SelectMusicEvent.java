// Host stand-in: NeoForge's SelectMusicEvent (each client tick the music manager asks what should play).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

public class SelectMusicEvent extends Event implements ICancellableEvent {
    @Nullable private final SoundInstance playingMusic;
    @Nullable private Music music;

    public SelectMusicEvent(@Nullable Music music, @Nullable SoundInstance playingMusic) {
        this.music = music;
        this.playingMusic = playingMusic;
    }

    @Nullable public SoundInstance getPlayingMusic() { return playingMusic; }
    @Nullable public Music getMusic() { return music; }

    public void setMusic(@Nullable Music music) { this.music = music; }

    /** Sets the music and stops the event, so later listeners keep this choice. */
    public void overrideMusic(@Nullable Music music) {
        this.music = music;
        setCanceled(true);
    }
}
