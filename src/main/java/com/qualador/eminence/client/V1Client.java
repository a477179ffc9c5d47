/*
 * Client side of the V1 character: skin resources, a check for whether a player should look like
 * V1, and locally predicted movement for the local player. dash spends one stamina point, sets
 * velocity at once, opens a short no-fall window and the roll cooldown, then sends a Roll payload
 * to the server. The tick handler refills stamina, applies that no-fall window, counts air time
 * and fires wall jumps using wallNormal. renderStamina draws bars from the same static stamina
 * field. When the local player is absent or not V1, tick resets stamina to full and does nothing
 * else.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.character.v1.V1Passives;
import com.qualador.eminence.client.render.BeastLayer;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** V1: custom skin, plus a client-predicted dash roll with stamina and
 *  wall jumps. The dash is also sent to the server. */
@EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
public final class V1Client {
    public static final ResourceLocation SKIN =
            EminenceMod.id("textures/entity/member/v1.png");
    /** Emissive overlay for the V1 skin. */
    public static final ResourceLocation SKIN_GLOW =
            EminenceMod.id("textures/entity/member/v1_glow.png");
    /**
     * Skin with only a texture set (no URL, cape or elytra), wide arm model, and the secure flag
     * true.
     */
    public static final PlayerSkin SKIN_INFO =
            new PlayerSkin(SKIN, null, null, null, PlayerSkin.Model.WIDE, true);

    /**
     * Fractional stamina, starting full; a dash costs 1 and each tick refills 1/DASH_REFILL,
     * capped at DASHES.
     */
    private static float stamina = V1Passives.DASHES;
    /**
     * wallJumps counts wall jumps since last touching ground, flatDash counts remaining no-fall
     * ticks, airTicks counts ticks since leaving ground.
     */
    private static int wallJumps, flatDash, airTicks;
    /**
     * Jump key state from the previous tick, used to detect a fresh press.
     */
    private static boolean jumpWas;

    private V1Client() {
    }

    public static boolean isMe() {
        ShadowData d = ClientState.data();
        return d != null && "v1".equals(d.active());
    }

    /** is this player V1 (local state, or mirrored in BeastLayer) */
    public static boolean looksLikeV1(AbstractClientPlayer p) {
        // The local player is judged from its own ShadowData; others rely on the LOOK bit mirrored
        // in BeastLayer, and no mirrored entry means not V1.
        if (p == Minecraft.getInstance().player) return isMe();
        Integer st = BeastLayer.STATES.get(p.getId());
        return st != null && (st & V1Kit.LOOK) != 0;
    }

    /** locally-immediate dash: costs stamina, dashes now, tells the server. */
    public static void dash(Minecraft mc, int dir) {
        LocalPlayer p = mc.player;
        if (EminenceMod.DEBUG) EminenceMod.LOGGER.info("[v1] dash dir={} stamina={}", dir, stamina);
        // A whole point is required, e.g. stamina 0.8 refuses the dash and spends nothing.
        if (stamina < 1f) return;
        stamina -= 1f;
        // dir 0 is local +Z (forward), 1 is -Z, 2 is +X, and any other value is -X.
        Vec3 local = dir == 0 ? new Vec3(0, 0, 1) : dir == 1 ? new Vec3(0, 0, -1)
                : dir == 2 ? new Vec3(1, 0, 0) : new Vec3(-1, 0, 0);
        // Rotating by the negated yaw turns the local direction into world space along the
        // player's facing; 1.45 is the horizontal dash speed.
        Vec3 v = local.yRot((float) Math.toRadians(-p.getYRot())).scale(1.45);
        // Vertical speed is replaced with a small lift of 0.02 rather than kept.
        p.setDeltaMovement(v.x, 0.02, v.z);
        // For the next 5 ticks the tick handler cancels downward motion.
        flatDash = 5;
        ClientState.data().setCooldown("combat_roll", V1Passives.DASH_GAP);
        PacketDistributor.sendToServer(new Payloads.Roll(dir));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !isMe()) {
            stamina = V1Passives.DASHES;
            return;
        }
        // One point per 26 ticks, so 0 to 3 takes 78 ticks.
        if (stamina < V1Passives.DASHES) stamina = Math.min(V1Passives.DASHES, stamina + 1f / V1Passives.DASH_REFILL);
        if (flatDash > 0) {
            flatDash--;
            Vec3 v = p.getDeltaMovement();
            // Only downward motion is zeroed; upward motion is kept.
            if (v.y < 0) p.setDeltaMovement(v.x, 0, v.z); // no falling during the dash
        }
        // Touching ground refills the wall-jump allowance and restarts the air-time count.
        if (p.onGround()) {
            wallJumps = 0;
            airTicks = 0;
        } else airTicks++;
        boolean jump = mc.options.keyJump.isDown();
        // wall jump: a fresh jump press mid-air next to a wall, up to 3 per airtime
        if (jump && !jumpWas && airTicks > 4 && mc.screen == null && !p.onGround()
                && !p.isInWater() && !p.getAbilities().flying && wallJumps < 3) {
            Vec3 away = wallNormal(p);
            if (away != null) {
                wallJumps++;
                // Velocity is replaced: 0.55 horizontally away from the wall and 0.62 upward.
                p.setDeltaMovement(away.x * 0.55, 0.62, away.z * 0.55);
                p.level().playLocalSound(p.getX(), p.getY(), p.getZ(),
                        net.minecraft.sounds.SoundEvents.NETHERITE_BLOCK_STEP,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.6f, false);
                for (int i = 0; i < 6; i++) {
                    // Puffs spawn 0.3 toward the wall side and drift away from it.
                    p.level().addParticle(net.minecraft.core.particles.ParticleTypes.CLOUD,
                            p.getX() - away.x * 0.3, p.getY() + 0.4, p.getZ() - away.z * 0.3,
                            away.x * 0.05, 0.02, away.z * 0.05);
                }
            }
        }
        // Stored after the check so a held key counts as one press.
        jumpWas = jump;
    }

    /** unit vector pointing AWAY from whichever walls a small box around the
     *  player collides with (summed so a concave corner aims correctly), or null */
    private static Vec3 wallNormal(AbstractClientPlayer p) {
        // Shrinking 0.1 at top and bottom keeps floor and ceiling contact from counting as a wall.
        AABB box = p.getBoundingBox().deflate(0, 0.1, 0);
        Vec3 sum = Vec3.ZERO;
        for (Vec3 d : new Vec3[]{new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
                new Vec3(0, 0, 1), new Vec3(0, 0, -1)}) {
            // Each direction probed 0.12 out that collides is subtracted, so a wall at +X gives
            // (-1, 0, 0) and walls at +X and +Z give (-1, 0, -1).
            if (!p.level().noCollision(p, box.move(d.scale(0.12)))) sum = sum.subtract(d);
        }
        // Null when nothing collides or opposite walls cancel, e.g. walls at +X and -X sum to
        // zero.
        return sum.lengthSqr() < 1e-4 ? null : sum.normalize();
    }

    /** stamina pips, shown only while V1 is active and stamina isn't full */
    public static void renderStamina(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !isMe()) return;
        // The bars are hidden while stamina is full.
        if (stamina >= V1Passives.DASHES) return;
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2 + 10;
        for (int i = 0; i < V1Passives.DASHES; i++) {
            // Bar i starts 15·i pixels right of a point 22 left of centre and is 13 wide.
            int x = cx - 22 + i * 15;
            // Fill per bar, e.g. stamina 1.4 gives bar 0 full, bar 1 0.4 (5 px), later bars 0.
            float f = Mth.clamp(stamina - i, 0f, 1f);
            g.fill(x, cy, x + 13, cy + 3, 0xA0101828);
            // Full bars use the brighter colour, partly filled ones the darker.
            g.fill(x, cy, x + Math.round(13 * f), cy + 3,
                    f >= 1f ? 0xFF4AA8FF : 0xFF2A5A9A);
        }
    }
}
