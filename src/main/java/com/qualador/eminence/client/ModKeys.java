package com.qualador.eminence.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** Centralises every keybinding so conflicts are visible in one place. */
public final class ModKeys {
    private ModKeys() {
    }

    /**
     * Translation key for the group these bindings appear under in the controls screen.
     */
    public static final String CATEGORY = "key.categories.eminence";
    /** Five keys fire equipped abilities. */
    public static final KeyMapping[] ABILITIES = {key("key.eminence.ability_1", GLFW.GLFW_KEY_Z),
            key("key.eminence.ability_2", GLFW.GLFW_KEY_X),
            key("key.eminence.ability_3", GLFW.GLFW_KEY_C),
            key("key.eminence.ability_4", GLFW.GLFW_KEY_V),
            key("key.eminence.signature", GLFW.GLFW_KEY_R)};

    /** The melee combo keys. */
    public static final String COMBAT = "key.categories.eminence.combat";
    /**
     * These are kept in their own category. Roll and CANON both default to LEFT_ALT in the IN_GAME
     * context.
     */
    public static final KeyMapping[] COMBAT_KEYS = {
            combat("key.eminence.strike", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_4), // Mouse 4 (Back)
            combat("key.eminence.heavy", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_5),  // Mouse 5 (Forward)
            combat("key.eminence.technique_1", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B),
            combat("key.eminence.technique_2", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N),
            combat("key.eminence.roll", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT),
            combat("key.eminence.guard", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_CAPS_LOCK)};

    /** Hold to pick the Reborn class's live technique (held + an ability key). */
    public static final KeyMapping REBORN = key("key.eminence.reborn_modifier", GLFW.GLFW_KEY_LEFT_CONTROL);
    /** Ability keys Z,X,C,V,R → the class's technique slot (-1 = none). */
    public static final int[] REBORN_MAP = {0, 1, 2, -1, 3};
    /** Hold while pressing an ability key for its Canon variant. */
    public static final KeyMapping CANON = key("key.eminence.canon_modifier", GLFW.GLFW_KEY_LEFT_ALT);

    /** Opens Eminence's own screen. */
    public static final KeyMapping MENU = key("key.eminence.menu", GLFW.GLFW_KEY_K);
    /** Opens the gear picker. */
    public static final KeyMapping GEAR = key("key.eminence.gear", GLFW.GLFW_KEY_G);

    /**
     * All bindings here are active only in game, not in screens.
     */
    private static KeyMapping combat(String name, InputConstants.Type type, int code) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, type, code, COMBAT);
    }

    private static KeyMapping key(String name, int code) {
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, code, CATEGORY);
    }
}
