// Host stand-in: Minecraft's PlayerInfo (a tab-list entry: profile, game mode, skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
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
    public int getLatency() { return 0; }

    public PlayerSkin getSkin() {
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null, PlayerSkin.Model.WIDE, false);
    }
}
