// Host stand-in: Minecraft's StringSplitter (wraps text at word boundaries to a pixel width; 6 px a character).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) { this.charWidth = charWidth; }

    public float stringWidth(String text) { return text.codePointCount(0, text.length()) * charWidth; }

    public float stringWidth(FormattedText text) { return stringWidth(text.getString()); }

    /** Lines of at most {@code maxWidth} pixels: breaks at spaces (and at newlines); a longer word is cut. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) out.add(Component.literal(line).withStyle(style));
        return out;
    }

    /** Stand-in: the wrapped lines as plain strings. */
    public List<String> wrap(String text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / charWidth);
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            boolean started = false;
            for (String word : para.split(" ", -1)) {
                boolean cut = false;
                while (word.codePointCount(0, word.length()) > maxChars) {
                    if (started) { out.add(line.toString()); line.setLength(0); started = false; }
                    int at = word.offsetByCodePoints(0, maxChars);
                    out.add(word.substring(0, at));
                    word = word.substring(at);
                    cut = true;
                }
                if (cut && word.isEmpty()) continue;
                int len = line.codePointCount(0, line.length());
                if (!started) {
                    line.append(word);
                    started = true;
                } else if (len + 1 + word.codePointCount(0, word.length()) <= maxChars) {
                    line.append(' ').append(word);
                } else {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                }
            }
            if (started) out.add(line.toString());
        }
        return out;
    }

    /** The longest prefix of {@code text} that fits in {@code maxWidth} pixels. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        int maxChars = Math.max(0, maxWidth / charWidth);
        if (text.codePointCount(0, text.length()) <= maxChars) return text;
        return text.substring(0, text.offsetByCodePoints(0, maxChars));
    }
}
