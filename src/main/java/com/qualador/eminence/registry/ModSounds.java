/*
 * Declares the mod's sound events as static DeferredHolder fields and queues each one into a
 * single DeferredRegister for the sound-event registry. Every field is filled by reg, which gives
 * the register a name and a supplier. The SoundEvent itself is only created when the register runs
 * its suppliers during registration. So the holders can be referenced as soon as the class loads,
 * but they resolve to a SoundEvent only after REGISTER has been attached to the mod event bus and
 * registration has taken place.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.EminenceMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Central sound-event registrations: UI, abilities, combat, bosses, ambience and music. */
public final class ModSounds {
    /**
     * The class holds only static fields and is never instantiated.
     */
    private ModSounds() {}

    /**
     * This must stay above every reg call, because static fields initialise top to bottom. If it
     * were declared lower, it would still be null when the first holder is created, and class
     * initialisation would fail with a NullPointerException. Entries are registered under the
     * literal namespace given here.
     */
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(Registries.SOUND_EVENT, "eminence");

    /** UI / progression. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARACTER_SELECT = reg("ui.character_select");
    public static final DeferredHolder<SoundEvent, SoundEvent> LEVEL_UP = reg("ui.level_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> MASTERY_UP = reg("ui.mastery_up");
    /** Skill-tree node unlocked. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SKILL_UNLOCK = reg("ui.skill_unlock");
    /** An action was denied. */
    public static final DeferredHolder<SoundEvent, SoundEvent> DENIED = reg("ui.denied");

    /** Ability casts. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SLASH = reg("ability.slash");
    /**
     * The whole dotted string is passed unchanged both as the register entry name and to
     * EminenceMod.id, so the part before the first dot only groups names and has no special
     * meaning to reg.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE_FLY = reg("ability.blade_fly");
    public static final DeferredHolder<SoundEvent, SoundEvent> BLADE_HIT = reg("ability.blade_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> STEP = reg("ability.step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SWEEP = reg("ability.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> RAIN = reg("ability.rain");
    /** Atomic charge-up. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATOMIC_CHARGE = reg("ability.atomic_charge");
    /** Atomic voice line. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATOMIC_VOICE = reg("ability.atomic_voice");
    /** Atomic blast. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ATOMIC_BLAST = reg("ability.atomic_blast");
    /** A charge skill starting to charge. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE_START = reg("ability.charge_start");
    /** A charge skill reaching full charge. */
    public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE_FULL = reg("ability.charge_full");

    /** Zenon mob attacks: parry and lunge. */
    public static final DeferredHolder<SoundEvent, SoundEvent> ZENON_PARRY = reg("mob.zenon.parry");
    /**
     * These names nest one level deeper than most; reg treats the extra dot like any other
     * character of the name.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ZENON_LUNGE = reg("mob.zenon.lunge");

    /** Delta ability sounds: claw, roar, growl and impact. */
    public static final DeferredHolder<SoundEvent, SoundEvent> DELTA_CLAW = reg("ability.delta.claw");
    /**
     * Same nesting as the mob entries, but under the ability prefix, so these sit beside the other
     * ability.* names.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> DELTA_ROAR = reg("ability.delta.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> DELTA_GROWL = reg("ability.delta.growl");
    public static final DeferredHolder<SoundEvent, SoundEvent> DELTA_IMPACT = reg("ability.delta.impact");

    /** Miscellaneous. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRUCK_HORN = reg("misc.truck_horn");
    /** Time stop start. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_STOP = reg("ability.time_stop");
    /** Time stop end. */
    public static final DeferredHolder<SoundEvent, SoundEvent> TIME_RESUME = reg("ability.time_resume");

    /** Combat feedback: parry, block and hits. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_PARRY = reg("combat.parry");
    /**
     * Each holder is a separate registry entry, so changing a name string here changes the id that
     * commands such as playsound and any stored references use for that sound.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_BLOCK = reg("combat.block");
    public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_HIT = reg("combat.hit");
    /** Punch hit. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_PUNCH = reg("combat.punch");
    /** Flesh hit. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_FLESH = reg("combat.flesh");
    /** Heavy impact. */
    public static final DeferredHolder<SoundEvent, SoundEvent> COMBAT_HEAVY = reg("combat.heavy");

    /** Generic single-shot impacts. */
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT_SLAM = reg("impact.slam");
    public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT_EXPLOSION = reg("impact.explosion");

    /** Boss mechanics and boss voice. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_PUNISH = reg("boss.punish");
    /**
     * Adding a sound means adding one line with an unused name. Reusing a name makes
     * DeferredRegister reject the duplicate, which happens during class initialisation, as soon as
     * reg runs.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_PHASE = reg("boss.phase");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_WARN = reg("boss.warn");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_ROAR = reg("boss.roar");
    /** Beast roar. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_ROAR_BEAST = reg("boss.roar_beast");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_YELL = reg("boss.yell");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_HURT = reg("boss.hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_DEATH = reg("boss.death");
    /** Boss footstep. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_STEP = reg("boss.step");

    /** Spell-casting tones: cast, dark and summon. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MAGIC_CAST = reg("magic.cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAGIC_DARK = reg("magic.dark");
    public static final DeferredHolder<SoundEvent, SoundEvent> MAGIC_SUMMON = reg("magic.summon");

    /** Sid slash. */
    public static final DeferredHolder<SoundEvent, SoundEvent> SID_SLASH = reg("sid.slash");

    /** Ambience loops. */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_SANCTUARY = reg("ambient.sanctuary");
    /**
     * The extra spaces only align the columns; the registered names are just the quoted strings.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_CULT_LAB  = reg("ambient.cult_lab");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_HELL      = reg("ambient.hell");
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT_TOMB      = reg("ambient.tomb");

    /** Music tracks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_POSSESSED   = reg("music.possessed");
    /**
     * Registration treats these the same as one-shot sounds; nothing in this class distinguishes a
     * music track from any other entry.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_JUGGERNAUT  = reg("music.juggernaut");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_AURORA      = reg("music.aurora");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_ZENON       = reg("music.zenon");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_LUTHERAN    = reg("music.lutheran");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_IRIS        = reg("music.iris");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_HEROINES    = reg("music.heroines");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_OLIVIER     = reg("music.olivier");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_DIABLOS     = reg("music.diablos");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_SID         = reg("music.sid");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_SID_ATOMIC  = reg("music.sid_atomic");
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_SANCTUARY   = reg("music.sanctuary");

    /**
     * Queues one entry and returns its holder at once. The supplier is stored, not run, so no
     * SoundEvent exists yet when the field is assigned.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> reg(String name) {
        // createVariableRangeEvent gives the event no fixed range, so how far it is heard follows
        // the volume it is played at. Its location comes from EminenceMod.id applied to the same
        // name used for the register entry.
        return REGISTER.register(name,
                () -> SoundEvent.createVariableRangeEvent(EminenceMod.id(name)));
    }
}
