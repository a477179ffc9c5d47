package com.qualador.eminence.ability;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.shadow.TrueShadowLevers;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.combat.Combo;
import com.qualador.eminence.combat.HeavyWeapons;
import com.qualador.eminence.duel.Duels;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.mob.GardenMember;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.quest.KillCredit;
import com.qualador.eminence.registry.ModDamage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Everything an ability needs while casting, resolved once.
 */
public final class CastContext {

    public final ServerPlayer player;
    public final ServerLevel level;
    public final ShadowCharacter character;
    public final Ability ability;
    public final CharacterProgress progress;
    public final AbilityStats stats;
    /** Where the cast started. */
    public final Vec3 origin;
    private int hits;
    /** Hold fraction, set by the caster before firing. */
    public float charge;

    public CastContext(ServerPlayer player, ShadowCharacter character, Ability ability,
                       CharacterProgress progress, AbilityStats stats) {
        this.player = player;
        // Level and origin are read once here, so they stay at the cast start even if the player
        // moves or changes dimension.
        this.level = player.serverLevel();
        this.character = character;
        this.ability = ability;
        this.progress = progress;
        this.stats = stats;
        this.origin = player.position();
    }

    public boolean has(String skillNode) {
        return progress.skills().contains(skillNode);
    }

    /** A stat with charge applied — DAMAGE swells with hold, RADIUS and RANGE too. */
    public float stat(Stat s) {
        float v = stats.get(s);
        // TRUE SHADOW levers apply to unbound forms
        if (TrueForms.unbound(character.id)) {
            // The lever applies only when the form is unbound and a registered lever key exists
            // for this ability and stat.
            String k = TrueShadowLevers.keyFor(ability.id, s);
            if (k != null && TrueShadowLevers.get(k) != null)
                v *= ShadowService.data(player).lever(k);
        }
        // Charge 0 or below leaves every stat untouched. With chargeBonus 0.8 and charge 0.5,
        // DAMAGE is ×1.4 and RADIUS/RANGE ×1.15.
        if (charge > 0f) {
            if (s == Stat.DAMAGE) v *= 1f + charge * ability.chargeBonus();
            else if (s == Stat.RADIUS || s == Stat.RANGE) v *= 1f + charge * 0.3f;
        }
        return v;
    }

    /** Hits that actually landed so far. */
    public int hits() {
        return hits;
    }

    /** Last flash time per entity id — at most one flash per entity per 2 ticks. */
    private static final Map<Integer, Long> LAST_FLASH =
            new HashMap<>();

    /** Impact flash at the target, hit effect for nearby viewers, and a
     *  screen kick at the caster for big hits. */
    public static void flash(ServerPlayer owner, LivingEntity target, float amount, int color) {
        long now = target.level().getGameTime();
        Long last = LAST_FLASH.get(target.getId());
        // Skips the whole effect, packets included, within 2 game ticks of the last flash.
        if (last != null && now - last < 2) return;
        LAST_FLASH.put(target.getId(), now);
        if (LAST_FLASH.size() > 512) LAST_FLASH.clear();
        // Math.max(1f, …) keeps share finite for targets with tiny max health. For example, 20
        // damage on 20 max health gives 0.7+0.6+2 = 3.3, capped to 2.2.
        float share = amount / Math.max(1f, target.getMaxHealth());
        float size = Math.min(2.2f, 0.7f + amount * 0.03f + share * 2f);
        Vec3 at = target.getBoundingBox().getCenter();
        ShadowFxEntity.spawn(
                (ServerLevel) target.level(), ShadowFxEntity.Kind.IMPACT,
                at, 0f, 0f, 0f, size, 6, color);
        // direction from the caster to the target, in degrees
        Vec3 to = target.position().subtract(owner.position());
        float yaw = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
        Payloads.HitFx fx = new Payloads.HitFx((float) at.x, (float) at.y, (float) at.z,
                yaw, Math.max(0.8f, size * 0.9f), color, size > 1.4f);
        for (ServerPlayer near : ((ServerLevel) target.level()).players())
            if (near.distanceToSqr(at) < 64.0 * 64.0)
                PacketDistributor.sendToPlayer(near, fx);
        // only big hits kick the screen
        if (size > 1.4f)
            PacketDistributor.sendToPlayer(owner,
                    new Payloads.ScreenFx(Payloads.ScreenFx.SHAKE, 0.25f + (size - 1.4f) * 0.4f, 5));
    }

    /** The main damage call. Counts toward {@link #hits()} and flashes when it lands. */
    public boolean hit(LivingEntity target, float amount, @Nullable Entity direct) {
        if (!canHit(player, target)) return false;
        // held weapon damage adds +3% per point, except for combat moves
        float m = ShadowService.damageMultiplier(player);
        // For example, an item damage of 10 gives ×1.3.
        if (!CombatMoves.isMove(ability.id))
            m *= 1f + 0.03f * HeavyWeapons
                    .itemDamage(player.getMainHandItem());
        boolean ok = dealDamage(player, target, amount * m, direct, ability.id);
        if (ok) {
            hits++;
            // The flash size uses the damage before marks, balance, combo and PvP scaling.
            flash(player, target, amount * m, character.color);
        }
        return ok;
    }

    /** Static damage path with marked-enemy bonus — for callers without a
     *  CastContext. Zeroes the invulnerable window so every hit lands.
     *  Does NOT count toward {@link #hits()}. */
    public static boolean dealDamage(ServerPlayer owner, LivingEntity target, float amount,
                                     @Nullable Entity direct, @Nullable String abilityId) {
        // Clearing the window lets several hits in the same tick all land.
        target.invulnerableTime = 0;
        if (abilityId != null) KillCredit.mark(target, abilityId);
        // Order: mark bonus, balance, combo, then PvP scaling last on the product.
        amount *= 1f + Marks.bonus(target);
        amount *= Balance.factor(owner, abilityId);
        amount *= Combo.damageFactor(owner, target, abilityId);
        amount = Pvp.scale(target, amount, abilityId);
        boolean ok = target.hurt(ModDamage.shadow(owner.level(),
                direct == null ? owner : direct, owner), amount);
        // Combo only advances when the hit landed and an ability id was given.
        if (ok && abilityId != null) Combo.afterHit(owner, target, abilityId);
        return ok;
    }

    /** Damage through the shadowTrue damage source. */
    public boolean hitTrue(LivingEntity target, float amount) {
        // Unlike hit, this applies neither the caster's damage multiplier, the held-weapon bonus,
        // nor the mark bonus.
        if (!canHit(player, target)) return false;
        target.invulnerableTime = 0;
        KillCredit.mark(target, ability.id);
        amount *= Balance.factor(player, ability.id);
        amount *= Combo.damageFactor(player, target, ability.id);
        boolean ok = target.hurt(ModDamage.shadowTrue(level, player, player),
                Pvp.scale(target, amount, ability.id));
        if (ok) {
            hits++;
            Combo.afterHit(player, target, ability.id);
            // The flash uses the amount before PvP scaling.
            flash(player, target, amount, character.color);
        }
        return ok;
    }

    /** Static path like {@link #dealDamage}, through the shadowTrue damage source. */
    public static boolean dealTrueDamage(ServerPlayer owner, LivingEntity target, float amount,
                                         @Nullable Entity direct, String abilityId) {
        target.invulnerableTime = 0;
        // abilityId is used unconditionally here, unlike dealDamage.
        KillCredit.mark(target, abilityId);
        amount *= 1f + Marks.bonus(target);
        amount *= Balance.factor(owner, abilityId);
        amount *= Combo.damageFactor(owner, target, abilityId);
        amount = Pvp.scale(target, amount, abilityId);
        boolean ok = target.hurt(ModDamage.shadowTrue(owner.level(),
                direct == null ? owner : direct, owner), amount);
        if (ok) Combo.afterHit(owner, target, abilityId);
        return ok;
    }

    public boolean hit(LivingEntity target, float amount) {
        return hit(target, amount, null);
    }

    /** Living entities in a box that the caster may hit. */
    public List<LivingEntity> targetsIn(AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box,
                e -> canHit(player, e));
    }

    public List<LivingEntity> targetsInSphere(Vec3 center, double radius) {
        // Box prefilter, then a distance test from the bounding-box center padded by the entity
        // width. For r = 4 and width 0.6, the effective radius is about 4.04.
        double r2 = radius * radius;
        return level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(radius),
                        e -> canHit(player, e)
                                && e.getBoundingBox().getCenter().distanceToSqr(center) <= r2
                                + e.getBbWidth() * e.getBbWidth())
                ;
    }

    /** Whether the owner's shadow power may hit this entity. */
    public static boolean canHit(ServerPlayer owner, Entity target) {
        // Dead entities and the caster themselves are never targets.
        if (!(target instanceof LivingEntity le) || !le.isAlive() || target == owner)
            return false;
        // a duel decides first between the two players
        if (target instanceof Player other) {
            var duel = Duels.relation(owner, other);
            // OPPONENTS returns before the creative, PvP-rule and faction checks below.
            if (duel == Duels.Relation.OPPONENTS) return true;
            if (duel == Duels.Relation.SEPARATED) return false;
        }
        // Pets owned by the caster are spared.
        if (target instanceof OwnableEntity own && owner.getUUID().equals(own.getOwnerUUID()))
            return false;
        if (target instanceof Player p) {
            // creative/spectator players are never legal targets
            if (p.isCreative() || p.isSpectator()) return false;
            if (!owner.server.isPvpAllowed()) return false;
            if (!owner.canHarmPlayer(p)) return false;
        }
        if (target.isAlliedTo(owner)) return false;
        // players on the caster's side are off-limits
        if (target instanceof Player pt && Factions.sameSide(owner, pt)) return false;
        // cult casters spare cult creatures
        if ("cult".equals(Factions.of(owner)) && Factions.isCultCreature(target)) return false;
        if (target.isInvulnerable()) {
            // invulnerable mobs may still be hit, unless they are garden members
            return target instanceof Mob && !(target instanceof GardenMember);
        }
        return true;
    }

}
