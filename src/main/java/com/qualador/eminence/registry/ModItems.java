/*
 * Declares the mod's items on one deferred item register under the eminence namespace. Each item
 * sits in a static holder whose supplier builds the item only when registration runs. Most entries
 * differ only in item properties (stack size, rarity, fire resistance), spawn eggs bind to entity
 * holders from ModEntities, block items bind to ModBlocks, and the four slime armor pieces go
 * through one shared helper. The two predicates at the end classify items by identity or by class.
 * They resolve holders, so they can only be called after items are registered.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.item.BossSummonItem;
import com.qualador.eminence.item.DiablosBeadItem;
import com.qualador.eminence.item.DiablosDropItem;
import com.qualador.eminence.item.ForbiddenGrimoireItem;
import com.qualador.eminence.item.GeoSwordItem;
import com.qualador.eminence.item.InvitationOfTheRoundsItem;
import com.qualador.eminence.item.MachineCoreItem;
import com.qualador.eminence.item.MirrorOfTruthItem;
import com.qualador.eminence.item.NightmareShardItem;
import com.qualador.eminence.item.SealOfPossessionItem;
import com.qualador.eminence.item.ShadowCodexItem;
import com.qualador.eminence.item.ShardOfOblivionItem;
import com.qualador.eminence.item.SlimeArmorItem;
import com.qualador.eminence.item.SlimeBladeItem;
import com.qualador.eminence.item.SpatialDaggerItem;
import com.qualador.eminence.item.V1WeaponItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every Eminence item. */
public final class ModItems {
    private ModItems() {}

    /**
     * This field must stay above every other field. Static initialisers run top to bottom, and a
     * register call on a still-null REGISTER would throw while the class loads.
     */
    public static final DeferredRegister.Items REGISTER = DeferredRegister.createItems("eminence");

    // ── The Shadow Garden ────────────────────────────────────────────────────
    public static final DeferredItem<ShadowCodexItem> SHADOW_CODEX = REGISTER.register("shadow_codex",
            () -> new ShadowCodexItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * DeferredSpawnEggItem receives the entity holder rather than a resolved type, along with the
     * egg's two colours as RGB ints. Every spawn egg below follows the same pattern.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CORRUPTED_WOLF_SPAWN_EGG = REGISTER.register("corrupted_wolf_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CORRUPTED_WOLF, 0x1E1A26, 0xFF2638, new Item.Properties()));

    /**
     * A plain Item with no behaviour of its own. Rarity.UNCOMMON only changes the colour of the
     * name.
     */
    public static final DeferredItem<Item> DEMON_BLOOD = REGISTER.register("demon_blood",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    // ── Shadow Garden deepening ──────────────────────────────────────────────
    public static final DeferredItem<SealOfPossessionItem> SEAL_OF_POSSESSION = REGISTER.register("seal_of_possession",
            () -> new SealOfPossessionItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));

    public static final DeferredItem<ShardOfOblivionItem> SHARD_OF_OBLIVION = REGISTER.register("shard_of_oblivion",
            () -> new ShardOfOblivionItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * stacksTo(64) equals the default maximum, so rarity is the only setting that separates this
     * from a bare property set.
     */
    public static final DeferredItem<NightmareShardItem> NIGHTMARE_SHARD = REGISTER.register("nightmare_shard",
            () -> new NightmareShardItem(new Item.Properties().stacksTo(64).rarity(Rarity.EPIC)));

    public static final DeferredItem<DeferredSpawnEggItem> POSSESSED_SPAWN_EGG = REGISTER.register("possessed_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.POSSESSED, 0x2A2030, 0xFF3030, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> CULT_KNIGHT_SPAWN_EGG = REGISTER.register("cult_knight_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CULT_KNIGHT, 0x4C0A12, 0xDCD6CC, new Item.Properties()));

    public static final DeferredItem<Item> CULT_INSIGNIA = REGISTER.register("cult_insignia",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    // ── Diablos ──────────────────────────────────────────────────────────────
    public static final DeferredItem<DiablosDropItem> DIABLOS_DROP = REGISTER.register("diablos_drop",
            () -> new DiablosDropItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)));

    public static final DeferredItem<InvitationOfTheRoundsItem> INVITATION_OF_THE_ROUNDS = REGISTER.register("invitation_of_the_rounds",
            () -> new InvitationOfTheRoundsItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /**
     * SwordItem.createAttributes adds 6 plus the netherite tier's own damage bonus to attack
     * damage. It also adds -2.7 to the base attack speed of 4, which leaves 1.3 swings a second.
     * The second argument is the name string handed to GeoSwordItem.
     */
    public static final DeferredItem<GeoSwordItem> ROUNDS_GREATSWORD = REGISTER.register("rounds_greatsword",
            () -> new GeoSwordItem(Tiers.NETHERITE, "rounds_greatsword",
                    new Item.Properties().fireResistant().rarity(Rarity.EPIC)
                            .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 6, -2.7f))));

    public static final DeferredItem<DeferredSpawnEggItem> ZENON_SPAWN_EGG = REGISTER.register("zenon_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ZENON, 0xEDE8DF, 0xB01822, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> CHILD_OF_THE_FIRST_SPAWN_EGG = REGISTER.register("child_of_the_first_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CHILD_OF_THE_FIRST, 0x101014, 0xC01828, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> JUGGERNAUT_SPAWN_EGG = REGISTER.register("juggernaut_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JUGGERNAUT, 0x6A5A68, 0xFF3020, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> AURORA_SPAWN_EGG = REGISTER.register("aurora_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.AURORA, 0x2A1A3A, 0xE0102A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> OLIVIER_SPAWN_EGG = REGISTER.register("olivier_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.OLIVIER, 0xE8ECF4, 0xD6B050, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> ECHO_KNIGHT_SPAWN_EGG = REGISTER.register("echo_knight_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ECHO_KNIGHT, 0xC9D4EA, 0xBFE8FF, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> IMPOSTOR_SPAWN_EGG = REGISTER.register("impostor_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.IMPOSTOR, 0x1C1C22, 0xC01828, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> LUTHERAN_SPAWN_EGG = REGISTER.register("lutheran_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.LUTHERAN, 0x24305A, 0xC8A040, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> SID_KAGENOU_SPAWN_EGG = REGISTER.register("sid_kagenou_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SID_KAGENOU, 0x1A1620, 0x7B3CFF, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> DIABLOS_SPAWN_EGG = REGISTER.register("diablos_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.DIABLOS, 0x2A0E14, 0xFF3A1A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> GARDEN_AGENT_SPAWN_EGG = REGISTER.register("garden_agent_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.GARDEN_AGENT, 0x15121C, 0x8A4CFF, new Item.Properties()));

    // ── The Festival & Proceed ───────────────────────────────────────────────
    public static final DeferredItem<DeferredSpawnEggItem> IRIS_SPAWN_EGG = REGISTER.register("iris_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.IRIS, 0xF2EEE6, 0xD02A2A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> ALEXIA_SPAWN_EGG = REGISTER.register("alexia_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ALEXIA, 0xE8E8F0, 0x2A3A7A, new Item.Properties()));

    public static final DeferredItem<DeferredSpawnEggItem> CLAIRE_SPAWN_EGG = REGISTER.register("claire_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CLAIRE, 0x1E2440, 0xE02030, new Item.Properties()));

    // ── The Sin of Greed ─────────────────────────────────────────────────────
    public static final DeferredItem<BlockItem> EYE_OF_GREED = REGISTER.registerSimpleBlockItem(
            "eye_of_greed", ModBlocks.EYE_OF_GREED,
            new Item.Properties().rarity(Rarity.EPIC).fireResistant());

    /**
     * registerSimpleBlockItem builds a plain BlockItem for the ModBlocks holder. fireResistant
     * keeps the dropped item from burning in fire or lava, as it does for the eye above.
     */
    public static final DeferredItem<BlockItem> FRAGMENT_OF_GREED = REGISTER.registerSimpleBlockItem(
            "fragment_of_greed", ModBlocks.FRAGMENT_OF_GREED,
            new Item.Properties().rarity(Rarity.RARE).fireResistant());

    // ── Arms & Armaments ─────────────────────────────────────────────────────
    public static final DeferredItem<MirrorOfTruthItem> MIRROR_OF_TRUTH = REGISTER.register("mirror_of_truth",
            () -> new MirrorOfTruthItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * Unlike the mirror and dagger beside it, this one item is also fire resistant.
     */
    public static final DeferredItem<ForbiddenGrimoireItem> FORBIDDEN_GRIMOIRE = REGISTER.register("forbidden_grimoire",
            () -> new ForbiddenGrimoireItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    public static final DeferredItem<SpatialDaggerItem> SPATIAL_DAGGER = REGISTER.register("spatial_dagger",
            () -> new SpatialDaggerItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    // ── The Forgotten Bosses ─────────────────────────────────────────────────
    public static final DeferredItem<BossSummonItem> HERO_MEMORY = REGISTER.register("hero_memory",
            () -> new BossSummonItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE),
                    "hero_memory", 0xFFBFE8FF, List.of(ModEntities.OLIVIER)));

    /**
     * This summon item passes three entity holders, while the other two summon items pass one
     * each. Its string argument repeats the registry name.
     */
    public static final DeferredItem<BossSummonItem> FESTIVAL_INVITATION = REGISTER.register("festival_invitation",
            () -> new BossSummonItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE),
                    "festival_invitation", 0xFFE0303A,
                    List.of(ModEntities.IRIS, ModEntities.ALEXIA, ModEntities.CLAIRE)));

    public static final DeferredItem<BossSummonItem> SHADOW_MASK = REGISTER.register("shadow_mask",
            () -> new BossSummonItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC),
                    "shadow_mask", 0xFF7B3CFF, List.of(ModEntities.SID_KAGENOU)));

    /**
     * An anonymous Item subclass gives this otherwise plain item its two overrides, so the seal
     * needs no class of its own.
     */
    public static final DeferredItem<Item> HEROES_SEAL = REGISTER.register("heroes_seal",
            () -> new Item(new Item.Properties().stacksTo(4).rarity(Rarity.EPIC).fireResistant()) {
                // Returns true for every stack, so the enchantment glint shows whether or not the
                // stack is enchanted.
                @Override public boolean isFoil(ItemStack stack) { return true; }

                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
                    // The text is looked up by translation key. If the language files do not
                    // define item.eminence.heroes_seal.tip, the raw key appears in the tooltip
                    // instead.
                    tooltip.add(Component.translatable("item.eminence.heroes_seal.tip").withStyle(ChatFormatting.GOLD));
                }
            });

    /**
     * The holder is typed as Item, so callers see only Item methods and need a cast to reach
     * anything specific to DiablosBeadItem.
     */
    public static final DeferredItem<Item> DIABLOS_BEAD = REGISTER.register("diablos_bead",
            () -> new DiablosBeadItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    // ── Slime Knight ─────────────────────────────────────────────────────────
    public static final DeferredItem<SlimeBladeItem> SLIME_BLADE = REGISTER.register("slime_blade",
            () -> new SlimeBladeItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * The four slime pieces differ only in name and armor slot. The static initialiser can call
     * armor() here because REGISTER has already been set above.
     */
    public static final DeferredItem<SlimeArmorItem> SLIME_HOOD = armor("slime_hood", ArmorItem.Type.HELMET);

    public static final DeferredItem<SlimeArmorItem> SLIME_SUIT = armor("slime_suit", ArmorItem.Type.CHESTPLATE);

    public static final DeferredItem<SlimeArmorItem> SLIME_LEGGINGS = armor("slime_leggings", ArmorItem.Type.LEGGINGS);

    public static final DeferredItem<SlimeArmorItem> SLIME_BOOTS = armor("slime_boots", ArmorItem.Type.BOOTS);

    /**
     * Shared builder for every slime piece: each one uses ModArmorMaterials.SLIME, stacks to one
     * and is EPIC, so changing a property here changes all four.
     */
    private static DeferredItem<SlimeArmorItem> armor(String name, ArmorItem.Type type) {
        return REGISTER.register(name, () -> new SlimeArmorItem(ModArmorMaterials.SLIME, type,
                new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    }

    // ── Machina ──────────────────────────────────────────────────────────────
    public static final DeferredItem<MachineCoreItem> MACHINE_CORE = REGISTER.register("machine_core",
            () -> new MachineCoreItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));

    /**
     * All three V1 weapons are V1WeaponItem instances, so conjured() and hidden() match them by
     * class without naming them.
     */
    public static final DeferredItem<V1WeaponItem> V1_REVOLVER = REGISTER.register("v1_revolver",
            () -> new V1WeaponItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC), "revolver", 0));

    public static final DeferredItem<V1WeaponItem> V1_SHOTGUN = REGISTER.register("v1_shotgun",
            () -> new V1WeaponItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC), "shotgun", 2));

    public static final DeferredItem<V1WeaponItem> V1_RAILCANNON = REGISTER.register("v1_railcannon",
            () -> new V1WeaponItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC), "railcannon", 4));

    /** Conjured items: the slime blade, any slime armor piece and any V1 weapon. */
    public static boolean conjured(Item item) {
        // The blade is matched by identity, but armor and weapons are matched by class, so any
        // item built as a SlimeArmorItem or V1WeaponItem counts. For example, V1_SHOTGUN.get()
        // passes the third test. The first test calls SLIME_BLADE.get(), which needs the blade
        // already registered.
        return item == SLIME_BLADE.get()
                || item instanceof SlimeArmorItem
                || item instanceof V1WeaponItem;
    }

    /** Every conjured item plus the machine core. */
    public static boolean hidden(Item item) {
        // Widens conjured() by exactly one item. MACHINE_CORE passes this check but fails
        // conjured(), so a caller's choice between the two decides whether the core is included.
        return conjured(item)
                || item == ModItems.MACHINE_CORE.get();
    }
}
