/*
 * Connects server events to the Raids and Tower instances and registers the /tower and /raid
 * commands. Each server tick advances Raids and then Tower. For players inside either one, a
 * killing blow is set to zero and handed to Raids.onLethal, or to Tower.onLethal if Raids declines
 * it, and a death-event handler cancels any death either of them claims. Players not in creative
 * cannot break or place blocks in the raid dimension, logins go to Raids, and logouts go to both.
 */
package com.qualador.eminence.raid;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.qualador.eminence.progression.ShadowService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** I/O da instância: tick dela, imortalidade ao lethal, proteção de blocos, login/logout/morte
 *  na arena, e os comandos da torre e da raide. */
@EventBusSubscriber(modid = "eminence")
public final class RaidEvents {
    private RaidEvents() {}

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // Runs once per server tick, after the tick, with Raids always before Tower.
        Raids.tick(event.getServer());
        Tower.tick(event.getServer());
    }

    // Imortalidade na instância: o golpe letal é anulado e entregue à raide ou à torre.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        // Only players currently in a raid or the tower are protected; everyone else takes normal
        // damage.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || !(Raids.inRaid(p) || Tower.inTower(p))) return;
        // Lethal means the damage covers health plus absorption; with 6 health and 4 absorption, a
        // 10-damage hit is cancelled.
        if (event.getNewDamage() >= p.getHealth() + p.getAbsorptionAmount()) {
            event.setNewDamage(0);
            // Raids gets the player first; Tower.onLethal runs only when Raids.onLethal returns
            // false.
            if (!Raids.onLethal(p)) Tower.onLethal(p);
        }
    }

    /**
     * Unlike onDamage, this does not check inRaid or inTower first, so every player death is
     * offered to Raids.onLethal and then, if that returns false, to Tower.onLethal; the death is
     * cancelled if either returns true.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && (Raids.onLethal(p) || Tower.onLethal(p))) {
            event.setCanceled(true);
        }
    }

    // Na dimensão da raide, jogadores fora do criativo não partem nem põem blocos.
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Creative players are exempt, and only the raid dimension is protected; the tower is not
        // covered here.
        if (event.getPlayer() instanceof ServerPlayer p
                && p.level().dimension() == Raids.DIMENSION && !p.isCreative()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by entities that are not server players are not blocked.
        if (event.getEntity() instanceof ServerPlayer p
                && p.level().dimension() == Raids.DIMENSION && !p.isCreative()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Raids.onLogin(p);
    }

    /**
     * HIGHEST priority clears raid and tower state before lower-priority logout handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Raids.onLogout(p);
            Tower.onLogout(p);
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Torre — start/leave/top para todos; escolher o andar só para ops
        event.getDispatcher().register(Commands.literal("tower")
                .then(Commands.literal("start")
                        .executes(ctx -> {
                            // Throws a command error when the source is not a player, such as the
                            // console.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // The start floor is derived from the player's stored tower best, with
                            // an empty list as the third argument.
                            Tower.start(p, Tower.startFloor(ShadowService.data(p).towerBest()), List.of());
                            return 1;
                        })
                        .then(Commands.argument("floor", IntegerArgumentType.integer(1))
                                // admin escolhe o andar de arranque
                                .requires(s -> s.hasPermission(2))
                                .executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    int f = IntegerArgumentType.getInteger(ctx, "floor");
                                    Tower.start(p, f, List.of(), true);
                                    return 1;
                                })))
                .then(Commands.literal("leave")
                        .executes(ctx -> {
                            Tower.leave(ctx.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.literal("top")
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Up to ten entries, highest floor first, read from the saved board.
                            List<TowerBoard.Entry> top = TowerBoard.top(src.getServer(), 10);
                            src.sendSystemMessage(Component.translatable("tower.eminence.top")
                                    .withStyle(ChatFormatting.GOLD));
                            for (int i = 0; i < top.size(); i++) {
                                // Ranks are numbered from 1, in the form "rank. name — floor".
                                src.sendSystemMessage(Component.literal((i + 1) + ". "
                                        + top.get(i).name() + " — " + top.get(i).floor()));
                            }
                            // The header is always sent; an empty board adds one extra line
                            // instead of entries.
                            if (top.isEmpty()) {
                                src.sendSystemMessage(Component.translatable("tower.eminence.top_empty"));
                            }
                            return 1;
                        })));
        // Raide — join/decline/leave para todos; nightmare e start só para ops
        event.getDispatcher().register(Commands.literal("raid")
                .then(Commands.literal("join")
                        .then(Commands.argument("leader", StringArgumentType.word())
                                .executes(ctx -> {
                                    // join and decline both call Raids.answer with the named
                                    // leader; only the boolean differs.
                                    Raids.answer(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "leader"), true);
                                    return 1;
                                })))
                .then(Commands.literal("decline")
                        .then(Commands.argument("leader", StringArgumentType.word())
                                .executes(ctx -> {
                                    Raids.answer(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "leader"), false);
                                    return 1;
                                })))
                .then(Commands.literal("leave")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // /raid leave also leaves the tower when the player is there, so it
                            // works in both instances.
                            if (Tower.inTower(p)) Tower.leave(p); else Raids.leave(p);
                            return 1;
                        }))
                .then(Commands.literal("nightmare")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("boss", StringArgumentType.word())
                                .executes(ctx -> {
                                    // Nightmare starts pass the boss name with a leading "!"; the
                                    // plain start command passes it without.
                                    Raids.start(ctx.getSource().getPlayerOrException(),
                                            "!" + StringArgumentType.getString(ctx, "boss"), List.of());
                                    return 1;
                                })
                                .then(Commands.argument("curses", IntegerArgumentType.integer(1, 31))
                                        .executes(ctx -> {
                                            // Set just before Raids.start; the next Nightmare.roll
                                            // returns this mask once and then clears it, while
                                            // without this argument the roll stays random.
                                            Nightmare.forced =
                                                    IntegerArgumentType.getInteger(ctx, "curses");
                                            Raids.start(ctx.getSource().getPlayerOrException(),
                                                    "!" + StringArgumentType.getString(ctx, "boss"), List.of());
                                            return 1;
                                        }))))
                .then(Commands.literal("start")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.argument("boss", StringArgumentType.word())
                                .executes(ctx -> {
                                    Raids.start(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "boss"), List.of());
                                    return 1;
                                }))));
    }
}
