/*
 * Draws a posed, equipped preview of a member inside a clipped GUI rectangle. body builds one
 * GardenMember per id on first request and keeps it in a static cache tied to the current client
 * level, so later frames reuse the same entity. render turns that entity toward the viewer, scales
 * it to a pixel height and passes it to the inventory entity renderer.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.entity.mob.GardenMember;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModItems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One client-side {@code GardenMember} per member, built lazily and drawn with the
 * inventory's entity renderer. They are never added to the world.
 */
public final class MemberPreview {

    /**
     * Keyed by member id and shared by every caller; cleared only when the client level changes.
     */
    private static final Map<String, GardenMember> CACHE = new HashMap<>();
    /**
     * Held as Object and compared by identity only, to notice a level switch.
     */
    private static Object cachedLevel;

    private MemberPreview() {
    }

    private static GardenMember body(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        // Bodies are bound to a level; rebuild the cache when the world changes.
        if (cachedLevel != level) {
            CACHE.clear();
            cachedLevel = level;
        }
        // If create returns null, computeIfAbsent stores nothing, so the next call tries again.
        return CACHE.computeIfAbsent(id, k -> {
            GardenMember m = ModEntities.GARDEN_MEMBER.get().create(level);
            if (m == null) return null;
            m.setMember(TrueForms.base(k));
            ShadowCharacter ch = ShadowCharacters.get(k);
            // Gear is chosen by member: v1 holds its revolver, cult members hold a sword (golden
            // when the base form is nelson, iron otherwise), and everyone else wears the full
            // SlimeGear display set.
            if ("v1".equals(k)) {
                m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.V1_REVOLVER.get()));
            } else if (ch != null && ch.faction.equals("cult")) {
                m.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack("nelson".equals(TrueForms.base(k))
                        ? Items.GOLDEN_SWORD : Items.IRON_SWORD));
            } else {
                for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND})
                    m.setItemSlot(slot, SlimeGear.display(slot, k));
            }
            return m;
        });
    }

    public static void render(GuiGraphics g, String id, int x1, int y1, int x2, int y2, float yaw, int height) {
        GardenMember e = body(id);
        if (e == null) return;
        g.enableScissor(x1, y1, x2, y2);
        // Face the camera (toward -Z).
        float rot = 180f + yaw;
        // Current and previous rotations are both set so the renderer's interpolation between them
        // cannot swing the model.
        e.yBodyRot = rot;
        e.yBodyRotO = rot;
        e.setYRot(rot);
        e.yRotO = rot;
        e.yHeadRot = rot;
        e.yHeadRotO = rot;
        e.setXRot(0);
        // Maps the bounding-box height to the requested pixel height; a 1.8-tall body drawn at
        // 90px gives scale 50.
        float scale = height / e.getBbHeight();
        // GUI y points down; flip the model upright.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        // The model is centered in the rectangle, pivoting at half its bounding-box height.
        InventoryScreen.renderEntityInInventory(g, (x1 + x2) / 2f, (y1 + y2) / 2f,
                scale, new Vector3f(0, e.getBbHeight() / 2f, 0), pose, null, e);
        g.disableScissor();
    }
}
