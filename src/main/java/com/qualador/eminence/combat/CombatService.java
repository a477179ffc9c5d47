/*
 * Handles two defensive actions on the server: the dodge roll, which is entered from a directional
 * input, and guard handling for damage a player is about to take. roll drops burst, invalid,
 * slow-mo, helpless, cooldown and V1-kit cases first. Only after those checks does it spend the
 * cooldown, tell the client, grant i-frames and play effects. onIncoming reads the per-player
 * CombatState. A guard raised within the parry window cancels the hit and opens a riposte window,
 * while an older guard only scales the damage down.
 */
package com.qualador.eminence.combat;

import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.character.v1.V1Passives;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Personas;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.Push;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Dodge rolls with i-frames and a short cooldown, plus guard mitigation and the parry. */
public final class CombatService {
    private CombatService() {}
    /**
     * Both lengths use the units of setCooldown and grantIframes; with these values the i-frames
     * cover 8 of the 22 units before another roll is allowed.
     */
    public static final int ROLL_COOLDOWN = 22;
    public static final int ROLL_IFRAMES = 8;
    /** dir 4 triggers the burst instead of a roll — see {@link Combo#burst}. */
    public static final int BURST = 4;
    /**
     * Indexed directly by dir, which is why roll rejects any dir outside 0..3 before looking up
     * the animation.
     */
    private static final String[] ROLL_ANIMS = {"roll_forward", "roll_back", "roll_left", "roll_right"};

    public static void roll(ServerPlayer sp, int dir) {
        // Checked before the validity guard, so a burst request skips the spectator, alive and
        // range checks in this method.
        if (dir == BURST) { Combo.burst(sp); return; }
        if (sp.isSpectator() || !sp.isAlive() || dir < 0 || dir > 3) return;
        // slow-mo inputs share the dodge bind — if one is consumed, no roll happens
        if (sp.isShiftKeyDown() && SlowMo.manual(sp)) return;
        if (SlowMo.active(sp) && SlowMo.chain(sp)) return;
        if (Helpless.is(sp)) return;   // helpless players can't roll
        ShadowData d = ShadowService.data(sp);
        // The roll cooldown also gates the V1 dash below, even though this method only sets the
        // cooldown for normal rolls.
        if (d.cooldown("combat_roll") > 0) return;
        if (V1Kit.active(sp)) {
            V1Passives.dash(sp, dir);
            return;
        }

        // A channel can only be rolled out of while guarding; the roll cancels it and closes the parry window.
        if (ShadowService.isChanneling(sp)) {
            if (!CombatState.of(sp).guarding()) return;
            ShadowService.cancelChannel(sp);
            CombatState.of(sp).guardSince = -1L;
        }

        // The cooldown is stored server-side and sent to the client in the same step, so the
        // client's display matches.
        d.setCooldown("combat_roll", ROLL_COOLDOWN);
        PacketDistributor.sendToPlayer(sp, new Payloads.Cooldown("combat_roll", ROLL_COOLDOWN));
        ShadowService.grantIframes(sp, ROLL_IFRAMES);
        SlowMo.rolled(sp);
        ShadowService.playAnim(sp, ROLL_ANIMS[dir]);
        ServerLevel sl = sp.serverLevel();
        sl.sendParticles(ParticleTypes.CLOUD, sp.getX(), sp.getY() + 0.2, sp.getZ(), 8, 0.3, 0.05, 0.3, 0.03);
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), ModSounds.STEP.get(), SoundSource.PLAYERS, 0.6f, 1.5f);
        // a light cloth sound under the step
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /** Guard mitigation + the PARRY: {@code true} = the hit was fully negated (a timed parry). */
    public static boolean onIncoming(ServerPlayer sp, LivingIncomingDamageEvent e) {
        CombatState st = CombatState.of(sp);
        if (!st.guarding()) return false;
        DamageSource src = e.getSource();
        Vec3 from = src.getSourcePosition();
        if (from == null || src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        // guard only holds against what's in FRONT of you
        Vec3 to = from.subtract(sp.position()).multiply(1, 0, 1);
        Vec3 facing = Vec3.directionFromRotation(0, sp.getYRot());
        // The dot of two unit vectors is the cosine of the angle between them, so a source more
        // than about 78 degrees off the facing direction is not guarded. A source almost exactly
        // at the player's position skips this test and counts as in front.
        if (to.lengthSqr() > 1.0E-4 && to.normalize().dot(facing) < 0.2) return false;

        ServerLevel sl = sp.serverLevel();
        long now = sl.getGameTime();
        // Point 0.8 blocks ahead of the eyes and 0.3 lower, where the guard effects are drawn.
        Vec3 guardAt = sp.getEyePosition().add(facing.scale(0.8)).add(0, -0.3, 0);
        // -1 when no character is set; it is passed as the arc effect's color.
        int color = ShadowService.character(sp) != null ? ShadowService.character(sp).color : -1;

        // Example: a guard raised at tick 100 and a hit at tick 103 give a difference of 3, which
        // is inside the window. After a roll sets guardSince to -1, the difference is the game
        // time plus one, which puts it past the window.
        if (now - st.guardSince <= CombatState.PARRY_WINDOW) {   // PARRY — guard raised within the last 6 ticks
            e.setCanceled(true);
            st.riposteUntil = now + CombatState.RIPOSTE_WINDOW;
            Entity direct = src.getDirectEntity();
            if (direct instanceof Projectile proj && direct != sp) {
                // Reverses the projectile at 110% speed and makes the player its owner, so the
                // returned shot counts as the player's.
                proj.setDeltaMovement(proj.getDeltaMovement().scale(-1.1));
                proj.setOwner(sp);
                proj.hurtMarked = true;
            }
            if (src.getEntity() instanceof LivingEntity attacker && attacker != sp) {
                Vec3 away = attacker.position().subtract(sp.position()).multiply(1, 0, 1).normalize();
                Push.push(attacker, away.x * 1.1, 0.25, away.z * 1.1);
                attacker.hurtMarked = true;
                // Slowness IV for 50 ticks and Weakness II for 60 ticks, since effect amplifiers
                // are zero-based.
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 3, false, false));
                attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, false));
            }
            ShadowService.playAnim(sp, st.guardArmed ? "parry_sword" : "parry_fist");
            Personas.onParry(sp);
            SlowMo.parried(sp);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, guardAt, sp.getYRot(), 90, 0, 1.8f, 8, -1);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC, guardAt, sp.getYRot(), 0, 70, 1.4f, 7, color);
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, guardAt.x, guardAt.y, guardAt.z, 18, 0.25, 0.25, 0.25, 0.25);
            sl.sendParticles(ParticleTypes.CRIT, guardAt.x, guardAt.y, guardAt.z, 12, 0.2, 0.2, 0.2, 0.4);
            sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), ModSounds.COMBAT_PARRY.get(), SoundSource.PLAYERS, 1.3f, 1.0f);
            PacketDistributor.sendToPlayer(sp, new Payloads.ScreenFx(1, 0.35f, 5));
            PacketDistributor.sendToPlayer(sp, new Payloads.ScreenFx(4, 1.0f, 0xF0F4FF));
            ShadowService.grantIframes(sp, 6);   // brief i-frames after a successful parry
            return true;
        }

        // outside the parry window the guard only reduces damage; armed guards block more
        e.setAmount(e.getAmount() * (st.guardArmed ? 0.25f : 0.4f));
        sl.sendParticles(ParticleTypes.CRIT, guardAt.x, guardAt.y, guardAt.z, 6, 0.2, 0.2, 0.2, 0.2);
        sl.playSound(null, sp.getX(), sp.getY(), sp.getZ(), st.guardArmed ? ModSounds.COMBAT_BLOCK.get() : ModSounds.COMBAT_PUNCH.get(),
                SoundSource.PLAYERS, 1.0f, st.guardArmed ? 1.0f : 0.8f);
        // A partial block returns false, so the caller still applies the reduced amount set above.
        return false;
    }
}
