/*
 * Runs the server-side loop for each player's active Shadow character: switching characters,
 * casting abilities (mana cost, cooldown, fixed channels and hand-held charges), mastery and XP,
 * skill points, attribute modifiers, mana regeneration, a per-character resource meter, timed
 * forms, invulnerability windows and temporary damage buffs. Persistent progress is read from and
 * written to the ShadowData attachment, while per-player transient state lives in static maps
 * keyed by player UUID. tick must run once per server tick for each player to advance cooldowns,
 * regeneration, channels and forms and to flush pending syncs. forget must run on logout or those
 * map entries stay behind.
 */
package com.qualador.eminence.progression;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.CastContext;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.ability.StatResolver;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.quest.QuestService;
import com.qualador.eminence.registry.ModAttachments;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;
import com.qualador.eminence.skill.SkillTree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The shared Eminence gameplay loop — server side. Progress lives on the attached {@link ShadowData}; this
 * route handles character selection, ability casting (with channel/charge), mastery, the mana regeneration
 * tick and character-specific resources.
 */
public final class ShadowService {
    /**
     * Static-only holder; it is never instantiated.
     */
    private ShadowService() {
    }

    /** Ticks after a switch before the next one is allowed. */
    public static final int SWITCH_LOCK_TICKS = 30 * 20;

    /** Marker id for our own attribute modifiers, so we can swap them out without touching other mods. */
    public static final ResourceLocation ATTR_ID = EminenceMod.id("character_bonus");

    /**
     * Separate modifier id so the trained-body bonuses can sit on MOVEMENT_SPEED next to the tree
     * passive under ATTR_ID without either replacing the other.
     */
    private static final ResourceLocation BODY_ID = EminenceMod.id("trained_body");
    /**
     * Own modifier id for the knockback resistance that only the character with id true_shadow
     * receives.
     */
    private static final ResourceLocation TS_ID = EminenceMod.id("true_shadow");
    /**
     * Own id so the infusion bonus to MAX_HEALTH coexists with the tree's MAX_HEALTH modifier
     * under ATTR_ID.
     */
    private static final ResourceLocation INFUSION_ID = EminenceMod.id("infusion");

    /** At this Shadow level the fall-immunity passive awakens. */
    public static final int FALL_IMMUNE_LEVEL = 20;

    /** An ability using a cast charge — channel time, and optionally a charged release. */
    private static final class Channel {
        /**
         * Shared with the ability callbacks; finishChannel writes the computed charge into it just
         * before firing.
         */
        final CastContext ctx;
        /** Full charge length (ticks). */
        final int total;
        /** Slot being charged/held (used to match charge releases). */
        final int slot;
        /** Minimum ticks before a release is accepted; 0 = fixed channel (fires at {@link #total}). */
        final int min;
        /**
         * Set by release(); the tick loop fires the charge once tick has also reached min, so an
         * early release waits rather than fizzling.
         */
        boolean released;
        /** Whether the full-charge effect has already played. */
        boolean fullAnnounced;
        /**
         * Ticks elapsed since the channel began; it starts at 0 and is incremented once per server
         * tick in tick(), so the first callback sees 1.
         */
        int tick;

        /**
         * Built only in tryCast, which gives min = 0 for fixed channels and min >= 1 for charges.
         */
        Channel(CastContext ctx, int total, int slot, int min) {
            this.ctx = ctx;
            this.total = total;
            this.slot = slot;
            this.min = min;
        }

        /**
         * Because tryCast clamps min to at least 1 for charge abilities, every charge counts as
         * chargeable even when the ability reports a minimum of 0.
         */
        boolean chargeable() {
            return min > 0;
        }
    }

    /**
     * At most one channel per player; while an entry exists tryCast refuses new casts, and the
     * entry is removed when the channel finishes, is cancelled or the player logs out.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Holds the last status signature sent (mana plus resource scaled by 1000), not mana alone, so
     * sendStatus can skip unchanged updates.
     */
    private static final Map<UUID, Float> LAST_SENT_MANA = new HashMap<>();
    /**
     * Players whose progression changed without an immediate sync; tick flushes them with a full
     * sync on ticks divisible by 10, and sync() clears the flag.
     */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /** Movement-slow modifier held while charging; removed when the charge ends. */
    private static final ResourceLocation CHARGE_SLOW = EminenceMod.id("charge_slow");
    /** Ticks past full charge a held ability waits before it fires on its own. */
    private static final int HOLD_AT_FULL = 30;

    /**
     * Player state comes from the SHADOW_DATA attachment; every other method reads and writes
     * progress through this.
     */
    public static ShadowData data(Player p) {
        return p.getData(ModAttachments.SHADOW_DATA);
    }

    /** The active character definition, or null while choosing one. */
    public static @Nullable ShadowCharacter character(Player p) {
        // Null whenever the stored active id does not resolve to a registered character.
        return ShadowCharacters.get(data(p).active());
    }

    // ---- Character selection -------------------------------------------------------------------------

    public static void selectCharacter(ServerPlayer sp, String id, boolean force) {
        // An unknown id is ignored silently, without a denial notice.
        ShadowCharacter ch = ShadowCharacters.get(id);
        if (ch == null) return;
        ShadowData d = data(sp);
        // Reselecting the current character does nothing, so it neither restarts the switch lock
        // nor refills mana.
        if (id.equals(d.active())) return;
        // force skips both the unlock check and the switch lock.
        if (!force && !d.canPlay(id)) {
            deny(sp, "character_locked", 0);
            return;
        }
        long now = sp.level().getGameTime();
        // The lock only applies once a character is held, so the very first pick is immediate;
        // remaining ticks are rounded up to seconds, e.g. 250 ticks left gives ceil(12.5) = 13.
        if (!force && d.hasCharacter() && now < d.switchLockedUntil()) {
            int secs = (int) Math.ceil((d.switchLockedUntil() - now) / 20.0);
            deny(sp, "switch_locked", secs);
            return;
        }

        // The old character's channel and timed form are torn down before the active id changes,
        // so their cancel handling still runs against the state they started with.
        cancelChannel(sp);
        endForm(sp);
        com.qualador.eminence.item.SlimeGear.dissolveAll(sp);
        d.setActive(id);
        d.setSwitchLockedUntil(now + SWITCH_LOCK_TICKS);
        // Runs after setActive, so d.current() is the new character's progress; the player starts
        // at a third of its max mana, e.g. max 90 gives 29.7.
        d.setMana(maxMana(ch, d.current()) * 0.33f);
        // Swaps every modifier to the new character's passives and also clamps health and mana to
        // the new maxima.
        applyAttributes(sp);
        sp.level().playSound(null, sp.blockPosition(), ModSounds.CHARACTER_SELECT.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        sp.displayClientMessage(Component.translatable("message.eminence.selected",
                Component.translatable(ch.translationKey())), true);
        sync(sp);
        com.qualador.eminence.progression.Achievements.check(sp);
    }

    // ---- Casting -------------------------------------------------------------------------------------

    public static void tryCast(ServerPlayer sp, int slot) {
        // Debug trace of every incoming cast request, logged before any checks.
        if (com.qualador.eminence.EminenceMod.DEBUG) {
            com.qualador.eminence.EminenceMod.LOGGER.info("[eminence] cast request slot={} from {}",
                    slot, sp.getGameProfile().getName());
        }
        // Spectators and dead players cannot cast; nothing is spent.
        if (sp.isSpectator() || !sp.isAlive()) return;
        ShadowData d = data(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (ch == null) return;
        // Both checks return silently, without a denial notice.
        if (com.qualador.eminence.progression.Rebirth.inCutscene(sp)) return; // no skills during the reveal
        if (com.qualador.eminence.combat.TimeStop.heldFor(sp)) return; // held in stopped time

        Ability a;
        // Canon slots need the True Shadow kit or a Truth form active (a form casts its own canon
        // moves) and reborn slots need a reborn Shadow. Other slots pick the form variant while a
        // form is running.
        if (com.qualador.eminence.character.shadow.CanonSkills.isSlot(slot)) {
            // Canon slots need either the True Shadow kit or a Truth form as the active character.
            if (!com.qualador.eminence.character.shadow.TrueShadowKit.active(sp) && !TrueForms.isTrue(ch.id)) return;
            // A Truth form indexes its canon moves from zero, e.g. slot FIRST_SLOT + 2 maps to
            // canon move 2.
            a = TrueForms.isTrue(ch.id) ? TrueForms.canon(ch.id, slot - com.qualador.eminence.character.shadow.CanonSkills.FIRST_SLOT)
                    : com.qualador.eminence.character.shadow.CanonSkills.slot(slot);
        } else if (com.qualador.eminence.character.shadow.reborn.RebornKit.isSlot(slot)) {
            // Reborn slots are refused silently unless the player is a reborn Shadow.
            if (!com.qualador.eminence.progression.Rebirth.rebornShadow(sp)) return;
            a = com.qualador.eminence.character.shadow.reborn.RebornKit.slot(slot);
        } else if (com.qualador.eminence.combat.CombatMoves.isCombatSlot(slot)) {
            a = com.qualador.eminence.combat.CombatMoves.forSlot(sp, slot); // melee move, current kit
        } else {
            // inForm selects the form variant of the slot while a timed form is running.
            a = ch.slot(slot, inForm(sp));
        }
        // An empty slot is a silent no-op.
        if (a == null) return;

        CharacterProgress p = d.current();
        // Every refusal from here down returns before mana or cooldown are touched, so a denied
        // cast costs nothing; the locked notice carries the level that unlocks the ability.
        if (p.level() < a.unlockLevel) {
            deny(sp, "locked", a.unlockLevel);
            return;
        }
        // Only one channel at a time; a second request during a channel is dropped without a
        // notice.
        if (CHANNELS.containsKey(sp.getUUID())) return;
        // An ability still on cooldown is refused silently; the client already holds the cooldown
        // from the Cooldown payload.
        if (d.cooldown(a.id) > 0) return;
        // Madness can take an ability for good
        if (p.lost().contains(a.id)) {
            deny(sp, "lost_to_madness", 0);
            return;
        }
        // Crippling wounds
        if (com.qualador.eminence.combat.Helpless.is(sp)) {
            deny(sp, "stunned", 0);
            return;
        }
        // Duel handicaps
        String duelNo = com.qualador.eminence.duel.Duels.denyReason(sp, a);
        // null means the duel allows the cast; an empty string blocks it without a notice; any
        // other string is sent as the denial reason key.
        if (duelNo != null) {
            if (!duelNo.isEmpty()) deny(sp, duelNo, 0);
            return;
        }

        // Stats are resolved from the character, the ability and current progress (level, skills,
        // mastery) before cost and cooldown are derived from them.
        AbilityStats stats = StatResolver.resolve(ch, a, p);
        // The persona factor scales the resolved cost, e.g. base 20 with a factor of 0.75 costs
        // 15.
        float cost = stats.get(Stat.MANA_COST) * Personas.manaCost(sp);
        // Creative players skip both the mana check and the payment.
        if (!sp.isCreative() && d.mana() < cost) {
            // The notice carries the cost rounded up, e.g. 12.3 is shown as 13.
            deny(sp, "no_mana", (int) Math.ceil(cost));
            return;
        }

        // Costs are paid even when the effect is later cancelled (siphoned beam, killed channel).
        if (!sp.isCreative()) {
            // Mana is paid before any effect runs; the regeneration and persona hooks are told how
            // much was spent.
            d.setMana(d.mana() - cost);
            Regen.onManaSpent(sp, cost);
            Personas.onManaSpent(sp, cost);
        }
        // Power and form haste scale the resolved cooldown, which is rounded and kept at least 1
        // tick: 100 * 0.8 * 0.5 gives 40, while 0.3 rounds to 0 and becomes 1.
        int cd = Math.max(1, Math.round(stats.get(Stat.COOLDOWN) * Powers.cooldown(sp) * TrueForms.haste(sp)));
        // The server cooldown is set and immediately mirrored to the client so its slot display
        // matches.
        d.setCooldown(a.id, cd);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp,
                new com.qualador.eminence.network.Payloads.Cooldown(a.id, cd));

        CastContext ctx = new CastContext(sp, ch, a, p, stats);
        // A positive chargeMax makes this a hand-held charge whose length is chargeMax; otherwise
        // channelTicks gives a fixed channel; zero from both fires at once.
        int chargeMax = a.chargeMax(stats);
        int channel = chargeMax > 0 ? chargeMax : a.channelTicks(stats);
        if (channel > 0) {
            // Fixed channels get min 0 (not chargeable); charges get at least 1 so chargeable() is
            // true.
            Channel c = new Channel(ctx, channel, slot,
                    chargeMax > 0 ? Math.max(1, a.chargeMin(stats)) : 0);
            playAnim(sp, a.animWindup());
            // The channel is registered before onChannelStart runs, so a start hook that throws is
            // only logged and the channel still ticks and fires normally.
            CHANNELS.put(sp.getUUID(), c);
            // Rooting abilities are held in place by tick() instead; movable channels get the
            // movement slow.
            if (!a.roots()) slow(sp, true); // movable charges slow you
            try {
                a.onChannelStart(ctx, channel);
                com.qualador.eminence.ability.SignatureCinema.begin(ctx, channel);
            } catch (Exception e) {
                EminenceMod.LOGGER.error("Channel start of {} failed", a.id, e);
            }
        } else {
            // Instant ability: no channel entry, fires on this tick.
            fire(ctx);
        }
        // Forced so the HUD shows the new mana and any channel bar at once.
        sendStatus(sp, true);
    }

    /** Play a named action animation on everyone tracking (incl. the caster). */
    public static void playAnim(ServerPlayer sp, String name) {
        // A null name is sent as the empty string, which cancelChannel also uses to reset the
        // animation.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp,
                new com.qualador.eminence.network.Payloads.PlayAnim(sp.getId(), name == null ? "" : name));
    }

    /**
     * Shared by instant casts and finished channels: plays the strike animation, runs the ability,
     * then credits quests, usage and mastery.
     */
    private static void fire(CastContext ctx) {
        playAnim(ctx.player, ctx.ability.animStrike());
        if (com.qualador.eminence.EminenceMod.DEBUG) {
            com.qualador.eminence.EminenceMod.LOGGER.info("[eminence] fire {} lvl={} charge={} stats={}",
                    ctx.ability.id, ctx.progress.level(),
                    String.format(java.util.Locale.ROOT, "%.2f", ctx.charge), ctx.stats.asMap());
        }
        try {
            // A failing ability is logged and the rest of fire still runs, so quest credit, usage
            // and mastery are granted even when the effect threw.
            ctx.ability.fire(ctx);
        } catch (Exception e) {
            EminenceMod.LOGGER.error("Ability {} failed", ctx.ability.id, e);
        }
        QuestService.onCast(ctx.player, ctx.ability.id);
        ctx.progress.use(ctx.ability.id);
        // Mastery is 1 plus the hits recorded on the context, capped at 4 extra: 0 hits give 1, 3
        // give 4, 7 give 5.
        awardMastery(ctx.player, ctx.ability.id, 1 + Math.min(ctx.hits(), 4)); // landing hits speeds mastery, capped
    }

    // ---- Held-hand charging --------------------------------------------------------------------------

    public static boolean isChanneling(Player p) {
        // True from the cast until the channel fires, is cancelled or the player is forgotten.
        return CHANNELS.containsKey(p.getUUID());
    }

    /** True while the player is rooted in a channel (frozen in place). */
    public static boolean isRootedChannel(Player p) {
        // Only rooting abilities count; a movable charge returns false here.
        Channel c = CHANNELS.get(p.getUUID());
        return c != null && c.ctx.ability.roots();
    }

    /** Hand release: fires a charged ability at its current charge (no-op if not charging this slot). */
    public static void release(ServerPlayer sp, int slot) {
        // Ignores releases when there is no channel, the channel is a fixed one, or the slot
        // differs from the one being charged.
        Channel c = CHANNELS.get(sp.getUUID());
        if (c == null || !c.chargeable() || c.slot != slot) return;
        c.released = true; // fires on the tick once the minimum charge is met
    }

    /**
     * Removes the charge slow first so switching it on again never adds a second modifier under
     * the same id; on only adds it back.
     */
    private static void slow(ServerPlayer sp, boolean on) {
        var inst = sp.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        inst.removeModifier(CHARGE_SLOW);
        if (on) {
            // ADD_MULTIPLIED_TOTAL with -0.6 multiplies the final speed by 0.4, e.g. 0.1 becomes
            // 0.04.
            inst.addTransientModifier(new AttributeModifier(CHARGE_SLOW, -0.6,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void finishChannel(ServerPlayer sp, Channel c) {
        // The entry is removed before the ability fires, so isChanneling is already false during
        // fire.
        CHANNELS.remove(sp.getUUID());
        slow(sp, false);
        if (c.chargeable()) {
            // Charge is the share of the span from min to total that was reached, clamped to 0..1:
            // min 10, total 40, tick 25 gives 15/30 = 0.5; releasing at min gives 0, holding past
            // total gives 1. Fixed channels keep the context's charge unchanged.
            c.ctx.charge = Math.min(1f, Math.max(0f, (float) (c.tick - c.min) / Math.max(1, c.total - c.min)));
        }
        fire(c.ctx);
        // The cinema is notified only after the ability has fired.
        com.qualador.eminence.ability.SignatureCinema.fired(c.ctx);
        sendStatus(sp, true);
    }

    /** Abort an in-progress channel. Costs stay spent; the effect is cancelled. */
    public static void cancelChannel(ServerPlayer sp) {
        // Callable with no channel: the slow is removed regardless, and only an existing channel
        // resets the animation, runs the cancel hooks and pushes status. Mana and cooldown paid in
        // tryCast are not refunded.
        Channel c = CHANNELS.remove(sp.getUUID());
        slow(sp, false);
        if (c != null) playAnim(sp, ""); // reset the action animation
        if (c != null) {
            c.ctx.ability.onChannelCancel(c.ctx);
            com.qualador.eminence.ability.SignatureCinema.cancel(c.ctx);
            sendStatus(sp, true);
        }
    }

    /** Credit a landed effect to the ability's own mastery (damage contracts report hits here). */
    public static void creditHit(ServerPlayer sp, String abilityId) {
        // One point of mastery, which also grants the matching character XP through awardMastery.
        awardMastery(sp, abilityId, 1);
    }

    // ---- Mastery + XP --------------------------------------------------------------------------------

    public static void awardMastery(ServerPlayer sp, String abilityId, int amount) {
        // Ids that the active character does not list are ignored, so they earn neither mastery
        // nor XP.
        ShadowData d = data(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (ch == null || ch.ability(abilityId) == null) return;
        CharacterProgress p = d.current();
        // addMastery returning true triggers the mastery-up notice and sound.
        if (p.addMastery(abilityId, amount)) {
            PacketDistributor.sendToPlayer(sp,
                    new Payloads.Notice(Payloads.Notice.MASTERY_UP, ch.ability(abilityId).translationKey(), p.masteryLevel(abilityId)));
            sp.level().playSound(null, sp.blockPosition(), ModSounds.MASTERY_UP.get(), SoundSource.PLAYERS, 0.7f, 1.2f);
        }
        // XP follows every award, whether or not the mastery level rose.
        awardXp(sp, amount * Mastery.CHARACTER_XP_PER_MASTERY);
    }

    /**
     * Zero or negative amounts and a missing character are ignored; the config multiplier is
     * applied and rounded before progress sees it.
     */
    public static void awardXp(ServerPlayer sp, int amount) {
        ShadowData d = data(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (ch == null || amount <= 0) return;
        CharacterProgress p = d.current();
        int before = p.level();
        int gained = p.addXp(Math.round(amount * EminenceConfig.xpMultiplier()));
        // A level-up sends its notices and a full sync at once; otherwise the change is only
        // flagged and reaches the client in the next coalesced sync.
        if (gained > 0) onLevelUp(sp, ch, before, p.level());
        DIRTY.add(sp.getUUID());
    }

    /**
     * Admin-style level set: on a drop it prunes and trims skills, on a raise it runs the level-up
     * effects.
     */
    public static void setLevel(ServerPlayer sp, int level) {
        ShadowData d = data(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (ch == null) return;
        CharacterProgress p = d.current();
        int before = p.level();
        // Comparisons below use p.level() after the set, not the requested level, so whatever
        // setLevel stores decides the branch.
        p.setLevel(level);
        if (p.level() < before) { // downgrading to a level: prune skills that need more
            p.skills().removeIf(n -> ch.tree.get(n) == null || ch.tree.get(n).requiredLevel > p.level());
        }
        // Pruning by required level can still leave more points spent than the new level grants;
        // trimSkills removes the excess.
        trimSkills(ch, p);
        // On a raise onLevelUp already reapplies attributes and syncs, so the two calls below
        // repeat that work.
        if (p.level() > before) onLevelUp(sp, ch, before, p.level());
        applyAttributes(sp);
        sync(sp);
    }

    /**
     * Announces the new level, every ability whose unlock level falls in (from, to], and fall
     * immunity when level 20 is crossed.
     */
    private static void onLevelUp(ServerPlayer sp, ShadowCharacter ch, int from, int to) {
        PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.LEVEL_UP, ch.translationKey(), to));
        for (Ability a : ch.abilities()) {
            // The range excludes from and includes to, e.g. going from 4 to 7 announces unlocks at
            // 5, 6 and 7 but not 4.
            if (a.unlockLevel > from && a.unlockLevel <= to) {
                PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.ABILITY_UNLOCKED, a.translationKey(), a.unlockLevel));
            }
        }
        if (from < FALL_IMMUNE_LEVEL && to >= FALL_IMMUNE_LEVEL) {
            sp.sendSystemMessage(Component.translatable("progression.eminence.fall_immune")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
        sp.level().playSound(null, sp.blockPosition(), ModSounds.LEVEL_UP.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        applyAttributes(sp);
        // Healing comes after applyAttributes, so it fills the new, possibly larger, max health.
        sp.setHealth(sp.getMaxHealth());
        sync(sp);
        com.qualador.eminence.progression.Achievements.check(sp);
    }

    // ---- Skill tree ----------------------------------------------------------------------------------

    /** Skill points available at this character's current level and not yet spent. */
    public static int freePoints(ShadowCharacter ch, CharacterProgress p) {
        // Negative when more points are spent than the level grants, which trimSkills then
        // corrects.
        return Leveling.skillPointsAt(p.level()) - spentPoints(ch, p);
    }

    public static int spentPoints(ShadowCharacter ch, CharacterProgress p) {
        // Node ids missing from the tree add no cost.
        int s = 0;
        for (String n : p.skills()) {
            SkillNode node = ch.tree.get(n);
            if (node != null) s += node.cost;
        }
        return s;
    }

    /** After a level drop, free points may go negative; drop arbitrary skills until it isn't. */
    private static void trimSkills(ShadowCharacter ch, CharacterProgress p) {
        // Removal follows the set's iteration order, so which skills go is not chosen; the loop
        // stops once points are non-negative or no skills remain.
        while (freePoints(ch, p) < 0 && !p.skills().isEmpty()) {
            p.skills().remove(p.skills().iterator().next());
        }
    }

    public static void unlockSkill(ServerPlayer sp, String nodeId) {
        ShadowData d = data(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (ch == null) return;
        CharacterProgress p = d.current();
        // The tree decides from the owned skills, level, free points and reborn state; only OK
        // lets the node be added.
        SkillTree.Unlockable r = ch.tree.check(nodeId, p.skills(), p.level(), freePoints(ch, p), p.reborn());
        if (r != SkillTree.Unlockable.OK) {
            // The reason key is "skill_" plus the enum constant name lowercased with Locale.ROOT,
            // so the client keys follow the constant names.
            deny(sp, "skill_" + r.name().toLowerCase(java.util.Locale.ROOT), 0);
            return;
        }
        p.skills().add(nodeId);
        applyAttributes(sp);
        sp.level().playSound(null, sp.blockPosition(), ModSounds.SKILL_UNLOCK.get(), SoundSource.PLAYERS, 0.8f, 1.0f);
        sync(sp);
    }

    /**
     * Clearing skills returns all points, since freePoints is derived from the skill set;
     * attributes drop the tree passives right away.
     */
    public static void resetSkills(ServerPlayer sp) {
        ShadowData d = data(sp);
        CharacterProgress p = d.current();
        if (p == null) return;
        p.skills().clear();
        applyAttributes(sp);
        sync(sp);
    }

    // ---- Stat resolution -----------------------------------------------------------------------------

    public static float maxMana(ShadowCharacter ch, CharacterProgress p) {
        // Max mana is a tree passive resolved from the character and its progress.
        return StatResolver.passive(ch, p, PassiveStat.MAX_MANA);
    }

    public static float passive(Player player, PassiveStat stat) {
        ShadowData d = data(player);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        // Returns 0 when no character is active.
        return ch == null ? 0f : StatResolver.passive(ch, d.current(), stat);
    }

    /** Apply tree passives and movement trained by the active character to the player. Server-side. */
    public static void applyAttributes(ServerPlayer sp) {
        // Every modifier is replaced by id, so the method can be called after any change without
        // stacking; with no character the values are 0 and the modifiers are simply removed.
        ShadowData d = data(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        CharacterProgress p = d.current();
        setAttr(sp, Attributes.MAX_HEALTH, ch == null ? 0f : StatResolver.passive(ch, p, PassiveStat.MAX_HEALTH),
                AttributeModifier.Operation.ADD_VALUE);
        setAttr(sp, Attributes.MOVEMENT_SPEED, ch == null ? 0f : StatResolver.passive(ch, p, PassiveStat.MOVE_SPEED),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        setAttr(sp, Attributes.ATTACK_DAMAGE, ch == null ? 0f : StatResolver.passive(ch, p, PassiveStat.ATTACK_DAMAGE),
                AttributeModifier.Operation.ADD_VALUE);
        setAttr(sp, Attributes.ARMOR, ch == null ? 0f : StatResolver.passive(ch, p, PassiveStat.ARMOR),
                AttributeModifier.Operation.ADD_VALUE);
        // Reborn Shadow: fully trained body, counted as level 50
        int body = ch == null ? 0 : (p.reborn() ? Leveling.MAX_LEVEL : p.level());
        // Character-trained body (separate modifier id)
        setAttr(sp, BODY_ID, Attributes.MOVEMENT_SPEED, 0.003f * body, //
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The trained body scales with level, or with the level cap once reborn: at level 10 that
        // is +3% speed, +9% jump strength and 1.5 extra blocks of safe fall.
        setAttr(sp, BODY_ID, Attributes.JUMP_STRENGTH, 0.009f * body, //
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // More "free" fall before taking damage; full fall immunity from Lv20.
        setAttr(sp, BODY_ID, Attributes.SAFE_FALL_DISTANCE, 0.15f * body,
                AttributeModifier.Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL with -1 multiplies the fall-damage multiplier by 1 + (-1) = 0.
        if (body >= FALL_IMMUNE_LEVEL) {
            setAttr(sp, BODY_ID, Attributes.FALL_DAMAGE_MULTIPLIER, -1f,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); // fall damage 1 -> 0
        } else {
            // A value of 0 only removes the immunity modifier; setAttr adds nothing for zero.
            setAttr(sp, BODY_ID, Attributes.FALL_DAMAGE_MULTIPLIER, 0f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        // Infusion: +0.5 max HP per point, permanent
        setAttr(sp, INFUSION_ID, Attributes.MAX_HEALTH, 0.5f * d.infusion(), AttributeModifier.Operation.ADD_VALUE);
        // True Shadow cannot be knocked back
        setAttr(sp, TS_ID, Attributes.KNOCKBACK_RESISTANCE,
                ch != null && ch.id.equals("true_shadow") ? 1f : 0f,
                AttributeModifier.Operation.ADD_VALUE);
        // Lowering max health does not lower current health by itself, so it is clamped here; mana
        // is clamped to the new max the same way.
        if (sp.getHealth() > sp.getMaxHealth()) sp.setHealth(sp.getMaxHealth());
        if (ch != null) d.setMana(Math.min(d.mana(), maxMana(ch, p)));
    }

    private static void setAttr(ServerPlayer sp, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                float value, AttributeModifier.Operation op) {
        // Tree passives share the ATTR_ID id, one per attribute.
        setAttr(sp, ATTR_ID, attr, value, op);
    }

    private static void setAttr(ServerPlayer sp, ResourceLocation id, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                float value, AttributeModifier.Operation op) {
        // Players lacking the attribute are skipped.
        var inst = sp.getAttribute(attr);
        if (inst == null) return;
        // Remove-then-add keeps at most one modifier per id on the attribute; a zero value leaves
        // none.
        inst.removeModifier(id);
        // Transient modifiers are not saved with the entity, so they exist only while this method
        // keeps reapplying them.
        if (value != 0f) inst.addTransientModifier(new AttributeModifier(id, value, op));
    }

    // ---- Tick ----------------------------------------------------------------------------------------

    public static void tick(ServerPlayer sp) {
        // Cooldowns count down even with no character selected, so they cannot freeze while
        // choosing.
        ShadowData d = data(sp);
        d.tickCooldowns();
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (ch == null) return;
        CharacterProgress p = d.current();
        // The resource meter and the form timer advance before mana, and only while a character is
        // active.
        tickResource(sp, d, ch);
        tickForm(sp);

        // Mana regeneration, clamped to the current maximum
        float max = maxMana(ch, p);
        if (d.mana() < max) {
            // MANA_REGEN is per second and split over 20 ticks, e.g. 5 per second adds 0.25 each
            // tick, capped at max.
            float regen = StatResolver.passive(ch, p, PassiveStat.MANA_REGEN) / 20f;
            d.setMana(Math.min(max, d.mana() + regen));
        } else if (d.mana() > max) {
            // Mana above a max that has since dropped is cut straight down.
            d.setMana(max);
        }

        Channel c = CHANNELS.get(sp.getUUID());
        if (c != null) {
            // A dead player's channel is cancelled instead of completing.
            if (!sp.isAlive()) {
                cancelChannel(sp);
            } else {
                // The tick advances before the callbacks, so the first call sees tick 1.
                c.tick++;
                if (c.ctx.ability.roots()) { // rooted in place while the cast plays
                    var o = c.ctx.origin;
                    // Rooted casters drifting more than 0.25 blocks from the cast origin on X or Z
                    // are teleported back, keeping their current height and facing.
                    if (Math.abs(sp.getX() - o.x) > 0.25 || Math.abs(sp.getZ() - o.z) > 0.25) {
                        sp.connection.teleport(o.x, sp.getY(), o.z, sp.getYRot(), sp.getXRot());
                    }
                    var v = sp.getDeltaMovement();
                    if (v.x != 0 || v.z != 0) {
                        sp.setDeltaMovement(0, v.y, 0);
                        // hurtMarked makes the server send the zeroed horizontal velocity to the
                        // client.
                        sp.hurtMarked = true;
                    }
                }
                try {
                    // The progress passed to callbacks stops at total while a charge is held past
                    // full; hook exceptions are logged and the channel keeps going.
                    c.ctx.ability.onChannelTick(c.ctx, Math.min(c.tick, c.total), c.total);
                    com.qualador.eminence.ability.SignatureCinema.tick(c.ctx, Math.min(c.tick, c.total), c.total);
                } catch (Exception e) {
                    EminenceMod.LOGGER.error("Channel tick of {} failed", c.ctx.ability.id, e);
                }

                if (c.chargeable()) {
                    // The full-charge effect plays once, on the first tick that reaches total.
                    if (c.tick >= c.total && !c.fullAnnounced) {
                        c.fullAnnounced = true;
                        com.qualador.eminence.ability.ChargeFx.full(c.ctx);
                    }
                    // With min 10 and total 40, a release at tick 5 waits until tick 10, while an
                    // unreleased hold fires by itself at tick 70 (40 + HOLD_AT_FULL).
                    if ((c.released && c.tick >= c.min) || c.tick >= c.total + HOLD_AT_FULL) {
                        finishChannel(sp, c);
                    }
                } else if (c.tick >= c.total) {
                    // Fixed channels fire exactly when the tick reaches total.
                    finishChannel(sp, c);
                }
            }
        }

        // HUD status — channel progress must animate smoothly, mana only when it moves
        if (sp.tickCount % (CHANNELS.containsKey(sp.getUUID()) ? 2 : 4) == 0) sendStatus(sp, false);
        // Coalesced sync — progression changes accumulate and flush at most every 10 ticks
        if (sp.tickCount % 10 == 0 && DIRTY.remove(sp.getUUID())) sync(sp);
    }

    /**
     * Sends mana, resource and channel progress; unforced sends are skipped while no channel runs
     * and the signature moved less than 0.05.
     */
    private static void sendStatus(ServerPlayer sp, boolean force) {
        ShadowData d = data(sp);
        Channel c = CHANNELS.get(sp.getUUID());
        Float last = LAST_SENT_MANA.get(sp.getUUID());
        // Scaling resource by 1000 folds both values into one number, e.g. mana 50 with resource 3
        // gives 3050, so a change to either counts as movement.
        float sig = d.mana() + d.resource() * 1000f;
        if (!force && c == null && last != null && Math.abs(last - sig) < 0.05f) return; // mana steady
        // The signature is stored on every send, forced or not, so later comparisons start from
        // what the client last got.
        LAST_SENT_MANA.put(sp.getUUID(), sig);
        PacketDistributor.sendToPlayer(sp, new Payloads.Status(d.mana(), d.resource(),
                c == null ? "" : c.ctx.ability.id, c == null ? 0 : Math.min(c.tick, c.total), c == null ? 0 : c.total));
    }

    /** Flag the player for the next coalesced sync batch. */
    public static void markDirty(ServerPlayer sp) {
        // Cheaper than sync for frequent changes; the flag is cleared by the next full sync,
        // whichever comes first.
        DIRTY.add(sp.getUUID());
    }

    public static void sync(ServerPlayer sp) {
        // Clearing the flag avoids sending the same data again at the next 10-tick flush.
        DIRTY.remove(sp.getUUID()); // a full sync supersedes any pending batch
        // The whole attachment is serialized and sent, not a delta.
        PacketDistributor.sendToPlayer(sp, new Payloads.SyncData(data(sp).serializeNBT(sp.registryAccess())));
    }

    /** Drop per-player transient state on logout. */
    public static void forget(ServerPlayer sp) {
        // Each static map is keyed by UUID and never pruned elsewhere, so all of them are cleared
        // here; the channel is dropped without its cancel hooks running.
        CHANNELS.remove(sp.getUUID());
        LAST_SENT_MANA.remove(sp.getUUID());
        DIRTY.remove(sp.getUUID());
        IFRAMES.remove(sp.getUUID());
        FORM.remove(sp.getUUID());
        LAST_RESOURCE_GAIN.remove(sp.getUUID());
        DAMAGE_BUFF.remove(sp.getUUID());
        DAMAGE_BUFF_UNTIL.remove(sp.getUUID());
    }

    /**
     * Game time of the player's last positive resource gain; decay waits on it.
     */
    private static final Map<UUID, Long> LAST_RESOURCE_GAIN = new HashMap<>();
    /**
     * Ticks after the last gain before the meter starts to decay.
     */
    private static final int RESOURCE_HOLD = 80;

    // ---- Resources -----------------------------------------------------------------------------------

    public static float resourceMax(ServerPlayer sp) {
        // Max resource is a tree passive; it is 0 when no character is active.
        return passive(sp, PassiveStat.RESOURCE_MAX);
    }

    public static float resource(ServerPlayer sp) {
        return data(sp).resource();
    }

    public static void addResource(ServerPlayer sp, float amount) {
        // Only characters with a resource meter accept gains; the total is capped at the max,
        // negative amounts are not floored here, and only positive amounts restart the hold timer.
        ShadowCharacter ch = character(sp);
        if (ch == null || !ch.hasResource()) return;
        ShadowData d = data(sp);
        d.setResource(Math.min(resourceMax(sp), d.resource() + amount));
        if (amount > 0) LAST_RESOURCE_GAIN.put(sp.getUUID(), sp.level().getGameTime());
    }

    /** Drain the whole meter. Returns what was taken. */
    public static float drainResource(ServerPlayer sp) {
        // Returns the amount that was held, so callers can scale an effect by it; it does not
        // check for an active character.
        ShadowData d = data(sp);
        float r = d.resource();
        d.setResource(0f);
        return r;
    }

    private static void tickResource(ServerPlayer sp, ShadowData d, ShadowCharacter ch) {
        // Characters without a meter have it held at zero every tick.
        if (!ch.hasResource()) {
            d.setResource(0f);
            return;
        }
        long last = LAST_RESOURCE_GAIN.getOrDefault(sp.getUUID(), 0L);
        // After RESOURCE_HOLD ticks without a gain, the meter loses 1 on ticks divisible by 20,
        // e.g. 10 points empty about 200 ticks after the hold ends; with no recorded gain the hold
        // counts from game time 0.
        if (d.resource() > 0 && sp.level().getGameTime() - last > RESOURCE_HOLD && sp.tickCount % 20 == 0) {
            d.setResource(d.resource() - 1f);
        }
        // Capped every tick so a lowered max takes effect without waiting for the next gain.
        d.setResource(Math.min(d.resource(), resourceMax(sp)));
    }

    /** Outgoing-damage multiplier from the active character's persona, buffs, powers, potions and infusion. */
    public static float damageMultiplier(ServerPlayer sp) {
        // Persona factor first (only for characters with a resource), then the buff is added, then
        // powers, form, potions and infusion multiply.
        ShadowCharacter ch = character(sp);
        float m = 1f;
        if (ch != null && ch.hasResource()) {
            m *= Personas.damageMultiplier(sp, ch);
        }
        // Temporary damage buff
        Float bonus = DAMAGE_BUFF.get(sp.getUUID());
        if (bonus != null) {
            Long until = DAMAGE_BUFF_UNTIL.get(sp.getUUID());
            // The buff adds rather than multiplies, e.g. persona 1.2 plus buff 0.3 gives 1.5
            // before the later factors.
            if (until != null && sp.level().getGameTime() < until) m += bonus;
            else {
                // Expired buffs are cleaned up lazily here; hasDamageBuff never removes them.
                DAMAGE_BUFF.remove(sp.getUUID());
                DAMAGE_BUFF_UNTIL.remove(sp.getUUID());
            }
        }
        m *= Powers.damage(sp);
        m *= TrueForms.power(sp);
        m *= potionFactor(sp); // potions affect Shadow moves too
        // Infusion adds 1% per point, e.g. 25 points multiply by 1.25.
        m *= 1f + 0.01f * data(sp).infusion(); // Infusion: +1% damage per point
        return m;
    }

    /** Vanilla potion effects applied to the caster's own ability damage — Weakness cuts skills down,
     * Strength boosts them. */
    public static float potionFactor(net.minecraft.world.entity.LivingEntity e) {
        float f = 1f;
        var str = e.getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_BOOST);
        if (str != null) f += 0.15f * (str.getAmplifier() + 1);
        var weak = e.getEffect(net.minecraft.world.effect.MobEffects.WEAKNESS);
        if (weak != null) f *= Math.max(0.4f, 1f - 0.2f * (weak.getAmplifier() + 1));
        return f;
    }

    /**
     * One damage buff per player; each grant overwrites both its bonus and its expiry.
     */
    private static final Map<UUID, Float> DAMAGE_BUFF = new HashMap<>();
    private static final Map<UUID, Long> DAMAGE_BUFF_UNTIL = new HashMap<>();

    /** A temporary outgoing-damage buff. */
    public static void grantDamageBuff(ServerPlayer sp, float bonus, int ticks) {
        // A new grant replaces the old buff instead of stacking, even when the old one was
        // stronger or longer.
        DAMAGE_BUFF.put(sp.getUUID(), bonus);
        DAMAGE_BUFF_UNTIL.put(sp.getUUID(), sp.level().getGameTime() + ticks);
    }

    /**
     * Reads the expiry only; unlike damageMultiplier it never removes an expired entry.
     */
    public static boolean hasDamageBuff(ServerPlayer sp) {
        Long until = DAMAGE_BUFF_UNTIL.get(sp.getUUID());
        return until != null && sp.level().getGameTime() < until;
    }

    // ---- Timed forms ---------------------------------------------------------------------------------

    /** [expiryGameTime, totalTicks]. */
    private static final Map<UUID, long[]> FORM = new HashMap<>();

    /**
     * Replaces any running form; the client is told the full remaining and total ticks.
     */
    public static void startForm(ServerPlayer sp, int ticks) {
        long now = sp.level().getGameTime();
        FORM.put(sp.getUUID(), new long[]{now + ticks, ticks});
        PacketDistributor.sendToPlayer(sp, new Payloads.Form(ticks, ticks));
    }

    /**
     * Checks the expiry time only, so a form counts as over as soon as time passes it, even before
     * tickForm removes the entry.
     */
    public static boolean inForm(ServerPlayer sp) {
        long[] f = FORM.get(sp.getUUID());
        return f != null && sp.level().getGameTime() < f[0];
    }

    /** End the timed form early. */
    public static void endForm(ServerPlayer sp) {
        // The client is told to clear its form display only when a form was actually running.
        if (FORM.remove(sp.getUUID()) != null) {
            PacketDistributor.sendToPlayer(sp, new Payloads.Form(0, 0));
        }
    }

    /**
     * Runs every tick while a character is active: it warns once when 60 ticks remain, updates the
     * client every 20 ticks, and ends the form on expiry or death.
     */
    private static void tickForm(ServerPlayer sp) {
        long[] f = FORM.get(sp.getUUID());
        if (f == null) return;
        // Ticks until expiry; zero or less means the form has run out.
        long left = f[0] - sp.level().getGameTime();
        if (left > 0 && sp.isAlive()) {
            // three seconds left: warning effects
            if (left == 60 && sp.isAlive()) {
                // The smoke warning is tied to exactly 60 ticks left, which relies on this check
                // running every tick.
                sp.level().playSound(null, sp.blockPosition(), net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.PLAYERS, 0.5f, 0.7f);
                sp.serverLevel().sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                        sp.getX(), sp.getY() + 1.6, sp.getZ(), 10, 0.3, 0.3, 0.3, 0.02);
                PacketDistributor.sendToPlayer(sp, new Payloads.Form((int) left, (int) f[1]));
            } else if (sp.tickCount % 20 == 0) {
                // Periodic client update, on player ticks divisible by 20.
                PacketDistributor.sendToPlayer(sp, new Payloads.Form((int) left, (int) f[1]));
            }
        } else {
            // Reached on expiry or when the player is dead; the fade effects play only for a
            // living player, so death ends the form without them.
            endForm(sp);
            if (sp.isAlive()) formFades(sp); // expired, not dropped
        }
    }

    /**
     * Effects only, smoke, colored motes and two sounds at the player, with no change to state.
     */
    private static void formFades(ServerPlayer sp) {
        var sl = sp.serverLevel();
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                sp.getX(), sp.getY() + 1.0, sp.getZ(), 24, 0.45, 0.7, 0.45, 0.03);
        sl.sendParticles(net.minecraft.core.particles.ColorParticleOption.create(
                        com.qualador.eminence.registry.ModParticles.CHARGE_MOTE.get(), 0xFF5A28),
                sp.getX(), sp.getY() + 1.0, sp.getZ(), 30, 0.5, 0.8, 0.5, 0.15);
        sl.playSound(null, sp.blockPosition(), net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS, 0.8f, 0.6f);
        sl.playSound(null, sp.blockPosition(), net.minecraft.sounds.SoundEvents.WOLF_WHINE,
                SoundSource.PLAYERS, 0.5f, 0.9f);
    }

    /**
     * Game time at which each player's invulnerability ends.
     */
    private static final Map<UUID, Long> IFRAMES = new HashMap<>();

    /** Grant invulnerability ticks; an existing longer window is kept. */
    public static void grantIframes(ServerPlayer sp, int ticks) {
        long until = sp.level().getGameTime() + ticks;
        // merge with max keeps the later expiry, e.g. an existing end at 120 survives a new grant
        // ending at 100.
        IFRAMES.merge(sp.getUUID(), until, Math::max);
    }

    public static boolean hasIframes(ServerPlayer sp) {
        Long until = IFRAMES.get(sp.getUUID());
        // Entries are compared to game time and not removed here; only forget clears them.
        return until != null && sp.level().getGameTime() < until;
    }

    private static void deny(ServerPlayer sp, String reason, int value) {
        // The reason is a key the client resolves, and the value is context for it, such as a
        // level, seconds left or mana needed.
        PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.DENIED, reason, value));
    }
}
