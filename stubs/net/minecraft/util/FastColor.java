// Host stand-in: Minecraft's FastColor (packed ARGB colour helpers).
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }
        public static int color(int r, int g, int b) { return color(0xFF, r, g, b); }
        /** Channel-wise product of two colours, each channel scaled to 0..255. */
        public static int multiply(int c1, int c2) {
            return color(alpha(c1) * alpha(c2) / 255, red(c1) * red(c2) / 255, green(c1) * green(c2) / 255, blue(c1) * blue(c2) / 255);
        }
    }
}
