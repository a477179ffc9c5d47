// Host stand-in: Minecraft's TranslatableContents (a translation key and its arguments, shown as the loaded translation).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args == null ? NO_ARGS : args;
    }

    public String getKey() { return key; }

    /**
     * The translation with the arguments in place of its %s (or %1$s); without a translation, the key followed by
     * its arguments in parentheses when there are any.
     */
    @Override public String text() {
        String format = Language.getInstance().getOrDefault(key, null);
        if (format != null) {
            Matcher m = ARG.matcher(format);
            StringBuilder sb = new StringBuilder();
            int next = 0;
            while (m.find()) {
                int i = m.group(2).equals("%") ? -1 : m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                m.appendReplacement(sb, Matcher.quoteReplacement(i < 0 ? "%" : i < args.length ? arg(i) : ""));
            }
            return m.appendTail(sb).toString();
        }
        // Without a translation the game shows the key (or a given fallback) with no argument
        // list; this stub has no fallback and appends the arguments in parentheses.
        if (args.length == 0) return key;
        StringBuilder sb = new StringBuilder(key).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(arg(i));
        }
        return sb.append(')').toString();
    }

    private String arg(int i) { return args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]); }

    @Override public boolean equals(Object o) { return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args); }
    @Override public int hashCode() { return Objects.hash(key) * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
