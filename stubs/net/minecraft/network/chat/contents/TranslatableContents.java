// Host stand-in: Minecraft's TranslatableContents (a translation key and its arguments; no language files).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.network.chat.Component;

public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    /** The key, followed by its arguments in parentheses when there are any. */
    @Override public String text() {
        if (args.length == 0) return key;
        StringBuilder sb = new StringBuilder(key).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]));
        }
        return sb.append(')').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return Objects.hash(key) * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
