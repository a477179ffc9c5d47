package com.qualador.eminence.progression;

import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.character.shadow.TrueShadowKit;
import com.qualador.eminence.entity.RebirthTruck;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModSounds;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;
import com.qualador.eminence.skill.SkillTree;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Rebirth: gate checks, the cinematic (Shadow's truck or a themed clip from RebirthScenes)
 * and the final reset of the current character's progress.
 */
public final class Rebirth {

    private Rebirth() {}

    public static final String CHARACTER = "shadow";

    /** Grimoire drop chance. */
    public static final float GRIMOIRE_CHANCE = 0.05f;
    /** Pity counter for the grimoire drop. */
    public static final int PITY = 12;

    /** Cutscene length in ticks. */
    public static final int CUTSCENE = 280;

    /** Players currently in the rebirth cutscene. */
    private static final Set<UUID> IN_CUTSCENE = new HashSet<>();

    public static boolean inCutscene(ServerPlayer sp) {
        return IN_CUTSCENE.contains(sp.getUUID());
    }

    /** Entry point: gate check (action-bar hint when something is missing), then straight
     *  into the cinematic. */
    public static void request(ServerPlayer sp) {
        // While TrueShadowKit.active holds, this returns with no hint. Only a failed gate check
        // below shows the not-ready message.
        if (TrueShadowKit.active(sp)) return;
        ShadowData d = ShadowService.data(sp);
        // Stops a second cinematic, and a second scheduled finish, from starting while one is
        // still playing.
        if (inCutscene(sp)) return;
        // Every Missing value other than NONE gives the same action-bar message, so the player is
        // not told which requirement failed.
        if (missing(d) != Missing.NONE) {
            sp.displayClientMessage(Component.translatable("rebirth.eminence.not_ready").withStyle(ChatFormatting.RED), true);
            return;
        }
        start(sp);
    }

    /** The rebirth cutscene: the truck for Shadow, a themed clip for every other character;
     *  the progress reset happens at t+190. */
    public static void start(ServerPlayer sp) {
        start(sp, true);
    }

    /** Same cinematic; when {@code real}==false it is pure showcase — iframes, bars and FX, no
     *  rebirth finalization scheduled. */
    public static void start(ServerPlayer sp, boolean real) {
        ServerLevel sl = sp.serverLevel();
        // The flag is cleared only by the task scheduled at CUTSCENE ticks. That task removes it
        // before its alive check, so a player who dies mid-scene is still released.
        IN_CUTSCENE.add(sp.getUUID());
        ShadowService.cancelChannel(sp);
        ShadowService.endForm(sp);
        SlimeGear.dissolveAll(sp);
        String who = ShadowService.data(sp).active();
        // cinematic bars (trigger 3) while everything else is scripted
        PacketDistributor.sendToPlayer(sp, new Payloads.Cinematic(sp.getId(), 3, CUTSCENE, who, "",
                0f, 0f, 0f), new CustomPacketPayload[0]);
        // 320 ticks outlasts the 280-tick cutscene by 40, so protection continues briefly after
        // control returns.
        ShadowService.grantIframes(sp, 320);    // scripted sequence: untouchable while it plays
        // Amplifier 10 for the whole cutscene, with the ambient, particle and icon flags all off.
        sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, CUTSCENE, 10, false, false, false));
        if (!"shadow".equals(who)) {
            RebirthScenes.play(sl, sp, who);
        } else {
            // Pitch 0 gives a horizontal forward vector. The truck spawns 34 blocks ahead, in the
            // direction the player faces.
            Vec3 fwd = Vec3.directionFromRotation(0, sp.getYRot());
            Vec3 from = sp.position().add(fwd.scale(34));
            RebirthTruck truck = ModEntities.REBIRTH_TRUCK.get().create(sl);
            // 78 matches the tick of the impact sounds below. If create returns null, the horns
            // and impact still play without a truck.
            if (truck != null) { truck.setup(from, sp.position(), 78); sl.addFreshEntity(truck); }
            // horns telegraph the hit
            Scheduler.after(sl, 30, () -> horn(sl, sp, 0.9f));
            // Horn volumes become 1.8, 2.0 and 2.0 after horn() doubles them.
            Scheduler.after(sl, 58, () -> horn(sl, sp, 1.0f));
            Scheduler.after(sl, 66, () -> horn(sl, sp, 1.0f));
            Scheduler.after(sl, 78, () -> {   // the impact
                sl.playSound(null, sp.blockPosition(), ModSounds.IMPACT_SLAM.get(), SoundSource.PLAYERS, 2.0f, 0.85f);
                sl.playSound(null, sp.blockPosition(), ModSounds.COMBAT_HEAVY.get(), SoundSource.PLAYERS, 1.6f, 0.75f);
                sl.playSound(null, sp.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.4f, 0.6f);
            });
        }
        // The delayed reset looks the player up by UUID, so it acts on whichever ServerPlayer
        // instance is online at tick 190. It is skipped if the player has left.
        final UUID id = sp.getUUID();
        // Tick 190 falls after the impact at 78 and before the cutscene ends at 280. Showcase runs
        // schedule nothing here.
        if (real) Scheduler.after(sl, 190, () -> { // the progress reset itself
            ServerPlayer now = sl.getServer().getPlayerList().getPlayer(id);
            if (now != null) finish(now);
        });
        // cutscene ends: control back, closing beam and ring
        Scheduler.after(sl, CUTSCENE, () -> {
            IN_CUTSCENE.remove(id);
            if (!sp.isAlive()) return;
            sl.playSound(null, sp.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5f, 0.6f);
            sl.playSound(null, sp.blockPosition(), ModSounds.LEVEL_UP.get(), SoundSource.PLAYERS, 1.2f, 0.8f);
            // 0xFF8A4CFF is the fallback colour when the character id is not registered.
            int col = ShadowCharacters.get(who) != null ? ShadowCharacters.get(who).color : 0xFF8A4CFF;
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.PILLAR, sp.position(), 0, 0, 0, 1.6f, 40, col);
            ShadowFxEntity.spawn(sl, ShadowFxEntity.Kind.RING, sp.position().add(0, 0.1, 0),
                    0, 0, 0, 9f, 40, col);
        });
    }

    private static void horn(ServerLevel sl, ServerPlayer sp, float vol) {
        sl.playSound(null, sp.blockPosition(), ModSounds.TRUCK_HORN.get(), SoundSource.PLAYERS, vol * 2.0f, 1.0f);
    }

    private static void finish(ServerPlayer sp) {
        if (!sp.isAlive()) return;
        ShadowData d = ShadowService.data(sp);
        CharacterProgress p = d.current();
        if (p == null) return;
        // Order matters here. rebirth() runs first so that applyAttributes, maxMana and the
        // rebirth count in the message all see the reborn state.
        p.rebirth();
        d.setGrimoireRead(false); // the grimoire has to be read again for the next rebirth
        d.clearCooldowns();
        ShadowService.applyAttributes(sp);
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        d.setMana(ShadowService.maxMana(ch, p));
        // This runs after applyAttributes, so health is filled to the new maximum.
        sp.setHealth(sp.getMaxHealth());
        // The sync comes after every data change above, so the client gets the final state in one
        // update.
        ShadowService.sync(sp);
        Achievements.check(sp);
        sp.sendSystemMessage(Component.translatable("rebirth.eminence.done", p.rebirths())
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        Madness.roll(sp, ch, p);
    }

    /** Ability stat factor for reborn characters. */
    public static float abilityFactor(Stat s) {
        // Stats not listed keep a factor of 1. COOLDOWN, MANA_COST and CHANNEL are the factors
        // below 1, for example 10 × 0.45 = 4.5.
        return switch (s) {
            case DAMAGE -> 2.6f;
            case RANGE, RADIUS -> 1.25f;
            case COUNT -> 1.5f;
            case SPEED -> 1.4f;
            case DURATION -> 1.3f;
            case COOLDOWN -> 0.45f;
            case MANA_COST -> 0.5f;
            case CHANNEL -> 0.6f;
            default -> 1.0f;
        };
    }

    /** Reborn value of a passive stat. */
    public static float passive(PassiveStat st, float value) {
        return switch (st) {
            // The base is added to the existing value. For example, MAX_MANA 100 becomes 300 + 200
            // = 500.
            case MAX_MANA -> 300 + value * 2;
            case MANA_REGEN -> 8 + value * 2.5f;
            case MAX_HEALTH -> 24 + value;
            case MOVE_SPEED -> 0.18f + value;
            case ATTACK_DAMAGE -> 12 + value;
            case ARMOR -> 12 + value;
            // Capped at 0.6, so a value of 0.3 gives 0.5, and 0.5 gives 0.6 rather than 0.7.
            case DAMAGE_REDUCTION -> Math.min(0.6f, 0.2f + value);
            default -> value;
        };
    }

    /** whether the current character has been reborn */
    public static boolean reborn(ServerPlayer sp) {
        ShadowData d = ShadowService.data(sp);
        // hasCharacter is checked first, so current() is never read when no character is selected.
        return d.hasCharacter() && d.current().reborn();
    }

    /** whether Shadow is the active character and has been reborn */
    public static boolean rebornShadow(ServerPlayer sp) {
        ShadowData d = ShadowService.data(sp);
        return d.active().equals("shadow")
                && d.progress("shadow").reborn();
    }

    /** whether the character belongs to the cult faction */
    public static boolean cult(String characterId) {
        ShadowCharacter ch = ShadowCharacters.get(characterId);
        // An unknown id gives false, and a null faction also gives false.
        return ch != null && "cult".equals(ch.faction);
    }

    /** true when no skill node is still unlockable (nothing left to buy) */
    public static boolean treeMaxed(ShadowCharacter ch, CharacterProgress p) {
        // Free points are computed once and passed unchanged to every node check.
        int free = ShadowService.freePoints(ch, p);
        for (SkillNode n : ch.tree.all()) {
            // Returns on the first unlockable node. An empty tree counts as maxed.
            if (ch.tree.check(n.id, p.skills(), p.level(), free, p.reborn()) == SkillTree.Unlockable.OK) return false;
        }
        return true;
    }

    /** what a rebirth is still missing */
    public enum Missing { NONE, CHARACTER, LEVEL, TREE, GRIMOIRE }

    /**
     * The check order decides which requirement is reported: character, then level 50, then tree,
     * then grimoire.
     */
    public static Missing missing(ShadowData d) {
        if (!d.hasCharacter()) return Missing.CHARACTER;
        CharacterProgress p = d.current();
        ShadowCharacter ch = ShadowCharacters.get(d.active());
        if (p.level() < Leveling.MAX_LEVEL) return Missing.LEVEL;
        if (!treeMaxed(ch, p)) return Missing.TREE;
        if (!d.grimoireRead()) return Missing.GRIMOIRE;
        return Missing.NONE;
    }
}
