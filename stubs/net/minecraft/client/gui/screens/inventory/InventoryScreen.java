// Host stand-in: Minecraft's InventoryScreen (only its entity preview helper, which draws nothing here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class InventoryScreen {
    private InventoryScreen() {}

    public static void renderEntityInInventory(GuiGraphics g, float x, float y, float scale, Vector3f translate, Quaternionf pose,
                                               @Nullable Quaternionf cameraOrientation, LivingEntity entity) {}
}
