// Host stand-in: Minecraft's KeyMapping (a named binding with its key, down state and click count; the console presses them).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import org.jetbrains.annotations.Nullable;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext conflictContext;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = context;
        this.key = this.defaultKey = type.getOrCreate(keyCode);
        synchronized (ALL) { ALL.put(name, this); }
    }

    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    /** Takes one queued press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Stand-in: queues one press (as the keyboard handler does when the key goes down). */
    public void click() { clickCount++; }

    /** Stand-in: presses not yet consumed. */
    public int clickCount() { return clickCount; }

    public boolean same(KeyMapping other) { return key.equals(other.key); }

    public boolean matches(int keysym, int scancode) {
        if (keysym == -1) return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scancode;
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public static void releaseAll() {
        for (KeyMapping k : all()) k.isDown = false;
    }

    /** Stand-in: every mapping made so far, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) { return new ArrayList<>(ALL.values()); }
    }

    /** Stand-in: the mapping with this name ("key.jump", "key.eminence.menu"), or null. */
    @Nullable
    public static KeyMapping byName(String name) {
        synchronized (ALL) { return ALL.get(name); }
    }

    /** Stand-in: the active mappings bound to a key (what pressing that key reaches). */
    public static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping k : all()) if (k.key.equals(key) && k.conflictContext.isActive()) out.add(k);
        return out;
    }

    @Override public String toString() { return name + "=" + key.getName() + (isDown ? " (down)" : "") + (clickCount > 0 ? " clicks=" + clickCount : ""); }
}
