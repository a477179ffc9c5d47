// Host stand-in: Minecraft's PlayerInfo (a tab-list entry: profile and game mode).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private final GameType gameMode;

    public PlayerInfo(GameProfile profile, GameType gameMode) {
        this.profile = profile;
        this.gameMode = gameMode;
    }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
}
