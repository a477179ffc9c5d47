/*
 * Spawns short-lived, full-bright sprite particles in one of four styles. A provider builds each
 * particle, and the constructor rolls its lifetime, size, colour, drag and alpha for the chosen
 * style. Each tick then advances the sprite frame and reshapes alpha and size from the fraction of
 * life used. MOTE draws with the vanilla translucent sheet, and every other style uses the
 * additive render type declared here.
 */
package com.qualador.eminence.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A small full-bright glowing sprite. Several styles share it.
 */
public class GlowParticle extends TextureSheetParticle {

    /** Which FX look to render. */
    public enum Style { MOTE, SPARK, ATOMIC, CHARGE }

    /** Additive, full-bright translucent sprites layered in world space. */
    public static final ParticleRenderType ADDITIVE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager tm) {
            // Depth writes are off so overlapping glows do not hide each other.
            RenderSystem.depthMask(false);
            RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
            RenderSystem.enableBlend();
            // SRC_ALPHA, ONE adds colour onto what is behind, so stacked particles brighten toward
            // white.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }

        @Override
        public boolean isTranslucent() {
            return true;
        }

        @Override
        public String toString() {
            return "EMINENCE_ADDITIVE";
        }
    };

    private final Style style;
    private final SpriteSet sprites;
    private final float baseSize;

    protected GlowParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           SpriteSet sprites, Style style) {
        // Zero velocity goes to the superclass and the exact xd, yd and zd are assigned just
        // below, replacing whatever motion the superclass constructor set.
        super(level, x, y, z, 0, 0, 0);
        this.style = style;
        this.sprites = sprites;

        // With physics off, particles pass through blocks without collision.
        this.hasPhysics = false;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;

        switch (style) {
            case MOTE -> { // drifting mote: purple-blue, rises slowly
                // Lifetime is 20 to 44 ticks, because nextInt(25) returns 0 to 24.
                this.lifetime = 20 + random.nextInt(25);
                this.baseSize = 0.07f + random.nextFloat() * 0.10f;
                float v = random.nextFloat() * 0.15f;
                this.setColor(0.30f + v, 0.08f, 0.55f + v);
                // Negative gravity makes motes rise.
                this.gravity = -0.015f;
                this.friction = 0.92f;
                this.alpha = 0.85f;
            }
            case SPARK -> { // hit spark, bright violet
                this.lifetime = 8 + random.nextInt(8);
                this.baseSize = 0.06f + random.nextFloat() * 0.08f;
                this.setColor(0.75f, 0.50f, 1.0f);
                this.friction = 0.85f;
                this.alpha = 1.0f;
            }
            // No setColor here, so a particle from Provider keeps the default colour and only
            // ColorProvider tints it.
            case CHARGE -> { // aura wisp; colour is set by ColorProvider
                this.lifetime = 9 + random.nextInt(4);
                this.baseSize = 0.05f + random.nextFloat() * 0.07f;
                this.friction = 1.0f;
                this.alpha = 1.0f;
            }
            default -> { // ATOMIC — a pale blue-white puff
                this.lifetime = 14 + random.nextInt(8);
                this.baseSize = 0.08f + random.nextFloat() * 0.16f;
                float v = random.nextFloat() * 0.20f;
                this.setColor(0.62f + v, 0.85f + v * 0.5f, 1.0f);
                this.friction = 0.97f;
                this.alpha = 1.0f;
            }
        }
        // The size rolled above is kept in baseSize because tick rescales quadSize from it every
        // frame.
        this.quadSize = this.baseSize;
        // Age is still 0 here, so this picks the first frame of the sprite set.
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        this.setSpriteFromAge(sprites);
        // Lifetime is at least 8 for every style, so there is no division by zero, and t runs from
        // 0 toward 1.
        float t = (float) age / lifetime;
        switch (style) {
            case MOTE -> {
                // Fades quadratically, for example 0.85 * (1 - 0.25) ≈ 0.64 at t = 0.5, while
                // growing up to 1.8 times its base size.
                this.alpha = 0.85f * (1f - t * t);
                this.quadSize = baseSize * (1f + t * 0.8f);
            }
            case SPARK -> {
                this.alpha = 1f - t;
                this.quadSize = baseSize * (1f - t * 0.5f);
            }
            // ATOMIC and CHARGE land here: alpha ramps in over the first quarter of life, then
            // falls. At t = 0.1 it is 0.4 * 0.99 ≈ 0.40, and at t = 0.5 it is 1 * 0.75 = 0.75.
            default -> {
                this.alpha = Mth.clamp(t * 4f, 0f, 1f) * (1f - t * t);
                this.quadSize = baseSize * (0.6f + t);
            }
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        // MOTE blends normally, and every other style glows additively.
        return style == Style.MOTE ? ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT : ADDITIVE;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Full brightness ignores world light, so the glow shows in darkness.
        return LightTexture.FULL_BRIGHT;
    }

    /** The CHARGE style additionally tints itself from the particle options it was spawned with. */
    public record ColorProvider(SpriteSet sprites) implements ParticleProvider<ColorParticleOption> {
        @Override
        public Particle createParticle(ColorParticleOption options, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            GlowParticle p = new GlowParticle(level, x, y, z, xd, yd, zd, sprites, Style.CHARGE);
            // Maps each option channel from 0..1 into 0.12..1.0, so a black option still gives a
            // dim tint. For example, red 0.5 gives 0.12 + 0.44 = 0.56.
            p.setColor(0.12f + 0.88f * options.getRed(), 0.12f + 0.88f * options.getGreen(),
                    0.12f + 0.88f * options.getBlue());
            return p;
        }
    }

    public record Provider(SpriteSet sprites, Style style) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new GlowParticle(level, x, y, z, xd, yd, zd, sprites, style);
        }
    }
}
