/*
 * Builds a client config spec with two boolean toggles, both defaulting to true, and getters that
 * also return true when reading throws IllegalStateException before the config is loaded.
 * toggleBust flips the stored value through that getter and saves it at once.
 */
package com.qualador.eminence.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side toggles.
 */
public final class ClientConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue BUST;
    public static final ModConfigSpec.BooleanValue IMPACT_FRAMES;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        BUST = b
                .comment("Women's slime suits have a modest bust shape")
                .define("bust", true);
        IMPACT_FRAMES = b
                .comment("Heavy hits flash impact frames on the screen")
                .define("impactFrames", true);
        SPEC = b.build();
    }

    private ClientConfig() {}

    public static boolean bust() {
        try {return BUST.get();} catch (IllegalStateException notLoaded) {return true;}
    }

    public static boolean impactFrames() {
        try {return IMPACT_FRAMES.get();} catch (IllegalStateException notLoaded) {return true;}
    }

    public static void toggleBust() {
        BUST.set(!bust());
        BUST.save();
    }
}
