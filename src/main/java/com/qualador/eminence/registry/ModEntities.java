/*
 * Declares the mod's entity types through one deferred register under the "eminence" namespace,
 * with one static holder per type. Each holder's supplier runs the entity builder only when the
 * register fires, so no entity type exists while this class loads. Callers read a type through its
 * holder after registration, and that works only once REGISTER has been attached to the mod event
 * bus. The builders set the bounding box, eye height, how many chunks away clients track the
 * entity, how often its movement is sent, and whether it is saved with chunks or may be summoned
 * by command.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.entity.AtomicBlastEntity;
import com.qualador.eminence.entity.RebirthTruck;
import com.qualador.eminence.entity.ShadowBladeEntity;
import com.qualador.eminence.entity.ShadowFxEntity;
import com.qualador.eminence.entity.SignatureStageEntity;
import com.qualador.eminence.entity.mob.Aurora;
import com.qualador.eminence.entity.mob.ChildOfTheFirst;
import com.qualador.eminence.entity.mob.CorruptedWolf;
import com.qualador.eminence.entity.mob.CultKnight;
import com.qualador.eminence.entity.mob.Diablos;
import com.qualador.eminence.entity.mob.DiablosEye;
import com.qualador.eminence.entity.mob.EchoKnight;
import com.qualador.eminence.entity.mob.GardenAgent;
import com.qualador.eminence.entity.mob.GardenMember;
import com.qualador.eminence.entity.mob.Impostor;
import com.qualador.eminence.entity.mob.Juggernaut;
import com.qualador.eminence.entity.mob.Lutheran;
import com.qualador.eminence.entity.mob.MidgarBosses;
import com.qualador.eminence.entity.mob.Olivier;
import com.qualador.eminence.entity.mob.Possessed;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.entity.mob.SidDouble;
import com.qualador.eminence.entity.mob.SidKagenou;
import com.qualador.eminence.entity.mob.Zenon;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registration state; nothing here runs per game tick or per entity.
 */
public final class ModEntities {
    /**
     * Every path passed to register below is joined to this namespace, so SHADOW_BLADE ends up as
     * "eminence:shadow_blade"; a repeated path in this class would clash at registration.
     */
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(Registries.ENTITY_TYPE, "eminence");

    /**
     * Movement is sent every tick (updateInterval 1) so fast blades look smooth; noSave drops it
     * on chunk unload, but unlike the effect types it may still be summoned by command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowBladeEntity>> SHADOW_BLADE =
            REGISTER.register("shadow_blade", () -> EntityType.Builder.<ShadowBladeEntity>of(ShadowBladeEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.3F).clientTrackingRange(8).updateInterval(1).noSave().build("shadow_blade"));

    /**
     * The box is 0.1 by 0.1 and sync runs every 20 ticks, about once a second, which suits a
     * stationary effect; noSummon keeps it out of the summon command.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowFxEntity>> SHADOW_FX =
            REGISTER.register("shadow_fx", () -> EntityType.Builder.<ShadowFxEntity>of(ShadowFxEntity::new, MobCategory.MISC)
                    .sized(0.1F, 0.1F).clientTrackingRange(10).updateInterval(20).noSave().noSummon().build("shadow_fx"));

    /**
     * Shares every setting with ATOMIC_BLAST: a 1-block cube, tracked to 16 chunks, synced every 5
     * ticks, never saved or summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SignatureStageEntity>> SIGNATURE_STAGE =
            REGISTER.register("signature_stage", () -> EntityType.Builder.<SignatureStageEntity>of(SignatureStageEntity::new, MobCategory.MISC)
                    .sized(1F, 1F).clientTrackingRange(16).updateInterval(5).noSave().noSummon().build("signature_stage"));

    public static final DeferredHolder<EntityType<?>, EntityType<AtomicBlastEntity>> ATOMIC_BLAST =
            REGISTER.register("atomic_blast", () -> EntityType.Builder.<AtomicBlastEntity>of(AtomicBlastEntity::new, MobCategory.MISC)
                    .sized(1F, 1F).clientTrackingRange(16).updateInterval(5).noSave().noSummon().build("atomic_blast"));

    /**
     * As a MONSTER type without noSave it is written to chunk data; its eye sits at 1.1 of its 1.3
     * height instead of the default fraction.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CorruptedWolf>> CORRUPTED_WOLF =
            REGISTER.register("corrupted_wolf", () -> EntityType.Builder.<CorruptedWolf>of(CorruptedWolf::new, MobCategory.MONSTER)
                    .sized(1.0F, 1.3F).eyeHeight(1.1F).clientTrackingRange(10).build("corrupted_wolf"));

    /**
     * Though it is a humanoid mob it is registered as MISC, not saved and not summonable, so
     * instances exist only while code keeps them in the world.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShadowSoldier>> SHADOW_SOLDIER =
            REGISTER.register("shadow_soldier", () -> EntityType.Builder.<ShadowSoldier>of(ShadowSoldier::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).clientTrackingRange(10).noSave().noSummon().build("shadow_soldier"));

    /**
     * fireImmune makes fire and lava harmless to it; eye height 3.0 on a 3.4-tall box puts its
     * line of sight near the top.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Possessed>> POSSESSED =
            REGISTER.register("possessed", () -> EntityType.Builder.<Possessed>of(Possessed::new, MobCategory.MONSTER)
                    .sized(1.6F, 3.4F).eyeHeight(3.0F).clientTrackingRange(12).fireImmune().build("possessed"));

    /**
     * No eyeHeight is given, so the default applies: 0.85 of the height, about 1.66 here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CultKnight>> CULT_KNIGHT =
            REGISTER.register("cult_knight", () -> EntityType.Builder.<CultKnight>of(CultKnight::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(8).build("cult_knight"));

    public static final DeferredHolder<EntityType<?>, EntityType<Zenon>> ZENON =
            REGISTER.register("zenon", () -> EntityType.Builder.<Zenon>of(Zenon::new, MobCategory.MONSTER)
                    .sized(0.66F, 2.1F).eyeHeight(1.75F).clientTrackingRange(12).fireImmune().build("zenon"));

    public static final DeferredHolder<EntityType<?>, EntityType<ChildOfTheFirst>> CHILD_OF_THE_FIRST =
            REGISTER.register("child_of_the_first", () -> EntityType.Builder.<ChildOfTheFirst>of(ChildOfTheFirst::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.9F).clientTrackingRange(8).build("child_of_the_first"));

    /**
     * The 2.4-wide box needs a clear 3 by 3 column of blocks to move through, and it is tracked to
     * 12 chunks, 192 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Juggernaut>> JUGGERNAUT =
            REGISTER.register("juggernaut", () -> EntityType.Builder.<Juggernaut>of(Juggernaut::new, MobCategory.MONSTER)
                    .sized(2.4F, 4.2F).eyeHeight(3.4F).clientTrackingRange(12).fireImmune().build("juggernaut"));

    public static final DeferredHolder<EntityType<?>, EntityType<Aurora>> AURORA =
            REGISTER.register("aurora", () -> EntityType.Builder.<Aurora>of(Aurora::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.6F).eyeHeight(2.2F).clientTrackingRange(12).fireImmune().build("aurora"));

    public static final DeferredHolder<EntityType<?>, EntityType<Olivier>> OLIVIER =
            REGISTER.register("olivier", () -> EntityType.Builder.<Olivier>of(Olivier::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F).eyeHeight(1.8F).clientTrackingRange(12).fireImmune().build("olivier"));

    public static final DeferredHolder<EntityType<?>, EntityType<EchoKnight>> ECHO_KNIGHT =
            REGISTER.register("echo_knight", () -> EntityType.Builder.<EchoKnight>of(EchoKnight::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F).eyeHeight(1.8F).clientTrackingRange(10).fireImmune().build("echo_knight"));

    public static final DeferredHolder<EntityType<?>, EntityType<Impostor>> IMPOSTOR =
            REGISTER.register("impostor", () -> EntityType.Builder.<Impostor>of(Impostor::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(8).build("impostor"));

    /**
     * Uses the same 0.7 by 2.1 box and 1.8 eye height as OLIVIER, ECHO_KNIGHT and the three types
     * that follow the arc comment.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Lutheran>> LUTHERAN =
            REGISTER.register("lutheran", () -> EntityType.Builder.<Lutheran>of(Lutheran::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F).eyeHeight(1.8F).clientTrackingRange(12).fireImmune().build("lutheran"));

    /**
     * The 1.62 eye height on a 0.6 by 1.8 box matches a standing player's proportions; tracking
     * reaches 16 chunks, 256 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SidKagenou>> SID_KAGENOU =
            REGISTER.register("sid_kagenou", () -> EntityType.Builder.<SidKagenou>of(SidKagenou::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(16).fireImmune().build("sid_kagenou"));

    /**
     * Same box and eye height as SID_KAGENOU but with a shorter tracking range and no fire
     * immunity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SidDouble>> SID_DOUBLE =
            REGISTER.register("sid_double", () -> EntityType.Builder.<SidDouble>of(SidDouble::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(10).build("sid_double"));

    /**
     * The largest box here, 2.6 by 5.4, with the eye at 4.8; clients track it from 16 chunks away
     * so it stays visible during long fights.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Diablos>> DIABLOS =
            REGISTER.register("diablos", () -> EntityType.Builder.<Diablos>of(Diablos::new, MobCategory.MONSTER)
                    .sized(2.6F, 5.4F).eyeHeight(4.8F).clientTrackingRange(16).fireImmune().build("diablos"));

    /**
     * With no eyeHeight set, the default puts the eye at about 0.425 of the 0.5 height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DiablosEye>> DIABLOS_EYE =
            REGISTER.register("diablos_eye", () -> EntityType.Builder.<DiablosEye>of(DiablosEye::new, MobCategory.MONSTER)
                    .sized(1F, 0.5F).clientTrackingRange(10).fireImmune().build("diablos_eye"));

    public static final DeferredHolder<EntityType<?>, EntityType<GardenAgent>> GARDEN_AGENT =
            REGISTER.register("garden_agent", () -> EntityType.Builder.<GardenAgent>of(GardenAgent::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(8).build("garden_agent"));

    // midgar-arc bosses
    public static final DeferredHolder<EntityType<?>, EntityType<MidgarBosses.Iris>> IRIS =
            REGISTER.register("iris", () -> EntityType.Builder.<MidgarBosses.Iris>of(MidgarBosses.Iris::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F).eyeHeight(1.8F).clientTrackingRange(12).fireImmune().build("iris"));
    /**
     * Identical builder settings to IRIS and CLAIRE; only the entity class and the id differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MidgarBosses.Alexia>> ALEXIA =
            REGISTER.register("alexia", () -> EntityType.Builder.<MidgarBosses.Alexia>of(MidgarBosses.Alexia::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F).eyeHeight(1.8F).clientTrackingRange(12).fireImmune().build("alexia"));
    public static final DeferredHolder<EntityType<?>, EntityType<MidgarBosses.Claire>> CLAIRE =
            REGISTER.register("claire", () -> EntityType.Builder.<MidgarBosses.Claire>of(MidgarBosses.Claire::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.1F).eyeHeight(1.8F).clientTrackingRange(12).fireImmune().build("claire"));
    /**
     * Shares updateInterval 1 with SHADOW_BLADE so a large moving body syncs every tick; its 2.5
     * by 3.6 box is not saved or summonable.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RebirthTruck>> REBIRTH_TRUCK =
            REGISTER.register("rebirth_truck", () -> EntityType.Builder.<RebirthTruck>of(RebirthTruck::new, MobCategory.MISC)
                    .sized(2.5F, 3.6F).clientTrackingRange(12).updateInterval(1).noSave().noSummon().build("rebirth_truck"));
    /**
     * MISC like SHADOW_SOLDIER, but without noSave or noSummon, so instances persist with the
     * chunk and can be summoned.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GardenMember>> GARDEN_MEMBER =
            REGISTER.register("garden_member", () -> EntityType.Builder.<GardenMember>of(GardenMember::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).clientTrackingRange(10).build("garden_member"));

    /**
     * The private constructor blocks instances; all access goes through the static fields.
     */
    private ModEntities() {
    }
}
