// Host stand-in: Minecraft's GuiGraphics (records the text drawn, at its screen position, for the console; other draws do nothing).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    /** One piece of text as drawn: screen position after the pose, the text, its ARGB colour, whether in a tooltip. */
    public record TextDraw(int x, int y, String text, int color, boolean tooltip) {
        /** The alpha the game would draw with (a colour with no alpha bits draws opaque). */
        public int alpha() { return (color & 0xFC000000) == 0 ? 255 : color >>> 24; }
    }

    private final int width, height;
    private final PoseStack pose = new PoseStack();
    private final List<TextDraw> texts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.width = guiWidth;
        this.height = guiHeight;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    /** Stand-in: every text drawn so far, in drawing order. */
    public List<TextDraw> texts() { return texts; }

    /** Stand-in: the visible texts as console lines, top to bottom then left to right: "x,y  text" (tooltips marked). */
    public static List<String> describe(List<TextDraw> texts) {
        return texts.stream().filter(t -> t.alpha() >= 8)
                .sorted(java.util.Comparator.comparingInt(TextDraw::y).thenComparingInt(TextDraw::x))
                .map(t -> String.format("%4d,%-4d %s%s", t.x(), t.y(), t.tooltip() ? "[tooltip] " : "", t.text())).toList();
    }

    // ---- text ----

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record(x, y, text, color, false);
        return (int) x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), (float) x, (float) y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }


    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(stack.getHoverName()), mouseX, mouseY);
    }

    /**
     * Lines sit 10 px apart, starting at (mouseX + 12, mouseY - 12), with no background and no
     * shift to keep them on screen; the game moves or flips a tooltip that would leave the screen.
     */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (FormattedCharSequence l : lines) {
            record(mouseX + 12, y, Font.plain(l), 0xFFFFFFFF, true);
            y += 10;
        }
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component c : lines) {
            record(mouseX + 12, y, c.getString(), 0xFFFFFFFF, true);
            y += 10;
        }
    }

    /** Draws the stack count (when not 1) at the slot's lower right, as the game does; the item itself is not drawn. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn here; the game also draws the durability bar and the cooldown
        // overlay over the slot.
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    /**
     * Nothing is drawn here, where the game renders the item's model or icon at the slot.
     */
    public void renderItem(ItemStack stack, int x, int y) {}

    private void record(float x, float y, String text, int color, boolean tooltip) {
        if (text.isEmpty()) return;
        Vector3f at = pose.last().pose().transformPosition(x, y, 0F, new Vector3f());
        int sx = Math.round(at.x), sy = Math.round(at.y);
        int[] clip = scissors.peekLast();
        // A string is kept or dropped whole by its start point and an 8 px height against the
        // innermost scissor box, so text that starts left of the box or runs past its edge stays
        // whole; the game's scissor crops the pixels instead.
        if (clip != null && !tooltip && (sx >= clip[2] || sy >= clip[3] || sy + 8 < clip[1])) return;
        texts.add(new TextDraw(sx, sy, text, color, tooltip));
    }

    // ---- clipping (hides the text outside it) ----

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector3f a = pose.last().pose().transformPosition(x1, y1, 0F, new Vector3f());
        Vector3f b = pose.last().pose().transformPosition(x2, y2, 0F, new Vector3f());
        int[] r = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] outer = scissors.peekLast();
        if (outer != null) r = new int[]{Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        scissors.addLast(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
    }

    // ---- shapes and textures: nothing is drawn ----

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    public void setColor(float r, float g, float b, float a) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int texWidth, int texHeight) {}
}
