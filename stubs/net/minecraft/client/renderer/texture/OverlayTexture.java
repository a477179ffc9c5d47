// Host stand-in: Minecraft's OverlayTexture (packed white-flash/hurt overlay coordinates).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {}

    /** White flash progress 0..1 as the overlay's u (0..15). */
    public static int u(float whiteOverlayProgress) { return (int) (whiteOverlayProgress * 15.0F); }

    /** Row 3 is the red hurt tint, row 10 none. */
    public static int v(boolean hurt) { return hurt ? 3 : 10; }

    public static int pack(int u, int v) { return u | v << 16; }

    public static int pack(int u, boolean hurt) { return pack(u, v(hurt)); }
}
