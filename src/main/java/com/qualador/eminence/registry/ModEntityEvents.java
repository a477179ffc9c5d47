/*
 * Registers mob data on two NeoForge registration events: one handler attaches an attribute map to
 * each listed entity type, and the other gives five of those types spawn placement rules. Neither
 * handler keeps any state. Both read entity types that ModEntities has already registered, so the
 * entity type holders must be bound before either event fires.
 */
package com.qualador.eminence.registry;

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
import com.qualador.eminence.entity.mob.Olivier;
import com.qualador.eminence.entity.mob.Possessed;
import com.qualador.eminence.entity.mob.ShadowSoldier;
import com.qualador.eminence.entity.mob.SidDouble;
import com.qualador.eminence.entity.mob.SidKagenou;
import com.qualador.eminence.entity.mob.Swordswoman;
import com.qualador.eminence.entity.mob.Zenon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/** Attribute registration for every mob, plus spawn rules for the naturally spawning ones. */
@EventBusSubscriber(modid = "eminence")
public final class ModEntityEvents {

    /**
     * The class only holds static event handlers, so it is never instantiated.
     */
    private ModEntityEvents() {}

    /**
     * Each put pairs an entity type with the built result of that mob class's static attributes()
     * builder. A living entity type that spawns with no attributes registered has no attribute map
     * to create, so every mob added to ModEntities needs a line here.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // get() resolves the deferred entity type holder. By the time this event fires, that
        // holder has to be bound to a registered type.
        e.put(ModEntities.CORRUPTED_WOLF.get(), CorruptedWolf.attributes().build());
        e.put(ModEntities.GARDEN_MEMBER.get(), GardenMember.attributes().build());
        e.put(ModEntities.CULT_KNIGHT.get(), CultKnight.attributes().build());
        e.put(ModEntities.POSSESSED.get(), Possessed.attributes().build());
        e.put(ModEntities.ZENON.get(), Zenon.attributes().build());
        e.put(ModEntities.CHILD_OF_THE_FIRST.get(), ChildOfTheFirst.attributes().build());
        e.put(ModEntities.JUGGERNAUT.get(), Juggernaut.attributes().build());
        e.put(ModEntities.AURORA.get(), Aurora.attributes().build());
        e.put(ModEntities.OLIVIER.get(), Olivier.attributes().build());
        e.put(ModEntities.ECHO_KNIGHT.get(), EchoKnight.attributes().build());
        e.put(ModEntities.IMPOSTOR.get(), Impostor.attributes().build());
        e.put(ModEntities.LUTHERAN.get(), Lutheran.attributes().build());
        e.put(ModEntities.GARDEN_AGENT.get(), GardenAgent.attributes().build());
        e.put(ModEntities.SID_KAGENOU.get(), SidKagenou.attributes().build());
        e.put(ModEntities.SID_DOUBLE.get(), SidDouble.attributes().build());
        e.put(ModEntities.DIABLOS.get(), Diablos.attributes().build());
        e.put(ModEntities.DIABLOS_EYE.get(), DiablosEye.attributes().build());
        // IRIS, ALEXIA and CLAIRE all take their stats from Swordswoman.attributes(), so changing
        // that builder changes all three types together.
        e.put(ModEntities.IRIS.get(), Swordswoman.attributes().build());
        e.put(ModEntities.ALEXIA.get(), Swordswoman.attributes().build());
        e.put(ModEntities.CLAIRE.get(), Swordswoman.attributes().build());
        e.put(ModEntities.SHADOW_SOLDIER.get(), ShadowSoldier.attributes().build());
    }

    /**
     * Only these five types get placement rules; types not listed here get none from this class.
     * ON_GROUND needs a solid block beneath the spawn position, MOTION_BLOCKING_NO_LEAVES measures
     * surface height while ignoring leaves, and Monster::checkMonsterSpawnRules rejects Peaceful
     * difficulty and positions that are too bright. REPLACE discards any placement already
     * registered for the type rather than combining the new check with it.
     */
    @SubscribeEvent
    public static void spawns(RegisterSpawnPlacementsEvent e) {
        e.register(ModEntities.CORRUPTED_WOLF.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        e.register(ModEntities.CHILD_OF_THE_FIRST.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        e.register(ModEntities.CULT_KNIGHT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        e.register(ModEntities.IMPOSTOR.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        e.register(ModEntities.GARDEN_AGENT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }
}
