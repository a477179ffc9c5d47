/*
 * Heals and restores everything within a radius read from the caster's stored lever value. A
 * 30-tick rooted channel pulls particles inward. On release, rings spread out over 40 ticks, and
 * non-hostile living things (plus zombie villagers) are restored with a delay that grows with
 * their distance. Broken blocks recorded by BlockBreaker are put back in delayed batches that skip
 * any cell a player stands in. A final task, run after the last batch, lifts players in the radius
 * who are caught under restored columns. Every scheduled closure captures the same radius, center
 * and broken list taken at fire time.
 */
package com.qualador.eminence.character.shadow;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.BlockBreaker;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <b>Anti-Atomic</b> — restores everything within the stored radius. Non-hostile living things are
 * healed and cleansed (zombie villagers are cured), and broken blocks come back in expanding
 * ripples — each block only reappears once no player is standing in its cell, and anyone still
 * caught under restored ground is lifted to the surface afterwards.
 */
public final class AntiAtomic extends Ability {

    public static final String ID = "ts_anti_atomic";
    /**
     * Key for the lever value that fire reads as the effect radius.
     */
    public static final String RADIUS = ID + ".radius";
    private static final int COLOR = 0xFFBFF4FF;

    public AntiAtomic() {
        super(ID, 1, false);
        anim("raise_both", "atomic_release");
        scale(Stat.MANA_COST, Scaling.of(60, 60));
        scale(Stat.COOLDOWN, Scaling.of(300, 300));
    }

    @Override public int channelTicks(AbilityStats s) { return 30; }
    @Override public boolean roots() { return true; }

    @Override
    public void onChannelStart(CastContext c, int total) {
        ServerPlayer p = c.player;
        // The aura lives 4 ticks longer than the channel and is attached to the caster, so it
        // follows him.
        ShadowFxEntity.spawn(c.level, ShadowFxEntity.Kind.CHARGE_AURA, p.position(), 0, 0, 0, 1.4F, total + 4, COLOR).attachTo(p);
        c.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_START.get(), SoundSource.PLAYERS, 1.5F, 1.6F);
    }

    @Override
    public void onChannelTick(CastContext c, int tick, int total) {
        ServerPlayer p = c.player;
        Vec3 core = p.position().add(0, 2.2, 0);
        RandomSource rnd = c.level.random;
        for (int i = 0; i < 5; i++) {
            // Each particle starts at a random point in a 9 by 6 by 9 box around a core above the
            // caster, and its velocity points back toward that core.
            Vec3 from = core.add((rnd.nextDouble()-.5) * 9, (rnd.nextDouble()-.5) * 6, (rnd.nextDouble()-.5) * 9);
            Vec3 v = core.subtract(from);
            c.level.sendParticles(ParticleTypes.END_ROD, from.x, from.y, from.z, 0, v.x, v.y, v.z, 0.08);
        }
        // With the 30-tick channel this plays once, at tick 24.
        if (tick == total - 6) c.level.playSound(null, p.blockPosition(), ModSounds.CHARGE_FULL.get(), SoundSource.PLAYERS, 1.4F, 1.8F);
    }

    @Override
    public void fire(CastContext c) {
        ServerPlayer p = c.player;
        ServerLevel lvl = c.level;
        float radius = ShadowService.data(p).lever(RADIUS);
        Vec3 center = p.position();

        lvl.playSound(null, p.blockPosition(), ModSounds.ATOMIC_BLAST.get(), SoundSource.PLAYERS, 3.0F, 1.7F);
        lvl.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 3.0F, 0.8F);
        ShadowFxEntity.spawn(lvl, ShadowFxEntity.Kind.PILLAR, center, 0, 0, 0, 6, 50, COLOR);
        ShadowFxEntity.spawn(lvl, ShadowFxEntity.Kind.IMPACT, center.add(0, 1, 0), 0, 0, 0, 8, 14, 0xFFFFFFFF);
        for (ServerPlayer near : lvl.players()) {
            // The flash uses a strict distance test, while the entity search below includes
            // entities exactly on the edge.
            if (near.distanceToSqr(center) < radius * radius)
                PacketDistributor.sendToPlayer(near, new Payloads.ScreenFx(Payloads.ScreenFx.FLASH, 0.6F, 14));
        }

        // Schedules 21 ring tasks at ticks 0, 2, ..., 40. The ring radius grows linearly and never
        // drops below 1, so radius 20 at tick 10 gives 5.
        for (int t = 0; t <= 40; t += 2) {
            int tt = t;
            Scheduler.after(lvl, t, () -> {
                float rr = Math.max(1, radius * tt / 40f);
                ShadowFxEntity.spawn(lvl, ShadowFxEntity.Kind.RING, center.add(0, 0.3, 0), 0, 0, 0, rr, 10, COLOR);
                RandomSource rnd = lvl.random;
                for (int i = 0; i < 24; i++) {
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    lvl.sendParticles(ParticleTypes.END_ROD, center.x + Math.cos(ang) * rr, center.y + 0.5 + rnd.nextDouble() * 2, center.z + Math.sin(ang) * rr, 1, 0, 0.1, 0, 0.02);
                }
            });
        }

        // The box is inflated by the radius, then the filter cuts it down to a sphere.
        for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                    en -> en.isAlive() && en.distanceToSqr(center) <= radius * radius)) {
            if (e instanceof Enemy && !(e instanceof ZombieVillager)) continue;
            // The delay is the entity's share of the radius times 40, capped at 40. With radius
            // 20, an entity 10 blocks away is restored 20 ticks later. Math.max keeps a radius
            // below 1 from dividing by a tiny number.
            int delay = (int) Math.min(40, Math.sqrt(e.distanceToSqr(center)) / Math.max(1, radius) * 40);
            Scheduler.after(lvl, delay, () -> restore(lvl, e));
        }

        // blocks restored in batches of 1500, timed by distance; cells occupied by players are skipped
        List<Map.Entry<BlockPos, BlockState>> broken = BlockBreaker.takeBroken(lvl, center, radius);
        final int per = 1500;
        int n = broken.size();
        for (int i = 0; i < n; i += per) {
            final int from = i;
            // Each batch is timed by the distance of its last entry.
            double far = Math.sqrt(broken.get(Math.min(n - 1, i + per - 1)).getKey().distToCenterSqr(center));
            // One extra tick is added for every 6000 entries of offset, so with 7000 blocks the
            // batch starting at index 6000 gets one more tick.
            int delay = (int) Math.min(40, far / Math.max(1, radius) * 40) + i / (per * 4);
            Scheduler.after(lvl, delay, () -> {
                // Occupied cells are gathered when the batch runs, so they match player positions
                // at that moment. The 0.1 inflation also catches cells the box only touches.
                Set<BlockPos> occupied = new HashSet<>();
                for (Player pl : lvl.players())
                    BlockPos.betweenClosedStream(pl.getBoundingBox().inflate(0.1)).forEach(q -> occupied.add(q.immutable()));
                for (int k = from; k < Math.min(n, from + per); k++) {
                    var be = broken.get(k);
                    if (occupied.contains(be.getKey())) continue;
                    BlockState now = lvl.getBlockState(be.getKey());
                    // A block is written back only into air or a replaceable block, so anything
                    // placed there since the break is kept.
                    if (now.isAir() || now.canBeReplaced()) {
                        lvl.setBlock(be.getKey(), be.getValue(), Block.UPDATE_CLIENTS);
                        // Only every 12th restored index emits a particle.
                        if (k % 12 == 0) lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER, be.getKey().getX() + 0.5, be.getKey().getY() + 1.1, be.getKey().getZ() + 0.5, 1, 0.3, 0.1, 0.3, 0);
                    }
                }
            });
        }

        // Anyone whose spot was filled back in under them: pop them to the surface of the restored ground
        if (n > 0) {
            // For a radius of at least 1 this is 40, plus n/6000 and 2 more ticks. It lands after
            // every batch delay, so with 7000 blocks it is 43.
            int last = (int) Math.min(40, radius / Math.max(1, radius) * 40) + n / (per * 4) + 2;
            Scheduler.after(lvl, last, () -> {
                for (ServerPlayer pl : lvl.players()) {
                    if (pl.distanceToSqr(center) > radius * radius) continue;
                    BlockPos at = pl.blockPosition();
                    // A player counts as trapped if any restored position in his column is at or
                    // above his feet level.
                    boolean inside = broken.stream().anyMatch(b -> b.getKey().getX() == at.getX() && b.getKey().getZ() == at.getZ()
                            && b.getKey().getY() >= at.getY());
                    if (!inside) continue;
                    int top = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
                    // He is moved up only when the motion-blocking surface is higher than he is.
                    if (top > pl.getY()) pl.connection.teleport(pl.getX(), top, pl.getZ(), pl.getYRot(), pl.getXRot());
                }
            });
        }

        // n counts every entry taken, including cells skipped because a player was standing in
        // them.
        if (n > 0) p.displayClientMessage(Component.translatable("ts.eminence.anti_atomic.restored", n).withStyle(ChatFormatting.AQUA), true);
        ShadowService.grantIframes(p, 20);
    }

    private static void restore(ServerLevel lvl, LivingEntity e) {
        // The entity may have died during the scheduled delay.
        if (!e.isAlive()) return;
        if (e instanceof ZombieVillager zv) {
            Villager v = zv.convertTo(EntityType.VILLAGER, true);
            if (v != null) {
                // Carries the zombie's villager data over to the new villager.
                v.setVillagerData(zv.getVillagerData());
                v.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
                lvl.sendParticles(ParticleTypes.HEART, v.getX(), v.getY(1.2), v.getZ(), 8, 0.4, 0.4, 0.4, 0.02);
            }
            return;
        }
        e.setHealth(e.getMaxHealth());
        // Harmful effects are collected into a list first, so removing them does not change the
        // effect collection while it is still being streamed.
        e.getActiveEffects().stream().filter(eff -> !eff.getEffect().value().isBeneficial())
            .map(MobEffectInstance::getEffect).toList().forEach(e::removeEffect);
        e.clearFire();
        e.setTicksFrozen(0);
        // Food level and saturation are both set to 20.
        if (e instanceof Player pl) { pl.getFoodData().setFoodLevel(20); pl.getFoodData().setSaturation(20); }
        lvl.sendParticles(ParticleTypes.HEART, e.getX(), e.getY(1.2), e.getZ(), 4, 0.4, 0.4, 0.4, 0.02);
        lvl.sendParticles(ModParticles.SHADOW_SPARK.get(), e.getX(), e.getY(1.0), e.getZ(), 12, 0.4, 0.6, 0.4, 0.1);
    }
}
