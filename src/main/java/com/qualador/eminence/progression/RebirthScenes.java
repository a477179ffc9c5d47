/*
 * Plays the themed, purely cosmetic rebirth clip for any character other than "shadow", as called
 * from Rebirth.start. Every effect is queued up front with Scheduler.after at a tick delay from
 * the call, so the clip is a timetable rather than a loop. Visuals are anchored at the position
 * taken on entry, while each sound reads the player's block position when it fires. A shared layer
 * of inward-drifting motes and heartbeats runs under a per-character switch, and a closing beam
 * lands at tick 76, which is about 3.8 s at 20 ticks per second.
 */
package com.qualador.eminence.progression;

import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Per-character rebirth clips. Keep IDs synchronized with ShadowCharacters registration. */
public final class RebirthScenes {
    private RebirthScenes() {}
    /** One themed clip (about 3.8 s) per non-Shadow character, ended by a closing burst. */
    public static void play(ServerLevel sl, ServerPlayer sp, String who) {
        // Characters missing from ShadowCharacters fall back to the same purple used by Rebirth's
        // closing ring.
        int col = ShadowCharacters.get(who) != null ? ShadowCharacters.get(who).color : 0xFF8A4CFF;
        // Captured once: later particles and FX stay here even if the player moves.
        Vec3 c = sp.position();
        ColorParticleOption mote = ColorParticleOption.create(ModParticles.CHARGE_MOTE.get(), col);
        // Bursts fire at ticks 0, 4, …, 72, which makes 19 of them.
        for (int t = 0; t < 76; t += 4) {   // gathering motes drift inward
            // The lambda needs an effectively final copy of the loop counter.
            int k = t;
            Scheduler.after(sl, t, () -> {
                for (int i = 0; i < 8; i++) {
                    // The Gaussian direction is squashed vertically and set to length 4 + k·0.03,
                    // so the spawn shell grows from 4.0 at k=0 to 6.16 at k=72.
                    Vec3 d = new Vec3(sl.random.nextGaussian(), sl.random.nextGaussian() * 0.6, sl.random.nextGaussian())
                            .normalize().scale(4 + k * 0.03);
                    Vec3 at = c.add(0, 1.2, 0).add(d);
                    // With a count of 0 the offset arguments act as a velocity, so -d sends each
                    // mote toward the centre at speed 0.1.
                    sl.sendParticles(mote, at.x, at.y, at.z, 0, -d.x, -d.y, -d.z, 0.1);
                }
                // Fires at k = 0, 20, 40, 60, with pitch rising 0.8 → 0.92 → 1.04 → 1.16.
                if (k % 20 == 0) sl.playSound(null, sp.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                        SoundSource.PLAYERS, 1f, 0.8f + k * 0.006f);
            });
        }
        // Any ID without its own case, including unregistered ones, gets the blood vow clip.
        switch (who) {
            case "alpha" -> { // the greatsword rises, then slams
                Scheduler.after(sl, 14, () -> ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.GREATSWORD_RISE,
                        c, sp.getYRot(), 0, 0, 14f, 40, col));
                Scheduler.after(sl, 64, () -> ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.GREATSWORD_SLAM,
                        c, sp.getYRot(), 0, 0, 14f, 16, col));
                // Scheduling order doesn't matter; only the delays do, so this sound plays before
                // the rise at 14.
                Scheduler.after(sl, 10, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5f, 1.2f));
            }
            case "beta" -> { // pillars strike at scattered points
                // Eleven strikes at ticks 10 to 70, each at a random angle and a radius of 2 to 6
                // blocks.
                for (int t = 10; t < 74; t += 6) Scheduler.after(sl, t, () -> {
                    double angle = sl.random.nextDouble() * Math.PI * 2, d = 2 + sl.random.nextDouble() * 4;
                    Vec3 at = c.add(Math.cos(angle) * d, 0, Math.sin(angle) * d);
                    ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, at, 0, 0, 0, 0.3f, 10, col);
                    sl.playSound(null, at.x, at.y, at.z, SoundEvents.ARROW_HIT, SoundSource.PLAYERS, 0.8f, 1.4f);
                });
            }
            case "gamma" -> { // golden rain
                // Rain bursts at ticks 8, 11, …, 71.
                for (int t = 8; t < 74; t += 3) {
                    Scheduler.after(sl, t, () ->
                            sl.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, new ItemStack(Items.GOLD_NUGGET)),
                                    c.x, c.y + 6, c.z, 14, 3, 0.5, 3, 0.02));
                    // Only t = 11, 23, 35, 47, 59, 71 pass the test, giving chain sounds at ticks
                    // 12, 24, …, 72.
                    if ((t + 1) % 12 == 0) Scheduler.after(sl, t + 1, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 0.6f, 2f));
                }
            }
            case "delta" -> { // ring overhead, roar and howl
                // The ring uses a fixed red instead of the character colour.
                Scheduler.after(sl, 20, () -> { ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING,
                        c.add(0, 8, 0), 0, 0, 0, 5f, 56, 0xFFFF2A2A);
                    sl.playSound(null, sp.blockPosition(), ModSounds.DELTA_ROAR.get(), SoundSource.PLAYERS, 2f, 0.8f); });
                Scheduler.after(sl, 56, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.WOLF_HOWL, SoundSource.PLAYERS, 2f, 0.7f));
                // The aura follows the player and lasts 68 ticks, from tick 8 to tick 76.
                Scheduler.after(sl, 8, () -> ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.CHARGE_AURA, sp.position(), 0, 0, 0, 1.4f, 68, col).attachTo(sp));
            }
            case "epsilon" -> { // growing wave rings
                // There are eight rings at ticks 8 to 71; n grows size 3 → 10 and pitch 0.6 →
                // 1.44.
                for (int t = 8, k = 0; t < 74; t += 9, k++) {
                    int n = k;
                    Scheduler.after(sl, t, () -> {
                        ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, c.add(0, 0.2, 0), 0, 0, 0, 3 + n, 12, col);
                        sl.playSound(null, sp.blockPosition(), SoundEvents.NOTE_BLOCK_HARP.value(), SoundSource.PLAYERS, 1.2f, 0.6f + n * 0.12f);
                    });
                }
            }
            case "zeta" -> { // cloud puffs
                for (int t = 6; t < 74; t += 3) Scheduler.after(sl, t, () ->
                        sl.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.8, c.z, 20, 1.6, 0.8, 1.6, 0.01));
                Scheduler.after(sl, 50, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.OCELOT_AMBIENT, SoundSource.PLAYERS, 1.5f, 0.5f));
            }
            case "eta" -> { // ring of arcs
                for (int i = 0; i < 12; i++) {
                    // The twelve points are 30° apart on a radius-3 circle, started at ticks 10,
                    // 14, …, 54.
                    double angle = Math.PI * 2 * i / 12;
                    Scheduler.after(sl, 10 + i * 4, () -> ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.ARC,
                            c.add(Math.cos(angle) * 3, 1.2, Math.sin(angle) * 3), (float) Math.toDegrees(angle), 0, 90f, 1.2f, 30, col));
                }
                Scheduler.after(sl, 60, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 1.6f, 0.5f));
            }
            // Tick 76 is the end both of the blood particles (last burst at 71) and of the aura
            // (30 + 46).
            default -> { // blood vow
                DustParticleOptions blood = new DustParticleOptions(new Vector3f(0.8f, 0.04f, 0.08f), 1.4f);
                Scheduler.after(sl, 12, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1.4f, 0.5f));
                for (int t = 20; t < 74; t += 3) Scheduler.after(sl, t, () ->
                        sl.sendParticles(blood, c.x, c.y + 1, c.z, 12, 0.4, 0.9, 0.4, 0.04));
                Scheduler.after(sl, 30, () -> ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.CHARGE_AURA, sp.position(), 0, 0, 0, 1.4f, 46, 0xFFE0102A).attachTo(sp));
                Scheduler.after(sl, 60, () -> sl.playSound(null, sp.blockPosition(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.6f, 0.7f));
            }
        }
        // closing burst at t+76: beam + totem sound
        Scheduler.after(sl, 76, () -> {
            // This is the character colour, or the fallback, even for delta.
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, c, 0, 0, 0, 2f, 20, col);
            sl.playSound(null, sp.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2f, 0.8f);
        });
    }
}
