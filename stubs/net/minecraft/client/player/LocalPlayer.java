// Host stand-in: Minecraft's LocalPlayer (the console player as the client sees it: its input, its own data attachments).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input = new Input();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /** Sneaking is what the sneak key says this tick. */
    @Override public boolean isShiftKeyDown() { return input.shiftKeyDown; }

    /** Sounds the client player makes itself are played locally. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS, volume, pitch, getX(), getY(), getZ()));
    }
}
