/*
 * Runs endless floor-by-floor arena climbs in the raid dimension for a leader and up to three
 * party members. start picks a starting floor and a free slot, builds a circular arena, records
 * each climber's return point, places them and calls beginFloor. beginFloor announces the floor,
 * rolls a twist and schedules spawnFloor 40 ticks later. tick advances every climb: it keeps
 * players and mobs inside, counts living tracked mobs, then either calls floorCleared (rewards,
 * sweep, countdown to the next floor) or ends the climb on timeout. CLIMBS and BY_PLAYER hold the
 * shared state; onLethal, leave and onLogout drop a player from both, and end runs once a climb
 * has no players left.
 */
package com.qualador.eminence.raid;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.v1.V1Events;
import com.qualador.eminence.duel.Duels;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.GeoBoss;
import com.qualador.eminence.progression.Leveling;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The endless pocket tower of trials. Walled arena floors on the raid dimension; the climb
 * moves to the next floor when the current one is cleared. Difficulty ramps by floor (harder
 * mobs, more and stronger, occasional twists), with a champion boss every 5 floors and a boss
 * every 10. Clearing a floor heals and grants shadow XP. A player who dies or quits leaves the
 * climb. Solo or with up to 4 in the party; a fresh climb starts at your best floor rounded
 * down to a multiple of 10, plus one.
 */
public final class Tower {

    /**
     * Every climb centre sits at z = Z + 0.5; climbs are kept apart by their slot along x instead.
     */
    public static final int Z = 60000;                 // tower lane on the raid dimension
    public static final int FLOOR_Y = 64;              // floor surface
    public static final int RADIUS = 18;               // arena walls just inside
    public static final int MAX_PARTY = 4;

    /**
     * 120 ticks; tick shows "next in" at 6, 5, 4, 3, 2 and 1 seconds, then builds the next floor
     * when the counter reaches 0.
     */
    private static final int CLEAR_DELAY = 6 * 20;     // ticks before the next floor
    /**
     * 4800 ticks; tick ends the climb once ticks exceeds this. Darkness and elite glowing also
     * last this long.
     */
    private static final int FLOOR_LIMIT = 4 * 1200;   // per-floor time limit in ticks
    /**
     * Written into each enlisted mob's persistent data.
     */
    public static final String TAG = "EminenceTower";

    /**
     * Fixed ids for the permanent modifiers that scale adds once to each freshly spawned mob.
     */
    private static final ResourceLocation HP_MOD = EminenceMod.id("tower_health");
    private static final ResourceLocation ATK_MOD = EminenceMod.id("tower_attack");
    private static final ResourceLocation SPD_MOD = EminenceMod.id("tower_speed");

    /** Occasional per-floor twist that spices things up. */
    public enum Twist { NONE, SWARM, ELITE, DARK, HASTE }

    /** One live tower climb — shared (solo or party) through to death/quit. */
    private static final class Climb {
        /**
         * Chooses the arena's x offset; slotBusy compares it to keep two live climbs from sharing
         * an arena.
         */
        final int slot;
        final Vec3 center;
        /**
         * Insertion order sets each player's spot in placePlayers.
         */
        final Set<UUID> players = new LinkedHashSet<>();
        /**
         * UUIDs of everything spawned this floor; tick looks each one up to count survivors.
         */
        final Set<UUID> mobs = new LinkedHashSet<>();
        int floor;
        /**
         * Ticks since beginFloor; drives the intro grace period, the once-a-second checks and the
         * time limit.
         */
        int ticks;
        int clearIn = -1;                              // >=0 → waiting before the next floor
        Twist twist = Twist.NONE;

        Climb(int slot, int floor) {
            this.slot = slot;
            this.floor = floor;
            // Slot 0 centres at (0.5, 65, 60000.5); slot 2 centres at x = 1024.5.
            this.center = new Vec3(slot * 512 + 0.5, FLOOR_Y + 1, Z + 0.5);
        }
    }

    /**
     * tick iterates over a copy of this list because end removes from it mid-loop.
     */
    private static final List<Climb> CLIMBS = new ArrayList<>();
    /**
     * Lets the static entry points find a player's climb in one lookup; every climber is
     * registered in start and removed on death, leave, logout or end.
     */
    private static final Map<UUID, Climb> BY_PLAYER = new HashMap<>();
    /**
     * Only ever increments; start reduces it modulo 64 to choose a slot.
     */
    private static int nextSlot = 0;

    /** A themed set: floor / border / accent. A new theme every 10 floors. */
    private static final Block[][] THEMES = {
            {Blocks.POLISHED_DEEPSLATE, Blocks.DEEPSLATE_BRICKS, Blocks.SEA_LANTERN},
            {Blocks.MUD_BRICKS, Blocks.PACKED_MUD, Blocks.OCHRE_FROGLIGHT},
            {Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.GILDED_BLACKSTONE, Blocks.SHROOMLIGHT},
            {Blocks.PRISMARINE_BRICKS, Blocks.DARK_PRISMARINE, Blocks.SEA_LANTERN},
            {Blocks.PURPUR_BLOCK, Blocks.END_STONE_BRICKS, Blocks.PEARLESCENT_FROGLIGHT},
            {Blocks.NETHER_BRICKS, Blocks.RED_NETHER_BRICKS, Blocks.SHROOMLIGHT},
            {Blocks.CALCITE, Blocks.AMETHYST_BLOCK, Blocks.PEARLESCENT_FROGLIGHT},
            {Blocks.CRYING_OBSIDIAN, Blocks.OBSIDIAN, Blocks.VERDANT_FROGLIGHT},
    };

    /** Foes that can be spawned on a floor with their budget cost; gated by the floor that unlocks them. */
    private record Foe(String id, float cost, int from) { }
    /**
     * spawnFloor draws only foes whose from is at or below the current floor. On floor 1 that
     * leaves three foes, each costing 1.
     */
    private static final List<Foe> FOES = List.of(
            new Foe("minecraft:zombie", 1.0f, 1),
            new Foe("minecraft:skeleton", 1.0f, 1),
            new Foe("minecraft:spider", 1.0f, 1),
            new Foe("eminence:corrupted_wolf", 1.5f, 2),
            new Foe("eminence:cult_knight", 2.0f, 3),
            new Foe("eminence:impostor", 2.0f, 4),
            new Foe("minecraft:husk", 1.5f, 5),
            new Foe("minecraft:vindicator", 3.0f, 6),
            new Foe("minecraft:wither_skeleton", 3.0f, 8),
            new Foe("minecraft:blaze", 3.0f, 9),
            new Foe("eminence:child_of_the_first", 3.5f, 11),
            new Foe("eminence:echo_knight", 4.0f, 14),
            new Foe("minecraft:evoker", 5.0f, 16),
            new Foe("minecraft:piglin_brute", 4.0f, 18),
            new Foe("minecraft:ravager", 8.0f, 22));

    /** Champion boss ids, unlocked progressively by floor. */
    private static final String[] CHAMPIONS = {
            "possessed", "zenon", "lutheran", "iris", "alexia", "claire", "juggernaut", "aurora", "olivier",
    };

    private Tower() { }

    /**
     * True only between a player's registration in start and their removal on death, leave, logout
     * or end.
     */
    public static boolean inTower(ServerPlayer p) { return BY_PLAYER.containsKey(p.getUUID()); }

    /** Where a new climb starts by default: your best floor rounded down to a multiple of 10, plus one. */
    public static int startFloor(int best) {
        // Worked values: best 27 gives 21, best 30 gives 31, best 9 or 0 gives 1.
        return (best / 10) * 10 + 1;
    }

    /**
     * Shortcut for a capped start, equivalent to force false.
     */
    public static void start(ServerPlayer leader, int from, List<UUID> party) { start(leader, from, party, false); }

    /** Start a climb at {@code from}; with {@code force} the requested floor is used as-is (no start cap). */
    public static void start(ServerPlayer leader, int from, List<UUID> party, boolean force) {
        // Only the leader is checked here; party members who are busy are skipped silently further
        // down.
        if (inTower(leader) || Raids.inRaid(leader) || Duels.inDuel(leader)) {
            leader.sendSystemMessage(Component.translatable("raid.eminence.err.busy").withStyle(ChatFormatting.GRAY));
            return;
        }
        int best = ShadowService.data(leader).towerBest();
        // Without force the request is capped: with best 27 and from 50 the climb starts at 21. A
        // from of 0 or below becomes 1 either way.
        int floor = force ? Math.max(1, from) : Math.max(1, Math.min(from, startFloor(best)));
        ServerLevel arena = leader.server.getLevel(Raids.DIMENSION);
        // With no raid dimension loaded, nothing is created and nobody is told.
        if (arena == null) return;

        // Slots wrap after 64 starts, skipping slots still held by a live climb. Each slot is 512
        // blocks apart along x, so slot 3 centres at x = 1536.5 on the Z lane.
        int slot = nextSlot++ % 64;
        // Tries up to 64 more slot numbers before giving up on the 0–63 range.
        for (int n = 0; n < 64 && slotBusy(slot); n++) slot = nextSlot++ % 64;
        while (slotBusy(slot)) slot += 64;
        Climb c = new Climb(slot, floor);
        List<ServerPlayer> climbers = new ArrayList<>();
        climbers.add(leader);
        // The leader already counts toward MAX_PARTY, so at most three others join. Offline
        // players, the leader and anyone already busy are skipped.
        for (UUID u : party) {
            if (climbers.size() >= MAX_PARTY) break;
            ServerPlayer p = leader.server.getPlayerList().getPlayer(u);
            if (p == null || p == leader || inTower(p) || Raids.inRaid(p) || Duels.inDuel(p)) continue;
            climbers.add(p);
        }

        // Registered before building so slotBusy sees this slot taken straight away.
        CLIMBS.add(c);
        build(arena, c);
        for (int i = 0; i < climbers.size(); i++) {
            ServerPlayer p = climbers.get(i);
            ShadowData d = ShadowService.data(p);
            // Records where each climber stood before placePlayers teleports them away.
            d.setRaidReturn(p.level().dimension().location().toString(), p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
            c.players.add(p.getUUID());
            BY_PLAYER.put(p.getUUID(), c);
            if (p != leader) {
                p.sendSystemMessage(Component.translatable("tower.eminence.brought", leader.getDisplayName()).withStyle(ChatFormatting.GOLD));
            }
        }
        // Players arrive only after build has cleared and floored the arena.
        placePlayers(arena, c);
        beginFloor(arena, c);
    }

    private static boolean slotBusy(int slot) {
        for (Climb k : CLIMBS) if (k.slot == slot) return true;
        return false;
    }

    /**
     * Lines the players up on an arc 14 blocks from the centre toward −z, 0.3 radians apart. A
     * lone player lands at (centre.x, centre.z − 14); four players sit at π ± 0.15 and π ± 0.45.
     */
    private static void placePlayers(ServerLevel arena, Climb c) {
        int i = 0;
        for (UUID u : c.players) {
            ServerPlayer p = arena.getServer().getPlayerList().getPlayer(u);
            if (p == null) continue;
            double a = Math.PI + (i++ - (c.players.size() - 1) / 2.0) * 0.3;
            Vec3 at = c.center.add(Math.sin(a) * 14, 0, Math.cos(a) * 14);
            p.teleportTo(arena, at.x, at.y, at.z, 0, 0);
            p.fallDistance = 0;
        }
    }

    // ---- pocket arena build ------------------------------------------------

    private static void build(ServerLevel arena, Climb c) {
        // The theme changes every 10 floors and repeats after eight: floors 1–10 use the first
        // set, floors 11–20 the second, and floor 81 returns to the first.
        Block[] th = THEMES[((c.floor - 1) / 10) % THEMES.length];
        BlockPos o = BlockPos.containing(c.center.x, FLOOR_Y, c.center.z);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The disk spans r = 19 and keeps columns up to 19.5 away, one ring wider than RADIUS, so
        // the wall stands outside the playable area.
        int r = RADIUS + 1;
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > r + 0.5) continue;
                // Clears 16 blocks of air above each column, so rebuilding in place wipes the
                // previous floor's walls and pillars before the new theme goes down.
                for (int y = 1; y <= 16; y++) arena.setBlock(m.set(o.getX() + x, FLOOR_Y + y, o.getZ() + z), Blocks.AIR.defaultBlockState(), 2);
                // Columns beyond 17.5 get the border block. Inside that ring, the accent appears
                // where (5x + 11z) & 15 is 0 and the column is more than 3 out: at (5, 5), 80 & 15
                // is 0 and the distance is 7.07, so it is an accent.
                Block top = d > RADIUS - 0.5 ? th[1] : (((x * 5 + z * 11) & 15) == 0 && d > 3 ? th[2] : th[0]);
                arena.setBlock(m.set(o.getX() + x, FLOOR_Y, o.getZ() + z), top.defaultBlockState(), 2);
                // A bedrock layer under every floor column.
                arena.setBlock(m.set(o.getX() + x, FLOOR_Y - 1, o.getZ() + z), Blocks.BEDROCK.defaultBlockState(), 2);
                if (d > RADIUS - 0.5) {
                    // Raises the two-block wall on the border ring.
                    for (int y = 1; y <= 2; y++) arena.setBlock(m.set(o.getX() + x, FLOOR_Y + y, o.getZ() + z), th[1].defaultBlockState(), 2);
                }
            }
        }
        // four pillars so the arena breaks up line-of-sight
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2 + Math.PI / 4;
            // Radius 8 at 45° gives about 5.66, which rounds to 6, so the pillars start at (±6,
            // ±6) and grow two blocks toward +x and +z.
            int px = (int) Math.round(Math.cos(a) * (RADIUS - 10));
            int pz = (int) Math.round(Math.sin(a) * (RADIUS - 10));
            for (int y = 1; y <= 4; y++) for (int dx = 0; dx < 2; dx++) for (int dz = 0; dz < 2; dz++) {
                // Four blocks tall, topped with the accent block.
                arena.setBlock(m.set(o.getX() + px + dx, FLOOR_Y + y, o.getZ() + pz + dz), (y == 4 ? th[2] : th[1]).defaultBlockState(), 2);
            }
        }
    }

    // ---- floor lifecycle ---------------------------------------------------

    private static void beginFloor(ServerLevel arena, Climb c) {
        // Resetting ticks restarts the grace period and the time limit for each floor.
        c.ticks = 0;
        c.clearIn = -1;
        c.mobs.clear();
        RandomSource r = arena.random;
        // a twist appears on some floors once deep enough
        c.twist = (c.floor >= 15 && r.nextFloat() < 0.6f) ? Twist.values()[1 + r.nextInt(Twist.values().length - 1)] : Twist.NONE;
        for (UUID u : c.players) {
            ServerPlayer p = arena.getServer().getPlayerList().getPlayer(u);
            if (p == null) continue;
            p.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("tower.eminence.floor", c.floor).withStyle(ChatFormatting.GOLD)));
            // An empty subtitle is sent when there is no twist, so the previous floor's twist text
            // does not linger.
            p.connection.send(new ClientboundSetSubtitleTextPacket(c.twist == Twist.NONE ? Component.empty()
                    : Component.translatable("tower.eminence.twist." + c.twist.name().toLowerCase()).withStyle(ChatFormatting.RED)));
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 0.8f, 1.2f);
            // Darkness runs for the whole floor limit; floorCleared, leave and end remove it.
            if (c.twist == Twist.DARK) p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, FLOOR_LIMIT, 0, false, false));
        }
        // The 40-tick delay falls inside tick's 60-tick grace, so the survivor count never sees an
        // empty floor before the spawns arrive.
        Scheduler.after(arena, 40, () -> spawnFloor(arena, c));
    }

    private static void spawnFloor(ServerLevel arena, Climb c) {
        // The climb may have ended during the delay; in that case nothing spawns.
        if (!CLIMBS.contains(c)) return;
        RandomSource r = arena.random;
        int f = c.floor;
        // Solo on floor 1 this gives 6.15. On floor 12 with three players it gives 5 + 13.8 + 2 ×
        // (2 + 4.8) = 32.4.
        float budget = 5f + f * 1.15f + (c.players.size() - 1) * (2f + f * 0.4f);
        if (c.twist == Twist.SWARM) budget *= 1.5f;

        // a champion boss headlines every 5 floors; a boss every 10
        if (f % 10 == 0) {
            // Boss floors keep 35% of the budget for regular foes. The champion follows floor
            // order, so floor 10 takes the first entry and floor 100 wraps back to it. Strength at
            // floor 10 is 1.1.
            budget *= 0.35f;
            spawnBoss(arena, c, CHAMPIONS[((f / 10) - 1) % CHAMPIONS.length], 0.5f + f * 0.06f);
        } else if (f % 5 == 0) {
            // Champion floors keep 60% of the budget and draw from the first 3 + f/10 champions:
            // three on floor 5, five on floor 25. Strength at floor 5 is 0.305.
            budget *= 0.6f;
            spawnBoss(arena, c, CHAMPIONS[r.nextInt(Math.min(CHAMPIONS.length, 3 + f / 10))], 0.18f + f * 0.025f);
        }

        List<Foe> pool = FOES.stream().filter(foe -> foe.from <= f).toList();
        int guard = 0;
        // Stops once the budget is at most 0.9, or after 60 draws, counting rejected ones. On
        // floor 1 a budget of 6.15 spawns six cost-1 foes and leaves 0.15.
        while (budget > 0.9f && guard++ < 60) {
            Foe fo = pool.get(r.nextInt(pool.size()));
            // A foe may overshoot the budget by up to 0.5: with 1.0 left, a cost-1.5 foe is
            // accepted and the budget drops to −0.5, which ends the loop.
            if (fo.cost > budget + 0.5f) continue;
            budget -= fo.cost;
            spawnFoe(arena, c, fo.id, r);
        }
    }

    private static void spawnFoe(ServerLevel arena, Climb c, String id, RandomSource r) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        Entity e = type.create(arena);
        // Anything that is not a Mob is never added to the world.
        if (!(e instanceof Mob m)) return;
        double a = r.nextDouble() * Math.PI * 2;
        // Lands 4 to 15 blocks from the centre, clear of the boss spot and inside the leash radius
        // that tick enforces.
        double d = 4 + r.nextDouble() * (RADIUS - 7);
        m.moveTo(c.center.x + Math.cos(a) * d, c.center.y, c.center.z + Math.sin(a) * d, r.nextFloat() * 360, 0);
        // The mob is finalized before scale, so scale's modifiers and full heal apply on top of
        // whatever finalizeSpawn set up.
        m.finalizeSpawn(arena, arena.getCurrentDifficultyAt(m.blockPosition()), MobSpawnType.EVENT, null);
        scale(m, c.floor, c.twist);
        m.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
        // Tags the mob with the floor number, capped at Leveling.MAX_LEVEL.
        m.getPersistentData().putInt("eminence_level", Math.min(Leveling.MAX_LEVEL, c.floor));
        enlist(arena, c, m);
        arena.sendParticles(ParticleTypes.LARGE_SMOKE, m.getX(), m.getY(0.5), m.getZ(), 10, 0.3, 0.6, 0.3, 0.02);
    }

    private static void spawnBoss(ServerLevel arena, Climb c, String id, float strength) {
        // Boss ids are resolved in the mod's own namespace.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(EminenceMod.id(id));
        Entity e = type.create(arena);
        if (!(e instanceof Mob boss)) return;
        // Placed 3 blocks toward +z and turned to face −z, toward where placePlayers puts the
        // players.
        boss.moveTo(c.center.x, c.center.y, c.center.z + 3, 180, 0);
        // A GeoBoss is woken explicitly here.
        if (boss instanceof GeoBoss gb) gb.setDormant(false);
        // tower strength scale for the boss, capped at 2.5
        boss.getPersistentData().putFloat("EminenceTowerScale", Math.min(2.5f, strength));
        enlist(arena, c, boss);
        ShadowFxEntity.spawn(arena, ShadowFxEntity.Kind.PILLAR, boss.position(), 0, 0, 0, 2f, 30, 0xFFE0_303A);
    }

    /**
     * Marks the mob, keeps it from despawning, adds it to the world, tracks its UUID for the
     * survivor count and aims it at the nearest climber.
     */
    private static void enlist(ServerLevel arena, Climb c, Mob m) {
        m.getPersistentData().putBoolean(TAG, true);
        m.getPersistentData().putBoolean("EminenceRaid", true);     // also marked as a raid mob
        m.setPersistenceRequired();
        arena.addFreshEntity(m);
        c.mobs.add(m.getUUID());
        ServerPlayer target = nearest(arena, c, m);
        if (target != null) m.setTarget(target);
    }

    /** Floor difficulty scaling. */
    private static void scale(Mob m, int floor, Twist twist) {
        // ADD_MULTIPLIED_BASE adds this fraction of base health. On floor 11 that is +1.2, so 2.2×
        // base, or 2.8× with ELITE. Floor 1 adds nothing.
        double hp = 0.12 * (floor - 1) + (twist == Twist.ELITE ? 0.6 : 0);
        // On floor 11 attack gets +0.5 of base, or +0.7 with ELITE.
        double atk = 0.05 * (floor - 1) + (twist == Twist.ELITE ? 0.2 : 0);
        AttributeInstance h = m.getAttribute(Attributes.MAX_HEALTH);
        if (h != null) h.addPermanentModifier(new AttributeModifier(HP_MOD, hp, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        AttributeInstance a = m.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a != null) a.addPermanentModifier(new AttributeModifier(ATK_MOD, atk, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        if (twist == Twist.HASTE) {
            AttributeInstance s = m.getAttribute(Attributes.MOVEMENT_SPEED);
            if (s != null) s.addPermanentModifier(new AttributeModifier(SPD_MOD, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        if (twist == Twist.ELITE) m.addEffect(new MobEffectInstance(MobEffects.GLOWING, FLOOR_LIMIT, 0, false, false));
        // Without this the mob would keep its pre-scaling health instead of starting at the raised
        // maximum.
        m.setHealth(m.getMaxHealth());
    }

    /** Tower strength scale stored on a boss, or 1 if it has none. */
    public static float bossScale(Entity e) {
        // A missing key reads as 0, so any entity without a tower tag gets a scale of 1.
        float s = e.getPersistentData().getFloat("EminenceTowerScale");
        return s > 0 ? s : 1f;
    }

    /**
     * Only climbers currently in the arena dimension are considered; returns null when none are.
     */
    private static ServerPlayer nearest(ServerLevel arena, Climb c, Entity from) {
        ServerPlayer best = null;
        for (UUID u : c.players) {
            ServerPlayer p = arena.getServer().getPlayerList().getPlayer(u);
            if (p == null || p.level() != arena) continue;
            if (best == null || p.distanceToSqr(from) < best.distanceToSqr(from)) best = p;
        }
        return best;
    }

    // ---- ticking -----------------------------------------------------------

    public static void tick(MinecraftServer server) {
        ServerLevel arena = server.getLevel(Raids.DIMENSION);
        if (arena == null) return;
        // A copy, because end and floorCleared change climb state during the loop.
        for (Climb c : new ArrayList<>(CLIMBS)) {
            c.ticks++;

            for (UUID u : c.players) {
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p == null || p.level() != arena) continue;
                // Anyone who falls more than 8 blocks below the floor is put back above the centre
                // with no fall damage.
                if (p.getY() < FLOOR_Y - 8) {
                    p.teleportTo(arena, c.center.x, c.center.y + 1, c.center.z, p.getYRot(), p.getXRot());
                    p.fallDistance = 0;
                }
            }

            // While the countdown runs, mob checks and the time limit are skipped.
            if (c.clearIn >= 0) {
                if (c.clearIn % 20 == 0 && c.clearIn > 0) {
                    msgAll(server, c, Component.translatable("tower.eminence.next_in", c.clearIn / 20).withStyle(ChatFormatting.GOLD), true);
                }
                // Builds the arena first, then moves players onto the new floor, then starts it.
                if (--c.clearIn <= 0) {
                    c.floor++;
                    build(arena, c);
                    placePlayers(arena, c);
                    beginFloor(arena, c);
                }
                continue;
            }

            // Covers the 40-tick spawn delay with margin to spare.
            if (c.ticks < 60) continue;      // grace after the intro, before the check
            int left = 0;
            for (UUID id : c.mobs) {
                Entity e = arena.getEntity(id);
                // Mobs that are dead, or that the level no longer returns, count as cleared.
                if (!(e instanceof LivingEntity le) || !le.isAlive()) continue;
                left++;
                double ddx = le.getX() - c.center.x, ddz = le.getZ() - c.center.z;
                // Leash: a mob more than 17 blocks out horizontally, or more than 4 below the
                // floor, is pulled back to the centre.
                if (ddx * ddx + ddz * ddz > (RADIUS - 1) * (RADIUS - 1) || le.getY() < FLOOR_Y - 4) {
                    le.teleportTo(c.center.x, c.center.y, c.center.z);
                }
                // Retargets at most once per second, and only mobs that have no living target.
                if (le instanceof Mob mm && (mm.getTarget() == null || !mm.getTarget().isAlive()) && c.ticks % 20 == 0) {
                    mm.setTarget(nearest(arena, c, mm));
                }
            }
            if (c.ticks % 20 == 0) msgAll(server, c, Component.translatable("tower.eminence.left", c.floor, left).withStyle(ChatFormatting.GRAY), true);
            // The clear check runs before the timeout check, so killing the last mob on the final
            // tick still counts as a clear.
            if (left == 0) {
                floorCleared(server, arena, c);
            } else if (c.ticks > FLOOR_LIMIT) {
                msgAll(server, c, Component.translatable("tower.eminence.timeout").withStyle(ChatFormatting.RED), false);
                end(server, c);
            }
        }
    }

    private static void floorCleared(MinecraftServer server, ServerLevel arena, Climb c) {
        int f = c.floor;
        for (UUID u : c.players) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p == null) continue;
            ShadowData d = ShadowService.data(p);
            // Whether this is a record is worked out before setTowerBest overwrites the stored
            // best.
            boolean record = f > d.towerBest();
            d.setTowerBest(f);
            TowerBoard.record(server, p, f);
            ShadowService.markDirty(p);
            p.heal(p.getMaxHealth() * 0.35f);
            // Floor 10 gives 40 + 300 = 340 shadow XP.
            ShadowService.awardXp(p, 40 + f * 30);
            p.sendSystemMessage(Component.translatable(record ? "tower.eminence.cleared_record" : "tower.eminence.cleared", f).withStyle(ChatFormatting.GOLD));
            // every 10th floor hands out the milestone loot
            if (f % 10 == 0) reward(p, f);
            p.playNotifySound(f % 10 == 0 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
            p.removeEffect(MobEffects.DARKNESS);
        }
        // sweep leftovers
        for (Entity e : arena.getEntities((Entity) null, new AABB(c.center, c.center).inflate(RADIUS + 6, 30, RADIUS + 6), en -> !(en instanceof ServerPlayer))) {
            if (!(e instanceof ItemEntity)) e.discard();
        }
        // Starts the countdown. tick's clearIn branch now runs before anything else, so ticks no
        // longer matter until beginFloor resets it.
        c.clearIn = CLEAR_DELAY;
    }

    /** Loot granted for clearing a milestone floor — scales with depth. */
    private static void reward(ServerPlayer p, int f) {
        RandomSource r = p.getRandom();
        List<ItemStack> out = new ArrayList<>();
        // Floor 10 is tier 1: 10 bottles, 2 to 4 diamonds and 7 gold. Higher tiers unlock the
        // rarer lines below.
        int tier = f / 10;
        out.add(new ItemStack(Items.EXPERIENCE_BOTTLE, 6 + tier * 4));
        out.add(new ItemStack(Items.DIAMOND, 1 + tier + r.nextInt(2 + tier)));
        out.add(new ItemStack(Items.GOLD_INGOT, 4 + tier * 3));
        if (tier >= 2) out.add(new ItemStack(ModItems.NIGHTMARE_SHARD.get(), tier + r.nextInt(tier + 1)));
        if (tier >= 3 && r.nextFloat() < 0.35f) out.add(new ItemStack(Items.NETHERITE_SCRAP, 1 + r.nextInt(2)));
        if (tier >= 4 && r.nextFloat() < 0.25f) out.add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));
        // The chance grows with tier: 18% on floor 10, 24% on floor 30.
        if (r.nextFloat() < 0.15f + 0.03f * tier) out.add(new ItemStack(ModItems.SHARD_OF_OBLIVION.get()));
        if (tier >= 3) {
            // Rolled from floor 30 on; the result is kept only if it is not empty.
            ItemStack core = V1Events.roll(r, 0.10f);
            if (!core.isEmpty()) out.add(core);
        }
        // Whatever does not fit in the inventory is dropped at the player.
        for (ItemStack st : out) if (!p.getInventory().add(st)) p.drop(st, false);
        p.sendSystemMessage(Component.translatable("tower.eminence.chest", f).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * With bar true the message goes to the action bar; otherwise it goes to chat.
     */
    private static void msgAll(MinecraftServer server, Climb c, Component m, boolean bar) {
        for (UUID u : c.players) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                if (bar) p.displayClientMessage(m, true);
                else p.sendSystemMessage(m);
            }
        }
    }

    private static void end(MinecraftServer server, Climb c) {
        // Removed first so that a pending spawnFloor for this climb finds it gone and does
        // nothing.
        CLIMBS.remove(c);
        ServerLevel arena = server.getLevel(Raids.DIMENSION);
        if (arena != null) {
            // Unlike the floor sweep, this also discards dropped items.
            for (Entity e : arena.getEntities((Entity) null, new AABB(c.center, c.center).inflate(RADIUS + 6, 30, RADIUS + 6), en -> !(en instanceof ServerPlayer))) {
                e.discard();
            }
        }
        // Iterates a copy so the set can be cleared afterward.
        for (UUID u : new ArrayList<>(c.players)) {
            BY_PLAYER.remove(u);
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                p.removeEffect(MobEffects.DARKNESS);
                Raids.sendHome(p);
                summary(p, c);
            }
        }
        c.players.clear();
    }

    private static void summary(ServerPlayer p, Climb c) {
        int best = ShadowService.data(p).towerBest();
        Component again = Component.translatable("tower.eminence.again", startFloor(best)).withStyle(Style.EMPTY
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tower start")));
        // During the countdown the current floor counts as cleared; otherwise the last cleared
        // floor is one lower. Falling mid-fight on floor 14 reports 13.
        p.sendSystemMessage(Component.translatable("tower.eminence.summary", c.floor - (c.clearIn >= 0 ? 0 : 1), best)
                .withStyle(ChatFormatting.GOLD).append(" ").append(again));
    }

    // ---- death / quit ------------------------------------------------------

    public static boolean onLethal(ServerPlayer p) {
        // Returns true only for a player in a climb. That player is left at half health with
        // effects and fire cleared, then sent home instead of staying in the fight.
        Climb c = BY_PLAYER.remove(p.getUUID());
        if (c == null) return false;
        c.players.remove(p.getUUID());
        p.setHealth(p.getMaxHealth() / 2);
        p.removeAllEffects();
        p.clearFire();
        ShadowService.cancelChannel(p);
        Raids.sendHome(p);
        p.sendSystemMessage(Component.translatable("tower.eminence.fallen", c.floor).withStyle(ChatFormatting.RED));
        summary(p, c);
        // The last climber out ends the climb, which discards its arena contents.
        if (c.players.isEmpty()) end(p.server, c);
        return true;
    }

    /**
     * A voluntary exit: like a fall, but health and other effects are left as they are.
     */
    public static void leave(ServerPlayer p) {
        Climb c = BY_PLAYER.remove(p.getUUID());
        if (c == null) return;
        c.players.remove(p.getUUID());
        p.removeEffect(MobEffects.DARKNESS);
        Raids.sendHome(p);
        summary(p, c);
        if (c.players.isEmpty()) end(p.server, c);
    }

    /**
     * No summary is sent, since the player is disconnecting.
     */
    public static void onLogout(ServerPlayer p) {
        Climb c = BY_PLAYER.remove(p.getUUID());
        if (c == null) return;
        c.players.remove(p.getUUID());
        Raids.sendHome(p);
        if (c.players.isEmpty()) end(p.server, c);
    }
}
