// Host stand-in: Mojang's GlStateManager (only the blend factor names; no GL state exists).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_COLOR }

    public enum DestFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR }
}
