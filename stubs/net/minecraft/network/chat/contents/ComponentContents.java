// Host stand-in: Minecraft's ComponentContents (the own text of a component, without its siblings).
package net.minecraft.network.chat.contents;

public interface ComponentContents {
    /** The plain text of these contents. */
    String text();
}
