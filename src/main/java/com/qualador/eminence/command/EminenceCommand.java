package com.qualador.eminence.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.combat.AirCombo;
import com.qualador.eminence.entity.mob.PosedMonster;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.DpsMeter;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.Mastery;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowService;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * /eminence: operator tools (permission 2) that start the entry points nothing else starts. Every
 * subcommand acts on the player running it. The root literal has no requirement of its own
 * because V1Events adds /eminence machine to the same root.
 */
public final class EminenceCommand {
    /** Reach of juggle and pose, in blocks around the player. */
    private static final double REACH = 16;

    private EminenceCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("eminence")
                // Casts every slot at a training dummy for the given time, then reports the DPS.
                // Only in debug mode, the only mode in which the meter counts the hits.
                .then(Commands.literal("dps").requires(s -> EminenceMod.DEBUG && s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1))
                                .executes(c -> {
                                    int secs = IntegerArgumentType.getInteger(c, "seconds");
                                    ServerPlayer sp = c.getSource().getPlayerOrException();
                                    if (ShadowService.character(sp) == null) return fail(c.getSource(), "No active character");
                                    DpsMeter.start(sp, secs);
                                    return ok(c.getSource(), "DPS meter running for " + secs + "s");
                                })))
                // Sets the active character's level (clamped to 1..50 by CharacterProgress).
                .then(Commands.literal("level").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1))
                                .executes(c -> {
                                    ServerPlayer sp = c.getSource().getPlayerOrException();
                                    CharacterProgress p = ShadowService.data(sp).current();
                                    if (p == null) return fail(c.getSource(), "No active character");
                                    ShadowService.setLevel(sp, IntegerArgumentType.getInteger(c, "level"));
                                    return ok(c.getSource(), "Level set to " + p.level());
                                })))
                // Sets one ability's mastery level on the active character.
                .then(Commands.literal("mastery").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("ability", StringArgumentType.word())
                                .then(Commands.argument("level", IntegerArgumentType.integer(0, Mastery.MAX))
                                        .executes(c -> {
                                            ServerPlayer sp = c.getSource().getPlayerOrException();
                                            CharacterProgress p = ShadowService.data(sp).current();
                                            if (p == null) return fail(c.getSource(), "No active character");
                                            String ability = StringArgumentType.getString(c, "ability");
                                            p.setMastery(ability, IntegerArgumentType.getInteger(c, "level"));
                                            ShadowService.sync(sp);
                                            return ok(c.getSource(), "Mastery of " + ability + " set to "
                                                    + p.masteryLevel(ability));
                                        }))))
                // The rebirth cinematic as a showcase: nothing is reset afterwards.
                .then(Commands.literal("rebirth").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> {
                            Rebirth.start(c.getSource().getPlayerOrException(), false);
                            return ok(c.getSource(), "Rebirth showcase started");
                        }))
                // Adds a character to the roster; the only way to unlock true_shadow.
                .then(Commands.literal("unlock").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "id");
                                    if (!Factions.unlock(c.getSource().getPlayerOrException(), id))
                                        return fail(c.getSource(), id + " is unknown or already unlocked");
                                    return ok(c.getSource(), "Unlocked " + id);
                                })))
                // Trailer camera shot: yaw0 yaw1 pitch0 pitch1 dist0 dist1 ticks flags (flags: 1
                // relative, 2 hide HUD, 4 at the nearest mob, 8 stop).
                .then(Commands.literal("trailer").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("shot", StringArgumentType.greedyString())
                                .executes(c -> {
                                    String[] a = StringArgumentType.getString(c, "shot").trim().split(" +");
                                    Payloads.TrailerCam shot;
                                    try {
                                        shot = new Payloads.TrailerCam(Float.parseFloat(a[0]), Float.parseFloat(a[1]),
                                                Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4]),
                                                Float.parseFloat(a[5]), Integer.parseInt(a[6]), Integer.parseInt(a[7]));
                                    } catch (RuntimeException e) {
                                        // Too few values or one that is not a number.
                                        return fail(c.getSource(), "Expected: yaw0 yaw1 pitch0 pitch1 dist0 dist1 ticks flags");
                                    }
                                    PacketDistributor.sendToPlayer(c.getSource().getPlayerOrException(), shot);
                                    return ok(c.getSource(), "Trailer shot sent");
                                })))
                // Pins the nearest living entity in the juggle loop.
                .then(Commands.literal("juggle").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> {
                            LivingEntity t = nearest(c.getSource().getPlayerOrException(), LivingEntity.class);
                            if (t == null) return fail(c.getSource(), "Nothing to juggle nearby");
                            AirCombo.debugJuggle(t);
                            return ok(c.getSource(), "Juggling " + t.getName().getString());
                        }))
                // Makes the nearest posed monster hold a pose (Posed ids, 0 to 10).
                .then(Commands.literal("pose").requires(s -> s.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("pose", IntegerArgumentType.integer(0, 10))
                                .executes(c -> {
                                    PosedMonster m = nearest(c.getSource().getPlayerOrException(), PosedMonster.class);
                                    if (m == null) return fail(c.getSource(), "No posed monster nearby");
                                    int pose = IntegerArgumentType.getInteger(c, "pose");
                                    m.debugPose(pose);
                                    return ok(c.getSource(), m.getName().getString() + " holds pose " + pose);
                                }))));
    }

    /** The living entity of the given class nearest to the player within REACH, or null. */
    private static <T extends LivingEntity> T nearest(ServerPlayer sp, Class<T> type) {
        return sp.serverLevel().getEntitiesOfClass(type, sp.getBoundingBox().inflate(REACH),
                        e -> e != sp && e.isAlive()).stream()
                .min(Comparator.comparingDouble(sp::distanceToSqr)).orElse(null);
    }

    private static int ok(CommandSourceStack src, String msg) {
        src.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    private static int fail(CommandSourceStack src, String msg) {
        src.sendFailure(Component.literal(msg));
        return 0;
    }
}
