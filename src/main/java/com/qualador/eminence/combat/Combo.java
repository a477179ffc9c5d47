package com.qualador.eminence.combat;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Marks;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.util.Push;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side combo system: every landed hit feeds a per-attacker chain on the target, and
 * ability roles apply stuns, knockdowns, launches, wall splats, bounces and mark detonations.
 * Players caught in a lock are told about it via {@link Payloads.ComboLock} and may spend a
 * burst to break out.
 */
public final class Combo {
	public static final int CHAIN_WINDOW = 60; // 3 s between hits keeps a combo alive
	public static final int PLAYER_LIMIT = 16;
	public static final int BURST_COOLDOWN = 300;
	public static final int IMMUNE_TICKS = 40;
	public static final String BURST_ID = "combat_burst";
	// callout events
	public static final int WALL = 5;
	public static final int BOUNCE = 6;
	public static final int DETONATE = 7;
	public static final int FINISH = 8;
	public static final int COUNTER = 10;
	public static final int PICKUP = 11;
	public static final int BROKE = 12;
	public static final int LIMIT = 13;
	// lock kinds sent to the client
	public static final int LOCK_NONE = 0;
	public static final int LOCK_STUN = 1;
	public static final int LOCK_DOWN = 2;
	public static final int LOCK_AIR = 3;

	private static final class State {
		long stunUntil;
		long downUntil;
		long immuneUntil;
		long markUntil;
		long wallUntil;
		long bounceUntil;
		UUID markBy;
		UUID wallBy;
		UUID bounceBy;
		String markChar;
	}

	private static final class Chain {
		int hits;
		/**
		 * Starting far in the past makes the first chain() call see a lapsed window, and lastCount
		 * of -1 makes the first hit count.
		 */
		long last = -1000L;
		long lastCount = -1L;
		boolean bounced;
		boolean picked;
	}

	private static final Map<UUID, State> STATES = new HashMap<>();
	private static final Map<UUID, Map<UUID, Chain>> CHAINS = new HashMap<>();
	private static final Map<String, Long> MOVED = new HashMap<>();

	private Combo() {}

	/**
	 * Creates a state on demand. The query methods use get() so that reading never creates one.
	 */
	private static State st(LivingEntity e) {
		return STATES.computeIfAbsent(e.getUUID(), k -> new State());
	}

	private static long now(LivingEntity e) {
		return e.level().getGameTime();
	}

	/** The attacker's chain on the target; reset once the chain window has lapsed. */
	private static Chain chain(ServerPlayer att, LivingEntity t) {
		Chain c = CHAINS.computeIfAbsent(att.getUUID(), k -> new HashMap<>())
				.computeIfAbsent(t.getUUID(), k -> new Chain());
		if (now(t) - c.last > CHAIN_WINDOW) {
			c.hits = 0;
			c.picked = false;
			c.bounced = false;
		}
		return c;
	}

	public static boolean stunned(LivingEntity e) {
		State s = STATES.get(e.getUUID());
		return s != null && now(e) < s.stunUntil;
	}

	public static boolean down(LivingEntity e) {
		State s = STATES.get(e.getUUID());
		return s != null && now(e) < s.downUntil;
	}

	public static boolean locked(LivingEntity e) {
		return stunned(e) || down(e);
	}

	private static boolean immune(LivingEntity e) {
		State s = STATES.get(e.getUUID());
		return s != null && now(e) < s.immuneUntil;
	}

	/** Whether new control effects may move the target. */
	private static boolean movable(LivingEntity t) {
		return AirCombo.launchable(t) && !immune(t);
	}

	private static String charOf(ServerPlayer p) {
		ShadowCharacter ch = ShadowService.character(p);
		return ch == null ? "" : ch.id;
	}

	private static boolean markedFor(ServerPlayer att, LivingEntity t) {
		State s = STATES.get(t.getUUID());
		// A mark pays out to any attacker playing the character that placed it, not only the
		// player who placed it.
		if (s != null && now(t) < s.markUntil && charOf(att).equals(s.markChar)) return true;
		return "beta".equals(charOf(att)) && Marks.isMarked(t);
	}

	/** Anti-stack: later hits in a chain give shorter stuns and knockdowns. */
	private static float decay(LivingEntity t, int hits) {
		// Example: a player at 5 hits gets 1 - 0.35 = 0.65, so a 30-tick knockdown becomes 20
		// (19.5 rounded). Players reach the 0.3 floor at 10 hits; mobs reach the 0.5 floor after
		// about 17.
		return t instanceof Player ? Math.max(0.3f, 1f - hits * 0.07f) : Math.max(0.5f, 1f - hits * 0.03f);
	}

	public static float damageFactor(ServerPlayer att, LivingEntity t, String abilityId) {
		ComboRoles.Entry e = ComboRoles.of(abilityId);
		Chain c = chain(att, t);
		float m = 1f;
		// PIERCE into a stunned target is a counter-hit, unless one was just scored
		if (e.has(ComboRoles.Role.PIERCE) && stunned(t)) {
			// Counter keys share MOVED with movement keys and are told apart by the "C|" prefix.
			// The 12-tick check here matches the one in apply().
			Long countered = MOVED.get("C|" + att.getUUID() + "|" + t.getUUID() + "|" + abilityId);
			if (countered == null || now(t) - countered > 12) m *= 1.3f;
		}
		// juggle / knockdown: the combo's reward
		if (e.has(ComboRoles.Role.JUGGLE) && AirCombo.juggled(t)) m *= 1.15f;
		if (down(t)) m *= (e.has(ComboRoles.Role.OTG) ? 1.25f : 0.7f);
		// detonation payoff
		if (e.has(ComboRoles.Role.DETONATE) && markedFor(att, t)) m *= 1.4f;
		// finisher wants a long combo behind it
		if (e.has(ComboRoles.Role.FINISHER)) m *= 1f + Math.min(0.6f, c.hits * 0.04f);
		// anti-stack limiter: scaling compresses as the chain climbs
		if (t instanceof Player) m *= Math.max(0.35f, 1f - c.hits * 0.06f);
		return m;
	}

	/** Plain-hit hook: every landed hit feeds the chain so scaling works for non-ability hits. */
	public static void afterPlainHit(ServerPlayer att, LivingEntity t) {
		apply(att, t, "", ComboRoles.PLAIN);
	}

	/** Ability-hit hook: returns nothing — statuses attach to the target. */
	public static void afterHit(ServerPlayer att, LivingEntity t, String abilityId) {
		apply(att, t, abilityId, ComboRoles.of(abilityId));
	}

	private static void apply(ServerPlayer att, LivingEntity t, String abilityId, ComboRoles.Entry e) {
		if (t == att) return;
		if (!t.isAlive()) {
			// Hits on a dead target only report a finisher; the chain is not touched.
			if (e.has(ComboRoles.Role.FINISHER)) callout(att, FINISH);
			return;
		}
		long now = now(t);
		Chain c = chain(att, t);
		// A chain counts at most one hit per game tick, so an ability that lands several times in
		// the same tick adds one hit, not several.
		if (c.lastCount != now) { c.hits++; c.lastCount = now; }
		c.last = now;
		ServerLevel sl = (ServerLevel) att.level();
		// anti-stack limiter: too many hits in a chain resets it hard for players
		if (t instanceof Player && c.hits >= PLAYER_LIMIT && !immune(t)) {
			release(t, IMMUNE_TICKS);
			c.hits = 0;
			callout(att, LIMIT);
			return;
		}
		if (e.roles().isEmpty()) return; // plain hits just feed the chain
		boolean canMove = movable(t);
		if (EminenceMod.DEBUG) EminenceMod.LOGGER.info("[eminence] combo {} on {} hits={} air={} ground={} down={} stun={} roles={}",
				abilityId, t.getType().toShortString(), c.hits, AirCombo.juggled(t), t.onGround(), down(t), stunned(t), e.roles());
		float dec = decay(t, c.hits);
		String key = att.getUUID() + "|" + t.getUUID() + "|" + abilityId;
		Long moved = MOVED.get(key);
		// Each key allows one moving role per attacker, target and ability every 12 ticks. The
		// branches below clear moveOk in turn, so their order (pickup, launch, spike, pull, blow)
		// decides which single movement a multi-role hit gets.
		boolean moveOk = canMove && (moved == null || now - moved > 12);
		// PIERCE into a stunned target: counter-hit with a short re-stun
		String ckey = "C|" + key;
		Long countered = MOVED.get(ckey);
		if (e.has(ComboRoles.Role.PIERCE) && stunned(t)
			&& (countered == null || now - countered > 12)) {
			MOVED.put(ckey, now);
			callout(att, COUNTER);
			// The counter re-stun checks canMove, not moveOk, so the 12-tick movement gate does
			// not block it.
			if (canMove) stun(t, Math.round(8 * dec));
			sl.sendParticles(ParticleTypes.ENCHANTED_HIT, t.getX(), t.getY(0.7), t.getZ(), 14, 0.3, 0.3, 0.3, 0.3);
		}
		// detonate the attacker's mark on the target
		if (e.has(ComboRoles.Role.DETONATE) && markedFor(att, t)) {
			State s = st(t);
			s.markUntil = 0;
			int col = ShadowService.character(att) != null ? ShadowService.character(att).color : 0xFFC88AFF;
			ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, t.position().add(0, t.getBbHeight() * 0.5, 0), 0, 0, 0, 2.6f, 10, col);
			sl.sendParticles(ParticleTypes.FLASH, t.getX(), t.getY(0.5), t.getZ(), 1, 0, 0, 0, 0);
			sl.playSound(null, t.blockPosition(), ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 0.7f, 1.3f);
			callout(att, DETONATE);
		}
		// OTG pickup: relaunch a downed body, once per chain
		if (e.has(ComboRoles.Role.OTG) && down(t) && !c.picked && moveOk) {
			c.picked = true;
			st(t).downUntil = 0; // pickup cancels the knockdown
			Push.set(t, 0, 0.8, 0);
			AirCombo.launch(t, att, false);
			MOVED.put(key, now);
			callout(att, PICKUP);
			moveOk = false; // this hit WAS the launch
		}
		// launcher: pops the body up; already juggled bodies get a smaller pop
		if (e.has(ComboRoles.Role.LAUNCH) && moveOk) {
			boolean up = AirCombo.juggled(t);
			Vec3 v = t.getDeltaMovement();
			Push.set(t, v.x * 0.2, up ? 0.8 : 1.0, v.z * 0.2);
			AirCombo.launch(t, att, false);
			MOVED.put(key, now);
			moveOk = false;
		}
		// spike: airborne bodies are driven down and bounce on landing, grounded ones are knocked down
		if (e.has(ComboRoles.Role.SPIKE) && moveOk) {
			if (!t.onGround()) {
				AirCombo.drop(t);
				Push.set(t, 0, -2.4, 0);
				State s = st(t);
				// The spiked body must land within 20 ticks to bounce; otherwise the tick loop
				// does nothing with it.
				s.bounceUntil = now + 20;
				s.bounceBy = att.getUUID();
			} else {
				knockDown(t, Math.round(30 * dec));
			}
			MOVED.put(key, now);
			moveOk = false;
		}
		// pull: carry to a point in front of the attacker, then stun
		if (e.has(ComboRoles.Role.PULL) && moveOk) {
			Vec3 dest = att.position().add(Vec3.directionFromRotation(0, att.getYRot()).scale(1.8));
			Vec3 d = dest.subtract(t.position());
			// Velocity is 32% of the gap to a point 1.8 blocks ahead of the attacker. The stun
			// lasts at least 8 ticks before decay.
			Push.set(t, d.x * 0.32, 0.25 + Math.max(0, d.y) * 0.2, d.z * 0.32);
			stun(t, Math.round(Math.max(8, e.stun()) * dec));
			MOVED.put(key, now);
			moveOk = false;
		}
		// blow: knock away from the attacker and open the wall-splat window
		if (e.has(ComboRoles.Role.BLOW) && moveOk) {
			Vec3 out = t.position().subtract(att.position()).multiply(1, 0, 1);
			// When the two bodies overlap there is no usable direction, so the attacker's facing
			// is used instead.
			out = out.lengthSqr() < 1e-3 ? Vec3.directionFromRotation(0, att.getYRot()) : out.normalize();
			Push.push(t, out.x * 1.4, 0.35, out.z * 1.4);
			State s = st(t);
			s.wallUntil = now + 14;
			s.wallBy = att.getUUID();
			MOVED.put(key, now);
		}
		// knockdown / stun, reduced by stacking
		if (e.has(ComboRoles.Role.DOWN) && canMove) knockDown(t, Math.round(30 * dec));
		if (e.has(ComboRoles.Role.STUN) && canMove && e.stun() > 0)
			stun(t, Math.round(e.stun() * dec));
		// airborne bodies juggle
		if (e.has(ComboRoles.Role.JUGGLE) && AirCombo.juggled(t) && canMove)
			AirCombo.keep(t, att);
		// mark opens the detonation window for the attacker's character
		if (e.has(ComboRoles.Role.MARK)) {
			State s = st(t);
			s.markUntil = now + 120;
			s.markBy = att.getUUID();
			s.markChar = charOf(att);
		}
		// finisher cashes the combo in: callout + knockdown, and the chain resets
		if (e.has(ComboRoles.Role.FINISHER)) { callout(att, FINISH);
			if (canMove) knockDown(t, Math.round(34 * dec));
			// Only the hit count resets. picked and bounced stay set until the chain window
			// lapses.
			c.hits = 0;
		}
	}

	private static void stun(LivingEntity t, int ticks) {
		if (ticks <= 0) return;
		State s = st(t);
		// Taking the max means a shorter new stun never cuts an existing one short.
		s.stunUntil = Math.max(s.stunUntil, now(t) + ticks);
		t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 3, false, false, false));
		if (t instanceof Mob m) m.getNavigation().stop();
		lockNotice(t);
	}

	private static void knockDown(LivingEntity t, int ticks) {
		if (ticks <= 0) return;
		State s = st(t);
		s.downUntil = Math.max(s.downUntil, now(t) + ticks);
		t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9, false, false, false));
		if (t instanceof Mob m) m.getNavigation().stop();
		if (t.level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.CLOUD, t.getX(), t.getY() + 0.1, t.getZ(), 10, 0.4, 0.05, 0.4, 0.04);
			sl.playSound(null, t.blockPosition(), ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 1f, 0.85f);
		}
		lockNotice(t);
	}

	/** Break the combo state and open the anti-stack immunity window. */
	private static void release(LivingEntity t, int immuneTicks) {
		State s = st(t);
		s.wallUntil = 0;
		s.bounceUntil = 0;
		s.downUntil = 0;
		s.stunUntil = 0;
		// While immune, movable() is false, so no stun, knockdown, launch or push can start.
		s.immuneUntil = now(t) + immuneTicks;
		t.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
		AirCombo.drop(t);
		lockNotice(t);
	}

	/** Tells a locked player what holds them, for how long, and whether burst is ready. */
	static void lockNotice(LivingEntity t) {
		if (t instanceof ServerPlayer sp) {
			State s = STATES.get(sp.getUUID());
			long now = now(sp);
			int kind = LOCK_NONE;
			int ticks = 0;
			// A knockdown outranks a stun when both are active.
			if (s != null && now < s.downUntil) {
				kind = LOCK_DOWN;
				ticks = (int) (s.downUntil - now);
			} else if (s != null && now < s.stunUntil) {
				kind = LOCK_STUN;
				ticks = (int) (s.stunUntil - now);
			} else if (AirCombo.juggled(sp)) {
				kind = LOCK_AIR;
				ticks = AirCombo.juggleLeft(sp);
			}
			boolean ready = ShadowService.data(sp).cooldown(BURST_ID) <= 0
					&& ShadowService.data(sp).mana() >= burstCost(sp);
			PacketDistributor.sendToPlayer(sp, new Payloads.ComboLock(kind, ticks, ready));
		}
	}

	private static float burstCost(ServerPlayer sp) {
		ShadowCharacter ch = ShadowService.character(sp);
		// Example: with a max of 200 mana a burst costs 50. A player with no character pays
		// nothing.
		return ch == null ? 0f : ShadowService.maxMana(ch, ShadowService.data(sp).current()) * 0.25f;
	}

	private static void callout(ServerPlayer att, int event) {
		if (EminenceMod.DEBUG)
			EminenceMod.LOGGER.info("[eminence] combo event {} by {}", event, att.getName().getString());
		AirCombo.callout(att, event);
	}

	/** A reversal usable only while stunned, knocked down or juggled. */
	public static boolean burst(ServerPlayer sp) {
		boolean caught = locked(sp) || AirCombo.juggled(sp);
		if (!caught) return false;
		ShadowData d = ShadowService.data(sp);
		float cost = burstCost(sp);
		if (d.cooldown(BURST_ID) > 0 || d.mana() < cost) return false;
		// Creative players skip the mana cost but still get the cooldown.
		if (!sp.isCreative()) d.setMana(d.mana() - cost);
		d.setCooldown(BURST_ID, BURST_COOLDOWN);
		PacketDistributor.sendToPlayer(sp, new Payloads.Cooldown(BURST_ID, BURST_COOLDOWN));
		release(sp, IMMUNE_TICKS);
		ShadowService.grantIframes(sp, 12);
		ServerLevel sl = sp.serverLevel();
		for (LivingEntity o : sl.getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(3.5),
				other -> other != sp && other.isAlive())) {
			Vec3 out = o.position().subtract(sp.position()).multiply(1, 0, 1);
			out = out.lengthSqr() < 1e-3 ? new Vec3(1, 0, 0) : out.normalize();
			Push.push(o, out.x * 1.2, 0.3, out.z * 1.2);
			if (o instanceof ServerPlayer op) {
				Map<UUID, Chain> m = CHAINS.get(op.getUUID());
				if (m != null) m.remove(sp.getUUID());
				callout(op, BROKE);
			}
		}
		// nobody keeps a chain on the player who burst
		for (Map<UUID, Chain> m : CHAINS.values()) m.remove(sp.getUUID());
		ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, sp.position().add(0, 1, 0), 0, 0, 0, 3.5f, 10, -1);
		sl.sendParticles(ParticleTypes.EXPLOSION, sp.getX(), sp.getY(1.0), sp.getZ(), 1, 0, 0, 0, 0);
		sl.playSound(null, sp.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.5f, 1.6f);
		ShadowService.playAnim(sp, "roll_back");
		return true;
	}

	public static void tick(MinecraftServer server) {
		long tick = server.getTickCount();
		if (tick % 200 == 0) {
			long gameTime = server.overworld().getGameTime();
			MOVED.entrySet().removeIf(en -> gameTime - en.getValue() > 400 && en.getValue() < Long.MAX_VALUE);
		}
		Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, State> en = it.next();
			State s = en.getValue();
			LivingEntity t = find(server, en.getKey());
			// States are dropped for targets that have died or cannot be found in any loaded
			// level.
			if (t == null || !t.isAlive()) {
				it.remove();
				continue;
			}
			long now = now(t);
			// drop states that no longer hold anything
			if (now > s.stunUntil && now > s.downUntil && now > s.markUntil && now > s.wallUntil
					&& now > s.bounceUntil && now > s.immuneUntil + 200) {
				it.remove();
				continue;
			}
			ServerLevel sl = (ServerLevel) t.level();
			// Navigation is stopped again every tick while locked; stun() and knockDown() stop it
			// only once.
			if (t instanceof Mob m && (now < s.stunUntil || now < s.downUntil)) m.getNavigation().stop();
			if (now < s.markUntil && now % 6 == 0) {
				sl.sendParticles(ParticleTypes.WITCH, t.getX(), t.getY() + t.getBbHeight() + 0.5, t.getZ(), 2, 0.2, 0.05, 0.2, 0);
			}
			if (now < s.stunUntil && now % 4 == 0) {
				sl.sendParticles(ParticleTypes.CRIT, t.getX(), t.getY() + t.getBbHeight() + 0.2, t.getZ(), 3, 0.25, 0.05, 0.25, 0.05);
			}
			// wall splat: a blown-away body hitting a wall
			if (now < s.wallUntil && t.horizontalCollision) {
				s.wallUntil = 0;
				ServerPlayer att = s.wallBy == null ? null : server.getPlayerList().getPlayer(s.wallBy);
				// chain() may reset a lapsed chain here. An offline attacker means no damage and
				// decay at 0 hits.
				Chain c = att == null ? null : chain(att, t);
				stun(t, Math.round(24 * decay(t, c == null ? 0 : c.hits)));
				Push.set(t, 0, 0.1, 0);
				sl.sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY(0.6), t.getZ(), 1, 0, 0, 0, 0);
				sl.playSound(null, t.blockPosition(), ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 1f, 0.8f);
				if (att != null) {
					// Example: wall damage at 6 hits is 3 + 3 = 6.
					CastContext.dealDamage(att, t, 3f + (c == null ? 0 : c.hits) * 0.5f, att, "combat_wall");
					callout(att, WALL);
				}
			}
			// ground bounce after a spike: relaunch once per chain, otherwise knock down
			if (now < s.bounceUntil && t.onGround()) {
				s.bounceUntil = 0;
				ServerPlayer att = s.bounceBy == null ? null : server.getPlayerList().getPlayer(s.bounceBy);
				sl.sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY() + 0.2, t.getZ(), 1, 0, 0, 0, 0);
				ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, t.position().add(0, 0.1, 0), 0, 0, 0, 3f, 12, 0xFFFFD27A);
				sl.playSound(null, t.blockPosition(), ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 1f, 1.1f);
				Chain c = att == null ? null : chain(att, t);
				// Only the first bounce in a chain relaunches; later bounces knock the target
				// down.
				if (att != null && c != null && !c.bounced && movable(t)) {
					c.bounced = true;
					Push.set(t, 0, 0.75, 0);
					AirCombo.launch(t, att, false);
					callout(att, BOUNCE);
				} else {
					knockDown(t, Math.round(30 * decay(t, c == null ? 0 : c.hits)));
				}
			}
			// The equality fires on the tick a lock expires so the client clears it. The state
			// survives that tick because removal needs now to be strictly past every deadline.
			if (t instanceof ServerPlayer sp && (now == s.stunUntil || now == s.downUntil)) lockNotice(sp);
		}
	}

	private static LivingEntity find(MinecraftServer server, UUID id) {
		for (ServerLevel l : server.getAllLevels()) {
			if (l.getEntity(id) instanceof LivingEntity le) return le;
		}
		return null;
	}

	/**
	 * Chains that other players hold on this player are left in place.
	 */
	public static void forget(ServerPlayer p) {
		CHAINS.remove(p.getUUID());
		STATES.remove(p.getUUID());
	}
}
