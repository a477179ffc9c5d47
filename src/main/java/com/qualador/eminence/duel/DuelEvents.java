package com.qualador.eminence.duel;

import com.mojang.brigadier.CommandDispatcher;
import com.qualador.eminence.network.Payloads;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Bus glue for the duel system: ticking, damage filtering, death capture, grief
 * protection, item bans, the /duel command. */
@EventBusSubscriber(modid = "eminence")
public final class DuelEvents {
    private DuelEvents() {}

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Runs on the Post phase, so duel state advances once per server tick after that tick's
        // world update.
        Duels.tick(e.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent e) {
        // The source's causing entity is used, so a player's arrow or other projectile counts as
        // that player's hit; damage from mobs leaves this null.
        Player attacker = e.getSource().getEntity() instanceof Player p ? p : null;

        // Incoming: frozen duelers take nothing; other players may only hit as opponents.
        if (e.getEntity() instanceof ServerPlayer victim && Duels.inDuel(victim)) {
            // Damage from no player (mobs, falls, fire) and self-damage pass unless the victim is
            // frozen; only the opponent may land player hits.
            boolean allowed = !Duels.frozen(victim)
                    && (attacker == null || attacker == victim
                        || Duels.relation(attacker, victim) == Duels.Relation.OPPONENTS);
            if (!allowed) e.setCanceled(true);
            // Returning here means a dueler hit by a dueler is judged only by the victim's duel,
            // never by the outgoing rule below.
            return;
        }

        // Outgoing: a dueler's hits reach no player outside the duel.
        if (attacker != null && Duels.inDuel(attacker) && e.getEntity() instanceof Player) {
            e.setCanceled(true);
        }
    }

    /** Lowest priority so the amount tested is what remains after every other handler. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre e) {
        if (!(e.getEntity() instanceof ServerPlayer victim) || !Duels.inDuel(victim)) return;

        // A lethal hit is cancelled and handed to the duel instead of killing the player.
        float hp = victim.getHealth() + victim.getAbsorptionAmount();
        // >= treats a hit that leaves exactly zero as lethal too.
        if (e.getNewDamage() >= hp) {
            e.setNewDamage(0f);
            // The return value is not needed here; the damage has already been zeroed.
            Duels.onLethal(victim);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent e) {
        // The death is cancelled only when Duels.onLethal claims it. Highest priority lets it
        // cancel before other death listeners act.
        if (e.getEntity() instanceof ServerPlayer victim && Duels.onLethal(victim)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (Duels.protectedAt((Level) e.getLevel(), e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (e.getLevel() instanceof Level l && Duels.protectedAt(l, e.getPos())) e.setCanceled(true);
    }

    /** Grief beyond block-place events: farmland trampling and explosions. */
    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent e) {
        if (e.getLevel() instanceof Level l && Duels.protectedAt(l, e.getPos())) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate e) {
        // The explosion still happens and still hurts entities; only protected blocks are spared.
        e.getAffectedBlocks().removeIf(p -> Duels.protectedAt(e.getLevel(), p));
    }

    /** Buckets, flint & steel and fire charges may not be used against a protected cell
     * (the one next to the clicked face, or above when no face is given). */
    @SubscribeEvent
    public static void onUseOnBlock(PlayerInteractEvent.RightClickBlock e) {
        if (isTerraformer(e.getItemStack())
                && Duels.protectedAt(e.getLevel(),
                    e.getPos().relative(e.getFace() == null ? Direction.UP : e.getFace())))
            e.setCanceled(true);
    }

    /** Buckets used from the air are blocked where the player stands protected; any other
     * banned item is refused with a notice. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        // A bucket in a protected spot is refused silently; everywhere else buckets still face the
        // loadout ban below.
        if (e.getItemStack().getItem() instanceof BucketItem
                && Duels.protectedAt(e.getLevel(), e.getEntity().blockPosition()))
            e.setCanceled(true);
        else if (!Duels.itemAllowed(e.getEntity(), e.getItemStack())) {
            e.setCanceled(true);
            forbidden(e.getEntity());
        }
    }

    private static void forbidden(Player p) {
        // Only server-side players get the notice, so a client-side event sends nothing.
        if (p instanceof ServerPlayer sp)
            PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.DENIED, "duel_item", 0));
    }

    @SubscribeEvent
    public static void onUseStart(LivingEntityUseItemEvent.Start e) {
        // Covers held uses such as eating, drinking, drawing a bow or raising a shield. The ban is
        // decided on the server only.
        if (e.getEntity() instanceof Player p && !p.level().isClientSide
                && !Duels.itemAllowed(p, e.getItem())) {
            e.setCanceled(true);
            forbidden(p);
        }
    }

    /** Melee with a banned main-hand item is refused. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent e) {
        Player p = e.getEntity();
        if (p.level().isClientSide) return;
        // Only the main hand is checked, since that is the item a melee hit uses.
        if (!Duels.itemAllowed(p, p.getMainHandItem())) {
            e.setCanceled(true);
            forbidden(p);
        }
    }

    @SubscribeEvent
    public static void onTotem(LivingUseTotemEvent e) {
        // A banned totem does not activate and sends no notice.
        if (e.getEntity() instanceof Player p && !Duels.itemAllowed(p, e.getTotem()))
            e.setCanceled(true);
    }

    /** Buckets, flint & steel and fire charges. */
    private static boolean isTerraformer(ItemStack s) {
        return s.getItem() instanceof BucketItem
                || s.getItem() instanceof FlintAndSteelItem
                || s.getItem() instanceof FireChargeItem;
    }

    /** Returns players left stranded by a duel and clears their duel HUD. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            Duels.returnStranded(sp);
            // Clears any duel HUD the client may still be showing.
            PacketDistributor.sendToPlayer(sp, Payloads.DuelHud.NONE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Highest priority so duel cleanup runs before other logout listeners.
        if (e.getEntity() instanceof ServerPlayer sp) Duels.onLogout(sp);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        register(e.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // Brigadier prefers a matching literal over the player argument, so accept, decline and
        // forfeit win even if a player has that name. getPlayerOrException rejects non-player
        // sources such as the console.
        d.register(Commands.literal("duel")
                .then(Commands.literal("accept").executes(c -> {
                    Duels.view(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("decline").executes(c -> {
                    Duels.decline(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("forfeit").executes(c -> {
                    Duels.forfeit(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(c -> {
                            ServerPlayer me = c.getSource().getPlayerOrException();
                            // Fails the command unless exactly one online player matches.
                            ServerPlayer target = EntityArgument.getPlayer(c, "player");
                            // Open the composer with the opponent fixed.
                            PacketDistributor.sendToPlayer(me, new Payloads.OpenDuel(target.getUUID()));
                            return 1;
                        }))
                // Bare /duel opens the composer with no opponent.
                .executes(c -> {
                    PacketDistributor.sendToPlayer(
                            c.getSource().getPlayerOrException(),
                            new Payloads.OpenDuel(new UUID(0L, 0L)));
                    return 1;
                }));
    }
}
