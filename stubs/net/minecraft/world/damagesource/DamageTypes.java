// Host stand-in: Minecraft's DamageTypes (vanilla damage type keys, plus their definitions and tags for the server to load).
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * Registers each listed key with only a message id and an exhaustion, so every type gets
 * WHEN_CAUSED_BY_LIVING_NON_PLAYER scaling and no damage effect such as burning or thorns; tags
 * are bound here in code, each to only a subset of the game's members.
 */
public interface DamageTypes {
    ResourceKey<DamageType> IN_FIRE = create("in_fire");
    ResourceKey<DamageType> LIGHTNING_BOLT = create("lightning_bolt");
    ResourceKey<DamageType> ON_FIRE = create("on_fire");
    ResourceKey<DamageType> LAVA = create("lava");
    ResourceKey<DamageType> IN_WALL = create("in_wall");
    ResourceKey<DamageType> DROWN = create("drown");
    ResourceKey<DamageType> STARVE = create("starve");
    ResourceKey<DamageType> FALL = create("fall");
    ResourceKey<DamageType> FELL_OUT_OF_WORLD = create("out_of_world");
    ResourceKey<DamageType> GENERIC = create("generic");
    ResourceKey<DamageType> MAGIC = create("magic");
    ResourceKey<DamageType> WITHER = create("wither");
    ResourceKey<DamageType> MOB_ATTACK = create("mob_attack");
    ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = create("mob_attack_no_aggro");
    ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");
    ResourceKey<DamageType> MOB_PROJECTILE = create("mob_projectile");
    ResourceKey<DamageType> THORNS = create("thorns");
    ResourceKey<DamageType> EXPLOSION = create("explosion");
    ResourceKey<DamageType> PLAYER_EXPLOSION = create("player_explosion");
    ResourceKey<DamageType> INDIRECT_MAGIC = create("indirect_magic");
    ResourceKey<DamageType> GENERIC_KILL = create("generic_kill");

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Stand-in: registers the vanilla damage types above into the server's DAMAGE_TYPE registry, and binds the vanilla tags the mod tests. */
    static void bootstrap(Registry<DamageType> registry) {
        reg(registry, IN_FIRE, "inFire", 0.1F);
        reg(registry, LIGHTNING_BOLT, "lightningBolt", 0.1F);
        reg(registry, ON_FIRE, "onFire", 0.0F);
        reg(registry, LAVA, "lava", 0.1F);
        reg(registry, IN_WALL, "inWall", 0.0F);
        reg(registry, DROWN, "drown", 0.0F);
        reg(registry, STARVE, "starve", 0.0F);
        reg(registry, FALL, "fall", 0.0F);
        reg(registry, FELL_OUT_OF_WORLD, "outOfWorld", 0.0F);
        reg(registry, GENERIC, "generic", 0.0F);
        reg(registry, MAGIC, "magic", 0.0F);
        reg(registry, WITHER, "wither", 0.0F);
        reg(registry, MOB_ATTACK, "mob", 0.1F);
        reg(registry, MOB_ATTACK_NO_AGGRO, "mob", 0.1F);
        reg(registry, PLAYER_ATTACK, "player", 0.1F);
        reg(registry, MOB_PROJECTILE, "mob", 0.1F);
        reg(registry, THORNS, "thorns", 0.1F);
        // In the game both explosion types use ALWAYS scaling; here they get the default scaling
        // of the two-argument constructor.
        reg(registry, EXPLOSION, "explosion", 0.1F);
        reg(registry, PLAYER_EXPLOSION, "explosion.player", 0.1F);
        reg(registry, INDIRECT_MAGIC, "indirectMagic", 0.0F);
        reg(registry, GENERIC_KILL, "genericKill", 0.0F);
        tag(registry, DamageTypeTags.BYPASSES_INVULNERABILITY, FELL_OUT_OF_WORLD, GENERIC_KILL);
        tag(registry, DamageTypeTags.BYPASSES_ARMOR, ON_FIRE, IN_WALL, DROWN, STARVE, FALL, FELL_OUT_OF_WORLD, GENERIC, MAGIC, WITHER,
                INDIRECT_MAGIC, GENERIC_KILL);
        tag(registry, DamageTypeTags.BYPASSES_EFFECTS, STARVE);
        tag(registry, DamageTypeTags.BYPASSES_RESISTANCE, FELL_OUT_OF_WORLD, GENERIC_KILL);
        tag(registry, DamageTypeTags.IS_FALL, FALL);
        tag(registry, DamageTypeTags.IS_FIRE, IN_FIRE, ON_FIRE, LAVA);
        tag(registry, DamageTypeTags.BYPASSES_COOLDOWN, FELL_OUT_OF_WORLD, GENERIC_KILL);
    }

    private static void reg(Registry<DamageType> r, ResourceKey<DamageType> key, String msgId, float exhaustion) {
        if (!r.containsKey(key)) Registry.register(r, key, new DamageType(msgId, exhaustion));
    }

    @SafeVarargs
    private static void tag(Registry<DamageType> r, TagKey<DamageType> tag, ResourceKey<DamageType>... keys) {
        for (ResourceKey<DamageType> k : List.of(keys)) r.bindTag(tag, k);
    }
}
