// Host stand-in: Minecraft's Options (the key mappings, camera type, hidden GUI and field of view).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Only nine vanilla key mappings and plain fields live here; the game's Options lists many more
 * mappings, and it keeps the field of view as an option object rather than a plain int.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 341, "key.categories.movement");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** Every mapping the controls screen lists: the vanilla ones above, then the mods' (RegisterKeyMappingsEvent). */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint};

    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    /** The field-of-view setting in degrees. */
    public int fov = 70;

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { this.cameraType = type; }

    /** Stand-in: adds a mod's mapping (RegisterKeyMappingsEvent.register). */
    public void addKeyMapping(KeyMapping k) {
        List<KeyMapping> list = new ArrayList<>(List.of(keyMappings));
        if (!list.contains(k)) list.add(k);
        keyMappings = list.toArray(KeyMapping[]::new);
    }
}
