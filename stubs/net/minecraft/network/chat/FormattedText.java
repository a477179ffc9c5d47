// Host stand-in: Minecraft's FormattedText (text that can be rendered to a plain string).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
