// Host stand-in: Mojang's InputConstants (keys by type and code, with their names; no native input).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    private InputConstants() {}

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public synchronized Key getOrCreate(int code) {
            Key k = keys.get(code);
            if (k == null) keys.put(code, k = new Key(this, code));
            return k;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
            this.name = type.prefix + "." + suffix(type, value);
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        /** What the game shows for the key: the character of printable keys, the English name of the others. */
        public Component getDisplayName() {
            // The mouse names here are fixed English literals. Minecraft instead gives
            // translatable names resolved through the game's language files.
            if (type == Type.MOUSE) return Component.literal(value < 3 ? new String[]{"Left Button", "Right Button", "Middle Button"}[value] : "Button " + (value + 1));
            // Digits and letters show the ASCII character of their code here, so letters appear in
            // uppercase. Minecraft instead asks GLFW for the key's label under the current
            // keyboard layout.
            if (type == Type.KEYSYM && ((value >= 48 && value <= 57) || (value >= 65 && value <= 90))) return Component.literal(String.valueOf((char) value));
            String english = ENGLISH.get(name);
            // The listed keys get fixed English text instead of a translated name, so other
            // languages never show here. Unlisted keys fall back to a translatable name.
            return english != null ? Component.literal(english) : Component.translatable(name);
        }

        @Override public String toString() { return name; }
    }

    private static String suffix(Type type, int v) {
        if (type == Type.MOUSE) return String.valueOf(v + 1);
        if (type == Type.SCANCODE) return String.valueOf(v);
        if (v == -1) return "unknown";
        if ((v >= 48 && v <= 57) || (v >= 65 && v <= 90)) return String.valueOf((char) Character.toLowerCase(v));
        String n = NAMES.get(v);
        return n != null ? n : "keycode." + v;
    }

    /**
     * Only these few keys are named. Any other keysym, such as a function or keypad key, becomes
     * "keycode." plus its number, whereas Minecraft names the full GLFW key set.
     */
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(32, "space"), Map.entry(256, "escape"), Map.entry(257, "enter"), Map.entry(258, "tab"),
            Map.entry(259, "backspace"), Map.entry(280, "caps.lock"), Map.entry(340, "left.shift"),
            Map.entry(341, "left.control"), Map.entry(342, "left.alt"), Map.entry(344, "right.shift"),
            Map.entry(345, "right.control"), Map.entry(346, "right.alt"), Map.entry(262, "right"), Map.entry(263, "left"),
            Map.entry(264, "down"), Map.entry(265, "up"));

    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("key.keyboard.space", "Space"), Map.entry("key.keyboard.escape", "Escape"),
            Map.entry("key.keyboard.enter", "Enter"), Map.entry("key.keyboard.tab", "Tab"),
            Map.entry("key.keyboard.backspace", "Backspace"), Map.entry("key.keyboard.caps.lock", "Caps Lock"),
            Map.entry("key.keyboard.left.shift", "Left Shift"), Map.entry("key.keyboard.left.control", "Left Control"),
            Map.entry("key.keyboard.left.alt", "Left Alt"), Map.entry("key.keyboard.right.shift", "Right Shift"),
            Map.entry("key.keyboard.right.control", "Right Control"), Map.entry("key.keyboard.right.alt", "Right Alt"),
            Map.entry("key.keyboard.unknown", "Not Bound"));
}
