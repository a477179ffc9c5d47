// Host stand-in: Minecraft's AbstractButton (a widget pressed by clicking it; its label is drawn centred).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.getInstance().font;
        int color = active ? 0xFFFFFFFF : 0xFFA0A0A0;
        // Only the centred label is recorded; the game also draws the button sprite.
        g.drawCenteredString(font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, color);
    }

    @Override public void onClick(double mouseX, double mouseY) { onPress(); }
}
