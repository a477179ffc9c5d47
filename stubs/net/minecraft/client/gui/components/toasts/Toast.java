// Host stand-in: Minecraft's Toast (a popup in the top right corner).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    Object NO_TOKEN = new Object();

    /** Draws the toast at the top left of its slot (the stand-in records its text); tells whether it stays. */
    Visibility render(GuiGraphics graphics, ToastComponent toasts, long timeSinceLastVisible);

    default Object getToken() { return NO_TOKEN; }

    default int width() { return 160; }

    default int height() { return 32; }

    enum Visibility { SHOW, HIDE }
}
