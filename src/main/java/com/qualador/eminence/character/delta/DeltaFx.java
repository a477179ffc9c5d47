/*
 * Draws the ground-impact burst that ColossalSlab places along its line. The impact method asks
 * groundAt for a solid block under the point. If it finds one, it throws debris and a dust pillar
 * textured with that block. It then always adds a ring of embers in both Delta colours.
 */
package com.qualador.eminence.character.delta;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Shared impact FX for Delta's abilities. */
public final class DeltaFx {
    private DeltaFx() {}

    /** A block-debris burst + dust pillar from the surface under {@code c}, plus a ring of embers. */
    public static void impact(ServerLevel sl, Vec3 c, float r) {
        BlockState ground = groundAt(sl, c);
        if (ground != null) {
            var chunk = new BlockParticleOption(ParticleTypes.BLOCK, ground);
            // Debris grows with the radius: r = 2 gives 40 pieces and a pillar of 22.
            int n = Math.round(20 + r * 10);
            for (int i = 0; i < n; i++) {
                double a = sl.random.nextDouble() * Math.PI * 2, d = sl.random.nextDouble() * r;
                // A count of 0 sends each piece outward along its angle while rising at 0.6 to
                // 1.1.
                sl.sendParticles(chunk, c.x + Math.cos(a) * d, c.y + 0.2, c.z + Math.sin(a) * d,
                        0, Math.cos(a) * 0.3, 0.6 + sl.random.nextDouble() * 0.5, Math.sin(a) * 0.3, 1.0);
            }
            sl.sendParticles(new BlockParticleOption(ParticleTypes.DUST_PILLAR, ground),
                    c.x, c.y + 0.1, c.z, Math.round(10 + r * 6), r * 0.5, 0.1, r * 0.5, 0.2);
        }
        var ember = net.minecraft.core.particles.ColorParticleOption.create(
                com.qualador.eminence.registry.ModParticles.CHARGE_MOTE.get(), DeltaKit.FRENZY);
        var ember2 = net.minecraft.core.particles.ColorParticleOption.create(
                com.qualador.eminence.registry.ModParticles.CHARGE_MOTE.get(), DeltaKit.COLOR);
        for (int i = 0; i < 24; i++) {
            double a = sl.random.nextDouble() * Math.PI * 2;
            // Even and odd embers alternate colours and fly in random horizontal directions,
            // faster for larger r.
            sl.sendParticles(i % 2 == 0 ? ember : ember2, c.x, c.y + 0.4, c.z,
                    0, Math.cos(a), 0.25 + sl.random.nextDouble() * 0.4, Math.sin(a), 0.5 + r * 0.06);
        }
    }

    private static BlockState groundAt(ServerLevel sl, Vec3 c) {
        // The search starts half a block above c and steps down at most four blocks. It returns
        // the first non-air, full-render block, or null so the debris is skipped.
        var p = net.minecraft.core.BlockPos.containing(c.x, c.y + 0.5, c.z).mutable();
        for (int i = 0; i < 4; i++) {
            var st = sl.getBlockState(p);
            if (!st.isAir() && st.isSolidRender(sl, p)) return st;
            p.move(0, -1, 0);
        }
        return null;
    }
}
