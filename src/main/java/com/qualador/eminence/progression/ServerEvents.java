/*
 * Routes NeoForge server-side game events into the mod's services. Each static handler filters for
 * the side and entity types it cares about, then calls services such as ShadowService, Factions,
 * Personas and DamageShares in a fixed order. Damage passes through three stages. First,
 * onIncomingDamage rescales or cancels a hit before it lands. Next, the LivingDamageEvent.Post
 * handlers react to the final amount and record per-player shares through DamageShares.record.
 * Finally, onDeath and onDrops settle those shares into XP, quest credit and loot. Per-player
 * service state is released through the forget calls on logout, and TimeStop and Scheduler are
 * shut down when the server stops.
 */
package com.qualador.eminence.progression;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.delta.DeltaBeast;
import com.qualador.eminence.character.epsilon.EpsilonKit;
import com.qualador.eminence.character.shadow.TrueShadowKit;
import com.qualador.eminence.character.shadow.reborn.RebornSkills;
import com.qualador.eminence.combat.AirCombo;
import com.qualador.eminence.combat.CombatState;
import com.qualador.eminence.combat.Combo;
import com.qualador.eminence.combat.TimeStop;
import com.qualador.eminence.command.EminenceCommand;
import com.qualador.eminence.entity.mob.CorruptedWolf;
import com.qualador.eminence.entity.mob.Diablos;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.quest.KillCredit;
import com.qualador.eminence.quest.QuestService;
import com.qualador.eminence.raid.Raids;
import com.qualador.eminence.registry.ModDamage;
import com.qualador.eminence.registry.ModParticles;
import com.qualador.eminence.util.Magnet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.food.FoodData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lets NeoForge register the static SubscribeEvent methods below automatically; the class keeps no
 * state of its own.
 */
@EventBusSubscriber(modid = "eminence")
public final class ServerEvents {

    /**
     * The class only holds static handlers, so the private constructor keeps it from ever being
     * instantiated.
     */
    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // The Post phase runs after the player's own tick on both sides; client-side players fail
        // this pattern, so every call below sees a server player.
        if (!(e.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // The per-player services tick in this fixed order every tick, ahead of the food top-up
        // and climbing.
        ShadowService.tick(sp);
        RebornSkills.tick(sp);
        DeltaBeast.tick(sp);
        Personas.tick(sp);
        Tutorial.tick(sp);
        Duty.tick(sp);
        Regen.tick(sp);
        AirCombo.tick(sp);
        // True Shadow keeps food and saturation full.
        if (TrueShadowKit.active(sp)) {
            FoodData food = sp.getFoodData();
            // Zeroing exhaustion each tick keeps actions from draining hunger; the two guards
            // below only raise values under 20 and never lower them.
            food.setExhaustion(0F);
            if (food.getFoodLevel() < 20) {
                food.setFoodLevel(20);
            }
            if (food.getSaturationLevel() < 20F) {
                food.setSaturation(20F);
            }
        }
        Climbing.tick(sp);
        // Factions are refreshed once every 100 player ticks, so at ticks 0, 100, 200 and so on,
        // which is every 5 seconds at 20 ticks per second.
        if (sp.tickCount % 100 == 0) {
            Factions.refreshOpen(sp);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // These services run once per server tick in the Post phase, after the worlds have ticked,
        // with the Scheduler first.
        Scheduler.tick();
        Combo.tick(e.getServer());
        Magnet.flush(e.getServer());
        TimeStop.tick(e.getServer());
        com.qualador.eminence.combat.SlowMo.tick(e.getServer());
        DamageShares.tick(e.getServer());
        // Debug only: run a command file dropped in the server folder. Each line
        // may be prefixed "@N" to run N ticks later; commands run at permission level 4.
        if (EminenceMod.DEBUG && e.getServer().getTickCount() % 5 == 0) {
            // This polls every 5th server tick, so about four times a second at 20 ticks per
            // second.
            runCommandFile(e.getServer());
        }
    }

    private static void runCommandFile(MinecraftServer server) {
        Path file = server.getServerDirectory().resolve("eminence_cmds.txt");
        // When nobody is online there is no player to build a command source from, so the file is
        // left in place for a later poll.
        if (!Files.exists(file) || server.getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // If deletion throws, the catch below logs it and no line runs; the file stays and is
            // read again on the next poll.
            Files.delete(file);
            // The first player in the list is the source of every command in the batch, including
            // the delayed ones.
            ServerPlayer sp = server.getPlayerList().getPlayers().get(0);
            int delay = 0;
            for (String line : lines) {
                String cmd = line.strip();
                // Blank lines and lines starting with # are skipped without affecting the delay.
                if (cmd.isEmpty() || cmd.startsWith("#")) {
                    continue;
                }
                if (cmd.startsWith("@")) {
                    // The text after "@" is split at the first run of spaces into the tick count
                    // and the command, so "@ 20  give x" yields "20" and "give x".
                    String[] parts = cmd.substring(1).strip().split(" +", 2);
                    try {
                        // The delay is added before the length check, so a bare "@N" line runs
                        // nothing but still pushes every later line back by N ticks. A line whose
                        // N isn't a number is skipped and leaves the delay unchanged.
                        delay += Integer.parseInt(parts[0]);
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    if (parts.length < 2) {
                        continue;
                    }
                    cmd = parts[1].strip();
                }
                // A leading slash is dropped, so "/time set day" and "time set day" are treated
                // the same.
                if (cmd.startsWith("/")) {
                    cmd = cmd.substring(1);
                }
                // This copy is effectively final, so the lambda below can capture it; cmd itself
                // is reassigned above and can't be captured.
                String run = cmd;
                // A running delay of zero or less runs the command immediately, within this tick.
                if (delay <= 0) {
                    server.getCommands().performPrefixedCommand(
                            sp.createCommandSourceStack().withPermission(4), run);
                } else {
                    // A delayed command builds its command source when it runs, from the player
                    // object captured here.
                    Scheduler.after(sp.serverLevel(), delay, () -> server.getCommands().performPrefixedCommand(
                            sp.createCommandSourceStack().withPermission(4), run));
                }
            }
        } catch (IOException ex) {
            // Read or delete failures are logged, and the whole batch is dropped.
            EminenceMod.LOGGER.warn("[eminence] command file failed", ex);
        }
    }

    @SubscribeEvent
    public static void onMobJoin(EntityJoinLevelEvent e) {
        // Joins on the client side are ignored; scaling happens on the server only.
        if (e.getLevel().isClientSide()) {
            return;
        }
        // Only entities not loaded from disk get scaled.
        if (!e.loadedFromDisk() && e.getEntity() instanceof LivingEntity le) {
            // Restricting scaling to fresh spawns means a mob reloaded with its chunk doesn't pass
            // through MobScaling.onJoin a second time.
            MobScaling.onJoin(le);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Time stop is ended here while the worlds are still loaded, and ended again in
        // onServerStopped.
        TimeStop.stop(e.getServer());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent e) {
        if (!e.getLevel().isClientSide()) {
            // Every entity leaving a server level, whether by death, unloading or changing
            // dimension, is passed to TimeStop.release.
            TimeStop.release(e.getEntity());
        }
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent e) {
        // Every heal of every living entity goes to Diablos.cursePlayersOnHeal, which receives the
        // event itself and so can change or cancel the heal.
        Diablos.cursePlayersOnHeal(e);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        TimeStop.stop(e.getServer());
        // Pending scheduled tasks are dropped, so tasks queued during this run aren't carried into
        // a later server started in the same process.
        Scheduler.clear();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Faction data is migrated before the open-faction refresh reads it. Attributes and powers
        // are applied before ShadowService.sync, and achievements are checked last.
        Factions.migrate(sp);
        Factions.refreshOpen(sp);
        ShadowService.applyAttributes(sp);
        Powers.apply(sp);
        ShadowService.sync(sp);
        Achievements.check(sp);
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent e) {
        // Cult creatures don't target cult players, unless that player was the
        // last one to hurt them.
        if (e.getNewAboutToBeSetTarget() instanceof ServerPlayer sp
                && Factions.isCultCreature(e.getEntity())
                && "cult".equals(ShadowService.data(sp).faction())
                && e.getEntity().getLastHurtByMob() != sp) {
            // Canceling keeps the creature's current target. Putting the constant first in the
            // faction comparison also handles a null faction, so players with no faction or
            // another faction are targeted normally.
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        // This fires when the watcher starts receiving updates about the target; only pairs of two
        // server players are passed on to DeltaBeast.
        if (e.getEntity() instanceof ServerPlayer watcher && e.getTarget() instanceof ServerPlayer target) {
            DeltaBeast.startTracking(watcher, target);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer lp) {
            CombatState.forget(lp);
        }
        // Every forget call below runs for each server player who logs out.
        if (e.getEntity() instanceof ServerPlayer sp) {
            ShadowService.forget(sp);
            RebornSkills.forget(sp);
            DeltaBeast.forget(sp);
            Personas.forget(sp);
            Duty.forget(sp);
            Regen.forget(sp);
            AirCombo.forget(sp);
            Combo.forget(sp);
            Climbing.forget(sp);
            Magnet.forget(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // A respawned player is a new entity with default attributes. Reapplying them before
            // the heal means getMaxHealth already includes any bonus, so a raised maximum isn't
            // left partly empty.
            ShadowService.applyAttributes(sp);
            sp.setHealth(sp.getMaxHealth());
            ShadowService.sync(sp);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // On a dimension change, attributes are reapplied and state is resynced as on respawn,
            // but without the heal.
            ShadowService.applyAttributes(sp);
            ShadowService.sync(sp);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // A dying player stops any channel.
        if (e.getEntity() instanceof ServerPlayer dead) {
            ShadowService.cancelChannel(dead);
        }
        // Kill rewards below apply to non-player deaths only.
        if (e.getEntity() instanceof ServerPlayer) {
            return;
        }
        // Kill credit is computed on the server side only.
        if (e.getEntity().level().isClientSide()) {
            return;
        }

        // Credit is split by damage share; a direct killer without a recorded share gets all of it.
        java.util.List<java.util.Map.Entry<ServerPlayer, Float>> shares =
                new java.util.ArrayList<>(DamageShares.settle(e.getEntity(), e.getEntity().getServer()));
        // The direct killer is the entity the source credits with causing the damage. For a
        // projectile this is the shooter rather than the projectile, and a player who kills
        // themselves gets no credit.
        ServerPlayer direct = e.getSource().getEntity() instanceof ServerPlayer k
                && k != e.getEntity() ? k : null;
        // If nothing was recorded but a player caused the killing blow, that player gets a share
        // of 1.0; with neither, no XP or credit is given at all.
        if (shares.isEmpty() && direct != null) {
            shares.add(java.util.Map.entry(direct, 1F));
        }
        if (shares.isEmpty()) {
            return;
        }
        // XP and the killing ability are looked up once and shared across every entry.
        int xp = KillXp.of(e.getEntity());
        String ability = KillCredit.abilityFor(e.getEntity());
        for (java.util.Map.Entry<ServerPlayer, Float> s : shares) {
            ServerPlayer p = s.getKey();
            float share = s.getValue();
            // Each entry gets the XP times its share, rounded, and never less than 1. With 50 XP
            // and shares of 0.7 and 0.3 the players get 35 and 15; a 0.004 share of 50 rounds to 0
            // and is raised to 1.
            ShadowService.awardXp(p, Math.max(1, Math.round(xp * share)));
            // The share message appears only for GeoBoss kills with more than one contributor,
            // shown as a whole percent, so a share of 0.347 shows as 35.
            if (shares.size() > 1 && e.getEntity() instanceof GeoBoss) {
                p.displayClientMessage(
                        Component.translatable("hud.eminence.share", Math.round(share * 100)), true);
            }
            // A raid boss kill adds the entity type's registry path to the defeated set of every
            // credited player, whatever their share.
            if (Raids.isRaidBoss(e.getEntity().getType())) {
                ShadowService.data(p).defeated().add(BuiltInRegistries.ENTITY_TYPE
                        .getKey(e.getEntity().getType()).getPath());
            }
            // Faction and quest credit go to players with at least a quarter share,
            // and always to the first entry.
            if (share >= 0.25F || p == shares.get(0).getKey()) {
                Factions.onKill(p, e.getEntity());
                // Only the direct killer receives the killing ability for quest credit; other
                // contributors get null.
                QuestService.onKill(p, e.getEntity(), p == direct ? ability : null);
            }
        }
        // Regen gets exactly one kill call, for the direct killer or else for the first share
        // entry.
        Regen.onKill(direct != null ? direct : shares.get(0).getKey(), e.getEntity());

        // These kill hooks only run for the direct killer.
        if (direct != null) {
            RebornSkills.onKill(direct, e.getEntity());
            DeltaBeast.onKill(direct, e.getEntity());
            Personas.onKill(direct, e.getEntity());
        }
    }

    @SubscribeEvent
    public static void onToss(ItemTossEvent e) {
        // Slime gear vanishes when tossed.
        if (SlimeGear.isSlime(e.getEntity().getItem())) {
            // Discarding the tossed item entity removes the stack from the world. The particles
            // mark where it was and are only sent when the tosser is a server player.
            e.getEntity().discard();
            if (e.getPlayer() instanceof ServerPlayer sp) {
                sp.serverLevel().sendParticles(ModParticles.SHADOW_MOTE.get(),
                        e.getEntity().getX(), e.getEntity().getY(), e.getEntity().getZ(),
                        10, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent e) {
        // Slime gear is removed from every death's drops first, before any of the early returns
        // below.
        e.getDrops().removeIf(drop -> SlimeGear.isSlime(drop.getItem()));
        // Tower mobs drop nothing.
        if (e.getEntity().getPersistentData().getBoolean("EminenceTower")) {
            e.getDrops().clear();
            return;
        }
        // Raid mobs drop nothing directly; each settled contributor gets spoils
        // rolled with their share scaled by the number of contributors.
        if (Raids.isRaidEntity(e.getEntity()) && e.getEntity().level() instanceof ServerLevel level) {
            e.getDrops().clear();
            java.util.List<java.util.Map.Entry<ServerPlayer, Float>> shares =
                    DamageShares.settled(e.getEntity());
            // Each share is multiplied by the number of contributors, so an even split rolls at
            // 1.0 per player. For example, three players at 0.33 each roll at about 1.0, while a
            // 0.5 share among three rolls at 1.5.
            int n = shares.size();
            for (java.util.Map.Entry<ServerPlayer, Float> s : shares) {
                Raids.giveSpoils(s.getKey(),
                        DamageShares.roll(level, e.getEntity(), s.getKey(), s.getValue() * n),
                        level.random);
            }
            // The settled shares are cleared once the spoils are handed out.
            DamageShares.forgetSettled(e.getEntity());
            return;
        }
        if (e.getEntity() instanceof GeoBoss boss && e.getEntity().level() instanceof ServerLevel level) {
            java.util.List<java.util.Map.Entry<ServerPlayer, Float>> shares =
                    DamageShares.settled(boss);
            // A solo GeoBoss kill keeps its normal drops, and the settled record is cleared either
            // way. Unlike the raid branch this one doesn't return, so the dagger check below still
            // runs for a GeoBoss kill.
            if (shares.size() > 1) {
                e.getDrops().clear();
                DamageShares.shareLoot(level, boss, shares);
            }
            DamageShares.forgetSettled(boss);
        }
        // The Spatial Dagger: a chance drop from enemy kills for players without a
        // faction who don't already carry one; a pity counter guarantees it after
        // enough misses.
        if (e.getSource().getEntity() instanceof ServerPlayer sp
                && e.getEntity() instanceof Enemy) {
            ShadowData d = ShadowService.data(sp);
            net.minecraft.world.item.Item dagger =
                    com.qualador.eminence.registry.ModItems.SPATIAL_DAGGER.get();
            if (!d.hasFaction() && !sp.getInventory().hasAnyMatching(s -> s.is(dagger))) {
                // Corrupted wolves have a higher drop chance than other enemies.
                boolean wolf = e.getEntity() instanceof CorruptedWolf;
                // The pity counter only advances for factionless players without a dagger.
                // Counting from 0, the 12th qualifying kill without a drop makes pity reach 12 and
                // always drops the dagger; any drop resets the counter to 0.
                int pity = d.daggerPity() + 1;
                // Each roll has a 20% chance for a corrupted wolf and a 5% chance for any other
                // Enemy mob.
                boolean drop = pity >= 12 || sp.getRandom().nextFloat()
                        < (wolf ? 0.20F : 0.05F);
                d.setDaggerPity(drop ? 0 : pity);
                if (drop) {
                    net.minecraft.world.entity.item.ItemEntity it =
                            new net.minecraft.world.entity.item.ItemEntity(sp.level(),
                                    e.getEntity().getX(), e.getEntity().getY(0.5),
                                    e.getEntity().getZ(),
                                    new net.minecraft.world.item.ItemStack(dagger));
                    // The glow makes the dagger easy to spot, and the unlimited lifetime keeps it
                    // from despawning.
                    it.setGlowingTag(true);
                    it.setUnlimitedLifetime();
                    // The dagger is added to the event's drop list rather than spawned directly,
                    // so it is spawned together with the entity's other drops.
                    e.getDrops().add(it);
                    sp.sendSystemMessage(
                            Component.translatable("item.eminence.spatial_dagger.found")
                                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDebugHit(LivingDamageEvent.Post e) {
        // Only shadow-typed hits are logged, and only when DEBUG is on; the logged damage is the
        // final amount after all reductions.
        if (!EminenceMod.DEBUG) {
            return;
        }
        DamageSource src = e.getSource();
        if (src.is(com.qualador.eminence.registry.ModDamage.SHADOW)
                || src.is(com.qualador.eminence.registry.ModDamage.SHADOW_TRUE)) {
            EminenceMod.LOGGER.info("[eminence] hit {} -> {} dmg={} hp={}",
                    KillCredit.peek(e.getEntity()), e.getEntity().getType().toShortString(),
                    String.format(java.util.Locale.ROOT, "%.1f", e.getNewDamage()),
                    String.format(java.util.Locale.ROOT, "%.0f", e.getEntity().getHealth()));
        }
    }

    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Post e) {
        // Epsilon reacts to damage taken from living attackers.
        if (e.getEntity() instanceof ServerPlayer sp
                && e.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker) {
            // The final damage after all reductions is passed on, not the raw amount.
            EpsilonKit.onHurt(sp, attacker, e.getNewDamage());
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent e) {
        // Rooted channels can't be knocked back; otherwise personas scale knockback.
        if (e.getEntity() instanceof ServerPlayer sp && ShadowService.isRootedChannel(sp)) {
            e.setCanceled(true);
        } else if (e.getEntity() instanceof ServerPlayer sp) {
            // Strength is multiplied, so a persona factor of 0.5 halves the knockback and 0
            // removes it.
            e.setStrength(e.getStrength() * Personas.knockback(sp));
        }
    }

    @SubscribeEvent
    public static void onPlayerAttack(net.neoforged.neoforge.event.entity.player.AttackEntityEvent e) {
        // Helpless players can't attack.
        if (e.getEntity() instanceof ServerPlayer sp && com.qualador.eminence.combat.Helpless.is(sp)) {
            e.setCanceled(true);
        }
    }

    /**
     * HIGH priority lets these changes and cancellations take effect before normal-priority
     * listeners see the event.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent e) {
        // A combo-locked mob's own direct hits deal nothing.
        if (e.getSource().getEntity() instanceof net.minecraft.world.entity.Mob stunned
                && e.getSource().getDirectEntity() == stunned
                && com.qualador.eminence.combat.Combo.locked(stunned)) {
            e.setCanceled(true);
            return;
        }
        // Same-side players can't harm each other unless they are duel opponents.
        if (e.getSource().getEntity() instanceof ServerPlayer attacker
                && attacker != e.getEntity()) {
            if (e.getEntity() instanceof ServerPlayer victim
                    && Factions.sameSide(attacker, victim)
                    && com.qualador.eminence.duel.Duels.relation(attacker, victim)
                    != com.qualador.eminence.duel.Duels.Relation.OPPONENTS) {
                e.setCanceled(true);
                return;
            }
            // Garden players hitting a villain are reported to Duty before the multipliers below,
            // whatever the amount.
            if ("garden".equals(ShadowService.data(attacker).faction())
                    && Factions.isVillain(e.getEntity())) {
                Duty.struck(attacker);
            }
            // The four outgoing multipliers compound, so factors of 1.2, 1.0, 1.5 and 1.0 turn 10
            // damage into 18.
            e.setAmount(e.getAmount()
                    * RebornSkills.outgoingMultiplier(attacker, e.getSource()));
            e.setAmount(e.getAmount() * DeltaBeast.outgoingMultiplier(attacker, e.getEntity()));
            e.setAmount(e.getAmount() * Personas.outgoing(attacker, e.getEntity(), e.getSource()));
            e.setAmount(e.getAmount() * AirCombo.multiplier(attacker, e.getEntity()));
        }
        // Everything below concerns hits taken by players; a non-player victim keeps the amount
        // scaled above.
        if (!(e.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // True Shadow and the Truth forms may evade the hit outright.
        if (com.qualador.eminence.character.truth.TrueForms.evade(sp, e.getSource())) {
            e.setCanceled(true);
            return;
        }
        // Parry against living attackers (checked before the i-frame cancel).
        if (!e.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && e.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity att
                && com.qualador.eminence.character.cult.LutheranKit.tryParry(sp, att)) {
            e.setCanceled(true);
            return;
        }
        // Ability i-frames cancel damage that doesn't bypass invulnerability.
        if (ShadowService.hasIframes(sp) && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Only dodges against living attackers are reported to Personas and SlowMo;
            // environmental damage is simply canceled.
            if (e.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity) {
                Personas.onDodge(sp);
                com.qualador.eminence.combat.SlowMo.dodged(sp);
            }
            e.setCanceled(true);
            return;
        }
        // Persona multiplier; zero or less negates the hit.
        float persona = Personas.incoming(sp, e.getSource());
        if (persona <= 0F) {
            e.setCanceled(true);
            return;
        }
        // For example, a persona factor of 0.8 turns 10 damage into 8 before RebornSkills sees it.
        e.setAmount(e.getAmount() * persona);
        // RebornSkills can only cancel hits that don't bypass invulnerability, and it receives the
        // amount already scaled by the persona.
        if (!e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (RebornSkills.onIncoming(sp, e.getSource(), e.getAmount())) {
                e.setCanceled(true);
                return;
            }
        }
        // When combat handles the hit, the reductions below are skipped.
        if (com.qualador.eminence.combat.CombatService.onIncoming(sp, e)) {
            return;
        }

        // Passive and power reductions are summed, then capped at 60%, so 0.35 plus 0.40 gives
        // 0.60.
        float dr = Math.min(0.60F,
                ShadowService.passive(sp, com.qualador.eminence.skill.PassiveStat.DAMAGE_REDUCTION)
                        + Powers.reduction(sp));
        // Because dr is already capped at 0.60, a rooted channel ends up at exactly 60%.
        if (ShadowService.isRootedChannel(sp)) {
            dr = Math.max(dr, 0.60F);
        }
        // Boss hits: scaled damage plus a part of max health, partial armor pierce,
        // and damage reduction capped by the boss profile.
        com.qualador.eminence.combat.BossTuning.Profile boss =
                com.qualador.eminence.combat.BossTuning.attacker(e.getSource());
        // Hits of 1.5 damage or less, and hits that bypass invulnerability, skip boss tuning.
        if (boss != null && e.getAmount() > 1.5F
                && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // For example, a 10-damage hit from a profile with dmg 1.5 and pct 0.05, against a
            // player with 40 max health, becomes 10 × 1.5 + 40 × 0.05 = 17.
            e.setAmount(e.getAmount() * boss.dmg() + sp.getMaxHealth() * boss.pct());
            float keep = 1 - boss.pierce();
            // The armor reduction is scaled by keep, so with a pierce of 0.3 armor blocks only 70%
            // of what it otherwise would.
            e.getContainer().addModifier(
                    net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ARMOR,
                    (cont, raw) -> raw * keep);
            // The profile cap is applied after the rooted-channel floor, so a rooted player's 60%
            // drops to drCap whenever drCap is lower.
            dr = Math.min(dr, boss.drCap());
        }
        if (dr > 0) {
            // For example, 17 damage at a dr of 0.25 leaves 12.75, and the damage container
            // applies armor to that amount afterwards.
            e.setAmount(e.getAmount() * (1 - dr));
        }
    }

    @SubscribeEvent
    public static void onDamageDealt(LivingDamageEvent.Post e) {
        // This handler sees the final damage after all reductions; the victim hooks ignore hits
        // that ended at zero.
        if (e.getEntity() instanceof ServerPlayer victim && e.getNewDamage() > 0) {
            Regen.hurt(victim);
            Personas.onHurt(victim, e.getNewDamage());
        }
        if (e.getEntity() instanceof ServerPlayer
                && e.getNewDamage() > 0
                && e.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity hitter) {
            // Every living entity that damages a player is reported to Nightmare.onBossHit,
            // whether or not it is a boss.
            com.qualador.eminence.raid.Nightmare.onBossHit(hitter);
        }
        if (EminenceMod.DEBUG && e.getEntity() instanceof ServerPlayer victim && e.getNewDamage() > 0) {
            EminenceMod.LOGGER.info("[eminence] took {} from {} (raw {}) hp={}/{}",
                    String.format(java.util.Locale.ROOT, "%.1f", e.getNewDamage()),
                    e.getSource().getEntity() == null ? e.getSource().getMsgId()
                            : e.getSource().getEntity().getType().toShortString(),
                    String.format(java.util.Locale.ROOT, "%.1f", e.getOriginalDamage()),
                    Math.round(victim.getHealth()), Math.round(victim.getMaxHealth()));
        }
        // Damage above 1 taken from others (not self-inflicted).
        if (e.getEntity() instanceof ServerPlayer victim && e.getNewDamage() > 1 && e.getSource().getEntity() != victim) {
            AirCombo.hurt(victim);
        }
        // From here on, only damage a player deals to another entity counts; self-damage returns
        // below.
        if (!(e.getSource().getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        if (e.getEntity() == sp) {
            return;
        }
        // contribution share for kill credit and loot
        DamageShares.record(sp, e.getEntity(), e.getNewDamage());
        if (EminenceMod.DEBUG) {
            DpsMeter.onDamage(e.getEntity(), e.getNewDamage(),
                    KillCredit.abilityFor(e.getEntity()));
        }
        // Regen is told whether the hit was shadow-typed, using the same test as the lifesteal
        // branch below.
        Regen.onHit(sp, e.getEntity(), e.getNewDamage(),
                e.getSource().is(ModDamage.SHADOW) || e.getSource().is(ModDamage.SHADOW_TRUE));
        Personas.onHit(sp, e.getEntity(), e.getNewDamage());
        AirCombo.onHit(sp, e.getEntity(), KillCredit.abilityFor(e.getEntity()));
        // Shadow-typed hits heal by the lifesteal passive, boosted by the damage buff.
        if (e.getSource().is(ModDamage.SHADOW) || e.getSource().is(ModDamage.SHADOW_TRUE)) {
            float ls = ShadowService.passive(
                    sp, com.qualador.eminence.skill.PassiveStat.LIFESTEAL);
            if (ShadowService.hasDamageBuff(sp)) {
                // The damage buff adds a flat 0.08 to lifesteal. With a 0.10 passive and the buff,
                // a 20-damage shadow hit heals 20 × 0.18 = 3.6.
                ls += 0.08F;
            }
            if (ls > 0) {
                sp.heal(e.getNewDamage() * ls);
            }
            // Shadow hits return here, so they never feed Delta's resource or the plain-hit combo.
            return;
        }
        // Other hits count only when dealt directly by the player: they feed
        // Delta's resource and the combo.
        if (e.getSource().getDirectEntity() == sp) {
            if ("delta".equals(ShadowService.data(sp).active())) {
                // Delta gains 1.0 resource per direct non-shadow hit, whatever its damage;
                // projectile hits fail the direct-entity check and gain nothing.
                ShadowService.addResource(sp, 1.0F);
            }
            Combo.afterPlainHit(sp, e.getEntity());
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // The mod's command tree is registered whenever commands are built, such as on server
        // start and on datapack reload.
        EminenceCommand.register(e.getDispatcher());
    }
}
