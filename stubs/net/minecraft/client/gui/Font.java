// Host stand-in: Minecraft's Font (measures and wraps text at 6 pixels a character, 9 a line; drawing goes through GuiGraphics).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    /**
     * Every code point counts as six pixels here, where the game's Font adds each glyph's own
     * advance, so narrow letters such as i measure less there.
     */
    public int width(String text) { return text == null ? 0 : (int) splitter.stringWidth(text); }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(plain(text)); }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String line : splitter.wrap(text.getString(), maxWidth)) out.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return out;
    }

    public String plainSubstrByWidth(String text, int maxWidth) { return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY); }

    public StringSplitter getSplitter() { return splitter; }

    /** Stand-in: the characters of a styled sequence as a plain string. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.accept((index, style, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
