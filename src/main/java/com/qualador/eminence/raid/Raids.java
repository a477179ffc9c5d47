/*
 * Runs party boss raids in a dedicated dimension. start checks the leader's unlocks and sends
 * clickable invites, and answer records each reply. launch fires when every invitee has answered,
 * when tick finds the invite deadline passed, or at once when there is no one to invite; it picks
 * an arena slot, builds the arena, teleports the party and schedules the boss. All state sits in
 * static collections: PENDING keyed by leader, the RAIDS list, and BY_PLAYER indexing each
 * raider's Raid, which leave, onLethal and onLogout update together with raid.players. tick
 * handles deadlines, falls, boss leashing, wins and timeouts, and end clears the arena and sends
 * the remaining players home.
 */
package com.qualador.eminence.raid;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.v1.V1Events;
import com.qualador.eminence.duel.Duels;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.progression.Scheduler;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Boss raids: {@link #start} opens an invite phase in which each invited player (up to
 * {@value #MAX_PARTY} in all) gets a join/decline prompt. Once everyone has answered or the invite
 * times out, the party is teleported into an arena built in a shared dimension and the boss spawns
 * across from them. The raid ends when the boss dies, the time limit runs out, or no one is left.
 */
public final class Raids {
    /**
     * Resolved with server.getLevel; when the level is absent, launch drops invites and tick skips
     * all raid processing.
     */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION, EminenceMod.id("raid"));
    /** Persistent-data flag carried by raid bosses. */
    public static final String TAG = "EminenceRaid";

    /**
     * Playable radius: players line up 24 blocks out, the boss is leashed beyond 28, and build
     * lays the rim over distances 29.5 to 31.5.
     */
    public static final int RADIUS = 30;
    public static final int FLOOR_Y = 64;
    /**
     * Counts the leader, so start invites at most five others.
     */
    public static final int MAX_PARTY = 6;
    /**
     * Durations are in ticks at 20 per second: a 600-tick invite window, a 200-tick closing
     * countdown, 24000 ticks for a normal raid and 12000 for a nightmare one.
     */
    private static final int INVITE_TICKS = 30 * 20;
    private static final int END_DELAY = 10 * 20;
    private static final int TIME_LIMIT = 20 * 60 * 20;
    private static final int NIGHTMARE_LIMIT = 10 * 60 * 20;

    /** One boss's arena palette: floor, rim and light blocks. */
    public record BossDef(String id, Block floor, Block rim, Block light) {}

    /** Bosses that get their own arena. */
    public static final List<BossDef> BOSSES = List.of(
            new BossDef("possessed", Blocks.DEEPSLATE_TILES, Blocks.CRYING_OBSIDIAN, Blocks.SHROOMLIGHT),
            new BossDef("zenon", Blocks.POLISHED_ANDESITE, Blocks.CHISELED_STONE_BRICKS, Blocks.SEA_LANTERN),
            new BossDef("iris", Blocks.SMOOTH_QUARTZ, Blocks.RED_GLAZED_TERRACOTTA, Blocks.SEA_LANTERN),
            new BossDef("alexia", Blocks.SMOOTH_QUARTZ, Blocks.WHITE_GLAZED_TERRACOTTA, Blocks.SEA_LANTERN),
            new BossDef("claire", Blocks.SMOOTH_QUARTZ, Blocks.BLACK_GLAZED_TERRACOTTA, Blocks.SEA_LANTERN),
            new BossDef("lutheran", Blocks.POLISHED_DEEPSLATE, Blocks.GILDED_BLACKSTONE, Blocks.SHROOMLIGHT),
            new BossDef("juggernaut", Blocks.CRACKED_DEEPSLATE_TILES, Blocks.POLISHED_BLACKSTONE, Blocks.OCHRE_FROGLIGHT),
            new BossDef("aurora", Blocks.CALCITE, Blocks.AMETHYST_BLOCK, Blocks.PEARLESCENT_FROGLIGHT),
            new BossDef("olivier", Blocks.SMOOTH_QUARTZ, Blocks.CHISELED_QUARTZ_BLOCK, Blocks.PEARLESCENT_FROGLIGHT));

    /**
     * Linear scan of BOSSES; an unknown id gives null, which start treats as a silent no-op.
     */
    @Nullable
    public static BossDef def(String id) {
        for (BossDef d : BOSSES) if (d.id.equals(id)) return d;
        return null;
    }

    /** Whether this entity type is one of the mod's raid bosses. */
    public static boolean isRaidBoss(EntityType<?> type) {
        // Both parts of the registry key must match, so another namespace's type with a path such
        // as "zenon" returns false.
        return def(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath()) != null
                && BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("eminence");
    }

    /**
     * An open invite. It is stored in PENDING under the leader's UUID, so a leader starting again
     * replaces the earlier invite. answer keeps accepted and declined disjoint, and until is an
     * overworld game-time deadline.
     */
    private static final class Pending {
        final UUID leader;
        final BossDef boss;
        boolean nightmare;
        final Set<UUID> invited; // party = invited + 1
        final Set<UUID> accepted = new LinkedHashSet<>();
        final Set<UUID> declined = new LinkedHashSet<>();
        final long until;

        Pending(UUID leader, BossDef boss, Set<UUID> invited, long until) {
            this.leader = leader;
            this.boss = boss;
            this.invited = invited;
            this.until = until;
        }
    }

    /**
     * A live raid. ticks counts tick calls since launch. endIn is -1 while fighting and counts
     * down to end once the boss is dead. overflow holds spoils that did not fit, per player, until
     * they leave or the raid ends.
     */
    private static final class Raid {
        final BossDef boss;
        final int slot;
        boolean nightmare;
        int affixes;
        final Vec3 center;
        final Set<UUID> players = new LinkedHashSet<>();
        final Map<UUID, List<ItemStack>> overflow = new HashMap<>();
        @Nullable
        UUID bossId;
        int ticks;
        int endIn = -1;
        boolean won;

        Raid(BossDef boss, int slot) {
            this.boss = boss;
            this.slot = slot;
            // Arenas sit on the x axis, 1024 blocks apart, so slot 3 centres on x 3072.5, y 65, z
            // 0.5. Slot 63 sits at x 64512.5; a slot past it is used only while all 64 are busy.
            this.center = new Vec3(slot * 1024 + 0.5, FLOOR_Y + 1, 0.5);
        }
    }

    /**
     * The raid state lives only in these in-memory collections. After they are lost, onLogin
     * relies on the saved return point to get a player out of the arena.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final List<Raid> RAIDS = new ArrayList<>();
    private static final Map<UUID, Raid> BY_PLAYER = new HashMap<>();
    /**
     * Only ever increases; launch takes it modulo 64 to cycle through the arena slots.
     */
    private static int nextSlot;

    private Raids() {}

    /**
     * True from launch until leave, onLethal, onLogout or end removes the entry; players who are
     * still deciding on an invite are not counted.
     */
    public static boolean inRaid(ServerPlayer p) {
        return BY_PLAYER.containsKey(p.getUUID());
    }

    /**
     * Players are excluded by the filter in end, but any entity carrying the flag counts here, not
     * only bosses.
     */
    public static boolean isRaidEntity(Entity e) {
        return e.getPersistentData().getBoolean(TAG);
    }

    // ----- Invites -----

    /**
     * Open a party for the given boss ("!" prefix for nightmare mode). With no one to invite the
     * leader launches immediately. Party members who are offline or already raiding are not invited.
     */
    public static void start(ServerPlayer leader, String bossId, List<UUID> party) {
        // Tower challenges share this entry point, keyed as "tower:<n>".
        if (bossId.startsWith("tower:")) {
            // substring(6) strips the six-character "tower:" prefix, so "tower:3" starts tower 3.
            Tower.start(leader, Integer.parseInt(bossId.substring(6)), party);
            return;
        }
        // "!zenon" becomes nightmare mode for "zenon"; without the prefix the id is used as given.
        boolean nightmare = bossId.startsWith("!");
        if (nightmare) bossId = bossId.substring(1);
        BossDef boss = def(bossId);
        ShadowData data = ShadowService.data(leader);
        // An unknown boss id ends the call without telling the leader anything.
        if (boss == null) return;
        // Normal mode needs the plain boss id in the defeated set. Nightmare also needs
        // "raid:<id>", which tick records after any won raid against that boss. Creative mode
        // bypasses both checks.
        if (!leader.isCreative() && !data.defeated().contains(boss.id)) {
            tell(leader, "raid.eminence.err.locked");
            return;
        }
        if (nightmare && !leader.isCreative() && !data.defeated().contains("raid:" + boss.id)) {
            tell(leader, "raid.eminence.err.nightmare_locked");
            return;
        }
        if (Tower.inTower(leader)) {
            tell(leader, "raid.eminence.err.busy");
            return;
        }
        if (inRaid(leader) || Duels.inDuel(leader)) {
            tell(leader, "raid.eminence.err.busy");
            return;
        }
        Set<UUID> invited = new LinkedHashSet<>();
        for (UUID u : party) {
            // The cap, the leader's own UUID, and the set's de-duplication keep invited at five or
            // fewer. For example, with eight other online, free members, only the first five in
            // list order are invited.
            if (invited.size() >= MAX_PARTY - 1 || u.equals(leader.getUUID())) continue;
            ServerPlayer p = leader.server.getPlayerList().getPlayer(u);
            if (p != null && !inRaid(p)) invited.add(u); // busy shadows are silently not invited
        }
        // The deadline is 600 ticks after the current overworld time; tick launches the invite
        // once it passes.
        Pending pd = new Pending(leader.getUUID(), boss, invited, now(leader.server) + INVITE_TICKS);
        pd.nightmare = nightmare;
        // Registered before a possible immediate launch, so launch can always remove the entry in
        // the same way.
        PENDING.put(leader.getUUID(), pd);
        Component bossName = nightmare
                ? Component.translatable("raid.eminence.nightmare_of", bossName(boss)) : bossName(boss);
        // A solo leader goes straight in, with no waiting message and no countdown.
        if (invited.isEmpty()) {
            launch(leader.server, pd);
            return;
        }
        leader.sendSystemMessage(Component.translatable("raid.eminence.waiting", bossName, invited.size())
                .withStyle(ChatFormatting.GOLD));
        for (UUID u : invited) {
            ServerPlayer p = leader.server.getPlayerList().getPlayer(u);
            if (p == null) continue;
            // Both buttons run the raid command with the leader's name, which answer resolves back
            // to the leader.
            Component join = Component.translatable("raid.eminence.button.join").withStyle(Style.EMPTY
                    .withColor(ChatFormatting.GREEN)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/raid join " + leader.getGameProfile().getName()))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            Component.translatable("raid.eminence.button.join.tip"))));
            Component no = Component.translatable("raid.eminence.button.decline").withStyle(Style.EMPTY
                    .withColor(ChatFormatting.RED)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/raid decline " + leader.getGameProfile().getName())));
            p.sendSystemMessage(Component.translatable("raid.eminence.invited", leader.getDisplayName(), bossName)
                    .withStyle(ChatFormatting.GOLD).append(" ").append(join).append(" ").append(no));
            p.playNotifySound(SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1.0F, 1.4F);
        }
    }

    /** An invitee's reply, keyed by the leader's name. */
    public static void answer(ServerPlayer p, String leaderName, boolean yes) {
        // An offline leader, or a leader whose invite has already launched, yields no Pending, so
        // the reply is refused.
        ServerPlayer leader = p.server.getPlayerList().getPlayerByName(leaderName);
        Pending pd = leader == null ? null : PENDING.get(leader.getUUID());
        if (pd == null || !pd.invited.contains(p.getUUID())) {
            tell(p, "raid.eminence.err.no_invite");
            return;
        }
        // Declining is always allowed. Accepting is refused while busy and changes nothing, so the
        // player can answer again later.
        if (yes && (inRaid(p) || Duels.inDuel(p))) {
            tell(p, "raid.eminence.err.busy");
            return;
        }
        (yes ? pd.declined : pd.accepted).remove(p.getUUID());
        (yes ? pd.accepted : pd.declined).add(p.getUUID());
        leader.sendSystemMessage(Component.translatable(
                yes ? "raid.eminence.joined" : "raid.eminence.declined", p.getDisplayName())
                .withStyle(yes ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        tell(p, yes ? "raid.eminence.you_joined" : "raid.eminence.you_declined");
        // Launches once every invitee has answered. With three invited, two joins and one decline
        // give 3 >= 3.
        if (pd.accepted.size() + pd.declined.size() >= pd.invited.size()) launch(p.server, pd);
    }

    private static void launch(MinecraftServer server, Pending pd) {
        // Removed first, so the invite is used up even when the checks below abort; tick will not
        // retry it.
        PENDING.remove(pd.leader);
        ServerPlayer leader = server.getPlayerList().getPlayer(pd.leader);
        ServerLevel arena = server.getLevel(DIMENSION);
        // With the leader offline, busy elsewhere or no arena level, the invite is simply dropped.
        // Accepted players stay where they are.
        if (leader == null || arena == null || inRaid(leader) || Duels.inDuel(leader) || Tower.inTower(leader)) return;
        // The counter wraps every 64 launches, skipping slots still held by a live raid.
        int slot = nextSlot++ % 64;
        // Example: with nextSlot at 5 and slots 5 and 6 busy, the loop tries 5, then 6, then
        // settles on 7, leaving nextSlot at 8. If all 64 slots are busy, the loop gives up after
        // 64 tries and the step of 64 moves to a free slot above 63.
        for (int n = 0; n < 64 && slotBusy(slot); n++) slot = nextSlot++ % 64;
        while (slotBusy(slot)) slot += 64;
        Raid raid = new Raid(pd.boss, slot); // 64 slots, 1024 blocks apart
        raid.nightmare = pd.nightmare;
        // The affixes are rolled once here and reused for the boss, the per-tick effects and the
        // names shown to players.
        if (raid.nightmare) raid.affixes = Nightmare.roll(server.overworld().random);
        // Built before anyone is teleported, so players arrive on a finished floor.
        build(arena, raid);
        List<ServerPlayer> party = new ArrayList<>();
        // The leader goes first, so raid.players begins with the leader, and spawnBoss targets
        // them while they remain.
        party.add(leader);
        for (UUID u : pd.accepted) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null || inRaid(p) || Duels.inDuel(p) || Tower.inTower(p)) continue; // dropped out while deciding
            party.add(p);
        }
        // Added before the boss is scheduled, because spawnBoss checks RAIDS membership and
        // slotBusy must see the new slot.
        RAIDS.add(raid);
        for (int i = 0; i < party.size(); i++) {
            ServerPlayer p = party.get(i);
            ShadowData data = ShadowService.data(p);
            // The return point is saved before the teleport; sendHome reads it and clears it
            // afterwards.
            data.setRaidReturn(p.level().dimension().location().toString(),
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            raid.players.add(p.getUUID());
            BY_PLAYER.put(p.getUUID(), raid);
            // Spread along a far wall, all facing the boss.
            double angle = Math.PI + (i - (party.size() - 1) / 2.0) * 0.25;
            // With three players, angles of pi-0.25, pi and pi+0.25 place the middle player 24
            // blocks toward -z, at z -23.5. The other two sit about 6 blocks to either side on the
            // same circle.
            Vec3 at = raid.center.add(Math.sin(angle) * (RADIUS - 6), 0, Math.cos(angle) * (RADIUS - 6));
            // A yaw of 0 faces +z, toward where the boss spawns.
            p.teleportTo(arena, at.x, at.y, at.z, 0.0F, 0.0F);
            p.fallDistance = 0;
            p.sendSystemMessage(Component.translatable("raid.eminence.started", bossName(raid.boss))
                    .withStyle(ChatFormatting.GOLD));
            if (raid.nightmare) {
                Component curses = Component.empty();
                for (Component c : Nightmare.names(raid.affixes)) {
                    // Joins the affix names with commas; the first name is appended without a
                    // separator while the text is still empty.
                    curses = (curses.getString().isEmpty() ? curses.copy() : curses.copy().append(", ")).append(c);
                }
                p.sendSystemMessage(Component.translatable("raid.eminence.nightmare_started")
                        .withStyle(ChatFormatting.DARK_PURPLE).append(" ").append(curses));
            }
        }
        // The boss arrives 40 ticks later; if the raid has ended by then, spawnBoss does nothing.
        Scheduler.after(arena, 40, () -> spawnBoss(arena, raid));
    }

    private static boolean slotBusy(int slot) {
        for (Raid r : RAIDS) if (r.slot == slot) return true;
        return false;
    }

    private static void spawnBoss(ServerLevel arena, Raid raid) {
        // Covers a raid that ended during the 40-tick delay, for example because everyone left.
        if (!RAIDS.contains(raid)) return;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(EminenceMod.id(raid.boss.id));
        Entity e = type.create(arena);
        // If the created entity is not a Mob, bossId stays null, so tick never declares a win and
        // only a timeout or an empty arena ends the raid.
        if (!(e instanceof Mob boss)) return;
        // Four blocks toward +z from the centre, with yaw 180 facing back toward the party's wall.
        boss.moveTo(raid.center.x, raid.center.y, raid.center.z + 4, 180, 0);
        // Tag before adding so the boss is recognised as a raid entity from the start.
        boss.getPersistentData().putBoolean(TAG, true);
        if (boss instanceof GeoBoss gb) {
            gb.setDormant(false); // straight into the fight
        }
        if (raid.nightmare) Nightmare.apply(boss, raid.affixes);
        // Keeps the boss from despawning during a long fight.
        boss.setPersistenceRequired();
        arena.addFreshEntity(boss);
        // Set only after the boss is added; tick's win check waits for a non-null bossId.
        raid.bossId = boss.getUUID();
        // players is not empty here, because every path that empties it also calls end, which
        // removes the raid from RAIDS.
        ServerPlayer first = arena.getServer().getPlayerList().getPlayer(raid.players.iterator().next());
        if (first != null) boss.setTarget(first);
        ShadowFxEntity.spawn(arena, ShadowFxEntity.Kind.PILLAR, boss.position(),
                0, 0, 0, 2.0F, 30, 0xFFE0303A);
        arena.playSound(null, BlockPos.containing(raid.center), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 2.0F, 0.9F);
    }

    // ----- Arena -----

    private static void build(ServerLevel arena, Raid raid) {
        // The floor layer is y 64 with bedrock at y 63; the air clearing covers y 65 to 88.
        BlockPos center = BlockPos.containing(raid.center.x, FLOOR_Y, raid.center.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int radius = RADIUS + 1;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                double dist = Math.sqrt(x * x + z * z);
                // Keeps cells out to 31.5. For example, (22,22) at 31.11 is kept and (23,22) at
                // 31.83 is skipped.
                if (dist > radius + 0.5) continue; // outside the circular arena
                // Hollow the room: clear everything above the floor so leftover terrain can't
                // roof the arena or block the spawn area.
                for (int y = 1; y <= 24; y++) {
                    // Flag 2 sends the change to clients without triggering neighbour block
                    // updates.
                    arena.setBlock(pos.set(center.getX() + x, FLOOR_Y + y, center.getZ() + z),
                            Blocks.AIR.defaultBlockState(), 2);
                }
                // Nightmare arenas use their own palette instead of the boss's.
                Block rim = raid.nightmare ? Blocks.CRYING_OBSIDIAN : raid.boss.rim;
                Block light = raid.nightmare ? Blocks.SHROOMLIGHT : raid.boss.light;
                // Nightmare checker pattern: (4,0) gives 4&3 = 0, a gilded blackstone tile, and
                // (1,0) gives polished blackstone bricks.
                Block floor = raid.nightmare
                        ? (((x ^ z) & 3) == 0 ? Blocks.GILDED_BLACKSTONE : Blocks.POLISHED_BLACKSTONE_BRICKS)
                        : raid.boss.floor;
                // Rim beyond 29.5; elsewhere a light wherever (7x+13z)&15 is 0, except within 4 of
                // the centre. For example, (16,0) gives 112&15 = 0, a light, while (0,0) stays
                // floor.
                Block top = dist > RADIUS - 0.5 ? rim
                        : ((x * 7 + z * 13) & 15) == 0 && dist > 4 ? light : floor;
                arena.setBlock(pos.set(center.getX() + x, FLOOR_Y, center.getZ() + z), top.defaultBlockState(), 2);
                // Bedrock under every arena cell, so players cannot dig through the floor.
                arena.setBlock(pos.set(center.getX() + x, FLOOR_Y - 1, center.getZ() + z),
                        Blocks.BEDROCK.defaultBlockState(), 2);
            }
        }
    }

    // ----- Tick -----

    public static void tick(MinecraftServer server) {
        long now = now(server);
        // Iterates over a copy because launch removes entries from PENDING.
        for (Pending pd : new ArrayList<>(PENDING.values())) {
            if (now >= pd.until) launch(server, pd); // slow deciders come with whoever answered
        }
        ServerLevel arena = server.getLevel(DIMENSION);
        if (arena == null) return;
        // Iterates over a copy because end removes raids from RAIDS partway through the loop.
        for (Raid raid : new ArrayList<>(RAIDS)) {
            raid.ticks++;
            // Null before spawnBoss runs, and also when the boss is missing from the level.
            Entity boss = raid.bossId == null ? null : arena.getEntity(raid.bossId);
            // A copy, because the fall hit can reach onLethal, which removes the player.
            for (UUID u : new ArrayList<>(raid.players)) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                // Only players in the arena below y 56 are caught. They are put one block above
                // the centre, and their fall distance is cleared before the damage is dealt.
                if (p != null && p.level() == arena && p.getY() < FLOOR_Y - 8) {
                    p.teleportTo(arena, raid.center.x, raid.center.y + 1, raid.center.z,
                            p.getYRot(), p.getXRot());
                    p.fallDistance = 0;
                    p.hurt(p.damageSources().fall(), 4.0F); // penalty for falling off the arena
                }
            }
            // Nightmare affixes tick against the players currently in the arena.
            if (raid.nightmare && boss instanceof Mob nm) {
                List<ServerPlayer> here = new ArrayList<>();
                for (UUID u : raid.players) {
                    ServerPlayer p = server.getPlayerList().getPlayer(u);
                    if (p != null && p.level() == arena) here.add(p);
                }
                Nightmare.tick(arena, nm, here, raid.ticks);
            }
            // Leashes the boss by horizontal distance. A boss 20 and 21 blocks off centre gives
            // 400+441 = 841 > 784 and is pulled back, as is a boss below y 60.
            if (boss instanceof LivingEntity le && le.isAlive()
                    && (le.distanceToSqr(raid.center.x, le.getY(), raid.center.z) > 28 * 28 || le.getY() < FLOOR_Y - 4)) {
                le.teleportTo(raid.center.x, raid.center.y, raid.center.z);
            }
            // Once the countdown starts, only this branch runs, so no second win and no timeout
            // can follow.
            if (raid.endIn >= 0) {
                // Counting down from 200, the action bar shows 10 through 1. At endIn 1 the
                // decrement reaches 0 and the raid ends.
                if (raid.endIn % 20 == 0 && raid.endIn > 0) {
                    for (UUID u : raid.players) {
                        ServerPlayer p = server.getPlayerList().getPlayer(u);
                        if (p != null) p.displayClientMessage(
                                Component.translatable("raid.eminence.leaving", raid.endIn / 20)
                                        .withStyle(ChatFormatting.GOLD), true);
                    }
                }
                if (--raid.endIn <= 0) end(server, raid);
                continue;
            }
            // The tick limit above 60 leaves a margin after the boss is scheduled at 40 ticks, and
            // bossId must be set, so a raid whose boss never spawned is not won.
            if (raid.bossId != null && (boss == null || !boss.isAlive()) && raid.ticks > 60) {
                raid.won = true;
                raid.endIn = END_DELAY;
                for (UUID u : raid.players) {
                    ServerPlayer p = server.getPlayerList().getPlayer(u);
                    if (p == null) continue;
                    p.sendSystemMessage(Component.translatable("raid.eminence.won", bossName(raid.boss))
                            .withStyle(ChatFormatting.GOLD));
                    // This entry is what start checks to unlock nightmare mode for this boss.
                    ShadowService.data(p).defeated().add("raid:" + raid.boss.id); // unlocks nightmare mode
                    ShadowService.markDirty(p);
                    if (raid.nightmare) {
                        // Shards that do not fit into the inventory go to overflow, which is
                        // handed out when the player leaves or the raid ends.
                        int shardCount = Nightmare.shards(raid.boss.id, p.getRandom());
                        ItemStack shards = new ItemStack(ModItems.NIGHTMARE_SHARD.get(), shardCount);
                        if (!p.getInventory().add(shards))
                            raid.overflow.computeIfAbsent(u, k -> new ArrayList<>()).add(shards);
                        p.sendSystemMessage(Component.translatable("raid.eminence.nightmare_reward", shardCount)
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                        // An empty result means nothing was rolled and is skipped.
                        ItemStack core = V1Events.roll(p.getRandom(), 0.04F);
                        if (!core.isEmpty() && !p.getInventory().add(core))
                            raid.overflow.computeIfAbsent(u, k -> new ArrayList<>()).add(core);
                    }
                    p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                // Skips the timeout checks on the tick the win is declared.
                continue;
            }
            // True only if at least one member is online and standing in the arena dimension.
            boolean anyone = raid.players.stream()
                    .map(u -> server.getPlayerList().getPlayer(u))
                    .anyMatch(p -> p != null && p.level() == arena);
            int limit = raid.nightmare ? NIGHTMARE_LIMIT : TIME_LIMIT;
            // Ends as a loss (won stays false) when the arena has been empty after the first 60
            // ticks or the limit is exceeded; only the time limit sends the timeout notice.
            if ((!anyone && raid.ticks > 60) || raid.ticks > limit) {
                if (raid.ticks > limit) {
                    for (UUID u : raid.players) {
                        ServerPlayer p = server.getPlayerList().getPlayer(u);
                        if (p != null) tell(p, "raid.eminence.timeout");
                    }
                }
                end(server, raid);
            }
        }
    }

    /**
     * Removed first so that tick and a pending spawnBoss no longer act on this raid.
     */
    private static void end(MinecraftServer server, Raid raid) {
        RAIDS.remove(raid);
        ServerLevel arena = server.getLevel(DIMENSION);
        if (arena != null && raid.bossId != null) {
            Entity boss = arena.getEntity(raid.bossId);
            if (boss != null) boss.discard();
            // The box reaches 38 blocks sideways and 40 vertically from the centre, and arenas are
            // 1024 apart, so only this raid's leftover non-player entities are discarded. This is
            // skipped if the boss never spawned.
            for (Entity e : arena.getEntities((Entity) null,
                    new AABB(raid.center, raid.center).inflate(RADIUS + 8, RADIUS + 10, RADIUS + 8),
                    x -> !(x instanceof ServerPlayer))) {
                e.discard();
            }
        }
        for (UUID u : raid.players) {
            BY_PLAYER.remove(u);
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null) continue;
            sendHome(p);
            if (!raid.won) tell(p, "raid.eminence.lost");
            // Dropped after sendHome, so leftover spoils land at the player's return point.
            for (ItemStack st : raid.overflow.getOrDefault(u, List.of())) p.drop(st, false);
        }
    }

    /** Return a shadow to the world they walked into the raid from. */
    public static void sendHome(ServerPlayer p) {
        // No return point makes this a no-op; clearing it at the end makes a repeat call a no-op
        // too. An unknown saved dimension falls back to the overworld at the saved coordinates.
        ShadowData data = ShadowService.data(p);
        CompoundTag tag = data.raidReturn();
        if (tag == null) return;
        ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(tag.getString("dim")));
        ServerLevel home = p.server.getLevel(dim);
        if (home == null) home = p.server.overworld();
        p.teleportTo(home, tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"),
                tag.getFloat("yaw"), tag.getFloat("pitch"));
        p.fallDistance = 0;
        data.clearRaidReturn();
    }

    /**
     * A lethal blow to a raider pulls them out of the raid at half health and sends them home instead
     * of killing them. Returns whether the death was handled here.
     */
    public static boolean onLethal(ServerPlayer p) {
        // Returns false for players not in a raid, so the caller lets the death proceed normally.
        Raid raid = BY_PLAYER.remove(p.getUUID());
        if (raid == null) return false;
        raid.players.remove(p.getUUID());
        // Only restores half health; the teleport home follows once effects, fire and any channel
        // are cleared.
        p.setHealth(p.getMaxHealth() / 2.0F);
        p.removeAllEffects();
        p.clearFire();
        ShadowService.cancelChannel(p);
        sendHome(p);
        // Handed back after the teleport, so the items reach the player at home.
        handBackOverflow(raid, p);
        p.sendSystemMessage(Component.translatable("raid.eminence.fallen").withStyle(ChatFormatting.RED));
        // The last raider to fall ends the raid as a loss; end then finds no one left to send
        // home.
        if (raid.players.isEmpty()) end(p.server, raid);
        return true;
    }

    /** Puts the spoils that didn't fit back into the inventory of a player who is already home. */
    private static void handBackOverflow(Raid raid, ServerPlayer p) {
        for (ItemStack st : raid.overflow.getOrDefault(p.getUUID(), List.of())) {
            p.getInventory().placeItemBackInInventory(st);
        }
    }

    /**
     * Unlike onLethal, leaving costs no health and still hands back any stored spoils.
     */
    public static void leave(ServerPlayer p) {
        Raid raid = BY_PLAYER.remove(p.getUUID());
        if (raid == null) {
            tell(p, "raid.eminence.err.not_in_raid");
            return;
        }
        raid.players.remove(p.getUUID());
        sendHome(p);
        handBackOverflow(raid, p);
        tell(p, "raid.eminence.left");
        if (raid.players.isEmpty()) end(p.server, raid);
    }

    /**
     * Drops any invite this player is leading, so replies to it fail. A raider is sent home before
     * disconnecting and so logs back in at their return point.
     */
    public static void onLogout(ServerPlayer p) {
        PENDING.remove(p.getUUID());
        Raid raid = BY_PLAYER.remove(p.getUUID());
        if (raid == null) return;
        raid.players.remove(p.getUUID());
        sendHome(p);
        handBackOverflow(raid, p);
        if (raid.players.isEmpty()) end(p.server, raid);
    }

    /**
     * Players still indexed in BY_PLAYER are left in place. Anyone else who arrives in the raid
     * dimension or with a saved return point is sent home, or to one block above the overworld
     * spawn if no return point is saved.
     */
    public static void onLogin(ServerPlayer p) {
        if (inRaid(p)) return;
        if (p.level().dimension() == DIMENSION || ShadowService.data(p).raidReturn() != null) {
            if (ShadowService.data(p).raidReturn() != null) sendHome(p);
            else p.teleportTo(p.server.overworld(), p.server.overworld().getSharedSpawnPos().getX(),
                    p.server.overworld().getSharedSpawnPos().getY() + 1,
                    p.server.overworld().getSharedSpawnPos().getZ(), 0.0F, 0.0F);
        }
    }

    /**
     * Hands out spoils: reduced normally, increased in nightmare raids, plus some experience bottles.
     * Whatever doesn't fit is kept for the end of the raid, or dropped outside one.
     */
    public static void giveSpoils(ServerPlayer p, List<ItemStack> stacks, RandomSource rnd) {
        // The raid, if any, selects the treatment: nightmare stacks inside a nightmare raid,
        // otherwise the reduced raid treatment, which also applies outside any raid.
        Raid raid = BY_PLAYER.get(p.getUUID());
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack st : stacks) {
            ItemStack r = raid != null && raid.nightmare ? nightmareStack(st) : raidStack(st, rnd);
            if (!r.isEmpty()) out.add(r);
        }
        // nextInt(5) gives 0 to 4, so each call adds 4 to 8 experience bottles.
        out.add(new ItemStack(Items.EXPERIENCE_BOTTLE, 4 + rnd.nextInt(5)));
        for (ItemStack st : out) {
            // A stack that does not fit is shrunk by the part that was added; only the non-empty
            // remainder is stored for later or dropped.
            if (!p.getInventory().add(st) && !st.isEmpty()) {
                if (raid != null)
                    raid.overflow.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(st);
                else p.drop(st, false);
            }
        }
        // Pushes the inventory changes to the client.
        p.inventoryMenu.broadcastChanges();
    }

    /** One stack's raid treatment: a coin flip for mod items, otherwise a quarter off larger stacks. */
    public static ItemStack raidStack(ItemStack st, RandomSource rnd) {
        // Works on a copy, leaving the caller's stack untouched. Math.round rounds half up: 10
        // becomes round(7.5) = 8, 3 becomes 2, and 2 stays 2. A single item is left as it is.
        ItemStack r = st.copy();
        boolean special = BuiltInRegistries.ITEM.getKey(r.getItem()).getNamespace().equals("eminence");
        if (special) return rnd.nextFloat() < 0.5F ? r : ItemStack.EMPTY;
        if (r.getCount() > 1) r.setCount(Math.max(1, Math.round(r.getCount() * 0.75F)));
        return r;
    }

    /** A nightmare stack's treatment: a quarter more on larger non-mod stacks, capped at the stack size. */
    public static ItemStack nightmareStack(ItemStack st) {
        ItemStack r = st.copy();
        boolean special = BuiltInRegistries.ITEM.getKey(r.getItem()).getNamespace().equals("eminence");
        // 10 becomes round(12.5) = 13, 2 becomes 3, and 64 would become 80 but is capped at the
        // item's maximum stack size. Mod items and single items are returned unchanged.
        if (!special && r.getCount() > 1) r.setCount(Math.min(r.getMaxStackSize(), Math.round(r.getCount() * 1.25F)));
        return r;
    }

    /** Whether the player is in a nightmare raid. */
    public static boolean inNightmare(ServerPlayer p) {
        Raid raid = BY_PLAYER.get(p.getUUID());
        return raid != null && raid.nightmare;
    }

    /** Display name for a raid boss: keyed off its entity type. */
    public static Component bossName(BossDef b) {
        // Reuses the entity's translation key, eminence plus the boss id.
        return Component.translatable("entity.eminence." + b.id);
    }

    private static void tell(ServerPlayer p, String key) {
        // Plain gray system message used for errors and short notices.
        p.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Overworld game time serves as the single clock for invite deadlines, whatever dimension the
     * players are in.
     */
    private static long now(MinecraftServer s) {
        return s.overworld().getGameTime();
    }
}
