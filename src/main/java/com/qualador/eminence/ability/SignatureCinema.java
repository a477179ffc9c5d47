package com.qualador.eminence.ability;

import com.qualador.eminence.entity.SignatureStageEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Signature ability staging: a stage entity per caster while the signature
 * charges, ignited when it fires and discarded when it is cancelled. Only
 * abilities with a non-negative {@link Ability#cinemaStyle()} route here.
 */
public final class SignatureCinema {

    /** Stage styles. */
    public static final int ALPHA = 0;
    public static final int BETA = 1;
    public static final int GAMMA = 2;
    public static final int DELTA = 3;
    public static final int EPSILON = 4;
    public static final int ZETA = 5;
    public static final int ETA = 6;

    /** Invulnerable ticks granted to the caster after the signature fires. */
    public static final int AFTER_SHOTS = 96;

    /**
     * One stage per caster UUID, shared across all levels.
     */
    private static final Map<UUID, SignatureStageEntity> STAGES = new HashMap<>();

    private SignatureCinema() {
    }

    /** The cast just started charging: replace any old stage with a new one. */
    public static void begin(CastContext ctx, int total) {
        int style = ctx.ability.cinemaStyle();
        if (style < 0) return;
        ServerPlayer p = ctx.player;
        Vec3 focus = ctx.ability.cinemaFocus(ctx);
        // Removing first ensures a re-cast never leaves the earlier stage alive.
        SignatureStageEntity old = STAGES.remove(p.getUUID());
        if (old != null && !old.isRemoved()) old.discard();
        // The focus is raised one block, and the stage lasts total - 1 ticks.
        STAGES.put(p.getUUID(), SignatureStageEntity.charge(p,
                focus.add(0, 1.0, 0), ctx.ability.cinemaRadius(ctx),
                total - 1, style, ctx.character.color));
    }

    /** Keeps the caster invulnerable every charging tick, and sends the
     *  cinematic to the caster on tick 3. */
    public static void tick(CastContext ctx, int tick, int total) {
        if (ctx.ability.cinemaStyle() < 0) return;
        ServerPlayer p = ctx.player;
        // Five ticks renewed every tick keep the caster invulnerable for the whole charge.
        ShadowService.grantIframes(p, 5);
        SignatureStageEntity stage = STAGES.get(p.getUUID());
        // Sent once, only if a stage exists. The cinematic runs total + 400 ticks.
        if (tick == 3 && stage != null)
            PacketDistributor.sendToPlayer(p, new Payloads.Cinematic(stage.getId(),
                    6, total + 400,
                    ctx.ability.id, "", p.getYRot(), total - 1, stage.radius()));
    }

    /** Cancelled: discard the stage and clear the caster's cinematic. */
    public static void cancel(CastContext ctx) {
        SignatureStageEntity stage = STAGES.remove(ctx.player.getUUID());
        // Without a stage, no clearing cinematic is sent.
        if (stage == null) return;
        if (!stage.isRemoved()) stage.discard();
        PacketDistributor.sendToPlayer(ctx.player, new Payloads.Cinematic(
                ctx.player.getId(), 5, 0, "", "",
                0f, 0f, 0f));
    }

    /** Fired: ignite the stage, flash the caster's screen in the character
     *  color and grant the after-fire invulnerability. */
    public static void fired(CastContext ctx) {
        SignatureStageEntity stage = STAGES.remove(ctx.player.getUUID());
        // Firing without a stage grants no flash or after-fire invulnerability.
        if (stage == null) return;
        if (!stage.isRemoved()) stage.ignite();
        PacketDistributor.sendToPlayer(ctx.player, new Payloads.ScreenFx(
                4, 2f, ctx.character.color & 0xffffff));
        ShadowService.grantIframes(ctx.player, AFTER_SHOTS);
    }
}
