/*
 * Runs server-side player duels: a challenge with staked inventory slots, escrow of both stakes,
 * then rounds of countdown, fight and pause, and finally payout. challenge stores a pending
 * Challenge keyed by the target, and answer re-checks both players and both stakes, moves the
 * stakes into each player's escrow and calls start, which registers a Duel in ACTIVE and
 * BY_PLAYER. tick must run every server tick: it expires challenges, moves each duel through its
 * phases and calls finish, which pays out escrow and removes the duel from both collections. Other
 * game hooks query relation, frozen, protectedAt, denyReason, itemAllowed and onLethal to restrict
 * play while a duel runs. All state sits in static collections shared by every method, with no
 * synchronization.
 */
package com.qualador.eminence.duel;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.Achievements;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.util.Push;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public final class Duels {
	private Duels() {
	}

	/** Most inventory slots one side may stake. */
	public static final int MAX_STAKE = 9;

	/**
	 * 1200 ticks, which is one minute at 20 ticks per second; added to overworld game time to give
	 * a challenge's absolute expiry tick.
	 */
	private static final int CHALLENGE_TICKS = 60 * 20;
	/**
	 * Countdown length in ticks; because tick shows a title whenever the timer is a positive
	 * multiple of 20, 60 gives the numbers 3, 2 and 1.
	 */
	private static final int COUNTDOWN = 60;
	/**
	 * Pause in ticks after a round ends before the next round is prepared or the duel is finished.
	 */
	private static final int ROUND_END = 60;
	/** You cannot pick a fight from across the server. */
	public static final int RANGE = 48;

	/**
	 * NONE only when neither player is duelling; OPPONENTS only when both are in the same duel
	 * during FIGHT; every other case, including two players in different duels, is SEPARATED.
	 */
	public enum Relation {
		NONE, OPPONENTS, SEPARATED
	}

	/**
	 * hud sends ordinal() + 1 to the client, so reordering these constants changes the phase codes
	 * the HUD payload carries.
	 */
	public enum Phase {
		COUNTDOWN, FIGHT, ROUND_END
	}

	/**
	 * slots and stake are parallel lists: stake.get(i) is a copy of the challenger's slot
	 * slots.get(i) taken when the challenge was made; expires is an absolute overworld game tick.
	 */
	private record Challenge(UUID from, UUID to, DuelRules rules, List<Integer> slots, List<ItemStack> stake,
			long expires) {
	}

	/**
	 * Mutable state of one running duel, shared by both participants through BY_PLAYER; spotA and
	 * spotB are the start spots of a and b.
	 */
	static final class Duel {
		final UUID a, b;
		final DuelRules rules;
		final ResourceKey<Level> dim;
		final Vec3 center, spotA, spotB;
		Phase phase = Phase.COUNTDOWN;
		/**
		 * timer counts ticks down in COUNTDOWN and ROUND_END, while ticksLeft counts the fight
		 * clock only during FIGHT.
		 */
		int timer = COUNTDOWN;
		int ticksLeft;
		/**
		 * played counts every ended round, draws included, so it can exceed winsA + winsB.
		 */
		int winsA, winsB, played;
		int round = 1;

		Duel(UUID a, UUID b, DuelRules rules, ResourceKey<Level> dim, Vec3 c, Vec3 sA, Vec3 sB) {
			this.a = a;
			this.b = b;
			this.rules = rules;
			this.dim = dim;
			center = c;
			spotA = sA;
			spotB = sB;
		}

		/**
		 * Returns a for any UUID that is not a, so it is only meaningful for one of the two
		 * participants.
		 */
		UUID other(UUID u) {
			return u.equals(a) ? b : a;
		}

		boolean isA(UUID u) {
			return u.equals(a);
		}

		/** Only the ring is protected; you can still dig a grave next door. */
		boolean protects(Level level, BlockPos p) {
			if (level.dimension() != dim)
				return false;
			double dx = p.getX() + 0.5 - center.x;
			double dz = p.getZ() + 0.5 - center.z;
			// The protected cylinder is the ring radius plus a 3 block margin; with radius 10 a
			// block counts if its centre is within 13 blocks horizontally and its Y is between 16
			// below and 48 above the centre.
			double r = rules.radius() + 3;
			return dx * dx + dz * dz <= r * r && p.getY() >= center.y - 16 && p.getY() <= center.y + 48;
		}
	}

	/** Keyed by the challenged: one open challenge each. */
	private static final Map<UUID, Challenge> PENDING = new HashMap<>();
	/**
	 * Both participants map to the same Duel object, while ACTIVE holds each duel once so tick and
	 * protectedAt can iterate without duplicates.
	 */
	private static final Map<UUID, Duel> BY_PLAYER = new HashMap<>();
	private static final List<Duel> ACTIVE = new ArrayList<>();

	public static boolean inDuel(Player p) {
		return BY_PLAYER.containsKey(p.getUUID());
	}

	public static Relation relation(Player a, Player b) {
		Duel da = BY_PLAYER.get(a.getUUID()), db = BY_PLAYER.get(b.getUUID());
		if (da == null && db == null)
			return Relation.NONE;
		if (da != null && da == db)
			return da.phase == Phase.FIGHT ? Relation.OPPONENTS : Relation.SEPARATED;
		return Relation.SEPARATED;
	}

	/**
	 * True during COUNTDOWN and ROUND_END, the phases in which place or the round flow holds
	 * players still.
	 */
	public static boolean frozen(Player p) {
		Duel d = BY_PLAYER.get(p.getUUID());
		return d != null && d.phase != Phase.FIGHT;
	}

	/**
	 * Linear scan over every active duel, so each block check costs one protects call per duel.
	 */
	public static boolean protectedAt(Level level, BlockPos pos) {
		for (Duel d : ACTIVE)
			if (d.protects(level, pos))
				return true;
		return false;
	}

	// ------------------------------------------------------------- what may be THROWN

	/**
	 * Null if permitted, empty while the fight has not begun. A combat move
	 * needs an allowed weapon in the main hand.
	 */
	@Nullable
	public static String denyReason(ServerPlayer sp, Ability a) {
		// Callers must tell null, which allows the ability, from the empty string, which blocks it
		// without a reason key; any other value is a reason key.
		Duel d = BY_PLAYER.get(sp.getUUID());
		if (d == null)
			return null;
		if (d.phase != Phase.FIGHT)
			return "";
		// Combat moves are judged only by the main-hand weapon and return here, so the powers
		// setting never blocks them.
		if (CombatMoves.isMove(a.id))
			return DuelItems.allowed(d.rules.items(), sp.getMainHandItem()) ? null : "duel_weapon";
		if (d.rules.powers() == DuelRules.POWERS_NONE)
			return "duel_no_powers";
		if (a.signature && d.rules.powers() == DuelRules.POWERS_NO_SIGNATURES)
			return "duel_ultimate";
		return null;
	}

	public static boolean blocksAbility(ServerPlayer sp, Ability a) {
		return denyReason(sp, a) != null;
	}

	public static boolean itemAllowed(Player p, ItemStack s) {
		Duel d = BY_PLAYER.get(p.getUUID());
		return d == null || DuelItems.allowed(d.rules.items(), s);
	}

	// --------------------------------------------------------------- challenge

	@Nullable
	public static UUID challengerOf(ServerPlayer target) {
		Challenge c = PENDING.get(target.getUUID());
		return c == null ? null : c.from;
	}

	/**
	 * Checks run in order: both players can fight, the target has no unexpired challenge, and the
	 * offered slots pass snapshot; only then is the Challenge stored and both players notified.
	 */
	public static void challenge(ServerPlayer from, UUID targetId, DuelRules rules, List<Integer> slots) {
		ServerPlayer to = from.server.getPlayerList().getPlayer(targetId);
		String err = canFight(from, to);
		if (err != null) {
			tell(from, "duel.eminence.err." + err);
			return;
		}
		// An expired entry does not count as busy; the put below simply overwrites it.
		if (PENDING.containsKey(targetId) && PENDING.get(targetId).expires > now(from)) {
			tell(from, "duel.eminence.err.busy");
			return;
		}
		List<ItemStack> stake = snapshot(from, slots);
		if (stake == null) {
			tell(from, "duel.eminence.err.stake");
			return;
		}

		// The slots list is copied so later changes to the caller's list cannot alter what
		// stillHolds checks against.
		Challenge c = new Challenge(from.getUUID(), targetId, rules, List.copyOf(slots), stake,
				now(from) + CHALLENGE_TICKS);
		PENDING.put(targetId, c);

		from.sendSystemMessage(Component.translatable("duel.eminence.sent", to.getDisplayName())
				.withStyle(ChatFormatting.GRAY));

		Component view = Component.translatable("duel.eminence.button.view")
				.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/duel accept"))
						.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
								Component.translatable("duel.eminence.button.view.tip"))));
		Component no = Component.translatable("duel.eminence.button.decline")
				.withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
						.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/duel decline")));
		// rules.minutes() is used as an index into DuelRules.MINUTES, so it must stay within that
		// array's bounds.
		to.sendSystemMessage(Component
				.translatable("duel.eminence.received", from.getDisplayName(), rules.roundCount(),
						DuelRules.MINUTES[rules.minutes()])
				.withStyle(ChatFormatting.GOLD).append(" ").append(view).append(" ").append(no));
		to.level().playSound(null, to.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS,
				0.8F, 1.2F);
		sendInvite(to, c, false);
	}

	/** Opens (or re-opens) the invite prompt. */
	public static void view(ServerPlayer to) {
		Challenge c = PENDING.get(to.getUUID());
		// Expired challenges are dropped lazily here as well as in tick.
		if (c == null || c.expires < now(to)) {
			PENDING.remove(to.getUUID());
			tell(to, "duel.eminence.err.none");
			return;
		}
		sendInvite(to, c, true);
	}

	private static void sendInvite(ServerPlayer to, Challenge c, boolean open) {
		ServerPlayer from = to.server.getPlayerList().getPlayer(c.from);
		String name = from == null ? "?" : from.getGameProfile().getName();
		// Remaining time is sent in whole seconds and clamped at zero; for example 1000 ticks left
		// gives 50.
		PacketDistributor.sendToPlayer(to, new Payloads.DuelInvite(c.from, name, c.rules, c.stake,
				(int) Math.max(0, (c.expires - now(to)) / 20), open));
	}

	public static void decline(ServerPlayer to) {
		Challenge c = PENDING.remove(to.getUUID());
		if (c == null) {
			tell(to, "duel.eminence.err.none");
			return;
		}
		ServerPlayer from = to.server.getPlayerList().getPlayer(c.from);
		tell(to, "duel.eminence.declined_you");
		if (from != null)
			from.sendSystemMessage(
					Component.translatable("duel.eminence.declined", to.getDisplayName()).withStyle(ChatFormatting.GRAY));
		// Sends an invite payload with an empty name, no stake and zero seconds left to the
		// declining player after the challenge has been removed.
		PacketDistributor.sendToPlayer(to,
				new Payloads.DuelInvite(c.from, "", c.rules, List.of(), 0, false));
	}

	/** Accepting takes inventory: it has to be re-checked at this very instant. */
	public static void answer(ServerPlayer to, UUID fromId, boolean accept, List<Integer> slots) {
		// The fromId check stops an answer aimed at an older challenger from accepting a newer
		// challenge from someone else.
		Challenge c = PENDING.get(to.getUUID());
		if (c == null || !c.from.equals(fromId) || c.expires < now(to)) {
			PENDING.remove(to.getUUID());
			tell(to, "duel.eminence.err.none");
			return;
		}
		if (!accept) {
			decline(to);
			return;
		}
		ServerPlayer from = to.server.getPlayerList().getPlayer(c.from);
		// from may be null if the challenger went offline; canFight reports that as no_player
		// before anything uses from.
		String err = canFight(to, from);
		if (err != null) {
			tell(to, "duel.eminence.err." + err);
			return;
		}
		List<ItemStack> mine = snapshot(to, slots);
		if (mine == null) {
			tell(to, "duel.eminence.err.stake");
			return;
		}
		// Compares the challenger's current slots with the snapshot taken at challenge time, count
		// included, so items swapped or used since the offer cancel the deal for both players.
		if (!stillHolds(from, c.slots, c.stake)) {
			PENDING.remove(to.getUUID());
			tell(to, "duel.eminence.err.stake_changed");
			tell(from, "duel.eminence.err.stake_changed");
			return;
		}

		// The challenge is removed before any inventory moves, so the same challenge cannot be
		// accepted twice.
		PENDING.remove(to.getUUID());
		// Both stakes go into escrow now.
		take(from, c.slots);
		// The acceptor's slots were validated by snapshot earlier in this same call, so take moves
		// exactly what was offered.
		take(to, slots);
		start(from, to, c.rules);
	}

	/**
	 * Clears the leaving player both as a target and as a challenger; a running duel is finished
	 * in favour of the opponent with reason "left".
	 */
	public static void onLogout(ServerPlayer sp) {
		PENDING.remove(sp.getUUID());
		PENDING.values().removeIf(c -> c.from.equals(sp.getUUID()));

		Duel d = BY_PLAYER.get(sp.getUUID());
		if (d != null)
			finish(sp.server, d, d.other(sp.getUUID()), "left");
	}

	public static void forfeit(ServerPlayer sp) {
		Duel d = BY_PLAYER.get(sp.getUUID());
		if (d == null) {
			tell(sp, "duel.eminence.err.not_in_duel");
			return;
		}
		finish(sp.server, d, d.other(sp.getUUID()), "forfeit");
	}

	// ------------------------------------------------------------------ fight

	@Nullable
	private static String canFight(ServerPlayer me, @Nullable ServerPlayer other) {
		// other == me is a reference comparison, which rejects challenging oneself.
		if (other == null || other == me)
			return "no_player";
		if (inDuel(me) || inDuel(other))
			return "in_duel";
		if (me.isCreative() || me.isSpectator() || other.isCreative() || other.isSpectator())
			return "gamemode";
		// Different levels are rejected before distanceTo, which is only compared within one level
		// here; RANGE is in blocks.
		if (me.level() != other.level() || me.distanceTo(other) > RANGE)
			return "far";
		if (!me.isAlive() || !other.isAlive())
			return "no_player";
		return null;
	}

	/**
	 * Returns null if there are more than MAX_STAKE slots, duplicates, a slot outside 0 to 35, an
	 * empty slot or slime gear; otherwise returns copies in slot order. An empty list is valid and
	 * means no stake.
	 */
	@Nullable
	private static List<ItemStack> snapshot(ServerPlayer sp, List<Integer> slots) {
		if (slots.size() > MAX_STAKE || new HashSet<>(slots).size() != slots.size())
			return null;
		List<ItemStack> out = new ArrayList<>();
		for (int s : slots) {
			if (s < 0 || s >= 36)
				return null;
			ItemStack st = sp.getInventory().getItem(s);
			if (st.isEmpty() || SlimeGear.isSlime(st))
				return null;
			out.add(st.copy());
		}
		return out;
	}

	/**
	 * Assumes slots and stake have the same length and order, as built by challenge from snapshot.
	 */
	private static boolean stillHolds(ServerPlayer sp, List<Integer> slots, List<ItemStack> stake) {
		for (int i = 0; i < slots.size(); i++)
			if (!ItemStack.matches(sp.getInventory().getItem(slots.get(i)), stake.get(i)))
				return false;
		return true;
	}

	/**
	 * Moves copies of the staked stacks into the player's escrow and empties the slots; empty
	 * slots are skipped, and broadcastChanges pushes the new inventory to the client.
	 */
	private static void take(ServerPlayer sp, List<Integer> slots) {
		ShadowData d = ShadowService.data(sp);
		for (int s : slots) {
			ItemStack st = sp.getInventory().getItem(s);
			if (st.isEmpty())
				continue;
			d.escrow().add(st.copy());
			sp.getInventory().setItem(s, ItemStack.EMPTY);
		}
		sp.inventoryMenu.broadcastChanges();
	}

	/**
	 * Stacks that do not fit in the inventory are dropped at the player as item entities instead
	 * of being lost.
	 */
	private static void giveAll(ServerPlayer to, List<ItemStack> stacks) {
		for (ItemStack st : stacks) {
			ItemStack c = st.copy();
			if (!to.getInventory().add(c)) {
				to.drop(c, false);
			}
		}
		to.inventoryMenu.broadcastChanges();
	}

	/** Gives back anything left in escrow while not in a duel. */
	public static void returnStranded(ServerPlayer sp) {
		// Skipped during a duel so escrow that is currently staked is not handed back.
		if (inDuel(sp))
			return;
		ShadowData d = ShadowService.data(sp);
		if (d.escrow().isEmpty())
			return;
		List<ItemStack> back = new ArrayList<>(d.escrow());
		d.escrow().clear();
		giveAll(sp, back);
		tell(sp, "duel.eminence.returned");
	}

	/**
	 * The arena centre is the midpoint of the two players, and each start spot lies half their
	 * distance from it along the line between them, clamped to between 3 and 45% of the radius;
	 * for example players 20 apart with radius 16 give half 10, clamped to 7.2.
	 */
	private static void start(ServerPlayer a, ServerPlayer b, DuelRules rules) {
		ServerLevel level = a.serverLevel();
		Vec3 pa = a.position(), pb = b.position();
		Vec3 center = pa.add(pb).scale(0.5);
		Vec3 dir = new Vec3(pb.x - pa.x, 0, pb.z - pa.z);
		// Players standing on the same spot get the +X direction so normalize never divides by
		// zero.
		dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : dir.normalize();
		double half = Mth.clamp(pa.distanceTo(pb) / 2, 3, rules.radius() * 0.45);
		Vec3 sa = ground(level, a, center.subtract(dir.scale(half)));
		Vec3 sb = ground(level, b, center.add(dir.scale(half)));

		Duel d = new Duel(a.getUUID(), b.getUUID(), rules, level.dimension(), center, sa, sb);
		ACTIVE.add(d);
		BY_PLAYER.put(a.getUUID(), d);
		BY_PLAYER.put(b.getUUID(), d);

		for (ServerPlayer p : List.of(a, b))
			p.sendSystemMessage(Component.translatable("duel.eminence.started", (p == a ? b : a).getDisplayName(),
					rules.roundCount()).withStyle(ChatFormatting.GOLD));

		prepareRound(a.server, d);
	}

	/**
	 * Scans from 4 blocks above down to 8 below for a sturdy-topped floor with two non-colliding
	 * blocks over it; if none is found the player's current position is used as their spot.
	 */
	private static Vec3 ground(ServerLevel level, ServerPlayer who, Vec3 at) {
		BlockPos base = BlockPos.containing(at);
		for (int dy = 4; dy >= -8; dy--) {
			BlockPos feet = base.above(dy);
			if (level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)
					&& level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
					&& level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty())
				return new Vec3(at.x, feet.getY(), at.z);
		}
		return who.position();
	}

	/**
	 * Every round starts the same way: both placed on their spots, healed, fed,
	 * mana refilled and cooldowns cleared.
	 */
	private static void prepareRound(MinecraftServer server, Duel d) {
		// Resetting phase and timer first makes every later round restart the countdown exactly as
		// the first one.
		d.phase = Phase.COUNTDOWN;
		d.timer = COUNTDOWN;
		for (UUID u : List.of(d.a, d.b)) {
			ServerPlayer p = server.getPlayerList().getPlayer(u);
			if (p == null)
				continue;

			// Any channelled ability is cancelled before teleporting and healing so it cannot
			// carry into the new round.
			ShadowService.cancelChannel(p);
			place(p, d, true);
			p.removeAllEffects();
			p.clearFire();
			p.fallDistance = 0;
			p.setHealth(p.getMaxHealth());
			p.getFoodData().setFoodLevel(20);
			p.getFoodData().setSaturation(5);

			ShadowData sd = ShadowService.data(p);
			ShadowCharacter ch = ShadowCharacters.get(sd.active());
			// Mana is refilled only when the active character resolves; cooldowns are cleared
			// either way.
			if (ch != null)
				sd.setMana(ShadowService.maxMana(ch, sd.current()));
			sd.clearCooldowns();
			ShadowService.sync(p);

		}
		hud(server, d);
	}

	/**
	 * With force the player is always teleported and turned to face the opponent's spot; without
	 * it, only when more than 0.3 blocks away horizontally, since 0.09 is 0.3 squared.
	 */
	private static void place(ServerPlayer p, Duel d, boolean force) {
		Vec3 spot = d.isA(p.getUUID()) ? d.spotA : d.spotB;
		Vec3 other = d.isA(p.getUUID()) ? d.spotB : d.spotA;

		// Leave players alone unless they actually left the spot.
		double dx = p.getX() - spot.x, dz = p.getZ() - spot.z;
		if (!force && dx * dx + dz * dz < 0.09)
			return;
		// The -90 shifts to Minecraft yaw, where 0 faces +Z, so each player faces the other spot.
		float yaw = (float) (Mth.atan2(other.z - spot.z, other.x - spot.x) * Mth.RAD_TO_DEG) - 90;
		// A non-forced snap keeps the player's own view angles, so countdown corrections do not
		// jerk the camera.
		p.teleportTo(p.serverLevel(), spot.x, spot.y, spot.z, force ? yaw : p.getYRot(), force ? 0 : p.getXRot());
		p.setDeltaMovement(Vec3.ZERO);
	}

	// ------------------------------------------------------------------- tick

	public static void tick(MinecraftServer server) {
		// Uses overworld game time, the same clock now() uses for challenge expiry.
		long now = server.overworld().getGameTime();
		PENDING.values().removeIf(c -> c.expires < now);

		// Iterates a copy because finish removes duels from ACTIVE during the loop.
		for (Duel d : new ArrayList<>(ACTIVE)) {
			ServerPlayer a = server.getPlayerList().getPlayer(d.a);
			ServerPlayer b = server.getPlayerList().getPlayer(d.b);
			// a is checked first, so if both players are gone in the same tick b is named winner.
			if (gone(a, d)) {
				finish(server, d, d.b, "left");
				continue;
			}
			if (gone(b, d)) {
				finish(server, d, d.a, "left");
				continue;
			}

			switch (d.phase) {
				case COUNTDOWN -> {
					place(a, d, false);
					place(b, d, false);
					// With a 60 tick countdown the titles read 3, 2 and 1 at timers 60, 40 and 20.
					if (d.timer % 20 == 0 && d.timer > 0)
						title(List.of(a, b), Component.literal(String.valueOf(d.timer / 20)).withStyle(ChatFormatting.GOLD),
								Component.translatable("duel.eminence.round", d.round, d.rules.roundCount()), SoundEvents.NOTE_BLOCK_HAT.value(), 1);
					// Pre-decrement means the fight starts on the tick the timer reaches zero,
					// exactly COUNTDOWN ticks after prepareRound.
					if (--d.timer <= 0) {
						d.phase = Phase.FIGHT;
						d.ticksLeft = d.rules.roundTicks();
						title(List.of(a, b), Component.translatable("duel.eminence.fight").withStyle(ChatFormatting.RED),
								Component.empty(), SoundEvents.RAID_HORN.value(), 0.6f);
					}
				}
				case FIGHT -> {
					keepInside(a, d);
					keepInside(b, d);
					if (--d.ticksLeft <= 0) {
						// On time, the healthier side takes the round; near-equal health is a draw.
						float fa = a.getHealth() / a.getMaxHealth();
						float fb = b.getHealth() / b.getMaxHealth();
						endRound(server, d, Math.abs(fa - fb) < 0.01f ? null : fa > fb ? d.a : d.b, "time");
					}
				}
				case ROUND_END -> {
					if (--d.timer <= 0) {
						int need = d.rules.winsNeeded();
						// Besides either side reaching winsNeeded, the duel ends once played
						// reaches twice the round count, which bounds how many drawn rounds can be
						// played.
						boolean over = d.winsA >= need || d.winsB >= need || d.played >= d.rules.roundCount() * 2;
						if (!over) {
							d.round++;
							prepareRound(server, d);
						} else
							finish(server, d, d.winsA == d.winsB ? null : d.winsA > d.winsB ? d.a : d.b, "won");
					}
				}
			}

			// finish may have removed the duel earlier in this tick, so no ring or HUD is sent for
			// it.
			if (ACTIVE.contains(d)) {
				if (now % 4 == 0)
					ring(server, d);
				if (now % 5 == 0)
					hud(server, d);
			}
		}
	}

	/** Offline, in another dimension, or far outside the ring. */
	private static boolean gone(@Nullable ServerPlayer p, Duel d) {
		// Beyond three times the ring radius counts as having left; with radius 10 that is 30
		// blocks from the centre.
		if (p == null || p.level().dimension() != d.dim)
			return true;
		double dx = p.getX() - d.center.x, dz = p.getZ() - d.center.z;
		return dx * dx + dz * dz > Math.pow(d.rules.radius() * 3, 2);
	}

	private static void keepInside(ServerPlayer p, Duel d) {
		double dx = p.getX() - d.center.x, dz = p.getZ() - d.center.z;
		double r = d.rules.radius();
		double dist = Math.sqrt(dx * dx + dz * dz);
		if (dist <= r)
			return;
		// k rescales the offset to one block inside the edge; with radius 10 and a player 12
		// blocks out, k is 0.75 and the player lands 9 blocks from the centre, then is pushed
		// towards it.
		double k = (r - 1) / dist;
		p.teleportTo(p.serverLevel(), d.center.x + dx * k, p.getY(), d.center.z + dz * k, p.getYRot(), p.getXRot());
		Push.set(p, -dx / dist * 0.4, 0.2, -dz / dist * 0.4);
		p.displayClientMessage(Component.translatable("duel.eminence.edge").withStyle(ChatFormatting.RED), true);
	}

	/** Draws the ring's outline in particles, slowly spinning. */
	private static void ring(MinecraftServer server, Duel d) {
		// About four particles per block of radius, rotated by a spin angle that grows 0.01
		// radians per game tick and wraps every 360 ticks.
		ServerLevel level = server.getLevel(d.dim);
		if (level == null)
			return;
		double r = d.rules.radius();
		int n = (int) (r * 4);
		float spin = (level.getGameTime() % 360) * 0.01f;
		DustParticleOptions dust = new DustParticleOptions(new Vector3f(0.62f, 0.38f, 1.0f), 1.4f);
		for (int i = 0; i < n; i++) {
			double ang = spin + i * Math.PI * 2 / n;
			double x = d.center.x + Math.cos(ang) * r, z = d.center.z + Math.sin(ang) * r;
			int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
					Mth.floor(x), Mth.floor(z));
			// Particles follow the terrain top only when it is within 8 blocks of the centre
			// height, so walls and pits fall back to the centre's level.
			double y = Math.abs(top - d.center.y) < 8 ? top : d.center.y;

			level.sendParticles(dust, x, y + 0.2, z, 1, 0, 0.1, 0, 0);
			if (i % 2 == 0)
				level.sendParticles(dust, x, y + 1.6, z, 1, 0, 0.1, 0, 0);
		}
	}

	/**
	 * Swallows lethal damage to a duelist; during the fight it ends the round
	 * in the opponent's favour.
	 *
	 * @return true if swallowed.
	 */
	public static boolean onLethal(ServerPlayer victim) {
		// Any duelist is left at 1 health even outside FIGHT, so nobody dies while in a duel; only
		// in FIGHT does this also end the round.
		Duel d = BY_PLAYER.get(victim.getUUID());
		if (d == null)
			return false;
		victim.setHealth(1);
		if (d.phase == Phase.FIGHT)
			endRound(victim.server, d, d.other(victim.getUUID()), "down");
		return true;
	}

	private static void endRound(MinecraftServer server, Duel d, @Nullable UUID winner, String why) {
		d.phase = Phase.ROUND_END;
		d.timer = ROUND_END;
		// played is incremented for draws too, which the end check in tick relies on.
		d.played++;
		if (winner != null) {
			if (winner.equals(d.a)) d.winsA++;
			else d.winsB++;
		}

		ServerPlayer a = server.getPlayerList().getPlayer(d.a);
		ServerPlayer b = server.getPlayerList().getPlayer(d.b);
		for (ServerPlayer p : List.of(a, b)) {
			ShadowService.cancelChannel(p);
			boolean mine = winner != null && winner.equals(p.getUUID());
			int my = d.isA(p.getUUID()) ? d.winsA : d.winsB;
			int their = d.isA(p.getUUID()) ? d.winsB : d.winsA;
			Component head = winner == null ? Component.translatable("duel.eminence.round_draw").withStyle(ChatFormatting.GRAY)
					: Component
							.translatable(mine ? "duel.eminence.round_won" : "duel.eminence.round_lost")
							.withStyle(mine ? ChatFormatting.GREEN : ChatFormatting.RED);
			// Each player gets a personal title with their own score first and the translated
			// reason for the round's end.
			title(List.of(p), head,
					Component.translatable("duel.eminence.score", my, their, Component.translatable("duel.eminence.why." + why)),
					mine ? SoundEvents.PLAYER_LEVELUP : SoundEvents.ANVIL_LAND, mine ? 0.8f : 0.4f);
		}
		hud(server, d);
	}

	private static void finish(MinecraftServer server, Duel d, @Nullable UUID winner, String why) {
		// The duel is unregistered first so inDuel is false by the time returnStranded or other
		// hooks see these players.
		ACTIVE.remove(d);
		BY_PLAYER.remove(d.a);
		BY_PLAYER.remove(d.b);

		ServerPlayer a = server.getPlayerList().getPlayer(d.a);
		ServerPlayer b = server.getPlayerList().getPlayer(d.b);
		// Escrow is read and cleared only for online players; an offline player's escrow is left
		// in place.
		List<ItemStack> potA = a == null ? List.of() : new ArrayList<>(ShadowService.data(a).escrow());
		List<ItemStack> potB = b == null ? List.of() : new ArrayList<>(ShadowService.data(b).escrow());
		if (a != null)
			ShadowService.data(a).escrow().clear();
		if (b != null)
			ShadowService.data(b).escrow().clear();

		// A draw returns each side its own stake.
		if (winner == null) {
			if (a != null) giveAll(a, potA);
			if (b != null) giveAll(b, potB);
		} else {
			// Both pots go to the winner, challenger's stake first.
			ServerPlayer w = winner.equals(d.a) ? a : b;
			List<ItemStack> all = new ArrayList<>(potA);
			all.addAll(potB);
			if (w != null) giveAll(w, all);
		}

		for (ServerPlayer p : new ServerPlayer[] { a, b }) {
			if (p == null)
				continue;
			ShadowService.cancelChannel(p);
			p.removeAllEffects();
			p.setHealth(p.getMaxHealth());
			// Food is raised to at least 14 but never lowered.
			p.getFoodData().setFoodLevel(Math.max(p.getFoodData().getFoodLevel(), 14));

			boolean won = winner != null && winner.equals(p.getUUID());
			// Draws record no result; otherwise each side records a win or a loss.
			if (winner != null)
				ShadowService.data(p).addDuelResult(won);
			if (won)
				Achievements.grant(p, "duelist");

			Component head = winner == null ? Component.translatable("duel.eminence.draw").withStyle(ChatFormatting.GRAY)
					: Component.translatable(won ? "duel.eminence.victory" : "duel.eminence.defeat")
							.withStyle(won ? ChatFormatting.GOLD : ChatFormatting.DARK_RED);
			int my = d.isA(p.getUUID()) ? d.winsA : d.winsB;
			int their = d.isA(p.getUUID()) ? d.winsB : d.winsA;
			title(List.of(p), head,
					Component.translatable("duel.eminence.final", my, their,
							Component.translatable("duel.eminence.end." + why)),
					won ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.WITHER_DEATH, won ? 1 : 0.25f);
			ShadowService.sync(p);
			// Sends the NONE HUD payload to each online participant once the duel is over.
			PacketDistributor.sendToPlayer(p, Payloads.DuelHud.NONE);
		}

		// Players near the winner are told the result.
		if (winner != null && a != null && b != null) {
			// Announcement and firework need both players online; every player in the winner's
			// level within 96 blocks gets the message, with the higher score first.
			ServerPlayer w = winner.equals(d.a) ? a : b, l = w == a ? b : a;
			Component msg = Component.translatable("duel.eminence.announce", w.getDisplayName(), l.getDisplayName(),
					Math.max(d.winsA, d.winsB), Math.min(d.winsA, d.winsB)).withStyle(ChatFormatting.GOLD);
			for (ServerPlayer o : w.serverLevel().players())
				if (o.distanceTo(w) < 96)
					o.sendSystemMessage(msg);

			// A firework for the winner.
			var fw = new FireworkRocketEntity(w.level(),
					w.getX(), w.getY() + 1.0, w.getZ(), firework());
			w.level().addFreshEntity(fw);
		}
	}

	/**
	 * Builds a rocket item with flight duration 1 and one star explosion with trail and twinkle,
	 * used only to spawn the winner's firework.
	 */
	private static ItemStack firework() {
		var s = new ItemStack(Items.FIREWORK_ROCKET);
		s.set(DataComponents.FIREWORKS,
				new Fireworks(1, List.of(
						new FireworkExplosion(
								FireworkExplosion.Shape.STAR,
								IntList.of(0x9B6BFF, 0xFFD27A),
								IntList.of(0xFFFFFF), true, true))));
		return s;
	}

	/**
	 * Each online participant gets their own view: opponent entity id or -1 if offline, their own
	 * wins first, and the fight clock during FIGHT or the phase timer otherwise.
	 */
	private static void hud(MinecraftServer server, Duel d) {
		for (UUID u : List.of(d.a, d.b)) {
			ServerPlayer p = server.getPlayerList().getPlayer(u);
			ServerPlayer o = server.getPlayerList().getPlayer(d.other(u));
			if (p == null)
				continue;
			boolean isA = d.isA(u);
			PacketDistributor.sendToPlayer(p, new Payloads.DuelHud(d.phase.ordinal() + 1,
					o == null ? -1 : o.getId(), d.round, d.rules.roundCount(), isA ? d.winsA : d.winsB,
					isA ? d.winsB : d.winsA, d.phase == Phase.FIGHT ? d.ticksLeft : d.timer,
					(float) d.center.x, (float) d.center.z, d.rules.radius()));
		}
	}

	/**
	 * Title timing is 2 ticks fade in, 22 ticks stay and 8 ticks fade out; null entries are
	 * skipped so callers may pass offline players.
	 */
	private static void title(List<ServerPlayer> to, Component title, Component sub, SoundEvent sound, float volume) {
		for (ServerPlayer p : to) {
			if (p == null)
				continue;
			p.connection.send(new ClientboundSetTitlesAnimationPacket(2, 22, 8));
			p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
			p.connection.send(new ClientboundSetTitleTextPacket(title));
			p.playNotifySound(sound, SoundSource.PLAYERS, volume, 1);
		}
	}

	private static void tell(@Nullable ServerPlayer p, String key) {
		if (p != null)
			p.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GRAY));
	}

	/**
	 * Overworld time is used so expiry is measured on one clock whatever dimension the player is
	 * in.
	 */
	private static long now(ServerPlayer p) {
		return p.server.overworld().getGameTime();
	}
}
